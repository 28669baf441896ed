/*
 * Shows broadcasts matching a search in a RecyclerView. The search criteria are a time, four
 * optional text terms and a set of channel ids. getItemCount lazily builds a search
 * BroadcastDataNG from these criteria, attaches a listener and enqueues the data with
 * BroadcastFactoryNG. Binding, day-start, stream and time lookups turn an adapter position into a
 * data row through mapAdapterToDataPosition. The listener turns load events into empty,
 * data-changed and error notifications. setData, triggerRefresh and the last detach each release
 * the current data by removing the listener and the factory entry before dropping the reference,
 * and SavedState carries the criteria and fully loaded data across restarts.
 */
package de.evlator.epg.model.listing;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.util.Helper;

import java.util.Arrays;
import java.util.Calendar;

public abstract class AbstractBroadcastSearchRecyclerAdapter extends AbstractBroadcastRecyclerAdapter {

    /**
     * Search criteria; isEmpty treats the adapter as empty unless the time is non-zero, at least
     * one channel is given and at least one of the four text terms is non-null.
     */
    private String aSearchAll;
    private String aSearchTitle;
    private String aSearchText;
    private String aSearchPerson;
    /**
     * Starts as the shared empty array so that length checks and Arrays.equals work before setData
     * is called.
     */
    private int[] aSearchChannels = Helper.EMPTY_INT_ARRAY;
    private int aSearchTime;
    /**
     * Current result set: null until getItemCount creates it, and set back to null by setData, the
     * last detach and a refresh of search-type data.
     */
    protected BroadcastDataNG aData;
    private BroadcastDataListener aDataListener;
    /**
     * Cached item count, where -1 means not yet computed; 0 is also set when a search fails, which
     * keeps isEmpty true until the criteria or the attachment change.
     */
    private int aItemCount = -1;

    private OnBroadcastClickListener aOnBroadcastClickListener;
    /**
     * Listener handed to holders, which reads the outer listener at click time, substitutes the
     * adapter's own data when a holder reports none, and returns false when no outer listener is
     * set.
     */
    private final OnBroadcastClickListener aInternalOnBroadcastClickListener = new OnBroadcastClickListener() {
        @Override
        public boolean onBroadcastLongClicked(long aAdapterPosition, BroadcastDataNG aBroadcastData, View aView) {
            if (aOnBroadcastClickListener != null) {
                if (aBroadcastData == null) {
                    aBroadcastData = aData;
                }
                return aOnBroadcastClickListener.onBroadcastLongClicked(aAdapterPosition, aBroadcastData, aView);
            }
            return false;
        }

        @Override
        public boolean onBroadcastClicked(long aAdapterPosition, BroadcastDataNG aBroadcastData, View aView) {
            if (aOnBroadcastClickListener != null) {
                if (aBroadcastData == null) {
                    aBroadcastData = aData;
                }
                return aOnBroadcastClickListener.onBroadcastClicked(aAdapterPosition, aBroadcastData, aView);
            }
            return false;
        }
    };

    @Override
    public void setOnBroadcastClickListener(OnBroadcastClickListener aListener) {
        // The internal listener is handed to holders only once, on the first non-null listener;
        // replacing one non-null listener with another only swaps the listener it forwards to.
        if (aOnBroadcastClickListener != aListener) {
            if (aOnBroadcastClickListener == null) {
                aOnBroadcastClickListener = aListener;
                aListener = aInternalOnBroadcastClickListener;
            } else if (aListener == null) {
                aOnBroadcastClickListener = null;
                aListener = null;
            } else {
                aOnBroadcastClickListener = aListener;
                // Holders already hold the internal listener, which reads the field on every
                // click, so no redistribution is needed.
                return;
            }
            distributeOnBroadcastListener(aListener);
        }
    }

    @Override
    public void onBindViewHolder(AbstractViewHolder aHolder, int aAdapterPosition) {
        super.onBindViewHolder(aHolder, aAdapterPosition);
        if (aHolder instanceof AbstractBroadcastViewHolder) {
            final AbstractBroadcastViewHolder aBroadcastHolder = (AbstractBroadcastViewHolder) aHolder;
            // Set again on every bind so recycled holders follow the current set or cleared state.
            aBroadcastHolder.setOnBroadcastClickListener(aOnBroadcastClickListener == null ? null : aInternalOnBroadcastClickListener);

            final int aDataPos = mapAdapterToDataPosition(aAdapterPosition);
            BroadcastChannelNG aBroadcasts = null;
            if (aDataPos >= 0 && aData != null) {
                if (aData.rows != null && aData.rows.length > aDataPos) {
                    aBroadcasts = aData.rows[aDataPos];
                }
            }
            // No row for this position, because the data or row is missing or the position is out
            // of range, so the holder shows no broadcast; a negative data position gets channel id
            // 0.
            if (aBroadcasts == null) {
                aBroadcastHolder.update(null, aDataPos < 0 ? 0 : aData.inChannelIds[aDataPos], Long.MIN_VALUE, 0, null, true);
                return;
            }

            // rowPositions holds the index into that row's broadcast array; an index past its end
            // gives an empty holder without the final true flag.
            final int nRowPos = aData.rowPositions[aDataPos];
            if (nRowPos >= aBroadcasts.broadcasts.length) {
                aBroadcastHolder.update(null, aData.inChannelIds[aDataPos], Long.MIN_VALUE, 0, null, false);
                return;
            }

            aBroadcastHolder.update(aBroadcasts.broadcasts[nRowPos], aData.inChannelIds[aDataPos], Long.MIN_VALUE, 0, null, false);
        }
    }

    @Override
    public boolean isDayStart(int aAdapterPosition) {
        // Ad positions never start a day.
        if (isAdPosition(aAdapterPosition)) return false;

        final int aDataPos = mapAdapterToDataPosition(aAdapterPosition);

        if (aDataPos >= 0 && aDataPos < aData.rowCount) {
            // The first data row always starts a day.
            if (aDataPos == 0) return true;

            final BroadcastNG aBroadcastItem = getItemByDataPosition(aDataPos);
            // A run of stream broadcasts gets one header at its first item, whatever the times: if
            // data positions 3 and 4 are streams and 2 is not, 3 returns true and 4 returns false.
            if (aBroadcastItem != null && aBroadcastItem.isStreamBroadcast()) {
                final BroadcastNG aPrevItem = getItemByDataPosition(aDataPos - 1);
                return aPrevItem == null || !aPrevItem.isStreamBroadcast();
            }

            final int[] aTimes = aData.getTimes();
            final Calendar aCalendar = BroadcastFactoryNG.getLocalCalendar();

            // Times are int seconds, widened to long before multiplying, because for example
            // 1,700,000,000 times 1000 would overflow an int.
            aCalendar.setTimeInMillis(((long) aTimes[aDataPos]) * 1000L);
            final int nDay = aCalendar.get(Calendar.DAY_OF_YEAR);
            final int nYear = aCalendar.get(Calendar.YEAR);

            aCalendar.setTimeInMillis(((long) aTimes[aDataPos - 1]) * 1000L);
            // The year is compared as well, since day 5 of two different years has the same
            // DAY_OF_YEAR.
            return nDay != aCalendar.get(Calendar.DAY_OF_YEAR) || nYear != aCalendar.get(Calendar.YEAR);
        }

        return false;
    }

    /**
     * Any exception from null rows or out-of-range indexes is turned into null, so callers treat
     * the item as missing.
     */
    private BroadcastNG getItemByDataPosition(int aDataPosition) {
        if (aData != null) {
            try {
                return aData.rows[aDataPosition].broadcasts[aData.rowPositions[aDataPosition]];
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean isItemStream(int aAdapterPosition) {
        if (isAdPosition(aAdapterPosition)) return false;

        final int aDataPos = mapAdapterToDataPosition(aAdapterPosition);
        if (aDataPos >= 0 && aDataPos < aData.rowCount) {
            final BroadcastNG aBroadcastItem = getItemByDataPosition(aDataPos);
            if (aBroadcastItem != null && aBroadcastItem.isStreamBroadcast()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getItemTime(int aAdapterPosition) {
        if (isAdPosition(aAdapterPosition)) return 0;
        final int aDataPos = mapAdapterToDataPosition(aAdapterPosition);
        if (aDataPos >= 0 && aDataPos < aData.rowCount) {
            return aData.getTimes()[aDataPos];
        }

        return 0;
    }

    @Override
    public int getItemCount() {
        // A cached count of zero or more is returned without touching the data.
        if (aItemCount >= 0) return aItemCount;

        if (aData == null) {
            // Invalid criteria never start a request.
            if (isEmpty()) return 0;

            aData = BroadcastDataNG.obtainProgramBySearch(aSearchTime, false, true, aSearchTitle, aSearchText, aSearchPerson, aSearchAll, aSearchChannels);
            if (aData == null) return 0;

            // The listener is created once, reused for later data objects, and attached before the
            // data is enqueued.
            if (aDataListener == null) {
                aDataListener = getBroadcastListenerImplementation();
            }
            aData.addListener(aDataListener);

            BroadcastFactoryNG.enqueue(aData);
        }

        // Only list-type data yields a count; it is cached, and refillAdPositions, given the row
        // count, returns the total item count. Other types return 0 and leave the cache at -1, so
        // the next call checks again.
        if (aData.type == BroadcastDataNG.TYPE_BROADCAST_LIST) {
            aItemCount = refillAdPositions(aData.rowCount, 0);
            return aItemCount;
        }

        return 0;
    }

    /**
     * Subclasses may override this to supply their own BroadcastDataListener subclass.
     */
    protected BroadcastDataListener getBroadcastListenerImplementation() {
        return new BroadcastDataListener();
    }

    @Override
    protected void onAttachedToRecyclerViewFirst(RecyclerView aRecyclerView) {
        super.onAttachedToRecyclerViewFirst(aRecyclerView);
        // Forces the count to be recomputed after the adapter is attached again.
        aItemCount = -1;
    }

    @Override
    protected void onDetachedFromRecyclerViewLast(RecyclerView aRecyclerView) {
        super.onDetachedFromRecyclerViewLast(aRecyclerView);
        // On the last detach the data is released and the count reset, so a later attach rebuilds
        // the search from the stored criteria.
        if (aData != null) {
            if (aDataListener != null) {
                aData.removeListener(aDataListener);
            }
            BroadcastFactoryNG.remove(aData);
            aData = null;
        }
        if (aDataListener != null) {
            aDataListener = null;
        }
        aItemCount = -1;
    }

    @Override
    public boolean isEmpty() {
        // Read once into a local so both checks see the same object. Empty means a cached count of
        // zero, data with nothing done and no rows, or invalid criteria; for example a search time
        // of 0 is empty whatever text is set.
        final BroadcastDataNG aBroadcastData = aData;
        return aItemCount == 0 ||
            (aBroadcastData != null && aBroadcastData.done == 0 && aBroadcastData.rowCount == 0) ||
            (aSearchTime == 0 || aSearchChannels.length == 0 || (
                (aSearchAll == null && aSearchTitle == null && aSearchPerson == null && aSearchText == null)
            ));
    }

    public void setData(int aSearchTime, String aSearchAll, String aSearchTitle, String aSearchText, String aSearchPerson, int[] aSearchChannels) {
        // Unchanged criteria keep the current data and send no notification; TextUtils.equals
        // treats two nulls as equal.
        if (this.aSearchTime == aSearchTime &&
            TextUtils.equals(this.aSearchAll, aSearchAll) &&
            TextUtils.equals(this.aSearchTitle, aSearchTitle) &&
            TextUtils.equals(this.aSearchText, aSearchText) &&
            TextUtils.equals(this.aSearchPerson, aSearchPerson) &&
            Arrays.equals(this.aSearchChannels, aSearchChannels)) {
            return;
        }

        // Emptiness is captured before the reset so a change can be reported; notifyEmptyChanged
        // receives true when the adapter goes from non-empty to empty.
        final boolean wasEmpty = isEmpty();
        if (aData != null) {
            if (aDataListener != null) {
                aData.removeListener(aDataListener);
            }
            BroadcastFactoryNG.remove(aData);
            aData = null;
        }

        this.aSearchTime = aSearchTime;
        this.aSearchAll = aSearchAll;
        this.aSearchTitle = aSearchTitle;
        this.aSearchText = aSearchText;
        this.aSearchPerson = aSearchPerson;
        this.aSearchChannels = aSearchChannels;
        // New data is only created on the next getItemCount, which notifyDataSetChanged triggers
        // through the view.
        aItemCount = -1;

        if (isEmpty() != wasEmpty) {
            notifyEmptyChanged(!wasEmpty);
        }

        notifyDataSetChanged();
    }

    @Override
    public void triggerRefresh() {
        super.triggerRefresh();
        if (aData != null) {
            // Search-type data is dropped and rebuilt on the next getItemCount; data of any other
            // type is kept and simply removed and enqueued again.
            if (aData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
                if (aDataListener != null) {
                    aData.removeListener(aDataListener);
                }
                BroadcastFactoryNG.remove(aData);
                aData = null;
                aItemCount = -1;
                notifyDataSetChanged();
            } else {
                BroadcastFactoryNG.remove(aData);
                BroadcastFactoryNG.enqueue(aData);
            }
        }
    }

    @Override
    public void saveState(SparseArray<Parcelable> aState) {
        super.saveState(aState);
        // Saved only once a positive count has been computed, so nothing is stored for empty or
        // unloaded results.
        if (aItemCount > 0) {
            final SavedState aSavedState = new SavedState();
            aSavedState.searchTime = aSearchTime;
            aSavedState.searchAll = aSearchAll;
            aSavedState.searchTitle = aSearchTitle;
            aSavedState.searchText = aSearchText;
            aSavedState.searchPerson = aSearchPerson;
            aSavedState.searchChannels = aSearchChannels;
            aSavedState.data = aData;
            aState.put(R.id.save_data_listing_search_result, aSavedState);
        }
    }

    @Override
    public void restoreState(SparseArray<Parcelable> aState) {
        super.restoreState(aState);

        final Parcelable aItem = aState.get(R.id.save_data_listing_search_result);
        if (aItem instanceof SavedState) {
            final SavedState aSavedState = (SavedState) aItem;
            // Saved state applies only if the current criteria equal the saved ones, so setData
            // must be called before restoreState for the restore to take effect.
            if (!(this.aSearchTime == aSavedState.searchTime &&
                TextUtils.equals(this.aSearchAll, aSavedState.searchAll) &&
                TextUtils.equals(this.aSearchTitle, aSavedState.searchTitle) &&
                TextUtils.equals(this.aSearchText, aSavedState.searchText) &&
                TextUtils.equals(this.aSearchPerson, aSavedState.searchPerson) &&
                Arrays.equals(this.aSearchChannels, aSavedState.searchChannels))) {
                return;
            }

            // The current data is released before the saved data replaces it.
            if (aData != null) {
                if (aDataListener != null) {
                    aData.removeListener(aDataListener);
                }
                BroadcastFactoryNG.remove(aData);
            }
            // Saved data is null when it was not fully loaded at save time, because writeToParcel
            // leaves it out in that case.
            aData = aSavedState.data;
            if (aData != null) {
                if (aDataListener == null) {
                    aDataListener = getBroadcastListenerImplementation();
                }
                aData.addListener(aDataListener);
                BroadcastFactoryNG.enqueue(aData);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Each callback ignores events for any data object other than the current one, so events from
     * data the adapter has already dropped change nothing.
     */
    protected class BroadcastDataListener implements IBroadcastDataNGListener {
        @Override
        public void onBroadcastDataStart(BroadcastDataNG aBroadcastData) {
            if (aData == aBroadcastData) {
                // Loading has started, so the adapter is reported as no longer empty.
                notifyEmptyChanged(false);
            }
        }

        @Override
        public void onBroadcastDataUpdate(BroadcastDataNG aBroadcastData) {
            // Redraws only for list-type data with at least some work done.
            if (aData == aBroadcastData && aBroadcastData.type == BroadcastDataNG.TYPE_BROADCAST_LIST && aBroadcastData.done > 0) {
                notifyDataSetChanged();
            }
        }

        @Override
        public void onBroadcastDataFailed(BroadcastDataNG aBroadcastData, String aMessage, int aResultCode) {
            if (aData == aBroadcastData) {
                if (aBroadcastData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
                    // A failed search caches a count of 0, so getItemCount returns 0 and isEmpty
                    // is true until the count is reset.
                    aItemCount = 0;
                }
                notifyError(aMessage);
            }
        }

        @Override
        public void onBroadcastDataDone(BroadcastDataNG aBroadcastData) {
            if (aData == aBroadcastData) {
                // A finished load with no rows is reported as empty; otherwise the whole list is
                // redrawn.
                if (aBroadcastData.rowCount == 0) {
                    notifyEmptyChanged(true);
                } else {
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Parcel layout: one flag int, then only the fields whose bit is set, in bit order, so reader
     * and writer must keep the same order.
     */
    public static class SavedState implements Parcelable {
        private int searchTime;
        private String searchAll;
        private String searchTitle;
        private String searchText;
        private String searchPerson;
        private int[] searchChannels = Helper.EMPTY_INT_ARRAY;
        private BroadcastDataNG data;

        private SavedState() {
        }

        private SavedState(Parcel aParcel) {
            // Bits are 1 time, 2 all, 4 title, 8 text, 16 person, 32 channels and 64 data; for
            // example time and title only give flag 5, followed by one int and one string.
            final int nFlag = aParcel.readInt();
            if ((nFlag & 1) != 0) searchTime = aParcel.readInt();
            if ((nFlag & 2) != 0) searchAll = aParcel.readString();
            if ((nFlag & 4) != 0) searchTitle = aParcel.readString();
            if ((nFlag & 8) != 0) searchText = aParcel.readString();
            if ((nFlag & 16) != 0) searchPerson = aParcel.readString();
            if ((nFlag & 32) != 0) searchChannels = BroadcastDataNG.createIntArray(aParcel);
            if ((nFlag & 64) != 0) data = BroadcastDataNG.createFromParcel(aParcel);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            int nFlag = 0;
            // A search time of 0 or below is not written and reads back as 0.
            if (searchTime > 0) nFlag |= 1;
            if (searchAll != null) nFlag |= 2;
            if (searchTitle != null) nFlag |= 4;
            if (searchText != null) nFlag |= 8;
            if (searchPerson != null) nFlag |= 16;
            // An empty channel array is not written and reads back as the shared empty array.
            if (searchChannels.length > 0) nFlag |= 32;
            // data is only written once it has been loaded completely
            if (data != null && data.rowCount > 0 && data.rowCount == data.done) nFlag |= 64;

            dest.writeInt(nFlag);
            if ((nFlag & 1) != 0) dest.writeInt(searchTime);
            if ((nFlag & 2) != 0) dest.writeString(searchAll);
            if ((nFlag & 4) != 0) dest.writeString(searchTitle);
            if ((nFlag & 8) != 0) dest.writeString(searchText);
            if ((nFlag & 16) != 0) dest.writeString(searchPerson);
            if ((nFlag & 32) != 0) BroadcastDataNG.writeIntArray(dest, searchChannels);
            // The data is written with the same parcel flags the caller passed in.
            if ((nFlag & 64) != 0) data.writeToParcel(dest, flags);
        }

        /**
         * Rebuilds a state through the private parcel constructor, which reads the flag layout
         * written above.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };

    }
}
