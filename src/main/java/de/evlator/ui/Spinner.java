package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;

import de.evlator.ui.util.ViewUtil;

/**
 * Eine Spinner View führt je nach XML-Attribut geeignete Aktionen aus, um den Spinner zu
 * initialisieren.
 *
 */
public class Spinner extends android.widget.Spinner {

	/**
	 * Delegates with a null attribute set, so only the theme's spinner style applies.
	 */
	public Spinner(Context context) {
		this(context, null);
	}

	public Spinner(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.spinnerStyle);
	}

	public Spinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The shared attribute handling runs after the platform spinner is fully built.
		ViewUtil.parseAttributes(this, attrs, defStyleAttr);
	}
}
