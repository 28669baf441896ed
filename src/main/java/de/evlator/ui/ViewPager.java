package de.evlator.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;

import de.evlator.gong.base.R;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.util.Log;
import de.evlator.util.LongSparseIntArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class ViewPager<T extends Adapter> extends AdapterView<T> {
	public interface OnSwipeListener {
		/**
		 * Gets called after the swipe event has taken place.
		 *
		 * @param next	true if the swipe event has gone to the next screen, false for previous screen
		 * @param success	true if the swipe event was successful performed
		 */
		void onSwipe(boolean next, boolean success);
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private final float SWIPE_THRESHOLD;
		private final float SWIPE_VELOCITY_THRESHOLD;

		public GestureListener(Context context) {
			// 100 dp in pixels; at density 2.0 a fling has to travel more than 200 px
			// horizontally, and its horizontal speed has to exceed 200 px/s.
			SWIPE_THRESHOLD = 100 * context.getResources().getDisplayMetrics().density;
			SWIPE_VELOCITY_THRESHOLD = SWIPE_THRESHOLD;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				float distanceY = e2.getY() - e1.getY(), distanceX = e2.getX() - e1.getX();

				// Only mostly horizontal flings count. A rightward fling pages back and a leftward
				// fling pages forward.
				if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					if (distanceX > 0) {
						ViewPager.this.onSwipeRight();
					} else {
						ViewPager.this.onSwipeLeft();
					}
				}
			} catch (Exception e) {
				Log.e(this, e);
			}

			// Always returns false, so the fling is never reported as consumed.
			return false;
		}


		@Override
		public boolean onDown(MotionEvent e) {
			// Claims the down event; without it the detector would receive no fling or tap for
			// this gesture.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Taps during a page animation are not passed on as item clicks.
			if (!aPaging) {
				OnItemClickListener itemListener = getOnItemClickListener();
				if (itemListener != null) {
					itemListener.onItemClick(ViewPager.this, getSelectedView(), getSelectedItemPosition(), getSelectedItemId());
					return true;
				}
			}

			return false;
		}
	}

	private class PagingDoneAdapter extends AnimationAdapter {
		@Override
		public void onAnimationEnd(Animation animation) {
			// Runs when the in-animation ends: it releases the paging lock and schedules a full
			// rebind. The rebind is posted rather than run inside the animation callback.
			aPaging = false;
			aDirty = true;
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	/**
	 * duration of the paging animation
	 */
	private final static long ANIMATION_DURATION = 250;

    private int aColumnCountMax;
    private int aColumnCacheMax;
    private boolean aColumnScrollToBegin;
    private boolean aSwipeEnabled;

    private T aAdapter;
    private DataSetObserver aObserver;

    private int aItemPosition = INVALID_POSITION;
    private long aItemId = INVALID_ROW_ID;

    private boolean aPaging;
    private PagingDoneAdapter aPagingDoneCallback = new PagingDoneAdapter();
    private TranslateAnimation aAnimationMoveInFromWest, aAnimationMoveInFromEast, aAnimationMoveOutToWest, aAnimationMoveOutToEast;

    private GestureDetector aGestureDetector;

    private LongSparseIntArray aColumnPositions = new LongSparseIntArray();
    private LinkedHashMap<Long, View> aViews = new LinkedHashMap<>();
    private ArrayList<View> aViewScraps = new ArrayList<>();
    private boolean aDirty, aLoop = true;
	private OnSwipeListener aSwipeListener;
	private boolean aDetached;
	private boolean aSwipeNextOnly;
	private boolean aBlockLoopBackwards;
	private boolean aItemPopulated;

    public ViewPager(Context context) {
        this(context, null);
    }

	public ViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
	}

	public ViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        aSwipeEnabled = true; /* default is swipe enabled */
		aGestureDetector = new GestureDetector(getContext(), new GestureListener(getContext()));
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPager);
			aColumnCountMax = a.getInt(R.styleable.ViewPager_columnCount, 2);
			aColumnCacheMax = a.getInt(R.styleable.ViewPager_columnCache, 0);
			aColumnScrollToBegin = a.getBoolean(R.styleable.ViewPager_columnScrollToBegin, false);
			aSwipeEnabled = a.getBoolean(R.styleable.ViewPager_swipeEnabled, true);
			a.recycle();
		} else {
			aColumnCountMax = 2;
			aColumnCacheMax = 0;
			aColumnScrollToBegin = false;
		}
	}
	
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

    @Override
	public T getAdapter() {
		return aAdapter;
	}

	@Override
	public synchronized void setAdapter(T adapter) {
		final T oldAdapter = aAdapter;
		long selectedItemId = INVALID_ROW_ID;
		int selectedItemPosition = INVALID_POSITION;
		if (adapter != oldAdapter) {
			aAdapter = adapter;
			if (oldAdapter != null) {
				oldAdapter.unregisterDataSetObserver(aObserver);
			}
			if (adapter != null) {
				if (aObserver == null) {
					aObserver = new DataSetObserver() {
						@Override
						public void onChanged() {
							updateSelection();
							aDirty = true;
							requestLayout();
						}
					};
				}
				adapter.registerDataSetObserver(aObserver);

				final int count = adapter.getCount();
				if (count > 0) {
					selectedItemPosition = 0;
					selectedItemId = adapter.getItemId(selectedItemPosition);
				}
			}
			aItemPosition = selectedItemPosition;
			aItemId = selectedItemId;
			updateSelection();
			aDirty = true;
			requestLayout();

			final OnItemSelectedListener selectedListener = getOnItemSelectedListener();
			if (selectedListener != null) {
				if (selectedItemId != INVALID_ROW_ID) {
					// The view may not be bound yet at this point, so the listener can receive a
					// null view.
					selectedListener.onItemSelected(this, aViews.get(selectedItemId), selectedItemPosition, selectedItemId);
				} else {
					selectedListener.onNothingSelected(this);
				}
			}
		}
	}

    /**
     * Sorts cached views into kept and scrapped. Views whose ids are not in aColumnPositions count
     * as surplus; the oldest ones above aColumnCacheMax go to aViewScraps, and the rest stay
     * cached but are detached. With a valid keyWhitelist, one cached view is freed when none is
     * free, so the page being paged to always has a view to reuse.
     */
    private void doScrapPrepare(long keyWhitelist) {
        if (aViews.size() > 0) {
            LinkedList<Long> scrapKeys = new LinkedList<Long>();

            /* find all scrap keys */
            for (Long key : aViews.keySet()) {
                if (aColumnPositions.indexOfKey(key) < 0) {
                    scrapKeys.add(key);
                }
            }

            /* drain scap views over the cache max */
            for (; scrapKeys.size() > aColumnCacheMax; ) {
                View scrap = aViews.remove(scrapKeys.removeFirst());
                aViewScraps.add(scrap);
            }

            /* scrap everything else! */
            for (Long key : scrapKeys) {
                View scrap = aViews.get(key);
                if (aColumnScrollToBegin) {
                    scrap.scrollTo(0, 0);
                }
                // Detached views are given a zero frame so that stale bounds do not linger while
                // they wait in the cache.
                if (scrap.getParent() != null) {
                    removeViewInLayout(scrap);
                    scrap.layout(0, 0, 0, 0);
                }
            }

            if (keyWhitelist != INVALID_ROW_ID) {
                // Only frees a view when the scrap list is empty and the cache is exactly full;
                // otherwise a free view is already at hand or nothing is cached.
                if (aViewScraps.isEmpty() && !scrapKeys.isEmpty() && scrapKeys.size() == aColumnCacheMax) {
                    /*
                     * find the position of the whitelisted key relative to the selected position
                     */
                    int selectedPosition = getSelectedItemPosition();
                    if (selectedPosition != INVALID_POSITION) {
                        T adapter = getAdapter();
                        if (adapter != null) {
                            int position = 0;
                            int count = getCount();
                            for (; position < count; position++) {
                                if (adapter.getItemId(position) == keyWhitelist) {
                                    break;
                                }
                            }

                            if (count != position) {
                                // When paging backwards, the cached view at the far end is
                                // dropped, and when paging forwards the one at the near end, so
                                // the neighbours in the paging direction stay cached.
                                if (selectedPosition > position) {
                                    /* remove and scrap the last cached key */
                                    View scrap = aViews.remove(scrapKeys.removeLast());
                                    aViewScraps.add(scrap);
                                } else {
                                    /* remove and scrap the first cached key */
                                    View scrap = aViews.remove(scrapKeys.removeFirst());
                                    aViewScraps.add(scrap);
                                }

                                // Returns so that the fallback below does not free a second view.
                                return;
                            }
                        }
                    }

                    /*
                     * remove and scrap the lowest value to have one view available
                     */
                    View scrap = aViews.remove(scrapKeys.removeFirst());
                    aViewScraps.add(scrap);
                }
            }
        }
    }

    /**
     * Detaches every scrap view that was not reused and empties the list, so scraps never carry
     * over between refreshes.
     */
    private void doScrapCleanup() {
        /* reverse iteration! */
        for (int i = aViewScraps.size() - 1; i >= 0; i--) {
            View scrap = aViewScraps.get(i);
            if (scrap.getParent() != null) {
                removeViewInLayout(scrap);
            }
        }

        aViewScraps.clear();
    }

	/**
	 * Rebuilds the child views for the current selection. While detached it only marks the state
	 * dirty, and it rebinds only when aDirty is set; otherwise it just checks the selection.
	 */
	protected void onRefresh() {
		if (aDetached) {
			aDirty = true;
			return;
		} else if (!aDirty) {
			updateSelection();
			return;
		}
		// Cleared before rebinding, so that the updateSelection call below cannot start a second
		// rebuild unless the selection really changed.
		aDirty = false;

        final T adapter = getAdapter();
        final PageAdapter pageAdapter = (adapter instanceof PageAdapter) ? (PageAdapter) adapter : null;

        final int count = adapter != null ? adapter.getCount() : 0;
        // Capping by count keeps the window from holding the same id twice; with an empty adapter
        // columns is 0 and nothing is bound.
        final int columns = Math.min(aColumnCountMax, count);

        /* find required column position(s) with ids */
        aColumnPositions.clear();
        if (aItemPosition != INVALID_POSITION) {
            // The window is centred on the selection: with 3 columns and selection 5 it covers
            // positions 4, 5 and 6; with 2 columns it covers 4 and 5.
            int startPosition = aItemPosition - columns / 2;
            int endPosition = startPosition + columns;

            for (int position = startPosition; position < endPosition; position++) {
                /* wrap positions outside of the adapter range around */
                int keyMode = position < 0 ? 0 : (position >= count ? 1 : 2);
                int positionValue;
                switch (keyMode) {
                    case 0:
                        positionValue = position + count;
                        break;
                    case 1:
                        positionValue = position - count;
                        break;
                    default:
                        positionValue = position;
                        break;
                }
                aColumnPositions.append(adapter.getItemId(positionValue), positionValue);
            }
        } else if (count > 0) {
            aColumnPositions.append(adapter.getItemId(0), 0);
        }

        /* release unused scrap views */
        doScrapPrepare(INVALID_ROW_ID);
        final int columnsCount = aColumnPositions.size();
        for (int i = 0; i < columnsCount; i++) {
            // Starts at the middle key and wraps, so the centre column is bound first and gets the
            // first free scrap view; with 3 columns the order is 1, 2, 0.
            int columnPosition = (columnsCount / 2 + i) % columnsCount;

            final long key = aColumnPositions.keyAt(columnPosition);

            /* get view from cache, so we can reuse it */
            View v = aViews.get(key);
            boolean scrapped = false;
            if (v == null && !aViewScraps.isEmpty()) {
                v = aViewScraps.get(0);
                scrapped = true;
            }

            /* populate new view with adapter */
            View newView = null;
            if (pageAdapter != null) {
                newView = pageAdapter.getPageView(aColumnPositions.valueAt(columnPosition), v, this);
            } else {
                newView = adapter.getView(aColumnPositions.valueAt(columnPosition), v, this);
            }

            /* scrap and add new view */
            if (v != newView) {
                if (v != null && !scrapped) {
                    aViews.remove(key);
                    aViewScraps.add(v);
                }

                aViews.put(key, newView);
            } else if (scrapped) {
                aViewScraps.remove(0);
                aViews.put(key, newView);
            }

            /* use view again ;) */
            if (newView.getParent() == null) {
                if (newView.getLayoutParams() != null) {
                    addViewInLayout(newView, INVALID_POSITION, newView.getLayoutParams());
                } else {
                    addViewInLayout(newView, INVALID_POSITION, generateDefaultLayoutParams());
                }
            } else {
                newView.requestLayout();
            }
        }

        updateSelection();

		doScrapCleanup();

		requestLayout();
	}

    public boolean doPaging(int itemPosition) {
        return doPaging(itemPosition, false);
    }

    /**
     * Binds the target page and animates it in. paginate marks a wrap-around step: it reverses the
     * slide direction, so going from the last item to item 0 still slides in like a forward step.
     * Returns false while an animation is running, when the target is already selected, or when
     * the position has no id.
     */
    private boolean doPaging(int itemPosition, boolean paginate) {
        if (!aPaging && aItemPosition != itemPosition) {
            final long itemId = getItemIdAtPosition(itemPosition);
            if (itemId == INVALID_ROW_ID) {
                return false;
            }
            // Stays set until PagingDoneAdapter ends the in-animation; until then further paging
            // is refused and touches are swallowed.
            aPaging = true;
            View view = aViews.get(itemId);
            final T adapter = getAdapter();
            boolean scrapped = false;
            if (view == null) {
                doScrapPrepare(itemId);
                if (!aViewScraps.isEmpty()) {
                    view = aViewScraps.get(0);
                    scrapped = true;
                }
            }

            /* populate new view with adapter */
            View newView = null;
            if (adapter instanceof PageAdapter) {
                newView = ((PageAdapter) adapter).getPageView(itemPosition, view, this);
            } else {
                newView = adapter.getView(itemPosition, view, this);
            }

            /* scrap and add new view */
            if (view != newView) {
                if (view != null && !scrapped) {
                    aViews.remove(itemId);
                    aViewScraps.add(view);
                    if (aColumnScrollToBegin) {
                        view.scrollTo(0, 0);
                    }
                }

                aViews.put(itemId, newView);
            } else if (scrapped) {
                aViewScraps.remove(0);
                aViews.put(itemId, newView);
            }

            /* use view again ;) */
            if (newView.getParent() == null) {
                if (newView.getLayoutParams() != null) {
                    addViewInLayout(newView, INVALID_POSITION, newView.getLayoutParams());
                } else {
                    addViewInLayout(newView, INVALID_POSITION, generateDefaultLayoutParams());
                }
            }

            boolean backwards = aItemPosition > itemPosition;
            final View selectedView = getSelectedView();
            // Backward paging moves the old page out to the east and brings the new one in from
            // the west, and a wrap-around flips this choice.
            boolean moveFromEast = paginate ? !backwards : backwards;
            if (moveFromEast) {
                if (aAnimationMoveOutToEast == null) {
                    // The animations are cached with the current width; onSizeChanged drops them
                    // when the width changes, so they are rebuilt at the new size.
                    aAnimationMoveOutToEast = new TranslateAnimation(0, getWidth(), 0, 0);
                    aAnimationMoveOutToEast.setDuration(ANIMATION_DURATION);
                }

                if (aAnimationMoveInFromWest == null) {
                    aAnimationMoveInFromWest = new TranslateAnimation(-getWidth(), 0, 0, 0);
                    aAnimationMoveInFromWest.setDuration(ANIMATION_DURATION);
                }
                // Only the in-animation carries the done callback, so paging ends exactly once per
                // step.
                aAnimationMoveInFromWest.setAnimationListener(aPagingDoneCallback);

                if (selectedView != null) {
                    selectedView.startAnimation(aAnimationMoveOutToEast);
                }
                newView.startAnimation(aAnimationMoveInFromWest);
            } else {
                if (aAnimationMoveOutToWest == null) {
                    aAnimationMoveOutToWest = new TranslateAnimation(0, -getWidth(), 0, 0);
                    aAnimationMoveOutToWest.setDuration(ANIMATION_DURATION);
                }

                if (aAnimationMoveInFromEast == null) {
                    aAnimationMoveInFromEast = new TranslateAnimation(getWidth(), 0, 0, 0);
                    aAnimationMoveInFromEast.setDuration(ANIMATION_DURATION);
                }
                aAnimationMoveInFromEast.setAnimationListener(aPagingDoneCallback);

                if (selectedView != null) {
                    selectedView.startAnimation(aAnimationMoveOutToWest);
                }
                if (newView != null) {
                    newView.startAnimation(aAnimationMoveInFromEast);
                }
            }

            /* in case we paginate before page (e.g. previous page) correct item id */ 
            aItemId = itemId;
            aItemPosition = itemPosition;

            final OnItemSelectedListener selectedListener = getOnItemSelectedListener();
            if (selectedListener != null) {
                selectedListener.onItemSelected(this, newView, itemPosition, itemId);
            }

            // The listener has already been told here, so updateSelection does not report this
            // selection again.
            aItemPopulated = true;

            // Scrap views that were not reused are detached only after the new view has been
            // added.
            doScrapCleanup();

            requestLayout();

            return true;
        }

        return false;
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Rebinding runs at the start of measuring, so the children exist before they are
		// measured.
		onRefresh();
		
		final View selectedView = getSelectedView();
		final int childCount = getChildCount();
		// The selected page has to be the last child so that it draws on top. bringToFront
		// reorders the children and asks for a new layout, so this pass only sets a placeholder
		// size and the next pass measures.
		if (selectedView != null && indexOfChild(selectedView) != (childCount - 1)) {
			selectedView.bringToFront();

			setMeasuredDimension(getDefaultSize(1, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		} else {
			measureChildren(widthMeasureSpec, heightMeasureSpec);

			int width = getSuggestedMinimumWidth(), height = getSuggestedMinimumHeight();
            for (int i = 0; i < childCount; i++) {
				final View child = getChildAt(i);
				if (child != null && child.getVisibility() != GONE) {
                	width = Math.max(child.getMeasuredWidth(), width);
					height = Math.max(child.getMeasuredHeight(), height);
				}
			}

			setMeasuredDimension(getDefaultSize(width, widthMeasureSpec), getDefaultSize(height, heightMeasureSpec));
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		/*
		 * layout all views to have them ready for pagination
		 */
		final int childrenLeft = getPaddingLeft(), childrenTop = getPaddingTop();
		// Every child gets the same frame at the padding origin; the pages are stacked and only
		// drawing order and animation tell them apart.
		for (int i = 0, l = getChildCount(); i < l; i++) {
			final View child = getChildAt(i);
			if (child != null && child.getVisibility() != GONE) {
				child.layout(childrenLeft, childrenTop, childrenLeft + child.getMeasuredWidth(), childrenTop + child.getMeasuredHeight());
			}
		}
	}

	@Override
	public int getCount() {
		final T adapter = getAdapter();
		return adapter != null ? adapter.getCount() : 0;
	}

	@Override
	public Object getSelectedItem() {
		return getItemAtPosition(aItemPosition);
	}

	@Override
	public long getSelectedItemId() {
        // Lazily falls back to the first item when nothing is selected but the adapter has items;
        // getSelectedItemPosition does the same.
        if (aItemPosition == INVALID_POSITION && getCount() > 0) {
            aItemPosition = 0;
            aItemId = getItemIdAtPosition(aItemPosition);
        }

		return aItemId;
	}

	@Override
	public int getSelectedItemPosition() {
		if (aItemPosition == INVALID_POSITION && getCount() > 0) {
			aItemPosition = 0;
            aItemId = getItemIdAtPosition(aItemPosition);
		}

        return aItemPosition;
	}

	@Override
	public View getSelectedView() {
        if (aItemId != INVALID_ROW_ID) {
            return aViews.get(aItemId);
        }

        return null;
	}

	@Override
	public void setSelection(int position) {
		/*
		 * check that selection position is in range, otherwise select nothing
		 */
		final long itemId = getItemIdAtPosition(position);
		if (itemId == INVALID_ROW_ID) {
			position = INVALID_POSITION;
		}

		/*
		 * change something on the selection position?
		 */
		if (aItemPosition != position) {
			aItemPosition = position;
            aItemId = itemId;
            aDirty = true;
            aItemPopulated = false;

			onRefresh();
		}
	}

	/**
	 * Keeps aItemPosition and aItemId consistent with the adapter. An empty selection falls back
	 * to item 0; a moved id is searched for by its stable id; a lost id falls back to the last
	 * item when the old position is now past the end. It then tells the listener once per new
	 * selection.
	 */
	private void updateSelection() {
		int itemPosition = aItemPosition;
		long itemId = aItemId;
		if (itemPosition == INVALID_POSITION || itemId == INVALID_ROW_ID) {
			/*
			 * nothing was selected, change to default selection if available
			 */
			if (getCount() > 0) {
				itemPosition = 0;
				itemId = getItemIdAtPosition(itemPosition);
			}
		} else if (itemPosition >= getCount() || (itemId != getItemIdAtPosition(itemPosition))) {
			/*
			 * selection change, luckily the stable ids do exist
			 */
			int newItemPosition = INVALID_POSITION;
			long newItemId = INVALID_ROW_ID;

            final T adapter = getAdapter();
            final int count = adapter != null ? adapter.getCount() : 0;

			/* 
			 * search for new selection position of our stored id
			 */ 
			for (int i = 0; i < count; i++) {
				if (adapter.getItemId(i) == itemId) {
					newItemPosition = i;
					newItemId = itemId;
					break;
				}
			}
			
			/*
			 * is the new selection valid?
			 */
			if (newItemPosition == INVALID_POSITION && count <= itemPosition && count > 0) {
				newItemPosition = count - 1;
				newItemId = adapter.getItemId(newItemPosition);
			}
			
			itemPosition = newItemPosition;
			itemId = newItemId;
		}
		
		/*
		 * item position or id changed, so a refresh is required
		 */
		if (itemPosition != aItemPosition || itemId != aItemId) {
			aItemPosition = itemPosition;
            aItemId = itemId;

            aDirty = true;
			// aDirty is set first, so onRefresh rebuilds instead of calling back into this method.
			onRefresh();

            // Cleared after the refresh, so the listener is notified below even if the refresh
            // already reported it.
            aItemPopulated = false;
		}

		if (!aItemPopulated) {
			OnItemSelectedListener selectedListener = getOnItemSelectedListener();
			if (selectedListener == null) {
				aItemPopulated = true;
				return;
			}
			if (itemId == INVALID_ROW_ID) {
				selectedListener.onNothingSelected(this);
				aItemPopulated = true;
				return;
			}
			final View selectedView = aViews.get(itemId);
			// If the view is not bound yet, aItemPopulated stays false and the notice is retried
			// on the next call.
			if (selectedView != null) {
				selectedListener.onItemSelected(this, selectedView, itemPosition, itemId);
				aItemPopulated = true;
				return;
			}
		}
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (aSwipeEnabled) {
            handled = aGestureDetector.onTouchEvent(ev);
            // While a page animation runs, every touch is consumed here and children get no
            // events.
            if (aPaging) {
                return true;
            }
        }

        return super.dispatchTouchEvent(ev) || handled;
    }

    @Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With fewer than two items, swipe gestures are left to the default handling.
		if (aSwipeEnabled && getCount() > 1 && aGestureDetector.onTouchEvent(ev)) {
			// Once the gesture detector claims the event, parent views are kept from taking over
			// the horizontal swipe.
			requestDisallowInterceptTouchEvent(true);
			return true;
		}

        return super.onTouchEvent(ev);
	}

	/**
	 * Check if the viewpager is currently swipable
	 * @return	true for enabled swipe, false for disabled swipe
	 */
	public boolean isSwipeEnabled() {
		return aSwipeEnabled;
	}

	/**
	 * Set a new value to the swipe enabled setting.
	 * @param enabled	true for enabled swipe, false for disabled swipe
	 */
	public void setSwipeEnabled(boolean enabled) {
		aSwipeEnabled = enabled;
	}

	/**
	 * Activates the "swipe next only" state. If this state is activated swipes to previous screen will be ignored and the swipe events will only has
	 * forward effects.
	 *
	 * @param value		true for activated state, otherwise false
	 */
	public void setSwipeNextOnly(boolean value){
		aSwipeNextOnly = value;
	}

	/**
	 * @return	true if the swipe next only state is active, otherwise false
	 */
	public boolean getIsSwipeNextOnly() {
		return aSwipeNextOnly;
	}

	/**
	 * Activates the "block loop backwards" state. If this state is activated swipes that would lead to setting the pager to the end via swiping to "previous" 
	 * will be prevented.
	 *
	 * @param value		true for activated state, otherwise false
	 */
	public void setBlockLoopBackwards(boolean value){
		aBlockLoopBackwards = value;
	}

	/**
	 * @return	true if the block loop backwards state is active, otherwise false
	 */
	public boolean getBlockLoopBackwards() {
		return aBlockLoopBackwards;
	}

	/**
	 * Called when this view has swiped left.
	 * @return	true, if the view was successfully scrolled by one item, otherwise false
	 */
	protected boolean onSwipeLeft() {
        int count = getCount();
        boolean success = false;

        if (count > 1) {
            int pos = getSelectedItemPosition();
            if (pos != INVALID_POSITION) {
                pos++;
                if (pos == getCount()) {
                    // Stepping past the last item wraps to 0 only while looping is on.
                    success = aLoop ? doPaging(0, true) : false;
                } else {
                    success = doPaging(pos, false);
                }
            }
        }

        // inform the listener
        if (aSwipeListener != null) {
            aSwipeListener.onSwipe(true, success);
        }

        return success;
	}

	/**
	 * Called when this view has swiped right.
	 *
	 * @return	<li><b>true</b>, if the view was successfully scrolled by one item</li><li>otherwise <b>false<b></li>
	 */
	protected boolean onSwipeRight() {
		boolean success = false;

		// Backward swipes are ignored completely, without notifying the swipe listener, when only
		// forward swipes are allowed, or when wrapping from item 0 to the end is blocked.
		if (!(aSwipeNextOnly || (aBlockLoopBackwards && getCount() > 1 && getSelectedItemPosition() == 0))) {
			int count = getCount();

			if (count > 1) {
				int pos = getSelectedItemPosition();
				if (pos != INVALID_POSITION) {
					if (pos != 0) {
						success = doPaging(pos - 1, false);
					} else {
						// From item 0, with looping on, the pager wraps to the last item.
						success = aLoop ? doPaging(getCount() - 1, true) : false;
					}
				}
			}

			// inform the listener
			if (aSwipeListener != null) {
				aSwipeListener.onSwipe(false, success);
			}
		}

		return success;
	}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w != oldw) {
            aAnimationMoveInFromEast = aAnimationMoveInFromWest = aAnimationMoveOutToEast = aAnimationMoveOutToWest = null;
        }
    }

    @Override
	protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

		// force re-layout
		requestLayout();
	}

    /**
     * Does paging to the previous page
     * @return <li><p><b>true</b> if the pagination was successfull</p></li><li><p><b>false</b> otherwise</p></li>
     */
    public boolean doPagingPrevious() {
        return onSwipeRight();
    }

    /**
     * Does paging to the next page
     * @return <li><p><b>true</b> if the pagination was successfull</p></li><li><p><b>false</b> otherwise</p></li>
     */
    public boolean doPagingNext() {
        return onSwipeLeft();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        aDetached = false;
        // Changes that came in while detached were only marked dirty; they are applied here.
        if (aDirty) {
            onRefresh();
        }
    }

	@Override
	protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        aDetached = true;
        // The selection is reported to the listener again after reattaching.
        aItemPopulated = false;
	}

	/**
	 * Check if the viewpager is currently in circular state or not
	 * @return	true for enabled loop (default), false for disabled loop
	 */
	public boolean isLoop() {
		return aLoop;
	}

	/**
	 * Set a new value to the loop setting.
	 *
	 * @param loop	true for enabled loop (default), false for disabled loop
	 */
	public void setLoop(boolean loop) {
		aLoop = loop;
	}

	/**
	 * Sets an swipe listener to get called every time a swipe has taken place.
	 *
	 * @param listener		some swipe listener, either <b>null</b> if the current set listener should be cleared
	 */
	public void setOnSwipeListener(OnSwipeListener listener){
		aSwipeListener = listener;
	}
}
