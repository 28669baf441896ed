/*
 * Shows a GenrePickerView in a dialog, preselects the genre passed to the constructor, and closes
 * on the view's cancel or pick callbacks. A time set before onCreate is held in aTimeSelected and
 * pushed into the view when onCreate runs; -1 marks that nothing is pending, and the constructors
 * preset it to the current time. The getters read from the view, so they need onCreate to have run
 * first.
 */
package de.evlator.hoerzu.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import de.lorvanix.base.R;

public class GenrePicker extends Dialog implements GenrePickerView.OnGenrePickedListener {

	private GenrePickerView aView;

	private float aDimAmount;
	private int aOldGenre = 0;
	private boolean aCreated;
	private long aTimeSelected;

	public GenrePicker(Context context) {
		super(context, R.style.AppTheme_Dialog_DateTime);

		// A negative dim amount leaves the theme's dim unchanged, because onCreate applies only
		// values of 0 or more.
		aDimAmount = -1f;

		aTimeSelected = System.currentTimeMillis();
	}

	public GenrePicker(Context context, float dimAmount) {
		super(context, R.style.AppTheme_Dialog_DateTime);

		aDimAmount = dimAmount;

		aTimeSelected = System.currentTimeMillis();
	}

	public GenrePicker(Context context, float dimAmount, int oldGenre) {
		super(context, R.style.AppTheme_Dialog_DateTime);

		aDimAmount = dimAmount;
		aOldGenre = oldGenre;

		aTimeSelected = System.currentTimeMillis();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		aView = new GenrePickerView(getContext());
		aView.setOnGenrePickedListener(this);

		setCancelable(true);
		setCanceledOnTouchOutside(true);

		setContentView(aView);

		if (aDimAmount >= 0) {
			try {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.dimAmount = aDimAmount;
				getWindow().setAttributes(lp);
			} catch (Throwable ignore) {
			}
		}

		aView.setPreselectedGenre(aOldGenre);

		aCreated = true;

		if (aTimeSelected != -1) {
			setSelectedTimeInMillis(aTimeSelected);
		}
	}

	public int getSelectedGenreId() {
		return aView.getSelectedGenre();
	}

	public void setSelectedTimeInMillis(long time) {
		if (aCreated) {
			aView.setSelectedTimeInMillis(time);

			// Once the dialog exists the time goes straight to the view, so nothing remains
			// pending.
			aTimeSelected = -1;
		} else {
			aTimeSelected = time;
		}
	}

	public long getSelectedTimeInMillis() {
		return aView.getSelectedTimeInMillis();
	}

	@Override
	public void onGenrePickerCancelled() {
		cancel();
	}

	@Override
	public void onGenrePicked(GenrePickerView view, int selectedGenreId, long timeSelectedInMillis) {
		// Stores the picked time and then dismisses; the selected genre and time stay readable
		// through the getters.
		aTimeSelected = timeSelectedInMillis;

		dismiss();
	}
}
