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

    // drawables of the bitmap not yet passed to recycle, shared by all of them
    private final int[] aUsers;
    private boolean aRecycled;

    public LargeBitmapDrawable(final Resources pResources, final Bitmap pBitmap) {
        this(pResources, pBitmap, new int[1]);
    }

    private LargeBitmapDrawable(final Resources pResources, final Bitmap pBitmap, final int[] pUsers) {
        super(pResources, pBitmap);
        aUsers = pUsers;
        synchronized (aUsers) {
            aUsers[0]++;
        }
    }

    public static Drawable newDrawable(final Resources pResources, final Bitmap pBitmap) {
        return new LargeBitmapDrawable(pResources, pBitmap);
    }

    /**
     * Returns a new drawable showing the same image as the given one.
     */
    public static Drawable duplicate(final Resources pResources, final Drawable pDrawable) {
        if (pDrawable instanceof LargeBitmapDrawable) {
            return new LargeBitmapDrawable(pResources, ((BitmapDrawable) pDrawable).getBitmap(), ((LargeBitmapDrawable) pDrawable).aUsers);
        }
        if (pDrawable instanceof BitmapDrawable) {
            return new LargeBitmapDrawable(pResources, ((BitmapDrawable) pDrawable).getBitmap());
        }
        final ConstantState vState = pDrawable.getConstantState();
        return vState != null ? vState.newDrawable(pResources).mutate() : pDrawable;
    }

    /**
     * Marks the drawable as no longer used, and frees the bitmap once no drawable of it is used;
     * the drawable must not be drawn afterwards.
     */
    public static void recycle(final Drawable pDrawable) {
        if (pDrawable instanceof LargeBitmapDrawable) {
            final LargeBitmapDrawable vDrawable = (LargeBitmapDrawable) pDrawable;
            synchronized (vDrawable.aUsers) {
                if (vDrawable.aRecycled) {
                    return;
                }
                vDrawable.aRecycled = true;
                if (--vDrawable.aUsers[0] > 0) {
                    return;
                }
            }
        }
        if (pDrawable instanceof BitmapDrawable) {
            final Bitmap vBitmap = ((BitmapDrawable) pDrawable).getBitmap();
            if (vBitmap != null && !vBitmap.isRecycled()) {
                vBitmap.recycle();
            }
        }
    }
}
