/*
 * Hosts an ad view handed over by EmbeddedInterstitialHandler inside a container and registers
 * with AdsFactory to hear when the ad closes. The close button, that close callback and pausing
 * each lead to destroyAd. destroyAd destroys the ad and pops this fragment off the back stack by
 * its tag. A layout listener sets a helper layout's top margin from the container height.
 */
package de.evlator.gong.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import de.evlator.ads.AdsFactory
import de.evlator.ads.IAdsInterstitialListener
import de.evlator.gong.base.R
import de.evlator.util.EmbeddedInterstitialHandler

class EmbeddedInterstitialFragment : AbstractFragment(), IAdsInterstitialListener {

	private var adView: View? = null
	private var btnClose: TextView? = null
	private var containerAd: ViewGroup? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_embedded_interstitial, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		btnClose = (view.findViewById<View>(R.id.btn_close_interstitial) as? TextView)?.apply {
			setOnClickListener {
				adView?.let {
					AdsFactory.onEmbeddedInterstitialClosed(it)
				}
			}
		}

		containerAd = view.findViewById<View>(R.id.interstitial_container) as? ViewGroup

		// setAd runs after containerAd is looked up, so the handed-over view lands in the
		// container.
		EmbeddedInterstitialHandler.handoverAdView()?.let {
			setAd(it)
		}

		// larger top margin for the helper layout when the ad container is small
		view.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
			containerAd?.let { containerAd ->
				(v.findViewById<View>(R.id.layout_helper) as? ViewGroup)?.let { layoutHelper ->
					val density = resources.displayMetrics.density
					// At density 2.0 the default margin is 20 px. A laid-out container shorter
					// than 960 px (480 dp) gets 40 px (20 dp), and a zero height keeps the
					// default.
					var newTopM = DEFAULT_MARGIN_TOP * density
					if (containerAd.height > 0) {
						when ((HEIGHT_MARK * density).toInt() > containerAd.height) {
							true -> newTopM = 20 * density
							false -> {}
						}
					}
					(layoutHelper.layoutParams as? ViewGroup.MarginLayoutParams)?.let { param ->
						if (param.topMargin != newTopM.toInt()) {
							param.topMargin = newTopM.toInt()
							layoutHelper.layoutParams = param
						}
					}
				}
			}
		}
	}

	override fun onPause() {
		super.onPause()
		// Pausing ends the interstitial: the ad is destroyed and the fragment is removed.
		destroyAd()
	}

	fun setAd(adView: View) {
		(adView.parent as? ViewGroup)?.removeView(adView)
		this.adView = adView
		AdsFactory.addEmbeddedInterstitialListener(adView, this)
		containerAd?.addView(adView)
	}

	fun refreshAd() {
		adView?.let {
			AdsFactory.onRefreshAd(it)
		}
	}

	private fun destroyAd() {
		// adView is cleared after destruction, so a second call, such as a pause after a close,
		// destroys nothing again.
		AdsFactory.removeEmbeddedInterstitialListener(this)
		adView?.let {
			AdsFactory.onDestroyAd(it)
		}
		adView = null
		if (isAdded) {
			parentFragmentManager.apply {
				// popBackStack would throw after state is saved. Otherwise it removes entries up
				// to and including the one named by this fragment's tag.
				if (!isStateSaved) {
					popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
				}
			}
		}
	}

	override fun onEmbeddedInterstitialClosed() {
		// Reached through AdsFactory when the ad closes; the teardown is the same as on pause.
		super.onEmbeddedInterstitialClosed()
		destroyAd()
	}

	companion object {
		const val TAG = "EmbeddedInterstitialFragment"
		private const val DEFAULT_MARGIN_TOP = 10
		private const val HEIGHT_MARK = 480

		@JvmStatic
		fun newInstance() = EmbeddedInterstitialFragment()
	}
}
