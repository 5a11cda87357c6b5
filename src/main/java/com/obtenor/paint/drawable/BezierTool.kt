/*
 * Draws, measures, hit-tests and erases a quadratic Bezier stroke defined by three points: the
 * start, a point the curve must pass through at its middle, and the end. Every consumer rebuilds
 * the real control point as twice points[1] minus the midpoint of the ends. It then draws with
 * quadTo on a canvas, as an equivalent cubic in PDF, or as a Path used for bounds and hit tests.
 * Screen geometry applies moveMatrix first and then the shape's own scale and offset. Erasing
 * samples that path into a temporary Pen and lets it split itself.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Matrix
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
import com.obtenor.paint.gson.PenInfo
import com.obtenor.paint.io.DrawConfig
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.toRect
import com.itextpdf.awt.geom.AffineTransform
import com.itextpdf.text.pdf.PdfContentByte

/**
 * 二阶贝塞尔曲线, 首尾两点为端点, 曲线中点经过第二个点
 */
@Keep
class BezierTool : ShapeTool {

    constructor()

    constructor(manager: PanelManager): super(manager)

    override fun isFillable(): Boolean {
        return false
    }

    /**
     * 获取绘图操作外接矩形
     */
    private fun pathRect(): Rect {
        // Builds moveMatrix followed by the shape's scale-then-translate and applies it to
        // getPath(). It returns the path bounds converted with toRect. With scale 2 and offset
        // (10,0), a path point (3,4) becomes (6,8) and then (16,8).
        val matrix = Matrix()
        val matrix2 = Matrix()

        matrix.postConcat(moveMatrix)

        //Set translate value

        matrix2.reset()
        matrix2.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        matrix2.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        matrix.postConcat(matrix2)

        val path = getPath()
        path.transform(matrix)

        val rectF = RectF()
        path.computeBounds(rectF, true)
        return rectF.toRect()
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        if (points.isEmpty()) return

        canvas.apply {
            val cachedScaleX = shape.scaleX
            val cachedScaleY = shape.scaleY

            val matrix = Matrix()
            val matrix2 = Matrix()

            // The chain has three stages: moveMatrix, then this shape's scale-then-translate, then
            // the caller's matrix, which scales by shape.scale and subtracts shape.offset.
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

            // 使用Path的quadTo (二阶贝塞尔曲线)
            val path = android.graphics.Path()
            path.moveTo(points.first().x, points.first().y)

            // The quadTo control is 2·points[1] − midpoint, which makes the curve pass through
            // points[1] at t = 0.5. Ends (0,0) and (10,0) with points[1] at (5,5) give midpoint
            // (5,0) and control (5,10). The curve's midpoint is then 0.25·(0,0) + 0.5·(5,10) +
            // 0.25·(10,0) = (5,5).
            val ctrX = (points.first().x + points.last().x) / 2
            val ctrY = (points.first().y + points.last().y) / 2

            val realCrtX = ctrX + 2 * (points[1].x - ctrX)
            val realCrtY = ctrY + 2 * (points[1].y - ctrY)

            path.quadTo(realCrtX, realCrtY, points.last().x, points.last().y)

            path.transform(matrix2)

            // Stroke width goes through the same matrix, so line thickness follows both zoom and
            // the shape's scale.
            paint.strokeWidth = matrix2.mapRadius(strokeWidth)

            if (isSelected) {
                Material.setSelectedPaint(panelManager.context, paint, color)
            }

            canvas.drawPath(path, paint)
        }
    }

    override fun drawToPdf(canvas: PdfContentByte, height: Float, shape: ShapeMatrix, page: Page) {
        if (points.isEmpty()) {
            return
        }

        canvas.saveState()
        val pdfMatrix = AffineTransform().apply {
            // scale(1,−1) then translate(0,−height) maps y to height − y, moving the top-left
            // origin to PDF's bottom-left one. The caller's offset is then removed on x only and
            // its scale applied.
            scale(1.0, -1.0)
            translate(0.0, -height.toDouble())

            // 平移, 缩放
            translate(-shape.offsetX.toDouble(), 0.0)
            scale(shape.scaleX.toDouble(), shape.scaleY.toDouble())
        }
        canvas.transform(pdfMatrix)
        canvas.newPath()
        initPdfContentByte(canvas, page)

        // PDF output uses the raw points, without moveMatrix or this shape's own matrix.
        canvas.moveTo(points.first().x, points.first().y)
        val ctrX = (points.first().x + points.last().x) / 2
        val ctrY = (points.first().y + points.last().y) / 2

        val realCrtrX = ctrX + 2 * (points[1].x - ctrX)
        val realCrtrY = ctrY + 2 * (points[1].y - ctrY)

        // PDF has no quadratic segment, so the quadratic is raised to an exact cubic with controls
        // P0 + 2/3(C − P0) and P2 + 2/3(C − P2). With P0 (0,0), C (5,10) and P2 (10,0), these are
        // (3.33,6.67) and (6.67,6.67).
        canvas.curveTo(
                points.first().x + 2f / 3f * (realCrtrX - points.first().x),
                points.first().y + 2f / 3f * (realCrtrY - points.first().y),
                points.last().x + 2f / 3f * (realCrtrX - points.last().x),
                points.last().y + 2f / 3f * (realCrtrY - points.last().y),
                points.last().x, points.last().y)

        canvas.stroke()

        canvas.restoreState()
    }

    /**
     * 生成曲线路径
     *
     * @param hasTransform 为true时直接返回未经移动和缩放矩阵变换的路径
     */
    override fun getPath(hasTransform: Boolean): Path {
        val path = Path()
        if (points.isEmpty()) return path

        path.moveTo(points.first().x, points.first().y)
        val ctrX = (points.first().x + points.last().x) / 2
        val ctrY = (points.first().y + points.last().y) / 2

        val realCrtrX = ctrX + 2 * (points[1].x - ctrX)
        val realCrtrY = ctrY + 2 * (points[1].y - ctrY)

        path.quadTo(realCrtrX, realCrtrY, points.last().x, points.last().y)

        if (hasTransform)
            return path

        // This is the same chain as pathRect; the caller's view matrix used in draw is not applied
        // here.
        val lastMatrix = moveMatrix
        val matrix = Matrix()
        val matrix2 = Matrix()

        matrix2.postConcat(lastMatrix)

        //Set translate value

        matrix.reset()
        matrix.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        matrix.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        matrix2.postConcat(matrix)

        path.transform(matrix2)
        return path
    }

    /**
     * 生成闭合路径, 用于判断点是否在曲线内
     *
     * @param hasTransform 为true时直接返回未经移动和缩放矩阵变换的路径
     */
    fun getPathClosed(hasTransform: Boolean): Path {
        val path = Path()
        if (points.isEmpty()) return path

        path.moveTo(points.first().x, points.first().y)
        val ctrX = (points.first().x + points.last().x) / 2
        val ctrY = (points.first().y + points.last().y) / 2

        val realCrtrX = ctrX + 2 * (points[1].x - ctrX)
        val realCrtrY = ctrY + 2 * (points[1].y - ctrY)

        path.quadTo(realCrtrX, realCrtrY, points.last().x, points.last().y)

        // The 10-unit steps make a thin closed sliver. It runs forward along the curve to the end,
        // 10 units right in x, then back along a second quadratic through the same control to 10
        // units left of the start. Region.setPath fills it, implicitly closing the gap back to the
        // start. The 10 units are added before the transform, so they scale with the shape.
        val adder = 10f

        path.lineTo(points.last().x + adder, points.last().y)
        path.quadTo(realCrtrX, realCrtrY, points.first().x - adder, points.first().y)

        if (hasTransform)
            return path

        val matrix = Matrix()
        val lastMatrix = moveMatrix
        val matrix2 = Matrix()

        matrix2.postConcat(lastMatrix)

        //Set translate value

        matrix.reset()
        matrix.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        matrix.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        matrix2.postConcat(matrix)

        path.transform(matrix2)
        return path
    }

    override fun inMaterial(x: Float, y: Float): Boolean {
        return super.inMaterial(x, y)
    }

    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        // Counts the segment as crossing when exactly one endpoint lies inside the sliver region,
        // clipped to rect(). Coordinates are truncated to Int first. Two points that are both
        // inside, or both outside, give false.
        val pathClosed = getPathClosed(false)

        val rect = rect()
        val reg = Region(rect)
        reg.setPath(pathClosed, reg)

        val inPath = reg.contains(x1.toInt(), y1.toInt())
        val outPath = reg.contains(x2.toInt(), y2.toInt())

        return inPath != outPath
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

    override fun setFirstPoint(x: Float, y: Float) {
        if (points.isEmpty()) {
            return
        }
        points.first().x = x
        points.first().y = y
    }

    override fun setLastPoint(x: Float, y: Float) {
        // Only a three-point curve is reshaped, and dx and dy are measured from the old end before
        // it moves. Equal spans put the middle point on the start. If dx is larger, it goes to the
        // new midpoint pushed down by dx/4; otherwise it is pushed right by dy/4. Start (0,0), old
        // end (40,10), new end (40,12): dx 40 > dy 10, so points[1] becomes (20, 6 + 10) =
        // (20,16).
        if (pointSize() == 3) {
            val startPoint = points.first()
            val lastPoint = points.last()
            val distanceX = Math.abs(startPoint.x - lastPoint.x)
            val distanceY = Math.abs(startPoint.y - lastPoint.y)
            lastPoint.x = x
            lastPoint.y = y
            val controlPt = points[1]
            when {
                Utils.isFloatEqual(distanceX, distanceY) -> {
                    controlPt.x = startPoint.x
                    controlPt.y = startPoint.y
                }
                distanceX > distanceY -> {
                    controlPt.x = (startPoint.x + lastPoint.x) / 2
                    controlPt.y = (startPoint.y + lastPoint.y) / 2 + distanceX / 4
                }
                else -> {
                    controlPt.x = (startPoint.x + lastPoint.x) / 2 + distanceY / 4
                    controlPt.y = (startPoint.y + lastPoint.y) / 2
                }
            }
        }
    }

    override fun split(rect1: Rect, rect2: Rect, shapes: MutableList<Material>): Boolean {
        if (pointSize() != 3) {
            return false
        }
        val pathMeasure = PathMeasure()

        // Both rects grow by a third of the stroke width, truncated, so widths below 3 add
        // nothing. Their union is tested against the shape bounds, and a clear miss returns false
        // before any sampling.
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

        val bezierPointList = mutableListOf<PointF>()
        pathMeasure.setPath(getPath(), false)
        val pathLength = pathMeasure.length


        // Samples getPath() every 2 units of arc length, from 0 up to at most length − 1. A length
        // of 10.5 gives samples at 0, 2, 4, 6 and 8, and a length of 0 gives none.
        for (i in 0..(pathLength - 1).toInt() step 2) { // tempPoint[0],[1] 坐标
            val tempPoint = FloatArray(2)
            pathMeasure.getPosTan(i.toFloat(), tempPoint, null)
            bezierPointList.add(PointF(tempPoint[0], tempPoint[1]))
        }

        // The temporary Pen carries this shape's colour, alpha and DrawConfig-scaled width, plus
        // one PenAction. Its splitByRects result, and the pieces it adds to shapes, stand for this
        // curve's split.
        val width = strokeWidth * (DrawConfig.scale-0)
        val penInfo = PenInfo().apply {
            color = this@BezierTool.color
            this.width = width
            this.alpha = this@BezierTool.alpha
        }
        val actionList = mutableListOf<Action>().apply { add(PenAction()) }

        val tempPen = Pen.create(panelManager.context, panelManager, penInfo, bezierPointList, actionList)

        return tempPen.splitByRects(rect1, rect2, shapes)
    }
}
