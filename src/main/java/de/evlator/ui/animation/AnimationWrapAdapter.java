package de.evlator.ui.animation;

import android.view.animation.Animation;

/**
 * Listener that forwards each callback to an optional wrapped listener; with null, every callback
 * does nothing. Subclasses override a callback and call super to keep the forwarding.
 */
public abstract class AnimationWrapAdapter implements Animation.AnimationListener {
    private Animation.AnimationListener listener;

    public AnimationWrapAdapter(Animation.AnimationListener anotherListener) {
        listener = anotherListener;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (listener != null) listener.onAnimationEnd(animation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        if (listener != null) listener.onAnimationRepeat(animation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (listener != null) listener.onAnimationStart(animation);
    }
}
