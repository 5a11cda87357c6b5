package com.obtenor.draw.crop.edge

import android.graphics.Rect
import android.graphics.RectF

/**
 * The four edges of the crop window (CropImageView, the screen capture overlay). Each edge holds
 * one coordinate in view pixels: x for LEFT and RIGHT, y for TOP and BOTTOM.
 */
enum class Edge {
    LEFT, TOP, RIGHT, BOTTOM;

    var coordinate = 0f

    fun initCoordinate(coordinate: Float) {
        this.coordinate = coordinate
    }

    fun offset(distance: Float) {
        coordinate += distance
    }

    /**
     * Moves the edge to the touch position (x for LEFT/RIGHT, y for TOP/BOTTOM), kept inside
     * imageRect and at least MIN_CROP_LENGTH away from the opposite edge.
     */
    fun adjustCoordinate(x: Float, y: Float, imageRect: RectF) {
        coordinate = when (this) {
            LEFT -> maxOf(imageRect.left, minOf(x, RIGHT.coordinate - MIN_CROP_LENGTH))
            RIGHT -> minOf(imageRect.right, maxOf(x, LEFT.coordinate + MIN_CROP_LENGTH))
            TOP -> maxOf(imageRect.top, minOf(y, BOTTOM.coordinate - MIN_CROP_LENGTH))
            BOTTOM -> minOf(imageRect.bottom, maxOf(y, TOP.coordinate + MIN_CROP_LENGTH))
        }
    }

    companion object {
        /** The smallest width or height of the crop window, in pixels. */
        const val MIN_CROP_LENGTH = 40f

        /** Screen position of the view the edges belong to; getRect adds it. */
        @JvmField
        var offsetX = 0

        @JvmField
        var offsetY = 0

        /** Set while the capture overlay wants the window kept where it was left. */
        @JvmField
        var keepLastLocation = false

        @JvmStatic
        fun getWidth(): Float {
            return RIGHT.coordinate - LEFT.coordinate
        }

        @JvmStatic
        fun getHeight(): Float {
            return BOTTOM.coordinate - TOP.coordinate
        }

        /** The crop window in screen pixels. */
        @JvmStatic
        fun getRect(): Rect {
            return Rect(
                (LEFT.coordinate + offsetX).toInt(),
                (TOP.coordinate + offsetY).toInt(),
                (RIGHT.coordinate + offsetX).toInt(),
                (BOTTOM.coordinate + offsetY).toInt()
            )
        }
    }
}
