/*
 * Holds a user's profile as ten string fields read from a JSON object and writes them back as
 * JSON. The JSON constructor sets every field to a trimmed, non-null string, and toJSONObject
 * relies on that when it calls length() without null checks. The copy constructor and update copy
 * the same fields from another profile. The static factories build profiles from a JSONObject or a
 * JSON string, and their NoThrow forms log the parse error and return null.
 */
package de.evlator.gong.model;

import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile
{
/**
 * Fallback used for any property that JSONUtils.optString does not supply.
 */
static final String EMPTY = "";

static final String PROP_USERNAME = "username";
static final String PROP_EMAIL = "email";
static final String PROP_FIRST_NAME = "firstName";
static final String PROP_LAST_NAME = "lastName";
static final String PROP_IS_MALE = "isMale";
static final String PROP_BIRTHDAY = "birthday";
static final String PROP_ADDRESS = "address";
static final String PROP_ZIP = "zip";
static final String PROP_CITY = "city";
static final String PROP_PHONE = "phone";

/**
 * After either constructor these hold whatever the source held; toJSONObject needs them all
 * non-null.
 */
String mUsername;
String mEmail;
String mFirstName;
String mLastName;
String mIsMale;
String mBirthday;
String mAddress;
String mZip;
String mCity;
String mPhone;

/**
 * Delegates to update, so profile must be non-null and the copy shares its String references.
 */
UserProfile(final UserProfile profile)
{
	update(profile);
}

UserProfile(final JSONObject obj) throws JSONException
{
	// Each value goes through Helper.selectNotNull with EMPTY as the fallback and is then trimmed,
	// so " Max " is stored as "Max".
	mUsername = Helper.selectNotNull(JSONUtils.optString(obj, PROP_USERNAME), EMPTY).trim();
	mEmail = Helper.selectNotNull(JSONUtils.optString(obj, PROP_EMAIL), EMPTY).trim();
	mFirstName = Helper.selectNotNull(JSONUtils.optString(obj, PROP_FIRST_NAME), EMPTY).trim();
	mLastName = Helper.selectNotNull(JSONUtils.optString(obj, PROP_LAST_NAME), EMPTY).trim();
	mIsMale = Helper.selectNotNull(JSONUtils.optString(obj, PROP_IS_MALE), EMPTY).trim();
	mBirthday = Helper.selectNotNull(JSONUtils.optString(obj, PROP_BIRTHDAY), EMPTY).trim();
	mAddress = Helper.selectNotNull(JSONUtils.optString(obj, PROP_ADDRESS), EMPTY).trim();
	mZip = Helper.selectNotNull(JSONUtils.optString(obj, PROP_ZIP), EMPTY).trim();
	mCity = Helper.selectNotNull(JSONUtils.optString(obj, PROP_CITY), EMPTY).trim();
	mPhone = Helper.selectNotNull(JSONUtils.optString(obj, PROP_PHONE), EMPTY).trim();
}

public String getUsername() { return mUsername; }
public String getEmail() { return mEmail; }
public String getFirstName() { return mFirstName; }
public String getLastName() { return mLastName; }
public String getIsMale() { return mIsMale; }
public String getBirthday() { return mBirthday; }
public String getAddress() { return mAddress; }
public String getZip() { return mZip; }
public String getCity() { return mCity; }
public String getPhone() { return mPhone; }

/**
 * Empty fields are left out, so a profile with only a username yields a one-key object.
 */
public JSONObject toJSONObject() throws JSONException
{
	final JSONObject json = new JSONObject();

	if (mUsername.length() > 0) json.put(PROP_USERNAME, mUsername);
	if (mEmail.length() > 0) json.put(PROP_EMAIL, mEmail);
	if (mFirstName.length() > 0) json.put(PROP_FIRST_NAME, mFirstName);
	if (mLastName.length() > 0) json.put(PROP_LAST_NAME, mLastName);
	// Only the exact values "0" and "1" are written, so "true" or "m" is dropped from the output.
	if (mIsMale.length() > 0 && (mIsMale.equals("0") || mIsMale.equals("1"))) json.put(PROP_IS_MALE, mIsMale);
	if (mBirthday.length() > 0) json.put(PROP_BIRTHDAY, mBirthday);
	if (mAddress.length() > 0) json.put(PROP_ADDRESS, mAddress);
	if (mZip.length() > 0) json.put(PROP_ZIP, mZip);
	if (mCity.length() > 0) json.put(PROP_CITY, mCity);
	if (mPhone.length() > 0) json.put(PROP_PHONE, mPhone);

	return json;
}

public EditUserProfile edit()
{
	return new EditUserProfile(this);
}

/**
 * Copies all ten fields by reference; the two profiles do not share any later state because String
 * is immutable.
 */
public void update(final UserProfile profile)
{
	mUsername = profile.mUsername;
	mEmail = profile.mEmail;
	mFirstName = profile.mFirstName;
	mLastName = profile.mLastName;
	mIsMale = profile.mIsMale;
	mBirthday = profile.mBirthday;
	mAddress = profile.mAddress;
	mZip = profile.mZip;
	mCity = profile.mCity;
	mPhone = profile.mPhone;
}

public static UserProfile fromObject(final JSONObject obj) throws JSONException
{
	return new UserProfile(obj);
}

/**
 * Returns null instead of throwing, so callers must check the result.
 */
public static UserProfile fromObjectNoThrow(final JSONObject obj)
{
	try {
		return fromObject(obj);
	}
	catch (JSONException e) {
		Log.e(UserProfile.class, e);
	}
	return null;
}

public static UserProfile fromString(final String str) throws JSONException
{
	return fromObject(new JSONObject(str));
}

/**
 * Catches the parse error from new JSONObject(str); errors while reading fields are handled inside
 * fromObjectNoThrow, and both paths log and return null.
 */
public static UserProfile fromStringNoThrow(final String str)
{
	try {
		return fromObjectNoThrow(new JSONObject(str));
	}
	catch (JSONException e) {
		Log.e(UserProfile.class, e);
	}
	return null;
}
}
