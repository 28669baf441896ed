/*
 * Interface with callbacks that report scroll progress and scroll-state changes.
 */
package de.evlator.ui

interface IOnScrollChangeListener {
    fun onScrolled(scrollInIdx: Int, scrollOutIdx: Int,
                   offsetXDelta: Int, offsetXFull: Int, offsetXViewPercentage: Float)
    fun onScrollStateChanged(state: Int)
}
