/*
 * A ScrollView that can cap its measured size, and can show itself only in one screen orientation.
 * The cap is either a fixed pixel bound per axis or a percentage of the smaller or larger screen
 * dimension. The setters store these limits and request a new layout. onMeasure then rewrites the
 * incoming measure specs from those fields before the framework measures. Percentage sizes are
 * turned into pixels once and cached until a percentage setter for that axis changes. unhook and
 * hook detach all children and later attach them again without a full remove and add.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.ui.util.IViewMaxSize;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.IViewScreenSize;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScrollView extends android.widget.ScrollView
    implements IViewMaxSize, IViewOrientationVisibility, IViewScreenSize, IHookable {

    /**
     * Fixed upper bounds in pixels for the measured width and height. -1 turns a bound off, and
     * the setters raise anything below -1 to -1.
     */
    private int aMaxWidth = -1;
    private int aMaxHeight = -1;

    /**
     * When set, a fixed bound becomes an exact size instead of only a ceiling. An EXACTLY spec
     * from the parent is still left alone.
     */
    private boolean aMaxWidthStretch;
    private boolean aMaxHeightStretch;

    // 0 = visible in every orientation, otherwise a Configuration orientation
    private int aOrientationVisibility = 0;

    /**
     * Sizes as percentages of the larger or smaller screen dimension, with -1 meaning unset. For
     * each axis the setters keep at most one of the pair set, because setting one clears the
     * other.
     */
    private int aLargestMaxWidth = -1;
    private int aLargestMaxHeight = -1;
    private int aSmallestMaxWidth = -1;
    private int aSmallestMaxHeight = -1;

    /**
     * Cached pixel results of the percentage sizes. -1 makes onMeasure compute the value again,
     * and every percentage setter for that axis resets it.
     */
    private int aTempMaxWidth = -1;
    private int aTempMaxHeight = -1;

    public ScrollView(Context context) {
        this(context, null);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewUtil.parseAttributes(this, attrs, defStyleAttr);
    }

    @Override
    public int getLargestMaxWidth() {
        return aLargestMaxWidth;
    }

    @Override
    public void setLargestMaxWidth(int pW) {
        // Negative input collapses to -1 (unset). Choosing a largest-based width clears the
        // smallest-based one and the cached pixels, so the next measure works from this value
        // alone.
        pW = Math.max(-1, pW);
        if (aLargestMaxWidth != pW) {
            aLargestMaxWidth = pW;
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
    public void setLargestMaxHeight(int pH) {
        pH = Math.max(-1, pH);
        if (aLargestMaxHeight != pH) {
            aLargestMaxHeight = pH;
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
    public void setSmallestMaxWidth(int pW) {
        // Mirror of setLargestMaxWidth: choosing a smallest-based width discards the largest-based
        // one and the cache.
        pW = Math.max(-1, pW);
        if (aSmallestMaxWidth != pW) {
            aSmallestMaxWidth = pW;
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
    public void setSmallestMaxHeight(int pH) {
        pH = Math.max(-1, pH);
        if (aSmallestMaxHeight != pH) {
            aSmallestMaxHeight = pH;
            aLargestMaxHeight = -1;
            aTempMaxHeight = -1;
            requestLayout();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onConfigurationChanged(Configuration pNewConfig) {
        super.onConfigurationChanged(pNewConfig);
        // Only a fixed orientation mode reacts here. With 0 the visibility is left as other code
        // set it.
        if (aOrientationVisibility != 0) {
            if (aOrientationVisibility == pNewConfig.orientation) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getOrientationVisibility() {
        return aOrientationVisibility;
    }

    @Override
    public void setOrientationVisibility(int pVisibility) {
        if (aOrientationVisibility != pVisibility) {
            // 0 forces VISIBLE right away. A landscape or portrait value is checked against the
            // current orientation at once, so the view does not wait for the next configuration
            // change.
            if (pVisibility == 0) {
                setVisibility(View.VISIBLE);
            } else if (pVisibility == Configuration.ORIENTATION_LANDSCAPE
                    || pVisibility == Configuration.ORIENTATION_PORTRAIT) {
                if (getResources().getConfiguration().orientation == pVisibility) {
                    setVisibility(View.VISIBLE);
                } else {
                    setVisibility(View.GONE);
                }
            } else {
                // Any other value is ignored, and neither the stored mode nor the visibility
                // changes.
                return;
            }
            aOrientationVisibility = pVisibility;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        // First pass, fixed pixel bounds; take aMaxWidth 300 as an example. AT_MOST 500 becomes
        // AT_MOST 300, or EXACTLY 300 when stretching, and AT_MOST 200 keeps 200. UNSPECIFIED
        // becomes AT_MOST 300 or EXACTLY 300, and an EXACTLY spec from the parent is never
        // overridden.
        if (aMaxWidth >= 0) {
            if (aMaxWidthStretch) {
                final int mode = MeasureSpec.getMode(pWidthMeasureSpec);
                switch (mode) {
                    case MeasureSpec.AT_MOST: {
                        pWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(aMaxWidth, MeasureSpec.getSize(pWidthMeasureSpec)), MeasureSpec.EXACTLY);
                    } break;
                    case MeasureSpec.UNSPECIFIED: {
                        pWidthMeasureSpec = MeasureSpec.makeMeasureSpec(aMaxWidth, MeasureSpec.EXACTLY);
                    } break;
                    case MeasureSpec.EXACTLY: {
                        // just keep
                    } break;
                    default: {
                        // unknown mode, see MeasureSpec.AT_MOST, MeasureSpec.EXACTLY, MeasureSpec.UNSPECIFIED
                    } break;
                }
            } else {
                final int mode = MeasureSpec.getMode(pWidthMeasureSpec);
                switch (mode) {
                    case MeasureSpec.AT_MOST: {
                        pWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(aMaxWidth, MeasureSpec.getSize(pWidthMeasureSpec)), MeasureSpec.AT_MOST);
                    } break;
                    case MeasureSpec.UNSPECIFIED: {
                        pWidthMeasureSpec = MeasureSpec.makeMeasureSpec(aMaxWidth, MeasureSpec.AT_MOST);
                    } break;
                    case MeasureSpec.EXACTLY: {
                        // just keep
                    } break;
                    default: {
                        // unknown mode, see MeasureSpec.AT_MOST, MeasureSpec.EXACTLY, MeasureSpec.UNSPECIFIED
                    } break;
                }
            }
        }
        // Same rules as for the width, applied to the height spec with aMaxHeight and
        // aMaxHeightStretch.
        if (aMaxHeight >= 0) {
            if (aMaxHeightStretch) {
                final int mode = MeasureSpec.getMode(pHeightMeasureSpec);
                switch (mode) {
                    case MeasureSpec.AT_MOST: {
                        pHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(aMaxHeight, MeasureSpec.getSize(pHeightMeasureSpec)), MeasureSpec.EXACTLY);
                    } break;
                    case MeasureSpec.UNSPECIFIED: {
                        pHeightMeasureSpec = MeasureSpec.makeMeasureSpec(aMaxHeight, MeasureSpec.EXACTLY);
                    } break;
                    case MeasureSpec.EXACTLY: {
                        // just keep
                    } break;
                    default: {
                        // unknown mode, see MeasureSpec.AT_MOST, MeasureSpec.EXACTLY, MeasureSpec.UNSPECIFIED
                    } break;
                }
            } else {
                final int mode = MeasureSpec.getMode(pHeightMeasureSpec);
                switch (mode) {
                    case MeasureSpec.AT_MOST: {
                        pHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(aMaxHeight, MeasureSpec.getSize(pHeightMeasureSpec)), MeasureSpec.AT_MOST);
                    } break;
                    case MeasureSpec.UNSPECIFIED: {
                        pHeightMeasureSpec = MeasureSpec.makeMeasureSpec(aMaxHeight, MeasureSpec.AT_MOST);
                    } break;
                    case MeasureSpec.EXACTLY: {
                        // just keep
                    } break;
                    default: {
                        // unknown mode, see MeasureSpec.AT_MOST, MeasureSpec.EXACTLY, MeasureSpec.UNSPECIFIED
                    } break;
                }
            }
        }

        // Second pass, percentage sizes. These replace any spec that is not exact with an exact
        // size, including the AT_MOST spec just produced by a fixed bound. If the spec is EXACTLY,
        // whether from the parent or from stretch, the percentage has no effect.
        if ((aSmallestMaxWidth != -1 || aLargestMaxWidth != -1) && MeasureSpec.getMode(pWidthMeasureSpec) != MeasureSpec.EXACTLY) {
            if (aTempMaxWidth == -1) {
                if (aSmallestMaxWidth != -1) {
                    // Example: a smallest screen size of 720 and aSmallestMaxWidth 50 give
                    // round(720 * 50 / 100) = 360, used as an exact width of 360. The 1.0f stops
                    // the division by 100 from truncating before rounding.
                    aTempMaxWidth = Math.round(MetricUtil.measureSmallestScreenSize(getContext()) * aSmallestMaxWidth * 1.0f / 100);
                } else {
                    aTempMaxWidth = Math.round(MetricUtil.measureLargestScreenSize(getContext()) * aLargestMaxWidth * 1.0f / 100);
                }
            }
            pWidthMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxWidth, MeasureSpec.EXACTLY);
        }
        if ((aSmallestMaxHeight != -1 || aLargestMaxHeight != -1) && MeasureSpec.getMode(pHeightMeasureSpec) != MeasureSpec.EXACTLY) {
            // The cached value is reused on later measures, so the screen size is read only after
            // a setter has reset the cache.
            if (aTempMaxHeight == -1) {
                if (aSmallestMaxHeight != -1) {
                    aTempMaxHeight = Math.round(MetricUtil.measureSmallestScreenSize(getContext()) * aSmallestMaxHeight * 1.0f / 100);
                } else {
                    aTempMaxHeight = Math.round(MetricUtil.measureLargestScreenSize(getContext()) * aLargestMaxHeight * 1.0f / 100);
                }
            }
            pHeightMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxHeight, MeasureSpec.EXACTLY);
        }

        super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
    }

    @Override
    public int getMaxWidth() {
        return aMaxWidth;
    }

    @Override
    public void setMaxWidth(int pW) {
        // Negative values collapse to -1, which onMeasure treats as no bound. requestLayout runs
        // only when the value really changes.
        pW = Math.max(-1, pW);
        if (aMaxWidth != pW) {
            aMaxWidth = pW;
            requestLayout();
        }
    }

    @Override
    public boolean isMaxWidthStretch() {
        return aMaxWidthStretch;
    }

    @Override
    public void setMaxWidthStretch(boolean pStretch) {
        if (pStretch != aMaxWidthStretch) {
            aMaxWidthStretch = pStretch;
            requestLayout();
        }
    }

    @Override
    public int getMaxHeight() {
        return aMaxHeight;
    }

    @Override
    public void setMaxHeight(int pH) {
        // Same clamping as setMaxWidth. The stretch flags keep their value even while the bound is
        // -1 and only matter once a bound is set.
        pH = Math.max(-1, pH);
        if (aMaxHeight != pH) {
            aMaxHeight = pH;
            requestLayout();
        }
    }

    @Override
    public boolean isMaxHeightStretch() {
        return aMaxHeightStretch;
    }

    @Override
    public void setMaxHeightStretch(boolean pStretch) {
        if (aMaxHeightStretch != pStretch) {
            aMaxHeightStretch = pStretch;
            requestLayout();
        }
    }

    @Override
    public List<View> unhook() {
        // With no children an immutable empty list is returned.
        if (getChildCount() == 0) {
            return Collections.emptyList();
        }
        final List<View> r = new ArrayList<View>(getChildCount());
        // The loop counts the children but always detaches index 0, because each detach shifts the
        // rest down. The list therefore ends up in the original child order. Children are detached
        // rather than removed, so each one keeps its layout params for hook.
        for (int i = getChildCount() - 1; i >= 0; --i) {
            final View child = getChildAt(0);
            detachViewFromParent(child);
            r.add(child);
        }
        // A redraw is requested because the view no longer has children to draw.
        invalidate();
        return r;
    }

    @Override
    public void hook(List<View> pChildren) {
        for (View child : pChildren) {
            // Index -1 appends each child after any existing ones, in list order, reusing the
            // layout params it already carries. A new layout pass follows only when at least one
            // child was attached.
            attachViewToParent(child, -1, child.getLayoutParams());
        }
        if (!pChildren.isEmpty()) {
            requestLayout();
        }
    }

}
