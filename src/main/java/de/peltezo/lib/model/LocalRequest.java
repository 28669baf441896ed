package de.peltezo.lib.model;

import de.peltezo.lib.utils.IRLogger;

import org.json.JSONObject;

/**
 * A queued request: kind, creation time in milliseconds and a JSON body; the id is the database
 * row id, set only when read back from storage.
 */
public class LocalRequest {
	private long id;
	private RequestKind kind;
	private long timestamp;
	/**
	 * Starts empty so OPTIN and OPTOUT requests store an empty body rather than null.
	 */
	private String postParams = "";

	/**
	 * defines all types of requests and data points that PeltezoIO collect
	 * and send to their servers
	 */
	public static enum RequestKind {
		MEASUREPOINT, OPTOUT, OPTIN
	}

	/**
	 * creates a LocalRequest with Kind OPTIN
	 * 
	 * @return LocalRequest - the local request
	 */
	public static LocalRequest createByOptIn() {
		LocalRequest localRequest = new LocalRequest();
		localRequest.setKind(RequestKind.OPTIN);
		localRequest.setTimestamp(System.currentTimeMillis());
		return localRequest;
	}

	/**
	 * creates a LocalRequest with Kind OPTOUT
	 * 
	 * @return LocalRequest - the local request
	 */
	public static LocalRequest createByOptOut() {
		LocalRequest localRequest = new LocalRequest();
		localRequest.setKind(RequestKind.OPTOUT);
		localRequest.setTimestamp(System.currentTimeMillis());
		return localRequest;
	}

	/**
	 * creates a LocalRequest with Kind MEASUREPOINT
	 * 
	 * @param measurePoint
	 * @return LocalRequest - the local request
	 */
	public static LocalRequest createFromMeasurePoint(MeasurePoint measurePoint) {
		LocalRequest localRequest = new LocalRequest();
		localRequest.setKind(RequestKind.MEASUREPOINT);
		JSONObject json = new JSONObject();
		// Codes 1 to 3 must stay in step with MeasurePoint.createByLocalRequest; a point without a
		// type keeps 0, which that parser turns into a point with no type.
		int measurePointType = 0;
		switch (measurePoint.getMeasurePointType()) {
		case SHOW:
			measurePointType = 1;
			break;
		case DOES_NOT_PARTICIPATE:
			measurePointType = 2;
			break;
		case PARTICIPATE:
			measurePointType = 3;
			break;
		}

		// On failure the request is still returned, with timestamp 0 and an empty body.
		try {
			json.put("measureEventType", measurePointType);
			json.put("sampleIdentifier", measurePoint.getSampleIdentifier());
			json.put("appIdentifier", measurePoint.getAppIdentifier());
			json.put("surveyInvitationId",
					measurePoint.getSurveyInvitationId());
			// get_timestamp fills in the current time if the point had none, so the request never
			// keeps 0 here.
			localRequest.setTimestamp(measurePoint.get_timestamp());
			localRequest.setPostParams(json.toString());
		} catch (Exception e) {
			IRLogger.logErrorMessage("LOCALREQUEST ERROR", e.getMessage());
		}
		return localRequest;
	}

	/**
	 * get id of local request
	 * 
	 * @return long
	 */
	public long getId() {
		return id;
	}

	public RequestKind getKind() {
		return kind;
	}

	public String getPostParams() {
		return postParams;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setKind(RequestKind kind) {
		this.kind = kind;
	}

	public void setPostParams(String postParams) {
		this.postParams = postParams;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
