/*
 * Keeps a persistent list of remembered broadcasts and, for each broadcast id, the minutes before
 * its start at which to raise a notification. All state is held in static fields, loaded once by
 * initialize() from private JSON files and the "watchlist" preferences, and saved back on a single
 * background thread. refresh() is the central step that every change leads to: it prunes old
 * items, fetches missing broadcast details one at a time, syncs alert times with a server,
 * prefetches notification pictures and schedules one alarm for the earliest pending alert.
 * showNotifications() posts the due notifications when that alarm fires, and registered observers
 * hear about every change through sObservable.
 */
package de.evlator.epg.organizer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Observable;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.evlator.app.AlarmManagerCompat;
import de.evlator.gong.base.R;
import de.evlator.gong.model.AbstractItemUpdate;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.httpx.HttpClient;
import de.evlator.httpx.HttpClientFileTask;
import de.evlator.httpx.HttpClientTask;
import de.evlator.io.FileManager;
import de.evlator.jsonx.JsonReader;
import de.evlator.jsonx.JsonStreamWriter;
import de.evlator.jsonx.JsonStringer;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.util.Helper;
import de.evlator.util.IntSet;
import de.evlator.util.Log;
import de.evlator.util.LongSparseIntArray;

import java.util.TimeZone;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "ForLoopReplaceableByForEach", "TryFinallyCanBeTryWithResources"})
public class WatchItemManager {

	private static final boolean DEBUG = false;
	private static final boolean DEBUG_SHOW_ITEM = false;
	private static final String TAG = "WatchItemManager";
	private static final String PREFERENCES = "watchlist";
	private static final String PREFERENCES_VERSION = "version";
	private static final String PREFERENCES_NOTIFICATION_ENABLED = "alarmsEnabled";
	private static final String PREFERENCES_ONLINE_TOKEN_USED = "onlineToken";
	private static final String PREFERENCES_TMP_STREAM_BROADCAST_FIX = "tmp_stream_broadcast_fix";
	// The three JSON files hold the items, the id-to-minutes map and the alert times registered
	// online; SaveTask writes each one to a ".bak" sibling first and then moves it over the real
	// name.
	private static final String FILENAME_ITEMS = "watchlist-items-v5.json";
	private static final String FILENAME_TIMES = "watchlist-times-v5.json";
	private static final String FILENAME_ONLINE_TIMES = "watchlist-online-times-v5.json";
	// getPreferences() upgrades any stored version below this number step by step up to it.
	private static final int PREFERENCES_VERSION_CURRENT = 5;
	private static final int MSG_REFRESH = 0;
	private static final int MSG_REFRESH_UNSTALL = 1;
	// Bits of sFlags; FLAG_INITIALIZED is set last in initialize(), so the other bits are complete
	// once it is seen.
	private static final int FLAG_INITIALIZED = 1;
	private static final int FLAG_USE_ALARM_CLOCK = 2;
	private static final int FLAG_NOTIFICATION_ENABLED = 4;
	private static final int FLAG_USE_BIG_PICTURE_NOTIFICATION = 8;
	private static final int FLAG_USE_LARGER_ICON_BIG_PICTURE_NOTIFICATION = 16;
	private static final int FLAG_USE_USE_ONLINE_TIMES = 32;
	private static final String REMEMBER_NOTIFICATION_CHANNEL = "remembrance";

	// Bitmask of the FLAG_* values; FLAG_NOTIFICATION_ENABLED is the one bit that changes after
	// initialization.
	private static int sFlags;
	// Server-time seconds of the alarm currently scheduled, or 0 when none is; refresh() compares
	// it with the next alert time so it only touches AlarmManager when that time changes.
	private static int sAlarmNotificationTime;
	// The list is replaced as a whole rather than edited in place: additions, removals and
	// refresh() build a new or cloned array and then swap the reference, so a reader holding the
	// old array sees a stable snapshot.
	private static WatchItem[] sItems = WatchItem.EMPTY;
	// Both stall values are SystemClock.elapsedRealtime() milliseconds, with 0 or less meaning no
	// stall; while sStallUntil is positive, refresh() starts no detail lookups and no online
	// tasks.
	private static long sStallUntil, sBigPictureOnlineTaskStallUntil;
	// The online task currently in flight, if any; at most one exists at a time, and
	// OnlineTask.run() ignores any task that is no longer this one.
	private static OnlineTask sOnlineTask;
	// The one detail lookup in flight, if any; BroadcastDataListener acts only on callbacks for
	// exactly this object.
	private static BroadcastDataNG sRunningBroadcastData;
	// sOnlineToken is the latest token received, while sOnlineTokenUsed is the token the entries
	// in sOnlineTimes were registered under; refresh() reconciles the two when they differ.
	private static String sOnlineToken;
	private static String sOnlineTokenUsed;
	private static String sOnlineTimeBaseUrl;
	private static String sOnlineTimeUri;
	public static final WatchItemObservable sObservable = new WatchItemObservable();
	// Maps a broadcast id to its alert minutes before start, where -1 means remembered without a
	// pending alert. A key here is what marks an id as remembered, even when sItems has no entry
	// for it yet.
	private static final LongSparseIntArray sTimes = new LongSparseIntArray();
	// Alert instants, in server-time seconds, that the server has confirmed; refresh() compares
	// them with the alerts currently wanted to decide what to add or remove.
	private static final IntSet sOnlineTimes = new IntSet();
	// With zero core threads and at most one thread, queued SaveTask and BigPictureTask runs
	// execute one after another in submission order, and the thread ends after 60 idle seconds.
	private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> new Thread(runnable, "WatchItemTask"));
	// Main-looper handler used to bring task results back to the UI thread and to deliver the
	// delayed unstall refresh.
	private static final Handler sHandler = new Handler(Looper.getMainLooper(), new ForegroundHandlerCallback());
	// Holds each pending PicassoTarget until it gets a load result and calls release().
	private static final ArrayList<PicassoTarget> sTargets = new ArrayList<>();

	public interface WatchItemObserver {
		void onWatchItemsChanged();
	}

	public static class WatchItemObservable extends Observable<WatchItemObserver> {
		/**
		 * Walks the observers from the end backwards, so an observer that unregisters itself
		 * during its callback does not cause the others to be skipped; the callbacks run on the
		 * calling thread.
		 */
		public void notifyChanged() {
			synchronized (mObservers) {
				for (int i = mObservers.size() - 1; i >= 0; i--) {
					mObservers.get(i).onWatchItemsChanged();
				}
			}
		}
	}

	// Receives the result of the single detail lookup started by refresh() and merges it into the
	// list; callbacks for any other BroadcastDataNG are ignored.
	private static class BroadcastDataListener implements IBroadcastDataNGListener {

		private Context context;

		private BroadcastDataListener(Context context) {
			this.context = context.getApplicationContext();
		}

		public void onBroadcastDataStart(BroadcastDataNG broadcastData) {}
		public void onBroadcastDataUpdate(BroadcastDataNG broadcastData) {}

		/**
		 * A failed lookup starts a stall so that refresh() stops requesting lookups, and clearing
		 * sRunningBroadcastData lets the lookup be tried again once the stall ends.
		 */
		public void onBroadcastDataFailed(BroadcastDataNG broadcastData, String url, int errorCode) {
			if (broadcastData != null && broadcastData == sRunningBroadcastData) {
				updateStall(context);
				sRunningBroadcastData = null;
			}
		}

		public void onBroadcastDataDone(BroadcastDataNG broadcastData) {
			if (broadcastData != null && broadcastData == sRunningBroadcastData) {
				final WatchItem[] items = sItems;
				final LongSparseIntArray times = sTimes;
				boolean dataChanged = false;
				boolean timesChanged = false;
				// A finished lookup without a broadcast drops that id from both sItems and sTimes,
				// so it is no longer remembered.
				if (broadcastData.broadcast == null) {
					/* check if already removed from watch list */
					for (int i = 0; i < items.length; i++) {
						if (items[i].id == broadcastData.broadcastId) {
							/* remove existing */
							final WatchItem[] newItems = new WatchItem[items.length - 1];
							// Copies around index i. Example: with length 4 and i = 1, element 0
							// is copied, then elements 2..3 move to positions 1..2 of the new
							// 3-element array.
							System.arraycopy(items, 0, newItems, 0, i);
							System.arraycopy(items, i + 1, newItems, i, items.length - i - 1);
							sItems = newItems;
							dataChanged = true;
							break;
						}
					}
					int idx = times.indexOfKey(broadcastData.broadcastId);
					if (idx >= 0) {
						times.removeAt(idx);
						timesChanged = true;
					}
				} else {
					/* check if already watching */
					boolean found = false;
					for (int i = 0; i < items.length; i++) {
						if (items[i].id == broadcastData.broadcastId) {
							/* update existing */
							dataChanged = items[i].update(WatchItem.fromBroadcast(broadcastData.broadcast)) == AbstractItemUpdate.UPDATE;
							found = true;
							break;
						}
					}
					if (!found) {
						/* add to list */
						WatchItem[] newItems = new WatchItem[items.length + 1];
						System.arraycopy(items, 0, newItems, 0, items.length);
						newItems[items.length] = WatchItem.fromBroadcast(broadcastData.broadcast);
						// Sorting after the append keeps sItems in WatchItem's natural order,
						// which refresh() and callers rely on.
						Arrays.sort(newItems);
						sItems = newItems;
						dataChanged = true;
					}
				}
				boolean needsRefresh;
				// Cleared before refresh() so that refresh can start the next lookup; each
				// finished lookup triggers the next one until every item has full details.
				sRunningBroadcastData = null;
				if (dataChanged || timesChanged) {
					/* save changes to file */
					save(context, dataChanged, timesChanged, false);
				}
				clearStall(true);
				needsRefresh = refresh(context, false);
				if (dataChanged || timesChanged || needsRefresh) {
					sObservable.notifyChanged();
				}
			}
		}

	}

	// Base class for server calls. onProcess() turns the response body into the failure flag, and
	// both onFinish() and onFailure() bring run() onto the main thread, where the stall is set or
	// cleared, onRun() applies the result and refresh() runs again.
	private abstract static class OnlineTask extends HttpClientTask implements Runnable {

		protected Context context;
		protected String url;
		protected boolean failure;
		boolean clearAllStalls = true;

		private OnlineTask(Context context, String url) {
			this.context = context.getApplicationContext();
			this.url = url;
		}

		public URL getUrl() throws MalformedURLException {
			return new URL(url);
		}

		/**
		 * Succeeds only when the top-level object has "state" equal to "ok"; other keys are
		 * skipped. For example, {"state":"error"}, a non-object body or a parse error all leave
		 * state false.
		 */
		public void onProcess(InputStream is) throws IOException {
			boolean state = false;
			JsonReader reader = null;
			try {
				reader = new JsonReader(is);
				if (reader.optBeginObject()) {
					while (reader.hasNext()) {
						if ("state".equals(reader.nextName())) {
							if ("ok".equals(reader.optString(null))) {
								state = true;
							}
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				}
			} catch (Throwable e) {
				Log.e(TAG, e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Throwable e) {
						Log.e(TAG, e);
					}
				}
			}
			// Assigned after the try block, so an exception while parsing also counts as a
			// failure.
			failure = !state;
		}

		protected void onFailure(int id, int errorCode, Throwable e) {
			failure = true;
			if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
				// Off the main thread, run() is posted to sHandler so shared static state is only
				// touched on the main thread.
				sHandler.post(this);
			} else {
				run();
			}
		}

		public void onFinish() {
			// If onFailure() has already posted run(), a second post is harmless, because the
			// first run() clears sOnlineTask and the guard below turns later calls into no-ops.
			if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
				sHandler.post(this);
			} else {
				run();
			}
		}

		public void run() {
			// Acts only if this is still the current task, so a task replaced by a newer one, or a
			// duplicate run(), changes nothing.
			if (sOnlineTask != this) return;
			sOnlineTask = null;
			if (failure) {
				updateStall(context);
			} else {
				clearStall(clearAllStalls);
				onRun();
			}
			// Always refreshes afterwards, which may start the next online step, for example the
			// removal check after an add.
			refresh(context, true);
		}

		protected void onRun() {}

	}

	// On success, records the submitted alert times as registered online and saves the
	// online-times file.
	private static class OnlineTimeAddTask extends OnlineTask {

		private IntSet times;

		private OnlineTimeAddTask(Context context, String url, IntSet times) {
			super(context, url);
			this.times = times;
		}

		@Override
		protected void onRun() {
			for (int i = times.size() - 1; i >= 0; i--) {
				sOnlineTimes.add(times.get(i));
			}
			save(context, false, false, true);
		}

	}

	private static class OnlineTimeRemoveTask extends OnlineTask {

		private IntSet times;

		private OnlineTimeRemoveTask(Context context, String url, IntSet times) {
			super(context, url);
			this.times = times;
		}

		@Override
		protected void onRun() {
			for (int i = times.size() - 1; i >= 0; i--) {
				sOnlineTimes.remove(times.get(i));
			}
			save(context, false, false, true);
		}

	}

	private static class OnlineTimeClearTask extends OnlineTask {

		private OnlineTimeClearTask(Context context, String url) {
			super(context, url);
		}

		@Override
		protected void onRun() {
			// On success the server-side list for the old token is gone, so the local set is
			// emptied and the current token is adopted as the used one; an empty token removes the
			// stored preference instead.
			sOnlineTimes.clear();
			sOnlineTokenUsed = sOnlineToken;
			if (TextUtils.isEmpty(sOnlineToken)) {
				getPreferences(context).edit().remove(PREFERENCES_ONLINE_TOKEN_USED).apply();
				sOnlineTokenUsed = null;
			} else {
				getPreferences(context).edit().putString(PREFERENCES_ONLINE_TOKEN_USED, sOnlineToken).apply();
				sOnlineTokenUsed = sOnlineToken;
			}
			save(context, false, false, true);
		}

	}

	// Prefetches notification pictures into a "bigPicture" directory next to the FileManager root.
	// refresh() submits it to sExecutor, where run() first works in the background and then posts
	// itself, so its second run() call on the main thread follows the usual OnlineTask.run() path.
	private static class BigPictureTask extends OnlineTask implements Runnable {

		private WatchItem[] items;

		private BigPictureTask(Context context, String url, WatchItem[] items) {
			super(context, url);
			this.items = items;
		}

		public void run() {
			// Second pass, on the main thread: the shared result handling in OnlineTask.run().
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				super.run();
				return;
			}
			/* running in background */
			final File dir = new File(FileManager.getInstance().getRoot().getParentFile(), "bigPicture");
			File file = null;
			String url = null;
			/* first check cached file */
			if (dir.isDirectory()) {
				for (WatchItem item : items) {
					// Only items with full details and an image URL count, and the file name is
					// the text after the last slash. For example, ".../img/abc.jpg" gives
					// "abc.jpg", while a URL ending in "/" is skipped.
					if (!item.fullLookedUped || item.imageUrl == null) continue;
					int idx = item.imageUrl.lastIndexOf('/');
					if (idx < 0 || idx + 1 == item.imageUrl.length()) continue;
					file = new File(dir, item.imageUrl.substring(idx + 1));
					if (!file.isFile()) {
						url = item.imageUrl;
						break;
					}
				}
				// Every picture is already cached, so the pass deletes files that no current item
				// refers to instead of downloading.
				if (url == null) {
					/* check orphan files */
					String[] list = dir.list();
					if (list != null && list.length > 0) {
						int length = list.length;
						for (WatchItem item : items) {
							if (!item.fullLookedUped || item.imageUrl == null) continue;
							int idx = item.imageUrl.lastIndexOf('/');
							if (idx < 0 || idx + 1 == item.imageUrl.length()) continue;
							String name = item.imageUrl.substring(idx + 1);
							for (int i = 0; i < length; i++) {
								if (name.equals(list[i])) {
									// Removes the matched name by shifting the rest left and
									// shrinking length. Example: list [a, b, c] with b matched at
									// i = 1 becomes [a, c, c] with length 2.
									System.arraycopy(list, i + 1, list, i, length - i - 1);
									length--;
									break;
								}
							}
						}
						if (length > 0) {
							for (int i = 0; i < length; i++) {
								new File(dir, list[i]).delete();
							}
						} else {
							/* nothing to clear */
							clearAllStalls = false;
						}
					}
					/* signal we want to update here */
					sHandler.post(this);
					return;
				}
			}
			// No directory yet: the first eligible item is the one downloaded.
			if (url == null) {
				for (WatchItem item : items) {
					if (!item.fullLookedUped || item.imageUrl == null) continue;
					int idx = item.imageUrl.lastIndexOf('/');
					if (idx < 0 || idx + 1 == item.imageUrl.length()) continue;
					file = new File(dir, item.imageUrl.substring(idx + 1));
					url = item.imageUrl;
					break;
				}
			}
			if (url == null) {
				/* no big picture to update */
				clearAllStalls = false;
				/* update */
				sHandler.post(this);
				return;
			}
			/* execute sync on this thread */
			FileDownloadTask task = new FileDownloadTask(url, file);
			task.execute(2);
			// Any state of 7 or above is counted as a failed download; with failure set, run() on
			// the main thread calls updateStall() instead of clearing stalls.
			if (task.getState() >= 7) {
				failure = true;
				/* nothing to clear */
				clearAllStalls = false;
			}
			/* signal update on UI thread */
			sHandler.post(this);
		}

	}

	// Download task that writes the response for a fixed URL into the given file.
	private static class FileDownloadTask extends HttpClientFileTask {

		protected String url;

		FileDownloadTask(String url, File file) {
			super(file);
			this.url = url;
		}

		public URL getUrl() throws MalformedURLException {
			return new URL(url);
		}

	}

	// Receives Picasso results for one notification picture. With fast set, a bitmap delivered
	// during the into() call is only stored for showNotification() to pick up; a later delivery
	// reposts the notification with the picture.
	private static class PicassoTarget implements Target {

		private final NotificationData notificationData;
		private final int notificationId;
		private final String fallbackImageUrl;
		private final WatchItem item;
		private boolean fast;
		private Bitmap bitmap;

		private PicassoTarget(NotificationData notificationData, int notificationId, String fallbackImageUrl, WatchItem item, boolean fast) {
			this.notificationData = notificationData;
			this.notificationId = notificationId;
			this.fallbackImageUrl = fallbackImageUrl;
			this.item = item;
			this.fast = fast;
		}

		private void release() {
			for (int i = sTargets.size() - 1; i >= 0; i--) {
				if (sTargets.get(i) == this) {
					sTargets.remove(this);
					break;
				}
			}
		}

		/**
		 * An asynchronous result reposts the notification under the same id with complete = true,
		 * so the picture is not requested again.
		 */
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			release();
			if (fast) {
				/* loaded synchronously, picked up by the caller */
				this.bitmap = bitmap;
				return;
			}
			showNotification(notificationData, notificationId, item, bitmap, true);
		}

		/**
		 * When the cached file fails to load and a fallback URL is set, the picture is loaded from
		 * the network with a new target; that target has no fallback, so a second failure ends the
		 * chain.
		 */
		public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			release();
			if (!TextUtils.isEmpty(fallbackImageUrl)) {
				/* cached file failed, load from url */
				PicassoTarget target = new PicassoTarget(notificationData, notificationId, null, item, false);
				sTargets.add(target);
				Picasso.get().load(fallbackImageUrl).into(target);
			}
		}

		public void onPrepareLoad(Drawable placeHolderDrawable) {}

	}

	private static class ForegroundHandlerCallback implements Handler.Callback {
		public boolean handleMessage(Message message) {
			switch (message.what) {
				case MSG_REFRESH:
					refresh((Context) message.obj, true);
					return true;
				// Delayed message posted by updateStall(); it lifts every stall and refreshes
				// again.
				case MSG_REFRESH_UNSTALL:
					clearStall(true);
					refresh((Context) message.obj, true);
					return true;
			}
			return false;
		}
	}

	// Shared by all notifications of one showNotifications() pass, so the manager, the Picasso
	// instance and the picture directory are looked up at most once, and a failed big style stays
	// off for the rest of the pass.
	private static class NotificationData {

		NotificationManagerCompat manager;
		Picasso picasso;
		Context context;
		/**
		 * -1 is Notification.DEFAULT_ALL before Android O, while on O and later channel settings
		 * apply, so 0 is used; showNotification() sets this to 0 after the first notification.
		 */
		int defaults = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? 0 : -1;
		boolean useBigStyle = (sFlags & FLAG_USE_BIG_PICTURE_NOTIFICATION) != 0;
		/**
		 * Turned off when the picture directory cannot be resolved, so later notifications skip
		 * the file cache.
		 */
		boolean useBigPictureDir = useBigStyle;
		File bigPictureDir;

	}

	// Opens the preferences and upgrades their version in steps. A missing version counts as 1 and
	// runs the whole chain; for example, version 2 runs V2ToV3, then V3ToV4, then V4ToV5. Version
	// 5 is returned as is, and any other value clears everything and stamps version 5.
	private static SharedPreferences getPreferences(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, 0);
		int version = sp.getInt(PREFERENCES_VERSION, 1);
		switch (version) {
			case 1:
				convertV1ToV2(context, sp);
				convertV2ToV3(sp);
				convertV3ToV4(sp);
				break;
			case 2:
				convertV2ToV3(sp);
				convertV3ToV4(sp);
				break;
			case 3:
				convertV3ToV4(sp);
				break;
			case 4:
				break;
			case 5:
				return sp;
			default:
				/* reset to current */
				sp.edit().clear().putInt(PREFERENCES_VERSION, PREFERENCES_VERSION_CURRENT).apply();
				return sp;
		}
		/* upgrade to current version */
		convertV4ToV5(context, sp);
		return sp;
	}

	// Merges the older per-user preferences into one store: an item from "global" is kept if any
	// registered user's preferences hold remember minutes for its id, and those minutes are stored
	// under the id as a key.
	private static void convertV1ToV2(Context context, SharedPreferences sp) {
		boolean alarmsEnabled = sp.getBoolean(PREFERENCES_NOTIFICATION_ENABLED, false);
		// Nothing is written until apply() at the end, so sp still returns the old values,
		// including "global", while the conversion reads them.
		SharedPreferences.Editor editor = sp.edit().clear();
		try {
			JSONObject global = new JSONObject(sp.getString("global", "{}"));
			/* get user preferences which are still active */
			JSONArray array = global.optJSONArray("registered");
			HashMap<String, SharedPreferences> userList = null;
			if (array == null || array.length() <= 0) {
				/* no users registering */
				userList = null;
			} else {
				String user;
				for (int i = 0, n = array.length(); i < n; i++) {
					user = array.optString(i);
					if (user != null) {
						user = user.trim();
						// Blank names and names already in the map are skipped, so each user's
						// preferences are opened once.
						if (user.toLowerCase(Locale.GERMAN).length() > 0 && (userList == null || !userList.containsKey(user))) {
							if (userList == null) {
								userList = new HashMap<>();
							}
							userList.put(user, context.getSharedPreferences("user_" + user, 0));
						}
					}
				}
			}
			if (userList != null) {
				/* check existing items */
				array = global.optJSONArray("items");
				LongSparseArray<WatchItem> itemList = null;
				if (array == null || array.length() <= 0) {
					/* no items on remember list */
					itemList = null;
				} else {
					JSONObject obj;
					WatchItem item;
					for (int i = 0, n = array.length(); i < n; i++) {
						obj = array.optJSONObject(i);
						if (obj == null) continue;
						item = WatchItem.fromObjectNoThrow(obj, true);
						if (item == null) continue;
						/* add matching items */
						RememberType type;
						// With several users remembering the same id, the item is put once more
						// per user, and the last user visited sets the stored minutes.
						for (Map.Entry<String, SharedPreferences> e : userList.entrySet()) {
							if (e.getValue().contains(Long.toString(item.getId()))) {
								type = RememberType.valueByMinutes(e.getValue().getInt(Long.toString(item.getId()), -1), RememberType.DontRemember);
							} else {
								type = RememberType.DontRemember;
							}
							if (type.remember) {
								if (itemList == null) {
									itemList = new LongSparseArray<>();
								}
								itemList.put(item.getId(), item);
								editor.putInt(Long.toString(item.getId()), type.minutes);
							}
						}
					}
				}
				/* clear user preferences */
				for (SharedPreferences s : userList.values()) {
					s.edit().clear().apply();
				}
				userList.clear();
				if (itemList != null && itemList.size() > 0) {
					/* create array and save */
					JSONArray itemsArray = new JSONArray();
					for (int i = 0, n = itemList.size(); i < n; i++) {
						try {
							itemsArray.put(itemList.valueAt(i).toJSONObject());
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
						}
					}
					if (itemsArray.length() > 0) {
						/* store items */
						editor.putString("items", itemsArray.toString());
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
		}
		if (alarmsEnabled) {
			editor.putBoolean(PREFERENCES_NOTIFICATION_ENABLED, true);
		}
		editor.putInt(PREFERENCES_VERSION, 2).apply();
	}

	// Turns item objects into item arrays and gathers the alert minutes, stored under each id as a
	// key, into one flat "times" array of id-minutes pairs; every other key is cleared except the
	// notification flag.
	private static void convertV2ToV3(SharedPreferences sp) {
		WatchItem items[];
		JSONArray array = null;
		final LongSparseIntArray times = new LongSparseIntArray();
		try {
			array = new JSONArray(sp.getString("items", "[]"));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
		}
		/* parse out items */
		if (array == null || array.length() <= 0) {
			items = WatchItem.EMPTY;
		} else {
			final int length = array.length();
			items = new WatchItem[length];
			JSONObject obj;
			int j = 0;
			long id;
			String idStr;
			for (int i = 0; i < length; i++) {
				obj = array.optJSONObject(i);
				if (obj == null) continue;
				items[j] = WatchItem.fromObjectNoThrow(obj);
				// A null item leaves j where it is, so the next parsed item overwrites the slot.
				if (items[j] == null) continue;
				/* fetch alert ref */
				id = items[j].getId();
				idStr = Long.toString(id);
				if (sp.contains(idStr)) {
					/* item has alert */
					times.put(id, sp.getInt(idStr, -1));
				}
				j++;
			}
			if (j == 0) {
				items = WatchItem.EMPTY;
			}
			// Trims the array to the j items that parsed. For example, 5 entries with 2 unreadable
			// give a 3-element array.
			if (j != items.length) {
				WatchItem[] array2 = new WatchItem[j];
				System.arraycopy(items, 0, array2, 0, j);
				items = array2;
			}
		}
		/* read notification enabled */
		boolean alarmsEnabled = sp.getBoolean(PREFERENCES_NOTIFICATION_ENABLED, false);
		/* remove older entries */
		SharedPreferences.Editor editor = sp.edit().clear();
		array = new JSONArray();
		/* add items */
		int a, b;
		a = 0;
		b = 0;
		for (; a < items.length; a++) {
			array.put(items[a].toJSONArray());
		}
		if (array.length() > 0) {
			editor.putString("items", array.toString());
			array = new JSONArray();
		}
		a = 0;
		for (b = times.size(); a < b; a++) {
			// Each map entry becomes two consecutive values. For example, id 42 with 15 minutes
			// adds 42 and then 15.
			array.put(times.keyAt(a)).put(times.valueAt(a));
		}
		if (array.length() > 0) {
			editor.putString("times", array.toString());
		}
		/* notification enabled */
		editor.putBoolean(PREFERENCES_NOTIFICATION_ENABLED, alarmsEnabled);
		editor.putInt(PREFERENCES_VERSION, 3).apply();
	}

	// Re-reads the stored item arrays and writes them back in the current array format; only the
	// "items" key is replaced.
	private static void convertV3ToV4(SharedPreferences sp) {
		WatchItem items[];
		JSONArray array = null;
		try {
			array = new JSONArray(sp.getString("items", "[]"));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
		}
		/* parse out items */
		if (array == null || array.length() <= 0) {
			items = WatchItem.EMPTY;
		} else {
			final int length = array.length();
			items = new WatchItem[length];
			JSONArray arr;
			int j = 0;
			for (int i = 0; i < length; i++) {
				arr = array.optJSONArray(i);
				if (arr == null) continue;
				items[j] = WatchItem.fromArrayNoThrow(arr);
				if (items[j] == null) continue;
				j++;
			}
			if (j == 0) {
				items = WatchItem.EMPTY;
			}
			if (j != items.length) {
				WatchItem[] array2 = new WatchItem[j];
				System.arraycopy(items, 0, array2, 0, j);
				items = array2;
			}
		}
		/* remove older entries */
		SharedPreferences.Editor editor = sp.edit().remove("items");
		array = new JSONArray();
		/* add items */
		int a = 0;
		for (int b = items.length; a < b; a++) {
			array.put(items[a].toJSONArray());
		}
		if (array.length() > 0) {
			editor.putString("items", array.toString());
		}
		editor.putInt(PREFERENCES_VERSION, 4).apply();
	}

	// Moves the items and the id-minutes pairs out of preferences into the JSON files and removes
	// both keys from preferences.
	private static void convertV4ToV5(Context context, SharedPreferences sp) {
		JsonStreamWriter writer;
		/* save items */
		JSONArray array;
		int a, b;
		try {
			array = new JSONArray(sp.getString("items", "[]"));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
			array = null;
		}
		if (array != null && array.length() > 0) {
			try {
				writer = new JsonStreamWriter(context.openFileOutput(FILENAME_ITEMS, 0));
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
				writer = null;
			}
			if (writer != null) {
				boolean succ = false;
				try {
					writer.beginArray();
					JSONArray ary;
					WatchItem item;
					for (a = 0, b = array.length(); a < b; a++) {
						ary = array.optJSONArray(a);
						// Stops at the first entry that cannot be read, and since success needs a
						// == b, one bad entry discards the whole items file.
						if (ary == null) break;
						item = WatchItem.fromJSONArrayNoThrow(ary);
						if (item == null) break;
						item.write(writer);
					}
					writer.endArray();
					succ = a == b;
				} catch (Throwable e) {
					Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
				} finally {
					try {
						writer.close();
					} catch (Throwable e) {
						Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
						succ = false;
					}
				}
				if (!succ) {
					context.deleteFile(FILENAME_ITEMS);
				}
			}
		}
		/* save times */
		try {
			array = new JSONArray(sp.getString("times", "[]"));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
			array = null;
		}
		// The flat array must have even length to form id-minutes pairs; otherwise no times file
		// is written.
		if (array != null && array.length() > 0 && array.length() % 2 == 0) {
			try {
				writer = new JsonStreamWriter(context.openFileOutput(FILENAME_TIMES, 0));
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
				writer = null;
			}
			if (writer != null) {
				boolean succ = false;
				try {
					writer.beginArray();
					for (a = 0, b = array.length(); a < b; a += 2) {
						writer.value(array.getLong(a)).value(array.getInt(a + 1));
					}
					writer.endArray();
					succ = a == b;
				} catch (Throwable e) {
					Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
				} finally {
					try {
						writer.close();
					} catch (Throwable e) {
						Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
						succ = false;
					}
				}
				if (!succ) {
					context.deleteFile(FILENAME_TIMES);
				}
			}
		}
		/* remove older entries */
		sp.edit().remove("items").remove("times").putInt(PREFERENCES_VERSION, 5).apply();
	}

	// Loads the state once per process under a class lock, with a second flag check inside the
	// lock. A missing file is simply skipped, while a file that cannot be opened or parsed is
	// deleted and its data starts empty. It then reads feature switches from resources and cancels
	// any alarm left from an earlier process.
	private static void initialize(Context context) {
		if ((sFlags & FLAG_INITIALIZED) != 0) return;
		synchronized (WatchItemManager.class) {
			if ((sFlags & FLAG_INITIALIZED) != 0) return;
			final SharedPreferences sharedPreferences = getPreferences(context);
			final LongSparseIntArray times = sTimes;
			final IntSet onlineTimes = sOnlineTimes;
			/* load items */
			JsonReader reader;
			ArrayList<WatchItem> items = null;
			try {
				// FileNotFoundException is the normal case before the first save and is not
				// logged.
				reader = new JsonReader(context.openFileInput(FILENAME_ITEMS));
			} catch (FileNotFoundException e) {
				reader = null;
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
				context.deleteFile(FILENAME_ITEMS);
				reader = null;
			}
			if (reader != null) {
				try {
					if (reader.optBeginArray()) {
						items = new ArrayList<>();
						WatchItem item;
						while (true) {
							if (!reader.hasNext()) {
								reader.endArray();
								break;
							}
							item = WatchItem.read(reader);
							// A null item ends reading early without closing the array; the items
							// read so far are still kept.
							if (item == null) break;
							items.add(item);
						}
					}
				} catch (Throwable e) {
					Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
					items = null;
				} finally {
					try {
						reader.close();
					} catch (Throwable e) {
						Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
						items = null;
					}
				}
				if (items == null) {
					context.deleteFile(FILENAME_ITEMS);
				} else {
					sItems = items.toArray(WatchItem.EMPTY);
				}
			}
			/* load alerts */
			try {
				reader = new JsonReader(context.openFileInput(FILENAME_TIMES));
			} catch (FileNotFoundException e) {
				reader = null;
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
				context.deleteFile(FILENAME_TIMES);
				reader = null;
			}
			if (reader != null) {
				boolean failure = false;
				try {
					if (reader.optBeginArray()) {
						long id;
						int minutes;
						while (reader.hasNext()) {
							// Long.MIN_VALUE and -2 serve as "missing" markers because -1 is a
							// valid stored value meaning no pending alert; either marker discards
							// the whole times file.
							id = reader.optLong(Long.MIN_VALUE);
							minutes = reader.optInt(-2);
							if (id == Long.MIN_VALUE || minutes == -2) {
								failure = true;
								break;
							}
							times.put(id, minutes);
						}
						if (!failure) {
							reader.endArray();
						}
					} else {
						failure = true;
					}
				} catch (Throwable e) {
					Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
					failure = true;
				} finally {
					try {
						reader.close();
					} catch (Throwable e) {
						Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
						failure = true;
					}
				}
				if (failure) {
					times.clear();
					context.deleteFile(FILENAME_TIMES);
				}
			}
			/* load online alerts */
			try {
				reader = new JsonReader(context.openFileInput(FILENAME_ONLINE_TIMES));
			} catch (FileNotFoundException e) {
				reader = null;
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
				context.deleteFile(FILENAME_ONLINE_TIMES);
				reader = null;
			}
			if (reader != null) {
				boolean failure = false;
				try {
					if (reader.optBeginArray()) {
						int minutes;
						while (reader.hasNext()) {
							// Online alert times must be positive, so the default 0 marks an
							// unreadable entry.
							minutes = reader.optInt(0);
							if (minutes <= 0) {
								failure = true;
								break;
							}
							onlineTimes.add(minutes);
						}
						if (!failure) {
							reader.endArray();
						}
					} else {
						failure = true;
					}
				} catch (Throwable e) {
					Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
					failure = true;
				} finally {
					try {
						reader.close();
					} catch (Throwable e) {
						Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
						failure = true;
					}
				}
				if (failure) {
					onlineTimes.clear();
					context.deleteFile(FILENAME_ONLINE_TIMES);
				}
			}
			sOnlineTimeBaseUrl = context.getString(R.string.user_agent_url_format, "");
			sOnlineTimeUri = context.getString(R.string.user_agent_uri_api) + "putOrganizerMessage.json";
			// Both tokens start from the stored used token, so no clear or token switch happens
			// until updateFIIdToken() supplies a different one.
			sOnlineToken = sOnlineTokenUsed = sharedPreferences.getString(PREFERENCES_ONLINE_TOKEN_USED, null);
			if (sharedPreferences.getBoolean(PREFERENCES_NOTIFICATION_ENABLED, false)) {
				sFlags |= FLAG_NOTIFICATION_ENABLED;
			}
			Resources resources = null;
			try {
				resources = context.getResources();
			} catch (Throwable e) {
				// do nothing
			}
			if (resources != null) {
				try {
					if (resources.getBoolean(R.bool.useAlarmClockForRememberNotification)) {
						sFlags |= FLAG_USE_ALARM_CLOCK;
					}
				} catch (Throwable e) {
					// do nothing
				}
				try {
					if (resources.getBoolean(R.bool.useBigPictureNotification)) {
						sFlags |= FLAG_USE_BIG_PICTURE_NOTIFICATION;
						if (resources.getBoolean(R.bool.useLargerIconForBigPictureNotification)) {
							sFlags |= FLAG_USE_LARGER_ICON_BIG_PICTURE_NOTIFICATION;
						}
					}
				} catch (Throwable e) {
					// do nothing
				}
			}
			try {
				if (context.getResources().getBoolean(R.bool.useFirebaseForRememberNotification)) {
					sFlags |= FLAG_USE_USE_ONLINE_TIMES;
				}
			} catch (Throwable e) {
				// do nothing
			}
			/* cancel a possibly pending alarm */
			try {
				// Built with the same request code and target as the alarm set in refresh(), so it
				// matches any alarm still pending; sAlarmNotificationTime starts at 0, so the next
				// refresh() sets a new alarm.
				PendingIntent p = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				if (p != null) {
					AlarmManagerCompat.newInstance(context, (sFlags & FLAG_USE_ALARM_CLOCK) != 0).cancel(p);
				}
			} catch (Throwable e) {
				// do nothing
			}
			sFlags |= FLAG_INITIALIZED;
		}
	}

	// Passes clones of the selected collections, so later changes on the main thread do not affect
	// a queued write; a false argument passes null, which leaves that file untouched.
	private static synchronized void save(Context context, boolean items, boolean times, boolean onlineTimes) {
		/* save changes to file */
		sExecutor.execute(new SaveTask(context.getApplicationContext(), items ? sItems.clone() : null, times ? sTimes.clone() : null, onlineTimes ? sOnlineTimes.clone() : null));
	}

	// Writes each non-null collection: an empty one deletes its file, any other is written to the
	// ".bak" file and moved over the real name only after a complete write, so a failed write
	// leaves the previous file in place.
	private static class SaveTask implements Runnable {
		private Context context;
		private WatchItem[] items;
		private LongSparseIntArray times;
		private IntSet onlineTimes;

		private SaveTask(Context context, WatchItem[] items, LongSparseIntArray times, IntSet onlineTimes) {
			this.context = context;
			this.items = items;
			this.times = times;
			this.onlineTimes = onlineTimes;
		}

		public void run() {
			logMe("SaveTask run");
			JsonStreamWriter writer;
			File src, dst;
			boolean success;
			int a, b;
			if (items != null) {
				if (items.length == 0) {
					context.deleteFile(FILENAME_ITEMS);
				} else {
					dst = context.getFileStreamPath(FILENAME_ITEMS + ".bak");
					try {
						writer = new JsonStreamWriter(context.openFileOutput(FILENAME_ITEMS + ".bak", 0));
					} catch (Throwable e) {
						Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
						writer = null;
					}
					success = false;
					if (writer != null) {
						try {
							writer.beginArray();
							logMe("saveTask saveItems start");
							for (WatchItem item : items) {
								item.write(writer);
							}
							logMe("saveTask saveItems done");
							writer.endArray();
							success = true;
						} catch (Throwable e) {
							Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
						} finally {
							try {
								writer.close();
							} catch (Throwable e) {
								Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
								success = false;
							}
						}
					}
					if (success) {
						src = context.getFileStreamPath(FILENAME_ITEMS);
						// The third argument is passed as true to FileManager.move().
						FileManager.move(dst, src, true);
					} else {
						context.deleteFile(FILENAME_ITEMS + ".bak");
					}
					items = null;
				}
			}
			if (times != null) {
				if (times.size() == 0) {
					context.deleteFile(FILENAME_TIMES);
				} else {
					dst = context.getFileStreamPath(FILENAME_TIMES + ".bak");
					try {
						writer = new JsonStreamWriter(context.openFileOutput(FILENAME_TIMES + ".bak", 0));
					} catch (Throwable e) {
						Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
						writer = null;
					}
					boolean succ = false;
					if (writer != null) {
						try {
							writer.beginArray();
							logMe("saveTask saveTimes start");
							for (a = 0, b = times.size(); a < b; a++) {
								writer.value(times.keyAt(a)).value(times.valueAt(a));
								logMe("id = " + times.keyAt(a) + ", time = " + times.valueAt(a));
							}
							logMe("saveTask saveTimes done");
							writer.endArray();
							succ = true;
						} catch (Throwable e) {
							Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
						} finally {
							try {
								writer.close();
							} catch (Throwable e) {
								Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
								succ = false;
							}
						}
					}
					if (succ) {
						src = context.getFileStreamPath(FILENAME_TIMES);
						FileManager.move(dst, src, true);
					} else {
						context.deleteFile(FILENAME_TIMES + ".bak");
					}
					times = null;
				}
			}
			if (onlineTimes != null) {
				if (onlineTimes.size() == 0) {
					context.deleteFile(FILENAME_ONLINE_TIMES);
				} else {
					dst = context.getFileStreamPath(FILENAME_ONLINE_TIMES + ".bak");
					try {
						writer = new JsonStreamWriter(context.openFileOutput(FILENAME_ONLINE_TIMES + ".bak", 0));
					} catch (Throwable e) {
						Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
						writer = null;
					}
					boolean succ = false;
					if (writer != null) {
						try {
							writer.beginArray();
							for (a = 0, b = onlineTimes.size(); a < b; a++) {
								writer.value(onlineTimes.get(a));
							}
							writer.endArray();
							succ = true;
						} catch (Throwable e) {
							Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
						} finally {
							try {
								writer.close();
							} catch (Throwable e) {
								Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
								succ = false;
							}
						}
					}
					if (succ) {
						src = context.getFileStreamPath(FILENAME_ONLINE_TIMES);
						FileManager.move(dst, src, true);
					} else {
						context.deleteFile(FILENAME_ONLINE_TIMES + ".bak");
					}
					onlineTimes = null;
				}
			}
			// Drops all references once the run ends.
			onlineTimes = null;
			times = null;
			items = null;
			context = null;
		}
	}

	public static void registerObserver(WatchItemObserver observer) {
		sObservable.registerObserver(observer);
	}

	public static void unregisterObserver(WatchItemObserver observer) {
		sObservable.unregisterObserver(observer);
	}

	public static boolean isNotificationEnabled(Context context) {
		initialize(context);
		return (sFlags & FLAG_NOTIFICATION_ENABLED) != 0;
	}

	// Follows a system-wide switch without changing the stored preference: off always clears the
	// flag, while on restores it only if the user's own setting is on; refresh and observers run
	// only when the flag actually changes.
	public static void setNotificationEnabledBySystem(Context context, boolean enabled) {
		boolean value = (sFlags & FLAG_NOTIFICATION_ENABLED) != 0;
		if (!enabled) {
			/* we disable for system wide setting */
			sFlags &= ~FLAG_NOTIFICATION_ENABLED;
		} else {
			/* only enable if we had our own enabled */
			if (getPreferences(context).getBoolean(PREFERENCES_NOTIFICATION_ENABLED, false)) {
				sFlags |= FLAG_NOTIFICATION_ENABLED;
			}
		}
		/* compare change and refresh change */
		if (value != ((sFlags & FLAG_NOTIFICATION_ENABLED) != 0)) {
			refresh(context, false);
			sObservable.notifyChanged();
		}
	}

	// Stores the user's choice (off removes the key, since the default is off), lifts stalls and
	// refreshes, so an alarm is scheduled or cancelled right away.
	public static void setNotificationEnabled(Context context, boolean enabled) {
		initialize(context);
		boolean value = (sFlags & FLAG_NOTIFICATION_ENABLED) != 0;
		if (value != enabled) {
			sFlags = (sFlags & ~FLAG_NOTIFICATION_ENABLED) | (enabled ? FLAG_NOTIFICATION_ENABLED : 0);
			SharedPreferences.Editor editor = getPreferences(context).edit();
			if (enabled) {
				editor.putBoolean(PREFERENCES_NOTIFICATION_ENABLED, true);
			} else {
				editor.remove(PREFERENCES_NOTIFICATION_ENABLED);
			}
			editor.apply();
			clearStall(true);
			refresh(context, false);
			sObservable.notifyChanged();
		}
	}

	// Looks only at sTimes, so an id counts as remembered even before its details are in sItems;
	// it does not call initialize().
	public static boolean hasItem(long id) {
		return sTimes.indexOfKey(id) >= 0;
	}

	// True only when the id is remembered with an alert that has not yet fired, that is, minutes
	// of 0 or more.
	public static boolean hasItemAlert(long id) {
		LongSparseIntArray times = sTimes;
		int idx = times.indexOfKey(id);
		return idx >= 0 && times.valueAt(idx) >= 0;
	}

	public static RememberType getRememberType(Context context, long id, RememberType defValue) {
		initialize(context);
		LongSparseIntArray times = sTimes;
		int idx = times.indexOfKey(id);
		if (idx < 0) return defValue;
		return RememberType.valueByMinutes(times.valueAt(idx), defValue);
	}

	// Returns null rather than an empty array when nothing is remembered.
	public static JSONArray idsToJSONArray() {
		WatchItem[] items = sItems;
		if (items.length > 0) {
			JSONArray array = new JSONArray();
			for (WatchItem item : items) {
				array.put(item.id);
			}
			return array;
		}
		return null;
	}

	public static int getItemCount() {
		return sItems.length;
	}

	// Returns the shared array itself, not a copy.
	public static WatchItem[] getItems() {
		return sItems;
	}

	public static WatchItem getItem(long id) {
		if (id == Long.MIN_VALUE) return null;
		for (WatchItem item : sItems) {
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}

	// Three cases, chosen by whether the id is already in sTimes: a new id with a remembering type
	// is added (unless the limit is reached), a known id gets new minutes, and a known id with a
	// non-remembering type is removed. Every change saves, lifts stalls, refreshes and notifies
	// observers.
	public static ModificationResult setWatchItem(Context context, BroadcastNG broadcast, RememberType rememberType) {
		if (broadcast == null || rememberType == null || broadcast.id == Long.MIN_VALUE) return ModificationResult.Failure;
		initialize(context);
		WatchItem[] items = sItems;
		LongSparseIntArray times = sTimes;
		int idx = times.indexOfKey(broadcast.id);
		if (idx < 0) {
			if (!rememberType.remember) return ModificationResult.Nothing;
			// The limit counts sTimes entries. For example, with a limit of 50 and 50 remembered
			// ids, another add returns LimitReached.
			if (times.size() >= AbstractSession.getWatchItemLimit()) return ModificationResult.LimitReached;
			/* add item */
			WatchItem[] newItems = new WatchItem[items.length + 1];
			if (items.length > 0) {
				System.arraycopy(items, 0, newItems, 0, items.length);
			}
			newItems[items.length] = WatchItem.fromBroadcast(broadcast);
			Arrays.sort(newItems);
			sItems = newItems;
			times.put(broadcast.id, rememberType.minutes);
			/* save changes to file */
			save(context, true, true, false);
			if (broadcast.isStreamBroadcast()) {
				// Stream broadcasts are also mirrored into a preferences list, which updateItems()
				// merges back in.
				tmpStreamBroadcastRememberFixChangeRemember(context, broadcast, rememberType);
			}
			clearStall(true);
			refresh(context, false);
			sObservable.notifyChanged();
			return ModificationResult.Added;
		} else if (rememberType.remember) {
			if (times.valueAt(idx) == rememberType.minutes) return ModificationResult.Nothing;
			times.put(broadcast.id, rememberType.minutes);
			save(context, false, true, false);
			clearStall(true);
			refresh(context, false);
			sObservable.notifyChanged();
			return ModificationResult.Changed;
		} else {
			/* remove existing */
			for (int i = 0; i < items.length; i++) {
				if (items[i].id == broadcast.id) {
					/* remove existing */
					if (items.length == 1) {
						sItems = WatchItem.EMPTY;
						break;
					}
					final WatchItem[] newItems = new WatchItem[items.length - 1];
					System.arraycopy(items, 0, newItems, 0, i);
					// Example: removing i = 0 from 3 items copies items[1..2] into the new
					// 2-element array.
					System.arraycopy(items, i + 1, newItems, i, newItems.length - i);
					sItems = newItems;
					break;
				}
			}
		}
		/* remove alert */
		times.removeAt(idx);
		/* save changes to file */
		save(context, true, true, false);
		if (broadcast.isStreamBroadcast()) {
			tmpStreamBroadcastRememberFixChangeRemember(context, broadcast, rememberType);
		}
		/* clear stalls */
		clearStall(true);
		/* update */
		refresh(context, false);
		sObservable.notifyChanged();
		return ModificationResult.Removed;
	}

	// Same rules as the broadcast variant, but by id: if the details are already available it
	// delegates to that variant, otherwise the id is stored only in sTimes and refresh() looks up
	// the details later.
	public static ModificationResult setWatchItem(Context context, long broadcastId, int broadcastChannelId, RememberType rememberType) {
		if (broadcastId == Long.MIN_VALUE || rememberType == null) return ModificationResult.Failure;
		initialize(context);
		WatchItem[] items = sItems;
		LongSparseIntArray times = sTimes;
		int idx = times.indexOfKey(broadcastId);
		BroadcastDataNG broadcastData = BroadcastDataNG.obtainDetails(broadcastId, broadcastChannelId, -1, false);
		if (idx < 0) {
			if (!rememberType.remember) return ModificationResult.Nothing;
			if (times.size() >= AbstractSession.getWatchItemLimit()) return ModificationResult.LimitReached;
			/* we got broadcast from cache, add it with full data */
			if (broadcastData.broadcast != null) {
				return setWatchItem(context, broadcastData.broadcast, rememberType);
			}
			/* we can not add to items because we could not get details, instead update times and signal action */
			times.put(broadcastId, rememberType.minutes);
			save(context, false, true, false);
			clearStall(true);
			refresh(context, false);
			sObservable.notifyChanged();
			return ModificationResult.Added;
		} else if (rememberType.remember) {
			if (times.valueAt(idx) == rememberType.minutes) return ModificationResult.Nothing;
			times.put(broadcastId, rememberType.minutes);
			save(context, false, true, false);
			clearStall(true);
			refresh(context, false);
			sObservable.notifyChanged();
			return ModificationResult.Changed;
		} else {
			/* remove existing */
			for (int i = 0; i < items.length; i++) {
				if (items[i].id == broadcastId) {
					/* remove existing */
					if (items.length == 1) {
						sItems = WatchItem.EMPTY;
						break;
					}
					final WatchItem[] newItems = new WatchItem[items.length - 1];
					System.arraycopy(items, 0, newItems, 0, i);
					System.arraycopy(items, i + 1, newItems, i, newItems.length - i);
					sItems = newItems;
					break;
				}
			}
		}
		/* remove alert */
		times.removeAt(idx);
		/* save changes to file */
		save(context, true, true, false);
		if (broadcastData.broadcast != null && broadcastData.broadcast.isStreamBroadcast()) {
			tmpStreamBroadcastRememberFixChangeRemember(context, broadcastData.broadcast, rememberType);
		}
		/* clear stalls */
		clearStall(true);
		/* update */
		refresh(context, false);
		sObservable.notifyChanged();
		/* return result */
		return ModificationResult.Removed;
	}

	// Replaces the list with the given items while keeping the existing WatchItem objects for ids
	// found in both, updated with the new data. Ids missing from the new array lose their alert
	// entry, and new ids get -1, meaning remembered without an alert. The caller's array is
	// modified and may become sItems.
	public static void updateItems(Context context, WatchItem[] items) {
		logMe("updateItems() start with items");
		if (items.length == 0) logMe("no Items");
		initialize(context);
		WatchItem[] origItems = sItems;
		boolean dataChanged = false;
		boolean timesChanged = false;
		LongSparseIntArray times = sTimes;
		for (WatchItem item : origItems) {
			int i;
			for (i = 0; i < items.length; i++) {
				if (items[i].id == item.id) {
					dataChanged |= item.update(items[i]) == AbstractItemUpdate.UPDATE;
					items[i] = item;
					break;
				}
			}
			// The loop ran to the end without a match, so the old item is absent from the new
			// list.
			if (i == items.length) {
				dataChanged = true;
				/* remove alert from list */
				times.delete(item.id);
				timesChanged = true;
			}
		}
		// Adds the stream broadcasts stored in preferences that the given list lacks.
		items = tmpStreamBroadcastRememberFixAddToList(context, items);
		for (WatchItem item : items) {
			if (times.indexOfKey(item.id) < 0) {
				times.put(item.id, -1);
				dataChanged = true;
				timesChanged = true;
			}
		}
		// timesChanged is only ever set together with dataChanged, so nothing is saved or reported
		// unless the list data changed.
		if (dataChanged) {
			Arrays.sort(items);
			sItems = items;
			save(context, true, timesChanged, false);
			clearStall(true);
			refresh(context, false);
			sObservable.notifyChanged();
		}
	}

	// Brings the list up to date with the current server time and drives all follow-up work:
	// removing old or unavailable items, starting at most one detail lookup, one online sync
	// request and one picture prefetch, and setting or cancelling the single alarm. It returns
	// true when the list or the alert map changed.
	public static boolean refresh(Context context, boolean notifyChangeSync) {
		logMe("refresh() start");
		initialize(context);
		int synchronizedTime = HttpClient.getServerTimeInt();
		int systemTime = (int) (System.currentTimeMillis() / 1000);
		logMe("refresh(), remoteNow = " + synchronizedTime + ", systemNow = " + systemTime);
		// Falls back to the device clock when no server time is known; with neither, nothing is
		// done.
		if (synchronizedTime <= 0 && systemTime > 0) {
			logMe("refresh(), use systemTime as Fallback");
			synchronizedTime = systemTime;
		}
		if (synchronizedTime <= 0) {
			logMe("refresh(), no time");
			return false;
		}
		WatchItem[] items = sItems;
		int length = items.length;
		final LongSparseIntArray times = sTimes;
		final IntSet onlineTimes = sOnlineTimes;
		// Difference between device time and server time, used to convert the alarm time. Example:
		// device 1000100 and server 1000000 give 100, so an alert at server time T is set at (T +
		// 100) * 1000 ms of device time.
		final int systemOffset = (int) (System.currentTimeMillis() / 1000) - synchronizedTime;
		/* items ending before this time are removed, at the latest 5.5 hours after their end */
		int channelStartTime = BroadcastFactoryNG.alignRemoteDay(synchronizedTime);
		// 19800 seconds is 5.5 hours, so the cutoff is never later than 5.5 hours before now, even
		// just after the remote day starts.
		if (channelStartTime > synchronizedTime - 19800) {
			channelStartTime = synchronizedTime - 19800;
		}
		// Broadcasts that started more than an hour ago lose their pending alert instead of being
		// notified late.
		final int broadcastExpiredTime = synchronizedTime - 60 * 60;
		boolean alarmsEnabled = (sFlags & FLAG_NOTIFICATION_ENABLED) != 0;
		final Channel[] streamChannels = AbstractSession.getStreamingChannels();
		/* check expired items */
		int notifyTime = -1;
		int minutes;
		BroadcastDataNG broadcastData;
		boolean needsSave = false;
		boolean dataChanged = false;
		boolean needsSort = false;
		// The first removal clones the array (items == sItems), so sItems stays unchanged until
		// the end, where the shortened copy is stored.
		for (int i = 0, j; i < length; i++) {
			final WatchItem item = items[i];
			// A streaming item whose channel is not among the current streaming channels is
			// dropped from both the list and the alert map.
			if (item.isStreaming()) {
				boolean available = false;
				for (Channel channel : streamChannels) {
					if (channel != null && channel.mId == item.getChannelId()) {
						available = true;
						break;
					}
				}
				if (!available) {
					/* stream not available */
					if (items == sItems) {
						items = items.clone();
						dataChanged = true;
					}
					/* remove from active list */
					System.arraycopy(items, i + 1, items, i, length - i - 1);
					// Stepping i back makes the loop examine the element that just moved into
					// position i.
					i--;
					length--;
					times.delete(item.id);
					needsSave = true;
					continue;
				}
			}
			if (item.streaming || item.getEndTime() > channelStartTime) {
				if (item.startTime > broadcastExpiredTime) {
					/* item will be notified in the future, get time from times array */
					if (item.streaming || item.startTime <= synchronizedTime) continue;
					j = times.get(item.id, -2);
					if (j != -2) {
						if (j >= 0) {
							/* minutes before start notifications can be in the past for long running shows */
							minutes = item.startTime - j * 60;
							if (minutes > synchronizedTime && (notifyTime > minutes || notifyTime == -1)) {
								notifyTime = minutes;
							}
						}
						continue;
					}
					/* item was fully removed */
					if (items == sItems) {
						items = items.clone();
						dataChanged = true;
					}
					/* remove from active list */
					System.arraycopy(items, i + 1, items, i, length - i - 1);
					i--;
					length--;
					continue;
				}
				/* try to get alert from times array */
				j = times.indexOfKey(item.id);
				if (j < 0) {
					/* item was fully removed */
					if (items == sItems) {
						items = items.clone();
						dataChanged = true;
					}
					/* remove from active list */
					System.arraycopy(items, i + 1, items, i, length - i - 1);
					i--;
					length--;
					continue;
				}
				// A broadcast that started more than an hour ago but is still within the cutoff
				// keeps its place, but a still-pending alert is reset to -1 so it never fires.
				if (times.valueAt(j) < 0) continue;
				/* clear broadcast duration alert */
				times.putValueAt(j, -1);
				needsSave = true;
			} else {
				if (items == sItems) {
					items = items.clone();
					dataChanged = true;
				}
				/* remove old item */
				System.arraycopy(items, i + 1, items, i, length - i - 1);
				i--;
				length--;
				times.delete(item.id);
				needsSave = true;
			}
		}
		// More alert entries than items means some remembered ids have no WatchItem yet, as after
		// the id variant of setWatchItem().
		if (length < times.size()) {
			BroadcastDataNG data;
			LOOP_ADD_ITEM:
			for (int i = 0, n = times.size(); i < n; i++) {
				for (int j = 0; j < length; j++) {
					if (items[j].id == times.keyAt(i)) {
						/* already in look ups */
						continue LOOP_ADD_ITEM;
					}
				}
				/* get broadcast, either from idCache or network */
				data = BroadcastDataNG.obtainDetails(times.keyAt(i), 0, -1, true);
				if (data.broadcast != null) {
					if (length == items.length) {
						// Java evaluates arguments left to right, so the old array is the copy
						// source before items is reassigned to the array one slot larger.
						System.arraycopy(items, 0, items = new WatchItem[length + 1], 0, length);
					}
					items[length] = WatchItem.fromBroadcast(data.broadcast);
					length++;
					needsSort = true;
					dataChanged = true;
					if (items[length - 1].fullLookedUped) {
						/* complete, just add to list */
						continue;
					}
				}
				// Only one lookup may be in flight, so further missing ids wait for the next
				// refresh; an item found in the cache has already been added above.
				if (sRunningBroadcastData != null || sStallUntil > 0) {
					/* another look up is running or stalled; a found item stays added to the list */
					continue;
				}
				/* mark we have a running call */
				data.addListener(new BroadcastDataListener(context));
				sRunningBroadcastData = data;
				BroadcastFactoryNG.enqueue(data);
				/* only load one full item for a time, events for full look ups are triggered from observer until all items have full look up */
				break;
			}
		}
		/* check first not loaded item */
		if (sRunningBroadcastData == null && sStallUntil <= 0) {
			for (int i = 0, n = length; i < n; i++) {
				if (items[i].fullLookedUped) continue;
				/* get broadcast, either from idCache or network */
				broadcastData = BroadcastDataNG.obtainDetails(items[i].id, items[i].isStreaming() ? items[i].getChannelId() : 0, -1, true);
				if (broadcastData.broadcast == null || (broadcastData.broadcast.flags & 0x400000) != 0) {
					/* item has no details, so load full now, mark we have a running call */
					broadcastData.addListener(new BroadcastDataListener(context));
					sRunningBroadcastData = broadcastData;
					BroadcastFactoryNG.enqueue(broadcastData);
					/* only load one full item for a time, events for full look ups are triggered from observer until all items have full look up */
					break;
				} else {
					/* update item if possible */
					AbstractItemUpdate iu = items[i].update(WatchItem.fromBroadcast(broadcastData.broadcast));
					if (iu == AbstractItemUpdate.FAILED) {
						/* probably data failure */
					} else if (iu == AbstractItemUpdate.UPDATE) {
						/* item data changed */
						dataChanged = true;
					}
				}
			}
		}
		/* online alerts */
		if (sOnlineTask == null && sStallUntil <= 0 && (sFlags & FLAG_USE_USE_ONLINE_TIMES) != 0) {
			final String valueBaseUrl = sOnlineTimeBaseUrl;
			final String valueUri = sOnlineTimeUri;
			boolean clearRunning = false;
			// On a token change, times registered under the old token are cleared on the server
			// first, and OnlineTimeClearTask then adopts the new token. If there is nothing to
			// clear, or the request cannot be built, the new token is adopted at once and the
			// local set is emptied.
			if (!TextUtils.equals(sOnlineTokenUsed, sOnlineToken)) {
				if (onlineTimes.size() > 0 && !TextUtils.isEmpty(sOnlineTokenUsed)) {
					/* we need to clear items for current token */
					try {
						String params = new JsonStringer().beginObject().name("action").value("clear").name("token").value(sOnlineTokenUsed).endObject().toString();
						// The request carries a SHA-256 checksum over the params and the URI; an
						// empty checksum means no request is sent.
						String checksm = Helper.createSha256ForRequest(params, valueUri);
						if (!TextUtils.isEmpty(checksm)) {
							String url = Helper.formatUrl(valueBaseUrl, valueUri, Helper.toMap("params", params, "checksum", checksm), null);
							sOnlineTask = new OnlineTimeClearTask(context, url);
							sOnlineTask.execute(3);
							clearRunning = true;
						}
					} catch (Throwable e) {
						Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
						sOnlineTask = null;
					}
				}
				if (!clearRunning) {
					/* update used token */
					if (TextUtils.isEmpty(sOnlineToken)) {
						getPreferences(context).edit().remove(PREFERENCES_ONLINE_TOKEN_USED).apply();
					} else {
						getPreferences(context).edit().putString(PREFERENCES_ONLINE_TOKEN_USED, sOnlineToken).apply();
					}
					/* we have new user clear all online alerts */
					onlineTimes.clear();
					sOnlineTokenUsed = sOnlineToken;
				}
			}
			if (!clearRunning && !TextUtils.isEmpty(sOnlineTokenUsed)) {
				/* check for new alerts which needs to be scheduled, and times which needs to be removed */
				IntSet itm = null;
				for (int i = 0; i < length; i++) {
					if (items[i].startTime <= synchronizedTime) continue;
					int j = times.get(items[i].id, -2);
					if (j < 0) continue;
					// Example: start 72000 with 10 minutes gives 71400, which is sent if it is
					// still in the future and not yet registered.
					minutes = items[i].startTime - j * 60;
					if (minutes <= synchronizedTime) continue;
					if (!onlineTimes.has(minutes)) {
						/* we need to add this time */
						if (itm == null) {
							itm = new IntSet();
						}
						itm.add(minutes);
					}
				}
				if (itm != null) {
					/* we have new alert times */
					try {
						JsonStringer json = new JsonStringer().beginObject().name("action").value("add").name("token").value(sOnlineTokenUsed).name("times").beginArray();
						for (int i = itm.size() - 1; i >= 0; i--) {
							json.value(itm.get(i));
						}
						json.endArray().endObject();
						String params = json.toString();
						String checksm = Helper.createSha256ForRequest(params, valueUri);
						if (!TextUtils.isEmpty(checksm)) {
							String url = Helper.formatUrl(valueBaseUrl, valueUri, Helper.toMap("params", params, "checksum", checksm), null);
							sOnlineTask = new OnlineTimeAddTask(context, url, itm);
							sOnlineTask.execute(3);
						} else {
							// Clearing itm when no request went out lets the removal check below
							// run in this same pass.
							itm = null;
						}
					} catch (Throwable e) {
						Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
						sOnlineTask = null;
						itm = null;
					}
				}
				// Removal runs only when no add was sent: the registered times minus those still
				// wanted are stale. If every registered time is stale the whole list is cleared,
				// otherwise only the stale ones are removed.
				if (itm == null) {
					if (onlineTimes.size() > 0) {
						/* copy time list to check removes */
						itm = onlineTimes.clone();
						for (int i = 0; i < length; i++) {
							minutes = times.get(items[i].id, -2);
							if (minutes < 0) continue;
							minutes = items[i].startTime - minutes * 60;
							itm.remove(minutes);
						}
						if (itm.size() > 0) {
							if (itm.equals(onlineTimes)) {
								/* clear all */
								try {
									String params = new JsonStringer().beginObject().name("action").value("clear").name("token").value(sOnlineTokenUsed).endObject().toString();
									String checksm = Helper.createSha256ForRequest(params, valueUri);
									if (!TextUtils.isEmpty(checksm)) {
										String url = Helper.formatUrl(valueBaseUrl, valueUri, Helper.toMap("params", params, "checksum", checksm), null);
										sOnlineTask = new OnlineTimeClearTask(context, url);
										sOnlineTask.execute(3);
									}
								} catch (Throwable e) {
									Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
									sOnlineTask = null;
								}
							} else {
								/* remove some items */
								try {
									JsonStringer json = new JsonStringer().beginObject().name("action").value("remove").name("token").value(sOnlineTokenUsed).name("times").beginArray();
									for (int i = itm.size() - 1; i >= 0; i--) {
										json.value(itm.get(i));
									}
									json.endArray().endObject();
									String params = json.toString();
									String checksm = Helper.createSha256ForRequest(params, valueUri);
									if (!TextUtils.isEmpty(checksm)) {
										String url = Helper.formatUrl(valueBaseUrl, valueUri, Helper.toMap("params", params, "checksum", checksm), null);
										sOnlineTask = new OnlineTimeRemoveTask(context, url, itm);
										sOnlineTask.execute(3);
									}
								} catch (Throwable e) {
									Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
									sOnlineTask = null;
								}
							}
						}
					}
				}
			}
		}
		if (needsSort) {
			// Only the first length slots hold live items, so only that range is sorted.
			Arrays.sort(items, 0, length);
		}
		if (dataChanged) {
			/* create new array if needed */
			if (length != items.length) {
				// Same left-to-right trick: copies the live items into an array trimmed to length.
				System.arraycopy(items, 0, items = new WatchItem[length], 0, length);
			}
			sItems = items;
		}
		if (dataChanged || needsSave) {
			// The items file is written only when the list changed, and the times file only when
			// entries were removed or reset.
			save(context, dataChanged, needsSave, false);
			if (notifyChangeSync) {
				sObservable.notifyChanged();
			}
		}
		// Starts a picture prefetch at most once a minute, when no online task or stall is active
		// and some item has full details and an image URL.
		if ((sFlags & FLAG_USE_BIG_PICTURE_NOTIFICATION) != 0 && sOnlineTask == null && sStallUntil <= 0 && length > 0) {
			/* do not stall more */
			if (sBigPictureOnlineTaskStallUntil <= 0 || sBigPictureOnlineTaskStallUntil < SystemClock.elapsedRealtime()) {
				for (int i = 0; i < length; i++) {
					if (items[i].fullLookedUped && items[i].imageUrl != null) {
						/* one minute stall */
						sBigPictureOnlineTaskStallUntil = SystemClock.elapsedRealtime() + 60000;
						// Storing the task in sOnlineTask keeps other online syncs from starting
						// until it runs on the main thread; it gets a clone of the list.
						sExecutor.execute(sOnlineTask = new BigPictureTask(context, null, items.clone()));
						break;
					}
				}
			}
		}
		logMe("refresh(), notifyNext = " + notifyTime + ", remoteNow = " + synchronizedTime + ", notifications enabled = " + alarmsEnabled);
		/* create or remove items */
		if (notifyTime > synchronizedTime && alarmsEnabled) {
			logMe("handle alarm nextTime = " + notifyTime);
			// The alarm is touched only when the earliest alert time changes, and the previous
			// alarm is cancelled first.
			if (sAlarmNotificationTime != notifyTime) {
				logMe("alarmTime changed, current time = " + sAlarmNotificationTime + " newTime = " + notifyTime);
				final Intent intent = new Intent(context, AlarmReceiver.class);
				AlarmManagerCompat.IAlarmManagerCompat amc = null;
				if (sAlarmNotificationTime > 0) {
					logMe("disable old alarm");
					/* pending intent to disable alarm */
					final PendingIntent cancelIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					if (cancelIntent != null) {
						amc = AlarmManagerCompat.newInstance(context, (sFlags & FLAG_USE_ALARM_CLOCK) != 0);
						try {
							amc.cancel(cancelIntent);
						} catch (Throwable e) {
							Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
						}
					}
					sAlarmNotificationTime = 0;
				}
				intent.putExtra("time", notifyTime);
				// FLAG_CANCEL_CURRENT replaces any previous pending intent, so the new "time"
				// extra is the one delivered.
				PendingIntent notifyIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				PendingIntent showIntent = PendingIntent.getActivity(context, -1, createDetailIntent(context, null), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				if (notifyIntent != null) {
					if (amc == null) {
						amc = AlarmManagerCompat.newInstance(context, (sFlags & FLAG_USE_ALARM_CLOCK) != 0);
					}
					long systemNotifyTime = (notifyTime + systemOffset) * 1000L;
					try {
						// The show intent is the one passed to the alarm manager wrapper together
						// with the alarm.
						amc.set(AlarmManager.RTC_WAKEUP, systemNotifyTime, notifyIntent, showIntent);
						sAlarmNotificationTime = notifyTime;
						logMe("new alarm set with time = " + notifyTime);
					} catch (Throwable e) {
						Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
					}
				}
			}
		} else if (sAlarmNotificationTime > 0) {
			logMe("disable old alarm");
			final PendingIntent cancelIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			if (cancelIntent != null) {
				final AlarmManagerCompat.IAlarmManagerCompat amc = AlarmManagerCompat.newInstance(context, (sFlags & FLAG_USE_ALARM_CLOCK) != 0);
				amc.cancel(cancelIntent);
			}
			sAlarmNotificationTime = 0;
		}
		// Before Android O, WatchItemService runs exactly while an alarm is scheduled.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			/* start or stop remote service */
			if (sAlarmNotificationTime > 0) {
				Intent intent = new Intent(context, WatchItemService.class);
				context.startService(intent);
			} else {
				Intent intent = new Intent(context, WatchItemService.class);
				context.stopService(intent);
			}
		}
		return dataChanged || needsSave;
	}

	// On Android O and later, creates the remember channel and, when a push channel id resource is
	// set, a second one. Lights are enabled only when the color has a non-zero alpha byte, so
	// 0xFF336699 turns them on and 0x00336699 does not.
	public static void prepareNotificationChannel(Context context, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (manager != null) {
					NotificationChannel nc = new NotificationChannel(REMEMBER_NOTIFICATION_CHANNEL, "Erinnerungen", NotificationManager.IMPORTANCE_HIGH);
					NotificationChannel ncPush;
					if (!TextUtils.isEmpty(context.getString(R.string.push_notification_channel_id))) {
						ncPush = new NotificationChannel(context.getString(R.string.push_notification_channel_id), "Nachrichten", NotificationManager.IMPORTANCE_HIGH);
					} else {
						ncPush = null;
					}
					if ((color & 0xff000000) != 0) {
						nc.enableLights(true);
						nc.setLightColor(color);
						if (ncPush != null) {
							ncPush.enableLights(true);
							ncPush.setLightColor(color);
						}
					}
					nc.enableVibration(true);
					nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
					manager.createNotificationChannel(nc);
					if (ncPush != null) {
						ncPush.enableVibration(true);
						ncPush.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
						manager.createNotificationChannel(ncPush);
					}
				}
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
			}
		}
	}

	// Posts a notification for every remembered item whose alert instant is at or before
	// remoteTime and resets its value to -1, so it is never posted again. Online times up to
	// remoteTime are dropped, and then everything is saved and refreshed to schedule the next
	// alarm.
	static void showNotifications(Context context, int remoteTime) {
		long notifyId = -1L;
		logMe("showNotifications() targetTime = " + remoteTime);
		initialize(context);
		if ((sFlags & FLAG_NOTIFICATION_ENABLED) != 0) {
			boolean needsSave = false;
			boolean onlineChanged = false;
			boolean changed;
			// Passing false lifts the general stall but keeps the picture-prefetch stall.
			clearStall(false);
			changed = refresh(context, false);
			final IntSet onlineTimes = sOnlineTimes;
			final LongSparseIntArray times = sTimes;
			/* calculate offset to json time */
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.set(Calendar.MONTH, 0);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.DAY_OF_YEAR, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			// Notification ids come from the seconds between the start of the current UTC year and
			// remoteTime, shifted left by 16 bits and then incremented per notification. Example:
			// 3600 seconds gives 3600 << 16 = 235929600, then 235929601 for the next one in the
			// same pass.
			notifyId = remoteTime - (int) (calendar.getTimeInMillis() / 1000);
			/* fault tolerance */
			notifyId = notifyId << 16;
			/* process items */
			WatchItem[] items = sItems;
			NotificationData notificationData = null;
			for (WatchItem item : items) {
				int i = times.indexOfKey(item.id);
				if (i >= 0) {
					int alarmTime = times.valueAt(i);
					// Example: start 72000 with an alert of 15 minutes is due once remoteTime
					// reaches 71100.
					if (alarmTime >= 0 && item.getStartTime() - alarmTime * 60 <= remoteTime) {
						/* broadcast needs to be notified */
						times.putValueAt(i, -1);
						if (notificationData == null) {
							notificationData = new NotificationData();
							notificationData.context = context.getApplicationContext();
						}
						showNotification(notificationData, (int) (notifyId++), item, null, false);
						needsSave = true;
					}
				}
			}
			/* process online times */
			if (onlineTimes.countLessOrEqual(remoteTime) > 0) {
				// Removes the entry at index 0 for as long as it is at or before remoteTime.
				while (onlineTimes.size() > 0 && onlineTimes.get(0) <= remoteTime) {
					onlineTimes.remove(onlineTimes.get(0));
				}
				onlineChanged = true;
			}
			if (needsSave || onlineChanged) {
				save(context, false, needsSave, onlineChanged);
				clearStall(true);
				// The second refresh sees the reset alert values and moves the alarm on to the
				// next pending one.
				changed = refresh(context, false) || changed || needsSave;
			}
			/* signal event if something was removed that before existed */
			if (changed) {
				sObservable.notifyChanged();
			}
		}
	}

	// Builds and posts one notification. With big style on, the picture is loaded through Picasso
	// from the cached file, or from the URL when there is no usable file name. A bitmap delivered
	// during the call is used right away; otherwise a plain notification is posted now and the
	// target reposts it later under the same id with complete set.
	private static void showNotification(NotificationData notificationData, int notifyId, WatchItem item, Bitmap bitmap, boolean complete) {
		logMe("showNotification(), id = " + item.id + ", time = " + item.startTime);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(notificationData.context, REMEMBER_NOTIFICATION_CHANNEL)
				.setSmallIcon(R.drawable.ic_stat_notify)
				.setTicker("Programm-Erinnerung")
				.setOnlyAlertOnce(true)
				.setColor(ContextCompat.getColor(notificationData.context, R.color.notificationBackgroundColor))
				.setContentIntent(PendingIntent.getActivity(notificationData.context, -1, createDetailIntent(notificationData.context, item), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE))
				.setContentTitle(item.getName())
				.setContentText(BroadcastNG.getNormalizedTimeString(item.getStartTime()) + " Uhr - " + item.getChannelName())
				.setCategory(NotificationCompat.CATEGORY_ALARM)
				.setAutoCancel(true)
				.setDefaults(0);
		boolean useBigImage = true;
		/* check for big picture request */
		if (notificationData.useBigStyle) {
			if (bitmap == null && !complete) {
				String imageUrl = item.imageUrl;
				/* to swap out image from local system avoiding expensive download on each request of same image */
				File imageFile = null;
				if (TextUtils.isEmpty(imageUrl)) {
					useBigImage = false;
				} else {
					if (notificationData.useBigPictureDir) {
						int idx = imageUrl.lastIndexOf('/');
						if (idx >= 0 && idx + 1 != imageUrl.length()) {
							/* reuse single dir streams */
							if (notificationData.bigPictureDir == null) {
								try {
									notificationData.bigPictureDir = new File(FileManager.getInstance().getRoot().getParentFile(), "bigPicture");
								} catch (Throwable e) {
									notificationData.useBigPictureDir = false;
								}
							}
							if (notificationData.useBigPictureDir) {
								/* use cropped image name */
								imageFile = new File(notificationData.bigPictureDir, imageUrl.substring(idx + 1));
							}
						}
					}
					/* reuse single mass data listener to load notification images */
					if (notificationData.picasso == null) {
						notificationData.picasso = Picasso.get();
					}
					Target target;
					PicassoTarget picassoTarget;
					logMe("trigger loading image.\nimageFile=" + imageFile + "\nimageUrl=" + imageUrl);
					if (imageFile == null) {
						/* use direct default loader */
						picassoTarget = new PicassoTarget(notificationData, notifyId, null, item, true);
						target = picassoTarget;
						notificationData.picasso.load(imageUrl).into(target);
					} else {
						/* use cache loader */
						picassoTarget = new PicassoTarget(notificationData, notifyId, imageUrl, item, true);
						target = picassoTarget;
						notificationData.picasso.load(imageFile).into(target);
					}
					/* first check if we got a bitmap to avoid asynchronous issues */
					picassoTarget.fast = false;
					bitmap = picassoTarget.bitmap;
					picassoTarget.bitmap = null;
					if (bitmap == null) {
						/* cache target to avoid garbage collection */
						sTargets.add(picassoTarget);
					}
				}
			}
			if (bitmap != null) {
				logMe("got bitmap for notification");
				NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
						.bigPicture(bitmap)
						.setSummaryText(BroadcastNG.getNormalizedTimeString(item.getStartTime()) + " Uhr - " + item.getChannelName());
				/* Special handling for custom big picture notification */
				if ((sFlags & FLAG_USE_LARGER_ICON_BIG_PICTURE_NOTIFICATION) != 0) {
					logMe("use large icon for big picture notification");
					try {
						Bitmap icon = GraphicUtils.createBitmapFromDrawableForBigPictureIcon(notificationData.context, ContextCompat.getDrawable(notificationData.context, R.drawable.ic_stat_notify_big_picture));
						if (icon != null) {
							bigPictureStyle.bigLargeIcon(icon);
						}
					} catch (Throwable e) {
						Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
					}
				}
				notification.setStyle(bigPictureStyle);
			} else {
				/* we are not able to load image, ask later */
				useBigImage = false;
			}
		} else {
			useBigImage = false;
		}
		if (notificationData.manager == null) {
			notificationData.manager = NotificationManagerCompat.from(notificationData.context);
		}
		int defaults = notificationData.defaults;
		// Retries after an exception by clearing one default at a time, lights first, then
		// vibrate, then sound, then all. If posting with no defaults still fails on a first
		// attempt with a picture, it retries once without the style and turns big style off for
		// the rest of the pass; otherwise it gives up.
		while (true) {
			try {
				logMe("try notify with defaults = " + defaults);
				notification.setDefaults(defaults);
				notificationData.manager.notify(notifyId, notification.build());
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage() != null ? e.getMessage() : "", e);
				if (defaults != 0) {
					if ((defaults & Notification.DEFAULT_LIGHTS) != 0) {
						defaults &= ~Notification.DEFAULT_LIGHTS;
					} else if ((defaults & Notification.DEFAULT_VIBRATE) != 0) {
						defaults &= ~Notification.DEFAULT_VIBRATE;
					} else if ((defaults & Notification.DEFAULT_SOUND) != 0) {
						defaults &= ~Notification.DEFAULT_SOUND;
					} else {
						defaults = 0;
					}
					continue;
				}
				if (useBigImage && !complete) {
					/* reduce default flags and disable style */
					defaults = notificationData.defaults;
					notificationData.useBigStyle = false;
					useBigImage = false;
					notification.setStyle(null).setDefaults(defaults);
					continue;
				}
			}
			// Reached after a successful post or after giving up; later notifications in the same
			// pass use no defaults.
			notificationData.defaults = 0;
			break;
		}
	}

	// With false, only the general stall is lifted and the picture-prefetch stall is kept; the
	// pending unstall message is removed in either case.
	private static void clearStall(boolean clearBigPicture) {
		if (sStallUntil > 0 || (clearBigPicture && sBigPictureOnlineTaskStallUntil > 0)) {
			sStallUntil = 0;
			if (clearBigPicture) {
				sBigPictureOnlineTaskStallUntil = 0;
			}
			sHandler.removeMessages(MSG_REFRESH_UNSTALL);
		}
	}

	private static void updateStall(Context context) {
		if (sStallUntil <= 0) {
			// refresh() checks only whether sStallUntil is positive, not the time it holds, so the
			// stall lasts until clearStall() runs, at the latest when the unstall message arrives
			// 120 seconds later.
			sStallUntil = SystemClock.elapsedRealtime() + 30000;
			sHandler.removeMessages(MSG_REFRESH_UNSTALL);
			sHandler.sendMessageDelayed(Message.obtain(sHandler, MSG_REFRESH_UNSTALL, context.getApplicationContext()), 120 * 1000);
		}
	}

	static void updateFIIdToken(Context context, String token) {
		if (TextUtils.isEmpty(token)) {
			token = null;
		}
		initialize(context);
		// An empty token counts as null, and only a real change triggers a refresh, which then
		// reconciles the online times.
		if (!TextUtils.equals(sOnlineToken, token)) {
			sOnlineToken = token;
			refresh(context, true);
		}
	}

	public static Uri createDetailUri(Context context, long id) {
		return new Uri.Builder().scheme(context.getPackageName()).authority("alarm").path(Long.toString(id)).build();
	}

	// The action is the package name, the optional extension resource and "action.ALARM_BROADCAST"
	// joined with dots. With an item the data URI and extras identify it; without one a bare alarm
	// URI is used.
	private static Intent createDetailIntent(Context context, WatchItem watchItem) {
		String action = context.getString(R.string.alarm_action_extension);
		StringBuilder builder = new StringBuilder(context.getPackageName());
		final String ALARM_INTENT_URI = "action.ALARM_BROADCAST";
		if (!TextUtils.isEmpty(action)) {
			builder.append(".");
			builder.append(action);
		}
		builder.append(".").append(ALARM_INTENT_URI);
		final Intent intent = new Intent(builder.toString());
		if (watchItem != null) {
			intent.setData(createDetailUri(context, watchItem.getId()))
					.putExtra("alarmBroadcastId", watchItem.getId())
					.putExtra("alarmBroadcastTime", watchItem.getStartTime());
		} else {
			intent.setData(new Uri.Builder().scheme(context.getPackageName()).authority("alarm").build());
		}
		return intent
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra("_startedByAlarm", true)
				.setPackage(context.getPackageName());
	}

	/**
	 * Adds, updates or removes a stream broadcast in the temporary stream broadcast list stored in the preferences.
	 */
	private static void tmpStreamBroadcastRememberFixChangeRemember(Context context, BroadcastNG broadcast, RememberType rememberType) {
		final SharedPreferences sp = context.getSharedPreferences(PREFERENCES, 0);
		final String json = sp.getString(PREFERENCES_TMP_STREAM_BROADCAST_FIX, null);
		final ArrayList<WatchItem> itemList = new ArrayList<>();
		/* process existing */
		if (!TextUtils.isEmpty(json)) {
			try {
				final JSONArray array = new JSONArray(json);
				for (int a = 0; a < array.length(); a++) {
					final WatchItem item = WatchItem.fromArrayNoThrow(array.getJSONArray(a));
					if (item != null) {
						itemList.add(item);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		/* update items */
		boolean itemAlreadyInList = false;
		// Remembering updates an existing entry with the same id or appends a new one, while any
		// other type removes the entry with that id.
		if (rememberType.remember) {
			WatchItem watchItem = WatchItem.fromBroadcast(broadcast);
			for (WatchItem item : itemList) {
				if (item.id == watchItem.id) {
					/* just update */
					item.update(watchItem);
					itemAlreadyInList = true;
					break;
				}
			}
			if (!itemAlreadyInList) {
				itemList.add(watchItem);
			}
		} else {
			int a;
			for (a = 0; a < itemList.size(); a++) {
				if (itemList.get(a).id == broadcast.id) {
					itemAlreadyInList = true;
					break;
				}
			}
			if (itemAlreadyInList) {
				itemList.remove(a);
			}
		}
		/* Save Json */
		JSONArray jsonArray = null;
		// An empty list, or a failure while building the JSON, removes the key instead of storing
		// an empty array.
		if (itemList.size() > 0) {
			try {
				jsonArray = new JSONArray();
				for (WatchItem i : itemList) {
					jsonArray.put(i.toJSONArray());
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		/* store result */
		final SharedPreferences.Editor editor = sp.edit();
		if (jsonArray == null) {
			editor.remove(PREFERENCES_TMP_STREAM_BROADCAST_FIX);
		} else {
			editor.putString(PREFERENCES_TMP_STREAM_BROADCAST_FIX, jsonArray.toString());
		}
		editor.apply();
	}

	/**
	 * Adds the stream broadcasts stored in the preferences which are missing in the given items.
	 *
	 * @param context
	 * @param items   The input array with items
	 * @return The output array with merged items
	 */
	private static WatchItem[] tmpStreamBroadcastRememberFixAddToList(Context context, WatchItem[] items) {
		final ArrayList<WatchItem> itemList = new ArrayList<>(Arrays.asList(items));
		final ArrayList<WatchItem> watchPush = new ArrayList<>();
		/* Read old sharedPreferences json */
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, 0);
		if (sp != null) {
			final String json = sp.getString(PREFERENCES_TMP_STREAM_BROADCAST_FIX, null);
			if (!TextUtils.isEmpty(json)) {
				try {
					final JSONArray array = new JSONArray(json);
					for (int a = 0; a < array.length(); a++) {
						final WatchItem item = WatchItem.fromArrayNoThrow(array.getJSONArray(a));
						if (item != null) {
							watchPush.add(item);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		// Stored entries whose id is already in the list are skipped, and the result is not
		// sorted; updateItems() sorts it afterwards.
		if (watchPush.size() > 0) {
			/* add items to watchlist if they are not found */
			final ArrayList<WatchItem> tmp = new ArrayList<>();
			for (WatchItem wp : watchPush) {
				boolean found = false;
				for (WatchItem wi : itemList) {
					if (wi.id == wp.id) {
						found = true;
						break;
					}
				}
				if (!found) {
					tmp.add(wp);
				}
			}
			if (tmp.size() > 0) {
				itemList.addAll(tmp);
			}
		}
		/* return result */
		return itemList.toArray(WatchItem.EMPTY);
	}

	private static void logMe(String method) {}

}
