package de.evlator.epg.model.listing;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.ads.AdsExtraData;
import de.evlator.ads.AdsFactory;
import de.evlator.epg.model.OnEmptyListener;
import de.evlator.epg.model.OnErrorListener;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.ui.util.GlobalStallUpdateRecyclerAdapter;

import java.util.ArrayList;

public abstract class AbstractBroadcastRecyclerAdapter
	extends GlobalStallUpdateRecyclerAdapter<AbstractBroadcastRecyclerAdapter.AbstractViewHolder>
{
	private class HandlerCallback
		implements Handler.Callback
	{

		@Override
		public boolean handleMessage( final Message msg )
		{
			// Ignores messages posted to a handler that was dropped in
			// onDetachedFromRecyclerViewLast.
			return aHandler == msg.getTarget() && AbstractBroadcastRecyclerAdapter.this.handleMessage( msg );
		}
	}

	public abstract static class AbstractBroadcastViewHolder
		extends AbstractViewHolder
	{
		protected AbstractBroadcastViewHolder( final View itemView )
		{
			super( itemView );
		}

		@Override
		protected void recycle()
		{
			setOnBroadcastClickListener( null );

			// Long.MIN_VALUE as the time marks the holder as unbound.
			update( null, 0, Long.MIN_VALUE, 0, null, false );
		}

		/**
		 * @param aBroadcast
		 * @param aBroadcastIdx
		 * @param aTime (in ms)
		 * @param aItemType
		 * @param aItemKey
		 * @param aItemSelected
		 */
		protected abstract void update( final BroadcastNG aBroadcast, final int aBroadcastIdx, final long aTime, final int aItemType, final String aItemKey, final boolean aItemSelected );

		/**
		 * @param aListener
		 */
		protected abstract void setOnBroadcastClickListener( final OnBroadcastClickListener aListener );
	}

	protected abstract static class AbstractViewHolder
		extends RecyclerView.ViewHolder
	{
		protected AbstractViewHolder( final View aItemView )
		{
			super( aItemView );
		}

		protected abstract void recycle();
	}

	protected class AdViewHolder
		extends AbstractViewHolder
	{
		private AdViewHolder( final View itemView )
		{
			super( itemView );
		}

		@Override
		protected void recycle()
		{
			// Destroys the ad only once no RecyclerView is attached. While a list is still
			// attached, the ad view is kept.
			if ( aRecyclerViews == null || aRecyclerViews.isEmpty() )
			{
				AdsFactory.onDestroyAd( itemView );
			}
		}
	}

	/**
	 * view type of the first unique ad placement, further placements count upwards
	 */
	protected static final int VIEW_TYPE_AD_START = 1;

	protected static final int VIEW_TYPE_ROW = 0;

	/**
	 * 
	 * @param aRecyclerViews
	 * @param aAdapterPosition
	 * @param aItemOffset
	 */
	protected static void scrollToPosition( final ArrayList<RecyclerView> aRecyclerViews, final int aAdapterPosition, final int aItemOffset )
	{
		if ( aRecyclerViews == null || aRecyclerViews.isEmpty() )
		{
			return;
		}

		for ( final RecyclerView r : aRecyclerViews )
		{
			scrollToPosition( r, aAdapterPosition, aItemOffset );
		}
	}

	/**
	 * Stops any running scroll and scrolls to the given adapter position. The offset is only applied if the LayoutManager is a
	 * LinearLayoutManager.
	 * 
	 * @param aRecyclerView
	 * @param aAdapterPosition
	 * @param aItemOffset
	 */
	protected static void scrollToPosition( final RecyclerView aRecyclerView, final int aAdapterPosition, final int aItemOffset )
	{
		final RecyclerView.LayoutManager lm = aRecyclerView.getLayoutManager();
		// Stops any running fling first, so the jump is not overridden by the ongoing scroll.
		aRecyclerView.stopScroll();

		if ( lm instanceof LinearLayoutManager )
		{
			( ( LinearLayoutManager )lm ).scrollToPositionWithOffset( aAdapterPosition, aItemOffset );
		}
		else
		{
			aRecyclerView.scrollToPosition( aAdapterPosition );
		}
	}

	/**
	 * Maps an adapter position that holds an ad to its placement position. The keys are adapter
	 * positions, sorted ascending.
	 */
	private SparseIntArray aAdPositions;

	/**
	 * The last placement position we inserted an ad at.<br/>
	 * <br/>
	 * It will be set by getItemViewType()
	 */
	private int aLastAdPlacementPosition;

	private Handler aHandler;

	private OnEmptyListener aOnEmptyListener;

	private OnErrorListener aOnErrorListener;

	ArrayList<RecyclerView> aRecyclerViews;

	/**
	 * call it if you want to trigger all item-decorations again
	 */
	protected void clearItemDecorations()
	{
		if ( aRecyclerViews != null )
		{
			for ( final RecyclerView r : aRecyclerViews )
			{
				r.invalidateItemDecorations();
			}
		}
	}

	/**
	 * @return true, if the adapter position counts as an even row. If an ad is placed at position 0, the parity is shifted by one.
	 */
	protected boolean isEvenPosition( final int aAdapterPosition )
	{
		final boolean evenPosition;

		if ( isAdPosition( 0 ) )
		{
			// An ad at position 0 shifts every row by one. For example, adapter position 1 is then
			// the first data row and counts as even.
			evenPosition = ( aAdapterPosition % 2 == 1 );
		}
		else
		{
			evenPosition = ( aAdapterPosition % 2 == 0 );
		}

		return evenPosition;
	}

	protected boolean isAdPosition( final int aAdapterPosition )
	{
		return aAdPositions != null && aAdPositions.indexOfKey( aAdapterPosition ) >= 0;
	}

	public boolean isDayStart( final int aAdapterPosition )
	{
		return false;
	}

	public abstract boolean isEmpty();

	/**
	 * @param aAdapterPosition Position in adapter including AdSpots
	 * @return true, if the item at the corresponding position is a stream, false if it's no stream or invalid
	 */
	public boolean isItemStream( final int aAdapterPosition )
	{
		return false;
	}

	@Override
	public void onAttachedToRecyclerView( final RecyclerView aRecyclerView )
	{
		if ( aRecyclerViews == null )
		{
			aRecyclerViews = new ArrayList<RecyclerView>();
		}

		aRecyclerViews.add( aRecyclerView );

		// The first-attach hook runs again after every full detach.
		if ( aRecyclerViews.size() == 1 )
		{
			onAttachedToRecyclerViewFirst( aRecyclerView );
		}

		super.onAttachedToRecyclerView( aRecyclerView );
	}

	/**
	 * will be called every time this adapter will be attached and <code>aRecyclerViews.size()</code> equals 1
	 * 
	 * @param aRecyclerView
	 */
	protected void onAttachedToRecyclerViewFirst( final RecyclerView aRecyclerView )
	{
	}

	@Override
	public void onBindViewHolder( final AbstractViewHolder aHolder, final int aAdapterPosition )
	{
	}

	@Override
	public void onDetachedFromRecyclerView( final RecyclerView aRecyclerView )
	{
		super.onDetachedFromRecyclerView( aRecyclerView );

		if ( aRecyclerViews == null )
		{
			return;
		}

		final int idx = aRecyclerViews.indexOf( aRecyclerView );

		if ( idx >= 0 )
		{
			aRecyclerViews.remove( idx );

			if ( aRecyclerViews.isEmpty() )
			{
				onDetachedFromRecyclerViewLast( aRecyclerView );

				// Setting this to null marks the adapter as fully detached. AdViewHolder.recycle
				// and getHandler depend on that.
				aRecyclerViews = null;
			}
		}
	}

	/**
	 * after this call, a new view might be attached
	 * 
	 * @param aRecyclerView
	 */
	protected void onDetachedFromRecyclerViewLast( final RecyclerView aRecyclerView )
	{
		if ( aHandler != null )
		{
			aHandler.removeCallbacksAndMessages( null );
			aHandler = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.recyclerview.widget.RecyclerView.Adapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType( final int aAdapterPosition )
	{
		int viewTypeBase = VIEW_TYPE_ROW;

		if ( aAdPositions != null && aAdPositions.size() > 0 )
		{
			final int idx = aAdPositions.indexOfKey( aAdapterPosition );

			if ( idx >= 0 )
			{
				final int placementIdPosition = aAdPositions.valueAt( idx );

				// Side effect: createAdViewHolder uses this value. It relies on RecyclerView
				// calling getItemViewType just before onCreateViewHolder.
				aLastAdPlacementPosition = placementIdPosition;

				// Each unique placement gets its own view type, starting at 1, so ad views are
				// never recycled into rows.
				viewTypeBase = AdsFactory.getUniquePlacementIndexAtPosition( placementIdPosition, getAdViewFlags() ) + VIEW_TYPE_AD_START;
			}
		}

		return viewTypeBase;
	}

	/*
	 * (non-Javadoc)
	 * @see de.evlator.ui.util.GlobalStallUpdateRecyclerAdapter#onViewDetachedFromWindow(de.evlator.epg.model.listing.
	 * AbstractBroadcastRecyclerAdapter.AbstractViewHolder)
	 */
	@Override
	public void onViewDetachedFromWindow( final AbstractViewHolder aHolder )
	{
		if ( aHolder instanceof AdViewHolder )
		{
			// Stashes a shared ad view so that it can be reused when it is reattached.
			AdsFactory.onStashSharedAd( aHolder.itemView );
		}

		super.onViewDetachedFromWindow( aHolder );
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.recyclerview.widget.RecyclerView.Adapter#onViewRecycled(androidx.recyclerview.widget.RecyclerView.ViewHolder)
	 */
	@Override
	public void onViewRecycled( final AbstractViewHolder aHolder )
	{
		aHolder.recycle();

		super.onViewRecycled( aHolder );
	}

	/**
	 * returns the data position (pos in our data array) from the adapter position (visible pos)
	 * 
	 * @param aAdapterPosition
	 * @return data position or -1 if invalid
	 */
	protected int mapAdapterToDataPosition( int aAdapterPosition )
	{
		if ( aAdapterPosition < 0 )
		{
			return -1;
		}

		final int itemCount = getItemCount();

		if ( aAdapterPosition >= itemCount )
		{
			return -1;
		}

		int dataPos = aAdapterPosition;

		if ( aAdPositions != null && aAdPositions.size() > 0 )
		{
			final int idx = aAdPositions.indexOfKey( aAdapterPosition );

			// If the position is not an ad, ~idx is the number of ads before it. If it is an ad,
			// idx is the number of ads before it. Example: ads at 3 and 7 give position 8 → 8-2 =
			// 6.
			dataPos -= idx < 0 ? ~idx : idx;
		}

		// An ad position can pass the subtraction, so the result is bounded again by the data
		// count.
		if ( dataPos >= 0 && dataPos < itemCount - ( aAdPositions != null ? aAdPositions.size() : 0 ) )
		{
			return dataPos;
		}
		return -1;
	}

	protected int mapDataToAdapterPosition( final int aPosition )
	{
		if ( aPosition < 0 )
		{
			return -1;
		}

		final int itemCount = getItemCount();

		if ( aPosition >= itemCount )
		{
			return -1;
		}

		int position = aPosition;
		
		
		if ( aAdPositions != null && aAdPositions.size() > 0 )
		{
			final int count = aAdPositions.size();

			// Walks the ads in ascending order, shifting past each one at or before the running
			// position. Example: ads at 0 and 5 with data 4 give 5, then 6.
			for ( int i = 0; i < count; i++ )
			{
				final int key = aAdPositions.keyAt( i );

				if ( key <= position )
				{
					position++;
				}
				else
				{
					break;
				}
			}
		}

		if ( position >= itemCount )
		{
			return -1;
		}

		return position;
	}

	/**
	 * Updates the ad placement positions (i.e. if the data source has been altered).
	 * 
	 * @param aDataCount Number of entries within data model, excluding ads
	 * @param aAdItemCount Line item count to subtract from data model (i.e. description)
	 * @return Object count including ads
	 */
	protected int refillAdPositions( final int aDataCount, final int aAdItemCount )
	{
		final int dataCount = aDataCount;
		int itemCount = aDataCount;

		if ( aAdPositions != null )
		{
			aAdPositions.clear();
		}

		if ( dataCount > 0 && AdsFactory.isEnabled() )
		{
			final int adFlags = getAdViewFlags();

			if ( adFlags != 0 )
			{
				if ( aAdPositions == null )
				{
					aAdPositions = new SparseIntArray();
				}

				if ( AdsFactory.isInfinitePlacement( adFlags ) )
				{
					int adIdx = 0;

					// The bound is inclusive, so an ad may follow the last data item. Each
					// inserted ad shifts later keys by adIdx.
					for ( int dataIdx = 0; dataIdx <= aDataCount; dataIdx++ )
					{
						// Offsets by leading non-ad lines, such as a description, so placements
						// count from the first real item.
						final int modified = dataIdx - aAdItemCount;

						// Infinite placement uses the absolute distance, so lines before the
						// offset can also match.
						if ( AdsFactory.hasPlacementAtPosition( Math.abs( modified ), adFlags ) )
						{
							aAdPositions.put( dataIdx + adIdx++, Math.abs( modified ) );
						}
					}
				}
				else
				{
					int adIdx = 0;

					for ( int dataIdx = 0; dataIdx <= aDataCount; dataIdx++ )
					{
						final int modified = dataIdx - aAdItemCount;

						if ( AdsFactory.hasPlacementAtPosition( modified, adFlags ) )
						{
							aAdPositions.put( dataIdx + adIdx++, modified );
						}
					}
				}

				// The returned count includes ads. Callers must use it as their item count so that
				// the mapping methods stay consistent.
				itemCount += aAdPositions.size();
			}
		}

		return itemCount;
	}

	/**
	 * @param aRoot
	 * @return ad view holder or null if no ad view could be created
	 */
	protected AdViewHolder createAdViewHolder( final ViewGroup aRoot )
	{
		return createAdViewHolder( aRoot, aLastAdPlacementPosition, getAdViewFlags(), getAdsExtraData() );
	}

	/**
	 * @param aRoot
	 * @param aExtraData
	 * @return ad view holder or null if no ad view could be created
	 */
	protected AdViewHolder createAdViewHolder( final ViewGroup aRoot, final AdsExtraData aExtraData )
	{
		return createAdViewHolder( aRoot, aLastAdPlacementPosition, getAdViewFlags(), aExtraData );
	}

	/**
	 * @param aRoot the RecyclerView the holder is created for
	 * @param aPlacementPosition
	 * @param aAdViewFlags
	 * @param aData
	 * @return ad view holder or null if no ad view could be created
	 */
	protected AdViewHolder createAdViewHolder( final ViewGroup aRoot, final int aPlacementPosition, final int aAdViewFlags, final AdsExtraData aData )
	{
		// aRoot is expected to be a RecyclerView that has a layout manager set.
		final RecyclerView.LayoutParams layoutParams = ( ( RecyclerView )aRoot ).getLayoutManager().generateDefaultLayoutParams();
		
		layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;

		// AdsFactory may return null, for example when no ad is available, and then no holder is
		// created.
		final View adView = AdsFactory.createView( aRoot.getContext(), aPlacementPosition, aAdViewFlags, null, aData );

		if ( adView == null )
		{
			return null;
		}

		adView.setLayoutParams( layoutParams );

		return new AdViewHolder( adView );
	}

	/**
	 * @return ad view flags, 0 if no ads should be shown
	 */
	protected int getAdViewFlags()
	{
		return 0;
	}

	/**
	 * @return extra data passed to created ad views
	 */
	protected AdsExtraData getAdsExtraData()
	{
		return null;
	}

	/**
	 * @return time of the item at the given adapter position
	 */
	public int getItemTime( final int aAdapterPosition )
	{
		return 0;
	}

	/**
	 * @return handler on the main looper, or null if no RecyclerView is attached
	 */
	protected final Handler getHandler()
	{
		if ( aHandler == null )
		{
			if ( aRecyclerViews == null || aRecyclerViews.isEmpty() )
			{
				return null;
			}

			// The handler is created lazily and only while a RecyclerView is attached. After the
			// last detach it is dropped, together with its pending messages.
			aHandler = new Handler( Looper.getMainLooper(), new HandlerCallback() );
		}

		return aHandler;
	}

	protected boolean handleMessage( final android.os.Message aMessage )
	{
		return false;
	}

	protected int scrollPositionOffset( final int aOffset )
	{
		return 0;
	}

	public void restoreState( final SparseArray<Parcelable> aContainer )
	{
	}

	public void saveState( final SparseArray<Parcelable> aContainer )
	{
	}

	public abstract void setOnBroadcastClickListener( final OnBroadcastClickListener aOnBroadcastClickListener );

	public void triggerRefresh()
	{

	}

	protected void distributeOnBroadcastListener( final OnBroadcastClickListener aListener )
	{
		if ( aRecyclerViews == null || aRecyclerViews.isEmpty() )
		{
			return;
		}

		for ( final RecyclerView rv : aRecyclerViews )
		{

			int i = rv.getChildCount();
			// Only visible children are updated. Holders bound later have to receive the listener
			// during binding.
			while ( --i >= 0 )
			{
				final View child = rv.getChildAt( i );

				final RecyclerView.ViewHolder holder = rv.getChildViewHolder( child );

				if ( holder instanceof AbstractBroadcastViewHolder )
				{
					( ( AbstractBroadcastViewHolder )holder ).setOnBroadcastClickListener( aListener );
				}
			}
		}
	}

	/**
	 * 
	 * @param aOnEmptyListener
	 */
	public void setOnEmptyListener( final OnEmptyListener aOnEmptyListener )
	{
		this.aOnEmptyListener = aOnEmptyListener;
	}

	/**
	 * 
	 * @param aIsEmpty
	 */
	protected void notifyEmptyChanged( final boolean aIsEmpty )
	{
		if ( aOnEmptyListener != null )
		{
			aOnEmptyListener.onEmptyChanged( aIsEmpty );
		}
	}

	public void setOnErrorListener( final OnErrorListener aOnErrorListener )
	{
		this.aOnErrorListener = aOnErrorListener;
	}

	/**
	 * 
	 * @param aMessage
	 */
	protected void notifyError( final String aMessage )
	{
		if ( aOnErrorListener != null )
		{
			aOnErrorListener.onError( aMessage );
		}
	}

}
