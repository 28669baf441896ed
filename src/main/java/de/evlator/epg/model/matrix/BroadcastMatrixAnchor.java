/*
 * Immutable position within the broadcast matrix, made of an hour size and position and a channel
 * size and position, that can be passed through a Parcel.
 */
package de.evlator.epg.model.matrix;

import android.os.Parcel;
import android.os.Parcelable;

public class BroadcastMatrixAnchor implements ICursorAnchor, Parcelable {


  final int hourSize;
  final int hourPos;
  final int channelSize;
  final int channelPos;

  /**
   * Reads the four fields in the same order writeToParcel writes them; changing one order without
   * the other would swap the values.
   */
  private BroadcastMatrixAnchor(Parcel in) {
    this.hourSize = in.readInt();
    this.hourPos = in.readInt();
    this.channelSize = in.readInt();
    this.channelPos = in.readInt();
  }

  BroadcastMatrixAnchor(int hourSize, int hourPos, int channelSize, int channelPos) {
    this.hourSize = hourSize;
    this.hourPos = hourPos;
    this.channelSize = channelSize;
    this.channelPos = channelPos;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.hourSize);
    dest.writeInt(this.hourPos);
    dest.writeInt(this.channelSize);
    dest.writeInt(this.channelPos);
  }

  /**
   * Creator the Android framework uses to rebuild an anchor from a Parcel.
   */
  public static final Parcelable.Creator<BroadcastMatrixAnchor> CREATOR = new Parcelable.Creator<BroadcastMatrixAnchor>() {

    @Override
    public BroadcastMatrixAnchor createFromParcel(Parcel source) {
      return new BroadcastMatrixAnchor(source);
    }

    @Override
    public BroadcastMatrixAnchor[] newArray(int size) {
      return new BroadcastMatrixAnchor[size];
    }
  };
}
