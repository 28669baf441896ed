/*
 * Shows an adapter's items one page at a time in three reused child slots (previous, current and
 * next) that are dragged or flung horizontally, optionally looping past the ends. Touch handling
 * in dispatchTouchEvent and the scroller stepped in computeScroll both move one shared horizontal
 * offset, and once that offset passes half a page computeScroll moves the selection one step and
 * shifts the offset back by a page. ensureChildren then reassigns adapter positions to the slots,
 * reusing or recycling views, and reports selection changes, while onLayout and alignChildren
 * place each slot at its offset. Data-set changes only mark the view dirty and request layout, so
 * every slot's view is reloaded in the next onMeasure. Page, selection and scroll-state listeners
 * are notified from computeScroll and ensureChildren.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.VelocityTrackerCompat;
import androidx.core.view.ViewCompat;

import de.evlator.gong.base.R;
import de.evlator.util.Array;
import de.evlator.util.FloatMap;

import java.util.concurrent.CopyOnWriteArrayList;

public class ViewPagerV extends AdapterView<Adapter> {
	/**
	 * Receives the selected page, the value 1 - 2·|offset|/width (1 when the page is centred, 0 at
	 * half a width away) and whether a scroll or drag is running; computeScroll sends it whenever
	 * any of the three changes.
	 */
	public interface OnPageChangedListener {
		public void onPageChanged(int page, float pageOffset, boolean moving);
	}

	/**
	 * Called from ensureChildren when the selection changes; the flag is true after a forward step
	 * by scrolling, and false after a backward step, after setSelection or when the adapter is
	 * empty.
	 */
	public interface OnSelectionChangedListener {
		public void onSelectionChanged(int position, boolean unpopulatedDirectionForwards);
	}

	/**
	 * Bits for the layout argument of ensureChildren, never stored in aFlags: LAYOUT_NEW measures
	 * and places views loaded in that call, LAYOUT_VISIBLE keeps the shown views without loading
	 * while a scroll runs.
	 */
	private static final int LAYOUT_NEW = 1, LAYOUT_VISIBLE = 2;
	/**
	 * State bits kept in aFlags; shifting LAYOUT_VISIBLE (2) gives the distinct powers of two 4 to
	 * 128, so each flag has its own bit next to DIRTY (1) and ATTACHED (2).
	 */
	private static final int PFLAG_DIRTY = 1, PFLAG_ATTACHED = 2, PFLAG_SUPPRESS_LAYOUT = LAYOUT_VISIBLE << 1, PFLAG_TOUCH_INTERCEPTED = LAYOUT_VISIBLE << 2, PFLAG_NO_TOUCH_WHILE_SCROLLING = LAYOUT_VISIBLE << 3, PFLAG_SCROLLING = LAYOUT_VISIBLE << 4, PFLAG_NO_SCROLL = LAYOUT_VISIBLE << 5, PFLAG_EATING = LAYOUT_VISIBLE << 6;
	/**
	 * Configuration bits in aFlags, 256 to 2048, changed only by the constructor and the public
	 * setters.
	 */
	private static final int FLAG_LOOP = LAYOUT_VISIBLE << 7, FLAG_LOOP_FORWARD_ONLY = LAYOUT_VISIBLE << 8, FLAG_NO_TOUCH_WHILE_SCROLLING = LAYOUT_VISIBLE << 9, FLAG_NON_EMPTY_TAKE_TOUCH_ON_SCROLL = LAYOUT_VISIBLE << 10;
	/**
	 * These share values with PFLAG_TOUCH_INTERCEPTED and PFLAG_SUPPRESS_LAYOUT but only go into
	 * ensureChildren's layout argument: TRIGGER_ALL reloads slots that already hold a view,
	 * POPULATE_SELECTION notifies selection listeners even when the selection did not change.
	 */
	private static final int POPULATE_SELECTION = LAYOUT_VISIBLE << 2, TRIGGER_ALL = LAYOUT_VISIBLE << 1;
	private static final int DEFAULT_GRAVITY = Gravity.CENTER;

	/**
	 * aSelection is the adapter position in the centre slot; aOffset is the centre page's
	 * horizontal shift in pixels, negative while the next page comes in from the right;
	 * aDividerWidth -1 means unset until the constructor resolves it.
	 */
	private int aFlags = FLAG_LOOP | PFLAG_NO_SCROLL, aGravity = DEFAULT_GRAVITY, aSelection = INVALID_POSITION, aOffset, aDividerWidth = -1;
	private int aTouchSlop, aVelocityMin, aVelocityMax;
	/**
	 * Last x per pointer id, the base for the next move's delta.
	 */
	private FloatMap aPointerMap = new FloatMap();
	private Drawable aDivider;
	private IScroller aScroller;
	private VelocityTracker aVelocityTracker;
	private Adapter aAdapter;
	private DataSetObserver aAdapterObserver;
	/**
	 * Slots 0, 1 and 2 hold the previous, current and next page views; aChildrenPositions holds
	 * the adapter position each slot shows, INVALID_POSITION when unused.
	 */
	private View[] aChildren = new View[3];
	private int[] aChildrenPositions = new int[] { INVALID_POSITION, INVALID_POSITION, INVALID_POSITION };
	/**
	 * Stack of views taken out of slots; ensureChildren offers its top as convert view and removes
	 * the stacked views from the group unless visible views are being kept.
	 */
	private Array<View> aRecycled = new Array<View>(3);
	private boolean aUnpopulatedDirectionForwards;
	private OnSelectionChangedListener aOnSelectionChangedListener;

	// OnPageChangeListener
	private int aLastPage = -1;
	/**
	 * computeScroll reports to the page listener only when the page, the offset value or the
	 * moving state differs from these last sent values.
	 */
	private float aLastPageOffset = 1;
	private boolean aLastPageMoving = false;
	private OnPageChangedListener aPageChangedListener;

	// OnScrollChangeListener
	private static final int SCROLL_STATE_INVALID = 0;
	private static final int SCROLL_STATE_IDLE = 1;
	private static final int SCROLL_STATE_SCROLLING = 2;
	private static final int SCROLL_IN_SIDE_INVALID = 0;
	private static final int SCROLL_IN_SIDE_LEFT = 1;
	private static final int SCROLL_IN_SIDE_RIGHT = 2;
	/**
	 * Called from computeScroll, last registered first.
	 */
	private final CopyOnWriteArrayList<IOnScrollChangeListener> onScrollChangeListeners = new CopyOnWriteArrayList<>();
	/**
	 * Starting invalid makes the first computeScroll report a state whichever it is.
	 */
	private int lastState = SCROLL_STATE_INVALID;
	/**
	 * Adapter positions of the incoming and outgoing pages during a scroll, -1 when idle.
	 */
	private int scrollInIdx = -1;
	private int scrollInSide = SCROLL_IN_SIDE_INVALID;
	private int scrollOutIdx = -1;
	/**
	 * Incoming page's revealed width: its change since the last frame, the signed value (positive
	 * from the left, negative from the right) and its fraction of the view width.
	 */
	private int lastScrollXDelta = 0;
	private int lastScrollX = 0;
	private float lastScrollXPercentOfView = 0;

	public ViewPagerV(final Context context) {
		this(context, null);
	}

	public ViewPagerV(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Reads the touch slop and fling velocity limits from the platform, then the loop, divider,
	 * divider width, gravity and non-empty-take-scroll attributes; missing attributes keep the
	 * field defaults of looping on, centre gravity and no divider.
	 */
	public ViewPagerV(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final ViewConfiguration vc = ViewConfiguration.get(context);
		aTouchSlop = vc.getScaledTouchSlop();
		aVelocityMin = vc.getScaledMinimumFlingVelocity();
		aVelocityMax = vc.getScaledMaximumFlingVelocity();

		aScroller = new Scroller(context, new DecelerateInterpolator());

		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ViewPagerV, defStyle, 0);
		final int n = a.getIndexCount();
		for (int i = 0; i < n; i++) {
			final int attr = a.getIndex(i);
			if (attr == R.styleable.ViewPagerV_loopViews)
				if (a.getBoolean(attr, true))
					aFlags |= FLAG_LOOP;
				else
					aFlags &= ~FLAG_LOOP;
			else if (attr == R.styleable.ViewPagerV_android_divider)
				aDivider = a.getDrawable(attr);
			else if (attr == R.styleable.ViewPagerV_dividerWidth)
				aDividerWidth = a.getDimensionPixelSize(attr, -1);
			else if (attr == R.styleable.ViewPagerV_android_gravity)
				aGravity = a.getInt(attr, DEFAULT_GRAVITY);
			else if (attr == R.styleable.ViewPagerV_nonEmptyTakeScroll && a.getBoolean(attr, false))
				aFlags |= FLAG_NON_EMPTY_TAKE_TOUCH_ON_SCROLL;
		}
		a.recycle();

		// An unset divider width takes the divider's intrinsic width, or 0 when there is no
		// divider.
		if (aDivider != null && aDividerWidth < 0)
			aDividerWidth = aDivider.getIntrinsicWidth();
		else if (aDivider == null && aDividerWidth < 0)
			aDividerWidth = 0;
	}

	public void addOnScrollStateChangeListener(final IOnScrollChangeListener listener) {
		// Null is ignored and addIfAbsent keeps a listener from being registered twice.
		if (null == listener) return;

		onScrollChangeListeners.addIfAbsent(listener);
	}

	public void removeOnScrollStateChangeListener(final IOnScrollChangeListener listener) {
		if (null == listener) return;

		onScrollChangeListeners.remove(listener);
	}

	@Override
	public void requestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
		// A child asking its parents not to intercept ends this pager's own drag and sets
		// PFLAG_TOUCH_INTERCEPTED, which makes dispatchTouchEvent only track pointer positions
		// until the gesture ends; passing false clears it again.
		if (disallowIntercept) {
			if ((aFlags & PFLAG_TOUCH_INTERCEPTED) == 0) { // A child takes the touch, stop scrolling
				if ((aFlags & PFLAG_SCROLLING) != 0) {
					aFlags &= ~PFLAG_SCROLLING;
					invalidate();
				}
				aFlags |= PFLAG_TOUCH_INTERCEPTED;
			}
		} else
			aFlags &= ~PFLAG_TOUCH_INTERCEPTED;

		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	@Override
	public Adapter getAdapter() {
		return aAdapter;
	}

	@Override
	public void setAdapter(final Adapter adapter) {
		if (aAdapter == adapter) return;

		// The observer is registered only while attached, so it is unregistered only then.
		if (aAdapter != null && (aFlags & PFLAG_ATTACHED) != 0)
			aAdapter.unregisterDataSetObserver(aAdapterObserver);

		{
			// The outgoing adapter is told about each filled slot's view, then the slots and the
			// recycle stack are emptied so no view of the old adapter is offered to the new one.
			final View[] children = aChildren;
			final int[] childrenPositions = aChildrenPositions;
			final boolean recycleAware = aAdapter instanceof OnViewRecycledAdapterExpansion;

			for (int i = 0; i < children.length; i++) {
				final View view = children[i];

				if (view != null) {
					if (recycleAware)
						((OnViewRecycledAdapterExpansion)aAdapter).onViewRecycled(view);
					children[i] = null;
					childrenPositions[i] = INVALID_POSITION;
				}
			}
			aRecycled.clear();
		}

		removeAllViewsInLayout();
		aAdapter = adapter;
		if (adapter != null && (aFlags & PFLAG_ATTACHED) != 0) {
			if (aAdapterObserver == null)
				aAdapterObserver = new AdapterObserver();
			adapter.registerDataSetObserver(aAdapterObserver);
		}
		// PFLAG_DIRTY makes the next onMeasure load the new adapter's views, and the selection
		// becomes 0 there if items exist.
		aSelection = INVALID_POSITION;
		aFlags |= PFLAG_DIRTY | PFLAG_NO_SCROLL;
		requestLayout();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Data may have changed while no observer was registered, so the view is marked dirty to
		// reload at the next measure.
		aFlags |= PFLAG_ATTACHED;
		if (aAdapter != null) {
			if (aAdapterObserver == null)
				aAdapterObserver = new AdapterObserver();
			aAdapter.registerDataSetObserver(aAdapterObserver);
			aFlags |= PFLAG_DIRTY;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		aFlags &= ~PFLAG_ATTACHED;
		if (this.aAdapter != null) {
			aAdapter.unregisterDataSetObserver(aAdapterObserver);

			// With a recycle-aware adapter each slot's view is reported and pushed onto the
			// recycle stack while it stays in the group, so after reattaching ensureChildren can
			// reuse it without adding it again.
			if (aAdapter instanceof OnViewRecycledAdapterExpansion) {
				final View[] children = aChildren;
				final int[] childrenPositions = aChildrenPositions;

				for (int i = 0; i < children.length; i++) {
					final View view = children[i];

					if (view != null) {
						((OnViewRecycledAdapterExpansion)aAdapter).onViewRecycled(view);
						aRecycled.push(aChildren[i]);
						children[i] = null;
						childrenPositions[i] = INVALID_POSITION;
					}
				}
			}
		}
	}

	@Override
	public void requestLayout() {
		// Ignored while ensureChildren runs, so views loaded, added or moved during population do
		// not schedule another layout pass.
		if ((aFlags & PFLAG_SUPPRESS_LAYOUT) == 0)
			super.requestLayout();
	}

	/**
	 * Maps adapter positions to the three slots around aSelection, loads views through the adapter
	 * as needed, optionally measures and places them, and notifies selection listeners; returns
	 * true if any slot's view was loaded in this call.
	 */
	private boolean ensureChildren(int layout) {
		// True when this call set the suppress flag, so only the outermost of nested calls clears
		// it in finally.
		final boolean suppressed = (aFlags & PFLAG_SUPPRESS_LAYOUT) == 0;
		if (suppressed) aFlags |= PFLAG_SUPPRESS_LAYOUT;
		try {
			final Adapter adapter = aAdapter;
			int selection = aSelection;
			final boolean recycleAware = (adapter instanceof OnViewRecycledAdapterExpansion);
			final View[] children = aChildren;
			final int[] childrenPositions = aChildrenPositions;
			final Array<View> recycled = aRecycled;
			boolean invalidate = false;

			if (adapter != null && !adapter.isEmpty()) {
				final int n = adapter.getCount();
				final int widthSpec = getWidth();
				final int heightSpec = getHeight();
				final int layout_width = MeasureSpec.makeMeasureSpec(widthSpec, MeasureSpec.EXACTLY);
				final int layout_height = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
				final boolean looped = (aFlags & FLAG_LOOP) != 0;

				// An unset or now out-of-range selection falls back to the first item.
				if (selection == INVALID_POSITION || selection >= n) selection = 0;

				// A single item disables dragging; PFLAG_NO_SCROLL also makes scrollToNext and
				// scrollToPrevious do nothing.
				if (n == 1)
					aFlags |= PFLAG_NO_SCROLL;
				else
					aFlags &= ~PFLAG_NO_SCROLL;

				// Determine view positions
				for (int iterations = 0; iterations < 2; iterations++) {
					// Two passes: the first only swaps views between slots so a view already
					// showing a needed position moves to its new slot, restarting the pass after
					// each swap; the second recycles what cannot be reused and gives those slots
					// their new position. Example: moving from selection 4 to 5, slots [3,4,5]
					// need [4,5,6]; swaps give [4,5,3], then pass two recycles the view of 3 and
					// marks slot 2 for position 6.
					childLoop: for (int i = 0; i < childrenPositions.length; i++) {
						int viewPosition;

						// Left slot: the position before the selection, or n - 1 when looping from
						// the first item; it stays unused with fewer than three items, where the
						// other page of a two-item list lives in the right slot.
						if (i == /* left */ 0) {
							if (selection == 0 || n < 3)
								if (!looped || n < 3) if (iterations == 0)
									continue childLoop;
								else
									viewPosition = INVALID_POSITION;
								else
									viewPosition = n - 1;
							else
								viewPosition = selection - 1;
						} else if (i == /* right */ 2) {
							// Right slot: the position after the selection, wrapping to 0 at the
							// end when looping; with one item it stays unused.
							viewPosition = selection + 1;
							if (viewPosition == n) if (!looped || n == 1) if (iterations == 0)
								continue childLoop;
							else
								viewPosition = INVALID_POSITION;
							else
								viewPosition = 0;
						} else
							viewPosition = selection;

						// Unused slots are reached only on the second pass, because the first pass
						// skips them with continue.
						if (viewPosition == INVALID_POSITION) {
							if (children[i] != null) {
								if (recycleAware) ((OnViewRecycledAdapterExpansion)adapter).onViewRecycled(children[i]);
								recycled.push(children[i]);
								children[i] = null;
							}
							childrenPositions[i] = INVALID_POSITION;
						}
						/* View Already In Position */
						else if (childrenPositions[i] == viewPosition) continue;
						/* Should Swap Positions To Ensure Position For Given View */
						else {
							// Decrementing iterations before the break makes the outer loop repeat
							// the same pass after the swap.
							for (int j = 0; j < childrenPositions.length; j++)
								if (childrenPositions[j] == viewPosition) {
									final View view = children[j];

									// Swap
									children[j] = children[i];
									children[i] = view;
									childrenPositions[j] = childrenPositions[i];
									childrenPositions[i] = viewPosition;

									// Restart the pass
									iterations--;

									break childLoop;
								}

							// Second pass only: no slot holds the position, so the old view is
							// recycled and the slot waits to be loaded.
							if (iterations != 0) {
								if (children[i] != null) {
									if (recycleAware) ((OnViewRecycledAdapterExpansion)adapter).onViewRecycled(children[i]);
									recycled.push(children[i]);
									children[i] = null;
								}
								childrenPositions[i] = viewPosition;
							}
						}
					}
				}

				// Recycle views without position
				for (int i = 0; i < childrenPositions.length; i++)
					if (childrenPositions[i] == INVALID_POSITION && children[i] != null) {
						if (recycleAware) ((OnViewRecycledAdapterExpansion)adapter).onViewRecycled(children[i]);
						recycled.push(children[i]);
						children[i] = null;
					}

				// Align visible views, keep them only if the uncovered side has a view
				if ((layout & LAYOUT_VISIBLE) != 0)
					if (childrenPositions[1] != INVALID_POSITION) {
						// Children are first aligned to aOffset; the shown views are then kept and
						// nothing is loaded as long as the side the centre page has moved away
						// from is covered by a neighbour, otherwise the full load below runs.
						alignChildren();
						final View current = children[1];
						if (current == null || current.getLeft() > 0 && children[0] == null || current.getLeft() < 0 && children[2] == null)
							layout &= ~LAYOUT_VISIBLE;
						else {
							// Hide recycled views
							for (int i = recycled.size() - 1; i >= 0; i--)
								recycled.get(i).setVisibility(View.INVISIBLE);
						}
					} else
						layout &= ~LAYOUT_VISIBLE;

				// Layout Invalid Views, center first
				boolean populate = false;
				// Visits the centre slot first, then left, then right: 1, then 0, then 0 + 2, and
				// 2 + 2 ends the loop.
				for (int i = /* center */ 1; i < 3; i = i == 1 ? /* left */ 0 : i + 2) {
					if ((layout & LAYOUT_VISIBLE) != 0 || childrenPositions[i] == INVALID_POSITION) continue;

					View view = children[i];

					// View Already In Position
					if (view != null && (layout & TRIGGER_ALL) == 0) ;
					// New View
					else {
						// An empty slot offers the top recycled view as the adapter's convert
						// view.
						if (view == null && !recycled.isEmpty())
							view = recycled.peek();

						// Load View
						{
							final View newView = adapter.getView(childrenPositions[i], view, this);

							// View Changed
							if (view != newView) {
								// When the adapter returns a different view, the slot's previous
								// view is recycled, while a peeked recycled view that was not
								// taken stays on the stack; the new view is added without
								// requesting layout.
								if (view != null)
									if (view == children[i]) {
										if (recycleAware) ((OnViewRecycledAdapterExpansion)adapter).onViewRecycled(view);
										recycled.push(view);
									}
								view = newView;
								children[i] = view;

								// Add if needed
								ViewGroup.LayoutParams params = view.getLayoutParams();
								if (params == null) params = generateDefaultLayoutParams();
								addViewInLayout(view, -1, params, true);
							}
							// Not Removed / Re-Added
							else if (!recycled.isEmpty() && recycled.peek() == view) {
								// The adapter reused the peeked view, so it moves from the stack
								// into the slot and is re-added only if it had been removed from
								// the group.
								children[i] = view;
								recycled.pop();
								// Add if needed
								if (view.getParent() == null) {
									ViewGroup.LayoutParams params = view.getLayoutParams();
									if (params == null) params = generateDefaultLayoutParams();
									addViewInLayout(view, -1, params, true);
								}
							}
						}

						// populate becomes true only with LAYOUT_NEW, so calls without it leave
						// measuring and placing to onMeasure and onLayout.
						populate = (layout & LAYOUT_NEW) != 0;
						invalidate = true;
					}

					if (!populate) continue;

					// Measure / Layout
					measureChild(view, layout_width, layout_height);

					// Slot offsets: centre at aOffset, left one page plus divider before it, right
					// one page plus divider after it; with two items the right slot moves to the
					// left side while aOffset is positive. Example: width 1080, divider 8, aOffset
					// -200 gives left -1288, centre -200, right 888.
					final int offsetLeft;
					if (i == /* left */ 0)
						offsetLeft = -widthSpec + aOffset - aDividerWidth;
					else if (i == /* right */ 2)
						if (n == 2 && aOffset > 0)
							offsetLeft = -widthSpec + aOffset - aDividerWidth;
						else
							offsetLeft = widthSpec + aOffset + aDividerWidth;
					else
						offsetLeft = aOffset;
					final LayoutParams lp = (LayoutParams)view.getLayoutParams();
					// A child's own layout_gravity wins; 0 means none was set, so the pager's
					// gravity applies.
					final int gravity = lp.gravity == 0 ? aGravity : lp.gravity;
					final int w = view.getMeasuredWidth();
					final int h = view.getMeasuredHeight();

					final int childLeft;
					// Gravity values other than centre and right fall through to left alignment
					// within the page.
					switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
					case Gravity.CENTER_HORIZONTAL:
						childLeft = offsetLeft + (widthSpec - w) / 2;
						break;
					case Gravity.RIGHT:
						childLeft = offsetLeft + widthSpec - w;
						break;
					default:
					case Gravity.LEFT:
						childLeft = offsetLeft;
						break;
					}

					final int childTop;
					switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
					case Gravity.CENTER_VERTICAL:
						childTop = (heightSpec - h) / 2;
						break;
					case Gravity.BOTTOM:
						childTop = heightSpec - h;
						break;
					default:
					case Gravity.TOP:
						childTop = 0;
						break;
					}

					view.layout(childLeft, childTop, childLeft + w, childTop + h);
				}

				// Recycle excess views
				if ((layout & LAYOUT_VISIBLE) == 0) while (!recycled.isEmpty())
					removeViewInLayout(recycled.pop());
			} else {
				// Empty or missing adapter: all slots are emptied and the group cleared, with the
				// views left on the recycle stack.
				for (int i = 0; i < children.length; i++)
					if (children[i] != null) {
						if (recycleAware) ((OnViewRecycledAdapterExpansion)adapter).onViewRecycled(children[i]);
						recycled.push(children[i]);
						children[i] = null;
						childrenPositions[i] = INVALID_POSITION;
					}

				removeAllViewsInLayout();
				aUnpopulatedDirectionForwards = false;
				aFlags |= PFLAG_NO_SCROLL;
				selection = INVALID_POSITION;
			}

			// A changed selection always notifies; POPULATE_SELECTION in the argument notifies
			// even when it is unchanged.
			if (selection != aSelection) {
				layout |= POPULATE_SELECTION;
				aSelection = selection;
			}

			// Item-selected listeners get the centre view and its position, or onNothingSelected
			// when there is no selection.
			if ((layout & POPULATE_SELECTION) != 0) {
				final OnItemSelectedListener onItemSelectedListener = getOnItemSelectedListener();
				if (onItemSelectedListener != null)
					if (selection == INVALID_POSITION)
						onItemSelectedListener.onNothingSelected(this);
					else
						onItemSelectedListener.onItemSelected(this, children[1], childrenPositions[1], getItemIdAtPosition(childrenPositions[1]));

				final OnSelectionChangedListener onSelectionChangedListener = aOnSelectionChangedListener;
				if (onSelectionChangedListener != null)
					onSelectionChangedListener.onSelectionChanged(selection, aUnpopulatedDirectionForwards);
			}

			return invalidate;
		} finally {
			if (suppressed) aFlags &= ~PFLAG_SUPPRESS_LAYOUT;
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// After an adapter or data change every slot is reloaded without LAYOUT_NEW, so the
		// children are only loaded here, then measured below and placed by onLayout.
		if ((aFlags & PFLAG_DIRTY) != 0) {
			ensureChildren(TRIGGER_ALL);
			aFlags &= ~PFLAG_DIRTY;
		}
		// Measures to the largest visible child plus padding, resolved against the given specs.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		final int childCount = getChildCount();
		int maxHeight = 0, maxWidth = 0;
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		maxHeight = Math.max(getSuggestedMinimumHeight(), maxHeight);
		maxWidth = Math.max(getSuggestedMinimumWidth(), maxWidth);
		maxWidth += getPaddingLeft() + getPaddingRight();
		maxHeight += getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(maxWidth, widthMeasureSpec), getDefaultSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(final boolean changed, final int start, final int top, final int end, final int bottom) {
		// Places each slot's view with the same offset and gravity rules as ensureChildren, using
		// the size just assigned to this view.
		final int childCount = aChildren.length;
		final int width = end - start, height = bottom - top;
		final int n = getCount();
		for (int i = 0; i < childCount; i++) {
			final View child = aChildren[i];
			if (child == null || child.getVisibility() == GONE) continue;
			final LayoutParams lp = (LayoutParams)child.getLayoutParams();
			final int gravity = (lp.gravity == 0 ? aGravity : lp.gravity);
			final int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();

			final int offsetLeft;
			if (i == /* left */ 0)
				offsetLeft = -width + aOffset - aDividerWidth;
			else if (i == /* right */ 2)
				if (n == 2 && aOffset > 0)
					offsetLeft = -width + aOffset - aDividerWidth;
				else
					offsetLeft = width + aOffset + aDividerWidth;
			else
				offsetLeft = aOffset;

			final int childLeft;
			switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				childLeft = offsetLeft + (width - w) / 2;
				break;
			case Gravity.RIGHT:
				childLeft = offsetLeft + width - w;
				break;
			default:
			case Gravity.LEFT:
				childLeft = offsetLeft;
				break;
			}

			final int childTop;
			switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				childTop = (height - h) / 2;
				break;
			case Gravity.BOTTOM:
				childTop = height - h;
				break;
			default:
			case Gravity.TOP:
				childTop = 0;
				break;
			}

			child.layout(childLeft, childTop, childLeft + w, childTop + h);
		}
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		super.dispatchDraw(canvas);

		// Fills the gap between the centre page and the neighbour coming in. Example: width 1080,
		// divider 8, aOffset 300 gives bounds 292 to 300; aOffset -300 gives 780 to 788.
		if (aDivider != null && aDividerWidth > 0 && aOffset != 0) {
			if (aOffset > 0)
				aDivider.setBounds(aOffset - aDividerWidth, 0, aOffset, getHeight());
			else
				aDivider.setBounds(aOffset + getWidth(), 0, aOffset + aDividerWidth + getWidth(), getHeight());
			aDivider.draw(canvas);
		}
	}

	@Override
	protected boolean drawChild(final Canvas canvas, final View child, final long drawingTime) {
		/* No need to draw views fully outside */
		return child.getRight() > 0 && child.getLeft() < getWidth() && super.drawChild(canvas, child, drawingTime);
	}

	@Override
	public View getSelectedView() {
		return aChildren[1];
	}

	@Override
	public int getSelectedItemPosition() {
		return aSelection;
	}

	@Override
	public long getSelectedItemId() {
		// INVALID_ROW_ID when nothing is selected or the selection lies beyond the adapter's
		// current count.
		return aSelection != INVALID_POSITION && aAdapter != null && aAdapter.getCount() > aSelection ? aAdapter.getItemId(aSelection) : INVALID_ROW_ID;
	}

	@Override
	public void setSelection(int position) {
		// Negative positions clamp to 0; positions past the end and the current selection are
		// ignored, so with an empty adapter this does nothing.
		position = Math.max(0, position);

		if (getCount() <= position || aSelection == position) return;

		aSelection = position;
		aUnpopulatedDirectionForwards = false;

		// Loading without LAYOUT_NEW leaves new views unmeasured, so a layout is requested when
		// any were loaded; otherwise a redraw is enough.
		if (ensureChildren(POPULATE_SELECTION))
			requestLayout();
		else
			invalidate();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();

		final int width = getWidth();
		// Called while drawing; each step adds the scroller's delta since its previous step to
		// aOffset.
		boolean scrolling = aScroller.computeScrollOffset();

		if (scrolling) {
			/* Offset X */
			aOffset += aScroller.getCurrDeltaX();
			ViewCompat.postInvalidateOnAnimation(this);

			// A finished animation releases the drag and no-touch states.
			if (aScroller.isFinished()) aFlags &= ~(PFLAG_SCROLLING | PFLAG_NO_TOUCH_WHILE_SCROLLING);
		} else if (aOffset != 0 && (aFlags & PFLAG_SCROLLING) == 0) {
			/* Snap To Nearest */
			if (Math.abs(aOffset) < width / 2)
				aScroller.startScroll(aOffset, 0, -aOffset, 250);
			else
				aScroller.startScroll(aOffset, 0, width - Math.abs(aOffset), 250);

			// A leftover offset with no drag in progress starts a settle animation; under half a
			// page it returns to 0, e.g. width 1080 and aOffset -300 scroll by +300. With
			// no-touch-while-scrolling configured, touch is blocked until it ends.
			aFlags |= PFLAG_SCROLLING | ((aFlags & FLAG_NO_TOUCH_WHILE_SCROLLING) != 0 ? PFLAG_NO_TOUCH_WHILE_SCROLLING : 0);
			ViewCompat.postInvalidateOnAnimation(this);
			// Counting the settle as scrolling lets the loading below keep the visible views.
			scrolling = true;
		} else
			scrolling |= (aFlags & PFLAG_SCROLLING) != 0;

		/* Offset past half a page: move the selection to that side */
		if (Math.abs(aOffset) > (width + aDividerWidth) / 2)
			if (aOffset < 0)
				if (aSelection + 1 == getCount()) {
					// At the last item a forward move wraps to item 0 only when looping.
					if ((aFlags & FLAG_LOOP) != 0) {
						aSelection = 0;
						aUnpopulatedDirectionForwards = true;
						aOffset += width + aDividerWidth;
						ensureChildren(LAYOUT_NEW | POPULATE_SELECTION | (scrolling ? LAYOUT_VISIBLE : 0));
					}
				} else {
					// A forward step shifts the offset back by one page plus divider, so the new
					// centre stays where the right page was. Example: width 1080, divider 8,
					// threshold 544; aOffset -600 becomes 488 with the selection one higher.
					aSelection++;
					aUnpopulatedDirectionForwards = true;
					aOffset += width + aDividerWidth;
					ensureChildren(LAYOUT_NEW | POPULATE_SELECTION | (scrolling ? LAYOUT_VISIBLE : 0));
				}
			else if (aSelection == 0) {
				// Backwards past the first item wraps to the last only when looping both ways;
				// with forward-only looping the offset jumps to 0, and without looping nothing
				// changes here.
				if ((aFlags & FLAG_LOOP) != 0)
					if ((aFlags & FLAG_LOOP_FORWARD_ONLY) == 0) {
						aSelection = getCount() - 1;
						aUnpopulatedDirectionForwards = false;
						aOffset -= width + aDividerWidth;
						ensureChildren(LAYOUT_NEW | POPULATE_SELECTION | (scrolling ? LAYOUT_VISIBLE : 0));
					} else
						aOffset = 0;
			} else {
				aSelection--;
				aUnpopulatedDirectionForwards = false;
				aOffset -= width + aDividerWidth;
				ensureChildren(LAYOUT_NEW | POPULATE_SELECTION | (scrolling ? LAYOUT_VISIBLE : 0));
			}
		else
			ensureChildren(LAYOUT_NEW | (scrolling ? LAYOUT_VISIBLE : 0));

		final float offsetAbs = Math.abs(aOffset);
		final float width_f = (float)width;
		// Example: width 1080 and aOffset 270 give 1 - 270/1080·2 = 0.5.
		final float offset = 1 - offsetAbs / width_f * 2;

		if (aLastPageOffset != offset || scrolling != aLastPageMoving || aLastPage != aSelection) {
			final int last = aLastPage = aSelection;
			aLastPageOffset = offset;
			aLastPageMoving = scrolling;

			if (aPageChangedListener != null) aPageChangedListener.onPageChanged(last, offset, scrolling);
		}

		// Runs every frame so children follow aOffset by shifting, without a layout pass.
		alignChildren();

		// Notify OnScrollChangeListeners
		{
			// Determine if changed
			final int nState = scrolling ? SCROLL_STATE_SCROLLING : SCROLL_STATE_IDLE;
			// State listeners fire only on transitions between idle and scrolling.
			if (lastState != nState) {
				lastState = nState;
				populateScrollStateChanged(nState);

				// On starting, the outgoing page is the centre and the incoming one is the
				// neighbour on the side being revealed; with aOffset 0 at that moment no incoming
				// page is chosen.
				if (scrolling) {
					scrollOutIdx = aChildrenPositions[1];

					if (aOffset < 0) {
						scrollInIdx = aChildrenPositions[2];
						scrollInSide = SCROLL_IN_SIDE_RIGHT;
					} else if (aOffset > 0) {
						scrollInIdx = aChildrenPositions[0];
						scrollInSide = SCROLL_IN_SIDE_LEFT;
					}
				} else {
					// Going idle clears the tracked pages and distances, which also stops
					// onScrolled calls.
					scrollInIdx = -1;
					scrollOutIdx = -1;
					scrollInSide = SCROLL_IN_SIDE_INVALID;
					lastScrollXDelta = 0;
					lastScrollX = 0;
					lastScrollXPercentOfView = 0;
				}
			}

			// Only update positions while scrolling
			if (scrolling) {
				// The incoming position is looked up each frame because a selection step may have
				// moved it to another slot.
				int idx = -1;
				for (int i = 0; i < aChildrenPositions.length; i++) {
					if (scrollInIdx == aChildrenPositions[i]) {
						idx = i;
						break;
					}
				}

				if (-1 != idx && null != aChildren[idx]) {
					if (SCROLL_IN_SIDE_LEFT == scrollInSide) {
						// From the left the revealed width is the incoming view's right edge; from
						// the right it is the width minus its left edge, reported as negative.
						// Example: width 1080, incoming right view at left 780 gives lastScrollX
						// -300 and a fraction of about 0.28.
						final int right = aChildren[idx].getRight();
						lastScrollXDelta = -lastScrollX + right;
						lastScrollX = right;
						lastScrollXPercentOfView = (float)right / width_f;
					} else if (SCROLL_IN_SIDE_RIGHT == scrollInSide) {
						final int right = width - aChildren[idx].getLeft();
						lastScrollXDelta = -lastScrollX - right;
						lastScrollX = -right;
						lastScrollXPercentOfView = (float)right / width_f;
					}
				}
			}

			// Notify whenever a scroll-in position is known
			if (-1 != scrollInIdx) populateOnScrolled(scrollInIdx, scrollOutIdx, lastScrollXDelta, lastScrollX, lastScrollXPercentOfView);
		}
	}

	/* OnScrollChangeListener Methods */
	private void populateScrollStateChanged(int state) {
		// Listeners are called from the last registered to the first.
		for (int i = onScrollChangeListeners.size() - 1; i >= 0; i--)
			onScrollChangeListeners.get(i).onScrollStateChanged(state);
	}

	private void populateOnScrolled(int inIndex, int outIndex, int scrollXDelta, int scrollX, float scrollXPercentOfView) {
		for (int i = onScrollChangeListeners.size() - 1; i >= 0; i--)
			onScrollChangeListeners.get(i).onScrolled(inIndex, outIndex, scrollXDelta, scrollX, scrollXPercentOfView);
	}

	/**
	 * Shifts each existing child to its slot position for the current aOffset, clamping targets to
	 * one width either side so farther pages rest at the edge, then marks children overlapping the
	 * view VISIBLE and the others INVISIBLE; it relies on sizes from the last measure.
	 */
	private void alignChildren() {
		final int width = getWidth();
		final int childCount = aChildren.length;
		final int n = getCount();
		for (int i = 0; i < childCount; i++) {
			final View child = aChildren[i];
			if (child == null || child.getVisibility() == GONE) continue;
			final LayoutParams lp = (LayoutParams)child.getLayoutParams();
			final int gravity = (lp.gravity == 0 ? aGravity : lp.gravity);
			final int w = child.getMeasuredWidth();

			final int offsetLeft;
			if (i == /* left */ 0)
				offsetLeft = -width + aOffset - aDividerWidth;
			else if (i == /* right */ 2)
				if (n == 2 && aOffset > 0)
					offsetLeft = -width + aOffset - aDividerWidth;
				else
					offsetLeft = width + aOffset + aDividerWidth;
			else
				offsetLeft = aOffset;

			final int childLeft;
			switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				childLeft = offsetLeft + (width - w) / 2;
				break;
			case Gravity.RIGHT:
				childLeft = offsetLeft + width - w;
				break;
			default:
			case Gravity.LEFT:
				childLeft = offsetLeft;
				break;
			}

			final int offset = Math.min(Math.max(childLeft, -width), width) - child.getLeft();
			if (offset != 0) ViewCompat.offsetLeftAndRight(child, offset);

			child.setVisibility(child.getRight() > 0 && child.getLeft() < width ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// Drag tracking runs around the normal dispatch, so children still receive every event
		// while the pager decides whether to scroll; the method always reports the event as
		// consumed.
		final int action = MotionEventCompat.getActionMasked(ev);
		final int index = MotionEventCompat.getActionIndex(ev);
		final int pointerId = ev.getPointerId(index);
		// One velocity tracker per gesture, released on up, cancel or hover-move.
		if (aVelocityTracker == null) aVelocityTracker = VelocityTracker.obtain();
		aVelocityTracker.addMovement(ev);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture clears the eating, intercepted and drag states.
			aFlags &= ~(PFLAG_EATING | PFLAG_TOUCH_INTERCEPTED | PFLAG_SCROLLING);
			aPointerMap.put(pointerId, ev.getX(index));

			// Touching during an animation stops it and continues as a drag from the current
			// offset, unless no-touch-while-scrolling is configured.
			if (!aScroller.isFinished() && (aFlags & FLAG_NO_TOUCH_WHILE_SCROLLING) == 0) {
				aScroller.forceFinished(true);
				aFlags |= PFLAG_SCROLLING;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			aPointerMap.put(pointerId, ev.getX(index));
			break;
		}

		// If a child throws, the catch block applies the same move and release handling as after a
		// normal dispatch and then rethrows, so the pager's flags and pointer records still follow
		// the gesture.
		try {
			super.dispatchTouchEvent(ev);
		} catch (final Throwable t) {
			if (action == MotionEvent.ACTION_MOVE)
				if ((aFlags & (PFLAG_TOUCH_INTERCEPTED | ((aFlags & FLAG_NON_EMPTY_TAKE_TOUCH_ON_SCROLL) != 0 && getCount() > 0 ? 0 : PFLAG_NO_SCROLL))) != 0 || (aFlags & FLAG_NO_TOUCH_WHILE_SCROLLING) != 0 && !aScroller.isFinished())
					aPointerMap.put(pointerId, ev.getX(index));
				else {
					final float lastX = aPointerMap.get(pointerId);
					final float currentX = ev.getX(index);
					final int delta = (int)(currentX - lastX);
					if ((aFlags & (PFLAG_SCROLLING | PFLAG_EATING)) == 0) {
						if (Math.abs(delta) >= aTouchSlop) {
							final int selection = aSelection;
							if ((selection != 0 || (aFlags & FLAG_LOOP) != 0 && (aFlags & FLAG_LOOP_FORWARD_ONLY) == 0 || delta < 0) && (selection != getCount() - 1 || (aFlags & FLAG_LOOP) != 0 || delta > 0)) {
								getParent().requestDisallowInterceptTouchEvent(true);
								if ((aFlags & PFLAG_NO_SCROLL) != 0 && (aFlags & FLAG_NON_EMPTY_TAKE_TOUCH_ON_SCROLL) != 0)
									aFlags |= PFLAG_EATING;
								else
									aFlags |= PFLAG_SCROLLING;
							}
							aPointerMap.put(pointerId, lastX + delta);
						}
					} else if ((aFlags & PFLAG_NO_TOUCH_WHILE_SCROLLING) == 0 && (aFlags & PFLAG_SCROLLING) != 0) {
						if (delta != 0) {
							int dx = aOffset + delta;
							if ((aFlags & FLAG_LOOP_FORWARD_ONLY) == 0 && (aFlags & FLAG_LOOP) != 0 || aSelection != 0)
								if ((aFlags & FLAG_LOOP) == 0 && aSelection == getCount() - 1)
									dx = Math.max(0, dx);
								else
									;
							else
								dx = Math.min(0, dx);

							if (dx != aOffset) {
								aOffset = dx;
								ViewCompat.postInvalidateOnAnimation(this);
							}
						}

						aPointerMap.put(pointerId, lastX + delta);
					}
				}
			else if (action == MotionEvent.ACTION_POINTER_UP) aPointerMap.remove(pointerId);
			else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_HOVER_MOVE) {
				if ((aFlags & PFLAG_TOUCH_INTERCEPTED) == 0)
					if (action == MotionEvent.ACTION_UP)
						if ((aFlags & PFLAG_SCROLLING) != 0) {
							aVelocityTracker.computeCurrentVelocity(1000, aVelocityMax);
							final int velocity = (int)VelocityTrackerCompat.getXVelocity(aVelocityTracker, pointerId);
							if (Math.abs(velocity) >= aVelocityMin) {
								final int width = getWidth();
								int finalOffset = 0;
								if (aOffset < 0 && velocity < 0)
									finalOffset = -width - aDividerWidth;
								else if (aOffset > 0 && velocity > 0) finalOffset = width + aDividerWidth;

								aScroller.startScroll(aOffset, 0, finalOffset - aOffset, 0, 250);
								ViewCompat.postInvalidateOnAnimation(this);
							}
						} else if (ev.getEventTime() - ev.getDownTime() < ViewConfiguration.getTapTimeout() && aSelection >= 0) performItemClick(aChildren[1], aChildrenPositions[1], getItemIdAtPosition(aChildrenPositions[1]));

				aFlags &= ~(PFLAG_EATING | PFLAG_TOUCH_INTERCEPTED | PFLAG_SCROLLING);
				aPointerMap.clear();

				if (aVelocityTracker != null) {
					aVelocityTracker.recycle();
					aVelocityTracker = null;
				}

				if (aOffset != 0 && aScroller.isFinished()) ViewCompat.postInvalidateOnAnimation(this);
			}
			throw t;
		}

		// Moves only update the pointer's x while a child owns the gesture, while dragging is off
		// (one item or empty, unless non-empty-take-scroll is set and items exist) or while a
		// configured no-touch animation runs.
		if (action == MotionEvent.ACTION_MOVE)
			if ((aFlags & (PFLAG_TOUCH_INTERCEPTED | ((aFlags & FLAG_NON_EMPTY_TAKE_TOUCH_ON_SCROLL) != 0 && getCount() > 0 ? 0 : PFLAG_NO_SCROLL))) != 0 || (aFlags & FLAG_NO_TOUCH_WHILE_SCROLLING) != 0 && !aScroller.isFinished())
				aPointerMap.put(pointerId, ev.getX(index));
			else {
				final float lastX = aPointerMap.get(pointerId);
				final float currentX = ev.getX(index);
				// The delta is truncated to whole pixels; storing lastX + delta rather than the
				// raw x keeps the fraction for the next move. Example: last 100.0, now 112.7 gives
				// delta 12 and stores 112.0.
				final int delta = (int)(currentX - lastX);
				if ((aFlags & (PFLAG_SCROLLING | PFLAG_EATING)) == 0) {
					// Before a drag starts, movement of at least the touch slop decides; the base
					// x is reset either way, so the slop is measured again from here.
					if (Math.abs(delta) >= aTouchSlop) {
						final int selection = aSelection;
						// A drag may start unless it would reveal a page that does not exist:
						// backwards from the first item needs backward looping, forwards from the
						// last needs looping; a negative delta moves forwards.
						if ((selection != 0 || (aFlags & FLAG_LOOP) != 0 && (aFlags & FLAG_LOOP_FORWARD_ONLY) == 0 || delta < 0) && (selection != getCount() - 1 || (aFlags & FLAG_LOOP) != 0 || delta > 0)) {
							getParent().requestDisallowInterceptTouchEvent(true);
							// With one item and non-empty-take-scroll the gesture is taken but
							// consumed without moving.
							if ((aFlags & PFLAG_NO_SCROLL) != 0 && (aFlags & FLAG_NON_EMPTY_TAKE_TOUCH_ON_SCROLL) != 0)
								aFlags |= PFLAG_EATING;
							else
								aFlags |= PFLAG_SCROLLING;
						}
						aPointerMap.put(pointerId, lastX + delta);
					}
				} else if ((aFlags & PFLAG_NO_TOUCH_WHILE_SCROLLING) == 0 && (aFlags & PFLAG_SCROLLING) != 0) {
					if (delta != 0) {
						int dx = aOffset + delta;
						// At the first item without backward looping the offset may not go
						// positive; at the last item without looping it may not go negative.
						if ((aFlags & FLAG_LOOP_FORWARD_ONLY) == 0 && (aFlags & FLAG_LOOP) != 0 || aSelection != 0)
							if ((aFlags & FLAG_LOOP) == 0 && aSelection == getCount() - 1)
								dx = Math.max(0, dx);
							else
								;
						else
							dx = Math.min(0, dx);

						if (dx != aOffset) {
							aOffset = dx;
							ViewCompat.postInvalidateOnAnimation(this);
						}
					}

					aPointerMap.put(pointerId, lastX + delta);
				}
			}
		else if (action == MotionEvent.ACTION_POINTER_UP) aPointerMap.remove(pointerId);
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_HOVER_MOVE) {
			// Release handling applies only if no child took the gesture; a quick tap that never
			// became a drag clicks the centre item.
			if ((aFlags & PFLAG_TOUCH_INTERCEPTED) == 0)
				if (action == MotionEvent.ACTION_UP)
					if ((aFlags & PFLAG_SCROLLING) != 0) {
						// Velocity in pixels per second, capped at the maximum fling velocity.
						aVelocityTracker.computeCurrentVelocity(1000, aVelocityMax);
						final int velocity = (int)VelocityTrackerCompat.getXVelocity(aVelocityTracker, pointerId);
						if (Math.abs(velocity) >= aVelocityMin) {
							final int width = getWidth();
							int finalOffset = 0;
							// A fling in the direction the page already moved completes the page
							// change, any other fling settles to 0; slower releases start no
							// animation here and are snapped in computeScroll.
							if (aOffset < 0 && velocity < 0)
								finalOffset = -width - aDividerWidth;
							else if (aOffset > 0 && velocity > 0) finalOffset = width + aDividerWidth;

							aScroller.startScroll(aOffset, 0, finalOffset - aOffset, 0, 250);
							ViewCompat.postInvalidateOnAnimation(this);
						}
					} else if (ev.getEventTime() - ev.getDownTime() < ViewConfiguration.getTapTimeout() && aSelection >= 0) performItemClick(aChildren[1], aChildrenPositions[1], getItemIdAtPosition(aChildrenPositions[1]));

			aFlags &= ~(PFLAG_EATING | PFLAG_TOUCH_INTERCEPTED | PFLAG_SCROLLING);
			aPointerMap.clear();

			if (aVelocityTracker != null) {
				aVelocityTracker.recycle();
				aVelocityTracker = null;
			}

			// A leftover offset with no animation running is snapped by the computeScroll this
			// redraw triggers.
			if (aOffset != 0 && aScroller.isFinished()) ViewCompat.postInvalidateOnAnimation(this);
		}

		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		// Once dragging or eating starts, later events are taken from the children.
		return super.onInterceptTouchEvent(ev) || (aFlags & (PFLAG_SCROLLING | PFLAG_EATING)) != 0;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		return (aFlags & (PFLAG_SCROLLING | PFLAG_EATING)) != 0 || super.onTouchEvent(ev);
	}

	@Override
	public LayoutParams generateLayoutParams(final AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Used for views that come without layout params; gravity 0 falls back to the pager's
		// gravity.
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(final ViewGroup.LayoutParams lp) {
		// The argument's static type selects the ViewGroup.LayoutParams constructor, so gravity
		// starts at 0 here.
		return new LayoutParams(lp);
	}

	@Override
	protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
		// addViewInLayout converts params failing this check through generateLayoutParams, which
		// keeps the casts to LayoutParams in the layout code valid.
		return p instanceof LayoutParams;
	}

	@Override
	public int getCount() {
		return aAdapter == null ? 0 : aAdapter.getCount();
	}

	public void scrollToNext() {
		if ((aFlags & PFLAG_NO_SCROLL) == 0) {
			aScroller.forceFinished(true);
			// From rest with width 1080 and divider 8 this scrolls by -1088, and computeScroll
			// moves the selection forward once the offset passes half a page.
			aScroller.startScroll(aOffset, 0, aOffset - getWidth() - aDividerWidth, 0, 250);
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	public void scrollToPrevious() {
		if ((aFlags & PFLAG_NO_SCROLL) == 0) {
			aScroller.forceFinished(true);
			// Mirror of scrollToNext, scrolling towards the previous page.
			aScroller.startScroll(aOffset, 0, aOffset + getWidth() + aDividerWidth, 0, 250);
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	public void setOnSelectionChangedListener(final OnSelectionChangedListener listener) {
		aOnSelectionChangedListener = listener;
	}

	public void setOnPageChangedListener(final OnPageChangedListener listener) {
		aPageChangedListener = listener;
	}

	public boolean isLoopForwardOnly() {
		return (aFlags & FLAG_LOOP_FORWARD_ONLY) != 0;
	}

	public void setLoopForwardOnly(final boolean use) {
		// Forward-only looping also needs FLAG_LOOP; it blocks only wrapping from the first item
		// back to the last.
		aFlags = aFlags & ~FLAG_LOOP_FORWARD_ONLY | (use ? FLAG_LOOP_FORWARD_ONLY : 0);
	}

	public boolean isLoopEnabled() {
		return (aFlags & FLAG_LOOP) != 0;
	}

	public void setLoopEnabled(final boolean use) {
		aFlags = aFlags & ~FLAG_LOOP | (use ? FLAG_LOOP : 0);
	}

	public void setNoTouchWhileScrolling(final boolean no) {
		// While an animation runs, touches neither stop it nor drag the pages.
		aFlags = aFlags & ~FLAG_NO_TOUCH_WHILE_SCROLLING | (no ? FLAG_NO_TOUCH_WHILE_SCROLLING : 0);
	}

	/**
	 * Adds a per-child gravity; 0 means the pager's gravity applies.
	 */
	private static class LayoutParams extends ViewGroup.LayoutParams {
		private static final int[] sAttrs = new int[] { android.R.attr.layout_gravity };
		public int gravity = 0;

		public LayoutParams(final Context c, final AttributeSet attrs) {
			super(c, attrs);

			final TypedArray a = c.getTheme().obtainStyledAttributes(attrs, sAttrs, 0, 0);
			final int n = a.getIndexCount();
			for (int i = 0; i < n; i++) {
				// getIndex returns an index into sAttrs, so 0 is layout_gravity.
				final int attr = a.getIndex(i);
				if (attr == 0) gravity = a.getInt(attr, 0);
			}
			a.recycle();
		}

		public LayoutParams(final int width, final int height) {
			super(width, height);
		}

		public LayoutParams(final LayoutParams source) {
			super(source);
			gravity = source.gravity;
		}

		public LayoutParams(final ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	private class AdapterObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			// Any data change reloads every slot at the next measure.
			aFlags |= PFLAG_DIRTY;
			requestLayout();
		}
	}
}
