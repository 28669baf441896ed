/*
 * Returns the package's OverScroller when over-scrolling is requested, otherwise the plain
 * Scroller, both as IScroller.
 */
package de.evlator.ui;

import android.content.Context;

public final class ScrollerCompat {

    public static IScroller createScroller(Context pContext, boolean pOverScroll) {
        if (pOverScroll) {
            return new OverScroller(pContext);
        }
        return new Scroller(pContext);
    }
}
