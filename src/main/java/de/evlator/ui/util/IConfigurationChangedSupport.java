/*
 * Contract for objects that keep configuration-change listeners and pass a new Configuration on to
 * them; the implementer decides how listeners are stored and when they are called.
 */
package de.evlator.ui.util;

import android.content.res.Configuration;

public interface IConfigurationChangedSupport {

	// --------------------------------------------------------------------------------
	// IConfigurationChangedSupport
	// --------------------------------------------------------------------------------

	public static interface OnConfigurationChangedListener {

		/**
		 * Receives the new Configuration that the implementer forwards.
		 */
		public void dispatchConfigurationChanged(Configuration newConfig);
	}

	// --------------------------------------------------------------------------------
	// IConfigurationChangedSupport members
	// --------------------------------------------------------------------------------

	public void addOnConfigurationChangedListener(OnConfigurationChangedListener aOnConfigurationChangedListener);
	public void removeOnConfigurationChangedListener(OnConfigurationChangedListener aOnConfigurationChangedListener);
}
