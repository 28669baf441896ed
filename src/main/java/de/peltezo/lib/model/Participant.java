package de.peltezo.lib.model;

/**
 * Server state for the current user, as parsed from the member-invitation response.
 */
public class Participant {

	private boolean optedOut;
	private Sample sample;
	/**
	 * Time in milliseconds up to which the user is a tester.
	 */
	private long testerUntil;
	private String participantIdentifier = "";

	/** private, instances are made by create() */
	private Participant() {

	}

	/**
	 * creates a participant
	 * 
	 * @return a participant
	 */
	public static Participant create() {

		return new Participant();
	}

	/**
	 * get participant identifier
	 * 
	 * @return participant identifier
	 */
	public String getParticipantIdentifier() {
		return participantIdentifier;
	}

	/**
	 * get the sample of the participant
	 * 
	 * @return sample
	 */
	public Sample getSample() {
		return sample;
	}

	/**
	 * returns timestamp, until when the participant is still a tester
	 * 
	 * @return timestamp
	 */
	public long getTesterUntil() {
		return testerUntil;
	}

	/**
	 * returns whether a participant has opted out from the survey or not
	 * 
	 * @return <code>true</code> if a participant opted out before from a
	 *         survey, <code>false</code> otherwise
	 */
	public boolean isOptedOut() {
		return optedOut;
	}

	/**
	 * set to <code>true</code>, when a participant opted out from a survey
	 * 
	 * @param optedOut
	 */
	public void setOptedOut(boolean optedOut) {
		this.optedOut = optedOut;
	}

	/**
	 * sets the participant identifier
	 * 
	 * @param participantIdentifier
	 */
	public void setParticipantIdentifier(String participantIdentifier) {
		this.participantIdentifier = participantIdentifier;
	}

	public void setSample(Sample sample) {
		this.sample = sample;
	}

	public void setTesterUntil(long testerUntil) {
		this.testerUntil = testerUntil;
	}

}
