package de.evlator.widget.util

import android.util.SparseArray
import android.util.StateSet
import androidx.annotation.ColorInt
import java.lang.ref.WeakReference

class IntStateList private constructor(
    private val mStateSpecs: Array<IntArray>,
    internal val values: IntArray,
    internal val defaultValue: Int
) {
    companion object {
        internal val EMPTY_STATE_SPECS = emptyArray<IntArray>()

        internal val EMPTY = IntArray(0)

        internal val SELECTED_STATE_SET =
            intArrayOf(android.R.attr.state_selected)

        internal val PRESSED_STATE_SET =
            intArrayOf(android.R.attr.state_pressed)

        private val mSimpleCache = SparseArray<WeakReference<IntStateList>>()
        private val mComplexCache: MutableList<WeakReference<IntStateList>> = ArrayList()

        @JvmStatic
        fun valueOf(
            stateSpecs: Array<IntArray>,
            values: IntArray,
            defaultValue: Int
        ): IntStateList {
            val size = stateSpecs.size
            // If there are no specs, or the spec and value counts differ, only defaultValue is
            // used.
            if (size == 0 || size != values.size) return valueOf(defaultValue)

            var notEmptyFound = false
            var unambiguous = true
            var unambiguousValue = defaultValue

            // Take the value of the last empty state spec and check whether all state specs are empty.
            for (i in stateSpecs.lastIndex downTo 0) {
                if (stateSpecs[i].isEmpty()) {
                    if (!notEmptyFound) {
                        unambiguousValue = values[i]
                        notEmptyFound = true
                    }
                } else unambiguous = false
            }

            // If all state specs are empty, the list holds a single value.
            if (unambiguous) return valueOf(unambiguousValue)

            // First check if there is an equivalent in the cache and return it
            val iterator: MutableIterator<WeakReference<IntStateList>> = mComplexCache.iterator()
            while (iterator.hasNext()) {
                val weakReference = iterator.next()
                var entry = weakReference.get()
                if (null == entry) iterator.remove()
                else if (defaultValue == entry.defaultValue && values contentEquals entry.values) {
                    val entryStateSpecs = entry.mStateSpecs
                    val nStateSpecs = stateSpecs.size
                    var i = 0
                    while (i < nStateSpecs) {
                        // Specs are compared by content, so separately built arrays with the same
                        // states still hit the cache.
                        if (!(stateSpecs[i] contentEquals entryStateSpecs[i])) break
                        i++
                    }
                    if (i == nStateSpecs) return entry
                }
            }

            // Cache it because it isn't a single-value list.
            val result = IntStateList(stateSpecs, values, defaultValue)
            // Entries are held weakly, and collected ones are pruned on the next lookup.
            mComplexCache.add(WeakReference(result))

            return result
        }

        @JvmStatic
        fun valueOf(value: Int): IntStateList {
            // The lock covers the lookup, the pruning and the insert as a single step.
            synchronized(mSimpleCache) {

                // Lookup from the cache
                val index = mSimpleCache.indexOfKey(value)

                if (index >= 0) {
                    // If we have a valid entry cached, return it
                    val entry = mSimpleCache.valueAt(index).get()
                    if (null == entry) mSimpleCache.removeAt(index)
                    else return entry
                }

                // Clear out any empty entries before adding a new one
                for (i in mSimpleCache.size() - 1 downTo 0)
                    if (null == mSimpleCache.valueAt(i).get())
                        mSimpleCache.removeAt(i)

                // Otherwise add a new entry an return it.
                val result = IntStateList(EMPTY_STATE_SPECS, EMPTY, value)
                mSimpleCache.put(value, WeakReference(result))

                return result
            }
        }
    }

    @ColorInt
    fun getValueForState(stateSet: IntArray): Int {
        // The first spec that matches wins, so spec order is significant. An empty spec matches
        // every state.
        for (i in mStateSpecs.indices)
            if (StateSet.stateSetMatches(mStateSpecs[i], stateSet))
                return values[i]
        return defaultValue
    }
}
