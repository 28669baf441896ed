/*
 * Feeds a RecyclerView with broadcast rows built from a BroadcastDataNG, and places ad rows among
 * them wherever an IAdDistributor activity reports an ad. Data arrives through setData, the data
 * listener callbacks and the PaymentVault callback, and each of these calls updateData. updateData
 * rebuilds a RowData list, reconciles it with aRowData and fires fine-grained notify calls.
 * Display options live as bits in aFlags: public setters change them and push them to laid-out
 * holders, and onBindViewHolder copies them into each holder before binding data. Attaching the
 * first RecyclerView registers the header observer and the PaymentVault callback, detaching the
 * last removes them, and ItemDecoration adds row gaps and a shadow under each row.
 */
package de.lorvanix.base.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.base.R;
import de.evlator.ads.AdsFactory;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.IAsyncDataLoadCallback;
import de.evlator.gong.model.PaymentVault;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.ui.FixedImageView;
import de.evlator.ui.GlobalStallUpdateService;
import de.evlator.ui.util.AbstractImageTarget;
import de.evlator.ui.util.GlobalStallUpdateRecyclerAdapter;
import de.evlator.util.CalendarUtil;
import de.evlator.util.IntSet;

import java.util.ArrayList;

/**
 * Acts as the data's listener so that any start, update, failure or completion of loading rebuilds
 * the rows, and as PaymentVault's async callback so that finished loads rebuild them too.
 */
public class BroadcastListRecyclerWithSlideAdapter
        extends GlobalStallUpdateRecyclerAdapter<BroadcastListRecyclerWithSlideAdapter.BaseViewHolder>
        implements IBroadcastDataNGListener, IAsyncDataLoadCallback {
    private final static String TAG = "BroadcastListRecyclerWithSlideAdapter";

    /**
     * Common base for both holder types: aFlags caches the display bits last applied to this
     * holder, and onViewRecycled invokes reset so each subclass can do its own cleanup.
     */
    static
    class BaseViewHolder
            extends RecyclerView.ViewHolder {
        /**
         * Starts with only the single-column bit, matching the adapter's initial aFlags.
         */
        int aFlags = FLAG_SINGLE_COLUMN;

        BaseViewHolder(View itemView) {
            super(itemView);
        }

        void reset() {
        }
    }

    /**
     * Holder for ad rows, non-static so that reset can read the adapter's attached lists. Its item
     * view comes from createAdViewHolder and may be a bare placeholder View, in which case all
     * three lookups come back null and setShowImage does nothing.
     */
    private class AdvertisingViewHolder extends BaseViewHolder {
        private final ViewGroup container;
        private final View image;
        private final View imageShadow;

        AdvertisingViewHolder(View itemView) {
            super(itemView);
            View container = itemView.findViewById(R.id.bc_list_row_ad);
            this.container = (container instanceof ViewGroup) ? (ViewGroup) container : null;
            image = itemView.findViewById(R.id.ad_image);
            imageShadow = itemView.findViewById(R.id.image_shadow);
            // Tagging the item view with its holder lets updateVisibleHolderVisuals find holders
            // by walking the RecyclerView's children.
            itemView.setTag(this);
        }

        @Override
        void reset() {
            // The ad is destroyed only when the adapter is attached to no RecyclerView; while any
            // list is attached a recycled ad view is left alone, and onViewDetachedFromWindow
            // stashes it instead.
            if (aRecyclerViews.isEmpty()) {
                AdsFactory.onDestroyAd(itemView);
            }
        }

        /**
         * Image and shadow share one visibility; the adapter drives it from the
         * channel-image-shadow bit.
         */
        void setShowImage(boolean showImage) {
            if (image != null) {
                image.setVisibility(showImage ? View.VISIBLE : View.GONE);
            }
            if (imageShadow != null) {
                imageShadow.setVisibility(showImage ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Holder for one broadcast row. The header, divider and shadow setters only record a bit,
     * which takes effect in the next setData; the drag, image-on-item, delete-view and column
     * setters also forward the value to aItemContainer right away. The channel logo loads through
     * a per-holder ImageTarget that is replaced when the channel changes.
     */
    private static class BroadcastRowViewHolder
            extends BaseViewHolder {
        private final FixedImageView aViewChannel;
        private final TextView aHeader;
        private final OnBroadcastClickListener aOnBroadcastClickDelegate;
        /**
         * Request for the bound channel's logo; it stays null when no positive channel id is
         * bound, and the ImageTarget callbacks compare themselves against this field to discard
         * stale results.
         */
        private ImageTarget aChannelImageTarget;
        private StallListener aStallListener;
        private BroadcastListRowView aItemContainer;
        private View aChannelImageDivider;
        private View aChannelImageShadow;

        BroadcastRowViewHolder(View itemView, OnBroadcastClickListener onBroadcastClickDelegate) {
            super(itemView);

            // Same tagging as the ad holder, used by updateVisibleHolderVisuals.
            itemView.setTag(this);
            aOnBroadcastClickDelegate = onBroadcastClickDelegate;

            // text views / ...
            View view = itemView.findViewById(R.id.channel);
            // Each optional view is kept only when it has the expected type, so a layout without
            // it leaves the field null and the matching updates are skipped.
            aViewChannel = view instanceof FixedImageView ? (FixedImageView) view : null;
            view = itemView.findViewById(R.id.text);
            aHeader = view instanceof TextView ? (TextView) view : null;

            // use the inner item container to get proper 'clicks'
            view = itemView.findViewById(R.id.item_container);
            if (view instanceof BroadcastListRowView) {
                aItemContainer = (BroadcastListRowView) view;
                // Clicks go to the adapter's delegate, which forwards them to whatever listener is
                // current, with the adapter's current data.
                aItemContainer.setOnBroadcastClickListener(onBroadcastClickDelegate);
            }

            aChannelImageDivider = itemView.findViewById(R.id.channel_image_divider);
            aChannelImageShadow = itemView.findViewById(R.id.image_shadow);
        }

        @Override
        void reset() {
            // Index -1 with no channel data yields a null broadcast, and channel id -1 never
            // creates an image target, so a recycled row is left with no new image request or
            // data.
            setData(-1, null, -1);
        }

        /**
         * Records the drag bit only when it changes, but forwards the value to the container on
         * every call.
         */
        void setAllowDrag(boolean allow) {
            if (allow != (FLAG_ALLOW_DRAG == (aFlags & FLAG_ALLOW_DRAG))) {
                if (!allow) {
                    aFlags = aFlags & ~FLAG_ALLOW_DRAG;
                } else {
                    aFlags = aFlags | FLAG_ALLOW_DRAG;
                }
            }

            if (aItemContainer != null) {
                aItemContainer.setAllowDrag(allow);
            }
        }

        /**
         * Only records the bit; setChannelImageAndHeader sets the shadow view's visibility, so a
         * change shows after the next setData.
         */
        void setShowChannelImageShadow(boolean showShadow) {
            if (showShadow == (FLAG_SHOW_CHANNEL_IMAGE_SHADOW == (aFlags & FLAG_SHOW_CHANNEL_IMAGE_SHADOW))) {
                return;
            }

            if (!showShadow) {
                aFlags = aFlags & ~FLAG_SHOW_CHANNEL_IMAGE_SHADOW;
            } else {
                aFlags = aFlags | FLAG_SHOW_CHANNEL_IMAGE_SHADOW;
            }
        }

        /**
         * Like the shadow bit, this is only recorded here and becomes visible in
         * setChannelImageAndHeader on the next bind.
         */
        void setHideChannelImageDivider(boolean hide) {
            if (hide == (FLAG_HIDE_CHANNEL_IMAGE_DIVIDER == (aFlags & FLAG_HIDE_CHANNEL_IMAGE_DIVIDER))) {
                return;
            }

            if (!hide) {
                aFlags = aFlags & ~FLAG_HIDE_CHANNEL_IMAGE_DIVIDER;
            } else {
                aFlags = aFlags | FLAG_HIDE_CHANNEL_IMAGE_DIVIDER;
            }
        }

        void setImageOnItemEnabled(boolean enabled) {
            if (enabled != (FLAG_IMAGE_ENABLED_ON_ITEM == (aFlags & FLAG_IMAGE_ENABLED_ON_ITEM))) {
                if (!enabled) {
                    aFlags = aFlags & ~FLAG_IMAGE_ENABLED_ON_ITEM;
                } else {
                    aFlags = aFlags | FLAG_IMAGE_ENABLED_ON_ITEM;
                }
            }

            if (aItemContainer != null) {
                aItemContainer.setImageOnItemEnabled(enabled);
            }
        }

        /**
         * Records whether this position starts a new day; setChannelImageAndHeader still hides the
         * header when no broadcast is bound.
         */
        private void setShowHeader(boolean showHeader) {
            if (showHeader == (FLAG_SHOW_HEADER == (aFlags & FLAG_SHOW_HEADER))) {
                return;
            }

            if (!showHeader) {
                aFlags = aFlags & ~FLAG_SHOW_HEADER;
            } else {
                aFlags = aFlags | FLAG_SHOW_HEADER;
            }
        }

        private void setShowDeleteView(boolean show) {
            if (show != (FLAG_SHOW_DELETE_VIEW == (aFlags & FLAG_SHOW_DELETE_VIEW))) {
                if (!show) {
                    aFlags = aFlags & ~FLAG_SHOW_DELETE_VIEW;
                } else {
                    aFlags = aFlags | FLAG_SHOW_DELETE_VIEW;
                }
            }

            if (aItemContainer != null) {
                aItemContainer.setShowDeleteView(show);
            }
        }

        /**
         * Without an item container, the item view itself must be a LinearLayout; its weight sum
         * is set to 1 for a single column and 2 for two columns.
         */
        private void setSingleColumn(boolean isSingleColumn) {
            final boolean isSingleColumnCurrent = FLAG_SINGLE_COLUMN == (aFlags & FLAG_SINGLE_COLUMN);
            if (isSingleColumnCurrent != isSingleColumn) {
                // update the intern flag
                aFlags = (aFlags & ~FLAG_SINGLE_COLUMN) | (isSingleColumn ? FLAG_SINGLE_COLUMN : 0);
            }

            // apply the change to the container
            if (aItemContainer != null) {
                aItemContainer.setSingleColumn(isSingleColumn);
            } else {
                ((LinearLayout) itemView).setWeightSum(isSingleColumn ? 1 : 2);
            }
        }

        /**
         * Formats the time as a long day label through CalendarUtil and assigns it only when it
         * differs from the current text, so an unchanged label is not set again.
         */
        public void setTime(int time) {
            if (aHeader != null) {
                final String date = CalendarUtil.formatLongDaySelection(aHeader.getContext(), time);

                if (!TextUtils.equals(date, aHeader.getText())) {
                    aHeader.setText(date);
                }
            }
        }

        public void setTime(String timeText) {
            if ((aHeader != null) && !TextUtils.equals(timeText, aHeader.getText())) {
                aHeader.setText(timeText);
            }
        }

        /**
         * Runs on every bind. When the existing target's equals(null, channelId) check reports a
         * mismatch, that target is revoked and dropped and the stall listener is unregistered; a
         * new target is then made for a positive id, and whichever target remains is triggered. A
         * reset passes -1, so no new target is created for it.
         */
        private void setChannelImageAndHeader(int channelId, final BroadcastNG broadcast) {
            if (aViewChannel != null) {
                if (aChannelImageTarget != null && !aChannelImageTarget.equals(null, channelId)) {
                    aChannelImageTarget.revoke();
                    aChannelImageTarget = null;

                    if (aStallListener != null) {
                        GlobalStallUpdateService.unregisterStallUpdateListener(aStallListener);
                    }
                }

                // Ids of zero or below never create a target; rows bound past the end use 0 and
                // resets use -1.
                if (channelId > 0 && aChannelImageTarget == null) {
                    aChannelImageTarget = new ImageTarget(aViewChannel.getContext(), channelId);
                }
                if (aChannelImageTarget != null) {
                    aChannelImageTarget.trigger();
                }
            }

            // Divider and shadow visibility come from the holder bits that updateHolderVisuals
            // set, which onBindViewHolder runs before setData.
            if (aChannelImageDivider != null) {
                aChannelImageDivider.setVisibility(
                        (FLAG_HIDE_CHANNEL_IMAGE_DIVIDER == (aFlags & FLAG_HIDE_CHANNEL_IMAGE_DIVIDER)) ?
                                View.GONE : View.VISIBLE);
            }

            if (aChannelImageShadow != null) {
                aChannelImageShadow.setVisibility(
                        (FLAG_SHOW_CHANNEL_IMAGE_SHADOW == (aFlags & FLAG_SHOW_CHANNEL_IMAGE_SHADOW)) ?
                                View.VISIBLE : View.GONE);
            }

            // The header shows only when this position is marked as a day start and a broadcast is
            // bound, and its label is reassigned only when it changed.
            if (aHeader != null) {
                if ((FLAG_SHOW_HEADER == (aFlags & FLAG_SHOW_HEADER))
                        && broadcast != null) {
                    final String date = CalendarUtil.formatLongDaySelection(aHeader.getContext(), broadcast.time);

                    if (!TextUtils.equals(date, aHeader.getText())) {
                        aHeader.setText(date);
                    }

                    aHeader.setVisibility(View.VISIBLE);
                } else {
                    aHeader.setVisibility(View.GONE);
                }
            }
        }

        private void setData(BroadcastNG broadcast) {
        }

        /**
         * Resolves the broadcast at broadcastIndex in the channel's array and falls back to null
         * for a negative or out-of-range index or missing data. Example: with an array of 3, index
         * 2 gives the last entry and index 3 gives null. The container then receives the raw
         * channel, data and index rather than the resolved broadcast.
         */
        private void setData(int channelId, BroadcastChannelNG aBroadcastChannelNG, int broadcastIndex) {
            final BroadcastNG broadcast;

            // pick the broadcast at the given index, if there is one
            if (null != aBroadcastChannelNG
                    && broadcastIndex >= 0
                    && null != aBroadcastChannelNG.broadcasts
                    && broadcastIndex < aBroadcastChannelNG.broadcasts.length) {
                broadcast = aBroadcastChannelNG.broadcasts[broadcastIndex];
            } else {
                broadcast = null;
            }

            setChannelImageAndHeader(channelId, broadcast);

            if (aItemContainer != null) {
                // The image-on-item bit is sent to the container again, ahead of its data.
                aItemContainer.setImageOnItemEnabled((FLAG_IMAGE_ENABLED_ON_ITEM == (aFlags & FLAG_IMAGE_ENABLED_ON_ITEM)));

                aItemContainer.setData(channelId, aBroadcastChannelNG, broadcastIndex);
            }
        }

        /**
         * Reacts to global stall-update changes by switching the current image target's fast-only
         * mode and triggering it again; with no target bound it does nothing.
         */
        private class StallListener implements GlobalStallUpdateService.IStallUpdateListener {

            @Override
            public void onStallUpdateChanged(boolean aStallUpdates) {
                if (aChannelImageTarget != null) {
                    aChannelImageTarget.setFastOnly(aStallUpdates);
                    aChannelImageTarget.trigger();
                }

            }
        }

        /**
         * Logo request tied to one holder; only channelId is passed to the base, and the other
         * arguments are null or 0.
         */
        private class ImageTarget
                extends AbstractImageTarget {
            ImageTarget(
                    Context context,
                    int channelId) {
                super(context, null, null, channelId, 0, null);
            }

            @Override
            protected void onChannelBitmap(Bitmap aBitmap, boolean aFastQualityOnly) {
                // is this target outdated?
                if (aChannelImageTarget != this) {
                    // A result for a target the holder has since replaced is revoked rather than
                    // shown, so a slow load cannot overwrite a newer channel's logo.
                    revoke();
                    return;
                }

                aViewChannel.setImageBitmap(aBitmap);
            }

            @Override
            protected void onRevokeBitmap() {
                // is this target outdated?
                if (aChannelImageTarget != this) {
                    // A replaced target must not clear the image that now belongs to the current
                    // target.
                    return;
                }

                aViewChannel.setImageDrawable(null);
            }

        }
    }

    /**
     * Spacing and shadow decoration for the list. Every row gets a divider-sized gap below it, and
     * adapter position 0 also gets one above. onDrawOver paints a gradient shadow under every
     * child, plus an overlay rectangle when the app is a tablet app and the context is an
     * IGenreSwitcher showing genre 0.
     */
    public static class ItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable aDrawable;
        private Drawable aDrawableOverlay;
        private boolean aAllowOverlay;
        private final Context aContext;

        public ItemDecoration(final Context aContext) {
            // Decided once from the context: only a tablet app allows the overlay.
            this.aAllowOverlay =
                    AbstractApplication.isTabletApp(aContext);

            this.aContext = aContext;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state) {
            RecyclerView.ViewHolder childViewHolder = parent.getChildViewHolder(view);

            // Example: with a divider size of 8 px, the first row gets 8 px above and 8 px below,
            // and every later row gets 8 px below only, so rows end up 8 px apart.
            int height = parent.getResources().getDimensionPixelSize(R.dimen.bc_list_row_dividerSize);
            outRect.set(0, 0, 0, height);
            if (childViewHolder instanceof BaseViewHolder
                    && childViewHolder.getAbsoluteAdapterPosition() == 0) {
                outRect.top = height;
            }
        }

        @Override
        public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // The drawables are made lazily on the first draw because their sizes come from the
            // parent's resources; the shadow starts with zero width and the shadow height as its
            // bottom.
            if (aDrawable == null) {
                aDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{(int) 0x7f000000, 0x00000000});
                aDrawable.setBounds(
                        0, 0, 0,
                        parent.getResources().getDimensionPixelSize(R.dimen.bc_list_row_shadow_bottom_height));
            }

            // The overlay is made only when allowed, and its bounds stay fixed: row size wide and
            // shadow height tall.
            if (aDrawableOverlay == null
                    && aAllowOverlay == true) {
                aDrawableOverlay = new ColorDrawable(0xe6ffffff);
                aDrawableOverlay.setBounds(
                        0, 0, parent.getResources().getDimensionPixelSize(R.dimen.bc_list_row_size),
                        parent.getResources().getDimensionPixelSize(R.dimen.bc_list_row_shadow_bottom_height));
            }

            // The width is refreshed on every pass so the shadow spans the current parent width,
            // while getBounds().bottom keeps the height set at creation.
            aDrawable.setBounds(0, 0, parent.getWidth(), aDrawable.getBounds().bottom);

            for (int i = 0, l = parent.getChildCount(); i < l; i++) {
                View child = parent.getChildAt(i);
                // Both drawables draw at the origin after a translation to the child's bottom;
                // save and restore keep the translations from adding up across children.
                c.save();
                c.translate(0, child.getBottom());

                aDrawable.draw(c);

                // The genre check runs for each child on each pass, so a change of genre takes
                // effect on the next draw.
                if (aDrawableOverlay != null
                        && aContext instanceof IGenreSwitcher
                        && ((IGenreSwitcher) aContext).getCurrentGenreId() == 0) {
                    aDrawableOverlay.draw(c);
                }

                c.restore();
            }
        }
    }

    /**
     * Bits shared by the adapter's aFlags and each holder's aFlags. The two scroll bits are
     * adapter-only requests that onAttachedToRecyclerView acts on; the other bits are display
     * options that updateHolderVisuals copies into holders.
     */
    private static final int FLAG_SINGLE_COLUMN = 0x00000001;
    private static final int FLAG_SHOW_HEADER = 2;
    private static final int FLAG_SHOW_DELETE_VIEW = 4;
    private static final int FLAG_SCROLL_TO_FIRST_RUNNING = 8;
    private static final int FLAG_SCROLL_INITIAL = 16;
    private static final int FLAG_IMAGE_ENABLED_ON_ITEM = 0x00000020;
    private static final int FLAG_HIDE_CHANNEL_IMAGE_DIVIDER = 0x00000040;
    private static final int FLAG_SHOW_CHANNEL_IMAGE_SHADOW = 0x00000080;
    private static final int FLAG_ALLOW_DRAG = 0x00000100;

    /**
     * Ad placement type passed to every IAdDistributor query.
     */
    private final int aAdViewType;
    /**
     * Rows as the RecyclerView currently knows them; only updateData changes this list, and each
     * change comes with the matching notify call.
     */
    private ArrayList<RowData> aRowData = new ArrayList<>();
    /**
     * Data this adapter listens to; setData moves the listener registration whenever this changes.
     */
    private BroadcastDataNG aData;
    private OnBroadcastClickListener aOnBroadcastClickListener;
    /**
     * Targets for the initial-scroll request: an adapter position for plain scrolling, or a pixel
     * offset when the list's tag is an IScrollController.
     */
    private int initialScrollFirstVisibleItem = 0;
    private int aInitialScrollPositionY = 0;
    /**
     * Adapter-wide flag bits; starts single-column.
     */
    private int aFlags = FLAG_SINGLE_COLUMN;

    /**
     * Every RecyclerView this adapter is attached to. Its size gates the observer and PaymentVault
     * registration, and AdvertisingViewHolder.reset checks whether it is empty.
     */
    private final ArrayList<RecyclerView> aRecyclerViews = new ArrayList<>(1);
    /**
     * One fixed delegate handed to every holder. It looks up the client listener at click time,
     * passes the adapter's aData in place of the data argument, and returns false when no listener
     * is set.
     */
    private final OnBroadcastClickListener aOnBroadcastClickDelegate = new OnBroadcastClickListener() {
        @Override
        public boolean onBroadcastLongClicked(long broadcastId, BroadcastDataNG broadcastDataNG, View view) {
            return aOnBroadcastClickListener != null
                    && aOnBroadcastClickListener.onBroadcastLongClicked(
                    broadcastId, aData, view);
        }

        @Override
        public boolean onBroadcastClicked(long broadcastId, BroadcastDataNG broadcastDataNG, View view) {
            return aOnBroadcastClickListener != null
                    && aOnBroadcastClickListener.onBroadcastClicked(
                    broadcastId, aData, view);
        }
    };
    /**
     * Adapter positions that start a new local day, filled by recalculateHeaders.
     */
    private IntSet aHeaderItems = new IntSet();
    /**
     * Recalculates headers after every kind of change notification. Adapter notify calls reach
     * their observers synchronously, so the header positions are current before the changed rows
     * are bound again.
     */
    private RecyclerView.AdapterDataObserver aObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            recalculateHeaders();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            recalculateHeaders();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
            recalculateHeaders();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            recalculateHeaders();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
            recalculateHeaders();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            recalculateHeaders();
        }
    };
    /**
     * Queried as an IAdDistributor both when rows are built and when ad views are created.
     */
    private Activity aActivity;

    public BroadcastListRecyclerWithSlideAdapter(Activity activity, int adViewType) {
        aActivity = activity;
        aAdViewType = adViewType;
    }

    /**
     * Highlights data is laid out as one row per broadcast of its first channel, and anything else
     * as one row per channel. The mode is read from aData, not from the argument passed to
     * updateData.
     */
    private boolean isSingleRowData() {
        return aData != null && aData.type == BroadcastDataNG.TYPE_HIGHLIGHTS;
    }

    // ##########################################################################
    // holder methods
    // ##########################################################################

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Broadcast rows all share one layout and the shared click delegate.
        if (RowData.VIEW_TYPE_BROADCAST == viewType) {
            return new BroadcastRowViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bc_list_row_slide, parent, false), aOnBroadcastClickDelegate);
        }

        // Ad view types are VIEW_TYPE_ADVERTISING plus the row's ad position, so subtracting it
        // recovers that position. Example: an ad row at ad position 3 reports
        // VIEW_TYPE_ADVERTISING + 3 and is created with position 3.
        if (RowData.VIEW_TYPE_ADVERTISING <= viewType) {
            return new AdvertisingViewHolder(createAdViewHolder(parent, viewType - RowData.VIEW_TYPE_ADVERTISING));
        }

        // Any type matching neither branch is rejected.
        throw new IllegalStateException("unknown viewType found");
    }
    /**
     * Builds the item view for an ad holder from the activity's ad for this placement and
     * position.
     */
    private View createAdViewHolder(ViewGroup parent, int adviewPosition) {
        // The parent is cast to RecyclerView, so this expects the list itself as parent with a
        // layout manager set; the manager's default params are widened to full width.
        final RecyclerView.LayoutManager aLayoutManager = ((RecyclerView) parent).getLayoutManager();
        final RecyclerView.LayoutParams layoutParams = aLayoutManager.generateDefaultLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Only an IAdDistributor activity is asked; any other activity yields null here.
        final View adView = (aActivity instanceof IAdDistributor) ?
                ((IAdDistributor) aActivity).getAdView(aAdViewType, adviewPosition, true, -1, null)
                : null;
        // When the activity is not an IAdDistributor or returns no view, this returns an empty
        // placeholder view, which is then passed to the holder as its item view.
        if (adView == null) {
            return new View(parent.getContext());
        }

        adView.setLayoutParams(layoutParams);

        return adView;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Visual bits are copied first because setData reads the holder's header, divider, shadow
        // and image bits.
        updateHolderVisuals(holder, position);

        if (holder instanceof BroadcastRowViewHolder) {
            BroadcastRowViewHolder bh = (BroadcastRowViewHolder) holder;

            if (aRowData.size() > position) {
                RowData rowData = aRowData.get(position);

                // The layout mode decides which holder setData binds the row.
                if (isSingleRowData()) {
                    bh.setData(rowData.broadcast);
                } else {
                    bh.setData(rowData.channelId, rowData.data, rowData.broadcastIdx);
                }
            } else {
                // Positions beyond aRowData bind empty data: in the channel layout that is channel
                // 0, no channel data and index -1.
                if (isSingleRowData()) {
                    bh.setData(null);
                } else {
                    bh.setData(0, null, -1);
                }
            }

        }
    }

    /**
     * Copies each adapter bit into a broadcast holder, where the header bit also requires the
     * position to be in aHeaderItems. Ad holders take only the shadow bit, which controls their
     * image.
     */
    private void updateHolderVisuals(BaseViewHolder holder, int position) {
        if (holder instanceof BroadcastRowViewHolder) {
            final BroadcastRowViewHolder viewHolder = (BroadcastRowViewHolder) holder;

            viewHolder.setSingleColumn(FLAG_SINGLE_COLUMN == (aFlags & FLAG_SINGLE_COLUMN));
            viewHolder.setShowHeader(FLAG_SHOW_HEADER == (aFlags & FLAG_SHOW_HEADER)
                    && aHeaderItems.has(position));
            viewHolder.setShowDeleteView(FLAG_SHOW_DELETE_VIEW == (aFlags & FLAG_SHOW_DELETE_VIEW));
            viewHolder.setImageOnItemEnabled((FLAG_IMAGE_ENABLED_ON_ITEM == (aFlags & FLAG_IMAGE_ENABLED_ON_ITEM)));
            viewHolder.setHideChannelImageDivider((FLAG_HIDE_CHANNEL_IMAGE_DIVIDER == (aFlags & FLAG_HIDE_CHANNEL_IMAGE_DIVIDER)));
            viewHolder.setShowChannelImageShadow((FLAG_SHOW_CHANNEL_IMAGE_SHADOW == (aFlags & FLAG_SHOW_CHANNEL_IMAGE_SHADOW)));
            viewHolder.setAllowDrag((FLAG_ALLOW_DRAG == (aFlags & FLAG_ALLOW_DRAG)));

        } else if (holder instanceof AdvertisingViewHolder) {
            ((AdvertisingViewHolder) holder).setShowImage(FLAG_SHOW_CHANNEL_IMAGE_SHADOW == (aFlags & FLAG_SHOW_CHANNEL_IMAGE_SHADOW));
        }
    }

    /**
     * Re-applies the bits to holders currently laid out in each attached list, found through the
     * item-view tags. It does not rebind data, so the header, divider and shadow bits, which only
     * setData applies, show after the next bind.
     */
    private void updateVisibleHolderVisuals() {
        for (RecyclerView view : aRecyclerViews) {
            for (int i = 0, l = view.getChildCount(); i < l; i++) {
                final View childAt = view.getChildAt(i);
                if (childAt != null && childAt.getTag() instanceof BaseViewHolder) {
                    final RecyclerView.ViewHolder childViewHolder = (RecyclerView.ViewHolder) childAt.getTag();

                    // The holder's current adapter position decides its header bit.
                    updateHolderVisuals((BaseViewHolder) childViewHolder, childViewHolder.getAdapterPosition());
                }
            }
        }
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        // Frees per-type state when a holder is recycled: the ad is torn down when no list is
        // attached, and a broadcast row resets its image target and data.
        holder.reset();
    }

    @Override
    public void onViewDetachedFromWindow(BaseViewHolder holder) {
        if (holder instanceof AdvertisingViewHolder) {
            // Detached ad views are stashed through AdsFactory rather than destroyed; destruction
            // is left to reset once no list is attached.
            AdsFactory.onStashSharedAd(holder.itemView);
        }
    }

    /**
     * Returns null past the end, and otherwise whatever the row reports; recalculateHeaders and
     * scrollToFirstRunning skip rows that give null.
     */
    private BroadcastNG getRealItem(int position) {
        if (aRowData.size() > position) {
            return aRowData.get(position).getBroadcast();
        } else {
            return null;
        }
    }

    // ##########################################################################
    // adapter methods
    // ##########################################################################

    @Override
    public int getItemCount() {
        return aRowData.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (aRowData.size() > position) {
            if (aRowData.get(position).isAdRow) {
                return RowData.VIEW_TYPE_ADVERTISING + aRowData.get(position).adPositioning;
            }
            return RowData.VIEW_TYPE_BROADCAST;
        }
        // Past the end, -1 is returned.
        return -1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Only the first attached list processes a pending scroll-to-first-running request and
        // registers the observer and the PaymentVault callback; later lists reuse these
        // registrations.
        if (aRecyclerViews.add(recyclerView)) {
            if (aRecyclerViews.size() == 1) {
                // process marks / ...
                if (FLAG_SCROLL_TO_FIRST_RUNNING == (aFlags & FLAG_SCROLL_TO_FIRST_RUNNING)) {
                    // The request stays pending when no scroll happens, for example while the data
                    // is not done, so a later first attach can try again.
                    if (scrollToFirstRunning(recyclerView)) {
                        // remove the marker, we already scrolled
                        aFlags = aFlags & ~FLAG_SCROLL_TO_FIRST_RUNNING;
                    }
                }

                // register the listener
                registerAdapterDataObserver(aObserver);
                PaymentVault.INSTANCE.addAsyncDataLoadCallback(this);
            }

            // The initial-scroll bit is not cleared here, so it applies on every attach. A pixel
            // offset is used when the list's tag is an IScrollController; otherwise only a
            // position above 0 is scrolled to.
            if (FLAG_SCROLL_INITIAL == (aFlags & FLAG_SCROLL_INITIAL)) {
                final Object scrollController = recyclerView.getTag();
                if (scrollController instanceof IScrollController) {
                    ((IScrollController) scrollController).scrollRecyclerView(aInitialScrollPositionY, -1);
                } else if (initialScrollFirstVisibleItem > 0) {
                    recyclerView.scrollToPosition(initialScrollFirstVisibleItem);
                }
            }
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Mirror of attach: the last detached list unregisters both, which keeps the registrations
        // balanced.
        if (aRecyclerViews.remove(recyclerView)) {
            // check if we're done here
            if (aRecyclerViews.size() == 0) {
                unregisterAdapterDataObserver(aObserver);
                PaymentVault.INSTANCE.removeAsyncDataLoadCallback(this);
            }
        }
    }

    /**
     * Acts only on finished highlights data (done == 1) with a positive clock. It finds the first
     * row whose broadcast ends after now and scrolls there, then a posted scrollBy moves up by one
     * divider size so the gap above that row shows. Example: end times 100, 200 and 300 with now
     * 150 select index 1. Returns whether a scroll happened.
     */
    private boolean scrollToFirstRunning(final RecyclerView recyler) {
        if (aRowData.size() > 0
                && aData != null
                && aData.type == BroadcastDataNG.TYPE_HIGHLIGHTS
                && aData.done == 1) {
            final int now = TimeUtil.getTimeInt();
            if (now > 0) {
                for (int i = 0, len = aRowData.size(); i < len; ++i) {
                    BroadcastNG broadcast = aRowData.get(i).getBroadcast();
                    if (broadcast != null && broadcast.timeEnd > now) {
                        recyler.scrollToPosition(i);
                        recyler.post(new Runnable() {
                            @Override
                            public void run() {
                                recyler.scrollBy(0, -recyler.getResources().getDimensionPixelSize(R.dimen.bc_list_row_dividerSize));
                            }
                        });
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each adapter setter below follows one pattern: it flips the bit only when the value differs
     * and then refreshes the visible holders, so passing an unchanged value does nothing.
     */
    public void setAllowDrag(boolean allow) {
        if (allow != (FLAG_ALLOW_DRAG == (aFlags & FLAG_ALLOW_DRAG))) {
            if (!allow) {
                aFlags = aFlags & ~FLAG_ALLOW_DRAG;
            } else {
                aFlags = aFlags | FLAG_ALLOW_DRAG;
            }

            updateVisibleHolderVisuals();
        }
    }

    public void setImageOnItemEnabled(boolean enabled) {
        if (enabled != (FLAG_IMAGE_ENABLED_ON_ITEM == (aFlags & FLAG_IMAGE_ENABLED_ON_ITEM))) {
            if (!enabled) {
                aFlags = aFlags & ~FLAG_IMAGE_ENABLED_ON_ITEM;
            } else {
                aFlags = aFlags | FLAG_IMAGE_ENABLED_ON_ITEM;
            }

            updateVisibleHolderVisuals();
        }
    }

    /**
     * Defines whether the list contents should be shown in a single column or in two columns.
     *
     * @param isSingleColumn <code>true</code> if only in one column.
     */
    public void setSingleColumn(boolean isSingleColumn) {
        final boolean isSingleColumnCurrent = FLAG_SINGLE_COLUMN == (aFlags & FLAG_SINGLE_COLUMN);
        if (isSingleColumnCurrent == isSingleColumn) {
            return;
        }

        // update the intern flag
        aFlags = (aFlags & ~FLAG_SINGLE_COLUMN) | (isSingleColumn ? FLAG_SINGLE_COLUMN : 0);

        updateVisibleHolderVisuals();
    }

    /**
     * The delegate reads this at click time, so a new listener also applies to rows already bound.
     */
    public void setOnBroadcastClickListener(OnBroadcastClickListener onBroadcastClickListener) {
        aOnBroadcastClickListener = onBroadcastClickListener;
    }

    /**
     * Marks each position whose broadcast falls on a different local day from the previous
     * broadcast. Rows without a broadcast are skipped and do not reset the day, and today starts
     * at 0. Example: days 20, 20, null, 21 mark positions 0 and 3. With headers off, the set stays
     * empty.
     */
    private void recalculateHeaders() {
        aHeaderItems.clear();

        if (FLAG_SHOW_HEADER == (aFlags & FLAG_SHOW_HEADER)) {
            if (aRowData.size() > 0) {
                int today = 0;
                for (int i = 0; i < getItemCount(); ++i) {
                    BroadcastNG item = getRealItem(i);
                    if (item == null) {
                        continue;
                    }
                    final int itemDay = BroadcastFactoryNG.getLocalDay(item.time);
                    if (itemDay != today) {
                        aHeaderItems.add(i);
                        today = itemDay;
                    }
                }
            }
        }
    }

    public BroadcastDataNG getData() {
        return aData;
    }

    /**
     * Moves the listener from the old data to the new one and rebuilds the rows. Passing null when
     * nothing is set returns early; passing null otherwise detaches the listener and clears all
     * rows. Setting the same object again removes and re-adds its listener.
     */
    public void setData(BroadcastDataNG data) {
        if (data != null) {
            if (aData != null) {
                aData.removeListener(this);
                aData = null;
            }
        } else {
            if (aData == null) {
                return;
            }
            aData.removeListener(this);
        }
        aData = data;
        if (aData != null) {
            aData.addListener(this);
        }

        updateData(aData);
    }

    // ##########################################################################
    // data loading methods
    // ##########################################################################

    @Override
    public void onBroadcastDataStart(BroadcastDataNG data) {
        // All four callbacks rebuild from the data they receive; the layout mode still follows
        // aData.
        updateData(data);
    }

    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG data) {
        updateData(data);
    }

    @Override
    public void onBroadcastDataFailed(BroadcastDataNG data, String errorMessage, int errorCode) {
        updateData(data);
    }

    @Override
    public void onBroadcastDataDone(BroadcastDataNG data) {
        updateData(data);
    }

    public void setHideChannelImageDivider(boolean aHideChannelImageDivider) {
        if (aHideChannelImageDivider != (FLAG_HIDE_CHANNEL_IMAGE_DIVIDER == (aFlags & FLAG_HIDE_CHANNEL_IMAGE_DIVIDER))) {
            if (!aHideChannelImageDivider) {
                aFlags = aFlags & ~FLAG_HIDE_CHANNEL_IMAGE_DIVIDER;
            } else {
                aFlags = aFlags | FLAG_HIDE_CHANNEL_IMAGE_DIVIDER;
            }

            updateVisibleHolderVisuals();
        }
    }

    public void setShowChannelImageShadow(boolean showShadow) {
        if (showShadow != (FLAG_SHOW_CHANNEL_IMAGE_SHADOW == (aFlags & FLAG_SHOW_CHANNEL_IMAGE_SHADOW))) {
            if (!showShadow) {
                aFlags = aFlags & ~FLAG_SHOW_CHANNEL_IMAGE_SHADOW;
            } else {
                aFlags = aFlags | FLAG_SHOW_CHANNEL_IMAGE_SHADOW;
            }

            updateVisibleHolderVisuals();
        }
    }

    /**
     * recalculateHeaders runs only from the data observer, so after headers are turned on the
     * header positions are refilled on the next data notification.
     */
    public void setShowHeaders(boolean showHeader) {
        if (showHeader != (FLAG_SHOW_HEADER == (aFlags & FLAG_SHOW_HEADER))) {
            if (!showHeader) {
                aFlags = aFlags & ~FLAG_SHOW_HEADER;
            } else {
                aFlags = aFlags | FLAG_SHOW_HEADER;
            }

            updateVisibleHolderVisuals();
        }
    }

    public void setShowDeleteView(boolean showDeleteView) {
        if (showDeleteView != (FLAG_SHOW_DELETE_VIEW == (aFlags & FLAG_SHOW_DELETE_VIEW))) {
            if (!showDeleteView) {
                aFlags = aFlags & ~FLAG_SHOW_DELETE_VIEW;
            } else {
                aFlags = aFlags | FLAG_SHOW_DELETE_VIEW;
            }

            updateVisibleHolderVisuals();
        }
    }

    /**
     * These requests are acted on in onAttachedToRecyclerView, so they need to be made before
     * attaching to apply on that attach.
     */
    public void markInitialScrollToPosition(int scrollToPosition) {
        aFlags = aFlags | FLAG_SCROLL_INITIAL;
        initialScrollFirstVisibleItem = scrollToPosition;
    }

    public void markInitialScroll(int scrollPositionY) {
        aFlags = aFlags | FLAG_SCROLL_INITIAL;
        aInitialScrollPositionY = scrollPositionY;
    }

    /**
     * Cleared on the first attach whose scroll succeeds.
     */
    public void markScrollToFirstRunning() {
        aFlags = aFlags | FLAG_SCROLL_TO_FIRST_RUNNING;
    }

    @Override
    public void onAsyncDataLoaded() {
        // Rebuilds from aData so that ad placement is queried again.
        updateData(aData);
    }

    /**
     * Builds the full row list into newContent, then reconciles aRowData with it. Trailing rows
     * are removed or appended with a range or single notification, and the shared prefix is
     * compared row by row, with replaced rows reported through notifyItemChanged.
     */
    private void updateData(BroadcastDataNG data) {
        int oldSize = aRowData.size();

        // Missing data or missing rows empty the list, with a removal notice only when rows
        // existed.
        if (data == null || data.rows == null) {
            aRowData.clear();
            if (oldSize > 0) {
                notifyItemRangeRemoved(0, oldSize);
            }
            return;
        }

        final ArrayList<RowData> newContent = new ArrayList<>();
        // Each source item gets adSrc as its ad slot. When the distributor has an ad at that slot,
        // an ad row is placed before the item's data row and shifts the later rows. Example: three
        // broadcasts with an ad only at slot 1 give B0, ad(1), B1, B2.
        if (isSingleRowData()) {
            // diff mode for single channel data
            int iHelper = 0;
            // Only the first channel row is used in this mode.
            BroadcastChannelNG channelData = data.rows[0];

            if (channelData != null && channelData.broadcasts != null && channelData.broadcasts.length > 0) {
                int adSrc = 0;
                for (int i = 0, l = channelData.broadcasts.length; i < l; ++i) {
                    RowData entry = null;
                    if (aActivity instanceof IAdDistributor) {
                        if (((IAdDistributor) aActivity).hasAdViewAtPosition(aAdViewType, adSrc, -1)) {
                            if (newContent.size() <= iHelper) {
                                // A new ad row records its slot and the data's genre.
                                entry = RowData.adRow(adSrc, data.genre);
                                newContent.add(entry);
                            } else {
                                if (!newContent.get(iHelper).isAdRow) {
                                    entry = newContent.get(iHelper);
                                    entry.setToAd();
                                    entry.genreId = data.genre;
                                }
                            }
                            if (entry != null) {
                                // The distributor's maximum height for that placement is stored on
                                // the row.
                                entry.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(aAdViewType, adSrc, -1));
                            }
                            ++iHelper;
                        }
                    }

                    if (newContent.size() <= iHelper) {
                        entry = RowData.dataRow(channelData.broadcasts[i]);
                        newContent.add(entry);
                    } else {
                        entry = newContent.get(iHelper);
                        entry.refreshWithData(channelData.broadcasts[i]);
                    }
                    ++iHelper;
                    ++adSrc;
                }
            }
        } else {
            // diff mode for multiple channels data
            int adSrc = 0;
            // Same ad placement per channel row; each data row also carries data.date.
            int iHelper = 0;
            for (int i = 0, l = data.rows.length; i < l; ++i) {
                RowData entry = null;
                if (aActivity instanceof IAdDistributor) {
                    if (((IAdDistributor) aActivity).hasAdViewAtPosition(aAdViewType, adSrc, -1)) {
                        if (newContent.size() <= iHelper) {
                            entry = RowData.adRow(adSrc, data.genre);
                            newContent.add(entry);
                        } else {
                            if (!newContent.get(iHelper).isAdRow) {
                                entry = newContent.get(iHelper);
                                entry.setToAd();
                                entry.genreId = data.genre;
                            }
                        }
                        if (entry != null) {
                            entry.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(aAdViewType, adSrc, -1));
                        }
                        ++iHelper;
                    }
                }
                if (newContent.size() <= iHelper) {
                    entry = RowData.dataRow(data.rows[i], data.date);
                    newContent.add(entry);
                } else {
                    entry = newContent.get(iHelper);
                    entry.refreshWithData(data.rows[i], data.date);
                }
                // Optional per-row overrides, the starting broadcast index and the channel id,
                // applied only where those arrays reach this row.
                if (data.rowPositions != null && data.rowPositions.length > i) {
                    entry.broadcastIdx = data.rowPositions[i];
                }
                if (data.rowChannelIds != null && data.rowChannelIds.length > i) {
                    entry.channelId = data.rowChannelIds[i];
                }
                ++iHelper;
                ++adSrc;
            }
        }

        int newSize = newContent.size();

        // Sizes are matched first so that positions below the smaller size can then be compared in
        // place.
        if (newSize != oldSize) {
            if (oldSize > newSize) {
                // Example: old 5 and new 3 trims positions 3 and 4 and reports
                // notifyItemRangeRemoved(3, 2); old 5 and new 4 reports notifyItemRemoved(4).
                while (aRowData.size() > newSize) {
                    aRowData.remove(aRowData.size() - 1);
                }
                int rangeCount = oldSize - newSize;
                if (rangeCount > 1) {
                    notifyItemRangeRemoved(newSize, rangeCount);
                } else {
                    notifyItemRemoved(aRowData.size());
                }
            } else if (newSize > oldSize) {
                // Appends the new tail in order; older entries at lower positions stay until the
                // comparison below.
                for (int i = oldSize, l = newSize - 1; i <= l; ++i) {
                    aRowData.add(i, newContent.get(i));
                }
                int rangeCount = newSize - oldSize;
                if (rangeCount > 1) {
                    notifyItemRangeInserted(oldSize, rangeCount);
                } else {
                    // When exactly one row was added, this reports position oldSize, the index of
                    // the appended row. For example, old 4 and new 5 reports position 4.
                    notifyItemInserted(oldSize);
                }
            }
        }

        // Replaces each row in the shared prefix that RowData.equals says differs, and reports it
        // as changed; appended or removed positions are not compared again.
        int minSize = Math.min(oldSize, newSize);
        for (int i = 0; i < minSize; i++) {
            if (!aRowData.get(i).equals(newContent.get(i))) {
                aRowData.remove(i);
                aRowData.add(i, newContent.get(i));
                notifyItemChanged(i);
            }
        }
    }

    // ##########################################################################
    // advertising methods
    // ##########################################################################

    public void pokeAdItems(RecyclerView view) {
    }
}
