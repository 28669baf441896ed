/*
 * Turns View.MeasureSpec width and height constraints into pixel sizes for onMeasure, either for
 * one dimension or for a box that keeps an aspect ratio. The aspect methods return early when both
 * specs are EXACTLY or both are UNSPECIFIED. Otherwise they compute one scale through
 * GraphicUtils.measureScale or measureScaleOverscan, apply it to both aspect values plus padding,
 * and clamp the result to the specs. The result is written into the Point that is passed in, or
 * into a new one when null is passed.
 */
package de.evlator.ui.util;

import android.graphics.Point;
import android.view.View;

public final class MeasureUtils {

	// --------------------------------------------------------------------------------
	// MeasureUtils
	// --------------------------------------------------------------------------------

	private MeasureUtils() {

		// do nothing
	}

	// --------------------------------------------------------------------------------
	// MeasureUtils Measure
	// --------------------------------------------------------------------------------

	public static int getMeasuredSize(int size, int sizeSpec) {

		// Resolves a wanted size against one spec: UNSPECIFIED keeps it, AT_MOST caps it and
		// EXACTLY replaces it. For example, a wanted size of 500 against a spec size of 300 gives
		// 500, 300 and 300 in those three modes.
		int aresultSize;

		switch (View.MeasureSpec.getMode(sizeSpec)) {

			case View.MeasureSpec.UNSPECIFIED:

				aresultSize = size;

				break;

			case View.MeasureSpec.AT_MOST:

				aresultSize = Math.min(size, View.MeasureSpec.getSize(sizeSpec));

				break;

			case View.MeasureSpec.EXACTLY:

				aresultSize = View.MeasureSpec.getSize(sizeSpec);

				break;

			default:

				aresultSize = size;

				break;
		}

		return aresultSize;
	}

	public static Point measureDimensionWithAspectRatio(int aspectWidth, int aspectHeight, int widthMeasureSpec, int heightMeasureSpec, Point aresult) {

		return measureDimensionWithAspectRatio(aspectWidth, aspectHeight, 0, 0, 0, 0, widthMeasureSpec, heightMeasureSpec, aresult);
	}

	public static Point measureDimensionWithAspectRatio(int aspectWidth, int aspectHeight, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int widthMeasureSpec, int heightMeasureSpec, Point aresult) {

        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        float scale = 1;
        
        if (aresult == null) {
        	
        	aresult = new Point();
        }

        // Measure Width and Height
        if ((widthMode == View.MeasureSpec.EXACTLY) && (heightMode == View.MeasureSpec.EXACTLY)) {

        	// Must be this size
        	aresult.x = widthSize;
        	aresult.y = heightSize;
        	
            return aresult;
        } else if ((widthMode == View.MeasureSpec.UNSPECIFIED) && (heightMode == View.MeasureSpec.UNSPECIFIED)) {

        	// Be whatever you want
        	aresult.x = aspectWidth + paddingLeft + paddingRight;
        	// With no constraints the aspect values are used as pixel sizes, so 16x9 with 2 px
        	// padding on every side gives 20x13.
        	aresult.y = aspectHeight + paddingTop + paddingBottom;
        	
            return aresult;
        } else {

        	// At least one dimension is constrained, but not both exactly
        	if (widthMode != View.MeasureSpec.UNSPECIFIED) {
        		
				if (heightMode == View.MeasureSpec.UNSPECIFIED) {
					
					// Only the width is bounded, so the scale is the width left after padding
					// divided by aspectWidth; for example, 300 px against an aspect width of 150
					// gives 2. aspectWidth must be nonzero for the scale to be finite.
					scale = GraphicUtils.measureScale((widthSize - paddingLeft - paddingRight), aspectWidth);
				} else {
					
					// Both sides are bounded, and the four-argument measureScale returns the
					// smaller of the width and height ratios, so the box fits inside. Example:
					// 400x200 available with aspect 16x9 gives a width ratio of 25, which would
					// make the height 225, more than 200. The scale therefore becomes 200/9, about
					// 22.22, which gives roughly 356x200.
					scale = GraphicUtils.measureScale((widthSize - paddingLeft - paddingRight), (heightSize - paddingTop - paddingBottom), aspectWidth, aspectHeight);
				}
			} else {
				
				// Passing Integer.MAX_VALUE as the width makes the width ratio so large that the
				// height ratio wins, so the scale becomes the available height divided by
				// aspectHeight.
				scale = GraphicUtils.measureScale(Integer.MAX_VALUE, (heightSize - paddingTop - paddingBottom), aspectWidth, aspectHeight);
			}
        	
        	// An EXACTLY width is kept even when the scaled aspect width differs, AT_MOST only
        	// caps the scaled width, and UNSPECIFIED takes it as computed; the height below
        	// follows the same three cases.
        	if (widthMode == View.MeasureSpec.EXACTLY) {

        		aresult.x = widthSize;
			} else if (widthMode == View.MeasureSpec.AT_MOST) {

				aresult.x = Math.min(widthSize, Math.round(aspectWidth * scale) + paddingLeft + paddingRight);
			} else {
				
				aresult.x = Math.round(aspectWidth * scale) + paddingLeft + paddingRight;
			}
        	
        	if (heightMode == View.MeasureSpec.EXACTLY) {

        		aresult.y = heightSize;
			} else if (heightMode == View.MeasureSpec.AT_MOST) {

				aresult.y = Math.min(heightSize, Math.round(aspectHeight * scale) + paddingTop + paddingBottom);
			} else {
				
				aresult.y = Math.round(aspectHeight * scale) + paddingTop + paddingBottom;
			}
        	
            return aresult;
        }
	}

	/**
	 * Like measureDimensionWithAspectRatio, but when both sides are bounded the scale is the
	 * larger of the two ratios, so the box covers the available area and can exceed it before
	 * clamping.
	 */
	public static Point measureDimensionWithAspectRatioOverscan(int aspectWidth, int aspectHeight, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int widthMeasureSpec, int heightMeasureSpec, Point aresult) {

        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        float scale = 1;
        
        if (aresult == null) {
        	
        	aresult = new Point();
        }

        // Measure Width and Height
        if ((widthMode == View.MeasureSpec.EXACTLY) && (heightMode == View.MeasureSpec.EXACTLY)) {

        	// Must be this size
        	aresult.x = widthSize;
        	aresult.y = heightSize;
        	
            return aresult;
        } else if ((widthMode == View.MeasureSpec.UNSPECIFIED) && (heightMode == View.MeasureSpec.UNSPECIFIED)) {

        	// Be whatever you want
        	aresult.x = aspectWidth + paddingLeft + paddingRight;
        	aresult.y = aspectHeight + paddingTop + paddingBottom;
        	
            return aresult;
        } else {

        	// At least one dimension is constrained, but not both exactly
        	if (widthMode != View.MeasureSpec.UNSPECIFIED) {
        		
				if (heightMode == View.MeasureSpec.UNSPECIFIED) {
					
					scale = GraphicUtils.measureScale((widthSize - paddingLeft - paddingRight), aspectWidth);
				} else {
					
					// measureScaleOverscan keeps the larger ratio; for example, 400x200 available
					// with aspect 16x9 keeps the width ratio of 25, which gives 400x225 before the
					// clamp below.
					scale = GraphicUtils.measureScaleOverscan((widthSize - paddingLeft - paddingRight), (heightSize - paddingTop - paddingBottom), aspectWidth, aspectHeight);
				}
			} else {
				
				scale = GraphicUtils.measureScaleOverscan(Integer.MAX_VALUE, (heightSize - paddingTop - paddingBottom), aspectWidth, aspectHeight);
			}
        	
    		aresult.x = Math.round(aspectWidth * scale) + paddingLeft + paddingRight;
    		aresult.y = Math.round(aspectHeight * scale) + paddingTop + paddingBottom;

        	// Both sides are scaled first, then each one is replaced by its spec size when that
        	// spec is EXACTLY or when an AT_MOST size is exceeded; for example, a height of 225
        	// under AT_MOST 200 becomes 200.
        	if ((widthMode == View.MeasureSpec.EXACTLY) || ((widthMode == View.MeasureSpec.AT_MOST) && (aresult.x > widthSize))) {

        		aresult.x = widthSize;
        	}
        	
        	if ((heightMode == View.MeasureSpec.EXACTLY) || ((heightMode == View.MeasureSpec.AT_MOST) && (aresult.y > heightSize))) {

        		aresult.y = heightSize;
        	}
        	
            return aresult;
        }
	}
}
