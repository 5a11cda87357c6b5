package com.obtenor.draw.crop.handle

import android.graphics.RectF
import com.obtenor.draw.crop.edge.Edge

/**
 * A handle of the crop window: a corner, a side, or the centre (moves the whole window). The
 * handle moves the edges it holds; the centre keeps the size and stays inside the image.
 */
enum class CropWindowEdgeSelector(private val horizontal: Edge?, private val vertical: Edge?) {
    TOP_LEFT(Edge.LEFT, Edge.TOP),
    TOP_RIGHT(Edge.RIGHT, Edge.TOP),
    BOTTOM_LEFT(Edge.LEFT, Edge.BOTTOM),
    BOTTOM_RIGHT(Edge.RIGHT, Edge.BOTTOM),
    LEFT(Edge.LEFT, null),
    TOP(null, Edge.TOP),
    RIGHT(Edge.RIGHT, null),
    BOTTOM(null, Edge.BOTTOM),
    CENTER(null, null);

    /** x and y are the handle's new position (the touch point plus the offset taken on down). */
    fun updateCropWindow(x: Float, y: Float, imageRect: RectF) {
        if (this == CENTER) {
            val width = Edge.getWidth()
            val height = Edge.getHeight()
            val left = maxOf(imageRect.left, minOf(x - width / 2, imageRect.right - width))
            val top = maxOf(imageRect.top, minOf(y - height / 2, imageRect.bottom - height))
            Edge.LEFT.initCoordinate(left)
            Edge.RIGHT.initCoordinate(left + width)
            Edge.TOP.initCoordinate(top)
            Edge.BOTTOM.initCoordinate(top + height)
            return
        }
        horizontal?.adjustCoordinate(x, y, imageRect)
        vertical?.adjustCoordinate(x, y, imageRect)
    }
}
