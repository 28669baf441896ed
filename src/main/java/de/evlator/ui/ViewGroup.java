/*
 * Abstract ViewGroup base that can be limited to one screen orientation by switching itself
 * between VISIBLE and GONE. Attributes are handed to ViewUtil at construction.
 * setOrientationVisibility applies a new setting at once against the current configuration, and
 * onConfigurationChanged reapplies it on each configuration change. Only 0, portrait and landscape
 * are accepted.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.ViewUtil;

public abstract class ViewGroup extends android.view.ViewGroup implements IViewOrientationVisibility {

	// 0 = shown in every orientation, otherwise a Configuration orientation value
	private int orientationVisibility = 0;

	public ViewGroup(Context context) {
		this(context, null);
	}

	public ViewGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// With 0 no case matches, so visibility is left as it is; with LANDSCAPE set and a new
		// PORTRAIT configuration the view becomes GONE.
		switch (this.orientationVisibility) {
			case Configuration.ORIENTATION_PORTRAIT:
				if (this.orientationVisibility == newConfig.orientation) {
					this.setVisibility(View.VISIBLE);
				} else {
					this.setVisibility(View.GONE);
				}
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				if (this.orientationVisibility == newConfig.orientation) {
					this.setVisibility(View.VISIBLE);
				} else {
					this.setVisibility(View.GONE);
				}
				break;
		}
	}

	@Override
	public int getOrientationVisibility() {
		return this.orientationVisibility;
	}

	@Override
	public void setOrientationVisibility(int orientationVisibility) {
		// An unchanged value returns early, so repeated calls do not override visibility set
		// elsewhere.
		if (this.orientationVisibility != orientationVisibility) {
			switch (orientationVisibility) {
				case Configuration.ORIENTATION_PORTRAIT:
				case Configuration.ORIENTATION_LANDSCAPE:
					// Checked against the current configuration so the setting takes effect
					// without waiting for a configuration change.
					if (this.getResources().getConfiguration().orientation == orientationVisibility) {
						this.setVisibility(View.VISIBLE);
					} else {
						this.setVisibility(View.GONE);
					}
					break;
				// Returning to 0 forces VISIBLE, undoing a GONE left by the previous orientation
				// setting.
				case 0:
					this.setVisibility(View.VISIBLE);
					break;
				// Any other value returns before being stored, keeping the previous setting and
				// visibility.
				default:
					return;
			}
			this.orientationVisibility = orientationVisibility;
		}
	}

}
