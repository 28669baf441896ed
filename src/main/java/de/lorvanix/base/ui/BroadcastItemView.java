/*
 * Shows one broadcast as a list item by filling whichever of the time, title, genre,
 * remaining-time, progress and channel-logo child views the inflated layout contains, so
 * onFinishInflate must run before setBroadcast. setBroadcast keeps "pin" copies of the last values
 * shown, so unchanged data does not reset text or visibility. The aFlags bitmask holds the image,
 * remembered, shallow-data, stream, delete and slide-to-next states that the click handlers and
 * the margin setters read. While an id is bound, a watch-item observer keeps the remembered marker
 * current, and a self-posted runnable refreshes the remaining minutes. The channel logo is loaded
 * through an ImageTarget only while the view is attached to a window.
 */
package de.lorvanix.base.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import de.lorvanix.base.R;
import de.lorvanix.base.graphics.TimeClipDrawable;
import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.ui.FixedImageView;
import de.evlator.ui.GlobalStallUpdateService;
import de.evlator.ui.IRequestSlideListener;
import de.evlator.ui.util.AbstractImageTarget;
import de.evlator.util.Log;

public class BroadcastItemView extends FrameLayout {

    /**
     * Clicks and long clicks are ignored while the shown title contains this substring.
     */
    private static final String PLACEHOLDER_TEXT = "Keine Programminformationen verf";

    /**
     * Each FLAG_ constant is a separate bit of aFlags, set with | and cleared with & ~, so the
     * states can be changed independently.
     */
    private static final int FLAG_IMAGE_ENABLED = 0x00000001;

    private static final int FLAG_REMEMBERED = 0x00000002;

    private static final int FLAG_SHALLOW_DATA = 0x00000004;

    private static final int FLAG_SHOW_DELETE_VIEW = 0x00000008;

    private static final int FLAG_SHOW_SLIDE_TO_NEXT_VIEW = 0x00000010;

    private static final int FLAG_IS_STREAM = 0x00000020;

    /**
     * Long.MIN_VALUE means no broadcast is bound; the click handlers and the observer registration
     * in setBroadcast test for it.
     */
    private long aBroadcastId = Long.MIN_VALUE;

    private int aChannelId;

    /**
     * Start time in seconds of the last non-null broadcast; it is not reset when null is passed,
     * and getTime returns it.
     */
    private int aPinTime;

    /**
     * Last start time written to aViewTime; it starts at 0 and avoids rewriting the same text.
     */
    private int aPinViewTime;

    /**
     * aPinTimeDuration and aPinTimeEndDuration are the start and end in seconds that
     * updateDuration uses; both are 0 when no broadcast is bound.
     */
    private int aPinTimeDuration;

    private int aPinTimeEndDuration;

    /**
     * Last minute count shown, with -1 meaning hidden and -2 meaning ended; updateDuration touches
     * the view only when this changes.
     */
    private int aPinDuration = -1;

    private String aPinTitle;

    private String aPinGenre;

    private int aFlags;

    private IRequestSlideListener aRequestSlideListener;

    private TextView aViewTime;

    private TextView aViewTitle;

    private TitleView aViewTitleNG;

    private TextView aViewGenre;

    private TextView aViewDuration;

    private FixedImageView aViewChannel;

    private View aViewRemembered;

    private View aBtnContainerFrame;

    private View aFrameBtnNext;

    private View aFrameBtnDelete;

    private View aChannelFrame;

    private View aBackground;

    /**
     * Created in the constructor so it exists before onFinishInflate installs it as the background
     * of the progress view; it receives times in milliseconds.
     */
    private final TimeClipDrawable aTimeProgress;

    private OnBroadcastClickListener aOnBroadcastClickListener;

    private WatchItemManager.WatchItemObserver aWatchItemObserver;

    /**
     * Shown as the title when the broadcast is null or its clean title is empty.
     */
    private final String aTitleNoProgramInformation;

    /**
     * The current logo loader; callbacks from older loaders compare themselves with this field and
     * are ignored or revoked if they no longer match.
     */
    private ImageTarget aChannelImageTarget;

    private StallListener aStallListener;

    //##################################################################

    public BroadcastItemView(final Context context) {
        this(context, null);
    }

    public BroadcastItemView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BroadcastItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * The handlers read the fields when the event fires, not when they are created; clicking is
     * switched off until setOnBroadcastClickListener supplies a listener.
     */
    public BroadcastItemView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr);

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long click is consumed only for a bound, non-stream, non-placeholder item
                // whose listener returns true; otherwise false lets the framework continue normal
                // handling.
                if (aBroadcastId != Long.MIN_VALUE
                        && (aFlags & FLAG_IS_STREAM) == 0
                        && aPinTitle != null
                        && !aPinTitle.contains(PLACEHOLDER_TEXT)
                        && aOnBroadcastClickListener != null
                        && aOnBroadcastClickListener.onBroadcastLongClicked(aBroadcastId, null, BroadcastItemView.this)) {
                    // The event was consumed, so the pressed highlight is cleared here.
                    setPressed(false);
                    return true;
                }

                return false;
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (aBroadcastId != Long.MIN_VALUE
                        && aPinTitle != null
                        && !aPinTitle.contains(PLACEHOLDER_TEXT)
                        && aOnBroadcastClickListener != null) {
                    aOnBroadcastClickListener.onBroadcastClicked(aBroadcastId, null, BroadcastItemView.this);
                }
            }
        });
        // Both stay false until setOnBroadcastClickListener passes a non-null listener.
        setClickable(false);
        setLongClickable(false);

        aTimeProgress = new TimeClipDrawable(getContext());

        aTitleNoProgramInformation = context.getString(R.string.no_program_information);
    }

    //##################################################################

    @Override
    protected void onFinishInflate() {
        // Each child is optional and type-checked, so a layout may omit any of them; fields stay
        // null and every later use skips them.
        super.onFinishInflate();

        View view = findViewById(R.id.time);
        if (view instanceof TextView) {
            aViewTime = (TextView) view;
        }

        view = findViewById(R.id.title);
        if (view instanceof TextView) {
            aViewTitle = (TextView) view;
            // On tablets the plain title is forced to one line; a TitleView title is not changed.
            if (AbstractApplication.isTabletApp(getContext())) {
                aViewTitle.setMaxLines(1);
                aViewTitle.setLines(1);
                aViewTitle.setSingleLine();
            }
        } else if (view instanceof TitleView) {
            aViewTitleNG = (TitleView) view;
        }

        view = findViewById(R.id.genre);
        if (view instanceof TextView) {
            aViewGenre = (TextView) view;
        }

        view = findViewById(R.id.duration);
        if (view instanceof TextView) {
            aViewDuration = (TextView) view;
        }

        view = findViewById(R.id.element_channel);
        // Wenn wir einen Channel Frame haben, zeige den standardmaessig nicht an
        if (view != null) {
            aChannelFrame = view;
            aChannelFrame.setVisibility(GONE);
        }
        view = findViewById(R.id.channel);
        if (view instanceof FixedImageView) {
            aViewChannel = (FixedImageView) view;
            // Without a surrounding frame, the logo view itself is hidden until setImageEnabled or
            // a channel change shows it.
            if (aChannelFrame == null) {
                view.setVisibility(GONE);
            }
        }

        aViewRemembered = findViewById(R.id.remember);

        view = findViewById(R.id.progress);
        if (view != null) {
            // The progress child shows the shared TimeClipDrawable that updateDuration feeds with
            // start and end times.
            ViewCompat.setBackground(view, aTimeProgress);
        }

        aBtnContainerFrame = findViewById(R.id.btn_container_frame);
        aFrameBtnDelete = findViewById(R.id.frame_btn_delete);
        aFrameBtnNext =  findViewById(R.id.frame_btn_next);
        // A container frame takes precedence, and the delete frame then gets no listener of its
        // own; the container dispatches on the flags at click time.
        if (aBtnContainerFrame != null) {
            aBtnContainerFrame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both flags together only logs a warning, and the slide-to-next branch wins
                    // because it is tested first.
                    if ((aFlags & FLAG_SHOW_SLIDE_TO_NEXT_VIEW) != 0
                            && (aFlags & FLAG_SHOW_DELETE_VIEW) != 0) {
                        Log.w(this, "Bad state, found flag delete & show next.");
                    }

                    if ((aFlags & FLAG_SHOW_SLIDE_TO_NEXT_VIEW) != 0) {
                        // Slide to next
                        if (aRequestSlideListener != null) {
                            aRequestSlideListener.requestSlideToNext();
                        }
                    } else if ((aFlags & FLAG_SHOW_DELETE_VIEW) != 0) {
                        // Delete broadcast from list
                        if (aBroadcastId != Long.MIN_VALUE
                                && aOnBroadcastClickListener != null) {
                            // Delete broadcast
                            aOnBroadcastClickListener.onBroadcastLongClicked(aBroadcastId, null, BroadcastItemView.this);
                        }
                    }
                }
            });
        } else if (aFrameBtnDelete != null) {
            aFrameBtnDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (aBroadcastId != Long.MIN_VALUE
                            && aOnBroadcastClickListener != null) {
                        // Delete broadcast
                        aOnBroadcastClickListener.onBroadcastLongClicked(aBroadcastId, null, BroadcastItemView.this);
                    }
                }
            });
        }

        aBackground = findViewById(R.id.background);
    }

    //##################################################################

    public void setImageEnabled(final boolean enabled) {
        // The bit differs from the request exactly when "bit is clear" equals enabled, e.g. a
        // clear bit and enabled=true gives true==true, so visibility is changed only on a real
        // transition.
        if (((aFlags & FLAG_IMAGE_ENABLED) == 0) == enabled) {
            aFlags = (aFlags & ~FLAG_IMAGE_ENABLED) | (enabled ? FLAG_IMAGE_ENABLED : 0);

            if (aChannelFrame != null) {
                aChannelFrame.setVisibility(enabled ? VISIBLE : GONE);
            } else if (aViewChannel != null) {
                aViewChannel.setVisibility(enabled ? VISIBLE : GONE);
            }
        }
    }

    //##################################################################

    public void setBroadcast(final BroadcastNG broadcast, final int channelId) {
        // A null broadcast clears the item; the shallow and stream flags are computed first
        // because every later step reads them.
        String buf;

        buf = broadcast == null ? null : broadcast.getCleanTitle();
        // Titles carrying these markers count as shallow data, which hides time, genre, background
        // and duration and suppresses the remembered state.
        if (buf != null && (buf.contains("Keine Programminformationen") || buf.contains("Keine Sendungsinformationen"))) {
            aFlags |= FLAG_SHALLOW_DATA;
        } else {
            aFlags &= ~FLAG_SHALLOW_DATA;
        }

        // Stream-Sendungen sind am Flag 0x800000 erkennbar
        if (broadcast != null
                && (broadcast.flags & 0x800000) != 0) {
            aFlags |= FLAG_IS_STREAM;
        } else {
            aFlags &= ~FLAG_IS_STREAM;
        }

        final long broadcastId = broadcast == null ? Long.MIN_VALUE : broadcast.id;

        // The observer is registered on the change from no id to an id and unregistered on the
        // change back; a change from one id to another keeps the single registration, and
        // afterwards the observer alone updates the remembered state.
        if (aBroadcastId != broadcastId) {
            if (aBroadcastId == Long.MIN_VALUE) {
                if (aWatchItemObserver == null) {
                    aWatchItemObserver = new WatchItemDataObserver();
                }

                WatchItemManager.registerObserver(aWatchItemObserver);
            } else if (broadcastId == Long.MIN_VALUE && aWatchItemObserver != null) {
                WatchItemManager.unregisterObserver(aWatchItemObserver);
            }

            // Computed before aBroadcastId is updated, so it must use the new id rather than the
            // field.
            setRemembered(broadcastId != Long.MIN_VALUE && (aFlags & FLAG_SHALLOW_DATA) == 0 && WatchItemManager.hasItem(broadcastId));

            aBroadcastId = broadcastId;
        }

        if (aViewTime != null) {
            if (broadcast != null && (aFlags & FLAG_SHALLOW_DATA) == 0) {
                // The assignment inside the call records the new time, so the same start time is
                // not formatted again.
                if (aPinViewTime != broadcast.time) {
                    aViewTime.setText(BroadcastNG.getNormalizedTimeString(aPinViewTime = broadcast.time));
                }
                aViewTime.setVisibility(View.VISIBLE);
            } else {
                aViewTime.setVisibility(View.INVISIBLE);
            }
        }

        if (broadcast != null) {
            aPinTime = broadcast.time;
        }

        // The duration is recomputed only when the start/end pair changes; a null broadcast resets
        // the pair to 0/0, which triggers an update only if it was not already 0/0.
        if (broadcast == null && (aPinTimeDuration != 0 || aPinTimeEndDuration != 0)
                || broadcast != null && (aPinTimeDuration != broadcast.time || aPinTimeEndDuration != broadcast.timeEnd)) {
            aPinTimeDuration = broadcast == null ? 0 : broadcast.time;
            aPinTimeEndDuration = broadcast == null ? 0 : broadcast.timeEnd;

            updateDuration();
        }

        if (aViewTitle != null || aViewTitleNG != null) {
            buf = broadcast == null ? null : broadcast.getCleanTitle();

            // Empty or null titles fall back to the resource text, and both title views get text
            // only when it differs from aPinTitle.
            if (TextUtils.isEmpty(buf)) {
                buf = aTitleNoProgramInformation;
            }

            if (!TextUtils.equals(aPinTitle, buf)) {
                aPinTitle = buf;

                if (aViewTitle != null) {
                    aViewTitle.setText(buf);
                }
                if (aViewTitleNG != null) {
                    aViewTitleNG.setText(buf);
                }
            }
        }

        if (aViewGenre != null) {
            buf = broadcast == null ? null : broadcast.genre;
            // With shallow data the genre view is hidden but aPinGenre is kept, so returning to
            // full data with the same genre skips setText.
            if ((aFlags & FLAG_SHALLOW_DATA) == 0) {
                if (!TextUtils.equals(aPinGenre, buf)) {
                    aViewGenre.setText(buf);
                    aPinGenre = buf;
                }
                aViewGenre.setVisibility(View.VISIBLE);
            } else {
                aViewGenre.setVisibility(View.INVISIBLE);
            }
        }

        // A channel change reloads the logo and reapplies the visibility from FLAG_IMAGE_ENABLED;
        // the same channel id leaves the logo alone.
        if (aChannelId != channelId) {
            aChannelId = channelId;

            if (aViewChannel != null) {
                attachImages();
            }

            final boolean visible = (aFlags & FLAG_IMAGE_ENABLED) != 0;

            if (aChannelFrame != null) {
                aChannelFrame.setVisibility(visible ? VISIBLE : GONE);
            } else if (aViewChannel != null) {
                aViewChannel.setVisibility(visible ? VISIBLE : GONE);
            }
        }

        if (aBackground != null) {
            aBackground.setVisibility(broadcast != null && (aFlags & FLAG_SHALLOW_DATA) == 0 ? VISIBLE : INVISIBLE);
        }
    }

    //##################################################################

    private void updateDuration() {
        // Needs full data, a positive start and an end after the start; otherwise the view is
        // hidden. Before the start it waits without text; while running it shows rounded-up
        // minutes; after the end it shows that the broadcast is over.
        int duration = -1;

        if (aViewDuration != null) {
            if ((aFlags & FLAG_SHALLOW_DATA) == 0 && aPinTimeDuration > 0 && aPinTimeEndDuration > aPinTimeDuration) {
                final long currentTime = TimeUtil.getTime();
                final int currentTimeSeconds = (int) (currentTime / 1000);

                // show duration?
                if (currentTimeSeconds < aPinTimeDuration) {
                    removeCallbacks(aRunUpdateDuration);
                    // Wakes up at the start time, using aPinTime in milliseconds minus the current
                    // time.
                    postDelayed(aRunUpdateDuration, aPinTime * 1000L - currentTime);
                } else if (currentTimeSeconds < aPinTimeEndDuration) {
                    int remainingSeconds = aPinTimeEndDuration - currentTimeSeconds;
                    // Remaining seconds are rounded up to whole minutes: 150 s gives 150%60=30>0,
                    // so 2+1=3 minutes; exactly 120 s gives 2.
                    duration = remainingSeconds % 60 > 0 ? remainingSeconds / 60 + 1 : remainingSeconds / 60;

                    removeCallbacks(aRunUpdateDuration);
                    // The next refresh is at the next full minute: with currentTime%60000=15000
                    // the delay is 45000 ms.
                    postDelayed(aRunUpdateDuration, 60000 - currentTime % 60000);
                } else {
                    removeCallbacks(aRunUpdateDuration);
                    // After the end there is nothing more to count, so no further refresh is
                    // posted.
                    duration = -2;
                }

                if (aPinDuration != duration) {
                    aPinDuration = duration;

                    if (duration == -1) {
                        aViewDuration.setVisibility(View.INVISIBLE);
                    } else {
                        String text = duration == -2 ? "Sendung vorbei" : ("noch " + duration + " Min.");

                        if (!TextUtils.equals(text, aViewDuration.getText())) {
                            aViewDuration.setText(text);
                        }

                        aViewDuration.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Removing the callback stops a refresh that was posted for earlier data.
                removeCallbacks(aRunUpdateDuration);

                aViewDuration.setVisibility(View.INVISIBLE);
                aPinDuration = -1;
            }
        }

        if (aTimeProgress != null) {
            if ((aFlags & FLAG_SHALLOW_DATA) == 0) {
                // Seconds are widened to long before multiplying by 1000, so no int overflow
                // occurs; with shallow data the drawable gets 0/0.
                aTimeProgress.setTime(aPinTimeDuration * 1000L, aPinTimeEndDuration * 1000L);
            } else {
                aTimeProgress.setTime(0, 0);
            }
        }
    }

    //##################################################################

    private Runnable aRunUpdateDuration = new Runnable() {
        @Override
        public void run() {
            updateDuration();
        }
    };

    //##################################################################

    private void setRemembered(final boolean remembered) {
        // Same transition test as setImageEnabled, so color and marker change only when the
        // remembered state really flips.
        if (((aFlags & FLAG_REMEMBERED) == 0) == remembered) {
            aFlags = (aFlags & ~FLAG_REMEMBERED) | (remembered ? FLAG_REMEMBERED : 0);

            if (aViewTime != null) {
                if (remembered) {
                    aViewTime.setTextColor(ContextCompat.getColor(getContext(), R.color.bc_item_remembered));
                } else {
                    aViewTime.setTextColor(Color.BLACK);
                }
            }

            if (aViewRemembered != null) {
                aViewRemembered.setVisibility(remembered ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    //##################################################################

    public void setOnBroadcastClickListener(final OnBroadcastClickListener onBroadcastClickListener) {
        // Clickable and long-clickable follow whether a listener is present, which also enables
        // the handlers set in the constructor.
        aOnBroadcastClickListener = onBroadcastClickListener;
        setClickable(onBroadcastClickListener != null);
        setLongClickable(onBroadcastClickListener != null);
    }

    //##################################################################

    public void setShowSlideToNextView(final boolean hasSlideToNext, final boolean skipMarginSetter) {
        // Only a real change of the flag shows or hides the next button, sets the title margins
        // and may clear the delete state; skipMarginSetter=true leaves the margins to the caller.
        if (((aFlags & FLAG_SHOW_SLIDE_TO_NEXT_VIEW) == 0) == hasSlideToNext) {
            aFlags = (aFlags & ~FLAG_SHOW_SLIDE_TO_NEXT_VIEW) | (hasSlideToNext ? FLAG_SHOW_SLIDE_TO_NEXT_VIEW : 0);

            if (aFrameBtnNext != null) {
                if (hasSlideToNext) {
                    aFrameBtnNext.setVisibility(View.VISIBLE);
                } else {
                    aFrameBtnNext.setVisibility(View.GONE);
                }
            }

            if (!skipMarginSetter) {
                int additionalMarginForItem = 0;

                if (hasSlideToNext) {
                    // Margin for title is wanted
                    additionalMarginForItem = getResources().getDimensionPixelOffset(R.dimen.bc_list_item_title_margin_right_for_slide_next_view);
                }

                if (aViewTitle != null) {
                    MarginLayoutParams mlp = (MarginLayoutParams) aViewTitle.getLayoutParams();
                    if (mlp.rightMargin != additionalMarginForItem) {
                        mlp.rightMargin = additionalMarginForItem;
                        aViewTitle.setLayoutParams(mlp);
                    }
                }
                if (aViewTitleNG != null) {
                    MarginLayoutParams mlp = (MarginLayoutParams) aViewTitleNG.getLayoutParams();
                    if (mlp.rightMargin != additionalMarginForItem) {
                        mlp.rightMargin = additionalMarginForItem;
                        aViewTitleNG.setLayoutParams(mlp);
                    }
                }
            }

            // The two buttons exclude each other: showing next hides a visible delete button and
            // passes true so the slide margin just set is not reset to 0.
            if (hasSlideToNext && aFrameBtnDelete != null
                    && aFrameBtnDelete.getVisibility() == View.VISIBLE) {
                Log.w(this, "Set Btn delete to invisible in setShowSlideToNextView(true)");
                setShowDeleteView(false, true);
            }
        }
    }

    //##################################################################

    public void setShowDeleteView(final boolean hasDeleteView, final boolean skipMarginSetter) {
        // Unlike the slide setter, the title margins here are assigned and re-applied on every
        // change, not only when they differ.
        final boolean isActive = (aFlags & FLAG_SHOW_DELETE_VIEW) != 0;

        if (isActive != hasDeleteView) {
            if (!hasDeleteView) {
                aFlags &= ~FLAG_SHOW_DELETE_VIEW;
            } else {
                aFlags |= FLAG_SHOW_DELETE_VIEW;
            }

            if (aFrameBtnDelete != null) {
                aFrameBtnDelete.setVisibility(hasDeleteView ? View.VISIBLE : View.INVISIBLE);
            } else if (aBtnContainerFrame != null) {
                // Without a separate delete frame the button is looked up inside the container
                // frame.
                final View deleteBtn = aBtnContainerFrame.findViewById(R.id.frame_btn_delete);
                if (deleteBtn != null) {
                    deleteBtn.setVisibility(hasDeleteView ? View.VISIBLE : View.INVISIBLE);
                }
            }

            if (!skipMarginSetter) {
                if (aViewTitle != null) {
                    int additionalMarginForItem = 0;
                    MarginLayoutParams mlp = (MarginLayoutParams) aViewTitle.getLayoutParams();
                    if (hasDeleteView) {
                        additionalMarginForItem = getResources().getDimensionPixelOffset(R.dimen.bc_list_item_title_margin_right_for_delete_view);
                        mlp.rightMargin = additionalMarginForItem;
                    } else {
                        mlp.rightMargin = 0;
                    }
                    aViewTitle.setLayoutParams(mlp);
                }
                if (aViewTitleNG != null) {
                    int additionalMarginForItem = 0;
                    MarginLayoutParams mlp = (MarginLayoutParams) aViewTitleNG.getLayoutParams();
                    if (hasDeleteView) {
                        additionalMarginForItem = getResources().getDimensionPixelOffset(R.dimen.bc_list_item_title_margin_right_for_delete_view);
                        mlp.rightMargin = additionalMarginForItem;
                    } else {
                        mlp.rightMargin = 0;
                    }
                    aViewTitleNG.setLayoutParams(mlp);
                }
            }
        }

        // Runs even when the delete flag did not change, so a visible next button is always hidden
        // when the delete button is requested; passing true keeps the delete margin.
        if (hasDeleteView && aFrameBtnNext != null
                && aFrameBtnNext.getVisibility() == View.VISIBLE) {
            Log.w(this, "Set Btn next to invisible in setShowDeleteView(true)");
            setShowSlideToNextView(false, true);
        }
    }

    //##################################################################

    private class StallListener implements GlobalStallUpdateService.IStallUpdateListener {

        @Override
        public void onStallUpdateChanged(boolean onlyFastRequests) {
            if (aChannelImageTarget != null) {
                aChannelImageTarget.setFastOnly(onlyFastRequests);
                aChannelImageTarget.trigger();
            }
        }
    }

    //##################################################################

    private class ImageTarget extends AbstractImageTarget {

        ImageTarget(final Context context, final int channelId) {
            super(context, null, null, channelId, 0, null);
        }

        @Override
        protected void onChannelBitmap(final Bitmap bitmap, final boolean fromCache) {
            // A loader that has been replaced revokes itself and drops the bitmap, so a late
            // result cannot show the wrong channel logo.
            if (aChannelImageTarget != this) {
                revoke();
                return;
            }

            aViewChannel.setImageBitmap(bitmap);
        }

        @Override
        protected void onRevokeBitmap() {
            if (aChannelImageTarget != this) {
                return;
            }

            // Only the current loader may clear the logo.
            aViewChannel.setImageDrawable(null);
        }
    }

    //##################################################################

    private class WatchItemDataObserver implements WatchItemManager.WatchItemObserver {

        @Override
        public void onWatchItemsChanged() {
            // Re-reads the watch-item state for the currently bound id whenever the manager
            // reports a change.
            setRemembered((aFlags & FLAG_SHALLOW_DATA) == 0 && WatchItemManager.hasItem(aBroadcastId));
        }
    };

    //##################################################################

    private void attachImages() {
        // Drops the loader if equals(null, aChannelId) is false for the current channel or if
        // there is no logo view, before any new one is made.
        if (aChannelImageTarget != null && (!aChannelImageTarget.equals(null, aChannelId) || aViewChannel == null)) {
            aChannelImageTarget.revoke();
            aChannelImageTarget = null;

            if (aStallListener != null) {
                GlobalStallUpdateService.unregisterStallUpdateListener(aStallListener);
            }
        }

        // Loading happens only while the view is attached; onAttachedToWindow calls this again to
        // catch up on a channel set while detached.
        if (ViewCompat.isAttachedToWindow(this)) {
            // Only positive channel ids get a loader.
            if (aChannelId > 0 && aChannelImageTarget == null && aViewChannel != null) {
                aChannelImageTarget = new ImageTarget(aViewChannel.getContext(), aChannelId);
            }

            if (aChannelImageTarget != null) {
                aChannelImageTarget.trigger();
            }
        }
    }

    //##################################################################

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        attachImages();
    }

    //##################################################################

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching always discards the loader, so the next attach creates a fresh one for the
        // current channel.
        if (aChannelImageTarget != null) {
            aChannelImageTarget.revoke();
            aChannelImageTarget = null;

            if (aStallListener != null) {
                GlobalStallUpdateService.unregisterStallUpdateListener(aStallListener);
            }
        }
    }

    //##################################################################

    public void setOnSlideNextListener(IRequestSlideListener requestSlideListener) {
        aRequestSlideListener = requestSlideListener;
    }

    //##################################################################

    public int getTime() {
        // Returns the start time in seconds of the last non-null broadcast, or 0 if none was ever
        // set.
        return aPinTime;
    }

}
