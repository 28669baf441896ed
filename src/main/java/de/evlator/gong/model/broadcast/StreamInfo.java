/*
 * Holds one streaming offer: title, deep link, plain link, package text, languages and duration.
 * It is built from JSON or a parcel and written back to a parcel. The fields in the parcel
 * constructor and in writeToParcel must stay in the same order, and the subclass StreamEpisode
 * appends its own field after them.
 */
package de.evlator.gong.model.broadcast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class StreamInfo implements Parcelable
{
private static final String TAG = "StreamInfo";
private String title;

protected String deepLink;
protected String link;

private String packageText;
private String languages;
private int duration;

public static final Parcelable.Creator<StreamInfo> CREATOR = new Parcelable.Creator<StreamInfo>()
{
	@Override
	public StreamInfo createFromParcel(Parcel source)
	{
		return new StreamInfo(source);
	}

	@Override
	public StreamInfo[] newArray(int size)
	{
		return new StreamInfo[size];
	}
};

/**
 * This constructor is hidden
 */
StreamInfo()
{
}

/**
 * org.json's optString returns an empty string for a missing key, and optInt returns 0, so no
 * field is left null after this constructor.
 */
StreamInfo(JSONObject json)
{
	title = json.optString("title");
	deepLink = json.optString("deepLink");
	link = json.optString("link");
	this.packageText = json.optString("package");

	duration = json.optInt("duration");
	languages = json.optString("language");
}

/**
 * In the parcel, languages comes before duration, unlike the JSON read order; only the parcel
 * order has to match writeToParcel.
 */
StreamInfo(Parcel source)
{
	title = source.readString();
	deepLink = source.readString();
	link = source.readString();
	this.packageText = source.readString();

	languages = source.readString();
	duration = source.readInt();
}

/**
 * Catches any Throwable, prints it and returns null; null input also returns null.
 */
static StreamInfo fromJson(JSONObject json)
{
	if (json != null)
	{
		try
		{
			return new StreamInfo(json);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	return null;
}

public String getDeepLink() {return deepLink;}

/**
 * TextUtils.isEmpty treats both null and "" as empty.
 */
public boolean hasDeepLink()
{
	return !TextUtils.isEmpty(deepLink);
}

public String getLink()
{
	return link;
}


public boolean hasLink()
{
	return !TextUtils.isEmpty(link);
}

public String getTitle()
{
	return title;
}

public String getPackageText()
{
	return packageText;
}

public String getLanguages()
{
	return languages;
}

public int getDuration()
{
	return duration;
}

@Override
public int describeContents()
{
	return 0;
}

@Override
public void writeToParcel(Parcel dest, int flags)
{
	dest.writeString(title);
	dest.writeString(deepLink);
	dest.writeString(link);
	dest.writeString(packageText);
	dest.writeString(languages);
	dest.writeInt(duration);
}
}
