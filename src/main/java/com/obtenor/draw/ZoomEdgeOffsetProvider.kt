/*
 * Reads the zoom_edge dimension as a pixel offset from the board's resources.
 */
package com.obtenor.draw

internal class ZoomEdgeOffsetProvider(private val board: PadWhiteBoard) : () -> Int {
    override fun invoke(): Int =
        board.context.resources.getDimensionPixelOffset(R.dimen.zoom_edge)
}
