/*
 * A callback for clicks and long clicks on a broadcast item, given its id, data and the clicked
 * view; both default to false, so implementers override only what they need.
 */
package de.evlator.gong.ui;

import android.view.View;

import de.evlator.gong.model.broadcast.BroadcastDataNG;

public interface OnBroadcastClickListener {

	default boolean onBroadcastClicked(long pId, BroadcastDataNG pData, View pClickedView) {
		return false;
	}

	default boolean onBroadcastLongClicked(long pId, BroadcastDataNG pData, View pClickedView) {
		return false;
	}

}
