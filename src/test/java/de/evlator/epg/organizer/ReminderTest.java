/*
 * Tests reminders across the detail screen, the alarm manager, the notification manager, the boot
 * broadcast and the messaging service under Robolectric. Each test begins as a new process:
 * notification and exact-alarm permissions are granted, WatchItemManager's statics are reset by
 * reflection and notifications are enabled. pinALaterBroadcast drives the UI to a broadcast
 * starting more than ten minutes later, taps its pin and waits for both the stored alert and its
 * alarm. items forces a draw before reading rows. After each test the backend is stopped and the
 * statics are reset again, so no in-memory state carries over.
 */
package de.evlator.epg.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import de.evlator.gong.app.SplashActivity;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.hoerzu.app.AppHost;
import de.evlator.hoerzu.app.LinkCatcherActivity;
import de.evlator.hoerzu.app.ProgramActivity;
import de.evlator.hoerzu.app.ProgramDetailActivity;
import de.evlator.hoerzu.app.TVPlanerActivity;
import de.evlator.hoerzu.ui.DetailTitleExtraView;
import de.evlator.hoerzu.ui.ProgramDetailView;
import de.evlator.ui.ViewPagerV;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.IntSet;
import de.evlator.util.LongSparseIntArray;
import de.lorvanix.base.ui.BroadcastItemView;
import de.lorvanix.hoerzu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Reminders: set from the details' pin, the alarm, its notification and tap, the TV planner, boot and push. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the system alarm manager; peekNextScheduledAlarm and getScheduledAlarms read back
	 * what the app scheduled.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * JUnit builds a new test instance for every test method, so no two tests share a host.
	 */
	private final AppHost host = new AppHost();

	@Before
	public void newProcess() throws Exception {
		// the user allows notifications and exact alarms
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// Granted before the reset below, so the code run after it already sees exact alarms
		// allowed.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		restartProcess();
		// as the Application's start does
		WatchItemManager.setNotificationEnabled(app, true);
	}

	@After
	public void stop() throws Exception {
		backend.Backend.stop();
		// Clears the statics so the next test, which runs in the same Robolectric class loader,
		// starts without this test's items.
		restartProcess();
	}

	@Test
	public void aReminderSetInTheDetailsIsListedInThePlannerAndRemovedThere() throws Exception {
		final BroadcastNG broadcast = pinALaterBroadcast();
		// Only the pin's alarm exists at this point; its saved intent targets AlarmReceiver and
		// carries the alarm time in seconds.
		final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// For a five-minutes-before reminder the extra is the start minus 300 seconds; a start of
		// 72000, for example, gives 71700.
		assertEquals(broadcast.time - 5 * 60, shadowOf(alarm.operation).getSavedIntent().getIntExtra("time", 0));

		host.current().findViewById(de.lorvanix.base.R.id.button_menu).performClick();
		// The planner entry is found by its tag inside the navigation, not by an id.
		ViewUtil.findViewByTag(host.current().findViewById(R.id.navigation), de.lorvanix.base.R.id.klackViewTag, KlackViewEnum.tvplaner).performClick();
		// Waits until the planner lists exactly one item and that item shows the pinned title.
		final Activity planner = host.runUntil(a -> a instanceof TVPlanerActivity && items(a).size() == 1 && AppHost.visibleTexts(a).contains(broadcast.title), 20000);
		// A long press asks whether to remove the item, and the dialog's yes confirms it.
		items(planner).get(0).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(de.lorvanix.base.R.id.popupdialog_button_yes).performClick();

		// The empty-state frame being shown means the planner has no items left.
		host.runUntil(a -> a.findViewById(R.id.subframe_remember_empty) != null && a.findViewById(R.id.subframe_remember_empty).isShown(), 20000);
		assertFalse(WatchItemManager.hasItem(broadcast.id));
		// Removing the item also removes its alarm, so no alarm is left scheduled.
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void theAlarmPostsTheNotificationWhoseTapOpensTheDetails() throws Exception {
		final BroadcastNG broadcast = pinALaterBroadcast();
		// Sends the alarm's pending intent directly, then idles the main looper so the receiver
		// can post the notification.
		alarms.peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		final List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals(broadcast.title, posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		// Starting the notification's saved intent does what the user's tap would do.
		host.start(shadowOf(posted.get(0).contentIntent).getSavedIntent());
		// Passes only when the detail pager's selected page shows the pinned broadcast's id.
		host.runUntil(a -> shown(a) != null && shown(a).id == broadcast.id, 20000);
	}

	@Test
	public void aRemembrancePushNotifiesTheDueRemindersAndItsTapStartsTheAppOnTheDetails() throws Exception {
		backend.Backend.start();
		// tomorrow's midday news on the first channel and its next broadcast (backend data: entry id * 10 + day + 1)
		WatchItemManager.setWatchItem(app, 10032, 1, RememberType.RememberWithNotification5MinutesBeforeBegin);
		WatchItemManager.setWatchItem(app, 10042, 1, RememberType.RememberWithNotification5MinutesBeforeBegin);
		// their details come from the backend
		for (long end = System.currentTimeMillis() + 20000; WatchItemManager.getItemCount() < 2; Thread.sleep(20)) {
			// Fails the test after 20 seconds instead of looping forever if the details never
			// arrive.
			assertTrue(System.currentTimeMillis() < end);
			// Each round advances the main looper by 16 ms, so callbacks posted by the background
			// load get to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		final WatchItem due = WatchItemManager.getItem(10032);

		// Creating the service through Robolectric attaches its context before onMessageReceived
		// is called.
		final MessagingService service = Robolectric.setupService(MessagingService.class);
		// The push time is 10032's alarm time, its start minus 300 seconds; the assertions below
		// expect only that item's notification, not 10042's.
		service.onMessageReceived(new RemoteMessage.Builder("app").addData("type", "remembrance").addData("time", String.valueOf(due.getStartTime() - 5 * 60)).build());
		final List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals(due.getName(), posted.get(0).extras.getString(Notification.EXTRA_TITLE));

		// tapped a moment later (the splash ignores starts in its first half second)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.start(shadowOf(posted.get(0).contentIntent).getSavedIntent());
		// A cold start through the splash can be slow, hence the 60 second wait.
		host.runUntil(a -> shown(a) != null && shown(a).id == due.id, 60000);
	}

	@Test
	public void aBootReArmsTheRemindersStillDue() throws Exception {
		// Times are in seconds; the three items start an hour ahead, two minutes ahead and one
		// minute in the past.
		final int now = TimeUtil.getTimeInt();
		// Its alarm falls at now + 3600 - 300 = now + 3300, which is still in the future.
		WatchItemManager.setWatchItem(app, broadcast(1, now + 3600), RememberType.RememberWithNotification5MinutesBeforeBegin);
		// its alarm time has passed, and one that has begun
		WatchItemManager.setWatchItem(app, broadcast(2, now + 2 * 60), RememberType.RememberWithNotification5MinutesBeforeBegin);
		WatchItemManager.setWatchItem(app, broadcast(3, now - 60), RememberType.RememberWithNotificationAtBegin);
		// peekNextScheduledAlarm returns the earliest alarm; cancelling it leaves the alarm
		// manager empty, as after a reboot.
		final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// the boot drops the alarms and the process
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		restartProcess();

		// Delivered to the app's registered receiver; idling the main looper runs it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Only the item an hour ahead is re-armed; the one whose alarm time has passed and the one
		// already running get no alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());
		// The expected time is now + 3300, the same alarm the item got before the boot.
		assertEquals(now + 3600 - 5 * 60, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("time", 0));
	}

	@Test
	public void detailAndAdFreePushesPostTheirNotificationsAndOnesWithoutAValueNone() {
		final MessagingService service = Robolectric.setupService(MessagingService.class);
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<String> links = new ArrayList<>();
		// one by one: pushes in the same second share their notification
		for (String[] push : new String[][] {{"detail", "x"}, {"werbefrei", "0"}, {"detail", "10032"}, {"werbefrei", "30"}}) {
			// Clearing before each push means the loop below reads only that push's notifications.
			notifications.cancelAll();
			// A non-numeric detail id and an ad-free value of zero post nothing, so only the
			// second and fourth pushes add links.
			service.onMessageReceived(new RemoteMessage.Builder("app").addData(push[0], push[1]).build());
			for (Notification notification : shadowOf(notifications).getAllNotifications()) {
				// Every notification is titled with the app's name rather than with the broadcast.
				assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
				final Intent link = shadowOf(notification.contentIntent).getSavedIntent();
				links.add(link.getDataString());
				// the app's link activity takes them
				assertEquals(LinkCatcherActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
			}
		}
		// The detail push links to tipp followed by its id; the ad-free link carries no value.
		assertEquals(Arrays.asList("de.lorvanix.hoerzu://tipp/10032", "de.lorvanix.hoerzu://werbefrei"), links);
	}

	@Test
	public void thePinRemindsFiveMinutesBeforeTheStartOrAtTheStartWhenThatIsNearer() {
		final int now = TimeUtil.getTimeInt();
		// A start 330 seconds away is more than five minutes away, so the pin chooses the
		// five-minutes-before type.
		assertEquals(RememberType.RememberWithNotification5MinutesBeforeBegin, tapPin(broadcast(4, now + 5 * 60 + 30)));
		// A start 270 seconds away is within five minutes, so the reminder falls at the start.
		assertEquals(RememberType.RememberWithNotificationAtBegin, tapPin(broadcast(5, now + 5 * 60 - 30)));
	}

	private RememberType tapPin(final BroadcastNG broadcast) {
		// The pin is built on its own, 320 px wide and measured and laid out, so tap has a real
		// size to aim at.
		final DetailTitleExtraView pin = new DetailTitleExtraView(app);
		pin.setBroadcast(broadcast);
		pin.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		pin.layout(0, 0, pin.getMeasuredWidth(), pin.getMeasuredHeight());
		tap(pin);
		// Reads back the type the tap stored for this broadcast's id.
		return WatchItemManager.getRememberType(app, broadcast.id, null);
	}

	/** A broadcast of an hour on the first channel. */
	private static BroadcastNG broadcast(final long id, final int time) {
		final BroadcastNG broadcast = BroadcastNG.createEmptyBroadcast(id, 1, "Sendung " + id);
		// Flags are cleared and the end is set to time + 3600, which gives the one-hour length.
		broadcast.flags = 0;
		broadcast.time = time;
		broadcast.timeEnd = time + 3600;
		return broadcast;
	}

	/**
	 * A new process: WatchItemManager's static state and the splash's start guard begin anew (Robolectric keeps
	 * statics from test to test), the files stay.
	 */
	private static void restartProcess() throws Exception {
		// Waits until the saving executor has no active or queued task, so no pending write lands
		// after the reset.
		final ThreadPoolExecutor saving = (ThreadPoolExecutor) field("sExecutor").get(null);
		while (saving.getActiveCount() + saving.getQueue().size() > 0) {
			Thread.sleep(10);
		}
		// Resets every non-final static of WatchItemManager: ints to 0, longs to 0L, WatchItem
		// arrays to WatchItem.EMPTY and all other types to null; the two collections below are
		// cleared in place instead.
		for (Field field : WatchItemManager.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				field.setAccessible(true);
				field.set(null, field.getType() == int.class ? 0 : field.getType() == long.class ? 0L : field.getType() == WatchItem[].class ? WatchItem.EMPTY : null);
			}
		}
		((LongSparseIntArray) field("sTimes").get(null)).clear();
		((IntSet) field("sOnlineTimes").get(null)).clear();
		final Field splashStarted = SplashActivity.class.getDeclaredField("sLastFired");
		splashStarted.setAccessible(true);
		// Setting sLastFired back to 0 means no earlier start counts against the next one.
		splashStarted.set(null, 0L);
	}

	/**
	 * Reflection access by name to a private static of WatchItemManager; getDeclaredField throws
	 * if the name does not exist.
	 */
	private static Field field(final String name) throws Exception {
		final Field field = WatchItemManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** From the app's start, picks tomorrow in the programme, opens the details of a broadcast that starts later than in ten minutes and taps its pin. */
	private BroadcastNG pinALaterBroadcast() throws Exception {
		backend.Backend.start();
		host.launch();
		// Waits for programme rows, then opens the date picker through the view tagged
		// OtherDateTime.
		host.runUntil(a -> a instanceof ProgramActivity && !items(a).isEmpty(), 60000).getWindow().getDecorView().findViewWithTag("OtherDateTime").performClick();
		// Idling lets the dialog show before getLatestDialog reads it.
		shadowOf(Looper.getMainLooper()).idle();
		final View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// date_next moves the picker one day forward, and submit loads that day.
		picker.findViewById(de.lorvanix.base.R.id.date_next).performClick();
		picker.findViewById(de.lorvanix.base.R.id.submit).performClick();
		// Takes the first row that starts more than ten minutes away, so the five-minutes-before
		// alarm still lies in the future.
		later(host.runUntil(a -> !later(a).isEmpty(), 20000)).get(0).performClick();
		final Activity details = host.runUntil(a -> shown(a) != null, 20000);
		final BroadcastNG broadcast = shown(details);

		DetailTitleExtraView pin = null;
		final int[] at = new int[2];
		// The pager holds several pages; the pin at window x 0 belongs to the page on screen, and
		// the last such match wins.
		for (DetailTitleExtraView view : ViewUtil.findViewsByClass(details.findViewById(R.id.detail_pager), DetailTitleExtraView.class)) {
			view.getLocationInWindow(at);
			if (at[0] == 0) {
				pin = view;
			}
		}
		tap(pin);
		// Both the stored alert and its scheduled alarm are needed by the tests that call this.
		host.runUntil(a -> WatchItemManager.hasItemAlert(broadcast.id) && alarms.peekNextScheduledAlarm() != null, 5000);
		return broadcast;
	}

	/** Taps the pin's button, the view's bottom band. */
	public static void tap(final DetailTitleExtraView pin) {
		final long now = SystemClock.uptimeMillis();
		// A down event at the horizontal centre, 10 dp above the bottom edge, comes before the
		// click; at a density of 1.5, a 200 px tall view gets it at y = 185.
		pin.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pin.getWidth() / 2f, pin.getHeight() - 10 * pin.getResources().getDisplayMetrics().density, 0));
		pin.performClick();
	}

	/** The broadcast the detail screen shows. */
	private static BroadcastNG shown(final Activity activity) {
		// Only a ProgramDetailActivity has the pager, so any other activity yields null and
		// runUntil predicates can call this on whatever activity is current.
		final View page = activity instanceof ProgramDetailActivity ? ((ViewPagerV) activity.findViewById(R.id.detail_pager)).getSelectedView() : null;
		return page instanceof ProgramDetailView ? ((ProgramDetailView) page).getBroadcast() : null;
	}

	/** The list's items that start in more than ten minutes. */
	private static List<BroadcastItemView> later(final Activity activity) {
		final List<BroadcastItemView> result = new ArrayList<>();
		for (BroadcastItemView item : items(activity)) {
			// Times are in seconds, so 600 is ten minutes.
			if (item.getTime() > TimeUtil.getTimeInt() + 600) {
				result.add(item);
			}
		}
		return result;
	}

	/** The broadcast items of the activity's list, once drawn (a row fills its items when it is drawn). */
	private static List<BroadcastItemView> items(final Activity activity) {
		final View list = activity.findViewById(R.id.recyclerView);
		// Before layout the width is 0, and a bitmap of width 0 cannot be created; returning an
		// empty list lets runUntil keep waiting instead.
		if (list == null || list.getWidth() == 0) {
			return new ArrayList<>();
		}
		// The height is kept at least 1 for the same reason; the bitmap is only drawn into, then
		// dropped.
		list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), Math.max(1, list.getHeight()), Bitmap.Config.ARGB_8888)));
		final List<BroadcastItemView> result = new ArrayList<>();
		for (BroadcastItemView item : ViewUtil.findViewsByClass(list, BroadcastItemView.class)) {
			// Hidden items in a row are skipped.
			if (item.getVisibility() == View.VISIBLE) {
				result.add(item);
			}
		}
		return result;
	}
}
