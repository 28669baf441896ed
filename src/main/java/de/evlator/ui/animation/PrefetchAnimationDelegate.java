/*
 * Wraps a listener and reports to an IAnimationPrefetch: onAnimationScheduled when it is built,
 * and onAnimationDone after the wrapped listener's end callback has run.
 */
package de.evlator.ui.animation;

import android.view.animation.Animation;

class PrefetchAnimationDelegate extends AnimationWrapAdapter {
    private IAnimationPrefetch callback;

    PrefetchAnimationDelegate(IAnimationPrefetch aCallBack, Animation.AnimationListener listener) {
    	super(listener);
        callback = aCallBack;
        // Runs when animate builds the delegate, which is just before startAnimation.
        callback.onAnimationScheduled();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    	super.onAnimationEnd(animation);
    	callback.onAnimationDone();
    }
}
