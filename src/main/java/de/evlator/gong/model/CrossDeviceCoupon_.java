/*
 * Holds a coupon string, an expiry time and a redeemable count. Instances are built from JSON,
 * which supplies only the coupon and the count; the expiry stays 0 until setExpireTime sets it.
 */
package de.evlator.gong.model;

import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Represents a cross device coupon.
 * </p>
 */
@Deprecated
public final class CrossDeviceCoupon_ {

  private static final String    PROP_REDEEMABLE  = "count";
  private static final String    PROP_EXPIRE_TIME = "expireTime";
  private static final String    PROP_COUPON      = "coupon";

  public static final CrossDeviceCoupon_[] EMPTY          = new CrossDeviceCoupon_[0];

  private String                 aCoupon;
  private long                   aExpireTime;
  private int                    aRedeemableCount;

  private CrossDeviceCoupon_(final String pCoupon, final long pExpireTime, final int pRedeemableCount) {
    super();

    aCoupon = pCoupon;
    aExpireTime = pExpireTime;
    aRedeemableCount = pRedeemableCount;
  }

  /**
   * getString and getInt throw JSONException when "coupon" or "count" is missing or not
   * convertible; "expireTime" is not read here.
   */
  protected CrossDeviceCoupon_(final JSONObject pSource) throws JSONException {
    super();

    aCoupon = pSource.getString(PROP_COUPON);
    aRedeemableCount = pSource.getInt(PROP_REDEEMABLE);
  }

  public static CrossDeviceCoupon_ fromObject(final JSONObject pSource) throws JSONException {
    return new CrossDeviceCoupon_(pSource);
  }

  /**
   * Logs the parse failure and returns null instead of throwing.
   */
  public static CrossDeviceCoupon_ fromObjectNoThrow(final JSONObject pSource) {
    try {
      return fromObject(pSource);
    } catch (final JSONException pEx) {
      Log.e(CrossDeviceCoupon_.class, pEx);

      return null;
    }
  }

  public String getCoupon() {
    return aCoupon;
  }

  public long getExpireTime() {
    return aExpireTime;
  }

  public void setExpireTime(final long pTime) {
    aExpireTime = pTime;
  }

  public int getRedeemableCount() {
    return aRedeemableCount;
  }
}
