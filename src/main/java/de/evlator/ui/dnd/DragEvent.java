package de.evlator.ui.dnd;

import android.util.SparseArray;

/**
 * Dragging event
 */
public final class DragEvent {

    /**
     * Action: started of drag event
     */
    public static final int ACTION_DRAG_STARTED = 1;

    /**
     * Action: entered to new {@link DragAdapter}
     */
    public static final int ACTION_DRAG_ENTERED = 2;

    /**
     * Action: dragging over the current {@link DragAdapter}
     */
    public static final int ACTION_DRAG_LOCATION = 3;

    /**
     * Action: exit from current {@link DragAdapter}
     */
    public static final int ACTION_DRAG_EXITED = 4;

    /**
     * Action: dropping
     */
    public static final int ACTION_DROP = 5;

    /**
     * Action: ended of drag event
     */
    public static final int ACTION_DRAG_ENDED = 6;

    /**
     * List of symbolic names of actions fo an {@link DragEvent}
     */
    private static final SparseArray<String> ACTION_SYMBOLIC_NAMES = new SparseArray<String>();

    static {
        ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_STARTED, "ACTION_DRAG_STARTED");
        ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_ENTERED, "ACTION_DRAG_ENTERED");
        // Adding the same key again only overwrites the existing entry, so the lookup table keeps
        // one name per action.
        ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_ENTERED, "ACTION_DRAG_ENTERED");
        ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_LOCATION, "ACTION_DRAG_LOCATION");
        ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_EXITED, "ACTION_DRAG_EXITED");
        ACTION_SYMBOLIC_NAMES.append(ACTION_DROP, "ACTION_DROP");
        ACTION_SYMBOLIC_NAMES.append(ACTION_DRAG_ENDED, "ACTION_DRAG_ENDED");
    }

    /**
     * @see #ACTION_DRAG_STARTED
     * @see #ACTION_DRAG_ENTERED
     * @see #ACTION_DRAG_LOCATION
     * @see #ACTION_DRAG_EXITED
     * @see #ACTION_DROP
     * @see #ACTION_DRAG_ENDED
     */
    public int action;

    /**
     * Data of dragging
     */
    public DragData data;

    /**
     * Setup new drawable state (depends of data object)
     */
    public int[] newState;

    /**
     * Local X
     */
    public int x;

    /**
     * Local Y
     */
    public int y;

    /**
     * Result of current operation dropping
     */
    public boolean result;

    /**
     * Pool of {@link DragEvent}
     */
    private static DragEvent aPool;

    /**
     * Synchronize object of pool
     */
    private static Object aPoolSync = new Object();

    /**
     * Size of pool
     */
    private static int aPoolSize;

    /**
     * Max size of pool
     */
    private static int MAX_POOL_SIZE = 10;

    /**
     * Next object in pool queue
     */
    private DragEvent aNext;

    /**
     * Can only be constructed within the package
     */
    DragEvent() {
    }

    /**
     * Get new instance of {@link DragEvent}
     * @param action Current action of dragging
     * @param data {@link DragData} object
     * @return {@link DragEvent}
     */
    static DragEvent obtain(int action, DragData data) {
        // Events come from a free list shared by all threads, guarded by the pool lock. A new
        // object is made only when the pool is empty.
        DragEvent event;

        synchronized (aPoolSync) {
            event = aPool;

            if (event != null) {
                aPool = event.aNext;
                aPoolSize--;
                event.aNext = null;
            } else {
                event = new DragEvent();
            }
        }

        // Only action and data are reset. newState, x, y and result may still hold values from the
        // event's previous use.
        event.action = action;
        event.data = data;

        return event;
    }

    /**
     * Recycle current object by push them in pool
     */
    void recycle() {
        // A non-null next link means the event is already in the pool. Recycling it again would
        // link the pool list into a loop.
        if (aNext != null) {
            throw new RuntimeException("recycled twice");
        }

        synchronized (aPoolSync) {
            // The pool holds at most 10 events. Beyond that, recycled events are simply dropped
            // for the garbage collector.
            if (aPoolSize < MAX_POOL_SIZE) {
                aNext = aPool;
                aPool = this;
                aPoolSize++;
            }
        }
    }

    /**
     * Translate the action to symbol names
     * @param action Input action object
     * @return Symbol name of action
     */
    static String actionToString(int action) {
        String symbolic = ACTION_SYMBOLIC_NAMES.get(action);

        // Unknown codes are shown as their number.
        return symbolic == null ? Integer.toString(action) : symbolic;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        b.append("DragEvent { ");
        b.append("action=").append(actionToString(action));

        if (action == ACTION_DRAG_STARTED || action == ACTION_DRAG_LOCATION || action == ACTION_DROP) {
            b.append(", x=").append(x);
            b.append(", y=").append(y);
        }

        if (action == ACTION_DRAG_ENDED) {
            b.append(", result=").append(result);
        }

        b.append(" }");

        return b.toString();
    }
}
