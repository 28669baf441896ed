package de.evlator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 *
 * A simple view that simply can hold a drawable, that gets drawn according to the bounds of the drawable
 * set by setDrawable.
 *
 */
public class DrawableView extends ViewGroup {

    private Drawable aDrawable;

    /**
     * Constructor w/o style.
     *
     */
    public DrawableView(final Context aContext) {
        super(aContext);
        // A ViewGroup skips onDraw by default; without this the drawable would never be painted.
        setWillNotDraw(false);
    }



    /**
     * @param aSource Drawable to set in this view
     */
    public void setDrawable(final Drawable aSource) {
        if (aDrawable != aSource) {
            // Detaches the old drawable so that its invalidations no longer reach this view.
            if (aDrawable != null) aDrawable.setCallback(null);
            aDrawable = aSource;
            if (aDrawable != null) aDrawable.setCallback(this);
        }
    }



    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Needed so that invalidations from the held drawable's callback redraw this view.
        return super.verifyDrawable(who) || (who == aDrawable);
    }


    /**
     * Left empty on purpose: the drawable is drawn at its own bounds and children are never
     * positioned.
     */
    @Override
    protected void onLayout(boolean aChanged, int aL, int aT, int aR, int aB) {

    }

    @Override
    public void onDraw(final Canvas aCanvas) {
        if (aDrawable != null) aDrawable.draw(aCanvas);
    }

}
