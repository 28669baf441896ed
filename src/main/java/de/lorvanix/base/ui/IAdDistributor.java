package de.lorvanix.base.ui;

import android.view.View;

import java.util.List;

public interface IAdDistributor {
	/**
	 * Generates the adView for the adCell to display
	 */
	public View getAdView( int position, int rowHeight, boolean useSpecialSpot, int genreFilter, View recycledView );

	/**
	 * @return true if there is currently content already displayed in the ad view spot.
	 */
	public boolean hasAdViewAtPosition( int position, int adPositioning, int genreFilter );

	public void clearAds( int position );

	public void clearAllAds();

	/**
	 * Returns maximum height of the placement for which particular position the view is used for.
	 */
	public int getMaxHeightOfPlacement( final int channelIdx, final int adPositioning, int currentOffsetTime );

	public List<String> getAdKeywords();

	/**
	 * Detaches all attached ad views (if any)
	 */
	public void detachAdViews();

	/**
	 * Pokes all registered adItems, so we can make sure they are updated.
	 */
	void pokeAdItems();
}
