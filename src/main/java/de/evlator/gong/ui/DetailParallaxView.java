/*
 * Stacks its children vertically and scrolls them as one column, letting a child marked as header
 * for a later sibling stick to the top, sink with a half-speed parallax, shrink, clip the views
 * drawn after it and cast gradient shadows. onLayout stacks the children, derives each child's
 * minTop, maxTop and sinkTop and the scroll range from header/target pairs, and records those
 * pairs in aTmpMap2. computeScroll runs the fling scroller, pulls an out-of-range offset back into
 * range, then moves, resizes and shows or hides every child for the current scroll offset.
 * drawChild and dispatchDraw share aTmpMap, aTmpMap2, aDrawClipTop and aDrawNonClipTop within one
 * frame to clip, defer and then draw headers and shadows in a second pass. Touch handling starts a
 * drag once movement passes the touch slop and starts a fling on release, and system window insets
 * are added on top of the requested padding.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import de.evlator.gong.base.R;
import de.evlator.ui.IScroller;
import de.evlator.ui.IViewMinSizeCompat;
import de.evlator.ui.ScrollerCompat;

//XXX hack android scrollview
public class DetailParallaxView extends ViewGroup
{
	/**
	 * Last system window insets received, added to the requested padding whenever padding is
	 * applied.
	 */
	private final       Rect aInsets       = new Rect();
	/**
	 * Scratch rectangle reused by drawChild for the clip test and by computeScroll for the visible
	 * area, in scrolled content coordinates.
	 */
	private final       Rect aTmpRect      = new Rect();
	//
	private final IScroller         aScroller;
	/**
	 * Obtained lazily on the first touch event and recycled on up or cancel, so it is null between
	 * gestures.
	 */
	private       VelocityTracker   aVelocityTracker;
	/**
	 * Upper bound passed to computeCurrentVelocity, in pixels per second because
	 * SCROLL_VELOCITY_UNITS is 1000.
	 */
	private final float             aVelocityMax;
	private       OnScrollListener  aListener;
	/**
	 * Total content height set by onLayout; the largest allowed scroll offset is aScrollRange
	 * minus the view height.
	 */
	private       int               aScrollRange;
	/**
	 * Per-frame boundaries reset to MIN_VALUE in dispatchDraw: aDrawClipTop is the line below
	 * which a clipping or sinking header ends, and aDrawNonClipTop is the bottom of the last
	 * deferred header.
	 */
	private       int               aDrawClipTop = Integer.MIN_VALUE, aDrawNonClipTop = Integer.MIN_VALUE;
	/**
	 * Padding requested through setPadding without insets; stays null until a non-zero padding is
	 * set.
	 */
	private       Rect              aPadding;
	/**
	 * In onLayout aTmpMap maps a target id to its header's child index and aTmpMap2 maps a header
	 * index to its target index; while drawing, aTmpMap maps a y coordinate to a packed shadow
	 * value and aTmpMap2 holds header indices whose drawing is deferred.
	 */
	private       SparseIntArray    aTmpMap, aTmpMap2;
	//
	private final Drawable aDrawClipNorth, aDrawClipSouth;
	/**
	 * Shadow gradient height: 5 dp in pixels, for example 15 px at density 3.
	 */
	private final int      aDrawClipHeight;
	//
	private final float aTouchDragSlop;
	/**
	 * Y of the last event used as the drag reference; moved only by whole pixels while dragging.
	 */
	private       float aTouchPointY;
	/**
	 * True from the moment movement passes aTouchDragSlop until the gesture ends with up or
	 * cancel.
	 */
	private       boolean aTouchDrag;
	//
	private int aPflags = PFLAG_ALLOW_REQUEST_LAYOUT;
	//
	private static final int PFLAG_ALLOW_REQUEST_LAYOUT = 0x01;
	private static final int PFLAG_TOUCH_DRAG           = 0x02;
	/**
	 * Set whenever the scroll offset changes and cleared at the end of every dispatchDraw; while
	 * set, children with LayoutParams.FLAG_FORCE_INVALIDATE are invalidated as they are drawn.
	 */
	private static final int PFLAG_FORCE_INVALIDATE     = 0x04;
	//
	private static final int COLOR                 = 0x3f000000;
	/**
	 * Velocity units in milliseconds passed to computeCurrentVelocity, so velocities come out per
	 * second.
	 */
	private static final int SCROLL_VELOCITY_UNITS = 1000;


	public DetailParallaxView(final Context context)
	{
		this(context, null);
	}

	public DetailParallaxView(final Context context, final AttributeSet attrs)
	{
		//TODO use scrollViewStyle or use defStyle?
		this(context, attrs, android.R.attr.scrollViewStyle);
	}

	public DetailParallaxView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		this(context, attrs, defStyle, 0);
	}

	/**
	 * Registers the insets listener, creates the fling scroller, reads the touch slop and fling
	 * limit, and builds the two shadow gradients.
	 */
	@SuppressWarnings("deprecation")
	public DetailParallaxView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes)
	{
		super(context, attrs, defStyle);

		// Stores the system window insets and reapplies padding so the content sits inside them;
		// the insets are returned unchanged.
		ViewCompat.setOnApplyWindowInsetsListener(this, new androidx.core.view.OnApplyWindowInsetsListener()
		{
			@Override
			public WindowInsetsCompat onApplyWindowInsets(final View aV, final WindowInsetsCompat aSystemInsets)
			{
				aInsets.set(aSystemInsets.getSystemWindowInsetLeft(), aSystemInsets.getSystemWindowInsetTop(),
						aSystemInsets.getSystemWindowInsetRight(), aSystemInsets.getSystemWindowInsetBottom());
				updateInsetsPadding();
				return aSystemInsets;
			}
		});

		aScroller = ScrollerCompat.createScroller(getContext(), false);

		final ViewConfiguration configuration = ViewConfiguration.get(context);
		aTouchDragSlop = configuration.getScaledTouchSlop();
		aVelocityMax = configuration.getScaledMaximumFlingVelocity();

		// shadows are drawn over the children
		setWillNotDraw(false);
		// Edge glows are off; an offset beyond the range is instead pulled back by computeScroll.
		setOverScrollMode(OVER_SCROLL_NEVER);

		// init padding
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

		// The north shadow darkens downward toward a sinking header's clip line; the south shadow
		// starts dark at a header's bottom and fades out below it.
		aDrawClipNorth = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.TRANSPARENT, COLOR });
		aDrawClipSouth = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { COLOR, Color.TRANSPARENT });
		aDrawClipHeight = (int) (getResources().getDisplayMetrics().density * 5f);

		// Clickable, so the view receives and consumes the gesture in onTouchEvent.
		setClickable(true);
	}

	/**
	 * Holds a single listener, replacing any earlier one; computeScroll calls it on every pass.
	 */
	public void setOnScrollListener(final OnScrollListener listener)
	{
		this.aListener = listener;
	}

	/**
	 * Reapplies the stored requested padding, or zero, plus the current insets to the underlying
	 * View padding.
	 */
	private void updateInsetsPadding()
	{
		if (this.aPadding != null)
		{
			super.setPadding(this.aPadding.left + this.aInsets.left, this.aPadding.top + this.aInsets.top,
					this.aPadding.right + this.aInsets.right, this.aPadding.bottom + this.aInsets.bottom);
		}
		else
		{
			super.setPadding(this.aInsets.left, this.aInsets.top, this.aInsets.right, this.aInsets.bottom);
		}
	}

	/**
	 * A non-zero request is remembered in aPadding, while an all-zero request leaves the earlier
	 * stored value in place; super always receives the request plus the insets, so getPadding
	 * values include the insets.
	 */
	@Override
	public void setPadding(final int aLeft, final int aTop, final int aRight, final int aBottom)
	{
		if (aLeft != 0 || aTop != 0 || aRight != 0 || aBottom != 0)
		{
			if (this.aPadding == null)
			{
				this.aPadding = new Rect();
			}

			this.aPadding.set(aLeft, aTop, aRight, aBottom);
		}

		// aInsets is null only while the super constructor runs, before field initializers; this
		// check keeps a call made from there working.
		if (this.aInsets != null)
		{
			super.setPadding(aLeft + this.aInsets.left, aTop + this.aInsets.top, aRight + this.aInsets.right, aBottom + this.aInsets.bottom);
		}
		else
		{
			super.setPadding(aLeft, aTop, aRight, aBottom);
		}
	}

	/**
	 * Routes the requested offset through scrollToLimited, so it is clamped to the scroll range.
	 */
	@Override
	protected void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY)
	{
		scrollToLimited(scrollY);
	}

	/**
	 * Relative form of scrollToLimited; returns whether the offset actually changed.
	 */
	private boolean scrollByLimited(final int aDy)
	{
		return scrollToLimited(getScrollY() + aDy);
	}

	/**
	 * Clamps to 0 first and then to aScrollRange minus the height, so the upper bound wins if the
	 * two conflict; for example, range 1500 and height 600 turn a request of 1000 into 900.
	 */
	private boolean scrollToLimited(final int aY)
	{
		int y = aY;
		if (y < 0)
		{
			y = 0;
		}
		if (y > this.aScrollRange - getHeight())
		{
			y = this.aScrollRange - getHeight();
		}
		if (getScrollY() != y)
		{
			super.scrollTo(0, y);
			// Marks the frame so ponderous children are invalidated on the next draw.
			this.aPflags |= PFLAG_FORCE_INVALIDATE;
			return true;
		}
		return false;
	}

	/**
	 * Ignores the horizontal part and goes through scrollTo, so it also stops any fling and is not
	 * clamped.
	 */
	@Override
	public void scrollBy(final int aDx, final int aDy)
	{
		scrollTo(0, getScrollY() + aDy);
	}

	/**
	 * Stops any running fling or settle scroll and keeps x at 0, without clamping to the range;
	 * when not dragging, computeScroll later pulls an out-of-range offset back.
	 */
	@Override
	public void scrollTo(final int aX, final int aY)
	{
		this.aScroller.forceFinished(true);

		if (getScrollY() != aY)
		{
			this.aPflags |= PFLAG_FORCE_INVALIDATE;
			super.scrollTo(0, aY);
		}
	}

	/**
	 * Takes this view's own size from the superclass, then measures each child with the parent
	 * width less horizontal padding and margins, and with an unbounded height so each child
	 * reports its full height.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// measure without hints
		final int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		final int childCount = getChildCount();
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		for (int i = 0; i < childCount; i++)
		{
			final View v = getChildAt(i);
			if (v.getVisibility() != GONE)
			{
				final LayoutParams lp = (LayoutParams) v.getLayoutParams();
				v.measure(getChildMeasureSpec(widthMeasureSpec, horizontalPadding + lp.leftMargin + lp.rightMargin, lp.width),
						getChildMeasureSpec(unspecifiedSpec, 0, lp.height));
			}
		}
	}

	/**
	 * Stacks visible children from the top padding using their margins, starts each at a fixed top
	 * with minTop, maxTop and sinkTop equal, and then widens a header's range once its target is
	 * laid out.
	 */
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		final int childCount = getChildCount();
		final int cw = r - l;
		final int ch = b - t;
		int min = 0;

		// Both shadows span the full width at the origin; dispatchDraw moves them into place with
		// translate and clipRect.
		this.aDrawClipNorth.setBounds(0, 0, cw, this.aDrawClipHeight);
		this.aDrawClipSouth.setBounds(0, 0, cw, this.aDrawClipHeight);

		SparseIntArray map = null;
		// Header-to-target pairs are rebuilt on every layout.
		if (this.aTmpMap2 != null)
		{
			this.aTmpMap2.clear();
		}

		final int pl = getPaddingLeft();
		int pt = getPaddingTop();

		for (int i = 0; i < childCount; i++)
		{
			final View v = getChildAt(i);
			if (v.getVisibility() != GONE)
			{
				// min, max & sink top default
				final LayoutParams lp = (LayoutParams) v.getLayoutParams();

				pt += lp.topMargin;
				lp.sinkTop = lp.minTop = lp.maxTop = pt;

				// min ends as the top of the last child that has FLAG_CLAMP_AT_LEAST, or a larger
				// shrink offset computed below.
				if ((lp.flags & LayoutParams.FLAG_CLAMP_AT_LEAST) != 0)
				{
					min = lp.minTop;
				}

				final int l1 = pl + lp.leftMargin;
				final int l2 = pl + lp.leftMargin + v.getMeasuredWidth();
				final int t1 = pt;
				final int t2 = pt + v.getMeasuredHeight();

				v.layout(l1, t1, l2, t2);
				// A shrinking header starts at its full laid-out height; the minimum is lowered
				// below only when its target is found.
				lp.resizeMinHeight = lp.resizeMaxHeight = v.getHeight();

				pt = t2 + lp.bottomMargin;

				//////////// adjust sink top for header offset
				if (lp.headerFor != -1)
				{
					// aTmpMap is reused across layouts and cleared only when the first header of
					// this pass appears; if two headers name the same id, the later one replaces
					// the earlier and only it is adjusted.
					if (map == null)
					{
						if (this.aTmpMap == null)
						{
							this.aTmpMap = new SparseIntArray();
						}
						else
						{
							this.aTmpMap.clear();
						}

						map = this.aTmpMap;
					}
					map.put(lp.headerFor, i);
				}
				// A header is matched only against children laid out at or after it, since the
				// lookup runs as each later child is placed.
				if (map != null && v.getId() != -1)
				{
					final int indexOf = map.indexOfKey(v.getId());
					if (indexOf >= 0)
					{
						if (this.aTmpMap2 == null)
						{
							this.aTmpMap2 = new SparseIntArray();
						}
						this.aTmpMap2.put(map.valueAt(indexOf), i);

						final View vHeader = getChildAt(map.valueAt(indexOf));
						final LayoutParams lpHeader = (LayoutParams) vHeader.getLayoutParams();

						// maxTop grows by the gap between the two bottoms, so the header follows
						// the scroll until its bottom meets the target's bottom; for example, a
						// header with bottom 100 and a target with bottom 900 gets maxTop 800 when
						// its top is 0.
						lpHeader.sinkTop = lpHeader.maxTop += v.getBottom() - vHeader.getBottom();
						map.removeAt(indexOf);

						if ((lpHeader.flags & LayoutParams.FLAG_HEADER_SINK) != 0)
						{
							// With sinking, the parallax range extends one target height past
							// maxTop.
							lpHeader.sinkTop += v.getHeight();
						}
						if ((lpHeader.flags & LayoutParams.FLAG_HEADER_SHRINK_COMPAT) != 0)
						{
							if (vHeader instanceof IViewMinSizeCompat)
							{
								// The reported minimum height is capped at the full height, so the
								// header never grows past its laid-out size.
								lpHeader.resizeMinHeight = Math.min(((IViewMinSizeCompat) vHeader).getMinimumHeightCompat(),
										lpHeader.resizeMaxHeight);
								if ((lpHeader.flags & LayoutParams.FLAG_CLAMP_AT_LEAST) != 0)
								{
									// smax is the scroll offset at which the header has fully
									// shrunk; for example minTop 0, full height 300 and minimum
									// 100 give 200, and min makes the range allow that much
									// scrolling.
									final int smax = lpHeader.minTop + lpHeader.resizeMaxHeight - lpHeader.resizeMinHeight;
									if (min < smax)
									{
										min = smax;
									}
								}
							}
						}
					}
				}
			}
		}
		// The range is the larger of the view height plus min and the bottom of the last child
		// with its margin; for example, height 600, min 0 and content ending at 1500 give 1500,
		// which allows scrolling to 900.
		this.aScrollRange = ch + min > pt ? ch + min : pt;
	}

	@Override
	protected boolean drawChild(final Canvas canvas, final View child, final long drawingTime)
	{
		return drawChild(canvas, child, drawingTime, false);
	}

	/**
	 * Decides per child whether to draw now, draw clipped, or defer to dispatchDraw's second pass,
	 * which passes force as true so a header that would be deferred is drawn instead.
	 */
	private boolean drawChild(final Canvas canvas, final View child, final long drawingTime, final boolean force)
	{
		// intersect vertical
		if (!canvas.getClipBounds(this.aTmpRect))
		{
			this.aTmpRect.left = getPaddingLeft();
			this.aTmpRect.top = getPaddingTop();
			this.aTmpRect.right = getWidth() - getPaddingRight();
			this.aTmpRect.bottom = getHeight() - getPaddingBottom();
			this.aTmpRect.offset(getScrollX(), getScrollY());
		}
		// intersect shrinks aTmpRect in place; a child entirely outside it is skipped and reports
		// no further drawing.
		if (!this.aTmpRect.intersect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()))
		{
			return false;
		}

		// get child layout params
		final LayoutParams lp = (LayoutParams) child.getLayoutParams();

		// ponderous view
		if ((this.aPflags & PFLAG_FORCE_INVALIDATE) != 0 && (lp.flags & LayoutParams.FLAG_FORCE_INVALIDATE) != 0)
		{
			child.invalidate();
		}

		//// no sinking/parallax effect
		if (lp.minTop == lp.maxTop && lp.maxTop == lp.sinkTop)
		{
			// check for default clip top
			if (child.getTop() < this.aDrawClipTop)
			{
				// A fixed child whose top lies above the current clip line is clipped below that
				// line, so it does not show through the header area.
				canvas.save();
				canvas.clipRect(0, this.aDrawClipTop, getWidth(), child.getBottom());

				lp.clipTop = this.aDrawClipTop;

				// draw
				final boolean more = super.drawChild(canvas, child, drawingTime);

				// restore
				canvas.restore();

				return more;
			}

			// prevent overlapping children with default clip top
			if (child.getTop() < this.aDrawNonClipTop)
			{
				// A fixed child above a deferred header's bottom only gets that value recorded in
				// clipTop and is drawn unclipped; the header is painted over it later.
				lp.clipTop = this.aDrawNonClipTop;
			}
			else
			{
				if (this.aDrawNonClipTop == Integer.MIN_VALUE)
				{
					// Before any header is deferred in this frame, the scroll offset serves as the
					// boundary.
					this.aDrawNonClipTop = getScrollY();
				}
				lp.clipTop = this.aDrawNonClipTop;
			}

			return super.drawChild(canvas, child, drawingTime);
		}

		final int top = child.getTop();

		// header between min and max top, remember shadow offsets
		if ((lp.flags & LayoutParams.FLAG_HEADER_SHADOW) != 0 && top > lp.minTop && top < lp.maxTop)
		{
			// Each part is nonzero only within one shadow height of minTop or maxTop, which keeps
			// both under aDrawClipHeight and inside 8 bits while that height stays below 256 px;
			// dispatchDraw reads the high byte as an upward shift and the low byte as the visible
			// length.
			final int o1 = top - lp.minTop < this.aDrawClipHeight ? top - lp.minTop : 0;
			final int o2 = top + this.aDrawClipHeight > lp.maxTop ? lp.maxTop - top : 0;
			final int value = o1 << 8 | o2;
			// Keyed by the header's bottom, so dispatchDraw draws the south shadow there.
			this.aTmpMap.put(child.getBottom(), value);
		}
		// sinking area, clip directly at boundary
		else if (top > lp.maxTop && top < lp.sinkTop)
		{
			// draw header clipped above
			this.aDrawClipTop = child.getBottom() + (lp.maxTop - top);

			final int offset = child.getBottom() - this.aDrawClipTop;
			// Bit 16 marks a north shadow above the clip line, and the low byte is its height,
			// capped at one shadow height.
			final int value = 0x00010000 | (offset > this.aDrawClipHeight ? this.aDrawClipHeight : offset);
			this.aTmpMap.put(this.aDrawClipTop, value);

			// draw
			canvas.save();
			canvas.clipRect(0, 0, getWidth(), this.aDrawClipTop);

			final boolean more = super.drawChild(canvas, child, drawingTime);

			// restore
			canvas.restore();

			return more;
		}

		// clipping header or forced: draw now, otherwise defer drawing
		if ((lp.flags & LayoutParams.FLAG_HEADER_CLIP) != 0 || force)
		{
			// Children drawn after a clipping header are cut off below its bottom.
			this.aDrawClipTop = child.getBottom();

			return super.drawChild(canvas, child, drawingTime);
		}
		// A header without FLAG_HEADER_CLIP is drawn after all other children, so it lies on top
		// of them; returning false reports no further drawing for this pass.
		this.aTmpMap2.put(indexOfChild(child), 0);
		this.aDrawNonClipTop = child.getBottom();
		return false;
	}

	@Override
	protected void dispatchDraw(final Canvas canvas)
	{
		// aTmpMap exists only after a layout found a child with headerFor; otherwise the plain
		// drawing path is used.
		if (this.aTmpMap != null)
		{
			this.aTmpMap.clear();
			this.aDrawClipTop = this.aDrawNonClipTop = Integer.MIN_VALUE;

			// clip, draw freightened headers
			super.dispatchDraw(canvas);

			// Keys come back in ascending child index order, and force makes each deferred header
			// draw this time; this includes the header indices recorded by onLayout, since
			// aTmpMap2 is cleared only here.
			if (this.aTmpMap2 != null)
			{
				final long drawingTime = getDrawingTime();
				for (int i = 0, cc = this.aTmpMap2.size(); i < cc; i++)
				{
					final View v = getChildAt(this.aTmpMap2.keyAt(i));
					drawChild(canvas, v, drawingTime, true);
				}
				this.aTmpMap2.clear();
			}

			// draw clips over clipped headers
			for (int i = this.aTmpMap.size() - 1; i >= 0; i--)
			{
				// Shadows are drawn from the largest y key down to the smallest.
				int y1 = this.aTmpMap.keyAt(i);
				final int value = this.aTmpMap.valueAt(i);
				int y2;
				int ty;

				final Drawable drawable;
				if ((value & 0x00010000) == 0)
				{
					// clip bottom
					final int o1 = value & 0x000000ff;

					// draw clips over freightened header
					y2 = y1 + (o1 != 0 ? o1 : this.aDrawClipHeight);

					// draw clips over header
					final int o2 = (value >> 8) & 0x000000ff;
					// A nonzero high byte moves the gradient up by the shadow height minus that
					// byte, so only its lighter tail shows below the bottom; for example, 4 places
					// it at 489 with a height of 15.
					ty = o2 != 0 ? y1 - (this.aDrawClipHeight - o2) : y1;

					drawable = this.aDrawClipSouth;
				}
				else
				{
					// clip top
					ty = y1 - (value & 0x000000ff);
					y2 = y1;
					y1 = ty;
					drawable = this.aDrawClipNorth;
				}

				// draw clip
				canvas.save();
				canvas.clipRect(0, y1, getWidth(), y2);
				canvas.translate(0, ty);

				drawable.draw(canvas);

				// restore
				canvas.restore();
			}
		}
		else
		{
			super.dispatchDraw(canvas);
		}

		// Cleared after every draw so forced invalidation happens only once per scroll change.
		this.aPflags &= ~PFLAG_FORCE_INVALIDATE;
	}

	/**
	 * Stops a running fling on down and takes the gesture from the children, and on a move past
	 * the slop starts a drag and takes the gesture as well.
	 */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev)
	{
		if (this.aVelocityTracker == null)
		{
			this.aVelocityTracker = VelocityTracker.obtain();
		}
		this.aVelocityTracker.addMovement(ev);

		switch (ev.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			// remember
			this.aTouchPointY = ev.getY();

			// check for fling
			if (!this.aScroller.isFinished())
			{
				//XXX or aTouchDrag = true
				this.aScroller.forceFinished(true);

				onFlingStop();

				// Intercepting the down that stops a fling keeps that touch from reaching a child
				// as a tap.
				return true;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			final float y = ev.getY();

			if (Math.abs(y - this.aTouchPointY) >= this.aTouchDragSlop)
			{
				this.aTouchDrag = true;

				// prevent relatives from intercepting
				requestDisallowInterceptTouchEvent(true);

				// Resetting the reference here keeps the first dragged move from jumping by the
				// slop distance.
				this.aTouchPointY = y;

				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (this.aVelocityTracker != null)
			{
				this.aVelocityTracker.recycle();
				this.aVelocityTracker = null;
			}

			this.aTouchDrag = false;

			// allow relatives to intercept
			requestDisallowInterceptTouchEvent(false);
			break;

		default:
			break;
		}

		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * While dragging, moves the content by the finger's whole-pixel movement; on release, flings
	 * with the measured velocity or settles a negative offset back to 0.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent ev)
	{
		if (this.aVelocityTracker == null)
		{
			this.aVelocityTracker = VelocityTracker.obtain();
		}
		this.aVelocityTracker.addMovement(ev);

		boolean clicked = false;

		switch (ev.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			// remember
			this.aTouchPointY = ev.getY();
			break;

		case MotionEvent.ACTION_UP:
			if (this.aTouchDrag)
			{
				// end of drag; fling
				this.aVelocityTracker.computeCurrentVelocity(SCROLL_VELOCITY_UNITS, this.aVelocityMax);
				final int yVel = (int) this.aVelocityTracker.getYVelocity();
				if (Math.abs(yVel) > 0)
				{
					// The velocity is negated because moving the finger down scrolls toward 0; the
					// scroller is given no y bounds, and the clamped scroll in computeScroll stops
					// it at either edge.
					this.aScroller.fling(0, getScrollY(), 0, -yVel, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);

					onFlingStart();

					invalidate();
				}
				else if (getScrollY() < 0)
				{
					// overscroll
					this.aScroller.startScroll(0, getScrollY(), 0, -getScrollY());
					invalidate();
				}

				// overriding clicks
				clicked = true;
			}
			// fall through

		case MotionEvent.ACTION_CANCEL:
			// Reached on up through the fall-through as well as on cancel, so both recycle the
			// tracker and end the drag.
			if (this.aVelocityTracker != null)
			{
				this.aVelocityTracker.recycle();
				this.aVelocityTracker = null;
			}

			this.aTouchDrag = false;

			// allow
			requestDisallowInterceptTouchEvent(false);
			break;

		case MotionEvent.ACTION_MOVE:
			if (this.aTouchDrag)
			{
				final float y = ev.getY();
				// Only the integer part is added to the reference point, so fractions carry over;
				// for example, 100.0 to 103.7 scrolls 3 px and leaves the reference at 103.0.
				final int d = (int) (y - this.aTouchPointY);
				if (d != 0)
				{
					this.aTouchPointY += d;

					// scroll limited
					if (scrollByLimited(-d))
					{
						invalidate();
					}
				}

				break;
			}

			// Starts the drag here when no child consumed the down, so onInterceptTouchEvent never
			// saw the move.
			if (Math.abs(ev.getY() - this.aTouchPointY) >= this.aTouchDragSlop)
			{
				this.aTouchDrag = true;
				this.aTouchPointY = ev.getY();

				// prevent relatives from intercepting
				requestDisallowInterceptTouchEvent(true);
			}
			break;

		default:
			break;
		}

		// Returning true on down keeps later events of the gesture coming here even if super
		// declines them.
		return this.aTouchDrag || clicked || super.onTouchEvent(ev) || (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN;
	}

	@Override
	protected int computeVerticalScrollRange()
	{
		return this.aScrollRange;
	}

	/**
	 * Advances the scroller, pulls an out-of-range offset back into range when no drag is active,
	 * then places each child for the current offset and notifies the listener.
	 */
	@Override
	public void computeScroll()
	{
		super.computeScroll();

		boolean invalidate = false;
		if (this.aScroller.computeScrollOffset())
		{
			// scroll
			final int dy = this.aScroller.getCurrDeltaY();
			if (dy != 0)
			{
				// When clamping leaves nothing to move, the scroller is stopped, so a fling ends
				// at the edge.
				if (!scrollByLimited(dy))
				{
					this.aScroller.forceFinished(true);
				}
			}

			// overscroll
			if (this.aScroller.isFinished() && !this.aTouchDrag)
			{
				if (getScrollY() < 0)
				{
					// overscroll top
					this.aScroller.startScroll(0, getScrollY(), 0, -getScrollY());

					invalidate = true;
				}
				else if (getScrollY() > this.aScrollRange - getHeight())
				{
					// overscroll bottom
					this.aScroller.startScroll(0, getScrollY(), 0, this.aScrollRange - getHeight() - getScrollY());

					invalidate = true;
				}
				else
				{
					// finished
					onFlingStop();
				}
			}
			else
			{
				// scrolling
				invalidate = true;
			}
		}
		else if (!this.aTouchDrag)
		{
			// overscroll
			if (getScrollY() < 0)
			{
				// overscroll top
				this.aScroller.startScroll(0, getScrollY(), 0, -getScrollY());

				invalidate = true;
			}
			else if (getScrollY() > this.aScrollRange - getHeight())
			{
				// overscroll bottom
				this.aScroller.startScroll(0, getScrollY(), 0, this.aScrollRange - getHeight() - getScrollY());

				invalidate = true;
			}
		}

		//////
		final int scrollY = getScrollY();
		// Visible area in content coordinates, used below to decide each child's visibility.
		final Rect rect = this.aTmpRect;
		rect.left = getPaddingLeft();
		rect.top = getPaddingTop();
		rect.right = getWidth() - getPaddingRight();
		rect.bottom = getHeight() - getPaddingBottom();
		rect.offset(getScrollX(), scrollY);

		for (int i = getChildCount() - 1; i >= 0; i--)
		{
			final View child = getChildAt(i);
			final int vis = child.getVisibility();
			if (vis != GONE)
			{
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();

				// determine min, max or parallax adjusted view top
				int top = scrollY < lp.minTop ? lp.minTop : scrollY > lp.maxTop ? lp.maxTop : scrollY;

				// parallax effect
				if (scrollY > lp.maxTop && scrollY < lp.sinkTop)
				{
					// Places the top halfway between maxTop and the scroll offset; for example,
					// maxTop 100 and scrollY 140 give 120.
					top = (lp.maxTop - scrollY) / 2 + scrollY;
				}

				if ((lp.flags & LayoutParams.FLAG_HEADER_SHRINK_COMPAT) != 0)
				{
					// resize
					int du = lp.resizeMaxHeight - (top - lp.minTop);
					if (du < lp.resizeMinHeight)
					{
						du = lp.resizeMinHeight;
					}
					if (child.getHeight() != du)
					{
						// Keeps layout requests raised while the child is re-measured and laid out
						// from rerunning onLayout here, which would reset every child's position.
						this.aPflags &= ~PFLAG_ALLOW_REQUEST_LAYOUT;

						child.forceLayout();
						child.measure(View.MeasureSpec.makeMeasureSpec(child.getWidth(), View.MeasureSpec.EXACTLY),
								View.MeasureSpec.makeMeasureSpec(du, View.MeasureSpec.EXACTLY));

						child.layout(rect.left + lp.leftMargin, top, rect.left + lp.leftMargin + child.getMeasuredWidth(),
								top + child.getMeasuredHeight());

						this.aPflags |= PFLAG_ALLOW_REQUEST_LAYOUT;
					}
					else
					{
						ViewCompat.offsetTopAndBottom(child, top - child.getTop());
					}
				}
				else
				{
					ViewCompat.offsetTopAndBottom(child, top - child.getTop());
				}

				// Visible children outside the visible area become INVISIBLE and come back once
				// they intersect; GONE children are skipped, and a child made INVISIBLE elsewhere
				// is also made VISIBLE once it intersects.
				if (!rect.intersects(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()))
				{
					if (vis == VISIBLE)
					{
						child.setVisibility(INVISIBLE);
					}
				}
				else
				{
					if (vis == INVISIBLE)
					{
						child.setVisibility(VISIBLE);
					}
				}
			}
		}

		//////
		if (invalidate)
		{
			invalidate();
		}
		if (this.aListener != null)
		{
			this.aListener.onScrollChanged(getScrollX(), getScrollY());
		}
	}

	@Override
	public void requestLayout()
	{
		// Ignored only during a shrinking header's resize in computeScroll.
		if ((this.aPflags & PFLAG_ALLOW_REQUEST_LAYOUT) != 0)
		{
			super.requestLayout();
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams()
	{
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(final ViewGroup.LayoutParams aLayoutParams)
	{
		return new LayoutParams(aLayoutParams);
	}

	@Override
	public LayoutParams generateLayoutParams(final AttributeSet aAttrs)
	{
		return new LayoutParams(getContext(), aAttrs);
	}

	/**
	 * Any other params type is rejected here, so ViewGroup converts it through
	 * generateLayoutParams(ViewGroup.LayoutParams).
	 */
	@Override
	protected boolean checkLayoutParams(final ViewGroup.LayoutParams lp)
	{
		return lp instanceof LayoutParams;
	}

	/**
	 * Hook for subclasses, called right after a release starts a fling.
	 */
	protected void onFlingStart()
	{
		// ignore
	}

	/**
	 * Hook for subclasses, called when a down interrupts a fling and when computeScroll finds the
	 * scroller finished inside the range.
	 */
	protected void onFlingStop()
	{
		// ignore
	}

	/**
	 * Receives the offsets after every computeScroll pass, whether or not they changed; x is
	 * always 0.
	 */
	public interface OnScrollListener
	{
		void onScrollChanged(final int aNewLeft, final int aNewTop);
	}


	//
	// layout params:
	//	headerFor="@id/view"					view is header for the given child
	//	headerSink=""							header sinks with its child
	//	headerShadow=""							draw shadows at the header
	//	headerClip=""							header clips other views
	//	headerShrinkCompat=""					header shrinks height
	//	headerClampAtLeast=""					scroll range covers at least the header
	//	forceInvalidate="" (->ponderous view)	invalidate on scroll for sinking/parallax view
	//
	public static class LayoutParams extends android.view.ViewGroup.MarginLayoutParams
	{
		// header is sinking
		static final int FLAG_HEADER_SINK           = 0x00000001;
		// header draws shadow
		static final int FLAG_HEADER_SHADOW         = 0x00000002;
		// header clips other views
		static final int FLAG_HEADER_CLIP           = 0x00000004;
		// header size shrink by API
		static final int FLAG_HEADER_SHRINK_COMPAT  = 0x00000008;
		// clamp height at least..
		static final int FLAG_CLAMP_AT_LEAST        = 0x00000010;
		// ponderous view: invalidate on scroll for sinking/parallax view
		static final int FLAG_FORCE_INVALIDATE      = 0x00000020;


		/**
		 * Clip line set by drawChild for children without a sink or parallax range, exposed
		 * publicly.
		 */
		public int clipTop;

		/**
		 * Sinking, shadow and clipping are on by default; shrinking, clamp-at-least and forced
		 * invalidation are off.
		 */
		int flags    = FLAG_HEADER_SINK | FLAG_HEADER_SHADOW | FLAG_HEADER_CLIP;
		/**
		 * Resource id of the target child, matched against getId in onLayout; -1 means the child
		 * is not a header.
		 */
		int headerFor = -1;

		/**
		 * Computed by onLayout in content coordinates and read each frame by computeScroll and
		 * drawChild.
		 */
		int minTop, maxTop, sinkTop;
		int resizeMinHeight, resizeMaxHeight;


		public LayoutParams(final int aWidth, final int aHeight)
		{
			super(aWidth, aHeight);
		}

		/**
		 * Each attribute present sets or clears its flag, falling back to the same default as the
		 * flags field.
		 */
		public LayoutParams(final Context c, final AttributeSet attrs)
		{
			super(c, attrs);

			final TypedArray a = c.getTheme().obtainStyledAttributes(attrs, R.styleable.DetailParallaxView_Layout, 0, 0);
			for (int i = 0, ii = a.getIndexCount(); i < ii; i++)
			{
				final int index = a.getIndex(i);
				if (index == R.styleable.DetailParallaxView_Layout_headerSink)
				{
					if (a.getBoolean(index, true))
					{
						this.flags |= FLAG_HEADER_SINK;
					}
					else
					{
						this.flags &= ~FLAG_HEADER_SINK;
					}
				}
				else if (index == R.styleable.DetailParallaxView_Layout_headerShadow)
				{
					if (a.getBoolean(index, true))
					{
						this.flags |= FLAG_HEADER_SHADOW;
					}
					else
					{
						this.flags &= ~FLAG_HEADER_SHADOW;
					}
				}
				else if (index == R.styleable.DetailParallaxView_Layout_headerFor)
				{
					this.headerFor = a.getResourceId(index, -1);
				}
				else if (index == R.styleable.DetailParallaxView_Layout_forceInvalidate)
				{
					if (a.getBoolean(index, false))
					{
						this.flags |= FLAG_FORCE_INVALIDATE;
					}
					else
					{
						this.flags &= ~FLAG_FORCE_INVALIDATE;
					}
				}
				else if (index == R.styleable.DetailParallaxView_Layout_headerShrinkCompat)
				{
					if (a.getBoolean(index, false))
					{
						this.flags |= FLAG_HEADER_SHRINK_COMPAT;
					}
					else
					{
						this.flags &= ~FLAG_HEADER_SHRINK_COMPAT;
					}
				}
				else if (index == R.styleable.DetailParallaxView_Layout_headerClip)
				{
					if (a.getBoolean(index, true))
					{
						this.flags |= FLAG_HEADER_CLIP;
					}
					else
					{
						this.flags &= ~FLAG_HEADER_CLIP;
					}
				}
				else if (index == R.styleable.DetailParallaxView_Layout_headerClampAtLeast)
				{
					if (a.getBoolean(index, false))
					{
						this.flags |= FLAG_CLAMP_AT_LEAST;
					}
					else
					{
						this.flags &= ~FLAG_CLAMP_AT_LEAST;
					}
				}
			}
			a.recycle();
		}

		/**
		 * Only flags and headerFor are copied from a params object of this type; positions and
		 * heights are recomputed by the next onLayout.
		 */
		public LayoutParams(final android.view.ViewGroup.LayoutParams source)
		{
			super(source);

			if (source instanceof LayoutParams)
			{
				final LayoutParams lp = (LayoutParams) source;
				this.flags = lp.flags;
				this.headerFor = lp.headerFor;
			}
		}
	}
}
