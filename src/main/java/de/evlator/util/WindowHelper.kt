/*
 * Classifies the window's width and height into size classes and reports a tablet when either one
 * is large. For an Activity, the current window bounds are used; any other context falls back to
 * the full display size.
 */
package de.evlator.util

import android.app.Activity
import android.content.Context
import androidx.window.layout.WindowMetricsCalculator

/**
 * Helps to check of window is big enough to be a tablet or not in order to show some UI.
 */
object WindowHelper {
    /**
     * Ordered ascending so that callers can compare classes with >=.
     */
    private const val Compact = 0
    private const val Medium = 1
    private const val Expanded = 2

    private fun sizeFromWith(context: Context): Int {
        val (width, density) = if (context is Activity) WindowMetricsCalculator.getOrCreate()
            .computeCurrentWindowMetrics(context).bounds.width()
            .toFloat() to context.resources.displayMetrics.density
        else context.resources.displayMetrics.widthPixels
            .toFloat() to context.resources.displayMetrics.density
        // For example, a 1600 px wide window at density 2.0 is 800 dp, which is Medium.
        val widthDp = width / density
        return when {
            widthDp < 600.0f -> Compact
            widthDp < 840.0f -> Medium
            else -> Expanded
        }
    }

    private fun sizeFromHeight(context: Context): Int {
        val (height, density) = if (context is Activity) WindowMetricsCalculator.getOrCreate()
            .computeCurrentWindowMetrics(context).bounds.height()
            .toFloat() to context.resources.displayMetrics.density
        else context.resources.displayMetrics.heightPixels
            .toFloat() to context.resources.displayMetrics.density
        val heightDp = height / density
        // For example, 2560 px at density 2.0 is 1280 dp, which is Expanded, so isTablet returns
        // true even though that width is only Medium.
        return when {
            heightDp < 480.0f -> Compact
            heightDp < 900.0f -> Medium
            else -> Expanded
        }
    }

    fun isTablet(context: Context) =
        (sizeFromWith(context) >= Expanded || sizeFromHeight(context) >= Expanded)
}
