/*
 * Extends the platform linear layout with three optional size rules and an orientation filter. A
 * fixed maximum width or height clamps the incoming measure spec, and can force it to an exact
 * size. A percentage of the smallest or largest screen side replaces any non-exact spec with an
 * exact one. An orientation code shows the view only while the device matches it. Setters map
 * every value below -1 to -1, which means unset, and call requestLayout so that onMeasure picks up
 * the change; onMeasure applies the rules in that order before delegating to the base class.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import de.evlator.ui.util.IViewMaxSize;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.IViewScreenSize;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.ViewUtil;

public class LinearLayout extends android.widget.LinearLayout implements IViewOrientationVisibility, IViewMaxSize, IViewScreenSize {

	/**
	 * -1 disables this pixel limit; any value of zero or more is applied by onMeasure.
	 */
	private int aMaxWidth = -1;
	/**
	 * When true, a clamped spec becomes EXACTLY instead of AT_MOST, so the layout fills the limit
	 * rather than just staying under it.
	 */
	private boolean aMaxWidthStretch;
	private int aMaxHeight = -1;
	private boolean aMaxHeightStretch;
	/**
	 * 0 means no filter; otherwise a Configuration orientation code, 1 for portrait or 2 for
	 * landscape, as accepted by setOrientationVisibility.
	 */
	private int aOrientationVisibility = 0;
	/**
	 * Percentages of a screen side, or -1 when unset; each percentage setter resets its
	 * counterpart on the same axis to -1.
	 */
	private int aLargestMaxWidth = -1;
	private int aLargestMaxHeight = -1;
	private int aSmallestMaxWidth = -1;
	private int aSmallestMaxHeight = -1;
	/**
	 * Pixel size derived from the percentage, cached by onMeasure and reset to -1 by the
	 * percentage setters so that it is recomputed.
	 */
	private int aTempMaxWidth = -1;
	private int aTempMaxHeight = -1;

	public LinearLayout(Context context) {
		this(context, null);
	}

	public LinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewUtil.parseAttributes(this, attrs, 0);
	}

	public LinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	@Override
	public int getLargestMaxWidth() {
		return aLargestMaxWidth;
	}

	@Override
	public void setLargestMaxWidth(int max_width) {
		// Clamping to -1 makes every negative input mean unset, which keeps the -1 checks in
		// onMeasure valid.
		max_width = Math.max(-1, max_width);
		if (aLargestMaxWidth != max_width) {
			aLargestMaxWidth = max_width;
			// Clears the smallest-side percentage because onMeasure prefers the smallest side
			// whenever it is set; the cached pixel size is cleared so the new percentage is
			// applied.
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
	public void setLargestMaxHeight(int max_height) {
		max_height = Math.max(-1, max_height);
		if (aLargestMaxHeight != max_height) {
			aLargestMaxHeight = max_height;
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
	public void setSmallestMaxWidth(int max_width) {
		max_width = Math.max(-1, max_width);
		if (aSmallestMaxWidth != max_width) {
			aSmallestMaxWidth = max_width;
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
	public void setSmallestMaxHeight(int max_height) {
		max_height = Math.max(-1, max_height);
		if (aSmallestMaxHeight != max_height) {
			aSmallestMaxHeight = max_height;
			aLargestMaxHeight = -1;
			aTempMaxHeight = -1;
			requestLayout();
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// With a filter set, a rotation shows the view only when the new orientation equals the
		// stored code; with 0 the visibility is left alone.
		if (aOrientationVisibility != 0) {
			if (aOrientationVisibility == newConfig.orientation) {
				setVisibility(VISIBLE);
			} else {
				setVisibility(GONE);
			}
		}
	}

	@Override
	public int getOrientationVisibility() {
		return aOrientationVisibility;
	}

	@Override
	public void setOrientationVisibility(int orientation) {
		if (aOrientationVisibility != orientation) {
			// 0 clears the filter and makes the view visible; any code other than 1 or 2 returns
			// without storing it, so the old filter stays.
			if (orientation == 0) {
				setVisibility(VISIBLE);
			} else if (orientation != 2 && orientation != 1) {
				return;
			} else {
				// Applies the filter at once against the current configuration instead of waiting
				// for the next rotation.
				if (getResources().getConfiguration().orientation == orientation) {
					setVisibility(VISIBLE);
				} else {
					setVisibility(GONE);
				}
			}
			aOrientationVisibility = orientation;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// update MeasureSpecs by max_width and max_height
		if (aMaxWidth >= 0) {
			if (aMaxWidthStretch) {
				switch (MeasureSpec.getMode(widthMeasureSpec)) {
					case MeasureSpec.AT_MOST:
						widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(aMaxWidth, MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.EXACTLY);
						break;
					case MeasureSpec.UNSPECIFIED:
						widthMeasureSpec = MeasureSpec.makeMeasureSpec(aMaxWidth, MeasureSpec.EXACTLY);
						break;
				}
			} else {
				switch (MeasureSpec.getMode(widthMeasureSpec)) {
					case MeasureSpec.AT_MOST:
						widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(aMaxWidth, MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.AT_MOST);
						break;
					case MeasureSpec.UNSPECIFIED:
						widthMeasureSpec = MeasureSpec.makeMeasureSpec(aMaxWidth, MeasureSpec.AT_MOST);
						break;
				}
			}
		}
		if (aMaxHeight >= 0) {
			if (aMaxHeightStretch) {
				switch (MeasureSpec.getMode(heightMeasureSpec)) {
					case MeasureSpec.AT_MOST:
						heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(aMaxHeight, MeasureSpec.getSize(heightMeasureSpec)), MeasureSpec.EXACTLY);
						break;
					case MeasureSpec.UNSPECIFIED:
						heightMeasureSpec = MeasureSpec.makeMeasureSpec(aMaxHeight, MeasureSpec.EXACTLY);
						break;
				}
			} else {
				switch (MeasureSpec.getMode(heightMeasureSpec)) {
					case MeasureSpec.AT_MOST:
						heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(aMaxHeight, MeasureSpec.getSize(heightMeasureSpec)), MeasureSpec.AT_MOST);
						break;
					case MeasureSpec.UNSPECIFIED:
						heightMeasureSpec = MeasureSpec.makeMeasureSpec(aMaxHeight, MeasureSpec.AT_MOST);
						break;
				}
			}
		}
		// The percentage rule applies only when the spec is not already exact, so a stretched max
		// width above wins over it. Example: if the smallest screen size measures 720 and the
		// percentage is 50, round(720 * 50 / 100f) = 360 is cached and reused as EXACTLY 360 until
		// a percentage setter clears the cache.
		if ((aSmallestMaxWidth != -1 || aLargestMaxWidth != -1) && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			if (aTempMaxWidth == -1) {
				if (aSmallestMaxWidth != -1) {
					aTempMaxWidth = Math.round(MetricUtil.measureSmallestScreenSize(getContext()) * aSmallestMaxWidth / 100f);
				} else {
					aTempMaxWidth = Math.round(MetricUtil.measureLargestScreenSize(getContext()) * aLargestMaxWidth / 100f);
				}
			}
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxWidth, MeasureSpec.EXACTLY);
		}
		if ((aSmallestMaxHeight != -1 || aLargestMaxHeight != -1) && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			if (aTempMaxHeight == -1) {
				if (aSmallestMaxHeight != -1) {
					aTempMaxHeight = Math.round(MetricUtil.measureSmallestScreenSize(getContext()) * aSmallestMaxHeight / 100f);
				} else {
					aTempMaxHeight = Math.round(MetricUtil.measureLargestScreenSize(getContext()) * aLargestMaxHeight / 100f);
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
	public void setMaxWidth(int max_width) {
		max_width = Math.max(-1, max_width);
		// Only a real change triggers a new layout pass; the same holds for the other max and
		// stretch setters.
		if (aMaxWidth != max_width) {
			aMaxWidth = max_width;
			requestLayout();
		}
	}

	@Override
	public boolean isMaxWidthStretch() {
		return aMaxWidthStretch;
	}

	@Override
	public void setMaxWidthStretch(boolean max_width_stretch) {
		if (max_width_stretch != aMaxWidthStretch) {
			aMaxWidthStretch = max_width_stretch;
			requestLayout();
		}
	}

	@Override
	public int getMaxHeight() {
		return aMaxHeight;
	}

	@Override
	public void setMaxHeight(int max_height) {
		max_height = Math.max(-1, max_height);
		if (aMaxHeight != max_height) {
			aMaxHeight = max_height;
			requestLayout();
		}
	}

	@Override
	public boolean isMaxHeightStretch() {
		return aMaxHeightStretch;
	}

	@Override
	public void setMaxHeightStretch(boolean max_height_stretch) {
		if (aMaxHeightStretch != max_height_stretch) {
			aMaxHeightStretch = max_height_stretch;
			requestLayout();
		}
	}
}
