package de.evlator.epg.model;

import de.evlator.gong.model.broadcast.BroadcastNG;

/**
 * BroadcastProvider
 */
public interface IBroadcastProvider
{
	/**
	 * Mutable result holder that the caller reuses across lookups. The provider fills broadcast
	 * and maybeLoading.
	 */
	public class BroadcastTarget
	{
		public BroadcastNG broadcast;

		/**
		 * Set when the broadcast may still be loading, so an empty result need not be final.
		 */
		public boolean maybeLoading;

		public BroadcastTarget()
		{
		}
	}

	/**
	 * Returns true if a broadcast was written into targetBroadcast.
	 */
	public boolean getBroadcastAfterByPos( final int aChannelId, int aDay, int aBroadcastPos, BroadcastTarget targetBroadcast );

	/**
	 * @param aChannelId ChannelId (NOT the position)
	 * @param aTime over whole current timerange
	 * @param targetBroadcast receives the found broadcast
	 */
	public boolean getBroadcastAfterByTime( final int aChannelId, final int aTime, BroadcastTarget targetBroadcast );

	/**
	 * The position is a broadcast index within the given day of the channel.
	 */
	public boolean getBroadcastAtByPos( final int aChannelId, int aDay, int aBroadcastPos, BroadcastTarget targetBroadcast );

	/**
	 * @param aChannelId ChannelId (NOT the position)
	 * @param aTime over whole current timerange
	 * @param targetBroadcast receives the found broadcast
	 */
	public boolean getBroadcastAtByTime( final int aChannelId, final int aTime, final BroadcastTarget targetBroadcast );

	public boolean getBroadcastBeforeByPos( final int aChannelId, int aDay, int aBroadcastPos, BroadcastTarget targetBroadcast );

	/**
	 * @param aChannelId ChannelId (NOT the position)
	 * @param aTime over whole current timerange
	 * @param targetBroadcast receives the found broadcast
	 */
	public boolean getBroadcastBeforeByTime( final int aChannelId, final int aTime, BroadcastTarget targetBroadcast );

	/**
	 * Index of aBroadcast within the channel's day.
	 */
	public int getBroadcastIdx( final int aChannelId, int aDay, BroadcastNG aBroadcast );
}
