/*
 * Sets up the application. onPreCreate configures logging, ratings, consent, billing and ad
 * providers, and only then calls the base class. onCreate enables watch-item notifications and
 * removes any stored purchase layer id. Payment relies on two subscription ids, which are
 * registered in initGoogleBilling, checked in hasPaymentSubscription and matched in
 * onTrackPurchaseFinished. Consent dialog callbacks and embedded interstitials act on the current
 * activity, aActivity, only when its type allows it.
 */
package de.evlator.hoerzu.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import de.lorvanix.hoerzu.R;
import de.evlator.ads.AdsFactory;
import de.evlator.ads.CustomAdsProvider;
import de.evlator.ads.GoogleAdsProvider;
import de.evlator.ads.TaboolaAdsProvider;
import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.app.AbstractActivity;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.EmbeddedInterstitialFragment;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.PaymentVault;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.hoerzu.model.AppConfig;
import de.evlator.hoerzu.model.CmpHelper;
import de.evlator.hoerzu.model.session.Session;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.libPayment.googlePlay.model.PaymentSettings;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Application extends AbstractApplication {
    private static final String CATEGORY_PURCHASE = "purchase";

    static {
        // Runs when the class loads, so vector drawables can be loaded from resources before any
        // activity inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Called when the application is starting, before any other application objects have been created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        WatchItemManager.setNotificationEnabled(this, true);

        // remove any stored layer id
        getSharedPreferences("extra_preferences", Context.MODE_PRIVATE).edit().remove("extra_layer_id").apply();
    }

    @Override
    protected void onPreCreate() {
        WatchItemManager.prepareNotificationChannel(this, ContextCompat.getColor(this, R.color.mint));

        /* Setup loglevel */
        Log.LOGLEVEL_MINIMUM = 5;

        /* Setup the ratings */
        BroadcastNG.RATING_MAX = 4;

        // Both instances are discarded, so only the work done in their constructors matters.
        new AppConfig();

        // consent handling

        new CmpHelper();

        // init google billing
        initGoogleBilling();

        // let the Ad Factory track started activities
        AdsFactory.setTrackingService(this);

        // The interstitial threshold of 15 starts is higher than the general ad threshold of 10.
        AdsFactory.setMinimumAppStarts(10);

        AdsFactory.setMinimumInterstitialAppStarts(15);
        AdsFactory.setEnabledInterstitialTypes(AdsFactory.INTERSTITIAL_TYPE_EMBEDDED);

        // keep normal handling for interstital ads
        AdsFactory.setUseAdsSharedContext(false);

        // no shared ad context for (external) opened native webviews
        AdsFactory.setUseAdsSharedContextForExternalView(false);

        GoogleAdsProvider.registerProvider();
        GoogleAdsProvider.setTrackingEnabled(true);

        CustomAdsProvider.registerProvider(new CustomAdFactoryImpl());
        CustomAdsProvider.setTrackingEnabled(true);

        TaboolaAdsProvider.registerProvider();
        TaboolaAdsProvider.setTracking(true);

        // Called last, so every setting above is already in place when the base class runs.
        super.onPreCreate();
    }

    @Override
    protected final Session createSessionImpl() {
        return new Session(this);
    }

    @Override
    protected void onActivityStart(final Activity activity) {
        super.onActivityStart(activity);
    }

    @Override
    protected byte[] getPaymentData() {
        // When the hasGooglePlayPayment resource is false, this returns the shared
        // Helper.EMPTY_BYTE_ARRAY instance. initGoogleBilling detects that case by comparing
        // references.
        if (getResources().getBoolean(de.lorvanix.base.R.bool.hasGooglePlayPayment)) {
            // placeholder for the DER-encoded Google Play license public key
            return new byte[]{0};
        } else {
            return Helper.EMPTY_BYTE_ARRAY;
        }
    }

    @Override
    public boolean hasPaymentSubscription() {
        // alte subscription bei änderungen nicht vergessen
        return isPurchased("premium_monthly") || isPurchased("premium_monthly.002");
    }

    final boolean startPurchase(final Activity activity, final IPurchaseActionListener listener) {
        // New purchases always use the .002 id.
        return startPurchaseSubscription(activity, "premium_monthly.002", null, listener);
    }

    @Override
    public Intent getSplashIntent(final Context context, final boolean refreshLoader, final boolean firstOpen) {
        return SplashActivity.createIntent(context, refreshLoader, firstOpen);
    }

    @Override
    public String getAppNameAndVersion() {
        // Phone builds give the phone label, then the app version in parentheses.
        final String sName = isTabletApp() ? "HÖRZU Android Tablet App" : "HÖRZU Android Phone App";

        return sName + " (" + getAppVersion() + ")";
    }

    @Override
    protected Intent getStartupIntent() {
        Intent iIntent = new Intent(this, ProgramActivity.class);
        // The explicit component and the package keep the intent inside this app.
        iIntent.setPackage(this.getPackageName());
        return iIntent;
    }

    private void initGoogleBilling() {
        // Billing starts only if three things hold: the resource flag is set, the BILLING
        // permission is granted and the payment data is not the shared empty array. Otherwise
        // PaymentVault is never initialized.
        if (getResources().getBoolean(de.lorvanix.base.R.bool.hasGooglePlayPayment) && (PackageManager.PERMISSION_GRANTED ==
                checkCallingOrSelfPermission("com.android.vending.BILLING")) && (Helper.EMPTY_BYTE_ARRAY != getPaymentData())) {
            // inapp setup with public key
            final List<PaymentSettings.Subscription> subscriptions = new ArrayList<>();
            // Both ids are registered, each with the value 30, so older and newer subscriptions
            // are both known to the vault.
            subscriptions.add(new PaymentSettings.Subscription("premium_monthly", 1 * 30));
            subscriptions.add(new PaymentSettings.Subscription("premium_monthly.002", 1 * 30));

            // app init
            final PaymentSettings settings = new PaymentSettings.Builder().setDebugMode(false).setFeatureSubscriptionEnabled(true)
                    .setSubscriptionsInformation(subscriptions).setPaymentData(getPaymentData()).build();

            // init payment vault
            PaymentVault.INSTANCE.onAppInit(this, settings);
        }
    }

    @Override
    public void onCmpShowSubscriptionFaqClicked() {
        // The FAQ dialog needs an AbstractActivity's fragment manager; any other current activity
        // makes this do nothing.
        if (aActivity instanceof AbstractActivity) {
            SubscriptionFAQDialogFragment.showMe(((AbstractActivity) aActivity).getSupportFragmentManager());
        }
    }

    @Override
    public void onCmpShowSubscriptionClicked() {
        // The subscription view and the privacy screen only open from an AbstractHoerzuActivity;
        // any other current activity makes these do nothing.
        if ((aActivity instanceof AbstractHoerzuActivity)) {
            ((AbstractHoerzuActivity) aActivity).onShowKlackView(KlackViewEnum.subscription);
        }
    }

    @Override
    public void onCmpShowPrivacyClicked() {
        if ((aActivity instanceof AbstractHoerzuActivity)) {
            aActivity.startActivity(new Intent(this, PrivacyActivity.class));
        }
    }

    @Override
    protected void onTrackPurchaseFinished(String productId) {
        // An event is sent only when category gets set, which happens only when tracking is on and
        // the product matches one of the two ids, ignoring case. For example, "PREMIUM_MONTHLY" is
        // reported as "premium_monthly".
        String category = null;
        String layerId = null;
        String sPurchase = null;

        try {
            if (isTrackingEnabled()) {
                if ("premium_monthly".equalsIgnoreCase(productId)) {
                    sPurchase = "premium_monthly";
                } else if ("premium_monthly.002".equalsIgnoreCase(productId)) {
                    sPurchase = "premium_monthly.002";
                }

                if (sPurchase != null) {
                    category = CATEGORY_PURCHASE;
                    // use the saved layer id of the purchase
                    layerId = getSharedPreferences("extra_preferences", Context.MODE_PRIVATE).getString("extra_layer_id", null);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // A missing or empty layer id is sent as an empty string.
        if (TextUtils.isEmpty(layerId)) {
            layerId = "";
        }

        if (!TextUtils.isEmpty(category)) {
            trackEvent(category, sPurchase, layerId, -1.0F);
        }
    }

    @Override
    public boolean showEmbeddedInterstitial() {
        // Needs an AppCompatActivity whose layout has the embedded interstitial frame.
        if (aActivity instanceof AppCompatActivity && ((AppCompatActivity) aActivity).findViewById(de.lorvanix.base.R.id.embedded_interstitial_frame) != null) {
            final FragmentManager fragmentManager = ((AppCompatActivity) aActivity).getSupportFragmentManager();
            // Committing after the state is saved would throw, so in that case nothing is shown
            // and false is returned.
            if (!fragmentManager.isStateSaved()) {
                // Adding the transaction to the back stack lets the back button pop the
                // interstitial; true is returned only after the commit.
                fragmentManager.beginTransaction().replace(de.lorvanix.base.R.id.embedded_interstitial_frame, EmbeddedInterstitialFragment.newInstance())
                        .addToBackStack("EmbeddedInterstitialFragment").commit();

                return true;
            }
        }

        return false;
    }
}
