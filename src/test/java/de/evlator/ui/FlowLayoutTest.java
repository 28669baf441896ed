/*
 * Checks that FlowLayout, measured with both specs 0 (UNSPECIFIED, no size), takes its children's
 * natural size: a wrap-content text beside a 30 by 25 view gives their summed width and the taller
 * child's height.
 */
package de.evlator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlowLayoutTest {

    @Test
    public void unspecifiedSpecsGiveTheNaturalSize() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FlowLayout layout = new FlowLayout(activity);
        final TextView text = new TextView(activity);
        text.setText("Flow");
        // Height 20 is below the other child's 25, so the layout height must follow the taller
        // child.
        layout.addView(text, new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, 20));
        layout.addView(new View(activity), new FlowLayout.LayoutParams(30, 25));
        layout.measure(0, 0);
        // The text's width comes from measuring "Flow", so it must be above zero to make the sum
        // meaningful.
        assertTrue(text.getMeasuredWidth() > 0);
        assertEquals(text.getMeasuredWidth() + 30, layout.getMeasuredWidth());
        assertEquals(25, layout.getMeasuredHeight());
    }
}
