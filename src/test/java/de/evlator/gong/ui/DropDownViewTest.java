/*
 * Puts a DropDownView with fifty rows into a 100 by 100 px space, so the list can be flung. It
 * then checks through DropDownLayoutTest that a tap after a fling is not intercepted.
 */
package de.evlator.gong.ui;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.widget.ArrayAdapter;

import de.evlator.ui.DropDownLayoutTest;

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
        // The fixed 100 px size is smaller than fifty list rows, which gives the fling room to
        // move.
        activity.setContentView(view, new android.view.ViewGroup.LayoutParams(100, 100));
        assertFalse(DropDownLayoutTest.tapInterceptedAfterAFling(view));
    }
}
