/*
 * Static helpers that close the on-screen keyboard through the system InputMethodManager; the
 * recursive variant first finds the focused view inside each given subtree.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftInputUtil {

	/**
	 * Hides the soft keyboard shown for the window of the given view; null is ignored.
	 */
	public static void hideSoftKeyboard(View pView) {
		if (pView != null) {
			InputMethodManager tManager = (InputMethodManager) pView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (tManager != null) {
				tManager.hideSoftInputFromWindow(pView.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Hides the soft keyboard when one of the views or of their descendants has the focus.
	 */
	public static void hideSoftKeyboardRecursive(View... pViews) {
		if (pViews != null) {
			for (View tView : pViews) {
				// Null entries are skipped, and findFocus returns null when nothing in that
				// subtree holds focus, so then nothing is hidden.
				View tFocused = tView != null ? tView.findFocus() : null;
				if (tFocused != null) {
					hideSoftKeyboard(tFocused);
				}
			}
		}
	}
}
