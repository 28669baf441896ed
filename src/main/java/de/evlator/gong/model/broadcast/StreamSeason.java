/*
 * Holds one season of a streaming offer with its episodes, and converts the comma-separated
 * language list into ISO codes through LanguageLifter. fromJson builds the season and returns null
 * when the JSON has no episodes. The parcel form writes the episodes in reverse order, and the
 * parcel constructor reads them back from the last index down.
 */
package de.evlator.gong.model.broadcast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamSeason implements Parcelable
{
private static final String TAG = "StreamSeason";
public static final StreamSeason[] EMPTY = new StreamSeason[0];

public static final Parcelable.Creator<StreamSeason> CREATOR = new Parcelable.Creator<StreamSeason>()
{
	@Override
	public StreamSeason createFromParcel(Parcel source)
	{
		return new StreamSeason(source);
	}

	@Override
	public StreamSeason[] newArray(int size)
	{
		return new StreamSeason[size];
	}
};

/**
 * Starts as the shared empty array, so hasEpisodes and the loops below never see null.
 */
private StreamEpisode[] episodes = StreamEpisode.EMPTY;
private int seasonNumber;
private int id;
private String packageText;
private String language;
/**
 * Set only by fromJson; the parcel form neither writes nor reads it.
 */
private String languageAsIso;

/**
 * This constructor is hidden
 */
private StreamSeason()
{
}

private StreamSeason(Parcel source)
{
	this.id = source.readInt();
	this.seasonNumber = source.readInt();
	this.packageText = source.readString();
	this.language = source.readString();

	// A count of zero or less leaves episodes at the empty array.
	final int len = source.readInt();
	if (len > 0)
	{
		this.episodes = new StreamEpisode[len];
		final ClassLoader loader = StreamEpisode.class.getClassLoader();
		// episodes are written in reverse order, so read them back the same way
		for (int i = len - 1; i >= 0; i--)
		{
			this.episodes[i] = source.readParcelable(loader);
		}
	}
	else
	{
		this.episodes = StreamEpisode.EMPTY;
	}
}

static StreamSeason fromJson(JSONObject json)
{
	if (json != null)
	{
		try
		{
			final StreamSeason season = new StreamSeason();
			// The id comes from the new object's hashCode, so it varies between runs and is only
			// carried along through the parcel.
			season.id = season.hashCode();

			season.seasonNumber = json.optInt("number");
			season.packageText = json.optString("package");

			season.language = json.optString("language");
			if (!TextUtils.isEmpty(season.language))
			{
				// Example: "Deutsch, Englisch (OV)" splits into "Deutsch" and " Englisch (OV)".
				// The second has "(OV)" removed and is trimmed to "Englisch", mapped to "EN" and
				// then tagged to give "EN (OV)".
				final String[] array = season.language.split(",");
				if (array.length > 0)
				{
					final ArrayList<String> list = new ArrayList<>();
					boolean isOv;
					String s;
					for (String str : array)
					{
						if (str.contains("(OV)"))
						{
							isOv = true;
							s = str.replace("(OV)", "").trim();
						}
						else
						{
							isOv = false;
							s = str.trim();
						}

						// A name the table does not know comes back unchanged, and LanguageLifter
						// logs it.
						s = LanguageLifter.getIsoString(s);
						if (isOv)
						{
							s = s + " (OV)";
						}

						list.add(s);
					}

					if (list.size() > 0)
					{
						final StringBuilder builder = new StringBuilder();
						// Joins the parts with ", ", so the example above becomes "DE, EN (OV)".
						for (String str : list)
						{
							if (builder.length() > 0)
								builder.append(", ");

							builder.append(str);
						}

						season.languageAsIso = builder.toString();
					}
				}
			}

			final JSONArray episode = json.optJSONArray("episodes");
			// A season without a non-empty episodes array returns null, even when its other fields
			// parsed.
			if (episode != null && episode.length() != 0)
			{
				final ArrayList<StreamEpisode> episodeList = new ArrayList<>();
				for (int i = 0; i < episode.length(); i++)
				{
					// Entries that are not objects, or that fail to parse, come back as null and
					// are skipped, so episodes can be shorter than the JSON array.
					final StreamEpisode ep = StreamEpisode.fromJson(episode.optJSONObject(i));
					if (ep != null)
						episodeList.add(ep);
				}

				season.episodes = episodeList.toArray(StreamEpisode.EMPTY);
			}
			else
			{
				return null;
			}

			return season;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	return null;
}

@Override
public int describeContents()
{
	return 0;
}

@Override
public void writeToParcel(Parcel dest, int flags)
{
	dest.writeInt(this.id);
	dest.writeInt(this.seasonNumber);
	dest.writeString(this.packageText);
	dest.writeString(this.language);

	final int len = this.episodes.length;
	dest.writeInt(len);

	// Writes from the last index down, and the parcel constructor fills the array from the last
	// index down, so the original order is restored.
	for (int i = len - 1; i >= 0; i--)
	{
		dest.writeParcelable(this.episodes[i], flags);
	}
}

public int getSeasonNumber() {return seasonNumber;}

public String getPackageText()
{
	return packageText;
}

public String getLanguage()
{
	return language;
}

public String getLanguageAsIso()
{
	return languageAsIso;
}

public StreamEpisode[] getEpisodes()
{
	return episodes;
}

public boolean hasEpisodes()
{
	return this.episodes.length > 0;
}

public int getId()
{
	return id;
}

public boolean hasEpisodesWithWSELink()
{
	for (final StreamEpisode episode : episodes)
	{
		if (episode.hasWSELink())
		{
			return true;
		}
	}

	return false;
}

/**
 * Returns the link of the first episode that has one, with the deep link preferred inside each
 * episode, or null when no episode has one.
 */
public String findWSELink()
{
	for (final StreamEpisode episode : episodes)
	{
		if (episode.hasWSELink())
		{
			return episode.getWSELink();
		}
	}

	return null;
}
}
