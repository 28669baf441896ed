package de.peltezo.lib.model;

import android.content.Context;

import de.peltezo.lib.MeasurePointType;
import de.peltezo.lib.utils.DataStorage;
import de.peltezo.lib.utils.IRLogger;

import org.json.JSONObject;

/**
 * generates the measure point from the {@link MeasurePointType}
 * 
 */
public final class MeasurePoint {

	/**
	 * Cached lazily: reading a field loads it from DataStorage once, keyed by the same name the
	 * setter writes.
	 */
	private final static String TAG = MeasurePoint.class.getCanonicalName();
	private String _appIdentifier;

	private Context _context;
	private MeasurePointType _measurePointType;
	private String _sampleIdentifier;

	private long _timestamp;

	private String _surveyInvitationId;

	/**
	 * Private; instances are made by createByType or createByLocalRequest.
	 */
	private MeasurePoint(MeasurePointType measurePointType, Context context) {
		_measurePointType = measurePointType;
		_context = context;
	}

	/**
	 * parses a MeasurePointType to a Measure Point
	 * 
	 * @param measurePointType
	 * @param context
	 * @return MeasurePoint
	 */
	public static MeasurePoint createByType(MeasurePointType measurePointType,
			Context context) {
		return new MeasurePoint(measurePointType, context);
	}

	/**
	 * Deserializes the JSON post params of a LocalRequest into a MeasurePoint
	 * 
	 * @param context
	 * @param localRequest
	 * @return the measure point, or null if the post params could not be read
	 */
	public static MeasurePoint createByLocalRequest(Context context,
			LocalRequest localRequest) {
		try {
			// Any missing key or body that is not JSON lands in the catch and yields null.
			JSONObject json = new JSONObject(localRequest.getPostParams());
			int measurePointType = json.getInt("measureEventType");
			MeasurePoint measurePoint = null;
			switch (measurePointType) {
			case 1:
				measurePoint = createByType(MeasurePointType.SHOW, context);
				break;
			case 2:
				measurePoint = createByType(
						MeasurePointType.DOES_NOT_PARTICIPATE, context);
				break;
			case 3:
				measurePoint = createByType(MeasurePointType.PARTICIPATE,
						context);
				break;
			default:
				// unknown event type: keep the point, without a type
				measurePoint = createByType(null, context);
				break;
			}
			// App and sample identifiers are kept on this object only, so the stored values for
			// every other point stay as they are.
			measurePoint._appIdentifier = json.getString("appIdentifier");
			measurePoint._sampleIdentifier = json.getString("sampleIdentifier");
			measurePoint.setSurveyInvitationId(json
					.getString("surveyInvitationId"));
			// The stored request time wins over the current time, so resent points keep their
			// original time.
			measurePoint.setTimestamp(localRequest.getTimestamp());
			return measurePoint;
		} catch (Exception e) {
			IRLogger.logDebugMessage(TAG, e.getMessage());
			return null;
		}
	}

	/**
	 * Writes to storage only; if the getter has already cached a value, it keeps returning the old
	 * one.
	 */
	public void setSampleIdentifier(String sampleIdentifier) {
		DataStorage.setValue(_context, "sampleIdentifier", sampleIdentifier);
	}

	/**
	 * get sample identifier
	 * 
	 * @return String
	 */
	public String getSampleIdentifier() {
		if (_sampleIdentifier == null) {
			_sampleIdentifier = DataStorage.getStringValue(_context,
					"sampleIdentifier");
		}
		return _sampleIdentifier;
	}

	public void setAppIdentifier(String appIdentifier) {
		DataStorage.setValue(_context, "appIdentifier", appIdentifier);
	}

	/**
	 * get app identifier
	 * 
	 * @return String
	 */
	public String getAppIdentifier() {
		if (_appIdentifier == null) {
			_appIdentifier = DataStorage.getStringValue(_context,
					"appIdentifier");
		}
		return _appIdentifier;
	}

	/**
	 * get timestamp from measure point
	 * 
	 * @return long - system timestamp
	 */
	public long get_timestamp() {
		// 0 means unset; the first read fixes the time to now and later reads return the same
		// value.
		if (_timestamp == 0) {
			_timestamp = System.currentTimeMillis();
		}
		return _timestamp;
	}

	/**
	 * get survey invitation id from measure point
	 * 
	 * @return String
	 */
	public String getSurveyInvitationId() {
		if (_surveyInvitationId == null) {
			_surveyInvitationId = DataStorage.getStringValue(_context,
					"surveyInvitationId");
		}
		return _surveyInvitationId;
	}

	/**
	 * get type of measure point
	 * 
	 * @return {@link MeasurePointType}
	 */
	public MeasurePointType getMeasurePointType() {
		return _measurePointType;
	}

	/**
	 * Unlike the other setters this stores only in the field, and a null value makes the getter
	 * fall back to storage.
	 */
	public void setSurveyInvitationId(String surveyInvitationId) {
		_surveyInvitationId = surveyInvitationId;
	}

	public void setTimestamp(long _timestamp) {
		this._timestamp = _timestamp;
	}
}
