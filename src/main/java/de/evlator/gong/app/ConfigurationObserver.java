/*
 * Reads per-activity orientation settings once from configuration.json in the assets into a static
 * list. Lookups find an entry by the activity's local class name and return its phone or tablet
 * value, initialising lazily on first use. The file is read only when the useConfigurationFile
 * resource is true. The initialized flag is set even if reading fails, so a broken file is not
 * retried and lookups then return unspecified.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import de.evlator.gong.base.R;
import de.evlator.io.StreamUtil;
import de.evlator.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationObserver {

	private static final String TAG = ConfigurationObserver.class
			.getSimpleName();

	private static final String PROP_CONFIGURATION = "configurations";
	private static final String PROP_ACTIVITY = "activity";
	private static final String PROP_ORIENTATION_PHONE = "orientationPhone";
	private static final String PROP_ORIENTATION_TABLET = "orientationTablet";

	/**
	 * Entries in file order. Only readConfigurationFile fills this list.
	 */
	private static ArrayList<ActivityConfiguration> sConfiguration = new ArrayList<ActivityConfiguration>();

	private static final int FLAG_INITIALIZED = 1;

	/**
	 * Bit flags; FLAG_INITIALIZED is set once initialize has run.
	 */
	private static int sFlags;

	public static void initialize(final Context context) {
		if (isReadyToServe()) {
			return;
		}

		if (context.getResources().getBoolean(R.bool.useConfigurationFile)) {
			try {
				final InputStream is = context.getAssets().open("configuration.json");
				JSONObject data = new JSONObject(StreamUtil.getContent(is));
				readConfigurationFile(data);
			} catch (final Throwable throwable) {
				throwable.printStackTrace();
				Log.e(TAG, "Error open configuration file");
			}
		}

		sFlags |= FLAG_INITIALIZED;
	}

	private static boolean isReadyToServe() {
		return (sFlags & FLAG_INITIALIZED) != 0;
	}

	/**
	 * Chooses the tablet or phone value by asking AbstractApplication whether this is a tablet
	 * app.
	 */
	static int getOrientationForActivity(final Context context) {
		if (!isReadyToServe()) {
			initialize(context);
		}

		return getOrientationForActivity(context,
				AbstractApplication.isTabletApp(context));
	}

	static int getOrientationForActivity(final Context context,
			final boolean isTablet) {
		if (!isReadyToServe()) {
			initialize(context);
		}

		// A context that is not an Activity, an empty name or a name without an entry yields
		// SCREEN_ORIENTATION_UNSPECIFIED.
		if (context instanceof Activity) {
			final String name = ((Activity) context).getLocalClassName();
			if (name.length() > 0) {
				final ActivityConfiguration cfg = findConfigForActivityName(name);
				if (cfg != null) {
					return isTablet ? cfg.orientationTablet
							: cfg.orientationPhone;
				}
			}
		}
		return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}

	/**
	 * Expects an object holding a configurations array. Each element is parsed on its own, so a
	 * bad entry is logged and skipped while the rest still load. A missing array leaves the list
	 * empty.
	 */
	private static void readConfigurationFile(final JSONObject json) {
		sConfiguration.clear();
		if (json == null)
			return;
		try {
			final JSONArray activities = json.getJSONArray(PROP_CONFIGURATION);
			final int count = activities.length();
			for (int i = 0; i < count; i++) {
				try {
					final ActivityConfiguration activity = new ActivityConfiguration(
							activities.getJSONObject(i));
					sConfiguration.add(activity);
				} catch (final JSONException throwable) {
					throwable.printStackTrace();
					Log.e(TAG, "Error reading config object from config array");
				}
			}
		} catch (final JSONException throwable) {
			Log.e(TAG, "Error reading config array from configuration file");
		}
	}

	private static ActivityConfiguration findConfigForActivityName(
			final String name) {
		// The first match wins, so with duplicate activity names the earlier entry applies.
		for (ActivityConfiguration config : sConfiguration) {
			if (config.name.equals(name)) {
				return config;
			}
		}
		return null;
	}

	private static class ActivityConfiguration {
		String name;

		int orientationPhone = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		int orientationTablet = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

		/**
		 * The activity key is required and its absence throws. Missing orientation keys stay
		 * unspecified, and the values are ActivityInfo orientation constants given as ints.
		 */
		ActivityConfiguration(final JSONObject obj) throws JSONException {
			name = obj.getString(PROP_ACTIVITY);
			orientationPhone = obj.optInt(PROP_ORIENTATION_PHONE,
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			orientationTablet = obj.optInt(PROP_ORIENTATION_TABLET,
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

	}

}
