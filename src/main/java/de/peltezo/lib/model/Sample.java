/*
 * Sample is a plain holder for one sample: its identifier, whether it is active, and its
 * SampleConfiguration. Instances come only from create(), then are filled by the setters.
 */
package de.peltezo.lib.model;

public class Sample {

	private SampleConfiguration _sampleConfiguration;
	/**
	 * Starts as an empty string rather than null, so getSampleIdentifier() returns "" until a
	 * setter runs.
	 */
	private String _sampleIdentifier = "";
	private boolean _isActive;

	private Sample() {

	}

	public static Sample create() {

		return new Sample();
	}

	/**
	 * get the sample configuration
	 * 
	 * @return - sample configuration
	 */
	public SampleConfiguration getSampleConfiguration() {
		return _sampleConfiguration;
	}

	/**
	 * get the sample identifier
	 * 
	 * @return - sample identifier
	 */
	public String getSampleIdentifier() {
		return _sampleIdentifier;
	}

	public boolean isActive() {
		return _isActive;
	}

	public void setIsActive(boolean isActive) {
		_isActive = isActive;
	}

	public void setSampleConfiguration(SampleConfiguration sampleConfiguration) {
		_sampleConfiguration = sampleConfiguration;
	}

	public void setSampleIdentifier(String sampleIdentifier) {
		_sampleIdentifier = sampleIdentifier;
	}
}
