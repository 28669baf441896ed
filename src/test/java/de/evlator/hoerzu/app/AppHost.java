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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Runs the app in Robolectric as the Android host does: the manifest's Application (Robolectric creates it), the
 * launcher activity, then every activity the app starts, each created and resumed, while the main looper and the
 * app's background work run, until a condition holds.
 */
public final class AppHost {
	private final List<Activity> aActivities = new ArrayList<>();

	/** Starts the manifest's launcher activity. */
	public Activity launch() {
		final Application app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the activity the intent resolves to, as the system would. */
	public Activity start(final Intent intent) {
		final Application app = RuntimeEnvironment.getApplication();
		ComponentName component = intent.getComponent();
		if (component == null) {
			final ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				throw new IllegalStateException("no activity for " + intent);
			}
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		try {
			final Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
			final Activity activity = Robolectric.buildActivity(cls, new Intent(intent).setComponent(component)).setup().get();
			aActivities.add(activity);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The activity started last that is still running. */
	public Activity current() {
		for (int i = aActivities.size() - 1; i >= 0; i--) {
			if (!aActivities.get(i).isFinishing() && !aActivities.get(i).isDestroyed()) {
				return aActivities.get(i);
			}
		}
		return null;
	}

	/** Runs the app (main looper, background threads, activities it starts) until the condition holds. */
	public Activity runUntil(final Predicate<Activity> condition, final long timeoutMillis) throws InterruptedException {
		final Application app = RuntimeEnvironment.getApplication();
		final long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			// the main looper runs what is due in the next frame, so layouts and animations go on too
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			final Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				start(next);
				continue;
			}
			final Activity activity = current();
			if (activity != null && condition.test(activity)) {
				return activity;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the app did not get there in " + timeoutMillis + " ms; it shows " + current());
	}

	/** The texts of the visible text views of the activity's window, one per line. */
	public static String visibleTexts(final Activity activity) {
		final StringBuilder b = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), b);
		return b.toString();
	}

	private static void collectTexts(final View view, final StringBuilder b) {
		if (!view.isShown()) {
			return;
		}
		final int[] at = new int[2];
		view.getLocationInWindow(at);
		final View root = view.getRootView();
		if (at[0] >= root.getWidth() || at[1] >= root.getHeight() || at[0] + view.getWidth() <= 0 || at[1] + view.getHeight() <= 0) {
			return;
		}
		final CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view instanceof TitleView ? titleOf((TitleView) view) : null;
		if (text != null && text.length() > 0) {
			b.append(text).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), b);
			}
		}
	}

	/** A TitleView draws its text itself and keeps it to itself. */
	private static String titleOf(final TitleView view) {
		try {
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
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Files.write(new File(dir, name + ".txt").toPath(), visibleTexts(activity).getBytes(StandardCharsets.UTF_8));
	}
}
