/*
 * Pairs a nullable URL string with a drawable resource ID, both read-only.
 */
package de.evlator.widget.util

import androidx.annotation.DrawableRes

class ImageTarget(val url: String?, @DrawableRes val fallbackDrawableRes: Int)
