/*
 * Platform list view that gives any attached TouchDelegate the first chance at each touch event
 * and falls back to normal list handling when the delegate declines. It also ignores setAdapter
 * calls that pass the adapter already set.
 */
package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.widget.ListAdapter;

import de.evlator.ui.util.ViewUtil;

public class ListView extends android.widget.ListView {

	public ListView(Context context) {
		this(context, null);
	}

	public ListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public ListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		TouchDelegate delegate = getTouchDelegate();
		if (delegate != null && delegate.onTouchEvent(ev) == true) {
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Skipping the base call avoids redoing the adapter setup when the adapter is unchanged.
		if (getAdapter() != adapter) {
			super.setAdapter(adapter);
		}
	}
}
