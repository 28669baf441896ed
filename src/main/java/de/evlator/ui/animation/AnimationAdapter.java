/*
 * Base for Animation.AnimationListener implementations that care about only some events; every
 * callback here does nothing, so events that are not overridden are ignored.
 */
package de.evlator.ui.animation;

import android.view.animation.Animation;

/**
 * Listener with empty callbacks; subclasses override only those they need.
 */
public class AnimationAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
