/*
 * Tracks the current network on Lollipop devices by routing every ConnectivityManager callback
 * through a main-looper Handler, so mNetwork is read and written on the main thread. Registration
 * seeds mNetwork from activeNetwork. Callback messages then replace or clear mNetwork and ask
 * NetworkStatusTracker to re-evaluate reachability, and unregistration clears it. While registered
 * is false, activeNetwork polls the system instead: it matches the active NetworkInfo against
 * every known network by comparing fields, since ConnectivityManager only offers a direct
 * active-Network lookup from API 23.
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

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class NetworkManager21 : NetworkManager() {
	/**
	 * Created before the init block assigns mHandler; it only touches mHandler when a callback
	 * arrives, which needs registration first.
	 */
	private val mNetworkCallback = HandlerNetworkCallback()

	init {
		mHandler = Handler(Looper.getMainLooper(), object : HandlerCallback() {
			override fun handleMessage(msg: Message): Boolean {
				// The base callback takes codes 0 and 7 first; only codes it does not handle fall
				// through to the cases below.
				if (super.handleMessage(msg)) return true
				// Codes 1 to 6 come from HandlerNetworkCallback; any other code returns false, so
				// the Handler's own handleMessage runs.
				when (msg.what) {
					// available
					1 -> {
						val network = msg.obj as Network
						if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(
								NetworkStatusTracker.logTag,
								Log.VERBOSE
							)
						) {
							Log.println(Log.VERBOSE, NetworkStatusTracker.logTag, """[v21] onAvailable($network)""")
						}
						// A null NetworkInfo is logged and the message still counts as handled,
						// leaving mNetwork and reachability untouched.
						val networkInfo = mConnectivityManager.getNetworkInfo(network)
						if (networkInfo == null) {
							if (NetworkStatusTracker.logLevel <= Log.ERROR || Log.isLoggable(NetworkStatusTracker.logTag, Log.ERROR)) {
								Log.println(Log.ERROR, NetworkStatusTracker.logTag, """[v21] getNetworkInfo() failed""")
							}
							return true
						}
						if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
							Log.println(Log.VERBOSE, NetworkStatusTracker.logTag, """[v21] $networkInfo""")
						}
						// The last available network wins: if A is tracked and B becomes
						// available, mNetwork switches to B even while A is still up.
						mNetwork = network
						NetworkStatusTracker.updateNetworkReachability()
					}
					// capabilities changed
					2 -> {
						@Suppress("UNCHECKED_CAST")
						val p =
							msg.obj as Pair<Network, NetworkCapabilities>
						val network = p.first
						val networkCapabilities = p.second
						if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
							Log.println(Log.VERBOSE, NetworkStatusTracker.logTag, """[v21] onCapabilitiesChanged($network, $networkCapabilities)""")
						}
						// Reachability is re-evaluated only when the changed network lacks a Wi-Fi
						// transport; Wi-Fi capability changes are only logged.
						if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
							NetworkStatusTracker.updateNetworkReachability()
						}
					}
					// link properties changed
					3 -> {
						@Suppress("UNCHECKED_CAST")
						val p =
							msg.obj as Pair<Network, LinkProperties>
						val network = p.first
						val linkProperties = p.second
						if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
							Log.println(Log.VERBOSE, NetworkStatusTracker.logTag, """[v21] onLinkPropertiesChanged($network, $linkProperties)""")
						}
					}
					// losing
					4 -> {
						// Losing is only logged; mNetwork stays set until the matching lost
						// message.
						val network = msg.obj as Network
						if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
							Log.println(Log.VERBOSE, NetworkStatusTracker.logTag, """[v21] onLosing($network, ${msg.arg1})""")
						}
					}
					// lost
					5 -> {
						val network = msg.obj as Network
						if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
							Log.println(Log.VERBOSE, NetworkStatusTracker.logTag, """[v21] onLost($network)""")
						}
						// Clears the tracked network only if it is the one lost, so losing B while
						// A is tracked keeps A; reachability is re-evaluated either way.
						if (mNetwork == network) mNetwork = null
						NetworkStatusTracker.updateNetworkReachability()
					}
					// unavailable
					6 -> {
						// Only logged; mNetwork and reachability are left as they are.
						if (NetworkStatusTracker.logLevel <= Log.VERBOSE || Log.isLoggable(NetworkStatusTracker.logTag, Log.VERBOSE)) {
							Log.println(Log.VERBOSE, NetworkStatusTracker.logTag, """[v21] onUnavailable()""")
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
			Log.println(Log.DEBUG, NetworkStatusTracker.logTag, """[v21] registering network callback""")
		}
		// Registers with a request built without any added criteria.
		mConnectivityManager.registerNetworkCallback(
			NetworkRequest.Builder().build(),
			mNetworkCallback
		)
		// If registered is still false here, activeNetwork polls the system to seed mNetwork; if
		// it is already true, it just returns mNetwork. So the seed depends on when the caller
		// sets registered.
		mNetwork = activeNetwork
	}

	override fun unregisterNetworkCallbacks() {
		if (NetworkStatusTracker.logLevel <= Log.DEBUG || Log.isLoggable(NetworkStatusTracker.logTag, Log.DEBUG)) {
			Log.println(Log.DEBUG, NetworkStatusTracker.logTag, """[v21] unregistering network callback""")
		}
		mConnectivityManager.unregisterNetworkCallback(mNetworkCallback)
		// Cleared after unregistering, so a later registration seeds it again.
		mNetwork = null
	}

	/**
	 * While registered, returns the info for the tracked network, or null if none is tracked;
	 * otherwise returns the system's active network info.
	 */
	override val activeNetworkInfo: NetworkInfo?
		get() = if (registered) mNetwork?.let { mConnectivityManager.getNetworkInfo(it) }
		else mConnectivityManager.activeNetworkInfo

	override val activeNetwork: Network?
		get() {
			// While registered, this is only the callback-tracked network, with no system query.
			if (registered) return mNetwork

			// poll instead
			val cm = mConnectivityManager
			val networkInfo = cm.activeNetworkInfo
			if (networkInfo != null) {
				// Returns the first network in allNetworks order whose info matches. Two networks
				// with identical fields cannot be told apart, and no match or no active info gives
				// null.
				for (network in cm.allNetworks) {
					if (networkInfo.guessEquals(cm.getNetworkInfo(network))) return network
				}
			}
			return null
		}

	// 2: no connection, 1: connected
	@Suppress("DEPRECATION")
	override fun connectionStatus(): Int {
		// A null activeNetwork, whether from an unset mNetwork while registered or a failed poll,
		// maps to NOT_CONNECTED.
		return if (activeNetwork == null) NetworkStatusTracker.NOT_CONNECTED
		else NetworkStatusTracker.CONNECTED
	}

	private companion object {
		/**
		 * A null other is never equal and the same instance always is; otherwise equality needs
		 * all six descriptive fields to match.
		 */
		fun NetworkInfo.guessEquals(other: NetworkInfo?): Boolean {
			if (other == null) return false
			if (other === this) return true
			return type == other.type
					&& subtype == other.subtype
					&& typeName == other.typeName
					&& subtypeName == other.subtypeName
					&& isRoaming == other.isRoaming
					&& extraInfo == other.extraInfo
		}
	}
}
