/*
 * Shows one channel's broadcasts as a horizontal row of up to four recycled view holders, and lets
 * the user drag or fling to the previous or next broadcast. Streaming channels move by index
 * within a day and all other channels by broadcast start time, but both follow the same flow. A
 * call to update, or the release of a drag, sets a target (plus a source while animating), marks
 * the holders for refresh and invalidates. The work then happens in computeScroll on the next
 * draw: it advances the scroller, steps the target while a drag crosses holder boundaries, rebinds
 * the holders through refreshHolders and places each one at calculateViewHolderX. Subclasses
 * supply holder creation, binding and the geometry methods, and all shared state bits live in
 * aFlags, changed through setFlags.
 */
package de.evlator.epg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import de.evlator.epg.model.IBroadcastProvider;
import de.evlator.epg.model.IBroadcastProvider.BroadcastTarget;
import de.evlator.epg.model.OnIndexChangedListener;
import de.evlator.epg.model.OnTimeChangedListener;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.ui.Scroller;
import de.evlator.util.Array;
import de.evlator.util.FloatMap;

/**
 * Holder slots are numbered 0 to 3 and placed relative to the anchor slot, so slot 0 holds the
 * previous broadcast and slots 2 and 3 the following ones whenever they are bound.
 */
public abstract class AbstractListingBroadcastRowView<T extends AbstractListingBroadcastRowView.AbstractViewHolder> extends ViewGroup {

    /**
     * Public mode bit kept in aFlags next to the private PFLAG bits; it starts set, so a new row
     * shows a single item at full width.
     */
    private static final int FLAG_SINGLE_COLUMN         = 0x0001;

    /**
     * Set while attachHolder or recycleHolder add or remove a child, so the requestLayout override
     * drops the request those calls would trigger.
     */
    private static final int PFLAG_SUPPRESS_LAYOUT      = 0x0002;
    /**
     * Tells computeScroll to call refreshHolders before it positions the holders.
     */
    private static final int PFLAG_REFRESH_HOLDERS      = 0x0004;
    /**
     * Set while the user's finger moves the row.
     */
    private static final int PFLAG_DRAGGING             = 0x0008;
    /**
     * Set by refreshHolders when a previous broadcast exists; onTouchEvent allows a negative
     * aOffsetX only while it is set.
     */
    private static final int PFLAG_DRAGGABLE_LEFT       = 0x0020;
    /**
     * Set by refreshHolders when a further broadcast exists to the right; a positive aOffsetX
     * needs it.
     */
    private static final int PFLAG_DRAGGABLE_RIGHT      = 0x0040;
    /**
     * Set while an animation settles the row; computeScroll clears it when the scroller finishes.
     */
    private static final int PFLAG_SCROLLING            = 0x0010;
    private static final int PFLAG_DRAGGABLE_MASK       = PFLAG_DRAGGABLE_LEFT | PFLAG_DRAGGABLE_RIGHT;
    /**
     * A change to either bit fires onScrollStateChanged through setFlags.
     */
    private static final int PFLAG_SCROLLING_MASK       = PFLAG_DRAGGING | PFLAG_SCROLLING;


    /** @hide */
    protected static final int SCROLL_STATE_IDLE        = 0;

    /** @hide */
    protected static final int SCROLL_STATE_DRAGGING    = 1;

    /** @hide */
    protected static final int SCROLL_STATE_SETTLING    = 2;


    /**
     * Duration passed to every startScroll call on aScroller.
     */
    private static final int ANIMATED_SCROLL_TIME = 600;

    /**
     * Per-thread pool of six provider result objects, handed out by getBroadcastTargets; their
     * contents stay valid only until the next call on the same thread, which resets them.
     */
    private static final ThreadLocal<InternalBroadcastTarget[]> sBroadcastTarget = new ThreadLocal<InternalBroadcastTarget[]>();


    /**
     * Zero means no channel, and computeScroll, refreshHolders and update() do nothing until it is
     * set.
     */
    private int aChannelId			= 0;
    private IBroadcastProvider aProvider;
    /**
     * Looked up from the session whenever the channel id changes; its isStreaming flag picks
     * index-based or time-based navigation in every method.
     */
    private Channel aChannel;
	/**
	 * Time whose broadcast is bound to the anchor slot at rest; zero means none is set.
	 */
	private int aTargetTime;
	/**
	 * While settling, the time being scrolled away from, whose broadcast stays in slot 1; it goes
	 * back to zero when the animation ends.
	 */
	private int aSourceTime;
	/**
	 * Index counterpart of aTargetTime for streaming channels; -1 means unset.
	 */
	private int aTargetIndex		= -1;
    /**
     * While settling on a streaming channel, the index being left; it returns to -1 when the
     * animation ends.
     */
    private int aSourceIndex        = -1;
	/**
	 * A null entry is an empty slot. Holder objects move between these slots and the recycler, and
	 * no holder is meant to sit in two slots at once.
	 */
	private AbstractViewHolder[] aHolders = new AbstractViewHolder[4];
    /**
     * Slot that calculateViewHolderX treats as position zero; every assignment in this class sets
     * it to 1.
     */
    private int aAnchorHolder       = 1;

	private int aFlags              = FLAG_SINGLE_COLUMN;
	private OnBroadcastClickListener aOnBroadcastClickListener;

	private OnTimeChangedListener aOnTimeChangedListener;
	private OnIndexChangedListener aOnIndexChangedListener;

	/**
	 * Horizontal displacement of the row in pixels, passed negated to calculateViewHolderX. Moving
	 * the finger right makes it negative, which reveals the previous broadcast.
	 */
	private int aOffsetX;
	/**
	 * Distance of an animation that waits in computeScroll until the holders are refreshed; zero
	 * when nothing waits.
	 */
	private int aPendingScrollDelta;
	/**
	 * The delayed update that re-applies a positive index after a reset; the next reset cancels it.
	 */
	private Runnable aPendingUpdate;
	/**
	 * Pool of detached holders; it can be shared between rows through setRecycler, and otherwise
	 * recycleHolder creates one on first use.
	 */
	private Recycler<T> aRecycler;

    /**
     * Maps each pointer id to a reference x. During a drag the reference moves to the last applied
     * x, so each move applies only the new distance.
     */
    private FloatMap aTouchMap = new FloatMap();
    private final float aTouchSlop;
    private final int aVelocityMin;
    private final int aVelocityMax;
    /**
     * 500 times the display density, rounded, used as the units argument of computeCurrentVelocity
     * in onTouchEvent.
     */
    private final int aVelocityUnits;
	/**
	 * Obtained lazily by the first touch event and recycled once the last pointer lifts.
	 */
	private VelocityTracker aVelocityTracker;
	/**
	 * computeScroll subtracts this scroller's getCurrDeltaX from aOffsetX on each frame while the
	 * row settles.
	 */
	private Scroller aScroller;


    public AbstractListingBroadcastRowView(Context context) {
        this(context, null);
    }

    public AbstractListingBroadcastRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractListingBroadcastRowView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * All constructors end here. Only the touch thresholds and the scroller are set up, because
     * the content arrives later through update.
     */
    public AbstractListingBroadcastRowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);

        ViewConfiguration config = ViewConfiguration.get(context);
        aTouchSlop = config.getScaledTouchSlop();
        aVelocityMin = config.getScaledMinimumFlingVelocity();
        aVelocityMax = config.getScaledMaximumFlingVelocity();
        aVelocityUnits = (int) (500F * getResources().getDisplayMetrics().density + 0.5F);

        aScroller = new Scroller(context);
    }

    public boolean isSingleColumn() {
        return (aFlags & FLAG_SINGLE_COLUMN) != 0;
    }

    public void setSingleColumn(boolean singleColumn) {
        // The comparison is true only when the requested mode differs from the current bit, so
        // asking for the same mode does nothing; a real change schedules a rebind through
        // update().
        if ((aFlags & FLAG_SINGLE_COLUMN) == 0 == singleColumn) {
            setFlags(singleColumn ? FLAG_SINGLE_COLUMN : 0, FLAG_SINGLE_COLUMN);
            update();
        }
    }

    @Override
    public void requestLayout() {
        // Skipped while attachHolder or recycleHolder change children, because those calls measure
        // and lay out the child themselves.
        if ((aFlags & PFLAG_SUPPRESS_LAYOUT) == 0) {
            super.requestLayout();
        }
    }

    /**
     * Returns this thread's six shared targets, creating them on first use. On later calls each
     * target's broadcast and maybeLoading are cleared, so an earlier caller's results cannot be
     * read by mistake.
     */
    private InternalBroadcastTarget[] getBroadcastTargets() {
        InternalBroadcastTarget[] broadcastTargets = sBroadcastTarget.get();
        if (broadcastTargets == null) {
            sBroadcastTarget.set(broadcastTargets = new InternalBroadcastTarget[] {
                new InternalBroadcastTarget(),
                new InternalBroadcastTarget(),
                new InternalBroadcastTarget(),
                new InternalBroadcastTarget(),
                new InternalBroadcastTarget(),
                new InternalBroadcastTarget(),
            });
        } else {
            for (InternalBroadcastTarget broadcastTarget : broadcastTargets) {
                //noinspection ConstantConditions
                broadcastTarget.broadcast = null;
                broadcastTarget.maybeLoading = false;
            }
        }

        return broadcastTargets;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // Does nothing until update has supplied the channel id, the provider and the session
        // channel.
        if (aChannelId != 0 && aProvider != null && aChannel != null) {
            int viewHolderDiff;
            int number;
            InternalBroadcastTarget[] broadcaseTargets;
            int tempTimestamp;
            int tempIndex;

			// Both branches run the same steps in the same order; the streaming branch tracks
			// aTargetIndex and the other branch tracks aTargetTime.
			if (aChannel.isStreaming) {
	            if (aTargetIndex != -1) {
	                // Settling with no pending delta means the animation is already running. Each
	                // frame moves the offset by the scroller's delta. When the scroller ends, the
	                // offset returns to zero, the source is cleared, and the holders are rebound
	                // for the target alone.
	                if ((aFlags & PFLAG_SCROLLING) != 0 && aPendingScrollDelta == 0) {
	                    if (aScroller.computeScrollOffset()) {
	                        aOffsetX -= aScroller.getCurrDeltaX();

		                    ViewCompat.postInvalidateOnAnimation(this);
	                    } else {
	                        aOffsetX = 0;
		                    aSourceIndex = -1;
	                        setFlags(PFLAG_REFRESH_HOLDERS, PFLAG_SCROLLING_MASK | PFLAG_REFRESH_HOLDERS);
	                    }
	                }

	                // While dragging, calculateViewHolderDiff turns the offset into a signed count
	                // of holders crossed. The loop steps the index that many times and stops early
	                // at the first missing neighbour. Example: a diff of 1 at index 3 asks for the
	                // broadcast after 3 and, if there is one, moves to 4.
	                if ((aFlags & PFLAG_DRAGGING) != 0 && (number = calculateViewHolderDiff(aOffsetX)) != 0) {
	                	broadcaseTargets = getBroadcastTargets();

	                	tempIndex = aTargetIndex;
	                	viewHolderDiff = number;
	                	while (number != 0) {
	                		if (number < 0) {
	                			if (aProvider.getBroadcastBeforeByPos(aChannelId, tempIndex, aTargetTime, broadcaseTargets[0]) && broadcaseTargets[0].broadcast != null) {
	                				tempIndex--;
	                				number++;
	                				continue;
	                			}
	                		} else {
	                			if (aProvider.getBroadcastAfterByPos(aChannelId, tempIndex, aTargetTime, broadcaseTargets[0]) && broadcaseTargets[0].broadcast != null) {
	                				tempIndex++;
	                				number--;
	                				continue;
	                			}
	                		}
	                		break;
	                	}

	                	// When the index moved, calculateViewHolderShift rebases the offset on the
	                	// new anchor so the content stays under the finger; the listener is passed
	                	// true.
	                	if (aTargetIndex != tempIndex) {
	                		aOffsetX = calculateViewHolderShift(aOffsetX, viewHolderDiff);
	                		aTargetIndex = tempIndex;
		                    if (aOnIndexChangedListener != null) {
		                    	aOnIndexChangedListener.onIndexChanged(aTargetIndex, aChannelId, true);
		                    }
	                	}
	                	setFlags(PFLAG_REFRESH_HOLDERS, PFLAG_REFRESH_HOLDERS);
	                }

	                // A pending delta turns into an animation only when no refresh is pending, so
	                // the source and target holders are bound before the first frame moves them.
	                // Until then, invalidate keeps computeScroll running.
	                if ((aFlags & PFLAG_SCROLLING) != 0 && aPendingScrollDelta != 0) {
	                    if ((aFlags & PFLAG_REFRESH_HOLDERS) == 0) {
	                        aScroller.startScroll(0, 0, aPendingScrollDelta, 0, ANIMATED_SCROLL_TIME);
	                        aPendingScrollDelta = 0;
	                    }

	                    invalidate();
	                }

	                // The refresh comes before positioning, so newly bound holders are placed in
	                // this same frame.
	                if ((aFlags & PFLAG_REFRESH_HOLDERS) != 0) {
	                    refreshHolders();
	                    setFlags(0, PFLAG_REFRESH_HOLDERS);
	                }

	                // Moves each holder by the gap between calculateViewHolderX for its slot,
	                // counted from the anchor, and its current left edge. This sets an absolute
	                // left without a layout pass.
	                for (number = 0; number < aHolders.length; number++) {
	                	if (aHolders[number] != null) {
                            ViewCompat.offsetLeftAndRight(aHolders[number].itemView, calculateViewHolderX(number - aAnchorHolder, -aOffsetX) - aHolders[number].itemView.getLeft());
	                	}
	                }
	            }
			} else {
				// Time-based branch, following the same sequence as the streaming branch above.
				if (aTargetTime != 0) {
	                if ((aFlags & PFLAG_SCROLLING) != 0 && aPendingScrollDelta == 0) {
	                    if (aScroller.computeScrollOffset()) {
	                        aOffsetX -= aScroller.getCurrDeltaX();

		                    ViewCompat.postInvalidateOnAnimation(this);
	                    } else {
	                        aOffsetX = 0;
	                        aSourceTime = 0;
	                        setFlags(PFLAG_REFRESH_HOLDERS, PFLAG_SCROLLING_MASK | PFLAG_REFRESH_HOLDERS);
	                    }
	                }

	                // Steps through the start times of neighbouring broadcasts instead of through
	                // indices.
	                if ((aFlags & PFLAG_DRAGGING) != 0 && (number = calculateViewHolderDiff(aOffsetX)) != 0) {
	                	broadcaseTargets = getBroadcastTargets();

	                	tempTimestamp = aTargetTime;
	                	viewHolderDiff = number;
	                	while (number != 0) {
	                		if (number < 0) {
	                			if (aProvider.getBroadcastBeforeByTime(aChannelId, tempTimestamp, broadcaseTargets[0]) && broadcaseTargets[0].broadcast != null) {
	                				tempTimestamp = broadcaseTargets[0].broadcast.time;
	                				number++;
	                				continue;
	                			}
	                		} else {
	                			if (aProvider.getBroadcastAfterByTime(aChannelId, tempTimestamp, broadcaseTargets[0]) && broadcaseTargets[0].broadcast != null) {
	                				tempTimestamp = broadcaseTargets[0].broadcast.time;
	                				number--;
	                				continue;
	                			}
	                		}
	                		break;
	                	}
	                	// The result is never earlier than the remote minimum date divided by
	                	// 1000, even when the provider returned an earlier broadcast.
	                	if (tempTimestamp < TimeUtil.getRemoteMinDate() / 1000l) {
	                		tempTimestamp = (int) (TimeUtil.getRemoteMinDate() / 1000l);
	                	}

	                	// Only a real change rebases the offset and notifies the listener, which
	                	// receives the new time with true.
	                	if (aTargetTime != tempTimestamp) {
	                		aOffsetX = calculateViewHolderShift(aOffsetX, viewHolderDiff);
	                		aTargetTime = tempTimestamp;
		                    if (aOnTimeChangedListener != null) {
		                    	aOnTimeChangedListener.onTimeChanged(aTargetTime, true);
		                    }
	                	}
	                	setFlags(PFLAG_REFRESH_HOLDERS, PFLAG_REFRESH_HOLDERS);
	                }

	                if ((aFlags & PFLAG_SCROLLING) != 0 && aPendingScrollDelta != 0) {
	                    if ((aFlags & PFLAG_REFRESH_HOLDERS) == 0) {
	                        aScroller.startScroll(0, 0, aPendingScrollDelta, 0, ANIMATED_SCROLL_TIME);
	                        aPendingScrollDelta = 0;
	                    }

	                    invalidate();
	                }

	                if ((aFlags & PFLAG_REFRESH_HOLDERS) != 0) {
	                    refreshHolders();
	                    setFlags(0, PFLAG_REFRESH_HOLDERS);
	                }

	                for (number = 0; number < aHolders.length; number++) {
	                	if (aHolders[number] != null) {
                            ViewCompat.offsetLeftAndRight(aHolders[number].itemView, calculateViewHolderX(number - aAnchorHolder, -aOffsetX) - aHolders[number].itemView.getLeft());
	                	}
	                }
				}
	        }
		}
    }

    /**
     * Replaces the bits in mask with those in flags and fires callbacks only for bits that
     * actually changed. The draggable callback receives the new values of both draggable bits.
     */
    private void setFlags(int flags, int mask) {
    	final int oldFlags = aFlags;
    	// changed keeps only the bits that differ. Example: old 0x21, flags 0, mask 0x60 gives new
    	// 0x01 and changed 0x20, so onDraggableChanged fires with (false, false) and
    	// onScrollStateChanged does not.
    	final int changed = (aFlags = (oldFlags & ~mask) | (flags & mask)) ^ oldFlags;
        if (changed != 0) {
            if ((changed & PFLAG_DRAGGABLE_MASK) != 0) {
                onDraggableChanged((aFlags & PFLAG_DRAGGABLE_LEFT) != 0, (aFlags & PFLAG_DRAGGABLE_RIGHT) != 0);
            }

            if ((changed & PFLAG_SCROLLING_MASK) != 0) {
                onScrollStateChanged();
            }
        }
    }

    /**
     * Binds holders for the current state. While settling it shows source and target side by side;
     * at rest it shows the target plus the neighbours the mode and drag state need. Without a
     * channel or any position set, it recycles all holders and disables dragging.
     */
    private void refreshHolders() {
        if (aChannelId != 0 && aProvider != null && aChannel != null && (aTargetTime != 0 || aSourceTime != 0 || aTargetIndex != -1 || aSourceIndex != -1)) {
            InternalBroadcastTarget[] broadcastTargets;
            final AbstractViewHolder[] holders = aHolders;
            final int flags = aFlags;
	        // While settling, targets 0 to 2 hold the broadcasts before, at and after the source,
	        // and targets 3 to 5 hold the same for the target.
	        if ((flags & PFLAG_SCROLLING) != 0) {
        		broadcastTargets = getBroadcastTargets();
        		if (aChannel.isStreaming) {
        			broadcastTargets[0].valid = aProvider.getBroadcastBeforeByPos(aChannelId, aSourceIndex, aTargetTime, broadcastTargets[0]);
        			broadcastTargets[1].valid = aProvider.getBroadcastAtByPos(aChannelId, aSourceIndex, aTargetTime, broadcastTargets[1]);
        			broadcastTargets[2].valid = aProvider.getBroadcastAfterByPos(aChannelId, aSourceIndex, aTargetTime, broadcastTargets[2]);

        			broadcastTargets[3].valid = aProvider.getBroadcastBeforeByPos(aChannelId, aTargetIndex, aTargetTime, broadcastTargets[3]);
        			broadcastTargets[4].valid = aProvider.getBroadcastAtByPos(aChannelId, aTargetIndex, aTargetTime, broadcastTargets[4]);
        			broadcastTargets[5].valid = aProvider.getBroadcastAfterByPos(aChannelId, aTargetIndex, aTargetTime, broadcastTargets[5]);
        		} else {
        			broadcastTargets[0].valid = aProvider.getBroadcastBeforeByTime(aChannelId, aSourceTime, broadcastTargets[0]);
        			broadcastTargets[1].valid = aProvider.getBroadcastAtByTime(aChannelId, aSourceTime, broadcastTargets[1]);
        			broadcastTargets[2].valid = aProvider.getBroadcastAfterByTime(aChannelId, aSourceTime, broadcastTargets[2]);

        			broadcastTargets[3].valid = aProvider.getBroadcastBeforeByTime(aChannelId, aTargetTime, broadcastTargets[3]);
        			broadcastTargets[4].valid = aProvider.getBroadcastAtByTime(aChannelId, aTargetTime, broadcastTargets[4]);
        			broadcastTargets[5].valid = aProvider.getBroadcastAfterByTime(aChannelId, aTargetTime, broadcastTargets[5]);
        		}

                // Dragging is disabled while settling; the first refresh after the animation ends
                // sets the bits again.
                setFlags(0, PFLAG_DRAGGABLE_MASK);

        		// The source stays in slot 1 and slot 3 is emptied. The target goes to slot 2 when
        		// moving forward and to slot 0 when moving back, and the opposite slot is emptied
        		// first so only two holders remain.
        		if (holders[3] != null) {
        			recycleHolder(holders[3]);
        		}
        		if (broadcastTargets[1].valid) {
        			bindHolder(1, broadcastTargets[1], broadcastTargets[0].valid ? broadcastTargets[0] : null, broadcastTargets[2].valid ? broadcastTargets[2] : null);
        		}

            	if (aChannel.isStreaming) {
					// Example: source index 2 and target 3 recycles slot 0 and binds the target in
					// slot 2, to the right of the anchor.
					if (aSourceIndex < aTargetIndex) {
						if (holders[0] != null) {
							recycleHolder(holders[0]);
						}
						if (broadcastTargets[4].valid) {
							bindHolder(2, broadcastTargets[4], broadcastTargets[3].valid ? broadcastTargets[3] : null, broadcastTargets[5].valid ? broadcastTargets[5] : null);
						} else if (holders[2] != null) {
							recycleHolder(holders[2]);
						}
					} else {
						if (holders[2] != null) {
							recycleHolder(holders[2]);
						}
						if (broadcastTargets[4].valid) {
							bindHolder(0, broadcastTargets[4], broadcastTargets[3].valid ? broadcastTargets[3] : null, broadcastTargets[5].valid ? broadcastTargets[5] : null);
						} else if (holders[0] != null) {
							recycleHolder(holders[0]);
						}
					}
				} else {
					// Same placement by start time: a later target goes right of the anchor and an
					// earlier one goes left.
					if (aSourceTime < aTargetTime) {
						if (holders[0] != null) {
			            	recycleHolder(holders[0]);
						}
						if (broadcastTargets[4].valid) {
							bindHolder(2, broadcastTargets[4], broadcastTargets[3].valid ? broadcastTargets[3] : null, broadcastTargets[5].valid ? broadcastTargets[5] : null);
						} else if (holders[2] != null) {
							recycleHolder(holders[2]);
						}
					} else {
						if (holders[2] != null) {
							recycleHolder(holders[2]);
						}
						if (broadcastTargets[4].valid) {
							bindHolder(0, broadcastTargets[4], broadcastTargets[3].valid ? broadcastTargets[3] : null, broadcastTargets[5].valid ? broadcastTargets[5] : null);
						} else if (holders[0] != null) {
							recycleHolder(holders[0]);
						}
					}
            	}
	            return;
	        } else {
	    		// At rest, targets 0 to 2 hold the broadcasts before, at and after the target.
	    		// Target 3, used only with two columns, holds the broadcast after that one, found
	    		// through the index of the after broadcast for streaming channels.
	    		if (aChannel.isStreaming) {
	    			broadcastTargets = getBroadcastTargets();
	    			broadcastTargets[0].valid = aProvider.getBroadcastBeforeByPos(aChannelId, aTargetIndex, aTargetTime, broadcastTargets[0]);
	    			broadcastTargets[1].valid = aProvider.getBroadcastAtByPos(aChannelId, aTargetIndex, aTargetTime, broadcastTargets[1]);
	    			broadcastTargets[2].valid = aProvider.getBroadcastAfterByPos(aChannelId, aTargetIndex, aTargetTime, broadcastTargets[2]);
	    			broadcastTargets[3].valid = (aFlags & FLAG_SINGLE_COLUMN) == 0 && broadcastTargets[2].valid && broadcastTargets[2].broadcast != null && aProvider.getBroadcastAfterByPos(aChannelId, aProvider.getBroadcastIdx(aChannelId, aTargetTime, broadcastTargets[2].broadcast), aTargetTime, broadcastTargets[3]);
	            } else {
	    			broadcastTargets = getBroadcastTargets();
	    			broadcastTargets[0].valid = aProvider.getBroadcastBeforeByTime(aChannelId, aTargetTime, broadcastTargets[0]);
	    			broadcastTargets[1].valid = aProvider.getBroadcastAtByTime(aChannelId, aTargetTime, broadcastTargets[1]);
	    			broadcastTargets[2].valid = aProvider.getBroadcastAfterByTime(aChannelId, aTargetTime, broadcastTargets[2]);
	    			// Time-based lookup of the second following broadcast, starting from the start
	    			// time of the first following one.
	    			broadcastTargets[3].valid = (aFlags & FLAG_SINGLE_COLUMN) == 0 && broadcastTargets[2].valid && broadcastTargets[2].broadcast != null && aProvider.getBroadcastAfterByTime(aChannelId, broadcastTargets[2].broadcast.time, broadcastTargets[3]);
	    		}

	            // Dragging left needs an actual previous broadcast, not just a successful lookup.
	            if (broadcastTargets[0].valid && broadcastTargets[0].broadcast != null) {
	            	setFlags(PFLAG_DRAGGABLE_LEFT, PFLAG_DRAGGABLE_LEFT);
	            } else {
                    setFlags(0, PFLAG_DRAGGABLE_LEFT);
                }

	            // In single-column mode the following broadcast is off-screen, so its existence
	            // allows dragging right. With two columns it is already visible in slot 2, so
	            // dragging right needs the one after it.
	            if ((flags & FLAG_SINGLE_COLUMN) != 0 && broadcastTargets[2].valid && broadcastTargets[2].broadcast != null) {
                    setFlags(PFLAG_DRAGGABLE_RIGHT, PFLAG_DRAGGABLE_RIGHT);
                } else if ((flags & FLAG_SINGLE_COLUMN) == 0 && broadcastTargets[3].valid && broadcastTargets[3].broadcast != null) {
                    setFlags(PFLAG_DRAGGABLE_RIGHT, PFLAG_DRAGGABLE_RIGHT);
                } else {
                    setFlags(0, PFLAG_DRAGGABLE_RIGHT);
                }

	            // While dragging, all neighbours are bound so they can slide in. Single-column
	            // mode drops slot 3, because it needs only before, at and after.
	            if ((flags & PFLAG_DRAGGING) != 0) {
	                aAnchorHolder = 1;
	                
	            	if ((flags & FLAG_SINGLE_COLUMN) != 0 && holders[3] != null) {
	            		recycleHolder(holders[3]);
	            	}
	            	if (broadcastTargets[0].valid) {
	            		bindHolder(0, broadcastTargets[0], null, broadcastTargets[1].valid ? broadcastTargets[1] : null);
	            	} else if (holders[0] != null) {
	            		recycleHolder(holders[0]);
	            	}
	            	if (broadcastTargets[1].valid) {
	            		bindHolder(1, broadcastTargets[1], broadcastTargets[0].valid ? broadcastTargets[0] : null, broadcastTargets[2].valid ? broadcastTargets[2] : null);
	            	} else if (holders[1] != null) {
	            		recycleHolder(holders[1]);
	            	}
	            	if (broadcastTargets[2].valid) {
	            		bindHolder(2, broadcastTargets[2], broadcastTargets[1].valid ? broadcastTargets[1] : null, broadcastTargets[3].valid ? broadcastTargets[3] : null);
	            	} else if (holders[2] != null) {
	            		recycleHolder(holders[2]);
	            	}
	            	if ((flags & FLAG_SINGLE_COLUMN) == 0) {
	            		if (broadcastTargets[3].valid) {
	            			bindHolder(3, broadcastTargets[3], broadcastTargets[2].valid ? broadcastTargets[2] : null, null);
	            		} else if (holders[3] != null) {
	            			recycleHolder(holders[3]);
	            		}
	            	}
	            } else {
	            	// At rest, only the anchor stays bound, plus slot 2 in two-column mode; the
	            	// other slots are recycled.
	            	aAnchorHolder = 1;
	        		if (holders[0] != null) {
	            		recycleHolder(holders[0]);
	            	}
	        		if (holders[3] != null) {
	        			recycleHolder(holders[3]);
	        		}
	            	if ((flags & FLAG_SINGLE_COLUMN) != 0 && holders[2] != null) {
	            		recycleHolder(holders[2]);
	            	}
	            	if (broadcastTargets[1].valid) {
	            		bindHolder(1, broadcastTargets[1], broadcastTargets[0].valid ? broadcastTargets[0] : null, broadcastTargets[2].valid ? broadcastTargets[2] : null);
	            	} else if (holders[1] != null) {
	            		recycleHolder(holders[1]);
	            	}
	            	if ((flags & FLAG_SINGLE_COLUMN) == 0 && broadcastTargets[2].valid) {
	            		bindHolder(2, broadcastTargets[2], broadcastTargets[1], broadcastTargets[3]);
	            	}
	            }
	            return;
	        }
		}

		// Reached only when the guard at the top of the method fails.
		detachAll();
		setFlags(0, PFLAG_DRAGGABLE_MASK);
	}

    /**
     * Two-column mode gives each holder half the parent width; for example, 1080 gives 540.
     */
    protected int getItemWidth(int parentWidth) {
        return (aFlags & FLAG_SINGLE_COLUMN) == 0 ? parentWidth / 2 : parentWidth;
    }

	/**
	 * Reuses the holder already in slot n, else takes one from the recycler, else creates one. It
	 * binds on every call, even for an existing holder, and attaching adds the view only if it is
	 * not yet a child.
	 */
	private void bindHolder(int n, BroadcastTarget aBroadcast, BroadcastTarget aBeforeBroadcast, BroadcastTarget aAfterBroadcast) {
		AbstractViewHolder holder = aHolders[n];
		if (holder == null) {
			// pop(0) skips the time match in Recycler.pop, which matches only positive times.
			if (aRecycler != null && aRecycler.isNotEmpty()) {
				holder = aRecycler.pop(0);
			}

            if (holder == null) {
                holder = onCreateViewHolder();
            }

			aHolders[n] = holder;
		}

		onBindViewHolder((T) holder, aBroadcast, aBeforeBroadcast, aAfterBroadcast, aChannelId);
		attachHolder(holder);
    }

	/**
	 * Adds the holder's view as the first child, so it draws beneath the existing ones, unless it
	 * already has a parent. If the row already has a width, the child is measured at item width
	 * and full height and laid out in place at once, with layout requests suppressed. restore
	 * records whether this call set the suppression, so a caller's own suppression stays in place.
	 */
	private void attachHolder(AbstractViewHolder holder) {
        if (holder.itemView.getParent() == null) {
            final boolean hasWidth = getWidth() > 0;
            final boolean restore = hasWidth && (aFlags & PFLAG_SUPPRESS_LAYOUT) == 0;
            if (restore) {
                setFlags(PFLAG_SUPPRESS_LAYOUT, PFLAG_SUPPRESS_LAYOUT);
            }

            addView(holder.itemView, 0, holder.itemView.getLayoutParams());

            if (hasWidth) {
                measureChild(holder.itemView, MeasureSpec.makeMeasureSpec(getItemWidth(getWidth()), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                holder.itemView.layout(holder.itemView.getLeft(), holder.itemView.getTop(), holder.itemView.getLeft() + holder.itemView.getMeasuredWidth(), holder.itemView.getTop() + holder.itemView.getMeasuredHeight());
            }

            if (restore) {
                setFlags(0, PFLAG_SUPPRESS_LAYOUT);
            }
        }
	}

	/**
	 * Empties every slot that refers to the holder and pushes it onto the recycler. It then
	 * removes the view with layout suppressed, as attachHolder does, and only afterwards calls
	 * onViewRecycled, so subclasses see a holder that is already detached.
	 */
	private void recycleHolder(AbstractViewHolder holder) {
        for (int i = aHolders.length - 1; i >= 0; --i) {
        	if (aHolders[i] == holder) {
        		aHolders[i] = null;
        	}
        }
        if (aRecycler == null) {
            aRecycler = new Recycler<T>();
        }
        aRecycler.push(holder);

        final boolean restore = getWidth() > 0 && (aFlags & PFLAG_SUPPRESS_LAYOUT) == 0;
        if (restore) {
            setFlags(PFLAG_SUPPRESS_LAYOUT, PFLAG_SUPPRESS_LAYOUT);
        }
		removeView(holder.itemView);
        if (restore) {
            setFlags(0, PFLAG_SUPPRESS_LAYOUT);
        }

		onViewRecycled((T) holder);
    }

	/**
	 * Sets channel, position and provider. The parameters aChannelId and aProvider shadow the
	 * fields, which are reached through this. The change is animated only when channel and
	 * provider stay the same, the view is attached and laid out, and both old and new times are
	 * nonzero; otherwise the row jumps and the index is forced to 0.
	 */
	public void update(final int aChannelId, final int aTimestamp, final int aIndex, final IBroadcastProvider aProvider) {
		// Identical arguments rebind all holders and leave the state as it is.
		if (this.aChannelId == aChannelId && aTargetTime == aTimestamp && this.aProvider == aProvider && aTargetIndex == aIndex) {
			detachAll();
			update();
			return;
		}

		// A new channel or a new provider counts as a reset: no animation, all holders recycled,
		// listeners not called.
		boolean aReset = this.aChannelId != aChannelId;
		if (aReset) {
			this.aChannelId = aChannelId;
			aChannel = AbstractSession.getChannelById(aChannelId);
		}
		if (this.aProvider != aProvider) {
			this.aProvider = aProvider;
			aReset = true;
		}

		if (aTargetTime != aTimestamp || aTargetIndex != aIndex) {
			aOffsetX = 0;
			int tempIndex = aIndex;

	        if (!aReset && this.getWindowToken() != null && this.getWidth() != 0 && aTargetTime != 0 && aTimestamp != 0 && aChannel != null) {
                if (aProvider != null && this.aChannelId != 0) {
					final InternalBroadcastTarget[] broadcastTargets = getBroadcastTargets();
                    if (aChannel.isStreaming) {
                    	// When the new time falls on a different remote day from the current
                    	// target, the index restarts at 0.
                    	tempIndex = TimeUtil.getRemoteDayAligned(aTimestamp) != TimeUtil.getRemoteDayAligned(aTargetTime) ? 0 : aIndex;
        				if (aProvider.getBroadcastAtByPos(this.aChannelId, aTargetIndex, aTargetTime, broadcastTargets[0]) && aProvider.getBroadcastAtByPos(this.aChannelId, tempIndex, aTimestamp, broadcastTargets[1])) {
        					// If both positions resolve to the same broadcast object, the target
        					// changes without animation; otherwise a scroll of one holder width is
        					// queued.
        					if (broadcastTargets[0].broadcast == broadcastTargets[1].broadcast) {
        						aTargetTime = aTimestamp;
        						aSourceTime = 0;
        						aSourceIndex = -1;
        						aTargetIndex = tempIndex;
        					} else {
        						aScroller.abortAnimation();
        						// Moving to a lower index queues X(1) minus X(0), one holder
        						// distance, and moving higher queues the opposite sign.
        						// computeScroll starts it after refreshing the holders.
        						if (aTargetIndex > tempIndex) {
        							aPendingScrollDelta = calculateViewHolderX(1, 0) - calculateViewHolderX(0, 0);
        						} else {
        							aPendingScrollDelta = calculateViewHolderX(-1, 0) - calculateViewHolderX(0, 0);
        						}
        						aSourceTime = aTargetTime;
        						aSourceIndex = aTargetIndex;
        						aTargetTime = aTimestamp;
        						aTargetIndex = tempIndex;

        						// Setting SCROLLING under this mask also clears DRAGGING, ending
        						// any drag in progress.
        						setFlags(PFLAG_SCROLLING, PFLAG_SCROLLING_MASK);
        					}
        				}
        			} else {
    					// Time-based counterpart; in the animated case it leaves both index fields
    					// untouched.
    					if (aProvider.getBroadcastAtByTime(this.aChannelId, aTargetTime, broadcastTargets[0]) && aProvider.getBroadcastAtByTime(this.aChannelId, aTimestamp, broadcastTargets[1])) {
        					if (broadcastTargets[0].broadcast == broadcastTargets[1].broadcast) {
        						aTargetTime = aTimestamp;
        						aSourceTime = 0;
        						aSourceIndex = -1;
        						aTargetIndex = aIndex;
        					} else {
        						aScroller.abortAnimation();
        						if (aTargetTime > aTimestamp) {
        							aPendingScrollDelta = calculateViewHolderX(1, 0) - calculateViewHolderX(0, 0);
        						} else {
        							aPendingScrollDelta = calculateViewHolderX(-1, 0) - calculateViewHolderX(0, 0);
        						}
        						aSourceTime = aTargetTime;
        						aTargetTime = aTimestamp;

        						setFlags(PFLAG_SCROLLING, PFLAG_SCROLLING_MASK);
        					}
    					}
        			}
	            } else {
	            	// The view is not attached or not laid out, or a time is zero: jump straight
	            	// to the new time.
	            	aSourceTime = 0;
                    aTargetTime = aTimestamp;
	            	aSourceIndex = -1;
	            	aTargetIndex = 0;
	            }
	    	} else {
                aSourceTime = 0;
                aTargetTime = aTimestamp;
	    		aSourceIndex = -1;
	    		aTargetIndex = 0;
	    	}
	    	// The holders are rebuilt on the next computeScroll.
	    	setFlags(PFLAG_REFRESH_HOLDERS, PFLAG_REFRESH_HOLDERS);
	        // Listeners receive the argument values with false, and only when no reset happened.
	        if ((aChannel == null || !aChannel.isStreaming) && !aReset && aOnTimeChangedListener != null) {
	        	aOnTimeChangedListener.onTimeChanged(aTimestamp, false);
	        }
	        if (aChannel != null && aChannel.isStreaming && !aReset && aOnIndexChangedListener != null) {
	        	aOnIndexChangedListener.onIndexChanged(tempIndex, aChannelId, false);
	        }
		}

		if (aReset) {
			// Drops all holders and any drag or settling state, so the new channel or provider
			// starts from rest.
			detachAll();
			aOffsetX = 0;
			setFlags(0, PFLAG_SCROLLING_MASK);
			removeCallbacks(aPendingUpdate);
			// After a reset the index was forced to 0; a positive index is re-applied 200 ms later
			// through the normal path, unless another reset comes first.
			if (aIndex > 0) {
				postDelayed(aPendingUpdate = new Runnable() {
					@Override
					public void run() {
						update(aChannelId, aTimestamp, aIndex, aProvider);
					}
				}, 200l);
			}
		}

		invalidate();
	}

    public void update(int channelId, int timestamp, IBroadcastProvider provider) {
        // Keeps the current index and changes only channel, time and provider.
        update(channelId, timestamp, aTargetIndex, provider);
    }

    /**
     * Only marks a refresh; the rebinding happens in computeScroll during the draw that invalidate
     * triggers.
     */
    public void update() {
        if (aChannelId != 0 && aTargetTime != 0 && aProvider != null && aChannel != null) {
            setFlags(PFLAG_REFRESH_HOLDERS, PFLAG_REFRESH_HOLDERS);
            invalidate();
        }
    }

    /**
     * Recycles every bound holder, starting from the highest slot.
     */
    private void detachAll() {
        for (int i = aHolders.length - 1; i >= 0; --i) {
        	if (aHolders[i] != null) {
        		recycleHolder(aHolders[i]);
        	}
        }
        aAnchorHolder = 1;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Holders were recycled on detach, so this makes the first computeScroll after attaching
        // bind them again.
        setFlags(PFLAG_REFRESH_HOLDERS, PFLAG_REFRESH_HOLDERS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Returns every holder to the recycler, so a detached row keeps no child views.
        detachAll();
    }

    /** @hide */
    protected final boolean isDraggable() {
        return (aFlags & PFLAG_DRAGGABLE_MASK) != 0;
    }

    /** @hide */
    protected final boolean isDraggableLeft() {
        return (aFlags & PFLAG_DRAGGABLE_LEFT) != 0;
    }

    /** @hide */
    protected final boolean isDraggableRight() {
        return (aFlags & PFLAG_DRAGGABLE_RIGHT) != 0;
    }

    public int getScrollState() {
        // Dragging takes precedence over settling if both bits are set.
        if ((aFlags & PFLAG_DRAGGING) != 0) {
            return SCROLL_STATE_DRAGGING;
        } else if ((aFlags & PFLAG_SCROLLING) != 0) {
            return SCROLL_STATE_SETTLING;
        } else {
            return SCROLL_STATE_IDLE;
        }
    }

    public int getChannelId() {
        return aChannelId;
    }

    public void setRecycler(Recycler<T> aRecycler) {
    	// Lets several rows share one pool; replacing the pool does not move holders already in
    	// the old one.
    	this.aRecycler = aRecycler;
    }

    public OnBroadcastClickListener getOnBroadcastClickListener() {
		return aOnBroadcastClickListener;
	}

	public void setOnBroadcastClickListener(OnBroadcastClickListener aListener) {
		// Pushes the new listener into every bound holder; an equal reference does nothing.
		if (aOnBroadcastClickListener != aListener) {
			aOnBroadcastClickListener = aListener;
			for (AbstractViewHolder holder : aHolders) {
				if (holder != null) {
					holder.setOnBroadcastClickListener(aListener);
				}
			}
		}
	}

	public void setOnTimeChangedListener(OnTimeChangedListener aListener) {
		aOnTimeChangedListener = aListener;
	}

	public void setOnIndexChangedListener(OnIndexChangedListener aListener) {
		aOnIndexChangedListener = aListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While settling, new touches are refused so children cannot be tapped mid-animation.
		// Returning false for a down event means this view receives none of that gesture.
		if ((aFlags & PFLAG_SCROLLING) != 0) {
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					return false;
			}
		}

		return super.dispatchTouchEvent(ev);
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The interception path and onTouchEvent feed the same tracker and pointer map, because a
        // gesture can move from one to the other.
        if (aVelocityTracker == null) {
            aVelocityTracker = VelocityTracker.obtain();
        }

        aVelocityTracker.addMovement(ev);

        final int index = ev.getActionIndex();
        final int pointerId = ev.getPointerId(index);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Records where each pointer went down, as the reference for the slop test.
                aTouchMap.put(pointerId, ev.getX(index));
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A move past the touch slop in a draggable, non-settling row starts dragging.
                // Returning true hands the rest of the gesture to onTouchEvent and cancels it for
                // the child.
                if ((aFlags & PFLAG_DRAGGABLE_MASK) != 0 && (aFlags & PFLAG_SCROLLING) == 0) {
                    final float x = ev.getX(index);
                    final float d = aTouchMap.get(pointerId);
                    if (Math.abs(d - x) >= aTouchSlop) {
                        // Moving the reference by the slop toward the finger starts the drag from
                        // the distance beyond the slop. Example: down at 100, slop 16, move to 130
                        // gives a reference of 116, so the first drag step is 14 pixels.
                        if (d > x) {
                            aTouchMap.put(pointerId, d - aTouchSlop);
                        } else {
                            aTouchMap.put(pointerId, d + aTouchSlop);
                        }

                        setFlags(PFLAG_DRAGGING, PFLAG_SCROLLING_MASK);
                        // Calls super so this class's override, which clears the drag state, is
                        // skipped.
                        super.requestDisallowInterceptTouchEvent(true);

                        ViewCompat.postInvalidateOnAnimation(this);
                        return true;
                    }
                } else {
                    // When the row cannot drag, the reference follows the finger, so a later drag
                    // starts from the current point.
                    aTouchMap.put(pointerId, ev.getX(index));
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                aTouchMap.remove(pointerId);
                // The tracker is released only when no pointers remain.
                if (aTouchMap.isEmpty()) {
                    if (aVelocityTracker != null) {
                        aVelocityTracker.recycle();
                        aVelocityTracker = null;
                    }
                }
                break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A child that asks to keep the gesture makes this row drop its pointers and its drag. The
        // bit is cleared directly, so onScrollStateChanged is not called for this change.
        aTouchMap.clear();
        aFlags &= ~PFLAG_DRAGGING;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (aVelocityTracker == null) {
            aVelocityTracker = VelocityTracker.obtain();
        }

        aVelocityTracker.addMovement(ev);

        final int index = ev.getActionIndex();
        final int pointerId = ev.getPointerId(index);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                aTouchMap.put(pointerId, ev.getX(index));
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if ((aFlags & PFLAG_DRAGGABLE_MASK) != 0 && (aFlags & PFLAG_SCROLLING) == 0) {
                    final float x = ev.getX(index);
                    float d = aTouchMap.get(pointerId);
                    // Same slop start as in onInterceptTouchEvent, for a drag that begins on this
                    // view itself.
                    if ((aFlags & PFLAG_DRAGGING) == 0 && Math.abs(d - x) >= aTouchSlop) {
                        if (d > x) {
                            aTouchMap.put(pointerId, d -= aTouchSlop);
                        } else {
                            aTouchMap.put(pointerId, d += aTouchSlop);
                        }

                        setFlags(PFLAG_DRAGGING, PFLAG_SCROLLING_MASK);
                        super.requestDisallowInterceptTouchEvent(true);

                        ViewCompat.postInvalidateOnAnimation(this);
                    }

                    if ((aFlags & PFLAG_DRAGGING) != 0) {
                        // Each move applies only the distance since the last applied x. Example:
                        // reference 116 and finger at 130 give offsetX 14, so aOffsetX drops by 14
                        // and the reference becomes 130.
                        int offsetX = (int) (x - d);
                        if (offsetX != 0) {
                            int newOffsetX = aOffsetX - offsetX;
                            // A negative offset is allowed only toward an existing previous
                            // broadcast and a positive one only toward a following one. Otherwise
                            // the row snaps to 0 instead of being clamped.
                            if ((newOffsetX >= 0 || (aFlags & PFLAG_DRAGGABLE_LEFT) != 0) && (newOffsetX <= 0 || (aFlags & PFLAG_DRAGGABLE_RIGHT) != 0)) {
                            } else {
                                newOffsetX = 0;
                            }
                            aTouchMap.put(pointerId, d + offsetX);
                            if (aOffsetX != newOffsetX) {
                                aOffsetX = newOffsetX;

                                ViewCompat.postInvalidateOnAnimation(this);
                            }
                        }
                    }
                } else {
                    aTouchMap.put(pointerId, ev.getX(index));
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                aTouchMap.remove(pointerId);
                if (aTouchMap.isEmpty()) {
                    // Release handling runs only when the last pointer lifts during a drag.
                    if ((aFlags & PFLAG_DRAGGING) != 0 && aProvider != null) {
                        aVelocityTracker.computeCurrentVelocity(aVelocityUnits, aVelocityMax);
                        final int initialVelocity = (int) aVelocityTracker.getXVelocity();
                        int number = calculateViewHolderDiff(aOffsetX);
                        InternalBroadcastTarget[] broadcaseTargets;
                        int tempTimestamp;
                        int tempIndex;
                        // A fast release simulates a fling from the current offset to find where
                        // it would stop, then converts that to at most one holder. The step is
                        // cancelled if it points against the current offset, or backward from
                        // index 0 of a streaming channel at rest. A slow release uses the offset
                        // alone.
                        if (Math.abs(initialVelocity) >= aVelocityMin) {
                            aScroller.fling(aOffsetX, 0, -initialVelocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                            number = aScroller.getFinalX();
                            aScroller.abortAnimation();
                            number = Math.min(1, Math.max(-1, calculateViewHolderDiff(number)));
                            if (aOffsetX > 0 && number < 0 || aOffsetX < 0 && number > 0|| (aChannel.isStreaming && aOffsetX == 0 && number < 0 && aTargetIndex == 0)) {
                                number = 0;
                            }
                        } else {
                            number = calculateViewHolderDiff(aOffsetX);
                        }
                        if (number != 0) {
                        	broadcaseTargets = getBroadcastTargets();
                        	if (aChannel.isStreaming) {
                        		// tempIndex is set from aTargetIndex, not accumulated, so one
                        		// release moves a streaming row by at most one index.
                        		tempIndex = aTargetIndex;
                            	while (number != 0) {
                            		if (number < 0) {
                            			if (aProvider.getBroadcastBeforeByPos(aChannelId, tempIndex, aTargetTime, broadcaseTargets[0]) && broadcaseTargets[0].broadcast != null) {
                        					tempIndex = aTargetIndex - 1;
                        					number++;
                                			continue;
                            			}
                            		} else {
                            			if (aProvider.getBroadcastAfterByPos(aChannelId, tempIndex, aTargetTime, broadcaseTargets[0]) && broadcaseTargets[0].broadcast != null) {
                            				tempIndex = aTargetIndex + 1;
                            				number--;
                                			continue;
                            			}
                            		}
                            		break;
                            	}
                            	
                            	// The pending delta is the remaining distance from the current
                            	// offset to the neighbour's position; computeScroll starts it once
                            	// the holders are rebound.
                            	if (aTargetIndex != tempIndex) {
                            		if (aTargetIndex > tempIndex) {
                                		aPendingScrollDelta = -(calculateViewHolderX(-1, 0) - aOffsetX);
                            		} else {
                                		aPendingScrollDelta = -(calculateViewHolderX(1, 0) - aOffsetX);
                            		}
                            		ViewCompat.postInvalidateOnAnimation(this);

	                            	aSourceIndex = aTargetIndex;
	                            	aTargetIndex = tempIndex;
		                            if (aOnIndexChangedListener != null) {
		                            	aOnIndexChangedListener.onIndexChanged(tempIndex, aChannelId, true);
		                            }
                            	} else {
                            		number = 0;
                            	}
                        	} else {
                        		// Steps through start times and applies the same minimum-date
                        		// clamp as computeScroll.
                        		tempTimestamp = aTargetTime;
	                        	while (number != 0) {
	                        		if (number < 0) {
	                        			if (aProvider.getBroadcastBeforeByTime(aChannelId, tempTimestamp, broadcaseTargets[0]) && broadcaseTargets[0].broadcast != null) {
	                        				tempTimestamp = broadcaseTargets[0].broadcast.time;
	                        				number++;
	                        				continue;
	                        			}
	                        		} else {
	                        			if (aProvider.getBroadcastAfterByTime(aChannelId, tempTimestamp, broadcaseTargets[0]) && broadcaseTargets[0].broadcast != null) {
	                        				tempTimestamp = broadcaseTargets[0].broadcast.time;
	                        				number--;
	                        				continue;
	                        			}
	                        		}
	                        		break;
	                        	}
                        		if (tempTimestamp < TimeUtil.getRemoteMinDate() / 1000l) {
                        			tempTimestamp = (int) (TimeUtil.getRemoteMinDate() / 1000l);
                        		}

                        		if (aTargetTime != tempTimestamp) {
                            		if (aTargetTime > tempTimestamp) {
                                		aPendingScrollDelta = -(calculateViewHolderX(-1, 0) - aOffsetX);
                            		} else {
                                		aPendingScrollDelta = -(calculateViewHolderX(1, 0) - aOffsetX);
                            		}
                            		ViewCompat.postInvalidateOnAnimation(this);

	                            	aSourceTime = aTargetTime;
	                            	aTargetTime = tempTimestamp;
		                            if (aOnTimeChangedListener != null) {
		                            	aOnTimeChangedListener.onTimeChanged(tempTimestamp, true);
		                            }
                            	} else {
                            		number = 0;
                            	}
                        	}

                            // Enters settling with a pending refresh; the mask also clears
                            // DRAGGING.
                            setFlags(PFLAG_REFRESH_HOLDERS | PFLAG_SCROLLING, PFLAG_SCROLLING_MASK | PFLAG_REFRESH_HOLDERS);
                        }
                        // No step was taken, so the scroller animates the current offset back;
                        // when it ends, computeScroll sets the offset to 0.
                        if (number == 0 && aOffsetX != 0) {
                            aScroller.startScroll(0, 0, aOffsetX, 0, ANIMATED_SCROLL_TIME);

                            ViewCompat.postInvalidateOnAnimation(this);

                            setFlags(PFLAG_SCROLLING, PFLAG_SCROLLING_MASK);
                        }
                    }

                    aVelocityTracker.recycle();
                    aVelocityTracker = null;
                    // Dragging is cleared through setFlags, so the state change is reported.
                    setFlags(0, PFLAG_DRAGGING);
                }
                break;
            }
        }

        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures this view itself. Children then get an exact item width and the unchanged
        // height spec; this is skipped when the width is unspecified.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(getItemWidth(MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.EXACTLY);
            for (AbstractViewHolder holder : aHolders) {
                if (holder != null) {
                    holder.itemView.measure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Keeps each child's current left and top and applies only its measured size, because
        // computeScroll owns horizontal placement.
        for (AbstractViewHolder holder : aHolders) {
            if (holder != null) {
                holder.itemView.layout(holder.itemView.getLeft(), holder.itemView.getTop(), holder.itemView.getLeft() + holder.itemView.getMeasuredWidth(), holder.itemView.getTop() + holder.itemView.getMeasuredHeight());
            }
        }
    }
	

	/**
	 * Does not move the row itself: it reports the next index or the next broadcast's time to the
	 * listener with true, leaving the listener to call update.
	 */
	protected void scrollToNext() {
		if ((aFlags & PFLAG_DRAGGABLE_MASK) != 0 && aProvider != null && aChannelId != 0 && aTargetTime != 0 && (aOnTimeChangedListener != null || aOnIndexChangedListener != null)) {
			final InternalBroadcastTarget[] broadcastTargets = getBroadcastTargets();
			if (aChannel.isStreaming) {
				if (aProvider.getBroadcastAfterByPos(aChannelId, aTargetIndex, aTargetTime, broadcastTargets[0]) && broadcastTargets[0].broadcast != null && aOnIndexChangedListener != null) {
					aOnIndexChangedListener.onIndexChanged(aTargetIndex + 1, aChannelId, true);
				}
			} else {
				if (aProvider.getBroadcastAfterByTime(aChannelId, aTargetTime, broadcastTargets[0]) && broadcastTargets[0].broadcast != null && aOnTimeChangedListener != null) {
					aOnTimeChangedListener.onTimeChanged(broadcastTargets[0].broadcast.time, true);
				}
			}
		}
	}

    /** @hide */
    protected void onDraggableChanged(boolean draggableLeft, boolean draggableRight) {}

    /** @hide */
    protected void onScrollStateChanged() {}

    /**
     * Called by bindHolder when neither the slot nor the recycler provides a holder.
     */
    protected abstract T onCreateViewHolder();

    /**
     * Called on every bind, including a rebind of an existing holder; beforeBroadcast and
     * afterBroadcast may be null.
     */
    protected abstract void onBindViewHolder(T holder, BroadcastTarget broadcast, BroadcastTarget beforeBroadcast, BroadcastTarget afterBroadcast, int channelId);

    /**
     * Returns the left edge for a holder holderIndex slots from the anchor. computeScroll passes
     * the negated offset, while update and onTouchEvent pass 0 to measure one holder step.
     */
    protected abstract int calculateViewHolderX(int holderIndex, int offsetX);

    /**
     * Turns an offset into a signed count of holders crossed; zero means the drag is still within
     * the current holder.
     */
    protected abstract int calculateViewHolderDiff(int offsetX);

    /**
     * Returns the offset to keep after the anchor moved by diff holders, so the content stays
     * where the finger holds it.
     */
    protected abstract int calculateViewHolderShift(int oldOffsetX, int diff);

    /**
     * Called after the holder's view was removed and the holder was pushed onto the recycler.
     */
    protected abstract void onViewRecycled(T holder);


	public static abstract class AbstractViewHolder {
		/**
		 * Recycler.pop compares this against a positive requested time.
		 */
		int time;

        /**
         * The child view that attachHolder adds to the row and recycleHolder removes.
         */
        public final View itemView;

		protected AbstractViewHolder(View itemView) {
            this.itemView = itemView;
        }

        protected abstract void setOnBroadcastClickListener(OnBroadcastClickListener lis);
	}


    public static class Recycler<T extends AbstractViewHolder> {
        /**
         * Created on the first push, so an unused recycler holds no array.
         */
        private Array<AbstractViewHolder> holders;

        /**
         * With a positive time, searches from the end for a holder with that time and removes it.
         * Otherwise, or when nothing matches, it takes the Array's pop result, and it returns null
         * when the pool is empty.
         */
        private T pop(int aTime) {
        	if (holders != null && !holders.isEmpty()) {
	        	if (aTime > 0) {
		            for (int i = holders.size() - 1; i >= 0; --i) {
		                if (holders.get(i).time == aTime) {
		                    return (T) holders.removeAt(i);
		                }
		            }
	        	}

	            return (T) holders.pop();
        	}

            return null;
        }

        private void push(AbstractViewHolder holder) {
        	if (holders == null) {
        		holders = new Array<AbstractViewHolder>();
        	}

            holders.push(holder);
        }

        private boolean isNotEmpty() {
        	return holders != null && holders.size() > 0;
        }

        public void clear() {
            if (holders != null) {
            	holders.clear();
            }
        }
    }


    /**
     * valid records the provider method's return value, separately from broadcast, because callers
     * check both conditions independently.
     */
    private static class InternalBroadcastTarget extends BroadcastTarget {
        boolean valid;
    }
}
