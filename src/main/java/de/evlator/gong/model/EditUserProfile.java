/*
 * Provides an editable copy of a user profile that keeps a reference to its source. Setters store
 * trimmed text and turn null into an empty string. A password pair is held only when it is valid
 * and is sent in JSON only then. isDirty compares the copy with the source, and reset() and
 * commit() sync through update and then discard the pending password.
 */
package de.evlator.gong.model;

import android.text.TextUtils;

import de.evlator.util.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserProfile extends UserProfile {

  static final String PROP_PASSWORD        = "password";
  static final String PROP_PASSWORD_REPEAT = "passwordRepeat";

  private String      mPassword;
  private String      mPasswordRepeat;

  /**
   * The profile that reset() copies back from and commit() writes into.
   */
  final UserProfile   aSource;

  EditUserProfile(final UserProfile pParent) {
    super(pParent);

    aSource = pParent;
  }

  public void setFirstName(final String pFirstName) {
    // Null becomes "", so setting null on a field that is null in the source still makes isDirty
    // report a change.
    mFirstName = Helper.selectNotNull(pFirstName, "").trim();
  }

  public void setLastName(final String pLastName) {
    mLastName = Helper.selectNotNull(pLastName, "").trim();
  }
  
  public void setIsMale(final String pIsMale) {
    mIsMale = Helper.selectNotNull(pIsMale, "").trim();
  }
  
  public void setBirthday(final String pBirthday) {
    mBirthday = Helper.selectNotNull(pBirthday, "").trim();
  }
  
  public void setAddress(final String pAddress) {
    mAddress = Helper.selectNotNull(pAddress, "").trim();
  }
  
  public void setZip(final String pZip) {
    mZip = Helper.selectNotNull(pZip, "").trim();
  }
  
  public void setCity(final String pCity) {
    mCity = Helper.selectNotNull(pCity, "").trim();
  }
  
  public void setPhone(final String pPhone) {
    mPhone = Helper.selectNotNull(pPhone, "").trim();
  }

  public boolean setPassword(final String pPassword, final String pPasswordRepeat) {
    // Accepts two equal non-empty strings, or two nulls to clear. Any other pair, such as
    // ("a","b") or ("", ""), returns false and keeps the previous values.
    if (((pPassword != null && pPassword.length() > 0) && (pPasswordRepeat != null && pPasswordRepeat.length() > 0) && pPassword.equals(pPasswordRepeat)) || (pPassword == null && pPasswordRepeat == null)) {
      mPassword = pPassword;
      mPasswordRepeat = pPasswordRepeat;
      return true;
    }

    return false;
  }

  @Override
  public JSONObject toJSONObject() throws JSONException {
    final JSONObject lJSONObject = super.toJSONObject();

    // The pair is checked again, so the JSON includes password fields only for a valid, equal,
    // non-empty pair.
    if (mPassword != null && mPassword.length() > 0 && mPasswordRepeat != null && mPasswordRepeat.length() > 0 && mPassword.equals(mPasswordRepeat)) {
      lJSONObject.put(PROP_PASSWORD, mPassword);
      lJSONObject.put(PROP_PASSWORD_REPEAT, mPasswordRepeat);
    }

    return lJSONObject;
  }

  public boolean isDirty() {
	  return !TextUtils.equals(aSource.mAddress, mAddress) ||
			  !TextUtils.equals(aSource.mBirthday, mBirthday) ||
			  !TextUtils.equals(aSource.mCity, mCity) ||
			  !TextUtils.equals(aSource.mFirstName, mFirstName) ||
			  !TextUtils.equals(aSource.mIsMale, mIsMale) ||
			  !TextUtils.equals(aSource.mLastName, mLastName) ||
			  !TextUtils.equals(aSource.mPhone, mPhone) ||
			  !TextUtils.equals(aSource.mZip, mZip) ||
			  mPassword != null;
  }

  public void reset() {
    update(aSource);

    // The password is cleared after the update, so a reset profile stops being dirty because of
    // it.
    mPassword = null;
    mPasswordRepeat = null;
  }

  public void commit() {
    aSource.update(this);

    // Committed passwords are dropped, so isDirty no longer reports them and a later toJSONObject
    // omits them.
    mPassword = null;
    mPasswordRepeat = null;
  }

  public String getPassword() {
    return mPassword;
  }

  @Override
  public EditUserProfile edit() {
    return this;
  }
}
