/*
 * Shows the CMP dialog from a layout and hands view setup and window sizing to a shared
 * AbstractCmpHelper when one exists. Creation sends a show-screen tracking event through
 * CMPWrapper, and a ready view tells CMPWrapper the dialog is shown. The companion shows at most
 * one instance per FragmentManager, found by TAG, and can close it again.
 */
package de.evlator.gong.app

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import de.evlator.gong.base.R
import de.evlator.gong.cmp.CMPWrapper
import de.evlator.util.AbstractCmpHelper

class CmpDialogFragment : DialogFragment() {

	/**
	 * Fetched once per fragment instance; when it is null, view setup and window sizing are
	 * skipped.
	 */
	private val cmpHelper: AbstractCmpHelper? = AbstractCmpHelper.getInstance()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setStyle(STYLE_NO_FRAME, R.style.AppTheme_Dialog_CMP)
		isCancelable = false

		CMPWrapper.cmpOnTrackEvent(TRACK_EVENT_APP, TRACK_ACTION_SHOW_DIALOG, TRACK_LABEL)
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val dialog = super.onCreateDialog(savedInstanceState)

		dialog.setCanceledOnTouchOutside(true)
		dialog.setCancelable(true)
		return dialog
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.dialog_cmp, container, false)
	}

	override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
		super.onViewCreated(layout, savedInstanceState)

		cmpHelper?.onViewCreated(this, layout, savedInstanceState)

		CMPWrapper.onCmpShown()
	}

	override fun onResume() {
		super.onResume()

		sizeDialogWindow()
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)

		// The window is sized again after configuration changes, as well as on every resume.
		sizeDialogWindow()
	}

	// lets the CMP helper adjust the shown dialog
	private fun sizeDialogWindow() {
		// Sizing runs only with a view, an activity and the fragment added; a null helper or
		// dialog makes it a no-op.
		if (view != null && activity != null && isAdded) {
			dialog?.let { cmpHelper?.onSizeDialogWindow(it) }
		}
	}

	companion object {
		/**
		 * Public tracking names for CMPWrapper.cmpOnTrackEvent; within this class only the
		 * show-screen action is sent.
		 */
		const val TRACK_EVENT_APP = "app_action"
		const val TRACK_EVENT_USER = "user_action"
		const val TRACK_LABEL = "CMP"
		const val TRACK_LABEL_ERROR = "CMPError"

		const val TRACK_ACTION_ACCEPT_ALL = "cmpAcceptAll"
		const val TRACK_ACTION_ACCEPT_CONSENT = "cmpAccept"
		const val TRACK_ACTION_REJECT_ALL = "cmpRejectAll"
		const val TRACK_ACTION_SHOW_PRIVACY = "cmpShowPolicy"
		const val TRACK_ACTION_SHOW_PAY_SCREEN = "cmpShowAbo"
		const val TRACK_ACTION_SHOW_PAY_FAQ = "cmpShowAboDetail"
		const val TRACK_ACTION_SHOW_SETTINGS = "cmpShowSettings"
		const val TRACK_ACTION_CLOSED_BY_USER = "cmpCloseScreen"

		const val TAG = "CmpDialogFragment"
		/**
		 * Arguments key under which show() stores whether a close button is wanted.
		 */
		const val ARG_SHOW_CLOSE_BTN = "a"
		private const val TRACK_ACTION_SHOW_DIALOG = "cmpShowScreen"

		fun show(manager: FragmentManager, showCloseBtn: Boolean = false) {
			// show() after state is saved would throw, so that case is skipped, as is a destroyed
			// manager. An existing fragment under TAG also blocks it, so repeated calls add only
			// one dialog.
			if (!manager.isStateSaved && !manager.isDestroyed && !hasInstance(manager)) {
				CmpDialogFragment().apply {
					arguments = Bundle().apply {
						putBoolean(ARG_SHOW_CLOSE_BTN, showCloseBtn)
					}
				}.show(manager, TAG)
			}
		}

		fun hasInstance(manager: FragmentManager): Boolean {
			return manager.findFragmentByTag(TAG) != null
		}

		fun closeInstance(manager: FragmentManager) {
			val fragment = manager.findFragmentByTag(TAG)

			// Only a CmpDialogFragment that is still added is dismissed, and this works even after
			// state is saved.
			if (fragment is CmpDialogFragment && fragment.isAdded) {
				fragment.dismissAllowingStateLoss()
			}
		}
	}
}
