/*
 * Runs every backend call of the app's session: startup data, login with auto-login pulse, logout,
 * profile and group saving, registration, watch items, preselection, coupons and subscriber
 * checks. Each call is a two-hop message flow. A public method packs its inputs into a small
 * holder and posts it to a HandlerThread. A handle method there runs the blocking session task and
 * fills the holder's out fields, then posts the same holder to a handler on the main looper, which
 * applies the results to the shared AbstractSession and calls the listener. Session name and
 * value, credentials, the auto-login flag and coupon data live in the session preferences, user
 * channel groups in the local preferences, and the last app data in a file. A periodic pulse keeps
 * the session alive; it is paused while a start, login or save is in flight and rescheduled when
 * that operation finishes.
 */
package de.evlator.gong.model.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.DataSetObservable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import de.evlator.ads.AdsFactory;
import de.evlator.epg.organizer.WatchItem;
import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.base.R;
import de.evlator.gong.model.AbstractItemUpdate;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.ISubProcessListener;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.UserProfile;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.broadcast.SubBroadcastNG;
import de.evlator.httpx.HttpClient;
import de.evlator.io.FileManager;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.evlator.util.SessionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.CookieJar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access to the session backend. All calls will be performed in
 * background and asynchronously.
 */
public class SessionHandler {

	private static final String TAG = "SessionHandler";
	/**
	 * Name of the SharedPreferences file that holds session name and value, credentials, the
	 * auto-login flag and the coupon with its expiry. It is package-visible so other session code
	 * reads the same file.
	 */
	static final String SESSION_PREFERENCES = "session";
	private static final String SESSION_PREF_PROP_SESSION_NAME = "sessionName";
	private static final String SESSION_PREF_PROP_SESSION_VALUE = "sessionValue";
	private static final String SESSION_PREF_PROP_AUTOLOGIN = "autologin";
	private static final String SESSION_PREF_PROP_USERNAME = "username";
	private static final String SESSION_PREF_PROP_PASSWORD = "password";

	/**
	 * Coupon code and its expiry in server-time milliseconds; appStart reads both, and a positive
	 * expiry triggers a validity check during startup.
	 */
	static final String SESSION_PREF_PROP_COUPON = "coupon";
	static final String SESSION_PREF_PROP_COUPON_TIMEOUT = "couponTimeout";

	/**
	 * Read only by appStart. When true and the user has no channel groups yet, startup also
	 * fetches the preselection; the FLAT flag additionally merges all preselected groups into one.
	 */
	public static boolean APPSTART_LOAD_PRESELECTION = false;
	public static boolean APPSTART_LOAD_PRESELECTION_FLAT;

	/**
	 * Format string with one placeholder for the path; every backend URL below is built from it in
	 * the constructor.
	 */
	private final String aUrlFmt;
	private final String aUrlRoot;
	private final String aDomain;
	private final String aUrlAppData;
	private final String aUrlLogin;
	private final String aUrlLogout;
	private final String aUrlUserSettings;
	private final String aUrlRegister;
	private final String aUrlWatchItem;
	private final String aUrlPreselection;
	private final String aUrlRedeemCoupon;
	private final String aUrlSubscription;

	/**
	 * Separate preferences file for data kept without a login, holding the user channel groups as
	 * a JSON array under LOCAL_PREF_PROP_CHANNELS.
	 */
	static final String LOCAL_PREFERENCES = "local";
	private static final String LOCAL_PREF_PROP_CHANNELS = "searchtypes";

	static final String LOCAL_LAST_SELECTED_CHANNEL_GROUP = "lastSelectedChannelGroup_Mode_";
	static final String LOCAL_PREF_PROP_USER_CHANNELGROUP_MODE = "userChannelGroupMode";

	/**
	 * Five minutes between session pulses, 300000 ms.
	 */
	private static final long SESSION_PULSE_INTERVAL = 5 * 60 * 1000;

	/**
	 * Point on the SystemClock.elapsedRealtime scale when the session is taken to expire. The
	 * initial -1 makes any stored session count as due for refresh until a request succeeds.
	 */
	private long aSessionTimeout = -1;
	/**
	 * Session lifetime used by refreshSessionTime: 45 minutes (2700000 ms) until a login reports
	 * its own duration.
	 */
	private long aSessionDuration = 45 * 60 * 1000;

	private final Context aContext;
	/**
	 * Runs on the private HandlerThread and executes the blocking network tasks; the foreground
	 * handler runs on the main looper, applies the results and calls the listeners.
	 */
	private Handler aBackgroundHandler;
	private Handler aForegroundHandler;
	/**
	 * Set by enableSessionPulse and disableSessionPulse. While false, registerSessionPulse
	 * schedules nothing, so the rescheduling at the end of each operation takes effect only when
	 * the pulse is enabled.
	 */
	private boolean aPulseEnabled;

	/**
	 * The session holding the data.
	 */
	private AbstractSession aSession;
	public final static boolean USE_LOCAL_AD_CONFIG = false;

	/**
	 * Process-wide observers of startup sub-steps, held weakly so that registering does not keep
	 * them alive. Cleared references are skipped when notifying but stay in the list. The
	 * copy-on-write list lets the worker thread iterate while other threads add or remove.
	 */
	public static final CopyOnWriteArrayList<WeakReference<ISubProcessListener>> sSubProcessListener = new CopyOnWriteArrayList<WeakReference<ISubProcessListener>>();

	private static void triggerSubProcessUpdate(int aProcessId) {
		triggerSubProcessUpdate(aProcessId, null);
	}

	/**
	 * Called from the worker thread during startup and from the main thread in
	 * handleAppStartSuccess, so listeners get onSubProcessUpdate on whichever thread reached the
	 * step.
	 */
	private static void triggerSubProcessUpdate(int aProcessId, String aMessage) {
		if (sSubProcessListener.size() > 0) {
			WeakReference<ISubProcessListener> tRef;
			ISubProcessListener tIsl;
			for (Iterator<WeakReference<ISubProcessListener>> i = sSubProcessListener.iterator(); i.hasNext();) {
				tRef = i.next();
				if ((tIsl = tRef.get()) != null) {
					tIsl.onSubProcessUpdate(aProcessId, aMessage);
				}
			}
		}
	}

	/**
	 * Adds a listener only once: an identity check against the live references rejects a second
	 * registration of the same object with a warning. A null listener is ignored.
	 */
	public static void addSubProcessListener(ISubProcessListener aListener) {
		if (aListener != null) {
		if (sSubProcessListener.size() > 0) {
			WeakReference<ISubProcessListener> tRef;
			for (Iterator<WeakReference<ISubProcessListener>> i = sSubProcessListener.iterator(); i.hasNext();) {
				tRef = i.next();
				if (tRef.get() == aListener) {
						Log.w(TAG, "SubProcessListener [" + aListener.getClass().getName() + "] already exists");
						return;
					}
				}
			}
			sSubProcessListener.add(new WeakReference<ISubProcessListener>(aListener));
		}
	}

	/**
	 * Removes the first reference to this exact object. Removing from the copy-on-write list while
	 * iterating is allowed because the iterator works on a snapshot.
	 */
	public static void removeSubProcessListener(ISubProcessListener aListener) {
		if (aListener != null) {
		if (sSubProcessListener.size() > 0) {
			WeakReference<ISubProcessListener> tRef;
			for (Iterator<WeakReference<ISubProcessListener>> i = sSubProcessListener.iterator(); i.hasNext();) {
				tRef = i.next();
				if (tRef.get() == aListener) {
					sSubProcessListener.remove(tRef);
					return;
				}
			}
		}
	}
	}


	/**
	 * Interface implemented by components to receive application start
	 * notifications.
	 */
	public interface AppStartListener {

		/**
		 * Notifies about the progress of the start.
		 */
		void onAppStartUpdate(String inProgress);

		/**
		 * Notifies when the start is finished.
		 */
		void onAppStartSuccess(String inMessage);

		/**
		 * Notifies when the start fails at the given stage with the given task state.
		 */
		void onAppStartFailure(String inMessage, int inStage, int inState);
	}

	/**
	 * Interface implemented by components to receive login notifications.
	 */
	public interface LoginListener {

		/**
		 * Notifies when the login finished.
		 */
		void onLoginSuccess(String inMessage);

		/**
		 * Notifies when the login fails.
		 */
		void onLoginFailure(String inMessage);
	}

	/**
	 * Extends the {@link LoginListener} to allow further interaction. The
	 * {@link SessionHandler} will call {@link #onLoginDecision(Object)} and
	 * expect {@link SessionHandler#loginDecision(Object, int)} with the passed
	 * object after the user made her choice: 0 uploads the local data, 1 keeps
	 * the data from the backend.
	 */
	public interface LoginInteractionListener extends LoginListener {
		void onLoginDecision(Object aParam);
	}

	/**
	 * Interface implemented by components to receive logout notifications.
	 */
	public interface LogoutListener {

		/**
		 * Notifies when the logout finished.
		 */
		void onLogoutSuccess(String inMessage);

		/**
		 * Notifies when the logout fails.
		 */
		void onLogoutFailure(String inMessage);
	}

	/**
	 * Interface implemented by components to receive preselection notifications.
	 */
	public interface PreselectionListener {

		/**
		 * Notifies when the load finished.
		 */
		void onPreselectionSuccess(String inMessage);

		/**
		 * Notifies when the load fails.
		 */
		void onPreselectionFailure(String inMessage);
	}

	/**
	 * Interface implemented by components to receive redeem coupon notifications.
	 */
	public interface RedeemCouponListener {

		/**
		 * Notifies when the coupon was checked and is valid.
		 */
		void onRedeemCouponSuccess(String inMessage);

		/**
		 * Notifies when the coupon was invalid or there was a processing error.
		 */
		void onRedeemCouponFailure(String inMessage);
	}

	/**
	 * Interface implemented by components to receive subscriber check notifications.
	 */
	public interface SubscriberCheckListener {

		/**
		 * Notifies when the subscriber was checked and found in the backend.
		 */
		void onSubscriberCheckSuccess(String inMessage);

		/**
		 * Notifies when the subscriber was not found in the backend or there was a processing error.
		 */
		void onSubscriberCheckFailure(String inMessage);
	}

	/**
	 * Interface implemented by components to receive subscriber confirm notifications.
	 */
	public interface SubscriberConfirmListener {

		/**
		 * Notifies when the subscriber was confirmed and found in the backend.
		 */
		void onSubscriberConfirmSuccess(String inMessage);

		/**
		 * Notifies when the subscriber was not found in the backend or there was a processing error.
		 */
		void onSubscriberConfirmFailure(String inMessage);
	}

	/**
	 * Interface implemented by components to receive user registration notifications.
	 */
	public interface RegisterListener {

		/**
		 * Notifies when the user successfully registered.
		 */
		void onRegisterSuccess(String inMessage);

		/**
		 * Notifies when the user was not registered or there was a processing error.
		 */
		void onRegisterFailure(String inMessage);
	}

	/**
	 * Interface implemented by components to receive {@link WatchItem} notifications.
	 */
	public interface WatchItemListener {

		/**
		 * Notifies when the {@link WatchItem} was saved.
		 */
		void onWatchItemSuccess(String inMessage, ModificationResult inResult);

		/**
		 * Notifies when the {@link WatchItem} was not saved or there was a processing error.
		 */
		void onWatchItemFailure(String inMessage, ModificationResult inResult);
	}

	/**
	 * Interface implemented by components to receive save notifications for the user profile.
	 */
	public interface SaveListener {

		/**
		 * Notifies when the user profile was saved.
		 */
		void onSaveSuccess(String inMessage);

		/**
		 * Notifies when the user profile was not saved or there was a processing error.
		 */
		void onSaveFailure(String inMessage);
	}

	/**
	 * Sends the request messages posted by the public methods to the matching handle method on the
	 * HandlerThread; other message codes are ignored. Each handle method blocks this thread until
	 * its task ends, so requests are served one after another in posting order.
	 */
	private static class BackgroundHandler extends Handler {

		private SessionHandler aSessionHandler;

		BackgroundHandler(Looper inLooper, SessionHandler inSessionHandler) {
			super(inLooper);
			aSessionHandler = inSessionHandler;
		}

		@Override
		public void handleMessage(Message inMessage) {
			switch (inMessage.what) {
				case MSG_SESSION_PULSE:
					aSessionHandler.handleSessionPulse(inMessage);
					break;
				case MSG_APPSTART:
					aSessionHandler.handleAppStart(inMessage);
					break;
				case MSG_USER_LOGIN:
					aSessionHandler.handleLogin(inMessage);
					break;
				case MSG_USER_LOGIN_SAVE:
					aSessionHandler.handleLoginSave(inMessage);
					break;
				case MSG_USER_LOGOUT:
					aSessionHandler.handleLogout(inMessage);
					break;
				case MSG_USER_SAVE:
					aSessionHandler.handleSave(inMessage);
					break;
				case MSG_USER_REGISTER:
					aSessionHandler.handleRegister(inMessage);
					break;
				case MSG_USER_WATCH_ITEM:
					aSessionHandler.handleWatchItem(inMessage);
					break;
				case MSG_PRESELECTION:
					aSessionHandler.handleLoadPreselection(inMessage);
					break;
				case MSG_REDEEM_COUPON:
					aSessionHandler.handleRedeemCoupon(inMessage);
					break;
				case MSG_SUBSCRIBER_CHECK:
					aSessionHandler.handleSubscriberCheck(inMessage);
					break;
				case MSG_SUBSCRIBER_CONFIRM:
					aSessionHandler.handleSubscriberConfirm(inMessage);
					break;
			}
		}
	}

	/**
	 * Delivers result messages on the main looper, so listener callbacks and every change the
	 * result handlers make to the session happen on the main thread.
	 */
	private static class ForegroundHandler extends Handler {

		private SessionHandler aSessionHandler;

		ForegroundHandler(Looper inLooper, SessionHandler inSessionHandler) {
			super(inLooper);
			aSessionHandler = inSessionHandler;
		}

		@SuppressWarnings("unused")
		@Override
		public void handleMessage(Message inMessage) {
			switch (inMessage.what) {
				case MSG_APPSTART_UPDATE:
					aSessionHandler.handleAppStartUpdate(inMessage);
					break;
				case MSG_APPSTART_SUCCESS:
					aSessionHandler.handleAppStartSuccess(inMessage);
					break;
				case MSG_APPSTART_FAILURE:
					aSessionHandler.handleAppStartFailure(inMessage);
					break;
				case MSG_SESSION_PULSE_SUCCESS:
					aSessionHandler.handlePulseSuccess(inMessage);
					break;
				case MSG_SESSION_PULSE_FAILURE:
					aSessionHandler.handlePulseFailure(inMessage);
					break;
				case MSG_USER_LOGIN_SUCCESS:
					aSessionHandler.handleLoginSuccess(inMessage);
					break;
				case MSG_USER_LOGIN_FAILURE:
					aSessionHandler.handleLoginFailure(inMessage);
					break;
				case MSG_USER_LOGIN_SAVE_SUCCESS:
					aSessionHandler.handleLoginSaveSuccess(inMessage);
					break;
				case MSG_USER_LOGIN_SAVE_FAILURE:
					aSessionHandler.handleLoginSaveFailure(inMessage);
					break;
				case MSG_USER_LOGOUT_SUCCESS:
					aSessionHandler.handleLogoutSuccess(inMessage);
					break;
				case MSG_USER_LOGOUT_FAILURE:
					aSessionHandler.handleLogoutFailure(inMessage);
					break;
				case MSG_USER_SAVE_SUCCESS:
					aSessionHandler.handleSaveSuccess(inMessage);
					break;
				case MSG_USER_SAVE_FAILURE:
					aSessionHandler.handleSaveFailure(inMessage);
					break;
				case MSG_USER_REGISTER_SUCCESS:
					aSessionHandler.handleRegisterSuccess(inMessage);
					break;
				case MSG_USER_REGISTER_FAILURE:
					aSessionHandler.handleRegisterFailure(inMessage);
					break;
				case MSG_USER_WATCH_ITEM_SUCCESS:
					aSessionHandler.handleWatchItemSuccess(inMessage);
					break;
				case MSG_USER_WATCH_ITEM_FAILURE:
					aSessionHandler.handleWatchItemFailure(inMessage);
					break;
				case MSG_PRESELECTION_SUCCESS:
					aSessionHandler.handleLoadPreselectionSuccess(inMessage);
					break;
				case MSG_PRESELECTION_FAILURE:
					aSessionHandler.handleLoadPreselectionFailure(inMessage);
					break;
				case MSG_REDEEM_COUPON_SUCCESS:
					aSessionHandler.handleRedeemCouponSuccess(inMessage);
					break;
				case MSG_REDEEM_COUPON_FAILURE:
					aSessionHandler.handleRedeemCouponFailure(inMessage);
					break;
				case MSG_SUBSCRIBER_CHECK_SUCCESS:
					aSessionHandler.handleSubscriberCheckSuccess(inMessage);
					break;
				case MSG_SUBSCRIBER_CHECK_FAILURE:
					aSessionHandler.handleSubscriberCheckFailure(inMessage);
					break;
				case MSG_SUBSCRIBER_CONFIRM_SUCCESS:
					aSessionHandler.handleSubscriberConfirmSuccess(inMessage);
					break;
				case MSG_SUBSCRIBER_CONFIRM_FAILURE:
					aSessionHandler.handleSubscriberConfirmFailure(inMessage);
					break;
			}
		}
	}

	/**
	 * Create session handler.
	 */
	public SessionHandler(Context inContext, AbstractSession inSession) {
		// The worker thread is started before getLooper, which waits until the thread has prepared
		// its looper. A null looper means the thread has already ended and no handler could run on
		// it.
		HandlerThread tHandlerThread = new HandlerThread(TAG);
		tHandlerThread.start();
		Looper tLooper = tHandlerThread.getLooper();
		if (tLooper == null) {
			throw new RuntimeException("failed to create session handler");
		}

		aBackgroundHandler = new BackgroundHandler(tLooper, this);
		// Results go back on the main looper of the given context, whatever thread the constructor
		// runs on.
		aForegroundHandler = new ForegroundHandler(inContext.getMainLooper(), this);

		// Only the application context is kept, so the handler does not hold on to an activity.
		aContext = inContext.getApplicationContext();
		aSession = inSession;

		aUrlFmt = inContext.getString(R.string.user_agent_url_format);
		// Root URL from the format with a single slash as path, lower-cased. Session cookies are
		// created for it, and synchronize compares the data request URL against it.
		aUrlRoot = String.format(aUrlFmt, "/").toLowerCase(Locale.GERMAN);
		aDomain = Uri.parse(aUrlRoot).getHost();

		{

			// Package info is optional: any failure leaves it null, and the app-data URL then
			// carries only the bundle id.
			PackageInfo tPackageInfo = null;
			try {
				tPackageInfo = inContext.getPackageManager().getPackageInfo(inContext.getPackageName(), 0);
			} catch (Throwable tE) {
			}

			Map<String, String> tParams;
			try {
				if (tPackageInfo != null) {
					// appVersion is the decimal versionCode, e.g. versionCode 123 gives "123".
					tParams = Helper.toMap("appVersion", Integer.toString(tPackageInfo.versionCode, 10), "bundleId", tPackageInfo.packageName);
				} else {
					tParams = Helper.toMap("bundleId", inContext.getPackageName());
				}
			} catch (Throwable tE) {
				tParams = Helper.toMap("bundleId", inContext.getPackageName());
			}

			// App-data URL built by Helper.formatUrl from the format with an empty path, the
			// app-data path, the version parameters and the resource query string.
			aUrlAppData = Helper.formatUrl(String.format(aUrlFmt, ""), inContext.getString(R.string.user_agent_uri_appdata), tParams, inContext.getString(R.string.user_agent_qs_epgdata));

			aUrlLogin = String.format(aUrlFmt, inContext.getString(R.string.user_agent_uri_login));
			aUrlLogout = String.format(aUrlFmt, inContext.getString(R.string.user_agent_uri_logout));
			aUrlUserSettings = String.format(aUrlFmt, inContext.getString(R.string.user_agent_uri_usersettings));
			aUrlRegister = String.format(aUrlFmt, inContext.getString(R.string.user_agent_uri_register));
			aUrlWatchItem = String.format(aUrlFmt, inContext.getString(R.string.user_agent_uri_remember));
			aUrlPreselection = String.format(aUrlFmt, inContext.getString(R.string.user_agent_uri_preselection));
			// The coupon URL already carries the resource query string. handleRedeemCoupon and the
			// startup recheck append cnr, and recheck, on top of it through Uri.Builder.
			aUrlRedeemCoupon = String.format(aUrlFmt, inContext.getString(R.string.user_agent_uri_redeem_coupon) + "?" + inContext.getString(R.string.user_agent_qs_epgdata));
			aUrlSubscription = String.format(aUrlFmt, inContext.getString(R.string.user_agent_uri_subscription));

			// Order matters here: cached app data fills aSession.aChannels first, and
			// loadLocalData then trims the stored user groups to those channels. Both run on the
			// constructor's thread, so the session has usable data before any backend call.
			loadAppData();
			loadLocalData();

		}

	}

	/**
	 * Update everything above the {@link AbstractSession} for genres + channels.
	 */
	private void loadAppData() {
		// Prefers the app data last written by saveAppData and falls back to the bundled asset
		// when that file is missing or unreadable. Both paths pass false for online data, so
		// isAppDataRefreshRequired stays true until a startup succeeds.
		File tFile = new File(aContext.getFilesDir(), "appdata");
		if (tFile.exists()) {
			try {
				InputStream tIn = new FileInputStream(tFile);
				try {
					SessionTaskAppData tTask = new SessionTaskAppData();
					tTask.onProcess(tIn);

					// A parse that only reports an error falls back to the asset but keeps the
					// file; only an IOException deletes it.
					if (!tTask.isError()) {
						synchronize(false, tTask.getGenres(), tTask.getChannels(), tTask.getChannelGroups(), tTask.getAdsData(), tTask.getChannelsPerRequest(), tTask.getWatchItemLimit(), tTask.isCouponSupportEnabled(), tTask.isRatingPopupEnabled(), tTask.getDataRequestUrl(), tTask.getDataRequestUrlQS(), true);
						return;
					}
				} finally {
					tIn.close();
				}
			} catch (IOException tE) {
				Log.e(this, tE);
				// A file that cannot be read is removed, so the next start goes straight to the
				// asset.
				tFile.delete();
			}
		}

		// fall back to the bundled app data
		try {
			InputStream tIn = aContext.getAssets().open("appdata/appdata");
			SessionTaskAppData tTask;
			try {
				tTask = new SessionTaskAppData();
				tTask.onProcess(tIn);

				if (!tTask.isError()) {
					synchronize(false, tTask.getGenres(), tTask.getChannels(), tTask.getChannelGroups(), tTask.getAdsData(), tTask.getChannelsPerRequest(), tTask.getWatchItemLimit(), tTask.isCouponSupportEnabled(), tTask.isRatingPopupEnabled(), tTask.getDataRequestUrl(), tTask.getDataRequestUrlQS(), true);
					return;
				}

			} finally {
				tIn.close();
			}

		} catch (IOException tE) {
			Log.e(this, tE);
		}

		// Reached only when both sources failed; the session then keeps whatever channels and
		// genres it already had.
		Log.e(this, "Failed to load appdata!");

	}

	/**
	 * Writes the current genres, channels with their base paths, main channel groups and the
	 * positive static limits as one JSON object into the appdata file that loadAppData reads at
	 * the next start. It is called only from handleAppStartSuccess, right after online app data
	 * was applied.
	 */
	private void saveAppData() {
		try {
			JSONObject tObject = new JSONObject();
			JSONArray tGenres = new JSONArray();
			for (Genre tGenre : aSession.aGenres) {
				tGenres.put(tGenre.toJSONObject());
			}
			tObject.put("genres", tGenres);
			tObject.put("genreBasePath", aSession.aGenreBasePath);

			JSONArray tChannels = new JSONArray();
			for (Channel tChannel : aSession.aChannels) {
				tChannels.put(tChannel.toJSONObject());
			}
			tObject.put("channels", tChannels);
			tObject.put("channelBasePath", aSession.aChannelBasePath);

			JSONArray tSearchTypes = new JSONArray();
			for (ChannelGroup tChannelGroup : aSession.aMainChannelGroups) {
				tSearchTypes.put(tChannelGroup.toJSONObject());
			}
			tObject.put("searchtypes", tSearchTypes);

			// Zero or negative values are not written.
			if (AbstractSession.sChannelsPerRequest > 0) {
				tObject.put("channelsPerRequest", AbstractSession.sChannelsPerRequest);
			}
			if (AbstractSession.sWatchItemLimit > 0) {
				tObject.put("watchItemLimit", AbstractSession.sWatchItemLimit);
			}

			if (AbstractSession.sNonFatalCrashlyticsLogging) {
				tObject.put("enableDebugging", true);
			}


			File tFile = new File(aSession.aContext.getFilesDir(), "appdata");

			FileManager.putContent(tFile, tObject.toString());

		} catch (JSONException tE) {
			Log.e(this, tE);
		}

	}

	/**
	 * @return <code>true</code>: there is any local data
	 */
	public boolean hasLocalData() {
		// True as soon as user channel groups were ever stored locally, even as an empty array.
		SharedPreferences tNameValuePairs = aContext.getSharedPreferences(LOCAL_PREFERENCES, Context.MODE_PRIVATE);
		return tNameValuePairs.contains(LOCAL_PREF_PROP_CHANNELS);
	}

	/**
	 * Update the user channel groups from the local store.
	 */
	private void loadLocalData() {

		// Parses the stored JSON array into channel groups and trims each to the channels
		// currently known, so the groups never reference channels missing from the app data. Any
		// failure drops the stored value and falls back to ChannelGroup.EMPTY, the same result as
		// when nothing was stored.
		SharedPreferences tNameValuePairs = aContext.getSharedPreferences(LOCAL_PREFERENCES, Context.MODE_PRIVATE);
		if (tNameValuePairs.contains(LOCAL_PREF_PROP_CHANNELS)) {
			try {
				JSONArray tSearchTypes = new JSONArray(tNameValuePairs.getString(LOCAL_PREF_PROP_CHANNELS, ""));
				int i, tSize = tSearchTypes.length();
				ChannelGroup[] tChannelGroups = new ChannelGroup[tSize];
				for (i = 0; i < tSize; i++) {
					tChannelGroups[i] = ChannelGroup.fromObject(tSearchTypes.getJSONObject(i));
					tChannelGroups[i].retain(aSession.aChannels);
				}
				aSession.aUserChannelGroups = tChannelGroups;
				// update current user channel group if necessary
				aSession.refreshCurrentMode();
				return;
			} catch (Throwable tE) {
				Log.e(this, tE);
				tNameValuePairs.edit().remove(LOCAL_PREF_PROP_CHANNELS).apply();
			}
		}

		aSession.aUserChannelGroups = ChannelGroup.EMPTY;

	}

	/**
	 * Store the user channel groups into the local store.
	 */
	void saveLocalData() {
		// Serializes the user channel groups into the local preferences. apply() writes to disk
		// asynchronously, while the in-memory value changes at once. A JSON failure leaves the
		// stored value as it was.
		try {
			ChannelGroup[] tChannelGroups = aSession.aUserChannelGroups;

			JSONArray tChannelGroupsJson = new JSONArray();
			for (ChannelGroup tChannelGroup : tChannelGroups) {
				tChannelGroupsJson.put(tChannelGroup.toJSONObject());
			}
			aContext.getSharedPreferences(LOCAL_PREFERENCES, Context.MODE_PRIVATE).edit().putString(LOCAL_PREF_PROP_CHANNELS, tChannelGroupsJson.toString()).apply();

		} catch (JSONException tE) {
			Log.e(this, tE);
		}

	}

	/**
	 * Enable the session pulse.
	 */
	public void enableSessionPulse() {
		Log.d(this, ".enableSessionPulse()");
		aPulseEnabled = true;
		registerSessionPulse();
	}

	/**
	 * Disable the session pulse.
	 */
	public void disableSessionPulse() {
		Log.d(this, ".disableSessionPulse()");
		aPulseEnabled = false;
		unregisterSessionPulse();
	}

	/**
	 * Schedule the next session pulse.
	 */
	private void registerSessionPulse() {
		// Schedules at most one pending pulse. It does so only while the pulse is enabled and
		// there is either a session to keep alive or stored auto-login credentials; otherwise the
		// chain of pulses ends until the next enable or finished operation.
		if (aPulseEnabled && !aBackgroundHandler.hasMessages(MSG_SESSION_PULSE) && (hasSession() || isAutoLogin())) {
			Log.d(this, ".registerSessionPulse() -> " + SESSION_PULSE_INTERVAL + "ms");
			aBackgroundHandler.sendEmptyMessageDelayed(MSG_SESSION_PULSE, SESSION_PULSE_INTERVAL);
		}
	}

	/**
	 * Stop the session pulse immediately.
	 */
	private void unregisterSessionPulse() {
		if (aBackgroundHandler.hasMessages(MSG_SESSION_PULSE)) {
			Log.d(this, ".unregisterSessionPulse()");
			aBackgroundHandler.removeMessages(MSG_SESSION_PULSE);
		}
	}

	/**
	 * Handle a session pulse. Refresh the user settings if there is a session, or re-login if auto-login is enabled and the session is
	 * missing or invalid.
	 */
	private void handleSessionPulse(Message inMessage) {
		Log.d(this, ".handleSessionPulse(...) ");

		// While offline, a session with more than one minute left is kept without any request. The
		// next pulse is due at the earlier of the pulse interval and one minute before expiry.
		// Example: expiry 3 minutes ahead gives a delay of 2 minutes; 10 minutes ahead gives the
		// full 5.
		if (NetworkStatusTracker.CONNECTED != NetworkStatusTracker.connectionStatus() && hasSession() && aSessionTimeout - 60 * 1000 > SystemClock.elapsedRealtime()) {
			// session is still valid, reschedule the pulse before it times out
			aBackgroundHandler.sendEmptyMessageDelayed(MSG_SESSION_PULSE, Math.min(SESSION_PULSE_INTERVAL, aSessionTimeout - SystemClock.elapsedRealtime() - 60 * 1000));
			return;
		}

		// Records that an existing session was rejected, so that a successful auto-login can drop
		// the old name, value and cookies.
		boolean tHadSession = false;
		if (hasSession()) {
			SessionTaskUserSettings tTask = new SessionTaskUserSettings();
			tTask.setTaskUrl(Helper.formatUrl(aUrlUserSettings, null, null, null));
			tTask.execute(2);

			// reset session timeout if data has been received
			if (!tTask.isError()) {
				// A successful settings request extends the session by aSessionDuration from now.
				// The received groups, watch items and profile are handed to the main thread for
				// synchronize.
				refreshSessionTime();

				// enqueue message to recieve the data
				PulseData tData = new PulseData();
				tData.outChannelGroups = tTask.getChannelGroups();
				tData.outWatchItems = tTask.getWatchItems();
				tData.outUserProfile = tTask.getUserProfile();
				Message.obtain(aForegroundHandler, MSG_SESSION_PULSE_SUCCESS, tData).sendToTarget();
				return;
			}

			// Errors that are not processing errors count as temporary: the failure message only
			// reschedules the pulse, and the session is kept. A processing error falls through to
			// auto-login.
			if (!tTask.isProcessingError()) {
				// session temporary failed
				Message.obtain(aForegroundHandler, MSG_SESSION_PULSE_FAILURE, null).sendToTarget();
				return;
			}

			tHadSession = true;
		}

		// try auto-login
		if (isAutoLogin()) {
			SharedPreferences tPrefs;

			SessionTaskLogin tSessionTaskLogin = new SessionTaskLogin();
			tSessionTaskLogin.setTaskUrl(Helper.formatUrl(aUrlLogin, null, null, null));
			tPrefs = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
			String tUsername = tPrefs.getString(SESSION_PREF_PROP_USERNAME, "");
			// The stored credentials are sent as a single JSON data parameter built by toDataMap.
			tSessionTaskLogin.post(Helper.mapToPostData(toDataMap(SESSION_PREF_PROP_USERNAME, tUsername, SESSION_PREF_PROP_PASSWORD, tPrefs.getString(SESSION_PREF_PROP_PASSWORD, ""))));
			tSessionTaskLogin.execute(2);
			if (tSessionTaskLogin.isError()) {
				if (!tSessionTaskLogin.isProcessingError()) {
					// login temporary failed
					Message.obtain(aForegroundHandler, MSG_SESSION_PULSE_FAILURE, null).sendToTarget();
					return;
				}
				// autologin fails, the user will have to login again
				tPrefs.edit().remove(SESSION_PREF_PROP_AUTOLOGIN).apply();
				return;
			}

			// The new session is confirmed by fetching the settings before anything is stored, so
			// a login whose settings request fails never replaces the stored session.
			SessionTaskUserSettings tTask = new SessionTaskUserSettings();
			tTask.setTaskUrl(Helper.formatUrl(aUrlUserSettings, null, null, null));
			tTask.execute(2);
			if (tTask.isError()) {
				// A processing error here posts nothing, which also ends the chain of pulses.
				if (!tTask.isProcessingError()) {
					Message.obtain(aForegroundHandler, MSG_SESSION_PULSE_FAILURE, null).sendToTarget();
				}
			} else {

				// The old session values and cookies are cleared before the new cookie is created
				// and stored, so the clearing cannot remove the new ones.
				if (tHadSession) {
					clearSession();
				}

				// The duration reported by the login replaces the current one before the expiry is
				// recomputed.
				aSessionDuration = tSessionTaskLogin.getSessionDuration();
				refreshSessionTime();
				SessionHelper.createAndAddSessionCookie(aUrlRoot, tSessionTaskLogin.getSessionName(), tSessionTaskLogin.getSessionValue(), true);
				tPrefs.edit().putString(SESSION_PREF_PROP_SESSION_NAME, tSessionTaskLogin.getSessionName()).putString(SESSION_PREF_PROP_SESSION_VALUE, tSessionTaskLogin.getSessionValue()).apply();

				// enqueue message to recieve the data
				PulseData tData = new PulseData();
				tData.outChannelGroups = tTask.getChannelGroups();
				tData.outWatchItems = tTask.getWatchItems();
				tData.outUserProfile = tTask.getUserProfile();
				Message.obtain(aForegroundHandler, MSG_SESSION_PULSE_SUCCESS, tData).sendToTarget();
			}
		}
	}

	/**
	 * Inherent the changes from the user channel groups and the user profile. Update the session pulse.
	 */
	private void handlePulseSuccess(Message inMessage) {
		Log.d(this, ".handlePulseSuccess(...)");
		PulseData tData = (PulseData) inMessage.obj;

		// Runs on the main thread. The user data are merged into the existing objects and
		// observers hear about changed groups; then the next pulse is scheduled.
		synchronize(tData.outChannelGroups, tData.outWatchItems, tData.outUserProfile, false);

		registerSessionPulse();
	}

	/**
	 * Update the session pulse.
	 */
	private void handlePulseFailure(Message inMessage) {
		Log.d(this, ".handlePulseFailure(...)");

		// Only reschedules: a temporary failure keeps the current session and retries after the
		// interval.
		registerSessionPulse();
	}

	/**
	 * A session exists when the stored name and value are both non-empty strings. A value stored
	 * under another type raises ClassCastException, which is logged and counts as no session.
	 */
	public boolean hasSession() {
		SharedPreferences tPrefs = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
		if (tPrefs.contains(SESSION_PREF_PROP_SESSION_NAME) && tPrefs.contains(SESSION_PREF_PROP_SESSION_VALUE)) {
			try {
				String tName = tPrefs.getString(SESSION_PREF_PROP_SESSION_NAME, null);
				String tValue = tPrefs.getString(SESSION_PREF_PROP_SESSION_VALUE, null);
				return tName != null && tValue != null && tName.length() > 0 && tValue.length() > 0;
			} catch (ClassCastException tE) {
				Log.e(this, ".hasSession(...)", tE);
			}
		}

		return false;
	}

	/**
	 * Auto-login needs usable stored credentials plus the flag that a finished login sets and that
	 * logout or rejected credentials remove.
	 */
	public boolean isAutoLogin() {
		if (hasLogin()) {
			return aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE).getBoolean(SESSION_PREF_PROP_AUTOLOGIN, false);
		}
		return false;
	}

	/**
	 * Credentials count only with a non-empty password and a username that is not blank after
	 * trimming.
	 */
	public boolean hasLogin() {
		SharedPreferences tPrefs = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
		if (tPrefs.contains(SESSION_PREF_PROP_USERNAME) && tPrefs.contains(SESSION_PREF_PROP_PASSWORD)) {
			try {
				String tUsername = tPrefs.getString(SESSION_PREF_PROP_USERNAME, null);
				String tPassword = tPrefs.getString(SESSION_PREF_PROP_PASSWORD, null);
				return tUsername != null && tPassword != null && tPassword.length() > 0 && tUsername.trim().length() > 0;
			} catch (ClassCastException tE) {
				Log.d(this, ".hasLogin(...)", tE);
			}
		}

		return false;
	}

	/**
	 * True when a session exists and less than one minute is left before aSessionTimeout. With the
	 * initial -1 this holds for any stored session until a settings or login request refreshes the
	 * time.
	 */
	public boolean isSessionRefreshRequired() {
		return hasSession() && aSessionTimeout - 60 * 1000 < SystemClock.elapsedRealtime();
	}

	/**
	 * True until app data from the backend has been applied; cached or bundled data set
	 * aOnlineAppData to false.
	 */
	public boolean isAppDataRefreshRequired() {
		return !aSession.aOnlineAppData;
	}

	/**
	 * Read from the preferences on each call; returns null when nothing is stored.
	 */
	CharSequence getUsername() {
		return aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE).getString(SESSION_PREF_PROP_USERNAME, null);
	}

	CharSequence getPassword() {
		return aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE).getString(SESSION_PREF_PROP_PASSWORD, null);
	}

	String getCoupon() {
		return aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE).getString(SESSION_PREF_PROP_COUPON, null);
	}

	public void cookieRefresh(String inUrl) {
	}

	public static void cookieRefresh(Context inContext, String inUrl) {
	}

	/**
	 * Update the user channel groups, watch items and user profile if necessary and notify the observers of changed channel groups.
	 */
	private void synchronize(ChannelGroup[] inChannelGroups, WatchItem[] inAllWatchItems, UserProfile inUserProfile, boolean inLoggedIn) {

		// Merges received user channel groups into the session. Each incoming group is first
		// trimmed to the known channels and then matched by id; a match is updated in place and
		// kept, so references held elsewhere stay valid. The list is replaced and observers are
		// told only if the count changed, a group is new or a group reported UPDATE. A null
		// argument leaves that part untouched.
		AbstractItemUpdate tItemUpdate = AbstractItemUpdate.SAME;
		AbstractItemUpdate[] tItemUpdates = null;
		if (inChannelGroups != null) {
			// A different count already means a change; otherwise only the per-group results
			// decide.
			if (inChannelGroups.length != aSession.aUserChannelGroups.length) {
				tItemUpdate = AbstractItemUpdate.UPDATE;
			}
			tItemUpdates = new AbstractItemUpdate[inChannelGroups.length];
			ChannelGroup tChannelGroup;
			for (int i = 0; i < inChannelGroups.length; i++) {
				inChannelGroups[i].retain(aSession.aChannels);

				tChannelGroup = ChannelGroup.findItem(inChannelGroups[i].getId(), aSession.aUserChannelGroups);
				if (tChannelGroup != null) {
					if ((tItemUpdates[i] = tChannelGroup.update(inChannelGroups[i])) == AbstractItemUpdate.UPDATE) {
						tItemUpdate = AbstractItemUpdate.UPDATE;
					}
					// keep the existing channel group instance
					inChannelGroups[i] = tChannelGroup;
				} else {
					// A new group has no observer of its own yet, so its slot is SAME and only the
					// overall result becomes UPDATE.
					tItemUpdates[i] = AbstractItemUpdate.SAME;
					tItemUpdate = AbstractItemUpdate.UPDATE;
				}
			}

			if (tItemUpdate == AbstractItemUpdate.UPDATE) {
				aSession.aUserChannelGroups = inChannelGroups;
				aSession.aUserAllChannelGroups = null;
			}
		}

		if (inUserProfile != null) {
			// An existing profile is updated in place; a first profile replaces both the profile
			// and any pending edit copy.
			if (aSession.aUserProfile != null) {
				aSession.aUserProfile.update(inUserProfile);
			} else {
				aSession.aEditUserProfile = null;
				aSession.aUserProfile = inUserProfile;
			}
		}

		if (tItemUpdates != null) {
			// Indexing aUserChannelGroups with i is valid here: any UPDATE slot also set the
			// overall result to UPDATE, which replaced aUserChannelGroups with the incoming array
			// in the same order.
			for (int i = 0; i < tItemUpdates.length; i++) {
				if (tItemUpdates[i] == AbstractItemUpdate.UPDATE) {
					DataSetObservable tDataSetObservable = aSession.aUserChannelGroupChannelObservables.get(aSession.aUserChannelGroups[i].getId());
					// inform that this item has changes
					if (tDataSetObservable != null) {
						tDataSetObservable.notifyChanged();
					}
				}
			}

			// Tells observers of groups that no longer exist that their data is invalid and
			// removes them. i and s step back after each removal so the entry shifted into slot i
			// is checked too. Example: keys 3, 5 and 7 with group 5 gone removes slot 1, and slot
			// 1 is visited again, now holding 7.
			for (int i = 0, s = aSession.aUserChannelGroupChannelObservables.size(); i < s; i++) {
				if (ChannelGroup.findItemPosition(aSession.aUserChannelGroupChannelObservables.keyAt(i), aSession.aUserChannelGroups) < 0) {
					// inform that this item no longer exists, it says "send message to all listeners, saying the dataset is no longer valid"
					aSession.aUserChannelGroupChannelObservables.valueAt(i).notifyInvalidated();
					// immediately remove the invalid dataset observable
					aSession.aUserChannelGroupChannelObservables.removeAt(i);
					i--;
					s--;
				}
			}
		}

		// Any change drops the edit snapshot and edit list, so a pending edit cannot be saved
		// against outdated groups, and it notifies both list observers.
		if (tItemUpdate == AbstractItemUpdate.UPDATE) {
			aSession.aUserChannelGroupsObservable.notifyChanged();
			aSession.aEditUserChannelGroupsSnapshot = null;
			aSession.aEditUserChannelGroups = null;
			aSession.aEditUserChannelGroupsObservable.notifyChanged();

		}

		// Watch items are handed on as a whole list to WatchItemManager.
		if (inAllWatchItems != null) {
			WatchItemManager.updateItems(aContext, inAllWatchItems);
		}
	}

	/**
	 * Packs alternating names and values into one JSON object and sends it as the single form
	 * parameter data. For example, username u and password p become one data value holding a JSON
	 * object with both.
	 */
	private static Map<String, String> toDataMap(String... inNVP) {
		return Helper.toMap("data", new JSONObject(Helper.toMap(inNVP)).toString());
	}

	/**
	 * Removes the stored session name and value and, when the HTTP client uses a SessionCookieJar,
	 * its cookies. The stored credentials and the auto-login flag are left alone.
	 */
	private void clearSession() {
		SharedPreferences tPrefs = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);

		if (tPrefs.contains(SESSION_PREF_PROP_SESSION_NAME)) {
			tPrefs.edit().remove(SESSION_PREF_PROP_SESSION_NAME).remove(SESSION_PREF_PROP_SESSION_VALUE).apply();
		}

		CookieJar tCookieJar = HttpClient.getOkHttpClient().cookieJar();
		if (tCookieJar instanceof SessionCookieJar) {
			((SessionCookieJar) tCookieJar).clearCookies();
		}

	}

	/**
	 * Expiry is measured on elapsedRealtime, so changes to the device clock do not shift it. With
	 * the default 45 minutes the session counts as expiring 2700000 ms after the last success.
	 */
	private void refreshSessionTime() {
		aSessionTimeout = SystemClock.elapsedRealtime() + aSessionDuration;
	}

	/**
	 * Begin the startup procedure of the client.
	 * 
	 * @param inListener
	 *            the listener
	 */
	public void appStart(AppStartListener inListener) {
		Log.d(this, ".appStart(...)");

		// The pulse is stopped for the whole startup; handleAppStartSuccess reschedules it, and a
		// failure leaves it off.
		unregisterSessionPulse();

		SharedPreferences tPrefs = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);

		AppStartData tData = new AppStartData();
		tData.inListener = inListener;
		// The preselection is fetched only when it is enabled and the user has no channel groups
		// yet; it is merged flat only when both flags hold.
		tData.inLoadPreselection = SessionHandler.APPSTART_LOAD_PRESELECTION && aSession.getUserChannelGroups().length == 0;
		tData.inLoadPreselectionFlat = tData.inLoadPreselection && SessionHandler.APPSTART_LOAD_PRESELECTION_FLAT;
		// The stored coupon and expiry are read here on the calling thread and checked on the
		// worker; an expiry of 0 means no coupon.
		tData.inCoupon = tPrefs.getString(SESSION_PREF_PROP_COUPON, null);
		tData.inCouponTimeout = tPrefs.getLong(SESSION_PREF_PROP_COUPON_TIMEOUT, 0);

		Message.obtain(aBackgroundHandler, MSG_APPSTART, tData).sendToTarget();

	}

	private void handleAppStart(Message inMessage) {
		Log.d(this, ".handleAppStart(...)");

		// Runs on the worker thread in stages: app data (stage 0), optional preselection, check of
		// a stored session (stage 1), auto-login (stages 2 and 3) and coupon recheck (stage 4). A
		// failure message carries the stage in arg1 and the task state in arg2. Otherwise a single
		// success message carries everything to the main thread, where it is applied.
		triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_START);

		AppStartData tData = (AppStartData) inMessage.obj;

		SessionTaskAppData tAppDataTask = new SessionTaskAppData();
		tAppDataTask.setTaskUrl(aUrlAppData);
		// Pending progress messages are removed before a new one is posted, so at most one
		// progress message is waiting at any time.
		aForegroundHandler.removeMessages(MSG_APPSTART_UPDATE);
		tData.outProgress = "LADE DATEN";
		Message.obtain(aForegroundHandler, MSG_APPSTART_UPDATE, tData).sendToTarget();
		tAppDataTask.execute(18);

		// if the main request fails the whole subsequent process failes
		if (tAppDataTask.isError()) {
			tData.outMessage = tAppDataTask.getMessage();
			Message.obtain(aForegroundHandler, MSG_APPSTART_FAILURE, 0, tAppDataTask.getState(), tData).sendToTarget();
			return;
		}

		// Results are only collected here; nothing touches the session until handleAppStartSuccess
		// runs on the main thread.
		tData.outMessage = tAppDataTask.getMessage();
		tData.outAppDataGenres = tAppDataTask.getGenres();
		tData.outAppDataChannels = tAppDataTask.getChannels();
		tData.outAppDataChannelGroups = tAppDataTask.getChannelGroups();
		tData.outAppDataAdsData = tAppDataTask.getAdsData();
		tData.outAppDataChannelsPerRequest = tAppDataTask.getChannelsPerRequest();
		tData.outAppDataWatchItemLimit = tAppDataTask.getWatchItemLimit();
		tData.outAppDataCouponSupportEnabled = tAppDataTask.isCouponSupportEnabled();
		tData.outAppDataRatingPopupEnabled = tAppDataTask.isRatingPopupEnabled();
		tData.outDataRequestUrl = tAppDataTask.getDataRequestUrl();
		tData.outDataRequestUrlQS = tAppDataTask.getDataRequestUrlQS();
		tData.outNonFatalCrashlyticsLogging = tAppDataTask.isNonFatalCrashlyticsLoggingActivated();

		tData.outScanCollectionId = tAppDataTask.getScanCollectionId();
		tData.outScanOnline = tAppDataTask.getScanOnline();

		// A failed preselection request only reports a sub-step and does not stop the start.
		if (tData.inLoadPreselection) {

			triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_LOAD_PRESELECTION_START);

			SessionTaskUserSettings tPreselectionTask = new SessionTaskUserSettings();
			tPreselectionTask.setTaskUrl(aUrlPreselection);
			tPreselectionTask.execute(2);
			if (!tPreselectionTask.isError()) {

				triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_LOAD_PRESELECTION_PROCESS_DATA);

				ChannelGroup[] tChannelGroups = tPreselectionTask.getChannelGroups();
				if (tChannelGroups != null && tChannelGroups.length > 0) {

					// merge all preselected groups into the first one
					if ((tData.inLoadPreselectionFlat && tChannelGroups.length > 1)) {

						// Example: three groups A, B and C leave one group, A, that also holds the
						// channels of B and C; the commit writes the edit back to A.
						EditChannelGroup tEditChannelGroup = tChannelGroups[0].edit();
						for (int i = 1; i < tChannelGroups.length; i++) {
							tEditChannelGroup.addChannels(tChannelGroups[i].getChannels());
						}
						tEditChannelGroup.commit();

						tChannelGroups = new ChannelGroup[] { tChannelGroups[0] };
					}

					// The groups are trimmed to the channels of the freshly downloaded app data,
					// because the session still holds the older channel list at this point.
					int[] tKeys = Channel.unmapItems(tAppDataTask.getChannels());
					for (ChannelGroup tChannelGroup : tChannelGroups) {
						tChannelGroup.retain(tKeys);
					}

					tData.outChannelGroups = tChannelGroups;
				}

			} else {

				triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_LOAD_PRESELECTION_FAILED, "state: " + tPreselectionTask.getState());
			}

			triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_LOAD_PRESELECTION_DONE);

		}

		// tSessionTaskDone records that the LOGIN progress was already shown, so auto-login does
		// not post it a second time.
		boolean tLoggedIn = false, tSessionTaskDone = false;
		if (hasSession()) {
			aForegroundHandler.removeMessages(MSG_APPSTART_UPDATE);
			tData.outProgress = "LOGIN";
			Message.obtain(aForegroundHandler, MSG_APPSTART_UPDATE, tData).sendToTarget();

			triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_START);

			SharedPreferences tPrefs = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
			SessionTaskUserSettings tSessionTask = new SessionTaskUserSettings();
			tSessionTask.setTaskUrl(Helper.formatUrl(aUrlUserSettings, null, null, null));
			tSessionTask.execute(2);
			tSessionTaskDone = true;
			if (!tSessionTask.isError()) {

				triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_PROCESS_DATA);

				tLoggedIn = true;
				// The session cookie is recreated from the stored name and value once the backend
				// has accepted them.
				SessionHelper.createAndAddSessionCookie(aUrlRoot, tPrefs.getString(SESSION_PREF_PROP_SESSION_NAME, ""), tPrefs.getString
						(SESSION_PREF_PROP_SESSION_VALUE, ""), true);

				tData.outChannelGroups = tSessionTask.getChannelGroups();
				tData.outWatchItems = tSessionTask.getWatchItems();
				tData.outUserProfile = tSessionTask.getUserProfile();

				refreshSessionTime();

				triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_SUCCESS);

			} else {

				triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_FAILED, "state: " + tSessionTask.getState());

				// A temporary failure aborts the whole start at stage 1 and reports the app-data
				// message. A processing error drops the stored session and lets auto-login try to
				// get a new one.
				if (!tSessionTask.isProcessingError()) {
					tData.outMessage = tAppDataTask.getMessage();
					Message.obtain(aForegroundHandler, MSG_APPSTART_FAILURE, 1, tSessionTask.getState(), tData).sendToTarget();
					return;
				} else {
					clearSession();
				}
			}
		}

		// Auto-login runs when no stored session was accepted and stored credentials with the
		// auto-login flag exist.
		if (!tLoggedIn && isAutoLogin()) {
			if (!tSessionTaskDone) {
				aForegroundHandler.removeMessages(MSG_APPSTART_UPDATE);
				tData.outProgress = "LOGIN";
				Message.obtain(aForegroundHandler, MSG_APPSTART_UPDATE, tData).sendToTarget();
			}

			triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_LOGIN_START);

			SessionTaskLogin tSessionTaskLogin = new SessionTaskLogin();
			tSessionTaskLogin.setTaskUrl(Helper.formatUrl(aUrlLogin, null, null, null));
			SharedPreferences tPrefs = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
			String tUsername = tPrefs.getString(SESSION_PREF_PROP_USERNAME, "");
			tSessionTaskLogin.post(Helper.mapToPostData(toDataMap(SESSION_PREF_PROP_USERNAME, tUsername, SESSION_PREF_PROP_PASSWORD, tPrefs.getString(SESSION_PREF_PROP_PASSWORD, ""))));
			tSessionTaskLogin.execute(2);
			if (tSessionTaskLogin.isError()) {

				triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_LOGIN_FAILED, "state: " + tSessionTaskLogin.getState());

				tData.outMessage = tSessionTaskLogin.getMessage();
				// A temporary login failure aborts the start at stage 2. Rejected credentials
				// clear the auto-login flag, and the start continues without a login.
				if (!tSessionTaskLogin.isProcessingError()) {
					Message.obtain(aForegroundHandler, MSG_APPSTART_FAILURE, 2, tSessionTaskLogin.getState(), tData).sendToTarget();
					return;
				} else {
					// autologin fails, the user will have to login again
					tPrefs.edit().remove(SESSION_PREF_PROP_AUTOLOGIN).apply();
				}

			} else {
				triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_LOGIN_PROCESS_DATA);

				triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_START);

				SessionTaskUserSettings tSessionTask = new SessionTaskUserSettings();
				tSessionTask.setTaskUrl(Helper.formatUrl(aUrlUserSettings, null, null, null));
				tSessionTask.execute(2);
				if (!tSessionTask.isError()) {

					triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_PROCESS_DATA);

					// Cookie and session values are stored only after the settings request
					// succeeded.
					SessionHelper.createAndAddSessionCookie(aUrlRoot, tSessionTaskLogin.getSessionName(), tSessionTaskLogin.getSessionValue(), true);
					tPrefs.edit().putString(SESSION_PREF_PROP_SESSION_NAME, tSessionTaskLogin.getSessionName()).putString(SESSION_PREF_PROP_SESSION_VALUE, tSessionTaskLogin.getSessionValue()).apply();
					tData.outChannelGroups = tSessionTask.getChannelGroups();
					tData.outWatchItems = tSessionTask.getWatchItems();
					tData.outUserProfile = tSessionTask.getUserProfile();
					aSessionDuration = tSessionTaskLogin.getSessionDuration();

					refreshSessionTime();

					triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_DONE);

				} else {
					triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_FAILED, "state: " + tSessionTask.getState());

					// This text stays in outMessage even when a processing error lets the start go
					// on, so onAppStartSuccess then receives it.
					tData.outMessage = "Ein Fehler beim Login ist aufgetreten.";
					if (!tSessionTask.isProcessingError()) {
						Message.obtain(aForegroundHandler, MSG_APPSTART_FAILURE, 3, tSessionTask.getState(), tData).sendToTarget();
						return;
					}
				}

				triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_LOGIN_DONE);

			}
		}

		// The coupon part decides outCouponIsValid, which handleAppStartSuccess uses to keep or
		// delete the stored coupon.
		tData.outCouponIsValid = false;
		if (tData.inCouponTimeout > 0) {
			triggerSubProcessUpdate(1160);
			// the coupon timed out, recheck it at the backend
			if (tData.inCouponTimeout <= HttpClient.getServerTime()) {
				// Without a stored code, an expired timeout simply leaves the coupon invalid.
				if (tData.inCoupon != null) {

					triggerSubProcessUpdate(1161);

					SessionTaskCoupon tCouponTask = new SessionTaskCoupon();
					// cnr and recheck are appended through Uri.Builder, which encodes the coupon
					// code.
					tCouponTask.setTaskUrl(Uri.parse(aUrlRedeemCoupon).buildUpon().appendQueryParameter("cnr", tData.inCoupon).appendQueryParameter("recheck", "1").toString());
					tCouponTask.execute(2);
					if (tCouponTask.isError()) {

						triggerSubProcessUpdate(1162, "state: " + tCouponTask.getState());

						// The start ends here after a failed recheck. With no listener nothing is
						// posted at all, so no success handler runs either.
						if (tData.inListener != null) {
							tData.outMessage = Helper.selectNotEmpty(new String[] { tCouponTask.getMessage(), "Es ist ein Fehler bei der \u00dcberpr\u00fcfung aufgetreten" });
							Message.obtain(aForegroundHandler, MSG_APPSTART_FAILURE, 4, tCouponTask.getState(), tData).sendToTarget();
						}
						return;
					} else {

						triggerSubProcessUpdate(1163);

						// A positive day count restarts the validity from the server time in the
						// remote time zone, e.g. 30 days from now. Zero days leaves the coupon
						// invalid, and the success handler deletes it.
						if (tCouponTask.getDays() > 0) {
							Calendar tCal = Calendar.getInstance(BroadcastFactoryNG.getRemoteTimeZone());
							tCal.setTimeInMillis(HttpClient.getServerTime());
							tCal.add(Calendar.DAY_OF_YEAR, tCouponTask.getDays());
							tData.outCouponIsValid = true;
							tData.outCouponTimeout = tCal.getTimeInMillis();
						}
					}
				}
			} else {
				// An expiry still in the future keeps the coupon valid without any request.
				tData.outCouponIsValid = true;
				tData.outCouponTimeout = tData.inCouponTimeout;
			}

			triggerSubProcessUpdate(1164);

		}
		Message.obtain(aForegroundHandler, MSG_APPSTART_SUCCESS, tData).sendToTarget();

	}

	private void handleAppStartUpdate(Message inMessage) {
		Log.d(this, ".handleAppStartUpdate(...)");

		AppStartData tData = (AppStartData) inMessage.obj;
		// The listener gets the outProgress of the shared AppStartData, which is the step written
		// last.
		if (tData.inListener != null) {
			tData.inListener.onAppStartUpdate(tData.outProgress);
		}

	}

	private void handleAppStartSuccess(Message inMessage) {
		Log.d(this, ".handleAppStartSuccess(...)");

		triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_SUCCESS_START);


		AppStartData tData = (AppStartData) inMessage.obj;

		// Applies the collected start results on the main thread. A valid coupon gets its new
		// expiry stored; an invalid one has both code and expiry removed.
		SharedPreferences.Editor tEditor = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE).edit();
		if (tData.outCouponIsValid) {
			tEditor.putLong(SESSION_PREF_PROP_COUPON_TIMEOUT, tData.outCouponTimeout);
		} else {
			tEditor.remove(SESSION_PREF_PROP_COUPON).remove(SESSION_PREF_PROP_COUPON_TIMEOUT);
		}
		tEditor.apply();
		aSession.aCouponIsValid = tData.outCouponIsValid;
		aSession.aCouponValidTimeout = tData.outCouponTimeout;
		aSession.setIRData(tData.outScanCollectionId, tData.outScanOnline);

		triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_SUCCESS_SYNCHRONIZE_APP_DATA);


		// Online app data is applied before the user data, because the user groups are trimmed
		// against aSession.aChannels, which this call replaces.
		synchronize(true, tData.outAppDataGenres, tData.outAppDataChannels, tData.outAppDataChannelGroups, tData.outAppDataAdsData, tData
				.outAppDataChannelsPerRequest, tData.outAppDataWatchItemLimit, tData.outAppDataCouponSupportEnabled, tData
				.outAppDataRatingPopupEnabled, tData.outDataRequestUrl, tData.outDataRequestUrlQS, tData.outNonFatalCrashlyticsLogging);

		triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_SUCCESS_SAVE_APP_DATA);

		// The downloaded app data is written to the cache file only after it was applied.
		saveAppData();

		// The session check reads the preferences again; values the worker stored with apply() are
		// already visible in memory.
		if (hasSession()) {

			triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_SUCCESS_SYNCHRONIZE_USER_DATA);

			synchronize(tData.outChannelGroups, tData.outWatchItems, tData.outUserProfile, false);
		} else {

			// Without a session the profile is dropped; preselected groups are applied only when
			// they were both requested and received.
			aSession.aUserProfile = null;
			aSession.aEditUserProfile = null;
			if (tData.inLoadPreselection && tData.outChannelGroups != null) {

				triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_SUCCESS_SYNCHRONIZE_PRESELECTION_DATA);

				synchronize(tData.outChannelGroups, null, null, false);
			}
		}

		triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_SUCCESS_CLOSE_UP);

		// The current mode and the watch items are refreshed only after all app and user data are
		// in place.
		aSession.refreshCurrentMode();
		WatchItemManager.refresh(aContext, true);

		triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_SUCCESS_DONE);


		if (tData.inListener != null) {
			tData.inListener.onAppStartSuccess(tData.outMessage);
		}

		// The pulse is rescheduled only after success, and registerSessionPulse still requires it
		// to be enabled.
		registerSessionPulse();
	}

	private void handleAppStartFailure(Message inMessage) {
		Log.d(this, ".handleAppStartFailure(...)");

		AppStartData tData = (AppStartData) inMessage.obj;
		if (tData.inListener != null) {
			// arg1 is the stage and arg2 the task state that handleAppStart put into the failure
			// message.
			tData.inListener.onAppStartFailure(tData.outMessage, inMessage.arg1, inMessage.arg2);
		}

		unregisterSessionPulse();
	}

	/**
	 * Login the user at the backend.
	 * 
	 * @param inUsername
	 * @param inPassword
	 * @param inListener
	 *            the listener
	 */
	public void login(String inUsername, String inPassword, LoginListener inListener) {
		Log.d(this, ".login(...)");
		// Rejects null or empty input on the calling thread. The username is trimmed before it is
		// checked and sent; the password is used as given.
		if (inUsername == null || inPassword == null || (inUsername = inUsername.trim()).length() == 0 || inPassword.length() == 0) {
			if (inListener != null)
				inListener.onLoginFailure("Benutzername und Passwort m\u00fcssen angegeben werden.");
		} else {
			// The pulse stays off until the login finishes; a failed login does not restart it.
			unregisterSessionPulse();

			LoginData tData = new LoginData();
			tData.inUsername = inUsername;
			tData.inPassword = inPassword;
			tData.inListener = inListener;

			Message.obtain(aBackgroundHandler, MSG_USER_LOGIN, tData).sendToTarget();
		}
	}

	private void handleLogin(Message inMessage) {
		Log.d(this, ".handleLogin(...)");
		LoginData tData = (LoginData) inMessage.obj;

		try {
			SessionTaskLogin tSessionTaskLogin = new SessionTaskLogin();
			tSessionTaskLogin.setTaskUrl(Helper.formatUrl(aUrlLogin, null, null, null));
			tSessionTaskLogin.post(Helper.mapToPostData(toDataMap(SESSION_PREF_PROP_USERNAME, tData.inUsername, SESSION_PREF_PROP_PASSWORD, tData.inPassword)));
			tSessionTaskLogin.execute(34);
			if (tSessionTaskLogin.isError()) {
				// Failure messages are posted only when a listener exists, so handleLoginFailure
				// can call it without a null check.
				if (tData.inListener != null) {
					tData.outMessage = tSessionTaskLogin.getMessage();
					// With no message from the backend and HTTP client error code 68, a
					// no-connection text is shown instead.
					if (TextUtils.isEmpty(tData.outMessage) && 68 == tSessionTaskLogin.getLastHttpClientErrorCode()) {
						tData.outMessage = "Es ist keine Internetverbindung vorhanden.";
					}
					Message.obtain(aForegroundHandler, MSG_USER_LOGIN_FAILURE, tData).sendToTarget();
				}
			} else {
				tData.outSessionName = tSessionTaskLogin.getSessionName();
				tData.outSessionValue = tSessionTaskLogin.getSessionValue();
				// The new session cookie is added before the settings request, which confirms the
				// session and fetches the user data.
				SessionHelper.createAndAddSessionCookie(aUrlRoot, tSessionTaskLogin.getSessionName(), tSessionTaskLogin.getSessionValue(), true);

				SessionTaskUserSettings tSessionTask = new SessionTaskUserSettings();
				tSessionTask.setTaskUrl(Helper.formatUrl(aUrlUserSettings, null, null, null));
				tSessionTask.execute(2);
				if (!tSessionTask.isError()) {
					// The expiry is computed from the reported duration and kept in the LoginData;
					// it takes effect only in handleLoginFinish.
					tData.outSessionDuration = tSessionTaskLogin.getSessionDuration();
					tData.outSessionTimeout = SystemClock.elapsedRealtime() + tData.outSessionDuration;

					tData.outChannelGroups = tSessionTask.getChannelGroups();
					tData.outWatchItems = tSessionTask.getWatchItems();
					tData.outUserProfile = tSessionTask.getUserProfile();

					Message.obtain(aForegroundHandler, MSG_USER_LOGIN_SUCCESS, tData).sendToTarget();
				} else if (tData.inListener != null) {
					tData.outMessage = "Ein Fehler beim Login ist aufgetreten.";
					Message.obtain(aForegroundHandler, MSG_USER_LOGIN_FAILURE, tData).sendToTarget();
				}
			}
		} catch (Throwable tE) {
			// Any throwable, including runtime exceptions, ends the login with the generic error
			// text.
			Log.e(this, tE);
			if (tData.inListener != null) {
				tData.outMessage = "Ein Fehler beim Login ist aufgetreten.";
				Message.obtain(aForegroundHandler, MSG_USER_LOGIN_FAILURE, tData).sendToTarget();
			}
		}
	}

	/**
	 * Handle the success of the login task. If there is a {@link LoginListener} registered and it implements {@link LoginInteractionListener} the call of
	 * #handleLoginFinish(LoginData) has to made by {@link #loginDecision(Object, int)}. Otherwise the finish is executed directly.
	 * 
	 * @param inMessage
	 *            the message
	 */
	private void handleLoginSuccess(Message inMessage) {
		Log.d(this, ".handleLoginSuccess(...)");
		handleLoginSuccess((LoginData) inMessage.obj);
	}

	/**
	 * Ask an interaction listener for the decision, otherwise finish the login directly.
	 * 
	 * @param inData
	 */
	private void handleLoginSuccess(LoginData inData) {
		// An interaction listener receives the LoginData as an opaque object and must hand it back
		// through loginDecision. Until then nothing is stored and the pulse stays off.
		if (inData.inListener instanceof LoginInteractionListener) {
			((LoginInteractionListener) inData.inListener).onLoginDecision(inData);
		} else {
			handleLoginFinish(inData);
		}
	}

	/**
	 * The last step of the login process: store the credentials and the session, synchronize the received data and notify the listener.
	 * 
	 * @param inData
	 *            the login data
	 */
	private void handleLoginFinish(LoginData inData) {
		Log.d(this, ".handleLoginFinish(...)");

		// The cookie is added again from the LoginData; handleLogin already added it once.
		SessionHelper.createAndAddSessionCookie(aUrlRoot, inData.outSessionName, inData.outSessionValue, true);

		// Credentials, the auto-login flag and the session are stored in one preferences edit,
		// which is what makes later pulses and starts able to log in again.
		aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE).edit().putString(SESSION_PREF_PROP_USERNAME, inData.inUsername).putString(SESSION_PREF_PROP_PASSWORD, inData.inPassword).putBoolean(SESSION_PREF_PROP_AUTOLOGIN, true).putString(SESSION_PREF_PROP_SESSION_NAME, inData.outSessionName).putString(SESSION_PREF_PROP_SESSION_VALUE, inData.outSessionValue).apply();

		aSessionDuration = inData.outSessionDuration;
		aSessionTimeout = inData.outSessionTimeout;
		// The login flag is passed as true. After a decision to upload local data, groups and
		// watch items are null here, so the local ones stay.
		synchronize(inData.outChannelGroups, inData.outWatchItems, inData.outUserProfile, true);
		aSession.switchCurrentToUser();

		if (inData.inListener != null) {
			inData.inListener.onLoginSuccess(inData.outMessage);
		}

		registerSessionPulse();
	}

	private void handleLoginFailure(Message inMessage) {
		Log.d(this, ".handleLoginFailure(...)");
		LoginData tData = (LoginData) inMessage.obj;
		// The listener is set here because handleLogin posts failures only when a listener exists.
		tData.inListener.onLoginFailure(tData.outMessage);
	}

	public void loginDecision(Object aParam, int inDecision) {
		Log.d(this, ".loginDecision(...)");

		LoginData tLoginData = (LoginData) aParam;

		// Values other than 0 and 1 are ignored and leave the login unfinished. 0 uploads the
		// local user groups and watch list ids through a save round trip; 1, or a JSON failure
		// while building the upload, finishes with the backend data.
		if (inDecision < 0 || inDecision > 1) {
			return;
		}

		// save case
		if (inDecision == 0) {
			try {
				JSONObject tObject = new JSONObject();

				tObject.put("searchtypes", ChannelGroup.toJSONArray(aSession.aUserChannelGroups));
				try {
					// A failure while reading the watch list only leaves out the watchlist key.
					JSONArray tWatchItemsArray = WatchItemManager.idsToJSONArray();
					if (tWatchItemsArray != null) {
						tObject.put("watchlist", tWatchItemsArray);
					}
				} catch (Throwable tE) {
					tE.printStackTrace();
				}

				tLoginData.inPostData = tObject.toString();

				// Backend groups and watch items are dropped so handleLoginFinish keeps the local
				// ones; the backend profile is still applied.
				tLoginData.outChannelGroups = null;
				tLoginData.outWatchItems = null;
				Message.obtain(aBackgroundHandler, MSG_USER_LOGIN_SAVE, tLoginData).sendToTarget();
				return;
			} catch (JSONException tE) {
				Log.e(this, tE);
			}
		}

		// skip case
		// fall through
		handleLoginFinish(tLoginData);
	}

	private void handleLoginSave(Message inMessage) {
		Log.d(this, ".handleLoginSave(...)");

		LoginData tData = (LoginData) inMessage.obj;
		SessionTaskUserSettings tSessionTask = new SessionTaskUserSettings();
		tSessionTask.setTaskUrl(Helper.formatUrl(aUrlUserSettings, null, null, null));
		tSessionTask.post(Helper.mapToPostData(Helper.toMap("data", tData.inPostData)));
		tSessionTask.execute(2);

		if (tSessionTask.isError()) {
			tData.outMessage = "Ein Fehler beim Speichern ist aufgetreten.";

			// end the session again
			SessionTaskState tLogout = new SessionTaskState();
			tLogout.setTaskUrl(aUrlLogout);
			tLogout.execute(2);

			Message.obtain(aForegroundHandler, MSG_USER_LOGIN_SAVE_FAILURE, tData).sendToTarget();
		} else {
			// The expiry is recomputed from the time of this successful request.
			tData.outSessionTimeout = SystemClock.elapsedRealtime() + tData.outSessionDuration;
			Message.obtain(aForegroundHandler, MSG_USER_LOGIN_SAVE_SUCCESS, tData).sendToTarget();
		}

	}

	private void handleLoginSaveSuccess(Message inMessage) {
		Log.d(this, ".handleLoginSaveSuccess(...)");
		handleLoginFinish((LoginData) inMessage.obj);
	}

	private void handleLoginSaveFailure(Message inMessage) {
		Log.d(this, ".handleLoginFailure(...)");
		LoginData tData = (LoginData) inMessage.obj;
		// Clears the auto-login flag; credentials were never stored because handleLoginFinish did
		// not run. The listener here is an interaction listener and so is never null.
		aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE).edit().remove(SESSION_PREF_PROP_AUTOLOGIN).apply();
		tData.inListener.onLoginFailure(tData.outMessage);
	}

	/**
	 * Logout the user at the backend.
	 * 
	 * @param inListener
	 *            the listener
	 * @param aParam
	 *            the login data, or <code>null</code>
	 */
	public void logout(LogoutListener inListener, Object aParam) {
		Log.d(this, ".logout(...)");

		// A non-null aParam must be the LoginData from onLoginDecision. It skips the session
		// check, so a login left waiting for a decision can be closed at the backend; any other
		// object fails at once.
		if (aParam != null) {
			if (!(aParam instanceof LoginData)) {
				if (inListener != null) {
					inListener.onLogoutFailure("Logout fehlgeschlagen");
				}
				return;
			}
		} else if (!hasSession()) {
			// With neither a session nor such data there is nothing to close, and success is
			// reported at once on the calling thread.
			if (inListener != null) {
				inListener.onLogoutSuccess("Logout erfolgreich");
			}
			return;
		}

		unregisterSessionPulse();

		// The holder is created only for a listener; the success handler accepts null.
		LogoutData tData = null;
		if (inListener != null) {
			tData = new LogoutData();
			tData.inListener = inListener;
		}

		Message.obtain(aBackgroundHandler, MSG_USER_LOGOUT, tData).sendToTarget();
	}

	private void handleLogout(Message inMessage) {
		Log.d(this, ".handleLogout(...)");

		LogoutData tData = (LogoutData) inMessage.obj;
		SessionTaskState tSessionTaskState = new SessionTaskState();
		tSessionTaskState.setTaskUrl(aUrlLogout);
		// The backend result is not checked. The local session, its cookies and the auto-login
		// flag are removed, and success is reported in every case; the stored username and
		// password stay.
		tSessionTaskState.execute(2);

		clearSession();

		aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE).edit().remove(SESSION_PREF_PROP_AUTOLOGIN).apply();
		Message.obtain(aForegroundHandler, MSG_USER_LOGOUT_SUCCESS, tData).sendToTarget();
	}

	private void handleLogoutSuccess(Message inMessage) {
		Log.d(this, ".handleLogoutSuccess(...)");

		LogoutData tData = (LogoutData) inMessage.obj;

		// Only the profile is dropped on the main thread, and the pulse is not restarted.
		// outMessage is never filled, so the listener receives null.
		aSession.aEditUserProfile = null;
		aSession.aUserProfile = null;

		if (tData != null) {
			if (tData.inListener != null) {
				tData.inListener.onLogoutSuccess(tData.outMessage);
			}
		}
	}

	private void handleLogoutFailure(Message inMessage) {
		Log.d(this, ".handleLogoutFailure(...)");
		LogoutData tData = (LogoutData) inMessage.obj;
		tData.inListener.onLogoutFailure(tData.outMessage);
	}

	/**
	 * Save channel groups and/or the user profile at the backend.
	 * 
	 * @param inSaveUserChannelGroups
	 * @param inSaveUserProfile
	 * @param inListener
	 */
	public void save(boolean inSaveUserChannelGroups, boolean inSaveUserProfile, SaveListener inListener) {
		Log.d(this, ".save(" + inSaveUserChannelGroups + ", " + inSaveUserProfile + ", ...)");

		// Builds one JSON body: searchtypes from the edited user groups when requested and dirty,
		// and user from the edited profile when requested and dirty. With nothing to send, the
		// listener fails at once on the calling thread.
		JSONObject tObject = null;

		if (inSaveUserChannelGroups && aSession.isEditUserChannelGroupsDirty()) {

			JSONArray tEditUserGroupsObject;
			tEditUserGroupsObject = new JSONArray();
			try {
				for (EditChannelGroup tEditUserChannelGroup : aSession.aEditUserChannelGroups) {
					tEditUserGroupsObject.put(tEditUserChannelGroup.toJSONObject());
				}
				tObject = new JSONObject();
				tObject.put("searchtypes", tEditUserGroupsObject);
			} catch (JSONException tE) {
				Log.e(this, tE);
				if (inListener != null) {
					inListener.onSaveFailure("Es ist ein Fehler beim Vorbereiten der Daten aufgetreten");
				}
				return;
			}

		}

		String tPassword = null;
		if (inSaveUserProfile && aSession.isEditUserProfileDirty()) {
			try {
				JSONObject tUserObject = aSession.getEditUserProfile().toJSONObject();
				if (tObject == null) {
					tObject = new JSONObject();
				}
				tObject.put("user", tUserObject);

				// The new password is held back and written to the preferences only after the
				// backend accepted the save, so auto-login then uses it.
				tPassword = aSession.getEditUserProfile().getPassword();
			} catch (JSONException tE) {
				Log.e(this, tE);
				if (inListener != null) {
					inListener.onSaveFailure("Es ist ein Fehler beim Vorbereiten der Daten aufgetreten");
				}
				return;
			}
		}

		if (tObject == null) {
			if (inListener != null) {
				inListener.onSaveFailure("Es wurden keine Daten zum Speichern erhalten.");
			}
		} else {
			String tPostData = tObject.toString();
			if (tPostData == null || tPostData.length() == 0) {
				if (inListener != null) {
					inListener.onSaveFailure("Es wurden keine Daten zum Speichern erhalten.");
				}
			} else {
				// The pulse is paused while the save is in flight; both result handlers reschedule
				// it.
				unregisterSessionPulse();

				SaveData tData = new SaveData();

				tData.inListener = inListener;
				tData.inPassword = tPassword;
				tData.inPostData = tPostData;

				Message.obtain(aBackgroundHandler, MSG_USER_SAVE, tData).sendToTarget();
			}
		}
	}

	private void handleSave(Message inMessage) {
		Log.d(this, ".handleSave(...)");

		SaveData tData = (SaveData) inMessage.obj;
		SessionTaskUserSettings tSessionTask = new SessionTaskUserSettings();
		tSessionTask.setTaskUrl(Helper.formatUrl(aUrlUserSettings, null, null, null));
		tSessionTask.post(Helper.mapToPostData(Helper.toMap("data", tData.inPostData)));
		tSessionTask.execute(2);

		if (tSessionTask.isError()) {
			tData.outMessage = "Ein Fehler beim Speichern ist aufgetreten.";
			Message.obtain(aForegroundHandler, MSG_USER_SAVE_FAILURE, tData).sendToTarget();
		} else {
			// The backend answers with the stored settings, which are merged like a pulse result.
			tData.outChannelGroups = tSessionTask.getChannelGroups();
			tData.outWatchItems = tSessionTask.getWatchItems();
			tData.outUserProfile = tSessionTask.getUserProfile();
			Message.obtain(aForegroundHandler, MSG_USER_SAVE_SUCCESS, tData).sendToTarget();
		}
	}

	private void handleSaveSuccess(Message inMessage) {
		Log.d(this, ".handleSaveSuccess(...)");
		SaveData tData = (SaveData) inMessage.obj;

		synchronize(tData.outChannelGroups, tData.outWatchItems, tData.outUserProfile, false);

		// Stored only on success and only when the edited profile carried a password.
		if (tData.inPassword != null) {
			aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE).edit().putString(SESSION_PREF_PROP_PASSWORD, tData.inPassword).apply();
		}

		if (tData.inListener != null) {
			tData.inListener.onSaveSuccess(tData.outMessage);
		}

		registerSessionPulse();
	}

	private void handleSaveFailure(Message inMessage) {
		Log.d(this, ".handleSaveFailure(...)");
		SaveData tData = (SaveData) inMessage.obj;
		if (tData.inListener != null) {
			tData.inListener.onSaveFailure(tData.outMessage);
		}

		registerSessionPulse();
	}

	/**
	 * Register a new user at the backend.
	 * 
	 * @param inUsername
	 *            The username the user wants to register
	 * @param inPassword
	 *            the password for this username
	 * @param inEmail
	 *            The email address of the user
	 * @param inListener
	 *            A listener for the result of the operation
	 */
	public void register(String inUsername, String inPassword, String inEmail, RegisterListener inListener) {
		Log.d(this, ".register(...)");
		// Any null field, an empty password, or a username or email that is blank after trimming
		// fails at once. Username and email are sent trimmed; the password is sent as given.
		if (inUsername == null || inPassword == null || inEmail == null || inPassword.length() == 0 || (inUsername = inUsername.trim()).length() == 0 || (inEmail = inEmail.trim()).length() == 0) {
			if (inListener != null) {
				inListener.onRegisterFailure("Es wurden nicht alle Felder ausgef\u00fcllt.");
			}
		} else {
			RegisterData tData = new RegisterData();

			tData.inListener = inListener;
			tData.inUsername = inUsername;
			tData.inPassword = inPassword;
			tData.inEmail = inEmail;

			Message.obtain(aBackgroundHandler, MSG_USER_REGISTER, tData).sendToTarget();
		}
	}

	private void handleRegister(Message inMessage) {
		Log.d(this, ".handleRegister(...)");

		RegisterData tData = (RegisterData) inMessage.obj;
		SessionTaskState tSessionTask = new SessionTaskState();
		tSessionTask.setTaskUrl(Helper.formatUrl(aUrlRegister, null, null, null));
		tSessionTask.post(Helper.mapToPostData(toDataMap(SESSION_PREF_PROP_USERNAME, tData.inUsername, SESSION_PREF_PROP_PASSWORD, tData.inPassword, "email", tData.inEmail)));
		tSessionTask.execute(34);

		// A failed state counts as an error too. Both are reported with the backend message, or
		// with the no-connection text for HTTP client error code 68 when there is none.
		if (tSessionTask.isError() || tSessionTask.isFailed()) {
			if (tData.inListener != null) {
				tData.outMessage = tSessionTask.getMessage();
				if (TextUtils.isEmpty(tData.outMessage) && 68 == tSessionTask.getLastHttpClientErrorCode()) {
					tData.outMessage = "Es ist keine Internetverbindung vorhanden.";
				}
				Message.obtain(aForegroundHandler, MSG_USER_REGISTER_FAILURE, tData).sendToTarget();
			}
		} else if (tData.inListener != null) {
			tData.outMessage = tSessionTask.getMessage();
			Message.obtain(aForegroundHandler, MSG_USER_REGISTER_SUCCESS, tData).sendToTarget();
		}
	}

	private void handleRegisterSuccess(Message inMessage) {
		Log.d(this, ".handleRegisterSuccess(...)");
		RegisterData tData = (RegisterData) inMessage.obj;
		// Results are posted only with a listener, so both result handlers call it without a null
		// check.
		tData.inListener.onRegisterSuccess(tData.outMessage);
	}

	private void handleRegisterFailure(Message inMessage) {
		Log.d(this, ".handleRegisterFailure(...)");
		RegisterData tData = (RegisterData) inMessage.obj;
		tData.inListener.onRegisterFailure(tData.outMessage);
	}

	/**
	 * Add or remove a watch item. Returns the result directly, or <code>null</code> if the change is sent to the backend and the result is
	 * reported to the listener.
	 */
	public ModificationResult watchItem(long inBroadcastId, int inChannelId, RememberType inRememberType, WatchItemListener inListener) {
		Log.d(this, ".watchItem(...)");
		// Long.MIN_VALUE marks an unusable broadcast id; the method returns Failure without
		// calling the listener.
		if (inBroadcastId == Long.MIN_VALUE) {
			return ModificationResult.Failure;
		}
		ModificationResult tResult;

		// Decides locally whether the backend is needed. A new item is refused with Nothing for a
		// removal and with LimitReached at the limit (e.g. 50 items with a limit of 50); otherwise
		// it is sent. Removing a known item goes to the backend only with a session, and every
		// other change to a known item is applied locally at once.
		boolean tHasSession = hasSession();
		if (!WatchItemManager.hasItem(inBroadcastId)) {
			if (!inRememberType.remember) {
				tResult = ModificationResult.Nothing;
			} else if (WatchItemManager.getItemCount() >= AbstractSession.sWatchItemLimit) {
				tResult = ModificationResult.LimitReached;
			} else {
				tResult = null;
			}
		} else if (!inRememberType.remember && tHasSession) {
			tResult = null;
		} else {
			tResult = WatchItemManager.setWatchItem(aContext, inBroadcastId, inChannelId, inRememberType);
		}

		// A result decided here is reported synchronously on the calling thread and returned; null
		// means the listener will be called later from the main thread.
		if (tResult != null) {
			if (inListener != null) {
				if (tResult == ModificationResult.Failure) {
					inListener.onWatchItemFailure(null, tResult);
				} else {
					inListener.onWatchItemSuccess(null, tResult);
				}
			}

			return tResult;
		}

		WatchItemData tData = new WatchItemData();

		tData.inListener = inListener;
		tData.inBroadcastId = inBroadcastId;
		tData.inChannelId = inChannelId;
		tData.inRememberType = inRememberType;

		Message.obtain(aBackgroundHandler, MSG_USER_WATCH_ITEM, tData).sendToTarget();
		return null;
	}

	private void handleWatchItem(Message inMessage) {
		Log.d(this, ".handleWatchItem(...)");

		WatchItemData tData = (WatchItemData) inMessage.obj;

		// Without a session the change stays local: the success handler applies it.
		if (!hasSession()) {
			Message.obtain(aForegroundHandler, MSG_USER_WATCH_ITEM_SUCCESS, tData).sendToTarget();
		} else {
			SessionTaskRemember tSessionTask = new SessionTaskRemember();
			tSessionTask.setTaskUrl(Helper.formatUrl(aUrlWatchItem, null, null, null));
			// The backend call names the action, add or remove, and the broadcast id in one JSON
			// data parameter.
			tSessionTask.post(Helper.mapToPostData(toDataMap("action", tData.inRememberType.remember ? "add" : "remove", "broadcast", String
					.valueOf(tData.inBroadcastId))));
			tSessionTask.execute(2);

			// The backend may return its watch list even on failure. A result is posted when there
			// is a list to apply or a listener to inform; otherwise nothing is posted and the
			// local list stays unchanged.
			tData.outItems = tSessionTask.getWatchItems();
			if (tSessionTask.isError() || tSessionTask.isFailed()) {
				if (tData.outItems != null || tData.inListener != null) {
					tData.outMessage = tSessionTask.getMessage();
					Message.obtain(aForegroundHandler, MSG_USER_WATCH_ITEM_FAILURE, tData).sendToTarget();
				}

			} else if (tData.outItems != null || tData.inListener != null) {
				Message.obtain(aForegroundHandler, MSG_USER_WATCH_ITEM_SUCCESS, tData).sendToTarget();
			}
		}

	}

	private void handleWatchItemSuccess(Message inMessage) {
		Log.d(this, ".handleWatchItemSuccess(...)");
		WatchItemData tData = (WatchItemData) inMessage.obj;
		// The previous remember type is read before the backend list is applied, so the result can
		// tell a new item from a changed one.
		RememberType tOldRememberType = WatchItemManager.getRememberType(aContext, tData.inBroadcastId, RememberType.DontRemember);

		if (tData.outItems != null) {
			synchronize(null, tData.outItems, null, false);
		}

		// Added replaces Changed when the item was not remembered before. Nothing becomes Added or
		// Removed according to the request, since the backend list may already contain the change.
		ModificationResult tResult = WatchItemManager.setWatchItem(aContext, tData.inBroadcastId, tData.inChannelId, tData.inRememberType);
		if (tResult == ModificationResult.Changed) {
			if (!tOldRememberType.remember) {
				tResult = ModificationResult.Added;
			}
		} else if (tResult == ModificationResult.Nothing) {
			if (tData.inRememberType.remember) {
				tResult = ModificationResult.Added;
			} else {
				tResult = ModificationResult.Removed;
			}
		}
		if (tData.inListener != null) {
			tData.inListener.onWatchItemSuccess(null, tResult);
		}
	}

	private void handleWatchItemFailure(Message inMessage) {
		Log.d(this, ".handleWatchItemFailure(...)");
		WatchItemData tData = (WatchItemData) inMessage.obj;

		// A backend list that came with the failure is still applied.
		if (tData.outItems != null) {
			synchronize(null, tData.outItems, null, false);
		}

		if (tData.inListener != null) {
			tData.inListener.onWatchItemFailure(tData.outMessage, ModificationResult.Failure);
		}
	}

	/**
	 * Load the preselection of channel groups from the backend.
	 * 
	 * @param inListener
	 *            the listener
	 */
	public void loadPreselection(PreselectionListener inListener) {
		// No pulse pause and no input check: the request is always posted.
		PreselectionData tData = new PreselectionData();
		tData.inListener = inListener;
		Message.obtain(aBackgroundHandler, MSG_PRESELECTION, tData).sendToTarget();
	}

	private void handleLoadPreselection(Message inMessage) {
		PreselectionData tData = (PreselectionData) inMessage.obj;
		SessionTaskUserSettings tSessionTask = new SessionTaskUserSettings();
		// Uses the same settings task as the user data, against the preselection URL with no extra
		// parameters.
		tSessionTask.setTaskUrl(aUrlPreselection);
		tSessionTask.execute(2);

		if (tSessionTask.isError()) {
			if (tData.inListener != null) {
				tData.outMessage = "Ein Fehler beim Laden der Vorauswahl ist aufgetreten.";
				Message.obtain(aForegroundHandler, MSG_PRESELECTION_FAILURE, tData).sendToTarget();
			}
		} else {
			ChannelGroup[] tChannelGroups = tSessionTask.getChannelGroups();
			if (tChannelGroups != null) {
				// Groups are trimmed to the channel keys of ChannelGroup.ALL_MAIN.
				int[] tKeys = ChannelGroup.ALL_MAIN.getChannels();
				for (ChannelGroup tChannelGroup : tChannelGroups) {
					tChannelGroup.retain(tKeys);
				}

				// Success is posted even without a listener, because the groups still have to
				// reach the edit list.
				tData.outChannelGroups = tChannelGroups;
				Message.obtain(aForegroundHandler, MSG_PRESELECTION_SUCCESS, tData).sendToTarget();
			} else if (tData.inListener != null) {
				tData.outMessage = "Vorauswahl ist leer.";
				Message.obtain(aForegroundHandler, MSG_PRESELECTION_FAILURE, tData).sendToTarget();
			}
		}
	}

	private void handleLoadPreselectionSuccess(Message inMessage) {
		PreselectionData tData = (PreselectionData) inMessage.obj;
		ChannelGroup[] tChannelGroups = tData.outChannelGroups;
		// The preselection replaces only the edited user groups; they reach the backend only
		// through a later save.
		aSession.updateEditUserChannelGroups(tChannelGroups);

		if (tData.inListener != null) {
			tData.inListener.onPreselectionSuccess("Vorauswahl wurde geladen");
		}
	}

	private void handleLoadPreselectionFailure(Message inMessage) {
		PreselectionData tData = (PreselectionData) inMessage.obj;
		tData.inListener.onPreselectionFailure(tData.outMessage);
	}

	/**
	 * Redeem coupon code.
	 * 
	 * @param inCoupon
	 *            the coupon code to be redeemed.
	 * @param inListener
	 *            the listener
	 */
	public void redeemCoupon(String inCoupon, RedeemCouponListener inListener) {

		// The check uses the flag from the last applied app data or remote configuration; disabled
		// coupons fail at once on the calling thread.
		if (!aSession.aCouponSupportEnabled) {

			if (inListener != null) {
				inListener.onRedeemCouponFailure("Coupons sind im Moment nicht aktiviert.");
			}

		} else {

			RedeemCouponData tData = new RedeemCouponData();
			tData.inListener = inListener;
			tData.inCoupon = inCoupon;
			Message.obtain(aBackgroundHandler, MSG_REDEEM_COUPON, tData).sendToTarget();
		}
	}

	private void handleRedeemCoupon(Message inMessage) {
		RedeemCouponData tData = (RedeemCouponData) inMessage.obj;
		SessionTaskCoupon tSessionTask = new SessionTaskCoupon();
		tSessionTask.setTaskUrl(Uri.parse(aUrlRedeemCoupon).buildUpon().appendQueryParameter("cnr", tData.inCoupon).toString());
		tSessionTask.execute(2);

		// An answer without a positive day count counts as failure. The backend text is preferred,
		// and the fixed text is the fallback.
		if (tSessionTask.isError() || tSessionTask.getDays() <= 0) {
			if (tData.inListener != null) {
				tData.outMessage = Helper.selectNotEmpty(new String[]{tSessionTask.getMessage(), "Es ist ein Fehler bei der \u00dcberpr\u00fcfung aufgetreten"});
				Message.obtain(aForegroundHandler, MSG_REDEEM_COUPON_FAILURE, tData).sendToTarget();
			}
		} else {
			tData.outDays = tSessionTask.getDays();
			Message.obtain(aForegroundHandler, MSG_REDEEM_COUPON_SUCCESS, tData).sendToTarget();
		}
	}

	private void handleRedeemCouponSuccess(Message inMessage) {
		RedeemCouponData tData = (RedeemCouponData) inMessage.obj;

		// The new expiry is the server time plus the granted days in the remote calendar, e.g. 7
		// days gives server time plus 7 calendar days.
		Calendar tCal = BroadcastFactoryNG.getRemoteCalendar();
		tCal.setTimeInMillis(HttpClient.getServerTime());
		tCal.add(Calendar.DAY_OF_YEAR, tData.outDays);
		long tTimeout = tCal.getTimeInMillis();

		SharedPreferences tPrefs = aContext.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
		// A coupon is stored only if it runs longer than the stored one: with 10 days left on the
		// old coupon, a new 7-day coupon is reported as valid but not saved. Storing a new one
		// also marks the session coupon valid and turns ads off at once.
		if (tPrefs.getLong(SESSION_PREF_PROP_COUPON_TIMEOUT, 0) < tTimeout) {
			tPrefs.edit().putString(SESSION_PREF_PROP_COUPON, tData.inCoupon).putLong(SESSION_PREF_PROP_COUPON_TIMEOUT, tTimeout).apply();

			tData.outMessage = "Die App ist nun f\u00fcr " + tData.outDays + " Tage werbefrei.";
			aSession.aCouponIsValid = true;
			aSession.aCouponValidTimeout = tTimeout;
			AdsFactory.setEnabled(false);
		} else {
			tData.outMessage = "Das alte Coupon ist noch l\u00e4nger g\u00fcltig.";
		}

		if (tData.inListener != null) {
			tData.inListener.onRedeemCouponSuccess(tData.outMessage);
		}
	}

	private void handleRedeemCouponFailure(Message inMessage) {
		RedeemCouponData tData = (RedeemCouponData) inMessage.obj;
		tData.inListener.onRedeemCouponFailure(tData.outMessage);
	}

	public void subscriberCheck(String inSubscriber, SubscriberCheckListener inListener) {
		SubscriberCheckData tData = new SubscriberCheckData();
		tData.inListener = inListener;
		tData.inSubscriber = inSubscriber;
		Message.obtain(aBackgroundHandler, MSG_SUBSCRIBER_CHECK, tData).sendToTarget();
	}

	private void handleSubscriberCheck(Message inMessage) {
		SubscriberCheckData tData = (SubscriberCheckData) inMessage.obj;
		SessionTaskState tSessionTask = new SessionTaskState();
		// No input check: the subscriber number becomes the snr query parameter, encoded by
		// Uri.Builder.
		tSessionTask.setTaskUrl(Uri.parse(aUrlSubscription).buildUpon().appendQueryParameter("snr", tData.inSubscriber).toString());
		tSessionTask.execute(2);

		if (tSessionTask.isError()) {
			if (tData.inListener != null) {
				tData.outMessage = Helper.selectNotEmpty(new String[]{tSessionTask.getMessage(), "Es ist ein Fehler bei der \u00dcberpr\u00fcfung aufgetreten"});
				Message.obtain(aForegroundHandler, MSG_SUBSCRIBER_CHECK_FAILURE, tData).sendToTarget();
			}
		} else if (tData.inListener != null) {
			// A request that worked but is not okay is reported as failure, with the backend text
			// or the fallback.
			tData.outOk = tSessionTask.isOkay();
			if (tData.outOk) {
				tData.outMessage = tSessionTask.getMessage();
				Message.obtain(aForegroundHandler, MSG_SUBSCRIBER_CHECK_SUCCESS, tData).sendToTarget();
			} else {
				tData.outMessage = Helper.selectNotEmpty(new String[]{tSessionTask.getMessage(), "Es ist ein Fehler bei der \u00dcberpr\u00fcfung aufgetreten"});
				Message.obtain(aForegroundHandler, MSG_SUBSCRIBER_CHECK_FAILURE, tData).sendToTarget();
			}
		}
	}

	private void handleSubscriberCheckSuccess(Message inMessage) {
		SubscriberCheckData tData = (SubscriberCheckData) inMessage.obj;
		tData.inListener.onSubscriberCheckSuccess(tData.outMessage);
	}

	private void handleSubscriberCheckFailure(Message inMessage) {
		SubscriberCheckData tData = (SubscriberCheckData) inMessage.obj;
		tData.inListener.onSubscriberCheckFailure(tData.outMessage);
	}

	public void subscriberConfirm(String inSubscriber, String inOrderId, String inToken, SubscriberConfirmListener inListener) {
		SubscriberConfirmData tData = new SubscriberConfirmData();
		tData.inListener = inListener;
		tData.inSubscriber = inSubscriber;
		tData.inOrderId = inOrderId;
		tData.inToken = inToken;
		Message.obtain(aBackgroundHandler, MSG_SUBSCRIBER_CONFIRM, tData).sendToTarget();
	}

	private void handleSubscriberConfirm(Message inMessage) {
		SubscriberConfirmData tData = (SubscriberConfirmData) inMessage.obj;
		SessionTaskState tSessionTask = new SessionTaskState();
		// Same flow as the subscriber check, with orderId and token added as query parameters on
		// the same subscription URL.
		tSessionTask.setTaskUrl(Uri.parse(aUrlSubscription).buildUpon().appendQueryParameter("snr", tData.inSubscriber).appendQueryParameter("orderId", tData.inOrderId).appendQueryParameter("token", tData.inToken).toString());
		tSessionTask.execute(2);

		if (tSessionTask.isError()) {
			if (tData.inListener != null) {
				tData.outMessage = Helper.selectNotEmpty(new String[]{tSessionTask.getMessage(), "Es ist ein Fehler bei der \u00dcberpr\u00fcfung aufgetreten"});
				Message.obtain(aForegroundHandler, MSG_SUBSCRIBER_CONFIRM_FAILURE, tData).sendToTarget();
			}
		} else if (tData.inListener != null) {
			tData.outOk = tSessionTask.isOkay();
			if (tData.outOk) {
				tData.outMessage = tSessionTask.getMessage();
				Message.obtain(aForegroundHandler, MSG_SUBSCRIBER_CONFIRM_SUCCESS, tData).sendToTarget();
			} else {
				tData.outMessage = Helper.selectNotEmpty(new String[]{tSessionTask.getMessage(), "Es ist ein Fehler bei der \u00dcberpr\u00fcfung aufgetreten"});
				Message.obtain(aForegroundHandler, MSG_SUBSCRIBER_CONFIRM_FAILURE, tData).sendToTarget();
			}
		}
	}

	private void handleSubscriberConfirmSuccess(Message inMessage) {
		SubscriberConfirmData tData = (SubscriberConfirmData) inMessage.obj;
		tData.inListener.onSubscriberConfirmSuccess(tData.outMessage);
	}

	private void handleSubscriberConfirmFailure(Message inMessage) {
		SubscriberConfirmData tData = (SubscriberConfirmData) inMessage.obj;
		tData.inListener.onSubscriberConfirmFailure(tData.outMessage);
	}

	/**
	 * Synchronize channels, genres and channel groups. The synchronization will adjust channel groups to the latest version of the channels. It des also
	 * handle genres without effecting any others components.
	 */
	private void synchronize(boolean aOnlineAppData, Genre[] inGenres, Channel[] inChannels, ChannelGroup[] inChannelGroups, JSONObject inAdsData, int inChannelsPerRequest, int inWatchItemLimit, boolean inCouponSupportEnabled, boolean inRatingPopupEnabled, String inDataRequestUrl, String inDataRequestUrlQS, boolean inNonFatalCrashlyticsLogging) {
		// Locks the session while channels, genres and main groups are merged. Instances found by
		// id are updated in place and reused, and the incoming arrays become the new lists.
		// Observers are told only at the end, after every list and static setting is in place.
		synchronized (aSession) {
			AbstractItemUpdate tApplyChannels = AbstractItemUpdate.SAME;

			AbstractItemUpdate tApplyGenres = AbstractItemUpdate.SAME;

			AbstractItemUpdate tApplyChannelGroups = AbstractItemUpdate.SAME;
			boolean tChannelGroupsChanged = false;

			// synchronize channels
			if (inChannels != null) {
				if (inChannels.length != aSession.aChannels.length) {
					tApplyChannels = AbstractItemUpdate.UPDATE;
				}

				Channel tChannel;
				for (int i = 0; i < inChannels.length; i++) {
					tChannel = Channel.findItem(inChannels[i].getId(), aSession.aChannels);
					if (tChannel != null) {
						if (tChannel.update(inChannels[i]) == AbstractItemUpdate.UPDATE) {
							tApplyChannels = AbstractItemUpdate.UPDATE;
						}
						// update offline channel with online channel itself
						inChannels[i] = tChannel;
					} else {
						tApplyChannels = AbstractItemUpdate.UPDATE;
					}
				}

				// When the channels changed, user groups drop channels that no longer exist, and
				// the streaming list is rebuilt from the channels marked isStreaming; an empty
				// result uses Channel.EMPTY.
				if (tApplyChannels == AbstractItemUpdate.UPDATE) {
					int[] tKeys = Channel.unmapItems(inChannels);

					for (ChannelGroup tChannelGroup : aSession.aUserChannelGroups) {
						if (tChannelGroup.retain(tKeys)) {
							tChannelGroupsChanged = true;
						}
					}

					ArrayList<Channel> tStreamingChannels = null;
					for (Channel tChannel2 : inChannels) {
						if (tChannel2.isStreaming) {
							if (tStreamingChannels == null) {
								tStreamingChannels = new ArrayList<Channel>();
							}
							tStreamingChannels.add(tChannel2);
						}
					}

					if (tStreamingChannels != null) {
						aSession.aStreamingChannels = tStreamingChannels.toArray(Channel.EMPTY);
					} else {
						aSession.aStreamingChannels = Channel.EMPTY;
					}

				}

				// Channels are assigned before the main groups below are trimmed, so those groups
				// are trimmed against the new list.
				aSession.aChannels = inChannels;
			}

			// synchronize genres
			if (inGenres != null) {
				if (inGenres.length != aSession.aGenres.length) {
					tApplyGenres = AbstractItemUpdate.UPDATE;
				}

				Genre tGenre;
				for (int i = 0; i < inGenres.length; i++) {
					tGenre = Genre.findItem(inGenres[i].getId(), aSession.aGenres);
					if (tGenre != null) {
						if (tGenre.update(inGenres[i]) == AbstractItemUpdate.UPDATE) {
							tApplyGenres = AbstractItemUpdate.UPDATE;
						}
						// update offline genre with online genre itself
						inGenres[i] = tGenre;
					} else {
						tApplyGenres = AbstractItemUpdate.UPDATE;
					}
				}

				aSession.aGenres = inGenres;
			}

			// synchronize main channel groups
			AbstractItemUpdate[] tApplyChannelGroup = null;
			if (inChannelGroups != null) {
				if (inChannelGroups.length != aSession.aMainChannelGroups.length) {
					tApplyChannelGroups = AbstractItemUpdate.UPDATE;
				}

				tApplyChannelGroup = new AbstractItemUpdate[inChannelGroups.length];
				ChannelGroup tChannelGroup;
				for (int i = 0; i < inChannelGroups.length; i++) {
					inChannelGroups[i].retain(aSession.aChannels);
					tChannelGroup = ChannelGroup.findItem(inChannelGroups[i].getId(), aSession.aMainChannelGroups);
					if (tChannelGroup != null) {
						if ((tApplyChannelGroup[i] = tChannelGroup.update(inChannelGroups[i])) == AbstractItemUpdate.UPDATE) {
							tApplyChannelGroups = AbstractItemUpdate.UPDATE;
						}
						// update offline channelGroup with online channelGroup itself
						inChannelGroups[i] = tChannelGroup;
					} else {
						tApplyChannelGroup[i] = AbstractItemUpdate.SAME;
						tApplyChannelGroups = AbstractItemUpdate.UPDATE;
					}
				}

				aSession.aMainChannelGroups = inChannelGroups;

				// An empty list uses the shared empty constants. Otherwise the combined arrays put
				// ALL_MAIN or ALL_MASKED in front, e.g. 3 groups give arrays of 4 with the
				// constant at index 0. The masked groups are clones tied to this session.
				if (inChannelGroups.length == 0) {
					aSession.aMainAllChannelGroups = ChannelGroup.EMPTY_ALL_MAIN;
					aSession.aMaskedChannelGroups = ChannelGroup.EMPTY;
					aSession.aMaskedAllChannelGroups = ChannelGroup.EMPTY_ALL_MASKED;

				} else {
					ChannelGroup[] tMainAllChannelGroups = new ChannelGroup[inChannelGroups.length + 1];
					tMainAllChannelGroups[0] = ChannelGroup.ALL_MAIN;
					System.arraycopy(inChannelGroups, 0, tMainAllChannelGroups, 1, inChannelGroups.length);
					aSession.aMainAllChannelGroups = tMainAllChannelGroups;

					aSession.aMaskedChannelGroups = ChannelGroup.clone(inChannelGroups, true);
					for (ChannelGroup tMaskedChannelGroup : aSession.aMaskedChannelGroups) {
						tMaskedChannelGroup.setSession(aSession);
					}

					ChannelGroup[] tMaskedAllChannelGroups = new ChannelGroup[aSession.aMaskedChannelGroups.length + 1];
					tMaskedAllChannelGroups[0] = ChannelGroup.ALL_MASKED;
					System.arraycopy(aSession.aMaskedChannelGroups, 0, tMaskedAllChannelGroups, 1, aSession.aMaskedChannelGroups.length);
					aSession.aMaskedAllChannelGroups = tMaskedAllChannelGroups;

				}

			}

			// Static limits change only for positive values; zero or less keeps the current
			// setting.
			if (inChannelsPerRequest > 0 && inChannelsPerRequest != AbstractSession.sChannelsPerRequest) {
				AbstractSession.sChannelsPerRequest = inChannelsPerRequest;
			}
			if (inWatchItemLimit > 0 && inWatchItemLimit != AbstractSession.sWatchItemLimit) {
				AbstractSession.sWatchItemLimit = inWatchItemLimit;
			}

			// When the resource flag says remote configuration owns a setting, the app-data value
			// is ignored.
			if (!aContext.getResources().getBoolean(R.bool.useRemoteConfigSettingAds)) {
				AbstractSession.setAppDataAdConfig(inAdsData);
			}

			if (!aContext.getResources().getBoolean(R.bool.useRemoteConfigSettingCoupon)) {
				aSession.aCouponSupportEnabled = inCouponSupportEnabled;
			}
			if (!aContext.getResources().getBoolean(R.bool.useRemoteConfigSettingRatingPopup)) {
				aSession.aRatingPopupEnabled = inRatingPopupEnabled;
			}

			// a data request url equal to the root url is not needed
			if (!TextUtils.isEmpty(inDataRequestUrl)) {
				final Uri tDataRequestUrl = Uri.parse(inDataRequestUrl);
				// A URL with no path is compared as if its path were a slash, so a URL that
				// differs from the root only by the missing slash also becomes null.
				if ((TextUtils.isEmpty(tDataRequestUrl.getPath()) ? tDataRequestUrl.buildUpon().path("/").build() : tDataRequestUrl).equals(Uri.parse(aUrlRoot))) {
					inDataRequestUrl = null;
				}
			}
			AbstractSession.sDataRequestUrl = inDataRequestUrl;


			// Without a query string from the app data, the resource one is used, picked by
			// Helper.selectNotEmpty from a one-element array.
			if (inDataRequestUrlQS == null) {
				inDataRequestUrlQS = Helper.selectNotEmpty(new String[] {aContext.getString(R.string.user_agent_qs_epgdata)});
			}
			// A density parameter is appended unless one is already present: densityDpi below 200
			// sends 199, otherwise 200. Example: a=1 on a 320 dpi screen becomes
			// a=1&displayDensity=200.
			if (inDataRequestUrlQS != null && !(inDataRequestUrlQS.startsWith("displayDensity=") || inDataRequestUrlQS.contains("&displayDensity="))) {
				if (!inDataRequestUrlQS.endsWith("&")) {
					inDataRequestUrlQS += "&";
				}
				if (aContext.getResources().getDisplayMetrics().densityDpi < 200) {
					inDataRequestUrlQS += "displayDensity=199";
				} else {
					inDataRequestUrlQS += "displayDensity=200";
				}
			}
			AbstractSession.sDataRequestUrlQS = inDataRequestUrlQS;

			AbstractSession.sNonFatalCrashlyticsLogging = inNonFatalCrashlyticsLogging;

			// Records whether the data came from the backend (true) or from the cache or asset
			// (false); isAppDataRefreshRequired reads it.
			aSession.aOnlineAppData = aOnlineAppData;

			if (tApplyChannels == AbstractItemUpdate.UPDATE) {
				aSession.aChannelsObservable.notifyChanged();
			}
			if (tApplyGenres == AbstractItemUpdate.UPDATE) {
				aSession.aGenresObservable.notifyChanged();
			}

			if (tApplyChannelGroup != null) {
				DataSetObservable tDataSetObservable;

				for (int i = 0; i < tApplyChannelGroup.length; i++) {
					if (tApplyChannelGroup[i] == AbstractItemUpdate.UPDATE) {
						tDataSetObservable = aSession.aMainChannelGroupChannelObservables.get(aSession.aMainChannelGroups[i].getId());
						// inform that this item has changes
						if (tDataSetObservable != null) {
							tDataSetObservable.notifyChanged();
						}
					}
				}

				// Same removal pass as for the user groups: observers of vanished groups are
				// invalidated and removed, and the index steps back after each removal.
				for (int i = 0, s = aSession.aMainChannelGroupChannelObservables.size(); i < s; i++) {
					if (ChannelGroup.findItemPosition(aSession.aMainChannelGroupChannelObservables.keyAt(i), aSession.aMainChannelGroups) < 0) {
						// inform that this item no longer exists, it says "send message to all listeners, saying the dataset is no longer valid"
						aSession.aMainChannelGroupChannelObservables.valueAt(i).notifyInvalidated();
						// immediately remove the invalid dataset observable
						aSession.aMainChannelGroupChannelObservables.removeAt(i);
						i--;
						s--;
					}
				}
			}

			// A channel change also notifies the user group observers, since the user groups were
			// trimmed above.
			if (tApplyChannelGroups == AbstractItemUpdate.UPDATE || tApplyChannels == AbstractItemUpdate.UPDATE) {
				aSession.aMainChannelGroupsObservable.notifyChanged();
				if (tApplyChannels == AbstractItemUpdate.UPDATE) {
					aSession.aUserChannelGroupsObservable.notifyChanged();
				}
			}

			if (tChannelGroupsChanged) {
				aSession.aUserChannelGroupsObservable.notifyChanged();
			}

		}

	}

	/**
	 * Exposes the worker looper so other code can run on the same thread as the backend tasks.
	 */
	public Looper getLooper() {
		return aBackgroundHandler.getLooper();
	}

	/**
	 * Carries one start from appStart through the worker to the main thread. The caller sets the
	 * in fields and handleAppStart the out fields; the same instance is also the payload of the
	 * progress messages.
	 */
	private static class AppStartData implements IBroadcastDataNGListener {

		AppStartListener inListener;
		String inCoupon;
		long inCouponTimeout;
		boolean inLoadPreselection;
		boolean inLoadPreselectionFlat;

		boolean outAppDataCouponSupportEnabled;
		boolean outAppDataRatingPopupEnabled;
		int outAppDataChannelsPerRequest;
		int outAppDataWatchItemLimit;
		JSONObject outAppDataAdsData;
		Genre[] outAppDataGenres;
		Channel[] outAppDataChannels;
		ChannelGroup[] outAppDataChannelGroups;
		ChannelGroup[] outChannelGroups;
		UserProfile outUserProfile;
		WatchItem[] outWatchItems;
		boolean outCouponIsValid;
		long outCouponTimeout;
		String outMessage;
		String outProgress;
		String outDataRequestUrl;
		String outDataRequestUrlQS;
		boolean outScanOnline;
		String outScanCollectionId;
		boolean outNonFatalCrashlyticsLogging;

		@Override
		public void onBroadcastDataStart(BroadcastDataNG inBroadcastData) {

		}

		@Override
		public void onBroadcastDataUpdate(BroadcastDataNG inBroadcastData) {

		}

		@Override
		public void onBroadcastDataFailed(BroadcastDataNG inBroadcastData, String inMessage, int inStateCode) {

		}

		@Override
		public void onBroadcastDataDone(BroadcastDataNG inBroadcastData) {

		}

	}

	private static class PreselectionData {

		PreselectionListener inListener;

		ChannelGroup[] outChannelGroups;
		String outMessage;

	}

	private static class RegisterData {

		RegisterListener inListener;
		String inUsername;
		String inPassword;
		String inEmail;
		String outMessage;

	}

	private static class RedeemCouponData {

		RedeemCouponListener inListener;
		String inCoupon;
		int outDays;
		String outMessage;

	}

	private static class SubscriberCheckData {

		SubscriberCheckListener inListener;
		String inSubscriber;
		boolean outOk;
		String outMessage;

	}

	private static class SubscriberConfirmData {

		SubscriberConfirmListener inListener;
		String inSubscriber;
		String inOrderId;
		String inToken;
		boolean outOk;
		String outMessage;

	}

	/**
	 * Trennt Worker- und GUI-Daten, ohne zu viele Parameter verwenden zu müssen.
	 */
	private static class WatchItemData {

		WatchItemListener inListener;
		long inBroadcastId;
		int inChannelId = 0;
		long[] inBroadcastIds;
		SubBroadcastNG[] inBroadcasts;
		RememberType inRememberType;
		WatchItem[] outItems;
		String outMessage;
	}

	/**
	 * Lives from login through an optional decision and save round trip to handleLoginFinish;
	 * interaction listeners and logout receive it as an opaque object.
	 */
	private static class LoginData {
		LoginListener inListener;
		String inUsername;
		String inPassword;
		String outSessionName;
		String outSessionValue;
		ChannelGroup[] outChannelGroups;
		WatchItem[] outWatchItems;
		UserProfile outUserProfile;
		String inPostData;
		String outMessage;
		long outSessionDuration;
		long outSessionTimeout;
	}

	/**
	 * Klasse zum Transportieren von Logout-Daten
	 */
	private static class LogoutData {

		LogoutListener inListener;

		String outMessage;
	}

	/**
	 * Trennt Worker- und GUI-Daten, ohne zu viele Parameter verwenden zu müssen.
	 */
	private static class SaveData {

		SaveListener inListener;
		String inPassword;
		String outMessage;
		String inPostData;
		ChannelGroup[] outChannelGroups;
		WatchItem[] outWatchItems;
		UserProfile outUserProfile;
	}

	/**
	 * Trennt Worker- und GUI-Daten, ohne zu viele Parameter verwenden zu müssen.
	 */
	private static class PulseData {

		ChannelGroup[] outChannelGroups;
		WatchItem[] outWatchItems;
		UserProfile outUserProfile;
	}

	/**
	 * Message codes for both handlers: request codes go to the worker handler, SUCCESS and FAILURE
	 * codes to the main one. Each value is used only once.
	 */
	private static final int MSG_APPSTART = 16;
	private static final int MSG_APPSTART_UPDATE = 17;
	private static final int MSG_APPSTART_SUCCESS = 18;
	private static final int MSG_APPSTART_FAILURE = 19;

	private static final int MSG_SESSION_PULSE = 1;
	private static final int MSG_SESSION_PULSE_SUCCESS = 2;
	private static final int MSG_SESSION_PULSE_FAILURE = 3;

	private static final int MSG_USER_LOGIN = 4;
	private static final int MSG_USER_LOGIN_SUCCESS = 5;
	private static final int MSG_USER_LOGIN_FAILURE = 6;

	private static final int MSG_USER_LOGIN_SAVE = 7;
	private static final int MSG_USER_LOGIN_SAVE_SUCCESS = 8;
	private static final int MSG_USER_LOGIN_SAVE_FAILURE = 9;

	private static final int MSG_USER_LOGOUT = 10;
	private static final int MSG_USER_LOGOUT_SUCCESS = 11;
	private static final int MSG_USER_LOGOUT_FAILURE = 12;
	private static final int MSG_USER_SAVE = 13;
	private static final int MSG_USER_SAVE_SUCCESS = 14;
	private static final int MSG_USER_SAVE_FAILURE = 15;

	private static final int MSG_USER_REGISTER = 20;
	private static final int MSG_USER_REGISTER_SUCCESS = 21;
	private static final int MSG_USER_REGISTER_FAILURE = 22;

	private static final int MSG_USER_WATCH_ITEM = 23;
	private static final int MSG_USER_WATCH_ITEM_SUCCESS = 24;
	private static final int MSG_USER_WATCH_ITEM_FAILURE = 25;
	private static final int MSG_PRESELECTION = 26;
	private static final int MSG_PRESELECTION_SUCCESS = 27;
	private static final int MSG_PRESELECTION_FAILURE = 28;

	private static final int MSG_REDEEM_COUPON = 29;
	private static final int MSG_REDEEM_COUPON_SUCCESS = 30;

	private static final int MSG_REDEEM_COUPON_FAILURE = 31;

	private static final int MSG_SUBSCRIBER_CHECK = 32;
	private static final int MSG_SUBSCRIBER_CHECK_SUCCESS = 33;
	private static final int MSG_SUBSCRIBER_CHECK_FAILURE = 34;

	private static final int MSG_SUBSCRIBER_CONFIRM = 35;
	private static final int MSG_SUBSCRIBER_CONFIRM_SUCCESS = 36;
	private static final int MSG_SUBSCRIBER_CONFIRM_FAILURE = 37;



}
