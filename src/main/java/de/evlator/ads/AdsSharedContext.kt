package de.evlator.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/**
 * Shares ad views between all AdsSharedView targets of one screen. placements and views are
 * parallel lists: the index of a placement in placements is the index of its list of targets in
 * views, so every add or remove must touch both at the same position.
 */
class AdsSharedContext private constructor() {

    private val rect = Rect()
    private var placements: ArrayList<PlacementData>? = null
    private var views: ArrayList<ArrayList<AdsSharedView>>? = null
    private var flotsam: HashMap<PlacementData, ArrayList<ArrayList<View>>>? = null
    private var flotsamContainer: AdsSharedFlotsamContainer? = null

    fun register(target: AdsSharedView) {
        val views = views ?: ArrayList()
        val placements = placements ?: ArrayList()
        
        // indexOf uses equals of PlacementData, so targets with equal placements share one list
        // and may pass ad views to each other.
        val position = placements.indexOf(target.placement)
        val trails = if (position < 0) {
            placements.add(target.placement)
            ArrayList<AdsSharedView>().also { views.add(it) }
        } else
            views[position]

        trails.add(target)
        this.placements = placements
        this.views = views
    }

    fun unregister(target: AdsSharedView) {
        // Verify the placements list...
        val placements = this.placements
        if (placements != null) {
            // Check which big trail I belong to...
            val position = placements.indexOf(target.placement)
            if (position >= 0) {
                // Verify the trails...
                val views = this.views
                if (views != null) {
                    // Verify the little peeps...
                    val trails = views[position]
                    if (trails != null) {
                        // Loose me...
                        if (trails.remove(target)) {
                            // Hand over the contents to the next view in line...
                            if (target.childCount > 0)
                                // The first target of the same placement that holds no views takes
                                // the contents over. If none is empty, the contents stay on the
                                // target and the next step parks them.
                                trails.firstOrNull { it.childCount == 0 }?.hook(target.unhook()!!)

                            // Move the contents to the storage...
                            if (target.childCount > 0) {
                                var flotsam = this.flotsam
                                var container = this.flotsamContainer

                                // Check storage...
                                if (flotsam == null) {
                                    // The storage and its container are made once, on the first
                                    // park; later parks reuse this.flotsamContainer.
                                    flotsam = HashMap()

                                    // Create storage for contents...
                                    var context: Context? = target.context
                                    // Walks the ContextWrapper chain down to the Activity.
                                    // addContentView only exists on Activity; if no Activity is
                                    // found, no container is made and parked views are kept only
                                    // in the map.
                                    while (context != null && context !is Activity)
                                        context = if (context is ContextWrapper)
                                            context.baseContext
                                        else
                                            null

                                    // Store contents in a view above everything...
                                    if (context != null) {
                                        container = AdsSharedFlotsamContainer(context)
                                        with(context) {
                                            // A 0 by 0 view added over the content keeps parked ad
                                            // views attached to the window without showing them.
                                            addContentView(container, ViewGroup.LayoutParams(0, 0))
                                        }
                                    }
                                }

                                // Check magazine...
                                val magazine = flotsam[target.placement] ?: ArrayList<ArrayList<View>>().also {
                                    flotsam[target.placement] = it
                                }

                                // unhook is called again because the hand-over above may already
                                // have emptied the target; a null result parks nothing.
                                val dresses = target.unhook()
                                if (dresses != null) {
                                    container?.hook(dresses)
                                    magazine.add(dresses)
                                }

                                // Save contents...
                                this.flotsam = flotsam
                                this.flotsamContainer = container
                            }

                            // Destroy trail...
                            if (trails.isEmpty()) {
                                // Both lists shrink at the same index so placements[i] keeps
                                // matching views[i]. A placement whose last target leaves is
                                // dropped, but its stored contents in flotsam stay.
                                views.removeAt(position)
                                placements.removeAt(position)
                            }
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Remove the current advertising content from a view and store it for later use.
     * You can later call [fill] to pull the advertising content back into another view.
     */
    fun stash(target: AdsSharedView) {
        // Verify views...
        val placements = this.placements
        // A target without child views has nothing to stash, so nothing is done.
        if (placements != null && target.childCount != 0) {
            // Check which big trail I belong to...
            val position = placements.indexOf(target.placement)
            if (position >= 0) {
                // Verify the trails...
                val views = this.views
                if (views != null) {
                    // Verify the little peeps...
                    val trails = views[position]
                    if (trails != null && trails.indexOf(target) >= 0) {
                        // Hand over the contents to the next view in line...
                        trails.forEach { trail ->
                            if (trail.childCount == 0) {
                                trail.hook(target.unhook()!!)
                                // Returns from stash itself, so a hand-over to an empty target
                                // skips parking. The check includes the target, but its childCount
                                // is not 0 here.
                                return
                            }
                        }

                        // Move the contents to the storage...
                        var flotsam = this.flotsam
                        var container = this.flotsamContainer

                        // Check storage...
                        if (flotsam == null) {
                            flotsam = HashMap()

                            // Create storage for contents...
                            var context: Context? = target.context
                            while (context != null && context !is Activity)
                                context = if (context is ContextWrapper) context.baseContext else null

                            // Store contents in a view above everything...
                            if (context != null) {
                                container = AdsSharedFlotsamContainer(context)
                                with(context) { addContentView(container, ViewGroup.LayoutParams(0, 0)) }
                            }
                        }

                        // Check magazine...
                        val magazine = flotsam[target.placement] ?: (ArrayList<ArrayList<View>>().also {
                            flotsam[target.placement] = it
                        })

                        val dresses = target.unhook()
                        if (dresses != null) {
                            container?.hook(dresses)
                            magazine.add(dresses)
                        }

                        // Save contents...
                        this.flotsam = flotsam
                        this.flotsamContainer = container
                    }
                }
            }
        }
    }

    
    /**
     * Check if  this shared context contains a particular placement.
     */
    operator fun contains(placement: PlacementData) =
        if (!AdsFactory.isUsingSharedContextForExternalView())
            (placements?.contains(placement) ?: false)
        else ((placements?.contains(placement) ?: false) || (flotsam?.containsKey(placement) ?: false)
            && flotsam?.get(placement)?.any { any -> any.any { it is AdsContainer } } ?: false)

    
    /**
     * Get the width of the currently retrieved ad view for the specified placement.
     */
    fun getChildWidth(placement: PlacementData): Int {
        // Verify the placements list...
        val placements = placements
        if (placements != null) {
            // Check which big trail I belong to...
            val position = placements.indexOf(placement)
            if (position >= 0) {
                // Verify the trails...
                val views = views
                if (views != null)
                    views[position].forEach {
                        if (it.childCount > 0) {
                            // A measured size wins; lastKnownWidth covers a view that is not laid
                            // out right now and so measures 0.
                            if (it.measuredWidth > 0)
                                return it.measuredWidth
                            if (it.lastKnownWidth > 0)
                                return it.lastKnownWidth
                        }
                    }
            }

            // Also check the storage...
            val flotsam = flotsam
            if (flotsam != null)
                flotsam[placement]?.forEach {
                    if (it.size > 0)
                        // Stored views are only asked for their measured width, with no fallback;
                        // the first non-empty group decides, even if that width is 0.
                        return it[0].measuredWidth
                }
        }

        // 0 means no view with content was found for the placement.
        return 0
    }

    
    /**
     * Get the height of the currently retrieved ad view for the specified placement.
     */
    fun getChildHeight(placement: PlacementData): Int {
        // Verify the placements list...
        val placements = placements
        if (placements != null) {
            // Check which big trail I belong to...
            val position = placements.indexOf(placement)
            if (position >= 0) {
                // Verify the trails...
                val views = views
                if (views != null)
                    views[position].forEach {
                        if (it.childCount > 0) {
                            if (it.measuredHeight > 0)
                                return it.measuredHeight
                            if (it.lastKnownHeight > 0)
                                return it.lastKnownHeight
                        }
                    }
            }

            // Also check the storage...
            val flotsam = flotsam
            if (flotsam != null)
                flotsam[placement]?.forEach {
                    if (it.size > 0)
                        return it[0].measuredHeight
                }
        }

        return 0
    }

    
    /**
     * Refresh the ad views of all targets, drop those that can't refresh, and destroy the stored ones.
     */
    fun refreshTargets() {
        // Check the views...
        val views = this.views
        if (views != null)
            for (i in 0 until views.size)
                views[i]?.forEach {
                    // Children are walked from the last index down so removeViewAt does not shift
                    // the ones still to visit. A child that is no AdsContainer, or whose refresh
                    // returns false, is removed and destroyed.
                    for (j in it.childCount - 1 downTo 0) 
                        it.getChildAt(j).let { child ->
                            if (child !is AdsContainer || !child.refresh()) {
                                it.removeViewAt(j)
                                AdsFactory.onDestroyAd(child)
                            }
                        }
                }

        var helper: ViewGroupHelper? = null

        // Check the storage...
        val flotsam = this.flotsam
        if (flotsam != null) {
            flotsam.values.forEach { magazine ->
                magazine.forEach { dresses ->
                    flotsamContainer?.unhook(dresses)
                    dresses.forEach { cloths ->

                        if (helper == null)
                            // One helper is made lazily from the first stored view's context and
                            // reused for all others; it only exists to reach the protected
                            // removeDetachedView.
                            helper = ViewGroupHelper(cloths.context)

                        // Parked views were unhooked from the container, so they are released as
                        // detached views before being destroyed.
                        helper?.removeDetachedView(cloths, false)
                        AdsFactory.onDestroyAd(cloths)
                    }
                    dresses.clear()
                }
                magazine.clear()
            }
            // The storage map stays allocated but empty, so later parks reuse it and the
            // container.
            flotsam.clear()
        }
    }

    
    /**
     * Clear all ad views of the current views and the storage.
     */
    fun clearTargets() {
        // Check views...
        val views = this.views
        if (views != null) {
            for (i in 0 until views.size)
                views[i]?.forEach {
                    // Walks backwards for the same reason as in refreshTargets; here every child
                    // is destroyed, with no refresh.
                    for (j in it.childCount - 1 downTo 0) 
                        (it.getChildAt(j)?.let { child -> it.removeViewAt(j).apply { AdsFactory.onDestroyAd(child) } })
                }
        }

        var helper: ViewGroupHelper? = null

        // Check storage...
        val flotsam = this.flotsam
        if (flotsam != null) {
            flotsam.values.forEach { magazine ->
                magazine.forEach { dresses ->
                    flotsamContainer?.unhook(dresses)
                    dresses.forEach { cloths ->

                        if (helper == null)
                            helper = ViewGroupHelper(cloths.context)

                        helper?.removeDetachedView(cloths, false)
                        AdsFactory.onDestroyAd(cloths)
                    }
                    dresses.clear()
                }
                magazine.clear()
            }
            flotsam.clear()
        }
    }

    
    /**
     * Clear the ad views of the given type from the current views and the storage.
     */
    fun clearTargets(adViewType: Int) {
        // Check views...
        val views = this.views
        if (views != null) {
            for (i in 0 until views.size)
                views[i]?.forEach { features ->
                    if (AdsFactory.isPlacement(features, adViewType))
                        // Only targets that AdsFactory.isPlacement matches for the given type lose
                        // their children.
                        for (j in features.childCount - 1 downTo 0)
                            features.apply { getChildAt(j)?.also { child -> removeViewAt(j).apply { AdsFactory.onDestroyAd(child) } } }
                }
        }

        // Check storage...
        val flotsam = this.flotsam
        if (flotsam != null) {
            // An explicit iterator lets matching placements be removed from the map while it is
            // being walked.
            val features = flotsam.keys.iterator()

            var helper: ViewGroupHelper? = null

            while (features.hasNext()) {
                val feature = features.next()
                if (AdsFactory.isPlacement(feature, adViewType))
                    flotsam[feature]?.also { magazine ->
                        magazine.forEach { dresses ->
                            flotsamContainer?.unhook(dresses)
                            dresses.forEach { cloths ->
                                if (helper == null)
                                    helper = ViewGroupHelper(cloths.context)

                                helper?.removeDetachedView(cloths, false)
                                AdsFactory.onDestroyAd(cloths)
                            }
                            dresses.clear()
                        }
                        magazine.clear()
                    }.also { features.remove() }
            }
        }
    }

    
    /**
     * Collect the ad containers of the given provider, stored ones first, then those in the views.
     */
    fun getViews(providerIndex: Int) = 
        flotsam?.values?.mapNotNull { it.mapNotNull { trails -> trails.mapNotNull { return@mapNotNull (it as? AdsContainer)?.apply { if (provider != providerIndex) return@mapNotNull null } } }.flatten() }?.flatten().orEmpty() +
            (views?.mapNotNull { it.mapNotNull { return@mapNotNull (0 until it.childCount).mapNotNull { child ->
                (it.getChildAt(child) as? AdsContainer)?.apply { if (provider != providerIndex) return@mapNotNull null }
            } }.flatten() }.orEmpty().flatten())
    
    /**
     * Pull out the stored content and fill it into the given view.
     * Use with [stash] to avoid reloading ads.
     */
    fun fill(target: AdsSharedView) {
        // Verify the placements list...
        val placements = placements
        if (placements != null) {
            // Check which big trail I belong to...
            val position = placements.indexOf(target.placement)
            if (position >= 0) {
                // Check the storage...
                val flotsam = this.flotsam

                // Verify the trails...
                val views = this.views
                if (views != null) {
                    // Verify the little peeps...
                    val trails = views[position]
                    // Only a registered target that is empty now gets filled; otherwise nothing
                    // happens.
                    if (trails != null && trails.contains(target) && target.childCount == 0) {
                        // Fish out the parked clothes...
                        if (flotsam != null) {
                            val magazine = flotsam[target.placement]
                            if (magazine?.isNotEmpty() == true) {
                                // Stored groups come out in the order they were parked, oldest
                                // first.
                                val dresses = magazine.removeAt(0)

                                // Take them out of the storage view...
                                flotsamContainer?.unhook(dresses)

                                target.hook(dresses)
                                return
                            }
                        }

                        // Take over the contents of another view that is not visible...
                        trails.forEach {
                            // getGlobalVisibleRect returns false when no part of the view is on
                            // screen, so only content of a target that cannot be seen is taken
                            // over.
                            if (it != target && it.childCount > 0 && !it.getGlobalVisibleRect(rect, null)) {
                                val contents = it.unhook()
                                if (contents != null) {
                                    target.hook(contents)
                                    return
                                }
                            }
                        }

                        // Load a new ad...
                        AdsFactory.createView(
                            target.context,
                            target.placement,
                            target.position,
                            target.flags,
                            this,
                            target.extraData,
                            target,
                            null
                        )
                    }
                }
            }
        }
    }

    /**
     * Exists only to expose the protected ViewGroup.removeDetachedView; it is never laid out, so
     * onLayout does nothing.
     */
    private class ViewGroupHelper(context: Context) : ViewGroup(context) {
        public override fun removeDetachedView(child: View, animate: Boolean) = super.removeDetachedView(child, animate)

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
    }

    companion object {
        /**
         * Create an opaque object to pass to the ads onDemand loader.
         */
        @JvmStatic
        fun create() = AdsSharedContext()
    }
}
