/*
 * Extends the platform RelativeLayout with size caps, screen-relative sizing, orientation-bound
 * visibility, a visibility listener and visibility relaying. The setters only store values, clear
 * conflicting state and request a layout, and onMeasure turns the stored values into rewritten
 * measure specs. Plain pixel caps are applied first, and then the screen-percentage rule can
 * replace any spec that is still not EXACTLY. Every setVisibility call, and each attach to a
 * window, copies this view's visibility to a view found by resource id among the ancestors.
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

public class RelativeLayout extends android.widget.RelativeLayout implements IViewMaxSize, IViewOrientationVisibility, IViewScreenSize, IViewVisibilityChangeSupport {

    /*
     * IViewMaxSize
     */

    private int maxWidth = -1;

    /**
     * A value of -1 means no cap; the setters clamp any negative input to -1, so 0 is a real cap
     * of zero pixels.
     */
    private int maxHeight = -1;

    /*
     * IViewVisibilityChangeSupport
     */

    private OnVisibilityChangedListener onVisibilityChangedListener;

    /**
     * When true, a capped spec becomes EXACTLY, so the layout takes the full capped size instead
     * of at most that size.
     */
    private boolean maxWidthStretch;

    private boolean maxHeightStretch;

    /**
     * VISIBLE (0) means the view is not bound to an orientation; otherwise this holds
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    private int orientationVisibility = View.VISIBLE;

    /*
     * IViewScreenSize
     */

    private int largestMaxWidth = -1;

    /**
     * The smallest and largest values are percentages of a screen dimension; for each axis at most
     * one of them is set, because each setter clears the other.
     */
    private int largestMaxHeight = -1;

    private int smallestMaxWidth = -1;

    private int smallestMaxHeight = -1;

    /**
     * Pixel size cached from the percentage; -1 means recompute at the next measure, and every
     * screen-size setter resets it.
     */
    private int tempMaxWidth = -1;

    private int tempMaxHeight = -1;

    /**
     * Resource id read from the relayVisibilityTo attribute, or -1 when it is absent, which turns
     * relaying off.
     */
    private int relayVisibilityTarget = -1;

    /*
     * Construction
     */

    public RelativeLayout(Context context) {
        this(context, null);
    }

    public RelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ViewUtil.parseAttributes(this, attrs, defStyle);

        /*
         * ViewScreen
         */
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RelativeLayout, defStyle, 0);
            // Read before the TypedArray is recycled, because recycle() ends the use of the array.
            relayVisibilityTarget = a.getResourceId(R.styleable.RelativeLayout_relayVisibilityTo, -1);
            a.recycle();
        }
    }

    /*
     * IViewScreenSize
     */

    @Override
    public int getLargestMaxWidth() {
        return this.largestMaxWidth;
    }

    @Override
    public void setLargestMaxWidth(int largestWidth) {
        // negative results in same as unspecified
        largestWidth = Math.max(-1, largestWidth);
        if (this.largestMaxWidth != largestWidth) {
            this.largestMaxWidth = largestWidth;
            // Clearing the smallest value keeps a single mode per axis, and clearing the cache
            // forces onMeasure to compute the new pixel size.
            this.smallestMaxWidth = -1;
            this.tempMaxWidth = -1;
            requestLayout();
        }
    }

    @Override
    public int getLargestMaxHeight() {
        return this.largestMaxHeight;
    }

    @Override
    public void setLargestMaxHeight(int largestHeight) {
        // negative results in same as unspecified
        largestHeight = Math.max(-1, largestHeight);
        if (this.largestMaxHeight != largestHeight) {
            this.largestMaxHeight = largestHeight;
            this.smallestMaxHeight = -1;
            this.tempMaxHeight = -1;
            requestLayout();
        }
    }

    @Override
    public int getSmallestMaxWidth() {
        return this.smallestMaxWidth;
    }

    @Override
    public void setSmallestMaxWidth(int smallestWidth) {
        // negative results in same as unspecified
        smallestWidth = Math.max(-1, smallestWidth);
        if (this.smallestMaxWidth != smallestWidth) {
            this.smallestMaxWidth = smallestWidth;
            this.largestMaxWidth = -1;
            this.tempMaxWidth = -1;
            requestLayout();
        }
    }

    @Override
    public int getSmallestMaxHeight() {
        return this.smallestMaxHeight;
    }

    @Override
    public void setSmallestMaxHeight(int smallestHeight) {
        // negative results in same as unspecified
        smallestHeight = Math.max(-1, smallestHeight);
        if (this.smallestMaxHeight != smallestHeight) {
            this.smallestMaxHeight = smallestHeight;
            this.largestMaxHeight = -1;
            this.tempMaxHeight = -1;
            requestLayout();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a bound view reacts: it turns VISIBLE when the new orientation matches and GONE
        // otherwise, so the view follows rotation.
        if (this.orientationVisibility != View.VISIBLE) {
            if (this.orientationVisibility == newConfig.orientation) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getOrientationVisibility() {
        return this.orientationVisibility;
    }

    @Override
    public void setOrientationVisibility(int orientation) {
        if (this.orientationVisibility == orientation) {
            return;
        }
        // Passing VISIBLE unbinds the view and shows it right away.
        if (orientation == View.VISIBLE) {
            setVisibility(View.VISIBLE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // For an orientation value, the visibility matches the current configuration at once
            // instead of waiting for the next configuration change.
            if (getResources().getConfiguration().orientation == orientation) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        } else {
            // Any other value is ignored and leaves the stored field unchanged.
            return;
        }
        this.orientationVisibility = orientation;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A parent's EXACTLY spec always wins over the cap. Example: with maxWidth 200 and AT_MOST
        // 300, the spec becomes 200 AT_MOST, or 200 EXACTLY when stretching; with UNSPECIFIED it
        // becomes 200 in the same mode.
        if (this.maxWidth >= 0) {
            if (this.maxWidthStretch) {
                switch (MeasureSpec.getMode(widthMeasureSpec)) {
                    case MeasureSpec.AT_MOST :
                        widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(this.maxWidth, MeasureSpec.getSize(widthMeasureSpec)),
                            MeasureSpec.EXACTLY);
                        break;
                    case MeasureSpec.EXACTLY :
                        break;
                    default :
                        widthMeasureSpec = MeasureSpec.makeMeasureSpec(this.maxWidth, MeasureSpec.EXACTLY);
                        break;
                }
            } else {
                /*
                 * cast a weak AT_MOST constraint
                 */
                switch (MeasureSpec.getMode(widthMeasureSpec)) {
                    case MeasureSpec.AT_MOST :
                        widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(this.maxWidth, MeasureSpec.getSize(widthMeasureSpec)),
                            MeasureSpec.AT_MOST);
                        break;
                    case MeasureSpec.EXACTLY :
                        break;
                    default :
                        widthMeasureSpec = MeasureSpec.makeMeasureSpec(this.maxWidth, MeasureSpec.AT_MOST);
                        break;
                }
            }
        }
        if (this.maxHeight >= 0) {
            if (this.maxHeightStretch) {
                switch (MeasureSpec.getMode(heightMeasureSpec)) {
                    case MeasureSpec.AT_MOST :
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(this.maxHeight, MeasureSpec.getSize(heightMeasureSpec)),
                            MeasureSpec.EXACTLY);
                        break;
                    case MeasureSpec.EXACTLY :
                        break;
                    default :
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(this.maxHeight, MeasureSpec.EXACTLY);
                        break;
                }
            } else {
                switch (MeasureSpec.getMode(heightMeasureSpec)) {
                    case MeasureSpec.AT_MOST :
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(this.maxHeight, MeasureSpec.getSize(heightMeasureSpec)),
                            MeasureSpec.AT_MOST);
                        break;
                    case MeasureSpec.EXACTLY :
                        break;
                    default :
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(this.maxHeight, MeasureSpec.AT_MOST);
                        break;
                }
            }
        }

        /*
         * IViewScreenSize
         */
        if ((this.smallestMaxWidth != -1 || this.largestMaxWidth != -1) && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            // The pixel value is computed once and reused until a screen-size setter resets the
            // cache to -1.
            if (this.tempMaxWidth == -1) {
                if (this.smallestMaxWidth != -1) {
                    this.tempMaxWidth = Math.round(MetricUtil.measureSmallestScreenSize(getContext()) * this.smallestMaxWidth / 100f);
                } else {
                    this.tempMaxWidth = Math.round(MetricUtil.measureLargestScreenSize(getContext()) * this.largestMaxWidth / 100f);
                }
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(this.tempMaxWidth, MeasureSpec.EXACTLY);
        }
        if ((this.smallestMaxHeight != -1 || this.largestMaxHeight != -1) && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            if (this.tempMaxHeight == -1) {
                if (this.smallestMaxHeight != -1) {
                    this.tempMaxHeight = Math.round(MetricUtil.measureSmallestScreenSize(getContext()) * this.smallestMaxHeight / 100f);
                } else {
                    this.tempMaxHeight = Math.round(MetricUtil.measureLargestScreenSize(getContext()) * this.largestMaxHeight / 100f);
                }
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(this.tempMaxHeight, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public int getMaxWidth() {
        return this.maxWidth;
    }

    @Override
    public void setMaxWidth(int width) {
        // negative results in same as unspecified
        width = Math.max(-1, width);
        if (this.maxWidth != width) {
            this.maxWidth = width;
            requestLayout();
        }
    }

    @Override
    public boolean isMaxWidthStretch() {
        return this.maxWidthStretch;
    }

    @Override
    public void setMaxWidthStretch(boolean stretch) {
        if (stretch != this.maxWidthStretch) {
            this.maxWidthStretch = stretch;
            requestLayout();
        }
    }

    @Override
    public int getMaxHeight() {
        return this.maxHeight;
    }

    @Override
    public void setMaxHeight(int height) {
        // negative results in same as unspecified
        height = Math.max(-1, height);
        if (this.maxHeight != height) {
            this.maxHeight = height;
            requestLayout();
        }
    }

    @Override
    public boolean isMaxHeightStretch() {
        return this.maxHeightStretch;
    }

    @Override
    public void setMaxHeightStretch(boolean stretch) {
        if (this.maxHeightStretch != stretch) {
            this.maxHeightStretch = stretch;
            requestLayout();
        }
    }

    /*
     * IViewVisibilityChangeSupport
     */

    @Override
    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        this.onVisibilityChangedListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        // The listener fires only when the value really changes, and it gets the visibility read
        // back after the change; relaying below still runs on every call, even an unchanged one.
        if (this.onVisibilityChangedListener == null || visibility == getVisibility()) {
            super.setVisibility(visibility);
        } else {
            super.setVisibility(visibility);
            this.onVisibilityChangedListener.onVisibilityChanged(this, this.getVisibility());
        }

        // relayVisibility
        relayVisiblity();
    }

    @Override
    protected void onAttachedToWindow() {
        // The parent chain exists only after attachment, so relaying here applies the initial
        // visibility to the target.
        super.onAttachedToWindow();

        // relayVisibility
        relayVisiblity();
    }

    /**
     * Walks up from the direct parent and searches each View ancestor's subtree by id, so the
     * nearest ancestor that contains a match wins. Only the first match gets this view's
     * visibility, and nothing happens when no ancestor holds the id.
     */
    private void relayVisiblity() {
        if (this.relayVisibilityTarget != -1) {
            ViewParent parent = getParent();
            while (parent != null) {
                if (parent instanceof View) {
                    View view = ((View) parent).findViewById(this.relayVisibilityTarget);
                    if (view != null) {
                        view.setVisibility(getVisibility());
                        return;
                    }
                }
                parent = parent.getParent();
            }
        }
    }
}
