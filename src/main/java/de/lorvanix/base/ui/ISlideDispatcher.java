package de.lorvanix.base.ui;

public interface ISlideDispatcher {
	/**
	 * For a time-position sent via a slide, it is necessary to jump forward/backward to another dataset. Do that.
	 */
	public void dispatchAdjustBroadcastDataForTime( int aAddTime, int aSpotSize );

	/**
	 * After a timeslide involving dispatchAdjustBroadcastDataForTime, this needs to be called, to update the visual
	 * aspects.
	 */
	public void updateDataOnAdapter( int columnSnapState );

	/**
	 * After a timeslide involving dispatchAdjustBroadcastDataForTime, this needs to be called, to update the visual
	 * aspects.
	 * Note that the update is delayed, in case the user repeatedly dragged left/right, to avoid jumping layouts
	 */
	public void updateDataOnAdapterDelayed( int columnSnapState );

	/**
	 * This notifies the current page the user has finished dragging.
	 */
	void sendRemoteDragFinished();
}
