/*
 * Builds the behaviour of a consent dialog: button clicks and links inside the dialog's layout are
 * routed to open handlers. Each handler reports a tracking event through CMPWrapper and then
 * forwards the user's choice to it. The accept, reject, settings and close handlers also dismiss
 * the dialog. The first instance constructed is kept as a process-wide instance that getInstance
 * returns.
 */
package de.evlator.util

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import de.evlator.app.ContextProvider
import de.evlator.gong.base.R
import de.evlator.gong.cmp.CMPWrapper
import de.evlator.widget.TextView
import kotlin.math.min

abstract class AbstractCmpHelper {
    /**
     * Links are matched by their exact URL text, and any other URL is ignored. The handlers are
     * called without a fragment, so a link, including the settings link, never dismisses the
     * dialog.
     */
    private val onUrlClickListener: TextView.Companion.OnURLClickListener = object : TextView.Companion.OnURLClickListener {
        override fun onURLClick(view: View, url: String) {
            when (url) {
                "pit_privacy" -> {
                    onShowPrivacyClicked()
                }
                "pit_subscription_faq" -> {
                    onShowSubscriptionFaqClicked()
                }
                "pit_privacy_settings" -> {
                    onSettingsClicked()
                }
            }
        }
    }

    init {
        // Only the first instance created is stored, and later instances never replace it. The
        // check is repeated inside the lock so that two instances built at the same time cannot
        // both be stored.
        if (helperInstance == null) {
            synchronized(AbstractCmpHelper::class.java) {
                if (helperInstance == null) {
                    helperInstance = this
                }
            }
        }
    }

    /**
     * Each view is optional: a layout that lacks one of these ids simply gets no handler for it.
     */
    open fun onViewCreated(fragment: DialogFragment, layout: View, savedInstanceState: Bundle?) {
        layout.findViewById<View>(R.id.cmp_btn_accept_all)?.also {
            it.setOnClickListener { onAcceptAllClicked(fragment) }
        }

        layout.findViewById<TextView>(R.id.cmp_info_1b)?.also {
            it.onURLClickListener = onUrlClickListener
        }

        layout.findViewById<View>(R.id.cmp_btn_subscription)?.also {
            it.setOnClickListener { onShowSubscriptionClicked(fragment) }
        }

        layout.findViewById<TextView>(R.id.cmp_info_2b)?.also {
            it.onURLClickListener = onUrlClickListener
        }

        layout.findViewById<View>(R.id.cmp_btn_close)?.also {
            it.setOnClickListener { onCloseClicked(fragment) }
        }

        // With no arguments at all, this block is skipped and the close button stays visible.
        fragment.arguments?.also {
            // hide the close button unless the arguments ask for it
            if (!it.getBoolean("a", false)) {
                layout.findViewById<View>(R.id.cmp_btn_close)?.also {
                    it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Caps the dialog at 350x780 dp and keeps 20 dp free on each side. For example, at density 2.0
     * on a 1080x2340 px portrait screen, the margin is 80 px, the width is min(700, 1080-80) = 700
     * and the height is min(1560, 2340-80) = 1560.
     */
    open fun onSizeDialogWindow(dialog: Dialog) {
        val defaultMarginDp = 20
        val dialogMaxWidth = 350
        val dialogMaxHeight = 780

        val displayMetrics = dialog.context.resources.displayMetrics

        val defaultMargin = (displayMetrics.density * (defaultMarginDp shl 1)).toInt()
        val maxWidth = (displayMetrics.density * dialogMaxWidth).toInt()
        val maxHeight = (displayMetrics.density * dialogMaxHeight).toInt()
        val displayHeight = dialog.context.resources.displayMetrics.heightPixels
        val displayWidth = dialog.context.resources.displayMetrics.widthPixels
        // Width is bounded by the shorter screen side, so in landscape the dialog keeps its
        // portrait width limit.
        val hostScreenWidth = min(displayHeight, displayWidth)

        dialog.window?.attributes?.also {
            it.height = min(maxHeight, displayHeight - defaultMargin)
            it.width = min(maxWidth, hostScreenWidth - defaultMargin)
            it.gravity = Gravity.CENTER
        }
    }

    open fun onAcceptAllClicked(fragment: DialogFragment? = null) {
        CMPWrapper.cmpOnTrackEvent("user_action", "cmpAcceptAll", "CMP")
        CMPWrapper.onUserAcceptAllClicked()
        fragment?.also {
            // Dismissal is skipped when the fragment is not attached. Allowing state loss lets it
            // run even after the host's state has been saved.
            if (it.isAdded) {
                it.dismissAllowingStateLoss()
            }
        }
    }

    open fun onRejectAllClicked(fragment: DialogFragment? = null) {
        CMPWrapper.cmpOnTrackEvent("user_action", "cmpRejectAll", "CMP")
        CMPWrapper.onUserRejectAllClicked()
        fragment?.also {
            if (it.isAdded) {
                it.dismissAllowingStateLoss()
            }
        }
    }

    open fun onSettingsClicked(fragment: DialogFragment? = null) {
        CMPWrapper.cmpOnTrackEvent("user_action", "cmpShowSettings", "CMP")
        (ContextProvider.getAnyContext() as? FragmentActivity)?.also {
            CMPWrapper.showConsentToolSdk(it)
        }
        fragment?.also {
            if (it.isAdded) {
                it.dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Only tracks and forwards the request; the dialog stays open.
     */
    open fun onShowSubscriptionClicked(fragment: DialogFragment? = null) {
        CMPWrapper.cmpOnTrackEvent("user_action", "cmpShowAbo", "CMP")
        CMPWrapper.onUserShowSubscriptionClicked()
    }

    open fun onShowSubscriptionFaqClicked(fragment: DialogFragment? = null) {
        CMPWrapper.cmpOnTrackEvent("user_action", "cmpShowAboDetail", "CMP")
        CMPWrapper.onUserShowSubscriptionFaqClicked()
    }

    open fun onShowPrivacyClicked(fragment: DialogFragment? = null) {
        CMPWrapper.cmpOnTrackEvent("user_action", "cmpShowPolicy", "CMP")
        CMPWrapper.onUserShowPrivacyClicked()
    }

    open fun onCloseClicked(fragment: DialogFragment? = null) {
        CMPWrapper.cmpOnTrackEvent("user_action", "cmpCloseScreen", "CMP")
        fragment?.also {
            if (it.isAdded) {
                it.dismissAllowingStateLoss()
            }
        }
    }

    companion object {
        private const val TAG = "AbstractCmpHelper"
        private var helperInstance: AbstractCmpHelper? = null

        /**
         * Returns null until some subclass has been instantiated.
         */
        fun getInstance(): AbstractCmpHelper? {
            return helperInstance
        }
    }
}
