/*
 * Parses the app configuration JSON of this session task into channel groups, channels, genres, ad
 * data, image base paths, request settings and flags. onProcess reads the whole stream and
 * resolves an image server URI. It derives the channel and genre base paths from that URI, then
 * parses the three lists and turns relative image file names into full paths. Results are held in
 * local variables and copied into the aOut fields only once everything has parsed. A JSONException
 * therefore leaves the outputs as they were and is recorded through setErrorState. Callers read
 * the results through the getters after onProcess returns.
 */
package de.evlator.gong.model.session;

import android.net.Uri;
import android.text.TextUtils;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.io.StreamUtil;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.util.Objects;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SessionTaskAppData extends AbstractSessionTask {

    private static final String PROP_IMAGESERVER = "imageServer";
    static final String PROP_CHANNELBASEPATH = "channelBasePath";
    static final String PROP_GENREBASEPATH = "genreBasePath";
    private static final String PROP_ALT_DATA_REQUEST_URL = "epgDataUrl";
    private static final String PROP_ALT_DATA_REQUEST_URL_QS = "epgDataQS";

    static final String PROP_CHANNELS_PER_REQUEST = "channelsPerRequest";
    static final String PROP_WATCHITEM_LIMIT = "watchItemLimit";
    static final String PROP_CHANNELGROUPS = "searchtypes";
    static final String PROP_CHANNELS = "channels";
    static final String PROP_GENRES = "genres";

    private static final String PROP_SCANNING = "scanning";
    private static final String PROP_SCAN_COLLECTION_ID = "collection";
    private static final String PROP_SCAN_ONLINE = "online";

    private static final String PROP_ADS = "ads";
    private static final String PROP_COUPON_SUPPORT_ENABLED = "coupon";
    private static final String PROP_RATE_POPUP = "ratePopup";
    static final String PROP_NON_FATAL_CRASHLYTICS_LOGGING = "enableDebugging";

    /**
     * Outputs filled by onProcess; they stay null, zero or false until a parse succeeds.
     */
    private ChannelGroup[] aOutChannelGroups;
    private Channel[] aOutChannels;
    private Genre[] aOutGenres;
    private JSONObject aOutAdsData;
    private String aOutChannelBasePath;
    private String aOutGenreBasePath;
    private int aOutChannelsPerRequest;
    private int aOutWatchItemLimit;
    private boolean aOutCouponSupportEnabled;
    private boolean aOutRatingPopupEnabled;
    private String aOutDataRequestUrl;
    private String aOutDataRequestUrlQS;
    private boolean aOutNonFatalCrashlyticsLogging;
    private String aOutScanCollectionId;
    private boolean aOutScanOnline;

    public SessionTaskAppData() {
    }

    @Override
    public void onProcess(InputStream pInput)
            throws IOException {

        // Declared outside the try so that the raw text can be handed to setErrorState when
        // parsing fails.
        String aContent = null;

        try {

            aContent = StreamUtil.getContent(pInput);

            JSONObject aRootObject = new JSONObject(aContent);
            String aGlobalImageServerUrl = JSONUtils.optString(aRootObject, PROP_IMAGESERVER);
            String aChannelBasePath = JSONUtils.optString(aRootObject, PROP_CHANNELBASEPATH);
            String aGenreBasePath = JSONUtils.optString(aRootObject, PROP_GENREBASEPATH);

            String aDataRequestUrl = JSONUtils.optString(aRootObject, PROP_ALT_DATA_REQUEST_URL);
            String aDataRequestUrlQS = JSONUtils.optString(aRootObject, PROP_ALT_DATA_REQUEST_URL_QS);

            // 20 and 100 are the fallback values handed to JSONUtils.getInt when the keys give no
            // value.
            int aChannelsPerRequest = JSONUtils.getInt(aRootObject, PROP_CHANNELS_PER_REQUEST, 20);
            int aWatchItemLimit = JSONUtils.getInt(aRootObject, PROP_WATCHITEM_LIMIT, 100);
            boolean aCouponSupportEnabled = JSONUtils.optBoolean(aRootObject, PROP_COUPON_SUPPORT_ENABLED);
            boolean aRatingPopupEnabled = JSONUtils.optBoolean(aRootObject, PROP_RATE_POPUP);
            boolean aNonFatalCrashlyticsLogging = JSONUtils.optBoolean(aRootObject, PROP_NON_FATAL_CRASHLYTICS_LOGGING);

            Uri aGlobalImageServerUri = null;

            if (aGlobalImageServerUrl != null) {

                aGlobalImageServerUri = Uri.parse(aGlobalImageServerUrl);

                if (aGlobalImageServerUri.getScheme() == null || aGlobalImageServerUri.getScheme().length() == 0) {

                    aGlobalImageServerUri = Uri.parse("http://" + aGlobalImageServerUrl);
                }

            } else if (getTaskUrl() != null) {

                // Without an imageServer key, the task's own URL serves as the image server,
                // keeping its scheme and authority and clearing its path, query and fragment.
                aGlobalImageServerUri = Uri.parse(getTaskUrl()).buildUpon().path(null).query(null).fragment(null).build();
            }

            // An http or https channelBasePath is used as it is. Any other value is taken as a
            // path on the image server URI, replacing that URI's path. If there is no image server
            // URI, requireNonNull throws a NullPointerException, which the JSONException handler
            // below does not catch.
            if (aChannelBasePath != null) {

                Uri aChannelBaseUri = Uri.parse(aChannelBasePath);

                if (!"http".equalsIgnoreCase(aChannelBaseUri.getScheme()) && !"https".equalsIgnoreCase(aChannelBaseUri.getScheme())) {

                    aChannelBasePath = Objects.requireNonNull(aGlobalImageServerUri).buildUpon().path(aChannelBasePath).toString();
                }

            } else if (aGlobalImageServerUri != null) {

                // Without channelBasePath, the image server URI itself becomes the base.
                aChannelBasePath = aGlobalImageServerUri.toString();
            }

            if (aGenreBasePath != null) {

                Uri aGenreBaseUri = Uri.parse(aGenreBasePath);

                // Resolved by the same rules as channelBasePath.
                if (!"http".equalsIgnoreCase(aGenreBaseUri.getScheme()) && !"https".equalsIgnoreCase(aGenreBaseUri.getScheme())) {

                    aGenreBasePath = Objects.requireNonNull(aGlobalImageServerUri).buildUpon().path(aGenreBasePath).toString();
                }

            } else if (aGlobalImageServerUri != null) {

                aGenreBasePath = aGlobalImageServerUri.toString();
            }

            // Null means the genres key was absent, and Genre.EMPTY means it was JSON null. Any
            // other value that is not an array aborts the whole parse.
            final Genre[] aGenres;

            if (aRootObject.has(PROP_GENRES)) {

                Object aValue = aRootObject.get(PROP_GENRES);

                if (aValue instanceof JSONArray) {

                    int aLen = ((JSONArray) aValue).length();
                    Genre[] aList = new Genre[aLen];
                    int aCount = 0;

                    for (int i = 0; i < aLen; i++) {

                        // Null entries are skipped, and a malformed genre object is logged and
                        // skipped. An entry of any other type throws and fails the whole task.
                        Object aItem = ((JSONArray) aValue).get(i);

                        if (aItem instanceof JSONObject) {

                            try {

                                aList[aCount] = Genre.fromObject((JSONObject) aItem);

                                aCount++;

                                // an earlier entry with the same id takes over the new data, the new one is dropped
                                for (int aIndex = aCount - 2, aId = aList[aCount - 1].mId; aIndex >= 0; aIndex--) {

                                    // Example: with ids 5, 7, 5, aCount is 3 after the third
                                    // parse. The scan finds id 5 at index 0, updates that entry
                                    // and drops aCount to 2, so the next parsed entry overwrites
                                    // slot 2.
                                    if (aList[aIndex].mId == aId) {

                                        aList[aIndex].update(aList[aCount - 1]);

                                        aCount--;
                                        break;
                                    }
                                }

                            } catch (JSONException pException) {

                                Log.e(this, pException);
                            }

                        } else if (!JSONObject.NULL.equals(aItem)) {

                            throw new JSONException("genres parse error");
                        }
                    }

                    // Sizes the list down to the aCount entries kept after skips and merged
                    // duplicates.
                    aGenres = Helper.resize(aList, aCount);

                } else if (JSONObject.NULL.equals(aValue)) {

                    aGenres = Genre.EMPTY;

                } else {

                    throw new JSONException("genres parse error");
                }

                // Each genre has image slots 0 to 3, and slots without a file name are left alone.
                // Names with an http or https scheme stay as they are.
                if (aGenreBasePath != null) {

                    for (Genre aGenre : aGenres) {

                        for (int aIndex = 0; aIndex < 4; aIndex++) {

                            String aPath = aGenre.getImageFileName(aIndex);

                            if (aPath != null) {

                                Uri aFileUri = Uri.parse(aPath);

                                if (!"http".equalsIgnoreCase(aFileUri.getScheme()) && !"https".equalsIgnoreCase(aFileUri.getScheme())) {

                                    // Plain concatenation, with no separator added: a base path
                                    // "/img/" and the name "a.png" give "/img/a.png".
                                    aGenre.setImageFile(aIndex, aGenreBasePath + aPath);
                                }
                            }
                        }
                    }
                }

            } else {

                aGenres = null;
            }

            // Parsed by the same rules as genres, including the null, empty and duplicate
            // handling.
            final Channel[] aChannels;

            if (aRootObject.has(PROP_CHANNELS)) {

                Object aValue = aRootObject.get(PROP_CHANNELS);

                if (aValue instanceof JSONArray) {

                    int aLen = ((JSONArray) aValue).length();
                    Channel[] aList = new Channel[aLen];
                    int aCount = 0;

                    for (int i = 0; i < aLen; i++) {

                        Object aItem = ((JSONArray) aValue).get(i);

                        if (aItem instanceof JSONObject) {

                            try {

                                aList[aCount] = Channel.fromObject((JSONObject) aItem);

                                aCount++;

                                // an earlier entry with the same id takes over the new data, the new one is dropped
                                for (int aIndex = aCount - 2, aId = aList[aCount - 1].mId; aIndex >= 0; aIndex--) {

                                    if (aList[aIndex].mId == aId) {

                                        aList[aIndex].update(aList[aCount - 1]);

                                        aCount--;
                                        break;
                                    }
                                }

                            } catch (JSONException pException) {

                                // The raw item is logged as well, then the channel is skipped.
                                Log.e(this, "channelData is invalid, data = " + aItem);
                                Log.e(this, pException);
                            }

                        } else if (!JSONObject.NULL.equals(aItem)) {

                            throw new JSONException("channels parse error");
                        }
                    }

                    aChannels = Helper.resize(aList, aCount);

                } else if (JSONObject.NULL.equals(aValue)) {

                    aChannels = Channel.EMPTY;

                } else {

                    throw new JSONException("channels parse error");
                }

                // Channel image names are resolved against the channel base path in the same way
                // as genre images.
                if (aChannelBasePath != null) {

                    for (Channel aChannel : aChannels) {

                        for (int aIndex = 0; aIndex < 4; aIndex++) {

                            String aPath = aChannel.getImageFileName(aIndex);

                            if (aPath != null) {

                                Uri aFileUri = Uri.parse(aPath);

                                if (!"http".equalsIgnoreCase(aFileUri.getScheme()) && !"https".equalsIgnoreCase(aFileUri.getScheme())) {

                                    aChannel.setImageFile(aIndex, aChannelBasePath + aPath);
                                }
                            }
                        }
                    }
                }
            } else {

                aChannels = null;
            }

            // Channel groups differ from the lists above: there is no duplicate merge and no
            // per-item catch. A JSONException from ChannelGroup.fromObject therefore fails the
            // whole task.
            final ChannelGroup[] aChannelGroups;

            if (aRootObject.has(PROP_CHANNELGROUPS)) {

                Object aValue = aRootObject.get(PROP_CHANNELGROUPS);

                if (aValue instanceof JSONArray) {

                    int aLen = ((JSONArray) aValue).length();
                    ChannelGroup[] aList = new ChannelGroup[aLen];
                    int aCount = 0;

                    for (int i = 0; i < aLen; i++) {

                        Object aItem = ((JSONArray) aValue).get(i);

                        if (aItem instanceof JSONObject) {

                            aList[aCount] = ChannelGroup.fromObject((JSONObject) aItem);

                            aCount++;

                        } else if (!JSONObject.NULL.equals(aItem)) {

                            throw new JSONException("searchtypes parse error");
                        }
                    }

                    // Only the object entries counted in aCount are kept; null entries have been
                    // dropped.
                    aChannelGroups = Helper.resize(aList, aCount);

                } else if (JSONObject.NULL.equals(aValue)) {

                    aChannelGroups = ChannelGroup.EMPTY;

                } else {

                    throw new JSONException("searchtypes parse error");
                }
            } else {

                aChannelGroups = null;
            }

            // optJSONObject gives null when ads is missing or is not an object.
            JSONObject aAdsData = aRootObject.optJSONObject(PROP_ADS);

            // The scanning settings have their own catch-all, so any problem here is only printed
            // and leaves both scan fields unchanged. Both the collection and online keys must be
            // present, and an empty collection id is ignored.
            if (aRootObject.has(PROP_SCANNING)) {
                try {
                    JSONObject aScanning = aRootObject.getJSONObject(PROP_SCANNING);
                    String scanCollectionId = aScanning.getString(PROP_SCAN_COLLECTION_ID);
                    boolean scanOnline = aScanning.getBoolean(PROP_SCAN_ONLINE);
                    if (!TextUtils.isEmpty(scanCollectionId)) {
                        aOutScanCollectionId = scanCollectionId;
                        aOutScanOnline = scanOnline;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Reached only when all parsing has succeeded; from here the outputs are published
            // together.
            aOutChannelGroups = aChannelGroups;
            aOutChannels = aChannels;
            aOutGenres = aGenres;
            aOutGenreBasePath = aGenreBasePath;
            aOutChannelBasePath = aChannelBasePath;
            aOutDataRequestUrl = aDataRequestUrl;
            aOutDataRequestUrlQS = aDataRequestUrlQS;
            aOutAdsData = aAdsData;
            aOutChannelsPerRequest = aChannelsPerRequest;
            aOutWatchItemLimit = aWatchItemLimit;
            aOutCouponSupportEnabled = aCouponSupportEnabled;
            aOutRatingPopupEnabled = aRatingPopupEnabled;
            aOutNonFatalCrashlyticsLogging = aNonFatalCrashlyticsLogging;

        } catch (JSONException pException) {

            Log.e(this, pException);

            setErrorState(pException, aContent, null);
        }
    }

    /**
     * Null when the searchtypes key was absent or no parse has succeeded; empty when the key held
     * JSON null.
     */
    public ChannelGroup[] getChannelGroups() {

        return aOutChannelGroups;
    }

    /**
     * Same null and empty meaning as for channel groups, here for the channels key.
     */
    public Channel[] getChannels() {

        return aOutChannels;
    }

    public Genre[] getGenres() {

        return aOutGenres;
    }

    public JSONObject getAdsData() {

        return aOutAdsData;
    }

    /**
     * Holds an absolute http or https base, a path resolved on the image server URI, the image
     * server URI itself, or null.
     */
    public String getChannelBasePath() {

        return aOutChannelBasePath;
    }

    public String getGenreBasePath() {

        return aOutGenreBasePath;
    }

    /**
     * Zero unless a parse has succeeded.
     */
    public int getChannelsPerRequest() {

        return aOutChannelsPerRequest;
    }

    public int getWatchItemLimit() {

        return aOutWatchItemLimit;
    }

    public boolean isCouponSupportEnabled() {

        return aOutCouponSupportEnabled;
    }

    public boolean isRatingPopupEnabled() {

        return aOutRatingPopupEnabled;
    }

    public String getDataRequestUrl() {

        return aOutDataRequestUrl;
    }

    public String getDataRequestUrlQS() {

        return aOutDataRequestUrlQS;
    }

    public boolean isNonFatalCrashlyticsLoggingActivated() {
        return aOutNonFatalCrashlyticsLogging;
    }

    /**
     * Set only from a scanning object with a non-empty collection id; otherwise null.
     */
    public String getScanCollectionId() {
        return aOutScanCollectionId;
    }

    public boolean getScanOnline() {
        return aOutScanOnline;
    }

    /**
     * Always null for this task.
     */
    public String getMessage() {
        return null;
    }
}
