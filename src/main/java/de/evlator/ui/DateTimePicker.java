/*
 * A dialog that hosts a DateTimePickerView and mirrors its result. aTimeSelected holds a time that
 * was set before onCreate built the view, and after a pick it holds the picked time; -1 means the
 * view itself holds the value.
 */
package de.evlator.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import de.evlator.gong.base.R;

public class DateTimePicker extends Dialog implements DateTimePickerView.OnDateTimePickedListener
{
	private DateTimePickerView aView;
	private long aTimeSelected = System.currentTimeMillis();
	private boolean aCreated;
	
	public DateTimePicker(final Context context)
	{
		super(context, R.style.AppTheme_Dialog_DateTime);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// create view
		aView = new DateTimePickerView(getContext());
		aView.setOnDateTimePickedListener(this);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(aView);
		aCreated = true;
		
		// from here, eventually set time
		if (aTimeSelected != -1)
		{
			// Pushes the held time into the new view, and that call resets aTimeSelected to -1.
			setSelectedTimeInMillis(aTimeSelected);
		}
	}

	public long getSelectedTimeInMillis()
	{
		if (aTimeSelected != -1)
		{
			return aTimeSelected;
		}
		return aView.getSelectedTimeInMillis();
	}
	
	public void setSelectedTimeInMillis(final long pTimeMillis)
	{
		if (aCreated)
		{
			aView.setSelectedTimeInMillis(pTimeMillis);
			aTimeSelected = -1;
		}
		else
		{
			aTimeSelected = pTimeMillis;
		}
	}

	@Override
	public void onDateTimePicked(final DateTimePickerView pView, final long pTimeSelected)
	{
		aTimeSelected = pTimeSelected;
		// Stores the pick before dismissing, so getSelectedTimeInMillis returns it afterwards.
		dismiss();
	}

	@Override
	public void onDateTimeCancelled()
	{
		cancel();
	}
}
