package de.evlator.util

import android.graphics.drawable.Drawable
import android.os.Build

object DrawableUtils {
    private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    private val EMPTY_STATE_SET = intArrayOf()

    fun fixDrawable(drawable: Drawable?): Boolean {
        // Only a platform VectorDrawable on API 21 is touched; for every other drawable or API
        // level nothing changes and false is returned.
        if (drawable != null && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && "android.graphics.drawable.VectorDrawable" == drawable::class.java.name) {
            val oldState = drawable.state
            // Switching to a different state and back forces the drawable to re-evaluate its
            // state.
            if (oldState.isNotEmpty()) {
                // if state is non-empty, try to set empty state
                drawable.state = EMPTY_STATE_SET
            } else {
                // if state is already empty, try to invert any flag, e.g. CHECKED_STATE_SET
                drawable.state = CHECKED_STATE_SET
            }
            // set the original state again
            drawable.state = oldState
            return true
        }
        return false
    }

}
