/*
 * Wraps the framework FrameLayout to add size caps, percentage sizing, orientation-based
 * visibility, visibility relaying and child hooking. onMeasure first caps each dimension by
 * aMaxWidth or aMaxHeight. It then replaces any spec that is not EXACTLY with a size derived from
 * a screen-size percentage, cached in aTempMaxWidth and aTempMaxHeight. Every visibility change
 * goes through setVisibilityInternal, which notifies the listener and relays the result to a view
 * found among the ancestors. aSuperVisibility keeps the caller's requested visibility, so
 * orientation rules can hide the view with GONE and later restore that request.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import de.evlator.gong.base.R;
import de.evlator.ui.util.IViewMaxSize;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.IViewScreenSize;
import de.evlator.ui.util.IViewVisibilityChangeSupport;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FrameLayout
	extends android.widget.FrameLayout
	implements IViewMaxSize, IViewOrientationVisibility, IViewScreenSize, IViewVisibilityChangeSupport,
		IHookable {
	/**
	 * Upper bound applied in onMeasure; -1, the value every negative input is clamped to, turns
	 * the cap off.
	 */
	private int aMaxWidth = -1;

	private int aMaxHeight = -1;

	/**
	 * When set, a capped AT_MOST or UNSPECIFIED spec becomes EXACTLY, so the view takes the capped
	 * size instead of wrapping its children.
	 */
	private boolean aMaxWidthStretch;

	private boolean aMaxHeightStretch;

	/**
	 * 0 means no orientation rule; otherwise a Configuration orientation constant the current
	 * orientation must match for the view to be shown.
	 */
	private int aOrientationVisibility = 0;

	/**
	 * Percent of the largest screen size used as a fixed width; it excludes aSmallestMaxWidth,
	 * since each setter resets the other to -1.
	 */
	private int aLargestMaxWidth = -1;

	private int aLargestMaxHeight = -1;

	private int aSmallestMaxWidth = -1;

	private int aSmallestMaxHeight = -1;

	/**
	 * Sizes derived from the percentage fields on the first measure and reused afterwards; -1
	 * means not yet derived, which the percentage setters restore.
	 */
	private int aTempMaxWidth = -1, aTempMaxHeight = -1;

	private OnVisibilityChangedListener aOnVisibilityChangedListener;

	/**
	 * Resource id of a view, searched for through the ancestors, that mirrors this view's
	 * visibility; -1 disables relaying.
	 */
	private int aRelayVibilityTarget = -1;
	/**
	 * Field initializers run after the framework constructor, so this starts as the inflated
	 * visibility; orientation hiding sets GONE without touching it, so the request can be
	 * restored.
	 */
	private int aSuperVisibility = getVisibility();

	public FrameLayout(Context pContext) {
		this(pContext, null);
	}

	public FrameLayout(Context pContext, AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public FrameLayout(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);

		// parse attributes
		ViewUtil.parseAttributes(this, pAttrs, pDefStyle);
		TypedArray xTypedArray = pContext.obtainStyledAttributes(pAttrs, R.styleable.FrameLayout, pDefStyle, 0);

		// get relay target
		aRelayVibilityTarget = xTypedArray.getResourceId(R.styleable.FrameLayout_relayVisibilityTo, -1);
		// set orientation visibility state
		setOrientationVisibility(xTypedArray.getInteger(R.styleable.FrameLayout_orientationVisibility, 0));

		// recycle
		xTypedArray.recycle();
	}

	@Override
	public int getLargestMaxWidth() {
		return aLargestMaxWidth;
	}

	@Override
	public void setLargestMaxWidth(int pLargestMaxWidth) {
		// Any negative input becomes -1, the off state.
		pLargestMaxWidth = Math.max(-1, pLargestMaxWidth);

		if (aLargestMaxWidth != pLargestMaxWidth) {
			aLargestMaxWidth = pLargestMaxWidth;
			// Largest and smallest modes exclude each other; clearing the cached size makes
			// onMeasure derive it again from the new percentage.
			aSmallestMaxWidth = -1;

			aTempMaxWidth = -1;

			requestLayout();
		}
	}

	@Override
	public int getLargestMaxHeight() {
		return aLargestMaxHeight;
	}

	@Override
	public void setLargestMaxHeight(int pLargestMaxHeight) {
		pLargestMaxHeight = Math.max(-1, pLargestMaxHeight);

		if (aLargestMaxHeight != pLargestMaxHeight) {
			aLargestMaxHeight = pLargestMaxHeight;
			aSmallestMaxHeight = -1;

			aTempMaxHeight = -1;

			requestLayout();
		}
	}

	@Override
	public int getSmallestMaxWidth() {
		return aSmallestMaxWidth;
	}

	@Override
	public void setSmallestMaxWidth(int pSmallestMaxWidth) {
		pSmallestMaxWidth = Math.max(-1, pSmallestMaxWidth);

		if (aSmallestMaxWidth != pSmallestMaxWidth) {
			aSmallestMaxWidth = pSmallestMaxWidth;
			aLargestMaxWidth = -1;

			aTempMaxWidth = -1;

			requestLayout();
		}
	}

	@Override
	public int getSmallestMaxHeight() {
		return aSmallestMaxHeight;
	}

	@Override
	public void setSmallestMaxHeight(int pSmallestMaxHeight) {
		pSmallestMaxHeight = Math.max(-1, pSmallestMaxHeight);

		if (aSmallestMaxHeight != pSmallestMaxHeight) {
			aSmallestMaxHeight = pSmallestMaxHeight;
			aLargestMaxHeight = -1;

			aTempMaxHeight = -1;

			requestLayout();
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration pNewConfig) {
		super.onConfigurationChanged(pNewConfig);
		// Matching the new orientation restores the requested visibility; any other orientation
		// forces GONE.
		if (aOrientationVisibility != 0) {
			if (aOrientationVisibility == pNewConfig.orientation) {
				setVisibilityInternal(aSuperVisibility);
			} else {
				setVisibilityInternal(View.GONE);
			}
		}
	}
	@Override
	public int getOrientationVisibility() {
		return aOrientationVisibility;
	}
	@Override
	public void setOrientationVisibility(int pOrientationVisibility) {
		if (aOrientationVisibility != pOrientationVisibility) {
			// Turning the rule off restores the requested visibility; values other than 0,
			// landscape or portrait are ignored and not stored.
			if (pOrientationVisibility == 0) {
				setVisibilityInternal(aSuperVisibility);
			} else if (pOrientationVisibility == Configuration.ORIENTATION_LANDSCAPE || pOrientationVisibility == Configuration.ORIENTATION_PORTRAIT){
				if (getResources().getConfiguration().orientation == pOrientationVisibility) {
					setVisibilityInternal(aSuperVisibility);
				} else {
					setVisibilityInternal(View.GONE);
				}
			} else {
				return;
			}
			aOrientationVisibility = pOrientationVisibility;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example with aMaxWidth 300 and a parent spec AT_MOST 500: without stretch it becomes
		// AT_MOST 300, with stretch EXACTLY 300; UNSPECIFIED becomes AT_MOST or EXACTLY 300, and
		// an EXACTLY spec is never changed.
		if (aMaxWidth >= 0) {
			if (aMaxWidthStretch) {
				final int mode = MeasureSpec.getMode(widthMeasureSpec);

				switch (mode) {
					case MeasureSpec.AT_MOST:
						widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(aMaxWidth, MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.EXACTLY);
						break;

					case MeasureSpec.UNSPECIFIED:
						widthMeasureSpec = MeasureSpec.makeMeasureSpec(aMaxWidth, MeasureSpec.EXACTLY);
						break;

					case MeasureSpec.EXACTLY:
						break;
				}
			} else {
				final int mode = MeasureSpec.getMode(widthMeasureSpec);

				switch (mode) {
					case MeasureSpec.AT_MOST:
						widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(aMaxWidth, MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.AT_MOST);
						break;

					case MeasureSpec.UNSPECIFIED:
						widthMeasureSpec = MeasureSpec.makeMeasureSpec(aMaxWidth, MeasureSpec.AT_MOST);
						break;
				}
			}
		}
		// Same cap rules as the width above, applied to the height.
		if (aMaxHeight >= 0) {
			if (aMaxHeightStretch) {
				final int mode = MeasureSpec.getMode(heightMeasureSpec);

				switch (mode) {
					case MeasureSpec.AT_MOST:
						heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(aMaxHeight, MeasureSpec.getSize(heightMeasureSpec)), MeasureSpec.EXACTLY);
						break;

					case MeasureSpec.UNSPECIFIED:
						heightMeasureSpec = MeasureSpec.makeMeasureSpec(aMaxHeight, MeasureSpec.EXACTLY);
						break;

					case MeasureSpec.EXACTLY:
						break;
				}
			} else {
				final int mode = MeasureSpec.getMode(heightMeasureSpec);

				switch (mode) {
					case MeasureSpec.AT_MOST:
						heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(aMaxHeight, MeasureSpec.getSize(heightMeasureSpec)), MeasureSpec.AT_MOST);
						break;

					case MeasureSpec.UNSPECIFIED:
						heightMeasureSpec = MeasureSpec.makeMeasureSpec(aMaxHeight, MeasureSpec.AT_MOST);
						break;
				}
			}
		}

		// Runs after the cap and replaces any spec that is not EXACTLY. Example: if
		// measureSmallestScreenSize returns 720 and aSmallestMaxWidth is 50, round(720 * 50 /
		// 100f) gives 360 and the spec becomes EXACTLY 360.
		if ((aSmallestMaxWidth != -1 || aLargestMaxWidth != -1) &&
			MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			// Derived once and cached; later measures reuse aTempMaxWidth until a percentage
			// setter resets it to -1.
			if (aTempMaxWidth == -1) {
				if (aSmallestMaxWidth != -1) {
					aTempMaxWidth = Math.round((MetricUtil.measureSmallestScreenSize(getContext()) * aSmallestMaxWidth) / 100f);
				} else {
					aTempMaxWidth = Math.round((MetricUtil.measureLargestScreenSize(getContext()) * aLargestMaxWidth) / 100f);
				}
			}
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxWidth, MeasureSpec.EXACTLY);
		}
		// Same derivation for the height, with its own cache.
		if ((aSmallestMaxHeight != -1 || aLargestMaxHeight != -1) &&
			MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			if (aTempMaxHeight == -1) {
				if (aSmallestMaxHeight != -1) {
					aTempMaxHeight = Math.round((MetricUtil.measureSmallestScreenSize(getContext()) * aSmallestMaxHeight) / 100f);
				} else {
					aTempMaxHeight = Math.round((MetricUtil.measureLargestScreenSize(getContext()) * aLargestMaxHeight) / 100f);
				}
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxHeight, MeasureSpec.EXACTLY);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public int getMaxWidth() {
		return aMaxWidth;
	}

	@Override
	public void setMaxWidth(int pMaxWidth) {
		pMaxWidth = Math.max(-1, pMaxWidth);

		if (aMaxWidth != pMaxWidth) {
			aMaxWidth = pMaxWidth;
			requestLayout();
		}
	}

	@Override
	public boolean isMaxWidthStretch() {
		return aMaxWidthStretch;
	}

	@Override
	public void setMaxWidthStretch(boolean pMaxWidthStretch) {
		if (pMaxWidthStretch != aMaxWidthStretch) {
			aMaxWidthStretch = pMaxWidthStretch;
			requestLayout();
		}
	}

	@Override
	public int getMaxHeight() {
		return aMaxHeight;
	}

	@Override
	public void setMaxHeight(int pMaxHeight) {
		pMaxHeight = Math.max(-1, pMaxHeight);

		if (aMaxHeight != pMaxHeight) {
			aMaxHeight = pMaxHeight;
			requestLayout();
		}
	}

	@Override
	public boolean isMaxHeightStretch() {
		return aMaxHeightStretch;
	}

	@Override
	public void setMaxHeightStretch(boolean pMaxHeightStretch) {
		if (aMaxHeightStretch != pMaxHeightStretch) {
			aMaxHeightStretch = pMaxHeightStretch;
			requestLayout();
		}
	}

	@Override
	public void setOnVisibilityChangedListener(OnVisibilityChangedListener pOnVisibilityChangedListener) {
		aOnVisibilityChangedListener = pOnVisibilityChangedListener;
	}
	/**
	 * The listener is called only when the value actually changes and receives the resulting
	 * visibility; the relay runs on every call, whether the value changed or not.
	 */
	private void setVisibilityInternal(int pVisibility) {
		if (aOnVisibilityChangedListener != null && pVisibility != getVisibility()) {
			super.setVisibility(pVisibility);

			aOnVisibilityChangedListener.onVisibilityChanged(this, getVisibility());
		} else {
			super.setVisibility(pVisibility);
		}
		relayVisibility();
	}
	@Override
	public void setVisibility(int visibility) {
		// Store the request first so orientation rules can restore it later.
		aSuperVisibility = visibility;
		setVisibilityInternal(visibility);
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// The configuration may have changed while the view was detached, so the orientation rule
		// is applied again on attach.
		if (aOrientationVisibility != 0) {
			if (aOrientationVisibility == getResources().getConfiguration().orientation) {
				setVisibilityInternal(aSuperVisibility);
			} else {
				setVisibilityInternal(View.GONE);
			}
		}
	}
	/**
	 * Walks up from the parent and, in each ancestor that is a View, searches its subtree for the
	 * target id; the nearest match gets this view's visibility and the walk stops, and without a
	 * parent nothing happens.
	 */
	private void relayVisibility() {
		if (aRelayVibilityTarget != -1) {
			for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
				if (parent instanceof View) {
					final View view = ((View) parent).findViewById(aRelayVibilityTarget);
					if (view != null) {
						view.setVisibility(getVisibility());
						return;
					}
				}
			}
		}
	}

	@Override
	public List<View> unhook() {
		if (getChildCount() == 0) {
			return Collections.emptyList();
		}
		final ArrayList<View> res = new ArrayList<View>(getChildCount());
		for (int i = getChildCount() - 1; i >= 0; i--) {
			final View hook = getChildAt(0);
			detachViewFromParent(hook);
			res.add(hook);
		}

		// Redraw so the detached children disappear from the screen.
		invalidate();

		return res;
	}

	@Override
	public void hook(List<View> pViews) {
		for (View view : pViews) {
			// Index -1 appends after the existing children, keeping list order and each view's own
			// layout params.
			attachViewToParent(view, -1, view.getLayoutParams());
		}
		// Layout is requested only when something was attached.
		if (!pViews.isEmpty()) {
			requestLayout();
		}
	}
}
