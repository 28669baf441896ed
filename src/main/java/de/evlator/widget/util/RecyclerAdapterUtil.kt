package de.evlator.widget.util

import android.view.View
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * Records a change for a list of items
 *
 * @param old     old items
 * @param new     new items
 */
fun <T : Any> RecyclerView.Adapter<*>.notifyItemsChanged(old: Collection<T>, new: Collection<T>) {
	// Both items and contents are judged by equals, so a changed item that is not equal counts as
	// a remove plus an insert rather than an update. The diff runs synchronously on the calling
	// thread, and dispatching then sends the resulting notify calls to this adapter.
	DiffUtil.calculateDiff(object : DiffUtil.Callback() {
		// Umwandlung in eine Liste für den Zugriff über den Index
		private val oldList = if (old is List<T>) old else if (old.isEmpty()) emptyList() else if (old.size == 1) listOf(old.first()) else old.toMutableList()
		private val newList = if (new is List<T>) new else if (new.isEmpty()) emptyList() else if (new.size == 1) listOf(new.first()) else new.toMutableList()

		override fun getOldListSize() = oldList.size
		override fun getNewListSize() = newList.size

		override fun areItemsTheSame(o: Int, n: Int): Boolean = oldList[o] == newList[n]
		override fun areContentsTheSame(o: Int, n: Int): Boolean = oldList[o] == newList[n]
	}).dispatchUpdatesTo(this)
}

/**
 * Records a change for a list of items
 *
 * @param old        old items
 * @param new        new items
 * @param comparator verwendete [Comparator] der Elemente
 */
fun <T> RecyclerView.Adapter<*>.notifyItemsChanged(old: Collection<T>, new: Collection<T>, comparator: Comparator<T>) {
	// Items count as the same, and as unchanged, exactly when the comparator returns 0. The
	// comparator therefore decides both identity and content.
	DiffUtil.calculateDiff(object : DiffUtil.Callback() {
		// Umwandlung in eine Liste für den Zugriff über den Index
		private val oldList = if (old is List<T>) old else if (old.isEmpty()) emptyList() else if (old.size == 1) listOf(old.first()) else old.toMutableList()
		private val newList = if (new is List<T>) new else if (new.isEmpty()) emptyList() else if (new.size == 1) listOf(new.first()) else new.toMutableList()

		override fun getOldListSize() = oldList.size
		override fun getNewListSize() = newList.size

		override fun areItemsTheSame(o: Int, n: Int): Boolean = comparator.compare(oldList[o], newList[n]) == 0
		override fun areContentsTheSame(o: Int, n: Int): Boolean = comparator.compare(oldList[o], newList[n]) == 0
	}).dispatchUpdatesTo(this)
}


/**
 * Records a change for an array of items
 *
 * @param old     old items
 * @param new     new items
 */
fun <T : Any> RecyclerView.Adapter<*>.notifyItemsChanged(old: Array<T>, new: Array<T>) {
	// Arrays are indexed directly and not copied, so they must not be modified until the diff has
	// been dispatched.
	DiffUtil.calculateDiff(object : DiffUtil.Callback() {
		override fun getOldListSize() = old.size
		override fun getNewListSize() = new.size

		override fun areItemsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
		override fun areContentsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
	}).dispatchUpdatesTo(this)
}

/**
 * Records a change for an array of items
 *
 * @param old        old items
 * @param new        new items
 * @param comparator verwendete [Comparator] der Elemente
 */
fun <T> RecyclerView.Adapter<*>.notifyItemsChanged(old: Array<T>, new: Array<T>, comparator: Comparator<T>) {
	DiffUtil.calculateDiff(object : DiffUtil.Callback() {
		override fun getOldListSize() = old.size
		override fun getNewListSize() = new.size

		override fun areItemsTheSame(o: Int, n: Int): Boolean = comparator.compare(old[o], new[n]) == 0
		override fun areContentsTheSame(o: Int, n: Int): Boolean = comparator.compare(old[o], new[n]) == 0
	}).dispatchUpdatesTo(this)
}

/**
 * Records a change for an array of items
 *
 * @param old     old items
 * @param new     new items
 */
fun RecyclerView.Adapter<*>.notifyItemsChanged(old: ByteArray, new: ByteArray) {
	// Primitive overloads compare values, so equal values at shifted positions are treated as
	// moved or kept rather than changed.
	DiffUtil.calculateDiff(object : DiffUtil.Callback() {
		override fun getOldListSize() = old.size
		override fun getNewListSize() = new.size

		override fun areItemsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
		override fun areContentsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
	}).dispatchUpdatesTo(this)
}

/**
 * Records a change for an array of items
 *
 * @param old     old items
 * @param new     new items
 */
fun RecyclerView.Adapter<*>.notifyItemsChanged(old: CharArray, new: CharArray) {
	DiffUtil.calculateDiff(object : DiffUtil.Callback() {
		override fun getOldListSize() = old.size
		override fun getNewListSize() = new.size

		override fun areItemsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
		override fun areContentsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
	}).dispatchUpdatesTo(this)
}


/**
 * Records a change for an array of items
 *
 * @param old     old items
 * @param new     new items
 */
fun RecyclerView.Adapter<*>.notifyItemsChanged(old: ShortArray, new: ShortArray) {
	DiffUtil.calculateDiff(object : DiffUtil.Callback() {
		override fun getOldListSize() = old.size
		override fun getNewListSize() = new.size

		override fun areItemsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
		override fun areContentsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
	}).dispatchUpdatesTo(this)
}

/**
 * Records a change for an array of items
 *
 * @param old     old items
 * @param new     new items
 */
fun RecyclerView.Adapter<*>.notifyItemsChanged(old: IntArray, new: IntArray) {
	DiffUtil.calculateDiff(object : DiffUtil.Callback() {
		override fun getOldListSize() = old.size
		override fun getNewListSize() = new.size

		override fun areItemsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
		override fun areContentsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
	}).dispatchUpdatesTo(this)
}

/**
 * Records a change for an array of items
 *
 * @param old     old items
 * @param new     new items
 */
fun RecyclerView.Adapter<*>.notifyItemsChanged(old: LongArray, new: LongArray) {
	DiffUtil.calculateDiff(object : DiffUtil.Callback() {
		override fun getOldListSize() = old.size
		override fun getNewListSize() = new.size

		override fun areItemsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
		override fun areContentsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
	}).dispatchUpdatesTo(this)
}

/**
 * Records a change for an array of items
 *
 * @param old     old items
 * @param new     new items
 */
fun RecyclerView.Adapter<*>.notifyItemsChanged(old: FloatArray, new: FloatArray) {
	// Float equality here follows Kotlin == on primitives, which matters for NaN and signed zero.
	DiffUtil.calculateDiff(object : DiffUtil.Callback() {
		override fun getOldListSize() = old.size
		override fun getNewListSize() = new.size

		override fun areItemsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
		override fun areContentsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
	}).dispatchUpdatesTo(this)
}

/**
 * Records a change for an array of items
 *
 * @param old     old items
 * @param new     new items
 */
fun RecyclerView.Adapter<*>.notifyItemsChanged(old: DoubleArray, new: DoubleArray) {
	DiffUtil.calculateDiff(object : DiffUtil.Callback() {
		override fun getOldListSize() = old.size
		override fun getNewListSize() = new.size

		override fun areItemsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
		override fun areContentsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
	}).dispatchUpdatesTo(this)
}

/**
 * Records a change for an array of items
 *
 * @param old     old items
 * @param new     new items
 */
fun RecyclerView.Adapter<*>.notifyItemsChanged(old: BooleanArray, new: BooleanArray) {
	DiffUtil.calculateDiff(object : DiffUtil.Callback() {
		override fun getOldListSize() = old.size
		override fun getNewListSize() = new.size

		override fun areItemsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
		override fun areContentsTheSame(o: Int, n: Int): Boolean = old[o] == new[n]
	}).dispatchUpdatesTo(this)
}

/**
 * Ermitteln des [RecyclerView.ViewHolder] des [View] mit dem Focus durch Aufsteigen in der View-Hierarchie
 *
 * @return der [RecyclerView.ViewHolder] oder `null`
 */
fun RecyclerView.findChildViewHolderFocus(): RecyclerView.ViewHolder? {
	// Walks up from the focused view until it reaches a direct child of this RecyclerView. It
	// returns null when nothing is focused, when this RecyclerView itself has focus, or when the
	// focus lies outside it.
	var view = findFocus()

	while (view != null) {
		if (view === this) {
			return null
		}

		if (view.parent === this) {
			return getChildViewHolder(view)
		}

		// A parent that is not a View, such as the view root, ends the walk.
		view = view.parent as? View
	}

	return null
}
