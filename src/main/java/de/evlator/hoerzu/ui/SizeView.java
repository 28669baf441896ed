/*
 * Makes this otherwise empty view take on the current size of another view as its minimum width
 * and height, so it reserves matching space in its own layout. A single layout-change listener is
 * created on first use and moved from the old view to the new one on every change. Passing null
 * clears the link and resets both minimums to 0.
 */
package de.evlator.hoerzu.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SizeView extends View {

	private View aView;
	private OnLayoutChangeListener aOnLayoutChangeListener;
	/**
	 * Last size copied from the tracked view; -1 until the first view is set.
	 */
	private int aMinWidth = -1, aMinHeight = -1;

	public SizeView(Context pContext) {
		this(pContext, null);
	}

	public SizeView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs, 0);
	}

	public SizeView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		initialize(pContext, pAttrs, pDefStyle, 0);
	}

	public SizeView(Context pContext, AttributeSet pAttrs, int pDefStyleAttr, int pDefStyleRes) {
		super(pContext, pAttrs, pDefStyleAttr, pDefStyleRes);
		initialize(pContext, pAttrs, pDefStyleAttr, pDefStyleRes);
	}

	private void initialize(Context pContext, AttributeSet pAttrs, int pDefStyle, int pDefStyleRes) {
	}

	public void setView(View pView) {
		// Setting the same view again is ignored, so the listener is never added twice.
		if (aView != pView) {
			if (aView != null) {
				aView.removeOnLayoutChangeListener(aOnLayoutChangeListener);
			}
			aView = pView;
			if (aView != null) {
				if (aOnLayoutChangeListener == null) {
					aOnLayoutChangeListener = new OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View pView, int pL, int pT, int pR, int pB, int pOl, int pOt, int pOr, int pOb) {
							final int tHeight = pB - pT;
							final int tWidth = pR - pL;
							// Skip unchanged sizes, so the requestLayout call further down does
							// not run after every layout pass of the tracked view.
							if (aMinHeight == tHeight && aMinWidth == tWidth) {
								return;
							}
							aMinWidth = tWidth;
							setMinimumWidth(aMinWidth);
							aMinHeight = tHeight;
							setMinimumHeight(tHeight);
							requestLayout();
						}
					};
				}
				aView.addOnLayoutChangeListener(aOnLayoutChangeListener);
				// Copy the current size at once; before the tracked view has been laid out, this
				// is 0 by 0 until the listener fires.
				aMinWidth = aView.getWidth();
				setMinimumWidth(aMinWidth);
				aMinHeight = aView.getHeight();
				setMinimumHeight(aMinHeight);
			} else {
				aMinWidth = 0;
				setMinimumWidth(aMinWidth);
				aMinHeight = 0;
				setMinimumHeight(aMinHeight);
			}
			requestLayout();
		}
	}

}
