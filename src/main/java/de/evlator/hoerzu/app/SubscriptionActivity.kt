/*
 * Shows the subscription screen as one of the app's navigation views, and closes itself at once
 * when a boolean resource turns such views off. onCreate builds the layout and top bar, then
 * passes the dynamic container and this activity to DynamicSubscriptionViewHelper. onRefresh
 * tracks a page view and asks the helper to refresh that same container. The click callbacks lead
 * to the purchase, imprint, magazine and contact actions, and finish removes three keys from
 * "extra_preferences" before closing.
 */
package de.evlator.hoerzu.app

import android.os.Bundle
import android.view.ViewGroup

import de.evlator.gong.model.KlackViewEnum
import de.evlator.hoerzu.ui.DynamicSubscriptionViewHelper
import de.evlator.hoerzu.ui.ISubscriptionClickListener

@Suppress("unused")
class SubscriptionActivity : AbstractHoerzuActivity(), ISubscriptionClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // wenn unsere Resource das ausagt - keine View
        if(!resources.getBoolean(de.lorvanix.base.R.bool.subscriptionViewsEnabled)) {
            // This calls the overridden finish below, so the preference keys are removed even when
            // the view is off; return skips all layout setup.
            finish()
            return
        }

        // This must run before the findViewById calls, because the container with id
        // mainframe_subscription_dynamic comes from this layout.
        setupLayout(
            de.lorvanix.hoerzu.R.layout.navigation_top_default, -1, -1, -1, -1,
            de.lorvanix.hoerzu.R.layout.mainframe_subscription_dynamic
        )
        setNavigationItemSelected(KlackViewEnum.subscription, true, true)

        // top logo
        setTopLogoEnabled(true)
        setTopBackEnabled(true)

        // Top border
        val borderColor = 0xFF6ac0ad.toInt()
        val height = resources.getDimension(de.lorvanix.hoerzu.R.dimen.navigation_top_border_height)
        setNavigationTopBorderColorAndHeight(borderColor, height)

        // The activity is passed as the second argument and implements ISubscriptionClickListener,
        // the interface whose onClicked methods it overrides below.
        DynamicSubscriptionViewHelper.setupLayout(findViewById<ViewGroup>(de.lorvanix.hoerzu.R.id.mainframe_subscription_dynamic), this)

    }


    override fun getCurrentKlackView(): KlackViewEnum {
        return KlackViewEnum.subscription
    }

    public override fun onRefresh() {
        super.onRefresh()
        trackCurrentPageView("Einstellungen/Kaufen")
        DynamicSubscriptionViewHelper.refreshUi(findViewById<ViewGroup>(de.lorvanix.hoerzu.R.id.mainframe_subscription_dynamic))
    }

    /**
     * Choosing the subscription view while it is already showing only hides floating content and
     * refreshes it; every other view is left to the base class.
     */
    override fun onShowKlackView(klackView: KlackViewEnum) {
        // eigene Ansicht: nur aktualisieren
        if (klackView === KlackViewEnum.subscription) {
            hideFloating()
            doRefresh()
        } else {
            super.onShowKlackView(klackView)
        }
    }

    override fun onClickedFAQ() {
        super.onClickedFAQ()
    }

    /**
     * A monthly purchase starts only when no payment subscription exists yet, so otherwise the
     * click does nothing.
     */
    override fun onClickedSubscriptionMonthly() {
        if(!hasPaymentSubscription())
            onPurchaseMonthlyClicked()
    }

    override fun onClickedImprint() {
        // This goes through onShowKlackView above, and since impressum is not subscription it
        // takes the branch to the base class.
        onShowKlackView(KlackViewEnum.impressum)
    }

    override fun onClickedAboMagazine() {
        onABOMagazineClicked()
    }

    override fun onClickedContact() {
        onContactClicked()
    }

    override fun finish() {

        // Errors while editing preferences are printed and swallowed so super.finish() still runs;
        // apply() writes the removals in the background.
        try {
            val prefs = getSharedPreferences("extra_preferences", MODE_PRIVATE)
            val editor = prefs.edit()
            editor.remove("extra_layer_id")
                .remove("extra_layer_data")
                .remove("toOpenView")
            editor.apply()
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }

        super.finish()
    }
}
