/*
 * Loads app settings from Firebase Remote Config into a process-wide singleton and uses those
 * settings to decide which full-screen interaction layer, if any, to show at app start. The
 * constructor registers the first instance and starts a chain of calls: apply settings, set the
 * bundled defaults, read them, then fetch and activate online values and read again. Each read is
 * done by readConfig, which copies values into fields and pushes some of them into
 * AbstractSession, and listeners are told after each stage whether it was the default load or the
 * online load. Layer rules come from readAdLayerConfig, and a JSON history in SharedPreferences
 * records which layers were already shown, by app start count or by Berlin calendar day.
 */
package de.evlator.gong.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.FullscreenInteractionActivity;
import de.evlator.gong.base.R;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.jsonx.JsonReader;
import de.evlator.model.EatClubRecipeExternalData;
import de.evlator.util.Log;

import java.util.TimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AppConfig abstrace class to read configs from firebase remote config.
 * Has to get extended to provide functionality to set defaults and nescessary configs
 */

public abstract class AbstractAppConfig {
    private static final String TAG = "AbstractAppConfig";
    private static final long CACHE_INVALID_TIME_SEC = 60;
    /** Minimum fetch interval, 6 hours */
    private static final long FETCH_TIME_DELAY_SEC = 21600;

    /**
     * Set by the first constructor call and never replaced, so the static getters below always
     * read from that first instance.
     */
    private static AbstractAppConfig sInstance;
    /**
     * Serialises the synchronous start of initConfig and fetchConfig; the Firebase callbacks run
     * later, after the lock has been released.
     */
    private static final ReentrantLock sLock = new ReentrantLock();
    /**
     * Guards against overlapping fetches; it is cleared when the fetch task succeeds, fails or is
     * cancelled, without waiting for activation.
     */
    private static boolean sFetchRunning = false;

    /**
     * Copy-on-write, so listeners may add or remove themselves while a notification loop is
     * running.
     */
    private static CopyOnWriteArrayList<IRemoteConfigCallback> sAppConfigCallbacks = new CopyOnWriteArrayList<>();

    protected static final String PREF_APP_CONFIG = "preference_app_config";
    /**
     * Key for a JSON array string of CacheInfo entries; entries are only appended to it, until
     * clearAppStartInteractions removes the whole key.
     */
    protected static final String PROP_SHOWN_INTERACTION_ACTIVITIES = "property_shown_interaction_activities";

    /**
     * Guards every debug log in this class; subclasses may switch it on.
     */
    protected boolean SHOW_DEBUG = false;

    /**
     * Null until initConfig runs; readConfig, readAdConfig, readCustomAdOverrides and fetchConfig
     * all return early while it is null.
     */
    protected FirebaseRemoteConfig aFirebaseRemoteConfig;
    private String aAppConfigPhone;
    private String aAppConfigTablet;
    private boolean aCouponSupportEnabled;
    private boolean aRatingPopupEnabled;
    private boolean aCmpGDPRShowCloseButton;
    private long aCmpGDPRInterval;
    /**
     * Rebuilt from scratch by each readAdLayerConfig call; the lookups below treat list order as
     * priority.
     */
    protected ArrayList<LayerInfo> aLayerInfos = new ArrayList<>();
    /**
     * Set only after online values were activated and read, while defaultConfigLoaded is set after
     * the bundled defaults were read.
     */
    private boolean onlineConfigLoaded = false;
    private boolean defaultConfigLoaded = false;
    /**
     * -1 means not yet read, and it is also what getMinGallerySizeToShowAd returns when no
     * instance exists.
     */
    private long minGallerySizeToShowAd = -1L;

    private String imprintUrl;
    /**
     * Keyed by custom ad id; cleared at the start of every readCustomAdOverrides call, so stale
     * entries never survive a reload.
     */
    private final HashMap<String, List<EatClubRecipeExternalData>> customAdOverrides = new HashMap<>();
    private double intowowOptimizationRatio = 0d;
    private String urlPrivacy = null;

    protected AbstractAppConfig() {
        // Double-checked registration: only the first instance becomes sInstance, but every
        // instance still runs initConfig for itself.
        if (sInstance == null) {
            synchronized (AbstractAppConfig.class) {
                if (sInstance == null) {
                    sInstance = this;
                }
            }
        }
        // Starts the asynchronous load, so a new instance serves the field defaults until the
        // bundled defaults have been read.
        this.initConfig();
    }

    public static AbstractAppConfig getInstance() {
        // Null until a subclass instance has been constructed.
        return sInstance;
    }

    public static void addAppConfigListener(IRemoteConfigCallback callback) {
        // The contains check keeps a listener from being registered twice and so notified twice
        // per event; null is ignored.
        if (callback != null && !sAppConfigCallbacks.contains(callback)) {
            sAppConfigCallbacks.add(callback);
        }
    }

    public static void removeAppConfigListener(IRemoteConfigCallback callback) {
        if (callback != null) {
            sAppConfigCallbacks.remove(callback);
        }
    }

    /**
     * Both static flag checks return false before any instance exists, instead of throwing.
     */
    public static boolean isDefaultConfigLoaded() {
        return sInstance != null && sInstance.defaultConfigLoaded;
    }

    public static boolean isOnlineConfigLoaded() {
        return sInstance != null && sInstance.onlineConfigLoaded;
    }

    /**
     * No-op until an instance exists, so it is harmless to call early, for example from a resume
     * hook.
     */
    public static void fetchConfigIfAvailable() {
        if (sInstance == null) {
            return;
        }
        sInstance.fetchConfig();
    }

    /**
     * try to fetch the new version of the app config.
     * Fetches only if more than FETCH_TIME_DELAY_SEC passed since last fetch
     */
    private void fetchConfig() {
        if (SHOW_DEBUG) {
            Log.e(TAG, "fetchConfig() called");
        }
        // The lock covers only the checks and the start of the fetch; the flag is later cleared
        // inside callbacks that do not take the lock.
        sLock.lock();
        try {
            if (this.aFirebaseRemoteConfig == null) {
                if (SHOW_DEBUG) {
                    Log.e(TAG, "fetchConfig() missing FirebaseRemoteConfig, skip");
                }
                return;
            }
            // A second call while a fetch is in flight returns at once, without notifying any
            // listener.
            if (sFetchRunning) {
                if (SHOW_DEBUG) {
                    Log.e(TAG, "fetchConfig() already running, skip");
                }
                return;
            }
            sFetchRunning = true;
            // Passing 21600 seconds (6 hours) as the cache expiration lets Firebase answer from
            // its cached values when the last fetch is younger than that, so frequent calls do not
            // hit the network.
            this.aFirebaseRemoteConfig.fetch(FETCH_TIME_DELAY_SEC)
                    .addOnSuccessListener((v) -> {
                        // Cleared before activation starts, so a new fetch may begin while the
                        // activation below is still pending.
                        sFetchRunning = false;
                        if (SHOW_DEBUG) {
                            Log.e(TAG, "Fetching remote config success");
                        }
                        // Fetched values take effect only after activate(); readConfig runs after
                        // that, so it sees the new values.
                        this.aFirebaseRemoteConfig.activate().addOnSuccessListener((b) -> {
                            if (SHOW_DEBUG) {
                                Log.e(TAG, "Activate remote config success");
                            }
                            // Re-reads every setting, then marks the online load and notifies
                            // listeners with isOnline true.
                            this.readConfig();
                            this.onlineConfigLoaded = true;
                            this.triggerConfigLoadSuccess(true);
                        }).addOnFailureListener((e) -> {
                            if (SHOW_DEBUG) {
                                Log.e(TAG, "Activate remote config failed");
                            }
                            this.triggerConfigLoadFailed(true);
                        }).addOnCanceledListener(() -> {
                            if (SHOW_DEBUG) {
                                Log.e(TAG, "Activate remote config canceled");
                            }
                            this.triggerConfigLoadFailed(true);
                        });

                    }).addOnFailureListener((e) -> {
                        // A failed or cancelled fetch only resets the flag and logs; listeners are
                        // not told, unlike a failed activation.
                        e.printStackTrace();
                        sFetchRunning = false;
                        if (SHOW_DEBUG) {
                            Log.e(TAG, "Fetching remote config failed");
                        }
                    }).addOnCanceledListener(() -> {
                        sFetchRunning = false;
                        if (SHOW_DEBUG) {
                            Log.e(TAG, "Fetching remote config canceled");
                        }
                    });
        } finally {
            sLock.unlock();
        }
    }

    /**
     * initializes the config and fetch the latest data.
     * uses the defaults until the fetched config got activated
     */
    private void initConfig() {
        if (SHOW_DEBUG) {
            Log.e(TAG, "initConfig() called");
        }
        // Same lock as fetchConfig, so a fetch cannot start between getting the Firebase instance
        // and setting it up.
        sLock.lock();
        try {
            // Makes the set-up run once per instance; a freshly constructed object always has this
            // field null, so the chain normally starts.
            if (this.aFirebaseRemoteConfig != null) {
                if (SHOW_DEBUG) {
                    Log.e(TAG, "initConfig() missing FirebaseRemoteConfig");
                }
                return;
            }

            this.aFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // The same 6-hour minimum interval applies to fetchAndActivate below, which does not
            // take its own interval argument.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(FETCH_TIME_DELAY_SEC).build();

            // The steps are nested so they run strictly in order: settings, then defaults, then
            // the first read, then the online fetch; if a step fails, the steps after it never
            // run.
            this.aFirebaseRemoteConfig.setConfigSettingsAsync(configSettings).addOnSuccessListener((v) -> {
                if (SHOW_DEBUG) {
                    Log.e(TAG, "SetConfigSettings @ remote config success");
                }
                // Defaults come from the bundled XML resource, so every key read in readConfig has
                // a value even without network access.
                this.aFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults).addOnSuccessListener((v1) -> {
                    if (SHOW_DEBUG) {
                        Log.e(TAG, "SetDefaults @ remote config success");
                    }
                    // First read uses only defaults; listeners get onConfigLoadSuccess(false), and
                    // later get a second call with true if the online fetch succeeds.
                    this.readConfig();
                    this.defaultConfigLoaded = true;
                    this.triggerConfigLoadSuccess(false);

                    // Fetches and activates in one task; on success every value is read again and
                    // may overwrite the default-based fields.
                    this.aFirebaseRemoteConfig.fetchAndActivate().addOnSuccessListener((b) -> {
                        if (SHOW_DEBUG) {
                            Log.e(TAG, "Fetch & Activate remote config success");
                        }
                        this.readConfig();
                        this.onlineConfigLoaded = true;
                        this.triggerConfigLoadSuccess(true);
                    }).addOnFailureListener((e) -> {
                        if (SHOW_DEBUG) {
                            Log.e(TAG, "Fetch & Activate remote config failed with " + e.getMessage());
                        }
                        this.triggerConfigLoadFailed(true);
                    }).addOnCanceledListener(() -> {
                        if (SHOW_DEBUG) {
                            Log.e(TAG, "Fetch & Activate remote config canceled");
                        }
                        this.triggerConfigLoadFailed(true);
                    });

                }).addOnFailureListener((e) -> {
                    if (SHOW_DEBUG) {
                        Log.e(TAG, "SetDefaults @ remote config failed");
                    }
                    // Failing to set defaults reports isOnline false, and the online fetch is then
                    // never started from here.
                    this.triggerConfigLoadFailed(false);
                }).addOnCanceledListener(() -> {
                    if (SHOW_DEBUG) {
                        Log.e(TAG, "SetDefaults @ remote config canceled");
                    }
                    this.triggerConfigLoadFailed(false);
                });

            }).addOnFailureListener((e) -> {
                // A failure while applying the settings is only logged; no listener is notified
                // and none of the later steps runs.
                if (SHOW_DEBUG) {
                    Log.e(TAG, "SetConfigSettings @ remote config failed");
                }
            }).addOnCanceledListener(() -> {
                if (SHOW_DEBUG) {
                    Log.e(TAG, "SetConfigSettings @ remote config canceled");
                }
            });
        } finally {
            sLock.unlock();
        }
    }

    /**
     * Should get overriden to fetch custom configs
     */
    protected void readConfig() {
        // Also guards subclass overrides that call this method, since the Firebase instance is
        // only assigned in initConfig.
        if (this.aFirebaseRemoteConfig == null) {
            return;
        }

        // Ad config and ad overrides are read first, each behind its own resource switch for ads.
        this.readAdConfig();
        this.readCustomAdOverrides();

        // Coupon and rating flags are taken from remote config only when the matching boolean
        // resource allows it; otherwise both the field and the session keep their earlier values.
        boolean configEnabled = AbstractApplication.getInstance().getResources().getBoolean(R.bool.useRemoteConfigSettingCoupon);
        if (configEnabled) {
            this.aCouponSupportEnabled = this.aFirebaseRemoteConfig.getBoolean("show_coupon");
            AbstractSession.getInstance().setCouponSupportEnabled(this.aCouponSupportEnabled);
        }

        configEnabled = AbstractApplication.getInstance().getResources().getBoolean(R.bool.useRemoteConfigSettingRatingPopup);
        if (configEnabled) {
            this.aRatingPopupEnabled = this.aFirebaseRemoteConfig.getBoolean("show_rating_popup");
            AbstractSession.getInstance().setRatingPopupEnabled(this.aRatingPopupEnabled);
        }

        // These three are read on every call with no switch; missing keys come back as Firebase's
        // default values for their type.
        this.aCmpGDPRShowCloseButton = this.aFirebaseRemoteConfig.getBoolean("PIT_show_consent_tool_close_button");
        this.aCmpGDPRInterval = this.aFirebaseRemoteConfig.getLong("PIT_display_consent_tool_interval");
        this.minGallerySizeToShowAd = this.aFirebaseRemoteConfig.getLong("pit_gallery_min_items_for_ads");

        // The imprint value is a JSON object whose "url" member is taken; if the string is empty
        // or is not such an object, the exception is caught and imprintUrl keeps its previous
        // value.
        try {
            String imprint = this.aFirebaseRemoteConfig.getString("imprint_url");
            this.imprintUrl = new JSONObject(imprint).getString("url");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Read without validation; getIntowowOptimizationRatio returns it as stored.
        this.intowowOptimizationRatio = this.aFirebaseRemoteConfig.getDouble("i2w_optimization_ratio");

        this.urlPrivacy = this.aFirebaseRemoteConfig.getString("PIT_privacy_policy_url");
    }

    private void triggerConfigLoadSuccess(boolean isOnline) {
        // Called from Firebase task callbacks; when the current thread is not the main thread, the
        // same call is posted through a new Handler and this invocation returns without notifying
        // anyone.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            new Handler().post(() -> this.triggerConfigLoadSuccess(isOnline));
            return;
        }

        // Iterates by index from last to first, so a listener that removes itself only shifts
        // entries at higher indices, which have already been notified.
        for (int i = sAppConfigCallbacks.size() - 1; i >= 0; i--) {
            sAppConfigCallbacks.get(i).onConfigLoadSuccess(isOnline);
        }
    }

    private void triggerConfigLoadFailed(boolean isOnline) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            new Handler().post(() -> this.triggerConfigLoadFailed(isOnline));
            return;
        }

        for (int i = sAppConfigCallbacks.size() - 1; i >= 0; i--) {
            sAppConfigCallbacks.get(i).onConfigLoadFailed(isOnline);
        }
    }

    /**
     * To check if there is an interaction activity to show at app start
     * @param appStart - number of the actual appStart
     * @param epgTimeStart - time of the EPG start
     * @return true - if there is an interaction activity to show at app start
     */
    public boolean shouldShowInteractionActivity(Context context, int appStart, int epgTimeStart) {
        // The boolean resource is a global switch; when it is off, no layer is ever reported,
        // whatever the config holds.
        boolean showInteractionDialogs = context.getResources().getBoolean(R.bool.interactionDialogsEnabled);
        if (!showInteractionDialogs) {
            return false;
        }

        LayerInfo layerInfoToShow = this.getLayerInfoToShow(context, appStart, epgTimeStart);
        return layerInfoToShow != null;
    }

    /**
     * Delete all saved pref info related to shown cached info.
     * This will trigger the repeat behaviour
     */
    public void clearAppStartInteractions(Context context) {
        // Removing the key makes getLayerInfoToShow fall back to "[]", so every layer is eligible
        // again.
        SharedPreferences aPrefs = context.getSharedPreferences(PREF_APP_CONFIG, Context.MODE_PRIVATE);
        if (aPrefs != null) {
            aPrefs.edit()
                    .remove(PROP_SHOWN_INTERACTION_ACTIVITIES)
                    .apply();
        }
    }

    /**
     * Set the interaction activity as shown
     * @param appStart - number of the actual appStart
     * @param epgTimeStart - time of the EPG start
     */
    public void setInteractionActivityShownOnAppStart(Context context, int appStart, int epgTimeStart) {
        // Same resource switch as shouldShowInteractionActivity, so nothing is recorded when
        // layers are disabled.
        boolean showInteractionDialogs = context.getResources().getBoolean(R.bool.interactionDialogsEnabled);
        if (!showInteractionDialogs) {
            return;
        }
        // Should run for the same appStart and time that were used to show the layer, because it
        // repeats that lookup to find out which layer to record.
        this.saveLayerInfoToPrefs(context, appStart, epgTimeStart);
    }

    /**
     * Opens the activity
     * @param appStart - number of the actual appStart
     * @param epgTimeStart - time of the EPG start
     */
    public void startInteractionActivityFor(Context context, int appStart, int epgTimeStart) {
        // Looks the layer up again rather than reusing an earlier result, so it follows the
        // current config and history.
        boolean showInteractionDialogs = context.getResources().getBoolean(R.bool.interactionDialogsEnabled);
        if (!showInteractionDialogs) {
            return;
        }
        LayerInfo layerInfoToShow = this.getLayerInfoToShow(context, appStart, epgTimeStart);
        if (layerInfoToShow != null) {
            // Only the image URL and id are passed, so the activity needs no other LayerInfo
            // fields.
            FullscreenInteractionActivity.startActivity(context, -1, layerInfoToShow.imageUrl, layerInfoToShow.id);
        }
    }

    /**
     * Function to read a config string and parse the layerInfos
     * @param configStr - the config string
     */
    protected void readAdLayerConfig(String configStr) {
        // Cleared before any check, so an empty or unparsable string leaves no layers at all.
        this.aLayerInfos.clear();

        // TextUtils.isEmpty treats null and "" alike; both end with an empty layer list.
        if (TextUtils.isEmpty(configStr)) {
            return;
        }

        try {
            JSONObject jObj = new JSONObject(configStr);
            // Expects an object holding an "adLayerInfo" array; if an element is not an object,
            // the loop stops there, and layers read before it are kept.
            JSONArray aLayerArray = jObj.getJSONArray("adLayerInfo");
            for (int i = 0; i < aLayerArray.length(); i++) {
                JSONObject aLayerJson = aLayerArray.getJSONObject(i);
                this.readAdLayerEntry(aLayerJson);
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Read a layer config info json and create a layerInfo class from that
     * @param adLayerInfoJson - layer info json
     */
    private void readAdLayerEntry(JSONObject adLayerInfoJson) {
        // Each entry is parsed on its own; a bad entry is skipped and does not stop the loop in
        // readAdLayerConfig.
        if (adLayerInfoJson == null) {
            return;
        }
        try {
            // getString throws when "id" or "imgUrl" is missing; the catch below then skips the
            // entry.
            String id = adLayerInfoJson.getString("id");
            String imgUrl = adLayerInfoJson.getString("imgUrl");

            // An entry with an empty image URL is dropped, because the activity needs something to
            // display.
            if (TextUtils.isEmpty(imgUrl)) {
                Log.e(TAG, "Error, no image url read");
                return;
            }

            // app start handling

            int appStart = adLayerInfoJson.optInt("showOnLaunch", -1);
            // Default -1 when the key is missing; a repeat is only stored when this is greater
            // than 0.
            int appStartRepeat = adLayerInfoJson.optInt("repeatShowOnLaunchAfter", -1);
            // The default -2 differs from -1, which the check below accepts as a count, so a
            // missing key never enables repeating.
            int appStartRepeatCount = adLayerInfoJson.optInt("repeatShowOnLaunchCount", -2);

            // time handling

            int timeStart = -1;
            // The start may be a time string converted by TimeUtil or a plain integer timestamp;
            // any other type leaves -1.
            Object objDateStart = adLayerInfoJson.opt("showOnceBetweenStart");
            if (objDateStart instanceof String) {
                timeStart = TimeUtil.convertTimeFormatStringToTimeStamp((String) objDateStart);
            } else if (objDateStart instanceof Integer) {
                // Only Integer values are taken here; any other numeric type leaves the value at
                // -1.
                timeStart = (Integer) objDateStart;
            }

            int timeEnd = -1;
            Object objDateEnd = adLayerInfoJson.opt("showOnceBetweenEnd");
            if (objDateEnd instanceof String) {
                timeEnd = TimeUtil.convertTimeFormatStringToTimeStamp((String) objDateEnd);
            } else if (objDateEnd instanceof Integer) {
                timeEnd = (Integer) objDateEnd;
            }

            // validate input data
            boolean isInvalid = appStart == -1 && (timeStart == -1 || timeEnd == -1);
            // An entry needs a launch number or both time bounds; {"showOnLaunch":3} is valid,
            // while one with only "showOnceBetweenStart" is rejected.
            if (isInvalid) {
                Log.e(TAG, "Error, invalid ad layer data read");
                return;
            }

            LayerInfo layerInfo = new LayerInfo();
            layerInfo.id = id;
            layerInfo.imageUrl = imgUrl;

            // showOnLaunch 0 counts as set; repeat values are ignored unless a launch number is
            // present.
            if (appStart >= 0) {
                layerInfo.showAtAppStart = appStart;
                // Example: repeatShowOnLaunchAfter 5 with repeatShowOnLaunchCount 2 or -1 is
                // stored; count 0 or the -2 default leaves the repeat fields unset.
                if (appStartRepeat > 0 && (appStartRepeatCount > 0 || appStartRepeatCount == -1)) {
                    layerInfo.repeatAfter = appStartRepeat;
                    layerInfo.repeatCount = appStartRepeatCount;
                }
            }


            // Both bounds must be positive; they are then moved to 00:00 Berlin time so that whole
            // days compare equal to the day-aligned EPG time.
            if (timeStart > 0 && timeEnd > 0) {
                timeStart = this.alignDateToDayStart(timeStart);
                timeEnd = this.alignDateToDayStart(timeEnd);

                layerInfo.showBetweenStart = timeStart;
                layerInfo.showBetweenEnd = timeEnd;
            }

            // Entries are added in array order, which decides priority in
            // findFirstLayerWithShowOnAppStart and in the time loop of getLayerInfoToShow.
            this.aLayerInfos.add(layerInfo);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * get the layer info which should get shown for the appStart and time of day. Returns null
     * if that layer was already shown.
     * @param appStart - number of the actual app start
     * @param epgTime - time of the actual epg day
     * @return LayerInfo - the first layerInfo to get shown, null if there is no info to show
     */
    protected LayerInfo getLayerInfoToShow(Context context, int appStart, int epgTime) {
        // Aligned first, so any timestamp on the same Berlin day gives the same result.
        epgTime = this.alignDateToDayStart(epgTime);
        SharedPreferences aPrefs = context.getSharedPreferences(PREF_APP_CONFIG, Context.MODE_PRIVATE);
        ArrayList<CacheInfo> aShownInfos = new ArrayList<>();

        try {
            // load json array from pref
            JSONArray aJsonInfoArray = new JSONArray(aPrefs.getString(PROP_SHOWN_INTERACTION_ACTIVITIES, "[]"));

            // manage caches info
            if (aJsonInfoArray.length() > 0) {
                // A missing preference gives "[]", and an unreadable stored string is caught
                // below, leaving an empty history.
                for (int i = aJsonInfoArray.length() - 1; i >= 0; --i) {
                    try {
                        CacheInfo cacheInfo = CacheInfo.fromJson(aJsonInfoArray.getJSONObject(i));
                        if (cacheInfo != null) {
                            // Any history entry for this exact app start, whether it came from
                            // launch or time, blocks every layer for that start.
                            if (cacheInfo.appStart == appStart) {
                                return null;
                            }

                            // Entries that cannot be parsed are skipped one by one by the inner
                            // catch, so one broken entry does not hide the rest.
                            aShownInfos.add(cacheInfo);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        LayerInfo layerToShow = null;
        // handle show at app start
        layerToShow = this.findFirstLayerWithShowOnAppStart(appStart);
        // A layer tied to the launch count wins over any time-based layer, and it is not checked
        // against earlier time-based history.
        if (layerToShow != null) {
            return layerToShow;
        }

        // now check if there is an info to show depending on epg time

        // handle good layers, layers shown on time
        ArrayList<LayerInfo> aValidLayerOnTime = this.findLayersWithShownAtTime(epgTime);
        // With no time-based layer for this day, this block is skipped and null is returned below.
        if (aValidLayerOnTime.size() > 0) {
            boolean foundInfoToShow = false;

            // Layers are tried in list order; the first one with no time-based history entry of
            // the same id is chosen.
            for (LayerInfo layerInfo : aValidLayerOnTime) {
                foundInfoToShow = true;
                // check cached shown
                for (CacheInfo cacheInfo : aShownInfos) {
                    // Entries with time -1 come from launch-count showings, so they do not block a
                    // time-based showing of the same id.
                    if (cacheInfo.time < 0) {
                        continue;
                    }

                    // Any earlier time-based entry with this id blocks the layer on every day, so
                    // a time window shows a layer at most once.
                    if (TextUtils.equals(cacheInfo.id, layerInfo.id)) {
                        foundInfoToShow = false;
                        break;
                    }
                }

                if (foundInfoToShow) {
                    // mark this layer for showing
                    layerToShow = layerInfo;
                    break;
                }
            }

            // Reached with foundInfoToShow false only when the last layer tried was blocked, and
            // then none was chosen.
            if (!foundInfoToShow) {
                // there is nothing to show on time
                return null;
            }
        }

        // Null here means no launch layer matched and no time-based layer applies to this day.
        return layerToShow;
    }

    /**
     * get the first layerInfo which should shown on the app start
     * @param appStart -  number of the actual appStart
     * @return LayerInfo - the first layerInfo to get shown, null if there was no info on this app start
     */
    protected LayerInfo findFirstLayerWithShowOnAppStart(int appStart) {
        // handle show at appstart
        for (LayerInfo layerInfo : this.aLayerInfos) {
            // LayerInfo decides whether this start number matches, including any repeat rule
            // stored from the entry.
            if (layerInfo.shouldShowOnAppStart(appStart)) {
                return layerInfo;
            }
        }
        return null;
    }

    /**
     * get the layer info which should get shown for the appStart and time of day.
     * May return more than one layerInfo which than should get checked if one of them was
     * already shown.
     * @param time - actual epg time stamp
     * @return LayerInfo - all layerInfo which can get shown
     */
    protected ArrayList<LayerInfo> findLayersWithShownAtTime(int time) {
        // Aligning again gives the same value for an already aligned time, so callers may pass raw
        // timestamps.
        time = this.alignDateToDayStart(time);
        ArrayList<LayerInfo> validLayerOnTime = new ArrayList<>();

        for (LayerInfo layerInfo : this.aLayerInfos) {
            if (layerInfo.shouldShownOnTime(time)) {
                validLayerOnTime.add(layerInfo);
            }
        }

        return validLayerOnTime;
    }

    /**
     * @param time - actual epg time stamp
     * @return true it there is a layer to show on time
     */
    private boolean hasLayerWithShownAtTime(int time) {
        // True exactly when findLayersWithShownAtTime would return a non-empty list, but it stops
        // at the first match.
        time = this.alignDateToDayStart(time);

        for (LayerInfo layerInfo : this.aLayerInfos) {
            if (layerInfo.shouldShownOnTime(time)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param appStart -  number of the actual appStart
     * @return true it there is a layer to show on This app start
     */
    private boolean hasLayerWithShowOnAppStart(int appStart) {
        // True exactly when findFirstLayerWithShowOnAppStart would return a layer.
        for (LayerInfo layerInfo : this.aLayerInfos) {
            if (layerInfo.shouldShowOnAppStart(appStart)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param time - the timestamp of the day which has to get aligned
     * @return the timestap to the start of the day (00:00:00)
     */
    protected int alignDateToDayStart(int time) {
        // A fixed Berlin time zone makes the day boundary the same on every device, whatever zone
        // the device uses.
        Calendar aCalendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"), Locale.ENGLISH);
        // The input is in seconds; multiplying by 1000L in long arithmetic keeps int overflow out
        // of the millisecond value.
        aCalendar.setTimeInMillis(time * 1000L);
        // Zeroing every field below the day leaves 00:00:00 of that Berlin day; for example
        // 14:30:15 Berlin time becomes a value 52215 seconds smaller.
        aCalendar.set(Calendar.MILLISECOND, 0);
        aCalendar.set(Calendar.SECOND, 0);
        aCalendar.set(Calendar.MINUTE, 0);
        aCalendar.set(Calendar.HOUR_OF_DAY, 0);

        // Back to seconds; the int cast holds as long as the input was a valid int second count.
        return (int) (aCalendar.getTimeInMillis() / 1000L);
    }

    /**
     * Save the layerInfoToShow at that appStart and time of the day to it marked as read
     * @param appStart -  number of the actual appStart
     * @param time - the timestamp of the day which will get set as saved time
     */
    protected void saveLayerInfoToPrefs(Context context, int appStart, int time) {
        // Repeats the lookup used for display; if this app start is already in the history, it
        // returns null and nothing is saved.
        LayerInfo layerInfoToShow = this.getLayerInfoToShow(context, appStart, time);
        // The aligned day is what gets stored, and that is how the time entries are compared with
        // later days.
        int alignedTime = this.alignDateToDayStart(time);
        if (layerInfoToShow != null) {
            CacheInfo cacheInfo = null;
            // The launch-count check comes first and stores time -1, so this showing does not
            // block the layer's time window.
            if (layerInfoToShow.shouldShowOnAppStart(appStart)) {
                cacheInfo = new CacheInfo();
                cacheInfo.id = layerInfoToShow.id;
                cacheInfo.appStart = appStart;
                // The -1 marks a launch-count entry; the time loop in getLayerInfoToShow skips
                // entries with negative time.
                cacheInfo.time = -1;
            } else if (layerInfoToShow.shouldShownOnTime(alignedTime)) {
                cacheInfo = new CacheInfo();
                cacheInfo.id = layerInfoToShow.id;
                cacheInfo.appStart = appStart;
                // The app start is stored as well, so the same launch cannot show a second layer.
                cacheInfo.time = alignedTime;
            } else {
                Log.e(TAG, "Invalid layerInfo params to save to prefs");
            }

            if (cacheInfo != null) {
                SharedPreferences aPrefs = context.getSharedPreferences(PREF_APP_CONFIG, Context.MODE_PRIVATE);
                if (aPrefs != null) {
                    JSONArray aJsonInfoArray;
                    try {
                        // An unreadable stored value is replaced by an empty array, which drops
                        // the earlier history when the new array is written.
                        aJsonInfoArray = new JSONArray(aPrefs.getString(PROP_SHOWN_INTERACTION_ACTIVITIES,  "[]"));
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        aJsonInfoArray = new JSONArray();
                    }

                    try {
                        // Appends to the array and writes it back with apply(), which saves
                        // asynchronously; the in-memory value changes at once, so the next read
                        // sees it.
                        aJsonInfoArray.put(cacheInfo.toJson());
                        aPrefs.edit()
                                .putString(PROP_SHOWN_INTERACTION_ACTIVITIES, aJsonInfoArray.toString())
                                .apply();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }
        } else {
            Log.e(TAG, "Error, no layerInfo found to save to prefs");
        }
    }

    protected void readAdConfig() {
        if (this.aFirebaseRemoteConfig == null) {
            return;
        }
        // When the ads resource switch is off, the session ad config is left unchanged.
        boolean configEnabled = AbstractApplication.getInstance().getResources().getBoolean(R.bool.useRemoteConfigSettingAds);
        if (!configEnabled) {
            return;
        }
        this.aAppConfigPhone = this.aFirebaseRemoteConfig.getString("android_ads_phone");
        this.aAppConfigTablet = this.aFirebaseRemoteConfig.getString("android_ads_tablet");

        if (SHOW_DEBUG) {
            Log.e(TAG, "readAppConfig(), phone: " + this.aAppConfigPhone);
            Log.e(TAG, "readAppConfig(), tablet: " + this.aAppConfigTablet);
        }

        // Only the value for the current device type is parsed; the other string is kept only in
        // its field.
        boolean tablet = AbstractApplication.getInstance().isTabletApp();
        if (!tablet) {
            JSONObject adConfig = null;

            if (!TextUtils.isEmpty(this.aAppConfigPhone)) {
                try {
                    adConfig = new JSONObject(this.aAppConfigPhone);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            if (SHOW_DEBUG) {
                Log.e(TAG, "readAppConfig(), set phone ad config");
            }
            // An empty or unparsable string results in null being passed to the session.
            AbstractSession.setAppDataAdConfig(adConfig);

        } else {
            JSONObject adConfig = null;

            if (!TextUtils.isEmpty(this.aAppConfigTablet)) {
                try {
                    adConfig = new JSONObject(this.aAppConfigTablet);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            if (SHOW_DEBUG) {
                Log.e(TAG, "readAppConfig(), set tablet ad config");
            }
            AbstractSession.setAppDataAdConfig(adConfig);
        }
    }

    protected void readCustomAdOverrides() {
        // Cleared before the checks, so with no Firebase instance or with ads disabled the
        // override map ends up empty.
        this.customAdOverrides.clear();

        if (this.aFirebaseRemoteConfig == null) {
            return;
        }
        // Uses the same ads resource switch as readAdConfig.
        boolean configEnabled = AbstractApplication.getInstance().getResources().getBoolean(R.bool.useRemoteConfigSettingAds);
        if (!configEnabled) {
            return;
        }
        String jsonStr = this.aFirebaseRemoteConfig.getString("custom_ad_override");
        if (SHOW_DEBUG) {
            Log.e(TAG, "readCustomOverrides(): " + jsonStr);
        }
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JsonReader reader = new JsonReader(jsonStr);
                // Parse failures are caught, which leaves the map empty because it was cleared
                // above.
                this.customAdOverrides.putAll(EatClubRecipeExternalData.overridesFromReader(reader));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (SHOW_DEBUG) {
            Log.e(TAG, "readCustomOverrides(), done");
        }
    }

    public static boolean showCmpGdprToolCloseButton() {
        // The static getters return fixed fallbacks (false, 0, null or -1) when no instance
        // exists.
        return AbstractAppConfig.sInstance != null && AbstractAppConfig.sInstance.aCmpGDPRShowCloseButton;
    }

    /**
     * Before the first read this is 0, the field's initial value.
     */
    public static long getCmpGdprToolShowInterval() {
        return AbstractAppConfig.sInstance != null ? AbstractAppConfig.sInstance.aCmpGDPRInterval : 0L;
    }

    public static String getImprintUrl() {
        return AbstractAppConfig.sInstance != null ? AbstractAppConfig.sInstance.imprintUrl : null;
    }

    public static String getPrivacyUrl() {
        return AbstractAppConfig.sInstance != null ? AbstractAppConfig.sInstance.urlPrivacy : null;
    }

    public static List<EatClubRecipeExternalData> getOverridesForCustomAdById(String id) {
        return AbstractAppConfig.sInstance != null ? AbstractAppConfig.sInstance.customAdOverrides.get(id) : null;
    }

    public static long getMinGallerySizeToShowAd() {
        // -1 both when no instance exists and before the first read.
        return AbstractAppConfig.sInstance != null ? AbstractAppConfig.sInstance.minGallerySizeToShowAd : -1;
    }

    public static double getIntowowOptimizationRatio() {
        return (AbstractAppConfig.sInstance != null) ? AbstractAppConfig.sInstance.intowowOptimizationRatio : 0;
    }
}
