/*
 * A collapsible menu group: child 0 is a header whose click toggles all other children between
 * visible and gone. The set_expanded attribute chooses the state after inflation. Expanding
 * collapses every sibling MenuView in the same parent, so only one group in a parent stays open,
 * and collapsing recurses into nested MenuViews. After a click-driven expand, the next layout asks
 * the parents to scroll the whole group on screen.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import de.evlator.gong.base.R;

public class MenuView extends LinearLayout {

	public MenuView(Context pContext) {
		this(pContext, null);
	}

	public MenuView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		initialize(pContext, pAttrs, 0);
	}

	public MenuView(Context pContext, AttributeSet pAttrs, int pDefStyleAttr) {
		super(pContext, pAttrs, pDefStyleAttr);
		initialize(pContext, pAttrs, pDefStyleAttr);
	}

	private void initialize(Context pContext, AttributeSet pAttrs, int pDefStyleAttr) {
		// Reads set_expanded, defaulting to collapsed, and recycles the TypedArray.
		TypedArray pTypedArray = pContext.obtainStyledAttributes(pAttrs, R.styleable.MenuView, pDefStyleAttr, 0);
		aInitialExpanded = pTypedArray.getBoolean(R.styleable.MenuView_set_expanded, false);
		pTypedArray.recycle();
	}

	private boolean aInitialExpanded;
	private boolean aJustExpanded;
	private Rect aRect;
	private Runnable aRequestOnScreenRunnable;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		int iCount = getChildCount();
		// With a header alone there is nothing to toggle, so no listener is attached.
		if (iCount > 1) {
			if (!aInitialExpanded) {
				for (int iIndex = 1; iIndex < iCount; iIndex++) {
					getChildAt(iIndex).setVisibility(View.GONE);
				}
			}
			getChildAt(0).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View pView) {
					onToggleCollapseExpand();
				}
			});
		}
	}

	private void onToggleCollapseExpand() {
		if (getChildCount() > 1) {
			// The visibility of child 1 stands for the state of the whole group.
			if (getChildAt(1).getVisibility() == View.GONE) {
				onExpand(true);
			}
			else {
				onCollapse();
			}
		}
	}

	private void onCollapse() {
		int iCount = getChildCount();
		if (iCount > 1) {
			// Clears any pending scroll request from a recent expand.
			aJustExpanded = false;
			if (getChildAt(1).getVisibility() == View.VISIBLE) {
				View pView;
				for (int iIndex = 1; iIndex < iCount; iIndex++) {
					pView = getChildAt(iIndex);
					if (pView instanceof MenuView) {
						((MenuView) pView).onCollapse();
					}
					pView.setVisibility(View.GONE);
				}
				// On collapse, the header goes back to this view's own selected state instead of
				// staying highlighted.
				getChildAt(0).setSelected(isSelected());
			}
		}
	}

	/**
	 * Programmatic expand: the same as a click, but without scrolling into view.
	 */
	public void expand() {
		onExpand(false);
	}

	private void onExpand(boolean pJustExpanded) {
		int iCount = getChildCount();
		if (iCount > 1) {
			if (getChildAt(1).getVisibility() == View.GONE) {
				for (int iIndex = 1; iIndex < iCount; iIndex++) {
					getChildAt(iIndex).setVisibility(View.VISIBLE);
				}
			}
			aJustExpanded = pJustExpanded;
			// The header stays selected while the group is expanded.
			getChildAt(0).setSelected(true);
			View pView;
			ViewParent pParent = getParent();
			if (pParent instanceof ViewGroup) {
				iCount = ((ViewGroup) pParent).getChildCount();
				for (int iIndex = 0; iIndex < iCount; iIndex++) {
					pView = ((ViewGroup) pParent).getChildAt(iIndex);
					// Every other MenuView sibling collapses.
					if (pView != this && pView instanceof MenuView) {
						((MenuView) pView).onCollapse();
					}
				}
			}
		}
	}

	@Override
	public void setSelected(boolean pSelected) {
		super.setSelected(pSelected);

		if (getChildCount() > 0) {
			// Keeps the header's selected state in step with the group's.
			getChildAt(0).setSelected(pSelected);
		}
	}

	@Override
	protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
		super.onLayout(pChanged, pLeft, pTop, pRight, pBottom);
		// Runs once per click expand. With a Handler, the request is posted 30 ms later and
		// rechecks the flag, so a collapse in between cancels it and repeated layouts keep only
		// the last post; that path scrolls with immediate=false. Without a Handler, the view is
		// not attached, and it scrolls immediately with the size taken from the layout bounds.
		if (aJustExpanded) {
			Handler pHandler = getHandler();
			if (pHandler != null) {
				if (aRequestOnScreenRunnable == null) {
					aRequestOnScreenRunnable = new Runnable() {
						public void run() {
							if (aJustExpanded) {
								aJustExpanded = false;
								if (aRect == null) {
									aRect = new Rect();
								}
								aRect.set(0, 0, getWidth(), getHeight());
								requestRectangleOnScreen(aRect, false);
							}
						}
					};
				}
				pHandler.removeCallbacks(aRequestOnScreenRunnable);
				pHandler.postDelayed(aRequestOnScreenRunnable, 30);
			}
			else {
				aJustExpanded = false;
				if (aRect == null) {
					aRect = new Rect();
				}
				aRect.set(0, 0, pRight - pLeft, pBottom - pTop);
				requestRectangleOnScreen(aRect, true);
			}
		}
	}

}
