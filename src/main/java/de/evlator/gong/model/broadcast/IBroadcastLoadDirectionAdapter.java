/*
 * Packs a load direction into one int: the high bit is the expand flag and the low 31 bits are the
 * position, so 0x80000005 means expand at position 5.
 */
package de.evlator.gong.model.broadcast;

public interface IBroadcastLoadDirectionAdapter
{
	public static final int LOAD_DIRECTION_INVALID = 0;
	public static final int LOAD_DIRECTION_POSITION_MASK = 0x7fffffff;
	public static final int LOAD_DIRECTION_FLAG_MASK = 0x80000000;
	public static final int LOAD_DIRECTION_FLAG_EXPAND = 0x80000000;

	public int calculateLoadDirection(BroadcastDataNG broadcastData);
}
