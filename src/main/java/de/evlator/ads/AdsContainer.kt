package de.evlator.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.core.view.ViewCompat

open class AdsContainer(
	context: Context,
	attr: AttributeSet? = null,
	defStyleAttr: Int = 0,
	defStyleRes: Int = 0
) : ViewGroup(context, attr, defStyleAttr, defStyleRes)
{
	companion object
	{
		const val TAG = "AdsContainer"
	}

	var extraData: AdsExtraData? = null
		set(value)
		{
			if (field != value)
			{
				field = value
				onExtraDataChanged()
			}
		}

	var provider = -1

	var providerChanged = 0L

	var position = 0

	var placeholderCount = 0

	var singleProvider = false

	var sharedContext: AdsSharedContext? = null

	var flags = 0

	var placement: PlacementData? = null

	private var laidOut = false //markiert, ob Elemente innerhalb dieses Containers einmal gelayoutet wurden

	private var minHeight = -1
	private var maxHeight = -1

	init
	{
		descendantFocusability = FOCUS_BLOCK_DESCENDANTS
	}

	@CallSuper
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
	{
		//es ist wahrscheinlich nicht sinnvoll, eine max. Höhe zu haben und gleichzeitig innerhalb einer Scroll-View verwendet zu werden.
		//denn dann verlieren wir die maxHeight-Vorgabe, da mode = UNSPECIFIED ist.
		//das einzige, was wir dabei "retten" können, ist child.measuredHeight, wenn dieses innerhalb der maxHeight-Vorgabe liegt.
		//darüber hinaus ist dann eh alles Wurst.

		var heightSpec = heightMeasureSpec
		var heightLimit = maxHeight

		// With no max height set and an AT_MOST parent, heightSpec is left as given and
		// heightLimit stays at -1, so children get the parent's spec and no clamping is applied
		// after the loop.
		when (View.MeasureSpec.getMode(heightMeasureSpec))
		{

			//we are in a view with more or less infinite height (like ScrollView or similar)
			View.MeasureSpec.UNSPECIFIED ->
			{
				//let's try to fit our adaption to what developers say will be max height...
				if (heightLimit > 0)
				{
					// let's limit measurement to developer's requirements
					heightSpec = View.MeasureSpec.makeMeasureSpec(heightLimit, View.MeasureSpec.AT_MOST)
				}
				//height is unspecified (like in ScrollView) and there's no height limit, so we're totally unmeasured...
				//and we don't want to be unmeasured after being measured, so measure max
			}

			//height is AT_MOST or EXACTLY...there we will appear within a LinearLayout or FrameLayout or likewise...
			//we will post-process child heights to our restrictions of heightMax
			else -> if (heightLimit > 0)
			{
				//Okay, developer has set heightMax, so it seems this is even greater than what our parent allows
				heightLimit = heightLimit.coerceAtMost(View.MeasureSpec.getSize(heightMeasureSpec))
								.coerceAtLeast(0)
				//... so let's take the minimum of what our parent allows us to be and our maximum height
				//well, at least, take a height of 0 (oups, we were asked for very less)

				//let's measure children with height limit
				heightSpec = View.MeasureSpec.makeMeasureSpec(heightLimit, View.MeasureSpec.AT_MOST)
			}
			//Even our parent allows us to re-size as we want to (or at least as needed), but developer
			//hasn't set a max height for us...so we simply use what our parent suggests (well, using EXACTLY...)
			else if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY)
			{
				// Under EXACTLY the parent's size becomes the limit, but children are measured
				// AT_MOST so they can be smaller and get centered in onLayout.
				heightLimit = View.MeasureSpec.getSize(heightMeasureSpec)

				//let's measure children with height limit
				heightSpec = View.MeasureSpec.makeMeasureSpec(heightLimit, View.MeasureSpec.AT_MOST)

				//measure as much as allowed
			}
			//Even our parent allows us to re-size as we want to (or at least as needed) and
			//developer hasn't set a max height => use what we really need
		}

		var width = 0
		var height = 0

		var heightFound: Int //measured height of an ad

		for (i in 0 until childCount)
		{
			val child = getChildAt(i)

			if (child.visibility != View.GONE)
			{
				measureChild(child, widthMeasureSpec, heightSpec)

				heightFound = child.measuredHeight

				//height is more than our max height allowed, so let's retry once with EXACTLY
				if (heightLimit in 1..heightFound)
				{
					measureChild(child, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(heightFound, View.MeasureSpec.EXACTLY))
					heightFound = child.measuredHeight
					//height may be less than max height now or still we should retrim height as much as possible...we will see after this loop...
				}

				width = width.coerceAtLeast(child.measuredWidth)
				height = height.coerceAtLeast(heightFound)
			}
		}

		// minHeight starts at -1 and only becomes 0 or more through setMinHeight, so by default
		// this step never raises the height.
		height = height.coerceAtLeast(minHeight)

		//it seems that we are bigger than what the developer would like to have
		if (heightLimit in 1 until height)
		{
			//let's restrict to max
			height = heightLimit
		}

		// resolveSize keeps the result within the parent's AT_MOST size and returns the exact size
		// under EXACTLY.
		setMeasuredDimension(ViewGroup.resolveSize(width, widthMeasureSpec), ViewGroup.resolveSize(height, heightMeasureSpec))

	}

	@CallSuper
	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int)
	{
		//das gibt den Banner-Views die Möglichkeit, sich im Container zu zentrieren, sollten sie etwa weniger einnehmen als der Container selber
		laidOut = true

		val width = r - l
		val height = b - t

		for (i in 0 until childCount)
		{
			val child = getChildAt(i)

			if (child.visibility != View.GONE)
			{
				// Integer division centers each child and rounds down. A child wider or taller
				// than the container gets a negative offset and is cropped evenly on both sides.
				val left = (width - child.measuredWidth) / 2
				val top = (height - child.measuredHeight) / 2

				child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
			}
		}
	}

	@CallSuper
	override fun onAttachedToWindow()
	{
		super.onAttachedToWindow()
		// Resetting the flag makes the next min or max height change always request a layout, even
		// if the current height already fits.
		laidOut = false
	}

	@CallSuper
	override fun onDetachedFromWindow()
	{
		super.onDetachedFromWindow()
		laidOut = false
	}

	/**
	 * This repeats the centering from onLayout on every scroll computation, so children whose size
	 * changed without a layout pass are re-centered using offsets instead of a full layout.
	 */
	override fun computeScroll()
	{
		super.computeScroll()

		//re-center children whose position is not up to date
		val count = childCount

		val viewWidth = width
		val viewHeight = height

		var child: View
		var diff: Int

		for (i in 0 until count)
		{
			child = getChildAt(i)
			if (child.visibility != View.GONE)
			{
				diff = viewWidth - child.width
				if (diff / 2 != child.left)
				{
					ViewCompat.offsetLeftAndRight(child, diff / 2 - child.left)
				}

				diff = viewHeight - child.height
				if (diff / 2 != child.top)
				{
					ViewCompat.offsetTopAndBottom(child, diff / 2 - child.top)
				}
			}
		}
	}

	fun setMinHeight(heightMin: Int)
	{
		val value = heightMin.coerceAtLeast(0)
		if (value != minHeight)
		{
			minHeight = value
			// A layout is only requested when the view has not been laid out since attach, or when
			// it is currently shorter than the new minimum.
			if (!laidOut || height < value)
			{
				requestLayout()
			}
		}
	}

	fun setMaxHeight(heightMax: Int)
	{
		val value = heightMax.coerceAtLeast(0)
		if (maxHeight != value)
		{
			maxHeight = value

			// A value of 0 clears the limit without a layout request, because the limit checks
			// only act on positive values.
			if (value > 0 && (!laidOut || height > value))
			{
				requestLayout()
			}
		}
	}


	/**
	 * The child at index placeholderCount is taken as the ad view. The cast throws if the factory
	 * entry for provider is not an AdsProvider.
	 */
	fun refresh(): Boolean
	{
		return singleProvider && placeholderCount < childCount && (AdsFactory.adsProviders[provider] as AdsProvider).onRefreshAd(getChildAt(placeholderCount))
	}

	fun onExtraDataChanged()
	{
	}
}
