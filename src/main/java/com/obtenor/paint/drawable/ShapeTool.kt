/*
 * Extension that fills a Rect from two corner points given in any order.
 */
package com.obtenor.paint.drawable

import android.graphics.Rect
import com.obtenor.paint.core.ShapePoint

/**
 * Sorts each axis so left ≤ right and top ≤ bottom: start (50,10) and end (20,40) give left 20,
 * right 50, top 10, bottom 40, with fractions truncated.
 */
internal fun Rect.setBoundsFromPoints(startPoint: ShapePoint, endPoint: ShapePoint) {
    if (startPoint.getX() < endPoint.getX()) {
        this.left = startPoint.getX().toInt()
        this.right = endPoint.getX().toInt()
    } else {
        this.left = endPoint.getX().toInt()
        this.right = startPoint.getX().toInt()
    }

    if (startPoint.getY() < endPoint.getY()) {
        this.top = startPoint.getY().toInt()
        this.bottom = endPoint.getY().toInt()
    } else {
        this.top = endPoint.getY().toInt()
        this.bottom = startPoint.getY().toInt()
    }
}
