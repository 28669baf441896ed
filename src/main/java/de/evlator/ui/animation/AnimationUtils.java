/*
 * Shared base for the animation helpers. animate sets the duration, defaulting to 250 ms, and uses
 * ViewUtil.findViewByClass to look up an IAnimationPrefetch starting from the view. It then wraps
 * the listener so that the animation is detached from the view at the end, and starts it.
 */
package de.evlator.ui.animation;

import android.view.View;
import android.view.animation.Animation;

import de.evlator.ui.util.ViewUtil;

class AnimationUtils {
    static <T extends Animation> T animate(View view, Animation.AnimationListener listener, T ani) {
        return animate(view, listener, ani, 250L);
    }

    static <T extends Animation> T animate(View view, Animation.AnimationListener listener, T ani, long duration) {
        ani.setDuration(duration);
        IAnimationPrefetch prefetch = ViewUtil.findViewByClass(view, IAnimationPrefetch.class);
        // When a prefetch target is found, it is told about scheduling right away and about
        // completion once the animation ends.
        if (prefetch != null) listener = new PrefetchAnimationDelegate(prefetch, listener);
        ani.setAnimationListener(new UnsetAnimationAdapter(view, listener));
        view.startAnimation(ani);
        return ani;
    }

    private static class UnsetAnimationAdapter extends AnimationWrapAdapter {
        final View mView;

        public UnsetAnimationAdapter(View view, Animation.AnimationListener listener) {
            super(listener);
            mView = view;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Clears the view's animation only while it is still this one, so an animation started
            // since then is kept.
            if (mView.getAnimation() == animation) mView.setAnimation(null);
            super.onAnimationEnd(animation);
        }
    }
}
