/*
 * Checks that the shared user count of LargeBitmapDrawable keeps a bitmap alive until its last
 * drawable is recycled.
 */
package de.evlator.graphics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LargeBitmapDrawableTest {

    @Test
    public void theBitmapIsFreedOnlyWhenNoDrawableShowsItAnyMore() {
        final Resources resources = RuntimeEnvironment.getApplication().getResources();
        final Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        final Drawable loaded = LargeBitmapDrawable.newDrawable(resources, bitmap);
        // duplicate shares the counter of the loaded drawable, so two drawables now count as
        // users.
        final Drawable shown = LargeBitmapDrawable.duplicate(resources, loaded);
        LargeBitmapDrawable.recycle(loaded);
        // The first recycle lowers the count from 2 to 1, so the bitmap stays.
        assertFalse(bitmap.isRecycled());
        LargeBitmapDrawable.recycle(shown);
        // The second recycle lowers the count to 0, which recycles the bitmap.
        assertTrue(bitmap.isRecycled());
    }
}
