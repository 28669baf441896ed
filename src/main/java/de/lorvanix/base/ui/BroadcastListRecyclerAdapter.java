/*
 * Turns broadcast data into the rows of a RecyclerView list, putting advertising rows between the
 * data rows when the activity is an IAdDistributor that reports a placement. There are two
 * layouts. For highlights data, each broadcast of the first channel becomes its own row. For other
 * data, each channel becomes a row that shows one or two broadcasts. Each update goes through
 * updateData, which builds a fresh row list, reconciles it with aRowData and sends fine-grained
 * notify calls. An AdapterDataObserver then rebuilds the day-header indices, and a bit field of
 * flags controls columns, headers, delete views and the pending scroll requests.
 */
package de.lorvanix.base.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.base.R;
import de.evlator.ads.AdsFactory;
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
import java.util.Arrays;

/**
 * Adapter for one or more RecyclerViews at once. It listens to the current BroadcastDataNG and to
 * PaymentVault load callbacks while at least one view is attached.
 */
public class BroadcastListRecyclerAdapter extends GlobalStallUpdateRecyclerAdapter<BroadcastListRecyclerAdapter.BaseViewHolder> implements IBroadcastDataNGListener, IAsyncDataLoadCallback {

  /**
   * Bit flags combined in aFlags. The adapter's copy decides layout and pending scrolls, and each
   * row holder keeps its own copy of the first three bits.
   */
  private static final int FLAG_SINGLE_COLUMN = 0x01;

  private static final int FLAG_SHOW_HEADER = 0x02;

  private static final int FLAG_SHOW_DELETE_VIEW = 0x04;

  private static final int FLAG_SCROLL_TO_FIRST_RUNNING = 0x08;

  private static final int FLAG_SCROLL_INITIAL = 0x10;

  /**
   * Asked for ad views and ad placement heights when it implements IAdDistributor.
   */
  private final Activity aActivity;

  /**
   * Passed unchanged to every IAdDistributor call so the activity can tell which ad slot set is
   * meant.
   */
  private final int aAdViewType;

  /**
   * Adapter position to scroll to on attach. It is used only when the RecyclerView's tag is not an
   * IScrollController and the value is above zero.
   */
  private int initialScrollFirstVisibleItem = 0;

  /**
   * Vertical offset handed to an IScrollController tag on attach.
   */
  private int aInitialScrollPositionY = 0;

  /**
   * Starts in single-column mode with no headers, no delete views and no pending scroll.
   */
  private int aFlags = FLAG_SINGLE_COLUMN;

  private BroadcastDataNG aData;

  /**
   * Every RecyclerView this adapter is currently attached to. Being empty means the adapter is
   * detached from all views, which also controls observer registration and whether ad holders
   * destroy their ads.
   */
  private final ArrayList<RecyclerView> aRecyclerViews = new ArrayList<>(1);

  /**
   * Rows currently reported to RecyclerView. Only updateData changes it, and each change is
   * matched by a notify call.
   */
  private final ArrayList<RowData> aRowData = new ArrayList<>();

  private OnBroadcastClickListener aOnBroadcastClickListener;
  /**
   * Passed to the IAdDistributor with every ad query. It stays -1 until setPageHint is called.
   */
  private int aPageHint = -1;

  private ViewGroup aUnderstitialAdContainer;

  private boolean aUseParentAdapterView = false;

  private AdapterView<Adapter> aParentAdapterView;

  /**
   * Handed to every row holder. It forwards clicks to the listener that is set at the time of the
   * click, and it replaces the data argument with the adapter's current aData. It returns false
   * when no listener is set, which reports the click as not handled.
   */
  private final OnBroadcastClickListener aOnBroadcastClickDelegate = new OnBroadcastClickListener() {

    @Override
    public boolean onBroadcastLongClicked(long aBroadcastId, BroadcastDataNG aBroadcastDataNG, View aView) {
      return aOnBroadcastClickListener != null && aOnBroadcastClickListener.onBroadcastLongClicked(aBroadcastId, aData, aView);
    }

    @Override
    public boolean onBroadcastClicked(long aBroadcastId, BroadcastDataNG aBroadcastDataNG, View aView) {
      return aOnBroadcastClickListener != null && aOnBroadcastClickListener.onBroadcastClicked(aBroadcastId, aData, aView);
    }
  };

  /**
   * Adapter positions that start a new local day. Only recalculateHeaders fills it, and it is read
   * when binding.
   */
  private IntSet aHeaderItems = new IntSet();

  /**
   * Rebuilds the header indices after every kind of change notification. Because it is registered
   * on this adapter, each notify call in updateData also updates the headers.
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
   * The activity is kept so the adapter can ask it for ads. The ad view type identifies the slot
   * set in those requests.
   */
  public BroadcastListRecyclerAdapter(final Activity pActivity, final int pAdViewType) {
    aActivity = pActivity;
    aAdViewType = pAdViewType;
  }

  public void setPageHint(int aPageHint) {
    this.aPageHint = aPageHint;
  }

  public void setUseParentAdapterView(boolean pUseParentAdapterView) {
    aUseParentAdapterView = pUseParentAdapterView;
  }

  public void setParentAdapterView(AdapterView<Adapter> pParentAdapterView) {
    aParentAdapterView = pParentAdapterView;
  }

  public void setUnderstitialAdContainer(ViewGroup pUnderstitialAdContainer) {
    aUnderstitialAdContainer = pUnderstitialAdContainer;
  }

  /**
   * True for highlights data. Then one row stands for one broadcast of the first channel instead
   * of one channel. It checks aData, not the data passed to updateData.
   */
  private boolean isSingleRowData() {
    return aData != null && aData.type == BroadcastDataNG.TYPE_HIGHLIGHTS;
  }

  /**
   * View types are built in getItemViewType. Ad types are VIEW_TYPE_ADVERTISING plus the ad index,
   * so subtracting the base gives back the index used when asking for the ad view.
   */
  @Override
  public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // search for suitable ViewHolder instance
    if (RowData.VIEW_TYPE_BROADCAST == viewType) {
      return new BroadcastRowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bc_list_row, parent, false), aOnBroadcastClickDelegate);
    } else if (RowData.VIEW_TYPE_ADVERTISING <= viewType) {
      return new AdvertisingViewHolder(createAdViewHolder(parent, viewType - RowData.VIEW_TYPE_ADVERTISING));
    }

    // Reached for the -1 type that getItemViewType returns for a position past the end of
    // aRowData, or for any type below the ad base that isn't the broadcast type.
    throw new IllegalStateException("unknown viewType found");
  }

  /**
   * The parent is cast to RecyclerView and must have a layout manager, because the default layout
   * params come from it. The width is always forced to MATCH_PARENT.
   */
  private View createAdViewHolder(final ViewGroup pRecyclerView, final int pAdIndex) {
    final View vAdView;
    final RecyclerView.LayoutParams vLayoutParams = ((RecyclerView) pRecyclerView).getLayoutManager().generateDefaultLayoutParams();

    vLayoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;

    // This is null when the activity is not an IAdDistributor or provides no ad view. The
    // parent AdapterView is passed only when enabled through setUseParentAdapterView.
    vAdView = aActivity instanceof IAdDistributor ? (((IAdDistributor) aActivity).getAdView(aAdViewType, pAdIndex, true, aPageHint, aUseParentAdapterView ? aParentAdapterView : null)) : null;

    // With no ad view, a zero-height empty View is returned so the ad position still has a holder
    // but takes no space.
    if (null == vAdView) {
      final View vEmptyView = new View(pRecyclerView.getContext());
      vLayoutParams.height = 0;
      vEmptyView.setLayoutParams(vLayoutParams);
      return vEmptyView;
    }

    vAdView.setLayoutParams(vLayoutParams);

    return vAdView;
  }

  /**
   * Flags and header state are applied before the data, because setData reads the holder flags to
   * decide whether the header and delete view show. Advertising holders get nothing more on bind.
   */
  @Override
  public void onBindViewHolder(BaseViewHolder holder, int position) {
    updateHolderVisuals(holder, position);

    final BroadcastRowViewHolder vViewHolder;

    if (holder instanceof BroadcastRowViewHolder) {

      vViewHolder = (BroadcastRowViewHolder) holder;

      // A position past the end of aRowData binds empty data, which hides the items and the
      // header.
      if (aRowData.size() > position) {

        RowData rowData = aRowData.get(position);

        // Highlights rows carry a single broadcast. Channel rows carry channel id, channel data
        // and the index of the first broadcast to show.
        if (isSingleRowData()) {
          vViewHolder.setData(rowData.broadcast);
        } else {
          vViewHolder.setData(rowData.channelId, rowData.data, rowData.broadcastIdx);
        }

      } else {
        if (isSingleRowData()) {
          vViewHolder.setData(null);
        } else {
          vViewHolder.setData(0, null, -1);
        }

      }
    }
  }

  /**
   * Copies the adapter flags onto a row holder. The header bit is set only if headers are enabled
   * and the position starts a day in aHeaderItems. Header and delete bits only change what the
   * next setData draws, while the column bit changes the row weight right away.
   */
  private void updateHolderVisuals(BaseViewHolder holder, int position) {
    if (holder instanceof BroadcastRowViewHolder) {
      BroadcastRowViewHolder vViewHolder = (BroadcastRowViewHolder) holder;

      vViewHolder.setSingleColumn((aFlags & FLAG_SINGLE_COLUMN) != 0);
      vViewHolder.setShowHeader((aFlags & FLAG_SHOW_HEADER) != 0 && aHeaderItems.has(position));
      vViewHolder.setShowDeleteView((aFlags & FLAG_SHOW_DELETE_VIEW) != 0);
    }
  }

  /**
   * Re-applies flags to rows already on screen without rebinding them. It finds the holders
   * through the view tag that BroadcastRowViewHolder sets in its constructor.
   */
  private void updateVisibleHolderVisuals() {
    // update visible elements, depending on flags / header item list

    for (RecyclerView vRecyclerView : aRecyclerViews) {

      View vRowView;
      RecyclerView.ViewHolder vViewHolder;

      for (int i = 0; i < vRecyclerView.getChildCount(); i++) {
        vRowView = vRecyclerView.getChildAt(i);

        if (vRowView != null && vRowView.getTag() instanceof BroadcastRowViewHolder) {
          vViewHolder = (RecyclerView.ViewHolder) vRowView.getTag();

          updateHolderVisuals((BaseViewHolder) vViewHolder, vViewHolder.getAdapterPosition());
        }

      }

    }
  }
  /**
   * Clears holder content so a recycled row no longer holds a channel image target or broadcast
   * views.
   */
  @Override
  public void onViewRecycled(BaseViewHolder holder) {
    holder.reset();
  }

  /**
   * Advertising rows hand their item view to AdsFactory when they leave the window, so a shared ad
   * can be reused elsewhere.
   */
  @Override
  public void onViewDetachedFromWindow(BaseViewHolder holder) {
    if (holder instanceof AdvertisingViewHolder) {
      AdsFactory.onStashSharedAd(holder.itemView);
    }
  }

  /**
   * Returns the row's broadcast, or null when the position is out of range.
   */
  private BroadcastNG getRealItem(int position) {

    if (aRowData.size() > position) {
      return aRowData.get(position).getBroadcast();
    }

    return null;
  }

  @Override
  public int getItemCount() {
    return aRowData.size();
  }

  /**
   * Ad rows get VIEW_TYPE_ADVERTISING plus their ad positioning, so each ad slot index has its own
   * view type and holder pool. Example: ad positioning 2 gives base plus 2, which
   * onCreateViewHolder turns back into ad index 2.
   */
  @Override
  public int getItemViewType(int position) {

    if (aRowData.size() > position) {
      if (aRowData.get(position).isAdRow) {
        return RowData.VIEW_TYPE_ADVERTISING + aRowData.get(position).adPositioning;
      } else {
        return RowData.VIEW_TYPE_BROADCAST;
      }
    }

      return -1;
  }

  /**
   * On the first attachment, it tries any pending scroll to the running broadcast and registers
   * the header observer and the PaymentVault callback. The initial scroll is applied on every
   * attachment, because FLAG_SCROLL_INITIAL is never cleared here.
   */
  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);

    if (aRecyclerViews.add(recyclerView)) {
      if (aRecyclerViews.size() == 1) {
        // The scroll flag is cleared only after a scroll actually happened. Otherwise it stays
        // set, so a later data update or setData call can try again.
        if ((aFlags & FLAG_SCROLL_TO_FIRST_RUNNING) != 0) {
          if (scrollToFirstRunning(recyclerView)) {
            aFlags &= ~FLAG_SCROLL_TO_FIRST_RUNNING;
          }
        }
        // first view attached. Register AdapterDataObserver for header item indexing
        registerAdapterDataObserver(aObserver);
        PaymentVault.INSTANCE.addAsyncDataLoadCallback(this);
      }

      if ((aFlags & FLAG_SCROLL_INITIAL) != 0) {
        // A tag that implements IScrollController takes the pixel offset from markInitialScroll.
        // Otherwise the item position from markInitialScrollToPosition is used, and a position of
        // zero or below does nothing.
        if (recyclerView.getTag() instanceof IScrollController) {

          ((IScrollController) recyclerView.getTag()).scrollRecyclerView(aInitialScrollPositionY, -1);

        } else if (initialScrollFirstVisibleItem > 0) {
          recyclerView.scrollToPosition(initialScrollFirstVisibleItem);

        }
      }
    }
  }

  /**
   * Undoes the first-attach registration only when the last view detaches, so the observer and
   * callback stay registered once, shared by all attached views.
   */
  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);

    if (aRecyclerViews.remove(recyclerView) && aRecyclerViews.size() == 0) {
      // last view detached. Unregister AdapterDataObserver.
      unregisterAdapterDataObserver(aObserver);
      PaymentVault.INSTANCE.removeAsyncDataLoadCallback(this);
    }
  }

  /**
   * Scrolls to the first row whose broadcast ends after the current time. This needs highlights
   * data with done equal to 1, at least one row, and a positive time from TimeUtil. Rows without a
   * broadcast are skipped. It returns true only when it scrolled, which lets callers clear
   * FLAG_SCROLL_TO_FIRST_RUNNING.
   */
  public boolean scrollToFirstRunning(RecyclerView recyclerView) {
    if (aRowData.size() > 0 && aData != null && aData.type == BroadcastDataNG.TYPE_HIGHLIGHTS && aData.done == 1) {

      final int vCurrentTime = TimeUtil.getTimeInt();

      if (vCurrentTime > 0) {
        for (int i = 0, n = aRowData.size(); i < n; ++i) {
          final RowData vRowData = aRowData.get(i);
          final BroadcastNG vBroadcastNG = vRowData.getBroadcast();

          // The first match wins, so the earliest row not yet ended is shown, whether it is
          // running or still to come.
          if (vBroadcastNG != null && vBroadcastNG.timeEnd > vCurrentTime) {
            final RecyclerView.LayoutManager vLayoutManager = recyclerView.getLayoutManager();

            // LinearLayoutManager can place the row exactly at the top with offset 0. Other
            // managers only make it visible.
            if (vLayoutManager instanceof LinearLayoutManager) {
              ((LinearLayoutManager) vLayoutManager).scrollToPositionWithOffset(i, 0);
            } else {
              recyclerView.scrollToPosition(i);
            }

            // Posted so it runs after the scroll above is laid out. It then moves up by one
            // divider height, so the divider above the row stays visible. Example: an 8 px divider
            // gives scrollBy(0, -8).
            recyclerView.post(new Runnable() {
              @Override
              public void run() {
                recyclerView.scrollBy(0, -recyclerView.getResources().getDimensionPixelSize(R.dimen.bc_list_row_dividerSize));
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
   * The check is true only when the stored bit differs from the request. Example: bit set and
   * false requested gives (false == false), so the bit is cleared and visible rows are updated.
   */
  public void setSingleColumn(boolean showSingleColumn) {
    if ((aFlags & FLAG_SINGLE_COLUMN) == 0 == showSingleColumn) {
      aFlags = (aFlags & ~FLAG_SINGLE_COLUMN) | (showSingleColumn ? FLAG_SINGLE_COLUMN : 0);
      updateVisibleHolderVisuals();
    }
  }

  public void setOnBroadcastClickListener(final OnBroadcastClickListener pOnBroadcastClickListener) {
    aOnBroadcastClickListener = pOnBroadcastClickListener;
  }

  /**
   * Walks every row and marks each position whose broadcast local day differs from the last day
   * seen. Example: rows on days 5, 5, an ad row, then 6 give headers at positions 0 and 3. Rows
   * without a broadcast neither break nor start a group. The last day starts at 0, so the first
   * broadcast row is marked unless its day is 0.
   */
  private void recalculateHeaders() {
    aHeaderItems.clear();

    if ((aFlags & FLAG_SHOW_HEADER) != 0 && aRowData.size() > 0) {
      // calculate header item indices again
      int vLastDay = 0;

      for (int i = 0; i < getItemCount(); i++) {
        BroadcastNG vBroadcastNG = getRealItem(i);

        if (vBroadcastNG != null) {
          int vDay = BroadcastFactoryNG.getLocalDay(vBroadcastNG.time);
          if (vDay != vLastDay) {
            aHeaderItems.add(i);
            vLastDay = vDay;
          }
        }
      }
    }
  }

  public BroadcastDataNG getData() {
    return aData;
  }

  /**
   * Moves the listener registration from the old data to the new one only when the object changes.
   * The row rebuild and scroll attempt run even when the same object is set again. Passing null
   * twice does nothing at all.
   */
  public void setData(BroadcastDataNG pData) {
    if (this.aData != null || pData != null) {
      if (pData != this.aData) {
        if (this.aData != null) {
          this.aData.removeListener(this);
          this.aData = null;
        }

        this.aData = pData;

        if (this.aData != null) {
          this.aData.addListener(this);
        }
      }

      // The scroll attempt is made here only with exactly one attached view. With several views,
      // it is tried in onBroadcastDataUpdate instead.
      if (aRecyclerViews.size() == 1 && (aFlags & FLAG_SCROLL_TO_FIRST_RUNNING) != 0) {
        if (scrollToFirstRunning(aRecyclerViews.get(0))) {
          aFlags &= ~FLAG_SCROLL_TO_FIRST_RUNNING;
        }
      }
      // Called after aData is replaced, so isSingleRowData inside updateData already sees the new
      // type.
      updateData(pData);
    }
  }

  @Override
  public void onBroadcastDataStart(BroadcastDataNG pData) {
    updateData(pData);
  }

  /**
   * Progress updates can add the running broadcast, so each one retries the pending scroll on each
   * attached view until one succeeds.
   */
  @Override
  public void onBroadcastDataUpdate(BroadcastDataNG pData) {
    updateData(pData);

    if ((aFlags & FLAG_SCROLL_TO_FIRST_RUNNING) != 0) {
      for (final RecyclerView vRecyclerView : aRecyclerViews) {
        if (scrollToFirstRunning(vRecyclerView)) {
          aFlags &= ~FLAG_SCROLL_TO_FIRST_RUNNING;
          break;
        }
      }
    }
  }

  @Override
  public void onBroadcastDataFailed(BroadcastDataNG pData, String pUrl, int pError) {
    updateData(pData);
  }

  @Override
  public void onBroadcastDataDone(BroadcastDataNG pData) {
    updateData(pData);
  }

  /**
   * Only changes the flag and the visible holders' bits. aHeaderItems is not recomputed here, so
   * positions come from the last change notification.
   */
  public void setShowHeaders(boolean showHeaders) {
    if (((aFlags & FLAG_SHOW_HEADER) != 0) != showHeaders) {
      if (!showHeaders) {
        aFlags &= ~FLAG_SHOW_HEADER;
      } else {
        aFlags |= FLAG_SHOW_HEADER;
      }

      updateVisibleHolderVisuals();
    }
  }

  public void setShowDeleteView(boolean showDeleteView) {
    if (((aFlags & FLAG_SHOW_DELETE_VIEW) != 0) != showDeleteView) {
      if (!showDeleteView) {
        aFlags &= ~FLAG_SHOW_DELETE_VIEW;
      } else {
        aFlags |= FLAG_SHOW_DELETE_VIEW;
      }

      updateVisibleHolderVisuals();
    }
  }

  /**
   * Both initial-scroll markers set the same flag. Which value is used depends on the
   * RecyclerView's tag when it is attached.
   */
  public void markInitialScrollToPosition(int pPosition) {
    aFlags |= FLAG_SCROLL_INITIAL;

    this.initialScrollFirstVisibleItem = pPosition;
  }

  public void markInitialScroll(int scrollPositionY) {
    aFlags |= FLAG_SCROLL_INITIAL;
    aInitialScrollPositionY = scrollPositionY;
  }

  /**
   * Requests a scroll to the first running broadcast. The scroll happens on attach, on setData or
   * on a data update, whichever first finds matching rows.
   */
  public void markScrollToFirstRunning() {
    aFlags |= FLAG_SCROLL_TO_FIRST_RUNNING;
  }

  /**
   * Rebuilds the rows from the current data when PaymentVault reports a finished load.
   */
  @Override
  public void onAsyncDataLoaded() {
    updateData(aData);
  }

  /**
   * Builds the full new row list, reconciles it with aRowData and sends change notifications. Data
   * that is null, has no rows, or has an empty rows array empties the list.
   */
  private void updateData(BroadcastDataNG pData) {
    int vRawSize, vNewSize;
    vRawSize = aRowData.size();

    if (pData == null || pData.rows == null || pData.rows.length == 0) {
      aRowData.clear();

      if (vRawSize > 0) {
        notifyItemRangeRemoved(0, vRawSize);
      }
    }
      else {
      // Ad rows are placed before a source item whenever the activity reports an ad at that item's
      // index. The ad index counts source items, not rows. Example: ads at 0 and 2 and three
      // broadcasts give the rows ad0, b0, b1, ad2, b2.
      final ArrayList<RowData> vNewRowData = new ArrayList<>(pData.rows.length);

      // Highlights data uses only rows[0]. A null first channel or one without broadcasts gives no
      // rows, but the old rows are still reconciled against the empty list below.
      if (isSingleRowData()) {
        final BroadcastChannelNG vData = pData.rows[0];

        if (vData != null && vData.broadcasts != null && vData.broadcasts.length > 0) {
          final BroadcastNG[] vSourceBroadcasts = vData.broadcasts;
          RowData vRowData;
          int vPos = 0;
          int vAdIndex = 0;

          for (BroadcastNG vBroadcast : vSourceBroadcasts) {
            if (aActivity instanceof IAdDistributor) {
              if (((IAdDistributor) aActivity).hasAdViewAtPosition(aAdViewType, vAdIndex, aPageHint)) {
                if (vNewRowData.size() <= vPos) {
                  vRowData = RowData.adRow(vAdIndex, pData.genre);
                  vNewRowData.add(vRowData);
                } else {
                  vRowData = null;

                  if (!vNewRowData.get(vPos).isAdRow) {
                    vRowData = vNewRowData.get(vPos);
                    vRowData.setToAd();
                    vRowData.genreId = pData.genre;
                  }
                }

                if (vRowData != null) {
                  // The placement's maximum height is stored on the row so the ad row can respect
                  // it.
                  vRowData.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(aAdViewType, vAdIndex, aPageHint));
                }

                vPos++;
              }
            }

            if (vNewRowData.size() <= vPos) {
              vRowData = RowData.dataRow(vBroadcast);
              vNewRowData.add(vRowData);
            } else {
              vRowData = vNewRowData.get(vPos);
              vRowData.refreshWithData(vBroadcast);
            }
            vPos++;

            vAdIndex++;
          }
        }
        } else {
        int vPos = 0;
        int vAdIndex = 0;
        RowData vRowData;

        // Channel mode makes one row per channel, marked with the data's date. It uses the same ad
        // placement by source index as the highlights branch.
        for (BroadcastChannelNG vData : pData.rows) {
          if (aActivity instanceof IAdDistributor) {
            if (((IAdDistributor) aActivity).hasAdViewAtPosition(aAdViewType, vAdIndex, aPageHint)) {
              if (vNewRowData.size() <= vPos) {
                vRowData = RowData.adRow(vAdIndex, pData.genre);
                vNewRowData.add(vRowData);
              } else {
                vRowData = null;

                if (!vNewRowData.get(vPos).isAdRow) {
                  vRowData = vNewRowData.get(vPos);
                  vRowData.setToAd();
                  vRowData.genreId = pData.genre;
                }
              }

              if (vRowData != null) {
                vRowData.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(aAdViewType, vAdIndex, aPageHint));
              }

              vPos++;
            }
          }
          if (vNewRowData.size() <= vPos) {
            vRowData = RowData.dataRow(vData, pData.date);
            vNewRowData.add(vRowData);
          } else {
            vRowData = vNewRowData.get(vPos);
            vRowData.refreshWithData(vData, pData.date);
          }

          // rowPositions and rowChannelIds are parallel to rows and indexed by source row, so
          // these values come from the same index as the channel. When the arrays are missing or
          // too short, the row keeps the values set by dataRow or refreshWithData.
          if (pData.rowPositions != null && pData.rowPositions.length > vAdIndex) {
            vRowData.broadcastIdx = pData.rowPositions[vAdIndex];
          }
          if (pData.rowChannelIds != null && pData.rowChannelIds.length > vAdIndex) {
            vRowData.channelId = pData.rowChannelIds[vAdIndex];
          }

          vPos++;
          vAdIndex++;
        }
      }

      vNewSize = vNewRowData.size();

      // now notify adapter of what changed and what not
      if (vNewSize != vRawSize) {
        // The size difference is handled first, by trimming or appending at the end. Only the
        // shared prefix is then compared. Example: 5 old rows and 3 new rows remove positions 3
        // and 4 through notifyItemRangeRemoved(3, 2), then compare positions 0 to 2.
        if(vRawSize > vNewSize){
          while(aRowData.size() > vNewSize) {
            aRowData.remove(aRowData.size() - 1);
          }

          final int vRemovedCount = vRawSize - vNewSize;

          // A single removal uses notifyItemRemoved at the new size, which is the index the
          // removed last row had. Example: 5 old rows and 4 new rows notify removal of position 4.
          if (vRemovedCount > 1) {
            notifyItemRangeRemoved(vNewSize, vRemovedCount);
          } else {
            notifyItemRemoved(aRowData.size());
          }
        }
        else if (vNewSize > vRawSize) { // some data was added
          // New rows past the old size are appended and announced together. Example: 3 old rows
          // and 5 new rows insert positions 3 and 4 through notifyItemRangeInserted(3, 2).
          final int vIdxEnd = vNewSize - 1;

          for (int i = vRawSize; i <= vIdxEnd; i++) {
            aRowData.add(i, vNewRowData.get(i));
          }

          final int vAddedCount = vNewSize - vRawSize;

          if (vAddedCount > 1) {
            notifyItemRangeInserted(vRawSize, vAddedCount);
          } else {
            notifyItemInserted(vRawSize);
          }
        }
      }

      // Only positions that existed both before and after are compared. Rows just appended are
      // already the new objects and need no change notification.
      vNewSize = Math.min(vRawSize, vNewSize);

      for (int i = 0; i < vNewSize; ++i) {
        // Replaces any row that RowData.equals reports as different and notifies that position.
        // Rows reported equal keep the old object.
        if (!aRowData.get(i).equals(vNewRowData.get(i))) {
          aRowData.remove(i);
          aRowData.add(i, vNewRowData.get(i));

          notifyItemChanged(i);
        }
      }

    }

  }

  /**
   * Hands every child of each visible ad row's container to AdsFactory. It walks the children from
   * last to first.
   */
  public void doSwipeOutForView(RecyclerView pRecyclerView) {
    if (pRecyclerView.getChildCount() > 0) {
      AdvertisingViewHolder vAdViewHolder;

      for (int i = 0; i < pRecyclerView.getChildCount(); i++) {
          View vChild = pRecyclerView.getChildAt(i);

        if (vChild != null && vChild.getTag() instanceof AdvertisingViewHolder) {
          vAdViewHolder = (AdvertisingViewHolder) vChild.getTag();

          if (vAdViewHolder.container != null) {
            for(int j=vAdViewHolder.container.getChildCount()-1; j>=0; j--){
              AdsFactory.onStashSharedAd(vAdViewHolder.container.getChildAt(j));
            }
          }
        }
      }
    }
  }

  /**
   * Has no body. Calling it has no effect.
   */
  public void pokeAdItems(final RecyclerView pRecyclerView) {
  }

  /**
   * Common holder type, so the adapter can call reset on any holder when it is recycled.
   */
  static class BaseViewHolder extends RecyclerView.ViewHolder {

    /**
     * The holder's own copy of the flag bits. It starts as single column, the same default as the
     * adapter.
     */
    int aFlags = FLAG_SINGLE_COLUMN;

    BaseViewHolder(View pItemView) {
      super(pItemView);
    }

    void reset() {
      // intentionally do nothing
    }
  }

  /**
   * Shows a channel logo, an optional day header and one or two BroadcastItemView children, which
   * are inflated lazily into the item container.
   */
  private static class BroadcastRowViewHolder extends BaseViewHolder {

    private final FixedImageView aViewChannel;

    private ImageTarget aChannelImageTarget;

    private final TextView aHeader;

    private StallListener aStallListener;

    private BroadcastItemView[] aViewItems;

    private final OnBroadcastClickListener aOnBroadcastClickDelegate;

    /**
     * The channel image and header are optional in the layout and stay null when the view with
     * that id has another type. The tag lets the adapter find this holder from its row view.
     */
    BroadcastRowViewHolder(View pItemView, OnBroadcastClickListener pOnBroadcastClickListener) {
      super(pItemView);

      aOnBroadcastClickDelegate = pOnBroadcastClickListener;
      aViewChannel = (pItemView.findViewById(R.id.channel) instanceof FixedImageView) ? (FixedImageView) pItemView.findViewById(R.id.channel) : null;
      aHeader = (pItemView.findViewById(R.id.text) instanceof TextView) ? ((TextView) pItemView.findViewById(R.id.text)) : null;
      pItemView.setTag(this);
    }

    /**
     * Channel id -1 never matches an existing image target and never creates one, so the logo is
     * revoked and all items and the header are hidden.
     */
    @Override
    void reset() {
      setData(-1, null, -1);
    }

    private void setShowHeader(boolean pShowHeader) {

      if (((aFlags & FLAG_SHOW_HEADER) != 0) != pShowHeader) {
        if (!pShowHeader) {
          aFlags &= ~FLAG_SHOW_HEADER;
        } else {
          aFlags |= FLAG_SHOW_HEADER;
        }
      }
    }

    private void setShowDeleteView(boolean pShowDeleteView) {

      if (((aFlags & FLAG_SHOW_DELETE_VIEW) != 0) != pShowDeleteView) {
        if (!pShowDeleteView) {
          aFlags &= ~FLAG_SHOW_DELETE_VIEW;
        } else {
          aFlags |= FLAG_SHOW_DELETE_VIEW;
        }
      }
    }

    /**
     * The item view must be a LinearLayout. A weight sum of 1 leaves room for one item, and 2
     * leaves room for two side by side.
     */
    private void setSingleColumn(boolean pSingleColumn) {
      if (((aFlags & FLAG_SINGLE_COLUMN) == 0) == pSingleColumn) {
        aFlags = (aFlags & ~FLAG_SINGLE_COLUMN) | (pSingleColumn ? FLAG_SINGLE_COLUMN : 0);
        ((LinearLayout) itemView).setWeightSum(pSingleColumn ? 1.0f : 2.0f);
      }
    }

    /**
     * Shows the local day for the given time in the header, if the layout has one.
     */
    public void setTime(final int pToTime) {
      if (aHeader != null) {
        final String vTime = CalendarUtil.formatLongDaySelection(aHeader.getContext(), pToTime);

        aHeader.setText(vTime);
      }
    }

    public void setTime(final String pTimeText) {
      if (aHeader != null) {
        aHeader.setText(pTimeText);
      }

    }

    /**
     * Binds a single broadcast for the highlights layout. The logo is rebuilt only when the
     * channel changes. A null broadcast uses channel -1, which clears the logo and hides the item
     * and header.
     */
    private void setData(BroadcastNG aBroadcastNG) {
      int vChannelId = -1;
      if (aBroadcastNG != null) {
        vChannelId = aBroadcastNG.channelId;
      }

      // equals(null, id) is false for another channel, so the old target is revoked and dropped. A
      // new target is created only for an id above zero, and the current one is triggered on each
      // bind.
      if (aViewChannel != null) {
        if (aChannelImageTarget != null && !aChannelImageTarget.equals(null, vChannelId)) {
          aChannelImageTarget.revoke();
          aChannelImageTarget = null;
          if(aStallListener != null){
            GlobalStallUpdateService.unregisterStallUpdateListener(aStallListener);
          }
        }

        if (vChannelId > 0 && aChannelImageTarget == null) {
          aChannelImageTarget = new ImageTarget(aViewChannel.getContext(), vChannelId);
        }
        if (aChannelImageTarget != null) {
          aChannelImageTarget.trigger();
        }
      }

        final ViewGroup vItemContainer = itemView.findViewById(R.id.item_container);

      if (aBroadcastNG != null) {
        if (aViewItems == null) {
          aViewItems = new BroadcastItemView[1];
        }

        // The item is inflated once. It is then moved from the end of the container to child index
        // 2, which requires the container to already hold at least two other children.
        if (aViewItems[0] == null) {
          LayoutInflater.from(itemView.getContext()).inflate(R.layout.bc_list_item, vItemContainer);
          aViewItems[0] = (BroadcastItemView) vItemContainer.getChildAt(vItemContainer.getChildCount() - 1);
          vItemContainer.removeView(aViewItems[0]);
          vItemContainer.addView(aViewItems[0], 2, aViewItems[0].getLayoutParams());
          aViewItems[0].setOnBroadcastClickListener(aOnBroadcastClickDelegate);
        }

        aViewItems[0].setBroadcast(aBroadcastNG, vChannelId);
        aViewItems[0].setVisibility(View.VISIBLE);

        // Always called with false as the second argument. It follows the delete flag copied onto
        // this holder.
        aViewItems[0].setShowDeleteView((aFlags & FLAG_SHOW_DELETE_VIEW) != 0, false);

        // The header text is the broadcast's local day, shown only while the header bit is set for
        // this position.
        if (aHeader != null) {
          if ((aFlags & FLAG_SHOW_HEADER) != 0) {
            final String vTitle = CalendarUtil.formatLongDaySelection(aHeader.getContext(), aBroadcastNG.time);
            aHeader.setText(vTitle);
            aHeader.setVisibility(View.VISIBLE);
          } else {
            aHeader.setText(null);
            aHeader.setVisibility(View.GONE);
          }
        }
      } else if (aViewItems != null) {
        if (aViewItems[0] != null) {
          aViewItems[0].setBroadcast(null, -1);
          aViewItems[0].setVisibility(View.GONE);
        }

        if (aHeader != null) {
          aHeader.setText(null);
          aHeader.setVisibility(View.GONE);
        }
      }
    }

    /**
     * Binds a channel row. The first broadcast comes from the given index and the next one, if
     * any, from index plus one. An index that is negative or out of range leaves both empty and
     * hides the row content.
     */
    private void setData(int pChannelId, BroadcastChannelNG aChannelData, int pBroadcastIndex) {

      if (aViewChannel != null) {
        if (aChannelImageTarget != null && !aChannelImageTarget.equals(null, pChannelId)) {
          aChannelImageTarget.revoke();
          aChannelImageTarget = null;
          if(aStallListener != null){
            GlobalStallUpdateService.unregisterStallUpdateListener(aStallListener);
          }
        }

        if (pChannelId > 0 && aChannelImageTarget == null) {
          aChannelImageTarget = new ImageTarget(aViewChannel.getContext(), pChannelId);
        }
        if (aChannelImageTarget != null) {
          aChannelImageTarget.trigger();
        }
      }
      BroadcastNG vBroadcast, vBroadcast2;
      vBroadcast = vBroadcast2 = null;

      if(aChannelData != null && pBroadcastIndex >= 0){
        if(aChannelData.broadcasts != null && pBroadcastIndex < aChannelData.broadcasts.length) {
          vBroadcast = aChannelData.broadcasts[pBroadcastIndex];

          if(pBroadcastIndex + 1 < aChannelData.broadcasts.length){
            vBroadcast2 = aChannelData.broadcasts[pBroadcastIndex + 1];
          }
        }
      }

      final ViewGroup vItemContainer = itemView.findViewById(R.id.item_container);

      if (vBroadcast != null) {

        // The array grows to two slots, copying any single slot created by the highlights binding.
        if (aViewItems == null) {
          aViewItems = new BroadcastItemView[2];
        } else if (aViewItems.length < 2) {
          aViewItems = Arrays.copyOf(aViewItems, 2);
        }

        if (aViewItems[0] == null) {
          LayoutInflater.from(itemView.getContext()).inflate(R.layout.bc_list_item, vItemContainer);
          aViewItems[0] = (BroadcastItemView) vItemContainer.getChildAt(vItemContainer.getChildCount() - 1);
          vItemContainer.removeView(aViewItems[0]);
          vItemContainer.addView(aViewItems[0], 2, aViewItems[0].getLayoutParams());
          aViewItems[0].setOnBroadcastClickListener(aOnBroadcastClickDelegate);
        }

        aViewItems[0].setBroadcast(vBroadcast, pChannelId);
        aViewItems[0].setVisibility(View.VISIBLE);

        aViewItems[0].setShowDeleteView((aFlags & FLAG_SHOW_DELETE_VIEW) != 0, false);

        // The second item is shown only in two-column mode when a following broadcast exists.
        // Otherwise an existing second item is hidden.
        if (vBroadcast2 != null && ((aFlags & FLAG_SINGLE_COLUMN) == 0)) {
          // Before the second item is inflated, the last existing child is made visible. After it
          // is added, that child sits just before the second item, and the child at count minus 2
          // is shown or hidden along with it.
          if (aViewItems[1] == null) {
            vItemContainer.getChildAt(vItemContainer.getChildCount()-1).setVisibility(View.VISIBLE);
            LayoutInflater.from(itemView.getContext()).inflate(R.layout.bc_list_item, vItemContainer);
            aViewItems[1] = (BroadcastItemView) vItemContainer.getChildAt(vItemContainer.getChildCount() - 1);
            aViewItems[1].setOnBroadcastClickListener(aOnBroadcastClickDelegate);
          }

          aViewItems[1].setBroadcast(vBroadcast2, pChannelId);
          aViewItems[1].setVisibility(View.VISIBLE);

          aViewItems[1].setShowDeleteView((aFlags & FLAG_SHOW_DELETE_VIEW) != 0, false);
          vItemContainer.getChildAt(vItemContainer.getChildCount()-2).setVisibility(View.VISIBLE);
        } else if (aViewItems[1] != null) {
          aViewItems[1].setBroadcast(null, -1);
          aViewItems[1].setVisibility(View.GONE);

          // With only one item left, the first item's delete view is switched off again,
          // overriding the setting made a few lines above.
          aViewItems[0].setShowDeleteView(false, false);
          vItemContainer.getChildAt(vItemContainer.getChildCount() - 2).setVisibility(View.GONE);
        }

        if (aHeader != null) {
          if ((aFlags & FLAG_SHOW_HEADER) != 0) {
            final String vTitle = CalendarUtil.formatLongDaySelection(aHeader.getContext(), vBroadcast.time);
            aHeader.setText(vTitle);
            aHeader.setVisibility(View.VISIBLE);
          } else {
            aHeader.setText(null);
            aHeader.setVisibility(View.GONE);
          }
        }
      } else if (aViewItems != null) {
        if(aViewItems[0] != null){
          aViewItems[0].setBroadcast(null, -1);
          aViewItems[0].setVisibility(View.GONE);
        }

        // Also hides the child just before the second item, so an empty channel row leaves nothing
        // visible in the container.
        if(aViewItems.length == 2 && aViewItems[1] != null){
          aViewItems[1].setBroadcast(null, -1);
          aViewItems[1].setVisibility(View.GONE);
          vItemContainer.getChildAt(vItemContainer.getChildCount() - 2).setVisibility(View.GONE);
        }

        if (aHeader != null) {
          aHeader.setText(null);
          aHeader.setVisibility(View.GONE);
        }
      }
    }

    /**
     * Takes the channel id from the broadcast at the index, or 0 when there is none. With 0, no
     * logo target is created and any existing one is revoked.
     */
    private void setData(BroadcastChannelNG aChannelData, int pBroadcastIndex) {
      BroadcastNG vBroadcast = null;

      if(aChannelData != null && pBroadcastIndex >= 0){
        if(aChannelData.broadcasts != null && pBroadcastIndex < aChannelData.broadcasts.length) {
          vBroadcast = aChannelData.broadcasts[pBroadcastIndex];
        }
      }
      setData(vBroadcast != null ? vBroadcast.channelId : 0, aChannelData, pBroadcastIndex);
    }

    /**
     * Loads the channel logo for one channel. Each callback first checks that it is still the
     * holder's current target, so a load that finishes after rebinding can't overwrite a newer
     * logo.
     */
    private class ImageTarget extends AbstractImageTarget {

      ImageTarget(Context pContext, int pChannelId) {
        super(pContext, null, null, pChannelId, 0, null);
      }

      @Override
      protected void onChannelBitmap(Bitmap pBitmap, boolean pFastOnly) {
        // A stale target revokes itself instead of setting the bitmap.
        if (aChannelImageTarget != this) {
          revoke();
          return;
        }

        aViewChannel.setImageBitmap(pBitmap);
      }

      @Override
      protected void onRevokeBitmap() {
        // A stale target leaves the image alone, because a newer target may already own it.
        if (aChannelImageTarget != this) {
          return;
        }

        aViewChannel.setImageDrawable(null);
      }
    }

    /**
     * Switches the current logo target to fast-only loading while stall updates are on, and
     * triggers it again so the mode takes effect.
     */
    private class StallListener implements GlobalStallUpdateService.IStallUpdateListener {
      @Override
      public void onStallUpdateChanged(boolean pStallUpdate) {
        if (aChannelImageTarget != null) {
          aChannelImageTarget.setFastOnly(pStallUpdate);
          aChannelImageTarget.trigger();
        }
      }
    }
  }

  /**
   * Holds an ad row. Its container is the view with id bc_list_row_ad when that view is a
   * ViewGroup, and null otherwise.
   */
  private class AdvertisingViewHolder extends BaseViewHolder {
    private final ViewGroup container;

    AdvertisingViewHolder(final View pItemView) {
      super(pItemView);

      final View vContainer = pItemView.findViewById(R.id.bc_list_row_ad);

      container = vContainer instanceof ViewGroup ? ((ViewGroup) vContainer) : null;

      itemView.setTag(this);
    }

    @Override
    void reset() {
      // The ad is destroyed on recycle only when the adapter is attached to no RecyclerView. While
      // attached, ads are stashed on detach instead.
      if (aRecyclerViews.isEmpty()) {
        // clear ad-views
        AdsFactory.onDestroyAd(itemView);
      }
    }
  }

  /**
   * Adds divider space around rows and draws a shadow gradient over the list at each row boundary.
   */
  public static class ItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable aDrawable;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);

      int vSize = parent.getResources().getDimensionPixelSize(R.dimen.bc_list_row_dividerSize);

      // Every row gets a divider above it, and the last adapter item also gets one below. Example:
      // with an 8 px divider and 3 items, all three get 8 px on top and item 2 also gets 8 px at
      // the bottom.
      outRect.set(0, vSize, 0, 0);

      if (holder.getBindingAdapterPosition() == holder.getBindingAdapter().getItemCount() - 1) {
        outRect.bottom = vSize;
      }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
      // The drawable is created once, and its height is taken from the shadow dimension. Only the
      // width is updated on each draw, to follow the parent.
      if (null == aDrawable) {
        aDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x7F000000, 0x00000000});
        aDrawable.setBounds(0, 0, 0, parent.getResources().getDimensionPixelSize(R.dimen.bc_list_row_shadow_bottom_height));
      }

      aDrawable.setBounds(0, 0, parent.getWidth(), aDrawable.getBounds().bottom);
      final float vDensity = parent.getContext().getResources().getDisplayMetrics().density;
      // One density-independent pixel of gap between the top shadow and the first visible row.
      // Example: density 2, shadow 6 px and first child top 20 place the shadow at 20 - (6 + 2) =
      // 12.
      final float vEmptySpace = (1.f * vDensity);

      final int vCount = parent.getChildCount();

      for (int i = 0; i < vCount; i++) {
        c.save();

        // Every row after the first gets the shadow at the previous row's bottom edge. The first
        // visible row gets it just above its top.
        if (i > 0) {
          c.translate(0, parent.getChildAt(i - 1).getBottom());
        } else {
          c.translate(0, parent.getChildAt(i).getTop() - (aDrawable.getBounds().bottom + vEmptySpace));
        }

        aDrawable.draw(c);

        c.restore();

        // The last adapter item gets an extra shadow at its bottom. When that item is the first
        // visible child, no translation is applied and the shadow is drawn at y 0.
        if (parent.getChildViewHolder(parent.getChildAt(i)).getBindingAdapterPosition() == parent.getChildViewHolder(parent.getChildAt(i)).getBindingAdapter().getItemCount() - 1) {
          c.save();
          if (i > 0) {
            c.translate(0, parent.getChildAt(i).getBottom());
          }

          aDrawable.draw(c);

          c.restore();
        }
      }
    }
  }
}
