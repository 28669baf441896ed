/*
 * Keeps mNetwork on the device's current default network for API 26 and decides from it whether
 * the app counts as connected. The network callback is registered together with mHandler, so its
 * methods run on the main looper, update mNetwork there and ask NetworkStatusTracker to recompute
 * reachability. A receiver for background-data-restriction changes is registered alongside and
 * posts message 7 to the same handler. While registered, activeNetwork and activeNetworkInfo read
 * mNetwork instead of querying ConnectivityManager, and unregistering releases both subscriptions.
 */
package de.evlator.net.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import android.util.Log

import de.evlator.net.NetworkStatusTracker

/**
 * Implementation of [NetworkManager] for API 26 (Android 8.0).
 */
internal class NetworkManager26 : NetworkManager() {
	init {
		// No network message codes are handled here, because network events arrive as direct
		// callback calls; the handler provides their delivery thread and receives message 7.
		mHandler = Handler(Looper.getMainLooper(), HandlerCallback())
	}

	/**
	 * Kept as one instance so unregisterNetworkCallback receives the object that was registered.
	 */
	private val mNetworkCallback = object : ConnectivityManager.NetworkCallback() {

		override fun onAvailable(network: Network) {
			if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE))
				Log.v(NetworkStatusTracker.logTag, "[v26] onAvailable($network)")

			val networkInfo = NetworkStatusTracker.connectivityManager.getNetworkInfo(network)
			// A null NetworkInfo leaves mNetwork unchanged and skips the reachability update, so a
			// network that cannot be described is never adopted.
			if (networkInfo == null) {
				if (NetworkStatusTracker.logLevel <= Log.ERROR || Log.isLoggable(NetworkStatusTracker.logTag, Log.ERROR))
					Log.e(NetworkStatusTracker.logTag, "[v26] getNetworkInfo() failed")

				return
			}

			if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE))
				Log.v(NetworkStatusTracker.logTag, "[v26] $networkInfo")

			// mNetwork is set first because, while registered, activeNetwork reads it during the
			// reachability update.
			mNetwork = network
			NetworkStatusTracker.updateNetworkReachability()
		}

		override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
			if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE))
				Log.v(NetworkStatusTracker.logTag, "[v26] onCapabilitiesChanged($network, $networkCapabilities)")

			NetworkStatusTracker.updateNetworkReachability()
		}

		// Only logged; link changes do not trigger a reachability update.
		override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
			if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE))
				Log.v(NetworkStatusTracker.logTag, "[v26] onLinkPropertiesChanged($network, $linkProperties)")
		}

		override fun onLosing(network: Network, maxMsToLive: Int) {
			if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE))
				Log.v(NetworkStatusTracker.logTag, "[v26] onLosing($network, $maxMsToLive)")

			// ignore
		}

		override fun onLost(network: Network) {
			if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE))
				Log.v(NetworkStatusTracker.logTag, "[v26] onLost($network)")

			// Losing a network other than the tracked one keeps mNetwork; reachability is
			// recomputed in both cases.
			if (mNetwork == network) mNetwork = null

			NetworkStatusTracker.updateNetworkReachability()
		}

		// No state changes here; mNetwork keeps whatever it held.
		override fun onUnavailable() {
			if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE))
				Log.v(NetworkStatusTracker.logTag, "[v26] onUnavailable()")
		}
	}

	private var mContext: Context? = null

	override fun registerNetworkCallbacks(context: Context) {
		if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG))
			Log.d(NetworkStatusTracker.logTag, "[v26] registering network callback")

		// Passing mHandler makes ConnectivityManager invoke the callback methods on the main
		// looper.
		NetworkStatusTracker.connectivityManager.registerDefaultNetworkCallback(mNetworkCallback, mHandler)

		// Seeds mNetwork from the system's default network if registered is still false at this
		// point; otherwise it reads mNetwork back unchanged.
		mNetwork = activeNetwork

		context.registerReceiver(mBroadcastReceiver, IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED))
		mContext = context
	}

	override fun unregisterNetworkCallbacks() {
		if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG))
			Log.d(NetworkStatusTracker.logTag, "[v26] unregistering network callback")

		NetworkStatusTracker.connectivityManager.unregisterNetworkCallback(mNetworkCallback)
		mNetwork = null

		// The null check and early clearing make a second unregister skip unregisterReceiver,
		// which throws for a receiver that is not registered.
		val context = mContext
		if (context != null) {
			mContext = null
			context.unregisterReceiver(mBroadcastReceiver)
		}
	}

	/**
	 * While registered, this gives null whenever no network is tracked, regardless of what the
	 * system reports.
	 */
	override val activeNetworkInfo: NetworkInfo? get() =
		if (registered) {
			val network = mNetwork
			if (network != null) NetworkStatusTracker.connectivityManager.getNetworkInfo(network) else null
		} else {
			NetworkStatusTracker.connectivityManager.activeNetworkInfo
		}

	override val activeNetwork: Network? get() =
		if (registered) mNetwork
		else NetworkStatusTracker.connectivityManager.activeNetwork

	/**
	 * Example: restriction enabled, metered active network, app in background gives NOT_CONNECTED;
	 * foreground or unmetered gives CONNECTED.
	 */
	override fun connectionStatus(): Int {
		// 2: not connected
		if (activeNetwork == null) return NetworkStatusTracker.NOT_CONNECTED

		// Disabled and whitelisted statuses fall through to CONNECTED; isActiveNetworkMetered
		// checks the system's active network, not mNetwork.
		when (NetworkStatusTracker.connectivityManager.restrictBackgroundStatus) {
			ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> {
				if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG))
					Log.d(NetworkStatusTracker.logTag, "[v26] device is restricting metered network activity while application is running on background")
				if (NetworkStatusTracker.connectivityManager.isActiveNetworkMetered) {
					if (NetworkStatusTracker.isInBackground) {
						if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG))
							Log.d(NetworkStatusTracker.logTag, "[v26] device is in background, returning NOT_CONNECTED")

						return NetworkStatusTracker.NOT_CONNECTED
					}
				}
			}

			ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> {
				// device is not restricting metered network activity while application is running on background
			}

			ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> {
				// device is not restricting metered network activity while application is running on background, but application is whitelisted
			}
		}

		// 1: connected
		return NetworkStatusTracker.CONNECTED
	}


	/**
	 * Forwards each restrict-background broadcast as message 7 to mHandler on the main looper.
	 */
	private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			when (intent.getAction()) {
				// 7: restrict background status changed
				ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED -> mHandler.sendEmptyMessage(7)
			}
		}
	}
}
