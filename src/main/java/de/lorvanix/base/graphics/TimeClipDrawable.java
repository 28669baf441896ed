/*
 * Clips a solid accent-coloured ColorDrawable horizontally from the left, using the drawable level
 * as the filled share out of 10000. The level is recomputed only when setTime runs, so callers
 * must call it again to move the bar forward.
 */
package de.lorvanix.base.graphics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;

import de.evlator.gong.model.broadcast.TimeUtil;

/**
 * Progress of a running broadcast: a bar in the theme's accent colour, filled from the left as far
 * as the current time has advanced from the start to the end. Each setTime call takes the current
 * time anew; before the start and with no times set nothing is drawn, after the end the bar is
 * full.
 */
public class TimeClipDrawable extends ClipDrawable {

    /**
     * The highest drawable level, at which ClipDrawable shows its whole content.
     */
    private static final int MAX_LEVEL = 10000;

    public TimeClipDrawable(final Context context) {
        super(new ColorDrawable(getAccentColor(context)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
    }

    private static int getAccentColor(final Context context) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
        try {
            // Grey is used when the theme defines no accent colour.
            return a.getColor(0, Color.GRAY);
        } finally {
            a.recycle();
        }
    }

    /**
     * Sets the start and end of the broadcast in milliseconds.
     */
    public void setTime(final long start, final long end) {
        int level = 0;
        if (end > start) {
            final long now = TimeUtil.getTime();
            if (now >= end) {
                level = MAX_LEVEL;
            } else if (now > start) {
                // Example: start 0, end 60000 and now 15000 give 15000 * 10000 / 60000 = 2500, a
                // quarter-filled bar; the product is computed in long before the int cast.
                level = (int) ((now - start) * MAX_LEVEL / (end - start));
            }
        }
        setLevel(level);
        invalidateSelf();
    }
}
