/*
 * Picks a date and time from three wheels: hour, minute, and a date wheel of 17 days that runs
 * from three days before construction to thirteen days after. Every date offset is relative to
 * aTimeIn, which is fixed at construction, and index 3 is that day. The submit button and clicks
 * on any wheel report the composed time to the listener, the cancel button reports a cancel, and
 * prev and next step the date wheel. aTimeOut caches the last reported time until
 * setSelectedTimeInMillis clears it.
 */
package de.evlator.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import com.galtevo.IWheelView;

import de.evlator.gong.base.R;
import de.evlator.util.CalendarUtil;

import java.util.Calendar;

public class DateTimePickerView extends FrameLayout
{
	/**
	 * The callback used to indicate the user is done filling in the time (e.g.
	 * they clicked on the 'OK' button).
	 */
	public interface OnDateTimePickedListener
	{
		/**
		 * @param pView
		 *            The view associated with this listener.
		 * @param pTimeSelected
		 *            The selected time in milliseconds.
		 */
		void onDateTimePicked(DateTimePickerView pView, long pTimeSelected);
		void onDateTimeCancelled();
	}
	
	private OnDateTimePickedListener aOnDateTimePickedListener;

	/**
	 * The reference instant for date index 3; it is never moved, so all offsets count from the
	 * creation day.
	 */
	private final long aTimeIn = System.currentTimeMillis();
	/**
	 * -1 means no cached result, so the time is composed from the wheels.
	 */
	private long aTimeOut = -1;

	/**
	 * Creates a new time picker
	 *
	 * @param context
	 *            the parent context
	 */
	public DateTimePickerView(final Context context)
	{
		this(context, null);
	}

	public DateTimePickerView(final Context pContext, final AttributeSet pAttrs)
	{
		this(pContext, pAttrs, 0);
	}

	public DateTimePickerView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		// initialize
		inflate(getContext(), R.layout.popup_datetimepicker, this);

		// day and hour picker
		final CharSequence[] days = new CharSequence[17];
		days[3] = "Heute";
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(aTimeIn);
		// Starts three days back so that index 3 is the creation day; e.g. for a view created on
		// the 10th, the items cover the 7th through the 23rd.
		calendar.add(Calendar.DAY_OF_YEAR, -3);
		int i, n;
		for (i = 0, n = days.length; i < n; ++i)
		{
			// The formatter takes seconds, hence the division by 1000.
			days[i] = CalendarUtil.formatDaySelection(getContext(), (int)(calendar.getTimeInMillis() / 1000), null);
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}

		final OnClickListener onPick = new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Caches the composed time so later reads return this value even if the wheels
				// move.
				aTimeOut = getSelectedTimeInMillis();
				if (aOnDateTimePickedListener != null)
				{
					aOnDateTimePickedListener.onDateTimePicked(DateTimePickerView.this, aTimeOut);
				}
			}
		};

		final IWheelView lWheelDate = getWheel(R.id.date);
		lWheelDate.setViewAdapter(new ArrayWheelAdapter<CharSequence>(R.layout.item_datetime_date, days));
		lWheelDate.setVisibleItems(2);
		lWheelDate.setOnClickListener(onPick);

		// Preselects the creation day.
		setWheelValue(R.id.date, 3);

		final IWheelView lWheelHour = getWheel(R.id.hour);
		lWheelHour.setViewAdapter(new NumericWheelAdapter(R.layout.item_datetime_time, 0, 23, "%02d"));
		lWheelHour.setVisibleItems(2);
		lWheelHour.setOnClickListener(onPick);

		final IWheelView lWheelMinute = getWheel(R.id.minute);
		lWheelMinute.setViewAdapter(new NumericWheelAdapter(R.layout.item_datetime_time, 0, 59, "%02d"));
		lWheelMinute.setVisibleItems(2);
		lWheelMinute.setOnClickListener(onPick);

		final View lSubmit = findViewById(R.id.submit);
		if (lSubmit != null)
		{
			lSubmit.setOnClickListener(onPick);
		}
		final View lCancel = findViewById(R.id.cancel);
		if (lCancel != null)
		{
			final OnClickListener onCancel = new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					if (aOnDateTimePickedListener != null)
					{
						aOnDateTimePickedListener.onDateTimeCancelled();
					}
				}
			};
			lCancel.setOnClickListener(onCancel);
		}
		
		// prev/next
		final View lPrev = findViewById(R.id.date_prev);
		if (lPrev != null)
		{
			lPrev.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					final IWheelView lWheel = getWheel(R.id.date);
					if (lWheel != null)
					{
						final int i = lWheel.getCurrentItem();
						// Stops at the first item rather than wrapping around.
						if (i > 0)
						{
							lWheel.setCurrentItem(i - 1);
						}
					}
				}
			});
		}
		final View lNext = findViewById(R.id.date_next);
		if (lNext != null)
		{
			lNext.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					final IWheelView lWheel = getWheel(R.id.date);
					if (lWheel != null)
					{
						final int i = lWheel.getCurrentItem();
						// Stops at the last item rather than wrapping around.
						if (i + 1 < lWheel.getItemCount())
						{
							lWheel.setCurrentItem(i + 1);
						}
					}
				}
			});
		}

		if (aTimeOut != -1)
		{
			setSelectedTimeInMillis(aTimeOut);
		}
	}

	private IWheelView getWheel(final int pId)
	{
		return (IWheelView)findViewById(pId);
	}

	private int getWheelValue(final int pId)
	{
		return getWheel(pId).getCurrentItem();
	}

	private void setWheelValue(final int pId, final int pValue)
	{
		getWheel(pId).setCurrentItem(pValue);
	}

	public long getSelectedTimeInMillis()
	{
		if (aTimeOut != -1)
		{
			return aTimeOut;
		}
		else
		{
			final Calendar lCalendar = Calendar.getInstance();
			lCalendar.setTimeInMillis(aTimeIn);
			lCalendar.set(Calendar.SECOND, 0);
			lCalendar.set(Calendar.MILLISECOND, 0);
			// Only the calendar day of aTimeIn is kept and its clock is overwritten; e.g. date
			// index 5, hour 14 and minute 30 give two days after the creation day at 14:30:00.000
			// local time.
			lCalendar.add(Calendar.DAY_OF_YEAR, getWheelValue(R.id.date) - 3);
			lCalendar.set(Calendar.HOUR_OF_DAY, getWheelValue(R.id.hour));
			lCalendar.set(Calendar.MINUTE, getWheelValue(R.id.minute));
			return lCalendar.getTimeInMillis();
		}
	}

	public void setSelectedTimeInMillis(final long pTimeInMillis)
	{
		final Calendar lCalendar = Calendar.getInstance();
		lCalendar.setTimeInMillis(pTimeInMillis);
		setWheelValue(R.id.hour, lCalendar.get(Calendar.HOUR_OF_DAY));
		setWheelValue(R.id.minute, lCalendar.get(Calendar.MINUTE));
		// Midnight of the target day, to compare with midnight of the creation day below.
		lCalendar.set(Calendar.MILLISECOND, 0);
		lCalendar.set(Calendar.SECOND, 0);
		lCalendar.set(Calendar.HOUR, 0);
		lCalendar.set(Calendar.HOUR_OF_DAY, 0);
		lCalendar.set(Calendar.MINUTE, 0);
		final long lDateOut = lCalendar.getTimeInMillis();
		lCalendar.setTimeInMillis(aTimeIn);
		lCalendar.set(Calendar.MILLISECOND, 0);
		lCalendar.set(Calendar.SECOND, 0);
		lCalendar.set(Calendar.HOUR, 0);
		lCalendar.set(Calendar.HOUR_OF_DAY, 0);
		lCalendar.set(Calendar.MINUTE, 0);
		// For example, a target two days later across a daylight saving change is 47 h away, or
		// about 1.96 days, which rounds to 2 and selects index 5.
		final long lDateIn = lCalendar.getTimeInMillis();
		// round, as days across a daylight saving change are not exactly 24h long
		setWheelValue(R.id.date, 3 + (int)Math.round((lDateOut - lDateIn) / (double)DateUtils.DAY_IN_MILLIS));
		// Clears the cached result so the next read composes the time from the wheels just set.
		aTimeOut = -1;
	}

	public void setOnDateTimePickedListener(final OnDateTimePickedListener pOnDateTimePickedListener)
	{
		aOnDateTimePickedListener = pOnDateTimePickedListener;
	}

	public void setTimeVisibility(final int pVisibility)
	{
		final View lTime = findViewById(R.id.time);
		if (lTime != null)
		{
			lTime.setVisibility(pVisibility);
		}
	}
	
	/**
	 * Sets the item layout after the superclass constructor, which takes only the range and the
	 * format; e.g. 0 to 23 with %02d shows 00 through 23.
	 */
	private class NumericWheelAdapter extends com.galtevo.NumericWheelAdapter
	{
		/**
		 * Constructor
		 *
		 * @param pItemResource the item layout resource
		 * @param pMinValue the wheel min value
		 * @param pMaxValue the wheel max value
		 * @param pFormatString the format string
		 */
		public NumericWheelAdapter(final int pItemResource, final int pMinValue, final int pMaxValue, final String pFormatString)
		{
			super(pMinValue, pMaxValue, pFormatString);
			setItemResource(pItemResource);
		}
	}
	
	/**
	 * Same pattern for fixed item lists: the items go to the superclass, and the layout is set
	 * afterwards.
	 */
	class ArrayWheelAdapter<T> extends com.galtevo.ArrayWheelAdapter<T>
	{
		/**
		 * Constructor
		 *
		 * @param pItemResource the item layout resource
		 * @param pItems the items
		 */
		@SafeVarargs
		public ArrayWheelAdapter(final int pItemResource, final T... pItems)
		{
			super(pItems);
			setItemResource(pItemResource);
		}
	}
}
