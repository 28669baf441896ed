/*
 * Shows a loading screen while the app start and three broadcast queries run, then launches the
 * next activity. A static StartupHandler keeps the progress of each phase across activity
 * instances. onStart hooks the current activity into it and onStop unhooks it. update() drives the
 * phases on the main looper: app start first, then the current/next, highlights and streaming
 * requests side by side, then a MSG_FINISH message whose finish() call starts the next activity
 * once all four phases are DONE. Failures reset every phase and show a network screen, an inline
 * warning or an error dialog; reconnecting re-hooks and restarts the sequence.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.evlator.gong.base.R;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.ISubProcessListener;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
* Startbildschirm der App. Hier wird ein Ladebildschirm angezeigt
* und die Startdaten geladen. Ist das geschehen, wird die nächste Activity gestartet.
*/
public class SplashActivity extends AbstractActivity implements NetworkStatusTracker.OnNetworkConnectionStatusChangeListener, ISubProcessListener {
	/**
	 * Elapsed-realtime milliseconds of the last createIntent call that returned an intent, used to
	 * throttle repeated launches; onCreate resets it to 0.
	 */
	protected static long sLastFired;

	private static final boolean SHOW_SUB_PROCESS_LOG = false;

	/**
	 * Error locations passed to fireErrorCaught when a broadcast request fails; in the error
	 * dialog they appear as "where-state", so a streaming failure with code 404 shows as "7-404".
	 */
	private static final int WHERE_PROGRAM_DATA = 5;
	private static final int WHERE_HIGHLIGHT_DATA = 6;
	private static final int WHERE_STREAMING_DATA = 7;

	/**
	* Liste, in die kumulativ alle Subprozess-Änderungen eingetragen werden
	*/
	private final CopyOnWriteArrayList<String> aSubProcessList = new CopyOnWriteArrayList<>();

	/**
	* Optionaler Container bei Netzwerkproblemen
	* falls am Layout vorhanden, wird er bei Netzwerkproblemen angezeigt; über seinen Button
	* wird onNetworkConnectionStatusChanged mit 1 aufgerufen und der Start erneut angestoßen
	*/
	private View aConNetworkDown = null;
	/**
	 * Status text that is hidden while the network warning is shown and made visible again on
	 * reconnect.
	 */
	private View aText;
	
	/**
	 * Bereich der von dieser Activity verwendeten Request-Codes.
	 */
	private static final int REQUEST_CODE_FIRST = 0;
	/**
	 * Passed as firstValue to mangleStartActivityForResult, which returns the request code
	 * unchanged.
	 */
	static final int REQUEST_CODE_LAST = 1;
	private static final int REQUEST_CODE_AD_ACTIVITY = REQUEST_CODE_LAST;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// Clears the throttle so that a later createIntent call from another activity is not
		// blocked by the launch that opened this screen.
		sLastFired = 0;
		aText = findViewById(R.id.splash_status_text_2);
		aConNetworkDown = findViewById(R.id.container_network_down);
		if (aConNetworkDown != null) {
			View button = aConNetworkDown.findViewById(R.id.popupdialog_button_yes);
			if (button != null) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onNetworkConnectionStatusChanged(NetworkStatusTracker.CONNECTED);
					}
				});
			}
		}
		// The handler is static and created only once, so a recreated activity continues the
		// running sequence instead of starting it again.
		if (aStartupHandler == null) {
			aStartupHandler = new StartupHandler();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AbstractApplication.setLayerShownThisSession(this, false);
		NetworkStatusTracker.registerOnNetworkChangeListener(this, this);
		SessionHandler.addSubProcessListener(this);
		// Hooked last so that the handler binds to this instance and resumes its state machine; on
		// a fresh handler all phases are NONE and update() begins with the app start.
		aStartupHandler.hook(this);
	}
	
	@Override
	public void onRefresh() {
		super.onRefresh();
		// After fireErrorCaught all phases are NONE, so re-hooking here starts the whole sequence
		// again from the app start.
		aStartupHandler.hook(this);
	}
	
	@Override
	protected void onStop() {
		NetworkStatusTracker.unregisterOnNetworkChangeListener(this);
		// Drops every message queued on the handler, including a pending retry or MSG_FINISH; the
		// phase states stay as they are until the next hook.
		aStartupHandler.unhook(this);
		SessionHandler.removeSubProcessListener(this);
		super.onStop();
	}

	@Override
	public void finish() {
		// The handler starts the next activity only if all four phases are DONE; finishing
		// earlier, for example through the back key, closes the screen without launching anything.
		aStartupHandler.finish(this);
		super.finish();
	}
	
	/**
	 * Shared by all instances of this activity so that startup progress outlives a single activity
	 * object.
	 */
	private static StartupHandler aStartupHandler;

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		if (aStartupHandler != null) {
			// The request code passes through the handler, which currently returns it unchanged.
			requestCode = aStartupHandler.mangleStartActivityForResult(intent,
					requestCode, REQUEST_CODE_LAST, options);
		}
		super.startActivityForResult(intent, requestCode, options);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (aStartupHandler != null) {
			aStartupHandler.mangleOnActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * Returns null when called from the splash itself or within 500 ms of the previous successful
	 * call. Example: calls at 10000 and 10300 ms differ by 300, so the second returns null and
	 * sLastFired stays 10000. When both flags are true, only needsRestart is stored, so a restart
	 * takes precedence over a resume.
	 */
	static Intent createIntent(Context context, boolean isResumePossible, boolean isRestartClearTop) {
		// in no case start from within itself
		if (context instanceof SplashActivity) {
			return null;
		}
		// prevent multiple startups within a certain time gap
		final long lastFired = SystemClock.elapsedRealtime();
		if (lastFired - sLastFired < 500) {
			return null;
		}
		sLastFired = lastFired;
		// prepare start intent
		final Intent intent = new Intent(context, SplashActivity.class);
		intent.setPackage(context.getPackageName());
		// handle resume (defaulting to false)
		Log.d(SplashActivity.class, "needsRestart=" + isRestartClearTop + " resume=" + isResumePossible);
		// Only an activity carries an intent of its own that might need to be replayed after
		// startup.
		if (context instanceof Activity) {
			final Activity activity = (Activity) context;
			final Intent pendingIntent = activity.getIntent();
			if (pendingIntent.getBooleanExtra("widgetExternal", false)
					|| pendingIntent.getBooleanExtra("_startedByAlarm", false)
					|| pendingIntent.getBooleanExtra("fromExtern", false)) {
				// Two of the markers are removed from the original intent so that it does not
				// trigger another external start.
				pendingIntent.removeExtra("widgetExternal");
				pendingIntent.removeExtra("_startedByAlarm");
				Log.d(SplashActivity.class, "pendingIntent=true");
				// anyway, always reuse push intent - even if resume seems possible
				intent.putExtra("pendingIntent", pendingIntent);
				// disable resume, because we want to (re-)execute the actual pending intent
				isResumePossible = false;
			} else {
				Log.d(SplashActivity.class, "pendingIntent=" + false);
			}
		}
		// now handle resume
		if (isRestartClearTop) {
			intent.putExtra("needsRestart", true);
		} else if (isResumePossible) {
			intent.putExtra("resume", true);
		}
		return intent;
	}

	/**
	 * Callback für Netzwerkmeldungen.
	 * Bei Status 1 (verbunden) wird der Start fortgesetzt, sonst eine Warnung angezeigt.
	 * Wird in {@link SplashActivity#onStart} registriert.
	 */
	@Override
	public void onNetworkConnectionStatusChanged(int iStatus) {
		if (NetworkStatusTracker.CONNECTED == iStatus) {
			if (null != aText) {
				if (aText.getVisibility() != View.VISIBLE) {
					aText.setVisibility(View.VISIBLE);
				}
			}
			if (null != aConNetworkDown) {
				if (aConNetworkDown.getVisibility() != View.GONE) {
					aConNetworkDown.setVisibility(View.GONE); // NetworkDown screen verstecken
				}
			}
			// Re-hooks the handler, which re-runs update() and so retries the startup.
			onRefresh();
		} else {
			showNetworkWarning(getResources().getString(R.string.textNetworkDownMessage2));
		}
	}

	public void onNetworkBroken() {
		showNetworkWarning(getResources().getString(R.string.textNetworkBrokenMessage));
	}

	private void showNetworkWarning(final String iMessage) {
		// Network callbacks may arrive on other threads, so the call reposts itself to the UI
		// thread before touching views.
		if (getMainLooper().getThread() != Thread.currentThread()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showNetworkWarning(iMessage);
				}
			});
			return;
		}
		if (null != aText) {
			if (aText.getVisibility() != View.INVISIBLE) {
				aText.setVisibility(View.INVISIBLE);
			}
		}
		if (null != aConNetworkDown) {
			// The message is set only when the container becomes visible, so a second warning
			// while it is already shown keeps the first text.
			if (aConNetworkDown.getVisibility() != View.VISIBLE) {
				final View messageView = aConNetworkDown.findViewById(R.id.popupdialog_message);
				if (messageView instanceof TextView ) {
					 TextView messageText = (TextView) messageView;
					 messageText.setText(iMessage);
				}
				aConNetworkDown.setVisibility(View.VISIBLE); // NetworkDown screen anzeigen
			}
		}
	}

	/**
	* Startet nach dem Ladevorgang die nächste Activity.
	*/
	protected void startNextActivity() {
		// Nothing is started when resume is true and needsRestart is false.
		final boolean resume = getIntent().getBooleanExtra("resume", false);
		final boolean needsRestart = getIntent().getBooleanExtra("needsRestart", false);
		if (!resume || needsRestart) {
			Intent intent = getIntent().getParcelableExtra("pendingIntent");
			if (intent != null) {
				// Only intents that resolve to a component of this app are carried along.
				final ComponentName target = intent.resolveActivity(getPackageManager());
				if (target == null || !getPackageName().equals(target.getPackageName())) {
					intent = null;
				} else {
					// The URI grant flags are cleared so that the forwarded intent does not hand
					// out URI permissions when it is started from here.
					intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
				}
			}
			if (intent == null) {
				intent = ((AbstractApplication) getApplicationContext()).getStartupIntent();
			} else {
				Class<?> activityClass;
				String action = intent.getAction();
				// Alarm intents, whose action contains the alarm-broadcast marker, are redirected
				// only if the application supplies a remember-push activity; otherwise the intent
				// is started as it is.
				if (!TextUtils.isEmpty(action) && action.contains(".action.ALARM_BROADCAST") && (null != (activityClass = ((AbstractApplication) getApplicationContext()).getRememberPushActivity()))) {
					//
					// Alarm-Intents werden auf die Remember-Push-Activity umgeleitet,
					// Daten, Flags und Extras werden übernommen
					//
					final Intent moreDetailsIntent = new Intent(this, activityClass.asSubclass(Activity.class));
					moreDetailsIntent.setData(intent.getData());
					moreDetailsIntent.setFlags(intent.getFlags());
					if (null != intent.getExtras()) {
						moreDetailsIntent.putExtras(intent.getExtras());
					}
					moreDetailsIntent.setPackage(getPackageName());
					intent = moreDetailsIntent;
				}
			}
			if (needsRestart) {
				// setFlags replaces any flags copied from the pending intent, so a restart always
				// clears the task and starts a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK /* starting the new task */ | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			// Marks the started intent as coming from a task start through the splash screen.
			intent.putExtra("extraTaskStart", true);
			try {
				// Any failure to start is logged and swallowed, so the splash still finishes
				// normally.
				startActivity(intent);
			} catch (Throwable exception) {
				Log.e(this, exception);
			}
		}
	}

	/* (non-Javadoc)
	 * @see de.evlator.gong.model.ISubProcessListener#onSubProcessUpdate(int, java.lang.String)
	 */
	@Override
	public void onSubProcessUpdate(final int iSubProcessStep, final String iText) {
		// Progress steps are reported from handler and network callback threads, so the update
		// reposts itself to the UI thread.
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			runOnUiThread(() -> onSubProcessUpdate(iSubProcessStep, iText));
			return;
		}

		// Formats an entry such as "Schritt: 12 - where: 5 state: 3"; without text it is just
		// "Schritt: 12".
		StringBuilder text = new StringBuilder();
		text.append("Schritt: ");
		text.append(iSubProcessStep);
		if (!TextUtils.isEmpty(iText)) {
			text.append(" - ").append(iText);
		}
		// Every step is appended to the list, while the view shows only the newest entry.
		aSubProcessList.add(text.toString()); // speicher alle Callbacks
		final TextView textView = findViewById(R.id.text_sub_process);
		if (null != textView) {
			String last;
			if (aSubProcessList.size() > 0) {
				last = aSubProcessList.get(aSubProcessList.size() - 1);
			} else {
				last = null;
			}
			if (!TextUtils.equals(textView.getText(), last)) {
				textView.setText(last);
			}
			if (TextUtils.isEmpty(last)) {
				textView.setVisibility(View.VISIBLE);
			} else {
				if (textView.getVisibility() != View.VISIBLE){
					textView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Progress of one startup phase: NONE means not started or reset after a failure, RUNNING
	 * means requested, and DONE means complete.
	 */
	private enum State {
		NONE, RUNNING, READY, DONE
	}

	/**
	 * Holds the startup state machine for all activity instances. Its Handler runs on the main
	 * looper, so work reported from background threads is serialized onto one thread.
	 */
	private static final class StartupHandler implements Handler.Callback, SessionHandler.AppStartListener, IBroadcastDataNGListener {
		/**
		 * MSG_FINISH finishes the bound activity, MSG_TEXT carries a CharSequence for the status
		 * text, and MSG_UPDATE re-runs update() from the main thread.
		 */
		private static final int MSG_FINISH = 3;
		private static final int MSG_TEXT = 2;
		private static final int MSG_UPDATE = 0;

		private Handler handler;
		private SessionHandler sessionHandler;
		
		private SplashActivity activity;
		private AbstractApplication application;
		private TextView textView;
		/**
		 * Last text applied to the status view, kept across hooks so that a new activity shows the
		 * current status.
		 */
		private CharSequence text = "";
		
		private State stateAppStart = State.NONE;
		private State stateBroadcastDataCurrentNext = State.NONE;
		private State stateBroadcastDataHighlights = State.NONE;
		private State stateBroadcastDataStreaming = State.NONE;
		
		private BroadcastDataNG broadcastDataCurrentNext;
		private BroadcastDataNG broadcastDataHighlights;
		private BroadcastDataNG broadcastDataStreaming;

		private void hook(SplashActivity hSplashActivity) {
			// The handler, application and session handler are created only on the first hook and
			// reused afterwards.
			if (handler == null) {
				handler = new Handler(hSplashActivity.getMainLooper(), this);
				application = (AbstractApplication) hSplashActivity.getApplicationContext();
				sessionHandler = application.getSessionHandler();
			}
			activity = hSplashActivity;
			textView = ViewUtil.findViewByClass(activity.findViewById(R.id.splash_status_text), TextView.class);
			final CharSequence temp = text;
			// Cleared first so that the equality check in setText fails and the newly bound view
			// receives the stored text.
			text = null;
			setText(temp);
			update();
		}

		private void unhook(SplashActivity hSplashActivity) {
			// Ignores calls from any instance other than the bound one, so an old activity's
			// onStop that runs after a new activity's onStart does not detach the new one.
			if (hSplashActivity == null || activity != hSplashActivity) return; // unhook wurde von falscher Activity aufgerufen
			handler.removeCallbacksAndMessages(null);
			activity = null;
			textView = null;
		}

		private void finish(SplashActivity hSplashActivity) {

			updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_FINISH_CALLED);

			// All four phases must be DONE; otherwise only the progress step is reported and no
			// next activity is started.
			if (stateAppStart != State.DONE)					return;
			if (stateBroadcastDataCurrentNext !=State.DONE)		return;
			if (stateBroadcastDataHighlights != State.DONE)		return;
			if (stateBroadcastDataStreaming != State.DONE)		return;

			updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_FINISH_REQUIREMENT_OK);

			handler.removeCallbacksAndMessages(null);

			// Setze alle Zustände auf Ausgangswert zurück
			this.stateBroadcastDataCurrentNext  = this.stateBroadcastDataHighlights   = this.stateBroadcastDataStreaming   = this.stateAppStart = State.NONE;
			this.lastSeenDeadEndTimeStamp = -1;
			this.deadEndLogCount = 0;

			hSplashActivity.startNextActivity();
		}

		private void setText(CharSequence text) {
			// Text is applied or stored only while a view is bound; null becomes an empty string.
			if (null != textView) {
				text = Helper.selectNotNull(text,"");
				if (!TextUtils.equals(this.text, text)) {
					if (Thread.currentThread() != application.getMainLooper().getThread()) {
						// Off the main thread, a pending text message is replaced, so only the
						// newest text is delivered.
						if (handler.hasMessages(MSG_TEXT))
							handler.removeMessages(MSG_TEXT);
						Message.obtain(handler, MSG_TEXT, text).sendToTarget();
					} else {
						this.text = text;
						if (null != textView) {
							textView.setText(text);
						}
					}
				}
			}
		}

		private void updateSubProcess(int iSubProcess) {
			updateSubProcess(iSubProcess, null);
		}

		/**
		 * Forwards the step to the bound activity and watches for a startup stuck in the wait
		 * step. The first wait step records a timestamp, and later wait steps past the 20 s grace
		 * period call logDeadEnd with the overdue time. Any other step resets the watch.
		 */
		private void updateSubProcess(int iSubProcess, String paramText) {
			if (null != activity) {
				activity.onSubProcessUpdate( iSubProcess, paramText);
			}
			//
			// Erkennung, ob der Start in der Warteschleife (1603) hängen bleibt
			//
			if (ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_FINISH_WAIT_FOR_NEXT_UPDATE == iSubProcess) {
				if (-1 == lastSeenDeadEndTimeStamp) {
					// ersten Durchlauf der Warteschleife merken
					lastSeenDeadEndTimeStamp = SystemClock.elapsedRealtime();
				} else {
					//
					// Sobald die Karenzzeit abgelaufen ist, wird der Hänger protokolliert
					//
					if (SystemClock.elapsedRealtime() > lastSeenDeadEndTimeStamp + MIN_DELAY_DEAD_END_LOG) {
						final int overdueDueMillis = (int) (SystemClock.elapsedRealtime() - (lastSeenDeadEndTimeStamp + MIN_DELAY_DEAD_END_LOG));
						logDeadEnd(overdueDueMillis);
					}
				}
			} else {
				// außerhalb der Warteschleife zurücksetzen
				lastSeenDeadEndTimeStamp = -1;
				deadEndLogCount = 0;
			}
		}

		/**
		 * Grace period before logging a stuck startup, spacing between further logs, and delay
		 * between retries of update().
		 */
		private static final long MIN_DELAY_DEAD_END_LOG      = 20L * 1000;
		private static final long DEAD_END_LOG_INTERVAL       = 10L * 1000;
		private static final long UPDATE_DEAD_END_RETRY_INTERVAL = 1000L;

		private long lastSeenDeadEndTimeStamp = -1;
		private int  deadEndLogCount = 0;

		private void update() {
			// Calls from other threads post a single MSG_UPDATE, so update() always runs on the
			// main looper.
			if (Thread.currentThread() != application.getMainLooper().getThread()) {
				if (!handler.hasMessages(MSG_UPDATE)) {
					handler.sendEmptyMessage(MSG_UPDATE);
				}
				return;
			}

			if (stateAppStart == State.NONE) {
				updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_START);
				stateAppStart = State.RUNNING;
				sessionHandler.appStart(this);
				// The next pass comes from onAppStartSuccess, which sets DONE and calls update().
				return;
			} else if (stateAppStart != State.DONE) {
				updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_WAIT);
				return;
			}

			// Bereich Current Next
			if (stateBroadcastDataCurrentNext == State.NONE) {
				updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_BROADCAST_CURRENT_NEXT_TRIGGER);
				stateBroadcastDataCurrentNext = State.RUNNING;
				// Each request is triggered once per reset; a true result means the data was
				// already complete, so the phase goes straight to DONE.
				if (triggerBroadcastsCurrentNext()) {
					updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_BROADCAST_CURRENT_NEXT_DONE_NO_ACTION);
					stateBroadcastDataCurrentNext = State.DONE;
				}
			}
			// Bereich Highlights
			if (stateBroadcastDataHighlights == State.NONE) {
				updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_BROADCAST_HIGHLIGHTS_TRIGGER);
				stateBroadcastDataHighlights = State.RUNNING;
				if (triggerBroadcastsHighlights()) {
					updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_BROADCAST_HIGHLIGHTS_DONE_NO_ACTION);
					stateBroadcastDataHighlights = State.DONE;
				}
			}
			// Bereich Streaming
			if (stateBroadcastDataStreaming == State.NONE) {
				updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_BROADCAST_STREAMING_TRIGGER);
				stateBroadcastDataStreaming = State.RUNNING;
				if (triggerBroadcastsStreaming()) {
					updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_BROADCAST_STREAMING_DONE_NO_ACTION);
					stateBroadcastDataStreaming = State.DONE;
				}
			}

			// Sind alle Daten geladen, wird die Activity beendet und die nächste gestartet
			if (stateBroadcastDataCurrentNext == State.DONE && stateBroadcastDataHighlights == State.DONE && stateBroadcastDataStreaming == State.DONE) {

				updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_FINISH_ALL_BROADCAST_OK);
				// With no activity bound, no finish is sent and the method falls through to the
				// wait step, retrying every second until a hook binds an activity.
				if (activity != null && !handler.hasMessages(MSG_FINISH)) {
					updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_FINISH_SEND_MSG);
					setText("STARTE APPLIKATION");
					handler.sendEmptyMessage(MSG_FINISH);
					return;
				}
			}

			updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_FINISH_WAIT_FOR_NEXT_UPDATE);

			// Nochmal probieren, falls noch nicht alle Daten da sind
			if (!handler.hasMessages(MSG_UPDATE)) {
				handler.sendEmptyMessageDelayed(MSG_UPDATE, UPDATE_DEAD_END_RETRY_INTERVAL);
			}
		}



		/**
		 * Logs only when the overdue time exceeds deadEndLogCount times 10 s. Example: overdue 500
		 * ms with count 0 logs "TIME:20000,APP:D,CUR:R,HIG:D,STR:R" and sets count 1; the next log
		 * needs more than 10000 ms overdue and reports TIME:30000.
		 */
		private void logDeadEnd(int overdueTimeMils) {
			long overdueMils = deadEndLogCount * DEAD_END_LOG_INTERVAL;
			if (overdueTimeMils > overdueMils) {
				final StringBuilder b = new StringBuilder();
				b.append("TIME:").append(overdueMils + MIN_DELAY_DEAD_END_LOG);

				b.append(",").append(createStateLogString(stateAppStart, "APP"));
				b.append(",").append(createStateLogString(stateBroadcastDataCurrentNext, "CUR"));
				b.append(",").append(createStateLogString(stateBroadcastDataHighlights, "HIG"));
				b.append(",").append(createStateLogString(stateBroadcastDataStreaming, "STR"));
				FirebaseCrashlytics.getInstance().log("StartupState:" + b);
				FirebaseCrashlytics.getInstance().recordException(new Throwable("Startup dead end, State: " + b));
				++deadEndLogCount;
			}
		}

		/**
		 * Builds a tag such as "CUR:R" from an action label and the first letter of the state,
		 * with Y for READY.
		 */
		private String createStateLogString(State state, String action) {
			final StringBuilder b = new StringBuilder(action);
			b.append(":");
			switch (state) {
				case NONE:
					b.append("N");
					break;
				case RUNNING:
					b.append("R");
					break;
				case READY:
					b.append("Y");
					break;
				case DONE:
					b.append("D");
					break;
				default:
					b.append("U");
			}
			return b.toString();
		}

		/**
		 * Uses the user channel groups when they are current and not empty, otherwise the main
		 * groups, and resizes the list to the per-request channel limit. The time is passed in
		 * seconds, so 12345678 ms becomes 12345. Returns true without enqueuing when done already
		 * reaches rowCount.
		 */
		private boolean triggerBroadcastsCurrentNext() {
			final AbstractSession session = AbstractSession.getInstance();
			int[] channels = session.isCurrentUserChannelGroups() && !session.isUserChannelGroupsEmpty() ? ChannelGroup.ALL_USER.getChannels() : ChannelGroup.ALL_MAIN.getChannels();
			if (channels.length > AbstractSession.getChannelsPerRequest()) {
				channels = Helper.resize(channels,  AbstractSession.getChannelsPerRequest());
			}
			broadcastDataCurrentNext = BroadcastDataNG.obtainProgramByStation((int) (System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS), false, channels);
			if (broadcastDataCurrentNext.done >= broadcastDataCurrentNext.rowCount) {
				broadcastDataCurrentNext  = null;
				return true;
			} else {
				broadcastDataCurrentNext.addListener(this);
				BroadcastFactoryNG.enqueue(broadcastDataCurrentNext);
				return false;
			}
		}

		/**
		 * Same completion test as the current/next request: if done reaches rowCount, the
		 * reference is dropped and true is returned; otherwise the listener is added and the
		 * request enqueued.
		 */
		private boolean triggerBroadcastsHighlights() {
			// Kein Kanalgruppen-Mechanismus für Highlights!
			broadcastDataHighlights = BroadcastDataNG.obtainHighlights((int) (System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS));
			if (broadcastDataHighlights.done >= broadcastDataHighlights.rowCount) {
				broadcastDataHighlights = null;
				return true;
			} else {
				broadcastDataHighlights.addListener(this);
				BroadcastFactoryNG.enqueue(broadcastDataHighlights);
				return false;
			}
		}

		/**
		 * With no streaming channels, or with data that is already complete, returns true so that
		 * the phase counts as DONE.
		 */
		private boolean triggerBroadcastsStreaming() {
			final Channel[] channels = AbstractSession.getStreamingChannels();
			if (channels.length > 0) {
				broadcastDataStreaming = BroadcastDataNG.obtainProgramByStation((int) (System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS), false, Channel.unmapItems(channels));
				if (broadcastDataStreaming.done >= broadcastDataStreaming.rowCount) {
					broadcastDataStreaming = null;
				} else {
					broadcastDataStreaming.addListener(this);
					BroadcastFactoryNG.enqueue(broadcastDataStreaming);
					return false;
				}
			}
			return true;
		}

		/* (non-Javadoc)
		 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
		 */
		@Override
		public boolean handleMessage(Message msg) {
			// MSG_FINISH returns without running update(); MSG_TEXT falls through into MSG_UPDATE,
			// so both of these end in update(); unknown codes return false.
			switch (msg.what) {
			case MSG_FINISH:
				// finish SplashActivity (and start next activity) 
				if (activity != null) {
					activity.finish();
				}
				return true;
			case MSG_TEXT:
				// set new status text
				if (msg.obj instanceof CharSequence) {
					setText((CharSequence) msg.obj);
				} else {
					setText(null);
				}
			case MSG_UPDATE:
				// handle update from other threads
				break;
			default:
				return false;
			}
			update();
			return true;
		}

		/* (non-Javadoc)
		 * @see de.evlator.gong.model.session.SessionHandler.AppStartListener#onAppStartSuccess(java.lang.String)
		 */
		@Override
		public void onAppStartSuccess(String message) {
			updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_SUCCESS);
			stateAppStart = State.DONE;
			setText("LADE DATEN");
			update();
		}

		/* (non-Javadoc)
		 * @see de.evlator.gong.model.session.SessionHandler.AppStartListener#onAppStartFailure(java.lang.String, int, int)
		 */
		@Override
		public void onAppStartFailure(String message, int where, int state) {
			updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_FAILED);
			stateAppStart = State.NONE;
			fireErrorCaught(where, state);
		}

		/* (non-Javadoc)
		 * @see de.evlator.gong.model.session.SessionHandler.AppStartListener#onAppStartUpdate(java.lang.String)
		 */
		@Override
		public void onAppStartUpdate(String message) {
			setText(message);
		}

		/* (non-Javadoc)
		 * @see de.evlator.gong.model.broadcast.IBroadcastDataNGListener#onBroadcastDataStart(de.evlator.gong.model.broadcast.BroadcastDataNG)
		 */
		@Override
		public void onBroadcastDataStart(BroadcastDataNG broadcastData) {
			// ignore
		}

		/* (non-Javadoc)
		 * @see de.evlator.gong.model.broadcast.IBroadcastDataNGListener#onBroadcastDataUpdate(de.evlator.gong.model.broadcast.BroadcastDataNG)
		 */
		@Override
		public void onBroadcastDataUpdate(BroadcastDataNG broadcastData) {
			// ignore
		}

		/* (non-Javadoc)
		 * @see de.evlator.gong.model.broadcast.IBroadcastDataNGListener#onBroadcastDataFailed(de.evlator.gong.model.broadcast.BroadcastDataNG, java.lang.String, int)
		 */
		@Override
		public void onBroadcastDataFailed(BroadcastDataNG broadcastData, String message, int code) {
			// Requests are matched by identity, so results from requests already detached in
			// fireErrorCaught match none of the branches.
			if (broadcastDataCurrentNext == broadcastData) {
				updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_BROADCAST_CURRENT_NEXT_FAILED);
				broadcastDataCurrentNext.removeListener(this);
				broadcastDataCurrentNext = null;
				stateBroadcastDataCurrentNext = State.NONE;			// Flag wieder auf NONE
				fireErrorCaught(WHERE_PROGRAM_DATA, code);
			} else if (broadcastDataHighlights == broadcastData) {
				updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_BROADCAST_HIGHLIGHTS_FAILED);
				broadcastDataHighlights.removeListener(this);
				broadcastDataHighlights = null;
				stateBroadcastDataHighlights = State.NONE;			// Flag wieder auf NONE
				fireErrorCaught(WHERE_HIGHLIGHT_DATA, code);
			} else if (broadcastDataStreaming == broadcastData) {
				updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_BROADCAST_STREAMING_FAILED);
				broadcastDataStreaming.removeListener(this);
				broadcastDataStreaming = null;
				stateBroadcastDataStreaming = State.NONE;			// Flag wieder auf NONE
				fireErrorCaught(WHERE_STREAMING_DATA, code);
			}
		}

		/* (non-Javadoc)
		 * @see de.evlator.gong.model.broadcast.IBroadcastDataNGListener#onBroadcastDataDone(de.evlator.gong.model.broadcast.BroadcastDataNG)
		 */
		@Override
		public void onBroadcastDataDone(BroadcastDataNG broadcastData) {
			if (broadcastDataCurrentNext == broadcastData) {
				updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_BROADCAST_CURRENT_NEXT_FINISHED);
				broadcastDataCurrentNext.removeListener(this);
				broadcastDataCurrentNext = null;
				stateBroadcastDataCurrentNext = State.DONE;
			} else if (broadcastDataHighlights == broadcastData) {
				updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_BROADCAST_HIGHLIGHTS_FINISHED);
				broadcastDataHighlights.removeListener(this);
				broadcastDataHighlights = null;
				stateBroadcastDataHighlights = State.DONE;
			} else if (broadcastDataStreaming == broadcastData) {
				updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_BROADCAST_STREAMING_FINISHED);
				broadcastDataStreaming.removeListener(this);
				broadcastDataStreaming = null;
				stateBroadcastDataStreaming = State.DONE;
			}
			// Runs for every completion, even an unmatched one, so that the finish check is
			// repeated.
			update();
		}

		/**
		 * Clears queued messages, resets every phase and detaches pending requests, then picks
		 * what to show. Without a connection it opens the network-down activity; if the resource
		 * flag is set it shows the inline warning; otherwise it shows an error dialog with the
		 * "where-state" code, or the generic text when where is -1. Nothing is retried here; the
		 * next hook restarts the sequence.
		 */
		private void fireErrorCaught(int where, int state) {
			updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_FIRE_ERROR_CAUGHT_TRIGGERED, "where: "+ where + " state: " + state);
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}

			// Setze alle Zustände auf Ausgangswert zurück
			this.stateBroadcastDataCurrentNext  = this.stateBroadcastDataHighlights   = this.stateBroadcastDataStreaming   = this.stateAppStart = State.NONE;
			this.lastSeenDeadEndTimeStamp = -1;
			this.deadEndLogCount = 0;

			//
			// Laufende Anfragen abmelden
			//
			if (broadcastDataCurrentNext != null) {
				broadcastDataCurrentNext.removeListener(this);
				broadcastDataCurrentNext = null;
			}
			if (broadcastDataHighlights != null) {
				broadcastDataHighlights.removeListener(this);
				broadcastDataHighlights = null;
			}
			if (broadcastDataStreaming != null) {
				broadcastDataStreaming.removeListener(this);
				broadcastDataStreaming = null;
			}
			if (activity != null) {
				if (NetworkStatusTracker.connectionStatus() != NetworkStatusTracker.CONNECTED) {
					// keine Netzwerkverbindung (use net status)
					updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_FIRE_ERROR_CAUGHT_NET_DOWN);
					NetworkDownActivity.startActivity(activity, where, state);
				} else if (activity.getResources().getBoolean(R.bool.showAlertDialogDecentralInSplashScreen)) {
					updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_FIRE_ERROR_CAUGHT_NET_BROKEN);
					activity.onNetworkBroken();
				} else {
					updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_FIRE_ERROR_CAUGHT_ERROR_DIALOG);
					if (where != -1) {
						ErrorDialogFragment.show(activity.getSupportFragmentManager(), Html.fromHtml(activity.getString(R.string.textCorruptedDataMessageFmt, where + "-" + state)));
					} else {
						ErrorDialogFragment.show(activity.getSupportFragmentManager(), activity.getText(R.string.textCorruptedDataMessage));
					}
				}
			}

		}

		/**
		 * Returns requestCode unchanged, so started activities keep their original codes.
		 */
		public int mangleStartActivityForResult(Intent intent,
				int requestCode, int firstValue, Bundle options) {
			return requestCode;
		}

		public void mangleOnActivityResult(int requestCode, int resultCode, Intent data) {
		}
		
	}

	@Override
	protected void onRemoteConfigLoadSuccess(boolean isChanged) {
		// ignore
	}
}
