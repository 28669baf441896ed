/*
 * Sets up Picasso for the process and binds image views to URL loads through it, tracking each
 * view's current load in its pit_image tag. Both updateImageUrl variants compare the requested URL
 * and fallback with the tag and skip identical requests. Otherwise they cancel the old load, write
 * a new tag and start the load. A view that loadCoil bound earlier is handed back from Coil first.
 * An empty string is treated exactly like a null URL.
 */
package de.evlator.widget.util

import android.content.Context
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.squareup.picasso.Picasso
import de.evlator.httpx.picasso.configureCallFactoryAndDiskCache
import de.evlator.widget.ScaleFitImageView
import de.evlator.widgets.R

/**
 * The built Picasso becomes the global instance that Picasso.get() and updateImageUrl use; it
 * loads through HttpClient's client with a disk cache.
 */
@JvmOverloads
fun PicassoSetup(
    context: Context,
    minCacheSize: Long = 5 * 1024 * 1024,
    maxCacheSize: Long = 50 * 1024 * 1024,
    builder: Picasso.Builder.() -> Unit = {}
): Picasso = Picasso.Builder(context)
    .configureCallFactoryAndDiskCache(context, minCacheSize, maxCacheSize)
    .also(builder)
    .build()
    .also {
        try {
            // The newly built instance is returned to the caller even when this call throws.
            Picasso.setSingletonInstance(it)
        } catch (e: IllegalStateException) {
            // set up before in this process; the first instance stays the global one
        }
    }

/**
 * Loads the image of [url] with Picasso, showing [fallbackDrawableRes] when there is no URL or the
 * load fails. The pit_image tag holds the URL, or an ImageTarget when a fallback is given, so the
 * same request is not started twice and loadCoil can take the view over.
 */
@JvmOverloads
fun ImageView.updateImageUrl(url: String?, @DrawableRes fallbackDrawableRes: Int = 0, unsetDrawable: Boolean = true) {
    // An empty string counts as no URL, so "" and null compare equal against the tag.
    val imageUrl = url?.takeIf { it.isNotEmpty() }
    var target = getTag(R.id.pit_image)
    // A view bound by loadCoil is released from Coil first.
    if (target is CoilImageViewTarget) {
        loadCoil(null, 0, unsetDrawable)
        // Treated as untagged from here on, so no Picasso cancel runs and a fresh tag is written
        // below.
        target = null
    }
    if (target is String || target is ImageTarget) {
        val currentUrl = if (target is ImageTarget) target.url else target as String
        // A plain String tag means the load has no fallback, so its fallback counts as 0.
        val currentFallback = if (target is ImageTarget) target.fallbackDrawableRes else 0
        // With the same URL and fallback, the running or finished load already targets the right
        // image, so it is not restarted.
        if (currentUrl == imageUrl && currentFallback == fallbackDrawableRes) {
            return
        }
        // Cancels by ImageView, which stops the old load before the new tag and request are set.
        Picasso.get().cancelRequest(this)
    }
    // With neither URL nor fallback, the view is untagged and, if asked, its image is cleared.
    if (imageUrl == null && fallbackDrawableRes == 0) {
        setTag(R.id.pit_image, null)
        if (unsetDrawable) {
            setImageDrawable(null)
        }
        return
    }
    // A null URL with a fallback is tagged as ImageTarget(null, fallback) and shows the fallback
    // at once; a URL without a fallback is tagged with the plain String.
    setTag(R.id.pit_image, if (fallbackDrawableRes == 0) imageUrl else ImageTarget(imageUrl, fallbackDrawableRes))
    if (imageUrl == null) {
        setImageResource(fallbackDrawableRes)
        return
    }
    val request = Picasso.get().load(imageUrl)
    if (!unsetDrawable) {
        // With unsetDrawable false, no placeholder is set, so the previous image stays until the
        // new one arrives.
        request.noPlaceholder()
    }
    if (fallbackDrawableRes != 0) {
        request.error(fallbackDrawableRes)
    }
    request.into(this)
}

/**
 * Same flow as the ImageView variant; the pit_image tag holds the ScaleFitImageTarget, which also
 * keeps the Picasso target referenced while it loads.
 */
@JvmOverloads
fun ScaleFitImageView.updateImageUrl(url: String?, @DrawableRes fallbackDrawableRes: Int = 0, unsetDrawable: Boolean = true) {
    val imageUrl = url?.takeIf { it.isNotEmpty() }
    var target = getTag(R.id.pit_image)
    if (target is CoilScaleFitImageTarget) {
        loadCoil(null, 0, unsetDrawable)
        target = null
    }
    if (target is ScaleFitImageTarget) {
        if (target.url == imageUrl && target.fallbackDrawableRes == fallbackDrawableRes) {
            return
        }
        // This variant cancels by the target object, because its loads go into the
        // ScaleFitImageTarget rather than into the view.
        Picasso.get().cancelRequest(target)
    }
    if (imageUrl == null && fallbackDrawableRes == 0) {
        setTag(R.id.pit_image, null)
        if (unsetDrawable) {
            setImageDrawable(null)
        }
        return
    }
    val newTarget = ScaleFitImageTarget(this, imageUrl, fallbackDrawableRes)
    setTag(R.id.pit_image, newTarget)
    if (imageUrl == null) {
        setImageResource(fallbackDrawableRes)
        return
    }
    if (unsetDrawable) {
        // Clears the old image here, because noPlaceholder below stops Picasso from doing so.
        setImageDrawable(null)
    }
    val request = Picasso.get().load(imageUrl).noPlaceholder()
    if (fallbackDrawableRes != 0) {
        request.error(fallbackDrawableRes)
    }
    request.into(newTarget)
}
