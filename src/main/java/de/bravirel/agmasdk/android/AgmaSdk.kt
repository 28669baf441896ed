/*
 * Collects analytics events from Prebid requests or explicit triggers, queues them, persists the
 * queue to SharedPreferences and posts it to the configured server once the flush threshold is
 * reached or the app pauses. It also fetches an ID5 identity response, gated by consent, an
 * eight-hour refresh window and a retry cap, and attaches the last response to queued events.
 * Assigning contextRef starts setup once: the stored queue and ID5 response are restored in
 * background jobs and two timers begin launching tick operations. Events flow from scheduleEvent
 * through doSchedule into requestQueue, then persistQueue and flushQueue. All background work goes
 * through coroutineManager, which onDestroy cleans up so a later context assignment runs setup
 * again.
 */
package de.bravirel.agmasdk.android

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import de.bravirel.agmasdk.android.id5.Id5Client
import de.bravirel.agmasdk.android.id5.Id5Response
import de.bravirel.agmasdk.android.id5.Id5ResponseListener
import de.bravirel.agmasdk.android.network.HttpRequest
import de.bravirel.agmasdk.android.ortb2.App
import de.bravirel.agmasdk.android.ortb2.Device
import de.bravirel.agmasdk.android.ortb2.User
import de.bravirel.agmasdk.android.utils.DateUtils
import de.bravirel.agmasdk.android.utils.DeviceUtils
import de.bravirel.agmasdk.android.utils.isPotentiallySha256

import java.lang.ref.WeakReference
import java.net.URI
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlinx.coroutines.Job

import org.json.JSONObject

/**
 * Usage: Declare an instance variable such as
 *
 * val sdk = AgmaSdk.getInstance(this)
 *
 * and pass events through to it from the Prebid SDK's delegate:
 *
 * override fun didReceivePrebidRequest(request: JSONObject?) {
 *   sdk.didReceivePrebidRequest(request)
 * }
 *
 * The triggering of Id5 fetching occurs:
 * - in response to the setId5Config function getting called
 * - whenever an event is scheduled, if the stored Id5 response is older than the threshold
 */
class AgmaSdk private constructor() : AgmaSdkEventReceiving, AgmaSdkLifecycleObserving {

    // INSTANCE PROPS

    private val TAG = "agma-sdk"

    // NOTE: When the context ref is set, we ensure that setup is done
    private var contextRef: WeakReference<Context>? = null
        set(value) {
            // The field is stored first so the ID5 update and setup below see the new reference.
            field = value

            // Each assignment launches an ID5 client update with the new reference on the IO
            // scope, so it may finish after the setter has returned.
            coroutineManager.launchIO {
                updateId5Client(value, this@AgmaSdk)
            }

            // Runs on every assignment; the isSetup flag limits real work to the first assignment
            // after creation or after onDestroy.
            doSetupIfRequired()
        }

    /**
     * Every background job in this class is launched through this manager; onDestroy calls cleanup
     * on it.
     */
    internal val coroutineManager = CoroutineManager()

    /**
     * Stays null until the secondary constructor or setConfig sets it; most entry points log and
     * return while it is null.
     */
    private var config: Config? = null

    /**
     * Read and written only inside synchronized(this), in doSetupIfRequired and onDestroy.
     */
    private var isSetup: Boolean = false

    private var id5Config: Id5Config? = null
    /**
     * When it holds null, conditionallyTriggerId5Fetch passes every gate but sends no fetch.
     */
    internal val id5Client = MutexProperty<Id5Client?>(null)
    /**
     * Held weakly, so the caller must keep its own strong reference; once collected, received
     * responses are not reported.
     */
    private var id5ResponseListener: WeakReference<Id5ResponseListener>? = null
    /**
     * Counts consecutive failed fetches; reset to 0 on a successful response or when the cap is
     * reached.
     */
    private var id5RetryCount = 0
    /**
     * In-memory copy restored from SharedPreferences at setup and replaced on each successful
     * fetch; used for enrichment and passed back into the next fetch.
     */
    private var lastId5Response: Id5Response? = null

    private var batchIdTimer: Timer? = null
    private var dispatchTimer: Timer? = null

    /**
     * Becomes true when a flush passes its compareAndSet; flushQueue resets it on its early
     * returns.
     */
    internal val dispatchQueueIsFlushing = MutexProperty(false)
    /**
     * Starts as a random UUID and is stamped into every event built in doSchedule.
     */
    internal val batchId = MutexProperty(UUID.randomUUID().toString())
    /**
     * Events awaiting dispatch; after each add its whole contents are written to SharedPreferences
     * by persistQueue.
     */
    internal val requestQueue = AnalyticsEventQueue()
    /**
     * doSchedule joins this job before adding an event.
     */
    private var restoreQueueJob: Job? = null
    /**
     * Replaced with a new HttpRequest on each flush that gets past the threshold check.
     */
    private var httpRequest: HttpRequest? = null

    // INITIALIZATION

    constructor(context: Context, config: Config) : this() {
        // Assigning contextRef runs its setter, so setup starts here, before config is assigned on
        // the next line.
        this.contextRef = WeakReference(context)
        this.config = config
    }

    // COMPANION

    companion object {

        /**
         * One private preferences file holds the queue, the device id and the ID5 payload and
         * date.
         */
        private const val SHARED_PREFS_NAME = "agma-sdk-prefs"
        private const val SHARED_PREFS_REQUEST_QUEUE_KEY = "analytics_event_request_queue"
        private const val SHARED_PREFS_AGMA_DEVICE_ID_KEY = "agma_device_id"
        private const val SHARED_PREFS_ID5_LAST_RESPONSE_PAYLOAD = "id5_last_response_payload"
        /**
         * Stored as epoch milliseconds apart from the payload; it is also written when retries run
         * out, without a new payload.
         */
        private const val SHARED_PREFS_ID5_LAST_RESPONSE_DATE = "id5_last_response_date"

        /**
         * Example: three failed fetches raise the count to 3; the next trigger writes the current
         * time as the response date and resets the count, so a held response is then treated as
         * fresh for the threshold window.
         */
        private const val ID5_MAX_RETRY_COUNT = 3
        /**
         * Example: a response date of 09:00 plus 8 hours gives 17:00; fetches are skipped until
         * the current time is after 17:00.
         */
        private const val ID5_REFRESH_THRESHOLD_HOURS = 8

        /**
         * Every call replaces the weak context on the shared instance, running the setter, then
         * returns that same instance; its config stays null until setConfig is called.
         */
        @JvmStatic
        fun getInstance(context: Context): AgmaSdk {
            // Update the context ref
            AgmaSdk.getSharedInstance().contextRef = WeakReference(context)

            // Return the shared instance
            return AgmaSdk.getSharedInstance()
        }

        /**
         * The property getter would otherwise get the JVM name getSharedInstance and clash with
         * the function below.
         */
        @get:JvmName("sharedInstanceByLazy")
        private val sharedInstance: AgmaSdk by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AgmaSdk() }

        private fun getSharedInstance(): AgmaSdk {
            return AgmaSdk.sharedInstance
        }

    }

    // PUBLIC FUNCTIONS

    private fun doSetupIfRequired() {
        // Locking on the instance makes concurrent setter calls from different threads run setup
        // only once.
        synchronized(this) {
            if (!isSetup) {
                // Both restores are launched as background jobs, so setup returns before they
                // finish; only the queue restore is kept as a job that later work can wait on.
                restoreStoredRequestQueue()
                restoreLastId5Response()
                startTimers()
                // Set after the jobs are launched, not after they complete.
                isSetup = true
            }
        }
    }

    /**
     * Replaces the whole config; later events, flushes and ID5 gates read the new values.
     */
    fun setConfig(config: Config) {
        this.config = config
    }

    /**
     * hem and phone are only checked with isPotentiallySha256; a failing value logs a warning but
     * the config is still stored and used.
     */
    fun setId5Config(config: Id5Config) {
        config.hem?.let { hem ->
            if (!hem.isPotentiallySha256()) {
                val msg = "WARNING: Invalid ID5 configuration: hem is potentially not a SHA256 hash"
                // Nothing is logged when config is null or logging is off.
                if (this.config?.loggingEnabled == true) {
                    Log.e(TAG, msg)
                }
            }
        }

        config.phone?.let { phone ->
            if (!phone.isPotentiallySha256()) {
                val msg = "WARNING: Invalid ID5 configuration: phone is potentially not a SHA256 hash"
                if (this.config?.loggingEnabled == true) {
                    Log.e(TAG, msg)
                }
            }
        }

        // Stored before the trigger so the launched fetch coroutine reads this config.
        this.id5Config = config

        // Due to updated ID5 config, trigger fetching of an ID5 value if applicable
        conditionallyTriggerId5Fetch()
    }

    /**
     * Does nothing until an Id5Config has been set; otherwise it changes the held object in place.
     */
    fun setId5PartnerSpecificUserId(userId: String?) {
        this.id5Config?.let {
            it.partnerSpecificUserId = userId

            this.id5Config = it
        }
    }

    /**
     * Only a weak reference is kept; see id5ResponseListener.
     */
    fun setId5ResponseListener(listener: Id5ResponseListener) {
        this.id5ResponseListener = WeakReference(listener)
    }

    /**
     * Does nothing while config is null; triggerEvent and the ID5 consent gates read this value
     * when they run.
     */
    fun setConsentString(consentString: String) {
        config?.let {
            it.consentString = consentString

            this.config = it
        }
    }

    /**
     * Used as the fallback when scheduleEvent receives a null app; no-op while config is null.
     */
    fun setApp(app: App?) {
        this.config?.let {
            it.app = app

            this.config = it
        }
    }

    /**
     * Used as the fallback when scheduleEvent receives a null user; no-op while config is null.
     */
    fun setUser(user: User?) {
        this.config?.let {
            it.user = user

            this.config = it
        }
    }

    // PRIVATE FUNCTIONS

    private fun startTimers() {
        // NOTE: BatchIdTick runs every second, DispatchTick every 10 seconds
        batchIdTimer = Timer("batch_id_timer").apply {
            // The task runs on the timer's own thread and only launches the op on the IO scope, so
            // a slow tick never delays the next one; first run after 1 second, then every second.
            schedule(object : TimerTask() {
                override fun run() {
                    this@AgmaSdk.coroutineManager.launchIOSafe(
                        BatchIdTickOp(this@AgmaSdk),
                    )
                }
            }, 1000L, 1000L)
        }

        // First run after 10 seconds, then every 10 seconds, on its own thread.
        dispatchTimer = Timer("dispatch_timer").apply {
            schedule(object : TimerTask() {
                override fun run() {
                    this@AgmaSdk.coroutineManager.launchIOSafe(
                        DispatchTickOp(this@AgmaSdk),
                    )
                }
            }, 10000L, 10000L)
        }
    }

    /**
     * Returns null before any context is set or after the referenced context has been collected;
     * callers then skip their reads and writes.
     */
    private fun getSharedPreferences(): SharedPreferences? {
        if (this.contextRef != null) {
            val context = this.contextRef!!.get()

            if (context != null) {
                return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            }
        }

        return null
    }

    /**
     * Returns null while config or context is missing, which leaves the event's device id null.
     */
    private fun getAgmaDeviceId(): String? {
        if (this.config == null || this.contextRef?.get() == null) {
            Log.e(TAG, "SDK is not configured")
            return null
        }

        // Created once and reused; every later call returns the stored value.
        val existingDeviceId = this.getSharedPreferences()?.getString(SHARED_PREFS_AGMA_DEVICE_ID_KEY, null)

        if (existingDeviceId != null) {
            return existingDeviceId
        }

        val deviceId = UUID.randomUUID().toString()

        // apply writes asynchronously; the new id is returned at once either way.
        this.getSharedPreferences()?.edit()?.putString(SHARED_PREFS_AGMA_DEVICE_ID_KEY, deviceId)?.apply()

        return deviceId
    }

    @Suppress("SimpleDateFormat")
    private fun getCurrentIsoDateString(): String {
        val currentDate = Date()
        return DateUtils.isoStringFromDate(currentDate)
    }

    /**
     * Replaces the queue contents with the stored events that pass filteredEventsByCreationDate.
     */
    private fun restoreStoredRequestQueue() {
        restoreQueueJob = coroutineManager.launchIOSafe {
            // Without preferences or a stored entry the job ends at once, so a join on it in
            // doSchedule returns immediately.
            val sharedPrefs = getSharedPreferences() ?: return@launchIOSafe

            val storedEventJson = sharedPrefs.getString(
                SHARED_PREFS_REQUEST_QUEUE_KEY,
                null
            ) ?: return@launchIOSafe

            try {
                val type = object : TypeToken<List<AnalyticsEvent>>() {}.type

                val storeEvents = Gson().fromJson<List<AnalyticsEvent>>(
                    storedEventJson,
                    type
                )

                this@AgmaSdk.requestQueue.setContents(
                    storeEvents.filteredEventsByCreationDate()
                )
            } catch (exception: JsonSyntaxException) {
                // The unreadable entry is removed so the next setup does not hit it again; the
                // in-memory queue is left as it was.
                sharedPrefs.edit().remove(SHARED_PREFS_REQUEST_QUEUE_KEY).apply()

                if (this@AgmaSdk.config?.loggingEnabled == true) {
                    Log.e(TAG, "Caught JsonSyntaxException when trying to restore stored events")
                }
            }
        }
    }

    /**
     * Only the payload is restored; its date stays in SharedPreferences and is read on each
     * threshold check.
     */
    private fun restoreLastId5Response() {
        coroutineManager.launchIOSafe {
            val sharedPrefs = getSharedPreferences() ?: return@launchIOSafe

            val storedLastId5ResponseJson = sharedPrefs.getString(
                SHARED_PREFS_ID5_LAST_RESPONSE_PAYLOAD, null
            ) ?: return@launchIOSafe

            val type = object : TypeToken<Id5Response>() {}.type

            this@AgmaSdk.lastId5Response = Gson().fromJson(storedLastId5ResponseJson, type)
        }
    }

    // AgmaSdkEventReceiving

    override fun didReceivePrebidRequest(request: JSONObject?) {
        // Logged whether or not logging is enabled.
        if (this.config == null) {
            Log.e(TAG, "SDK is not configured")
            return
        }

        try {
            if (request != null) {
                // The op receives the config reference held at this moment; the request is handled
                // on the IO scope.
                coroutineManager.launchIOSafe(
                    PrebidRequestHandlingOp(request, this, config!!)
                )
            } else {
                if (this.config?.loggingEnabled == true) {
                    Log.e(TAG, "Request object is null")
                }
            }
        } catch (exception: Exception) {
            if (this.config!!.loggingEnabled) {
                Log.e(TAG, "Could not decode Prebid Request", exception)
            }
        }
    }

    /**
     * The consent string is read from config when the coroutine runs; each trigger gets a fresh
     * random transaction id, and the null device makes scheduleEvent build one from DeviceUtils.
     */
    override fun triggerEvent(app: App?, user: User?) {
        coroutineManager.launchIOSafe {
            val consentString = this@AgmaSdk.config?.consentString
            val internalTriggerId = UUID.randomUUID().toString()

            this@AgmaSdk.scheduleEvent(
                consentString,
                internalTriggerId,
                app,
                user,
                null
            )
        }
    }

    // Adds a new request to the queue and flushes the queue if required.
    internal suspend fun scheduleEvent(
        consentString: String?,
        transactionId: String,
        app: App?,
        user: User?,
        device: Device?
    ) {
        // Returns without logging when no live context is held; this check comes before the config
        // check.
        val context = this.contextRef?.get() ?: return

        if (this.config == null) {
            Log.e(TAG, "SDK is not configured")
            return
        }

        // Ensure that id5response is fresh enough
        conditionallyTriggerId5Fetch()

        try {
            val enforceAgmaVendor = this.config!!.enforceAgmaVendor
            // A null consent string counts as no Agma consent.
            val hasAgmaConsent = consentString?.isAllowedAgmaConsentString() ?: false

            val safeDevice = device ?: DeviceUtils(context).asOrtb2Device()

            // A null app or user falls back to the value in config.
            this.doSchedule(
                transactionId,
                this.config!!.code,
                enforceAgmaVendor,
                hasAgmaConsent,
                consentString,
                app ?: this.config!!.app,
                safeDevice,
                user ?: this.config!!.user
            )

            // A flush is attempted after every scheduled event; the threshold in flushQueue
            // decides whether anything is sent.
            this.flushQueue()
        }
        catch(error: Exception) {
            // The error is logged only when logging is enabled; nothing is rethrown.
            if (this.config!!.loggingEnabled) {
                Log.e(TAG, "Caught exception:", error)
            }
        }
    }

    /**
     * False while config or its consent string is null.
     */
    private fun hasId5Consent(): Boolean {
        this.config?.consentString?.let { consentString ->
            return consentString.hasRequiredConsentsForId5()
        }

        return false
    }

    /**
     * Returns a copy carrying the held response only when one is held and the consent string
     * allows ID5; otherwise the event is returned unchanged.
     */
    private fun AnalyticsEvent.conditionallyEnrichedUsingLastId5Response(): AnalyticsEvent {
        this@AgmaSdk.lastId5Response?.let { lastId5Response ->
            if (this@AgmaSdk.hasId5Consent()) {
                return this.copyWithId5Response(lastId5Response)
            }
        }

        return this
    }

    private suspend fun doSchedule(
        transactionId: String,
        publisherCode: String,
        enforceAgmaVendor: Boolean,
        hasAgmaConsent: Boolean,
        consentString: String?,
        app: App?,
        device: Device?,
        user: User?
    ) {
        // With enforceAgmaVendor true (the default) an event without Agma consent is dropped.
        // Example: enforceAgmaVendor false and no consent gives an event with null device id,
        // device and user.
        if (enforceAgmaVendor && !hasAgmaConsent) {
            return
        }

        // The stored queue is restored first, so it neither replaces this event nor is
        // overwritten by its persist.
        restoreQueueJob?.join()

        if (hasAgmaConsent) {
            // The device id is read or created only on the consent path.
            val agmaDeviceId = this.getAgmaDeviceId()
            val currentBatchId = this@AgmaSdk.batchId.get()
            val payload = AnalyticsEvent(
                consentString,
                transactionId,
                agmaDeviceId,
                publisherCode,
                currentBatchId,
                app,
                device,
                user,
                getCurrentIsoDateString()
            )
            this@AgmaSdk.requestQueue.add(
                payload.conditionallyEnrichedUsingLastId5Response()
            )
        }
        else {
            // NOTE: Partially anonymize event by not providing device and user objects

            val currentBatchId = this@AgmaSdk.batchId.get()
            // Same fields as above except device id, device and user, which are null.
            val payload = AnalyticsEvent(
                consentString,
                transactionId,
                null,
                publisherCode,
                currentBatchId,
                app,
                null,
                null,
                getCurrentIsoDateString()
            )
            this@AgmaSdk.requestQueue.add(
                payload.conditionallyEnrichedUsingLastId5Response()
            )
        }

        // Launched as its own job, so it writes whatever the queue holds when it runs.
        this@AgmaSdk.persistQueue()
    }

    // Executed after an event has been scheduled and from onPause()

    internal fun flushQueue(ignoreFlushThreshold: Boolean = false) {
        // onPause passes true to send any non-empty queue regardless of the threshold.
        coroutineManager.launchIOSafe {
            if (this@AgmaSdk.config == null) {
                Log.e(TAG, "SDK is not configured")
                return@launchIOSafe
            }

            val localRequestQueue = this@AgmaSdk.requestQueue

            // Checked and set in one step, so of two flush coroutines only one passes. Set before
            // the threshold check, so it must be reset on every early return below, as done when
            // under the threshold.
            if (!this@AgmaSdk.dispatchQueueIsFlushing.compareAndSet(false, true)) {
                return@launchIOSafe
            }

            // An empty queue releases the flag and sends nothing.
            if (localRequestQueue.isEmpty()) {
                this@AgmaSdk.dispatchQueueIsFlushing.set(false)
                return@launchIOSafe
            }

            // Example: with the default threshold of 15, a queue of 14 events logs its size,
            // releases the flag and sends nothing; the 15th event allows the post.
            if (!ignoreFlushThreshold
                && localRequestQueue.size() < this@AgmaSdk.config!!.flushThreshold) {
                if (this@AgmaSdk.config!!.loggingEnabled) {
                    Log.d(TAG, String.format(
                        "RequestQueue contents (%d) below flushThreshold (%d)",
                        localRequestQueue.size(),
                        this@AgmaSdk.config!!.flushThreshold,
                    ))
                }

                this@AgmaSdk.dispatchQueueIsFlushing.set(false)

                return@launchIOSafe
            }

            // Returns the events kept under the config's consent rules and how many were removed;
            // only the kept events are serialized below.
            val (enforcedEvents, removedCount) = localRequestQueue.filteredEventyByAgmaConsent(this@AgmaSdk.config!!)

            if (this@AgmaSdk.config!!.loggingEnabled && removedCount > 0) {
                Log.d(TAG, String.format(
                    "Removed %d AnalyticsEvents because of missing Agma Consent",
                    removedCount,
                ))
            }

            val requestQueueJsonString = Gson().toJson(enforcedEvents)

            // Post the request queue to the server
            this@AgmaSdk.httpRequest = HttpRequest(
                this@AgmaSdk.config!!.serverUrl.toString(),
                this@AgmaSdk.coroutineManager,
                this@AgmaSdk.contextRef?.get()?.let { DeviceUtils(it).getPrivacySandboxedUserAgent() }
            )

            // The callback does no queue work itself; it hands success or failure to
            // FlushRequestSucceededOp or FlushRequestFailedOp on the IO scope.
            this@AgmaSdk.httpRequest?.post(requestQueueJsonString, true) { completionResult ->
                if (completionResult.succeeded) {
                    if (this@AgmaSdk.config!!.loggingEnabled) {
                        Log.d(TAG, "Request completed successfully")
                    }

                    this@AgmaSdk.coroutineManager.launchIOSafe(
                        FlushRequestSucceededOp(this@AgmaSdk),
                    )
                }
                else {
                    if (this@AgmaSdk.config!!.loggingEnabled) {
                        val errorDesc = completionResult.error?.toString()

                        Log.e(TAG, "Request completed with error: $errorDesc")
                    }

                    this@AgmaSdk.coroutineManager.launchIOSafe(
                        FlushRequestFailedOp(this@AgmaSdk),
                    )
                }
            }
        }
    }

    /**
     * Overwrites the stored entry with the full current queue; restoreStoredRequestQueue reads the
     * same key at the next setup.
     */
    internal fun persistQueue() {
        coroutineManager.launchIOSafe {
            val newEventJson = Gson().toJson(this@AgmaSdk.requestQueue.getContents())

            if (newEventJson != null) {
                this@AgmaSdk.getSharedPreferences()?.edit()
                    ?.putString(SHARED_PREFS_REQUEST_QUEUE_KEY, newEventJson)
                    ?.apply()
            }
        }
    }

    // AgmaSdkLifecycleObserving

    override fun onPause() {
        // Passing true sends any non-empty queue even when it is below flushThreshold.
        this@AgmaSdk.flushQueue(true)
    }

    /**
     * After this the next contextRef assignment, such as via getInstance, runs setup again and
     * creates new timers, since cancelled ones cannot be reused.
     */
    override fun onDestroy() {
        synchronized(this) {
            coroutineManager.cleanup()

            batchIdTimer?.cancel()
            dispatchTimer?.cancel()

            isSetup = false
        }
    }

    /**
     * Gates run in order: ID5 config, config, live context, consent string allowing ID5, refresh
     * threshold, retry cap; any failing gate ends the job without a fetch.
     */
    private fun conditionallyTriggerId5Fetch() {

        coroutineManager.launchIOSafe {
            val idFiveConfigNow = this@AgmaSdk.id5Config ?: return@launchIOSafe
            val configNow = this@AgmaSdk.config ?: return@launchIOSafe
            // Only the presence of a live context is checked; the value is not used.
            this@AgmaSdk.contextRef?.get() ?: return@launchIOSafe
            val consentStringNow = configNow.consentString ?: return@launchIOSafe

            if (!consentStringNow.hasRequiredConsentsForId5()) {
                if (configNow.loggingEnabled) {
                    Log.d(TAG, "Skipping ID5 fetch because consent string does not allow ID5 usage")
                }

                return@launchIOSafe
            }

            // The threshold is checked only when a response is held; with none, each trigger goes
            // on to the retry check.
            this@AgmaSdk.lastId5Response?.let {
                if (!this@AgmaSdk.isId5ResponseOlderThanThreshold(it)) {
                    if (configNow.loggingEnabled) {
                        Log.d(TAG, "Skipping ID5 fetch because last response is not older than threshold of ${ID5_REFRESH_THRESHOLD_HOURS} hours")
                    }

                    return@launchIOSafe
                }
            }

            // When the cap is reached, no fetch is sent; the current time is stored as the
            // response date and the count resets.
            if (this@AgmaSdk.id5RetryCount >= ID5_MAX_RETRY_COUNT) {
                this@AgmaSdk.setLastId5ResponseDate(Date())
                this@AgmaSdk.id5RetryCount = 0
                return@launchIOSafe
            }

            val idFiveClientNow = this@AgmaSdk.id5Client.get()

            // gdprApplies is always sent as true, together with the previous response and the
            // current consent string.
            idFiveClientNow?.fetchUsing(
                idFiveConfigNow,
                this@AgmaSdk.lastId5Response,
                gdprApplies = true,
                configNow.consentString
            ) { response, error ->
                if (error != null) {
                    // A callback with neither error nor response leaves the count unchanged.
                    this@AgmaSdk.id5RetryCount++
                } else if (response != null) {
                    this@AgmaSdk.id5RetryCount = 0
                    // A new response is kept in memory, persisted, then reported to the listener,
                    // in that order.
                    this@AgmaSdk.lastId5Response = response
                    this@AgmaSdk.persistId5Response(response)
                    this@AgmaSdk.id5ResponseListener?.get()
                        ?.onId5ResponseReceived(response)
                }
            }
        }
    }

    /**
     * The date is written only after the payload has been serialized and queued for writing; a
     * failure anywhere is caught and only logged.
     */
    private fun persistId5Response(response: Id5Response) {
        try {
            val newEventJson = Gson().toJson(response)

            this@AgmaSdk.getSharedPreferences()?.edit()
                ?.putString(SHARED_PREFS_ID5_LAST_RESPONSE_PAYLOAD, newEventJson)
                ?.apply()

            this@AgmaSdk.setLastId5ResponseDate(Date())

            if (this@AgmaSdk.config?.loggingEnabled == true) {
                Log.d(TAG, "Id5Response persisted")
            }
        }
        catch (exception: Exception) {
            if (this@AgmaSdk.config?.loggingEnabled == true) {
                Log.e(TAG, "Could not encode Id5Response")
            }
        }
    }

    private fun setLastId5ResponseDate(value: Date) {
        this@AgmaSdk.getSharedPreferences()?.edit()
            ?.putLong(SHARED_PREFS_ID5_LAST_RESPONSE_DATE, value.time)
            ?.apply()
    }

    /**
     * A missing date or missing preferences gives 0, the epoch, so a held response then always
     * counts as older than the threshold.
     */
    private fun getLastId5ResponseDate(): Date {
        val timestamp = this@AgmaSdk.getSharedPreferences()
            ?.getLong(SHARED_PREFS_ID5_LAST_RESPONSE_DATE, 0)
            ?: 0

        return Date(timestamp)
    }

    /**
     * Age is taken from the stored date, not from the response object. Example: stored 09:00 gives
     * a limit of 17:00; at 17:01 this is true, and at exactly 17:00 it is false because the
     * comparison is strict.
     */
    private fun isId5ResponseOlderThanThreshold(response: Id5Response): Boolean {
        val nowDate = Date()
        val calendar = Calendar.getInstance().apply {
            time = getLastId5ResponseDate()

            add(Calendar.HOUR, ID5_REFRESH_THRESHOLD_HOURS)
        }

        return nowDate > calendar.time
    }

    @Deprecated(
        message = "Use the onPause() function",
        replaceWith = ReplaceWith("onPause")
    )
    /**
     * Delegates to onPause, so it also flushes regardless of the threshold.
     */
    override fun onTerminate() {
        this.onPause()
    }

    /**
     * Reads the batch id through the same suspending getter doSchedule uses.
     */
    internal suspend fun _getCurrentBatchId(): String {
        return this.batchId.get()
    }

    // DATA CLASSES

    data class Config(
        val code: String,
        val serverUrl: URI = URI("https://pbm.agma-analytics.de/v1/prebid-mobile"),
        var consentString: String? = null,
        var app: App? = null,
        var user: User? = null,
        val flushThreshold: Int = 15,
        // Set enforceAgmaVendor to true to drop AnalyticsEvents whose consent string does not allow the Agma vendor
        val enforceAgmaVendor: Boolean = true,
        // Set loggingEnabled to true if we want to receive additional debugging messages in the logs when running the app
        val loggingEnabled: Boolean = false
    ) {
        /**
         * null cannot go to the non-null serverUrl, so this resolves to the two-argument
         * constructor below with no consent string.
         */
        constructor(code: String) : this(code, null)

        /**
         * Named arguments leave serverUrl, user, flushThreshold, enforceAgmaVendor and
         * loggingEnabled at their defaults.
         */
        constructor(code: String, consentString: String?) : this(code, consentString = consentString, app = null)
    }

    data class Id5Config(
        val appConfig: AppConfig,
        /* ID5, partner and domain need to be provided from ID5 */
        val partner: Int,
        val domain: String?,
        /* Optional SHA256 parameters */
        val hem: String? = null,  // SHA256HEM Email value for identity gain
        val phone: String? = null,  // SHA256 d-e164 format
        /* Optional parameters */
        var partnerSpecificUserId: String? = null
    ) {
        /**
         * Configuration object for an application.
         *
         * @param appId The application identifier.
         * @param appVersion The application version.
         * @param appName The human-readable application name.
         */
        data class AppConfig(
            val appId: String,
            val appVersion: String,
            val appName: String
        )

        /**
         * Reads the shared instance's config, not this Id5Config, and gives false while that
         * config is unset.
         */
        internal fun isLoggingEnabled() = getSharedInstance().config?.loggingEnabled ?: false
    }
}
