/*
 * Loads images into an ImageView or ScaleFitImageView through Coil, keeping one request object per
 * view in the R.id.pit_image tag. A repeat call with equal data and fallback keeps the current
 * request, a changed call disposes the old one before enqueueing a new one, and null data with no
 * fallback clears the view. The registry extensions add base64, SVG and GIF components, configure
 * applies them with disk cache limits, and CoilSetup builds the loader and installs it as Coil's
 * global loader. loadCoil enqueues on Coil.imageLoader(context), so it uses that loader once
 * CoilSetup has run.
 */
package de.evlator.widget.util

import android.content.Context
import android.os.Build
import android.widget.ImageView
import androidx.annotation.DrawableRes
import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.Decoder
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import coil.fetch.Fetcher
import coil.key.Keyer
import coil.map.Mapper
import coil.request.ImageRequest
import de.evlator.httpx.coil.configureCallFactoryAndDiskCache
import de.evlator.httpx.coil.replaceNetworkObserver
import de.evlator.widget.ScaleFitImageView
import de.evlator.widgets.R
import java.net.URL
import kotlin.text.Regex

// Matches base64 data URIs of supported image types; HEIF only from API 26 on
internal val BASE64_DATA_REGEX = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    Regex("^data:image/(bmp|gif|heif|jpeg|jpg|png|svg\\+xml|webp);base64,")
} else {
    Regex("^data:image/(bmp|gif|jpeg|jpg|png|svg\\+xml|webp);base64,")
}

@JvmOverloads
fun ImageView.loadCoil(
    data: Any?,
    @DrawableRes fallbackDrawableRes: Int = 0,
    unsetDrawable: Boolean = true,
    builder: ImageRequest.Builder.() -> Unit = {}
) {
    // A String or ImageTarget in the tag is passed to updateImageUrl(null, 0, unsetDrawable) and
    // then treated as absent, so the Coil path starts from an empty tag.
    var target = getTag(R.id.pit_image)
    if (target is String || target is ImageTarget) {
        updateImageUrl(null, 0, unsetDrawable)
        target = null
    }
    if (target is CoilImageViewTarget) {
        // Null data with no fallback means "show nothing": cancel the request, drop the tag and
        // optionally blank the drawable.
        if (data == null && fallbackDrawableRes == 0) {
            target.dispose()
            setTag(R.id.pit_image, null)
            if (unsetDrawable) {
                setImageDrawable(null)
            }
            return
        }
        // Compares with equals, so loading the same URL string twice with the same fallback does
        // not restart the load.
        if (target.data == data && target.fallbackDrawableRes == fallbackDrawableRes) {
            return
        }
        target.dispose()
        if (unsetDrawable) {
            setImageDrawable(null)
        }
    } else if (target != null || data == null && fallbackDrawableRes == 0) {
        return
    }
    // The tag is set before enqueueing, so the next call can compare against this request and
    // dispose it.
    target = CoilImageViewTarget(this, data, fallbackDrawableRes)
    setTag(R.id.pit_image, target)
    // A java.net.URL is passed as its string form, so String mappers such as the base64 one see
    // it.
    val imageRequestBuilder = ImageRequest.Builder(context)
        .data(if (data is URL) data.toExternalForm() else data)
        .target(target)
    // A fallback of 0 means none. Otherwise the same drawable is used for null data and for a
    // failed load.
    if (fallbackDrawableRes != 0) {
        imageRequestBuilder.fallback(fallbackDrawableRes)
        imageRequestBuilder.error(fallbackDrawableRes)
    }
    // The caller's block runs last, so it can override data, target, fallback and error.
    builder.invoke(imageRequestBuilder)
    target.imageRequest = imageRequestBuilder.build()
    target.disposable = Coil.imageLoader(context).enqueue(target.imageRequest!!)
}

/**
 * Mirrors the ImageView version step for step, using CoilScaleFitImageTarget. Changes to one
 * should be made to both.
 */
@JvmOverloads
fun ScaleFitImageView.loadCoil(
    data: Any?,
    @DrawableRes fallbackDrawableRes: Int = 0,
    unsetDrawable: Boolean = true,
    builder: ImageRequest.Builder.() -> Unit = {}
) {
    var target = getTag(R.id.pit_image)
    if (target is String || target is ImageTarget) {
        updateImageUrl(null, 0, unsetDrawable)
        target = null
    }
    if (target is CoilScaleFitImageTarget) {
        if (data == null && fallbackDrawableRes == 0) {
            target.dispose()
            setTag(R.id.pit_image, null)
            if (unsetDrawable) {
                setImageDrawable(null)
            }
            return
        }
        if (target.data == data && target.fallbackDrawableRes == fallbackDrawableRes) {
            return
        }
        target.dispose()
        if (unsetDrawable) {
            setImageDrawable(null)
        }
    } else if (target != null || data == null && fallbackDrawableRes == 0) {
        return
    }
    target = CoilScaleFitImageTarget(this, data, fallbackDrawableRes)
    setTag(R.id.pit_image, target)
    val imageRequestBuilder = ImageRequest.Builder(context)
        .data(if (data is URL) data.toExternalForm() else data)
        .target(target)
    if (fallbackDrawableRes != 0) {
        imageRequestBuilder.fallback(fallbackDrawableRes)
        imageRequestBuilder.error(fallbackDrawableRes)
    }
    builder.invoke(imageRequestBuilder)
    target.imageRequest = imageRequestBuilder.build()
    target.disposable = Coil.imageLoader(context).enqueue(target.imageRequest!!)
}

/**
 * One Base64DataSupport instance is registered three times: as a String mapper, as the keyer for
 * Base64Data and as its fetcher factory.
 */
fun ComponentRegistry.Builder.addBase64DataSupport(): ComponentRegistry.Builder {
    val base64DataSupport = Base64DataSupport()
    add(base64DataSupport as Mapper<String, *>, String::class.java)
    add(base64DataSupport as Keyer<Base64Data>, Base64Data::class.java)
    add(base64DataSupport as Fetcher.Factory<Base64Data>, Base64Data::class.java)
    return this
}

/**
 * A missing SVG decoder class surfaces as a LinkageError or ClassNotFoundException. Either is
 * swallowed, so SVG support is simply left out.
 */
fun ComponentRegistry.Builder.addSvgSupport(): ComponentRegistry.Builder {
    try {
        add(SvgDecoder.Factory() as Decoder.Factory)
    } catch (ignored: LinkageError) {
    } catch (ignored: ClassNotFoundException) {
    }
    return this
}

fun ComponentRegistry.Builder.addGifSupport(): ComponentRegistry.Builder {
    try {
        // From API 28 the platform-backed ImageDecoderDecoder handles animated images. Below that
        // GifDecoder is used. Missing classes are ignored as in addSvgSupport.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            add(ImageDecoderDecoder.Factory() as Decoder.Factory)
        } else {
            add(GifDecoder.Factory() as Decoder.Factory)
        }
    } catch (ignored: LinkageError) {
    } catch (ignored: ClassNotFoundException) {
    }
    return this
}

/**
 * The cache bounds default to 5 MiB and 50 MiB and go to configureCallFactoryAndDiskCache. The
 * components call sets a registry holding the GIF, SVG and base64 support.
 */
@JvmOverloads
fun ImageLoader.Builder.configure(
    context: Context,
    minCacheSize: Long = 5 * 1024 * 1024,
    maxCacheSize: Long = 50 * 1024 * 1024
): ImageLoader.Builder = configureCallFactoryAndDiskCache(
    context,
    minCacheSize,
    maxCacheSize
).components(
    ComponentRegistry.Builder()
        .addGifSupport()
        .addSvgSupport()
        .addBase64DataSupport()
        .build()
)

/**
 * Coil's own network observer is turned off before build, and replaceNetworkObserver is applied to
 * the built loader. The caller's block runs after configure, so it can override those settings.
 * The result is also set as Coil's singleton.
 */
@JvmOverloads
fun CoilSetup(
    context: Context,
    minCacheSize: Long = 5 * 1024 * 1024,
    maxCacheSize: Long = 50 * 1024 * 1024,
    builder: ImageLoader.Builder.() -> Unit = {}
): ImageLoader = ImageLoader.Builder(context)
    .configure(context, minCacheSize, maxCacheSize)
    .networkObserverEnabled(false)
    .also(builder)
    .build()
    .replaceNetworkObserver(context)
    .also(Coil::setImageLoader)
