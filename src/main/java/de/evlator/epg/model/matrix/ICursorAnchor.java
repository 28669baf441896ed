/*
 * Parcelable marker for a position created by a cursor, which can later be passed back to move the
 * cursor.
 */
package de.evlator.epg.model.matrix;

import android.os.Parcelable;

public interface ICursorAnchor extends Parcelable {
}
