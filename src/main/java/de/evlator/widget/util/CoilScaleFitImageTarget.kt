/*
 * Plays the same role as CoilImageViewTarget for a ScaleFitImageView: it stores the request and
 * Disposable so the load can be cancelled, and each callback first checks that the view's
 * pit_image tag is still this target.
 */
package de.evlator.widget.util

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.Target
import de.evlator.widget.ScaleFitImageView
import de.evlator.widgets.R

/**
 * Coil target of ScaleFitImageView.loadCoil, kept in the view's R.id.pit_image tag. Results only
 * apply while the tag still holds this target, so an older request never overwrites a newer image.
 */
internal class CoilScaleFitImageTarget(private val mView: ScaleFitImageView, val data: Any?, @DrawableRes val fallbackDrawableRes: Int) : Target {
    var imageRequest: ImageRequest? = null
    var disposable: Disposable? = null

    /**
     * Cancelling and then nulling the handle turns a repeated call into a no-op.
     */
    fun dispose() {
        disposable?.dispose()
        disposable = null
    }

    override fun onStart(placeholder: Drawable?) {
        // Only a non-null placeholder replaces the image; onError passes even a null drawable
        // through, which clears the view.
        if (mView.getTag(R.id.pit_image) === this && placeholder != null) {
            mView.setImageDrawable(placeholder)
        }
    }

    override fun onSuccess(result: Drawable) {
        if (mView.getTag(R.id.pit_image) === this) {
            mView.setImageDrawable(result)
        }
    }

    override fun onError(error: Drawable?) {
        if (mView.getTag(R.id.pit_image) === this) {
            mView.setImageDrawable(error)
        }
    }
}
