/*
 * Shows an ad view handed over by EmbeddedInterstitialHandler inside this fragment's container,
 * then removes itself. onViewCreated passes the ad to setAd, which registers the fragment with
 * AdsFactory, and the close button reports the ad closed to AdsFactory. Both onPause and the
 * onEmbeddedInterstitialClosed callback run destroyAd, which unregisters, destroys the ad and pops
 * this fragment's back stack entry. A layout listener keeps a helper view's top margin in step
 * with the container's height.
 */
package de.evlator.hoerzu.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import de.lorvanix.hoerzu.R
import de.evlator.ads.AdsFactory
import de.evlator.ads.IAdsInterstitialListener
import de.evlator.gong.app.AbstractFragment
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

		btnClose = view.findViewById<View>(R.id.btn_close_interstitial) as? TextView
		btnClose?.setOnClickListener {
	        adView?.also {
		        AdsFactory.onEmbeddedInterstitialClosed(it)
	        }
        }

		containerAd = view.findViewById<View>(R.id.interstitial_container) as? ViewGroup

		// Runs after containerAd is looked up, because setAd adds the view to that container; if
		// it ran earlier, the ad would be stored but not shown.
		EmbeddedInterstitialHandler.handoverAdView()
            ?.let {
                setAd(it)
            }

		view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            containerAd?.let {
                (view.findViewById<View>(de.lorvanix.base.R.id.layout_helper) as? ViewGroup)?.let { helper ->
                    // short ad containers get a doubled top margin
                    var marginTop = resources.displayMetrics.density * DEFAULT_MARGIN_TOP
                    // With density 2, the margin is 20 px and the mark is 960 px, so a container
                    // 800 px high gets 40 px; a height of 0, before measuring, keeps 20 px.
                    if(it.height > 0 && (it.height < (resources.displayMetrics.density * HEIGHT_MARK).toInt())) {
                        marginTop *= 2
                    }

                    (helper.layoutParams as? ViewGroup.MarginLayoutParams)?.also { params ->
                        if (params.topMargin != marginTop.toInt()) {
                            params.topMargin = marginTop.toInt()
                            helper.layoutParams = params
                        }
                    }
                }
            }
        }
	}

    override fun onPause() {
        super.onPause()

        destroyAd()
    }

	/**
	 * Detaches the view from any earlier parent first, as a view that still has a parent cannot be
	 * added to another ViewGroup.
	 */
	fun setAd(adView: View) {
		(adView.parent as? ViewGroup)?.removeView(adView)

		this.adView = adView
		AdsFactory.addEmbeddedInterstitialListener(adView, this)

        containerAd?.addView(adView)
	}

	fun refreshAd() {
        adView?.also {
	        AdsFactory.onRefreshAd(it)
        }
	}

	private fun destroyAd() {
        AdsFactory.removeEmbeddedInterstitialListener(this)

        adView?.also {
	        AdsFactory.onDestroyAd(it)
        }
		adView = null

        if (isAdded) {
            parentFragmentManager.also { fm ->
                if (!fm.isStateSaved) {
                    // INCLUSIVE removes the entry named by this fragment's tag as well as every
                    // entry above it.
                    fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
        }
	}

    override fun onEmbeddedInterstitialClosed() {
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
