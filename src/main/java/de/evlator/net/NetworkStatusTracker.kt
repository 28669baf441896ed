package de.evlator.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.IntDef
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import de.evlator.net.internal.NetworkManager
import de.evlator.net.internal.NetworkManager21
import de.evlator.net.internal.NetworkManager23
import de.evlator.net.internal.NetworkManager24
import de.evlator.net.internal.NetworkManager26

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Lightweight class with minimum functionality to quick and dirty determine if the device is
 * connected to the internet.
 */
object NetworkStatusTracker {

    @IntDef(CONNECTED, NOT_CONNECTED, UNKNOWN)
    @Retention(AnnotationRetention.SOURCE)
    annotation class ConnectionStatus

    const val CONNECTED = 1
    const val NOT_CONNECTED = 2
    const val UNKNOWN = 3

    interface OnNetworkConnectionStatusChangeListener {

        fun onNetworkConnectionStatusChanged(@ConnectionStatus connectionStatus: Int)
    }


    /**
     * System service to poll connection status and register callbacks/recievers for network change.
     */
    internal lateinit var connectivityManager: ConnectivityManager
        private set

    /**
     * `true` if the instance is initialized.
     *
     * @see initialize
     */
    private var mInitialized = false

    /**
     * The logging tag. Optional. Default: "HCv3.NT"
     */
    var logTag: String = "HCv3.NT"

    /**
     * The log level. Has no effect on log levels set via`Log.isLoggable(TAG, logLevel)`.
     * Default: Log.WARN (5)
     */
    var logLevel: Int = Log.WARN

    /**
     * The manager class for different implementations of speaking with the ConnectivityService.
     */
    private val mNetworkManager: NetworkManager =
        when {
            // The manager implementation is chosen once, from the running API level, when the
            // object is first used.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> NetworkManager26()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> NetworkManager24()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> NetworkManager23()
            else -> NetworkManager21()
        }

    private val mHandler: Handler
        get() = mNetworkManager.mHandler


    /**
     * The listeners.
     */
    private val mOnNetworkChangeListeners =
        CopyOnWriteArrayList<OnNetworkConnectionStatusChangeListener>()

    /**
     * The last status received. Initialized with `UNKNOWN`.
     */
    @ConnectionStatus
    private var mLastConnectionStatus = UNKNOWN

    /**
     * The last network object.
     */
    private var mLastNetwork: Network? = null

    /**
     * Application state
     */
    internal var isInBackground = true
        /**
         * The reachability check reruns only on a real foreground or background change, under the
         * object lock.
         */
        private set(inBackground) {
            synchronized(this) {
                if (field != inBackground) {
                    field = inBackground
                    updateNetworkReachability()
                }
            }
        }


    /**
     * initialize the class
     */
    @JvmStatic
    fun initialize(context: Context) {
        // Guarded by the object lock so concurrent callers create the connectivity manager and the
        // lifecycle observer only once.
        synchronized(this) {
            if (!mInitialized) {
                connectivityManager =
                    context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                mInitialized = true

                // Only from API level N is the foreground state tracked through the process
                // lifecycle; older levels treat the process as always in the foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val observer = object : DefaultLifecycleObserver {
                        override fun onStart(owner: LifecycleOwner) {
                            logV { "[Lifecycle] onProcessForeground()" }
                            isInBackground = false
                        }

                        override fun onStop(owner: LifecycleOwner) {
                            logV { "[Lifecycle] onProcessBackground()" }
                            isInBackground = true
                        }
                    }

                    // ProcessLifecycleOwner observers must be added on the main thread, so calls
                    // from other threads are posted to the manager's handler.
                    if (Looper.getMainLooper().thread === Thread.currentThread()) {
                        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
                    } else {
                        mHandler.post {
                            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
                        }
                    }
                } else {
                    isInBackground = false
                }
            }
        }
    }

    /**
     * Register a network change listener.
     * The internal manager is registered when the first listener is added.
     *
     * @param context           The context
     * @param listener          The listener.
     * @param notifyImmediately `true` if the callback should get a change notification immediately.
     */
    @JvmStatic
    @JvmOverloads
    fun registerOnNetworkChangeListener(
        context: Context,
        listener: OnNetworkConnectionStatusChangeListener,
        notifyImmediately: Boolean = true
    ) {
        var addedListener = false
        synchronized(this) {
            initialize(context)
            if (mOnNetworkChangeListeners.add(listener)) {
                addedListener = true
                // When the first listener arrives, a pending unregister message (what 0) is
                // cancelled so the manager stays registered.
                if (mOnNetworkChangeListeners.size == 1) {
                    mHandler.removeMessages(0)
                    if (!mNetworkManager.registered) {
                        val lastStatus = mLastConnectionStatus
                        mNetworkManager.registerNetworkCallbacks(context)
                        mNetworkManager.registered = true
                        updateNetworkReachability()
                        // If the status changed during registration, updateNetworkReachability has
                        // already notified every listener, including this one, so the immediate
                        // callback is skipped to avoid a duplicate.
                        if (mLastConnectionStatus != lastStatus) {
                            addedListener = false
                        }
                    }
                }
            }
        }

        // The callback runs outside the lock so a listener cannot block other threads or re-enter
        // while it is held; UNKNOWN is never sent as the first status.
        if (addedListener && notifyImmediately) {
            val lastStatus = mLastConnectionStatus
            when (lastStatus) {
                CONNECTED, NOT_CONNECTED ->
                    listener.onNetworkConnectionStatusChanged(lastStatus)
                else -> {}
            }
        }
    }

    /**
     * Unregister a previously registered network change listener.
     * The internal manager will be unregistered after the last listener was removed.
     *
     * @param listener          The listener.
     * @param notifyImmediately `true` if the callback should get a change notification immediately.
     */
    @JvmStatic
    @JvmOverloads
    fun unregisterOnNetworkChangeListener(
        listener: OnNetworkConnectionStatusChangeListener,
        notifyImmediately: Boolean = true
    ) {
        synchronized(this) {
            if (mOnNetworkChangeListeners.remove(listener)) {
                // Removing the last listener only queues message 0 on the handler instead of
                // unregistering right away, so a quick re-registration can cancel it.
                if (mOnNetworkChangeListeners.isEmpty() && !mHandler.hasMessages(0)) {
                    mHandler.sendEmptyMessage(0)
                }
                if (notifyImmediately) {
                    val lastStatus = mLastConnectionStatus
                    if (lastStatus == CONNECTED || lastStatus == NOT_CONNECTED) {
                        // The removed listener is told UNKNOWN, since it will receive no further
                        // updates.
                        listener.onNetworkConnectionStatusChanged(UNKNOWN)
                    }
                }
            }
        }
    }

    /**
     * Get the last known or the current connection status.
     * The `context` can be `null`.
     *
     * @param context        The context
     * @param registeredOnly Set to `true` to only report the status known from network callbacks,
     * without polling the network if we are not registered for network change.
     *
     * @return One of `CONNECTED`, `NOT_CONNECTED`, `UNKNOWN`
     */
    @JvmStatic
    @JvmOverloads
    @ConnectionStatus
    fun connectionStatus(context: Context? = null, registeredOnly: Boolean = false): Int {
        var status: Int
        synchronized(this) {
            if (!mInitialized) {
                // class not initialized?
                if (context == null) {
                    return UNKNOWN // status not known
                }
                initialize(context)
            }

            // Once registered, callbacks keep mLastConnectionStatus current, so it is returned
            // without polling.
            status = if (mNetworkManager.registered) {
                // class is/was used with network callbacks. Send last known stats
                mLastConnectionStatus
            } else if (!registeredOnly) {
                // class was used to determine connection status
                mNetworkManager.connectionStatus()
            } else {
                UNKNOWN
            }
        }
        return status
    }

    internal fun updateNetworkReachability() {
        // Without registered callbacks there are no listeners to notify and no cached state to
        // keep.
        if (!mNetworkManager.registered) {
            return
        }

        logV { "[Tracker] updateNetworkReachability()" }

        val connectionStatus = mNetworkManager.connectionStatus()
        // Any status other than CONNECTED clears the remembered network, so the next connection
        // counts as a change.
        if (connectionStatus != CONNECTED) {
            mLastNetwork = null

            val lastStatus = mLastConnectionStatus
            if (lastStatus != connectionStatus) {
                mLastConnectionStatus = connectionStatus

                logD {
                    "[Tracker] connection status changed from " +
                        when (lastStatus) {
                            CONNECTED -> "CONNECTED"
                            NOT_CONNECTED -> "NOT_CONNECTED"
                            UNKNOWN -> "UNKNOWN"
                            else -> "UNEXPECTED($lastStatus)"
                        } + " to " + when (connectionStatus) {
                        NOT_CONNECTED -> "NOT_CONNECTED"
                        UNKNOWN -> "UNKNOWN"
                        else -> "UNEXPECTED($connectionStatus)"
                    }
                }

                for (listener in mOnNetworkChangeListeners) {
                    listener.onNetworkConnectionStatusChanged(connectionStatus)
                }
            }
            return
        }

        val activeNetworkInfo = mNetworkManager.activeNetworkInfo
        if (activeNetworkInfo == null) {
            logE {
                "[Tracker] no active network info received"
            }

            // The status falls back to UNKNOWN without notifying listeners, so they keep the last
            // value they received.
            mLastConnectionStatus = UNKNOWN
            return
        }

        if (activeNetworkInfo.state == NetworkInfo.State.DISCONNECTED &&
            activeNetworkInfo.detailedState == NetworkInfo.DetailedState.BLOCKED
        ) {
            logW {
                "[Tracker] active network is in bad state..."
            }
        }

        val activeNetwork = mNetworkManager.activeNetwork
        var networkChanged = false
        // Switching from one connected network to another is reported to listeners as CONNECTED
        // again, even when the status stays the same.
        if (mLastNetwork != activeNetwork) {
            mLastNetwork = activeNetwork
            networkChanged = true
        }

        val lastStatus = mLastConnectionStatus
        if (lastStatus != CONNECTED) {
            mLastConnectionStatus = CONNECTED
            networkChanged = true

            logD {
                "[Tracker] connection status changed from " +
                    when (lastStatus) {
                        NOT_CONNECTED -> "NOT_CONNECTED"
                        UNKNOWN -> "UNKNOWN"
                        else -> "UNEXPECTED($lastStatus)"
                    } + " to CONNECTED"
            }
        }

        if (networkChanged) {
            for (listener in mOnNetworkChangeListeners) {
                listener.onNetworkConnectionStatusChanged(CONNECTED)
            }
        }
    }

    inline internal fun log(priority: Int, crossinline msg: () -> String) {
        // A message is written when logLevel is at or below its priority, or when Log.isLoggable
        // enables the tag; msg() is evaluated only in that case.
        if (logLevel > priority &&
            !Log.isLoggable(logTag, priority)
        ) {
            return
        }
        Log.println(priority, logTag, msg())
    }

    inline internal fun logV(crossinline msg: () -> String) {
        log(Log.VERBOSE) { msg() }
    }

    inline internal fun logD(crossinline msg: () -> String) {
        log(Log.DEBUG) { msg() }
    }

    inline internal fun logI(crossinline msg: () -> String) {
        log(Log.INFO) { msg() }
    }

    inline internal fun logW(crossinline msg: () -> String) {
        log(Log.WARN) { msg() }
    }

    inline internal fun logE(crossinline msg: () -> String) {
        log(Log.ERROR) { msg() }
    }
}
