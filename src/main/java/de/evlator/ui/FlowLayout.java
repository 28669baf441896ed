package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import de.evlator.ui.util.AttributeSetHelper;

/**
 * A Layout with the ability to automatically place items parallel to each other.
 * A {@link FlowLayout} is similar to {@link android.widget.GridView} but it has no specific row length.
 * Hence, items will be placed only parallel to each other along flow direction (<i>horizontal</i>),
 * if there is enough space left to place another item.
 * <p>
 * While measuring and layouting, {@link FlowLayout} ignores elements with <i>visibility</i> set to {@link View#GONE}.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Bit mask of the area holding the {@link View} measurement specification.
     */
    public static final int MEASURED_SIZE_MASK = 0x00ffffff;

    /**
     * Bit shift of the height measurement state in a combined state int.
     */
    public static final int MEASURED_HEIGHT_STATE_SHIFT = 16;

    /**
     * Bit mask of the area containing the state of the {@link View} measurement specification.
     */
    public static final int MEASURED_STATE_MASK = 0xff000000;

    /**
     * State bit set when the measured size is larger than the available space.
     */
    public static final int MEASURED_STATE_TOO_SMALL = 0x01000000;

    /**
     * <i>true</i>, if only first child items needs to be considered for grouping, <i>false</i> otherwise.
     * <i>false</i> would indicate grouping by individual size of each {@link LayoutParams}
     */
    private boolean measureFirstElementOnly;

    private int mGravity = Gravity.NO_GRAVITY;

    int mHorizontalSpacing = 0;

    int mVerticalSpacing = 0;

    /**
     * The {@link Rect} containing container bounds used for gravity and layout
     */
    private Rect mLayoutRect = new Rect();

    private int mMeasuredInnerWidth = 0;

    private int mMeasuredInnerHeight = 0;

    // fixed number of columns, -1 if not set
    private int numColumns = -1;

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            final AttributeSetHelper helper = new AttributeSetHelper(
                    android.R.attr.gravity,
                    android.R.attr.horizontalSpacing,
                    android.R.attr.verticalSpacing,
                    android.R.attr.numColumns
            );
            final TypedArray array = helper.obtainStyledAttributes(getContext(), attrs);
            mGravity = array.getInt(helper.indexOf(android.R.attr.gravity), mGravity);
            mHorizontalSpacing = array.getDimensionPixelSize(helper.indexOf(android.R.attr.horizontalSpacing), mHorizontalSpacing);
            mVerticalSpacing = array.getDimensionPixelSize(helper.indexOf(android.R.attr.verticalSpacing), mVerticalSpacing);
            numColumns = array.getInt(helper.indexOf(android.R.attr.numColumns), -1);
            array.recycle();
        }
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context) {
        this(context, null);
    }

    /**
     * @return the {@link Gravity} used while placing all grouped items.
     */
    public int getGravity() {
        return mGravity;
    }

    /**
     * @param gravity the {@link Gravity} to place all grouped items.
     */
    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    /**
     * @return the horizontal spacing between two items
     */
    public int getHorizontalSpacing() {
        return mHorizontalSpacing;
    }

    /**
     * @param horizontalSpacing the horizontal spacing between two items
     */
    public void setHorizontalSpacing(int horizontalSpacing) {
        mHorizontalSpacing = horizontalSpacing;
    }

    /**
     * @return the vertical spacing between two items
     */
    public int getVerticalSpacing() {
        return mVerticalSpacing;
    }

    /**
     * @param verticalSpacing the vertical spacing between two items
     */
    public void setVerticalSpacing(int verticalSpacing) {
        mVerticalSpacing = verticalSpacing;
    }

    @Override
    protected LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
        if (p instanceof android.view.ViewGroup.MarginLayoutParams) {
            return new LayoutParams((android.view.ViewGroup.MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Measure specs of zero on both axes mean UNSPECIFIED with size 0; without children there is
        // nothing to measure and the layout reports an empty size.
        if ((widthMeasureSpec == 0) && (heightMeasureSpec == 0) && (getChildCount() == 0)) {
            setMeasuredDimension(0, 0);
            return;
        }

        // Inner width and height exclude padding. With a 300px spec and 10px padding on each side,
        // specWidth is 280. A spec smaller than the padding gives a negative value.
        final int specWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        final int specHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        // calculate required inner dimensions for all children
        int innerWidth = 0;
        int innerHeight = 0;

        if (measureFirstElementOnly) {
            if (getChildCount() > 0) {
                final View child = getChildAt(0);
                // measure the first element with unspecified height
                child.measure(MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.AT_MOST), 0);
                // A first child measured 0 wide makes this division throw, and a specWidth below
                // one child width gives zero columns, which then divides by zero in the row count.
                int columns = specWidth / child.getMeasuredWidth();
                // reduce columns until they fit including spacing
                while ((innerWidth = child.getMeasuredWidth() * columns + mHorizontalSpacing * (columns - 1)) > specWidth) {
                    columns--;
                }
                // This is a ceiling division that counts GONE children too. For example, 7
                // children in 2 columns give 4 rows.
                final int rows = getChildCount() / columns + ((getChildCount() % columns > 0) ? 1 : 0);
                innerHeight = child.getMeasuredHeight() * rows + mVerticalSpacing * (rows - 1);
            }
        } else {
            // measure all children
            if (numColumns > 0) {
                // With a fixed column count, each child gets an exact width equal to its share
                // after spacing. With 280px, 3 columns and 10px spacing, that is (280 - 20) / 3 =
                // 86px.
                measureChildren(MeasureSpec.makeMeasureSpec((specWidth - mHorizontalSpacing * (numColumns - 1)) / numColumns, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : specHeight, MeasureSpec.getMode(heightMeasureSpec)));
            } else {
                measureChildren(MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : specHeight, MeasureSpec.getMode(heightMeasureSpec)));
            }

            // place all children in line and sum up available inner dimensions by group wise

            // current group dimensions and index
            int currentWidth, currentHeight;

            // current group begin index
            int current = 0;

            // iterator over one group including the next group start position
            int position;

            // all children count
            final int end = getChildCount();

            // iterate over all groups
            while (current < end) {
                // first element of next group
                position = current;

                // current element
                View child;

                // current margin
                LayoutParams childParams;

                // last element visible
                View lastVisible = null;

                // margins left and right direction
                int marginH = 0;

                // group dimensions
                currentWidth = currentHeight = 0;

                // iterate over one group
                for (; position < end; ++position) {
                    // get child at position
                    child = getChildAt(position);

                    // skip hidden elements
                    if (child.getVisibility() == View.GONE) {
                        continue;
                    }

                    // leave group and begin new one if the element cannot fit in current line (at least one element per line); an unspecified width fits all in one line
                    if ((position != current) && (lastVisible != null) && (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) && (marginH + child.getMeasuredWidth() + ((position != current) ? mHorizontalSpacing : 0) + (childParams = (LayoutParams) child.getLayoutParams()).leftMargin + childParams.rightMargin > specWidth)) {
                        break;
                    }

                    // calculate horizontal margin and group dimensions
                    currentWidth += ((position != current) ? mHorizontalSpacing : 0) + child.getMeasuredWidth() + (childParams = (LayoutParams) child.getLayoutParams()).leftMargin + childParams.rightMargin;
                    currentHeight = Math.max(currentHeight, child.getMeasuredHeight() + childParams.topMargin + childParams.bottomMargin);

                    // set next element margin to its horizontal top-left corner and remember the last element
                    marginH += ((position != current) ? mHorizontalSpacing : 0) + child.getMeasuredWidth() + (childParams = (LayoutParams) child.getLayoutParams()).leftMargin + childParams.rightMargin;
                    lastVisible = child;
                }

                // sum up the maximum group dimensions into the container dimensions
                innerWidth = Math.max(innerWidth, currentWidth);
                // Vertical spacing goes between lines only, never above the first one.
                innerHeight += currentHeight + ((current != 0) ? mVerticalSpacing : 0);
                current = position;
            }
        }

        // remember inner dimensions for onLayout()
        mMeasuredInnerWidth = innerWidth;
        mMeasuredInnerHeight = innerHeight;

        // adjust horizontal layout measurement state and dimension
        if (specWidth < innerWidth) {
            // The too-small flag lives above MEASURED_SIZE_MASK and is masked off again before
            // setMeasuredDimension, so it never reaches the parent.
            innerWidth |= MEASURED_STATE_TOO_SMALL;
        }
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            // EXACTLY overrides the content width with the spec width, while the state bits are
            // kept.
            innerWidth = (innerWidth & ~MEASURED_SIZE_MASK) | specWidth;
        }

        // adjust vertical layout measurement state and dimension
        if ((MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) && (specHeight < innerHeight)) {
            innerHeight |= MEASURED_STATE_TOO_SMALL;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            innerHeight = (innerHeight & ~MEASURED_SIZE_MASK) | specHeight;
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            // AT_MOST clamps the content height to the available height.
            innerHeight = (innerHeight & ~MEASURED_SIZE_MASK) | Math.min(innerHeight & MEASURED_SIZE_MASK, specHeight);
        }

        // set measured dimensions , considering container padding
        setMeasuredDimension((innerWidth & MEASURED_SIZE_MASK) + getPaddingLeft() + getPaddingRight(), (innerHeight & MEASURED_SIZE_MASK) + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // continue only if there are any children present
        if (getChildCount() > 0) {
            // initialize layout area excluding container padding
            mLayoutRect.set(getPaddingLeft(), getPaddingTop(), (r - l) - getPaddingRight(), (b - t) - getPaddingBottom());

            // adjust bounds according to container gravity
            Gravity.apply(mGravity, mMeasuredInnerWidth, mMeasuredInnerHeight, mLayoutRect, mLayoutRect);

            // The first child's size is used for every child when measureFirstElementOnly is set.
            // Otherwise it is overwritten per child below.
            int measuredWidth = getChildAt(0).getMeasuredWidth();
            int measuredHeight = getChildAt(0).getMeasuredHeight();

            int layoutChildWidthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
            int layoutChildHeightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);

            // current group dimensions and index
            int childLeft, childTop, currentWidth, currentHeight;

            // current group begin index
            int current = 0;

            // iterator over one group including the next group start position
            int position;

            // all children count
            final int end = getChildCount();

            childTop = mLayoutRect.top;

            // iterate over all groups
            while (current < end) {
                // first element of next group
                position = current;

                // current element
                View child;

                // current margin
                LayoutParams params;

                // group dimensions
                currentWidth = currentHeight = 0;

                // iterate over one group
                for (; position < end; ++position) {
                    // get child at position
                    child = getChildAt(position);

                    // skip hidden elements
                    if (child.getVisibility() == View.GONE) {
                        continue;
                    }
                    if (!measureFirstElementOnly) {
                        measuredWidth = child.getMeasuredWidth();
                        measuredHeight = child.getMeasuredHeight();
                    }
                    // leave group and begin new one if the element cannot fit in current line
                    if (((position != current) && (currentWidth + measuredWidth + ((position != current) ? mHorizontalSpacing : 0) + (params = (LayoutParams) child.getLayoutParams()).leftMargin + params.rightMargin > mLayoutRect.width()))) {
                        break;
                    }

                    // calculate horizontal margin and group dimensions
                    currentWidth += ((position != current) ? mHorizontalSpacing : 0) + measuredWidth + (params = (LayoutParams) child.getLayoutParams()).leftMargin + params.rightMargin;
                    currentHeight = Math.max(currentHeight, measuredHeight + params.topMargin + params.bottomMargin);
                }

                // extra spacing added after each element for fill gravity
                int extraHorizontalSpacing = 0;

                // stretch the last element of a line to the right bound for fill gravity
                boolean expandLastChild = false;

                // used by horizontal alignment
                childLeft = mLayoutRect.left;

                // horizontal alignment of elements in one line
                switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.CENTER_HORIZONTAL:
                        childLeft = mLayoutRect.left + (mLayoutRect.width() - currentWidth) / 2;
                        break;

                    case Gravity.LEFT:
                    default:
                        childLeft = mLayoutRect.left;
                        break;

                    case Gravity.RIGHT:
                        childLeft = mLayoutRect.right - currentWidth;
                        break;

                    case Gravity.FILL_HORIZONTAL:
                        // The free width is shared per child slot, GONE children included, between
                        // current and position. Because childLeft never moves here,
                        // FILL_HORIZONTAL starts at the left edge.
                        extraHorizontalSpacing = (mLayoutRect.width() - currentWidth) / (position - current);
                        expandLastChild = true;
                        break;
                }

                boolean lastChild;
                for (; current < position; ++current) {

                    // get child at position
                    child = getChildAt(current);

                    if (child.getVisibility() == View.GONE) {
                        continue;
                    }

                    params = (LayoutParams) child.getLayoutParams();

                    // lastChild compares index positions, so a GONE child at the end of a line
                    // means no visible child is stretched to the right bound.
                    lastChild = (current + 1 == position);

                    // re-measure with the first element's size if layout is requested
                    if (!measureFirstElementOnly) {
                        measuredWidth = child.getMeasuredWidth();
                        measuredHeight = child.getMeasuredHeight();
                    } else if (child.isLayoutRequested()) {
                        // A child that asked for layout is re-measured to the exact size of the
                        // first child, keeping a uniform grid.
                        child.measure(layoutChildWidthSpec, layoutChildHeightSpec);
                    }

                    // layout child at top left corner plus margins
                    child.layout(childLeft + params.leftMargin, childTop + params.topMargin, (expandLastChild && lastChild) ? mLayoutRect.right : childLeft + params.leftMargin + measuredWidth + ((expandLastChild) ? extraHorizontalSpacing : 0), childTop + params.topMargin + measuredHeight);

                    // set next element margin to its horizontal right
                    childLeft += measuredWidth + params.leftMargin + params.rightMargin + mHorizontalSpacing + extraHorizontalSpacing;
                }

                // remember the next group next vertical position
                childTop += currentHeight + mVerticalSpacing;
            }
        }
    }

    /**
     * Per child layout information associated with {@link FlowLayout}.
     */
    public static class LayoutParams extends android.view.ViewGroup.MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(android.view.ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(android.view.ViewGroup.MarginLayoutParams source) {
            super(source);
        }
    }
}
