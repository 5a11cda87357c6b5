/*
 * Holds a text selection on a document page as a list of rectangles in image coordinates, together
 * with the page index, character range and selected text. draw converts each rectangle to screen
 * space, merges runs that sit on one line into single translucent fills, and then places the two
 * handle bitmaps from DocumentSelectAction at the selection's start and end. startPoint and
 * endPoint are recomputed on each draw from the first and last rectangles. Bounds and hit tests
 * come from the union of all rectangles, and every transform method does nothing, so the selection
 * never moves with edits.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region

import androidx.annotation.Keep

import com.obtenor.paint.R
import com.obtenor.paint.action.DocumentSelectAction
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.utils.outset
import com.obtenor.paint.utils.toRect
import com.obtenor.paint.utils.PanelUtils

import java.util.ArrayList

@Keep
class DocumentSelector : Material {
    val selectedRects: MutableList<RectF> = ArrayList()
    var selectedPageIndex = 0
    var startCharIndex = 0
    var endCharIndex = 0
    var selectedText = ""
    val startPoint = PointF()
    val endPoint = PointF()

    companion object {
        // Shared by every instance through the companion object; 0 means draw falls back to the
        // select_color resource.
        private var areaColor = 0

        @JvmStatic
        fun setAreaColor(color: Int) {
            areaColor = color
        }
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        val paint = Paint()
        paint.color = if (areaColor != 0) areaColor else this.panelManager.context.resources.getColor(R.color.select_color)
        // Set after the color, so it replaces the color's own alpha; 80 of 255 gives a translucent
        // fill.
        paint.alpha = 80
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 1.0f

        // Merge selection rects that lie on the same line before drawing them
        val rectF = RectF()
        for (i in 0 until selectedRects.size) {
            val srcRect = selectedRects[i]
            val destRect = RectF(srcRect)
            panelManager.rectFToScreenPos(destRect, shape)

            // An empty accumulator means this is the first rectangle. The handle points take the
            // unconverted srcRect values because the handles are mapped to screen later.
            if (rectF.isEmpty) {
                rectF.set(destRect)
                startPoint.x = srcRect.left
                startPoint.y = srcRect.bottom
                endPoint.x = srcRect.right
                endPoint.y = srcRect.bottom
                continue
            }
            // With a single rectangle the end point was already set in the branch above.
            if (i == selectedRects.size - 1) {
                endPoint.x = srcRect.right
                endPoint.y = srcRect.bottom
            }

            val height = rectF.height()
            // The tolerance is a quarter of the current run's height. With height 20 the tolerance
            // is 5, so a rect whose bottom is 3 away is merged, while one 12 lower with a
            // different top starts a new run.
            if (Math.abs(destRect.bottom - rectF.bottom) < height / 4 ||
                Math.abs(destRect.top - rectF.top) < height / 4 ||
                (Math.abs(destRect.centerY() - rectF.centerY()) < height / 4 &&
                        Math.abs(height - destRect.height()) < height)
            ) {
                rectF.union(destRect)
            } else {
                // Flushes the finished run and starts a new one from this rectangle.
                canvas.drawRect(rectF, paint)
                rectF.set(destRect)
            }
        }
        canvas.drawRect(rectF, paint)

        DocumentSelectAction.leftSelect?.let {
            val scaleX = this.panelManager.toScreenPosX(startPoint.x, shape)
            val scaleY = this.panelManager.toScreenPosY(startPoint.y, shape)
            // The left handle's right edge touches the start point and hangs below it; the right
            // handle's left edge touches the end point.
            canvas.drawBitmap(it, scaleX - it.width, scaleY, null)
        }
        DocumentSelectAction.rightSelect?.let {
            val scaleX = this.panelManager.toScreenPosX(endPoint.x, shape)
            val scaleY = this.panelManager.toScreenPosY(endPoint.y, shape)
            canvas.drawBitmap(it, scaleX, scaleY, null)
        }
    }

    /**
     * RectF.union skips empty arguments and copies the first non-empty one, so starting from an
     * empty rect works; an empty list yields an empty Rect.
     */
    override fun rect(): Rect {
        val rectF = RectF()
        selectedRects.forEach {
            rectF.union(it)
        }
        return rectF.toRect()
    }

    override fun intersect(rect: Rect): Boolean {
        return PanelUtils.isRectImpact(rect, this.rect())
    }

    override fun intersectRegion(region: Region): Boolean {
        return super.intersectRegion(region)
    }

    override fun inMaterial(x: Float, y: Float): Boolean {
        return super.inMaterial(x, y)
    }

    /**
     * The bounds are converted to screen space first because the region is compared in screen
     * coordinates.
     */
    override fun isInRegion(panelManager: PanelManager, region: Region): Boolean {
        val rect = Rect(this.rect())
        panelManager.rectToScreenPos(rect)
        return PanelUtils.regionContainsRect(region, rect)
    }

    /**
     * Tests the segment against the left, top, right and bottom edges in turn and stops at the
     * first hit, so a segment wholly inside the bounds is not a cross.
     */
    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        val rect = rect()
        val x = rect.left.toFloat()
        val y = rect.top.toFloat()
        val maxX = rect.right.toFloat()
        val maxY = rect.bottom.toFloat()

        var cross = PanelUtils.isIntersectLine(x1, y1, x2, y2, x, y, x, maxY)
        if (cross) {
            return cross
        }

        cross = PanelUtils.isIntersectLine(x1, y1, x2, y2, x, y, maxX, y)
        if (cross) {
            return cross
        }

        cross = PanelUtils.isIntersectLine(x1, y1, x2, y2, maxX, y, maxX, maxY)
        if (cross) {
            return cross
        }

        cross = PanelUtils.isIntersectLine(x1, y1, x2, y2, x, maxY, maxX, maxY)
        return cross
    }

    override fun transform(shapeMatrix: ShapeMatrix) {

    }

    override fun transform(matrix: Matrix) {
    }

    override fun doTransform(shapeMatrix: ShapeMatrix) {
    }

    override fun undoTransform(shapeMatrix: ShapeMatrix) {
    }

    /**
     * Grows the bounds on every side by the right handle's width in image units, so the area
     * covers the handle bitmaps; only the right handle's width is used.
     */
    fun rectWithSelector(shapeMatrix: ShapeMatrix): Rect {
        val rect = rect()
        DocumentSelectAction.rightSelect
            ?.let {
                rect.outset(this.panelManager.toImageWidth(it.width.toFloat(), shapeMatrix).toInt())
            }

        return rect
    }

    constructor() : super()

    constructor(panelManager: PanelManager) : super(panelManager) {}

    override fun isFillable(): Boolean {
        return false
    }
}
