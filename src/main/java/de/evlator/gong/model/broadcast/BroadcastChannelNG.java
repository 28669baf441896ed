/*
 * Groups the broadcasts of one channel, with an id, a fixed sparse flag and a genres value.
 * sparse() gives a sparse view of a channel, and the factory makes a channel whose only broadcast
 * is a placeholder for a given day.
 */
package de.evlator.gong.model.broadcast;

public class BroadcastChannelNG
{
public static final BroadcastChannelNG[] EMPTY = new BroadcastChannelNG[0];

public final int channelId;
public final boolean sparse;
public BroadcastNG[] broadcasts = BroadcastNG.EMPTY;
public int genres;

public BroadcastChannelNG(int channelId, boolean sparse)
{
	this.channelId = channelId;
	this.sparse = sparse;
}

/**
 * Returns this when already sparse; otherwise it returns a new sparse channel that shares the same
 * broadcasts array but resets genres to 0.
 */
BroadcastChannelNG sparse()
{
	if (sparse)
		return this;

	final BroadcastChannelNG r = new BroadcastChannelNG(channelId, true);
	r.broadcasts = broadcasts;

	return r;
}

/**
 * The day number is passed through BroadcastFactoryNG.alignRemoteDay before the placeholder is
 * built, and the channel itself is marked non-sparse.
 */
public static BroadcastChannelNG createChannelPlaceHolderForDay(int channelId, final int dayNum)
{
	final BroadcastChannelNG result = new BroadcastChannelNG(channelId, false);

	result.broadcasts = new BroadcastNG[1];
	result.broadcasts[0] = BroadcastNG.createPlaceHolderBroadcast(BroadcastFactoryNG.alignRemoteDay(dayNum), result.channelId);

	return result;
}
}
