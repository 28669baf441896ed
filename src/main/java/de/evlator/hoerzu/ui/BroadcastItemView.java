/*
 * Variant of the base broadcast list item whose only change is that setting a broadcast click
 * listener also turns off long clicks.
 */
package de.evlator.hoerzu.ui;

import android.content.Context;
import android.util.AttributeSet;

import de.evlator.gong.ui.OnBroadcastClickListener;

public class BroadcastItemView extends de.lorvanix.base.ui.BroadcastItemView {

	public BroadcastItemView(Context context) {
		this(context, null);
	}

	public BroadcastItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BroadcastItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public BroadcastItemView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setOnBroadcastClickListener(OnBroadcastClickListener listener) {
		super.setOnBroadcastClickListener(listener);

		// Runs after the superclass setter, so any long-click state that setter leaves is
		// overridden.
		setLongClickable(false);
	}
}
