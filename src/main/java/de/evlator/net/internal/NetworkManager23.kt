/*
 * Tracks the current network on Marshmallow and newer devices the way NetworkManager21 does.
 * ConnectivityManager callbacks arrive as Messages on a main-looper Handler, which updates
 * mNetwork and asks NetworkStatusTracker to re-evaluate reachability. Registration seeds mNetwork
 * and unregistration clears it, while registered decides whether activeNetwork and
 * activeNetworkInfo report mNetwork or query the system. Unlike NetworkManager21, the unregistered
 * path asks ConnectivityManager for its active Network directly instead of matching NetworkInfo
 * fields.
 */
package de.evlator.net.internal

import android.annotation.TargetApi
import android.content.Context
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import androidx.annotation.RequiresApi

import de.evlator.net.NetworkStatusTracker

@TargetApi(Build.VERSION_CODES.M)
@RequiresApi(Build.VERSION_CODES.M)
class NetworkManager23 : NetworkManager() {
	/**
	 * Built before init assigns mHandler; that order holds because mHandler is read only when a
	 * registered callback fires.
	 */
	private val mNetworkCallback = HandlerNetworkCallback()

	init {
		mHandler = Handler(Looper.getMainLooper(), object : HandlerCallback() {
			override fun handleMessage(msg: Message): Boolean {
				// Codes 0 and 7 are handled by the base callback; codes 1 to 6 are handled below,
				// and any other code returns false.
				if (super.handleMessage(msg)) return true
				when (msg.what) {
					// available
					1 -> {
						val network = msg.obj as Network
						if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(
								NetworkStatusTracker.logTag,
								Log.VERBOSE
							)
						) {
							Log.println(Log.VERBOSE, NetworkStatusTracker.logTag, """[v23] onAvailable($network)""")
						}
						val networkInfo = mConnectivityManager.getNetworkInfo(network)
						// On a null NetworkInfo the message still counts as handled, and neither
						// mNetwork nor reachability changes.
						if (null == networkInfo) {
							if (NetworkStatusTracker.logLevel <= Log.ERROR || Log.isLoggable(NetworkStatusTracker.logTag, Log.ERROR)) {
								Log.println(Log.ERROR, NetworkStatusTracker.logTag, """[v23] getNetworkInfo() failed""")
							}
							return true
						}
						if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
							Log.println(Log.VERBOSE, NetworkStatusTracker.logTag, """[v23] $networkInfo""")
						}
						// Any newly available network replaces the tracked one, even if the
						// previous network is still connected.
						mNetwork = network
						NetworkStatusTracker.updateNetworkReachability()
					}
					// capabilities changed
					2 -> {
						@Suppress("UNCHECKED_CAST")
						val p = msg.obj as Pair<Network, NetworkCapabilities>
						val network = p.first
						val networkCapabilities = p.second
						if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
							Log.println(Log.VERBOSE, NetworkStatusTracker.logTag, """[v23] onCapabilitiesChanged($network, $networkCapabilities)""")
						}
						// Capability changes on a Wi-Fi transport are only logged; others trigger
						// a reachability update.
						if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
							NetworkStatusTracker.updateNetworkReachability()
						}
					}
					// link properties changed
					3 -> {
						@Suppress("UNCHECKED_CAST")
						val p = msg.obj as Pair<Network, LinkProperties>
						val network = p.first
						val linkProperties = p.second
						if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
							Log.println(Log.VERBOSE, NetworkStatusTracker.logTag, """[v23] onLinkPropertiesChanged($network, $linkProperties)""")
						}
					}
					// losing
					4 -> {
						// Only logged, with arg1 holding maxMsToLive; the network stays tracked
						// until it is lost.
						val network = msg.obj as Network
						if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
							Log.println(Log.VERBOSE, NetworkStatusTracker.logTag, """[v23] onLosing($network, ${msg.arg1})""")
						}
					}
					// lost
					5 -> {
						val network = msg.obj as Network
						if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
							Log.println(Log.VERBOSE, NetworkStatusTracker.logTag, """[v23] onLost($network)""")
						}
						// A lost network that is not the tracked one leaves mNetwork as it is, but
						// reachability is still re-evaluated.
						if (mNetwork == network) mNetwork = null
						NetworkStatusTracker.updateNetworkReachability()
					}
					// unavailable
					6 -> {
						if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
							Log.println(Log.VERBOSE, NetworkStatusTracker.logTag, """[v23] onUnavailable()""")
						}
					}
					else -> return false
				}
				return true
			}
		})
	}

	override fun registerNetworkCallbacks(context: Context) {
		if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
			Log.println(Log.DEBUG, NetworkStatusTracker.logTag, """[v23] registering network callback""")
		}
		mConnectivityManager.registerNetworkCallback(
			NetworkRequest.Builder().build(),
			mNetworkCallback
		)
		// When registered is still false, this reads the system's active network; if it is already
		// true, it returns mNetwork unchanged, so the caller's order of setting registered
		// matters.
		mNetwork = activeNetwork
	}

	override fun unregisterNetworkCallbacks() {
		if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
			Log.println(Log.DEBUG, NetworkStatusTracker.logTag, """[v23] unregistering network callback""")
		}
		mConnectivityManager.unregisterNetworkCallback(mNetworkCallback)
		// Cleared so that reads after unregistering do not report a stale network.
		mNetwork = null
	}

	/**
	 * While registered, returns null when no network is tracked, else that network's info;
	 * otherwise returns the system's active network info.
	 */
	override val activeNetworkInfo: NetworkInfo?
		get() = if (registered) mNetwork?.let { mConnectivityManager.getNetworkInfo(it) }
		else mConnectivityManager.activeNetworkInfo

	override val activeNetwork: Network?
		get() {
			if (registered) return mNetwork
			// Reached only while unregistered; returns the system's default network, or null when
			// there is none.
			return mConnectivityManager.activeNetwork
		}

	// 2: no connection, 1: connected
	override fun connectionStatus(): Int {
		// NOT_CONNECTED whenever activeNetwork is null, including while registered with no tracked
		// network.
		return if (activeNetwork == null) NetworkStatusTracker.NOT_CONNECTED
		else NetworkStatusTracker.CONNECTED
	}
}
