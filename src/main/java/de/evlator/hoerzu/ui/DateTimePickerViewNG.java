/*
 * Lets the user pick a day from a 17-day window around the moment of construction, plus an hour
 * and a quarter hour, on three wheels, and reports the result to an OnDateTimePickedListener.
 * getSelectedTimeInMillis converts wheel positions to a time and setSelectedTimeInMillis converts
 * back; both work relative to aTimeIn, with date index 3 standing for that day. Accepting freezes
 * the computed time in aTimeOut, and setting a time resets it to -1 so later reads compute from
 * the wheels again.
 */
package de.evlator.hoerzu.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.galtevo.IOnScrollChangeListener;
import com.galtevo.IWheelView;
import com.galtevo.OnWheelClickedListener;
import com.galtevo.WheelView;

import de.lorvanix.base.R;
import de.evlator.ui.FrameLayout;
import de.evlator.util.CalendarUtil;

import java.util.Calendar;

public class DateTimePickerViewNG extends FrameLayout {

	/**
	 * The construction moment; the date wheel and every day offset are measured from its day.
	 */
	private long aTimeIn;

	/**
	 * Time frozen on accept; -1 makes getSelectedTimeInMillis compute the time from the wheels.
	 */
	private long aTimeOut;

	private OnDateTimePickedListener aOnDateTimePickedListener;

	public DateTimePickerViewNG(Context context) {
		this(context, null);
	}

	public DateTimePickerViewNG(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DateTimePickerViewNG(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		aTimeIn = System.currentTimeMillis();

		inflate(getContext(), R.layout.popup_datetimepicker, this);

		// Seventeen days starting three days before aTimeIn, so index 3 is aTimeIn's day and the
		// last index is thirteen days after it. Each label is formatted from seconds since the
		// epoch.
		CharSequence[] formattedDates = new CharSequence[17];
		formattedDates[3] = "Heute";

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(aTimeIn);
		cal.add(Calendar.DAY_OF_YEAR, -3);
		for (int i = 0; i < formattedDates.length; i++) {
			formattedDates[i] = CalendarUtil.formatDaySelection(getContext(), (int)(cal.getTimeInMillis() / 1000), null);
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}

		OnClickListener acceptListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				aTimeOut = getSelectedTimeInMillis();

				if (aOnDateTimePickedListener != null) {
					aOnDateTimePickedListener.onDateTimePicked(DateTimePickerViewNG.this, aTimeOut);
				}
			}
		};

		final View shadow_right = findViewById(de.lorvanix.hoerzu.R.id.date_shadow_right);
		final View next = findViewById(R.id.date_next);
		final View prev = findViewById(R.id.date_prev);

		// The previous-day arrow is hidden at scroll position zero, and the next arrow and right
		// shadow are hidden whenever the horizontal position did not change in this event.
		IOnScrollChangeListener scrollListener = new IOnScrollChangeListener() {
			@Override
			public void onScrollChanged(View view, int x, int y, int oldx, int oldy) {
				if (prev != null) {
					prev.setVisibility(x == 0 ? GONE : VISIBLE);
				}
				if (shadow_right != null) {
					shadow_right.setVisibility(x == oldx ? GONE : VISIBLE);
				}
				if (next != null) {
					next.setVisibility(x == oldx ? GONE : VISIBLE);
				}
			}
		};

		final IWheelView timeDate = getWheel(R.id.date);
		timeDate.setViewAdapter(new ArrayWheelAdapter<>(R.layout.item_datetime_date, formattedDates));
		// All seventeen days are made visible at once.
		timeDate.setVisibleItems(timeDate.getViewAdapter().getItemsCount());
		timeDate.setOnScrollChangeListener(scrollListener);

		setWheelValue(R.id.date, 3);

		IWheelView timeHour = getWheel(R.id.hour);
		timeHour.setViewAdapter(new NumericWheelAdapter(R.layout.item_datetime_time, 0, 23, "%02d"));
		timeHour.setVisibleItems(2);
		timeHour.addClickingListener(new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				wheel.setCurrentItem(itemIndex, true);
			}
		});

		// Minute wheel indexes 0 to 3 stand for 0, 15, 30 and 45 minutes; getWheelValue maps them
		// back.
		CharSequence[] itemsTmin = new CharSequence[] {"00", "15", "30", "45"};

		IWheelView timeTMin = getWheel(R.id.minute);
		timeTMin.setViewAdapter(new ArrayWheelAdapter<>(R.layout.item_datetime_time, itemsTmin));
		timeTMin.setVisibleItems(2);
		timeTMin.addClickingListener(new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				wheel.setCurrentItem(itemIndex, true);
			}
		});

		View accept = findViewById(R.id.submit);
		if (accept != null) {
			accept.setOnClickListener(acceptListener);
		}

		View cancel = findViewById(R.id.cancel);
		if (cancel != null) {
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (aOnDateTimePickedListener != null) {
						aOnDateTimePickedListener.onDateTimeCancelled();
					}
				}
			});
		}

		if (prev != null) {
			prev.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					IWheelView aDate = getWheel(R.id.date);
					if (aDate != null) {
						int value = aDate.getCurrentItem();
						// Steps back one day but never below index 0; the next button likewise
						// stops at the last index.
						if (value > 0) {
							aDate.setCurrentItem(--value);
						}
					}
				}
			});

			prev.setVisibility(GONE);
		}

		if (next != null) {
			next.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					IWheelView aDate = getWheel(R.id.date);
					if (aDate != null) {
						int value = aDate.getCurrentItem() + 1;
						if (value < aDate.getItemCount()) {
							aDate.setCurrentItem(value);
						}
					}
				}
			});
		}

		// aTimeOut is still zero here, so this branch runs and setSelectedTimeInMillis leaves
		// aTimeOut at -1.
		if (aTimeOut != -1) {
			setSelectedTimeInMillis(aTimeOut);
		}
	}

	private IWheelView getWheel(int id) {
		return (IWheelView)findViewById(id);
	}

	/**
	 * Returns the wheel index for the date and hour wheels, which for the hour wheel equals the
	 * hour. The minute index is turned into minutes; for example, index 2 gives 30.
	 */
	private int getWheelValue(int wheelId) {
		IWheelView wheel = getWheel(wheelId);
		int value = wheel.getCurrentItem();
		if (wheelId == R.id.minute) {
			switch (value) {
				case 1: {
					return 15;
				}
				case 2: {
					return 30;
				}
				case 3: {
					return 45;
				}
				default: {
					return 0;
				}
			}
		}
		return value;
	}

	private void setWheelValue(int wheelId, int value) {
		IWheelView wheel = getWheel(wheelId);
		wheel.setCurrentItem(value);
	}

	/**
	 * For example, date index 5, hour 20 and minute index 2 give aTimeIn's day plus two at
	 * 20:30:00.000. Seconds and milliseconds are zeroed so the result lands exactly on the quarter
	 * hour.
	 */
	public long getSelectedTimeInMillis() {
		if (aTimeOut != -1) {
			return aTimeOut;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(aTimeIn);

		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		cal.add(Calendar.DAY_OF_YEAR, getWheelValue(R.id.date) - 3);
		cal.set(Calendar.HOUR_OF_DAY, getWheelValue(R.id.hour));
		cal.set(Calendar.MINUTE, getWheelValue(R.id.minute));

		return cal.getTimeInMillis();
	}

	/**
	 * Sets the hour and quarter-hour wheels, then sets the date wheel from the whole-day
	 * difference between time and aTimeIn. The index 3 plus that difference stays in the wheel's 0
	 * to 16 range only for days from three before to thirteen after aTimeIn.
	 */
	public void setSelectedTimeInMillis(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);

		setWheelValue(R.id.hour, cal.get(Calendar.HOUR_OF_DAY));
		// Minutes are rounded down to the quarter hour, so a given time such as 20:40 shows as 20:30.
		setWheelValue(R.id.minute, cal.get(Calendar.MINUTE) / 15);

		// Tagesdifferenz aufsetzen
		long ta = 0L;
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		// HOUR and HOUR_OF_DAY are both cleared so the calendar reaches midnight whichever hour
		// field it resolves.
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		ta = cal.getTimeInMillis();

		cal.setTimeInMillis(aTimeIn);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);

		ta -= cal.getTimeInMillis();
		// rounded, since days across a daylight saving change are not 24 hours long
		ta = Math.round(ta / 86400000d);

		// For example, a time two calendar days after aTimeIn gives ta of 2 and date index 5.
		setWheelValue(R.id.date, 3 + (int)ta);

		// Zurücksetzen, damit der Wert beim Auslesen berechnet wird
		aTimeOut = -1;
	}

	public void setOnDateTimePickedListener(OnDateTimePickedListener listener) {
		aOnDateTimePickedListener = listener;
	}

	/**
	 * Implemented by the hosting dialog: onDateTimePicked receives the accepted time, and
	 * onDateTimeCancelled is called by the cancel button.
	 */
	public static interface OnDateTimePickedListener {

		public abstract void onDateTimePicked(DateTimePickerViewNG view, long time);

		public abstract void onDateTimeCancelled();
	}

	/**
	 * Wheel adapters that also set the layout resource used for each item.
	 */
	class ArrayWheelAdapter<T> extends com.galtevo.ArrayWheelAdapter<T> {

		@SafeVarargs
		public ArrayWheelAdapter(int item, T... items) {
			super(items);

			setItemResource(item);
		}
	}

	private class NumericWheelAdapter extends com.galtevo.NumericWheelAdapter {

		public NumericWheelAdapter(int item, int minValue, int maxValue, String format) {
			super(minValue, maxValue, format);

			setItemResource(item);
		}
	}

}
