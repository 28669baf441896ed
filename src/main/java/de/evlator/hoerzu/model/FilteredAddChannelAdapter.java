/*
 * Wraps an AddChannelAdapter and shows only the channels whose cleaned name contains every word of
 * a filter text, compared in lower case with the German locale. setFilterText splits the text into
 * words, sorts them, removes duplicates and returns early when the set of words is unchanged.
 * notifyDataSetChanged rebuilds aItems, the wrapped positions that match. When aItemLength is -1
 * there is no filter and every position method passes positions straight through; otherwise they
 * map them through aItems. The filter is recomputed only in notifyDataSetChanged, so changes in
 * the wrapped data show here only after this wrapper is notified. ModifyAdapter and refresh calls
 * go straight to the wrapped adapter.
 */
package de.evlator.hoerzu.model;

import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.Channel;
import de.evlator.ui.ModifyAdapter;
import de.evlator.ui.util.WrappedAdapter;
import de.evlator.util.Helper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class FilteredAddChannelAdapter extends WrappedAdapter<Channel, AddChannelAdapter> implements ModifyAdapter<Channel>, IRefreshData {

	/**
	 * Orders words by String's natural order, so duplicates lie next to each other.
	 */
	private static final StringComparator COMPARATOR = new StringComparator();
	
	/**
	 * -1 means unfiltered; otherwise it is the number of valid entries at the front of aItems.
	 */
	private int aItemLength = -1;
	/**
	 * Matching wrapped positions; the array may be longer than aItemLength and is reused across
	 * rebuilds.
	 */
	private int[] aItems = Helper.EMPTY_INT_ARRAY;
	/**
	 * Sorted distinct lower-case filter words, or null when no filter is active.
	 */
	private String aFilterTexts[];
	
	public FilteredAddChannelAdapter(AddChannelAdapter pAdapter) {
		super(pAdapter);
	}

	@Override
	public void refreshData() {
		mAdapter.refreshData();
	}

	@Override
	public void notifyDataSetChanged() {
		// Filtering runs before the listeners are notified, so they see the new list.
		if (null != aFilterTexts) {
			
			// filter it
			aItemLength = 0;
			
			final int count = super.getCount();
			int text_i;
			for (int i = 0; i < count; i++) {
				final Channel channel = super.getItem(i);
				final String name = channel.getNameClean();

				// skip empty names
				if ((null != name) && (name.length() > 0)) {
					final String cmp = name.toLowerCase(Locale.GERMAN);
					// Stops at the first word the name lacks; finishing the loop means all words
					// matched. Example: "Das Erste" becomes "das erste", which contains both "das"
					// and "erst".
					for (text_i = 0; text_i < aFilterTexts.length; text_i++) {
						if (-1 == cmp.indexOf(aFilterTexts[text_i])) {
							break;
						}
					}
					
					if (text_i == aFilterTexts.length) {
						// added
						aItems = Helper.growAligned(aItems, aItemLength + 1);
						aItems[aItemLength++] = i;
					}
				}
			}
		}
		
		super.notifyDataSetChanged();
	}
	
	/**
	 * Maps a filtered position back to the wrapped adapter's position.
	 */
	public int getRealPosition(int pPosition) {
		if (-1 != aItemLength) {
			return aItems[pPosition];
		} else {
			return pPosition;
		}
	}

	@Override
	public int getCount() {
		if (-1 != aItemLength) {
			return aItemLength;
		} else {
			return super.getCount();
		}
	}

	@Override
	public Channel getItem(int pPosition) {
		if (-1 != aItemLength) {
			return super.getItem(aItems[pPosition]);
		} else {
			return super.getItem(pPosition);
		}
	}

	@Override
	public long getItemId(int pPosition) {
		if (-1 != aItemLength) {
			return super.getItemId(aItems[pPosition]);
		} else {
			return super.getItemId(pPosition);
		}
	}

	@Override
	public int getItemViewType(int pPosition) {
		if (-1 != aItemLength) {
			return super.getItemViewType(aItems[pPosition]);
		} else {
			return super.getItemViewType(pPosition);
		}
	}

	@Override
	public View getPageView(int pPosition, View pConvertView, ViewGroup pParent) {
		if (-1 != aItemLength) {
			return super.getPageView(aItems[pPosition], pConvertView, pParent);
		} else {
			return super.getPageView(pPosition, pConvertView, pParent);
		}
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		if (-1 != aItemLength) {
			return super.getView(aItems[pPosition], pConvertView, pParent);
		} else {
			return super.getView(pPosition, pConvertView, pParent);
		}
	}

	@Override
	public View getDropDownView(int pPosition, View pConvertView, ViewGroup pParent) {
		if (-1 != aItemLength) {
			return super.getDropDownView(aItems[pPosition], pConvertView, pParent);
		} else {
			return super.getDropDownView(pPosition, pConvertView, pParent);
		}
	}

	public void setFilterText(String pText) {
		if (null == pText) {
			if (null != aFilterTexts) {
				aFilterTexts = null;
				aItemLength = -1;
				notifyDataSetChanged();
			}
			return;
		}

		// Splits on runs of spaces. Text made only of spaces gives no words and clears the filter
		// like null does.
		final String[] items = pText.toLowerCase(Locale.GERMAN).split(" +");

		if ((null == items) || (0 == items.length)) {
			if (null != aFilterTexts) {
				aFilterTexts = null;
				aItemLength = -1;
				notifyDataSetChanged();
			}
			return;
		}

		// Sorting makes duplicates adjacent and makes the comparison with the previous filter
		// independent of word order.
		Arrays.sort(items, COMPARATOR);
		
		// remove duplicates
		int items_i = 0;
		// items_i counts removed duplicates and shrinks the live length. Each duplicate is
		// overwritten by shifting the rest left, and j steps back to recheck the same slot.
		// Example: ["a","a","b"] becomes ["a","b","b"] with live length 2.
		for (int j = 1; j < items.length - items_i; j++) {
			if (items[j].equals(items[j - 1])) {
				// remove one items (copy the items which are existing)
				System.arraycopy(items, j + 1, items, j, items.length - j - (items_i++) - 1);
				j--;
			}
		}
		
		// optimize same filter text
		if ((null != aFilterTexts) && (aFilterTexts.length == items.length - items_i)) {
			int text_i;
			for (text_i = 0; text_i < aFilterTexts.length; text_i++) {
				if (!aFilterTexts[text_i].equals(items[text_i])) {
					break;
				}
			}
			
			if (text_i == aFilterTexts.length) {
				return;
			}
		}
		
		aFilterTexts = Helper.resize(items, items.length - items_i);
		aItemLength = -1;
		notifyDataSetChanged();
	}
	
	@Override
	public boolean isModifiable() {
		return mAdapter.isModifiable();
	}

	@Override
	public boolean addItem(long pItem) {
		return mAdapter.addItem(pItem);
	}

	@Override
	public boolean addItem(Channel pItem) {
		return mAdapter.addItem(pItem);
	}

	@Override
	public boolean removeItem(long pItemId) {
		return mAdapter.removeItem(pItemId);
	}

	@Override
	public boolean removeItem(Channel pItem) {
		return mAdapter.removeItem(pItem);
	}

	@Override
	public boolean sortItem(long pFromItemId, long pToEntryId) {
		return mAdapter.sortItem(pFromItemId, pToEntryId);
	}

	@Override
	public boolean sortItem(Channel pFromItem, long pToEntryId) {
		return mAdapter.sortItem(pFromItem, pToEntryId);
	}

	@Override
	public long getMovingItemId() {
		return mAdapter.getMovingItemId();
	}

	@Override
	public boolean setMovingItem(long pItemId) {
		return mAdapter.setMovingItem(pItemId);
	}

	@Override
	public boolean hasItem(long pItemId) {
		return mAdapter.hasItem(pItemId);
	}

	/**
	 * Natural String comparison, used only for sorting filter words.
	 */
	private static class StringComparator implements Comparator<String> {
		@Override
		public int compare(String pLhs, String pRhs) {
			return pLhs.compareTo(pRhs);
		}
	}
}
