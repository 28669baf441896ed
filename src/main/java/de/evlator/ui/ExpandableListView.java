package de.evlator.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.widget.ExpandableListAdapter;

import de.evlator.ui.util.ViewUtil;

/**
 * Extends the ExpandableListView, so that it listens to MotionEvents before dispatching them to the children
 * 
 *
 */
public class ExpandableListView extends android.widget.ExpandableListView {

	private PointF aLocation = new PointF();
	private boolean aLocationValid;
	
	
	public ExpandableListView(Context aContext, AttributeSet aAttrs, int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
		ViewUtil.parseAttributes(this, aAttrs, aDefStyle);
	}
	
	public ExpandableListView(Context aContext) {
		this(aContext,null);
	}

	public ExpandableListView(Context aContext, AttributeSet aAttrs) {
		// Uses the platform style so that a subclass constructor keeps the default look.
		this(aContext, aAttrs, android.R.attr.expandableListViewStyle);
	}
	
	/**
	 * Records the last touch location while a gesture is in progress.<br>
	 * aLocationValid is true from the down event until the up or cancel event.
	 */
	@Override
	public boolean dispatchTouchEvent (MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				aLocationValid=true;
				// On ACTION_DOWN the action index is 0, i.e. the first pointer.
				aLocation.set(event.getX(event.getActionIndex()),event.getY(event.getActionIndex()));
				break;
			case MotionEvent.ACTION_MOVE:
				// For ACTION_MOVE the action index is always 0, so only the first pointer is
				// tracked.
				aLocation.set(event.getX(event.getActionIndex()),event.getY(event.getActionIndex()));
				break;
		}
		boolean tResult = super.dispatchTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Cleared after dispatch so that handlers run during the up event can still read
				// the location.
				aLocationValid=false;
				break;
		}
        return tResult;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		TouchDelegate delegate = getTouchDelegate();
		// A set touch delegate gets the first chance at the event, and the list handles it only
		// when the delegate declines.
		if (delegate == null || !delegate.onTouchEvent(event)) return super.onTouchEvent(event);
		return true;
	}

	@Override
	public void setAdapter(ExpandableListAdapter aAdapter) {
		// Setting the same adapter again is skipped, which avoids a reset of the list state.
		if (getExpandableListAdapter()!=aAdapter) {
			super.setAdapter(aAdapter);
		}
	}

	/**
	 * 
	 * @param aOut
	 * @return Whether Last touch location was set properly. If true, aOut contains our last touch position in widget reference
	 */
	public boolean getLastTouchLocation(PointF aOut) {
		// aOut is left untouched when no gesture is active.
		if (aLocationValid) aOut.set(aLocation);
		return aLocationValid;
	}
}
