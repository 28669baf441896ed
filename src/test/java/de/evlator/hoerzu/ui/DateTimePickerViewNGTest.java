/*
 * Shows a DateTimePickerViewNG alone in a plain activity and checks how its hour wheel and
 * selected time follow four inputs: setting a time, clicking an hour, dragging and flinging. Every
 * change is followed by idling the main looper so the wheel can lay out and settle. today() builds
 * expected instants on the current day with seconds and milliseconds zeroed, because the picker is
 * expected to give back whole minutes.
 */
package de.evlator.hoerzu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtevo.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import de.lorvanix.base.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateTimePickerViewNGTest {

    private DateTimePickerViewNG picker;
    private WheelView hours;

    @Before
    public void showPicker() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        picker = new DateTimePickerViewNG(activity);
        activity.setContentView(picker);
        // Idled once so the wheel has laid out its items before a test reads their children or
        // heights.
        shadowOf(Looper.getMainLooper()).idle();
        hours = picker.findViewById(R.id.hour);
    }

    private static Calendar today(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    @Test
    public void givenTimeIsShownOnTheWheelsAndReadBackToTheQuarterHour() {
        Calendar time = today(20, 40);
        // Set a day ahead, so the check covers the date part as well as the time.
        time.add(Calendar.DAY_OF_YEAR, 1);

        picker.setSelectedTimeInMillis(time.getTimeInMillis());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(20, hours.getCurrentItem());
        // 20:40 is expected back as 20:30, which means the minutes are read down to the quarter
        // hour: 40 becomes 30.
        Calendar expected = today(20, 30);
        expected.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(expected.getTimeInMillis(), picker.getSelectedTimeInMillis());
    }

    @Test
    public void clickedHourBecomesTheCurrentOne() {
        // The wheel's first child holds the hour items. Child 14 reads "14", so the items start at
        // hour 0.
        TextView item = (TextView) ((ViewGroup) hours.getChildAt(0)).getChildAt(14);
        assertEquals("14", item.getText().toString());

        item.performClick();

        assertEquals(14, hours.getCurrentItem());
        // The day stays today and the minutes read 0.
        assertEquals(today(14, 0).getTimeInMillis(), picker.getSelectedTimeInMillis());
    }

    @Test
    public void draggedWheelSettlesOnTheNearestHour() {
        picker.setSelectedTimeInMillis(today(0, 0).getTimeInMillis());
        shadowOf(Looper.getMainLooper()).idle();
        // Item height is read after layout, so the drag distances below are measured in whole
        // items of this wheel.
        int itemHeight = ((ViewGroup) hours.getChildAt(0)).getChildAt(0).getHeight();
        int slop = android.view.ViewConfiguration.get(hours.getContext()).getScaledTouchSlop();

        // past the touch slop, then up by 3.4 items; held still before letting go, so no fling
        long t = SystemClock.uptimeMillis();
        int y = itemHeight;
        touch(t, MotionEvent.ACTION_DOWN, y);
        // Moving one pixel past the touch slop turns the gesture into a drag, so the later moves
        // scroll the wheel.
        y -= slop + 1;
        touch(t + 10, MotionEvent.ACTION_MOVE, y);
        // 3.4 items up from hour 0, so settling on the nearest item must give 3, not 4.
        y -= (int) (3.4f * itemHeight);
        touch(t + 20, MotionEvent.ACTION_MOVE, y);
        // The same position 980 ms later brings the velocity at release to about zero, so no fling
        // starts.
        touch(t + 1000, MotionEvent.ACTION_MOVE, y);
        touch(t + 1010, MotionEvent.ACTION_UP, y);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, hours.getCurrentItem());
        assertEquals(today(3, 0).getTimeInMillis(), picker.getSelectedTimeInMillis());
    }

    @Test
    public void flungWheelRunsOnAndSettlesOnAnHour() {
        picker.setSelectedTimeInMillis(today(0, 0).getTimeInMillis());
        shadowOf(Looper.getMainLooper()).idle();
        int itemHeight = ((ViewGroup) hours.getChildAt(0)).getChildAt(0).getHeight();
        int slop = android.view.ViewConfiguration.get(hours.getContext()).getScaledTouchSlop();

        // up by two items within 20 ms, let go while moving
        long t = SystemClock.uptimeMillis();
        int y = itemHeight;
        touch(t, MotionEvent.ACTION_DOWN, y);
        y -= slop + 1;
        touch(t + 10, MotionEvent.ACTION_MOVE, y);
        // Two items in 10 ms is a fast move, and releasing 5 ms later leaves velocity for a fling.
        y -= 2 * itemHeight;
        touch(t + 20, MotionEvent.ACTION_MOVE, y);
        touch(t + 25, MotionEvent.ACTION_UP, y);
        shadowOf(Looper.getMainLooper()).idle();

        int hour = hours.getCurrentItem();
        // The fling must carry the wheel past the two dragged items, to an hour above 2, and stop
        // on a real hour below 24.
        assertTrue(hour > 2 && hour < 24);
        assertEquals(today(hour, 0).getTimeInMillis(), picker.getSelectedTimeInMillis());
    }

    private void touch(long time, int action, int y) {
        // Each event is placed at the wheel's horizontal middle. y is in the wheel's own
        // coordinates, since the event goes straight to its dispatchTouchEvent.
        MotionEvent event = MotionEvent.obtain(time, time, action, hours.getWidth() / 2f, y, 0);
        hours.dispatchTouchEvent(event);
        event.recycle();
    }
}
