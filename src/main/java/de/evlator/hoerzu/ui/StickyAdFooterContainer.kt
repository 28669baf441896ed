/*
 * A ConstraintLayout that hosts a sticky ad footer inside a bottom sheet and pushes the footer's
 * visible height, as bottom padding, onto registered delegate views. The BottomSheetBehavior is
 * taken from the root child when the view is attached and released when it is detached. While
 * attached, SheetCallback feeds state changes and slide offsets back in, and most changes end in
 * commitHeight. enableLayout and disableLayout switch between the remembered state and hidden,
 * retrying after 100 ms while the sheet is settling. The ad is created once in the inner container
 * and refreshed every REFRESH_DELAY while expanded and allowed.
 */
package de.evlator.hoerzu.ui

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_DRAGGING
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HALF_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_SETTLING

import de.lorvanix.hoerzu.R
import de.evlator.ads.AdsContainer
import de.evlator.ads.AdsExtraData
import de.evlator.ads.AdsFactory
import de.evlator.util.AdHelper

import java.lang.ref.WeakReference

class StickyAdFooterContainer @JvmOverloads constructor(
    context : Context,
    attrs : AttributeSet? = null,
    defStyleAttr : Int = 0
) : ConstraintLayout(
    context,
    attrs,
    defStyleAttr
)
{
    private var btnExpand : ImageView? = null
    private var containerAd : ViewGroup? = null
    private var sheetBehavior : BottomSheetBehavior<*>? = null
    /**
     * The same callback object is added on attach and removed on detach; the removal only works
     * because it is this same instance.
     */
    private val behaviorCallback = SheetCallback(this)
    /**
     * Held weakly; cleared references are pruned whenever commitHeight, addDelegateView or
     * removeDelegateView walks the list.
     */
    private val heightDelegateTargets = mutableListOf<WeakReference<View>>()
    private var adView : AdsContainer? = null
    /**
     * Visible height computed in onSlide, -1 before the first slide; commitHeight uses it for
     * dragging and half-expanded states.
     */
    private var currentHeight = -1
    private var offset = -1
    private var offsetOffset = 0
    /**
     * Amount subtracted from the height before it becomes padding, with negatives clamped to 0:
     * with offset 50, a height of 200 gives padding 150 and a height of 30 gives 0.
     */
    fun setOffset(offset: Int)
    {
        offsetOffset = offset.coerceAtLeast(0)
    }
    /**
     * Checked by refreshAd; stays false until setRefreshAllowed(true).
     */
    private var refreshAdAllowed = false

    @Suppress("SameParameterValue")
    private fun logMe(s : String) {
        if(DEBUG) Log.d(TAG, "(${System.identityHashCode(this)}) :: $s")
    }

    /**
     * With no behavior only the flag changes. While the sheet is settling, it cancels a pending
     * disable and retries in 100 ms instead of setting the state, so the last of enable/disable
     * wins.
     */
    fun enableLayout()
    {
        logMe("Enable layout")
        visibilityState = 1
        val bh = sheetBehavior
        if(bh != null) {
            if (STATE_SETTLING == bh.state) {
                removeCallbacks(disableRunnable)
                postDelayed(enableRunnable, 100L)
                return
            } else {
                bh.state = desiredState
            }
        }
        commitHeight()
    }

    /**
     * Mirrors enableLayout, cancelling a pending enable and targeting STATE_HIDDEN.
     */
    fun disableLayout()
    {
        logMe("disable layout")
        visibilityState = 0
        val bh = sheetBehavior
        if(bh != null) {
            if (bh.state == STATE_SETTLING) {
                removeCallbacks(enableRunnable)
                postDelayed(disableRunnable, 100L)
                return
            } else {
                bh.state = STATE_HIDDEN
            }
        }
        commitHeight()
    }

    /**
     * Does nothing while detached or with no targets. When gone, hidden or without a behavior the
     * height is 0. Expanded gives the full view height, collapsed or settling gives the peek
     * height, and other states use currentHeight from onSlide.
     */
    private fun commitHeight()
    {
        if (!isAttachedToWindow || heightDelegateTargets.size == 0)
        {
            return
        }

        val h =
            if(GONE == visibility)
            {
                0
            }
            else
                when(sheetBehavior?.state)
                {
                    null -> 0
                    STATE_SETTLING -> sheetBehavior?.peekHeight ?: 0
                    STATE_EXPANDED -> height
                    STATE_COLLAPSED -> sheetBehavior?.peekHeight ?: 0
                    STATE_HIDDEN -> 0
                    else -> currentHeight
                }

        // The ad container shows only once the height exceeds the peek strip: with peek 48,
        // expanded at 300 shows it and collapsed at 48 hides it. Without a behavior the limit is
        // Int.MAX_VALUE, so it stays invisible.
        if(h > (sheetBehavior?.peekHeight ?: Int.MAX_VALUE))
            containerAd?.visibility = VISIBLE
        else
            containerAd?.visibility = INVISIBLE

        logMe("set paddingBottom = ${Integer.max(0, h - offsetOffset)} on ${heightDelegateTargets.size} targets")
        // Walking backwards lets removeAt(i) drop cleared entries without shifting unvisited ones.
        for(i in heightDelegateTargets.size - 1 downTo 0)
        {
            heightDelegateTargets[i].get()?.apply {
                // The padding is set later on the target's queue, using h as captured now.
                post {
                    this.also{
                        view -> view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, Integer.max(0, h - offsetOffset))
                    }
                }
            } ?: heightDelegateTargets.removeAt(i)
        }
    }

    /**
     * Null is ignored; whether v is new or already present, the current height is pushed to all
     * targets.
     */
    fun addDelegateView(v: View?)
    {
        if(v != null)
        {
            for(i in heightDelegateTargets.size - 1 downTo 0)
            {
                val view = heightDelegateTargets[i].get()
                if(view == null) heightDelegateTargets.removeAt(i)

                if(v == view)
                {
                    commitHeight()
                    return
                }
            }
            heightDelegateTargets.add(WeakReference(v))
            commitHeight()
        }
    }

    /**
     * Only unregisters v, along with any cleared references; the padding already applied to v is
     * left as it is.
     */
    fun removeDelegateView(v: View?)
    {
        if(v != null)
        {
            for(i in heightDelegateTargets.size - 1 downTo 0)
            {
                val view = heightDelegateTargets[i].get()
                if(view == null || v == view) heightDelegateTargets.removeAt(i)
            }
        }
    }

    fun setDelegateView(v: View?)
    {
        setDelegateViews(if(v != null) listOf(v) else null)
    }

    /**
     * Replaces every target; a null or empty list just clears them and pushes nothing.
     */
    fun setDelegateViews(v: List<View>?)
    {
        heightDelegateTargets.clear()
        v?.forEach {
            heightDelegateTargets.add(WeakReference(it))
        }
        if(heightDelegateTargets.size > 0)
        {
            commitHeight()
        }
    }

    /**
     * Both lookups use as?, so a missing or differently typed view becomes null. desiredState
     * starts from the shared cachedState, so a new footer reopens collapsed or expanded as last
     * chosen.
     */
    override fun onFinishInflate() {
        logMe("onFinishInflate")
        super.onFinishInflate()
        btnExpand = findViewById<View?>(R.id.sticky_ad_footer_btn_expand) as? ImageView
        btnExpand?.apply {
            setOnClickListener {
                toggleContainerVisibility()
            }
        }
        containerAd = findViewById<View?>(R.id.sticky_ad_footer_container) as? ViewGroup
        desiredState = cachedState
    }

    // 1 = layout enabled, 0 = layout disabled
    private var visibilityState = 0
    /**
     * The !! throws if the root child is absent, and BottomSheetBehavior.from throws if that child
     * has no BottomSheetBehavior. The state is set before sheetBehavior is stored.
     */
    @Suppress("DEPRECATION")
    override fun onAttachedToWindow() {
        logMe("attachToWindow")
        super.onAttachedToWindow()
        val footerRoot = findViewById<View?>(R.id.sticky_ad_footer_root)
        val sBehavior = BottomSheetBehavior.from(footerRoot!!)
        sBehavior.addBottomSheetCallback(behaviorCallback)
        if(1 == visibilityState) sBehavior.state = desiredState else sBehavior.state = STATE_HIDDEN
        sheetBehavior = sBehavior
        commitHeight()
    }

    /**
     * Pushes the padding once more before the callback is removed and the behavior is dropped.
     */
    override fun onDetachedFromWindow() {
        logMe("detachFromWindow")
        commitHeight()
        sheetBehavior?.apply {
            removeBottomSheetCallback(behaviorCallback)
        }
        sheetBehavior = null
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        commitHeight()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        logMe("onSizeChanged to $h from $oldh")
        commitHeight()
    }

    /**
     * State restored on enable; updated by the callback on collapse or expand, and by forceFull.
     */
    private var desiredState = STATE_EXPANDED

    /**
     * Nested rather than inner class, reaching the footer through holder.
     */
    private class SheetCallback(private val holder : StickyAdFooterContainer) : BottomSheetCallback()
    {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Only collapsed and expanded are remembered, both per instance and in the companion's
            // cachedState.
            if(STATE_COLLAPSED == newState || STATE_EXPANDED == newState)
            {
                cachedState = newState
                holder.desiredState = newState
            }
            holder.logMe(when(newState){
                STATE_COLLAPSED -> {
                    holder.btnExpand?.setImageResource(R.drawable.ic_expand_up)
                    holder.removeCallbacks(holder.refreshRunnable)
                    "STATE_COLLAPSED"
                }
                // Removing before posting keeps a single pending refresh timer.
                STATE_EXPANDED -> {
                    holder.btnExpand?.setImageResource(R.drawable.ic_expand_down)
                    holder.removeCallbacks(holder.refreshRunnable)
                    holder.postDelayed(holder.refreshRunnable, REFRESH_DELAY)
                    "STATE_EXPANDED"
                }
                STATE_DRAGGING -> "STATE_DRAGGING"
                STATE_HALF_EXPANDED -> "STATE_HALF_EXPANDED"
                STATE_HIDDEN -> {
                    holder.removeCallbacks(holder.refreshRunnable)
                    "STATE_HIDDEN"
                }
                STATE_SETTLING -> "STATE_SETTLING"
                else -> "Unknown"
            })
            holder.commitHeight()
        }

        /**
         * slideOffset is 0 at peek and 1 when expanded. With height 300, peek 60 and offset 0.5,
         * offset becomes 120 and currentHeight 180.
         */
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            val h = bottomSheet.height
            val a = holder.sheetBehavior?.peekHeight ?: 0
            holder.logMe("slideOffset = $slideOffset, height = $h, a = $a")
            holder.offset = ((h - a) * slideOffset).toInt()
            holder.currentHeight = holder.offset + a
            holder.commitHeight()
        }
    }

    /**
     * Expanded goes to collapsed; any other state, hidden included, goes to expanded.
     */
    private fun toggleContainerVisibility()
    {
        sheetBehavior?.apply {
            when(state){
                STATE_EXPANDED -> state = BottomSheetBehavior.STATE_COLLAPSED
                else -> state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    /**
     * Returns true whenever no ad view existed, even if creation failed or there is no container,
     * so a later call tries again. It returns false once an ad exists, which makes loadOrRefreshAd
     * refresh instead.
     */
    private fun loadAd() : Boolean
    {
        if(adView == null)
        {
            containerAd?.also { container ->
                val gadSettings = AdHelper.getAdsExtraDataSettings()
                gadSettings.viewType = AdsFactory.VIEW_TYPE_STICKY_FOOTER
                logMe("try load ad")
                adView = AdsFactory.createView(context, 0, AdsFactory.VIEW_PLACEHOLDER_TEXT or AdsFactory.VIEW_TYPE_STICKY_FOOTER, null, AdsExtraData(gadSettings)) as? AdsContainer
                adView?.also { ad ->
                    logMe("ad container get")
                    container.addView(ad as View)
                    // Starts the periodic refresh chain.
                    removeCallbacks(refreshRunnable)
                    postDelayed(refreshRunnable, REFRESH_DELAY)
                    commitHeight()
                } ?: logMe("no ad container get")
            }
            return true
        }

        return false
    }

    /**
     * Skips when the sheet is hidden or collapsed, or when refresh is not allowed; without a
     * behavior only the flag matters.
     */
    private fun refreshAd()
    {
        sheetBehavior?.apply {
            if(STATE_HIDDEN == state || STATE_COLLAPSED == state) return
        }
        if(!refreshAdAllowed) return
        adView?.let {
            AdsFactory.onRefreshAd(it as View)
        }
    }

    /**
     * Reposts itself every REFRESH_DELAY whether or not a refresh happened; the chain ends only
     * where removeCallbacks runs without a repost, on collapse and hide.
     */
    private val refreshRunnable = object : Runnable{
        override fun run() {
            refreshAd()
            postDelayed(this, REFRESH_DELAY)
        }
    }

    private val enableRunnable = Runnable {
        enableLayout()
    }

    private val disableRunnable = Runnable {
        disableLayout()
    }

    fun loadOrRefreshAd()
    {
        if(!loadAd())
        {
            refreshAd()
        }
    }

    /**
     * adView is kept afterwards, so loadAd will not create a replacement.
     */
    fun destroyAd()
    {
        adView?.let { AdsFactory.onDestroyAd(it as View) }
    }

    fun setRefreshAllowed(allowed : Boolean)
    {
        refreshAdAllowed = allowed
    }

    /**
     * A hidden sheet stays hidden; only the remembered state and enabled flag change then.
     * commitHeight is left to the callback.
     */
    fun forceFull()
    {
        logMe("forceFull")
        desiredState = STATE_EXPANDED
        visibilityState = 1
        sheetBehavior?.apply {
            if(STATE_HIDDEN != state && STATE_EXPANDED != state)
            {
                state = STATE_EXPANDED
            }
        }
    }

    fun triggerUpdate()
    {
        commitHeight()
    }

    companion object{
        private const val DEBUG = false
        private const val REFRESH_DELAY = 15000L
        private const val TAG = "StickyAdFooterContainer"
        /**
         * Shared by every footer instance in the process, so it outlives individual footers.
         */
        private var cachedState : Int = STATE_EXPANDED
    }
}
