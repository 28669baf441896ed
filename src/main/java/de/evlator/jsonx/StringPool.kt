/*
 * Returns String instances for slices of a char array and reuses a cached instance when the same
 * characters were seen before. It uses a fixed 512-slot table indexed by a mixed hash of the
 * characters.
 */
package de.evlator.jsonx

/**
 * `char[]`-`hashCode` basierendes Caching von `String`-Instanzen.
 */
internal class StringPool {
    private val mPool = arrayOfNulls<String>(512)

    /**
     * Liefert die Zeichenkette des angegebenen Bereichs im Zeichenarray, bei Treffer aus dem Pool.
     */
    operator fun get(array: CharArray, start: Int, length: Int): String {
        val end = start + length
        var result = 0
        for (i in start until end) {
            result = 31 * result + array[i].code
        }

        // apply xor-shift
        result = result xor result.ushr(20) xor result.ushr(12)
        result = result xor result.ushr(7) xor result.ushr(4)
        // Masking with size-1 maps any hash to 0..511, which works only because the pool size is a
        // power of two.
        result = result and mPool.size - 1
        val pooled = mPool[result]
        // Equal slots can hold different text, so the content is compared character by character
        // before the cached instance is returned.
        if (pooled != null && contentEquals(pooled, array, start, length)) {
            return pooled
        }
        val block = String(array, start, length)
        // On a collision the older entry is overwritten, so a slot holds only the most recently
        // built string for its index.
        mPool[result] = block
        return block
    }

    private fun contentEquals(s: String, chars: CharArray, start: Int, length: Int): Boolean {
        if (s.length != length) {
            return false
        }
        for (i in 0 until length) {
            if (chars[start + i] != s[i]) {
                return false
            }
        }
        return true
    }
}
