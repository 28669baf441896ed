/*
 * Holds one set of ad placement settings: numeric positions and placeholder heights, an optional
 * array of provider data, and two fields that default to -1 instead of 0. Instances compare by
 * value, including a deep comparison of the provider array, so equal settings from different
 * sources count as the same and hash the same.
 */
package de.evlator.ads

import java.util.Arrays

class PlacementData {
    var after = 0
    var repeat = 0
    var start = 0
    var end = 0
    var placeholderMaxHeight = 0
    var placeholderMinHeight = 0
    var providerData: Array<Any?>? = null
    var singleProvider = -1
    var reusable = -1

    override fun equals(obj: Any?): Boolean {
        if (obj === this) {
            return true
        }
        if (null == obj) {
            return false
        }
        val data = if (obj is PlacementData) obj else null
        if (null == data) {
            return false
        }
        // contentDeepEquals treats two null arrays as equal and compares nested arrays by content;
        // for example, two separate arrayOf(arrayOf(1)) values count as equal and both hash
        // through the text "[[1]]".
        return (data.after == after && data.repeat == repeat
                && data.start == start && data.end == end
                && data.placeholderMaxHeight == placeholderMaxHeight
                && data.placeholderMinHeight == placeholderMinHeight
                && data.singleProvider == singleProvider
                && data.reusable == reusable
                && data.providerData.contentDeepEquals(providerData))
    }


    override fun hashCode(): Int {
        var result = 0
        // The array is hashed through its contentDeepToString text, which stays consistent with deep
        // equality for ordinary elements. A null array hashes the fixed text "NO_PROVIDER_DATA".
        result = 31 * result + (providerData?.let {
            it.contentDeepToString()
        }
            ?: "NO_PROVIDER_DATA").hashCode()
        result = 31 * result + after
        result = 31 * result + repeat
        result = 31 * result + start
        result = 31 * result + end
        result = 31 * result + placeholderMinHeight
        result = 31 * result + placeholderMaxHeight
        result = 31 * result + singleProvider
        result = 31 * result + reusable
        return result
    }

    /**
     * contentToString prints only the top level, so a nested array appears as its identity string,
     * not its contents.
     */
    override fun toString(): String {
        return "PlacementData{" +
                "after=" + after +
                ", repeat=" + repeat +
                ", start=" + start +
                ", end=" + end +
                ", placeholderMaxHeight=" + placeholderMaxHeight +
                ", placeholderMinHeight=" + placeholderMinHeight +
                ", providerData=" + providerData.contentToString() +
                ", singleProvider=" + singleProvider +
                ", reusable=" + reusable +
                "}"
    }

    companion object {
        /**
         * A shared empty array for callers that have no placements.
         */
        val EMPTY = arrayOf<PlacementData?>()
    }
}
