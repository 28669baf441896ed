/*
 * Fades views in and out with alpha animations. The plain fadeIn and fadeOut calls go through the
 * base class's animate, which uses its 250 ms default when no duration is given. The adaptive pair
 * instead reads the view's current animation. If a fade the other way is still running, they
 * sample its current alpha, cancel it, and continue from that alpha. The new fade's duration is
 * the share of a full 400 ms fade still left to go. Both adaptive methods reuse one static
 * Transformation for that sampling, and fadeOutAdaptive sets the view to GONE once the fade
 * finishes.
 */
package de.evlator.ui.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AlphaAnimationUtils extends AnimationUtils {
    private AlphaAnimationUtils() {
    }

    public static AlphaAnimation fadeIn(View view, Animation.AnimationListener listener, long duration) {
        return animate(view, listener, new AlphaAnimation(0.0f, 1.0f), duration);
    }

    public static AlphaAnimation fadeIn(View view, Animation.AnimationListener listener) {
        return animate(view, listener, new AlphaAnimation(0.0f, 1.0f));
    }

    public static AlphaAnimation fadeOut(View view, Animation.AnimationListener listener, long duration) {
        return animate(view, listener, new AlphaAnimation(1.0f, 0.0f), duration);
    }

    public static AlphaAnimation fadeOut(View view, Animation.AnimationListener listener) {
        return animate(view, listener, new AlphaAnimation(1.0f, 0.0f));
    }

    /**
     * Scratch object that both adaptive methods use to sample a running animation's alpha; it is
     * cleared before each use.
     */
    private static Transformation transformation = new Transformation();

    /**
     * Type marker that lets fadeInAdaptive spot its own running fade, and FadeOutAnimation does
     * the same for fadeOutAdaptive.
     */
    private static class FadeInAnimation extends AlphaAnimation {
        public FadeInAnimation(float fromAlpha) {
            super(fromAlpha, 1f);
        }
    }

    private static class FadeOutAnimation extends AlphaAnimation {
        public FadeOutAnimation(float fromAlpha) {
            super(fromAlpha, 0f);
        }
    }

    public static void fadeInAdaptive(final View view) {
        Animation ani = view.getAnimation();
        // With no running animation, a visible view counts as fully opaque, so time becomes 0
        // below and no animation is started.
        float startAlpha = view.getVisibility() == View.VISIBLE ? 1 : 0;
        if (ani != null) {
            if (!ani.hasEnded()) {
                // A running adaptive fade-in is left as it is, so repeated calls do not restart
                // it.
                if (ani instanceof FadeInAnimation) return;
                // The old listener is detached before cancel, so cancelling cannot run it; for
                // example, fadeOutAdaptive's listener would otherwise set the view to GONE.
                ani.setAnimationListener(null);
                transformation.clear();
                ani.getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis(), transformation);
                startAlpha = transformation.getAlpha();
                ani.cancel();
            }
            view.clearAnimation();
        }
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        // Example: a fade-out interrupted at alpha 0.25 gives 400 - 100 = 300 ms, and a fully
        // opaque start gives 0, so no animation runs.
        long time = (long) (400 - startAlpha * 400);
        if (time > 0) {
            Animation a = new FadeInAnimation(startAlpha);
            a.setDuration((long) time);
            // The fill flags hold the start alpha before the first frame and the end alpha after
            // the last.
            a.setFillEnabled(true);
            a.setFillBefore(true);
            a.setFillAfter(true);
            view.setAnimation(a);
            // setAnimation only attaches the animation, so it is started here and the view is
            // invalidated so that drawing picks it up.
            a.startNow();
            view.postInvalidate();
        } else {
            view.postInvalidate();
        }
    }

    public static void fadeOutAdaptive(final View view) {
        // A view that is already GONE needs no fade.
        if (view.getVisibility() != View.GONE) {
            Animation ani = view.getAnimation();
            float startAlpha = 1;
            if (ani != null) {
                if (!ani.hasEnded()) {
                    if (ani instanceof FadeOutAnimation) return;
                    ani.setAnimationListener(null);
                    transformation.clear();
                    ani.getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis(), transformation);
                    startAlpha = transformation.getAlpha();
                    ani.cancel();
                }
                view.clearAnimation();
            }
            // Example: an interrupted fade-in at alpha 0.6 gives 240 ms to reach 0.
            long time = (long) (400 * startAlpha);
            if (time > 0) {
                Animation a = new FadeOutAnimation(startAlpha);
                a.setDuration((long) time);
                a.setFillEnabled(true);
                a.setFillBefore(true);
                a.setFillAfter(true);
                // Hides the view once the fade ends; fadeInAdaptive removes this listener if it
                // interrupts the fade.
                a.setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                    }
                });
                view.setAnimation(a);
                a.startNow();
                view.postInvalidate();
            } else
                view.setVisibility(View.GONE);
        }
    }
}
