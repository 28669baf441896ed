/*
 * Builds slide animations whose distance comes from the animated view's own width or height. With
 * MAP_TO_SCREEN, its on-screen offset is added to that size. Each result goes to the base class's
 * animate with the default duration. moveOut methods run from the current position to the offset,
 * and moveIn methods run from the offset back to zero. The "From" methods just call the "To"
 * method of the opposite direction; for example, moveOutFromNorth calls moveOutToSouth. Some
 * vertical moveIn overloads take an extra height that is added to the distance.
 */
package de.evlator.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class TranslateAnimationUtils extends AnimationUtils {
    private TranslateAnimationUtils() {
    }

    /**
     * Flag bits for the flags argument; MAP_TO_SCREEN adds the view's screen position to the
     * distance.
     */
    public static final int NONE = 0;
    public static final int MAP_TO_SCREEN = 1 << 0;
    public static final int DEFAULT = NONE;

    /**
     * Returns the x offset plus the width, falling back to the measured width while the laid-out
     * width is still 0. Example: a view at screen x=100 that is 300 wide gives 400 with
     * MAP_TO_SCREEN and 300 without. A null view gives 0, which means no movement.
     */
    private static int selectWidth(View parent, int flags) {
        if (parent != null) {
            int parentOffset;
            int parentWidth;
            if ((flags & MAP_TO_SCREEN) != 0) {
                int[] offset = new int[2];
                parent.getLocationOnScreen(offset);
                parentOffset = offset[0];
            } else
                parentOffset = 0;
            parentWidth = parent.getWidth() > 0 ? parent.getWidth() : parent.getMeasuredWidth();
            return parentOffset + parentWidth;
        } else
            return 0;
    }

    /**
     * Vertical counterpart of selectWidth, using the screen y offset and the height or measured
     * height.
     */
    private static int selectHeight(View parent, int flags) {
        if (parent != null) {
            int parentOffset;
            int parentHeight;
            if ((flags & MAP_TO_SCREEN) != 0) {
                int[] offset = new int[2];
                parent.getLocationOnScreen(offset);
                parentOffset = offset[1];
            } else
                parentOffset = 0;
            parentHeight = parent.getHeight() > 0 ? parent.getHeight() : parent.getMeasuredHeight();
            return parentOffset + parentHeight;
        } else
            return 0;
    }

    /**
     * Leaving toward the north edge's opposite: this calls moveOutToSouth.
     */
    public static TranslateAnimation moveOutFromNorth(View view, int flags, Animation.AnimationListener listener) {
        return moveOutToSouth(view, flags, listener);
    }

    public static TranslateAnimation moveOutFromEast(View view, int flags, Animation.AnimationListener listener) {
        return moveOutToWest(view, flags, listener);
    }

    public static TranslateAnimation moveOutFromSouth(View view, int flags, Animation.AnimationListener listener) {
        return moveOutToNorth(view, flags, listener);
    }

    public static TranslateAnimation moveOutFromWest(View view, int flags, Animation.AnimationListener listener) {
        return moveOutToEast(view, flags, listener);
    }

    /**
     * Ends one computed height above the starting position.
     */
    public static TranslateAnimation moveOutToNorth(View view, int flags, Animation.AnimationListener listener) {
        return animate(view, listener, new TranslateAnimation(0.0f, 0.0f, 0.0f, -selectHeight(view, flags)));
    }

    public static TranslateAnimation moveOutToEast(View view, int flags, Animation.AnimationListener listener) {
        return animate(view, listener, new TranslateAnimation(0.0f, selectWidth(view, flags), 0.0f, 0.0f));
    }

    public static TranslateAnimation moveOutToSouth(View view, int flags, Animation.AnimationListener listener) {
        return animate(view, listener, new TranslateAnimation(0.0f, 0.0f, 0.0f, selectHeight(view, flags)));
    }

    public static TranslateAnimation moveOutToWest(View view, int flags, Animation.AnimationListener listener) {
        return animate(view, listener, new TranslateAnimation(0.0f, -selectWidth(view, flags), 0.0f, 0.0f));
    }

    public static TranslateAnimation moveInFromNorth(View view, int flags, Animation.AnimationListener listener) {
        return moveInToSouth(view, flags, listener);
    }

    /**
     * The extra height lengthens the start offset above the view.
     */
    public static TranslateAnimation moveInFromNorth(View view, int height, int flags, Animation.AnimationListener listener) {
        return moveInToSouth(view, height, flags, listener);
    }

    public static TranslateAnimation moveInFromEast(View view, int flags, Animation.AnimationListener listener) {
        return moveInToWest(view, flags, listener);
    }

    /**
     * Calls the height overload with 0 extra height.
     */
    public static TranslateAnimation moveInFromSouth(View view, int flags, Animation.AnimationListener listener) {
        return moveInToNorth(view, 0, flags, listener);
    }

    public static TranslateAnimation moveInFromSouth(View view, int height, int flags, Animation.AnimationListener listener) {
        return moveInToNorth(view, height, flags, listener);
    }

    public static TranslateAnimation moveInFromWest(View view, int flags, Animation.AnimationListener listener) {
        return moveInToEast(view, flags, listener);
    }

    public static TranslateAnimation moveInToNorth(View view, int flags, Animation.AnimationListener listener) {
        return moveInToNorth(view, 0, flags, listener);
    }

    /**
     * Starts below by the computed height plus the extra height and slides up to its place.
     * Example: 200 + 50 starts 250 pixels down.
     */
    public static TranslateAnimation moveInToNorth(View view, int height, int flags, Animation.AnimationListener listener) {
        return animate(view, listener, new TranslateAnimation(0.0f, 0.0f, selectHeight(view, flags) + height, 0.0f));
    }

    public static TranslateAnimation moveInToEast(View view, int flags, Animation.AnimationListener listener) {
        // Starts one computed width to the left and slides right to its place.
        return animate(view, listener, new TranslateAnimation(-selectWidth(view, flags), 0.0f, 0.0f, 0.0f));
    }

    public static TranslateAnimation moveInToSouth(View view, int flags, Animation.AnimationListener listener) {
        return moveInToSouth(view, 0, flags, listener);
    }

    /**
     * Starts above by the computed height plus the extra height and slides down to its place.
     */
    public static TranslateAnimation moveInToSouth(View view, int height, int flags, Animation.AnimationListener listener) {
        return animate(view, listener, new TranslateAnimation(0.0f, 0.0f, -selectHeight(view, flags) - height, 0.0f));
    }

    public static TranslateAnimation moveInToWest(View view, int flags, Animation.AnimationListener listener) {
        // Starts one computed width to the right and slides left to its place.
        return animate(view, listener, new TranslateAnimation(selectWidth(view, flags), 0.0f, 0.0f, 0.0f));
    }
}
