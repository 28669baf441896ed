/*
 * Wraps bitmaps in drawables that can be handed out again for the same image and freed by hand.
 * duplicate gives the bitmap of a BitmapDrawable a fresh LargeBitmapDrawable, so each copy keeps
 * its own drawing state while the pixels are shared, and copies any other drawable through its
 * constant state. recycle frees the bitmap under a drawable, which ends drawing for every drawable
 * that shares it.
 */
package de.evlator.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * BitmapDrawable for downloaded images. Several drawables may show one bitmap, each with its own
 * bounds and alpha; the bitmap is released by recycle once none of them is used any more.
 */
public class LargeBitmapDrawable extends BitmapDrawable {

    public LargeBitmapDrawable(final Resources pResources, final Bitmap pBitmap) {
        super(pResources, pBitmap);
    }

    public static Drawable newDrawable(final Resources pResources, final Bitmap pBitmap) {
        return new LargeBitmapDrawable(pResources, pBitmap);
    }

    /**
     * Returns a new drawable showing the same image as the given one.
     */
    public static Drawable duplicate(final Resources pResources, final Drawable pDrawable) {
        if (pDrawable instanceof BitmapDrawable) {
            return new LargeBitmapDrawable(pResources, ((BitmapDrawable) pDrawable).getBitmap());
        }
        final ConstantState vState = pDrawable.getConstantState();
        // Without a constant state the drawable can't be copied, so the same instance is returned
        // and shared. mutate keeps state changes of the copy from reaching other drawables built
        // from that state.
        return vState != null ? vState.newDrawable(pResources).mutate() : pDrawable;
    }

    /**
     * Frees the bitmap of the drawable; it must not be drawn afterwards.
     */
    public static void recycle(final Drawable pDrawable) {
        if (pDrawable instanceof BitmapDrawable) {
            final Bitmap vBitmap = ((BitmapDrawable) pDrawable).getBitmap();
            // A null bitmap or one already recycled is skipped, so calling recycle on several
            // drawables that share one bitmap frees it only once.
            if (vBitmap != null && !vBitmap.isRecycled()) {
                vBitmap.recycle();
            }
        }
    }
}
