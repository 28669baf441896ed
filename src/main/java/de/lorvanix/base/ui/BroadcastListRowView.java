package de.lorvanix.base.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.collection.SparseArrayCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ScrollerCompat;

import de.lorvanix.base.R;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.ui.IRequestSlideListener;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.util.Log;

/**
 * Item views register this row as their slide-next listener in updateBroadcastItemView, so
 * requestSlideToNext is called back from the cells themselves.
 */
public class BroadcastListRowView
        extends ViewGroup
        implements IRequestSlideListener {

    private static final String TAG = "BROADCAST_LIST_ROW_VIEW";

    /**
     * Bits of aFlags, each a distinct power of two so they combine with | and clear with & ~;
     * FLAG_DRAGGING and FLAG_READY_FOR_DRAG are always cleared together when a slide ends.
     */
    private static final int FLAG_SINGLE_COLUMN = 1,
                             FLAG_SEPERATE_CHANNEL_ELEMENT = 2,
                             FLAG_SHOW_DELETE_VIEW = 4,
                             FLAG_ALLOW_DRAG = 8,
                             FLAG_DRAGGING = 16,
                             FLAG_NO_TOUCH = 32,
                             FLAG_READY_FOR_DRAG = 64,
                             FLAG_IMAGE_ENABLED_ON_ITEM = 128,
                             FLAG_ANIMATE_BACK_TO_DEFAULT = 256;

    /**
     * Looked up by id in onFinishInflate; when the inflated layout has no such child it stays
     * null, aChannelItemWidth becomes -1 and the cells start at x 0.
     */
    private View aChannelElement;

    /**
     * Last touch position seen; it is reset on every applied move step, so each step adds only the
     * distance since the previous event to aDragX.
     */
    private PointF aTouchPoint;
    /**
     * Drives the release animation of a local drag; aDragScrollerRemote drives slides started by
     * remoteAdjustBroadcastDataForTime, and computeScroll finishes each of them with different
     * follow-up actions.
     */
    private ScrollerCompat aDragScroller;
    protected int aTouchSlop;
    protected int aVelocityMin;

    private ScrollerCompat aDragScrollerRemote;

    /**
     * Obtained lazily on the first event and recycled and nulled on UP or CANCEL in onTouchEvent,
     * so a new gesture starts with a fresh tracker.
     */
    private VelocityTracker aDragVelocityTracker;

    /**
     * Indexed by slot position relative to MAIN_BROADCAST_VIEW_IDX: slots 0 and 1 sit to the left
     * of the visible area, 2 is the main cell, 3 to 5 sit to the right. Slots stay null until
     * first used.
     */
    private BroadcastItemView[] aViewItems;

    /**
     * View whose broadcast time becomes the row's new position when the local scroll finishes;
     * null means the scroll is only snapping back.
     */
    private BroadcastItemView aDragTarget;
    private BroadcastChannelNG aBroadcastChannel;
    /**
     * aDragX is the current drag offset in pixels, clamped to [aDragMin, aDragMax]; aCurrentOffset
     * is the offset already applied to the children, so handleDragChange moves them only by the
     * difference.
     */
    private int aCurrentBroadcastIdx,
                aDragMax,
                aDragMin,
                aDragX,
                aFlags,
                aChannelId,
                aChannelItemWidth,
                aSuggestedItemWidth,
                aCurrentOffset;
    /**
     * aNeedFill is set by setData and cleared only after a complete fill; aSuppressLayout is true
     * while a fill or remote slide runs and makes requestLayout and calculate do nothing.
     */
    private boolean aNeedFill = false,
                    aSuppressLayout = false;
    private OnBroadcastClickListener aOnBroadcastClickDelegate;
    /**
     * Maps slot index to the broadcast shown there, possibly null; rebuilt on every fill, and
     * finalizeBroadcastViews hides every slot whose key is missing.
     */
    private SparseArrayCompat<BroadcastNG> aItemMap;

    /**
     * Size of the item view array that updateBroadcastItemView allocates.
     */
    private static final int BROADCAST_ITEM_COUNT = 6;
    /**
     * Duration in milliseconds passed to ScrollerCompat.startScroll for both local and remote
     * slides.
     */
    private static final int ANIMATED_SCROLL_TIME = 600;
    private static final int MAIN_BROADCAST_VIEW_IDX = 2;

    public BroadcastListRowView(Context context) {
        this(context, null);
    }

    public BroadcastListRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BroadcastListRowView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public BroadcastListRowView(Context context, AttributeSet attrs, int defStyle, int flags) {
        super(context, attrs, defStyle);

        // The array and scrollers created here are never replaced, so later code uses them without
        // null checks; touch slop and minimum fling velocity are density-scaled pixels.
        aTouchPoint = new PointF();
        aNeedFill = false;
        aSuppressLayout = false;
        aItemMap = new SparseArrayCompat<>();

        ViewConfiguration vc = ViewConfiguration.get(context);
        this.aTouchSlop = vc.getScaledTouchSlop();
        this.aVelocityMin = vc.getScaledMinimumFlingVelocity();
        this.aDragScroller = ScrollerCompat.create(context);
        this.aDragScrollerRemote = ScrollerCompat.create(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs after the XML children exist; a row created only from code never gets a channel
        // element this way.
        aChannelElement = findViewById(R.id.element_channel);
    }

    @Override
    public void requestLayout() {
        // While slots are filled or a remote slide is set up, layout requests from this view or
        // its children are dropped, so the manual layout in calculate is not followed by a
        // framework pass in the middle of the work.
        if( !aSuppressLayout ) {
            super.requestLayout();
        }
    }

    /**
     * Flips the bit only when it differs from val. It does not refill; the new mode takes effect
     * on the next calculate with aNeedFill set.
     */
    public void setSingleColumn(boolean val) {
        if (((aFlags & FLAG_SINGLE_COLUMN) == 0) == val)
            aFlags = (aFlags & ~FLAG_SINGLE_COLUMN) | (val ? FLAG_SINGLE_COLUMN : 0);
    }

    private boolean isSingleColumn() {
        return ((aFlags & FLAG_SINGLE_COLUMN) != 0);
    }

    /**
     * Cells are placed directly with layout() calls, so a framework layout pass leaves them, and
     * any drag offset applied to them, untouched.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are laid out in calculate() and measureBroadcastViews()
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void calculate() {

        // With a zero size nothing is done and aNeedFill stays set; computeScroll calls calculate
        // on every pass, so the fill happens once the view has been sized.
        int width = getWidth();
        int height = getHeight();

        if ((width == 0) || (height == 0))
            return;

        // Runs on every call, even without a pending fill: with no channel or a negative index
        // every existing cell is emptied and hidden.
        if( aBroadcastChannel == null || aCurrentBroadcastIdx < 0) {
            aItemMap.clear();
            if( aViewItems != null && aViewItems.length > 0) {
                for( BroadcastItemView view: aViewItems ) {
                    if( view != null ) {
                        view.setBroadcast(null, -1);
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            }
            return;
        }

        // already layouted
        if (aSuppressLayout || !aNeedFill)
            return;

        // The finally block resets aSuppressLayout on every exit, including the early return when
        // the cell width comes out non-positive, which also leaves aNeedFill set.
        try {
            aSuppressLayout = true;

            float density = getResources().getDisplayMetrics().density;
            width -= getPaddingRight() + getPaddingLeft();
            height -= getPaddingBottom() + getPaddingTop();

            if( aChannelElement != null ) {
                // AT_MOST lets the channel element keep its own width up to the row width, while
                // its height is forced to the row's inner height.
                int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
                int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

                measureChild(aChannelElement, widthSpec, heightSpec);

                aChannelItemWidth = aChannelElement.getMeasuredWidth();
                width -= aChannelItemWidth;

                aChannelElement.layout(0, 0, aChannelItemWidth, height);
            } else {
                aChannelItemWidth = -1;
            }

            // Integer division first, then the density is added: inner width 880 with a 200
            // channel element gives 680 in two-column mode, 680 / 2 = 340, plus density 3.0 gives
            // 343.
            aSuggestedItemWidth = (int) (width / (isSingleColumn() ? 1 : 2) + density);
            if( aSuggestedItemWidth <= 0 ) {
                return;
            }

            BroadcastNG[] broadcasts = aBroadcastChannel.broadcasts;

            BroadcastNG mainBc = null,
                        nextBc = null,
                        beforeNextBc = null,
                        prevBc = null;
            // Example in two-column mode with index 5: main 5, next 6, the broadcast after the
            // visible pair 7, previous 4. In single-column mode next stays null and the following
            // one is 6.
            int nextIdx = isSingleColumn() ? aCurrentBroadcastIdx + 1 : aCurrentBroadcastIdx + 2,
                prevIdx = aCurrentBroadcastIdx - 1;

            // An index at or beyond the array length leaves all four null, so the map stays empty
            // and finalizeBroadcastViews returns at once.
            if( broadcasts != null && aCurrentBroadcastIdx < broadcasts.length) {
                mainBc = broadcasts[aCurrentBroadcastIdx];
                if( !isSingleColumn() && (aCurrentBroadcastIdx + 1) < broadcasts.length ) {
                    nextBc = broadcasts[aCurrentBroadcastIdx + 1];
                }
                if( nextIdx < broadcasts.length ) {
                    beforeNextBc = broadcasts[nextIdx];
                }
                if( prevIdx >= 0 ) {
                    prevBc = broadcasts[prevIdx];
                }
            }

            aItemMap.clear();

            // Right-side cells are inserted just before the last child and the previous cell at
            // child 0; the insert position only matters when a slot's view is first inflated.
            if( mainBc != null) {
                updateBroadcastItemView(mainBc, MAIN_BROADCAST_VIEW_IDX, getChildCount() - 1);

                // In two-column mode slot 3 is always written, even with a null broadcast, so the
                // second cell of the visible pair stays visible and mapped.
                if( nextBc != null || !isSingleColumn() ) {
                    updateBroadcastItemView(nextBc, MAIN_BROADCAST_VIEW_IDX + 1, getChildCount() - 1);
                }

                if( prevBc != null ) {
                    updateBroadcastItemView(prevBc, MAIN_BROADCAST_VIEW_IDX - 1, 0);
                }

                // In single-column mode nextBc is always null, so the following broadcast goes to
                // slot 3 directly right of the main cell; otherwise it goes to slot 4 after the
                // pair.
                if( beforeNextBc != null ) {
                    updateBroadcastItemView(beforeNextBc, nextBc == null ? MAIN_BROADCAST_VIEW_IDX + 1 : MAIN_BROADCAST_VIEW_IDX + 2, getChildCount() - 1);
                }
            }

            // -1 and false select the plain rules with no remote-slide exception.
            finalizeBroadcastViews(-1, false);
            measureBroadcastViews();

            // The cells were just placed at their resting positions, so no drag offset is applied
            // any more.
            aCurrentOffset = 0;
            aNeedFill = false;
        } finally {
            aSuppressLayout = false;
        }
    }

    /**
     * Clears the slide hint on every slot; called from setFlagDragging when a drag or remote slide
     * begins.
     */
    private void hideSlideToNextViews() {
        if(aViewItems == null
                || aViewItems.length == 0 ||
                aItemMap.size() == 0 )
        {
            return;
        }

        int count = aViewItems.length;

        BroadcastItemView view;

        for( int i = 0; i < count; i++ ) {
            view = aViewItems[i];

            if( view != null ) {
                view.setShowSlideToNextView(false, true);
            }
        }
    }

    private void hideCurrentVisibleSlideToNextViews() {

        if( aViewItems == null
                || aViewItems.length == 0 ||
                aItemMap.size() == 0)
        {
            return;
        }

        int mainViewIdx = MAIN_BROADCAST_VIEW_IDX,
            nextViewIdx = MAIN_BROADCAST_VIEW_IDX + 1;

        BroadcastItemView view = null;

        if( isSingleColumn() &&
                aViewItems.length > mainViewIdx) {
            view = aViewItems[mainViewIdx];
        } else if( !isSingleColumn() &&
                aViewItems.length > nextViewIdx ) {
            view = aViewItems[nextViewIdx];
        }

        if( view != null ) {
            view.setShowSlideToNextView(false, true);
        }
    }

    /**
     * Hides every slot not in aItemMap, then sets the slide hint so that only the rightmost
     * visible cell of the page shows it, and only when a visible cell follows. The two parameters
     * only matter for a forward remote slide of two cells.
     */
    private void finalizeBroadcastViews(int currentBroadcastViewIdx, boolean scrollFwd) {

        if( aViewItems == null
                || aViewItems.length == 0 ||
                aItemMap.size() == 0 )
        {
           return;
        }

        // Map keys are slot indices, so more keys than slots means the array and map disagree;
        // nothing is changed then.
        if( aViewItems.length < aItemMap.size() ) {
            Log.w(TAG, "Invalid array length found, viewCount: " + aViewItems.length + " itemCount: " + aItemMap.size());
            return;
        }

        BroadcastItemView view;

        // First pass: every slot gets the hint when dragging is allowed; the block below switches
        // it off on cells that are not at the right edge of the page.
        boolean allowDrag = (aFlags & FLAG_ALLOW_DRAG) != 0;

        for( int i = 0; i < aViewItems.length; i++ ) {
            view = aViewItems[i];
            if( view != null ) {
                if( aItemMap.indexOfKey(i) < 0 ) {
                    view.setBroadcast(null, -1);
                    view.setVisibility(View.INVISIBLE);
                }
                view.setShowSlideToNextView(allowDrag, false);
            }
        }

        if( allowDrag &&
                aViewItems != null &&
                aViewItems.length > 0) {

            BroadcastItemView mainBc = MAIN_BROADCAST_VIEW_IDX < aViewItems.length ? aViewItems[MAIN_BROADCAST_VIEW_IDX] : null,
                              nextBc = MAIN_BROADCAST_VIEW_IDX + 1 < aViewItems.length ? aViewItems[MAIN_BROADCAST_VIEW_IDX + 1] : null,
                              beforeNextBc = MAIN_BROADCAST_VIEW_IDX + 2 < aViewItems.length ? aViewItems[MAIN_BROADCAST_VIEW_IDX + 2] : null,
                              prevBc = MAIN_BROADCAST_VIEW_IDX - 1 < aViewItems.length ? aViewItems[MAIN_BROADCAST_VIEW_IDX - 1] : null,
                              firstBc = aViewItems.length  > 0 ? aViewItems[0] : null;

            // Single-column: the main cell is the right edge and shows the hint only if slot 3 is
            // visible. Two-column: the hint moves to slot 3, the right cell of the pair.
            if( mainBc != null && mainBc.getVisibility() == View.VISIBLE ) {
                if( isSingleColumn() ) {
                    mainBc.setShowSlideToNextView((nextBc != null && nextBc.getVisibility() == View.VISIBLE), false);
                } else {
                    mainBc.setShowSlideToNextView(false, false);
                }
            }

            if( !isSingleColumn() ) {
                if( prevBc != null && prevBc.getVisibility() == View.VISIBLE ) {
                    prevBc.setShowSlideToNextView(false, false);
                }

                if( nextBc != null && nextBc.getVisibility() == View.VISIBLE ) {
                    nextBc.setShowSlideToNextView((beforeNextBc != null && beforeNextBc.getVisibility() == View.VISIBLE), false);
                }

                if( firstBc != null && firstBc.getVisibility() == View.VISIBLE ) {
                    firstBc.setShowSlideToNextView(false, false);
                }

                // After a two-cell forward remote slide, slot 4 becomes the left cell of the new
                // pair, so its hint is switched off.
                if( scrollFwd && currentBroadcastViewIdx == 2 && beforeNextBc != null && beforeNextBc.getVisibility() == View.VISIBLE ) {
                    beforeNextBc.setShowSlideToNextView(false, false);
                }
            }
        }
    }

    /**
     * Every visible slot i is placed at channel width + (i - 2) * cell width, e.g. channel 200 and
     * cell 343 give slot 0 at -486, slot 1 at -143, slot 2 at 200, slot 3 at 543, slot 4 at 886.
     * Off-screen slots wait there to slide in.
     */
    private void measureBroadcastViews() {

        if( aViewItems == null || aViewItems.length <= 0 ) {
            return;
        }

        int height = getHeight();

        height -= getPaddingBottom() + getPaddingTop();

        int widthSpec, heightSpec;

        BroadcastItemView view;

        widthSpec = MeasureSpec.makeMeasureSpec(aSuggestedItemWidth, MeasureSpec.EXACTLY);
        heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        int left, count = aViewItems.length, delta;

        for( int i = 0; i < count; i++ ) {
            view = aViewItems[i];

            if( view == null || view.getVisibility() != View.VISIBLE) {
                continue;
            }

            // All three branches compute the same formula above; a channel width of -1 counts as
            // 0.
            if( i < MAIN_BROADCAST_VIEW_IDX ) {
                delta = MAIN_BROADCAST_VIEW_IDX - i;
                left = (aChannelItemWidth == -1 ? 0 : aChannelItemWidth) - (aSuggestedItemWidth * delta);
            } else if( i == MAIN_BROADCAST_VIEW_IDX  ) {
                left = aChannelItemWidth == -1 ? 0 : aChannelItemWidth;
            } else {
                delta = i - MAIN_BROADCAST_VIEW_IDX;
                left = (delta * aSuggestedItemWidth) + (aChannelItemWidth == -1 ? 0 : aChannelItemWidth);
            }

            // Every cell gets exactly the same width, aSuggestedItemWidth, and the row's inner
            // height.
            measureChild(view, widthSpec, heightSpec);

            view.layout(
                    left,
                    0,
                    left + view.getMeasuredWidth(),
                    height);
        }
    }

    /**
     * idx is the slot; index is the child position used only when the slot's view is inflated for
     * the first time. The flags, broadcast and visibility are applied on every call, so flag
     * changes reach a cell only when it is filled again.
     */
    private void updateBroadcastItemView(BroadcastNG data, int idx, int index) {

        if( aViewItems == null ) {
            aViewItems = new BroadcastItemView[BROADCAST_ITEM_COUNT];
        }

        BroadcastItemView view = aViewItems[idx];

        if (view == null) {
            // Inflated without attaching and then added through addViewInLayout with
            // preventRequestLayout true, which avoids a layout request; the layout's root must be
            // a BroadcastItemView or the cast fails.
            aViewItems[idx] = view = (BroadcastItemView) LayoutInflater
                    .from(getContext()).inflate(R.layout.bc_list_item_slide, this, false);
            // Listeners are wired only here, so setOnBroadcastClickListener must be called before
            // the first fill to reach the cells.
            aViewItems[idx].setOnBroadcastClickListener(aOnBroadcastClickDelegate);
            aViewItems[idx].setOnSlideNextListener(this);
            addViewInLayout(aViewItems[idx], index, generateDefaultLayoutParams(), true);
        }

        boolean imgEnabled = (aFlags & FLAG_IMAGE_ENABLED_ON_ITEM) != 0;
        boolean showDelView = (aFlags & FLAG_SHOW_DELETE_VIEW) != 0;

        aViewItems[idx].setBroadcast(data, aChannelId);
        aViewItems[idx].setImageEnabled(imgEnabled);
        aViewItems[idx].setVisibility(View.VISIBLE);
        aViewItems[idx].setShowDeleteView(showDelView, false);

        // Stored even when data is null, so the slot counts as used and stays visible in
        // finalizeBroadcastViews.
        aItemMap.put(idx, data);
    }

    /**
     * Compares by reference: the same channel object and index are skipped even if its array
     * contents changed or channelId differs.
     */
    public void setData(int channelId, BroadcastChannelNG data, int broadcastIdx) {
        // Nothing changed
        if (data == aBroadcastChannel && broadcastIdx == aCurrentBroadcastIdx)
            return;

        aChannelId = channelId;
        aBroadcastChannel = data;
        aCurrentBroadcastIdx = broadcastIdx;
        // Set before calculate so that a fill skipped for zero size is retried from computeScroll.
        aNeedFill = true;

        calculate();
    }

    public void setOnBroadcastClickListener(OnBroadcastClickListener listener) {
        aOnBroadcastClickDelegate = listener;
    }

    /**
     * Only stored; existing cells pick it up on their next updateBroadcastItemView.
     */
    void setShowDeleteView(boolean it) {
        if (((aFlags & FLAG_SHOW_DELETE_VIEW) != 0) != it) {
            if (!it)
                aFlags &= ~FLAG_SHOW_DELETE_VIEW;
            else
                aFlags |= FLAG_SHOW_DELETE_VIEW;
        }
    }

    /**
     * Advances whichever scroller is running, moving the cells via handleDragChange and requesting
     * layout of every slot each frame. The trailing calculate performs any fill still pending,
     * such as one set by setData during this pass.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        final ScrollerCompat dragScroller = aDragScroller,
                dragScrollerRemote = aDragScrollerRemote;

        // Both scrollers are started only with FLAG_DRAGGING set, so their progress is read only
        // then.
        if( isDragging() ) {
            if( !dragScroller.isFinished() ) {
                if (dragScroller.computeScrollOffset()) {
                    aDragX = dragScroller.getCurrX();
                    handleDragChange();
                    for( int i = 0, len = aViewItems.length; i < len; i++) {
                        invalidateBorderBroadcastView(i);
                    }
                }
                if (dragScroller.isFinished()) {
                    aFlags &= ~(FLAG_DRAGGING | FLAG_READY_FOR_DRAG);
                    aDragX = 0;
                    aCurrentOffset = 0;
                    setNoTouchEnabled(false);
                    if( this.aDragTarget != null ) {
                        // Other receivers are told the new time before this row re-indexes itself
                        // to the broadcast covering that time.
                        sendNewTimeUpdateData(this.aDragTarget.getTime());
                        adjustBroadcastDataForTime(this.aDragTarget.getTime());
                    } else if( (aFlags & FLAG_ANIMATE_BACK_TO_DEFAULT) != 0 ) {
                        finalizeBroadcastViews(-1, false);
                        aFlags = aFlags & ~FLAG_ANIMATE_BACK_TO_DEFAULT;
                    }
                    this.aDragTarget = null;
                } else {
                    // Schedules the next frame, which calls computeScroll again until the scroller
                    // reports finished.
                    ViewCompat.postInvalidateOnAnimation(this);
                }
            }
            if( !dragScrollerRemote.isFinished() ) {
                // The remote branch mirrors the local one but, when finished, only reports
                // completion to the dispatcher instead of re-indexing the row.
                if (dragScrollerRemote.computeScrollOffset()) {
                    aDragX = dragScrollerRemote.getCurrX();
                    handleDragChange();
                    for( int i = 0, len = aViewItems.length; i < len; i++) {
                        invalidateBorderBroadcastView(i);
                    }
                }
                if (dragScrollerRemote.isFinished()) {
                    aFlags &= ~(FLAG_DRAGGING | FLAG_READY_FOR_DRAG);
                    aDragX = 0;
                    aCurrentOffset = 0;
                    setNoTouchEnabled(false);
                    sendRemoteDragFinished();
                    this.aDragTarget = null;
                } else {
                    ViewCompat.postInvalidateOnAnimation(this);
                }
            }
        }

        calculate();
    }

    /**
     * These four helpers forward to the Context only when it implements ISlideDispatcher; for any
     * other Context they do nothing.
     */
    private void sendRemoteDragFinished() {
        Context c = getContext();
        if( c instanceof ISlideDispatcher ) {
            ((ISlideDispatcher) c).sendRemoteDragFinished();
        }
    }

    private void sendNewTimeUpdateData(int time) {
        Context c = getContext();

        if( c instanceof ISlideDispatcher) {
            ((ISlideDispatcher) c).updateDataOnAdapter(time);
        }
    }

    private void sendNewTimeUpdateDataDelayed(int time) {
        Context c = getContext();

        if( c instanceof ISlideDispatcher) {
            ((ISlideDispatcher) c).updateDataOnAdapterDelayed(time);
        }
    }

    private void sendAdjustBroadcastDataForTime(int time, boolean local) {
        Context c = getContext();

        // local passes -1 instead of this row's channel id; a row whose id equals the passed value
        // returns at once in remoteAdjustBroadcastDataForTime, so the own id excludes this row and
        // -1 does not.
        if( c instanceof ISlideDispatcher) {
            ((ISlideDispatcher) c).dispatchAdjustBroadcastDataForTime(local ? -1 : aChannelId, time);
        }
    }

    /**
     * Linear search for the first broadcast whose [time, timeEnd) range holds the time; time 3600
     * matches a broadcast starting at 3600 but not one ending at 3600. setData then refills only
     * when the index changed.
     */
    private void adjustBroadcastDataForTime(int timeInSecs) {
        if( aBroadcastChannel == null ||
                aBroadcastChannel.broadcasts == null ||
                aBroadcastChannel.broadcasts.length == 0 ||
                aCurrentBroadcastIdx == -1 ) {
            return;
        }

        BroadcastNG bd;

        for( int i = 0, len = aBroadcastChannel.broadcasts.length; i < len; i++ ) {

            bd = aBroadcastChannel.broadcasts[i];

            if( bd != null && bd.time <= timeInSecs && bd.timeEnd > timeInSecs ) {
                setData(aChannelId, aBroadcastChannel, i);
                break;
            }
        }
    }

    /**
     * Re-aligns this row to a time chosen elsewhere by filling the slots on the side it will slide
     * into and animating the slide with the remote scroller. It ignores its own channel id and is
     * dropped, not queued, while either scroller still runs.
     */
    public void remoteAdjustBroadcastDataForTime(final int channelIdIgnore,final int timeInSecs) {

        if( channelIdIgnore == aChannelId ||
                aBroadcastChannel == null ||
                aBroadcastChannel.broadcasts == null ||
                aBroadcastChannel.broadcasts.length == 0 ||
                aCurrentBroadcastIdx == -1) {

            if(channelIdIgnore == aChannelId) {
                return;
            }

            Log.w(TAG, "No data set on BroadcastListRowView to adjust.");

            return;
        }

        final ScrollerCompat dragScroller = aDragScroller,
                dragScrollerRemote = aDragScrollerRemote;

        if( !dragScroller.isFinished() || !dragScrollerRemote.isFinished()) {
            Log.w(this, "Scroller not finished.");
            return;
        }

        BroadcastNG bd;
        int newIndex = -1;

        for( int i = 0, len = aBroadcastChannel.broadcasts.length; i < len; i++ ) {

            bd = aBroadcastChannel.broadcasts[i];

            if( bd != null && bd.time <= timeInSecs && bd.timeEnd > timeInSecs ) {
                if( i == aCurrentBroadcastIdx ) {
                    return;
                }
                newIndex = i;
                break;
            }
        }

        if( newIndex < 0 || newIndex >= aBroadcastChannel.broadcasts.length) {
            return;
        }

        // A fill is in progress, so the call is re-posted to the view's message queue and runs
        // again after the current work.
        if(aSuppressLayout) {
            post(new Runnable() {
                @Override
                public void run() {
                    remoteAdjustBroadcastDataForTime(channelIdIgnore, timeInSecs);
                }
            });
            return;
        }

        try {
            aSuppressLayout = true;

            BroadcastNG[] broadcasts = aBroadcastChannel.broadcasts;

            BroadcastNG mainBc,
                        nextBc,
                        beforeNextBc,
                        prevBc,
                        beforePrevBc;
            int nextIdx = -1,
                beforeNextIdx = -1,
                afterNextIdx = -1,
                prevIdx = -1,
                beforePrevIdx = -1,
                currViewIdx = -1,
                targetViewIdx = -1;

            int oldIdx = aCurrentBroadcastIdx;
            // Backward in two-column mode by more than one: slot 1 gets newIndex + 1, slot 0 gets
            // newIndex, and the row slides two cells; e.g. old 10, new 7 fills slots 1 and 0 with
            // 8 and 7.
            if( newIndex < oldIdx ) {
                if( oldIdx - newIndex > 1 && !isSingleColumn() ) {
                    prevIdx = newIndex + 1;
                    beforePrevIdx = newIndex;
                    currViewIdx = 2;
                    targetViewIdx = MAIN_BROADCAST_VIEW_IDX - 2;
                } else {
                    prevIdx = newIndex;
                    currViewIdx = 1;
                    targetViewIdx = MAIN_BROADCAST_VIEW_IDX - 1;
                }
            } else if( newIndex > oldIdx ) {
                // Forward by more than one: single-column puts newIndex in slot 3 and slides one
                // cell; two-column puts newIndex and newIndex + 1 in slots 4 and 5 and slides two
                // cells.
                if( newIndex - oldIdx > 1 ) {
                    if( isSingleColumn() ) {
                        beforeNextIdx = newIndex;
                        currViewIdx = 1;
                        targetViewIdx = MAIN_BROADCAST_VIEW_IDX + 1;
                    } else {
                        nextIdx = newIndex;
                        afterNextIdx = newIndex + 1;
                        currViewIdx = 2;
                        targetViewIdx = MAIN_BROADCAST_VIEW_IDX + 2;
                    }
                } else {
                    // Forward by exactly one: slot 3 already holds old + 1 = newIndex, so
                    // two-column mode only writes newIndex + 1 into slot 4, while single-column
                    // mode writes newIndex into slot 3.
                    nextIdx = isSingleColumn() ? -1 : newIndex + 1;
                    beforeNextIdx = isSingleColumn() ? newIndex : -1;
                    currViewIdx = 1;
                    targetViewIdx = MAIN_BROADCAST_VIEW_IDX + 1;
                }
            }

            // mainBc here holds the beforeNextIdx broadcast and is written into slot 3.
            mainBc = beforeNextIdx != -1 && broadcasts.length > beforeNextIdx ? broadcasts[beforeNextIdx] : null;
            prevBc = prevIdx != -1 && broadcasts.length > prevIdx ? broadcasts[prevIdx] : null;
            beforePrevBc = beforePrevIdx != -1 && broadcasts.length > beforePrevIdx ? broadcasts[beforePrevIdx] : null;
            nextBc = nextIdx != -1 && broadcasts.length > nextIdx ? broadcasts[nextIdx] : null;
            beforeNextBc = afterNextIdx != -1 && broadcasts.length > afterNextIdx ? broadcasts[afterNextIdx] : null;

            if( mainBc != null ) {
                updateBroadcastItemView(mainBc, 3, getChildCount() - 1);
            }

            // In two-column mode slot 4 is written every time, with a null broadcast when nextIdx
            // is -1.
            if( nextBc != null || !isSingleColumn() ) {
                updateBroadcastItemView(nextBc, 4, getChildCount() - 1);
            }

            if( beforeNextBc != null ) {
                updateBroadcastItemView(beforeNextBc, 5, getChildCount() - 1);
            }

            if( prevBc != null ) {
                updateBroadcastItemView(prevBc, 1, 0);
            }
            if( beforePrevBc != null ) {
                updateBroadcastItemView(beforePrevBc, 0, 0);
            }

            finalizeBroadcastViews(currViewIdx, (newIndex > aCurrentBroadcastIdx));
            measureBroadcastViews();

            // New touches are ignored and the row counts as dragging until computeScroll sees the
            // remote scroller finish.
            setNoTouchEnabled(true);
            setFlagDragging(true);
            aDragX = 0;
            aCurrentOffset = 0;
            this.aDragTarget = aViewItems[targetViewIdx];
            // Positive distance slides content right, bringing left slots into view; e.g. cell
            // width 343 and a two-cell forward slide scroll by -686 over 600 ms. computeScroll is
            // called directly to start the first frame.
            dragScrollerRemote.startScroll(0, 0, currViewIdx * aSuggestedItemWidth * (aCurrentBroadcastIdx > newIndex ? 1 : -1), 0, ANIMATED_SCROLL_TIME);
            computeScroll();
        } finally {
            aSuppressLayout = false;
        }
    }

    /**
     * Gates drag interception in onInterceptTouchEvent and the slide hints in
     * finalizeBroadcastViews; cells see the change only on their next fill.
     */
    public void setAllowDrag(boolean it) {
        if (((aFlags & FLAG_ALLOW_DRAG) != 0) != it) {
            if (!it)
                aFlags &= ~FLAG_ALLOW_DRAG;
            else
                aFlags |= FLAG_ALLOW_DRAG;
        }
    }

    public void setImageOnItemEnabled(boolean it) {
        if (((aFlags & FLAG_IMAGE_ENABLED_ON_ITEM) != 0) != it) {
            if (!it)
                aFlags &= ~FLAG_IMAGE_ENABLED_ON_ITEM;
            else
                aFlags |= FLAG_IMAGE_ENABLED_ON_ITEM;
        }
    }

    /**
     * While set, onInterceptTouchEvent defers to the default handling, so no new drag begins
     * during a drag or slide animation.
     */
    public void setNoTouchEnabled(boolean it) {
        if (((aFlags & FLAG_NO_TOUCH) != 0) != it) {
            if (!it)
                aFlags &= ~FLAG_NO_TOUCH;
            else
                aFlags |= FLAG_NO_TOUCH;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepts only when dragging is allowed, touch is not blocked and no fill is running;
        // returning true from onTouch takes the gesture from the child cells.
        if ((aFlags & FLAG_NO_TOUCH) != 0 ||
                (aFlags & FLAG_ALLOW_DRAG) == 0 ||
                aSuppressLayout )
            return super.onInterceptTouchEvent(event);

        return onTouch(event);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private boolean onTouch(MotionEvent event) {
        if (aDragVelocityTracker == null)
            aDragVelocityTracker = VelocityTracker.obtain();

        aDragVelocityTracker.addMovement(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                aTouchPoint.set(event.getX(), event.getY());
                aFlags = (aFlags & ~FLAG_DRAGGING) | FLAG_READY_FOR_DRAG;
                break;

            case MotionEvent.ACTION_UP:
                aFlags = aFlags & ~FLAG_READY_FOR_DRAG;
                break;

            case MotionEvent.ACTION_CANCEL:
                aFlags = aFlags & ~FLAG_READY_FOR_DRAG;
                break;

            case MotionEvent.ACTION_MOVE:
                if (!isDragging() && (aFlags & FLAG_READY_FOR_DRAG) != 0 && GraphicUtils.distanceX(aTouchPoint, event) >= aTouchSlop) {
                    // The start point is reset so the drag begins at zero here instead of jumping
                    // by the slop distance.
                    aTouchPoint.set(event.getX(), event.getY());
                    setFlagDragging(true);
                    prepareDragVars();
                    // Keeps ancestors, such as a vertical scrolling list, from taking the rest of
                    // this gesture.
                    requestDisallowInterceptTouchEvent(true);
                    setNoTouchEnabled(true);
                }
                break;
        }

        return isDragging();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final ScrollerCompat dragScroller = aDragScroller,
                            dragScrollerRemote = aDragScrollerRemote;

        // While any slide animation runs, every event is consumed and ignored.
        if( !dragScroller.isFinished() ||
                !dragScrollerRemote.isFinished() ) {
            return true;
        }

        if (aDragVelocityTracker == null)
            aDragVelocityTracker = VelocityTracker.obtain();
        aDragVelocityTracker.addMovement(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                float density = getResources().getDisplayMetrics().density;
                // The units argument is 500 times density, 1500 at density 3; the result is only
                // compared with aVelocityMin.
                aDragVelocityTracker.computeCurrentVelocity((int) (500  /* DIP/S */ * density), ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity());

                int vx = (int) aDragVelocityTracker.getXVelocity();

                aDragVelocityTracker.recycle();
                aDragVelocityTracker = null;

                if (isDragging()) {
                    int x = aDragX;
                    BroadcastItemView targetView = null;

                    if (Math.abs(vx) > aVelocityMin) {
                        // The fling is used only to learn the resting position, then aborted:
                        // moving right from a positive offset goes to aDragMax, from zero or below
                        // to 0; moving left mirrors this.
                        dragScroller.fling(aDragX, 0, vx, 0, aDragMin, aDragMax, 0, 0);
                        x = dragScroller.getFinalX();
                        dragScroller.abortAnimation();

                        if (x > aDragX) {
                            x = aDragX > 0 ? aDragMax : 0;
                        } else if (x < aDragX) {
                            x = aDragX < 0 ? aDragMin : 0;
                        } else if (x != 0) {
                            if (x > 0) {
                                targetView = aViewItems[MAIN_BROADCAST_VIEW_IDX - 1];
                            } else if (x < 0) {
                                targetView = aViewItems[MAIN_BROADCAST_VIEW_IDX + 1];
                            }
                        }
                    }

                    // Half a cell decides the target: with width 343, a release at -200 goes to
                    // -343 and slot 3, at -100 back to 0. A zero bound makes its half 0, so a
                    // release at 0 with no right neighbour snaps to 0 without the snap-back flag.
                    if (x <= aDragMin / 2) {
                        x = aDragMin;
                        if (aDragMin != 0) {
                            targetView = aViewItems[MAIN_BROADCAST_VIEW_IDX + 1];
                        }
                    } else if (x >= aDragMax / 2) {
                        x = aDragMax;
                        if (aDragMax != 0) {
                            targetView = aViewItems[MAIN_BROADCAST_VIEW_IDX - 1];
                        }
                    } else {
                        //scroll back to default
                        x = 0;
                        aFlags |= FLAG_ANIMATE_BACK_TO_DEFAULT;
                    }

                    // With no target the row animates to x, or, if already there, ends the drag at
                    // once and restores the hints.
                    if( targetView == null ) {
                        if (x != aDragX) {
                            dragScroller.startScroll(aDragX, 0, x - aDragX, 0, ANIMATED_SCROLL_TIME);
                            computeScroll();
                        } else {
                            finalizeBroadcastViews(-1, false);
                            aFlags = aFlags & ~(FLAG_DRAGGING | FLAG_READY_FOR_DRAG);
                            aDragX = 0;
                            setNoTouchEnabled(false);
                        }
                    } else {
                        if (x != aDragX) {
                            // Other rows are told first, with this row's own id so it is skipped;
                            // this row updates itself when computeScroll sees the scroll finish.
                            sendAdjustBroadcastDataForTime(targetView.getTime(), false);
                            dragScroller.startScroll(aDragX, 0, x - aDragX, 0, ANIMATED_SCROLL_TIME);
                            this.aDragTarget = targetView;
                            computeScroll();
                        } else {
                            // Already at the target offset, so everything the animation end would
                            // do happens immediately, with the adapter update delayed.
                            aFlags = aFlags & ~(FLAG_DRAGGING | FLAG_READY_FOR_DRAG);
                            aDragX = 0;
                            sendNewTimeUpdateDataDelayed(targetView.getTime());
                            sendAdjustBroadcastDataForTime(targetView.getTime(), false);
                            adjustBroadcastDataForTime(targetView.getTime());
                            setNoTouchEnabled(false);
                        }
                    }

                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isDragging()) {
                    // Incremental: aDragX -100, last x 300 and current x 260 give -140, then
                    // clamped to the bounds.
                    int x = (int) (aDragX + event.getX() - aTouchPoint.x);
                    x = Math.max(aDragMin, Math.min(aDragMax, x));
                    if (x != aDragX) {
                        // Requests layout of the cell entering from the side being revealed: slot
                        // 1 for a positive offset, slot 3 or 4 otherwise.
                        invalidateBorderBroadcastView(x > 0 ? MAIN_BROADCAST_VIEW_IDX - 1 : MAIN_BROADCAST_VIEW_IDX + (isSingleColumn() ? 1 : 2) );
                        aDragX= x;
                        aTouchPoint.set(event.getX(), event.getY());
                        handleDragChange();
                    }
                }
                break;
        }

        // Outside a drag the default View handling decides, and false lets the event go back to
        // the parent.
        if (!isDragging()) {
            if (!super.onTouchEvent(event))
                return false;
        }

        return true;
    }

    private boolean isDragging() {
        return (aFlags & FLAG_DRAGGING) != 0;
    }

    /**
     * Changes the bit only when it differs. Starting a drag hides every slide hint, except when
     * isTabletApp reports true and the orientation is portrait.
     */
    private void setFlagDragging(boolean it) {
        if ((aFlags & FLAG_DRAGGING) != 0 != it) {
            if (it) {
                aFlags |= FLAG_DRAGGING;
            } else {
                aFlags &= ~FLAG_DRAGGING;
            }

            if( it && (
                        !AbstractApplication.isTabletApp(getContext()) ||
                        getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ))
            {
                hideSlideToNextViews();
            }
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void prepareDragVars() {
        setFlagDragging(true);
        if( aViewItems != null && aViewItems.length != 0 ) {

            aDragMax = aDragMin = aSuggestedItemWidth;
            aDragMin = -aDragMin;

            BroadcastItemView targetView = MAIN_BROADCAST_VIEW_IDX + (isSingleColumn() ? 1 : 2) <= aViewItems.length - 1 ? aViewItems[MAIN_BROADCAST_VIEW_IDX + (isSingleColumn() ? 1 : 2)] : null;

            if(aViewItems[MAIN_BROADCAST_VIEW_IDX - 1] == null ||
                    aViewItems[MAIN_BROADCAST_VIEW_IDX - 1].getVisibility() != View.VISIBLE) {
                aDragMax = 0;
            }

            if( targetView == null || targetView.getVisibility() != View.VISIBLE) {
                aDragMin = 0;
            }

        } else {
            Log.w(TAG, "Invalid data to prepareDragVars");
            aDragMax = aDragMin = 0;
        }
        aDragX = 0;
    }

    /**
     * Moves each visible cell by the change since the last call: aCurrentOffset -100 and aDragX
     * -140 give delta 40 and a shift of -40 pixels; repeated calls with the same aDragX do
     * nothing.
     */
    private void handleDragChange() {
        if (isDragging()) {
            BroadcastItemView view;
            if (aDragX != aCurrentOffset) {
                int delta = aCurrentOffset - aDragX;

                for (int i = 0, len = aViewItems.length; i < len; i++) {
                    view = aViewItems[i];
                    if (view != null && view.getVisibility() == View.VISIBLE) {
                        view.offsetLeftAndRight(-delta);
                    }
                }
                aCurrentOffset = aDragX;
            }
        }
    }

    /**
     * Ignores out-of-range, empty or hidden slots; otherwise asks that cell for a new layout.
     */
    private void invalidateBorderBroadcastView(int idx) {
        if( aViewItems != null && idx >= 0 && idx <= aViewItems.length - 1) {
            BroadcastItemView view = aViewItems[idx];
            if( view != null && view.getVisibility() == View.VISIBLE ) {
                aViewItems[idx].requestLayout();
            }
        }
    }

    /**
     * Slides to the cell in slot 3: its broadcast time goes to the dispatcher with -1 as the
     * channel, so this row is not excluded when the adjustment is sent to rows.
     */
    @Override
    public void requestSlideToNext() {

        int targetIdx = MAIN_BROADCAST_VIEW_IDX + 1;

        if( aViewItems != null && aViewItems.length > targetIdx ) {
            BroadcastItemView view = aViewItems[MAIN_BROADCAST_VIEW_IDX + 1];
            if( view != null && view.getVisibility() == View.VISIBLE ) {
                int itemIdx = aItemMap.indexOfKey(targetIdx);
                if( itemIdx >= 0 ) {
                    BroadcastNG item = aItemMap.valueAt(itemIdx);
                    if( item != null ) {
                        sendNewTimeUpdateDataDelayed(item.time);
                        sendAdjustBroadcastDataForTime(item.time, true);
                    }
                }
            }
        }
    }
}
