/*
 * Describes one list row, either an ad slot (with its positioning and genre) or broadcast content,
 * given as a whole channel, a channel plus an index into its broadcasts, or a single broadcast.
 * The static factories build new rows, while setToAd and the refreshWithData overloads reset an
 * existing instance in place and mark maxHeight as unset with -1. getBroadcast resolves whichever
 * of these forms the row holds. Equality compares the data and broadcast objects by reference and
 * ignores maxHeight.
 */
package de.lorvanix.base.ui;

import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastNG;

class RowData {
	static final int VIEW_TYPE_BROADCAST = 1;
	static final int VIEW_TYPE_ADVERTISING = 2;

	BroadcastChannelNG data;
	/**
	 * -1 marks a row without a channel; broadcastIdx and adPositioning use -1 the same way.
	 */
	int channelId = -1;
	int broadcastIdx = -1;
	boolean isAdRow = false;
	int adPositioning = -1;
	BroadcastNG broadcast;
	int maxHeight;
	int genreId = 0;

	@Override
	public boolean equals( Object o ) {
		if ( !( o instanceof RowData ) ) {
			return false;
		}
		final RowData rowData = (RowData) o;
		// data and broadcast are compared by identity, so rows holding equal but separate objects
		// are not equal; maxHeight plays no part.
		if ( channelId == rowData.channelId && broadcastIdx == rowData.broadcastIdx && data == rowData.data
				&& isAdRow == rowData.isAdRow && adPositioning == rowData.adPositioning
				&& broadcast == rowData.broadcast && genreId == rowData.genreId ) {
			return true;
		}
		return false;
	}

	/**
	 * An ad row keeps data and broadcast null and channelId -1.
	 */
	static RowData adRow( int adPositioning, int genreId ) {
		final RowData rowData = new RowData();
		rowData.isAdRow = true;
		rowData.adPositioning = adPositioning;
		rowData.genreId = genreId;
		return rowData;
	}

	static RowData dataRow( BroadcastChannelNG bcData, int channelId, int broadcastIdx ) {
		final RowData rowData = new RowData();
		rowData.data = bcData;
		rowData.channelId = channelId;
		rowData.broadcastIdx = broadcastIdx;
		return rowData;
	}

	static RowData dataRow( BroadcastChannelNG bcData, int day ) {
		final RowData rowData = new RowData();
		// A non-sparse channel with no broadcasts is replaced by a placeholder for the given day;
		// sparse or null channels are stored as given.
		if ( bcData != null && bcData.sparse == false ) {
			if ( bcData.broadcasts != null && bcData.broadcasts.length != 0 ) {
				rowData.data = bcData;
			} else {
				rowData.data = BroadcastChannelNG.createChannelPlaceHolderForDay( bcData.channelId, day );
			}
		} else {
			rowData.data = bcData;
		}
		// The channel id comes from the passed channel, not from a placeholder.
		rowData.channelId = ( bcData != null ) ? bcData.channelId : -1;
		rowData.broadcastIdx = -1;
		return rowData;
	}

	static RowData dataRow( BroadcastChannelNG bcData ) {
		final RowData rowData = new RowData();
		rowData.data = bcData;
		rowData.channelId = ( bcData != null ) ? bcData.channelId : -1;
		rowData.broadcastIdx = -1;
		return rowData;
	}

	static RowData dataRow( BroadcastNG broadcast ) {
		final RowData rowData = new RowData();
		rowData.broadcast = broadcast;
		rowData.channelId = ( broadcast != null ) ? broadcast.channelId : -1;
		return rowData;
	}

	/**
	 * Clears all content fields but keeps adPositioning; genreId becomes -1 here, unlike adRow,
	 * which stores the genre it is given.
	 */
	void setToAd() {
		isAdRow = true;
		data = null;
		channelId = -1;
		broadcastIdx = -1;
		broadcast = null;
		maxHeight = -1;
		genreId = -1;
	}

	/**
	 * Same placeholder rule as the matching factory, and it also resets the ad flag, broadcast,
	 * maxHeight and genreId left over from earlier use.
	 */
	void refreshWithData( BroadcastChannelNG bcData, int day ) {
		if ( bcData != null && bcData.sparse == false ) {
			if ( bcData.broadcasts != null && bcData.broadcasts.length != 0 ) {
				data = bcData;
			} else {
				data = BroadcastChannelNG.createChannelPlaceHolderForDay( bcData.channelId, day );
			}
		} else {
			data = bcData;
		}
		isAdRow = false;
		channelId = ( bcData != null ) ? bcData.channelId : -1;
		broadcastIdx = -1;
		broadcast = null;
		maxHeight = -1;
		genreId = -1;
	}

	void refreshWithData( BroadcastChannelNG bcData ) {
		data = bcData;
		isAdRow = false;
		channelId = ( bcData != null ) ? bcData.channelId : -1;
		broadcastIdx = -1;
		broadcast = null;
		maxHeight = -1;
		genreId = -1;
	}

	void refreshWithData( BroadcastNG broadcast ) {
		data = null;
		isAdRow = false;
		channelId = ( broadcast != null ) ? broadcast.channelId : -1;
		broadcastIdx = -1;
		this.broadcast = broadcast;
		maxHeight = -1;
		genreId = -1;
	}

	BroadcastNG getBroadcast() {
		// Resolution order: ad rows give null, then a directly held broadcast, then a
		// bounds-checked index into the channel's broadcasts. For example, index 2 with two
		// broadcasts gives null.
		if ( isAdRow == true ) {
			return null;
		}
		if ( broadcast != null ) {
			return broadcast;
		}
		if ( broadcastIdx >= 0 && data != null && data.broadcasts != null
				&& data.broadcasts.length > broadcastIdx ) {
			return data.broadcasts[ broadcastIdx ];
		}
		return null;
	}

	public void setMaxHeight( int maxHeight ) {
		this.maxHeight = maxHeight;
	}
}
