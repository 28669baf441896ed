/*
 * Extends the framework GridView with the shared ViewUtil attribute parsing. An installed
 * TouchDelegate gets the first chance at touch events. setAdapter ignores calls that pass the
 * adapter already set.
 */
package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.widget.ListAdapter;

import de.evlator.ui.util.ViewUtil;

public class GridView extends android.widget.GridView {
	
	public GridView(Context context) {
		this(context, null);
	}

	public GridView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.gridViewStyle);
	}

	public GridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		ViewUtil.parseAttributes(this, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		TouchDelegate touchDelegate = getTouchDelegate();
		if (touchDelegate != null) {
			// A delegate that consumes the event ends handling here; otherwise the grid handles it
			// itself.
			if (touchDelegate.onTouchEvent(event)) {
				return true;
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Identity check: passing the current adapter again never reaches the framework
		// setAdapter.
		if (getAdapter() != adapter) {
			super.setAdapter(adapter);
		}
	}
}
