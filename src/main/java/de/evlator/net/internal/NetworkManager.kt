/*
 * Defines the shared base for the network trackers. A subclass registers HandlerNetworkCallback,
 * which turns each ConnectivityManager event into a Message with a code from 1 to 6 on mHandler.
 * The handler's callback then processes that message and keeps the tracked network in mNetwork.
 * HandlerCallback handles the control codes 0 and 7 under the NetworkStatusTracker lock and
 * returns false for every other code, so a subclass override can handle the rest. mHandler must be
 * set before any callback fires.
 */
package de.evlator.net.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.os.Handler
import android.os.Message
import androidx.annotation.RequiresApi

import de.evlator.net.NetworkStatusTracker

abstract class NetworkManager {
	/**
	 * Read through NetworkStatusTracker on every access, not stored here.
	 */
	protected val mConnectivityManager: ConnectivityManager
		get() = NetworkStatusTracker.connectivityManager

	lateinit var mHandler: Handler
	/**
	 * The network that subclasses treat as active while registered; subclasses set and clear it.
	 */
	protected var mNetwork: Network? = null

	/**
	 * Decides whether the subclasses' activeNetwork and activeNetworkInfo report mNetwork (true)
	 * or query the system (false); code 0 clears it.
	 */
	var registered: Boolean = false

	abstract fun registerNetworkCallbacks(context: Context)
	abstract fun unregisterNetworkCallbacks()

	abstract val activeNetworkInfo: NetworkInfo?
	abstract val activeNetwork: Network?

	abstract fun connectionStatus(): Int

	open inner class HandlerCallback : Handler.Callback {
		override fun handleMessage(msg: Message): Boolean {
			// Returns true only for codes 0 and 7, so an overriding subclass knows which codes are
			// still its job.
			when (msg.what) {
				// unregister the network callbacks
				0 -> {
					synchronized(NetworkStatusTracker) {
						unregisterNetworkCallbacks()
						registered = false
					}
					return true
				}
				// re-evaluate the network reachability
				7 -> {
					synchronized(NetworkStatusTracker) {
						NetworkStatusTracker.updateNetworkReachability()
					}
					return true
				}
			}
			return false
		}
	}

	// forwards every callback as a message (codes 1..6) to mHandler
	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
	protected inner class HandlerNetworkCallback : ConnectivityManager.NetworkCallback() {
		override fun onAvailable(network: Network) {
			Message.obtain(mHandler, 1, network).sendToTarget()
		}

		override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
			Message.obtain(
				mHandler,
				2,
				Pair(network, networkCapabilities)
			).sendToTarget()
		}

		override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
			Message.obtain(
				mHandler,
				3,
				Pair(network, linkProperties)
			).sendToTarget()
		}

		override fun onLosing(network: Network, maxMsToLive: Int) {
			// arg1 carries maxMsToLive, arg2 is unused (0), and the network goes in obj.
			Message.obtain(mHandler, 4, maxMsToLive, 0, network).sendToTarget()
		}

		override fun onLost(network: Network) {
			Message.obtain(mHandler, 5, network).sendToTarget()
		}

		override fun onUnavailable() {
			Message.obtain(mHandler, 6).sendToTarget()
		}
	}
}
