/*
 * Robolectric tests for MiniTextView: drawn descenders stay within the measured height, exact
 * measure specs are kept, and new text of the same length still redraws the view. The first test
 * uses native graphics so that real font metrics apply. It hands draw a Canvas that records where
 * the text would end instead of drawing it.
 */
package de.evlator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View.MeasureSpec;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MiniTextViewTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void descendersStayInsideTheView() {
        final MiniTextView view = new MiniTextView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setText("gy");
        // measure(0, 0) passes UNSPECIFIED specs, so the view sizes itself from the text alone.
        view.measure(0, 0);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        final float[] bottom = new float[1];
        view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Baseline plus the paint's descent is the lowest point a glyph such as g or y can
                // reach.
                bottom[0] = y + paint.getFontMetrics().descent;
            }
        });
        // A positive value shows drawText was reached; a value no larger than the measured height
        // shows the descent fits.
        assertTrue(bottom[0] > 0);
        assertTrue(bottom[0] <= view.getMeasuredHeight());
    }

    @Test
    public void measureKeepsToAnExactSpec() {
        final MiniTextView view = new MiniTextView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setText("Text");
        view.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(80, view.getMeasuredHeight());
    }

    @Test
    public void newTextOfTheSameSizeIsRedrawn() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MiniTextView view = new MiniTextView(activity);
        view.setText("12");
        // A fixed 200 by 50 size means the text change cannot alter the view's size, so any redraw
        // must come from the text itself.
        activity.setContentView(view, new android.view.ViewGroup.LayoutParams(200, 50));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Idling lets the first layout and draw finish, and clearing the flag leaves only a redraw
        // caused by the new text to be seen.
        shadowOf(view).clearWasInvalidated();
        view.setText("21");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(view).wasInvalidated());
    }
}
