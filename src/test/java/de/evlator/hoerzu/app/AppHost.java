/*
 * Drives activities through their lifecycle in a Robolectric test the way the Android system
 * would, and reads back what the screens show. launch and start create activities through
 * ActivityControllers, pausing and stopping the one beneath. runUntil then loops over the main
 * looper in frame-sized steps: it turns each intent the app started into a new activity, hands
 * results back to callers and lets finished activities settle, until the test's condition holds on
 * the top activity. The start order, the controllers, the result requests and the covered set must
 * stay in step, because current, settle and resumeTop each read several of them.
 */
package de.evlator.hoerzu.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lorvanix.base.ui.TitleView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Runs the app in Robolectric as the Android host does: the manifest's Application (Robolectric creates it), the
 * launcher activity, then every activity the app starts, each created and resumed (the one it covers paused and
 * stopped, a finished one stopped and destroyed, results handed back), while the main looper and the app's background
 * work run, until a condition holds.
 */
public final class AppHost {
	/**
	 * All activities in start order, finished ones included. current walks the list from its end,
	 * so the last entry still running is the top. Entries are never removed, so the list only
	 * grows for the life of the host.
	 */
	private final List<Activity> aActivities = new ArrayList<>();
	/** activities started for a result → the activity that asked and its intent */
	private final Map<Activity, Object[]> aResultTo = new HashMap<>();
	/**
	 * Each started activity's controller, keyed by the activity. Lifecycle steps after the start
	 * (pause, stop, restart, destroy) go through the controller, not the activity.
	 */
	private final Map<Activity, ActivityController<? extends Activity>> aControllers = new HashMap<>();
	/** activities covered by another one */
	private final Set<Activity> aStopped = new HashSet<>();

	/** Starts the manifest's launcher activity. */
	public Activity launch() {
		// The launcher intent comes from the package manager, as a tap on the app icon would
		// produce it. If the manifest has no launcher activity, the intent is null and start fails
		// on it.
		final Application app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the activity the intent resolves to, as the system would. */
	public Activity start(final Intent intent) {
		final Application app = RuntimeEnvironment.getApplication();
		ComponentName component = intent.getComponent();
		if (component == null) {
			// An implicit intent is resolved to the activity the package manager picks. With no
			// match, the start fails at once instead of leaving runUntil waiting.
			final ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				throw new IllegalStateException("no activity for " + intent);
			}
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		try {
			// The class is loaded by name from the resolved component, so a component outside the
			// test's class path ends in IllegalStateException.
			final Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
			// the one it covers pauses first and stops once the new one shows
			final Activity below = current();
			if (below != null) {
				aControllers.get(below).pause();
			}
			// The copied intent carries the resolved component, so the activity sees an explicit
			// intent while the caller's intent stays unchanged. create and start run before the
			// finishing check, because an activity may call finish in onCreate.
			final ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, new Intent(intent).setComponent(component)).create().start();
			// one that finishes while it starts isn't resumed, as on a device
			if (!controller.get().isFinishing()) {
				controller.postCreate(null).resume().visible().topActivityResumed(true);
			}
			// The one beneath stops only after the new one is resumed, as on a device. It is then
			// marked covered, so settle and resumeTop restart it later instead of pausing it
			// again.
			if (below != null) {
				aControllers.get(below).stop();
				aStopped.add(below);
			}
			// The new activity is registered last, so current still returned the old top while
			// this start ran.
			aControllers.put(controller.get(), controller);
			aActivities.add(controller.get());
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The activity started last that is still running. */
	public Activity current() {
		// Walks back from the newest. For example, with A, B and C started and C finishing, B is
		// returned; null only when every activity is finishing or destroyed.
		for (int i = aActivities.size() - 1; i >= 0; i--) {
			if (!aActivities.get(i).isFinishing() && !aActivities.get(i).isDestroyed()) {
				return aActivities.get(i);
			}
		}
		return null;
	}

	/** Closes the app, as the user does by leaving each of its screens. */
	public void close() {
		// Each finish is settled before current is asked again, so the one beneath has been
		// resumed before it is finished in turn.
		for (Activity activity = current(); activity != null; activity = current()) {
			activity.finish();
			settle();
		}
	}

	/** Runs the app (main looper, background threads, activities it starts) until the condition holds. */
	public Activity runUntil(final Predicate<Activity> condition, final long timeoutMillis) throws InterruptedException {
		final Application app = RuntimeEnvironment.getApplication();
		// A wall-clock deadline, because background threads run in real time while the main
		// looper's clock moves in 16 ms steps.
		final long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			// the main looper runs what is due in the next frame, so layouts and animations go on too
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			// Each pass handles at most one started intent and then loops again at once, so a
			// chain of starts is followed before the condition is tested.
			final Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				final Activity caller = current();
				// the record of the same start with its request code, kept in step with the started intents
				final IntentForResult forResult = shadowOf(caller != null ? caller : aActivities.get(0)).getNextStartedActivityForResult();
				final Activity started = start(next);
				// Only a non-negative request code marks a start for a result; plain starts record
				// no caller.
				if (caller != null && forResult != null && forResult.requestCode >= 0) {
					aResultTo.put(started, new Object[] {caller, next});
				}
				continue;
			}
			// Results are delivered before settle, so the caller gets its result before settle
			// resumes it, as on a device.
			deliverResults();
			settle();
			final Activity activity = current();
			if (activity != null && condition.test(activity)) {
				return activity;
			}
			// Leaves time for the app's background threads to post their work before the next
			// frame.
			Thread.sleep(20);
		}
		// The message names the activity on top, which shows where the app stopped.
		throw new AssertionError("the app did not get there in " + timeoutMillis + " ms; it shows " + current());
	}

	/** An activity started for a result that finished hands its result to the activity that asked, as the system does. */
	private void deliverResults() {
		// An explicit iterator lets delivered entries be removed while the map is walked.
		for (final Iterator<Map.Entry<Activity, Object[]>> it = aResultTo.entrySet().iterator(); it.hasNext(); ) {
			final Map.Entry<Activity, Object[]> entry = it.next();
			final Activity caller = (Activity) entry.getValue()[0];
			if (entry.getKey().isFinishing()) {
				it.remove();
				// A destroyed caller gets no result. The entry is removed either way, so each
				// result is delivered at most once.
				if (!caller.isDestroyed()) {
					shadowOf(caller).receiveResult((Intent) entry.getValue()[1], shadowOf(entry.getKey()).getResultCode(), shadowOf(entry.getKey()).getResultIntent());
				}
			}
		}
	}

	/** Finished activities pause, the one beneath comes back to the front, then they stop and are destroyed, as the system does. */
	private void settle() {
		// Walks a snapshot of the start order, so older finished activities are handled before
		// newer ones.
		for (final Activity activity : new ArrayList<>(aActivities)) {
			if (activity.isFinishing() && !activity.isDestroyed()) {
				final ActivityController<? extends Activity> controller = aControllers.get(activity);
				// A covered activity was already paused and stopped when the one above it started,
				// so only destroy is left. remove also clears its covered mark.
				if (!aStopped.remove(activity)) {
					controller.pause();
					// the app stays started: the one beneath starts before this one stops
					resumeTop();
					controller.stop();
				}
				// what its stop posted runs before it is destroyed
				shadowOf(Looper.getMainLooper()).idle();
				controller.destroy();
			}
		}
		// Also runs when nothing finished, so a covered activity that has become the top is
		// brought back.
		resumeTop();
	}

	/** The activity on top, if it was covered, comes back to the front. */
	private void resumeTop() {
		final Activity top = current();
		// remove both tests the mark and clears it, so the top is restarted at most once per
		// cover.
		if (top != null && aStopped.remove(top)) {
			aControllers.get(top).restart().resume();
		}
	}

	/** The texts of the visible text views of the activity's window, one per line. */
	public static String visibleTexts(final Activity activity) {
		final StringBuilder b = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), b);
		return b.toString();
	}

	private static void collectTexts(final View view, final StringBuilder b) {
		// isShown also requires every ancestor to be visible, so a hidden subtree is skipped
		// whole.
		if (!view.isShown()) {
			return;
		}
		final int[] at = new int[2];
		view.getLocationInWindow(at);
		final View root = view.getRootView();
		// A view that lies wholly outside the window counts as not visible, even when isShown is
		// true; for example, a panel translated off the right edge.
		if (at[0] >= root.getWidth() || at[1] >= root.getHeight() || at[0] + view.getWidth() <= 0 || at[1] + view.getHeight() <= 0) {
			return;
		}
		// Other view types contribute no text of their own, but their children are still walked if
		// they are groups.
		final CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view instanceof TitleView ? titleOf((TitleView) view) : null;
		if (text != null && text.length() > 0) {
			b.append(text).append('\n');
		}
		// Children are visited in child order, so texts come out in view tree order, not in screen
		// order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), b);
			}
		}
	}

	/** A TitleView draws its text itself and keeps it to itself. */
	static String titleOf(final TitleView view) {
		try {
			// The private field is read by name, so a rename in TitleView breaks this at run time
			// with IllegalStateException, not at compile time.
			final Field text = TitleView.class.getDeclaredField("aPinText");
			text.setAccessible(true);
			return (String) text.get(view);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes what the activity shows: its visible texts (name.txt) and a screenshot (name.png) under target/. */
	public static void writeScreen(final Activity activity, final File dir, final String name) throws IOException {
		dir.mkdirs();
		final View root = activity.getWindow().getDecorView();
		// Needs a laid-out window, because createBitmap rejects a zero width or height.
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Written as UTF-8, so non-ASCII texts such as umlauts survive.
		Files.write(new File(dir, name + ".txt").toPath(), visibleTexts(activity).getBytes(StandardCharsets.UTF_8));
	}
}
