package de.evlator.ui;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import de.evlator.gong.model.session.AbstractSession;

/**
 * Abstract utility {@link android.widget.Adapter} that observes an optional {@link DataSetObservable}
 * while it is being observed itself.
 * 
 * @see android.widget.BaseAdapter
 */
public abstract class BaseAdapter extends android.widget.BaseAdapter
{
  //{{ FIELDS

  private final DataSetObservable aSessionObservable;
  /**
   * Created lazily by getSessionObserver and reused, so the same instance can be unregistered
   * later.
   */
  private DataSetObserver aSessionObserver;
  /**
   * Session fetched when observing starts and released when it stops.
   */
  private AbstractSession aSession;

  private int aObserverCount;

  //}}

  //{{ METHODS

  /**
   * Constructor.
   * 
   * @param aSessionObservable Observable for listening to events (optional, see {@link #notifyObservableChanged} and {@link #notifyObservableInvalidated}).
   */
  protected BaseAdapter(DataSetObservable aSessionObservable)
  {
    super();

    this.aSessionObservable = aSessionObservable;
  }

  /**
   * Returns {@code true} if this {@link BaseAdapter} is currently listening.
   * 
   * @return {@code true} if this {@link BaseAdapter} is currently being observed.
   * @see #startObserving
   * @see #stopObserving
   */
  protected final boolean isObserved()
  {
    return( aObserverCount != 0 );
  }

  /**
   * {@inheritDoc}.<br>
   * Re(implemented) to start observing events or to simply count them.
   */
  @Override
  public final void registerDataSetObserver(DataSetObserver observer)
  {
    super.registerDataSetObserver(observer);

    // Only the first registration starts observing; later ones are just counted.
    if ((aObserverCount++) == 0)
    {
      startObserving();
    }
  }

  /**
   * {@inheritDoc}.<br>
   * Re(implemented) to stop observing events or to simply count them.
   */
  @Override
  public final void unregisterDataSetObserver(DataSetObserver observer)
  {
    super.unregisterDataSetObserver(observer);

    // Observing stops only when the last observer goes away; unbalanced unregister calls would
    // drive the count negative.
    if ((--aObserverCount) == 0)
    {
      stopObserving();
    }
  }

  /**
   * Notifies any {@link DataSetObserver} registered at the observable passed to the constructor.<br>
   * Can be used to notify non-{@link android.widget.BaseAdapter} listeners (see {@link #registerDataSetObserver} and {@link #unregisterDataSetObserver}).<br>
   * This is accomplished by a call to {@link DataSetObservable#notifyChanged} only.<br>
   * Do not call this method from {@link #startObserving} but only while observing.
   * 
   * @see #notifyObservableInvalidated
   */
  protected final void notifyObservableChanged()
  {
    if (aSessionObservable != null)
    {
      aSessionObservable.notifyChanged();
    }
  }

  /**
   * Notifies any {@link DataSetObserver} registered at the observable passed to the constructor.<br>
   * Can be used to notify non-{@link android.widget.BaseAdapter} listeners (see {@link #registerDataSetObserver} and {@link #unregisterDataSetObserver}).<br>
   * This is accomplished by a call to {@link DataSetObservable#notifyInvalidated} only.<br>
   * Do not call this method from {@link #startObserving} but only while observing.
   * 
   * @see #notifyObservableChanged
   */
  protected final void notifyObservableInvalidated()
  {
    if (aSessionObservable != null)
    {
      aSessionObservable.notifyInvalidated();
    }
  }

  /**
   * Returns the session observer, creating it on first use. It calls the following methods:
   * <ul>
   * <li>{@link android.widget.BaseAdapter#notifyDataSetChanged}</li>
   * <li>{@link android.widget.BaseAdapter#notifyDataSetInvalidated}</li>
   * <li>{@link #observedChanged}</li>
   * <li>{@link #observedInvalidated}</li>
   * </ul>
   */
  protected final DataSetObserver getSessionObserver()
  {
    if (aSessionObserver == null)
    {
      aSessionObserver = new DataSetObserver()
      {
        @Override
        public void onChanged()
        {
          observedChanged();
          notifyDataSetChanged();
        }

        @Override
        public void onInvalidated()
        {
          observedInvalidated();
          notifyDataSetInvalidated();
        }
      };
    }
    return(aSessionObserver);
  }

  /**
   * Starts any data observations, usually completed with a call to {@link #stopObserving}.<br>
   * Can be overwritten to start further observations.
   * 
   * @see #getSessionObserver
   * @see #stopObserving
   */
  protected void startObserving()
  {
    if (aSessionObservable != null)
    {
      aSessionObservable.registerObserver(getSessionObserver());
    }

    // An existing session is reused across restarts only if stopObserving did not clear it.
    if (aSession == null)
    {
      aSession = AbstractSession.getInstance();
    }
    // Only registers with the session when a session observable already created the observer;
    // without one, the session is fetched but not followed.
    if (aSessionObserver != null)
    {
      // also follow changes of the current channel groups mode
      aSession.aCurrentChannelGroupsModeObservable.registerObserver(aSessionObserver);
    }
  }

  /**
   * Stops any data observations started with a call to {@link #startObserving}.<br>
   * Can be overwritten to stop further observations.
   * 
   * @see {@link #startObserving}
   */
  protected void stopObserving()
  {
    if (aSessionObserver != null)
    {
      // Unregisters from both sources with the same observer instance used for registering.
      if (aSessionObservable != null)
      {
        aSessionObservable.unregisterObserver(aSessionObserver);
      }
      if (aSession != null)
      {
        aSession.aCurrentChannelGroupsModeObservable.unregisterObserver(aSessionObserver);
        // Cleared so the next startObserving fetches the current session.
        aSession = null;
      }
    }
  }

  /**
   * When this {@link BaseAdapter} observes an {@link android.database.Observable} and it notifies this {@link BaseAdapter} of changes,
   * this method is called before {@link android.widget.BaseAdapter#notifyDataSetChanged notifyDataSetChanged()} is called.<br>
   * This method should be implemented if it is necessary that this {@link BaseAdapter} internals must be aligned to outside participants.<br>
   * This method must not be called directly, it's called from the observer returned by {@link #getSessionObserver} only.
   * 
   * @see {@link #observedInvalidated}
   */
  protected void observedChanged()
  {
    // EMPTY
  }

  /**
   * When this {@link BaseAdapter} observes an {@link android.database.Observable} and it notifies this {@link BaseAdapter} of changes,
   * this method is called before {@link android.widget.BaseAdapter#notifyDataSetInvalidated notifyDataSetInvalidated()} is called.<br>
   * This method should be implemented if it is necessary that this {@link BaseAdapter} internals must be aligned to outside participants.<br>
   * This method must not be called directly, it's called from the observer returned by {@link #getSessionObserver} only.
   * 
   * @see {@link #observedChanged}
   */
  protected void observedInvalidated()
  {
    // EMPTY
  }

  //}}
}
