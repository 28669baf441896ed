/*
 * Checks that the progress strip of an inflated broadcast list item shows how much of a broadcast
 * has passed, through the level of its TimeClipDrawable background.
 */
package de.lorvanix.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.evlator.gong.model.broadcast.BroadcastNG;
import de.lorvanix.base.R;
import de.lorvanix.base.graphics.TimeClipDrawable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BroadcastItemViewTest {

    @Test
    public void progressShowsTheElapsedShareOfTheBroadcast() {
        BroadcastItemView view = (BroadcastItemView) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.bc_list_item, null);
        Drawable progress = view.findViewById(R.id.progress).getBackground();
        assertTrue(progress instanceof TimeClipDrawable);
        // Epoch seconds, the unit in which the test sets the broadcast's time and timeEnd.
        int now = (int) (System.currentTimeMillis() / 1000);

        // a quarter of an hour into an hour
        view.setBroadcast(broadcast(now - 900, now + 2700), 0);
        // 900 of 3600 seconds is a quarter of the drawable's 0 to 10000 level range, so 2500. The
        // tolerance of 10 allows a few seconds between reading now and setBroadcast, at about 2.8
        // levels per second.
        assertEquals(2500, progress.getLevel(), 10);

        // not started yet
        view.setBroadcast(broadcast(now + 600, now + 4200), 0);
        // A start in the future gives level 0 rather than a negative share.
        assertEquals(0, progress.getLevel());
    }

    private static BroadcastNG broadcast(int time, int timeEnd) {
        BroadcastNG broadcast = BroadcastNG.createEmptyBroadcast(1, 0, "Tatort");
        broadcast.time = time;
        broadcast.timeEnd = timeEnd;
        return broadcast;
    }
}
