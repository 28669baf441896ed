/*
 * Base activity that, on each start and resume, first checks whether the session, the app data or
 * the application needs renewing and, if so, hands off to the splash screen. Otherwise `onStart`
 * registers for remote-config and payment-data callbacks, and `onStop` removes them again. On
 * start it may also open one overlay per session, which is the consent tool, the rating invitation
 * or the interaction screen. Config updates, async data loads, purchase updates and each resume
 * all funnel through `doRefresh`/`dispatchRefresh` into the overridable `onRefresh`. It also
 * strips launch animations and offers helpers for swapping layouts inside the main frame.
 */
package de.evlator.gong.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.base.R;
import de.evlator.gong.model.AbstractAppConfig;
import de.evlator.gong.model.IAsyncDataLoadCallback;
import de.evlator.gong.model.IRemoteConfigCallback;
import de.evlator.gong.model.PaymentVault;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.util.IFloatingActivity;
import de.evlator.util.IHiddenActivity;

public abstract class AbstractActivity extends AnalyticsActivity implements IAsyncDataLoadCallback, IPurchaseActionListener {

	protected static final int REQUEST_CODE_LAST = 0;
	
	protected static final String EXTRA_TASK_START = "extraTaskStart";
	
	/**
	 * True only while `onRefresh` runs inside `dispatchRefresh`; `doRefresh` checks it on the main
	 * thread so that a refresh requested from within `onRefresh` is dropped instead of nested.
	 */
	private boolean aInRefresh;

	/**
	 * Kept in a field so that the same instance added in `onStart` can be removed in `onStop`;
	 * load failures are ignored, and successes go to `onRemoteConfigLoadSuccess`.
	 */
	private final IRemoteConfigCallback aObserver = new IRemoteConfigCallback() {

		@Override
		public void onConfigLoadSuccess(boolean isNew) {
			AbstractActivity.this.onRemoteConfigLoadSuccess(isNew);
		}

		@Override
		public void onConfigLoadFailed(boolean isCache) {
			// noop
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after the superclass `onCreate`, so subclass hooks see the base setup already done.
		onPreCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!isFinishing()) {
			SessionHandler sessionHandler = getSessionHandler();
			// The splash intent gets two flags: the session and app-data checks combined into one,
			// and the restart flag. The splash activity itself is exempt, and when
			// `getSplashIntent` returns null, normal start continues.
			if (sessionHandler.isSessionRefreshRequired()
					|| sessionHandler.isAppDataRefreshRequired()
					|| ((AbstractApplication)getApplication()).needsRestart()) {
				if (!(this instanceof SplashActivity)) {
					Intent intent = AbstractApplication.getInstance().getSplashIntent(this, sessionHandler.isSessionRefreshRequired() || sessionHandler.isAppDataRefreshRequired(), ((AbstractApplication)getApplication()).needsRestart());
					if (intent != null) {
						startActivity(intent);
						// Returning here means the config and payment listeners are not registered
						// for this start.
						return;
					}
				}
			}
			AbstractAppConfig.addAppConfigListener(aObserver);
			PaymentVault.INSTANCE.addAsyncDataLoadCallback(this);
			// Overlays are only shown for ordinary activities, at most one per start, in the order
			// consent tool, rating, interaction. Marking the layer shown makes `wasLayerShown`
			// block further overlays for the session.
			if (!(this instanceof IHiddenActivity) && !(this instanceof SplashActivity) && !(this instanceof IFloatingActivity)) {
				if (!AbstractApplication.isPresentConsentToolVisible(this) && !AbstractApplication.wasLayerShown(this)) {
					if (!AbstractApplication.hasSubscription(this) && AbstractApplication.shouldShowPresentConsentTool(this)) {
						AbstractApplication.setLayerShownThisSession(this, true);
						AbstractApplication.showPresentConsentTool(this);
						return;
					}
					if (AbstractApplication.shouldShowRatingInfo(this)) {
						AbstractApplication.setLayerShownThisSession(this, true);
						RatingInvitationActivity.startActivity(this);
						return;
					}
					if (!AbstractApplication.hasSubscription(this) && AbstractApplication.shouldShowInteractionActivity(this)) {
						// Sobald es eine Config nachladen kann, wird auch angezeigt
						if (AbstractAppConfig.getInstance() != null) {
							// Marked shown only when a config instance exists, so without one the
							// interaction screen is retried on a later start.
							AbstractApplication.setLayerShownThisSession(this, true);
							AbstractApplication.startInteractionActivityFor(this);
						}
					}
				}
			}
		}
	}

	@Override
	protected void onStop() {
		try {
			AbstractAppConfig.removeAppConfigListener(aObserver);
		} catch (Throwable t) {
			// The `Throwable` is only printed, so the payment callback removal and `super.onStop`
			// still run.
			t.printStackTrace();
		}
		PaymentVault.INSTANCE.removeAsyncDataLoadCallback(this);
		super.onStop();
	}

	protected SessionHandler getSessionHandler() {
		return ((AbstractApplication)getApplicationContext()).getSessionHandler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing()) {
			AbstractApplication.updateUserProperties(this);

			// Same redirect condition as `onStart`; when it redirects, the refresh is skipped,
			// otherwise each resume ends in a refresh.
			if (!(this instanceof SplashActivity) && (getSessionHandler().isSessionRefreshRequired()
					|| getSessionHandler().isAppDataRefreshRequired()
					|| ((AbstractApplication)getApplication()).needsRestart())) {
				Intent intent = AbstractApplication.getInstance().getSplashIntent(this,
						getSessionHandler().isSessionRefreshRequired()
						|| getSessionHandler().isAppDataRefreshRequired()
						, ((AbstractApplication)getApplication()).needsRestart());
				if (intent != null) {
					startActivity(intent);
				}
			} else {
				dispatchRefresh();
			}
		}
	}

	@Override
	protected void onSessionStart() {
		super.onSessionStart();
		// versuche eine Broadcast Factory zu bauen (oder zu aktualisieren)
		BroadcastFactoryNG.update();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		// Ich bin cool genug, um ohne Animationen auszukommen!
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Both overloads add `FLAG_ACTIVITY_NO_ANIMATION` before delegating. The caller's intent
		// is modified in place, so a reused intent keeps the flag.
		super.startActivityForResult(intent, requestCode, options);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Ich bin cool genug, um ohne Animationen auszukommen!
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Ignored while finishing. Off the main thread the refresh is posted to the UI thread without
	 * checking `aInRefresh`; on the main thread, a call made during `onRefresh` is skipped.
	 */
	public final void doRefresh() {
		if (!isFinishing()) {
			if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
				runOnUiThread(this::dispatchRefresh);
			} else if (! aInRefresh) {
				dispatchRefresh();
			}
		}
	}

	protected final boolean isRefreshing() {
		return aInRefresh;
	}

	private void dispatchRefresh() {
		aInRefresh = true;
		// The `finally` resets the flag even if `onRefresh` throws, so later refreshes are not
		// blocked.
		try {
			onRefresh();
		} finally {
			aInRefresh = false;
		}
	}

	/**
	 * The default closes the consent tool once a subscription exists; overrides should call super
	 * to keep that behaviour.
	 */
	public void onRefresh() {
		if (AbstractApplication.hasSubscription(this) && AbstractApplication.isPresentConsentToolVisible(this))
			AbstractApplication.closePresentConsentTool(this);
	}

	/**
	 * Null when `R.id.mainframe` is missing or is not a `ViewGroup`.
	 */
	protected ViewGroup getMainFrame() {
		View view = findViewById(R.id.mainframe);
		if (view instanceof ViewGroup) {
			return (ViewGroup)view;
		}
		return null;
	}

	/**
	 * Replaces all children with the inflated layout; with no main frame nothing is inflated and
	 * null is returned.
	 */
	protected ViewGroup setMainFrame(int resourceId) {
		ViewGroup parent = getMainFrame();
		if (parent != null) {
			parent.removeAllViews();
			View.inflate(this, resourceId, parent);
		}
		return parent;
	}

	protected void parkFocus() {
		// Re-posts itself to the UI thread, since focus is requested on views.
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			runOnUiThread(this::parkFocus);
			return;
		}
		ViewGroup parent = getMainFrame();
		if (parent != null) {
			// Only searches inside the main frame; if `park_focus` is absent, focus stays where it
			// is.
			View view = parent.findViewById(R.id.park_focus);
			if (view != null) {
				view.requestFocusFromTouch();
			}
		}
	}

	protected void onRemoteConfigLoadSuccess(boolean isNew) {
		// A config that is not new, for example a repeat of a cached one, causes no refresh.
		if (isNew) {
			doRefresh();
		}
	}

	protected void onPreCreate(Bundle savedInstanceState) {
	}

	@Override
	public void onAsyncDataLoaded() {
		// Loaded async data and updated purchases both trigger a refresh; the other purchase
		// callbacks are empty defaults for subclasses to override.
		doRefresh();
	}

	@Override
	public void onSkuDetailsUpdated() {
	}

	@Override
	public void onQueryPurchasesDone() {
	}

	@Override
	public void onPurchaseFinished(String sku, String orderId, String purchaseData, String purchaseToken, Object extra) {
	}

	@Override
	public void onPurchaseAlreadyOwned() {
	}

	@Override
	public void onPurchaseFailed(String message) {
		// Optionale Methode
	}

	@Override
	public void onPurchasesUpdated() {
		doRefresh();
	}

	@Override
	public void onPurchaseAbort() {
		// Optionale Methode
	}

	@Override
	public void onConsumeItemFinished() {
		// Optionale Methode
	}

	@Override
	public void onConsumeItemFailed(String message) {
		// Optionale Methode
	}

	@Override
	public void onCrossDeviceCouponFinished(CrossDeviceCoupon coupon) {
		// Optionale Methode
	}

	@Override
	public void onCrossDeviceCouponFailed(String message) {
		// Optionale Methode
	}

	@Override
	public void onTrackPurchaseDone(String purchaseToken) {
		// Optionale Methode
	}

}
