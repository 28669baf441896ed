/*
 * Loads ads from a JSON endpoint into this view group and sends availability and visibility event
 * requests for them. requestAd stores the placement settings and calls refreshAd. refreshAd builds
 * a request with consent, session, page and thumbnail data and starts one Task; while that task is
 * pending, further refreshes are dropped. The task parses the answer and posts it back to
 * onTaskFinished, which keeps the placements and has createAndFillLayout render the first one as a
 * listing view or as rows of a multi view. The flags layoutSet, visibilityThresholdReached,
 * availabilityReported and visibilityReported gate checkReporting, so each event fires at most
 * once until clearLayout resets them; scroll, attach and visibility callbacks feed that check, and
 * the lifecycle overrides forward pause, resume and destroy to the inflated ad views.
 */
package de.evlator.ads

import android.content.Context
import android.graphics.Rect
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout

import androidx.preference.PreferenceManager

import de.evlator.ads.taboola.R
import de.evlator.httpx.HttpClientJsonReaderTask
import de.evlator.httpx.HttpClientNoOpTask
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.JsonStringer

import java.net.URL
import java.util.Locale

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Works on the settings and extraData properties that requestAd fills; refreshAd, onTaskFinished
 * and createAndFillLayout each stop early when settings is null.
 */
class TaboolaNativeBannerContainer : AbstractTaboolaContainer {

    constructor(context: Context) : super(context)

    // ----------------------------------
    // Scroll Change Listener to detect when we've got in view
    //
    private val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener { doOnScrollChanged() }


    /**
     * Sets visibilityThresholdReached once the container has a height, is attached, is VISIBLE
     * itself and getGlobalVisibleRect reports a visible area at least one pixel high. For example,
     * a 300 px banner scrolled so that 1 px shows still counts. Scrolling out again never sets the
     * flag back to false; only clearLayout does that.
     */
    private fun doOnScrollChanged() {
        if (height > 0 && isAttachedToWindow && visibility == View.VISIBLE) {
            val r = Rect()
            if (getGlobalVisibleRect(r) && r.height() > 0) {
                // at least one Pixel visible, we've got in view
                visibilityThresholdReached = true
                // we've got in view, try to report
                checkReporting()
            }
        }
    }

    // ----------------------------------------------
    // End of Scroll Change Listener
    // ----------------------------------------------


    override fun requestAd(context: Context, data: TaboolaAdsProvider.Companion.AdPlaceData, extraData: AdsExtraData?) {
        // Logging is on when the provider's logLevel is DEBUG or lower, when the tag is loggable
        // at DEBUG, or when the DEBUG switch is set. The same three-way test, with ERROR in place
        // of DEBUG for errors, guards every log call in this class.
        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG) || TaboolaAdsProvider.DEBUG) {
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                "[$TAG] requestAd(...), placementName = ${data.placementName}"
            )
        }

        // Both are stored before refreshAd runs, because refreshAd reads them from the properties
        // and not from these arguments; extraData can override the page URL sent in the request.
        this.extraData = extraData
        this.settings = data

        // ready to request ad
        this.refreshAd()
    }

    /**
     * The request in flight, if any. refreshAd returns early while it is non-null, and the task
     * callbacks clear it only while they are still the current task, so a cancelled and replaced
     * task cannot clear its successor.
     */
    private var task: Task? = null

    /**
     * Checks the settings, builds the request body and starts a Task. Missing settings are only
     * logged. A blank publisherKey or apiEndPoint, or any throwable while building, is tracked
     * through trackMyAdFailed and no request is made. It never clears the current layout, so ads
     * already shown stay until a new response replaces them.
     */
    private fun refreshAd() {
        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG) || TaboolaAdsProvider.DEBUG) {
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                "[$TAG] refreshAd(...), start for placementName = ${settings?.placementName}"
            )
        }

        // Only one request per container at a time: a refresh arriving while one is pending is
        // dropped, not queued.
        if (task != null) {
            // seems we do have a task
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                    TaboolaAdsProvider.logTag,
                    Log.DEBUG
                ) || TaboolaAdsProvider.DEBUG
            ) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] refreshAd(...), placementName = ${settings?.placementName}, task already running, end here"
                )
            }
            return
        }

        // A local copy, so the null check smart-casts for the rest of the method.
        val settings = this.settings

        if (settings == null) {
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                    TaboolaAdsProvider.logTag,
                    Log.DEBUG
                ) || TaboolaAdsProvider.DEBUG
            ) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] refreshAd(...), ERROR no settings found"
                )
            }
            return
        }

        val publisherKey = settings.publisherKey
        if (publisherKey.isNullOrBlank()) {
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                    TaboolaAdsProvider.logTag,
                    Log.DEBUG
                ) || TaboolaAdsProvider.DEBUG
            ) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] refreshAd(...), missing publisherKey for placementName = ${settings.placementName}"
                )
            }
            TaboolaAdsProvider.trackMyAdFailed(1, settings.placementName, null)
            return
        }
        val apiEndPoint = settings.apiEndPoint
        if (apiEndPoint.isNullOrBlank()) {
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                    TaboolaAdsProvider.logTag,
                    Log.DEBUG
                ) || TaboolaAdsProvider.DEBUG
            ) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] refreshAd(...), missing apiEndPoint for placementName = ${settings.placementName}"
                )
            }
            TaboolaAdsProvider.trackMyAdFailed(1, settings.placementName, null)
            return
        }

        try {
            val jsonBuilder = JsonStringer().beginObject()

            // Consent comes from the IAB TCF keys in the default shared preferences. With no
            // stored gdprApplies, the default -1 makes gdprApplies false, and a missing TC string
            // is sent as null.
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            val tcString = prefs.getString("IABTCF_TCString", null)
            val hasGdprApplies = prefs.getInt("IABTCF_gdprApplies", -1)

            // The finished body has the shape
            // {"app":{...,"consent":{...}},"user":{"session":...},"source":{...},"view":{"id":...},"placements":[{...}]},
            // with the outer object closed after the placements array.
            jsonBuilder
                .name("app").beginObject()
                .name("type").value("Mobile")
                .name("origin").value("CLIENT")
                .name("apiKey").value(settings.publisherKey) // the publisherKey is the apiKey, yes, it is, don't be confused about it ;)
                .name("consent").beginObject()
                .name("gdprApplies").value(1 == hasGdprApplies)
                .name("daisyBit").value(tcString)
                .endObject()
                .endObject()

            // userSession holds the session that onTaskFinished stored from the last response, so
            // consecutive requests carry it forward.
            jsonBuilder
                .name("user").beginObject()
                .name("session").value(TaboolaAdsProvider.userSession)
                .endObject()

            // Locale.ENGLISH keeps the upper-casing independent of the device locale, where a
            // Turkish locale would map i to a dotted capital I.
            jsonBuilder
                .name("source").beginObject()
                .name("type").value(settings.pageType.uppercase(Locale.ENGLISH))
                // the page url of the extra settings wins over the one of the settings
                .name("url").value(extraData?.settings?.taboolaPageUrl ?: settings.pageUrl)
                .name("id").value("/") // the id build always out of /
                .endObject()

            // The container's hashCode serves as the view id, so all requests from one container
            // instance send the same id.
            jsonBuilder
                .name("view").beginObject()
                .name("id").value(hashCode()) // just build hashCode
                .endObject()

            // get density to adapt thumbnail sizes correctly
            val density = context.resources.displayMetrics.density

            // Thumbnail sizes are the settings values scaled by screen density and truncated: at
            // density 2.75 a width of 120 gives 330 px, and at 1.5 a width of 101 gives 151 (from
            // 151.5).
            jsonBuilder
                .name("placements").beginArray()
                .beginObject()

                .name("name").value(settings.placementName)
                .name("recCount").value(settings.adCount)

                .name("thumbnail").beginObject()

                .name("width").value((density * settings.thumbnailWidth).toInt())
                .name("height").value((density * settings.thumbnailHeight).toInt())

                .endObject()

                .endObject()
                .endArray()

            jsonBuilder.endObject()

            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                    TaboolaAdsProvider.logTag,
                    Log.DEBUG
                ) || TaboolaAdsProvider.DEBUG
            ) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] refreshAd(...), trigger execute placementName = ${settings.placementName}"
                )
            }

            // The load is tracked just before the request goes out; the outcome is tracked later
            // in onTaskFinished or onTaskFailure.
            TaboolaAdsProvider.instance?.trackAdLoad(2, settings.placementName, null)

            // also runs executeMe before the assignment, so task becomes non-null only after
            // executeMe returns; if executeMe throws, the catch runs with task still unset.
            task = Task(apiEndPoint, jsonBuilder.toString()).also { it.executeMe() }
        } catch (t: Throwable) {
            // Reached for any throwable from building the JSON or starting the task. The failure
            // is tracked and any previous layout stays in place.
            t.printStackTrace()
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                    TaboolaAdsProvider.logTag,
                    Log.DEBUG
                ) || TaboolaAdsProvider.DEBUG
            ) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] refreshAd(...), error building json object for placementName = ${settings.placementName}"
                )
            }

            // error building json, so cancel task
            task?.cancel()
            task = null

            TaboolaAdsProvider.trackMyAdFailed(1, settings.placementName, null)
        }
    }

    /**
     * Runs through View.post from Task.onFinish. Null settings, or a response whose first
     * placement has no ads, goes to onTaskFailure, which also clears any current layout; otherwise
     * the placements replace placementDataList and the first one is rendered. Load tracking and
     * session storage come before the emptiness check, so an empty answer counts both as loaded
     * and as failed and still updates the session.
     */
    private fun onTaskFinished(data: List<TaboolaPlacementData>, session: String?) {
        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                TaboolaAdsProvider.logTag,
                Log.DEBUG
            ) || TaboolaAdsProvider.DEBUG
        ) {
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                "[$TAG] onTaskFinished(...), placementName = ${settings?.placementName}, adCount = ${data.size}"
            )
        }

        if (settings == null) {
            // why ever, settings are null, so don't use this ads
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                    TaboolaAdsProvider.logTag,
                    Log.DEBUG
                ) || TaboolaAdsProvider.DEBUG
            ) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] onTaskFinished(...), no settings found, call onTaskFailed to clear ad"
                )
            }
            onTaskFailure()
            return
        }

        // everything is fine, available and loaded
        TaboolaAdsProvider.instance?.trackAdLoaded(2, settings?.placementName ?: "no Data", null)

        // we've got a session, set it to provider
        if (session != null) {
            TaboolaAdsProvider.userSession = session
        }

        // data.isEmpty() is tested first so that data[0] can be read; only the first placement
        // decides, so two placements whose first has no ads count as no ads.
        if (data.isEmpty() || data[0].placementsAds.isEmpty()) {
            // no ads delivered, use normal cleanup
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                    TaboolaAdsProvider.logTag,
                    Log.DEBUG
                ) || TaboolaAdsProvider.DEBUG
            ) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] onTaskFinished(...), no ads delivered, call onTaskFailed to clear ad"
                )
            }
            onTaskFailure()
            return
        }

        // we've got valid data, so take it over, but only the first placement is shown
        placementDataList.clear()
        // Replacing rather than appending keeps placementDataList[0] as the placement just
        // rendered, which is where checkReporting reads its event URLs.
        placementDataList.addAll(data)

        if (this.placementDataList.isEmpty()) {
            this.clearLayout()
            return
        }

        this.createAndFillLayout(this.placementDataList[0])
    }

    /**
     * Tracks the failure, drops the stored placements and clears the layout, which also resets the
     * reporting flags; the tracked name falls back to "no Data" without settings.
     */
    private fun onTaskFailure() {
        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                TaboolaAdsProvider.logTag,
                Log.DEBUG
            ) || TaboolaAdsProvider.DEBUG
        ) {
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                "[$TAG] onTaskFailure(...), placementName = ${settings?.placementName}"
            )
        }

        TaboolaAdsProvider.trackMyAdFailed(1, settings?.placementName ?: "no Data", null)

        this.placementDataList.clear()
        this.clearLayout()
    }

    /**
     * Inflates one listing view for exactly one ad, or a multi view container filled with rows for
     * two or more. When at least one child results, layoutSet becomes true and checkReporting runs
     * at once, so availability is reported as soon as something is shown.
     */
    private fun createAndFillLayout(placement: TaboolaPlacementData) {
        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                TaboolaAdsProvider.logTag,
                Log.DEBUG
            ) || TaboolaAdsProvider.DEBUG
        ) {
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                "[$TAG] createAndFillLayout(...), placementName = ${settings?.placementName}"
            )
        }

        if (settings == null) {
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                    TaboolaAdsProvider.logTag,
                    Log.DEBUG
                ) || TaboolaAdsProvider.DEBUG
            ) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] createAndFillLayout(...), no settings"
                )
            }
            return
        }

        // prepare container
        if (childCount > 0) {
            // on multiple received ad data, we maybe have filled before, so remove before add new ads
            clearLayout()
        }

        // Stays null unless a view is to be added; the multi branch resets it to null when no rows
        // were built, so no empty wrapper gets attached.
        var taboolaContainerView: View? = null

        // The ad count picks the layout: 1 uses the listing layout, and any other count goes to
        // the multi branch, where 0 only logs an error.
        when (placement.placementsAds.size) {
            1 -> {
                // we do have 1 entry, so let's use "listing" version
                val inflater = LayoutInflater.from(context)
                // Inflated with this container as root but not attached, so the layout's root
                // attributes become LayoutParams of this container. It is added only if
                // findNativeAdView finds an ad view inside; otherwise nothing is added and the
                // error is logged.
                taboolaContainerView = inflater.inflate(R.layout.taboola_native_ad_view_listing, this, false)
                val view = TaboolaAdsProvider.findNativeAdView(taboolaContainerView)
                if (view != null) {
                    // Index -1 appends after any existing children.
                    addView(taboolaContainerView, -1, taboolaContainerView.layoutParams)
                    view.setAdData(placement.placementsAds[0])
                } else {
                    if (TaboolaAdsProvider.logLevel <= Log.ERROR || Log.isLoggable(
                            TaboolaAdsProvider.logTag,
                            Log.ERROR
                        ) || TaboolaAdsProvider.DEBUG
                    ) {
                        Log.println(
                            Log.ERROR,
                            TaboolaAdsProvider.logTag,
                            "[$TAG] createAndFillLayout(), ERROR inflating taboola_native_ad_view_listing!"
                        )
                    }
                }
            }
            else -> {
                // more than one item, so use multi version
                if (1 < placement.placementsAds.size) {
                    val itemCount = placement.placementsAds.size
                    val inflater = LayoutInflater.from(context)

                    taboolaContainerView = inflater.inflate(R.layout.taboola_native_ad_multi_view_container, this, false)

                    // The disclosure zone gets a click listener that opens taboolaAboutUrl only
                    // when that URL is non-blank; otherwise no listener is set here.
                    val clickZone = taboolaContainerView.findViewById<View>(R.id.taboola_disclosure_click_zone)
                    if (clickZone != null) {
                        val aboutUrl = settings?.taboolaAboutUrl?.takeIf { it.isNotBlank() }
                        if (aboutUrl != null) {
                            clickZone.setOnClickListener {
                                Utils.onLinkClicked(context, aboutUrl)
                            }
                        }
                    }
                    val adContainer: ViewGroup? = taboolaContainerView.findViewById(R.id.taboola_ad_container)

                    if (null != adContainer) {
                        // if enabled, ads are shown two side by side per row, never two double rows in sequence
                        val useDoubleAdView = context.resources.getBoolean(R.bool.useDoubleAdOnRow)

                        // Index 0 is always a single row. After that, a double row is used when at
                        // least two items remain and the previous row was not double. With five
                        // items and doubles on: 0 single, 1+2 double, 3 single (forced after a
                        // double), 4 single (only one left). With four items: 0 single, 1+2
                        // double, 3 single.
                        var skipNextDouble = false
                        var index = 0
                        // Every row inflates the multi view layout. Single rows cast its root
                        // directly to ITaboolaAdView, so that root must implement it, while paired
                        // items use as?.
                        while (index < itemCount) {
                            if (!skipNextDouble && index > 0 && index + 2 <= itemCount && useDoubleAdView) {
                                // double item available, fill side by side
                                val doubleItemView = inflater.inflate(R.layout.taboola_native_ad_double_view_row, this, false) as ViewGroup
                                // The margin is 10 times the density in pixels, for example 20 px
                                // at density 2.0. The left item gets it on its right and the right
                                // item on its left, so the gap between them is twice that.
                                val oneDp = (10 * context.resources.displayMetrics.density).toInt()
                                for (p in 0..1) {
                                    // Inflated against doubleItemView so the params come out as
                                    // that row's type. If they are not LinearLayout.LayoutParams,
                                    // a new MATCH_PARENT by WRAP_CONTENT set is used, and weight 1
                                    // on both lets the pair share the row equally.
                                    val itemView = inflater.inflate(R.layout.taboola_native_ad_multi_view, doubleItemView, false)
                                    // set margins
                                    var lp = itemView.layoutParams as? LinearLayout.LayoutParams
                                    if (null == lp) {
                                        lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                                    }
                                    lp.weight = 1f
                                    if (p == 0) lp.rightMargin = oneDp
                                    else lp.leftMargin = oneDp
                                    itemView.layoutParams = lp

                                    (itemView as? ITaboolaAdView)?.setAdData(placement.placementsAds[index + p])
                                    doubleItemView.addView(itemView)
                                }

                                if (doubleItemView.childCount > 0) {
                                    adContainer.addView(doubleItemView)
                                }

                                // two items already handled
                                index += 2
                                skipNextDouble = true
                            } else {
                                // single item
                                val itemView = inflater.inflate(R.layout.taboola_native_ad_multi_view, this, false)
                                (itemView as ITaboolaAdView).setAdData(placement.placementsAds[index])
                                adContainer.addView(itemView)
                                skipNextDouble = false
                                index++
                            }
                        }

                        // adContainer was empty, so don't use taboolaContainerView as ad container view
                        if (adContainer.childCount == 0) {
                            // Nothing was filled, so the wrapper is dropped instead of being added
                            // empty.
                            taboolaContainerView = null
                        }
                    } else {
                        if (TaboolaAdsProvider.logLevel <= Log.ERROR || Log.isLoggable(
                                TaboolaAdsProvider.logTag,
                                Log.ERROR
                            ) || TaboolaAdsProvider.DEBUG
                        ) {
                            Log.println(
                                Log.ERROR,
                                TaboolaAdsProvider.logTag,
                                "[$TAG] createAndFillLayout(), ERROR no adContainer found in layout"
                            )
                        }
                        taboolaContainerView = null
                    }
                } else {
                    if (TaboolaAdsProvider.logLevel <= Log.ERROR || Log.isLoggable(
                            TaboolaAdsProvider.logTag,
                            Log.ERROR
                        ) || TaboolaAdsProvider.DEBUG
                    ) {
                        Log.println(
                            Log.ERROR,
                            TaboolaAdsProvider.logTag,
                            "[$TAG] createAndFillLayout(), ERROR no ads found"
                        )
                    }
                }

                if (taboolaContainerView != null) {
                    addView(taboolaContainerView, -1, taboolaContainerView.layoutParams)
                }
            }
        }

        // layoutSet is set only when at least one child exists, and it gates both reports in
        // checkReporting.
        if (childCount == 0) {
            if (TaboolaAdsProvider.logLevel <= Log.ERROR || Log.isLoggable(
                    TaboolaAdsProvider.logTag,
                    Log.ERROR
                ) || TaboolaAdsProvider.DEBUG
            ) {
                Log.println(
                    Log.ERROR,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] createAndFillLayout(), no ads added to container"
                )
            }
        } else {
            layoutSet = true
        }

        // Runs on both outcomes; without layoutSet it reports nothing.
        checkReporting()
        return
    }

    /**
     * Destroys every native ad view found inside, removes the current children in a posted block
     * and resets all reporting flags. The next filled layout therefore reports availability and
     * visibility anew, and visibility waits until doOnScrollChanged sets the pixel threshold
     * again.
     */
    private fun clearLayout() {
        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                TaboolaAdsProvider.logTag,
                Log.DEBUG
            ) || TaboolaAdsProvider.DEBUG
        ) {
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                "[$TAG] clearLayout(...), placementName = ${settings?.placementName}"
            )
        }

        // find all nativeAdViews and trigger destroy
        TaboolaAdsProvider.findNativeAdViews(this).forEach {
            it.destroyAd()
        }
        // Views are removed in a posted block, so after this call the children are still attached
        // until the next loop pass; the post removes only these views, not the ones that
        // createAndFillLayout adds in the meantime.
        val oldViews = (0 until childCount).map { getChildAt(it) }
        post {
            oldViews.forEach { removeView(it) }
        }

        // The flags are reset at once, before the posted removal runs, so a createAndFillLayout
        // that calls this method can set layoutSet to true again afterwards.
        layoutSet = false
        visibilityReported = false
        availabilityReported = false
        visibilityThresholdReached = false
    }


    /**
     * Tracked as a custom action, then goes through refreshAd, so it is ignored while a request is
     * pending and leaves the current ads up until a response replaces them.
     */
    override fun onRefresh() {
        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                TaboolaAdsProvider.logTag,
                Log.DEBUG
            ) || TaboolaAdsProvider.DEBUG
        ) {
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                "[$TAG] onRefresh(...), placementName = ${settings?.placementName}"
            )
        }

        TaboolaAdsProvider.instance?.trackAdCustom(2, "action-refresh", settings?.placementName ?: "noData", null)

        // just refresh existing ad, don't tell engine anything about current ad
        this.refreshAd()
    }

    /**
     * Tracks the resume, then forwards resumeAd to every native ad view found in this container.
     */
    override fun onResume() {
        TaboolaAdsProvider.instance?.trackAdCustom(2, "action-resume", settings?.placementName ?: "noData", null)

        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                TaboolaAdsProvider.logTag,
                Log.DEBUG
            ) || TaboolaAdsProvider.DEBUG
        ) {
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                "[$TAG] onResume(...), placementName = ${settings?.placementName}"
            )
        }

        // find all nativeAdViews
        TaboolaAdsProvider.findNativeAdViews(this).forEach {
            it.resumeAd()
        }
    }

    /**
     * Tracks the pause, then forwards pauseAd to every native ad view found in this container.
     */
    override fun onPause() {
        TaboolaAdsProvider.instance?.trackAdCustom(2, "action-pause", settings?.placementName ?: "noData", null)

        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                TaboolaAdsProvider.logTag,
                Log.DEBUG
            ) || TaboolaAdsProvider.DEBUG
        ) {
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                "[$TAG] onPause(...), placementName = ${settings?.placementName}"
            )
        }

        // find all nativeAdViews
        TaboolaAdsProvider.findNativeAdViews(this).forEach {
            it.pauseAd()
        }
    }

    /**
     * Cancels the pending task and sets task to null in any case, so late callbacks of that task
     * find it is no longer current and do nothing. placementDataList is emptied now, while the
     * layout cleanup is posted and runs on a later pass of the message queue.
     */
    override fun onDestroy() {
        TaboolaAdsProvider.instance?.trackAdCustom(2, "action-destroy", settings?.placementName ?: "noData", null)

        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                TaboolaAdsProvider.logTag,
                Log.DEBUG
            ) || TaboolaAdsProvider.DEBUG
        ) {
            Log.println(
                Log.DEBUG,
                TaboolaAdsProvider.logTag,
                "[$TAG] onDestroy(...), placementName = ${settings?.placementName}"
            )
        }

        task?.cancel()
        task = null

        placementDataList.clear()

        post {
            this.clearLayout()
        }
    }

    /**
     * Placements of the last successful response; only index 0 is rendered and used for event
     * URLs.
     */
    private val placementDataList = mutableListOf<TaboolaPlacementData>()
    /**
     * True while a filled layout is in place; createAndFillLayout sets it and clearLayout clears
     * it.
     */
    private var layoutSet = false
    /**
     * Set once the visibility branch passes with placements present, even when there was no
     * visible URL to call.
     */
    private var visibilityReported = false
    /**
     * Set once the availability branch runs, whether or not there was a URL to call.
     */
    private var availabilityReported = false
    /**
     * Set only by doOnScrollChanged when at least one pixel shows; cleared by clearLayout.
     */
    private var visibilityThresholdReached = false

    /**
     * Sends each event URL of the first placement through a ReporterTask at most once until
     * clearLayout resets the flags. Visibility needs this view to be VISIBLE, a filled layout and
     * the pixel threshold; availability needs only a filled layout. It is called after filling, on
     * scroll, on attach and on this view's own visibility changes, in whatever order those come.
     */
    private fun checkReporting() {

        if (visibility == VISIBLE && !visibilityReported && layoutSet && visibilityThresholdReached) {

            // if I am not visible, is the ad ever seen by user?
            // container is now visible, but are we in view area?
            // if we are in viewing area, we should be reported as "visited"
            // to prove, we do have valid data, check if we do have data
            if (placementDataList.isEmpty()) {
                // if we don't do have any item, we don't need check for anything here
                return
            }

            // The return above leaves the whole method, so with no placements the availability
            // branch is skipped as well.
            val data = if (placementDataList.isEmpty()) null else placementDataList
            // takeIf drops null and blank URLs, so a placement with an empty event string sends
            // nothing but is still marked as reported.
            val url = data?.get(0)?.placementEventVisible.takeIf { !it.isNullOrBlank() }
            if (url != null) {

                if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                        TaboolaAdsProvider.logTag,
                        Log.DEBUG
                    ) || TaboolaAdsProvider.DEBUG
                ) {
                    Log.println(
                        Log.DEBUG,
                        TaboolaAdsProvider.logTag,
                        "[$TAG] checkReporting(...), reportVisibility for placementName = ${settings?.placementName}"
                    )
                }

                // execute a NO OP task to report the event
                ReporterTask(url).execute(1)
            }

            visibilityReported = true
        }

        // Runs whatever the visibility branch did, so availability is usually reported on the
        // first call after filling.
        if (layoutSet && !availabilityReported) {
            // availability is reported regardless of visibility

            val data = if (placementDataList.isEmpty()) null else placementDataList
            val url = data?.get(0)?.placementEventAvailable.takeIf { !it.isNullOrBlank() }
            if (url != null) {

                if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                        TaboolaAdsProvider.logTag,
                        Log.DEBUG
                    ) || TaboolaAdsProvider.DEBUG
                ) {
                    Log.println(
                        Log.DEBUG,
                        TaboolaAdsProvider.logTag,
                        "[$TAG] checkReporting(...), reportAvailability for placementName = ${settings?.placementName}"
                    )
                }

                // execute a NO OP task to report the event
                ReporterTask(url).execute(1)
            }

            availabilityReported = true
        }
    }

    /**
     * Only a change on this view itself runs checkReporting; the callback also fires when an
     * ancestor changes, and those calls are ignored here.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // all critical reporting is always on visible state change, so check it here
        if (this === changedView) {
            checkReporting()
        }
    }

    /**
     * Registers the scroll listener and checks once right away, since a container attached while
     * already in view would otherwise wait for the first scroll.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
        doOnScrollChanged()
    }

    /**
     * Removes the listener so a detached container stops getting scroll callbacks from the tree it
     * left.
     */
    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener)
        super.onDetachedFromWindow()
    }

    /**
     * One ad request. executeMe sends postData to apiUrl, onProcess parses the JSON answer into
     * taboolaPlacementDataList and session, and onFinish, onFailure and onCancelled act on the
     * container only while this is still its current task. Results reach the container through
     * View.post, so layout work runs on the UI thread whichever thread calls those callbacks.
     */
    private inner class Task(val apiUrl: String, val postData: String) : HttpClientJsonReaderTask() {
        val taboolaPlacementDataList = mutableListOf<TaboolaPlacementData>()
        var session: String? = null

        /**
         * A new URL is built from apiUrl on every read.
         */
        override val url: URL
            get() = URL(apiUrl)

        fun executeMe() {
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                    TaboolaAdsProvider.logTag,
                    Log.DEBUG
                ) || TaboolaAdsProvider.DEBUG
            ) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] Task.execute(...), placementName = ${settings?.placementName}"
                )
            }

            // this.post is the task's own method, not the container's View.post; the JSON is
            // handed over as a text/plain body.
            this.post(postData.toRequestBody("text/plain".toMediaType()))
            execute(3)
        }

        /**
         * Collects into a local list and commits it with the session only after the closing brace
         * has been read. A parse error, or a top level that is not an object, therefore leaves
         * taboolaPlacementDataList empty, and onTaskFinished handles that as no ads.
         */
        override fun onProcess(reader: JsonReader) {
            taboolaPlacementDataList.clear()

            try {
                // expected: {"user":{"session":"..."},"placements":[{...}, ...]}
                if (reader.optBeginObject()) {
                    // so we do have data
                    val internalList = mutableListOf<TaboolaPlacementData>()
                    // Shadows the task's session property until it is committed after the whole
                    // object has been read.
                    var session: String? = null
                    while (reader.hasNext()) {
                        val name = reader.nextName()

                        if (name == "user") {
                            if (reader.optBeginObject()) {
                                // read data out of user object
                                while (reader.hasNext()) {
                                    val userDataName = reader.nextName()
                                    if (userDataName == "session") {
                                        session = reader.optString(null)
                                    } else {
                                        reader.skipValue()
                                    }
                                }
                                reader.endObject()
                            }
                        } else if (name == "placements") {
                            if (reader.optBeginArray()) {
                                while (reader.hasNext()) {
                                    // Entries for which buildFrom returns null are skipped, so the
                                    // list can be shorter than the array.
                                    val data = TaboolaPlacementData.buildFrom(reader)
                                    if (null != data) {
                                        internalList.add(data)
                                    }
                                }
                                reader.endArray()
                            }
                        } else reader.skipValue()
                    }
                    reader.endObject()

                    // inject the about url of the settings into all ads
                    settings?.taboolaAboutUrl.takeIf { !it.isNullOrBlank() }?.also { about ->
                        internalList.forEach {
                            it.placementsAds.forEach { ad ->
                                ad.taboolaAboutUrl = about
                            }
                        }
                    }

                    this.session = session
                    taboolaPlacementDataList.addAll(internalList)
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }

        /**
         * Clears task only when it is still this task. Nothing is tracked and the layout is not
         * touched, so the ads already shown remain.
         */
        override fun onCancelled() {
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                    TaboolaAdsProvider.logTag,
                    Log.DEBUG
                ) || TaboolaAdsProvider.DEBUG
            ) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] Task.onCancelled(...), placementName = ${settings?.placementName}"
                )
            }

            // on cancel just remove me from container
            if (this@TaboolaNativeBannerContainer.task !== this) {
                // this task is not my current task, so don't touch it
                return
            }
            this@TaboolaNativeBannerContainer.task = null
        }

        /**
         * Clears task before posting the result, so a refresh that comes in before or inside the
         * posted handler can start a new request.
         */
        override fun onFinish() {
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                    TaboolaAdsProvider.logTag,
                    Log.DEBUG
                ) || TaboolaAdsProvider.DEBUG
            ) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] Task.onFinish(...), placementName = ${settings?.placementName}"
                )
            }

            if (this@TaboolaNativeBannerContainer.task !== this) {
                // this task is not my current task, so don't touch it
                return
            }
            this@TaboolaNativeBannerContainer.task = null

            this@TaboolaNativeBannerContainer.post {
                this@TaboolaNativeBannerContainer.onTaskFinished(taboolaPlacementDataList, session)
            }
        }

        /**
         * errorCode and the exception are only logged. The posted onTaskFailure tracks the failure
         * and clears the current layout.
         */
        override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                    TaboolaAdsProvider.logTag,
                    Log.DEBUG
                ) || TaboolaAdsProvider.DEBUG
            ) {
                Log.println(
                    Log.DEBUG,
                    TaboolaAdsProvider.logTag,
                    "[$TAG] Task.onFailure(...), placementName = ${settings?.placementName}, errorCode = $errorCode, exception = ${exception?.message}"
                )
            }

            if (this@TaboolaNativeBannerContainer.task !== this) {
                // this task is not my current task, so don't touch it
                return
            }
            this@TaboolaNativeBannerContainer.task = null

            this@TaboolaNativeBannerContainer.post {
                this@TaboolaNativeBannerContainer.onTaskFailure()
            }
        }
    }


    /**
     * Sends one request to an event URL with no result handling; used for the available and
     * visible events.
     */
    private class ReporterTask(url: String) : HttpClientNoOpTask(url)

    companion object {
        private const val TAG = "TaboolaNativeBannerContainer"
    }
}
