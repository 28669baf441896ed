/*
 * Presents a wrapped BaseAdapter as its own list and page adapter, forwarding item, view and flag
 * queries to it and returning defaults for count, stable ids, view type count and enabled state
 * when no adapter is set. Change and invalidation events from the wrapped adapter are passed on
 * through one lazily built observer to the observers registered here. The wrapped adapter is
 * observed only while at least one outside observer is registered, and swapping adapters moves
 * that subscription to the new one.
 */
package de.evlator.ui.util;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.evlator.ui.PageAdapter;

public class WrappedAdapter<T, U extends BaseAdapter> extends BaseAdapter implements PageAdapter {
    /**
     * Holds the outside observers, and every notification from this adapter goes through it.
     */
    private DataSetObservable mObservable = new DataSetObservable();

    protected U mAdapter;
    private DataSetObserver mObserver;
    private int mObserverCount;

    public WrappedAdapter() {
        super();
    }

    public WrappedAdapter(U adapter) {
        super();
        setAdapter(adapter);
    }

    /**
     * Creates the relay observer once and reuses it, so the same instance can later be
     * unregistered from the wrapped adapter.
     */
    protected final synchronized DataSetObserver getObserver() {
        if (null == mObserver)
            mObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    WrappedAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    WrappedAdapter.this.notifyDataSetInvalidated();
                }
            };

        return mObserver;
    }

    public final void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);

        // Only the first outside observer hooks the relay into the wrapped adapter and calls
        // startObserving; later ones just join the observable.
        if (0 == mObserverCount++) {
            if (null != mAdapter) {
                mAdapter.registerDataSetObserver(getObserver());
            }

            startObserving();
        }
    }

    public final void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);

        // When the count drops back to zero, the relay is detached and stopObserving runs,
        // mirroring registration.
        if (0 == --mObserverCount) {
            if (null != mAdapter) {
                mAdapter.unregisterDataSetObserver(getObserver());
            }

            stopObserving();
        }
    }

    public void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

    public void notifyDataSetInvalidated() {
        mObservable.notifyInvalidated();
    }

    public U getAdapter() {
        return mAdapter;
    }

    public synchronized void setAdapter(U object) {
        if (mAdapter != object) {
            // The old adapter is subscribed only while observers exist, so it is detached under
            // that same condition before the swap.
            if (null != mAdapter && 0 != mObserverCount)
                mAdapter.unregisterDataSetObserver(mObserver);

            mAdapter = object;

            if (null != mAdapter && 0 != mObserverCount) {
                mAdapter.registerDataSetObserver(getObserver());
                // Tells current observers the contents changed, since the new adapter may hold
                // different data.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Hook for subclasses that runs when the first observer registers; stopObserving runs when the
     * last one leaves.
     */
    protected void startObserving() {
    }

    protected void stopObserving() {
    }

    public int getCount() {
        return (null != mAdapter) ? mAdapter.getCount() : 0;
    }

    @SuppressWarnings("unchecked")
    public T getItem(int position) {
        return (T) mAdapter.getItem(position);
    }

    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return mAdapter.getView(position, convertView, parent);
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return mAdapter.getDropDownView(position, convertView, parent);
    }

    public View getPageView(int position, View convertView, ViewGroup parent) {
        if (null != mAdapter && mAdapter instanceof PageAdapter)
            return ((PageAdapter) mAdapter).getPageView(position, convertView, parent);

        return mAdapter.getView(position, convertView, parent);
    }

    public boolean areAllItemsEnabled() {
        return (null != mAdapter) ? mAdapter.areAllItemsEnabled() : true;
    }

    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    public boolean hasStableIds() {
        return (null != mAdapter) ? mAdapter.hasStableIds() : false;
    }

    public int getViewTypeCount() {
        return (null != mAdapter) ? mAdapter.getViewTypeCount() : 1;
    }

    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }
}
