/*
 * Holds one watch-list entry and converts it to and from JSON objects with named keys, positional
 * JSON arrays, a JsonWriter/JsonReader array, and a BroadcastNG. Only the id decides identity, for
 * equals, hashCode and update. compareTo orders items by streaming state, start time and duration.
 * The positional layout is id, title, start, duration, channel id, channel name, image,
 * full-lookup flag and streaming flag. toJSONArray, write and read share it.
 */
package de.evlator.epg.organizer;

import android.text.TextUtils;

import de.evlator.gong.model.AbstractItemUpdate;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.jsonx.JsonException;
import de.evlator.jsonx.JsonReader;
import de.evlator.jsonx.JsonWriter;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchItem implements Comparable<WatchItem> {

	public static final WatchItem[] EMPTY = new WatchItem[0];

	private static final String PROP_ID = "id";
	private static final String PROP_TITLE = "title";
	private static final String PROP_IMAGE_URL = "imageUrl";
	private static final String PROP_CHANNEL_ID = "channelId";
	private static final String PROP_CHANNEL_NAME = "channelName";
	private static final String PROP_DURATION = "duration";
	private static final String PROP_STARTTIME = "startTime";
	private static final String PROP_STREAMING = "st";

	/**
	 * Identity of the item: equals, hashCode, findItemPosition and update compare only this value.
	 */
	final long id;
	private String aName;
	int startTime;
	private int aDuration;
	private int aChannelId;
	private String aChannelName;
	String imageUrl;
	/**
	 * Set when the image came from a full lookup; update takes over an image only from an item
	 * with this flag.
	 */
	boolean fullLookedUped;
	boolean streaming;

	/**
	 * Reads the keys written by toJSONObject. With aSkipDuration the duration key is not read and
	 * the duration stays 0. A missing id, start, channel id or channel name key makes get throw
	 * JSONException, while title, image and streaming are optional; fullLookedUped stays false.
	 */
	private WatchItem(JSONObject aObject, boolean aSkipDuration) throws JSONException {
		id = JSONUtils.toLong(aObject.get(PROP_ID));
		aName = JSONUtils.optString(aObject, PROP_TITLE);
		startTime = JSONUtils.toInt(aObject.get(PROP_STARTTIME));
		aChannelId = JSONUtils.toInt(aObject.get(PROP_CHANNEL_ID));
		aChannelName = JSONUtils.toNotNullString(aObject.get(PROP_CHANNEL_NAME));
		imageUrl = JSONUtils.optString(aObject, PROP_IMAGE_URL);
		if (!aSkipDuration)
			aDuration = JSONUtils.toInt(aObject.get(PROP_DURATION));
		streaming = JSONUtils.optBoolean(aObject, PROP_STREAMING);
	}

	public WatchItem(long aId, int aStartTime, int aDuration, String aName, int aChannelId, String aChannelName) {
		this(aId, aStartTime, aDuration, aName, aChannelId, aChannelName, null, false, false);
	}

	public WatchItem(long aId, int aStartTime, int aDuration, String aName, int aChannelId, String aChannelName,
			String defaultImage, boolean aFullLookedUped, boolean aStreaming) {
		id = aId;
		this.aName = aName;
		startTime = aStartTime;
		this.aDuration = aDuration;
		this.aChannelId = aChannelId;
		this.aChannelName = aChannelName;
		imageUrl = defaultImage;
		fullLookedUped = aFullLookedUped;
		streaming = aStreaming;
	}

	/**
	 * Reads the positional layout without reading index 7, so every item built here counts as
	 * fully looked up. Streaming is true only when index 8 holds 1, and an absent index 8 counts
	 * as 0.
	 */
	private WatchItem(JSONArray aArray) throws JSONException {
		id = JSONUtils.toLong(aArray.get(0));
		aName = JSONUtils.toNotNullString(aArray.get(1));
		startTime = JSONUtils.toInt(aArray.get(2));
		aDuration = JSONUtils.toInt(aArray.get(3));
		aChannelId = JSONUtils.toInt(aArray.get(4));
		aChannelName = JSONUtils.toNotNullString(aArray.get(5));
		imageUrl = JSONUtils.optString(aArray, 6);
		fullLookedUped = true;
		streaming = JSONUtils.optInt(aArray, 8, 0) == 1;
	}

	/**
	 * Any failure, including a null array, prints the stack trace and gives null instead of
	 * throwing.
	 */
	public static WatchItem fromArrayNoThrow(JSONArray aArray) {
		try {
			return new WatchItem(aArray);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public static WatchItem fromObject(JSONObject aObject, boolean aSkipDuration) throws JSONException {
		return new WatchItem(aObject, aSkipDuration);
	}

	public static WatchItem fromObjectNoThrow(JSONObject aObject) {
		return fromObjectNoThrow(aObject, false);
	}

	public static WatchItem fromObjectNoThrow(JSONObject aObject, boolean aSkipDuration) {
		try {
			return WatchItem.fromObject(aObject, aSkipDuration);
		} catch (JSONException e) {
			Log.e(WatchItem.class, e);
			return null;
		}
	}

	/**
	 * Linear scan for the first item with the id, skipping null entries; a null array or no match
	 * gives -1.
	 */
	public static int findItemPosition(long aId, WatchItem[] aItems) {
		if (aItems != null)
			for (int anIndex = 0; anIndex < aItems.length; anIndex++) {
				WatchItem anItem = aItems[anIndex];
				if (anItem != null && anItem.id == aId)
					return anIndex;
			}
		return -1;
	}

	public static WatchItem findItem(long aId, WatchItem[] aItems) {
		int anIndex = findItemPosition(aId, aItems);
		return anIndex != -1 ? aItems[anIndex] : null;
	}

	public static WatchItem fromJSONArrayNoThrow(JSONArray aArray) {
		// Only arrays of exactly 7 values are tried; any other length, or null, gives null without
		// logging.
		if (aArray != null && aArray.length() == 7)
			try {
				return new WatchItem(aArray);
			} catch (JSONException e) {
				Log.e(WatchItem.class, e);
			}
		return null;
	}

	/**
	 * Null or empty text gives null; a parse or read error is logged and also gives null.
	 */
	public static WatchItem fromJSONArrayNoThrow(String aArray) {
		if (aArray != null && aArray.length() > 0)
			try {
				return new WatchItem(new JSONArray(aArray));
			} catch (JSONException e) {
				Log.e(WatchItem.class, e);
			}
		return null;
	}

	static WatchItem fromBroadcast(BroadcastNG aBroadcast) {
		Channel aChannel = AbstractSession.getChannelById(aBroadcast.channelId);
		String anImage = null;
		// With bit 0x400000 clear, the detail image is used, falling back to the channel's large
		// image, and the item counts as fully looked up. With the bit set, the image stays null
		// and the flag false.
		if ((aBroadcast.flags & 0x400000) == 0) {
			anImage = aBroadcast.imageDetail;
			if (anImage == null && aChannel != null)
				anImage = aChannel.getImageLargeFileName();
		}
		// An unknown channel id leaves the channel name null; bit 0x800000 set makes the item
		// streaming.
		return new WatchItem(aBroadcast.id, aBroadcast.time, aBroadcast.getDuration(),
				aBroadcast.getCleanTitle(), aBroadcast.channelId, aChannel != null ? aChannel.getNameClean() : null,
				anImage, (aBroadcast.flags & 0x400000) == 0,
				(aBroadcast.flags & 0x800000) != 0);
	}

	@Override
	public boolean equals(Object o) {
		if (super.equals(o))
			return true;

		if (o instanceof WatchItem)
			return ((WatchItem) o).getId() == getId();

		return false;
	}

	@Override
	public int hashCode() {
		// XORs the two 32-bit halves of the id, as Long.hashCode does, so items equal by id hash
		// alike.
		return (int) (id ^ (id >>> 32));
	}

	public long getId() {
		return id;
	}

	public int getStartTime() {
		return startTime;
	}

	public int getChannelId() {
		return aChannelId;
	}

	public String getName() {
		return aName;
	}

	public String getChannelName() {
		return aChannelName;
	}

	public String getBigPictureUrl() {
		return imageUrl;
	}

	/**
	 * Copies each differing field from an item with the same id and returns UPDATE if any changed,
	 * otherwise SAME. Differing ids give FAILED and leave this item untouched.
	 */
	public AbstractItemUpdate update(final WatchItem aUpdateItem) {
		if (id != aUpdateItem.id)
			return AbstractItemUpdate.FAILED;

		AbstractItemUpdate aResult = AbstractItemUpdate.SAME;
		if (!TextUtils.equals(aName, aUpdateItem.aName)) {
			aName = aUpdateItem.aName;
			aResult = AbstractItemUpdate.UPDATE;
		}

		if (startTime != aUpdateItem.startTime) {
			startTime = aUpdateItem.startTime;
			aResult = AbstractItemUpdate.UPDATE;
		}

		if (aDuration != aUpdateItem.aDuration) {
			aDuration = aUpdateItem.aDuration;
			aResult = AbstractItemUpdate.UPDATE;
		}

		if (aChannelId != aUpdateItem.aChannelId) {
			aChannelId = aUpdateItem.aChannelId;
			aResult = AbstractItemUpdate.UPDATE;
		}

		if (!TextUtils.equals(aChannelName, aUpdateItem.aChannelName)) {
			aChannelName = aUpdateItem.aChannelName;
			aResult = AbstractItemUpdate.UPDATE;
		}

		// An update without a full lookup never replaces or clears the image. With matching image
		// text, the update can still raise this item to fully looked up, which counts as a change.
		if (aUpdateItem.fullLookedUped) { //Need image update.
			if (!TextUtils.equals(imageUrl, aUpdateItem.imageUrl)) {
				imageUrl = aUpdateItem.imageUrl;
				fullLookedUped = true;
				aResult = AbstractItemUpdate.UPDATE;
			} else { //Need full picture refresh ...
				if (!fullLookedUped) {
					fullLookedUped = true;
					aResult = AbstractItemUpdate.UPDATE;
				}
			}
		}

		if (streaming != aUpdateItem.streaming) {
			streaming = aUpdateItem.streaming;
			aResult = AbstractItemUpdate.UPDATE;
		}

		return aResult;
	}

	/**
	 * @deprecated migrate to storage methods
	 */
	@Deprecated
	public JSONObject toJSONObject() throws JSONException {
		// fullLookedUped is not stored, so an item read back through fromObject starts with it
		// false.
		JSONObject aResult = new JSONObject();
		aResult.put(PROP_ID, id);
		aResult.put(PROP_TITLE, aName);
		aResult.put(PROP_STARTTIME, startTime);
		aResult.put(PROP_DURATION, aDuration);
		aResult.put(PROP_CHANNEL_ID, aChannelId);
		aResult.put(PROP_CHANNEL_NAME, aChannelName);
		aResult.put(PROP_IMAGE_URL, imageUrl);
		aResult.put(PROP_STREAMING, streaming ? 1 : 0);
		return aResult;
	}

	@Override
	public int compareTo(WatchItem aOtherItem) {
		// Streaming items sort after all others; within a group, start time decides, then
		// duration. For example, starts 100 and 200 give -1, equal starts with durations 30 and 45
		// give -1, and identical values give 0.
		if (isStreaming() && !aOtherItem.isStreaming())
			return 1;
		if (!isStreaming() && aOtherItem.isStreaming())
			return -1;

		return startTime < aOtherItem.startTime ? -1
				: startTime > aOtherItem.startTime ? 1 : aDuration < aOtherItem.aDuration ? -1
						: aDuration > aOtherItem.aDuration ? 1 : 0;
	}

	public int getEndTime() {
		// Duration is scaled by 60: start 1000 and duration 30 give 1000 + 1800 = 2800.
		return startTime + aDuration * 60;
	}

	public boolean isStreaming() {
		return streaming;
	}

	@Override
	public String toString() {
		return "WatchItem [\nid = " + id + "\nname = " + aName + "\nstartTime = " + startTime + "\nduration = " + aDuration
				+ "\nchannelId = " + aChannelId + "\nchannelName = " + aChannelName + "\nimage = " + imageUrl
				+ "\nfullLookedUp = " + fullLookedUped + "\nisStream = " + streaming + "\n]";
	}

	JSONArray toJSONArray() {
		JSONArray aResult = new JSONArray();
		aResult.put(id);
		aResult.put(aName);
		aResult.put(startTime);
		aResult.put(aDuration);
		aResult.put(aChannelId);
		aResult.put(aChannelName);
		aResult.put(imageUrl);
		aResult.put(fullLookedUped ? 1 : 0);
		aResult.put(streaming ? 1 : 0);
		return aResult;
	}

	void write(JsonWriter aWriter) throws IOException, JsonException {
		// Emits the same nine-value array as toJSONArray, in the order read expects.
		aWriter.beginArray().value(id).value(aName).value(startTime).value(aDuration).value(aChannelId)
				.value(aChannelName).value(imageUrl).value(fullLookedUped ? 1 : 0).value(streaming ? 1 : 0).endArray();
	}

	static WatchItem read(JsonReader aReader) throws IOException, JsonException {
		if (!aReader.optBeginArray())
			return null;
		// Sentinels mark absent values: Long.MIN_VALUE for the id, -1 for start and duration.
		long aId = Long.MIN_VALUE;
		String aName = null;
		int aStartTime = -1;
		int aDuration = -1;
		int aChannelId = 0;
		String aChannelName = null;
		String anImageUrl = null;
		boolean aFullLookedUp = false;
		boolean aStreaming = false;
		int anIndex = 0;
		while (aReader.hasNext()) {
			// Values are taken by position; any beyond index 8 are skipped, so longer arrays still
			// parse.
			switch (anIndex++) {
			case 0:
				aId = aReader.optLong(Long.MIN_VALUE);
				break;
			case 1:
				aName = aReader.optString(null);
				break;
			case 2:
				aStartTime = aReader.optInt(-1);
				break;
			case 3:
				aDuration = aReader.optInt(-1);
				break;
			case 4:
				aChannelId = aReader.optInt(0);
				break;
			case 5:
				aChannelName = aReader.optString(null);
				break;
			case 6:
				anImageUrl = aReader.optString(null);
				break;
			case 7:
				aFullLookedUp = aReader.optBoolean(false);
				break;
			case 8:
				aStreaming = aReader.optBoolean(false);
				break;
			default:
				aReader.skipValue();
				break;
			}
		}
		aReader.endArray();
		// Fewer than 8 values, a missing id, or a non-streaming item without start or duration
		// gives null. A streaming item may keep -1 for both, but a 7-value array is rejected even
		// when valid.
		return anIndex < 8 || aId == Long.MIN_VALUE || (!aStreaming && (aStartTime < 0 || aDuration < 0)) ? null
				: new WatchItem(aId, aStartTime, aDuration, aName, aChannelId, aChannelName, anImageUrl, aFullLookedUp,
						aStreaming);
	}

}
