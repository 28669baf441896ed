/*
 * Shows the dynamic payment layout as a frameless dialog and passes each user choice out as a
 * fragment result. The view is wired in onViewCreated with the fragment itself as click listener.
 * Each click puts a VIEW_* code under ARG_VIEW and sends it under REQUEST_KEY. Between onStart and
 * onStop the fragment listens to PaymentVault, and it refreshes the paid or free variant on every
 * resume and on every purchase update.
 */
package de.evlator.hoerzu.ui

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager.LayoutParams
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import de.lorvanix.hoerzu.R
import de.evlator.gong.app.AbstractApplication
import de.evlator.gong.app.AbstractDialogFragment
import de.evlator.gong.model.PaymentVault
import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener

class PopupSubscriptionNG : AbstractDialogFragment(), ISubscriptionClickListener, IPurchaseActionListener {
	var subscriptionListener: ISubscriptionClickListener? = null
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setStyle(STYLE_NO_FRAME, R.style.AppTheme_Dialog_Subscription)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.popup_payment_dynamic, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// A layout root that is not a ViewGroup becomes null, and setupLayout then does nothing.
		DynamicSubscriptionViewHelper.setupLayout(view as? ViewGroup, this)
	}

	override fun onStart() {
		super.onStart()
		// Registration is paired with the removal in onStop, so purchase callbacks only arrive
		// while the dialog is started.
		PaymentVault.addPurchaseActionListener(this)
	}

	override fun onStop() {
		PaymentVault.removePurchaseActionListener(this)
		super.onStop()
	}

	override fun onResume() {
		super.onResume()
		// Sizing is redone on each resume, so a changed screen height is picked up again.
		sizeDialogWindow()
		DynamicSubscriptionViewHelper.refreshUi(getView() as? ViewGroup)
		// Records a page view each time the dialog resumes.
		AbstractApplication.trackPageView(getContext(), "Einstellungen/Kaufen", null, 0)
	}

	// sizes the dialog window and centers it on screen
	private fun sizeDialogWindow() {
		// Any missing piece, or a fragment that is not attached, leaves the window size unchanged.
		if (getView() == null || getActivity() == null || !isAdded()) return
		val context: Context? = getContext()
		if (context == null) return
		val res: Resources? = context.getResources()
		if (res == null) return
		val dialog: Dialog? = getDialog()
		if (dialog == null) return
		val dialogWindow: Window? = dialog.getWindow()
		if (dialogWindow == null) return
		val dialogLayoutParams: LayoutParams? = dialogWindow.getAttributes()
		if (dialogLayoutParams == null) return
		val density: Float = res.getDisplayMetrics().density
		val W: Int = res.getDimensionPixelOffset(R.dimen.popup_date_time_picker_width)
		val H: Int = (600 * density).toInt()
		// Height is 600 dp, but at most the screen height minus 60 dp. At density 2 on a 1000 px
		// screen, 1200 is capped to 1000 − 120 = 880 px.
		dialogLayoutParams.height = H.coerceAtMost(res.getDisplayMetrics().heightPixels - (60 * res.getDisplayMetrics().density).toInt())
		dialogLayoutParams.width = W
		dialogLayoutParams.gravity = Gravity.CENTER
		dialogWindow.setAttributes(dialogLayoutParams)
	}

	override fun onClickedAboMagazine() {
		val result = Bundle()
		result.putInt(ARG_VIEW, VIEW_ABO)
		// The result reaches whichever listener is registered under REQUEST_KEY in the parent
		// fragment manager. The dialog stays open.
		setFragmentResult(REQUEST_KEY, result)
	}

	override fun onClickedSubscriptionMonthly() {
		val result = Bundle()
		result.putInt(ARG_VIEW, VIEW_PAY)
		setFragmentResult(REQUEST_KEY, result)
	}

	override fun onClickedFAQ() {
		val result = Bundle()
		result.putInt(ARG_VIEW, VIEW_FAQ)
		setFragmentResult(REQUEST_KEY, result)
	}

	override fun onClickedContact() {
		val result = Bundle()
		result.putInt(ARG_VIEW, VIEW_CONTACT)
		setFragmentResult(REQUEST_KEY, result)
	}

	override fun onClickedImprint() {
		val result = Bundle()
		result.putInt(ARG_VIEW, VIEW_IMPRINT)
		setFragmentResult(REQUEST_KEY, result)
	}

	override fun onPurchasesUpdated() {
		// Re-reads the subscription flag so the paid or free variant switches without reopening
		// the dialog.
		getView()?.let { DynamicSubscriptionViewHelper.refreshUi(it as? ViewGroup) }
	}

	override fun onPurchaseFinished(sku: String, extraData: String?, orderId: String, token: String, purchase: Any?) {

	}

	override fun onPurchaseAlreadyOwned() {

	}

	override fun onPurchaseFailed(error: String?) {

	}

	override fun onPurchaseAbort() {

	}

	override fun onTrackPurchaseDone(sku: String) {

	}

	override fun onQueryPurchasesDone() {

	}

	override fun onConsumeItemFinished() {

	}

	override fun onConsumeItemFailed(error: String?) {

	}

	override fun onCrossDeviceCouponFinished(coupon: CrossDeviceCoupon?) {

	}

	override fun onCrossDeviceCouponFailed(error: String?) {

	}
	override fun onSkuDetailsUpdated() {

	}

	companion object {
		const val TAG = "PopupSubscriptionNG"
		/**
		 * Bundle key under which every result carries one of the VIEW_* codes below.
		 */
		const val ARG_VIEW = "a"
		const val VIEW_PAY: Int = 1
		const val VIEW_ABO: Int = 2
		const val VIEW_FAQ: Int = 3
		const val VIEW_CONTACT: Int = 4
		const val VIEW_IMPRINT: Int = 5
		@JvmField
		val REQUEST_KEY: String = 1323628354.toString()

		@JvmStatic
		fun newInstance(): PopupSubscriptionNG {
			val args = Bundle()
			val fragment = PopupSubscriptionNG()
			fragment.setArguments(args)
			return fragment
		}

		@JvmStatic
		fun hasInstance(manager: FragmentManager?): Boolean {
			// Finds the dialog only if it was added with TAG.
			return manager?.findFragmentByTag(TAG) != null
		}

		@JvmStatic
		fun closeInstance(manager: FragmentManager?) {
			(manager?.findFragmentByTag(TAG) as? PopupSubscriptionNG)?.doDismiss()
		}
	}
}
