/*
 * Extends the stream link data with an episode number, which is read from JSON or a parcel and
 * written after the fields of the superclass. It can also find a link that points to
 * werstreamt.es, checking the deep link before the plain link.
 */
package de.evlator.gong.model.broadcast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class StreamEpisode extends StreamInfo
{
private static final String TAG = "StreamEpisode";

public static final StreamEpisode[] EMPTY = new StreamEpisode[0];

public static final Parcelable.Creator<StreamEpisode> CREATOR = new Parcelable.Creator<StreamEpisode>()
{
	@Override
	public StreamEpisode createFromParcel(Parcel source)
	{
		return new StreamEpisode(source);
	}

	@Override
	public StreamEpisode[] newArray(int size)
	{
		return new StreamEpisode[size];
	}
};

private int episodeNumber;


/**
 * This constructor is hidden
 */
private StreamEpisode()
{
}

private StreamEpisode(JSONObject json)
{
	super(json);
	// optInt yields 0 when "number" is absent or not numeric.
	episodeNumber = json.optInt("number");
}

private StreamEpisode(Parcel source)
{
	super(source);
	episodeNumber = source.readInt();
}

/**
 * Returns null for null input or for any Throwable thrown while building the episode.
 */
static StreamEpisode fromJson(JSONObject json)
{
	if (json != null)
	{
		try
		{
			return new StreamEpisode(json);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	return null;
}

@Override
public void writeToParcel(Parcel dest, int flags)
{
	super.writeToParcel(dest, flags);
	// Written last, to match the parcel constructor, which calls super(source) before reading the
	// number.
	dest.writeInt(episodeNumber);
}

public int getEpisodeNumber() { return episodeNumber; }

public boolean hasWSELink()
{
	// && binds tighter than ||, so this is true when either link is non-empty and contains the
	// host.
	return !TextUtils.isEmpty(link) && link.contains("werstreamt.es") || !TextUtils.isEmpty(deepLink) && deepLink.contains("werstreamt.es");
}

public String getWSELink()
{
	// The deep link wins when both links match, which is not the order that hasWSELink checks them
	// in.
	if (!TextUtils.isEmpty(deepLink) && deepLink.contains("werstreamt.es"))
	{
		return deepLink;
	}
	else if (!TextUtils.isEmpty(link) && link.contains("werstreamt.es"))
	{
		return link;
	}

	return null;
}

@Override
public int describeContents()
{
	return 0;
}
}
