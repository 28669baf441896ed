/*
 * Shows a picker for one genre and one day, and reports the choice or a cancel to a registered
 * OnGenrePickedListener. The day wheel holds 17 entries starting three days before the moment the
 * view was built, so index 3 is that day. The genre row's children are matched by position to the
 * IDs in aGenreIds. The day wheel, the submit button and both arrow buttons update or read the
 * same wheel, and getSelectedTimeInMillis and setSelectedTimeInMillis convert between wheel index
 * and time using aTimeIn as the shared reference.
 */
package de.evlator.hoerzu.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galtevo.IOnScrollChangeListener;
import com.galtevo.IWheelView;

import de.lorvanix.hoerzu.R;
import de.evlator.ui.FrameLayout;
import de.evlator.util.CalendarUtil;

import java.util.Calendar;

public class GenrePickerView extends FrameLayout {

	/**
	 * Wheel adapter for a numeric range that also sets the layout used for each wheel item.
	 */
	private class NumericWheelAdapter extends com.galtevo.NumericWheelAdapter {

		/**
		 * Constructor
		 * @param itemResource the item layout resource
		 * @param minValue the wheel min value
		 * @param maxValue the wheel max value
		 * @param format the format string
		 */
		public NumericWheelAdapter(int itemResource, int minValue, int maxValue, String format) {

			super(minValue, maxValue, format);
			setItemResource(itemResource);

		}

	}
	/**
	 * Wheel adapter over a fixed array that also sets the layout used for each wheel item.
	 */
	class ArrayWheelAdapter<T> extends com.galtevo.ArrayWheelAdapter<T> {

		/**
		 * Constructor
		 *
		 * @param itemResource the item layout resource
		 * @param items the items
		 */
		public ArrayWheelAdapter(int itemResource, T... items) {

			super(items);
			setItemResource(itemResource);

		}

	}

	public interface OnGenrePickedListener {
		public void onGenrePicked(GenrePickerView pPicker, int pGenreId, long pTimeMillis);
		public void onGenrePickerCancelled();
	}

	/**
	 * Receives picks and cancels; when null, both actions do nothing.
	 */
	private OnGenrePickedListener aOnGenrePickedListener;

	private ViewGroup aGenreList;
	private int aOldGenre = 0;
	/**
	 * Genre ID for each child of the genre list, by position, so the third child reports ID 4.
	 */
	private int[] aGenreIds = { 1, 2, 4, 3, 7, 0 };
	/**
	 * Reference moment for the whole view; the date labels and every wheel-index-to-time
	 * conversion are offsets in days from it.
	 */
	private long aTimeIn = System.currentTimeMillis();

	public GenrePickerView(Context pContext) {
		this(pContext, null);
	}

	public GenrePickerView(Context pContext, AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public GenrePickerView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		// inflate layout
		inflate(getContext(), R.layout.popup_genre_picker_ng, this);

		// initialize spinner wheel list for dates
		final CharSequence[] tDates = new CharSequence[17];
		tDates[3] = "Heute";
		final Calendar tCalendar = Calendar.getInstance();
		tCalendar.setTimeInMillis(aTimeIn);
		// Start three days back so that the loop below puts the day of aTimeIn at index 3.
		tCalendar.add(Calendar.DAY_OF_YEAR, -3);
		for (int i = 0; i < tDates.length; i++) {
			// The label is built from seconds since the epoch, cast to int, for each of the 17
			// consecutive days.
			tDates[i] = CalendarUtil.formatDaySelection(getContext(), (int)(tCalendar.getTimeInMillis() / 1000L), null);
			tCalendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		// Shared by the submit button and a click on the day wheel, so both report the current
		// genre and day the same way.
		final OnClickListener tListener = new OnClickListener() {
			@Override
			public void onClick(View pView) {
				final int tGenreId = getSelectedGenre();
				final long tTimeInMillis = getSelectedTimeInMillis();
				if (aOnGenrePickedListener != null) {
					aOnGenrePickedListener.onGenrePicked(GenrePickerView.this, tGenreId, tTimeInMillis);
				}
			}
		};
		final View tShadow = findViewById(R.id.date_shadow_right);
		final View tNext = findViewById(de.lorvanix.base.R.id.date_next);
		final View tPrev = findViewById(de.lorvanix.base.R.id.date_prev);
		final IOnScrollChangeListener tOnScrollChangeListener = new IOnScrollChangeListener() {
			@Override
			public void onScrollChanged(View pView, int pDx, int pDy, int pOx, int pOy) {
				// At offset 0 the first item is in view, so the previous arrow hides; at offset
				// pOx the next arrow and right shadow hide.
				final boolean tIsFirst = (pDx == 0);
				final boolean tIsLast = (pDx == pOx);
				if (tPrev != null) {
					tPrev.setVisibility(tIsFirst ? View.GONE : View.VISIBLE);
				}
				if (tShadow != null) {
					tShadow.setVisibility(tIsLast ? View.GONE : View.VISIBLE);
				}
				if (tNext != null) {
					tNext.setVisibility(tIsLast ? View.GONE : View.VISIBLE);
				}
			}
		};
		final IWheelView tDate = getWheel(de.lorvanix.base.R.id.date);
		tDate.setViewAdapter(new ArrayWheelAdapter<CharSequence>(de.lorvanix.base.R.layout.item_datetime_date, tDates));
		// Every date entry is made visible at once, so the wheel shows all 17 days.
		tDate.setVisibleItems(tDate.getViewAdapter().getItemsCount());
		tDate.setOnClickListener(tListener);
		tDate.setOnScrollChangeListener(tOnScrollChangeListener);
		// Start on index 3, the day of aTimeIn.
		setWheelValue(de.lorvanix.base.R.id.date, 3);

		// initialize button
		final View tSubmit = findViewById(de.lorvanix.base.R.id.submit);
		if (tSubmit != null) {
			tSubmit.setOnClickListener(tListener);
		}
		final View tCancel = findViewById(de.lorvanix.base.R.id.cancel);
		if (tCancel != null) {
			tCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View pView) {
					if (aOnGenrePickedListener != null) {
						aOnGenrePickedListener.onGenrePickerCancelled();
					}
				}
			});
		}

		// initialize arrows
		if (tPrev != null) {
			tPrev.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View pView) {
					final IWheelView tDate = getWheel(de.lorvanix.base.R.id.date);
					if (tDate != null) {
						int tSel = tDate.getCurrentItem();
						// Stops at the first entry, so pressing previous there does nothing.
						if (tSel > 0) {
							tDate.setCurrentItem(tSel - 1);
						}
					}
				}
			});
		}
		if (tNext != null) {
			tNext.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View pView) {
					final IWheelView tDate = getWheel(de.lorvanix.base.R.id.date);
					if (tDate != null) {
						int tSel = tDate.getCurrentItem();
						// Stops at the last entry, so pressing next there does nothing.
						if (tSel + 1 < tDate.getItemCount()) {
							tDate.setCurrentItem(tSel + 1);
						}
					}
				}
			});
		}

		// initialize genre list
		final View tGenreList = findViewById(R.id.genre_list);
		// Genre handling is set up only if the layout provides a ViewGroup with this ID; otherwise
		// getSelectedGenre returns -1.
		if (tGenreList instanceof ViewGroup) {
			aGenreList = (ViewGroup) tGenreList;
			setupGenreList();
		}

	}

	private IWheelView getWheel(int pId) {
		return (IWheelView)findViewById(pId);
	}

	private int getWheelValue(int pId) {
		return getWheel(pId).getCurrentItem();
	}

	private void setWheelValue(int pId, int pValue) {
		getWheel(pId).setCurrentItem(pValue);
	}

	/**
	 * Returns the ID of the first selected child by its position in aGenreIds, or -1 if no child
	 * is selected or there is no list.
	 */
	public int getSelectedGenre() {
		if (aGenreList != null && aGenreList.getChildCount() > 0) {
			for (int i = 0; i < aGenreList.getChildCount(); i++) {
				final View tChild = aGenreList.getChildAt(i);
				if (tChild != null && tChild.isSelected()) {
					return aGenreIds[i];
				}
			}
		}
		return -1;
	}

	private void setupGenreList() {
		final OnClickListener tListener = new OnClickListener() {
			@Override
			public void onClick(View pView) {
				// Keeps exactly one child selected: clicking a selected child does nothing, and
				// clicking another one selects it and clears the rest.
				if (!pView.isSelected() && aGenreList != null) {
					for (int i = 0; i < aGenreList.getChildCount(); i++) {
						final View tChild = aGenreList.getChildAt(i);
						if (tChild != null) {
							if (tChild == pView) {
								tChild.setSelected(true);
							} else {
								tChild.setSelected(false);
							}
						}
					}
				}
			}
		};
		if (aGenreList != null) {
			for (int i = 0; i < aGenreList.getChildCount(); i++) {
				final View tChild = aGenreList.getChildAt(i);
				if (tChild != null) {
					tChild.setOnClickListener(tListener);
				}
			}
		}
	}

	/**
	 * Keeps the hour and minute of aTimeIn, clears seconds and milliseconds, and shifts by the
	 * wheel index minus 3 days. For example, index 5 gives two days after aTimeIn.
	 */
	public long getSelectedTimeInMillis() {
		final Calendar tCalendar = Calendar.getInstance();
		tCalendar.setTimeInMillis(aTimeIn);
		tCalendar.set(Calendar.SECOND, 0);
		tCalendar.set(Calendar.MILLISECOND, 0);
		tCalendar.add(Calendar.DAY_OF_YEAR, getWheelValue(de.lorvanix.base.R.id.date) - 3);
		return tCalendar.getTimeInMillis();
	}

	/**
	 * Truncates both the given time and aTimeIn to midnight and selects index 3 plus the day
	 * difference. For example, a time on the day after aTimeIn gives a difference of 1 and selects
	 * index 4.
	 */
	public void setSelectedTimeInMillis(long pTimeMS) {
		final Calendar tCalendar = Calendar.getInstance();
		tCalendar.setTimeInMillis(pTimeMS);
		tCalendar.set(Calendar.MILLISECOND, 0);
		tCalendar.set(Calendar.SECOND, 0);
		tCalendar.set(Calendar.HOUR, 0);
		tCalendar.set(Calendar.HOUR_OF_DAY, 0);
		tCalendar.set(Calendar.MINUTE, 0);
		final long tNew = tCalendar.getTimeInMillis();
		tCalendar.setTimeInMillis(aTimeIn);
		tCalendar.set(Calendar.MILLISECOND, 0);
		tCalendar.set(Calendar.SECOND, 0);
		tCalendar.set(Calendar.HOUR, 0);
		tCalendar.set(Calendar.HOUR_OF_DAY, 0);
		tCalendar.set(Calendar.MINUTE, 0);
		final long tIn = tCalendar.getTimeInMillis();
		// rounded, since days across a daylight saving change are not exactly 24 hours long
		final int diff = (int) Math.round((tNew - tIn) / (double) (24 * 60 * 60 * 1000));
		setWheelValue(de.lorvanix.base.R.id.date, 3 + diff);
	}

	/**
	 * Selects the child whose ID equals pGenre and clears the others; an ID not in aGenreIds
	 * leaves every child unselected.
	 */
	public void setPreselectedGenre(int pGenre) {
		aOldGenre = pGenre;
		if (aGenreList != null) {
			for (int i = 0; i < aGenreList.getChildCount(); i++) {
				final View tChild = aGenreList.getChildAt(i);
				if (tChild != null) {
					tChild.setSelected(aGenreIds[i] == aOldGenre);
				}
			}
		}
	}

	public void setOnGenrePickedListener(OnGenrePickedListener pOnGenrePickedListener) {
		aOnGenrePickedListener = pOnGenrePickedListener;
	}

}
