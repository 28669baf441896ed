/*
 * Declares three distinct integer tags, 1 to 3, named for the kinds of dragged data.
 */
package de.evlator.gong.model;

public interface DragDataType {
  public static final int DRAG_DATA_TYPE_CHANNEL               = 0x1;
  public static final int DRAG_DATA_TYPE_CHANNELGROUP_CHANNEL  = 0x2;
  public static final int DRAG_DATA_TYPE_CHANNELGROUP          = 0x3;

}
