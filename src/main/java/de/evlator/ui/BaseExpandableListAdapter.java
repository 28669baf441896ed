package de.evlator.ui;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * Abstract utility {@link android.widget.ExpandableListAdapter} that observes an optional {@link DataSetObservable}
 * while it is being observed itself.
 * 
 * @see android.widget.BaseExpandableListAdapter
 */
public abstract class BaseExpandableListAdapter extends android.widget.BaseExpandableListAdapter
{
  //{{ FIELDS

  private final DataSetObservable aSessionObservable;
  private DataSetObserver aSessionObserver;

  private int aObserverCount;

  //}}

  //{{ METHODS

  /**
   * Constructor.
   * 
   * @param aSessionObservable Observable for listening to events (optional, see {@link #notifyObservableChanged} and {@link #notifyObservableInvalidated}).
   */
  protected BaseExpandableListAdapter(DataSetObservable aSessionObservable)
  {
    super();

    this.aSessionObservable = aSessionObservable;
  }

  /**
   * Returns {@code true} if this {@link BaseExpandableListAdapter} is currently listening.
   * 
   * @return {@code true} if this {@link BaseExpandableListAdapter} is currently being observed.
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

    // Observing starts on the first registered observer only; the rest are counted.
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

    // Must stay balanced with registrations, or observing stops early or never.
    if ((--aObserverCount) == 0)
    {
      stopObserving();
    }
  }

  /**
   * Notifies any {@link DataSetObserver} registered at the observable passed to the constructor.<br>
   * Can be used to notify non-{@link android.widget.BaseExpandableListAdapter} listeners (see {@link #registerDataSetObserver} and {@link #unregisterDataSetObserver}).<br>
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
   * Can be used to notify non-{@link android.widget.BaseExpandableListAdapter} listeners (see {@link #registerDataSetObserver} and {@link #unregisterDataSetObserver}).<br>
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
   * <li>{@link android.widget.BaseExpandableListAdapter#notifyDataSetChanged}</li>
   * <li>{@link android.widget.BaseExpandableListAdapter#notifyDataSetInvalidated}</li>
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
	}

  /**
   * Stops any data observations started with a call to {@link #startObserving}.<br>
   * Can be overwritten to stop further observations.
   * 
   * @see {@link #startObserving}
   */
  protected void stopObserving()
  {
    // The observer exists only if startObserving ran with an observable, so both must be present
    // to unregister.
    if ((aSessionObservable != null) && (aSessionObserver != null))
    {
      aSessionObservable.unregisterObserver(aSessionObserver);
    }
  }

  /**
   * When this {@link BaseExpandableListAdapter} observes an {@link android.database.Observable} and it notifies this {@link BaseExpandableListAdapter} of changes,
   * this method is called before {@link android.widget.BaseExpandableListAdapter#notifyDataSetChanged notifyDataSetChanged()} is called.<br>
   * This method should be implemented if it is necessary that this {@link BaseExpandableListAdapter} internals must be aligned to outside participants.<br>
   * This method must not be called directly, it's called from the observer returned by {@link #getSessionObserver} only.
   * 
   * @see {@link #observedInvalidated}
   */
  protected void observedChanged()
  {
    // EMPTY
  }

  /**
   * When this {@link BaseExpandableListAdapter} observes an {@link android.database.Observable} and it notifies this {@link BaseExpandableListAdapter} of changes,
   * this method is called before {@link android.widget.BaseExpandableListAdapter#notifyDataSetInvalidated notifyDataSetInvalidated()} is called.<br>
   * This method should be implemented if it is necessary that this {@link BaseExpandableListAdapter} internals must be aligned to outside participants.<br>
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
