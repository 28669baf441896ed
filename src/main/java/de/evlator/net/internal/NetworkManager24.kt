/*
 * Keeps mNetwork pointing at the device's current default network on API 24 and decides from it
 * whether the app counts as connected. Registering subscribes one callback object to
 * default-network changes and a receiver to background-data-restriction changes. Network events
 * are handled as numbered messages by a handler on the main looper, which updates mNetwork and
 * asks NetworkStatusTracker to recompute reachability. While registered, activeNetwork and
 * activeNetworkInfo answer from mNetwork instead of querying ConnectivityManager, and
 * connectionStatus builds on that answer. Register and unregister are meant to be paired, and the
 * receiver is released through the context saved at registration.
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
import android.os.Message
import android.util.Log

import de.evlator.net.NetworkStatusTracker

/**
 * Implementation of [NetworkManager] for API 24 (Android 7.0).
 */
internal class NetworkManager24 : NetworkManager() {

	init {
		// The handler is bound to the main looper, so every branch below, including each write to
		// mNetwork, runs on the main thread; messages the base HandlerCallback consumes never
		// reach this switch.
		mHandler = Handler(
			Looper.getMainLooper(),
			object : HandlerCallback() {
				override fun handleMessage(msg: Message): Boolean {
					if (super.handleMessage(msg)) return true

					// Codes 1 to 6 carry a Network or a Pair in obj; any other code, such as the 7
					// posted by mBroadcastReceiver, reaches the final return false unless super
					// already handled it.
					when (msg.what) {
						// onAvailable
						1 -> {
							val network = msg.obj as Network

							if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE))
								Log.v(NetworkStatusTracker.logTag, "[v24] onAvailable($network)")

							val networkInfo = NetworkStatusTracker.connectivityManager.getNetworkInfo(network)
							// A null NetworkInfo leaves mNetwork on its previous value and skips
							// the reachability update, so a network that cannot be described is
							// never adopted.
							if (networkInfo == null) {
								if (NetworkStatusTracker.logLevel <= Log.ERROR || Log.isLoggable(NetworkStatusTracker.logTag, Log.ERROR))
									Log.e(NetworkStatusTracker.logTag, "[v24] getNetworkInfo() failed")

								return true
							}

							if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE))
								Log.v(NetworkStatusTracker.logTag, "[v24] $networkInfo")

							// mNetwork must be set before updateNetworkReachability, because while
							// registered activeNetwork reads this field.
							mNetwork = network
							NetworkStatusTracker.updateNetworkReachability()
							return true
						}

						// onCapabilitiesChanged
						2 -> {
							// Generic element types are erased, so this cast checks only that obj
							// is a Pair.
							val (network, networkCapabilities) = @Suppress("UNCHECKED_CAST") (msg.obj as Pair<Network, NetworkCapabilities>)

							if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE))
								Log.v(NetworkStatusTracker.logTag, "[v24] onCapabilitiesChanged($network, $networkCapabilities)")

							NetworkStatusTracker.updateNetworkReachability()
							return true
						}

						// onLinkPropertiesChanged
						3 -> {
							val (network, linkProperties) = @Suppress("UNCHECKED_CAST") (msg.obj as Pair<Network, LinkProperties>)

							if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE))
								Log.v(NetworkStatusTracker.logTag, "[v24] onLinkPropertiesChanged($network, $linkProperties)")

							// Link property changes are only logged; reachability is not
							// recomputed.
							return true
						}

						// onLosing
						4 -> {
							val network = msg.obj as Network

							if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE))
								Log.v(NetworkStatusTracker.logTag, "[v24] onLosing($network, ${msg.arg1})")

							// ignore
							return true
						}

						// onLost
						5 -> {
							val network = msg.obj as Network

							if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE))
								Log.v(NetworkStatusTracker.logTag, "[v24] onLost($network)")

							// Only the tracked network is cleared, so losing some other network
							// leaves mNetwork in place; reachability is recomputed either way.
							if (mNetwork == network) mNetwork = null

							NetworkStatusTracker.updateNetworkReachability()
							return true
						}

						// onUnavailable
						6 -> {
							if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE))
								Log.v(NetworkStatusTracker.logTag, "[v24] onUnavailable()")

							return true
						}
					}

					return false
				}
			}
		)
	}

	/**
	 * A single instance is kept so the object passed to unregisterNetworkCallback is the one that
	 * was registered.
	 */
	private val mNetworkCallback = HandlerNetworkCallback()
	/**
	 * Set after the receiver is registered and cleared before it is unregistered, so
	 * unregisterNetworkCallbacks knows whether there is a receiver to release.
	 */
	private var mContext: Context? = null


	override fun registerNetworkCallbacks(context: Context) {
		if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG))
			Log.d(NetworkStatusTracker.logTag, "[v24] registering network callback")

		NetworkStatusTracker.connectivityManager.registerDefaultNetworkCallback(mNetworkCallback)

		// If registered is still false here, this seeds mNetwork from the system's current default
		// network; if it is already true, it reads mNetwork back unchanged.
		mNetwork = activeNetwork

		context.registerReceiver(mBroadcastReceiver, IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED))
		mContext = context
	}

	override fun unregisterNetworkCallbacks() {
		if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG))
			Log.d(NetworkStatusTracker.logTag, "[v24] unregistering network callback")

		NetworkStatusTracker.connectivityManager.unregisterNetworkCallback(mNetworkCallback)
		mNetwork = null

		// Clearing mContext before unregistering makes a repeated call skip unregisterReceiver,
		// which throws for a receiver that is no longer registered.
		val context = mContext
		if (context != null) {
			mContext = null
			context.unregisterReceiver(mBroadcastReceiver)
		}
	}

	/**
	 * While registered, this describes only the tracked network and gives null when none is
	 * tracked, even if the system reports another active network.
	 */
	override val activeNetworkInfo: NetworkInfo? get() {
		return if (registered) {
			val network = mNetwork
			if (network != null) NetworkStatusTracker.connectivityManager.getNetworkInfo(network) else null
		} else {
			NetworkStatusTracker.connectivityManager.activeNetworkInfo
		}
	}

	override val activeNetwork: Network? get() =
		if (registered) mNetwork
		else NetworkStatusTracker.connectivityManager.activeNetwork

	/**
	 * Example: restriction enabled, metered network, app in background gives NOT_CONNECTED; the
	 * same in foreground, or on an unmetered network, gives CONNECTED.
	 */
	override fun connectionStatus(): Int {
		// 2: not connected
		if (activeNetwork == null) return NetworkStatusTracker.NOT_CONNECTED

		// Only the enabled status can downgrade the result; disabled and whitelisted fall through
		// to CONNECTED. isActiveNetworkMetered asks the system about its active network, not about
		// mNetwork.
		when (NetworkStatusTracker.connectivityManager.restrictBackgroundStatus) {
			ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> {
				if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG))
					Log.d(NetworkStatusTracker.logTag, "[v24] device is restricting metered network activity while application is running on background")
				if (NetworkStatusTracker.connectivityManager.isActiveNetworkMetered) {
					if (NetworkStatusTracker.isInBackground) {
						if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG))
							Log.d(NetworkStatusTracker.logTag, "[v24] device is in background, returning NOT_CONNECTED")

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
	 * Turns each restrict-background broadcast into message 7 on mHandler, so the change is queued
	 * on the main looper like the other network events.
	 */
	private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			when (intent.getAction()) {
				// 7: restrict background status changed
				ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED -> mHandler.sendEmptyMessage(
					7
				)
			}
		}
	}
}
