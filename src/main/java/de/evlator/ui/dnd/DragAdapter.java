package de.evlator.ui.dnd;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.base.R;
import de.evlator.ui.DrawableView;
import de.evlator.ui.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Drag&Drop adapter
 */
public abstract class DragAdapter {

    /**
     * {@link View} has marked as enabled state
     */
    public static final int[] ENABLED_STATE_SET = { 8 };

    /**
     * {@link View} has marked as disabled state
     */
    public static final int[] DISABLED_STATE_SET = {};

    /**
     * {@link View} has marked as default state
     */
    public static final int[] EMPTY_STATE_SET = DISABLED_STATE_SET;

    /**
     * Empty bounds for {@link TouchDelegate}
     */
    private static Rect EMPTY_RECT = new Rect();

    /**
     * Adapters are grouped per Context so a drag only looks for targets among views of the same
     * Context. Both map levels are weak, and a View's entry is dropped while the View is detached
     * from its window, so entries do not keep their Context alive.
     */
    private static Map<Context, Map<View, DragAdapter>> aAllDragAdapters = new WeakHashMap<Context, Map<View,DragAdapter>>();

    /**
     * Map of {@link View} through {@link DragAdapter}
     */
    private Map<View, DragAdapter> aDragAdapters;

    /**
     * Registered {@link View}
     */
    private View aView;

    /**
     * View for drag
     */
    private DrawableView aDragView;

    /**
     * Root for drag
     */
    private ViewGroup aRoot;

    /**
     * Use elevation tag of target views for choose the most top drop target
     */
    private boolean aUseViewElevation;

    /**
     * {@link Rect} for calculations
     */
    private Rect aRect = new Rect();

    /**
     * {@link Point} for calculations
     */
    private Point aPoint1 = new Point();

    /**
     * {@link Point} for calculations
     */
    private Point aPoint2 = new Point();

    /**
     * Saved {@link TouchDelegate}
     */
    private TouchDelegate aSavedTouchDelegate;

    /**
     * Dragging data
     */
    private DragData aDragData;

    /**
     * Adapter that started dragging
     */
    private DragAdapter aTargetStart;

    /**
     * Adapter currently under the touch
     */
    private DragAdapter aTargetCurrent;

    /**
     * List of {@link DragAdapter} objects that we're ignored
     */
    private HashSet<DragAdapter> aIgnoreAdapters = new HashSet<DragAdapter>();

    /**
     * Current target is ignoring current dragging data
     */
    private boolean aTargetIgnore;

    /**
     * Current target has drop accept
     */
    private boolean aTargetDrop;

    /**
     * Bounds offsets
     */
    private int aDragDrawableOffsetX, aDragDrawableOffsetY;

    /**
     * Drawable for drag
     */
    private Drawable aDragDrawable;

    /**
     * Constructor
     * @param view Registered view
     */
    public DragAdapter(View view) {
        this(view, null);
    }

    /**
     * Constructor
     * @param view Registered view
     * @param root Root view group for drag
     */
    public DragAdapter(View view, ViewGroup root) {
        this(view, root, false);
    }

    /**
     * Constructor
     * @param view Registered view
     * @param root Root view group for drag
     * @param useViewElevation Use elevation tag of target views for choose the most top drop target
     */
    public DragAdapter(View view, ViewGroup root, boolean useViewElevation) {
        // Join the adapter group for this view's Context. The group map is created the first time
        // an adapter for that Context is built.
        aDragAdapters = aAllDragAdapters.get(view.getContext());

        if (aDragAdapters == null) {
            aAllDragAdapters.put(view.getContext(), aDragAdapters = new WeakHashMap<View, DragAdapter>());
        }

        // A second adapter built for the same view replaces the first one as that view's drop
        // target.
        aDragAdapters.put(view, this);

        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private boolean aRemoved;

            @Override
            public void onViewAttachedToWindow(View v) {
                if (aRemoved && aView == v && !aDragAdapters.containsKey(v)) {
                    aDragAdapters.put(v, DragAdapter.this);
                }
                aRemoved = false;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (aDragAdapters.get(v) == DragAdapter.this) {
                    aDragAdapters.remove(v);
                    aRemoved = true;
                }
            }
        });

        aView = view;
        aRoot = root;
        aUseViewElevation = useViewElevation;
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    /**
     * Destroy this {@link DragAdapter}
     */
    public void destroy() {
        if (aView != null) {
            // Remove the entry only if it still points to this adapter. A newer adapter registered
            // for the same view must stay in the map.
            if (aDragAdapters.get(aView) == this) {
                aDragAdapters.remove(aView);
            }

            aView = null;
        }
    }

    /**
     * Is data accept?
     * @param data Input {@link DragData}
     * @return Accept data
     */
    public abstract boolean accepts(DragData data);

    /**
     * Bridge touch event from any attached {@link View}'s {@link TouchDelegate}
     * @param event {@link MotionEvent} input data
     * @return Event has bridge
     */
    private boolean bridgeTouchEvent(MotionEvent event) {
        // Move drag drawable to touch position
        setDragDrawableBounds(aView, (int)event.getX(), (int)event.getY());

        int action = event.getAction();

        // Masking removes the pointer index bits, so multi-touch variants of an action still match
        // these cases.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP: {
                // Drop current data
                if (aTargetCurrent != null && !aTargetIgnore) {
                    // The drop is sent only to a target that accepted the data. Its return value
                    // becomes the result reported in the ended events below.
                    DragEvent dragEvent = DragEvent.obtain(DragEvent.ACTION_DROP, aDragData);
                    putLocation(dragEvent, aTargetCurrent.aView, event);
                    aTargetDrop = aTargetCurrent.onDragEvent(dragEvent);
                    dragEvent.recycle();
                }
            }
            // fall through

            case MotionEvent.ACTION_CANCEL: {
                // Exit from drop view -> result
                if (aTargetCurrent != null && !aTargetIgnore) {
                    // The ended event goes to the current target and, further down, to the start
                    // adapter. The inequality check stops an adapter that is both start and target
                    // from getting it twice.
                    DragEvent dragEvent = DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, aDragData);
                    dragEvent.result = aTargetDrop;
                    aTargetCurrent.onDragEvent(dragEvent);
                    dragEvent.recycle();
                }

                // Exit from start view -> result
                if (aTargetStart != null && (aTargetStart != aTargetCurrent || aTargetIgnore)) {
                    DragEvent dragEvent = DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, aDragData);
                    dragEvent.result = aTargetDrop;
                    aTargetStart.onDragEvent(dragEvent);
                    dragEvent.recycle();
                }

                // Restore the touch delegate that startDrag replaced. After this, touches stop
                // reaching bridgeTouchEvent.
                aView.setTouchDelegate(aSavedTouchDelegate);
                aSavedTouchDelegate = null;
                // Rejections only last for one drag. The next drag asks every target again.
                aIgnoreAdapters.clear();

                // Remove drag view
                if (aDragView != null) {
                    ((ViewGroup)aDragView.getParent()).removeView(aDragView);
                    aDragView = null;
                }

                aTargetCurrent = null;
                aTargetStart = null;
                aTargetIgnore = false;
                break;
            }

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                DragAdapter newDragAdapter = findTargetAdapter(event);

                // We're switching from one view to another of dragging
                if (aTargetCurrent != null && (newDragAdapter != aTargetCurrent || !aTargetCurrent.contains(aView, event))) {
                    // Exit from previous target view
                    if (!aTargetIgnore) {
                        DragEvent dragEvent = DragEvent.obtain(DragEvent.ACTION_DRAG_EXITED, aDragData);
                        // A false return from the exit handler also puts this target on the ignore
                        // list.
                        aTargetIgnore = !aTargetCurrent.onDragEvent(dragEvent);
                        setDragDrawableState(dragEvent.newState);
                        dragEvent.recycle();

                        if (aTargetIgnore) {
                            aIgnoreAdapters.add(aTargetCurrent);
                        }
                    }

                    aTargetCurrent = null;
                    setDragDrawableState(DISABLED_STATE_SET);
                }

                if (aTargetCurrent == null) {
                    aTargetCurrent = newDragAdapter;

                    if (aTargetCurrent != null) {
                        // A target that already rejected during this drag gets no further enter,
                        // location or drop events, even when the touch comes back over it.
                        aTargetIgnore = aIgnoreAdapters.contains(aTargetCurrent);

                        // Enter to new target view
                        if (!aTargetIgnore) {
                            aTargetIgnore = !aTargetCurrent.accepts(aDragData);

                            // Current target can accept dragging data
                            if (!aTargetIgnore) {
                                DragEvent dragEvent = DragEvent.obtain(DragEvent.ACTION_DRAG_ENTERED, aDragData);
                                aTargetIgnore = !aTargetCurrent.onDragEvent(dragEvent);
                                setDragDrawableState(dragEvent.newState);
                                dragEvent.recycle();
                            }

                            // Remember target that rejected the data
                            if (aTargetIgnore) {
                                aIgnoreAdapters.add(aTargetCurrent);
                            }
                        }

                        if (aTargetIgnore) {
                            setDragDrawableState(DISABLED_STATE_SET);
                        } else {
                            setDragDrawableState(ENABLED_STATE_SET);
                        }
                    }
                }

                // Dragging in current view
                if (!aTargetIgnore && aTargetCurrent != null) {
                    DragEvent dragEvent = DragEvent.obtain(DragEvent.ACTION_DRAG_LOCATION, aDragData);
                    putLocation(dragEvent, aTargetCurrent.aView, event);
                    // A target can reject the data in the middle of a hover by returning false. It
                    // then gets a matching exit event and is ignored for the rest of the drag.
                    aTargetIgnore = !aTargetCurrent.onDragEvent(dragEvent);
                    setDragDrawableState(dragEvent.newState);
                    dragEvent.recycle();

                    // Current view object has incompatible data type
                    if (aTargetIgnore) {
                        aIgnoreAdapters.add(aTargetCurrent);

                        DragEvent exitedDragEvent = DragEvent.obtain(DragEvent.ACTION_DRAG_EXITED, aDragData);
                        aTargetCurrent.onDragEvent(exitedDragEvent);
                        setDragDrawableState(exitedDragEvent.newState);
                        exitedDragEvent.recycle();

                        setDragDrawableState(DISABLED_STATE_SET);
                    }
                }

                break;
            }

            default:
                return false;
        }

        return true;
    }

    /**
     * Put local coordinates of {@link DragEvent}
     * @param event Target {@link DragEvent}
     * @param view Target {@link View}
     * @param touchEvent {@link MotionEvent} for attached {@link TouchDelegate}
     */
    private void putLocation(DragEvent event, View view, MotionEvent touchEvent) {
        // Dragging over another adapter's view: move the touch point from this view's coordinates
        // into the target's. For example, this view at global (0,100), target at (0,300), touch
        // y=250 gives target y=50, plus the target's scrollY.
        if (aView != view) {
            if (aView.getGlobalVisibleRect(aRect, aPoint1) && view.getGlobalVisibleRect(aRect, aPoint2)) {
                event.x = (int)touchEvent.getX() + (aPoint1.x - aPoint2.x) + view.getScrollX();
                event.y = (int)touchEvent.getY() + (aPoint1.y - aPoint2.y) + view.getScrollY();
            }
        } else {
            event.x = (int)touchEvent.getX() + view.getScrollX();
            event.y = (int)touchEvent.getY() + view.getScrollY();
        }
    }

    /**
     * Start dragging
     * @param data Dragging {@link DragData}
     * @param view Dragging {@link View}
     * @param event {@link MotionEvent} starting action
     * @param up Drawable to represent the drag
     */
    public final void startDrag(DragData data, View view, MotionEvent event, Drawable up) {
        startDrag(data, view, event, up, 0, 0);
    }

    /**
     * Start dragging
     * @param data Dragging {@link DragData}
     * @param view Dragging {@link View}
     * @param x Touched x position relative to view
     * @param y Touched y position relative to view
     * @param up Drawable to represent the drag
     */
    public final void startDrag(DragData data, View view, int x, int y, Drawable up) {
        startDrag(data, view, x, y, up, 0, 0);
    }

    /**
     * Start dragging
     * @param data Dragging {@link DragData}
     * @param view Dragging {@link View}
     * @param event {@link MotionEvent} starting action
     * @param up Drawable to represent the drag
     * @param offsetX Offset of event position for drag (X)
     * @param offsetY Offset of event position for drag (Y)
     */
    public final void startDrag(DragData data, View view, MotionEvent event, Drawable up, int offsetX, int offsetY) {
        startDrag(data, view, (int)event.getX(), (int)event.getY(), up, offsetX, offsetY);
    }

    /**
     * Start dragging
     * @param aDragData Dragging {@link DragData}
     * @param view Dragging {@link View}
     * @param x Touched x position relative to view
     * @param y Touched y position relative to view
     * @param drawable Drawable to represent the drag
     * @param drawableOffsetX Offset of drawable for drag (X)
     * @param drawableOffsetY Offset of drawable for drag (Y)
     */
    public final void startDrag(DragData aDragData, View view, int x, int y, Drawable drawable, int drawableOffsetX, int drawableOffsetY) {
        // Take and attach new touch delegate for interception events
        aSavedTouchDelegate = aView.getTouchDelegate();
        aView.setTouchDelegate(new DragTouchBridge(this));

        // Stop ancestors from intercepting the gesture, for example scrolling parents, while the
        // drag runs.
        if (aView instanceof ViewGroup) {
            ((ViewGroup)aView).requestDisallowInterceptTouchEvent(true);
        } else if (aView.getParent() != null) {
            aView.getParent().requestDisallowInterceptTouchEvent(true);
        }

        this.aDragData = aDragData;

        // Create drag view
        ViewGroup root = aRoot;

        if (root == null) {
            // When no root was given, the drag view is placed in the first ViewGroup found under
            // the window's root view.
            root = ViewUtil.findViewByClass(aView.getRootView(), ViewGroup.class);
        }

        if (root != null) {
            aDragView = new DrawableView(aView.getContext());

            aDragDrawableOffsetX = drawableOffsetX;
            aDragDrawableOffsetY = drawableOffsetY;
            aDragDrawable = drawable;
            aDragView.setDrawable(aDragDrawable);
            // The drag view fills the root. The drawable is placed inside it by scrolling, not by
            // moving the view.
            root.addView(aDragView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Setup drawable for dragging
            aDragDrawable.setBounds(0, 0, aDragDrawable.getIntrinsicWidth(), aDragDrawable.getIntrinsicHeight());

            setDragDrawableBounds(view, x, y);
        }

        aTargetDrop = false;

        DragEvent dragEvent = DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, aDragData);

        // The starting adapter gets ended events later only if it accepts the started event.
        if (onDragEvent(dragEvent)) {
            aTargetStart = this;
            setDragDrawableState(ENABLED_STATE_SET);
        }

        dragEvent.recycle();
    }

    /**
     * Set drag drawable state
     * @param state Drawable state array
     */
    private void setDragDrawableState(int[] state) {
        if (state != null && aDragDrawable != null) {
            aDragDrawable.setState(state);
        }
    }

    /**
     * Set {@link Drawable} bounds for dragging
     * @param view Current {@link View} to represent dragging
     * @param x Touch x coordinate
     * @param y Touch y coordinate
     */
    private void setDragDrawableBounds(View view, int x, int y) {
        // Find the touch's global position. Then scroll the full-size drag view by the negative
        // offset, which draws the drawable at that point plus the configured offset. If the drag
        // view itself is not visible, its parent's origin is used.
        if (aDragDrawable != null && view.getGlobalVisibleRect(aRect, aPoint1)) {
            if (!aDragView.getGlobalVisibleRect(aRect, aPoint2)) {
                if (!((View)aDragView.getParent()).getGlobalVisibleRect(aRect, aPoint2)) {
                    return;
                }
            } else {
                aPoint2.x += aDragView.getScrollX();
                aPoint2.y += aDragView.getScrollY();
            }

            aPoint1.x += x - aPoint2.x + aDragDrawableOffsetX;
            aPoint1.y += y - aPoint2.y + aDragDrawableOffsetY;
            aDragView.scrollTo(-aPoint1.x, -aPoint1.y);
        }
    }

    /**
     * Get elevation of view dragging
     * @param adapter {@link DragAdapter} object which include elevation tag
     * @return Int value of target's elevation
     */
    private int getViewDragElevation(DragAdapter adapter) {
        // Views without an Integer elevation tag count as -1, which puts them below every tagged
        // view.
        return adapter.aView != null && adapter.aView.getTag(R.id.drag_adapter_view_layer_elevation) instanceof Integer ?
                (Integer) adapter.aView.getTag(R.id.drag_adapter_view_layer_elevation) : -1;
    }

    /**
     * Sort adapter list by view elevation
     * @param adapters {@link ArrayList} list of {@link DragAdapter}
     * @return {@link ArrayList} sorted list of {@link DragAdapter}
     */
    private ArrayList<DragAdapter> sortAdapterListByViewElevation(List<DragAdapter> adapters) {
        // Insertion sort in descending elevation order, so index 0 is the topmost target. Adapters
        // with equal elevation keep their input order.
        ArrayList<DragAdapter> sortedList = new ArrayList<DragAdapter>();

        for( DragAdapter adapter: adapters) {
            if (adapter == null) continue;

            if (sortedList.size() == 0) {
                sortedList.add(adapter);
                continue;
            }

            for (int i = 0, n = sortedList.size(); i < n; i++) {
                DragAdapter prevAdapter = sortedList.get(i);

                if (prevAdapter == null) {
                    sortedList.add(i, adapter);
                } else {
                    if (getViewDragElevation(adapter) > getViewDragElevation(prevAdapter)) {
                        sortedList.add(i, adapter);
                        break;
                    } else {
                        sortedList.add(adapter);
                    }
                }
            }
        }

        return sortedList;
    }

    /**
     * Find target adapter of drop event
     * @param event {@link MotionEvent} target event
     * @return {@link DragAdapter} object for drop
     */
    private DragAdapter findTargetAdapter(MotionEvent event) {
        List<DragAdapter> targetAdapters = null;

        for (DragAdapter it : aDragAdapters.values()) {
            if (it != null && it.contains(aView, event)) {
                if (targetAdapters == null) {
                    targetAdapters = new ArrayList<DragAdapter>();
                }

                targetAdapters.add(it);
            }
        }

        if (targetAdapters != null) {
            if (targetAdapters.size() == 1) {
                return targetAdapters.get(0);
            } else if (!targetAdapters.isEmpty()) {
                if (aUseViewElevation) {
                    // When several drop targets overlap, the one with the highest elevation tag
                    // wins.
                    return sortAdapterListByViewElevation(targetAdapters).get(0);
                } else {
                    // Without elevation, pick the first target whose own visible area holds the
                    // touch.
                    for(DragAdapter adapter: targetAdapters) {
                        if (adapter.containsDirect(aView, event)) {
                            return adapter;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Do specified {@link View} contains {@link MotionEvent}, include bounding box {@link DragAdapter#aView}
     * @param view Target {@link View} for test
     * @param event {@link MotionEvent} target event
     * @return True, otherwise - false
     */
    private boolean contains(View view, MotionEvent event) {
        if (!aView.isShown()) return false;

        if (aView == view) {
            if (view.getLocalVisibleRect(aRect)) {
                if (aRect.contains((int)event.getX(), (int)event.getY())) {
                    return true;
                } else if (view.getTag(R.id.drag_adapter_view_ignore_vertical_offset) instanceof Boolean) {
                    if (((Boolean)view.getTag(R.id.drag_adapter_view_ignore_vertical_offset)).booleanValue()) {
                        return aRect.left <= event.getX() && aRect.right >= event.getX();
                    }
                }
            }
        } else {
            if (view.getGlobalVisibleRect(aRect, aPoint2) && aView.getGlobalVisibleRect(aRect, aPoint1)) {
                // The target's visible rect is moved into the dragged view's coordinate space, so
                // it can be compared with the raw touch position.
                aRect.offsetTo(aPoint1.x - aPoint2.x, aPoint1.y - aPoint2.y);
                return aRect.contains((int)event.getX(), (int)event.getY());
            }
        }

        return false;
    }

    /**
     * Do not cross object when detecting point coordinates, include bounding box {@link DragAdapter#aView}
     * @param view Target {@link View} for test
     * @param event {@link MotionEvent} target event
     * @return True, otherwise - false
     */
    private boolean containsDirect(View view, MotionEvent event) {
        if (!aView.isShown()) {
            return false;
        } else if (aView == view) {
            if (view.getLocalVisibleRect(aRect)) {
                return aRect.contains((int)event.getX(), (int)event.getY());
            }
        } else {
            return contains(view, event);
        }

        return false;
    }

    /**
     * Process {@link DragEvent} event
     * @param event {@link DragEvent} result with sender
     * @return Consume event
     */
    public abstract boolean onDragEvent(DragEvent event);

    /**
     * {@link TouchDelegate} for drag bridge
     */
    private static class DragTouchBridge extends TouchDelegate {

        private DragAdapter aAdapter;

        public DragTouchBridge(DragAdapter adapter) {
            // The empty bounds mean the base class never handles touches itself. Every event is
            // passed on to the adapter instead.
            super(EMPTY_RECT, adapter.aView);
            aAdapter = adapter;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return aAdapter.bridgeTouchEvent(event);
        }
    }
}
