/*
 * Renders a snapshot of a view onto an enlarged bitmap over a shadowed rectangle, for use as the
 * drawable that DragAdapter moves under the finger. With stateDrop set, the snapshot is layered
 * under a state list whose entries are switched by DragAdapter's ENABLED_STATE_SET and
 * DISABLED_STATE_SET, so a rejected drop shows a translucent red tint.
 */
package de.evlator.ui.dnd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.evlator.gong.base.R;

/**
 * Builder for drag and drop drawables
 */
public class DragDrawableBuilder {

    /**
     * Can only be constructed within the package
     */
    DragDrawableBuilder() {
    }

    /**
     * Build default drawable
     * @param view Target view
     */
    public static Drawable build(View view) {
        // Same as the two-argument build with the drop-state overlay turned on.
        return build(view, true);
    }

    /**
     * Build default drawable
     * @param view Target view
     * @param stateDrop Has drop state?
     */
    public static Drawable build(View view, boolean stateDrop) {
        // The margin is a fifth of the shorter side, rounded; a 100x50 view gives offset 10 and a
        // 115x65 bitmap. A zero-sized view gives a zero-sized bitmap, which Bitmap.createBitmap
        // rejects.
        int offset = Math.round(Math.min(view.getWidth(), view.getHeight()) / 5f);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth() + offset + offset / 2, view.getHeight() + offset + offset / 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        // The shadow blur radius equals the margin, so the glow stays inside the extra bitmap
        // space.
        paint.setShadowLayer(offset, 0, 0, 0x7f000000);
        paint.setColor(0xff000000);

        // With the 115x65 example the shadowed rectangle spans (10,10) to (105,55).
        canvas.drawRect(offset, offset, bitmap.getWidth() - offset, bitmap.getHeight() - offset, paint);
        // Shifts the view's drawing by half the margin, so the 100x50 view covers (5,5) to
        // (105,55).
        canvas.translate(offset / 2, offset / 2);

        view.draw(canvas);

        if (stateDrop) {
            StateListDrawable stateListDrawable = new StateListDrawable();

            // StateListDrawable uses the first entry that matches, and an empty state set matches
            // every state, so the enabled entry must be added before the disabled one.
            stateListDrawable.addState(DragAdapter.ENABLED_STATE_SET, ContextCompat.getDrawable(view.getContext(), R.drawable.empty));
            // Insets of offset/2 on the left and top and offset on the right and bottom make the
            // red tint cover exactly the view's area in the bitmap.
            stateListDrawable.addState(DragAdapter.DISABLED_STATE_SET, new InsetDrawable(new ColorDrawable(0x2fff0000), offset / 2, offset / 2, offset, offset));

            return new LayerDrawable(new Drawable[] {
                new BitmapDrawable(view.getResources(), bitmap),
                stateListDrawable
            });
        } else {
            return new BitmapDrawable(view.getResources(), bitmap);
        }
    }

    /**
     * Build default drawable
     * @param view Target view
     * @param stateDrop Has drop state?
     * @param textColor Background color, -2 for black
     */
    public static Drawable build(View view, boolean stateDrop, int textColor) {
        // Uses the same half-transparent black shadow as the two-argument build.
        return build(view, stateDrop, textColor, 0x7f000000);
    }

    /**
     * Build default drawable
     * @param view Target view
     * @param stateDrop Has drop state?
     * @param textColor Background color, -2 for black
     * @param shadowColor Shadow color
     */
    public static Drawable build(View view, boolean stateDrop, int textColor, int shadowColor) {
        int offset = Math.round(Math.min(view.getWidth(), view.getHeight()) / 5f);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth() + offset + offset / 2, view.getHeight() + offset + offset / 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setShadowLayer(offset, 0, 0, shadowColor);
        // -2 selects opaque black; any other value is used as the fill color as given.
        paint.setColor(textColor == -2 ? 0xff000000 : textColor);

        // Unlike the two-argument build, the rectangle starts at half the margin, so with 115x65
        // it covers (5,5) to (105,55), the same area as the view.
        canvas.drawRect(offset / 2, offset / 2, bitmap.getWidth() - offset, bitmap.getHeight() - offset, paint);
        canvas.translate(offset / 2, offset / 2);

        view.draw(canvas);

        if (stateDrop) {
            StateListDrawable stateListDrawable = new StateListDrawable();

            stateListDrawable.addState(DragAdapter.ENABLED_STATE_SET, ContextCompat.getDrawable(view.getContext(), R.drawable.empty));
            stateListDrawable.addState(DragAdapter.DISABLED_STATE_SET, new InsetDrawable(new ColorDrawable(0x2fff0000), offset / 2, offset / 2, offset, offset));

            return new LayerDrawable(new Drawable[] {
                    new BitmapDrawable(view.getResources(), bitmap),
                    stateListDrawable
            });
        } else {
            return new BitmapDrawable(view.getResources(), bitmap);
        }
    }
}
