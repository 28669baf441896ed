/*
 * Carries the parcelable key of one broadcast: its id, its channel and a streaming flag. buildFrom
 * rejects inputs that cannot form a valid key. The static equals helpers compare single values and
 * arrays while allowing null.
 */
package de.evlator.gong.model.broadcast;

import android.os.Parcel;
import android.os.Parcelable;

public class ShortBroadcastInfo implements Parcelable
{
public static final ShortBroadcastInfo[] EMPTY = new ShortBroadcastInfo[0];

public static final Parcelable.Creator<ShortBroadcastInfo> CREATOR = new Parcelable.Creator<ShortBroadcastInfo>()
{
	@Override
	public ShortBroadcastInfo createFromParcel(Parcel source)
	{
		return new ShortBroadcastInfo(source);
	}

	@Override
	public ShortBroadcastInfo[] newArray(int size)
	{
		return new ShortBroadcastInfo[size];
	}
};

public long broadcastId;
public int channelId;
public boolean isStreaming;

private ShortBroadcastInfo(long broadcastId, int channelId, boolean isStreaming)
{
	this.broadcastId = broadcastId;
	this.channelId = channelId;
	this.isStreaming = isStreaming;
}

/**
 * Reads the fields in the same order that writeToParcel writes them; changing one side alone would
 * misread every later field.
 */
private ShortBroadcastInfo(Parcel source)
{
	broadcastId = source.readLong();
	channelId = source.readInt();
	isStreaming = source.readByte() == 1;
}

public static ShortBroadcastInfo buildFrom(long broadcastId, int channelId, boolean isStreaming)
{
	// Long.MIN_VALUE serves as the invalid id, and a streaming entry needs a non-zero channel; for
	// example, buildFrom(5, 0, true) returns null.
	if (broadcastId <= Long.MIN_VALUE || (isStreaming && channelId == 0))
		return null;

	return new ShortBroadcastInfo(broadcastId, channelId, isStreaming);
}

@Override
public int describeContents()
{
	return 0;
}

@Override
public void writeToParcel(Parcel dest, int flags)
{
	dest.writeLong(broadcastId);
	dest.writeInt(channelId);
	// A boolean is stored as a byte, 1 for true and 0 for false, and the parcel constructor reads
	// it back by comparing with 1.
	dest.writeByte( (byte) (isStreaming ? 1 : 0));
}

/**
 * This overloads equals rather than overriding Object.equals, so collections that call
 * equals(Object) still compare by identity.
 */
public boolean equals(ShortBroadcastInfo other)
{
	return other != null && other.broadcastId == this.broadcastId && other.channelId == this.channelId && other.isStreaming == this.isStreaming;
}

public static boolean equals(ShortBroadcastInfo info1, ShortBroadcastInfo info2)
{
	// Two nulls count as equal, and exactly one null does not.
	return info1 != null ? info1.equals(info2) : info2 == null;
}

/**
 * Arrays are equal when both are null, or when both have the same length and their elements are
 * pairwise equal by the overloaded equals.
 */
public static boolean equals(ShortBroadcastInfo[] array1, ShortBroadcastInfo[] array2)
{
	if (array1 != null && array2 != null)
	{
		if (array1.length != array2.length)
			return false;

		int i = 0;
		final int len = array1.length;
		while (i < len)
		{
			if (!array1[i].equals(array2[i]))
				return false;
			++i;
		}

		return true;
	}

	return array1 == null && array2 == null;
}

}
