/*
 * Base activity for the EPG screens that keeps per-screen state in the extras of its own launch
 * Intent and reacts to them on refresh. Short messages can be written into an Intent by the static
 * helpers or shown directly. onRefresh consumes the message extras once, and setShortMessage
 * slides a bottom text view in and schedules its hiding. A time selection stores a minute-aligned
 * seconds value in the Intent and then calls doRefresh. Subscription checks forward to the
 * application object, and hasSubscription is cached until the next refresh or stop.
 */
package de.evlator.gong.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.provider.Browser;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import de.evlator.gong.base.R;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon;
import de.evlator.ui.IHookable;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.animation.TranslateAnimationUtils;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Log;

public abstract class AbstractEPGActivity extends AbstractActivity {

	protected static final String EXTRA_KLACKVIEW = "klackview";
	protected static final String EXTRA_CHANNEL = "channel";
	public static final String EXTRA_CHANNELGROUP = "channelgroup";
	public static final String EXTRA_GENRE = "genre";
	protected static final String EXTRA_KEEP_STATE = "keepState";
	protected static final String EXTRA_RECREATE = "recreate";

	protected static final String EXTRA_SCROLL_X = "scrollX";
	protected static final String EXTRA_SCROLL_Y = "scrollY";
	public static final String EXTRA_SHORTTEXT_MESSAGE = "_smt";
	public static final String EXTRA_SHORTTEXT_DURATION = "_smd";
	public static final String EXTRA_SHORTTEXT_CLEAR = "_smc";
	protected static final String EXTRA_TIME_IN_SECONDS_USED = "timeUsed";
	public static final String EXTRA_TIME_IN_SECONDS = "time";
	public static final String EXTRA_TIME_HINT = "timeHint";

	public static final String EXTRA_FROM_EXTERN = "fromExtern";
	public static final String EXTRA_WIDGET_EXTERNAL = "widgetExternal";
	public static final String EXTRA_EXTERN_DATA = "url_from_extern";
	public static final String EXTRA_TO_OPEN_VIEW = "toOpenView";
	public static final String EXTRA_PREF = "extra_preferences";

	public static final int REQUEST_CODE_FIRST = 0;
	protected static final int REQUEST_CODE_LAST = REQUEST_CODE_FIRST;

	public static final String EXTRA_LAYER_ID = "extra_layer_id";
	public static final String EXTRA_LAYER_DATA = "extra_layer_data";

	protected static final int LAYOUT_KEEP = 0;
	protected static final int LAYOUT_NONE = -1;

	/**
	 * Durations in milliseconds. SHORTTEXT_SHORT is the default and is never stored as an Intent
	 * extra.
	 */
	public static final long SHORTTEXT_SHORT = 2000l;
	public static final long SHORTTEXT_LONG = 5000l;
	public static final long SHORTTEXT_EXTRA_LONG = 10000l;

	/**
	 * While aHasSubscriptionDone is set, hasSubscription returns the cached aHasSubscription.
	 * onRefresh and onStop clear the flag so the application is asked again.
	 */
	private boolean aHasSubscription, aHasSubscriptionDone;
	/**
	 * The main-thread handler and the single reusable auto-hide runnable are created lazily on the
	 * first non-blank message. Reusing one runnable lets removeCallbacks cancel a pending hide.
	 */
	private Handler mShortMessageHandler;
	private Runnable mShortMessageCallback;

	/**
	 * Falls back in order: the index from EXTRA_CHANNELGROUP, the session's last chosen group, its
	 * default group, then the all-user or all-main group. When the extra is exactly 0 and every
	 * lookup fails, null is returned without that last fallback. A missing extra (-1) still
	 * reaches it.
	 */
	protected ChannelGroup getCurrentChannelGroup() {

		final int tIndex = getIntent().getIntExtra(EXTRA_CHANNELGROUP, -1);
		final AbstractSession tSession = AbstractSession.getInstance();
		ChannelGroup tGroup = (tIndex != -1) ? tSession
				.getCurrentChannelGroup(tIndex) : null;
		if (tGroup == null) {
			tGroup = tSession.getCurrentChannelGroup(tSession
					.getLastChosenChannelGroup());
		}
		if (tGroup == null) {
			tGroup = tSession.getCurrentDefaultChannelGroup();
		}
		if (tGroup == null && tIndex != 0) {
			tGroup = tSession.isCurrentUserChannelGroups() ? ChannelGroup.ALL_USER
					: ChannelGroup.ALL_MAIN;
		}
		return tGroup;
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		// Makes the next hasSubscription call ask the application again.
		aHasSubscriptionDone = false;

		final Intent intent = getIntent();
		// Message extras are removed once shown, so a later refresh does not show the same message
		// again. A clear request is consumed the same way.
		if (intent.hasExtra(EXTRA_SHORTTEXT_MESSAGE)) {
			final long tDuration = intent.getLongExtra(
					EXTRA_SHORTTEXT_DURATION, SHORTTEXT_SHORT);
			final String tMessage = intent.getStringExtra(EXTRA_SHORTTEXT_MESSAGE);
			setShortMessage(tDuration, tMessage);

			// clean extras
			intent.removeExtra(EXTRA_SHORTTEXT_DURATION);
			intent.removeExtra(EXTRA_SHORTTEXT_MESSAGE);
		} else {
			if (intent.getBooleanExtra(EXTRA_SHORTTEXT_CLEAR, false)) {

				// clean extras
				intent.removeExtra(EXTRA_SHORTTEXT_CLEAR);

				// hide
				clearShortMessage();
			}
		}
	}

	/**
	 * Marks the Intent so the target's next onRefresh hides the message, dropping any pending text
	 * and duration.
	 */
	public static Intent clearShortMessage(final Intent intent) {
		intent.removeExtra(EXTRA_SHORTTEXT_MESSAGE);
		intent.removeExtra(EXTRA_SHORTTEXT_DURATION);
		intent.putExtra(EXTRA_SHORTTEXT_CLEAR, true);
		return intent;
	}

	public void clearShortMessage(final Context context) {
		if (context instanceof AbstractEPGActivity) {
			((AbstractEPGActivity) context).clearShortMessage();
		}
	}

	public void clearShortMessage() {
		setShortMessage(-1, (String) null);
	}

	public Intent setShortMessage(final Intent intent, final int tResId,
			final Object... params) {
		return setShortMessage(this, intent, tResId, params);
	}

	public void setShortMessage(final Context context, final int tResId,
			final Object... params) {
		if (context instanceof AbstractEPGActivity) {
			((AbstractEPGActivity) context).setShortMessage(tResId, params);
		}

	}


	public static Intent setShortMessage(final Context context, final Intent intent,
			final int tResId, final Object... params) {
		
		return setShortMessage(context, intent, SHORTTEXT_SHORT, tResId, params);
	}

	public void setShortMessage(final int tResId, final Object... params) {
		setShortMessage(SHORTTEXT_SHORT, tResId, params);
	}

	public static Intent setShortMessage(final Intent intent,
			final String tMessage) {
		return setShortMessage(intent, SHORTTEXT_SHORT, tMessage);
	}

	public static void setShortMessage(final Context context, final String tMessage) {
		if(context instanceof AbstractEPGActivity){
			((AbstractEPGActivity)context).setShortMessage(tMessage);
		}
	}
	
	public void setShortMessage(final String tMessage) {
		setShortMessage(SHORTTEXT_SHORT, tMessage);
	}

	public Intent setShortMessage(final Intent intent, final long tDuration,
			final int tResId, final Object... params) {
		return setShortMessage(this, intent, tDuration, tResId, params);
	}
	
	/**
	 * Resolves the string resource through the given context. With a null context the Intent is
	 * returned unchanged and no message is added.
	 */
	public static Intent setShortMessage(final Context context, final Intent intent, final long tDuration,
										 final int tResId, final Object... params) {

		if(context == null){
			return intent;
		}
		
		final String tMessage = context.getString(tResId, params);
		return setShortMessage(intent, tDuration, tMessage);
	}

	public static void setShortMessage(final Context context, final long tDuration,
											final int tResId, final Object... params) {
		if(context instanceof AbstractEPGActivity){
			((AbstractEPGActivity)context).setShortMessage(tDuration, tResId, params);
		}
	}
	
	public void setShortMessage(final long tDuration, final int tResId,
			final Object... params) {
		final String tMessage = getString(tResId, params);
		setShortMessage(tDuration, tMessage);
	}

	public static Intent setShortMessage(final Intent intent,
			final String tMessage, final long tDuration) {
		return setShortMessage(intent, tDuration, tMessage);
	}
	public static void setShortMessage(final Context context
			, final String tMessage, final long duration) {
		if(context instanceof AbstractEPGActivity){
			((AbstractEPGActivity)context).setShortMessage(duration, tMessage);
		}
	}
	

	public void setShortMessage(final String tMessage, final long tDuration) {
		setShortMessage(tDuration, tMessage);
	}

	/**
	 * Writes the trimmed message into the Intent, creating one if it is null. A zero or negative
	 * duration, or null or blank text, turns the call into a clear request. The duration is stored
	 * only when it differs from SHORTTEXT_SHORT, because onRefresh falls back to that default:
	 * 5000 is stored, 2000 is left out.
	 */
	private static Intent setShortMessage(final Intent intent,
			final long tDuration, final String tMessage) {
		final Intent tIntent = (intent != null) ? intent : (new Intent());

		if (tDuration <= 0 || tMessage == null
				|| tMessage.trim().length() == 0) {
			return clearShortMessage(tIntent);
		}

		final String tShortMessage = tMessage.trim();
		tIntent.putExtra(EXTRA_SHORTTEXT_MESSAGE, tShortMessage);
		if (tDuration == SHORTTEXT_SHORT) {
			// reset to avoid storing not needed values
			tIntent.removeExtra(EXTRA_SHORTTEXT_DURATION);
		} else{
			tIntent.putExtra(EXTRA_SHORTTEXT_DURATION, tDuration);
		}
		return tIntent;
	}

	/**
	 * Touches views, so a call from another thread is re-posted to the UI thread. Each call first
	 * cancels a pending auto-hide, so a new message gets its full duration. Does nothing when the
	 * layout has no shortmessage view.
	 */
	protected synchronized void setShortMessage(final long tDuration,
			final String tMessage) {
		if (getMainLooper().getThread() != Thread.currentThread()) {
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setShortMessage(tDuration, tMessage);
				}
			});
			return;
		}

		if (mShortMessageHandler != null && mShortMessageCallback != null) {
			mShortMessageHandler.removeCallbacks(mShortMessageCallback);
		}

		final TextView textView = findViewById(R.id.shortmessage);
		if (textView != null) {

			// Blank text slides the view out and only hides and empties it once the animation
			// ends. A view that is not visible is left as it is.
			if (tMessage == null || tMessage.trim().length() == 0) {

				if (textView.getVisibility() == View.VISIBLE) {

					TranslateAnimationUtils.moveOutToSouth(textView, 0,
							new AnimationAdapter() {

								@Override
								public void onAnimationEnd(Animation animation) {
									textView.setVisibility(View.GONE);
									textView.setText("");
								}
							});
				}

			} else {

				if (mShortMessageHandler == null) {
					mShortMessageHandler = new Handler(getMainLooper());
				}

				if (mShortMessageCallback == null) {
					mShortMessageCallback = new Runnable() {

						@Override
						public void run() {
							clearShortMessage();
						}
					};
				}

				// Cancels any running slide animation on the view before its text is replaced.
				textView.clearAnimation();
				// The text is parsed as HTML, so markup in a message is rendered.
				textView.setText(Html.fromHtml(tMessage.trim()));

				// Only a gone view is slid in. It is made visible and measured first because the
				// slide starts at its measured height. Width is limited to the parent's width, and
				// the height spec 0 means unspecified mode.
				if (textView.getVisibility() == View.GONE) {
					textView.setVisibility(View.VISIBLE);
					textView.measure(
							View.MeasureSpec.makeMeasureSpec(
									((View) textView.getParent()).getWidth(),
									View.MeasureSpec.AT_MOST), 0);
					TranslateAnimationUtils.moveInFromSouth(textView,
							textView.getMeasuredHeight(), 0, null);
				}
				textView.requestLayout();

				// Long.MAX_VALUE keeps the message until it is cleared. Any other duration posts
				// the clear, e.g. SHORTTEXT_LONG hides it after 5 s.
				if (tDuration != Long.MAX_VALUE) {
					mShortMessageHandler.postDelayed(mShortMessageCallback,
							tDuration);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		rearrange(newConfig);
	}

	/**
	 * Hook for subclasses, called after configuration changes and after a stub is inflated. It is
	 * empty here.
	 */
	protected void rearrange(final Configuration config) {
	}

	/**
	 * Searches root, or the activity when root is null. A ViewStub found there is inflated in
	 * place and keeps the stub's layout params. rearrange then runs with the current configuration
	 * so the new views are arranged for it. Other views are returned as found, and null when
	 * nothing matches.
	 */
	protected View findViewByIdInflated(final View root, final int id) {

		View viewStub = (root != null) ? root.findViewById(id) : findViewById(id);
		if (viewStub instanceof ViewStub) {

			final ViewGroup.LayoutParams lp = viewStub.getLayoutParams();
			viewStub = ((ViewStub) viewStub).inflate();
			viewStub.setLayoutParams(lp);

			// update widget
			rearrange(getResources().getConfiguration());
		}
		return viewStub;
	}

	protected final void refreshCrossDeviceToken() {
		((AbstractApplication) getApplication()).refreshCrossDeviceToken();
	}

	protected final CrossDeviceCoupon getCrossDeviceCoupon() {
		return ((AbstractApplication) getApplication()).getCrossDeviceCoupon();
	}

	protected final boolean hasSubscriptionSupport() {
		return ((AbstractApplication) getApplication())
				.hasSubscriptionSupport();
	}

	protected final boolean hasPaymentSubscriptionSupport() {
		return ((AbstractApplication) getApplication())
				.hasPaymentSubscriptionSupport();
	}

	protected final boolean hasCouponSubscriptionSupport() {
		return ((AbstractApplication) getApplication())
				.hasCouponSubscriptionSupport();
	}

	/**
	 * The first call after a reset asks the application. Later calls reuse that answer until
	 * onRefresh or onStop clears aHasSubscriptionDone.
	 */
	protected final boolean hasSubscription() {
		
		if (aHasSubscriptionDone) {
			return aHasSubscription;
		}

		aHasSubscriptionDone = true;
		return aHasSubscription = ((AbstractApplication) getApplication())
				.hasSubscription();
	}

	protected final boolean hasPaymentSubscription() {
		return ((AbstractApplication) getApplication())
				.hasPaymentSubscription();
	}

	protected final boolean hasOldPaymentSubscription() {
		return ((AbstractApplication) getApplication())
				.hasOldPaymentSubscription();
	}

	protected final boolean hasCouponSubscription() {
		return ((AbstractApplication) getApplication())
				.hasCouponSubscription();
	}

	protected final boolean isPaywallUsable() {
		return ((AbstractApplication) getApplication()).isPaywallUsable();
	}

	/**
	 * Adds ads=0 to the URI only for subscribers; otherwise the builder is returned untouched.
	 */
	public final Uri.Builder addSubscriptionHint(final Uri.Builder builder) {
		return hasSubscription() ? builder.appendQueryParameter("ads", "0")
				: builder;
	}

	public void onTimeSelected(final long tTime) {
		onTimeSelected(tTime, false);
	}

	public void onTimeSelected(final long tTime, final boolean keepState) {
		onTimeSelected(tTime, keepState, false);
	}

	/**
	 * Converts milliseconds to whole seconds and drops the seconds within the minute, e.g. 90500
	 * ms becomes 90 and then 60. The hint records whether the user picked the time. keepState
	 * either sets or removes EXTRA_KEEP_STATE, so an earlier true does not persist.
	 */
	public void onTimeSelected(final long tTime, final boolean keepState,
			final boolean tUserChoice) {

		int tTimeSecs = (int) (tTime / 1000l);
		tTimeSecs -= (tTimeSecs % 60); // remove seconds
		getIntent().putExtra(EXTRA_TIME_IN_SECONDS, tTimeSecs);
		getIntent().putExtra(EXTRA_TIME_HINT,
				(tUserChoice ? Time.User : Time.OtherDateTime).ordinal());

		if (keepState) {
			getIntent().putExtra(EXTRA_KEEP_STATE, true);
		} else {
			getIntent().removeExtra(EXTRA_KEEP_STATE);
		}

		// delete the flag!
		getIntent().removeExtra(EXTRA_TIME_IN_SECONDS_USED);

		// Runs after every extra is written, so the refresh sees the new time and flags together.
		doRefresh();
	}

	protected CharSequence formatDateTimeSelection(final int day, final Time time) {
		return CalendarUtil.formatDayTimeSelection(this, day, time);
	}

	/**
	 * Moves the children of the triggerId view group into the moveChildren view. A -1 id, or a
	 * missing or childless trigger, makes this a no-op. Afterwards the target takes the trigger's
	 * visibility and the trigger is hidden.
	 */
	protected final void moveChildren(final int triggerId, final int moveChildren) {

		if (triggerId == -1 || moveChildren == -1) {
			return;
		}

		final View triggerView = findViewById(triggerId);
		if (triggerView == null) {
			return;
		}

		final ViewGroup viewGroup = (ViewGroup) triggerView;
		if (viewGroup.getChildCount() <= 0) {
			return;
		}

		final View moveView = findViewById(moveChildren);
		if (moveView != null) {
			// When both sides are IHookable, the content is handed over through unhook and hook
			// instead of child by child.
			if (viewGroup instanceof IHookable && moveView instanceof IHookable) {
				((IHookable) moveView).hook(((IHookable) viewGroup).unhook());

			} else {
				// The count is read once and index 0 is taken each round, because removing the
				// first child shifts the rest down. removeViewsInLayout does not request a layout
				// per removal; a single requestLayout follows below.
				for (int i = 0, e = viewGroup.getChildCount(); i < e; i++) {
					final View child = viewGroup.getChildAt(0);
					viewGroup.removeViewsInLayout(0, 1);
					((ViewGroup) moveView).addView(child,
							child.getLayoutParams());
				}
			}

			moveView.setVisibility(viewGroup.getVisibility());
			viewGroup.setVisibility(View.GONE);
			viewGroup.requestLayout();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the subscription cache so a restarted screen asks the application again.
		aHasSubscriptionDone = false;
	}

	public void hideFloating() {
	}

	public boolean isBrowserActivity() {
		return false;
	}

	/**
	 * Null or empty URLs are ignored. Passing the package name as Browser.EXTRA_APPLICATION_ID
	 * lets a browser reuse one window for this app's links. FLAG_ACTIVITY_NEW_TASK starts the
	 * target in its own task. If no app handles the URL, the error is logged and a short toast is
	 * shown.
	 */
	public void openLinkExternal(final String url) {
		if (!TextUtils.isEmpty(url)) {
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (final ActivityNotFoundException anfe) {
				Log.e(this, anfe);
				Toast.makeText(this, "Es konnte keine passende App gefunden werden.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
