/*
 * Robolectric tests for DropDownLayout: measuring with an open width, a scroll range that leaves
 * out children set to GONE, and a finished fling no longer taking the next tap. Each test builds a
 * real activity for context. The fling check is a public static helper over any ViewGroup, and it
 * drives the main looper and the view's frames by hand.
 */
package de.evlator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DropDownLayoutTest {

    @Test
    public void measuresWithAnUnspecifiedWidth() {
        final DropDownLayout layout = new DropDownLayout(Robolectric.buildActivity(Activity.class).setup().get());
        // The height is exactly 100 while the width has no bound, and the measured height must
        // still come out as 100.
        layout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(100, layout.getMeasuredHeight());
    }

    @Test
    public void scrollRangeEndsAtTheLastVisibleChild() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DropDownLayout layout = new DropDownLayout(activity);
        layout.addView(new View(activity), new android.view.ViewGroup.LayoutParams(100, 300));
        final View hidden = new View(activity);
        hidden.setVisibility(View.GONE);
        // This GONE child of height 50 comes after the 300-pixel one, so a range of 300 rather
        // than 350 shows it is left out.
        layout.addView(hidden, new android.view.ViewGroup.LayoutParams(100, 50));
        layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        assertEquals(300, layout.computeVerticalScrollRange());
    }

    @Test
    public void aFlingThatStopsMovingEndsSoATapIsNotTakenAsAFlingStop() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DropDownLayout layout = new DropDownLayout(activity);
        layout.addView(new View(activity), new android.view.ViewGroup.LayoutParams(100, 2000));
        // The layout is attached at 100 by 100, so its 2000-pixel child leaves 1900 pixels to
        // scroll.
        activity.setContentView(layout, new android.view.ViewGroup.LayoutParams(100, 100));
        assertFalse(tapInterceptedAfterAFling(layout));
    }

    /** Flings the shown view upwards, draws its frames until it asks for no more, and tells whether a tap then is intercepted. */
    public static boolean tapInterceptedAfterAFling(final ViewGroup view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        final long t = SystemClock.uptimeMillis();
        // The pointer goes from y 90 to 0 in 30 ms, 3 pixels per millisecond upward, so the
        // release ends an upward drag at speed.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 90, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 60, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 30, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        view.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 0, 0));
        // frames are drawn 16 ms apart for as long as the view asks for them; the first comes at
        // the time the fling started, as the input of a frame is handled at that frame's time
        for (int i = 0; i < 1000 && shadowOf(view).wasInvalidated(); i++) {
            // The flag is cleared before each computeScroll, so the loop goes on only while a
            // frame asks for another redraw. The bound of 1000 frames, about 16 seconds, keeps a
            // fling that never settles from hanging the test.
            shadowOf(view).clearWasInvalidated();
            view.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // A fresh ACTION_DOWN in the middle of the view; the test above expects it not to be
        // intercepted once the fling has ended.
        return view.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
    }
}
