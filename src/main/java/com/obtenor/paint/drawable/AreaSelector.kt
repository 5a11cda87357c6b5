/*
 * A rectangular selection area stored as two corner points in image coordinates, so the user can
 * drag in any direction. The rectangle is normalised only when it is read, in draw and rect. draw
 * fills the area with a translucent colour and, once the building flag is cleared, adds corner
 * brackets. The hit tests and the selector-inclusive bounds are all built on rect(). Every
 * transform override is empty, so transform calls never move the area.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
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
import com.obtenor.paint.utils.toRectF
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils

@Keep
class AreaSelector : Material {
    /**
     * Colour shared by every instance; 0 means no colour was set, and draw then uses the
     * select_color resource.
     */
    companion object {
        private var areaColor: Int = 0
        @JvmStatic
        fun setAreaColor(color: Int) {
            areaColor = color
        }
    }

    /**
     * The drag start and current end in image coordinates; they need not be ordered, e.g. start
     * (100,50) and end (20,10) still give the area 20,10 to 100,50.
     */
    val startPoint = PointF()
    val endPoint = PointF()
    /**
     * Computed once, on first access, from panelManager's context, so the first draw after
     * building ends needs panelManager to be set.
     */
    val crossWidth by lazy { Utils.dpiTopixel(panelManager.context, 13F) }

    /**
     * While true, draw paints only the fill and skips the corner brackets.
     */
    var building = false
    var selectedPageIndex = 0

    internal constructor() : super()
    internal constructor(manager: PanelManager) : super(manager)

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        val paint = Paint()

        // A set colour replaces the resource colour, but the alpha set just below still applies to
        // both.
        with(areaColor) {
            if (this != 0) {
                paint.color = this
            } else {
                paint.color = panelManager.context.resources.getColor(R.color.select_color, null)
            }
        }

        // 80 out of 255 keeps the content under the selection visible.
        paint.alpha = 80
        paint.style = Paint.Style.FILL

        val lineWidth = Utils.dpiTopixel(panelManager.context, 3F)

        paint.strokeWidth = lineWidth
        val rectF = RectF()
        rectF.also {
            it.left = startPoint.x
            it.top = startPoint.y
            it.right = endPoint.x
            it.bottom = endPoint.y
        }.sort()

        // 填充矩形
        val r = panelManager.rectToScreenPos(rectF.toRect(), shape)
        // The fill is drawn from the screen-space rect returned by rectToScreenPos, so it follows
        // the current pan and zoom given by shape.
        canvas.drawRect(r, paint)

        // Returning here leaves only the translucent fill while the user is still dragging.
        if (building) {
            return
        }

        paint.alpha = 255
        paint.style = Paint.Style.STROKE

        // 边框
        val path = Path()
        // Each corner gets an L of two strokes, crossWidth long along each edge. A rectangle
        // narrower than 2 * crossWidth makes the brackets overlap.
        with(r.toRectF()) {
            path.moveTo(left, top + crossWidth)
            path.lineTo(left, top)
            path.lineTo(left + crossWidth, top)

            path.moveTo(right - crossWidth, top)
            path.lineTo(right, top)
            path.lineTo(right, top + crossWidth)

            path.moveTo(left, bottom - crossWidth)
            path.lineTo(left, bottom)
            path.lineTo(left + crossWidth, bottom)

            path.moveTo(right - crossWidth, bottom)
            path.lineTo(right, bottom)
            path.lineTo(right, bottom - crossWidth)

            canvas.drawPath(path, paint)
        }
    }

    override fun inMaterial(x: Float, y: Float): Boolean = super.inMaterial(x, y)

    override fun intersect(rect: Rect?): Boolean {
        return PanelUtils.isRectImpact(rect, rect())
    }

    override fun intersectRegion(region: Region?): Boolean {
        return super.intersectRegion(region)
    }

    /**
     * Tests the segment against the left, top, right and bottom edges in that order and returns on
     * the first hit. A segment lying wholly inside the rectangle crosses no edge and gives false.
     */
    override fun isCross(startX: Float, startY: Float, stopX: Float, stopY: Float): Boolean {
        val rect = rect()
        var cross = false

        cross = PanelUtils.isIntersectLine(
                startX,
                startY,
                stopX,
                stopY,
                rect.left.toFloat(),
                rect.top.toFloat(),
                rect.left.toFloat(),
                rect.bottom.toFloat())
        if (cross) {
            return cross
        }

        cross = PanelUtils.isIntersectLine(
                startX,
                startY,
                stopX,
                stopY,
                rect.left.toFloat(),
                rect.top.toFloat(),
                rect.right.toFloat(),
                rect.top.toFloat())
        if (cross) {
            return cross
        }

        cross = PanelUtils.isIntersectLine(
                startX,
                startY,
                stopX,
                stopY,
                rect.right.toFloat(),
                rect.top.toFloat(),
                rect.right.toFloat(),
                rect.bottom.toFloat())
        if (cross) {
            return cross
        }

        cross = PanelUtils.isIntersectLine(
                startX,
                startY,
                stopX,
                stopY,
                rect.left.toFloat(),
                rect.bottom.toFloat(),
                rect.right.toFloat(),
                rect.bottom.toFloat())
        return cross
    }

    override fun isFillable(): Boolean {
        return false
    }

    /**
     * Copies rect() before converting it to screen coordinates, so the stored points are not
     * changed.
     */
    override fun isInRegion(manager: PanelManager, region: Region?): Boolean {
        val rect = Rect(rect())
        manager.rectToScreenPos(rect)
        return PanelUtils.regionContainsRect(region, rect)
    }

    override fun rect(): Rect {
        val rectF = RectF()
        // sort() swaps the coordinates so that left <= right and top <= bottom, whichever way the
        // drag went.
        rectF.also {
            it.left = startPoint.x
            it.top = startPoint.y
            it.right = endPoint.x
            it.bottom = endPoint.y
        }.sort()
        return rectF.toRect()
    }

    // 包含了选择图标宽度
    fun rectWithSelector(shapeMatrix: ShapeMatrix): Rect {
        // Enlarges the area on every side by the width of DocumentSelectAction.rightSelect,
        // converted from screen to image units. With no rightSelect it returns the plain rect().
        val rect = rect()
        DocumentSelectAction.rightSelect?.apply {
            outset(rect, panelManager.toImageWidth(width.toFloat(), shapeMatrix).toInt())
        }
        return rect
    }

    /**
     * These overrides are empty, so the area keeps its image coordinates when transforms are
     * applied or undone.
     */
    override fun transform(matrix: Matrix) {}

    override fun transform(shapeMatrix: ShapeMatrix) {}

    override fun doTransform(matrix: ShapeMatrix?) {}

    override fun undoTransform(matrix: ShapeMatrix?) {}
}
