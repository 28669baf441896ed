package de.evlator.epg.model.matrix;

import java.util.Iterator;

/**
 * Two-axis cursor: a primary and a secondary axis, each with a view-port position, view-port size
 * and content size.
 */
public interface IMatrixCursor<T> extends ICursor<T> {

    /**
     * Adds loading state and view-port changes to the basic refresh and reset events.
     */
    interface CursorListener extends ICursor.CursorListener {
        void onLoadingChanged(boolean pLoading);
        void onViewPortChanged();
    }

    /**
     * Fired when the view-port position changes.
     */
    interface OnViewPortPositionChangedListener {
        void onViewPortPositionChanged();
    }

    /**
     * Register an OnViewPortPositionChanged listener
     */
    void addOnViewPortPositionChangedListener(OnViewPortPositionChangedListener pListener);

    /**
     * Unregister an OnViewPortPositionChanged listener
     */
    void removeOnViewPortPositionChangedListener(OnViewPortPositionChangedListener pListener);

    /**
     * Move the view port to the new position
     */
    boolean moveViewPortTo(int pPrimaryPosition, int pSecondaryPosition);

    /**
     * Move the view port by the delta
     */
    boolean moveViewPortBy(int pPrimaryDelta, int pSecondaryDelta);

    /**
     * Move the view port to the position of the anchor
     */
    boolean moveViewPortTo(ICursorAnchor pAnchor);

    /**
     * Configures the cursor dimensions
     */
    boolean configure(int pPrimaryViewPortPosition, int pSecondaryViewPortPosition, int pPrimaryViewPortSize, int pSecondaryViewPortSize, int pMaxItemCount);

    // VIEW PORT INFO

    int getPrimaryViewPortPosition();
    /**
     * Position, size and content-size getters use the same units as configure().
     */
    int getSecondaryViewPortPosition();
    int getPrimaryViewPortSize();
    int getSecondaryViewPortSize();
    int getPrimaryContentSize();
    int getSecondaryContentSize();

    // CONTENT

    interface IMatrixElement<T> {
        T getItem();
        long getItemId();
        int getItemRow();
        int getPrimaryPosition();
        /**
         * End of the item on the primary axis.
         */
        int getPrimaryPositionEnd();
        int getPrimarySize();
        int getSecondaryPosition();
        int getSecondarySize();
    }

    /**
     * Iterates the items of the matrix cursor.
     */
    interface IMatrixIterator<T> extends Iterator<IMatrixElement<T>> {
    }

    IMatrixIterator<T> iterator();
}
