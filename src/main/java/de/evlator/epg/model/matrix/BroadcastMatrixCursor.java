/*
 * Exposes a broadcast grid as a matrix cursor, with hours on the primary axis and channels on the
 * secondary axis, and forwards nearly every call to an implementation object that it builds only
 * when first needed. Query changes only set two pending flags. The next call that needs the
 * implementation either creates it or asks it to re-evaluate the time or channel dimension. The
 * attached state is kept here, so an implementation created later is attached at once. View port
 * listeners also live here, and implementations are constructed with this cursor.
 */
package de.evlator.epg.model.matrix;

import android.content.Context;
import android.os.Parcel;

import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;

import java.util.concurrent.CopyOnWriteArrayList;

public class BroadcastMatrixCursor extends BroadcastCursor implements IMatrixCursor<BroadcastNG> {
    public static final int FLAG_CENTER = 1;
    public static final int FLAG_TOP = 2;

    /**
     * Created on first use by getImpl and kept afterwards; it is null until then, so attach and
     * detach only reach it once it exists.
     */
    private BroadcastMatrixCursorImpl aImpl;
    /**
     * Pending flags set by updateQuery when the query's time or channel selection differs; they
     * accumulate with OR until getImpl consumes them.
     */
    private boolean aReevalImplTime;
    private boolean aReevalImplChannel;
    /**
     * Remembered across attach and detach so that getImpl can attach an implementation that is
     * created after attach was called.
     */
    boolean aAttached;

    BroadcastMatrixCursor() {
        super();
    }

    /**
     * Created on first registration; it is copy-on-write, so a listener may add or remove
     * listeners while fireOnViewPortPositionChanged iterates, without a
     * ConcurrentModificationException.
     */
    CopyOnWriteArrayList<OnViewPortPositionChangedListener> aViewPortPositionListeners;

    /**
     * Registering the same listener twice, judged by equals through contains, throws
     * IllegalStateException instead of adding a duplicate.
     */
    @Override
    public void addOnViewPortPositionChangedListener(OnViewPortPositionChangedListener pListener) {
        if (aViewPortPositionListeners == null) {
            aViewPortPositionListeners = new CopyOnWriteArrayList<>();
        }
        if (aViewPortPositionListeners.contains(pListener)) {
            throw new IllegalStateException("Listener " + pListener + " is already registered.");
        } else {
            aViewPortPositionListeners.add(pListener);
        }
    }

    /**
     * Removing a listener that is not registered throws IllegalStateException, including when no
     * listener was ever added.
     */
    @Override
    public void removeOnViewPortPositionChangedListener(OnViewPortPositionChangedListener pListener) {
        if (aViewPortPositionListeners != null && aViewPortPositionListeners.contains(pListener)) {
            aViewPortPositionListeners.remove(pListener);
        } else {
            throw new IllegalStateException("Listener " + pListener + " was not registered.");
        }
    }

    /**
     * Calls each listener in registration order and does nothing when none was ever added.
     */
    void fireOnViewPortPositionChanged() {
        if (aViewPortPositionListeners != null) {
            for (OnViewPortPositionChangedListener l : aViewPortPositionListeners) {
                l.onViewPortPositionChanged();
            }
        }
    }

    @Override
    public void attach(Context pContext) {
        aAttached = true;
        if (aImpl != null) {
            aImpl.attach();
        }
    }

    @Override
    public void detach() {
        aAttached = false;
        if (aImpl != null) {
            aImpl.detach();
        }
    }

    /**
     * Like the other forwarding methods, this goes through getImpl first, so a pending query
     * change is applied before the answer is read.
     */
    @Override
    public boolean isEmpty() {
        return getImpl().isEmpty();
    }

    @Override
    public ICursorAnchor createAnchor() {
        return getImpl().createAnchor();
    }

    @Override
    public boolean moveViewPortBy(int pPrimaryDelta, int pSecondaryDelta) {
        return getImpl().moveViewPortBy(pPrimaryDelta, pSecondaryDelta);
    }

    @Override
    public boolean moveViewPortTo(int pPrimaryPosition, int pSecondaryPosition) {
        return getImpl().moveViewPortTo(pPrimaryPosition, pSecondaryPosition);
    }

    public boolean moveViewPortToTime(int pTimeAt, int pSecondaryPosition) {
        return getImpl().moveViewPortToTime(pTimeAt, pSecondaryPosition);
    }

    @Override
    public boolean moveViewPortTo(ICursorAnchor pAnchor) {
        return getImpl().moveViewPortTo(pAnchor);
    }

    @Override
    public boolean configure(int pPrimaryViewPortPosition, int pSecondaryViewPortPosition, int pPrimaryViewPortSize, int pSecondaryViewPortSize, int pMaxItemCount) {
        return getImpl().configure(pPrimaryViewPortPosition, pSecondaryViewPortPosition, pPrimaryViewPortSize, pSecondaryViewPortSize, pMaxItemCount);
    }

    /**
     * Primary maps to the hour axis and secondary to the channel axis, here and in the size
     * getters below.
     */
    @Override
    public int getPrimaryViewPortPosition() {
        return getImpl().getHourViewPortPosition();
    }

    @Override
    public int getSecondaryViewPortPosition() {
        return getImpl().getChannelViewPortPosition();
    }

    @Override
    public int getPrimaryViewPortSize() {
        return getImpl().getHourViewPortSize();
    }

    @Override
    public int getSecondaryViewPortSize() {
        return getImpl().getChannelViewPortSize();
    }

    @Override
    public int getPrimaryContentSize() {
        return getImpl().getHourContentSize();
    }

    @Override
    public int getSecondaryContentSize() {
        return getImpl().getChannelContentSize();
    }

    public int getNowViewPortPosition() {
        return getImpl().getNowViewPortPosition();
    }

    public long getNextNowViewPortPositionChange(int pHourMinItemSize) {
        return getImpl().getNextNowViewPortPositionChange(pHourMinItemSize);
    }

    public int getTimeIn() {
        return getImpl().getTimeIn();
    }

    public int getTimeOut() {
        return getImpl().getTimeOut();
    }

    public int getTimeAt(int pHourPosition) {
        return getImpl().getTimeAt(pHourPosition);
    }

    public int getChannelId(int pChannelPosition) {
        return getImpl().getChannelId(pChannelPosition);
    }

    /**
     * Returns the implementation after applying pending work. A query without a time first gets
     * the current epoch second, e.g. 5,500 ms becomes 5. For an existing implementation, the flags
     * are copied and cleared before reeval runs, so a call back into getImpl during reeval does
     * not re-evaluate again. A new implementation also clears both flags, since there is no
     * earlier state to re-evaluate.
     */
    private BroadcastMatrixCursorImpl getImpl() {
        if (aImpl == null || aReevalImplTime || aReevalImplChannel) {
            final BroadcastDataQuery pQuery = aQuery;
            if (!pQuery.hasTime()) {
                pQuery.setTime((int)(System.currentTimeMillis() / 1000L), false);
            }
            boolean pTimeChanged;
            boolean pChannelChanged;
            if (aImpl != null) {
                pTimeChanged = aReevalImplTime;
                pChannelChanged = aReevalImplChannel;
                aReevalImplTime = false;
                aReevalImplChannel = false;
                aImpl.reeval(pTimeChanged, pChannelChanged);
            } else {
                final BroadcastMatrixCursorImpl pImpl = aImpl = new BroadcastMatrixCursorChannelImpl(this);
                aReevalImplTime = false;
                aReevalImplChannel = false;
                // Attach only if attach already ran, so the new implementation matches the
                // cursor's current attached state.
                if (aAttached) {
                    pImpl.attach();
                }
            }
        }
        return aImpl;
    }

    /**
     * The same instance is ignored. Otherwise a change in channel id, channel group id or user
     * group mode marks the channel dimension, and a change in time presence or remote time marks
     * the time dimension. These are compared against the query as it stands before
     * super.updateQuery receives the new one, and they are only acted on at the next getImpl call.
     */
    @Override
    public void updateQuery(BroadcastDataQuery pQuery) {
        if (pQuery == aQuery) {
            return;
        }
        aReevalImplChannel |= pQuery.getChannelId() != aQuery.getChannelId() || pQuery.getChannelGroupId() != aQuery.getChannelGroupId() || pQuery.isUserChannelGroupMode() != aQuery.isUserChannelGroupMode();
        aReevalImplTime |= pQuery.hasTime() != aQuery.hasTime() || pQuery.getTimeRemote() != aQuery.getTimeRemote();
        super.updateQuery(pQuery);
    }

    @Override
    public BroadcastIterator iterator() {
        return getImpl().iterator();
    }

    /**
     * Comes from a static session setting, so it is the same for every cursor.
     */
    public int getChannelsPerRequest() {
        return AbstractSession.getChannelsPerRequest();
    }

    // PARCELABLE

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int distance(ICursorAnchor pA) {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
    }

    /**
     * Holds the grid state behind the cursor; reeval is told which of the two query dimensions
     * changed since the last call.
     */
    abstract static class BroadcastMatrixCursorImpl {
        abstract boolean configure(int primaryViewPortPosition, int secondaryViewPortPosition, int primaryViewPortSize, int secondaryViewPortSize, int maxItems);
        abstract void attach();
        abstract void detach();
        abstract boolean isEmpty();
        abstract int getHourViewPortPosition();
        abstract int getChannelViewPortPosition();
        abstract int getHourViewPortSize();
        abstract int getChannelViewPortSize();
        abstract int getHourContentSize();
        abstract int getChannelContentSize();
        abstract int getNowViewPortPosition();
        abstract long getNextNowViewPortPositionChange(int pHourMinItemSize);
        abstract boolean moveViewPortBy(int primaryDelta, int secondaryDelta);
        abstract boolean moveViewPortTo(int primaryPosition, int secondaryPosition);
        abstract boolean moveViewPortToTime(int pTimeAt, int secondaryPosition);
        abstract boolean moveViewPortTo(ICursorAnchor pAnchor);
        abstract BroadcastIterator iterator();
        abstract int getTimeIn();
        abstract int getTimeOut();
        abstract int getTimeAt(int pHourPosition);
        abstract int getChannelId(int pChannelPosition);
        abstract void reeval(boolean pTimeChanged, boolean pChannelChanged);
        abstract ICursorAnchor createAnchor();
    }

    /**
     * Element iterator type that implementations return from iterator().
     */
    abstract static class BroadcastIterator implements IMatrixIterator<BroadcastNG> {
    }
}
