/*
 * Visibility helpers that let FadeFrameLayout, Material progress indicators and floating action
 * buttons use their own show and hide methods, and set plain visibility on every other view.
 * toggleVisibility decides through isHidden, which treats any state other than VISIBLE as hidden.
 */
package de.evlator.widget.util

import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.BaseProgressIndicator
import de.evlator.widget.FadeFrameLayout

@JvmOverloads
fun View.show(force: Boolean = false) {
    when (this) {
        is FadeFrameLayout -> show(force)
        is BaseProgressIndicator<*> -> show()
        is FloatingActionButton -> show()
        else -> visibility = View.VISIBLE
    }
}

/**
 * force matters only for FadeFrameLayout, and hideVisibility only for plain views.
 */
@JvmOverloads
fun View.hide(force: Boolean = false, hideVisibility: Int = View.GONE) {
    when (this) {
        is FadeFrameLayout -> hide(force)
        is BaseProgressIndicator<*> -> hide()
        is FloatingActionButton -> hide()
        else -> visibility = hideVisibility
    }
}

fun View.isHidden(): Boolean = when (this) {
    is FadeFrameLayout -> isHidden()
    else -> visibility != View.VISIBLE
}

@JvmOverloads
fun View.toggleVisibility(force: Boolean = false, hideVisibility: Int = View.GONE) {
    if (isHidden()) show(force)
    else hide(force, hideVisibility)
}
