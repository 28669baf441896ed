/*
 * A cancelable dialog that hosts a DateTimePickerViewNG, optionally with its own dim amount, and
 * keeps the chosen time. A time set before onCreate is buffered in aTimeSelected and pushed into
 * the view once the view exists. Picking a time stores it and dismisses the dialog, while
 * cancelling calls cancel.
 */
package de.evlator.hoerzu.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import de.lorvanix.base.R;

public class DateTimePickerNG extends Dialog implements DateTimePickerViewNG.OnDateTimePickedListener {

	private boolean aCreated;

	private DateTimePickerViewNG aView;

	/**
	 * A negative value keeps the theme's dim amount.
	 */
	private float aDimAmount = -1f;

	/**
	 * Time held by the dialog itself; -1 means the view holds the value, so
	 * getSelectedTimeInMillis reads it from there.
	 */
	private long aTimeSelected;

	public DateTimePickerNG(Context context) {
		super(context, R.style.AppTheme_Dialog_DateTime);

		aTimeSelected = System.currentTimeMillis();
	}

	public DateTimePickerNG(Context context, float dimAmount) {
		super(context, R.style.AppTheme_Dialog_DateTime);

		aDimAmount = dimAmount;

		aTimeSelected = System.currentTimeMillis();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		aView = new DateTimePickerViewNG(getContext());
		aView.setOnDateTimePickedListener(this);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(aView);

		if (aDimAmount >= 0f) {
			try {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.dimAmount = aDimAmount;
				getWindow().setAttributes(lp);
			} catch (Throwable e) {
				// ignore
			}
		}

		aCreated = true;

		if (aTimeSelected != -1) {
			setSelectedTimeInMillis(aTimeSelected);
		}
	}

	public long getSelectedTimeInMillis() {
		if (aTimeSelected != -1) {
			return aTimeSelected;
		}

		return aView.getSelectedTimeInMillis();
	}

	public void setSelectedTimeInMillis(long time) {
		if (aCreated) {
			aView.setSelectedTimeInMillis(time);

			aTimeSelected = -1;
		} else {
			aTimeSelected = time;
		}
	}

	@Override
	public void onDateTimePicked(DateTimePickerViewNG date, long time) {
		// Keeping the picked time here lets callers still read it after the dialog is dismissed.
		aTimeSelected = time;

		// Dialog schliessen
		dismiss();
	}

	@Override
	public void onDateTimeCancelled() {
		// Dialog schliessen und per Callback informieren
		cancel();
	}
}
