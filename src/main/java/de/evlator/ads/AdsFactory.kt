package de.evlator.ads

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.util.SparseArray
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import de.evlator.ads.base.R
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.jvm.JvmStatic
import kotlin.math.max
import org.json.JSONObject

@Suppress("unused")
object AdsFactory {

    @Retention(AnnotationRetention.SOURCE)
    annotation class ViewType

    @Retention(AnnotationRetention.SOURCE)
    annotation class AdType

    const val AD_TYPE_BANNER = 1
    const val AD_TYPE_NATIVE = 2
    const val AD_TYPE_INTERSTITIAL = 3
    const val AD_TYPE_INFEED = 4
    const val AD_TYPE_CUSTOM = 5

    const val REUSABLE_NOT_SET = -1

    const val VIEW_TYPE_PROGRAM = (1 shl 0)
    const val VIEW_TYPE_SEARCH = (1 shl 1)
    const val VIEW_TYPE_TV_PLANER = (1 shl 2)
    const val VIEW_TYPE_DETAILS = (1 shl 3)
    const val VIEW_TYPE_HIGHLIGHTS = (1 shl 4)
    const val VIEW_TYPE_OVERVIEW = (1 shl 5)
    const val VIEW_TYPE_GENERAL = (1 shl 6)
    const val VIEW_TYPE_STICKY_FOOTER = (1 shl 7)
    const val VIEW_TYPE_EMBEDDED_INTERSTITIAL = (1 shl 8)
    const val VIEW_TYPE_GALLERY = (1 shl 9)

    const val VIEW_TYPE_MASK = 0x3ff

    const val VIEW_PLACEHOLDER_IF_EMPTY = 1 shl 16
    const val VIEW_PLACEHOLDER_TEXT = 1 shl 17
    const val VIEW_PLACEHOLDER_MASK = VIEW_PLACEHOLDER_IF_EMPTY or VIEW_PLACEHOLDER_TEXT

    const val INTERSTITIAL_TYPE_STARTUP = 1
    const val INTERSTITIAL_TYPE_IN_APP = 2
    const val INTERSTITIAL_TYPE_EMBEDDED = 4
    const val INTERSTITIAL_TYPE_MASK = 7
    const val INTERSTITIAL_SHOW_WHEN_READY = 8

    /**
     * use a shared context (per context) for created views when none is given
     */
    const val ADS_SHARED_CONTEXT = (1 shl 10)

    const val PREFERENCES_ADS = "ads"
    const val PROP_PREFERENCES_LAST_INTERSTITIAL = "lastInterstitial"

    private const val COUNT_TYPE_BANNER_INTERSTITIAL = 0
    private const val COUNT_TYPE_TRAILER = 1

    private const val REUSABLE_DENIED = 0
    private const val REUSABLE_ALLOWED = 1
    private const val REUSABLE_MIXED = 2

    private class InterstitialContext {
        var currentProviderContext: Any? = null
        var currentFlags = 0

        var providerData: Array<Any?>? = null
        var provider = -1
        var interval = 0L
        var lastShown = -1L
        var singleProvider = -1

        var listener: IAdsInterstitialListener? = null
    }

    private const val PROP_ADS_INTERVAL = "y"
    private const val PROP_ADS_AFTER = "a"
    private const val PROP_ADS_REPEAT = "r"

    private const val PROP_ADS_CATEGORY_LISTING = "b"
    private const val PROP_ADS_CATEGORY_INTERSTITIAL = "i"

    private const val PROP_ADS_CATEGORY_LISTING_PROGRAM = "p"
    private const val PROP_ADS_CATEGORY_LISTING_SEARCH = "o"
    private const val PROP_ADS_CATEGORY_LISTING_TV_PLANER = "t"
    private const val PROP_ADS_CATEGORY_DETAILS = "d"
    private const val PROP_ADS_CATEGORY_HIGHLIGHTS = "h"
    private const val PROP_ADS_CATEGORY_OVERVIEW = "n"
    private const val PROP_ADS_CATEGORY_GENERAL = "g"
    private const val PROP_ADS_CATEGORY_STICKY_FOOTER = "s"
    private const val PROP_ADS_CATEGORY_EMBEDDED_INTERSTITIAL = "e"
    private const val PROP_ADS_CATEGORY_GALLERY = "j"

    // ads placement minimum height
    private const val PROP_ADS_PLACEMENT_MIN_HEIGHT = "c"
    // ads placement maximum height
    private const val PROP_ADS_PLACEMENT_MAX_HEIGHT = "f"

    // factory flags
    private const val FLAG_ENABLED = 1 shl 4
    // use shared contexts (one for whole app usage)
    private const val FLAG_USE_ADS_SHARED_CONTEXT = 1 shl 5
    // use shared contexts for external views (one for whole app usage)
    private const val FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW = 1 shl 6

    private var flags = FLAG_ENABLED

    private var minimumBannerAppStarts = 0
    private var minimumInterstitialAppStarts = 0
    private var minimumTrailerAppStarts = 0

    /** track the number of app starts (first array value for banner and interstitial; second for trailer) */
    private var appStartCounts: IntArray? = null

    val adsProviders = CopyOnWriteArrayList<AdsProvider>()

    private var trackingService: ITrackingService? = null

    private var activityCount = 0

    private var noMoreRegistrations = false

    /**
     * ads placements
     */
    private val placementMap = SparseArray<Array<PlacementData?>>()

    private val interstitialData = InterstitialContext()

    /**
     * map of shared contexts per activity
     *
     * (weak = auto remove entry; the activity is the "strong" key)
     */
    private val sharedContexts = WeakHashMap<Context, AdsSharedContext>()

    /**
     * The enabled flag
     */
    @JvmStatic
    val isEnabled: Boolean
        get() = flags and FLAG_ENABLED != 0 && adsProviders.size > 0

    private val settingChangedListeners = CopyOnWriteArrayList<IAdsFactorySettingChangedListener>()

    // listeners of embedded interstitials by the hash code of their ad view
    private val embeddedInterstitialListener = HashMap<Int, IAdsInterstitialListener>()

    @JvmStatic
    fun addSettingChangedListener(l: IAdsFactorySettingChangedListener) {
        synchronized(AdsFactory::class.java) {
            if (!settingChangedListeners.contains(l)) {
                settingChangedListeners.add(l)
            }
        }
    }

    @JvmStatic
    fun removeSettingChangedListener(l: IAdsFactorySettingChangedListener) {
        synchronized(AdsFactory::class.java) {
            settingChangedListeners.remove(l)
        }
    }

    /**
     * Register a ad provider
     *
     * Providers are called in the order of the registration
     *
     * @param provider The ad provider to register for usage
     */
    @JvmStatic
    fun registerProvider(provider: AdsProvider) {
        // Registrations close on the first lifecycle or lookup call; later providers are ignored
        // without an error.
        if (noMoreRegistrations)
            return

        synchronized(AdsFactory::class.java) {
            if (noMoreRegistrations)
                return

            if (!adsProviders.contains(provider))
                adsProviders.add(provider)
        }
    }

    private fun closeRegistrations() {
        if (noMoreRegistrations)
            return

        synchronized(AdsFactory::class.java) {
            if (noMoreRegistrations)
                return

            noMoreRegistrations = true
        }
    }

    @JvmStatic
    fun willShowAds(): Boolean {
        return appStartCounts != null
            && flags and FLAG_ENABLED != 0
            && appStartCounts!![0] >= minimumBannerAppStarts
    }

    @JvmStatic
    fun willShowTrailerAds(): Boolean {
        return appStartCounts != null
            && flags and FLAG_ENABLED != 0
            && appStartCounts!![COUNT_TYPE_TRAILER] >= minimumTrailerAppStarts
    }

    /**
     * Manually turn on or off all ads
     *
     * Calling this method with false will prevent the showing of any ads.
     *
     * @param enabled true: if ads should be enabled; else false
     */
    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        val oldFlags = flags
        // FLAG_ENABLED being clear equals enabled exactly when the state must change; the check
        // repeats under the lock so only one thread flips it.
        if ((flags and FLAG_ENABLED == 0) == enabled) {
            var trigger = false
            synchronized(AdsFactory::class.java) {
                if ((flags and FLAG_ENABLED == 0) == enabled) {
                    flags = (flags and FLAG_ENABLED.inv()) or if (enabled) FLAG_ENABLED else 0
                    trigger = true
                }
            }
            if (trigger) {
                // Disabling or enabling drops all views held by shared contexts.
                for (context in sharedContexts.values) {
                    context.clearTargets()
                }
            }
        }
        if (oldFlags != flags)
            triggerEnabledChanged()
    }

    /**
     * If the global sharing of {@link AdsSharedContext} is enabled
     *
     * @return enabled state
     */
    @JvmStatic
    fun isUsingShardedContext(): Boolean {
        return flags and FLAG_USE_ADS_SHARED_CONTEXT == FLAG_USE_ADS_SHARED_CONTEXT
    }

    /**
     * Enable/Disable the global {@link AdsSharedContext} usage
     *
     * @param enabled the new state of the setting
     */
    @JvmStatic
    fun setUseAdsSharedContext(enabled: Boolean) {
        if ((flags and FLAG_USE_ADS_SHARED_CONTEXT == 0) == enabled) {
            synchronized(AdsFactory::class.java) {
                if ((flags and FLAG_USE_ADS_SHARED_CONTEXT == 0) == enabled) {
                    flags = ((flags and FLAG_USE_ADS_SHARED_CONTEXT.inv())
                        or if (!enabled) 0 else FLAG_USE_ADS_SHARED_CONTEXT)
                }
            }
        }
    }

    /**
     * If the usage of shared contexts for external views is enabled
     *
     * @return enabled state
     */
    @JvmStatic
    fun isUsingSharedContextForExternalView(): Boolean {
        return flags and FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW == FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW
    }

    /**
     * Enable/Disable the usage of shared contexts for external views
     *
     * @param enabled the new state of the setting
     */
    @JvmStatic
    fun setUseAdsSharedContextForExternalView(enabled: Boolean) {
        if ((flags and FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW == 0) == enabled) {
            synchronized(AdsFactory::class.java) {
                if ((flags and FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW == 0) == enabled) {
                    flags = ((flags and FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW.inv())
                        or if (!enabled) 0 else FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW)
                }
            }
        }
    }

    @JvmStatic
    fun setTrackingService(service: ITrackingService) {
        if (noMoreRegistrations)
            return
        trackingService = service
    }

    private fun triggerEnabledChanged() {
        // Listeners are called from last to first; the copy-on-write list keeps this safe from
        // changes during the loop.
        var i = settingChangedListeners.size - 1
        if (i >= 0) {
            do {
                settingChangedListeners[i--].onEnabledChanged()
            } while (i >= 0)
        }
    }

    private fun triggerAdConfigChanged() {
        var i = settingChangedListeners.size - 1
        if (i >= 0) {
            do {
                settingChangedListeners[i--].onAdConfigChanged()
            } while (i >= 0)
        }
    }

    @JvmStatic
    fun triggerInitialize(context: Context) {
        closeRegistrations()

        if (flags and FLAG_ENABLED != 0) {
            for (provider in adsProviders)
                provider.initialize(context)
        }
    }

    @JvmStatic
    fun onApplicationContext(context: Context) {
        closeRegistrations()

        if (flags and FLAG_ENABLED != 0) {
            for (provider in adsProviders)
                provider.setApplication(context)
        }
    }

    @JvmStatic
    fun onActivityStarted(activity: Activity) {
        closeRegistrations()

        if (flags and FLAG_ENABLED != 0) {
            for (provider in adsProviders)
                provider.onActivityStarted(activity)
        }

        activityCount++

        if (activityCount == 1) {
            val preferences = activity.getSharedPreferences(PREFERENCES_ADS, Context.MODE_PRIVATE)
            if (appStartCounts == null)
                appStartCounts = intArrayOf(
                    max(0, preferences.getInt("appstartCount", 0)),
                    max(0, preferences.getInt("trailerAppstartCount", 0))
                )
            // The count is only raised until every minimum is reached, so it stays bounded and
            // writes stop after that.
            if (appStartCounts!![0] < minimumBannerAppStarts || appStartCounts!![0] < minimumInterstitialAppStarts)
                preferences.edit().putInt("appstartCount", ++appStartCounts!![0]).apply()
            if (appStartCounts!![1] < minimumTrailerAppStarts)
                preferences.edit().putInt("trailerAppstartCount", ++appStartCounts!![1]).apply()
        }
    }

    @JvmStatic
    fun onActivityPaused(activity: Activity) {
        closeRegistrations()

        if (flags and FLAG_ENABLED != 0) {
            for (provider in adsProviders)
                provider.onActivityPaused(activity)
        }
    }

    @JvmStatic
    fun onActivityResumed(activity: Activity) {
        closeRegistrations()

        if (flags and FLAG_ENABLED != 0) {
            for (provider in adsProviders)
                provider.onActivityResumed(activity)
        }
    }

    @JvmStatic
    fun onActivityStopped(activity: Activity) {
        closeRegistrations()

        if (flags and FLAG_ENABLED != 0) {
            for (provider in adsProviders)
                provider.onActivityStopped(activity)
        }


        // The shared context of a stopped activity drops its views.
        sharedContexts[activity]?.clearTargets()

        // The count never goes below zero, even for stops without a matching start.
        if (activityCount > 0)
            activityCount--

        if (activityCount == 0 && flags and FLAG_ENABLED != 0) {
            for (provider in adsProviders)
                provider.onLastActivityStopped(activity)
        }
    }

    @JvmStatic
    fun regenerate() {
        closeRegistrations()

        if (flags and FLAG_ENABLED != 0) {
            for (provider in adsProviders)
                provider.regenerate()
        }
    }

    @JvmStatic
    fun load(objAds: JSONObject?) {
        closeRegistrations()

        if (objAds != null) {
            for (provider in adsProviders)
                provider.parseGeneralData(objAds)
        }

        run {
            val objListing = objAds?.optJSONObject(PROP_ADS_CATEGORY_LISTING)
            val viewTypes = arrayOf(
                VIEW_TYPE_PROGRAM, VIEW_TYPE_SEARCH, VIEW_TYPE_TV_PLANER, VIEW_TYPE_DETAILS, VIEW_TYPE_HIGHLIGHTS,
                VIEW_TYPE_OVERVIEW, VIEW_TYPE_GENERAL, VIEW_TYPE_STICKY_FOOTER,
                VIEW_TYPE_EMBEDDED_INTERSTITIAL, VIEW_TYPE_GALLERY
            )
            if (objListing != null) {
                val props = arrayOf(
                    PROP_ADS_CATEGORY_LISTING_PROGRAM, PROP_ADS_CATEGORY_LISTING_SEARCH,
                    PROP_ADS_CATEGORY_LISTING_TV_PLANER, PROP_ADS_CATEGORY_DETAILS, PROP_ADS_CATEGORY_HIGHLIGHTS,
                    PROP_ADS_CATEGORY_OVERVIEW, PROP_ADS_CATEGORY_GENERAL, PROP_ADS_CATEGORY_STICKY_FOOTER,
                    PROP_ADS_CATEGORY_EMBEDDED_INTERSTITIAL, PROP_ADS_CATEGORY_GALLERY
                )
                for (propertyIndex in props.indices) {
                    var before = PlacementData.EMPTY
                    // A view type without an array keeps its previous placements in the map; only
                    // the category object missing entirely resets every type to empty.
                    val ads = objListing.optJSONArray(props[propertyIndex]) ?: continue
                    var itemEnd = -1
                    for (i in 0 until ads.length()) {
                        val ad = ads.optJSONObject(i) ?: continue
                        var singleProvider = -1
                        var reusable = REUSABLE_NOT_SET
                        var providerData: Array<Any?>? = null
                        for (j in adsProviders.indices) {
                            val providerAdData = adsProviders[j].parseViewData(objAds, objListing, ad) ?: continue

                            // reusable flags
                            reusable = if (adsProviders[j].reusablePlacement(propertyIndex + 1, providerAdData)) {
                                when (reusable) {
                                    REUSABLE_NOT_SET -> REUSABLE_ALLOWED
                                    REUSABLE_DENIED -> REUSABLE_MIXED
                                    else -> reusable
                                }
                            } else {
                                when (reusable) {
                                    REUSABLE_NOT_SET -> REUSABLE_DENIED
                                    REUSABLE_ALLOWED -> REUSABLE_MIXED
                                    else -> reusable
                                }
                            }

                            // a new provider-data
                            if (providerData == null)
                                providerData = arrayOfNulls(adsProviders.size)

                            providerData[j] = providerAdData

                            // remember the provider if it is the only one (-2: multiple providers)
                            singleProvider = if (singleProvider == -1) j else -2
                        }

                        if (providerData != null) {
                            val data = PlacementData()
                            data.after = max(0, Utils.optInt(ad, PROP_ADS_AFTER, 0))
                            data.repeat = max(-1, Utils.optInt(ad, PROP_ADS_REPEAT, 0))

                            data.placeholderMinHeight = max(0, Utils.getInheritInt(PROP_ADS_PLACEMENT_MIN_HEIGHT, 0, objAds, objListing, ad))
                            data.placeholderMaxHeight = max(0, Utils.getInheritInt(PROP_ADS_PLACEMENT_MAX_HEIGHT, 0, objAds, objListing, ad))

                            data.providerData = providerData
                            // Two or more providers carry data for this placement, so it has no
                            // single provider.
                            if (singleProvider == -2)
                                singleProvider = -1
                            data.singleProvider = singleProvider

                            data.reusable = reusable

                            // extend the placeholder list
                            run {
                                // The array grows by one per accepted ad, so placements stay
                                // ordered by their start positions, which the lookups rely on when
                                // they stop at the first start beyond the position.
                                val temp = before.copyOf(before.size + 1)
                                System.arraycopy(before, 0, temp, 0, before.size)
                                temp[before.size] = data
                                before = temp
                            }

                            // set start original position
                            data.start = max(data.after + itemEnd, itemEnd + 1)

                            // Repeat is clamped to at least -1 above; -1 means the placement
                            // repeats until Int.MAX_VALUE.
                            if (data.repeat == -1) {
                                // endless repetition
                                data.end = Int.MAX_VALUE
                                // An endless placement must be the last one of a view type, so any
                                // later ad entries are ignored.
                                break
                            }

                            // set the correct position state
                            itemEnd = data.start + data.repeat * data.after

                            // set end original position
                            data.end = itemEnd

                        }
                    }
                    placementMap.put(viewTypes[propertyIndex], before)
                }
            } else {
                // Without a listing category every view type is reset to no placements.
                for (propertyIndex in viewTypes.indices) {
                    placementMap.put(viewTypes[propertyIndex], PlacementData.EMPTY)
                }
            }
        }

        run {
            val objInterstitial = objAds?.optJSONObject(PROP_ADS_CATEGORY_INTERSTITIAL)
            if (objInterstitial != null) {
                var providerData: Array<Any?>? = null
                var singleProvider = -1
                for (j in adsProviders.indices) {
                    val interstitial = adsProviders[j]?.parseInterstitialData(objAds, objInterstitial) ?: continue
                    if (providerData == null)
                        providerData = arrayOfNulls(adsProviders.size)
                    providerData[j] = interstitial
                    // remember the provider if it is the only one (-2: multiple providers)
                    singleProvider = if (singleProvider == -1) (j) else -2
                }
                interstitialData.providerData = providerData
                // The interval is given in seconds and is stored in milliseconds; 30 becomes
                // 30000.
                interstitialData.interval = max(0L, 1000L * Utils.optInt(objInterstitial, PROP_ADS_INTERVAL, 0))
                interstitialData.singleProvider = if (singleProvider == -2) -1 else singleProvider
            } else {
                interstitialData.providerData = null
                interstitialData.singleProvider = -1
            }
        }

        triggerAdConfigChanged()
    }

    /**
     * Check whether a placement position is enabled
     *
     * This method can be mass called for filling an ad platzholder.
     *
     * @param position The position to check for
     * @param flags The current view type to store the placements
     * @return true: if a placement is enabled at this position; else false: no ad will be to be placed
     */
    @JvmStatic
    fun hasPlacementAtPosition(position: Int, flags: Int): Boolean {
        return getPlacementIndexAtPosition(position, flags) >= 0
    }

    @JvmStatic
    fun getPlacementIndexAtPosition(position: Int, flags: Int): Int {
        closeRegistrations()

        if (appStartCounts == null || position < 0)
            return -1

        val viewTypeClean = flags and VIEW_TYPE_MASK
        if (viewTypeClean == 0 || this.flags and FLAG_ENABLED == 0 || appStartCounts!![COUNT_TYPE_BANNER_INTERSTITIAL] < minimumBannerAppStarts)
            return -1

        val placements = placementMap[viewTypeClean]
        if (placements == null || placements.isEmpty())
            return -1

        for (index in placements.indices) {
            val placement = placements[index]!!

            // check first if this placement should be created
            if (placement.start > position)
                break

            // Placements are sorted by start, so the first one whose range holds the position is
            // the only candidate; a step mismatch ends the search.
            if (placement.start <= position && placement.end >= position) {
                // this placement is available

                // check the position if this placement fits
                // (all conditions fulfilled)
                if (placement.after != 0 && (position - placement.start) % placement.after != 0)
                    break

                return index
            }

            // try to check if this placement has to be repeated
            if (placement.repeat == -1)
                break
        }

        return -1
    }

    /**
     * @param position The position to check for
     * @param flags The current view type to get the uniuqe index for
     * @return the unique placement index if available or -1
     */
    @JvmStatic
    fun getUniquePlacementIndexAtPosition(position: Int, flags: Int): Int {
        val index = getPlacementIndexAtPosition(position, flags)
        if (index < 0)
            return -1

        val placements = placementMap[flags and VIEW_TYPE_MASK]
        if (placements == null || placements.isEmpty())
            return -1

        // Counts earlier placements that occur again before the index, so each repeated
        // PlacementData counts once. Example: [A, A, B] and index 2 gives 2 - 1 = 1.
        var unique = 0
        for (i in 0 until index) {
            val item = placements[i]!!
            var pos = i
            while (pos++ < index) {
                if (item == placements[pos]) {
                    unique++
                    break
                }
            }
        }

        return index - unique
    }

    /**
     * @param flags The current view type to get the uniuqe count for
     * @return the count of unique ads for this viewType (always >= 0)
     */
    @JvmStatic
    fun getUniquePlacementCount(flags: Int): Int {
        closeRegistrations()

        if (appStartCounts == null)
            return 0

        val viewTypeClean = flags and VIEW_TYPE_MASK
        if (viewTypeClean == 0 || this.flags and FLAG_ENABLED == 0 || appStartCounts!![COUNT_TYPE_BANNER_INTERSTITIAL] < minimumBannerAppStarts)
            return 0

        val placements = placementMap[viewTypeClean]
        if (placements == null || placements.isEmpty())
            return 0

        // Counts every placement that occurs again later in the array, leaving one count per
        // distinct entry.
        var unique = 0
        for (i in placements.indices) {
            val item = placements[i]!!
            var pos = i
            while (++pos < placements.size) {
                if (item == placements[pos]) {
                    unique++
                    break
                }
            }
        }

        return placements.size - unique
    }

    /**
     * Get a view for a viewType (VIEW_TYPE_*) at a given position
     *
     * If you are using this for a listing, make sure the position is unique within the ListView
     * (or RecyclerView)!
     *
     * Additionally the parameter sharedContext has to be managed independently when no
     * {@link #ADS_SHARED_CONTEXT} flag is set. Otherwise no auto clean up will take place.
     *
     * @param context the startup-context
     * @param position the position in context
     * @param flags the speciality of view to show (only one valid view)
     * @param sharedContext the (maybe optional) shared context
     * @param extraData the reference to an optional instance of AdsExtraData
     * @return null if no ad-view is to be shown, else a non-null ad-view
     */
    @JvmStatic
    fun createView(context: Context, position: Int, flags: Int, sharedContext: AdsSharedContext? = null, extraData: AdsExtraData? = null): View? {
        closeRegistrations()

        if (appStartCounts == null)
            return null

        val viewTypeClean = flags and VIEW_TYPE_MASK
        if (viewTypeClean == 0 || this.flags and FLAG_ENABLED == 0)
            return null

        if (VIEW_TYPE_EMBEDDED_INTERSTITIAL == viewTypeClean) {
            if (appStartCounts!![COUNT_TYPE_BANNER_INTERSTITIAL] < minimumInterstitialAppStarts)
                return null
        } else {
            if (appStartCounts!![COUNT_TYPE_BANNER_INTERSTITIAL] < minimumBannerAppStarts)
                return null
        }

        val placements = placementMap[viewTypeClean]
        if (placements == null || placements.isEmpty())
            return null

        // itemEnd counts the ad slots of all earlier placements plus one, so each created view
        // gets a running ad number. Example: a first placement with repeat 2 adds 3 slots, so the
        // second placement starts at number 4.
        var itemEnd = 1
        for (i in placements.indices) {
            val placement = placements[i]!!

            // check first if this placement should be created
            if (placement.start > position)
                break

            if (placement.start <= position && placement.end >= position) {
                // this placement is available

                // check the position if this placement fits
                // (all conditions fulfilled)
                return if (placement.after == 0) {
                    // every position works
                    createView(context, placement, itemEnd + (position - placement.start), flags, sharedContext, extraData, null, null)
                } else if ((position - placement.start) % placement.after == 0) {
                    // every position-nth-step works
                    createView(context, placement, itemEnd + ((position - placement.start) / placement.after), flags, sharedContext, extraData, null, null)
                } else
                    null
            }

            // Endless placements are always last, so adding Int.MAX_VALUE-based repeat here is
            // never reached with a later placement.
            itemEnd += placement.repeat + 1
        }

        return null
    }

    /**
     * Create a view for the given ad platzholder data
     *
     * *Attention:* The returned view may not be satisfying. Still it may be a placeholder (with or
     * without a text) or be not more than an empty space but with a minHeight. Use
     * {@link #getMaxHeightForPlacement(int, int)} to check if the return value of this function
     * can be used to be set as caller.
     *
     * @param context the startup-context
     * @param placement the placement to create the view for
     * @param position the position used to generate the ad
     * @param flags the speciality of view to show (only one valid view)
     * @param sharedContext the (optional) shared context
     * @param extraData the reference to an optional instance of AdsExtraData
     * @param sharedView the a previously used shared view as a starting point (placeholder view)
     * @param container a previously used container to continue with the next provider
     * @return null if no ad-view is to be shown, else a non-null ad-view
     */
    @JvmStatic
    fun createView(context: Context, placement: PlacementData, position: Int, flags: Int, sharedContext: AdsSharedContext?, extraData: AdsExtraData?, sharedView: AdsSharedView?, container: AdsContainer?): View? {
        var sharedContext = sharedContext
        var providerContainer = container
        var sharedViewInternal: AdsSharedView? = sharedView

        if (placement.providerData == null && flags and VIEW_PLACEHOLDER_MASK == 0) {

            // We are not interested in any shared view since we don't have any ad and we don't want
            // any shared view to be used.

        } else {
            // If the shared context is not given and this flag is set (or shared contexts are used
            // globally), use the last known one of this context or create a new one.
            if (sharedContext == null && flags and ADS_SHARED_CONTEXT != 0 || this.flags and FLAG_USE_ADS_SHARED_CONTEXT != 0) {
                sharedContext = sharedContexts[context]
                if (sharedContext == null) {
                    sharedContext = AdsSharedContext.create()
                    sharedContexts[context] = sharedContext
                }
            }

            // A shared context exists; check if we can use a shared view that already exists. Or
            // create a new one and hand it over to the caller for further reuse.
            if (null != sharedContext && null == sharedView
                && placement.reusable != REUSABLE_DENIED) {

                // The shared context already holds content for this placement, so an empty shared
                // view is returned that takes its content from the shared one.
                if (sharedContext.contains(placement)) {
                    // no need to create a new view since the shared one has all we need for reuse

                    // create an empty view since all content will be removed while the shared one will
                    // hold the content
                    val sharedViewLocal = AdsSharedView(context, sharedContext, placement)
                    sharedViewLocal.flags = flags
                    sharedViewLocal.position = position
                    sharedViewLocal.extraData = extraData
                    return sharedViewLocal
                }
            }

            var view: View? = null
            var provider = 0
            var singleProvider = false
            if (null != placement.providerData) {
                // With a container from an earlier call the search continues after the provider
                // that filled it, which gives fallback across providers.
                provider =
                    // a new view is to be created
                    if (null != providerContainer) {
                        // the first provider to start from is the one after the current provider
                        providerContainer.provider + 1
                    } else {
                        // start from the first provider for a new view
                        0
                    }

                if (placement.singleProvider >= 0) {
                    singleProvider = true

                    // only a single provider for this placement...

                    provider = placement.singleProvider

                    view = adsProviders[placement.singleProvider].createView(context, position, placement.providerData!![placement.singleProvider]!!, extraData, true)
                    if (view == null) {
                        // no other provider for this one, too
                        provider = placement.providerData!!.size
                    }
                } else {
                    // we have to choose a provider based on the previous view provider (or -1 when none was created yet)
                    while (provider < placement.providerData!!.size) {

                        if (placement.providerData!![provider] != null) {
                            view = adsProviders[provider].createView(context, position, placement.providerData!![provider]!!, extraData, false)
                            if (view != null)
                                break
                        }

                        provider++
                    }
                }

            } else {
                // no placement data; all providers count as tried
                provider = adsProviders.size
            }

            var hasView = null != view
            // Clearing only happens once all providers are tried, so a fallback call that still
            // has providers left keeps the current content.
            if (!hasView && null != providerContainer && provider == adsProviders.size) {
                // clear the static content only on the last call
                if (flags and VIEW_PLACEHOLDER_IF_EMPTY != 0) {
                    // we add a placeholder text but keep the maxHeight
                    providerContainer.removeAllViews()
                    View.inflate(context, R.layout.listingad_placeholder_text, providerContainer)
                    providerContainer.placeholderCount = providerContainer.childCount
                } else if (flags and VIEW_PLACEHOLDER_TEXT != 0 && providerContainer.childCount > providerContainer.placeholderCount) {
                    providerContainer.removeViews(providerContainer.placeholderCount, providerContainer.childCount - providerContainer.placeholderCount)
                } else {
                    providerContainer.removeAllViews()
                    providerContainer.setMinHeight(0)
                }
            }

            if (null == providerContainer && (hasView || flags and VIEW_PLACEHOLDER_MASK != 0)) {
                // we have first to setup the listing view structure
                providerContainer = AdsContainer(context)

                providerContainer.setMaxHeight(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    placement.placeholderMaxHeight.toFloat(), context.resources.displayMetrics).toInt())
                providerContainer.setMinHeight(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    placement.placeholderMinHeight.toFloat(), context.resources.displayMetrics).toInt())

                providerContainer.flags = flags
                providerContainer.placement = placement
                providerContainer.position = position
                providerContainer.extraData = extraData

                // The placeholder text is not added above an IUnderstitial unless the view type is
                // details.
                if (flags and VIEW_PLACEHOLDER_TEXT != 0 && (view !is IUnderstitial || flags and VIEW_TYPE_MASK == VIEW_TYPE_DETAILS)
                        || !hasView && flags and VIEW_PLACEHOLDER_IF_EMPTY != 0) {
                    // add a placeholder text to this container
                    View.inflate(context, R.layout.listingad_placeholder_text, providerContainer)
                    providerContainer.placeholderCount = providerContainer.childCount
                }

                val layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
                providerContainer.layoutParams = layoutParams
            }

            if (null != providerContainer) {
                // mark the subview provider
                hasView = null != view
                providerContainer.provider = provider
                providerContainer.singleProvider = singleProvider
                providerContainer.providerChanged = SystemClock.elapsedRealtime()

                // Children after placeholderCount are earlier ad views; they go before the new
                // view is added.
                if (providerContainer.childCount > providerContainer.placeholderCount)
                    providerContainer.removeViews(providerContainer.placeholderCount,
                        providerContainer.childCount - providerContainer.placeholderCount)
                providerContainer.extraData = extraData

                if (hasView) {
                    if (view is AdsContainer) {
                        view.extraData = extraData
                    }

                    providerContainer.addView(view)
                }

                if (null != sharedContext) {

                    if (null == sharedViewInternal) {
                        // A container already stashed in the flotsam container of the shared
                        // context is returned as it is, without a new shared view.
                        if (providerContainer.parent is AdsSharedFlotsamContainer) {
                            // we have within a shared parent a stashed shared view; no need to create a
                            // layout for that
                            return providerContainer
                        }

                        // create an empty view since all content will be removed while the shared one will
                        // hold the content
                        sharedViewInternal = AdsSharedView(context, sharedContext, placement)
                        sharedViewInternal.flags = flags
                        sharedViewInternal.position = position
                        sharedViewInternal.extraData = extraData
                    }

                    // A reused shared view that already holds a child keeps it instead of taking
                    // the container.
                    if (sharedViewInternal.childCount == 0) {
                        sharedViewInternal.addView(providerContainer)
                    }
                }
            }

        }

        return sharedViewInternal ?: providerContainer
    }

    /**
     * Only use in combination with
     * {@link #hasPlacementAtPosition(int, int)}, {@link #getPlacementIndexAtPosition(int, int)} or {@link #createView()}
     *
     * @param position The position to check for
     * @param flags The current view type to get the height for
     * @return the max height of the placement
     */
    @JvmStatic
    fun getMaxHeightForPlacement(position: Int, flags: Int): Int {
        closeRegistrations()

        if (appStartCounts == null)
            return ViewGroup.LayoutParams.WRAP_CONTENT

        val viewTypeClean = flags and VIEW_TYPE_MASK
        if (viewTypeClean == 0 || this.flags and FLAG_ENABLED == 0 || appStartCounts!![COUNT_TYPE_BANNER_INTERSTITIAL] < minimumBannerAppStarts)
            return ViewGroup.LayoutParams.WRAP_CONTENT

        val placements = placementMap[viewTypeClean]
        if (placements == null || placements.isEmpty())
            return ViewGroup.LayoutParams.WRAP_CONTENT

        // The outer loop finds the first non-null entry and then returns within one pass; it never
        // repeats the inner scan.
        for (i1 in placements.indices) {
            // if no placements exists, don't fail!
            placements[i1] ?: continue

            for (i in placements.indices) {
                val placement = placements[i]!!

                // check first if this placement should be created
                if (placement.start > position)
                    break

                if (placement.start <= position && placement.end >= position) {
                    // this placement is available

                    // check the position if this placement fits
                    // (all conditions fulfilled)
                    if (placement.after != 0 && (position - placement.start) % placement.after != 0)
                        break

                    return placement.placeholderMaxHeight
                }

                // try to check if this placement has to be repeated
                if (placement.repeat == -1)
                    break
            }

            return ViewGroup.LayoutParams.WRAP_CONTENT
        }

        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /**
     * Check if the view shows the placement at the given position
     *
     * Only use in combination with
     * {@link #hasPlacementAtPosition(int, int)}, {@link #getPlacementIndexAtPosition(int, int)} or {@link #createView()}
     *
     * @param view the to be checked view
     * @param position The position to check for
     * @param flags The current view type
     * @return true: if the view belongs to the placement at this position; else false
     */
    @JvmStatic
    fun equals(view: View, position: Int, flags: Int): Boolean {
        if (appStartCounts == null)
            return false

        val viewTypeClean = flags and VIEW_TYPE_MASK
        if (viewTypeClean == 0 || this.flags and FLAG_ENABLED == 0 || appStartCounts!![COUNT_TYPE_BANNER_INTERSTITIAL] < minimumBannerAppStarts)
            return false

        val viewSharedContainer = view is AdsSharedView
        if (!viewSharedContainer && view !is AdsContainer)
            return false

        val placements = placementMap[viewTypeClean]
        if (placements == null || placements.isEmpty())
            return false

        for (i1 in placements.indices) {
            // if no placements exists, don't fail!
            placements[i1] ?: continue

            for (i in placements.indices) {
                val placement = placements[i]!!

                // check first if this placement should be created
                if (placement.start > position)
                    break

                if (placement.start <= position && placement.end >= position) {
                    // this placement is available

                    // check the position if this placement fits
                    // (all conditions fulfilled)
                    return if (placement.after == 0) {
                        // every position works
                        if (viewSharedContainer) placement == (view as AdsSharedView).placement
                        else placement == (view as AdsContainer).placement
                    } else if ((position - placement.start) % placement.after == 0) {
                        // every position-nth-step works
                        if (viewSharedContainer) placement == (view as AdsSharedView).placement
                        else placement == (view as AdsContainer).placement
                    } else
                        false
                }

                // try to check if this placement has to be repeated
                if (placement.repeat == -1)
                    break
            }

            return false
        }

        return false
    }

    /**
     * Check if the view has been created as a placement view
     *
     * The placement can be part of an interstitial.
     *
     * Any other view will be rejected.
     *
     * @param view the to be checked view
     * @param flags The current view type
     * @return true: if it is a placement view; else false
     */
    @JvmStatic
    fun isPlacement(view: View, flags: Int): Boolean {
        val viewSharedContainer = view is AdsSharedView
        if (!viewSharedContainer && view !is AdsContainer)
            return false

        val placement = (if (viewSharedContainer) (view as AdsSharedView).placement else (view as AdsContainer).placement) ?: return false
        return isPlacement(placement, flags)
    }

    @JvmStatic
    fun isPlacement(target: PlacementData, flags: Int): Boolean {
        if (appStartCounts == null)
            return false

        val viewTypeClean = flags and VIEW_TYPE_MASK
        if (viewTypeClean == 0 || this.flags and FLAG_ENABLED == 0 || appStartCounts!![COUNT_TYPE_BANNER_INTERSTITIAL] < minimumBannerAppStarts)
            return false

        val placements = placementMap[viewTypeClean]
        if (placements == null || placements.isEmpty())
            return false

        for (i in placements.indices) {
            // if no placements exists, don't fail!
            placements[i] ?: continue

            for (placement in placements) {
                if (target === placement)
                    return true
            }

            return false
        }
        return false
    }

    /**
     * Check if a placement position is enabled
     *
     * This method can be mass called for creating an ad platzholder.
     *
     * Only use in combination with
     * {@link #hasPlacementAtPosition(int, int)}, {@link #getPlacementIndexAtPosition(int, int)} or {@link #createView()}
     *
     * @param position The position to check for
     * @param flags The current view type to store the placements
     * @return true: if an ad view is placed at this position; else false
     */
    @JvmStatic
    fun hasAdViewAtPosition(position: Int, flags: Int): Boolean {
        closeRegistrations()

        if (appStartCounts == null)
            return false

        val viewTypeClean = flags and VIEW_TYPE_MASK
        if (viewTypeClean == 0 || this.flags and FLAG_ENABLED == 0 || appStartCounts!![COUNT_TYPE_BANNER_INTERSTITIAL] < minimumBannerAppStarts)
            return false

        val placements = placementMap[viewTypeClean]
        if (placements == null || placements.isEmpty())
            return false

        for (i1 in placements.indices) {
            // if no placements exists, don't fail!
            placements[i1] ?: continue

            for (i in placements.indices) {
                val placement = placements[i]!!

                // check first if this placement should be created
                if (placement.start > position)
                    break

                if (placement.start <= position && placement.end >= position) {
                    // this placement is available

                    // check the position if this placement fits
                    // (all conditions fulfilled)
                    return !(placement.after != 0 && (position - placement.start) % placement.after != 0)
                }

                // try to check if this placement has to be repeated
                if (placement.repeat == -1)
                    break
            }

            return false
        }

        return false
    }

    /**
     * Check if the viewtype has an infinite number of placements
     *
     * @param flags The current view type to store the placements
     * @return true: if there is a placement a the -1 repeat value; else false
     */
    @JvmStatic
    fun isInfinitePlacement(flags: Int): Boolean {
        closeRegistrations()

        if (appStartCounts == null)
            return false

        val viewTypeClean = flags and VIEW_TYPE_MASK
        if (viewTypeClean == 0 || this.flags and FLAG_ENABLED == 0 || appStartCounts!![COUNT_TYPE_BANNER_INTERSTITIAL] < minimumBannerAppStarts)
            return false

        val placements = placementMap[viewTypeClean]
        if (placements == null || placements.isEmpty())
            return false

        for (i1 in placements.indices) {
            // if no placements exists, don't fail!
            placements[i1] ?: continue

            for (placement in placements) {
                if (placement != null && placement.repeat == -1)
                    return true
            }

            return false
        }

        return false
    }

    @JvmStatic
    fun triggerInterstitial(context: Context?, flags: Int, listener: IAdsInterstitialListener? = null): Boolean {
        closeRegistrations()

        // Interstitials need enough counted app starts; counts are only read on the first started
        // activity.
        if (appStartCounts == null || appStartCounts!![COUNT_TYPE_BANNER_INTERSTITIAL] < minimumInterstitialAppStarts)
            return false

        if (context == null || this.flags and FLAG_ENABLED == 0 || this.flags and flags and INTERSTITIAL_TYPE_MASK == 0)
            return false

        // Only one interstitial runs at a time; a pending one must be closed or revoked first.
        if (interstitialData.currentProviderContext != null)
            return false

        if (interstitialData.providerData == null)
            return false

        if (interstitialData.lastShown == -1L) {
            val preferences = context.getSharedPreferences(PREFERENCES_ADS, Context.MODE_PRIVATE)
            interstitialData.lastShown = preferences.getLong(PROP_PREFERENCES_LAST_INTERSTITIAL, 0L)
        }

        // A lastShown of 0 means no interstitial was recorded yet, so the interval does not apply.
        if (interstitialData.lastShown > 0
            && System.currentTimeMillis() - interstitialData.interval < interstitialData.lastShown)
            return false

        // Starts after the last provider used, so a fallback call tries the next provider instead
        // of the failed one.
        for (provider in interstitialData.provider + 1 until interstitialData.providerData!!.size) {
            if (interstitialData.providerData!![provider] == null)
                continue

            val providerContext = adsProviders[provider].triggerInterstitial(context, interstitialData.providerData!![provider]!!)
            if (providerContext != null) {
                interstitialData.provider = provider
                interstitialData.currentProviderContext = providerContext
                interstitialData.currentFlags = flags
                interstitialData.listener = listener
                listener?.onAdsInterstitialTriggered()
                return true
            }
        }

        return false
    }

    @JvmStatic
    fun showInterstitial(context: Context): Boolean {
        if (interstitialData.provider == -1 || interstitialData.currentProviderContext == null)
            return false

        adsProviders[interstitialData.provider].showInterstitial(context, interstitialData.currentProviderContext!!)
        return true
    }

    @JvmStatic
    fun interstitialLoaded(context: Context) {
        interstitialData.listener?.onAdsInterstitialLoaded()

        if (interstitialData.currentFlags and INTERSTITIAL_SHOW_WHEN_READY != 0)
            showInterstitial(context)
    }

    @JvmStatic
    fun interstitialShown(context: Context) {
        interstitialData.lastShown = System.currentTimeMillis()
        context.getSharedPreferences(PREFERENCES_ADS, Context.MODE_PRIVATE)
            .edit().putLong(PROP_PREFERENCES_LAST_INTERSTITIAL, interstitialData.lastShown).apply()

        interstitialData.listener?.onAdsInterstitialShown()
    }

    @JvmStatic
    fun interstitialClosed(context: Context) {
        interstitialData.lastShown = System.currentTimeMillis()
        context.getSharedPreferences(PREFERENCES_ADS, Context.MODE_PRIVATE)
            .edit().putLong(PROP_PREFERENCES_LAST_INTERSTITIAL, interstitialData.lastShown).apply()

        interstitialData.listener?.onAdsInterstitialClosed()
        revokeInterstitial()
    }

    @JvmStatic
    fun interstitialFallback(context: Context, data: Any) {
        // Only the provider context that is still current may fall back; stale callbacks are
        // ignored.
        if (interstitialData.currentProviderContext === data) {
            interstitialData.currentProviderContext = null

            triggerInterstitial(context, interstitialData.currentFlags, interstitialData.listener)
        }
    }

    @JvmStatic
    fun revokeInterstitial() {
        interstitialData.currentProviderContext = null
        interstitialData.provider = -1
        interstitialData.listener = null
    }

    @JvmStatic
    fun setEnabledInterstitialTypes(types: Int) {
        // Only the three interstitial type bits of flags are replaced; other factory flags stay.
        flags = (flags and INTERSTITIAL_TYPE_MASK.inv()) or (types and INTERSTITIAL_TYPE_MASK)
    }

    /**
     * Load and create an embedded interstitial
     *
     * @param context the start-context
     * @param flags the interstitial view flags
     * @param extraData the reference to an instance of AdsExtraData
     * @param listener a optional listener
     *
     * @return A newly created view (should be added to something like a dialog) or null if failed
     */
    @JvmStatic
    fun createEmbeddedInterstitial(context: Context, flags: Int, extraData: AdsExtraData? = null, listener: IAdsInterstitialListener? = null): View? {
        closeRegistrations()

        if (appStartCounts == null || appStartCounts!![COUNT_TYPE_BANNER_INTERSTITIAL] < minimumInterstitialAppStarts)
            return null

        if (this.flags and FLAG_ENABLED == 0 || (this.flags and INTERSTITIAL_TYPE_EMBEDDED != INTERSTITIAL_TYPE_EMBEDDED))
            return null

        val adView = createView(context, 0, flags, null, extraData)
        if (adView != null) {
            if (listener != null) {
                // Listeners are keyed by the view's hash code, so views with equal hash codes
                // share an entry.
                embeddedInterstitialListener[adView.hashCode()] = listener
                listener.onEmbeddedInterstitialLoad()
            }
            return adView
        }

        return null
    }

    /**
     * Used by providers to signal that a embedded interstitial ad has been loaded
     */
    @JvmStatic
    fun onEmbeddedInterstitialLoaded(adView: View) {
        adView.context.getSharedPreferences(PREFERENCES_ADS, Context.MODE_PRIVATE)
            .edit().putLong(PROP_PREFERENCES_LAST_INTERSTITIAL, System.currentTimeMillis()).apply()

        embeddedInterstitialListener[adView.hashCode()]?.onEmbeddedInterstitialLoaded()
    }

    /**
     * Used by providers to signal that a embedded interstitial ad load failed
     */
    @JvmStatic
    fun onEmbeddedInterstitialLoadFailed(adView: View, reason: String?) {
        embeddedInterstitialListener[adView.hashCode()]?.onEmbeddedInterstitialLoadFailed(reason)

        embeddedInterstitialListener.remove(adView.hashCode())
    }

    /**
     * Used by providers to signal that a embedded interstitial ad has been closed
     */
    @JvmStatic
    fun onEmbeddedInterstitialClosed(adView: View) {
        adView.context.getSharedPreferences(PREFERENCES_ADS, Context.MODE_PRIVATE)
            .edit().putLong(PROP_PREFERENCES_LAST_INTERSTITIAL, System.currentTimeMillis()).apply()

        embeddedInterstitialListener[adView.hashCode()]?.onEmbeddedInterstitialClosed()
        embeddedInterstitialListener.remove(adView.hashCode())
    }

    @JvmStatic
    fun addEmbeddedInterstitialListener(adView: View, l: IAdsInterstitialListener) {
        embeddedInterstitialListener[adView.hashCode()] = l
    }

    @JvmStatic
    fun removeEmbeddedInterstitialListener(l: IAdsInterstitialListener) {
        for (item in embeddedInterstitialListener.entries) {
            if (item.value == l) {
                embeddedInterstitialListener.remove(item.key)
                break
            }
        }
    }

    /**
     * Resume ads for the given view
     *
     * This call can be mass called.
     *
     * @param view The view (last created by {@link #createView(Context, int, int, AdsSharedContext)}) to update the content for
     */
    @JvmStatic
    fun onResumeAd(view: View?) {
        closeRegistrations()

        if (flags and FLAG_ENABLED != 0) {
            for (provider in adsProviders)
                provider.onResumeAd(view)
        }
    }

    /**
     * Pause ads for the given view
     *
     * This call can be mass called.
     *
     * @param view The view (last created by {@link #createView(Context, int, int, AdsSharedContext)}) to update the content for
     */
    @JvmStatic
    fun onPauseAd(view: View?) {
        closeRegistrations()

        if (flags and FLAG_ENABLED != 0) {
            for (provider in adsProviders)
                provider.onPauseAd(view)
        }
    }

    /**
     * Stop and destroy ads for the given view
     *
     * This call can be mass called.
     *
     * @param view The view (last created by {@link #createView(Context, int, int, AdsSharedContext)}) to update the content for
     */
    @JvmStatic
    fun onDestroyAd(view: View?) {
        closeRegistrations()

        if (flags and FLAG_ENABLED != 0) {
            for (provider in adsProviders)
                provider.onDestroyAd(view)
        }
    }

    @JvmStatic
    fun onStashSharedAd(view: View?) {
        closeRegistrations()

        if (flags and FLAG_ENABLED != 0 && view is AdsSharedView) {
            view.sharedContext.stash(view)
        }
    }

    /**
     * Refresh the given (visible) view
     *
     * @param view The view (last created by {@link #createView(Context, int, int, AdsSharedContext)}) to update the content for
     */
    @JvmStatic
    fun onRefreshAd(view: View?): Boolean {
        closeRegistrations()

        if (flags and FLAG_ENABLED != 0) {
            for (provider in adsProviders) {
                if (provider.onRefreshAd(view))
                    return true
            }
        }

        return false
    }

    @JvmStatic
    fun setMinimumAppStarts(minimumAppStarts: Int) {
        if (noMoreRegistrations)
            return
        minimumBannerAppStarts = minimumAppStarts
        // The other minimums take this value only while they are still 0, so explicit values set
        // earlier are kept.
        if (minimumInterstitialAppStarts == 0)
            minimumInterstitialAppStarts = minimumBannerAppStarts
        if (minimumTrailerAppStarts == 0)
            minimumTrailerAppStarts = minimumBannerAppStarts
    }

    @JvmStatic
    fun setMinimumInterstitialAppStarts(minimumAppStarts: Int) {
        if (noMoreRegistrations)
            return
        minimumInterstitialAppStarts = minimumAppStarts
        if (minimumBannerAppStarts == 0)
            minimumBannerAppStarts = minimumInterstitialAppStarts
        if (minimumTrailerAppStarts == 0)
            minimumTrailerAppStarts = minimumInterstitialAppStarts
    }

    @JvmStatic
    fun setMinimumTrailerAppStarts(minimumAppStarts: Int) {
        if (noMoreRegistrations)
            return
        minimumTrailerAppStarts = minimumAppStarts
        if (minimumBannerAppStarts == 0)
            minimumBannerAppStarts = minimumTrailerAppStarts
        if (minimumInterstitialAppStarts == 0)
            minimumInterstitialAppStarts = minimumTrailerAppStarts
    }

    /**
     * Get all {@link AdsContainer} views which belong to a provider
     *
     * @param activity the activity to get the container from
     * @param providerNeedle the provider the views should belong to
     * @return List containing 0, 1 or more views of the type {@link AdsContainer}
     */
    @JvmStatic
    fun getProviderViewsForActivity(activity: Activity, providerNeedle: AdsProvider): List<AdsContainer> {
        // The index of the provider in the registration order selects its views in the shared
        // context.
        val sharedContext: AdsSharedContext? = sharedContexts[activity] ?: return emptyList()
        var index = 0
        while (index < adsProviders.size) {
            if (adsProviders[index] === providerNeedle)
                break
            index++
        }
        if (index == adsProviders.size)
            return emptyList()

        return sharedContext!!.getViews(index)
    }

    /**
     * Check if the external sharing of {@link AdsSharedContext} is enabled
     *
     * @return true: if the sharing is enabled; else false
     */
    @JvmStatic
    fun isUseSharedContextForExternalView(): Boolean {
        return flags and FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW != 0
    }

    /**
     * Clears the contained views of the {@link AdsSharedContext} linked to the activity (if existing)
     *
     * @param context The current and active activity (or otherwise related and correct context)
     * @see #AdsSharedContext.clearTargets()
     */
    @JvmStatic
    fun clearSharedContext(context: Context) {
        sharedContexts[context]?.clearTargets()
    }

    /**
     * Reattach the contained views of the {@link AdsSharedContext} linked to the activity (if existing)
     *
     * @param context The current and active activity (or otherwise related and correct context)
     * @see #AdsSharedContext.refreshTargets()
     */
    @JvmStatic
    fun refreshSharedContext(context: Context) {
        sharedContexts[context]?.refreshTargets()
    }

    /**
     * Clears the contained views of the {@link AdsSharedContext} linked to the activity (if existing)
     *
     * @param context The current and active activity (or otherwise related and correct context)
     * @param adViewType The viewType for the ads which should be cleaned (pass all to clear everything)
     * @see #AdsSharedContext.clearTargets(int)
     */
    @JvmStatic
    fun clearSharedContext(context: Context, adViewType: Int) {
        sharedContexts[context]?.clearTargets(adViewType)
    }

    @JvmStatic
    fun trackAdLoad(adSource: String, adType: Int, label: String, value: Long?) {
        // A missing value is tracked as 0.
        val delta = value?.toFloat() ?: 0f
        when (adType) {
            AD_TYPE_BANNER -> trackingService?.trackEvent("advertisement-$adSource", "load-banner", label, delta)
            AD_TYPE_NATIVE -> trackingService?.trackEvent("advertisement-$adSource", "load-native", label, delta)
            AD_TYPE_INTERSTITIAL -> trackingService?.trackEvent("advertisement-$adSource", "load-interstitial", label, delta)
            AD_TYPE_INFEED -> trackingService?.trackEvent("advertisement-$adSource", "load-infeed", label, delta)
            AD_TYPE_CUSTOM -> trackingService?.trackEvent("advertisement-$adSource", "load-custom", label, delta)
        }
    }

    @JvmStatic
    fun trackAdLoaded(adSource: String, adType: Int, label: String, value: Long?) {
        val delta = value?.toFloat() ?: 0f
        when (adType) {
            AD_TYPE_BANNER -> trackingService?.trackEvent("advertisement-$adSource", "success-banner", label, delta)
            AD_TYPE_NATIVE -> trackingService?.trackEvent("advertisement-$adSource", "success-native", label, delta)
            AD_TYPE_INTERSTITIAL -> trackingService?.trackEvent("advertisement-$adSource", "success-interstitial", label, delta)
            AD_TYPE_INFEED -> trackingService?.trackEvent("advertisement-$adSource", "success-infeed", label, delta)
            AD_TYPE_CUSTOM -> trackingService?.trackEvent("advertisement-$adSource", "success-custom", label, delta)
        }
    }

    @JvmStatic
    fun trackAdFailed(adSource: String, adType: Int, label: String, value: Long?) {
        val delta = value?.toFloat() ?: 0f
        when (adType) {
            AD_TYPE_BANNER -> trackingService?.trackEvent("advertisement-$adSource", "fail-banner", label, delta)
            AD_TYPE_NATIVE -> trackingService?.trackEvent("advertisement-$adSource", "fail-native", label, delta)
            AD_TYPE_INTERSTITIAL -> trackingService?.trackEvent("advertisement-$adSource", "fail-interstitial", label, delta)
            AD_TYPE_INFEED -> trackingService?.trackEvent("advertisement-$adSource", "fail-infeed", label, delta)
            AD_TYPE_CUSTOM -> trackingService?.trackEvent("advertisement-$adSource", "fail-custom", label, delta)
        }
    }

    @JvmStatic
    fun trackAdCustom(adSource: String, adType: Int, action: String, label: String, value: Long?) {
        val delta = value?.toFloat() ?: 0f
        when (adType) {
            AD_TYPE_BANNER -> trackingService?.trackEvent("advertisement-$adSource", action + "-banner", label, delta)
            AD_TYPE_NATIVE -> trackingService?.trackEvent("advertisement-$adSource", action + "-native", label, delta)
            AD_TYPE_INTERSTITIAL -> trackingService?.trackEvent("advertisement-$adSource", action + "-interstitial", label, delta)
            AD_TYPE_INFEED -> trackingService?.trackEvent("advertisement-$adSource", action + "-infeed", label, delta)
            AD_TYPE_CUSTOM -> trackingService?.trackEvent("advertisement-$adSource", action + "-custom", label, delta)
        }
    }

}
