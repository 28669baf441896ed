/*
 * Shows a list of EatClubRecipe items, each in a CustomAdHorizontalListItemView1 card, in one or
 * more RecyclerViews. setData compares the new list with the current one and sends fine-grained
 * updates to the adapter. Every attached RecyclerView shares one scroll listener: once scrolling
 * stops, it tracks a "RecipeSlider" view event for the first fully visible recipe whose override
 * is true. Holders hand the slide listener to their card, hide the slide-to-next control on the
 * last item, and clear the recipe when they are recycled.
 */
package de.evlator.hoerzu.model

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.lorvanix.hoerzu.R
import de.evlator.gong.app.AbstractApplication
import de.evlator.gong.app.AbstractEPGActivity
import de.evlator.hoerzu.ui.CustomAdHorizontalListItemView1
import de.evlator.model.EatClubRecipe
import de.evlator.ui.IRequestSlideListener

class CustomAdRecyclerAdapter() : RecyclerView.Adapter<CustomAdRecyclerAdapter.ViewHolder>() {

    /**
     * This is read only in onCreateViewHolder, so it must be set before holders are made; holders
     * created earlier keep the old value.
     */
    var requestSlideListener: IRequestSlideListener? = null

    private val items: MutableList<EatClubRecipe> = mutableListOf()
    private val recyclerViews : MutableList<RecyclerView> = ArrayList()

    private val onScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // A call with dx and dy both 0 comes from a layout change, not from a real scroll.
            // Treating it as idle tracks the first visible recipe without any user scrolling.
            if(dx == 0 && dy == 0)
                onScrollStateChanged(recyclerView, RecyclerView.SCROLL_STATE_IDLE)
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {

            // Tracking happens only once scrolling has stopped, so each stop gives at most one
            // event, and coming back to the same item tracks it again.
            if(newState != RecyclerView.SCROLL_STATE_IDLE) return
            if( recyclerView.layoutManager is LinearLayoutManager) {

                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val pos = linearLayoutManager?.findFirstCompletelyVisibleItemPosition() ?: RecyclerView.NO_POSITION
                // When no item is fully visible, for example a card wider than the list, the
                // position is NO_POSITION and nothing is tracked.
                if( RecyclerView.NO_POSITION != pos) {
                    getItemByPos(pos)?.let {item ->

                        val activity = (recyclerView.context as? AbstractEPGActivity)
                        // Only items whose override is true are tracked, and only when the list's
                        // context is itself an AbstractEPGActivity; any other context skips
                        // tracking.
                        if((activity != null) && item.override == true) {
                            AbstractApplication.trackEvent(
                                activity,
                                "RecipeSlider", "view",
                                "${item.externalId}", 1.0f
                            )
                        }

                    }
                }
            }
        }

    }

    fun setData(list: List<EatClubRecipe>?) {

        // The copy gives the diff a snapshot, so later changes to the caller's list don't affect
        // items; a null list clears everything.
        val tmpItems = mutableListOf<EatClubRecipe>()
        list?.let { tmpItems.addAll(it)}


        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {

            override fun getOldListSize(): Int {
                return items.size
            }

            override fun getNewListSize(): Int {
                return tmpItems.size
            }

            // Both checks use the same equals, so a changed recipe counts as a removal plus an
            // insertion, never as an item whose content changed.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return items[oldItemPosition] == tmpItems[newItemPosition]
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return items[oldItemPosition] == tmpItems[newItemPosition]
            }

        })

        // items is replaced only after calculateDiff, because the callbacks above read the old
        // list; dispatching afterwards makes the adapter report the new size.
        items.clear()
        items.addAll(tmpItems)
        result.dispatchUpdatesTo(this)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recyclerViews.add(recyclerView)
        // One listener instance is shared by all attached lists, so it must not keep state for any
        // one list.
        recyclerView.addOnScrollListener(onScrollListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerViews.remove(recyclerView)
        recyclerView.removeOnScrollListener(onScrollListener)
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.custom_ad_horizontal_list_item_1, parent, false)
        // getItemViewType always returns 0, so every holder is a ViewHolderAd.
        return ViewHolderAd(itemView, requestSlideListener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when(holder) {
            is ViewHolderAd     -> holder.apply {
                update(items[position])
                // Only the item at the last position hides its slide-to-next control; with 3
                // items, position 2 hides it and positions 0 and 1 show it.
                setLastElement(position == itemCount-1)
            }
        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        // Clearing the recipe stops a recycled card from showing an old recipe before it is bound
        // again.
        holder.reset()
    }

    override fun onViewDetachedFromWindow(holder: CustomAdRecyclerAdapter.ViewHolder) {
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun getItemByPos(pos : Int) : EatClubRecipe? {
        // A position at or past the end gives null: with 3 items, pos 3 returns null.
        if(items.size > pos) {
            return items[pos]
        }
        return null
    }

    companion object {
    }

    abstract class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        open fun reset() {
        }
    }
    class ViewHolderAd(itemView: View, callback: IRequestSlideListener?) : ViewHolder(itemView) {

        /**
         * The card is looked up by id on every call; if the view is not a
         * CustomAdHorizontalListItemView1, every call on this holder does nothing.
         */
        init {
            (itemView.findViewById<View>(de.lorvanix.base.R.id.item) as? CustomAdHorizontalListItemView1)?.apply {
                setImageEnabled(true)
                // This turns slide-to-next on by default; setLastElement then turns it off again
                // for the last item on each bind.
                setShowSlideToNextView(true, false)
                setOnSlideNextListener(callback)
            }
        }

        fun update(item: EatClubRecipe) {
            (itemView.findViewById<View>(de.lorvanix.base.R.id.item) as? CustomAdHorizontalListItemView1)?.apply {
                setRecipe(item)
            }
        }

        override fun reset() {
            (itemView.findViewById<View>(de.lorvanix.base.R.id.item) as? CustomAdHorizontalListItemView1)?.apply {
                setRecipe(null)
            }
        }

        fun setLastElement(lastElement : Boolean) {
            (itemView.findViewById<View>(de.lorvanix.base.R.id.item) as? CustomAdHorizontalListItemView1)?.apply {
                setShowSlideToNextView(!lastElement, false)
            }
        }
    }
}
