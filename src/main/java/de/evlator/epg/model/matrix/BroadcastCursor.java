/*
 * Holds the query a broadcast cursor works from and keeps two listener lists, one for cursor
 * events and one for errors. Subclasses call updateQuery to swap the query, which notifies cursor
 * listeners with a reset. They call fireError or fireOnCursorRefresh to report the other kinds of
 * event. Each list is created on first registration, so its fire method does nothing until then.
 */
package de.evlator.epg.model.matrix;

import android.os.Parcel;
import android.os.Parcelable;

import de.evlator.epg.model.OnErrorListener;
import de.evlator.gong.model.broadcast.BroadcastNG;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BroadcastCursor implements Parcelable, ICursor<BroadcastNG> {

  BroadcastDataQuery aQuery;

  /**
   * Copy-on-write lists let the fire methods loop over a snapshot, so a listener may add or remove
   * listeners from inside its callback without breaking the loop.
   */
  CopyOnWriteArrayList<CursorListener> aCursorListeners;
  CopyOnWriteArrayList<OnErrorListener> aErrorListeners;

  BroadcastCursor() {
  }

  public final BroadcastDataQuery getQuery() {
    return aQuery;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  @Override
  public void addCursorListener(CursorListener listener) {
    if (aCursorListeners == null) {
      aCursorListeners = new CopyOnWriteArrayList<CursorListener>();
    }

    // Registering the same listener twice is treated as a caller error and throws instead of being
    // ignored.
    if (!aCursorListeners.contains(listener)) {
      aCursorListeners.add(listener);
    }
    else {
      // listener already registered
      throw new IllegalStateException("Listener " + listener + " is already registered.");
    }
  }

  @Override
  public void removeCursorListener(CursorListener listener) {
    // Removing a listener that was never added throws, and so does any removal before the list
    // exists.
    if (aCursorListeners != null && aCursorListeners.contains(listener)) {
      aCursorListeners.remove(listener);
    }
    else {
      // listener not registered
      throw new IllegalStateException("Listener " + listener + " was not registered.");
    }
  }

  @Override
  public void addOnErrorListener(OnErrorListener listener) {
    if (aErrorListeners == null) {
      aErrorListeners = new CopyOnWriteArrayList<OnErrorListener>();
    }

    if (!aErrorListeners.contains(listener)) {
      aErrorListeners.add(listener);
    }
    else {
      // listener already registered
      throw new IllegalStateException("Listener " + listener + " is already registered.");
    }
  }

  @Override
  public void removeOnErrorListener(OnErrorListener listener) {
    if (aErrorListeners != null && aErrorListeners.contains(listener)) {
      aErrorListeners.remove(listener);
    }
    else {
      // listener not registered
      throw new IllegalStateException("Listener " + listener + " was not registered.");
    }
  }

  protected void fireError(String details) {
    if (aErrorListeners != null) {
      for (OnErrorListener listener : aErrorListeners) {
        listener.onError(details);
      }
    }
  }

  public void updateQuery(BroadcastDataQuery query) {
    // Compares by identity: passing the same instance again fires nothing, while a different
    // instance with equal content still resets the listeners.
    if (aQuery != query) {
      aQuery = query;

      fireOnCursorReset();
    }
  }

  void fireOnCursorReset() {
    if (aCursorListeners != null) {
      for (CursorListener listener : aCursorListeners) {
        listener.onCursorReset();
      }
    }
  }

  void fireOnCursorRefresh() {
    if (aCursorListeners != null) {
      for (CursorListener listener : aCursorListeners) {
        listener.onCursorRefresh();
      }
    }
  }
}
