package de.evlator.ui;

/**
 * Adapter whose items can be added, removed and reordered, either as objects or by long
 * identifier.
 */
public interface ModifyAdapter<T> {
	/**
	 * An T shall be added to the list.
	 *
	 * @param pItem The item that shall be added.
	 * @return <b>true</b> if pItem has been added.
	 */
	boolean addItem(T pItem);

	/**
	 * An item shall be added to the list.
	 *
	 * @param pId The identifier for pItem.
	 * @return <b>true</b> if pItem has been added.
	 */
	boolean addItem(long pId);

	/**
	 * Check if pId is an existing identifier in this adapter.
	 *
	 * @param pId The identifier that shall be checked.
	 * @return <b>true</b> if pId is known.
	 */
	boolean hasItem(long pId);

	/**
	 * An T shall be removed from the list.
	 *
	 * @param pItem The item identifier that shall be removed.
	 * @return <b>true</b> if pItem has been removed.
	 */
	boolean removeItem(T pItem);

	/**
	 * An specific item shall be removed from the list.
	 *
	 * @param pId The item identifier that shall be removed.
	 * @return <b>true</b> if pItem has been removed.
	 */
	boolean removeItem(long pId);

	/**
	 * An item shall be sorted before a specified item.
	 *
	 * @param pItem   The item that shall be sorted.
	 * @param pBefore The item that shall be before pItem. -1 for first place.
	 * @return <b>true</b> if pItem has been moved, <b>false</b> if pItem and/or pBefore
	 * has not been found.
	 */
	boolean sortItem(T pItem, long pBefore);

	/**
	 * An specific item shall be sorted before a specified item.
	 *
	 * @param pId     The identifier of the item that shall be sorted.
	 * @param pBefore The identifier of the item that shall be before pItem. -1 for first place.
	 * @return <b>true</b> if pItem has been moved, <b>false</b> if pItem and/or pBefore
	 * has not been found.
	 */
	boolean sortItem(long pId, long pBefore);

	/**
	 * Check if this adapter could be modified.
	 *
	 * @return <b>false</b> if all modifications shall be suppressed.
	 */
	boolean isModifiable();

	/**
	 * Get the identifier of the item which has been set by {@link #setMovingItem(long)} to be ignored.
	 *
	 * @return The identifier of the moving item.
	 * @see #setMovingItem(long)
	 */
	long getMovingItemId();

	/**
	 * Set the item with pId as moving item. It means this item is to be ignored when this adapter has to deliver
	 * items based on a given position.
	 *
	 * @param pId The identifier of the moving item.
	 * @return <b>true</b> if the previous moving item identifier differs.
	 * @see #getMovingItemId()
	 */
	boolean setMovingItem(long pId);
}
