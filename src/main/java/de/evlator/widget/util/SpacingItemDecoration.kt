package de.evlator.widget.util

import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.annotation.Px
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Typische Abstände zwischen Elementen
 *
 * @param horizontalRes optionale Ressource für den horizontalen Abstand oder `0`
 * @param verticalRes   optionale Ressource für den vertikalen Abstand oder `0`
 * @param horizontal    horizontaler Abstand in Pixel, falls keine Ressource angegeben ist
 * @param vertical      vertikaler Abstand in Pixel, falls keine Ressource angegeben ist
 */
open class SpacingItemDecoration(
	@DimenRes private val horizontalRes: Int = 0,
	@DimenRes private val verticalRes: Int  = 0,
	@Px       private val horizontal: Int    = 0,
	@Px       private val vertical: Int      = 0
) : RecyclerView.ItemDecoration() {
	/**
	 * A non-zero resource wins over the pixel value and is re-read on every call, so configuration
	 * changes take effect.
	 */
	private fun resolveHorizontal(view: View): Int = if (horizontalRes != 0) view.resources.getDimensionPixelOffset(horizontalRes) else horizontal
	private fun resolveVertical(view: View): Int = if (verticalRes != 0) view.resources.getDimensionPixelOffset(verticalRes) else vertical

	override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
		// nicht mehr sichtbare Elemente überspringen
		if (view.visibility == View.GONE) {
			return
		}

		// The adapter position is NO_POSITION while an item is being removed or the adapter is
		// changing. The layout position still lets such views keep their spacing. Without either
		// position, the offsets stay empty.
		var position = parent.getChildAdapterPosition(view)
		if (position == RecyclerView.NO_POSITION) {
			position = parent.getChildLayoutPosition(view)
			if (position == RecyclerView.NO_POSITION) {
				return
			}
		}

		// Only GridLayoutManager and LinearLayoutManager are handled, and GridLayoutManager must
		// be checked first because it is a subclass of LinearLayoutManager. Any other manager
		// leaves the offsets at zero.
		when (val layoutManager = parent.layoutManager) {
			is GridLayoutManager  -> {
				when (layoutManager.orientation) {
					RecyclerView.HORIZONTAL -> setHorizontalGridOffsets(layoutManager, outRect, parent, position, resolveHorizontal(view), resolveVertical(view))
					RecyclerView.VERTICAL   -> setVerticalGridOffsets(layoutManager, outRect, parent, position, resolveHorizontal(view), resolveVertical(view))
				}
			}

			is LinearLayoutManager -> {
				when (layoutManager.orientation) {
					RecyclerView.HORIZONTAL -> setHorizontalOffsets(outRect, view, position, resolveHorizontal(view))
					RecyclerView.VERTICAL   -> setVerticalOffsets(outRect, position, resolveVertical(view))
				}
			}
		}
	}

	private companion object {
		/**
		 * Setzt die Pixel-Abstände für [GridLayoutManager] mit der Orientierung [RecyclerView.HORIZONTAL].
		 *
		 * @param manager     [GridLayoutManager]
		 * @param outRect     [Rect] in den die Pixel-Abstände eingetragen werden
		 * @param view        [View] des Elements
		 * @param position    Positionsindex, der über [RecyclerView.getChildAdapterPosition] oder [RecyclerView.getChildLayoutPosition] nach Rückgabe [RecyclerView.NO_POSITION] ermittelt werden muss
		 * @param horizontal  horizontaler Abstand in Pixel
		 * @param vertical    vertikaler Abstand in Pixel
		 */
		private fun setHorizontalGridOffsets(manager: GridLayoutManager, outRect: Rect, view: View, position: Int, horizontal: Int, vertical: Int) {
			val spanCount = manager.spanCount

			// 1. Spalte seitlich einrücken (bzw. ausrücken für RTL)
			if (spanCount == 1) {
				setHorizontalOffsets(outRect, view, position, horizontal)
				return
			} else if ((position / spanCount) > 0) {
				when (view.layoutDirection) {
					View.LAYOUT_DIRECTION_LTR  -> outRect.left = horizontal
					View.LAYOUT_DIRECTION_RTL  -> outRect.right = horizontal
				}
			}

			// 2. Bei mehr als einer Spalte vertikale Zwischenräume hinzufügen
			if (spanCount > 1) {
				// A missing or default lookup means every item spans exactly one cell, so the
				// index follows from the position. A custom lookup has to be asked for both the
				// index and the width.
				val (spanIndex, spanEnd) = manager.spanSizeLookup.let {
					if (it == null || it is GridLayoutManager.DefaultSpanSizeLookup) {
						val spanIndex = (position % spanCount)
						Pair(spanIndex, spanIndex + 1)
					} else {
						val spanIndex = it.getSpanIndex(position, spanCount)
						Pair(spanIndex, spanIndex + it.getSpanSize(position))
					}
				}

				// die Zwischenräume müssen immer gleich groß sein - keine mehr als 1 Pixel Differenz wegen der Rundung
				var bottom = (vertical * (spanCount - 1)).let { total ->
					(total / spanCount).let {
						if (total - it * spanCount > position) {
							it + 1
						} else {
							it
						}
					}
				}

				// The first span only gets a bottom gap, and only if it does not also reach the
				// last span. The last span only gets a top gap. A middle span splits its share, so
				// 7 becomes top 3 and bottom 4.
				when (spanIndex) {
					0        -> if (spanEnd < spanCount) { outRect.bottom = bottom }
					else     -> if (spanEnd == spanCount) { outRect.top = bottom } else { outRect.top = bottom / 2; outRect.bottom = bottom - outRect.top }
				}
			}
		}

		/**
		 * Setzt die Pixel-Abstände für [GridLayoutManager] mit der Orientierung [RecyclerView.VERTICAL].
		 *
		 * @param manager     [GridLayoutManager]
		 * @param outRect     [Rect] in den die Pixel-Abstände eingetragen werden
		 * @param view        [View] des Elements
		 * @param position    Positionsindex, der über [RecyclerView.getChildAdapterPosition] oder [RecyclerView.getChildLayoutPosition] nach Rückgabe [RecyclerView.NO_POSITION] ermittelt werden muss
		 * @param horizontal  horizontaler Abstand in Pixel
		 * @param vertical    vertikaler Abstand in Pixel
		 */
		private fun setVerticalGridOffsets(manager: GridLayoutManager, outRect: Rect, view: View, position: Int, horizontal: Int, vertical: Int) {
			val spanCount = manager.spanCount

			// 1. Abstand zur Zeile darüber
			if (spanCount == 1) {
				setVerticalOffsets(outRect, position, vertical)
				return
			} else if ((position / spanCount) > 0) {
				outRect.top = vertical
			}

			// 2. Bei mehr als einer Spalte horizontale Zwischenräume hinzufügen
			if (spanCount > 1) {
				val (spanIndex, spanEnd) = manager.spanSizeLookup.let {
					if (it == null || it is GridLayoutManager.DefaultSpanSizeLookup) {
						val spanIndex = (position % spanCount)
						Pair(spanIndex, spanIndex + 1)
					} else {
						val spanIndex = it.getSpanIndex(position, spanCount)
						Pair(spanIndex, spanIndex + it.getSpanSize(position))
					}
				}

				// die Zwischenräume müssen immer gleich groß sein - keine mehr als 1 Pixel Differenz wegen der Rundung
				var right = (horizontal * (spanCount - 1)).let { total ->
					(total / spanCount).let {
						if (total - it * spanCount > position) {
							it + 1
						} else {
							it
						}
					}
				}

				// The first span only gets its end-side gap and the last span only its start-side
				// gap, mirrored for RTL. A middle span divides its share, so 8 becomes left 4 and
				// right 4.
				when (spanIndex) {
					0        -> if (spanEnd < spanCount) when (view.layoutDirection) { View.LAYOUT_DIRECTION_LTR -> outRect.right =  right; View.LAYOUT_DIRECTION_RTL -> outRect.left =   right }
					else     -> if (spanEnd == spanCount) when (view.layoutDirection) { View.LAYOUT_DIRECTION_LTR -> outRect.left = right; View.LAYOUT_DIRECTION_RTL -> outRect.right = right } else { outRect.left = right / 2; outRect.right = right - outRect.left }
				}
			}
		}

		/**
		 * Setzt die Pixel-Abstände für [LinearLayoutManager] mit der Orientierung [RecyclerView.HORIZONTAL].
		 *
		 * @param outRect     [Rect] in den die Pixel-Abstände eingetragen werden
		 * @param view        [View] des Elements
		 * @param position    Positionsindex, der über [RecyclerView.getChildAdapterPosition] oder [RecyclerView.getChildLayoutPosition] nach Rückgabe [RecyclerView.NO_POSITION] ermittelt werden muss
		 * @param horizontal  horizontaler Abstand in Pixel
		 */
		private fun setHorizontalOffsets(outRect: Rect, view: View, position: Int, horizontal: Int) {
			// The first item gets no leading gap. Later items get it on the left for LTR or on the
			// right for RTL. Other layout directions set nothing.
			if (position > 0) when (view.layoutDirection) {
				View.LAYOUT_DIRECTION_LTR  -> outRect.left = horizontal
				View.LAYOUT_DIRECTION_RTL  -> outRect.right = horizontal
			}
		}

		/**
		 * Setzt die Pixel-Abstände für [LinearLayoutManager] mit der Orientierung [RecyclerView.VERTICAL].
		 *
		 * @param outRect     [Rect] in den die Pixel-Abstände eingetragen werden
		 * @param position    Positionsindex, der über [RecyclerView.getChildAdapterPosition] oder [RecyclerView.getChildLayoutPosition] nach Rückgabe [RecyclerView.NO_POSITION] ermittelt werden muss
		 * @param vertical    vertikaler Abstand in Pixel
		 */
		private fun setVerticalOffsets(outRect: Rect, position: Int, vertical: Int) {
			// Every item except the first gets a gap above it, so gaps appear only between items.
			if (position > 0) outRect.top = vertical
		}
	}
}
