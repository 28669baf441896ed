package de.evlator.gong.model;

import android.text.TextUtils;

import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LiveTV channel data model.
 */
public final class Channel extends AbstractImageItem<Channel> {
    /**
     * Written to JSON only when true, as 1 under "st".
     */
    public boolean isStreaming;
    public String label;
    public String externalAppPackageName;

    /**
     * Mutable global flag shared by all channels.
     */
    public static boolean USE_ALT_TYPE = true;

    /**
     * Hides the same-valued constant inherited from AbstractImageItem.
     */
    public static final int NO_ID = 0;

    public static final Channel[] EMPTY = new Channel[0];

    private static final String PROP_IS_STREAM = "st";

    private static final String PROP_LABEL = "label";
    private static final String PROP_PACKAGE_NAME = "externalAppPackageName";
    private static final String PROP_ZATTOO = "zattoo";

    private String zattoo; // zattoo id

    /**
     * Create a LiveTV channel from a JSON object.
     *
     * @param o JSON object representation.
     * @throws JSONException
     */
    private Channel(JSONObject o) throws JSONException {
        super(o);

        zattoo = JSONUtils.optString(o, PROP_ZATTOO);

        isStreaming = JSONUtils.optBoolean(o, PROP_IS_STREAM);
        label = JSONUtils.optString(o, PROP_LABEL);
        externalAppPackageName = JSONUtils.optString(o, PROP_PACKAGE_NAME);

        // remove soft-hyphens and fix possibly too many whitespaces
        if (null != mName) {
            // Cleaning happens after super(o), so getNameClean stays consistent. A name that is
            // blank after trimming becomes null, and compareTo then throws for this channel. For
            // example, "Das  Erste " becomes "Das Erste".
            mName = mName.replace("\u00AD", "").replaceAll("  +", " ").trim();

            if (mName.isEmpty()) {
                mName = null;
            }
        }
    }

    /**
     * Get the ZATTOO ID for this channel.
     * @return null or a valid id for this channel.
     */
    public String getZattoo() {
        return zattoo;
    }

    /**
     * Create a LiveTV channel from a JSON object.
     *
     * @param o JSON object representation.
     * @throws JSONException
     */
    public static Channel fromObject(JSONObject o) throws JSONException {
        return new Channel(o);
    }

    /**
     * Returns null and logs on malformed JSON instead of throwing.
     */
    public static Channel fromObjectNoThrow(final JSONObject o) {
        try {
            return fromObject(o);
        } catch (final JSONException e) {
            Log.e(Channel.class, e);

            return null;
        }
    }

    /**
     * Put the current channel to the JSON object.
     *
     * @param o Object where we should put our channel.
     * @throws JSONException
     */
    @Override
    void toJSONObject(JSONObject o) throws JSONException {
        super.toJSONObject(o);

        if (null != zattoo) {
            o.put(PROP_ZATTOO, zattoo);
        }

        if (isStreaming) {
            o.put(PROP_IS_STREAM, 1);
        }

        if (null != label) {
            o.put(PROP_LABEL, label);
        }

        if (null != externalAppPackageName) {
            o.put(PROP_PACKAGE_NAME, externalAppPackageName);
        }
    }

    /**
     * Update this channel's values.
     *
     * @param other Other channel with updated values.
     * @return An update status.
     */
    @Override
    public AbstractItemUpdate update(Channel other) {
        // A FAILED result from the id or class check stops the merge before any channel field is
        // touched.
        AbstractItemUpdate status = super.update(other);

        if (status == AbstractItemUpdate.FAILED) {
            return status;
        }

        if (!TextUtils.equals(zattoo, other.zattoo)) {
            zattoo = other.zattoo;
            status = AbstractItemUpdate.UPDATE;
        }

        if (isStreaming != other.isStreaming) {
            isStreaming = other.isStreaming;
            status = AbstractItemUpdate.UPDATE;
        }

        if (!TextUtils.equals(label, other.label)) {
            label = other.label;
            status = AbstractItemUpdate.UPDATE;
        }

        if (!TextUtils.equals(externalAppPackageName, other.externalAppPackageName)) {
            externalAppPackageName = other.externalAppPackageName;
            status = AbstractItemUpdate.UPDATE;
        }

        return status;
    }
}
