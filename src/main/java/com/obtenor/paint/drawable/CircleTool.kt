/*
 * Draws, bounds, hit-tests and erases a circle given by two points: the centre first and a rim
 * point second, whose distance is the radius. Transforms are baked into the points. The first
 * rebuildPoints call snapshots them into basePoints, each later call maps that snapshot afresh,
 * and the Matrix and ShapeMatrix transform overrides do nothing. Drawing applies moveMatrix, the
 * shape's scale and offset and the caller's matrix, then fills with the tool alpha and strokes the
 * border. Erasing samples the rim into a temporary Pen that splits itself.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import androidx.annotation.Keep
import com.obtenor.paint.action.Action
import com.obtenor.paint.action.PenAction
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.core.ShapePoint
import com.obtenor.paint.gson.PenInfo
import com.obtenor.paint.io.DisplaySettings
import com.obtenor.paint.io.DrawConfig
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.outset
import com.obtenor.paint.utils.toRect
import com.itextpdf.awt.geom.AffineTransform
import com.itextpdf.text.pdf.PdfContentByte
import com.itextpdf.text.BaseColor

@Keep
class CircleTool : ShapeTool {

    constructor()

    constructor(manager: PanelManager): super(manager)

    override fun isFillable(): Boolean {
        return true
    }

    /**
     * 用矩阵变换基准点, 重建点列表
     */
    override fun rebuildPoints(matrix: Matrix) {

        // The snapshot is taken once, and later calls map from it rather than from the current
        // points. Applying two matrices in turn therefore yields only the second one's result, not
        // their product.
        if (basePoints == null) {
            basePoints = mutableListOf<ShapePoint>()

            for (pt in points) {
                basePoints!!.add(pt.copy())
            }
        }

        val cachedPoints: MutableList<ShapePoint> = basePoints ?: return

        points.clear()
        val floatArray = floatArrayOf(0f, 0f)
        cachedPoints.forEach {
            floatArray[0] = it.x
            floatArray[1] = it.y

            matrix.mapPoints(floatArray)

            points.add(ShapePoint(floatArray[0], floatArray[1]))
        }
    }

    private fun pathRect(): Rect {
        if (points.size <= 1) {
            return Rect()
        }

        val matrix = Matrix()
        val matrix2 = Matrix()

        matrix.postConcat(moveMatrix)

        //set cached translate value

        matrix2.reset()
        matrix2.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        matrix2.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        matrix.postConcat(matrix2)

        // Bounds are the square around the centre with side 2·radius, grown by strokeWidth through
        // outset, then mapped. mapRect returns the box around the mapped square, so a rotation in
        // moveMatrix widens it. Centre (50,50) and rim (53,54) give radius 5 and a square from 45
        // to 55 on both axes before outset.
        val rect = RectF()
        val pt1 = points.first()
        val pt2 = points[1]
        val distance = Utils.pointDistanceN(pt1, pt2)
        rect.left = (pt1.x - distance).toFloat()
        rect.right = (pt1.x + distance).toFloat()
        rect.top = (pt1.y - distance).toFloat()
        rect.bottom = (pt1.y + distance).toFloat()
        rect.outset(strokeWidth)
        matrix.mapRect(rect)
        return rect.toRect()
    }

    override fun doTransform(shapeMatrix: ShapeMatrix?) {
        // Post-scales and post-translates the base matrix() by the given ShapeMatrix, then bakes
        // the result into the points through rebuildPoints. A null argument throws on the !!.
        val matrix = matrix()
        matrix.postScale(shapeMatrix!!.scaleX, shapeMatrix.scaleY)
        matrix.postTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)

        rebuildPoints(matrix)
    }

    override fun undoTransform(shapeMatrix: ShapeMatrix?) {
        super.undoTransform(shapeMatrix)
    }

    /**
     * Left empty, so these calls leave the circle unchanged; its geometry changes through
     * doTransform and rebuildPoints instead.
     */
    override fun transform(matrix: Matrix) {

    }

    override fun transform(shapeMatrix: ShapeMatrix) {

    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        if (pointSize() != 2) return

        canvas.apply {
            val cachedScaleX = shape.scaleX
            val cachedScaleY = shape.scaleY

            val matrix = Matrix()
            val matrix2 = Matrix()

            // Uses the same three stages as the curve tool: moveMatrix, this shape's
            // scale-then-translate, then the caller's scale with its offset subtracted.
            matrix2.postConcat(moveMatrix)

            //Set translate value
            matrix.reset()
            matrix.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
            matrix.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
            matrix2.postConcat(matrix)

            // set cached translate value
            matrix.reset()
            matrix.setTranslate(-shape.offsetX, -shape.offsetY)
            matrix.preScale(cachedScaleX, cachedScaleY)
            matrix2.postConcat(matrix)

            val paint = getPaint(matrix2)

            val path = Path()
            path.addCircle(points.first().x, points.first().y,
                    Utils.pointDistanceN(points.first(), points[1]).toFloat(),
                    Path.Direction.CCW)

            path.transform(matrix2)

            paint.strokeWidth = matrix2.mapRadius(strokeWidth)

            // 边框画笔, 复制于填充设置之前
            val lastPaint = Paint(paint)

            // A zero fillColor means no fill. Otherwise the fill keeps the fill colour's RGB but
            // takes this tool's alpha: fillColor 0xFF336699 with alpha 0x80 gives 0x80336699. The
            // border, copied before these changes, is then drawn over the fill with the tool
            // alpha, or fully opaque when isMark is set.
            if (fillColor != 0) {
                val cachedFillColor = fillColor

                paint.style = Paint.Style.FILL
                paint.alpha = alpha
                paint.color = (cachedFillColor and 0x00FFFFFF) or (alpha shl 24)
                canvas.drawPath(path, paint)

                if (!isMark) {
                    lastPaint.alpha = alpha
                } else {
                    lastPaint.alpha = 0xFF
                }
            } else {
                lastPaint.alpha = alpha
            }

            canvas.drawPath(path, lastPaint)
        }
    }

    override fun drawToPdf(canvas: PdfContentByte, height: Float, shape: ShapeMatrix, page: Page) {
        if (pointSize() < 2) return
        canvas.saveState()
        val pdfMatrix = AffineTransform().apply {
            scale(1.0, -1.0)
            translate(0.0, -height.toDouble())

            // 平移, 缩放
            translate(-shape.offsetX.toDouble(), 0.0)
            scale(shape.scaleX.toDouble(), shape.scaleY.toDouble())
        }
        // Uses the same y-flip and x-only offset as the curve's PDF output, and the points are
        // used untransformed.
        canvas.transform(pdfMatrix)
        canvas.newPath()

        initPdfContentByte(canvas, page)
        // Under DisplaySettings.invert, the fill colour goes through BitmapUtils.toGreyAndInverse.
        // The circle is added once for fill and again for stroke, because each painting operator
        // ends the current path.
        if(fillColor != 0) {
            val cacheFillColor =
                if (DisplaySettings.invert) BitmapUtils.toGreyAndInverse(fillColor)
                else fillColor

            // The circle is added for the fill pass, before the border.
            canvas.circle(points.first().x, points.first().y,
                    Utils.pointDistanceN(points.first(), points[1]).toFloat())
            canvas.setColorFill(BaseColor(cacheFillColor))

            canvas.fill()
        }
        canvas.circle(points.first().x, points.first().y,
                Utils.pointDistanceN(points.first(), points[1]).toFloat())
        canvas.stroke()
        canvas.restoreState()
    }

    override fun inMaterial(x: Float, y: Float): Boolean {
        return super.inMaterial(x, y)
    }

    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        if (pointSize() < 2) {
            return false
        }

        val centerPt = points.first()
        val radius = Utils.pointDistanceN(centerPt, points[1])

        val firstPtDistance = Utils.pointDistance(x1, y1, centerPt.x, centerPt.y)
        val lastPtDistance = Utils.pointDistance(x2, y2, centerPt.x, centerPt.y)

        // True when one point is strictly outside and the other strictly inside, in either
        // direction. A point exactly on the radius gives
        // false.
        return (firstPtDistance > radius && lastPtDistance < radius) ||
                (firstPtDistance < radius && lastPtDistance > radius)
    }

    override fun rect(): Rect {
        return pathRect()
    }

    override fun intersectRegion(region: Region?): Boolean {
        return super.intersectRegion(region)
    }

    override fun intersect(rect: Rect?): Boolean {
        return PanelUtils.isRectImpact(rect, rect())
    }

    override fun isInRegion(manager: PanelManager, region: Region?): Boolean {
        val tempRect = Rect(rect())
        manager.rectToScreenPos(tempRect)
        return PanelUtils.regionContainsRect(region, tempRect)
    }

    override fun isRotatable(): Boolean {
        return false
    }

    override fun isMark(): Boolean {
        return false
    }

    override fun split(rect1: Rect, rect2: Rect, shapes: MutableList<Material>): Boolean {
        if (pointSize() != 2) {
            return false
        }

        val pathMeasure = PathMeasure()

        // Eraser and region rects grow by a third of the stroke width, truncated. Their union is
        // checked against the bounds, so a clear miss returns false before any sampling.
        val accuracy = (strokeWidth / 3).toInt() //let's use 1/3 of penWidth as acc

        val newEraserRect = Rect(rect1)
        val newRegionRect = Rect(rect2)
        PanelUtils.rectAddWidth(newEraserRect, accuracy)
        PanelUtils.rectAddWidth(newRegionRect, accuracy)

        val actionRect = Rect()
        actionRect.union(newEraserRect)
        actionRect.union(newRegionRect)

        val oriRect = rect()

        if (!oriRect.contains(actionRect)
                && !actionRect.contains(oriRect)
                && !Rect.intersects(oriRect, actionRect)) {
            return false
        }

        PanelUtils.rectToRegion(newEraserRect, newRegionRect)

        val startPt = mutableListOf<PointF>()

        val centerPt = points.first()
        val radius = Utils.pointDistanceN(centerPt, points.last())

        // 角度步长随半径增大而减小, 最小为2度
        val acc = (50/Math.sqrt(radius)).toInt()

        val centerX = points.first().x
        val centerY = points.first().y
        val finalAcc = if(acc < 2) 2 else acc
        var degree = 0f
        // Degrees run from 0 to 360 plus one step, so the last sample overlaps the first and the
        // ring closes. Angle 0 becomes radian −90°, placing the first point at (cx + r, cy), and
        // 90° lands at (cx, cy − r).
        while (degree <= 360 + finalAcc){
            val radian = (degree-90) * Math.PI / 180
            val pX = centerX - Math.sin(radian) * radius
            val pY = centerY - Math.cos(radian) * radius
            startPt.add(PointF(pX.toFloat(), pY.toFloat()))
            degree += finalAcc
        }

        // Builds a temporary Pen over the rim samples with this circle's colour, alpha and
        // DrawConfig-scaled width, and returns its splitByRects result; the pieces land in shapes.
        val width = strokeWidth * (DrawConfig.scale-0)
        val penInfo = PenInfo().apply {
            color = this@CircleTool.color
            this.width = width
            this.alpha = this@CircleTool.alpha
        }
        val actionList = mutableListOf<Action>().apply { add(PenAction()) }

        val tempPen = Pen.create(panelManager.context, panelManager, penInfo, startPt, actionList)

        return tempPen.splitByRects(rect1, rect2, shapes)
    }
}
