/*
 * Fills the dynamic subscription layout and keeps it in step with the user's payment state.
 * setupLayout runs once on a freshly inflated layout. It hooks its buttons to an
 * ISubscriptionClickListener and sets texts from AppConfig. refreshUi can be called again at any
 * time: it switches between the paid and free variants using the application's subscription flag.
 * Both do nothing when the layout, the AppConfig instance or the application is missing. Each view
 * is looked up by id and skipped when absent.
 */
package de.evlator.hoerzu.ui

import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.lorvanix.hoerzu.R
import de.evlator.gong.app.AbstractApplication
import de.evlator.gong.model.AbstractAppConfig
import de.evlator.hoerzu.model.AppConfig
import de.evlator.ui.util.ViewUtil
import de.evlator.widget.ScaleFitImageView
import de.evlator.widget.util.updateImageUrl

object DynamicSubscriptionViewHelper {
	@JvmStatic
	fun setupLayout(layout: ViewGroup?, l: ISubscriptionClickListener?) {
		if (layout != null) {
			layout.findViewById<View?>(R.id.btn_subscription_contact_support)?.setOnClickListener(View.OnClickListener { if (l != null) l.onClickedContact() })
			layout.findViewById<View?>(R.id.btn_subscription_abo_magazine)?.setOnClickListener(View.OnClickListener { if (l != null) l.onClickedAboMagazine() })
			val appConfig = AbstractAppConfig.getInstance() as? AppConfig
			if (appConfig != null) {
				val header: TextView? =
					setupView(layout.findViewById(R.id.text_teaser_header_reference), appConfig.getPaymentHeadlineFree()) as? TextView
				if (header != null) {
					header.setVisibility(View.INVISIBLE)
					val now: Long = System.currentTimeMillis()
					// copy the reference header's text size to the paid header for about a second
					header.post(object : Runnable {
						override fun run() {
							layout.findViewById<TextView?>(R.id.text_teaser_header_paid)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, header.getTextSize())
							// Reschedules itself every 100 ms until one second after setup, which
							// is about ten copies. A late change to the reference header's size
							// still reaches the paid header.
							if (System.currentTimeMillis() - now < 1000) header.postDelayed(this, 100)
						}
					})
				}
				setupView(layout.findViewById(R.id.text_teaser_header_paid), appConfig.getPaymentHeadlinePaid())
				setupView(layout.findViewById(R.id.text_teaser_header_free), appConfig.getPaymentHeadlineFree())
				setupView(layout.findViewById(R.id.text_teaser_description_01), appConfig.getPaymentDescriptionFirstLine())
				setupView(layout.findViewById(R.id.text_teaser_description_02), appConfig.getPaymentDescriptionSecondLine())
				setupView(layout.findViewById(R.id.text_teaser_subtext), appConfig.getPaymentSubtext())
				// setupView returns the view even when it hides it, so the monthly-subscription
				// listener is attached whether or not the button text is blank.
				setupView(layout.findViewById(R.id.btn_subscription_special), appConfig.getPaymentBtnSpecial())
						?.setOnClickListener(View.OnClickListener { if (l != null) l.onClickedSubscriptionMonthly() })
				layout.findViewById<View?>(R.id.background_teaser_free)?.setOnClickListener(View.OnClickListener { if (l != null) l.onClickedSubscriptionMonthly() })
				layout.findViewById<View?>(R.id.btn_imprint)?.setOnClickListener(View.OnClickListener { if (l != null) l.onClickedImprint() })
				// Only tagged custom TextViews get LinkMovementMethod, which makes the links in
				// their text respond to taps.
				for (view in ViewUtil.findViewsByClass(layout, de.evlator.ui.TextView::class.java)) if (view.getTag() != null) view.setMovementMethod(LinkMovementMethod.getInstance())
			}
		}
	}

	@JvmStatic
	fun refreshUi(root: ViewGroup?) {
		if (root != null) {
			val app: AbstractApplication? = root.context.getApplicationContext() as? AbstractApplication
			if (app != null) {
				val aboMagazine: Boolean = app.hasPaymentSubscription()
				val appConfig: AppConfig? = AbstractAppConfig.getInstance() as? AppConfig
				if (appConfig != null) {
					if (aboMagazine) {
						root.findViewById<View?>(R.id.grp_paid)?.setVisibility(View.INVISIBLE)
						// The paid group is shown 100 ms after being hidden, so it appears after
						// the next layout pass rather than immediately.
						root.findViewById<View?>(R.id.grp_paid)?.let { grpPaid -> grpPaid.postDelayed(Runnable { grpPaid.setVisibility(View.VISIBLE) }, 100) }
						root.findViewById<ScaleFitImageView?>(R.id.image_btn_sub_test)
								?.let { it.updateImageUrl(appConfig.getPaymentImageUrlStoererPaid()) }
						root.findViewById<View?>(R.id.btn_subscription_special)?.setVisibility(View.GONE)
					} else {
						root.findViewById<View?>(R.id.grp_paid)?.setVisibility(View.GONE)
						root.findViewById<ScaleFitImageView?>(R.id.image_btn_sub_test)
								?.let { it.updateImageUrl(appConfig.getPaymentImageUrlStoererFree()) }
						root.findViewById<View?>(R.id.btn_subscription_special)?.setVisibility(View.VISIBLE)
					}
				}
			}
		}
	}

	/**
	 * Null or blank text hides the view with GONE, and any other text shows it. A null view is
	 * returned as null, which ends any chained call.
	 */
	private fun setupView(view: TextView?, text: String?): View? {
		if (view != null) {
			if (!text.isNullOrBlank()) {
				view.setText(text)
				view.setVisibility(View.VISIBLE)
			} else {
				view.setVisibility(View.GONE)
			}
		}
		return view
	}
}
