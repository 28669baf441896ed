/*
 * Converts density-independent units and points to pixels using a context's DisplayMetrics, and
 * measures the short and long side of the physical screen in pixels. The two measure methods share
 * two static WeakHashMaps keyed by Context. Whichever method runs first fills both maps, so a
 * later call for the other side is answered from its map until the context is garbage-collected.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.WeakHashMap;

public class MetricUtil {

	// --------------------------------------------------------------------------------
	// MetricUtil
	// --------------------------------------------------------------------------------

	private MetricUtil() {

		// do nothing
	}

	// --------------------------------------------------------------------------------
	// MetricUtil Convert
	// --------------------------------------------------------------------------------

	public static int dpToPx(int dp, Context context) {

		return dpToPx(dp, context.getResources().getDisplayMetrics());
	}

	public static int dpToPx(int dp, DisplayMetrics displayMetrics) {

		// Rounds to the nearest pixel; for example, 10 dp at density 2.625 gives 26.25, which
		// rounds to 26.
		return Math.round(dp * displayMetrics.density);
	}

	public static int dpToPx(float dp, Context context) {

		return dpToPx(dp, context.getResources().getDisplayMetrics());
	}

	public static int dpToPx(float dp, DisplayMetrics displayMetrics) {

		return Math.round(dp * displayMetrics.density);
	}

	public static float ptToPx(float pt, Context context) {

		return ptToPx(pt, context.getResources().getDisplayMetrics());
	}

	public static float ptToPx(float pt, DisplayMetrics displayMetrics) {

		// A point is 1/72 inch, so 12 pt at 480 dpi gives 80 px; the result is not rounded.
		return (pt * displayMetrics.densityDpi) / 72;
	}

	// --------------------------------------------------------------------------------
	// MetricUtil Measure
	// --------------------------------------------------------------------------------

	private static WeakHashMap<Context, Integer> aSmallestScreenSize = null;
	private static WeakHashMap<Context, Integer> aLargestScreenSize = null;

	// Display.getRealSize requires Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1

	@SuppressWarnings("deprecation")
	public static int measureSmallestScreenSize(Context context) {

		// Locks on the context that is passed in; both maps are created lazily on first use.
		synchronized (context) {

			if (aSmallestScreenSize == null) aSmallestScreenSize = new WeakHashMap<Context, Integer>();
			if (aLargestScreenSize == null) aLargestScreenSize = new WeakHashMap<Context, Integer>();

			Integer aresult = aSmallestScreenSize.get(context);

			// A missing entry or -1 triggers a fresh measurement; the branch without a
			// WindowManager returns -1 without caching it.
			if ((aresult == null) || (aresult == -1)) {

				WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));

				if (windowManager != null) {

					DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
					Display display = windowManager.getDefaultDisplay();

					Point point = new Point();
					
					// getRealSize reports the full display size without subtracting system
					// decorations such as the navigation bar.
					display.getRealSize(point);
					
					// Orientation comes from the resource metrics: when they are wider than tall,
					// the real height is the short side, so 2340x1080 gives 1080 here and 2340 as
					// the largest.
					if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
						
						aSmallestScreenSize.put(context, point.y);
						aLargestScreenSize.put(context, point.x);
						
						return point.y;
					} else {
						
						aSmallestScreenSize.put(context, point.x);
						aLargestScreenSize.put(context, point.y);
						
						return point.x;
					}
				} else {

					return -1;
				}
			}

			return aresult;
		}
	}

	@SuppressWarnings("deprecation")
	public static int measureLargestScreenSize(Context context) {

		synchronized (context) {

			if (aSmallestScreenSize == null) aSmallestScreenSize = new WeakHashMap<Context, Integer>();
			if (aLargestScreenSize == null) aLargestScreenSize = new WeakHashMap<Context, Integer>();

			Integer aresult = aLargestScreenSize.get(context);

			// Same steps as measureSmallestScreenSize, but this reads the largest-size map and
			// returns the long side.
			if ((aresult == null) || (aresult == -1)) {

				WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));

				if (windowManager != null) {

					DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
					Display display = windowManager.getDefaultDisplay();

					Point point = new Point();
					
					display.getRealSize(point);
					
					if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
						
						aSmallestScreenSize.put(context, point.y);
						aLargestScreenSize.put(context, point.x);
						
						return point.x;
					} else {
						
						aSmallestScreenSize.put(context, point.x);
						aLargestScreenSize.put(context, point.y);
						
						return point.y;
					}
				} else {

					return -1;
				}
			}

			return aresult;
		}
	}
}
