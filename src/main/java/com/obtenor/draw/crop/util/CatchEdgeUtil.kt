package com.obtenor.draw.crop.util

import android.graphics.PointF
import com.obtenor.draw.crop.handle.CropWindowEdgeSelector
import kotlin.math.abs

/**
 * Finds the crop window handle under a touch.
 */
object CatchEdgeUtil {

    /**
     * The handle within targetRadius of (x, y): corners first, then sides, then the inside of the
     * window (CENTER); null when the touch is outside all of them.
     */
    @JvmStatic
    fun getPressedHandle(x: Float, y: Float, left: Float, top: Float, right: Float, bottom: Float,
                         targetRadius: Float): CropWindowEdgeSelector? {
        fun near(px: Float, py: Float) = abs(x - px) <= targetRadius && abs(y - py) <= targetRadius
        val inX = x > left && x < right
        val inY = y > top && y < bottom
        return when {
            near(left, top) -> CropWindowEdgeSelector.TOP_LEFT
            near(right, top) -> CropWindowEdgeSelector.TOP_RIGHT
            near(left, bottom) -> CropWindowEdgeSelector.BOTTOM_LEFT
            near(right, bottom) -> CropWindowEdgeSelector.BOTTOM_RIGHT
            inX && abs(y - top) <= targetRadius -> CropWindowEdgeSelector.TOP
            inX && abs(y - bottom) <= targetRadius -> CropWindowEdgeSelector.BOTTOM
            inY && abs(x - left) <= targetRadius -> CropWindowEdgeSelector.LEFT
            inY && abs(x - right) <= targetRadius -> CropWindowEdgeSelector.RIGHT
            inX && inY -> CropWindowEdgeSelector.CENTER
            else -> null
        }
    }

    /**
     * Writes into touchOffset how far the handle's own point lies from the touch, so a move keeps
     * the handle where it was relative to the finger.
     */
    @JvmStatic
    fun getOffset(handle: CropWindowEdgeSelector, x: Float, y: Float, left: Float, top: Float,
                  right: Float, bottom: Float, touchOffset: PointF) {
        var handleX = x
        var handleY = y
        when (handle) {
            CropWindowEdgeSelector.TOP_LEFT -> { handleX = left; handleY = top }
            CropWindowEdgeSelector.TOP_RIGHT -> { handleX = right; handleY = top }
            CropWindowEdgeSelector.BOTTOM_LEFT -> { handleX = left; handleY = bottom }
            CropWindowEdgeSelector.BOTTOM_RIGHT -> { handleX = right; handleY = bottom }
            CropWindowEdgeSelector.LEFT -> handleX = left
            CropWindowEdgeSelector.TOP -> handleY = top
            CropWindowEdgeSelector.RIGHT -> handleX = right
            CropWindowEdgeSelector.BOTTOM -> handleY = bottom
            CropWindowEdgeSelector.CENTER -> { handleX = (left + right) / 2; handleY = (top + bottom) / 2 }
        }
        touchOffset.x = handleX - x
        touchOffset.y = handleY - y
    }
}
