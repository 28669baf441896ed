/*
 * Wraps a drawable so that its tint follows a ColorStateList as the view state changes. The public
 * constructors, or createFromColorStateList when the list is stateful, put the list and the
 * wrapped drawable into a shared TintColorState. Each state change picks a color and sets or
 * clears a SRC_IN color filter on the wrapped drawable. Drawing, bounds, level, alpha, padding and
 * visibility are all passed through to the wrapped drawable. The wrapped drawable's callbacks come
 * back through this object. TintColorState acts as the ConstantState, so copies wrap a new
 * instance made from the inner drawable's own constant state.
 */
package de.evlator.graphics;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TintColorStateDrawable extends Drawable implements Drawable.Callback {
    /**
     * Shared state that holds the list, the wrapped drawable and the last color applied; each
     * constructor creates it first.
     */
    private TintColorState mConstantState;

    /**
     * Starts with an empty state through the private constructor, then fills it. Registering as
     * callback sends the inner drawable's invalidations back through this wrapper. The default
     * color is applied right away, so the tint is set before any state arrives.
     */
    public TintColorStateDrawable(final ColorStateList at_iColorStateList, final Drawable at_iDrawable) {
        this((TintColorState) null, (Resources) null);
        mConstantState.mChangingConfigurations = at_iDrawable.getChangingConfigurations();
        mConstantState.mColorStateList = at_iColorStateList;
        mConstantState.mDrawable = at_iDrawable;
        mConstantState.mDrawable.setCallback(this);
        setCurrentColor(mConstantState.mColorStateList.getDefaultColor());
        setBounds(at_iDrawable.getBounds());
    }

    public TintColorStateDrawable(final Resources at_iResources, final int iColorStateListId, final Drawable at_iDrawable) {
        this((TintColorState) null, at_iResources);
        mConstantState.mChangingConfigurations = at_iDrawable.getChangingConfigurations();
        mConstantState.mColorStateList = at_iResources.getColorStateList(iColorStateListId);
        mConstantState.mDrawable = at_iDrawable;
        mConstantState.mDrawable.setCallback(this);
        setCurrentColor(mConstantState.mColorStateList.getDefaultColor());
        setBounds(at_iDrawable.getBounds());
    }

    /**
     * Returns null for a null drawable before the resource lookup is done.
     */
    public static Drawable createFromResource(final Resources r, final int iColorStateListId, final Drawable at_iDrawable) {
        if (at_iDrawable == null) {
            return null;
        }

        return createFromColorStateList(r.getColorStateList(iColorStateListId), at_iDrawable);
    }

    /**
     * A list with no states gets one fixed filter placed straight on the given drawable, which is
     * returned without a wrapper; only stateful lists create a wrapper.
     */
    public static Drawable createFromColorStateList(final ColorStateList colorStateList, final Drawable at_iDrawable) {
        if (at_iDrawable == null) {
            return null;
        }

        if (!colorStateList.isStateful()) {
            at_iDrawable.setColorFilter(new PorterDuffColorFilter(colorStateList.getDefaultColor(), PorterDuff.Mode.SRC_IN));
            return at_iDrawable;
        }

        return new TintColorStateDrawable(colorStateList, at_iDrawable);
    }

    public void draw(final Canvas canvas) {
        mConstantState.mDrawable.draw(canvas);
    }

    @Override
    protected boolean onStateChange(final int[] stateSet) {
        // The state goes to the inner drawable first; the result is true if either its state or
        // the tint changed, and the caller redraws on true.
        boolean bStateChanged = mConstantState.mDrawable.setState(stateSet);
        // get current state color
        final int iCurrentColor = mConstantState.mColorStateList.getColorForState(stateSet, mConstantState.mColorStateList.getDefaultColor());
        if (setCurrentColor(iCurrentColor)) {
            bStateChanged = true;
        }

        return bStateChanged;
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        // not needed
    }

    @Override
    public Drawable getCurrent() {
        return mConstantState.mDrawable;
    }

    public int getOpacity() {
        return mConstantState.mDrawable.getOpacity();
    }

    public void invalidateDrawable(final Drawable who) {
        invalidateSelf();
    }

    public void scheduleDrawable(final Drawable who, final Runnable what, final long when) {
        scheduleSelf(what, when);
    }

    public void unscheduleDrawable(final Drawable who, final Runnable what) {
        unscheduleSelf(what);
    }

    @Override
    public int getIntrinsicWidth() {
        return mConstantState.mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mConstantState.mDrawable.getIntrinsicHeight();
    }

    /**
     * Keeps the inner drawable the same size as the wrapper, including for the setBounds call in
     * the constructors.
     */
    @Override
    protected void onBoundsChange(final Rect bounds) {
        mConstantState.mDrawable.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    protected boolean onLevelChange(final int level) {
        return mConstantState.mDrawable.setLevel(level);
    }

    @Override
    public boolean isStateful() {
        // True when either the colors or the inner drawable depend on state, so both kinds of
        // change reach onStateChange.
        return mConstantState.mColorStateList.isStateful() || mConstantState.mDrawable.isStateful();
    }

    @Override
    public void jumpToCurrentState() {
        mConstantState.mDrawable.jumpToCurrentState();
    }

    @Override
    public ConstantState getConstantState() {
        // Only shareable when the inner drawable has its own constant state, because copies are
        // built from it.
        if (mConstantState.canConstantState()) {
            return mConstantState;
        }

        return null;
    }

    @Override
    public int getChangingConfigurations() {
        // Combines the wrapper's own flags, the flags copied when it was built and the inner
        // drawable's current flags.
        return super.getChangingConfigurations() | mConstantState.mChangingConfigurations | mConstantState.mDrawable.getChangingConfigurations();
    }

    @Override
    public boolean getPadding(final Rect padding) {
        return mConstantState.mDrawable.getPadding(padding);
    }

    @Override
    public boolean setVisible(final boolean visible, final boolean restart) {
        // The inner drawable's result is ignored; the wrapper's own visibility change decides the
        // return value.
        mConstantState.mDrawable.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }

    @Override
    public void setAlpha(final int alpha) {
        mConstantState.mDrawable.setAlpha(alpha);
    }

    @Override
    public int getAlpha() {
        return mConstantState.mDrawable.getAlpha();
    }

    /**
     * Returns true only when the color differs from the last one applied. mCurrentColor starts at
     * 0, so a default color of 0 changes no filter. The alpha byte decides: 0x80FF0000 &
     * 0xFF000000 gives 0x80000000, so it is tinted; 0x00FF0000 gives 0, so the filter is cleared.
     */
    private boolean setCurrentColor(final int iCurrentColor) {
        if (iCurrentColor != mConstantState.mCurrentColor) {
            if ((iCurrentColor == 0) || ((iCurrentColor & 0xFF000000) == 0)) {
                // no tint for a fully transparent color, just clear the color filter
                mConstantState.mDrawable.clearColorFilter();
            } else {
                // tint with the current color
                mConstantState.mDrawable.setColorFilter(new PorterDuffColorFilter(iCurrentColor, PorterDuff.Mode.SRC_IN));
            }

            mConstantState.mCurrentColor = iCurrentColor;

            return true;
        }

        return false;
    }

    private TintColorStateDrawable(final TintColorState state, final Resources res) {
        mConstantState = new TintColorState(state, this, res);
    }

    /**
     * Holds what copies of the wrapper share; the list and the last color are copied, but the
     * inner drawable is a new instance for each copy.
     */
    final static class TintColorState extends ConstantState {
        ColorStateList mColorStateList;
        Drawable       mDrawable;
        int            mCurrentColor;
        boolean        mCanConstantState;
        boolean        mCheckedConstantState;
        int            mChangingConfigurations;

        /**
         * A null state leaves every field empty for the public constructors to fill. Otherwise the
         * inner drawable is rebuilt from the source's constant state, with resources when they are
         * given, and joined to the new owner.
         */
        TintColorState(final TintColorState state, final TintColorStateDrawable iOwner, final Resources at_iResources) {
            if (state != null) {
                if (at_iResources != null) {
                    mDrawable = state.mDrawable.getConstantState().newDrawable(at_iResources);
                } else {
                    mDrawable = state.mDrawable.getConstantState().newDrawable();
                }

                mDrawable.setCallback(iOwner);
                mColorStateList = state.mColorStateList;
                mCanConstantState = true;
                mCheckedConstantState = true;
                mCurrentColor = state.mCurrentColor;
            }
        }

        @Override
        public Drawable newDrawable() {
            return new TintColorStateDrawable(this, null);
        }

        @Override
        public Drawable newDrawable(final Resources at_iResources) {
            return new TintColorStateDrawable(this, at_iResources);
        }

        @Override
        public int getChangingConfigurations() {
            return mChangingConfigurations;
        }

        /**
         * Checks the inner drawable once and stores the result; copies start with the check
         * already marked true.
         */
        boolean canConstantState() {
            if (!mCheckedConstantState) {
                mCanConstantState = mDrawable.getConstantState() != null;
                mCheckedConstantState = true;
            }

            return mCanConstantState;
        }
    }
}
