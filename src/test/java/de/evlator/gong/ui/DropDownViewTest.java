package de.evlator.gong.ui;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DropDownViewTest {

    @Test
    public void aFlingThatStopsMovingEndsSoATapIsNotTakenAsAFlingStop() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DropDownView<ArrayAdapter<String>> view = new DropDownView<>(activity);
        view.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Collections.nCopies(50, "Item")));
        activity.setContentView(view, new android.view.ViewGroup.LayoutParams(100, 100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        final long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 90, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 60, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 30, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        view.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 0, 0));
        // frames are drawn 16 ms apart for as long as the view asks for them; the first comes at
        // the time the fling started, as the input of a frame is handled at that frame's time
        for (int i = 0; i < 1000 && shadowOf(view).wasInvalidated(); i++) {
            shadowOf(view).clearWasInvalidated();
            view.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertFalse(view.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0)));
    }
}
