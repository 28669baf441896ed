/*
 * Holds one programme entry, either a scheduled broadcast or a streaming title, and converts it
 * between three forms: a JSON object, a compact length-prefixed Parcel block for file storage, and
 * an id-only Parcelable. The JSON constructor normalizes the raw data into minute-aligned times,
 * packed flag and genre bitmasks, filtered rating and key/value lists, and sorted sub-broadcast
 * lists; for streaming entries it also builds language and running-time summaries.
 * writeToFileParcel and the Parcel constructor store only a subset of fields, with times relative
 * to a caller-supplied base, and the result is marked partial. update() later overwrites a partial
 * instance with a fuller one of the same id, and the tmp fields cache display strings built on
 * first use.
 */
package de.evlator.gong.model.broadcast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.jsonx.JsonReader;
import de.evlator.jsonx.JsonUtilsKt;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.util.Helper;
import de.evlator.util.IntArray;
import de.evlator.util.JSONUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class BroadcastNG implements Parcelable {

	/**
	 * Orders scheduled entries by start time and places every streaming entry after them; two
	 * streaming entries compare equal, so a stable sort keeps their input order.
	 */
	static final Comparator<BroadcastNG> STARTTIME_COMPARATOR = (o1, o2) -> {
		if (o1.isStreamBroadcast()) {
			return o2.isStreamBroadcast() ? 0 : 1;
		}

		if (o2.isStreamBroadcast()) {
			return -1;
		}

		return Integer.compare(o1.time, o2.time);
	};
	/**
	 * Leeres Array von Broadcasts.
	 */
	public static final BroadcastNG[]                        EMPTY                     = new BroadcastNG[0];
	/**
	 * Id fuer Broadcasts, die keine Id besitzen
	 */
	public static final long                                 NO_ID                     = 0x8000000000000000L;
	/**
	 * Bits of the field mask written by writeToFileParcel; each set bit means one string follows
	 * in the block, and strings follow in the bit order of these constants, so reading and writing
	 * must keep that same order.
	 */
	private static final int                                 STORE_S_00_IMAGE          = 0x00000001;
	private static final int                                 STORE_S_01_TITLE          = 0x00000002;
	private static final int                                 STORE_S_02_GENRE          = 0x00000004;
	private static final int                                 STORE_S_03_COUNTRY        = 0x00000008;
	private static final int                                 STORE_S_04_YEAR           = 0x00000010;
	private static final int                                 STORE_S_05_DIRECTOR       = 0x00000020;
	private static final int                                 STORE_S_06_ACTORS         = 0x00000040;
	private static final int                                 STORE_S_07_DESCRIPTION    = 0x00000080;
	private static final int                                 STORE_S_08_FACTS          = 0x00000100;
	private static final int                                 STORE_S_09_SEASON         = 0x00000200;
	private static final int                                 STORE_S_10_EPISODE        = 0x00000400;
	private static final int                                 STORE_S_12_IMDB_ID        = 0x00001000;
	private static final int                                 STORE_S_13_FOOTER_TEXT    = 0x00004000;
	/**
	 * Person: Regie
	 */
	public static final    String                            PERSON_DIRECTOR_STRING    = "Regie";
	/**
	 * Person: Idee
	 */
	public static final    String                            PERSON_IDEA_STRING        = "Idee";
	/**
	 * Maximal vergebener Rang
	 */
	private static final   int                               RATINGS_MAX               = 3;
	/**
	 * Maximal vergebener Rang
	 */
	public static          int                               RATING_MAX                = RATINGS_MAX;
	/**
	 * Combines both Dolby bits so one test against flags matches either audio variant; the forward
	 * references work because both operands are compile-time constants.
	 */
	public static final    int                               FLAG_HAS_ANY_DOLBY        = BroadcastNG.FLAG_IS_DOLBY | BroadcastNG.FLAG_IS_DOLBY_DIGITAL;
	/**
	 * The flag bits below share the flags int with the rating in bits 0-2 (MASK_RATING) and the
	 * FSK value shifted by SHIFT_FSK into MASK_FSK.
	 */
	public static final    int                               FLAG_IS_STEREO            = 0x00000008;
	public static final    int                               FLAG_IS_DOLBY             = 0x00000010;
	public static final    int                               FLAG_IS_DOLBY_DIGITAL     = 0x00000020;
	/**
	 * Wenn gesetzt, so handelt es sich um einen Untertitel!
	 */
	public static final    int                               FLAG_IS_SUBTITLE          = 0x00000040;
	public static final    int                               FLAG_IS_LIVE              = 0x00000080;
	public static final    int                               FLAG_IS_WIDESCREEN        = 0x00000100;
	public static final    int                               FLAG_IS_BLACK_WHITE       = 0x00000200;
	public static final    int                               FLAG_IS_DUAL_CHANNEL      = 0x00000400;
	public static final    int                               FLAG_IS_NEW               = 0x00000800;
	public static final    int                               FLAG_IS_HDTV              = 0x00001000;
	public static final    int                               FLAG_IS_AUDIO_COMMENT     = 0x00002000;
	public static final    int                               FLAG_IS_TIP               = 0x00004000;
	public static final    int                               FLAG_HAS_REBROADCAST      = 0x00008000;
	public static final    int                               FLAG_HAS_GALLERY          = 0x00010000;
	public static final    int                               FLAG_HAS_FSK              = 0x00020000;
	/**
	 * Set only by createStreamNoProviderDataPlaceHolder and tested by isStreamPlaceHolder.
	 */
	public static final    int                               FLAG_STREAMING_PLACEHOLDER= 0x01000000;
	public static final    int                               MASK_RATING               = 0x00000007;
	/**
	 * Set on every instance built from JSON and on every block written to file; update() only
	 * changes instances that carry it.
	 */
	public static final    int                               FLAG_IS_PARTIAL           = 0x00400000;
	/**
	 * FSK value area; getFSK reads it only when FLAG_HAS_FSK is set, so a stored 0 can be told
	 * apart from no FSK at all.
	 */
	public static final    int                               MASK_FSK                  = 0x003c0000;
	public static final    int                               SHIFT_FSK                 = 17;
	/**
	 * Marks a streaming title that has no start time; when set, time and timeEnd are neither
	 * parsed from JSON nor stored in the file block.
	 */
	public static final    int                               FLAG_IS_STREAMING         = 0x00800000;
	public static final    int                               FLAG_IN_FLATRATE          = 0x02000000;
	/**
	 * JSON keys read by the JSON constructor; the two-letter and one-letter names must match the
	 * server payload exactly.
	 */
	private static final   String                            PROP_S_ID                 = "id";
	private static final   String                            PROP_S_CHANNEL_ID         = "n";
	private static final   String                            PROP_S_TIME               = "startTime";
	private static final   String                            PROP_S_DURATION           = "duration";
	private static final   String                            PROP_S_AFTER_ID           = "y";
	private static final   String                            PROP_S_AFTER_TIME         = "z";
	private static final   String                            PROP_S_AFTER_TITLE        = "A";
	private static final   String                            PROP_S_GENRE_TYPES        = "m";
	private static final   String                            PROP_S_HAS_GALLERY        = "x";
	public static final    String                            PROP_S_IMDB_LINK          = "imdbLink";
	private static final   String                            PROP_S_MORE_INFO          = "H";
	private static final   String                            PROP_S_REBROADCASTS       = "I";
	private static final   String                            PROP_S_MORE_EPISODES      = "J";
	private static final   String                            PROP_S_RATINGS            = "F";
	private static final   String                            PROP_S_PERSONS            = "G";
	private static final   String                            PROP_S_IS_TIP             = "L";
	private static final   String                            PROP_S_IS_STREAM          = "st";
	private static final   String                            PROP_S_IS_STEREO          = "a";
	private static final   String                            PROP_S_IS_DOLBY           = "b";
	private static final   String                            PROP_S_IS_DOLBY_DIGITAL   = "D";
	private static final   String                            PROP_S_IS_SUBTITLE        = "c";
	private static final   String                            PROP_S_IS_LIVE            = "d";
	private static final   String                            PROP_S_IS_WIDESCREEN      = "e";
	private static final   String                            PROP_S_IS_BLACK_WHITE     = "f";
	private static final   String                            PROP_S_IS_DUAL_CHANNEL    = "g";
	private static final   String                            PROP_S_IS_NEW             = "j";
	private static final   String                            PROP_S_IS_HDTV            = "i";
	private static final   String                            PROP_S_IS_AUDIO_COMMENT   = "h";
	private static final   String                            PROP_S_RATING             = "k";
	private static final   String                            PROP_S_PACKAGE            = "package";
	private static final   String                            PROP_S_STREAMS            = "streams";
	private static final String                            PROP_S_STREAM_PROVIDER_LINK = "link";
	private static final String                            PROP_S_STREAM_WSE_LINK      = "wseLink";
	private static final String                            PROP_S_IMAGE_SOURCE        = "imageSource";
	private static final String                            PROP_S_IMAGE_SOURCE_LINK   = "imageLink";
	private static final String                            PROP_S_DESCRIPTION_SOURCE  = "descriptionSource";
	private static final String                            PROP_S_DESCRIPTION_SOURCE_LINK  = "descriptionLink";
	private static final   String                            PROP_S_HAS_REBROADCAST    = "s";
	private static final   String                            PROP_S_IMAGE              = "l";
	private static final   String                            PROP_S_IMAGE_DETAIL       = "w";
	private static final   String                            PROP_S_TITLE              = "title";
	private static final   String                            PROP_S_GENRE              = "t";
	private static final   String                            PROP_S_COUNTRY            = "u";
	private static final   String                            PROP_S_YEAR               = "v";
	private static final   String                            PROP_S_DIRECTOR           = "q";
	private static final   String                            PROP_S_ACTORS             = "r";
	private static final   String                            PROP_S_DESCRIPTION        = "o";
	private static final   String                            PROP_S_FACTS              = "p";
	private static final   String                            PROP_S_SEASON             = "B";
	private static final   String                            PROP_S_EPISODE            = "C";
	private static final   String                            PROP_S_EPISODE_TITLE      = "E";
	private static final   String                            PROP_S_FOOTER_TEXT        = "ft";
	private static final   String                            PROP_S_IMDB_ID            = "N";
	private static final   String                            PROP_S_FSK                = "K";
	private static final String                            PROP_S_TRAILER             = "trailer";
	private static final String                            PROP_S_ADDITIONAL_PAID_SEASONS_COUNT = "additionalPaidSeasons";
	private static final String                            PROP_S_SEASONS            = "seasons";
	/**
	 * NO_ID for entries without an id; the Parcelable form transfers only this value.
	 */
	public        final  long                              id;
	/**
	 * -1 when JSON gives no channel; mapSubBroadcasts passes it on to sub-broadcasts that lack
	 * their own channel.
	 */
	public                 int                             channelId                 = -1;
	/**
	 * Bitmask of genre types 1..32, with type n stored in bit n-1; getGenreFiltered turns it back
	 * into the list of types.
	 */
	public int  genres;
	/**
	 * Unix seconds; from JSON, time is cut down to a full minute and timeEnd is time plus the
	 * duration in minutes. Both stay 0 for streaming entries.
	 */
	public int  time, timeEnd;
	public int  flags;
	/**
	 * Parallel to ratingsStr: index i pairs a label with its score clamped to 0..RATINGS_MAX; both
	 * are null when JSON gives no usable pair.
	 */
	public byte[] ratingsInt;
	public String[] ratingsStr;
	/**
	 * Flat key/value list of even length, built by mapStringArray; either element of a pair may be
	 * null.
	 */
	public String[] persons; // personen als catch all liste
	public String[] moreInfo; // sonstige extra informationen
	/**
	 * NO_ID means no following broadcast is known; afterTime and afterTitle are only meaningful
	 * otherwise.
	 */
	public long      afterId                   = NO_ID;
	public int      afterTime;
	/**
	 * Never null after the JSON constructor, since mapSubBroadcasts returns SubBroadcastNG.EMPTY
	 * instead; instances from other constructors leave both arrays null.
	 */
	public SubBroadcastNG[] rebroadcasts;
	public SubBroadcastNG[] moreEpisodes;
	public String image;
	public String imageDetail;
	public String title;
	public String genre;
	public String year;
	public String episodeTitle;
	public String season;
	public String episode;
	public String imdb;
	public String footerText;
	public String country;
	public String director;
	public String actors;
	public String description;
	public String imdbLink;
	public String facts;
	public String afterTitle;
	/**
	 * -1 when the JSON key is absent.
	 */
	public  int additionalPaidSeasonsCount = -1;
	/**
	 * From JSON via optString without a fallback, so it is an empty string rather than null when
	 * missing.
	 */
	private String                 trailerUrl;
	public  String               streamProviderLink;
	public  String               streamWSELink;
	public  String               sourceImage;
	public  String               linkSourceImage;
	public  String               sourceDescription;
	public  String               linkSourceDescription;
	/**
	 * Status text for streaming entries, set when the title is not in the flatrate or for the
	 * provider placeholder.
	 */
	public  String               tmpStreamPlaceHolderText;
	private StreamInfo[]           streamInfos;
	private StreamSeason[]         streamSeasons;
	/**
	 * Built on first call of getAllSubBroadcasts and getIdsOfSubBroadcasts, and cleared by
	 * update() so they are rebuilt from the new arrays.
	 */
	private SubBroadcastNG[]        allSubBroadcasts;
	private long[]                  subBroadcastIds;
	/**
	 * Caches for getExtra, getExtraAlt and the clean title, after-title and country getters; null
	 * means not yet computed.
	 */
	private String                  tmpExtraStyle1;
	private String                  tmpExtraStyle2;
	private String                  tmpExtraStyle3;
	private String                  tmpTitleClean;
	private String                  tmpAfterTitleClean;
	private String                  tmpCountryClean;

	/**
	 * Reads a block written by writeToFileParcel; iTimeBase must equal the base used when writing,
	 * and the id is supplied by the caller because the block does not contain it.
	 */
	BroadcastNG(Parcel iIn, int iTimeBase, long iId)  {
		id = iId;

		// The block length is read only to move past it; skip() uses it to jump over whole blocks.
		@SuppressWarnings("unused")
		int theStoreSize = iIn.readInt();

		channelId = iIn.readInt();

		flags = iIn.readInt();

		// The packed time int is present only for non-streaming entries, matching the condition in
		// writeToFileParcel.
		if ((flags & FLAG_IS_STREAMING) == 0) {
			int theZeit = iIn.readInt();
			// Low 15 bits hold the start offset from iTimeBase in minutes, bit 15 makes it
			// negative and the upper half holds the duration in minutes. For example, 0x002D005A
			// gives time = base + 90*60 and timeEnd = time + 45*60, while 0x8000|60 gives base -
			// 3600.
			timeEnd = (time = iTimeBase + (theZeit & 0x00007fff) * (((theZeit & 0x00008000) == 0) ? 60 : -60)) + ((theZeit >> 16) * 60);
		}

		genres = iIn.readInt();

		// Each set bit means the matching string follows, read in the same order writeToFileParcel
		// wrote them; strings are interned, and a null from the Parcel becomes an empty string.
		final int theMask = iIn.readInt();

		if ((theMask & STORE_S_00_IMAGE) != 0) {
			image = ((String) Helper.selectNotNull(iIn.readString(), "")).intern();
		}
		if ((theMask & STORE_S_01_TITLE) != 0) {
			title = ((String) Helper.selectNotNull(iIn.readString(), "")).intern();
		}
		if ((theMask & STORE_S_02_GENRE) != 0) {
			genre = ((String) Helper.selectNotNull(iIn.readString(), "")).intern();
		}
		if ((theMask & STORE_S_03_COUNTRY) != 0) {
			country = ((String) Helper.selectNotNull(iIn.readString(), "")).intern();
		}
		if ((theMask & STORE_S_04_YEAR) != 0) {
			year = ((String) Helper.selectNotNull(iIn.readString(), "")).intern();
		}
		if ((theMask & STORE_S_05_DIRECTOR) != 0) {
			director = ((String) Helper.selectNotNull(iIn.readString(), "")).intern();
		}
		if ((theMask & STORE_S_06_ACTORS) != 0) {
			actors = ((String) Helper.selectNotNull(iIn.readString(), "")).intern();
		}
		if ((theMask & STORE_S_07_DESCRIPTION) != 0) {
			description = ((String) Helper.selectNotNull(iIn.readString(), "")).intern();
		}
		if ((theMask & STORE_S_08_FACTS) != 0) {
			facts = ((String) Helper.selectNotNull(iIn.readString(), "")).intern();
		}
		if ((theMask & STORE_S_09_SEASON) != 0) {
			season = ((String) Helper.selectNotNull(iIn.readString(), "")).intern();
		}
		if ((theMask & STORE_S_10_EPISODE) != 0) {
			episode = ((String) Helper.selectNotNull(iIn.readString(), "")).intern();
		}
		if ((theMask & STORE_S_12_IMDB_ID) != 0) {
			imdb = ((String) Helper.selectNotNull(iIn.readString(), "")).intern();
		}
		if ((theMask & STORE_S_13_FOOTER_TEXT) != 0) {
			footerText = ((String) Helper.selectNotNull(iIn.readString(), "")).intern();
		}
	}

	/**
	 * Parses a full JSON record; a missing id, or for non-streaming entries a missing start time
	 * or duration, throws JSONException.
	 */
	BroadcastNG(JSONObject itJSON) throws JSONException {
		id = JSONUtils.toLong(itJSON.get(PROP_S_ID));
		channelId = JSONUtils.toInt(itJSON.opt(PROP_S_CHANNEL_ID), -1);
		// Packs the boolean properties into flags, ORs the rating clamped to 0..RATING_MAX into
		// the low bits and always adds FLAG_IS_PARTIAL.
		flags |= (JSONUtils.optBoolean(itJSON, PROP_S_IS_STEREO) ? FLAG_IS_STEREO : 0)
				| (JSONUtils.optBoolean(itJSON, PROP_S_IS_DOLBY) ? FLAG_IS_DOLBY : 0)
				| (JSONUtils.optBoolean(itJSON, PROP_S_IS_DOLBY_DIGITAL) ? FLAG_IS_DOLBY_DIGITAL : 0)
				| (JSONUtils.optBoolean(itJSON, PROP_S_IS_SUBTITLE) ? FLAG_IS_SUBTITLE : 0)
				| (JSONUtils.optBoolean(itJSON, PROP_S_IS_LIVE) ? FLAG_IS_LIVE : 0)
				| (JSONUtils.optBoolean(itJSON, PROP_S_IS_WIDESCREEN) ? FLAG_IS_WIDESCREEN : 0)
				| (JSONUtils.optBoolean(itJSON, PROP_S_IS_BLACK_WHITE) ? FLAG_IS_BLACK_WHITE : 0)
				| (JSONUtils.optBoolean(itJSON, PROP_S_IS_DUAL_CHANNEL) ? FLAG_IS_DUAL_CHANNEL : 0)
				| (JSONUtils.optBoolean(itJSON, PROP_S_IS_NEW) ? FLAG_IS_NEW : 0)
				| (JSONUtils.optBoolean(itJSON, PROP_S_IS_HDTV) ? FLAG_IS_HDTV : 0)
				| (JSONUtils.optBoolean(itJSON, PROP_S_IS_AUDIO_COMMENT) ? FLAG_IS_AUDIO_COMMENT : 0)
				| (JSONUtils.optBoolean(itJSON, PROP_S_IS_TIP) ? FLAG_IS_TIP : 0)
				| (JSONUtils.optBoolean(itJSON, PROP_S_HAS_REBROADCAST) ? FLAG_HAS_REBROADCAST : 0)
				| (JSONUtils.optBoolean(itJSON, PROP_S_HAS_GALLERY) ? FLAG_HAS_GALLERY : 0)
				| Math.max(0, Math.min(RATING_MAX, JSONUtils.toInt(Helper.selectNotNull(itJSON.opt(PROP_S_RATING)), 0)))
				| (JSONUtils.optBoolean(itJSON, PROP_S_IS_STREAM) ? FLAG_IS_STREAMING : 0)
				| FLAG_IS_PARTIAL;
				// The package text must match the flatrate phrase case-insensitively; any other
				// text leaves the flatrate bit clear.
				if(!TextUtils.isEmpty(JSONUtils.optString(itJSON,PROP_S_PACKAGE))&& JSONUtils.optString(itJSON,PROP_S_PACKAGE).equalsIgnoreCase("in Flatrate enthalten"))
					flags|=FLAG_IN_FLATRATE;
                // A streaming title without the flatrate bit gets the no-longer-in-flatrate notice
                // as its status text.
                if((flags & FLAG_IS_STREAMING)!=0 && (flags & FLAG_IN_FLATRATE)==0)
                    tmpStreamPlaceHolderText ="Nicht mehr in Flatrate enthalten";
		// Streaming titles have no schedule, so time and timeEnd stay 0; the sub-broadcast filter
		// further down compares against this 0.
		if((flags & FLAG_IS_STREAMING)==0) {
			time = JSONUtils.toInt(itJSON.get(PROP_S_TIME));
			// Drops seconds, so a start of 1000 s becomes 960 s; afterTime and placeholder times
			// are aligned the same way.
			time -= (time % 60);
			// A negative duration is clamped to 0, so timeEnd is never before time.
			timeEnd = time + (Math.max(0, JSONUtils.toInt(itJSON.get(PROP_S_DURATION))) * 60);
		}
		image = JSONUtils.optString(itJSON, PROP_S_IMAGE);
		imageDetail = JSONUtils.optString(itJSON, PROP_S_IMAGE_DETAIL);
		description = JSONUtils.optString(itJSON, PROP_S_DESCRIPTION);
		facts = JSONUtils.optString(itJSON, PROP_S_FACTS);
		actors = JSONUtils.optString(itJSON, PROP_S_ACTORS);
		director = JSONUtils.optString(itJSON, PROP_S_DIRECTOR);
		genre = JSONUtils.optString(itJSON, PROP_S_GENRE);
		country = JSONUtils.optString(itJSON, PROP_S_COUNTRY);
		year = JSONUtils.optString(itJSON, PROP_S_YEAR);
		// A year that does not parse as an int, or is 0 or less, is discarded; parsing also throws
		// for null, which the outer check excludes anyway.
		if(year!=null) {
			try {
				if(Integer.parseInt(year)<=0)
					year=null;
			}catch (Throwable nullTux){
				year=null;
			}
		}
		season = JSONUtils.optString(itJSON, PROP_S_SEASON);
		episode = JSONUtils.optString(itJSON, PROP_S_EPISODE);
		episodeTitle = JSONUtils.optString(itJSON, PROP_S_EPISODE_TITLE);
		footerText = JSONUtils.optString(itJSON, PROP_S_FOOTER_TEXT);
		imdb = JSONUtils.optString(itJSON, PROP_S_IMDB_ID);
		if (itJSON.has(PROP_S_FSK)) {
			// FSK is clamped to 0..18 and shifted into MASK_FSK; for example, 12 becomes 12<<17 =
			// 0x180000, which getFSK shifts back to 12.
			flags |= FLAG_HAS_FSK | Math.max(0, Math.min(18, JSONUtils.getInt(itJSON, PROP_S_FSK, 0))) << SHIFT_FSK;
		}

		String theTemp;
		theTemp = JSONUtils.optString(itJSON, PROP_S_TITLE);
		title = theTemp;
		// genre types
		JSONArray theArrayTypes = itJSON.optJSONArray(PROP_S_GENRE_TYPES);
		// Each type from 1 to 32 sets bit type-1, so [3, 5] gives genres = 0x14; out-of-range
		// types are ignored.
		if (theArrayTypes != null && theArrayTypes.length() > 0) {
			int theSize = theArrayTypes.length();
			for (int i = 0, nType = 0; i < theSize; i++) {
				nType = theArrayTypes.getInt(i);
				if (nType > 0 && nType <= 32) {
					genres |= (0x00000001 << (nType - 1));
				}
			}
		}
		// ratings
		JSONArray theArrayRatings = itJSON.optJSONArray(PROP_S_RATINGS);
		// Ratings arrive as alternating label and score; an odd-length array is ignored entirely.
		// For example, ["Humor",5,"",2,"Spannung",-1] yields labels [Humor, Spannung] with scores
		// [3, 0].
		if (theArrayRatings != null && theArrayRatings.length() > 0 && (theArrayRatings.length() % 2) == 0) {
			int theSize = theArrayRatings.length() / 2;
			String[] theRatingsStr = new String[theSize];
			byte[] theRatingsInt = new byte[theSize];
			int theMax = theArrayRatings.length();
			int theR;
			String theStr;
			int j = 0;
			for (int i = 0; i < theMax; i += 2) {
				theStr = theArrayRatings.optString(i);
				theR = theArrayRatings.optInt(i + 1);
				// Pairs with an empty label are skipped, so j counts only kept pairs and may end
				// below theSize.
				if (theStr != null && theStr.length() > 0) {
					theRatingsStr[j++] = theStr.intern();
					theRatingsInt[j - 1] = (byte) ((theR > RATINGS_MAX) ? RATINGS_MAX : (theR < 0) ? 0 : theR);
				}
			}
			// The arrays are trimmed to j entries, so the two ratings fields always have equal
			// length; they stay null when every label was empty.
			if (j > 0) {
				if (j != theSize) {
					String[] theRatingsStr_ = new String[j];
					byte[] theRatingsInt_ = new byte[j];
					System.arraycopy(theRatingsStr, 0, theRatingsStr_, 0, j);
					System.arraycopy(theRatingsInt, 0, theRatingsInt_, 0, j);
					theRatingsStr = theRatingsStr_;
					theRatingsInt = theRatingsInt_;
				}
				ratingsStr = theRatingsStr;
				ratingsInt = theRatingsInt;
			}
		}
		// persons
		persons = mapStringArray(itJSON.optJSONArray(PROP_S_PERSONS));
		// more info
		moreInfo = mapStringArray(itJSON.optJSONArray(PROP_S_MORE_INFO));

		// Line breaks in the title become single spaces, CRLF first so it does not turn into two
		// spaces.
		if (title != null) {
			title = title.replace("\r\n", " ").replace("\n", " ").replace("\r", " ").intern();
		}
		// A genre text containing "kein charakter" in any case is treated as no genre.
		if (genre != null && genre.toLowerCase(Locale.GERMAN).contains("kein charakter")) {
			genre = null;
		}

		{
			// nachfolgende Sendung
			afterId = JSONUtils.getLong(itJSON, PROP_S_AFTER_ID, NO_ID);
			// The follower info is kept only with a positive minute-aligned afterTime; otherwise
			// all three after fields are reset together.
			if (afterId != NO_ID) {
				afterTime = JSONUtils.getInt(itJSON, PROP_S_AFTER_TIME, 0);
				afterTime -= (afterTime % 60);
				afterTitle = JSONUtils.optString(itJSON, PROP_S_AFTER_TITLE);
				if (afterTime <= 0) {
					afterId = NO_ID;
					afterTime = 0;
					afterTitle = null;
				}
			}
			// Wiederholungen und weitere Folgen
			rebroadcasts = mapSubBroadcasts(itJSON.optJSONArray(PROP_S_REBROADCASTS), id, time, channelId);
			moreEpisodes = mapSubBroadcasts(itJSON.optJSONArray(PROP_S_MORE_EPISODES), id, time, channelId);
		}

        // Stream entries that StreamInfo.fromJson rejects as null are dropped; streamInfos stays
        // null rather than empty when none remain.
        JSONArray streamValues=itJSON.optJSONArray(PROP_S_STREAMS);
        if(streamValues!=null && streamValues.length()>0){
            ArrayList<StreamInfo> streamInfoList=new ArrayList<>();
            StreamInfo streamInfo;
            for(int i=0;i<streamValues.length();++i){
                streamInfo= StreamInfo.fromJson(streamValues.optJSONObject(i));
                if(streamInfo!=null){
                    streamInfoList.add(streamInfo);
                }
            }
            if(streamInfoList.size()>0) {
            	streamInfos = streamInfoList.toArray(new StreamInfo[0]);
            }
        }

        // optString without a fallback returns an empty string when the key is missing, whereas
        // the link and source fields below use null as their fallback.
        trailerUrl = itJSON.optString(PROP_S_TRAILER);

        additionalPaidSeasonsCount = itJSON.optInt(PROP_S_ADDITIONAL_PAID_SEASONS_COUNT, -1);

		streamProviderLink = itJSON.optString(PROP_S_STREAM_PROVIDER_LINK, null);
		streamWSELink = itJSON.optString(PROP_S_STREAM_WSE_LINK, null);

		sourceImage=itJSON.optString(PROP_S_IMAGE_SOURCE, null);
		linkSourceImage=itJSON.optString(PROP_S_IMAGE_SOURCE_LINK, null);
		sourceDescription=itJSON.optString(PROP_S_DESCRIPTION_SOURCE, null);
		linkSourceDescription=itJSON.optString(PROP_S_DESCRIPTION_SOURCE_LINK, null);

		// Null seasons are dropped; unlike streamInfos, streamSeasons can end up as an empty
		// array, which hasStreamSeasons treats as having no seasons.
		JSONArray seasonsValues = itJSON.optJSONArray(PROP_S_SEASONS);
		if (seasonsValues != null && seasonsValues.length() > 0) {
			ArrayList<StreamSeason> streamSeasonList = new ArrayList<>();
			for (int l = 0; l < seasonsValues.length(); ++l) {
				StreamSeason season = StreamSeason.fromJson(seasonsValues.optJSONObject(l));
				if (season != null) {
					streamSeasonList.add(season);
				}
			}

			streamSeasons = streamSeasonList.toArray(StreamSeason.EMPTY);
		}

		// For streaming titles, distinct running times and languages collected from all providers
		// are appended to moreInfo as labelled pairs, and any Genres pair is removed.
		if ((flags & FLAG_IS_STREAMING) != 0) {

			// set duration and language
			if (streamInfos != null && streamInfos.length > 0 ) {

				StringBuilder sb = new StringBuilder();

				ArrayList<Integer> durations = new ArrayList<>();
				ArrayList<String> languages = new ArrayList<>();

				for (StreamInfo streamInfo : streamInfos) {
					// Only positive, not yet seen durations are collected, so providers that share
					// a running time add it once.
					if (streamInfo.getDuration() > 0 && !durations.contains(streamInfo.getDuration())) {

						durations.add(streamInfo.getDuration());
					}

					if (!TextUtils.isEmpty(streamInfo.getLanguages())) {
						// Languages are comma-separated; a "(OV)" variant replaces its plain
						// entry. For example, "Deutsch, Englisch" followed by "Englisch (OV)"
						// gives [Deutsch, Englisch (OV)].
						String[] lang = streamInfo.getLanguages().split(",");
						String language;
						for (String s : lang) {
							language = s.trim();
							String fullLanguage = null;

							if (!TextUtils.isEmpty(language)) {
								if(language.contains("(OV)")){
								fullLanguage=   language;
									language = language.replace("(OV)", "").trim();
								}
								if(!TextUtils.isEmpty(fullLanguage)){
									languages.remove(language);
									if(!languages.contains(fullLanguage)) {
										languages.add(fullLanguage);
									}
								}else if (!languages.contains(language)) {
									languages.add(language);
								}
							}
						}
					}
				}

				// With no durations, durationMin stays above durationMax and textDuration stays
				// null. One value gives "90 Minuten"; 45 and 90 give "45 - 90 Minuten".
				int durationMin = Integer.MAX_VALUE;
				int durationMax = Integer.MIN_VALUE;
				for (int duration : durations) {
					if (duration < durationMin) {
						durationMin = duration;
					}

					if (duration > durationMax) {
						durationMax = duration;
					}
				}

				String textDuration = null;
				if (durationMax == durationMin) {
					textDuration = durationMax + " Minuten";
				} else if (durationMax > durationMin) {
					textDuration = durationMin + " - " + durationMax + " Minuten";
				}

				for (String s : languages) {
					if (sb.length() > 0) {
						sb.append(", ");
					}

					sb.append(s);
				}
				String textLanguages = sb.toString();
				sb.setLength(0);

				// Two slots are reserved for each summary that exists, so moreInfo keeps its
				// key/value pairing.
				int moreInfoSize = (moreInfo != null ? moreInfo.length : 0) + (TextUtils.isEmpty(textDuration) ? 0 : 2) + (TextUtils.isEmpty(textLanguages) ? 0 : 2);

				if (moreInfoSize > 0) {
					String[] moreInfoTemp = new String[moreInfoSize];
					int moreInfoPos = 0;

					if (moreInfo != null && moreInfo.length > 0) {
						System.arraycopy(moreInfo, 0, moreInfoTemp, 0, moreInfo.length);
						moreInfoPos = moreInfo.length;
					}

					if (!TextUtils.isEmpty(textLanguages)) {
						moreInfoTemp[moreInfoPos++] = "Sprachen";
						moreInfoTemp[moreInfoPos++] = textLanguages;
					}

					if (!TextUtils.isEmpty(textDuration)) {
						moreInfoTemp[moreInfoPos++] = "Laufzeit";
						moreInfoTemp[moreInfoPos] = textDuration;
					}

					moreInfo = moreInfoTemp;
				}
			}

			// remove genres from more info
			if (moreInfo != null && moreInfo.length > 0 && (moreInfo.length % 2) == 0) {

				// Only even indices, which hold keys, are checked; the first pair with the key
				// "Genres" is removed and any later ones stay. For example,
				// ["Genres","Drama","Laufzeit","90 Minuten"] becomes ["Laufzeit","90 Minuten"].
				int i = 0;
				for (i = 0; i < moreInfo.length; i += 2) {
					if ("Genres".equalsIgnoreCase(moreInfo[i])) {
						break;
					}
				}

				// i equals moreInfo.length when no Genres key was found, so nothing is removed.
				if (i < moreInfo.length) {
					String[] moreInfoReduced = new String[moreInfo.length - 2];
					if (i > 0) {
						System.arraycopy(moreInfo, 0, moreInfoReduced, 0, i);
					}

					if (i + 2 < moreInfo.length) {
						System.arraycopy(moreInfo, i + 2, moreInfoReduced, i, (moreInfo.length - i - 2));
					}

					moreInfo = moreInfoReduced;
				}
			}

			// String.replace changes every occurrence of "eine" in the footer, not only the
			// leading one.
			if (!TextUtils.isEmpty(footerText) && footerText.startsWith("eine Staffel")) {
				footerText = footerText.replace("eine", "1");
			}
		}

		// Entries whose title says no information is available get no genre text and no genre
		// bits.
		if (!TextUtils.isEmpty(title) && ( title.contains("Keine Sendungsinformationen") || title.contains("Keine Programminformation"))) {
			genre = null;
			genres = 0;
		}

		imdbLink = itJSON.optString(PROP_S_IMDB_LINK, null);
	}

	/**
	 * Advances past one block using the length prefix, without reading it; this relies on the
	 * layout written by writeToFileParcel.
	 */
	void skip(Parcel iIn) {
		int theStoreSize = iIn.readInt() & 0x0000ffff;
		iIn.setDataPosition(iIn.dataPosition() + theStoreSize);
	}

	/**
	 * Writes one length-prefixed block; the reader needs the same iTimeBase and gets back only the
	 * fields stored here, which is why FLAG_IS_PARTIAL is always set.
	 */
	void writeToFileParcel(Parcel iOut, int iTimeBase) {
		int theStoreStart = 0;

		// A placeholder int reserves room for the block length, which is known only after all
		// fields have been written.
		iOut.writeInt(theStoreStart);
		theStoreStart = iOut.dataPosition();

		iOut.writeInt(channelId);

		iOut.writeInt(flags | FLAG_IS_PARTIAL);

		if ((flags & FLAG_IS_STREAMING) == 0) {
			// startzeit relativ zur basis in minuten, dauer in minuten im oberen halbwort
			int theZeit = (time < iTimeBase) ? (0x00008000 | ((iTimeBase - time) / 60)) : ((time - iTimeBase) / 60);
			// The duration in minutes goes into the upper 16 bits and the start offset into the
			// lower half, with bit 15 as the sign. The offset only fits up to 32767 minutes before
			// it reaches the sign bit.
			int theZeit2 = ((timeEnd - time) / 60) << 16;
			iOut.writeInt(theZeit2 | theZeit);
		}

		iOut.writeInt(genres);

		// The presence mask lets null strings take no space; the Parcel constructor reads the
		// strings back in this same order.
		iOut.writeInt(((image != null) ? STORE_S_00_IMAGE : 0) | ((title != null) ? STORE_S_01_TITLE : 0) | ((genre != null) ? STORE_S_02_GENRE : 0) | ((country != null) ? STORE_S_03_COUNTRY : 0) | ((year != null) ? STORE_S_04_YEAR : 0) | ((director != null) ? STORE_S_05_DIRECTOR : 0) | ((actors != null) ? STORE_S_06_ACTORS : 0) | ((description != null) ? STORE_S_07_DESCRIPTION : 0) | ((facts != null) ? STORE_S_08_FACTS : 0) | ((season != null) ? STORE_S_09_SEASON : 0) | ((episode != null) ? STORE_S_10_EPISODE : 0) | ((imdb != null) ? STORE_S_12_IMDB_ID : 0) | ((footerText != null) ? STORE_S_13_FOOTER_TEXT : 0));

		if (image != null) {
			iOut.writeString(image);
		}

		if (title != null) {
			iOut.writeString(title);
		}

		if (genre != null) {
			iOut.writeString(genre);
		}

		if (country != null) {
			iOut.writeString(country);
		}

		if (year != null) {
			iOut.writeString(year);
		}

		if (director != null) {
			iOut.writeString(director);
		}

		if (actors != null) {
			iOut.writeString(actors);
		}

		if (description != null) {
			iOut.writeString(description);
		}

		if (facts != null) {
			iOut.writeString(facts);
		}

		if (season != null) {
			iOut.writeString(season);
		}

		if (episode != null) {
			iOut.writeString(episode);
		}

		if (imdb != null) {
			iOut.writeString(imdb);
		}

		if (footerText != null) {
			iOut.writeString(footerText);
		}

		// blockgroesse nachtraeglich vor die daten schreiben und wieder ans ende springen
		theStoreStart = iOut.dataPosition() - (theStoreStart);
		// theStoreStart now holds the payload length. The position moves back to the placeholder
		// (payload start minus 4), the length is written there, and the position then jumps
		// forward past the payload to the end of the block.
		iOut.setDataPosition(iOut.dataPosition() - theStoreStart - 4);
		iOut.writeInt(theStoreStart);
		iOut.setDataPosition(iOut.dataPosition() + theStoreStart);
	}

	/**
	 * Any failure, including a missing id or malformed JSON, is printed and turned into null, so
	 * callers must check the result.
	 */
	static BroadcastNG read(final JsonReader itIn) {
		try {
			return new BroadcastNG(JsonUtilsKt.getJSONObject(itIn));
		} catch (Throwable theT) {
			theT.printStackTrace();
		}
		return null;
	}

	/**
	 * The placeholder covers 86400 seconds, one day, from the given start.
	 */
	static BroadcastNG createPlaceHolderBroadcast(int itJSONTime, int ChannelId) {
		return createPlaceHolderBroadcast(itJSONTime, itJSONTime + 86400, ChannelId);
	}

	private static BroadcastNG createPlaceHolderBroadcast(int itJSONTime, int itJSONEndTime, int ChannelId) {
		Channel theChannel = AbstractSession.getChannelById(ChannelId);

		// The private constructor leaves flags without FLAG_IS_PARTIAL, so update() never
		// overwrites placeholders.
		BroadcastNG theNil = new BroadcastNG(NO_ID);
		theNil.channelId = ChannelId;
		theNil.time = itJSONTime;
		theNil.time -= (theNil.time % 60);
		theNil.timeEnd = itJSONEndTime;

		// The title depends on whether the channel found for the id is a streaming channel; an
		// unknown channel gets the programme wording.
		theNil.title = ((theChannel != null && theChannel.isStreaming) ? "Keine Mediainformationen verfuegbar" : "Keine Programminformationen verfügbar");
		return theNil;
	}

	/**
	 * Builds a streaming entry with only id, channel and title, marked with
	 * FLAG_STREAMING_PLACEHOLDER so isStreamPlaceHolder can detect it.
	 */
	public static BroadcastNG createStreamNoProviderDataPlaceHolder(long itBroadcastId, int itChannelId, String itTitle) {
		BroadcastNG theNil = new BroadcastNG(itBroadcastId);
		theNil.channelId = itChannelId;
		theNil.title = itTitle;

		theNil.tmpStreamPlaceHolderText = "Keine Mediainformationen verfuegbar";
		theNil.flags |= FLAG_IS_STREAMING | FLAG_STREAMING_PLACEHOLDER;

		return theNil;
	}

	/**
	 * Same as the provider placeholder but without the placeholder flag or status text; it has no
	 * time, since it is marked as streaming.
	 */
	public static BroadcastNG createEmptyBroadcast(long itBroadcastId, int itChannelId, String itTitle) {
		BroadcastNG theNil = new BroadcastNG(itBroadcastId);
		theNil.channelId = itChannelId;
		theNil.title = itTitle;
		theNil.flags |= FLAG_IS_STREAMING;

		return theNil;
	}

	private BroadcastNG(long itId) {
		id = itId;
	}

	/**
	 * Reads a flat key/value list; it returns null for null, empty or odd-length input or when
	 * every pair is empty. A pair with one empty side is kept, with null on that side.
	 */
	private static String[] mapStringArray(JSONArray itJSON) {
		if (itJSON != null && itJSON.length() > 0 && (itJSON.length() % 2) == 0) {

			String[] theTemp = new String[itJSON.length()];

			String theStr1, theStr2;

			int theCount = 0;

			for (int i = 0, j = theTemp.length; i < j; i += 2) {
				theStr1 = itJSON.optString(i);
				theStr2 = itJSON.optString(i + 1);
				if ((theStr1 != null && theStr1.length() > 0) || (theStr2 != null && theStr2.length() > 0)) {
					theTemp[theCount] = ((theStr1 != null && theStr1.length() > 0) ? theStr1.intern() : null);
					theTemp[theCount + 1] = ((theStr2 != null && theStr2.length() > 0) ? theStr2.intern() : null);
					theCount += 2;
				}
			}

			// Trims to the kept pairs, so the result always has even length.
			if (theCount > 0) {
				if (theCount < theTemp.length) {
					String[] theResult = new String[theCount];
					System.arraycopy(theTemp, 0, theResult, 0, theCount);
					return theResult;
				}
				return theTemp;
			}
		}
		return null;
	}

	/**
	 * Builds a sorted list of later or parallel broadcasts and never returns null: missing input
	 * or no match gives SubBroadcastNG.EMPTY.
	 */
	private static SubBroadcastNG[] mapSubBroadcasts(JSONArray itJSON, long itExceptId, int itTimeLessThen, int itChannelId) {
		if (itJSON == null || itJSON.length() == 0)
			return SubBroadcastNG.EMPTY;

		int theSize = itJSON.length();

		SubBroadcastNG[] theSubList = new SubBroadcastNG[theSize];

		SubBroadcastNG theSingleBroadcast = null;

		JSONObject theBroadcastJSON;

		int theI = 0;

		for (int i = 0; i < theSize; i++) {
			theBroadcastJSON = itJSON.optJSONObject(i);
			// Entries that are not objects or that fail to parse are skipped instead of failing
			// the whole list.
			if (theBroadcastJSON == null) {
				continue;
			}
			try {
				theSingleBroadcast = new SubBroadcastNG(theBroadcastJSON);
			} catch (JSONException theT) {
				continue;
			}
			// Keeps entries that start after itTimeLessThen, and entries at the same time only
			// when their id differs, so the main broadcast itself is excluded.
			if (theSingleBroadcast != null && (theSingleBroadcast.time > itTimeLessThen || (theSingleBroadcast.time == itTimeLessThen && theSingleBroadcast.id != itExceptId))) {
				// A sub-broadcast without its own channel inherits the parent's channel.
				if (theSingleBroadcast.channelId == -1) {
					theSingleBroadcast.channelId = itChannelId;
				}
				theSubList[theI++] = theSingleBroadcast;
			}
		}

		if (theI == 0) {
			theSubList = SubBroadcastNG.EMPTY;
		} else if (theI > 1) {
			// Only the filled prefix of theI entries is sorted; the unused null tail is left out.
			Arrays.sort(theSubList, 0, theI, SubBroadcastNG.STARTIME_COMPARATOR);

			// duplikate ausschalten
			SubBroadcastNG theLeft, theRight;
			// Duplicates are found only between neighbours after sorting by
			// SubBroadcastNG.STARTIME_COMPARATOR; for ids [7,7,9] the second 7 is shifted out,
			// giving [7,9].
			for (int i = 1; i < theI; i++) {
				theLeft = theSubList[i - 1];
				theRight = theSubList[i];
				if (theLeft.id == theRight.id) {
					if ((i + 1) < theI) {
						System.arraycopy(theSubList, (i + 1), theSubList, i, theI - i - 1); // delete copy
					}
					theI--;
					// Index i is decremented so the element shifted into slot i is compared with
					// the same left neighbour again.
					i--;
				}
			}
		}

		// Copies into an exact-size array, so callers can rely on length and see no null slots.
		if (theI != theSubList.length) {
			SubBroadcastNG[] theSubListNew = new SubBroadcastNG[theI];
			System.arraycopy(theSubList, 0, theSubListNew, 0, theI);
			theSubList = theSubListNew;
		}

		return theSubList;
	}

	/**
	 * Day and month without zero padding, each followed by a dot; times are in seconds, so they
	 * are multiplied by 1000L as a long to avoid int overflow, and the default time zone is used.
	 */
	public String getNormalizedDateString() {
		Calendar theC = Calendar.getInstance();
		theC.setTimeInMillis(time * 1000L);
		return String.format(Locale.GERMAN, "%d.%d.", theC.get(Calendar.DATE), theC.get(Calendar.MONTH) + 1).intern();
	}

	/**
	 * Like getNormalizedDateString but with two-digit day and month separated by a dot and a
	 * space.
	 */
	public String getNormalizedDateString2() {
		Calendar theC = Calendar.getInstance();
		theC.setTimeInMillis(time * 1000L);
		return String.format(Locale.GERMAN, "%02d. %02d.", theC.get(Calendar.DATE), theC.get(Calendar.MONTH) + 1).intern();
	}

	/**
	 * Unpadded day and month, then hour and minute padded to two digits.
	 */
	public String getNormalizedDateTimeString() {
		Calendar theC = Calendar.getInstance();
		theC.setTimeInMillis(time * 1000L);
		return String.format(Locale.GERMAN, "%d.%d. %02d:%02d",
				theC.get(Calendar.DATE), theC.get(Calendar.MONTH) + 1,
				theC.get(Calendar.HOUR_OF_DAY), theC.get(Calendar.MINUTE)).intern();
	}

	/**
	 * The year is printed as year % 2000 without padding, so the year 2000 plus n prints as n.
	 */
	public String getNormalizedDateYearString() {
		Calendar theC = Calendar.getInstance();
		theC.setTimeInMillis(time * 1000L);
		return String.format(Locale.GERMAN, "%d.%d.%d", theC.get(Calendar.DATE), theC.get(Calendar.MONTH) + 1, theC.get(Calendar.YEAR) % 2000).intern();
	}

	public String getNormalizedTimeString() {
		return getNormalizedTimeString(time);
	}

	/**
	 * Hours and minutes of a Unix-seconds value, in the default time zone, padded to two digits
	 * and separated by a colon.
	 */
	public static String getNormalizedTimeString(int iInUnixTimeSeconds) {
		Calendar theC = Calendar.getInstance();
		theC.setTimeInMillis(iInUnixTimeSeconds * 1000L);
		return String.format(Locale.GERMAN, "%02d:%02d", theC.get(Calendar.HOUR_OF_DAY), theC.get(Calendar.MINUTE)).intern();
	}

	/**
	 * Same as getNormalizedTimeString but with a dot between hour and minute.
	 */
	public static String getNormalizedTimeStringWithPoint(int iInUnixTimeSeconds) {
		Calendar theC = Calendar.getInstance();
		theC.setTimeInMillis(iInUnixTimeSeconds * 1000L);
		return String.format(Locale.GERMAN, "%02d.%02d", theC.get(Calendar.HOUR_OF_DAY), theC.get(Calendar.MINUTE)).intern();
	}

	public String getNormalizedTimeEndString() {
		return getNormalizedTimeString(timeEnd);
	}

	/**
	 * Returns the stored FSK value, or -1 when no FSK was given.
	 */
	public int getFSK() {
		return ((flags & FLAG_HAS_FSK) != 0) ? ((flags & MASK_FSK) >> SHIFT_FSK) : -1;
	}

	/**
	 * True when getExtra would return a non-empty string.
	 */
	public boolean hasExtra() {
		return (genre != null || country != null || year != null);
	}

	public boolean hasGallery() {
		return (flags & FLAG_HAS_GALLERY) != 0;
	}

	/**
	 * Joins genre, country and year, caching the result; an empty string marks a computed empty
	 * result, so later calls skip the work.
	 */
	public String getExtra() {
		// cached op
		if (tmpExtraStyle1 == null) {
			// validate & init
			int theI = 0;

			theI += (genre == null) ? 0 : 1;
			theI += (country == null) ? 0 : 1;
			theI += (year == null) ? 0 : 1;

			if (theI > 0) {
				if (theI > 1) {
					StringBuilder sb = new StringBuilder();

					if (genre != null) {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(genre);
					}

					if (country != null) {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(country);
					}

					// The year follows the country with a space and follows the genre with ", ",
					// so genre, country and year give "genre, country year" and genre with year
					// gives "genre, year".
					if (year != null) {
						if (sb.length() > 0) {
							if (country == null) {
								sb.append(", ");
							} else {
								sb.append(' ');
							}
						}
						sb.append(year);
					}

					tmpExtraStyle1 = sb.toString().intern();
				} else if (genre != null) {
					tmpExtraStyle1 = genre;
				} else if (country != null) {
					tmpExtraStyle1 = country;
				} else if (year != null) {
					tmpExtraStyle1 = year;
				} else {
					tmpExtraStyle1 = "";
				}
			} else {
				tmpExtraStyle1 = "";
			}
		}
		return tmpExtraStyle1;
	}

	/**
	 * Country first, then genre, separated by a space; the year is not used. The result is cached
	 * like getExtra.
	 */
	public String getExtraAlt() {
		// cached op
		if (tmpExtraStyle2 == null) {
			// validate & init
			if (genre != null && country != null) {
				tmpExtraStyle2 = (country + " " + genre).intern();
			} else if (genre != null) {
				tmpExtraStyle2 = genre;
			} else if (country != null) {
				tmpExtraStyle2 = country;
			} else {
				tmpExtraStyle2 = "";
			}
		}
		return tmpExtraStyle2;
	}

	/**
	 * Whole minutes between start and end; 0 for streaming entries, whose times are both 0.
	 */
	public int getDuration() {
		return (timeEnd - time) / 60;
	}

	/**
	 * Overwrites this instance with a fuller record only when the ids match and this one is
	 * partial; otherwise it returns unchanged. It always returns this, so callers can keep their
	 * reference.
	 */
	BroadcastNG update(BroadcastNG iUpdate) {
		if (id != iUpdate.id || (flags & FLAG_IS_PARTIAL) == 0)
			return this;
		channelId = iUpdate.channelId;
		time = iUpdate.time;
		timeEnd = iUpdate.timeEnd;
		image = iUpdate.image;
		imageDetail = iUpdate.imageDetail;
		description = iUpdate.description;
		facts = iUpdate.facts;
		actors = iUpdate.actors;
		year = iUpdate.year;
		director = iUpdate.director;
		flags = iUpdate.flags;
		genre = iUpdate.genre;
		title = iUpdate.title;
		country = iUpdate.country;
		genres = iUpdate.genres;
		season = iUpdate.season;
		episode = iUpdate.episode;
		episodeTitle = iUpdate.episodeTitle;
		ratingsInt = iUpdate.ratingsInt;
		ratingsStr = iUpdate.ratingsStr;
		persons = iUpdate.persons;
		moreInfo = iUpdate.moreInfo;
		rebroadcasts = iUpdate.rebroadcasts;
		moreEpisodes = iUpdate.moreEpisodes;
		tmpTitleClean = iUpdate.tmpTitleClean;
		tmpExtraStyle1 = iUpdate.tmpExtraStyle1;
		tmpExtraStyle2 = iUpdate.tmpExtraStyle2;
		tmpExtraStyle3 = iUpdate.tmpExtraStyle3;
		tmpCountryClean = iUpdate.tmpCountryClean;
		imdb = iUpdate.imdb;
		// The follower fields are taken only when the update has a follower, so one set earlier
		// through setAfter survives an update without one.
		if (iUpdate.afterId != NO_ID) {
			afterId = iUpdate.afterId;
			afterTime = iUpdate.afterTime;
			afterTitle = iUpdate.afterTitle;
			tmpAfterTitleClean = iUpdate.tmpAfterTitleClean;
		}
		// Resets these caches so getAllSubBroadcasts and getIdsOfSubBroadcasts rebuild them from
		// the new arrays.
		allSubBroadcasts = null;
		subBroadcastIds = null;
		trailerUrl  = iUpdate.trailerUrl;
		streamInfos = iUpdate.streamInfos;
		streamSeasons = iUpdate.streamSeasons;
		streamProviderLink = iUpdate.streamProviderLink;
		additionalPaidSeasonsCount = iUpdate.additionalPaidSeasonsCount;
		streamWSELink = iUpdate.streamWSELink;
		sourceImage = iUpdate.sourceImage;
		linkSourceImage = iUpdate.linkSourceImage;
		sourceDescription = iUpdate.sourceDescription;
		linkSourceDescription = iUpdate.linkSourceDescription;
		footerText = iUpdate.footerText;
		imdbLink = iUpdate.imdbLink;
		return this;
	}

	/**
	 * Removes TextLayoutHelper.SOFT_HYPHEN_SEQ and turns line breaks into spaces; the result is
	 * cached and stays null while title is null.
	 */
	public String getCleanTitle() {
		if (tmpTitleClean == null && title != null) {
			tmpTitleClean = title.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, "").replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').intern();
		}
		return tmpTitleClean;
	}

	/**
	 * Same cleaning as getCleanTitle, applied to the follower title.
	 */
	public String getCleanAfterTitle() {
		if (tmpAfterTitleClean == null && afterTitle != null) {
			tmpAfterTitleClean = afterTitle.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, "").replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').intern();
		}

		return tmpAfterTitleClean;
	}

	/**
	 * Removes all commas from the country text and caches the result.
	 */
	public String getCountryClean() {
		if (tmpCountryClean == null && country != null) {
			tmpCountryClean = country.replace(",", "").intern();
		}
		return tmpCountryClean;
	}

	/**
	 * Links a following broadcast; nothing happens when either entry is streaming. Its clean title
	 * is copied only if already cached, otherwise getCleanAfterTitle builds it later.
	 */
	void setAfter(BroadcastNG iAfter) {
		if ((flags & FLAG_IS_STREAMING)!=0 || (iAfter.flags & FLAG_IS_STREAMING)!=0) {
			return;
		}

		afterId = iAfter.id;
		afterTime = iAfter.time;
		afterTitle = iAfter.title;
		tmpAfterTitleClean = iAfter.tmpTitleClean;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only the id is written; CREATOR resolves the full object again through BroadcastFactoryNG.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
	}

	/**
	 * Decodes the genres bitmask into ascending 1-based types, so 0x14 gives [3, 5]; without any
	 * bit it returns Helper.EMPTY_INT_ARRAY.
	 */
	public int[] getGenreFiltered() {
		if (genres == 0) {
			return Helper.EMPTY_INT_ARRAY;
		}

		IntArray theArray = null;
		for (int theI = 0; theI < 32; theI++) {
			if ((genres & (0x00000001 << theI)) != 0) {
				if (theArray == null) {
					theArray = new IntArray();
				}
				theArray.push(theI + 1);
			}
		}

		if (theArray != null) {
			int[] theList = new int[theArray.size()];
			theArray.copyTo(theList, 0, theList.length);
			return theList;
		}
		return Helper.EMPTY_INT_ARRAY;
	}

	/**
	 * Concatenates rebroadcasts then moreEpisodes into one cached array, and sets each
	 * sub-broadcast's episodeTitle to this entry's clean title.
	 */
	public SubBroadcastNG[] getAllSubBroadcasts() {
		if (allSubBroadcasts == null) {
			SubBroadcastNG[] theSubBroadcasts = (rebroadcasts != null) ? rebroadcasts : SubBroadcastNG.EMPTY;
			SubBroadcastNG[] theRebroadcast = (moreEpisodes != null) ? moreEpisodes : SubBroadcastNG.EMPTY;

			allSubBroadcasts = new SubBroadcastNG[(theSubBroadcasts.length + theRebroadcast.length)];

			System.arraycopy(theSubBroadcasts, 0, allSubBroadcasts, 0, theSubBroadcasts.length);
			System.arraycopy(theRebroadcast, 0, allSubBroadcasts, theSubBroadcasts.length, theRebroadcast.length);

			// setze alle episodentitel auf den titel
			for (SubBroadcastNG theSubBroadcastNG : allSubBroadcasts) {
				// This changes the SubBroadcastNG objects themselves, so anyone else holding them
				// sees the new episodeTitle.
				theSubBroadcastNG.episodeTitle = getCleanTitle();
			}
		}

		return allSubBroadcasts;
	}

	/**
	 * Ids in the order of getAllSubBroadcasts; it returns null when there are none, and in that
	 * case the lookup is repeated on every call.
	 */
	public long[] getIdsOfSubBroadcasts() {
		if (subBroadcastIds == null) {
			SubBroadcastNG[] theBroadcasts = getAllSubBroadcasts();
			if (theBroadcasts != null && theBroadcasts.length > 0) {
				subBroadcastIds = new long[theBroadcasts.length];
				for (int theI = 0; theI < theBroadcasts.length; theI++) {
					subBroadcastIds[theI] = theBroadcasts[theI].id;
				}
			}
		}

		return subBroadcastIds;
	}

	/**
	 * Null when the JSON had no usable stream entries.
	 */
	public StreamInfo[] getStreamInfos(){
		return streamInfos;
	}

	public String getTrailerUrl() {
		return trailerUrl;
	}

	public StreamSeason[] getStreamSeasons() {
		return streamSeasons;
	}

	public boolean hasStreamSeasons() {
		return streamSeasons != null && streamSeasons.length > 0;
	}

	/**
	 * Only streaming entries qualify: either their own provider link is non-empty or at least one
	 * StreamInfo reports a deep link or a plain link.
	 */
	public boolean hasStreamProviderLink() {
		if ((flags & FLAG_IS_STREAMING) != 0) {
			if (!TextUtils.isEmpty(streamProviderLink)) {
				return true;
			} else if (streamInfos != null) {
				// sonst die links der einzelnen anbieter pruefen
				for (StreamInfo streamInfo : streamInfos) {

					if (streamInfo.hasDeepLink()) {
						return true;
					} else if (streamInfo.hasLink()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	public boolean isStreamBroadcast() {
		return (flags & FLAG_IS_STREAMING) != 0;
	}

	public boolean isStreamPlaceHolder() {
		return (flags & FLAG_STREAMING_PLACEHOLDER) != 0;
	}

	/**
	 * Both the streaming and the flatrate bits must be set; a scheduled entry never counts as in
	 * flatrate.
	 */
	public boolean isStreamInFlatrate(){
		return ((flags & (FLAG_IS_STREAMING | FLAG_IN_FLATRATE)) == (FLAG_IS_STREAMING | FLAG_IN_FLATRATE));
	}

	/**
	 * Source-only marker annotation with no members, so it has no effect at run time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface BroadcastFlags {}

	@SuppressWarnings("NullableProblems")
	public static final Parcelable.Creator<BroadcastNG> CREATOR = new Parcelable.Creator<BroadcastNG>() {
		public BroadcastNG[] newArray(int size) {
			return new BroadcastNG[size];
		}

		// Reads the id written by writeToParcel and returns the instance
		// BroadcastFactoryNG.findBroadcastFast finds for it.
		public BroadcastNG createFromParcel(final Parcel in) {
			long theId = in.readLong();
			BroadcastNG s = de.evlator.gong.model.broadcast.BroadcastFactoryNG.findBroadcastFast(theId);
			if (s != null) {
				return s;
			}

			// When the factory does not know the id, a bare instance with only that id is
			// returned: no title, times or flags, not even FLAG_IS_PARTIAL.
			return new BroadcastNG(theId);
		}
	};
}
