package de.evlator.widget.util

import android.util.StateSet
import java.lang.ref.WeakReference

class FloatStateList private constructor(defaultValue: Float) {
    private var aStateSpecs = IntStateList.EMPTY_STATE_SPECS
    private var aValues = EMPTY_VALUES
    private var aDefaultValue = defaultValue

    constructor(states: Array<IntArray>, values: FloatArray, defaultValue: Float):
        this(defaultValue) {
        aStateSpecs = states
        aValues = values
        onValuesChanged(defaultValue)
    }

    /**
     * When specs exist, the passed default is ignored. The default is values[0], unless a later
     * spec is empty, in which case the value of the last empty spec wins. Example: specs
     * [[pressed], []] with values [2f, 1f] give a default of 1f.
     */
    private fun onValuesChanged(defaultValue: Float) {
        var aDefaultValue = defaultValue
        aStateSpecs.apply {
            if (isNotEmpty()) {
                val aValues = aValues
                aDefaultValue = aValues[0]

                // Index 0 is already the fallback, so the scan stops at 1. Searching from the end
                // makes the last empty spec win.
                for (index in size - 1 downTo 1) {
                    if (this[index].isEmpty()) {
                        aDefaultValue = aValues[index]
                        break
                    }
                }
            }
        }
        this.aDefaultValue = aDefaultValue
    }

    /**
     * Specs are tried in order and the first matching spec wins, so a more specific spec must come
     * before an empty one.
     */
    fun getValueForState(stateSet: IntArray): Float = getValueForState(stateSet, aDefaultValue)

    fun getValueForState(stateSet: IntArray, defaultValue: Float): Float {
        aStateSpecs.forEachIndexed { index, intArray ->
            if (StateSet.stateSetMatches(intArray, stateSet)) {
                return aValues[index]
            }
        }
        return defaultValue
    }

    companion object {
        private val cache = Cache()

        val EMPTY_VALUES = FloatArray(0)

        /**
         * The cache lock covers both the lookup and the insert, so two threads asking for the same
         * value share one instance while it is still reachable.
         */
        fun valueOf(value: Float): FloatStateList {
            synchronized(cache) {
                // Lookup from the cache
                  val index = cache.indexOfKey(value)

                if (index >= 0) {
                    // If we have a valid entry cached, return it
                    var entry = cache.valueAt(index).get()
                    // The referent was collected, so the slot is dropped and a fresh list is built
                    // below.
                    if (entry == null) cache.removeAt(index)
                    else return entry
                }

                // Clear out any empty entries before adding a new one
                  var i = cache.size() - 1
                  // Removal starts at the back so that shifting entries never skips an index that
                  // is still to be checked.
                  while (i >= 0) {
                      if (cache.valueAt(i).get() == null) cache.removeAt(i)
                      i--
                }

                // Otherwise add a new entry an return it.
                  val list = FloatStateList(value)
                cache.put(value, WeakReference(list))
                return list
            }
        }

        /**
         * A map from Float to a weak list, kept as parallel arrays sorted by key. The first size
         * slots hold live entries.
         */
        private class Cache {
            private var size = 0
            private var keys = floatArrayOf()
            private var values = arrayOfNulls<WeakReference<FloatStateList>>(0)

            /**
             * Returns the index at which the specified key is stored, or -1 if it is not present.
             */
            fun indexOfKey(key: Float): Int {
                val numEntries = size
                // Keys are kept sorted, so the search stops at the first larger key.
                  for (i in 0 until numEntries) {
                      // Keys are compared with Float operators. Key order decides both the hit and
                      // where an insert goes.
                      if (keys[i] >= key) {
                          return if (keys[i] > key) -1 else i
                    }
                }
                return -1 // Not found
            }

            /**
             * Returns the value stored at [index].
             */
            fun valueAt(index: Int): WeakReference<FloatStateList> {
                return values[index]!!
            }

            /**
             * Removes the entry stored at [index].
             */
            fun removeAt(index: Int) {
                // Entries after the index shift left by one. The freed last value slot is then
                // nulled so it holds no reference.
                if (index + 1 < size) {
                    System.arraycopy(keys, index + 1, keys, index, size - index - 1)
                    System.arraycopy(values, index + 1, values, index, size - index - 1)
                }
                size--
                values[size] = null
            }

            /**
             * Returns the number of keys currently stored in the caches.
             */
            fun size(): Int {
                return size
            }

            /**
             * Inserts a key/value mapping, keeping the keys sorted.
             */
            fun put(key: Float, value: WeakReference<FloatStateList>) {
                var i = 0
                var n = size
                var k = keys
                // This finds the first key that is greater than or equal to the new key. An equal
                // key is overwritten in place without shifting. A greater key is shifted right to
                // make room.
                while (i < n) {
                    if (k[i] >= key) {
                        if (k[i] > key) {
                            // Both arrays grow together by 4 slots, so keys and values always have
                            // the same capacity.
                            if (k.size == n) {
                                k = k.copyOf(k.size + 4)
                                keys = k
                                values = values.copyOf(values.size + 4)
                            }
                            System.arraycopy(k, i, k, i + 1, n - i)
                            System.arraycopy(values, i, values, i + 1, n - i)
                        }
                        // For an equal key this also increments size, even though no new slot was
                        // opened.
                        n++
                        size = n
                        break
                    }
                    i++
                }
                // Append at the end when no larger or equal key was found
                if (i == n) {
                    if (k.size == n) {
                        k = k.copyOf(k.size + 4)
                        keys = k
                        values = values.copyOf(values.size + 4)
                    }
                    n++
                    size = n
                }
                k[i] = key
                values[i] = value
            }
        }
    }
}
