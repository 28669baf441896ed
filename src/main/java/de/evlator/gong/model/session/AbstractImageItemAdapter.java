/*
 * Adds integer-id lookups for image items. getItemId reports each item's own id, in line with the
 * stable ids the parent promises. Every id query goes through getItemPosition(int), which searches
 * getItems() and returns -1 for an id that no item has.
 */
package de.evlator.gong.model.session;

import android.database.DataSetObservable;

import de.evlator.gong.model.AbstractImageItem;

public abstract class AbstractImageItemAdapter<T extends AbstractImageItem<T>> extends AbstractItemAdapter<T>
{

    protected AbstractImageItemAdapter(AbstractSession pSession, DataSetObservable pDataSetObservable)
    {
        super(pSession, pDataSetObservable);
    }

    @Override
    public long getItemId(int pPosition)
    {

        return getItem(pPosition).getId();
    }

    public boolean hasItem(int pId)
    {

        return getItemPosition(pId) != -1;
    }

    public int getItemPosition(int pId)
    {

        return AbstractImageItem.findItemPosition(pId, getItems());
    }

    @Override
    public int getItemPosition(T pItem)
    {

        return getItemPosition(pItem.mId);
    }

    /**
     * Returns null when no item has pId; otherwise returns the item at the found position.
     */
    public T getItemById(int pId)
    {

        int aPosition = getItemPosition(pId);

        if (aPosition != -1) {

            return getItem(aPosition);
        }

        return null;
    }
}
