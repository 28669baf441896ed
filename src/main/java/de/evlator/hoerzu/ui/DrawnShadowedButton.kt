/*
 * Draws a fixed-height button frame with an optional shadow drawable behind it; it has no text or
 * icon of its own. The constructor picks sizes, colours and the drawable once from the screen
 * density and the tablet flag. onMeasure reserves the button height plus padding and a small extra
 * gap, and onDraw paints the shadow, then a border colour, then a white inner area.
 */
package de.evlator.hoerzu.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import de.lorvanix.hoerzu.R
import de.evlator.gong.app.AbstractApplication

class DrawnShadowedButton @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : View(ctx, attrs, defStyleAttr, defStyleRes) {
	private val tmpRect = Rect()
	private var mButtonHeight: Int
	private var mBorderSize: Int
	private var mShadowDrawable: Drawable?
	private val colorEnabled: Int
	private val colorDisabled: Int

	init {
		val dens: Float = resources.displayMetrics.density
		val isTablet: Boolean = AbstractApplication.isTabletApp(getContext())
		mButtonHeight = (42 * dens).toInt()
		// The border is 0.75 dp but never under 1 px, truncated: density 2 gives 1.5 and so 1 px;
		// density 3 gives 2.25 and so 2 px.
		mBorderSize = 1f.coerceAtLeast(0.75f * dens).toInt()
		// Tablets get the shadow drawable and other devices the plain background. A missing
		// drawable is null and is skipped in onDraw.
		mShadowDrawable = AppCompatResources.getDrawable(getContext(), if (isTablet) R.drawable.detail_btn_shadow else R.drawable.detail_btn_bg)
		colorEnabled = -0x696867
		colorDisabled = getResources().getColor(de.lorvanix.base.R.color.detail_link_disabled)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// Height is padding plus 42 dp plus 5 dp. At density 2 with no padding that is 84 + 10 =
		// 94 px, subject to the parent's measure spec.
		setMeasuredDimension(
			getDefaultSize(getWidth(), widthMeasureSpec),
			getDefaultSize(getPaddingTop() + getPaddingBottom() + mButtonHeight + (VERTICAL_PADDING_EXTRA * resources.displayMetrics.density).toInt(), heightMeasureSpec)
		)
	}

	override fun onDraw(canvas: Canvas) {
		val paddingLeft = paddingLeft
		val paddingRight = paddingRight
		val color: Int
		val drawableState: IntArray = getDrawableState()
		// The border colour follows the enabled state. The white centre is drawn the same in both
		// states.
		color = if (drawableState.contains(android.R.attr.state_enabled)) colorEnabled else colorDisabled
		mShadowDrawable?.let {
			it.getPadding(tmpRect)
			// The drawable is widened by its own padding on both sides and extended below the
			// button, so its shadow edges stick out past the frame.
			it.setBounds(paddingLeft - tmpRect.left, tmpRect.top,
					width - paddingRight + tmpRect.right, mButtonHeight + tmpRect.bottom)
			// Fades the shadow when it is drawn shorter than its natural height. For example,
			// bounds of 60 px on a 120 px drawable give alpha 127. Taller bounds are capped at
			// 255.
			it.alpha = (255f * (it.bounds.height().toFloat() / it.intrinsicHeight.toFloat())).toInt().coerceAtMost(255)
			it.draw(canvas)
		}
		canvas.save()
		// Fills the button rectangle with the border colour, then narrows the clip by mBorderSize
		// on every side and fills it white. Only a border-wide frame keeps the colour. restore()
		// removes both clips.
		canvas.clipRect(paddingLeft, 0, width - paddingRight, mButtonHeight)
		canvas.drawColor(color)
		canvas.clipRect(paddingLeft + mBorderSize, mBorderSize, width - paddingRight - mBorderSize, mButtonHeight - mBorderSize)
		canvas.drawColor(Color.WHITE)
		canvas.restore()
	}

	companion object {
		private const val VERTICAL_PADDING_EXTRA = 5
	}
}
