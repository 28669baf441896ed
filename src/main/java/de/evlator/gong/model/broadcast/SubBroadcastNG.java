/*
 * Holds one sub-broadcast entry (id, channel, start time in seconds, episode title and duration).
 * It is built from a JSON object with single-letter keys, merged in place from a newer entry with
 * the same id, and passed between Android components as a Parcelable. Fields go into and come out
 * of a Parcel in one fixed order: id, channel, time, duration, title.
 */
package de.evlator.gong.model.broadcast;

import android.os.Parcel;
import android.os.Parcelable;

import de.evlator.util.JSONUtils;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class SubBroadcastNG implements Parcelable {
	public long id;
	public int channelId = -1;
	public int time;
	public String episodeTitle;
	public int duration;

	/**
	 * Shared zero-length array for results with no entries.
	 */
	public final static SubBroadcastNG[] EMPTY = new SubBroadcastNG[0];

	/** original properties as char */
	private static final char PROP_C_ID = 'a';
	private static final char PROP_C_TIME = 'b';
	private static final char PROP_C_CHANNEL_ID = 'c';
	private static final char PROP_C_EPISODE_TITLE = 'd';
	private static final char PROP_C_EPISODE_DURATION = 'e';

	/** properties as string */
	private final static String PROP_S_ID = String.valueOf('a').intern();
	private final static String PROP_S_TIME = String.valueOf('b').intern();
	private final static String PROP_S_CHANNEL_ID = String.valueOf('c').intern();
	private final static String PROP_S_EPISODE_TITLE = String.valueOf('d').intern();
	private final static String PROP_S_EPISODE_DURATION = String.valueOf('e').intern();

	/**
	 * Sorts ascending by start time; Integer.compare avoids the int overflow that subtracting two
	 * times could cause.
	 */
	final static Comparator<SubBroadcastNG> STARTIME_COMPARATOR = (o1, o2) -> Integer.compare(o1.time, o2.time);
	SubBroadcastNG(final JSONObject obj) throws JSONException {
		// Id and start time are required, because JSONObject.get throws JSONException when a key
		// is absent; channel and duration fall back to -1 instead.
		id = JSONUtils.toLong(obj.get(PROP_S_ID));
		channelId = JSONUtils.toInt(obj.opt(PROP_S_CHANNEL_ID), -1);
		time = JSONUtils.toInt(obj.get(PROP_S_TIME));
		// Rounds the start time down to a whole minute, e.g. 1000 becomes 1000 - 40 = 960.
		time -= (time % 60);
		duration = JSONUtils.toInt(obj.opt(PROP_S_EPISODE_DURATION), -1);
		episodeTitle = JSONUtils.optString(obj, PROP_S_EPISODE_TITLE);
	}

	/**
	 * Takes over channel, time, episode title and duration from the given broadcast
	 * if it has the same id; otherwise nothing changes.
	 */
	SubBroadcastNG update(final SubBroadcastNG update) {
		// Merges only when the ids match, and returns this in both cases so calls can be chained.
		if (id == update.id) {
			channelId = update.channelId;
			time = update.time;
			episodeTitle = update.episodeTitle;
			duration = update.duration;
		}
		return this;
	}

	public String getNormalizedTimeString() {
		return BroadcastNG.getNormalizedTimeString(time);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel exactly, or values land in
		// the wrong fields.
		dest.writeLong(id);
		dest.writeInt(channelId);
		dest.writeInt(time);
		dest.writeInt(duration);
		dest.writeString(episodeTitle);
	}

	public static final Creator<SubBroadcastNG> CREATOR =
			new Creator<SubBroadcastNG>() {
				@Override
				public SubBroadcastNG[] newArray(int size) {
					return new SubBroadcastNG[size];
				}
				@Override
				public SubBroadcastNG createFromParcel(Parcel source) {
					long id = source.readLong();
					int channelId = source.readInt();
					int startTime = source.readInt();
					int duration = source.readInt();
					String episodeTitle = source.readString();
					// Goes through the private constructor, so parcel values are taken as they
					// are, without the minute rounding done by the JSON constructor.
					return new SubBroadcastNG(
						id,
						channelId,
						startTime,
						duration,
						episodeTitle
					);
				}
			};

	private SubBroadcastNG(long id, int channelId, int startTime, int duration, String episodeTitle) {
		this.id = id;
		this.channelId = channelId;
		time = startTime;
		this.duration = duration;
		this.episodeTitle = episodeTitle;
	}

	@Override
	public int describeContents() {
		return 0;
	}


}
