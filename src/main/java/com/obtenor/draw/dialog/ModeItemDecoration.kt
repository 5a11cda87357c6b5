/*
 * Spaces RecyclerView items across a known total width. The caller must set viewWidth and
 * itemWidth to positive values; until then, and for lists of one item or fewer, no offsets are
 * added.
 */
package com.obtenor.draw.dialog

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ModeItemDecoration : RecyclerView.ItemDecoration() {

    var viewWidth = 0

    var itemWidth = 0

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // Both widths must be positive pixel values supplied by the caller.
        if (parent.adapter == null || viewWidth <= 0 || itemWidth <= 0) return

        val params = view.layoutParams as RecyclerView.LayoutParams
        val position = params.viewLayoutPosition
        val count = parent.adapter!!.itemCount
        // Stops here for zero or one item, which also avoids dividing by count - 1 = 0.
        if (count <= 1) return
        // Spread the free width evenly between the items
        val spaceWidth = (viewWidth - itemWidth * count) / (count - 1) / 2
        // Example: viewWidth 1000, itemWidth 200 and count 4 give (1000 - 800) / 3 / 2 = 33 with
        // integer division, so each gap between neighbours is 33 + 33 = 66.
        when(position) {
            // The first item gets no left offset and the last no right offset, so the row stays
            // flush with both edges.
            0 -> {
                outRect.left = 0
                outRect.right = spaceWidth
            }
            count - 1 -> {
                outRect.right = 0
                outRect.left = spaceWidth
            }
            else -> {
                outRect.left = spaceWidth
                outRect.right = spaceWidth
            }
        }
    }
}
