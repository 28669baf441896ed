package de.evlator.epg.model.matrix;

import android.content.Context;
import android.os.Parcelable;

import de.evlator.epg.model.OnErrorListener;

/**
 * Cursor over content that must be attached to a context before use and detached afterwards.
 */
public interface ICursor<T> extends Parcelable {
    /**
     * Attach to the context
     */
    void attach(Context pContext);

    /**
     * Detach from the context
     */
    void detach();

    /**
     * Returns true if the cursor have no size
     */
    boolean isEmpty();

    /**
     * Create an anchor for this cursor
     */
    ICursorAnchor createAnchor();

    /**
     * Returns the distance to the given anchor of this cursor
     */
    int distance(ICursorAnchor pA);

    // LISTENER

    interface CursorListener {

        /**
         * Called when the existing content was reloaded.
         */
        void onCursorRefresh();
        /**
         * Called when the content was discarded and the cursor starts over.
         */
        void onCursorReset();
    }

    /**
     * Register a listener for change events
     */
    void addCursorListener(CursorListener pListener);

    /**
     * Unregister a listener for change events
     */
    void removeCursorListener(CursorListener pListener);

    // ERROR

    void addOnErrorListener(OnErrorListener pListener);

    /**
     * Counterpart to addOnErrorListener.
     */
    void removeOnErrorListener(OnErrorListener pListener);
}
