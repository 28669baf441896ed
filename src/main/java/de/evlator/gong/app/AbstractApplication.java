/*
 * Application base class that sets up shared services when the process starts, then follows which
 * activities are in the foreground to drive analytics, ads, the session pulse and a restart
 * through the splash screen. onCreate configures Firebase, the HTTP client, the session and its
 * handler, the analytics trackers and their prefixes. It also registers lifecycle callbacks that
 * feed onActivityStart, onActivityStop, onActivityPause and onActivityResume. Those methods keep a
 * started-activity counter: going from zero to one enables the session pulse and the PIT receiver,
 * and falling back to zero disables them and stamps a down time that needsRestart compares against
 * a thirty-minute limit. Page views, events, campaign data and purchases pass through synchronized
 * methods that respect the persisted tracking switch. Static Context helpers resolve the
 * application context and forward to the instance, returning a fallback value when it is not an
 * AbstractApplication.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.fragment.app.FragmentActivity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import de.evlator.ads.AdsFactory;
import de.evlator.ads.IAdsInterstitialListener;
import de.evlator.ads.ITrackingService;
import de.evlator.ads.WebAdsProvider;
import de.evlator.app.ContextProvider;
import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.base.R;
import de.evlator.gong.cmp.CMPWrapper;
import de.evlator.gong.cmp.ICmpActionListener;
import de.evlator.gong.model.AbstractAppConfig;
import de.evlator.gong.model.PaymentVault;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionCookieJar;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.gong.ui.GenericWebViewClient;
import de.evlator.httpx.HttpClient;
import de.evlator.httpx.HttpClientExperiments;
import de.evlator.io.FileManager;
import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.trackcollect.TrackCollector;
import de.evlator.util.DebugFlags;
import de.evlator.util.DeviceInfoUtil;
import de.evlator.util.EmbeddedInterstitialHandler;
import de.evlator.util.Helper;
import de.evlator.util.IFloatingActivity;
import de.evlator.util.InitHelper;
import de.evlator.util.Log;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractApplication extends Application implements ITrackingService, ICmpActionListener
{
	                  protected static final String      PROP_STARTUP_ACTIVITY                  = "startupActivity";
	/**
	 * Name of the SharedPreferences file that holds the tracking switch and the stream channel
	 * values, kept apart from PREF_SETTINGS, which holds the start counters and the shown flags.
	 */
	public            static final String      PREFERENCES                            = "activity";

	protected         static final String      PROP_TRACKING                          = "tracking";
	                  /**
	                   * Counts each foreground entry of the app made while the screen is
	                   * interactive; getAppStarts reads it for the rating popup and for the
	                   * consent tool interval.
	                   */
	                  private   static final String      PROP_APP_START                         = "property_app_start";
	                  public    static final String      PROP_SCHEDULE_EXACT_ALARM_REQUESTED    = "prop_schedule_exact_alarm_requested";
	                  /**
	                   * Second start counter, raised together with PROP_APP_START;
	                   * clearAppStartsInteractions can reset it while PROP_APP_START keeps
	                   * growing.
	                   */
	                  private   static final String      PROP_APP_START_INTERACTIONS            = "property_app_start_interactions";
	                  private   static final String      PROP_STREAM_CHANNEL                    = "prop_stream_channel";
	                  private   static final String      PROP_STREAM_CHANNEL_GROUP              = "prop_stream_channel_group";
	                  private   static final String      PROP_RATING_INFO_SHOWN                 = "property_rating_info_shown";
	                  private   static final String      PROP_LAYER_SHOWN                       = "prop_layer_shown";
	                  private static final String      PREF_SETTINGS                          = "settings";
	private static final String TRACKING_CATEGORY_PAYMENT = "AndroidApp";
	private static final String TRACKING_ACTION_PAYMENT = "purchase";


	public static final int FLAG_SKIP_SAVE_POINT                 = 0x01; // do not save/remove current GA screen reference.

	/**
	 * Set when the app comes to the foreground without a restart, and consumed by the first
	 * AnalyticsActivity that starts, which then receives onSessionStart.
	 */
	protected boolean aPendingActivityStart;

	/**
	 * Page views longer than this are not passed to Firebase Analytics; the limit is checked after
	 * the store prefix has been prepended.
	 */
	public static final int MAX_ALLOWED_TRACKING_STRING_SIZE = 255;
	   /**
	    * Most recently started or resumed activity, excluding NetworkDownActivity and
	    * FullscreenInteractionActivity; set to null when the last activity stops.
	    */
	   protected   Activity aActivity;
	private     String aAppVersion;
	private     String aAppVersionLong;
	private     boolean aAppVersionLookedUp;

	private boolean            aTrackingEnabled;
	/**
	 * Created on the first interstitial trigger and reused for every later one; stored as Object
	 * and cast to IAdsInterstitialListener when passed on.
	 */
	private     Object                 aAdInterstitialListener;
	private Object aGoogleAnalyticsTracker;
	/**
	 * Normalised prefix for the legacy tracker: leading slash, no trailing slash, with the store
	 * prefix in front when one is configured; null when neither resource is set.
	 */
	private     String         aGoogleAnalyticsPageViewPrefix;
	private     String         aGoogleAnalyticsPageViewPrefixStore;
	protected   Object         aGoogleAnalyticsTrackerNG;
	/**
	 * Last stored page view and its hint. They let an immediate repeat be dropped, and a non-null
	 * value allows an interstitial on the next view; null means no view since process start, the
	 * last foreground exit or a clear.
	 */
	private     String         aGoogleAnalyticsLastPageView;
	private     String         aGoogleAnalyticsLastPageViewHint;

	/**
	 * Number of activities between onActivityStart and onActivityStop; the change from 0 to 1 and
	 * back to 0 marks the app entering and leaving the foreground.
	 */
	private     int            aActivityCount;
	/**
	 * Set when the last activity stops; cleared when an AnalyticsActivity receives onSessionStop
	 * or when the app returns to the foreground without a restart.
	 */
	private     boolean        aPendingActivityStop;

	private FirebaseAnalytics aFirebaseAnalytics;

	/**
	 * Receiver, filter and delayed-unregister handler for pit: view intents; the receiver is
	 * registered in enablePulse and removed thirty seconds after disablePulse.
	 */
	private IntentFilter aPITIntentFilter;
	private Handler aPITHandler;
	private BroadcastReceiver aPITReceiver;

	private Object aSessionHandler;
	private Object aSession;

	private static AbstractApplication sInstance;

	 /**
	  * Minimum stored start count before the rating info may show; a negative resource value
	  * switches the info off. It is loaded in onCreate and stays 0 until then.
	  */
	 private static int  MIN_APP_STARTS_RATING_INFO;

	    /**
	     * True while a NetworkDownActivity is started; reset when another regular activity starts
	     * or when the NetworkDownActivity stops.
	     */
	    private boolean aNetworkDownIsUp = false;

	/**
	 * Thirty minutes in milliseconds (1000 × 60 × 30 = 1,800,000); an absence at least this long
	 * makes needsRestart return true.
	 */
	private static final int  TIME_DOWN_UNTIL_RESTART  = 1000 * 60 * 30;

	/**
	 * Set once a SplashActivity is created or a restart launches the splash intent; until then
	 * needsRestart always returns true.
	 */
	boolean aSplashSeen;
	/**
	 * elapsedRealtime of the last pause or final stop; 0 means no down time is pending.
	 * try_restart_if_needed clears it whenever it gets past its splash check.
	 */
	private long    aDownAt;

	     @Override protected void attachBaseContext(Context base)
	     {
		     super.attachBaseContext(base);
	     }

	/**
	 * Returns the instance stored at the start of onCreate; null before onCreate has run.
	 */
	public static AbstractApplication getInstance()
	{
		return sInstance;
	}

	@Override @CallSuper public void onCreate()
	{
		super.onCreate();
		// Assigned first so that any code reached from the rest of onCreate can already call
		// getInstance.
		sInstance = this;
		ContextProvider.setApplicationContext(this);

		Log.LOGLEVEL_MINIMUM = 5;

		try
		{
			// Firebase is initialised before Crashlytics and Analytics are used further down; a
			// null result or any throwable is only logged, so startup continues.
			final FirebaseApp lFirebaseApp = FirebaseApp.initializeApp(this);
			if( lFirebaseApp == null )
			{
				Log.e("AbstractApplication", "Error initializing FirebaseApp");
			}
		}
		catch(Throwable lThrowable)
		{
			lThrowable.printStackTrace();
		}

		// From Android 9, processes that use WebView need separate data directories. A process
		// whose name differs from the package name gets its process name as suffix, which must
		// happen before it creates any WebView; failures are only printed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
	    {
		    final String currentProcessName = getProcessName(this);
		    final String packageName        = getPackageName();
		    if ( !TextUtils.isEmpty(currentProcessName) &&
		         !TextUtils.isEmpty(packageName       ) &&
		         !TextUtils.equals (currentProcessName,
		                            packageName))
		    {
			    try
			    {
				    WebView.setDataDirectorySuffix(currentProcessName);
			    }
			    catch(Throwable lThrowable)
			    {
				    lThrowable.printStackTrace();
			    }
		    }
	    }

		// Runs after Firebase and WebView setup but before the HTTP client, session and trackers
		// are configured.
		onPreCreate();

		HttpClient.setLogLevel(5);
		HttpClient.setCrashlyticsNonFatalReports(true);
		// Rebuilds the shared OkHttp client with a SessionCookieJar, so the cookies of every
		// request made through HttpClient pass through that jar.
		HttpClient.setOkHttpClient(HttpClient.getOkHttpClient().newBuilder().cookieJar(new SessionCookieJar()).build());
		// Extra CA certificates from a raw resource are added only up to Android 6.0 (API 23).
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) HttpClient.setAdditionalCAs(this, R.raw.additional_ca);
		HttpClient.setUserAgent(getString(R.string.user_agent));
		// Formats the user-agent URL pattern with "/" and registers only the host part of the
		// result as time host.
		HttpClient.registerTimeHost(Uri.parse(getString(R.string.user_agent_url_format, "/")).getHost());
		HttpClientExperiments.extendedCrashlyticsNonFatalReports = true;
		NetworkStatusTracker.INSTANCE.setLogLevel(5);
		InitHelper.INSTANCE.doStuff(this);
		Picasso.get().setIndicatorsEnabled(false);
		Picasso.get().setLoggingEnabled(false);
		WebAdsProvider.registerProvider();
		FileManager.prepareInstance(this);
		// The returned session is not kept; the session handler and the web view client on the
		// next lines fetch the instance through AbstractSession.getInstance() after this call.
		this.createSessionImpl();
		this.aSessionHandler = new SessionHandler(this, AbstractSession.getInstance());
		GenericWebViewClient.getInstance().setSession(AbstractSession.getInstance());

		// Tracking defaults to on, and only a stored false turns it off; setTrackingEnabled
		// matches this by removing the key when enabling.
		aTrackingEnabled = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(PROP_TRACKING, true);
		aFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		aFirebaseAnalytics.setAnalyticsCollectionEnabled(aTrackingEnabled);

		// A blank account leaves aGoogleAnalyticsTracker null, so every later legacy tracker call
		// is skipped.
		String lAccount = getString(R.string.analytics_google_analytics_account);
		if( !lAccount.isBlank() )
		{
			//---------- Initialize Analytics-Tracker
			GoogleAnalyticsTracker lGoogleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
			aGoogleAnalyticsTracker = lGoogleAnalyticsTracker;
			lGoogleAnalyticsTracker.setAnonymizeIp (true);
			lGoogleAnalyticsTracker.setDebug       (false);
			lGoogleAnalyticsTracker.setUseServerTime(true);
			// Show some info
			if( DebugFlags.ANALYTICS_REGISTRATION ) Log.d(this, ".onCreate(...) - Starting Google Analytics session (" + lAccount + ")");
			if (aTrackingEnabled)
			{
				// The legacy session is started only while tracking is on; setTrackingEnabled
				// starts or stops it later.
				lGoogleAnalyticsTracker.startNewSession(lAccount, 60, this);
			}
		}
		else
		{
			if( DebugFlags.ANALYTICS_REGISTRATION ) Log.d(this, ".onCreate(...) - No Google Analytics session has been started (no account set)");
		}

		// A blank account leaves aGoogleAnalyticsTrackerNG null. Here the opt-out is only cleared,
		// and only when tracking is on.
		String lAccountNG = getString(R.string.analytics_google_analytics_account_ng);
		if( !lAccountNG.isBlank() )
		{
			//---------- Initialize Analytics-NG-Tracker
			GoogleAnalytics lInstance = GoogleAnalytics.getInstance(this);
			lInstance.setLocalDispatchPeriod(60);
			if( aTrackingEnabled ) lInstance.setAppOptOut(false);
			aGoogleAnalyticsTrackerNG = lInstance.newTracker(lAccountNG);
			final Tracker lGoogleAnalyticsTrackerNG = (Tracker) aGoogleAnalyticsTrackerNG;
			lGoogleAnalyticsTrackerNG.setAnonymizeIp(true);
			// Advertising ID collection is switched on only when the useGAAdvertisingFeatures
			// resource is true.
			if( getResources().getBoolean(R.bool.useGAAdvertisingFeatures) ) lGoogleAnalyticsTrackerNG.enableAdvertisingIdCollection(true);
			// Show some info
			if( DebugFlags.ANALYTICS_REGISTRATION ) Log.d(this, ".onCreate(...) - Starting Google Analytics session (" + lAccountNG + ")");
		}
		else
		{
			if( DebugFlags.ANALYTICS_REGISTRATION ) Log.d(this, ".onCreate(...) - No Google Analytics session has been started (no account set)");
		}

		// Normalisation example: "tv/" becomes "/tv". A prefix of just "/" ends up as an empty
		// string rather than null.
		String lPrefix = getString(R.string.analytics_page_view_prefix);
		if( !lPrefix.isBlank() )
		{
			// auto-complete
			if( lPrefix.charAt(0) != '/' ) lPrefix = '/' + lPrefix;
			if( lPrefix.endsWith("/") ) lPrefix = lPrefix.substring(0, lPrefix.length() - 1);
			aGoogleAnalyticsPageViewPrefix = lPrefix;
		}
		else
		{
			aGoogleAnalyticsPageViewPrefix = null;
		}

		// The store prefix is normalised the same way and put in front of the page view prefix:
		// store "store" with prefix "tv/" gives "/store/tv", and with no page view prefix the
		// result is "/store".
		lPrefix = getString(R.string.analytics_page_view_prefix_store);
		if( !TextUtils.isEmpty(lPrefix) )
		{
			// auto-complete
			if( lPrefix.charAt(0) != '/' ) lPrefix = '/' + lPrefix;
			if( lPrefix.endsWith("/") ) lPrefix = lPrefix.substring(0, lPrefix.length() - 1);
			aGoogleAnalyticsPageViewPrefixStore = lPrefix;
			aGoogleAnalyticsPageViewPrefix = TextUtils.isEmpty(aGoogleAnalyticsPageViewPrefix) ? lPrefix : lPrefix + aGoogleAnalyticsPageViewPrefix;
		}

		BroadcastFactoryNG.initialize(this);
		WatchItemManager.refresh(this, false);

		// Routes the framework lifecycle callbacks to the overridable onActivity* methods; destroy
		// and save-state events are ignored.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
		{
			@Override public void onActivityStopped(Activity aActivity)
			{
				AbstractApplication.this.onActivityStop(aActivity);
			}

			@Override public void onActivityStarted(Activity aActivity)
			{
				AbstractApplication.this.onActivityStart(aActivity);
			}

			@Override public void onActivityResumed(Activity aActivity)
			{
				AbstractApplication.this.onActivityResume(aActivity);
			}

			@Override public void onActivityPaused(Activity aActivity)
			{
				AbstractApplication.this.onActivityPause(aActivity);
			}

			@Override public void onActivityDestroyed(Activity aActivity)
			{
				// NOP
			}

			@Override public void onActivitySaveInstanceState(Activity aActivity, Bundle aBundle)
			{
				// NOP
			}

			// onActivityCreated fires before onActivityStarted for the same activity, so the
			// splash flag is already set when the restart check runs.
			@Override public void onActivityCreated(Activity aActivity, Bundle aBundle)
			{
				// remember that the splash screen has been shown
				if (aActivity instanceof SplashActivity) aSplashSeen=true;
			}
		});

		aPITReceiver = new BroadcastReceiver()
		{
			@Override public void onReceive(Context context, Intent intent)
			{
				final GenericWebViewClient.AbstractPITCallback pitCallback = GenericWebViewClient.getInstance().getPITCallback();
				if (pitCallback != null && intent.getData() != null)
					pitCallback.onPITUrl(context, null, intent.getData().toString().substring(6));
			}
		};
		aPITIntentFilter = new IntentFilter();
		aPITIntentFilter.addAction(Intent.ACTION_VIEW);
		aPITIntentFilter.addDataScheme("pit");
		// Any host is accepted, and the null port lets every port match.
		aPITIntentFilter.addDataAuthority("*", null);
		// Runs on the main looper and unregisters the receiver when it gets message 0.
		aPITHandler = new PITHandler(this);

		AdsFactory.onApplicationContext(this);

		MIN_APP_STARTS_RATING_INFO = getResources().getInteger(R.integer.min_app_start_rating_info);
		// Clears the stored stream channel group on every process start;
		// getStreamChannelGroupWasSelected then returns its default of 0.
		setStreamChannelGroupWasSelected(this, -1);
		// Registers this object for consent tool callbacks, which the onCmp* methods below handle.
		CMPWrapper.addUserActionListener(this);
	}

	private static void logTokenResult(Task<String> taskTokenResult) {
		if (!taskTokenResult.isComplete()) {
			Log.e("FirebaseMessaging", "error receiving token");
			return;
		}
		String newToken = taskTokenResult.getResult();
		Log.e("FirebaseMessaging", "newToken: "+newToken);
	}

	/**
	 * On Android 9 and later the name comes straight from the framework. Otherwise it is found by
	 * matching this process id against the running app processes, and null is returned if none
	 * matches.
	 */
	private String getProcessName(Application application) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName();

		// Older releases: look up the current process among the running ones
		ActivityManager manager = (ActivityManager) application.getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
			if (processInfo.pid == android.os.Process.myPid()) {

				return processInfo.processName;
			}
		}

		return null;
	}

	 protected         void                  onPreCreate() { /*no op*/ }

	protected final boolean isPurchased(String aProductId)
	{
		return PaymentVault.INSTANCE.isPurchased(aProductId);
	}


	protected final boolean startPurchaseSubscription(Activity aActivity, String aProductId, String aObfuscatedProfileIdentifier, IPurchaseActionListener aListener)
	{
		return PaymentVault.INSTANCE.startPurchaseSub(aActivity, aProductId, aObfuscatedProfileIdentifier, aListener);
	}

	protected byte[] getPaymentData()
	{
		return Helper.EMPTY_BYTE_ARRAY;
	}

	/**
	 * Reads the same hasGooglePlayPayment resource flag as hasGooglePaymentSupport.
	 */
	public final boolean isAnyPaymentMethodEnabled()
	{
		return getResources().getBoolean(R.bool.hasGooglePlayPayment);
	}

	public final boolean hasGooglePaymentSupport()
	{
		return getResources().getBoolean(R.bool.hasGooglePlayPayment);
	}

	/**
	 * True when the session has coupon support enabled or the payment vault reports it is ready.
	 */
	protected final boolean hasSubscriptionSupport()
	{
		return AbstractSession.getInstance().isCouponSupportEnabled() || PaymentVault.INSTANCE.isPaymentReady();
	}


	final boolean hasPaymentSubscriptionSupport()
	{
		return PaymentVault.INSTANCE.isPaymentReady();
	}

	protected final boolean hasCouponSubscriptionSupport()
	{
		return AbstractSession.getInstance().isCouponSupportEnabled();
	}

	/**
	 * Counts a coupon or a payment subscription; because hasPaymentSubscription returns false in
	 * this class, only a valid coupon counts unless a subclass overrides it.
	 */
	public final boolean hasSubscription()
	{
		return AbstractSession.getInstance().hasValidCoupon() || hasPaymentSubscription();
	}

	/**
	 * Returns false for contexts whose application is not an AbstractApplication.
	 */
	public static boolean hasSubscription(final Context aContext)
	{
		final Context lContext = aContext.getApplicationContext();
		return lContext instanceof AbstractApplication ?  ((AbstractApplication) lContext).hasSubscription() : false;
	}

	public boolean hasPaymentSubscription()
	{
		return false;
	}

	protected final boolean hasCouponSubscription()
	{
		return AbstractSession.getInstance().hasValidCoupon();
	}

	protected boolean hasOldPaymentSubscription()
	{
		return hasPaymentSubscription();
	}


	/**
	 * Usable only when some purchase path exists and the user has neither kind of subscription.
	 * Example: Google Play enabled with no coupon and no payment subscription gives true; any
	 * valid coupon gives false.
	 */
	protected final boolean isPaywallUsable()
	{
		return (isAnyPaymentMethodEnabled() || hasCouponSubscriptionSupport() ) && !hasPaymentSubscription() && !hasCouponSubscription();
	}

	protected CrossDeviceCoupon getCrossDeviceCoupon()
	{
		return PaymentVault.INSTANCE.getCrossDeviceCoupon();
	}

	protected final void refreshCrossDeviceToken()
	{
		PaymentVault.INSTANCE.refreshCrossDeviceCoupon();
	}


	/**
	 * Subclasses may return null, in which case try_restart_if_needed returns true without
	 * starting anything or finishing the activity.
	 */
	public Intent getSplashIntent(final Context aContext, final boolean animate, final boolean fromBackground)
	{
		return SplashActivity.createIntent(aContext, animate, fromBackground);
	}

	/**
	 * Called from onActivityStart whenever a regular activity starts and the count is then exactly
	 * 1, which happens on every return from the background, not only the first.
	 */
	protected void lateInitOnFirstActivityStart() {}
	/**
	 * Returns true when a restart was launched or a null splash intent stopped it; callers then
	 * skip the pending session start or the ads resume. A SplashActivity is never restarted.
	 * Example: paused at elapsedRealtime 5,000,000 and resumed at 6,900,000 gives 6,900,000 −
	 * 1,800,000 = 5,100,000 ≥ 5,000,000, so it restarts.
	 */
	boolean try_restart_if_needed(final Activity aActivity)
	{
		if (aActivity instanceof SplashActivity) return false;
		if (needsRestart())
		{
			// The down time is cleared in both branches, so it always counts from the latest pause
			// or final stop.
			clearDownAtTime();

			// An activity started by an alarm keeps its own intent, minus the marker extra, when
			// the splash was already seen; otherwise the splash intent replaces it.
			Intent lIntent = aActivity.getIntent();

			// flag for the intent to tell the restart reason
			if (aSplashSeen && lIntent.getBooleanExtra("_startedByAlarm",false))
			{
				lIntent.removeExtra("_startedByAlarm");
			}
			else
			{
				lIntent = getSplashIntent(aActivity, false, false);
				if (lIntent == null) return true;;
				aSplashSeen=true;
			}
			// The chosen intent is launched as the root of a new task, clearing the existing back
			// stack.
			lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			// Clear all caches and rebuild the instance
			BroadcastFactoryNG.clearCache();
			// The file manager is torn down and prepared again at once, so the relaunched activity
			// finds a fresh instance.
			FileManager.destroy();
			FileManager.prepareInstance(this);

			FirebaseCrashlytics.getInstance().log("trigger startActivity from try_restart_if_needed");
			aActivity.startActivity(lIntent);

			// Finishing the current activity after starting the new one leaves only the relaunched
			// task.
			aActivity.finish();

			return true;
		}
		else clearDownAtTime();
		return false;
	}
	/**
	 * Subclasses provide the concrete session; onCreate calls this once, and the static variant
	 * below forwards to it.
	 */
	protected abstract AbstractSession createSessionImpl();
	/**
	 * Delegates to the subclass implementation of the application; returns null when the
	 * application context is not an AbstractApplication.
	 */
	static public AbstractSession createSessionImpl(final Context aContent)
	{
		final Context content = aContent.getApplicationContext();

		if (content instanceof AbstractApplication)
			return ((AbstractApplication)  (content)).createSessionImpl();

		return null;
	}


	/**
	 * Adds a leading '/' to the page view. A view that repeats the last stored one with an equal
	 * hint (two nulls count as equal) is dropped; otherwise an interstitial may be triggered and
	 * the view goes to each configured tracker. Example: last "/home" with hint null and new
	 * "/home" with hint "x" is not a duplicate, because only the new hint is non-null.
	 */
	private synchronized void trackPageView(final Activity aActivity, String aPageView, final String aHint, final int aFlags)
	{
		if( aPageView != null && !aPageView.isBlank() )
		{
			if( aPageView.charAt(0) != '/' ) aPageView = '/' + aPageView;
			boolean lCollectForAnalytics = false;

			// With FLAG_SKIP_SAVE_POINT set, a view is never treated as a duplicate, and further
			// down it is not stored as the last view either.
			if( ( aFlags & FLAG_SKIP_SAVE_POINT ) == 0 && aPageView.equals(aGoogleAnalyticsLastPageView) && ( aGoogleAnalyticsLastPageViewHint == null || aGoogleAnalyticsLastPageViewHint.equals(aHint) ) && ( aGoogleAnalyticsLastPageViewHint != null || aHint == null ) )
			{
				// dont trackPageView if an identical pageview occured immediately before
				if( DebugFlags.ANALYTICS_TRACKING ) Log.w(this, ".trackPageView(" + aPageView + ", " + aHint + ") [DUPLICATE]");
			}
			else
			{
				// on every page change after the first one, trigger an interstitial unless a floating activity is shown
				if( aGoogleAnalyticsLastPageView != null && !(getActivity() instanceof IFloatingActivity) )
				{
					// The listener is built on first use and then reused; only its triggered and
					// shown callbacks act, and they only write Crashlytics log lines.
					if( aAdInterstitialListener == null ) aAdInterstitialListener =  new IAdsInterstitialListener()
					{
						@Override public void onAdsInterstitialLoaded()
						{
							// no op
						}

						@Override public void onAdsInterstitialTriggered()
						{

							FirebaseCrashlytics.getInstance().log("Interstitial triggered");
						}

						@Override public void onAdsInterstitialShown()
						{

							FirebaseCrashlytics.getInstance().log( "Interstitial shown");
						}

						@Override public void onAdsInterstitialClosed()
						{
							// no op
						}

						@Override public void onEmbeddedInterstitialLoadFailed(String aReason)
						{
							// no op
						}

						@Override public void onEmbeddedInterstitialLoaded()
						{
							// no op
						}

						@Override public void onEmbeddedInterstitialClosed()
						{
							// no op
						}

						@Override public void onEmbeddedInterstitialLoad()
						{
							// no op
						}
					};

					// The interstitial request and the embedded interstitial load sit outside the
					// tracking check, so they run whether or not tracking is enabled.
					AdsFactory.triggerInterstitial(getActivity(), 10, (IAdsInterstitialListener) aAdInterstitialListener);
					EmbeddedInterstitialHandler.loadAd();
				}

				// Views sent with FLAG_SKIP_SAVE_POINT leave the stored last view unchanged, so
				// they neither block a following identical view nor count as the first view.
				if( ( aFlags & FLAG_SKIP_SAVE_POINT ) == 0 )
				{
					aGoogleAnalyticsLastPageView = aPageView;
					aGoogleAnalyticsLastPageViewHint = aHint;
				}

				if (aTrackingEnabled)
				{
					if (aGoogleAnalyticsTracker != null)
					{
						// The legacy tracker gets the combined prefix, e.g. "/store/tv" + "/home"
						// gives "/store/tv/home".
						if(aGoogleAnalyticsPageViewPrefix != null) ((GoogleAnalyticsTracker) aGoogleAnalyticsTracker).trackPageView(aGoogleAnalyticsPageViewPrefix + aPageView );
						else                                       ((GoogleAnalyticsTracker) aGoogleAnalyticsTracker).trackPageView(aPageView);
						lCollectForAnalytics = true;
					}

					// From here on the view carries only the store prefix: in the same example the
					// NG tracker, Firebase, the subclass hook and the collector all see
					// "/store/home".
					if( !TextUtils.isEmpty(aGoogleAnalyticsPageViewPrefixStore) ) aPageView = aGoogleAnalyticsPageViewPrefixStore + aPageView;

					if( aGoogleAnalyticsTrackerNG != null )
					{
						if( DebugFlags.ANALYTICS_TRACKING_TOAST ) Toast.makeText(this, "PAGEVIEW\n" + aPageView.replace(' ', '\u00A0'), Toast.LENGTH_SHORT).show();
						((Tracker) aGoogleAnalyticsTrackerNG).setScreenName(aPageView);
						((Tracker) aGoogleAnalyticsTrackerNG).send(new HitBuilders.AppViewBuilder().build());
						lCollectForAnalytics = true;
					}

					if (aFirebaseAnalytics != null)
					{
						// Firebase needs an activity; the static entry point passes one only when
						// the caller's context is an Activity.
						if (aActivity == null)
						{
							Log.e(this, "Error missing activity to use FirebaseAnalytics");
						}
						else
						{
							// Views longer than 255 characters, store prefix included, are logged
							// as errors and not sent to Firebase.
							if (aPageView.length() <= MAX_ALLOWED_TRACKING_STRING_SIZE)
							{
								aFirebaseAnalytics.setCurrentScreen(aActivity, aPageView, null);
								lCollectForAnalytics = true;
							}
							else {
								Log.e(this, "Error, tracking string length exceeds max allowed length of " + MAX_ALLOWED_TRACKING_STRING_SIZE);
							}
						}
					}

				    // The subclass hook runs whenever tracking is on, even if no tracker accepted
				    // the view; the collector runs only when at least one tracker did.
				    onTrackPageView(aActivity, aPageView, aHint, aFlags);

					if( lCollectForAnalytics )
					{
						TrackCollector.collectAnalyticsScreen(aPageView, aHint);
					}
				}

				if( DebugFlags.ANALYTICS_TRACKING ) Log.e(this, ".trackPageView(" + aPageView + ", " + aHint + ")");
			}
		}
		else if( DebugFlags.ANALYTICS_TRACKING )
		{
			if( aPageView == null ) Log.w(this, ".trackPageView(null, " + aHint + ")");
				               else Log.w(this, ".trackPageView(<empty>, " + aHint + ")");
		}
	}

	/*##########################################################################*/
	static public void trackPageView(final Context aContext, final String aPageView, final String aHint, final int aFlags)
	{
		// Only an Activity context supplies the activity Firebase needs; any other context passes
		// null, and the Firebase step then just logs an error.
		final Activity lActivity = aContext instanceof Activity ? (Activity) aContext : null;

		final Context lContext = aContext.getApplicationContext();
		if( lContext instanceof AbstractApplication ) ((AbstractApplication) lContext).trackPageView(lActivity, aPageView, aHint, aFlags);
	}

	/*##########################################################################*/
	protected void onTrackPageView(final Activity aActivity, final String aPageView, final String aHint, final int aFlags) {}

	/*##########################################################################*/
	private synchronized void clearLastPageView()
	{
		// With the last view forgotten, the next view is never dropped as a duplicate and does not
		// trigger an interstitial.
		aGoogleAnalyticsLastPageView = null;
		aGoogleAnalyticsLastPageViewHint = null;
	}

	/*##########################################################################*/
	static public void clearLastPageView(final Context aContext)
	{
		final Context lContext = aContext.getApplicationContext();
		if( lContext instanceof AbstractApplication ) ((AbstractApplication) lContext).clearLastPageView();
	}

	/*##########################################################################*/
	@Override public synchronized void trackEvent(final String aCategory, final String aAction, final String aLabel, final float aValue)
	{
		// Events are dropped entirely while tracking is off. Firebase receives them as a GA_Event
		// with pit_ga_* parameters: the label only when non-empty and the value only when not
		// negative, so -1 means no value.
		boolean lCollectForAnalytics = false;
		if (aTrackingEnabled)
		{
			if( DebugFlags.ANALYTICS_TRACKING_TOAST ) Toast.makeText(this, "EVENT" +
			                                                               "\ncategory: " + aCategory +
			                                                               "\naction: " + aAction +
			                                                               "\nlabel: " + aLabel +
			                                                               "\nvalue: " + aValue,
			                                                               Toast.LENGTH_SHORT).show();
			if (aFirebaseAnalytics != null)
			{
				final Bundle lParams = new Bundle();
				lParams.putString("pit_ga_action", aAction);
				lParams.putString("pit_ga_category", aCategory);
				if (!TextUtils.isEmpty(aLabel)) lParams.putString("pit_ga_label", aLabel);
				if (aValue >= 0) lParams.putFloat("pit_ga_value", aValue);
				aFirebaseAnalytics.logEvent("GA_Event", lParams);
				lCollectForAnalytics = true;
			}

			// The subclass hook runs for every event while tracking is on, whether or not Firebase
			// is available.
			onTrackEvent(aCategory, aAction, aLabel, aValue);

			if( lCollectForAnalytics )
			{
				TrackCollector.collectAnalyticsEvent(aCategory, aAction, aLabel, aValue);
			}
		}
	}

	protected void onTrackEvent(final String aCategory, final String aAction, final String aLabel, final float aValue) {}
	/*##########################################################################*/
	static public void trackEvent(final Context aContext, final String aCategory, final String aAction, final String aLabel)
	{
		// -1 marks the event as having no value, so no value parameter is sent.
		trackEvent(aContext, aCategory, aAction, aLabel, -1);
	}

	/*##########################################################################*/
	static public void trackEvent(final Context aContext, final String aCategory, final String aAction, final String aLabel, final float aValue)
	{
		final Context lContext = aContext.getApplicationContext();
		if( lContext instanceof AbstractApplication ) ((AbstractApplication) lContext).trackEvent(aCategory, aAction, aLabel, aValue);
	}

	/*##########################################################################*/
	static public void trackCampaignData(final Context aContext, final String aCampaignData, final String aSource)
	{
		final Context lContext = aContext.getApplicationContext();
		if( lContext instanceof AbstractApplication ) ((AbstractApplication) lContext).trackCampaignData(aCampaignData, aSource);
	}

	/*##########################################################################*/
	private synchronized void trackCampaignData(final String aCampaignData, final String aSource)
	{
		if (aTrackingEnabled)
		{
			if( DebugFlags.ANALYTICS_TRACKING_TOAST ) Toast.makeText(this, "CAMPAIGN" +
			                                                               "\nscreen: " + aSource +
			                                                               "\ndata: " + aCampaignData,
			                                                               Toast.LENGTH_SHORT).show();
			// The screen name is set only for this campaign hit and reset to null afterwards, so
			// later hits do not carry it.
			if( aGoogleAnalyticsTrackerNG != null )
			{
				((Tracker) aGoogleAnalyticsTrackerNG).setScreenName(aSource);
				((Tracker) aGoogleAnalyticsTrackerNG).send(new HitBuilders.ScreenViewBuilder()
						.setCampaignParamsFromUrl(aCampaignData)
						.build());
				((Tracker) aGoogleAnalyticsTrackerNG).setScreenName(null);
			}

			if (aFirebaseAnalytics != null)
			{
				// Only the four utm parameters are forwarded, renamed without the utm_ prefix. If
				// all are missing or empty the bundle stays null and no event is logged; a null
				// parameter map skips Firebase entirely.
				final Map<String, String> lParams = Helper.buildParamMapFromUrl(aCampaignData);
				if (lParams != null)
				{
					Bundle lBundle = null;
					lBundle = addToBundle(lBundle, "source", lParams.get("utm_source"));
					lBundle = addToBundle(lBundle, "medium", lParams.get("utm_medium"));
					lBundle = addToBundle(lBundle, "campaign", lParams.get("utm_campaign"));
					lBundle = addToBundle(lBundle, "content", lParams.get("utm_content"));
					if (lBundle != null)
						aFirebaseAnalytics.logEvent("campaign_details", lBundle);
				}
			}
		}
	}

	/*##########################################################################*/
	private Bundle addToBundle(Bundle aBundle, String aKey, String aValue)
	{
		// Creates the bundle on the first non-empty value and returns the bundle, which may be
		// new, so callers must reassign the result.
		if( !TextUtils.isEmpty(aValue) )
		{
			if( aBundle == null) aBundle = new Bundle();
			aBundle.putString(aKey, aValue);
		}
		return aBundle;
	}

	/**
	 * Returns the price of the given product for tracking, or a negative value if unknown.
	 * @param aProduktSKU The SKU of the product
	 */
	protected float getProductPrice(String aProduktSKU)
	{
		return -1;
	}

	/*##########################################################################*/
	static public void trackPurchaseFinished(Context aContext, final String aProduktSKU)
	{
		Context lContext = aContext.getApplicationContext();
		if( lContext instanceof AbstractApplication ) ((AbstractApplication) lContext).trackPurchaseFinished(aProduktSKU);
	}

	/*##########################################################################*/
	private synchronized void trackPurchaseFinished(final String aProduktSKU)
	{
		if(aTrackingEnabled)
		{
			// A negative price, which the default getProductPrice always returns, skips the
			// purchase event; the subclass hook still runs while tracking is on.
			final float lPriceOfSubscription = getProductPrice(aProduktSKU);
			if (lPriceOfSubscription >= 0)
			{
				trackEvent(TRACKING_CATEGORY_PAYMENT, TRACKING_ACTION_PAYMENT, aProduktSKU, lPriceOfSubscription);
			}
			// feuere neuhinzugekommenes Ereignis
			onTrackPurchaseFinished(aProduktSKU);
		}
	}

	protected void onTrackPurchaseFinished(String aProduktSKU) {}

	/*##########################################################################*/
	static public void updateUserProperties(final Context aContext)
	{
		final Context lContext = aContext.getApplicationContext();
		if( lContext instanceof AbstractApplication ) ((AbstractApplication) lContext).updateUserProperties();
	}

	/*##########################################################################*/
	private synchronized void updateUserProperties()
	{
		if (aTrackingEnabled && aFirebaseAnalytics != null)
		{
			// The property reflects only payment subscriptions, so a coupon alone still reports
			// "kein_abo".
			aFirebaseAnalytics.setUserProperty("abo_status", hasPaymentSubscription() ? "abo" : "kein_abo");
		}
	}

	/*##########################################################################*/
	static public int getActivityCount(final Context aContext)
	{
		final Context lContext = aContext.getApplicationContext();
		// Falls back to 1 when the application is not an AbstractApplication.
		return lContext instanceof AbstractApplication ?  ((AbstractApplication) lContext).getActivityCount() : 1;
	}

	/*##########################################################################*/
	int getActivityCount()
	{
		return aActivityCount;
	}

	/*##########################################################################*/
	protected void onActivityStart(final Activity aActivity)
	{
		// The post-increment compares the old count, so only the start that takes it from 0 to 1
		// runs this block; a second activity started on top (count 1 to 2) skips it.
		if( aActivityCount++ == 0 )
		{
			// When a restart was launched no session start is marked pending, but the pulse, the
			// payment vault call and the start counting still run.
			if (!try_restart_if_needed(aActivity))
			{
				aPendingActivityStart = true;
				aPendingActivityStop = false;
			}

			enablePulse(aActivity);
			PaymentVault.INSTANCE.onAppUp(this);

			final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			// Starts made while the screen is off do not count as app starts.
			if (powerManager.isInteractive()) addAppStartToPreferences();
		}

		// The pending session start waits for the first AnalyticsActivity; non-analytics
		// activities started before it leave the flag set.
		if( aPendingActivityStart && aActivity instanceof AnalyticsActivity )
		{
			aPendingActivityStart = false;
			((AnalyticsActivity) aActivity).onSessionStart();
		}

		// NetworkDownActivity and FullscreenInteractionActivity never become the current activity
		// or the ContextProvider context.
		if (aActivity instanceof NetworkDownActivity) this.aNetworkDownIsUp = true;
		else if (!(aActivity instanceof FullscreenInteractionActivity))
		{
			this.aActivity = aActivity;
			this.aNetworkDownIsUp = false;
			ContextProvider.setContext(aActivity);
			if (1 == aActivityCount) lateInitOnFirstActivityStart();
		}

		// Disable or enable Ads - based on subscription...
		AdsFactory.setEnabled(!hasSubscription());
		AdsFactory.onActivityStarted(aActivity);
	}

	/*##########################################################################*/
	protected void onActivityStop(final Activity aActivity)
	{
		// The ads layer hears about every stop first. A stop at count 0 only logs, so the count
		// never goes negative.
		AdsFactory.onActivityStopped(aActivity);
		if( aActivityCount == 0 )
		{
			if( DebugFlags.ANALYTICS_TRACKING ) Log.w(this, ".onActivityStop() - activity count was zero already!");
		}
		else if( --aActivityCount == 0 )
		{
			if( DebugFlags.ANALYTICS_TRACKING ) Log.d(this, ".onActivityStop() - last activity seen");

			// With the last activity gone, the pulse goes off, the payment vault is told, a
			// session stop is marked pending, the last page view is forgotten and the down time is
			// stamped for needsRestart.
			disablePulse();
			PaymentVault.INSTANCE.onAppDown(this);

			aPendingActivityStart = false;
			aPendingActivityStop = true;
			aGoogleAnalyticsLastPageView = null;
			this.aActivity = null;
			refreshDownAtTime();
		}

		// The session stop goes to the stopping activity when it is an AnalyticsActivity.
		// Otherwise the flag waits for a later AnalyticsActivity stop or for a foreground return
		// without a restart.
		if( aPendingActivityStop && aActivity instanceof AnalyticsActivity )
		{
			aPendingActivityStop = false;
			((AnalyticsActivity) aActivity).onSessionStop();
		}

		if (aActivity instanceof NetworkDownActivity) this.aNetworkDownIsUp = false;
	}

	/*##########################################################################*/
	protected void onActivityPause(Activity a)
	{
		// Every pause stamps the down time; the next resume either clears it or, after thirty
		// minutes, restarts through the splash.
		refreshDownAtTime();
		AdsFactory.onActivityPaused(a);
	}

	/*##########################################################################*/
	@CallSuper protected void onActivityResume(final Activity aActivity)
	{
		// Resume also updates the current activity, which covers returns to an activity that was
		// already started and so never passed through onActivityStart.
		if (aActivity != this.aActivity && !(aActivity instanceof FullscreenInteractionActivity))
		{
			this.aActivity = aActivity;
			ContextProvider.setContext(aActivity);
		}

		AdsFactory.setEnabled(!hasSubscription());
		// The ads layer is told about the resume only when no restart was launched.
		if (!try_restart_if_needed(aActivity))
			AdsFactory.onActivityResumed(aActivity);
	}

	private void refreshDownAtTime()
	{
		aDownAt = SystemClock.elapsedRealtime();
	}
	private void clearDownAtTime()
	{
		aDownAt=0;
	}
	public boolean needsRestart()
	{
		// True before any splash was seen, or when a down time is stamped and at least 1,800,000
		// ms have passed since it; aDownAt of 0 means no down time.
		return !aSplashSeen || ( aDownAt!=0 && (SystemClock.elapsedRealtime() - TIME_DOWN_UNTIL_RESTART >= aDownAt) );
	}




	/*##########################################################################*/
	public Class<? extends Activity> getRememberPushActivity() { return null; }

	/**
	 * The action is the package name plus ".action.Main", e.g. package "a.b" gives
	 * "a.b.action.Main".
	 */
	protected String getMainAction() { return getPackageName() + ".action.Main"; }

	/*##########################################################################*/
	protected Intent getStartupIntent()
	{
		final Intent lIntent = new Intent(getMainAction());
		// Limiting the intent to this package means only this app's components can resolve it.
		lIntent.setPackage(getPackageName());
		return lIntent;
	}

	public boolean isNetworkDownUp()
	{
		return this.aNetworkDownIsUp;
	}

	public Activity getActivity()
	{
		return this.aActivity;
	}

	public SessionHandler getSessionHandler()
	{
		return (SessionHandler) this.aSessionHandler;
	}

	public static SessionHandler getSessionHandler(final Context aContext)
	{
		final Context lContext = aContext.getApplicationContext();
		return lContext instanceof AbstractApplication ? ((AbstractApplication) lContext).getSessionHandler() : null;
	}

	/*##########################################################################*/
	public void startInAppBrowser(String aURL)
	{
	}

	/*##########################################################################*/
	public String getAppInfo()
	{
		// Builds a multi-line report: device info, app version and, when Google Play payment is
		// enabled, coupon and subscription lines. Each line ends with '\n', the last one is
		// trimmed, and null is returned if nothing was added.
		final StringBuilder lInfo = new StringBuilder();
		final Calendar lCalendar = Calendar.getInstance();
		final String lInfos = DeviceInfoUtil.getAllInfo(this);
		final Resources lResources = getResources();

		if( lInfos != null )
		{
			lInfo.append(lInfos).append('\n');
		}

		final String lAppVer = getAppVersionLong();
		if( lAppVer != null )
		{
			lInfo.append("App Version: ").append(lAppVer).append('\n');
		}

		if ( lResources.getBoolean(R.bool.hasGooglePlayPayment) )
		{
			if (hasCouponSubscriptionSupport() || hasCouponSubscription())
			{
				lInfo.append("Gutschein: ");
				final String lCoupon = AbstractSession.getInstance().getCoupon();
				// getCouponEndDate fills the shared calendar and returns true when an end date is
				// known; without one, the text depends only on whether a coupon string exists.
				if (AbstractSession.getInstance().getCouponEndDate(lCalendar))
				{
					lInfo.append("aktiv - ");
					if (lCoupon != null) lInfo.append(lCoupon).append(" - ");
					lInfo.append("Laufzeit bis vorraussichtlich ").append(lCalendar.get(Calendar.DAY_OF_MONTH)).append(". ");
					// The month is written as its German name when available, otherwise as a
					// number followed by a period.
					final String lMonth = lCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.GERMAN);
					if (lMonth != null && !lMonth.isBlank())
						lInfo.append(lMonth).append(' ');
					else
						lInfo.append(lCalendar.get(Calendar.MONTH) + 1).append(". ");
					lInfo.append(lCalendar.get(Calendar.YEAR));
				}
				else if (lCoupon == null) lInfo.append("nicht aktiv");
				else lInfo.append("aktiv - ").append(lCoupon);
				lInfo.append('\n');
			}

			if (hasPaymentSubscriptionSupport())
			{
				lInfo.append("Abo: ");

				if (hasPaymentSubscription())
				{
					final CrossDeviceCoupon lTicket = PaymentVault.INSTANCE.getCrossDeviceCoupon();

					if (lTicket != null) {
						// getExpireTime is in seconds, so it is multiplied by 1000L in long
						// arithmetic before being used as milliseconds.
						lCalendar.setTimeInMillis(lTicket.getExpireTime() * 1000L);
						lInfo.append("Abo vorhanden - Laufzeit bis vorraussichtlich ").append(lCalendar.get(Calendar.DAY_OF_MONTH)).append(". ");
						final String lMonth = lCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.GERMAN);
						if (lMonth != null && !lMonth.isBlank())
							lInfo.append(lMonth).append(' ');
						else
							lInfo.append(lCalendar.get(Calendar.MONTH) + 1).append(". ");
						lInfo.append(lCalendar.get(Calendar.YEAR));
					} else lInfo.append("Abo vorhanden");
				} else lInfo.append("kein Abo gebucht");

				lInfo.append('\n');
			}
		}
		// Cuts off the trailing newline of the last line.
		return lInfo.length() > 0 ? lInfo.substring(0, lInfo.length() - 1) : null;
	}

	/*##########################################################################*/
	private void addAppStartToPreferences()
	{
		// Both counters rise by one for the same start, each with its own edit and asynchronous
		// apply.
		SharedPreferences lPref = getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);

		if( lPref != null )
		{
			final int lAppStart = lPref.getInt(PROP_APP_START, 0);
			lPref.edit().putInt(PROP_APP_START, lAppStart + 1).apply();
		}

		if( lPref != null )
		{
			final int lAppStartInteractions = lPref.getInt(PROP_APP_START_INTERACTIONS, 0);
			lPref.edit().putInt(PROP_APP_START_INTERACTIONS, lAppStartInteractions + 1).apply();
		}
	}

	/*##########################################################################*/
	public static int getAppStarts(final Context aContext)
	{
		final SharedPreferences lPref = aContext.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
		if( lPref != null ) return lPref.getInt(PROP_APP_START, 0);
		return 0;
	}

	/*##########################################################################*/
	public static int getAppStartsInteractions(final Context aContext)
	{
		final SharedPreferences lPref = aContext.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
		if( lPref != null ) return lPref.getInt(PROP_APP_START_INTERACTIONS, 0);
		return 0;
	}

	/*##########################################################################*/
	public static void clearAppStartsInteractions(final Context aContext)
	{
		final SharedPreferences lPref = aContext.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
		if( lPref != null ) lPref.edit().remove(PROP_APP_START_INTERACTIONS).apply();
		if( AbstractAppConfig.getInstance() != null ) AbstractAppConfig.getInstance().clearAppStartInteractions(aContext);
	}

	/*##########################################################################*/
	public static boolean shouldShowRatingInfo(final Context aContext)
	{
		// Example: with a minimum of 5, this returns true from the fifth counted start on, until
		// setRatingInfoShown stores the flag. A negative minimum or a rating popup disabled in the
		// session gives false.
		if ( MIN_APP_STARTS_RATING_INFO >= 0 && AbstractSession.getInstance().isRatingPopupEnabled())
		{
			final SharedPreferences lPref = aContext.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
			if ( lPref != null && !lPref.getBoolean(PROP_RATING_INFO_SHOWN, false) &&
			     lPref.getInt(PROP_APP_START, 0) >= MIN_APP_STARTS_RATING_INFO )
			{
				return true;
			}
		}
		return false;
	}

	/*##########################################################################*/
	public static void setRatingInfoShown(final Context aContext)
	{
		final SharedPreferences lPref = aContext.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
		if( lPref != null ) lPref.edit().putBoolean(PROP_RATING_INFO_SHOWN, true).apply();
	}

	/*##########################################################################*/
	public static boolean shouldShowInteractionActivity(final Context aContext)
	{
		final SharedPreferences lPref = aContext.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
		final int lInteractionCount = lPref.getInt(PROP_APP_START_INTERACTIONS, 0);
		// The current time is passed as whole seconds since the epoch, cast to int; without an
		// AbstractAppConfig instance the answer is false.
		return AbstractAppConfig.getInstance() != null ?
				AbstractAppConfig.getInstance().shouldShowInteractionActivity(aContext, lInteractionCount, (int) (System.currentTimeMillis() / 1000)) : false;
	}

	/*##########################################################################*/
	public static void startInteractionActivityFor(final Context aContext)
	{
		if( AbstractAppConfig.getInstance() != null )
		{
			final SharedPreferences lPref = aContext.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
			final int lInteractionCount = lPref.getInt(PROP_APP_START_INTERACTIONS, 0);
			AbstractAppConfig.getInstance().startInteractionActivityFor(aContext, lInteractionCount, (int) (System.currentTimeMillis() / 1000));
		}
	}

	/*##########################################################################*/
	public static void setCurrentStreamChannel(final Context aContext, int aStreamChannel)
	{
		final SharedPreferences.Editor lEditor = aContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		// A channel of 0 removes the key, which getCurrentStreamChannel then reports as its
		// default of 0.
		if( aStreamChannel == 0 ) lEditor.remove(PROP_STREAM_CHANNEL);
		else                      lEditor.putInt(PROP_STREAM_CHANNEL, aStreamChannel);
		lEditor.apply();
	}

	/*##########################################################################*/
	public static int getCurrentStreamChannel(final Context aContext)
	{
		return aContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(PROP_STREAM_CHANNEL, 0);
	}

	/*##########################################################################*/
	public static void setStreamChannelGroupWasSelected(final Context aContext, int aStreamChannelGroup)
	{
		final SharedPreferences.Editor lEditor = aContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		// -1 removes the key; the getter then returns 0, not -1.
		if( aStreamChannelGroup == -1 ) lEditor.remove(PROP_STREAM_CHANNEL_GROUP);
		else                            lEditor.putInt(PROP_STREAM_CHANNEL_GROUP, aStreamChannelGroup);
		lEditor.apply();
	}

	/*##########################################################################*/
	public static void setInteractionActivityShownOnAppStart(final Context aContext, int aAppStartCount)
	{
		if( AbstractAppConfig.getInstance() != null ) AbstractAppConfig.getInstance().setInteractionActivityShownOnAppStart(aContext, aAppStartCount, (int) (System.currentTimeMillis() / 1000));
	}

	/*##########################################################################*/
	public static int getStreamChannelGroupWasSelected(final Context aContext)
	{
		return aContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(PROP_STREAM_CHANNEL_GROUP, 0);
	}

	/*##########################################################################*/
	public static void loadAndInitAdsFactory(final Context aContext)
	{
		// Enables the factory before loading the session's ad config and triggering
		// initialisation.
		AdsFactory.setEnabled(true);
		AdsFactory.load(AbstractSession.getAppDataAdConfig());
		AdsFactory.triggerInitialize(aContext);
	}

	/*##########################################################################*/
	public static void disableAdsFactory()
	{
		AdsFactory.setEnabled(false);
	}


	/**
	 * Initializes the consent tool and triggers its server request, unless a subscription exists or the consent tool is disabled.
	 **/
	public static void initPresentConsentTools(final Context aContext)
	{

		 if ( ! hasSubscription(aContext) && aContext.getResources().getBoolean(R.bool.useCmpGDPR))
		 {

			 // The stored app start count is passed to the consent tool, and the server request is
			 // triggered only after a successful init.
			 boolean lInitCorrect = CMPWrapper.init(aContext, AbstractAppConfig.showCmpGdprToolCloseButton(), getAppStarts(aContext));

			 if ( lInitCorrect )
		     {
			     CMPWrapper.triggerServerRequest(aContext);
		     }
		 }
	}

	/*##########################################################################*/
	public static boolean shouldShowPresentConsentTool(final Context aContext)
	{
		if (hasSubscription(aContext))   return false;

		if (aContext.getResources().getBoolean(R.bool.useCmpGDPR))
		{
			// Showing requires both that the consent tool reports a need and that the app-start
			// interval allows it.
			return CMPWrapper.needShowConsentTool() && shouldShowConsentToolGDPRByAppState(aContext);
		}
		else return false;
	}

	/*##########################################################################*/
	public static boolean isPresentConsentToolVisible(final Context aContext)
	{
		if ( aContext.getResources().getBoolean(R.bool.useCmpGDPR) )
		{
			return CMPWrapper.isCMPToolVisible(aContext);
		}
		else return false;
	}

	/*##########################################################################*/
	private static boolean shouldShowConsentToolGDPRByAppState(Context aContext)
	{
		final long lAppStarts = getAppStarts(aContext);
		final long lAppStartShownOn = CMPWrapper.getLastAppStartCmpToolWasShown(aContext);
		final long lGDPRShowInterval = AbstractAppConfig.getCmpGdprToolShowInterval();

		// Example: interval 3 with the tool last shown at start 4 allows it again from start 7 on
		// (4 + 3 ≤ 7). A last-shown value of 0 or less means never shown, which always passes. A
		// non-positive interval, or having shown it already this run, blocks it.
		return !hasSubscription(aContext) &&
				lGDPRShowInterval > 0 &&
				!CMPWrapper.getShownThisAppRun(aContext) &&
				( lAppStartShownOn <= 0 || lAppStartShownOn + lGDPRShowInterval <= lAppStarts );
	}

	/*##########################################################################*/
	public static void showPresentConsentTool(final Context aContext)
	{

		if ( !hasSubscription(aContext) && aContext.getResources().getBoolean(R.bool.useCmpGDPR) && !CMPWrapper.isCMPToolVisible(aContext) )
	    {
		    // Only a FragmentActivity can host the native consent tool; any other context records
		    // a non-fatal exception instead of showing it.
		    if ( aContext instanceof FragmentActivity )
		    {
			         CMPWrapper.showConsentToolNative((FragmentActivity) aContext);

		    }
		    else
		    {

			    FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("Show consentToolGDPR called on a Context which is not a FragmentActivity"));
		    }
	    }
	}

	/*##########################################################################*/
	public static void closePresentConsentTool(final Context aContext)
	{
		if ( aContext.getResources().getBoolean(R.bool.useCmpGDPR) )
		{
			// The context must be a FragmentActivity, otherwise the cast throws
			// ClassCastException.
			CMPWrapper.closeConsentTool((FragmentActivity) aContext);
		}
	}

	/*##########################################################################*/
	@Override public void onCmpOnTrackEvent(String aCategory, String aAction, String aLable)
	{
		// Consent tool events carry no value, so -1 keeps the value parameter out.
		trackEvent(aCategory, aAction, aLable, -1);
	}

	/*##########################################################################*/
	@Override public void onCmpShowPrivacyClicked()
	{
	}

	/*##########################################################################*/
	@Override public void onCmpShowSubscriptionFaqClicked()
	{
	}

	/*##########################################################################*/
	@Override public void onCmpShowSubscriptionClicked()
	{
	}

	/*##########################################################################*/
	public static void recordFirebaseException(final Throwable aThrowable)
	{
			FirebaseCrashlytics.getInstance().recordException(aThrowable);
	}

	/*##########################################################################*/
	public boolean showEmbeddedInterstitial()
	{
		return false;
	}

	/*##########################################################################*/
	public static boolean showEmbeddedInterstitial(final Context aContext)
	{
		// Unlike the other static helpers, this one tests the given context itself rather than its
		// application context.
		return aContext instanceof AbstractApplication ? ((AbstractApplication) aContext).showEmbeddedInterstitial() : false;
	}

	/*##########################################################################*/
	public static void setLayerShownThisSession(final Context aContext, boolean aLayerShown)
	{
		SharedPreferences.Editor lEditor = aContext.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).edit();
		// false removes the key instead of storing false; wasLayerShown treats a missing key as
		// false.
		if( !aLayerShown ) lEditor.remove(PROP_LAYER_SHOWN);
		           else    lEditor.putBoolean(PROP_LAYER_SHOWN, true);
		lEditor.apply();
	}

	/*##########################################################################*/
	public static boolean wasLayerShown(final Context aContext)
	{
		final SharedPreferences lPref = aContext.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
		return lPref != null ? lPref.getBoolean(PROP_LAYER_SHOWN, false) : false;
	}

	/**
	 * Handler bound to the main looper. Message 0, posted with a delay by disablePulse,
	 * unregisters the PIT receiver; errors such as the receiver not being registered are only
	 * printed.
	 */
	private static class PITHandler extends Handler
	{
		private final AbstractApplication aApplication;

		/*##########################################################################*/
		public PITHandler(AbstractApplication aApplication)
		{
			super(aApplication.getMainLooper());
			this.aApplication = aApplication;
		}

		/*##########################################################################*/
		@Override public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 0:
				{
					try
					{
						aApplication.unregisterReceiver(aApplication.aPITReceiver);
					}
					catch(Throwable aThr)
					{
						aThr.printStackTrace();
					}
					break;
				}
			}
		}
	}

	public abstract String getAppNameAndVersion();

	private void lookupAppVersion()
	{
		// Double-checked lookup: the flag is set after the first attempt even when it fails, so
		// the package manager is queried at most once and the fields stay null after a failure.
		if( !aAppVersionLookedUp )
		{
			synchronized(this)
			{
				if( ! aAppVersionLookedUp )
				{
				try
				{
                    @SuppressWarnings("deprecation")
					final
					PackageInfo lPackageInfo = getPackageManager().getPackageInfo( getPackageName(), 0);
					if( lPackageInfo != null )
					{
						aAppVersion = Helper.selectNotEmpty(lPackageInfo.versionName);
						if( aAppVersion != null )
						{
							// Example: versionName "2.1" and versionCode 40 give "2.1 (40)";
							// without a usable name the long form is just "40".
							aAppVersionLong = aAppVersion + " (" + lPackageInfo.versionCode + ")";
						}
						else
						{
							aAppVersionLong = Integer.toString(lPackageInfo.versionCode);
						}
					}

				}
				catch(Throwable aThr)
				{
					Log.e(this, aThr);
				}
					aAppVersionLookedUp = true;
				}
			}
		}
	}

	/*##########################################################################*/
	public String getAppVersion()
	{
		lookupAppVersion();
		return aAppVersion;
	}

	/*##########################################################################*/
	public String getAppVersionLong()
	{
		lookupAppVersion();
		return aAppVersionLong;
	}

	/*##########################################################################*/
	public static String getAppVersion(final Context aContext)
	{
		final Context lContext = aContext.getApplicationContext();
		// Returns null when the application is not an AbstractApplication.
		return lContext instanceof AbstractApplication ? ((AbstractApplication) lContext).getAppVersion() : null;
	}

	/*##########################################################################*/
	public static String getAppNameAndVersion(final Context aContext)
	{
		final Context lContext = aContext.getApplicationContext();
		return lContext instanceof AbstractApplication ?  ((AbstractApplication) lContext).getAppNameAndVersion() : null;
	}

	/*##########################################################################*/
	public static boolean isTabletApp(final Context aContext)
	{
		final Context lContext = aContext.getApplicationContext();
		return lContext instanceof AbstractApplication ? ((AbstractApplication) lContext).isTabletApp() : false;
	}

	/*##########################################################################*/
	public boolean isTabletApp()
	{
		return getResources().getBoolean(R.bool.use_tablet_version);
	}

	/*##########################################################################*/
	public boolean isTrackingEnabled()
	{
		return aTrackingEnabled;
	}

	/*##########################################################################*/
	public static boolean isTrackingEnabled(final Context aContext)
	{
		final Context lContext = aContext.getApplicationContext();
		return lContext instanceof AbstractApplication ? ((AbstractApplication) lContext).isTrackingEnabled() : false;
	}

	/*##########################################################################*/
	protected void onTrackingEnabled()
	{
	}

	/*##########################################################################*/
	synchronized boolean setTrackingEnabled(final boolean aEnable)
	{
		// Returns true only when the value changes. Enabling removes the stored key (default on)
		// and disabling stores false; then each configured tracker and Firebase follow the new
		// state.
		if( aTrackingEnabled != aEnable )
		{
			aTrackingEnabled = aEnable;
			if( aEnable ) getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(PROP_TRACKING).apply();
			      else    getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(PROP_TRACKING, false).apply();

			if (aGoogleAnalyticsTracker != null)
			{
				// Switch on/off google analytics accordingly
				if( aEnable )
				{
					// The first view after re-enabling is then not dropped as a duplicate, and the
					// legacy session restarts with the account read again from resources.
					aGoogleAnalyticsLastPageView = null;
					((GoogleAnalyticsTracker) aGoogleAnalyticsTracker).startNewSession(getString(R.string.analytics_google_analytics_account), 60, this);
				}
				else
				{
					((GoogleAnalyticsTracker) aGoogleAnalyticsTracker).stopSession();
				}
			}

			if( aGoogleAnalyticsTrackerNG != null )
			{
				if( aEnable ) aGoogleAnalyticsLastPageView = null;
				GoogleAnalytics.getInstance(this).setAppOptOut(!aEnable);
			}

			if (aFirebaseAnalytics != null)
			{
				aFirebaseAnalytics.setAnalyticsCollectionEnabled(aEnable);
			}

			onTrackingEnabled();
			return true;
		}
		return false;
	}

	/*##########################################################################*/
	public static boolean setTrackingEnabled(final Context aContext, final boolean aEnable)
	{
		final Context lContext = aContext.getApplicationContext();
		return lContext instanceof AbstractApplication ? ((AbstractApplication) lContext).setTrackingEnabled(aEnable) : false;
	}

	/*##########################################################################*/
	protected void enablePulse(final Activity aActivity)
	{
		Log.d(this, ".enablePulse()");

		((SessionHandler) this.aSessionHandler).enableSessionPulse();

		// Removing message 0 cancels a delayed unregistration still pending from disablePulse.
		aPITHandler.removeMessages(0);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			// From Android 13 the overload with flags is used with RECEIVER_NOT_EXPORTED, so
			// broadcasts from other apps are not delivered to the receiver.
			AbstractApplicationApiHelper.registerReceiver(this, aPITReceiver, aPITIntentFilter, RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(aPITReceiver, aPITIntentFilter);
		}
	}
	
	/*##########################################################################*/
	protected void disablePulse()
	{
		Log.d(this, ".disablePulse()");

		((SessionHandler) this.aSessionHandler).disableSessionPulse(); 

		// unregister the PIT receiver after a delay
		aPITHandler.removeMessages(0);
		// Unregistration waits thirty seconds (30 × 1000 ms); a return to the foreground within
		// that time removes the message in enablePulse.
		aPITHandler.sendEmptyMessageDelayed(0, 30 * DateUtils.SECOND_IN_MILLIS);
		System.gc();
	}


	public final boolean isPaymentContextInformationLoaded()
	{
		return PaymentVault.INSTANCE.hasSubscriptionPulledOnce();
	}

} // AbstractApplication
