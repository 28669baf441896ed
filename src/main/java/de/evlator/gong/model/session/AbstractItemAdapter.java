/*
 * Base list adapter over an item array that the subclass supplies, holding the session passed in
 * at construction. getItem and getCount read getItems() on every call, so the adapter always shows
 * whatever array the subclass returns at that moment.
 */
package de.evlator.gong.model.session;

import android.database.DataSetObservable;

import de.evlator.gong.model.AbstractItem;
import de.evlator.ui.BaseAdapter;

public abstract class AbstractItemAdapter<T extends AbstractItem<?>> extends BaseAdapter
{

    protected final AbstractSession aSession;

    protected AbstractItemAdapter(AbstractSession pSession, DataSetObservable pDataSetObservable)
    {
        super(pDataSetObservable);
        
        this.aSession = pSession;
    }

    @Override
    public boolean hasStableIds()
    {

        return true;
    }

    @Override
    public T getItem(int pPosition)
    {

        return getItems()[pPosition];
    }

    @Override
    public int getCount()
    {

        return getItems().length;
    }

    /**
     * Returns true unless getItemPosition reports -1, so implementations must return -1 for items
     * that are absent.
     */
    public boolean hasItem(T pItem)
    {

        return getItemPosition(pItem) != -1;
    }

    public abstract int getItemPosition(long pId);

    public abstract int getItemPosition(T pItem);

    protected abstract T[] getItems();

    public AbstractSession getSession()
    {

        return aSession;
    }
}
