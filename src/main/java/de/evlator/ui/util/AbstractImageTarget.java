/*
 * Drives Picasso loads for one target through up to two sources, an image URL first and then the
 * image file of a channel found by ID, and hands the first bitmap that arrives to onImageBitmap or
 * onChannelBitmap. All progress lives in flags: which steps were tried, whether a fast or full
 * request is in flight, whether a bitmap was delivered, and whether the target was revoked.
 * trigger starts the next untried step, and onBitmapFailed records that step and calls trigger
 * again, so sources are walked in order until one loads or none is left. revoke ends this for
 * good.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.CallSuper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.session.AbstractSession;

public abstract class AbstractImageTarget implements Target {

    private final Context context;

    public final String imageUrl;

    private final Transformation imageTransformation;

    public final int channelId;

    private final int channelImageType;

    private final Transformation channelTransformation;

    /**
     * Bits 1 to 8 record tried steps, 16 selects fast-only mode, and 32 to 256 hold the scheduled,
     * loaded and revoked states; nothing here clears REVOKED.
     */
    private int flags;

    private static final int PFLAG_TRIED_IMAGE_FAST = 1; // 2^0

    private static final int PFLAG_TRIED_IMAGE = 2; // 2^1

    private static final int PFLAG_TRIED_CHANNEL_FAST = 4; // 2^2

    private static final int PFLAG_TRIED_CHANNEL = 8; // 2^3

    private static final int PFLAG_FAST_ONLY = 16; // 2^4

    /**
     * Tried bits of the step last started, merged into flags when that step ends; it is 0 only
     * before the first request.
     */
    private int scheduledFlag;

    private static final int PFLAG_SCHEDULED_FAST = 32; // 2^5

    private static final int PFLAG_SCHEDULED = 64; // 2^6

    private static final int PFLAG_LOADED = 128; // 2^7

    private static final int PFLAG_REVOKED = 256; // 2^8

    protected AbstractImageTarget(Context context, String imageUrl, Transformation imageTransformation, int channelId, int channelImageType, Transformation channelTransformation) {
        this.context = context;
        this.imageUrl = imageUrl;
        this.imageTransformation = imageTransformation;
        this.channelId = channelId;
        this.channelImageType = channelImageType;
        this.channelTransformation = channelTransformation;
    }

    @CallSuper
    @Override
    public void onPrepareLoad(Drawable placeholderDrawable) {

        // The throw unwinds out of requestCreator.into in trigger, whose catch records the step as
        // tried, so a fast step only succeeds if the bitmap arrives before a placeholder is asked
        // for.
        if (( flags & PFLAG_SCHEDULED_FAST ) != 0) {
            // we have a fast load that needs to abort
            throw new FastLoadAbort();
        }
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

        if (( flags & PFLAG_REVOKED ) == 0) {

            final int scheduledFlag = this.scheduledFlag;

            if (scheduledFlag != 0) {

                // LOADED makes trigger do nothing from now on. Every channel step carries
                // TRIED_CHANNEL_FAST, so that bit alone picks the callback, and a memory hit
                // counts as instantly loaded.
                flags = flags & ~(PFLAG_SCHEDULED_FAST | PFLAG_SCHEDULED) | scheduledFlag | PFLAG_LOADED;

                if (( scheduledFlag & PFLAG_TRIED_CHANNEL_FAST ) != 0) {

                    onChannelBitmap(bitmap, from == Picasso.LoadedFrom.MEMORY);

                } else {

                    onImageBitmap(bitmap, from == Picasso.LoadedFrom.MEMORY);
                }
            }
        }
    }

    @Override
    @CallSuper
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        if (( flags & PFLAG_REVOKED ) == 0) {

            final int scheduledFlag = this.scheduledFlag;

            if (scheduledFlag == 0) {
                return;
            }

            // Recording the failed step lets trigger move on from the image URL to the channel
            // image, or stop when both are used.
            flags = flags & ~(PFLAG_SCHEDULED_FAST | PFLAG_SCHEDULED) | scheduledFlag;

            trigger();
        }
    }

    protected void onImageBitmap(Bitmap bitmap, boolean instantlyLoaded) {
        // subclasses with non-null imageUrl should implement this
    }

    protected void onChannelBitmap(Bitmap bitmap, boolean instantlyLoaded) {
        // subclasses with channelId != 0 should implement this
    }

    protected void onRevokeBitmap() {
        // subclasses with non-null imageUrl or channelId != 0 should implement this
    }

    /**
     * Test whether a target matches the necessary parameters. This works correctly only for targets
     * with fixed image URL and channel ID, so in particular this method may not be accessible from
     * the interface of subclasses which are able to change these parameters.
     *
     * @param imageUrl The URL of the image
     * @param channelId The ID of the channel
     *
     * @return {@code true} if this target has exact the given values, {@code false} otherwise
     */
    public boolean equals(String imageUrl, int channelId) {

        return this.channelId == channelId && TextUtils.equals(this.imageUrl, imageUrl);
    }

    public final void setFastOnly(boolean fastOnly) {
    }

    public final void trigger() {

        if (( flags & (PFLAG_SCHEDULED_FAST | PFLAG_SCHEDULED | PFLAG_LOADED | PFLAG_REVOKED) ) != 0) {
            // if already is scheduled, triggered, revoked or loaded, do nothing
            return;
        }

        final boolean fastOnly = ( flags & PFLAG_FAST_ONLY ) != 0;

        int scheduledFlag;

        if (fastOnly) {

            // A fast image step records only TRIED_IMAGE_FAST, so the fast channel step needs
            // either no URL or a recorded full image attempt.
            if ( imageUrl != null && ( flags & PFLAG_TRIED_IMAGE_FAST ) == 0) {
                // first try fast image if not done already
                scheduledFlag = PFLAG_TRIED_IMAGE_FAST;
            } else if (channelId != 0 && ( imageUrl == null || ( flags & PFLAG_TRIED_IMAGE ) != 0) && ( flags & PFLAG_TRIED_CHANNEL_FAST ) == 0) {
                // now try fast channel if we've tried image or there is no image, and is not done already
                scheduledFlag = PFLAG_TRIED_CHANNEL_FAST;
            } else {
                // all done...
                return;
            }

        } else {

            // A full step also sets its fast bit. Example with a URL and channel 5: the image step
            // records 1|2, after a failure the channel step records 4|8, and once flags holds 15
            // trigger returns.
            if ( imageUrl != null && ( flags & PFLAG_TRIED_IMAGE ) == 0) {
                // first try image if not done already
                scheduledFlag = PFLAG_TRIED_IMAGE_FAST | PFLAG_TRIED_IMAGE;
            } else if (channelId != 0 && ( flags & PFLAG_TRIED_CHANNEL ) == 0) {
                // now try channel if not done already
                scheduledFlag = PFLAG_TRIED_CHANNEL_FAST | PFLAG_TRIED_CHANNEL;
            } else {
                // all done...
                return;
            }
        }

        final String filepath;
        final Transformation transformation;

        //noinspection ConstantConditions
        if (( scheduledFlag & PFLAG_TRIED_CHANNEL_FAST ) != 0) {

            final Channel channel = AbstractSession.getChannelById(channelId);

            filepath = channel != null ? channel.getImageFileName(channelImageType) : null;
            transformation = channelTransformation;

        } else {

            filepath = imageUrl;
            transformation = imageTransformation;
        }

        // Nothing is recorded here, so the next trigger picks this same step again.
        if (filepath == null) {
            // no image source available for the scheduled step
            return;
        }

        final RequestCreator requestCreator = Picasso.get().load(filepath);
        if (transformation != null) {
            requestCreator.transform(transformation);
        }

        // A step with neither full bit is fast. These bits and scheduledFlag are set before into,
        // since Picasso can call onPrepareLoad or onBitmapLoaded from inside into.
        if (( scheduledFlag & (PFLAG_TRIED_IMAGE | PFLAG_TRIED_CHANNEL) ) == 0) {
            flags |= PFLAG_SCHEDULED_FAST;
        } else {
            flags |= PFLAG_SCHEDULED;
        }

        this.scheduledFlag = scheduledFlag;

        try {

            requestCreator.into(this);
        } catch (FastLoadAbort fastLoadAbort) {

            // The aborted fast step counts as tried, and the next step waits for another trigger
            // call.
            flags &= ~PFLAG_SCHEDULED_FAST;
            flags |= scheduledFlag;
        }
    }

    public final void revoke() {

        if (( flags & PFLAG_REVOKED ) == 0) {

            // REVOKED is set first so that later callbacks are ignored; cleanup only runs if a
            // request was in flight or a bitmap was delivered.
            if ((( flags |= PFLAG_REVOKED ) & (PFLAG_SCHEDULED_FAST | PFLAG_SCHEDULED | PFLAG_LOADED) ) != 0) {

                if (( flags & PFLAG_LOADED ) != 0) {

                    onRevokeBitmap();
                }

                Picasso.get().cancelRequest(this);

                flags &= ~(PFLAG_SCHEDULED_FAST | PFLAG_SCHEDULED | PFLAG_LOADED);
            }
        }
    }

    /**
     * Unchecked so it passes through Picasso's into without a declaration; it only signals the
     * abort to trigger.
     */
    private static class FastLoadAbort extends RuntimeException {

        /* intentionally left blank */
    }

    /**
     * Trims the bitmap with GraphicUtils.cropBitmapByAlpha and recycles the source when a
     * different non-null bitmap comes back, as Picasso expects of transformations that return a
     * new bitmap.
     */
    public static class ChannelCropTransformation implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {

            final Bitmap bitmap = GraphicUtils.cropBitmapByAlpha(source);

            if (bitmap != null && bitmap != source) {
                source.recycle();
                return bitmap;
            }

            return source;
        }

        @Override
        public String key() {
            return "crop";
        }
    }

    /**
     * Reshapes bitmaps that exceed the target box in either dimension. Landscape or square ones
     * are center-cropped to the box's aspect ratio and scaled to fill it, portrait ones are scaled
     * uniformly to fit, and others pass unchanged.
     */
    public static class ImageTransformation implements Transformation {

        /**
         * Shared static matrix, so its use in transform is synchronized; it is reset after
         * each use.
         */
        private static final Matrix sMatrix = new Matrix();

        private final String key;

        private final int targetWidth;
        private final int targetHeight;

        public ImageTransformation(int width, int height) {

            targetWidth = width;

            targetHeight = height;

            key = width + "x" + height;
        }

        @Override
        public Bitmap transform(Bitmap source) {

            final int srcWidth = source.getWidth();
            final int srcHeight = source.getHeight();

            if (srcWidth > targetWidth || srcHeight > targetHeight) {

                Bitmap bitmap = source;

                int x = 0;
                int y = 0;

                float sx = (float) targetWidth / srcWidth;
                float sy = (float) targetHeight / srcHeight;

                int width = srcWidth;
                int height = srcHeight;

                // Crops the axis that needs less shrinking. Example: box 100x100 and source
                // 400x200 give sx 0.25 and sy 0.5, so width = ceil(400*0.5) = 200, x = 100, sx =
                // 0.5, and the 200x200 center becomes 100x100.
                if (srcWidth >= srcHeight) {

                    if (sx > sy) {

                        height = (int) Math.ceil(srcHeight * (sy / sx));

                        y = (srcHeight - height) / 2;

                        sy = (float)targetHeight / height;

                    } else {

                        sx = (float) targetWidth / (width = (int) Math.ceil(srcWidth * (sx / sy)));

                        x = (srcWidth - width) / 2;
                    }

                } else if (sx < sy) {

                    sy = sx;

                } else {

                    sx = sy;
                }

                // preScale starts from the identity left by the last reset; on any Throwable, such
                // as running out of memory, the source is returned untouched.
                synchronized (sMatrix) {

                    sMatrix.preScale(sx, sy);

                    try {
                        bitmap = Bitmap.createBitmap(source, x, y, width, height, sMatrix, true);
                    } catch (Throwable ignore) {

                        sMatrix.reset();

                        return source;
                    }

                    sMatrix.reset();
                }

                // createBitmap can return the source itself, which must stay usable.
                if (bitmap != source) {
                    source.recycle();
                }

                return bitmap;
            }

            return source;
        }

        @Override
        public String key() {
            return key;
        }
    }
}
