/*
 * Draws, exports and edits an ellipse stored as three local points (center, right-edge point,
 * top-edge point), from which ovalRect rebuilds the bounding box. Local geometry goes through
 * moveMatrix and then the shape's offset and scale to reach image space, and draw adds the viewing
 * ShapeMatrix to reach the screen. When a shape is created, setFirstPoint records the drag anchor
 * and setLastPoint rewrites the three existing points from the dragged box, snapping it to a
 * circle when the sides are close. setPoint moves single handles and keeps the handles aligned,
 * while split samples the outline into a Pen and lets it do the erasing.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.DashPathEffect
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
import com.obtenor.paint.utils.toRect

import com.itextpdf.awt.geom.AffineTransform
import com.itextpdf.text.pdf.PdfContentByte
import com.itextpdf.text.BaseColor

import java.util.ArrayList

@Keep
class EllipseTool : ShapeTool {
    /**
     * The drag anchor; setLastPoint does nothing until this has been set.
     */
    private var startPoint: ShapePoint? = null

    // Points: center, point on the right edge, point on the top edge
    private val ovalRect: RectF
        get() {
            // Any count other than three gives an empty rect, so bounds, path and PDF output are
            // empty too.
            if (pointSize() != 3) {
                return RectF()
            }
            val centerPoint = points.first()
            val triPoint = points[1]
            val squPoint = points[2]
            val ovalRect = RectF()
            // abs keeps the half-sizes positive even when a handle is dragged past the center.
            // With center (50,50), right (80,50) and top (50,30) the rect is (20,30,80,70).
            val halfWidth = Math.abs(triPoint.x - centerPoint.x)
            val halfHeight = Math.abs(squPoint.y - centerPoint.y)
            ovalRect.left = centerPoint.x - halfWidth
            ovalRect.right = centerPoint.x + halfWidth
            ovalRect.top = centerPoint.y - halfHeight
            ovalRect.bottom = centerPoint.y + halfHeight
            return ovalRect
        }

    private val pathRect: Rect
        get() {
            // The point is first mapped by moveMatrix, then scaled by the shape scale, then
            // translated by the shape offset (preScale runs before setTranslate). With scale 2 and
            // offsetX 10, a moved x of 5 becomes 20.
            val matrix = Matrix()
            val tempMatrix = Matrix()
            matrix.postConcat(this.moveMatrix)
            tempMatrix.reset()
            val shapeMatrix = this.shapeMatrix
            tempMatrix.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
            tempMatrix.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
            matrix.postConcat(tempMatrix)
            val ovalRect = this.ovalRect
            matrix.mapRect(ovalRect)
            return ovalRect.toRect()
        }

    constructor() : super() {}

    constructor(panelManager: PanelManager) : super(panelManager) {}

    override fun isRotatable(): Boolean {
        return false
    }

    override fun isFillable(): Boolean {
        return true
    }

    /**
     * The matrix is built as local to moved, then to image (shape offset and scale), then to
     * screen (subtract the viewing offset, then scale).
     */
    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        if (pointSize() != 3) {
            return
        }
        val scaleX = shape.scaleX
        val scaleY = shape.scaleY
        val tempMatrix = Matrix()
        val matrix = Matrix()
        val moveMatrix = this@EllipseTool.moveMatrix
        matrix.postConcat(moveMatrix)
        tempMatrix.reset()
        val shapeMatrix = this@EllipseTool.shapeMatrix
        tempMatrix.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        tempMatrix.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        matrix.postConcat(tempMatrix)
        tempMatrix.reset()
        tempMatrix.setTranslate(-shape.offsetX, -shape.offsetY)
        tempMatrix.preScale(scaleX, scaleY)
        matrix.postConcat(tempMatrix)
        val paint = this@EllipseTool.getPaint(matrix)
        // Takes the local path, because the full matrix is applied right after.
        val path = this@EllipseTool.getPath(true)
        path.transform(matrix)
        // The stroke width goes through the same matrix so that it scales with zoom.
        paint.strokeWidth = matrix.mapRadius(this@EllipseTool.strokeWidth)
        if (isSelected) {
            setSelectedPaint(this@EllipseTool.panelManager.context, paint, this@EllipseTool.color)
        }
        // Copied before the fill changes, so the outline keeps the stroke style, including any
        // selected styling.
        val linePaint = Paint(paint)
        if (this@EllipseTool.fillColor != 0) {
            paint.style = Paint.Style.FILL
            // Keeps fillColor's RGB and uses the shape alpha. fillColor 0xFF00FF00 with alpha 128
            // gives 0x8000FF00.
            paint.color = this@EllipseTool.fillColor and 0xFFFFFF or (this@EllipseTool.alpha shl 24)
            canvas.drawPath(path, paint)
        }
        if (this@EllipseTool.color != 0) {
            // The outline is always opaque, whatever the shape alpha is.
            linePaint.alpha = 255
            canvas.drawPath(path, linePaint)
        }
        if (!isBuilding) {
            return
        }
        // While drawing a near-circle, show dashed center lines
        val wireRect = rect()
        // Width and height must agree within 1dp in pixels.
        if (Math.abs(wireRect.width() - wireRect.height()) < Utils.dpiTopixel(this@EllipseTool.panelManager.context, 1.0f)) {
            val radius = wireRect.width() / 2
            paint.color = this@EllipseTool.color
            paint.alpha = 170
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = Utils.dpiTopixel(this@EllipseTool.panelManager.context, 1f)
            // Dashes of 2 units on and 3 units off.
            val effect = DashPathEffect(floatArrayOf(2f, 3f, 2f, 3f), 1.0f)
            paint.pathEffect = effect
            val circleLinePath = Path()
            val centerX = wireRect.centerX().toFloat()
            val centerY = wireRect.centerY().toFloat()
            val minX = wireRect.left.toFloat()
            val minY = wireRect.top.toFloat()
            val maxY = wireRect.bottom.toFloat()
            val maxX = wireRect.right.toFloat()
            circleLinePath.moveTo(minX, centerY)
            circleLinePath.lineTo(maxX, centerY)
            circleLinePath.moveTo(centerX, minY)
            circleLinePath.lineTo(centerX, maxY)
            circleLinePath.transform(matrix)
            canvas.drawPath(circleLinePath, paint)
        }
    }

    /**
     * With isIgnoreShape true the path stays in local coordinates; otherwise moveMatrix and then
     * the shape offset and scale are applied, as in pathRect.
     */
    override fun getPath(isIgnoreShape: Boolean): Path {
        val path = Path()
        if (pointSize() != 3) {
            return path
        }
        path.addOval(ovalRect, Path.Direction.CCW)
        if (isIgnoreShape) {
            return path
        } else {
            val tempMatrix = Matrix()
            val matrix = Matrix()
            val moveMatrix = this.moveMatrix
            matrix.postConcat(moveMatrix)
            tempMatrix.reset()
            val shapeMatrix = this.shapeMatrix
            tempMatrix.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
            tempMatrix.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
            matrix.postConcat(tempMatrix)
            path.transform(matrix)
            return path
        }
    }

    override fun drawToPdf(canvas: PdfContentByte, pageHeight: Float, shape: ShapeMatrix, page: Page) {
        canvas.saveState()
        val matrix = AffineTransform()
        //依据坐标系翻转变换，降低PDF坐标系和Android坐标系的差异
        matrix.scale(1.0, -1.0)
        // Together these give x' = scaleX*x - offsetX and y' = pageHeight - scaleY*y; only the x
        // offset is subtracted. With pageHeight 800 and scaleY 1, y 100 lands at 700.
        matrix.translate(0.0, -pageHeight.toDouble())
        matrix.translate(-shape.offsetX.toDouble(), 0.0)
        matrix.scale(shape.scaleX.toDouble(), shape.scaleY.toDouble())
        canvas.transform(matrix)
        initPdfContentByte(canvas, page)
        canvas.newPath()
        canvas.setLineWidth(strokeWidth)
        // In PDF, line cap and join style 1 are round.
        canvas.setLineCap(1)
        canvas.setLineJoin(1)
        // In grey-inverse display mode the color is converted before output; the same rule applies
        // to the fill below.
        val paintColor = if (DisplaySettings.isGreyInverse) BitmapUtils.toGreyAndInverse(color) else color
        canvas.setColorFill(BaseColor(paintColor))
        canvas.setColorStroke(BaseColor(paintColor))
        val ovalRect = this.ovalRect
        // The outline is stroked first. The fill then needs a fresh ellipse path because stroke()
        // consumes the current path, and it is painted over the inner half of the stroke.
        canvas.ellipse(ovalRect.left, ovalRect.top, ovalRect.right, ovalRect.bottom)
        canvas.stroke()
        if (fillColor != 0) {
            val fillColor = if (DisplaySettings.isGreyInverse) BitmapUtils.toGreyAndInverse(fillColor) else fillColor
            canvas.ellipse(ovalRect.left, ovalRect.top, ovalRect.right, ovalRect.bottom)
            canvas.setColorFill(BaseColor(fillColor))
            canvas.fill()
        }
        canvas.restoreState()
    }

    override fun rect(): Rect {
        return pathRect
    }

    override fun inMaterial(x: Float, y: Float): Boolean {
        return super.inMaterial(x, y)
    }

    /**
     * True only when exactly one endpoint lies inside the oval, so a segment that enters and
     * leaves (both ends outside) returns false. The test uses the local ovalRect.
     */
    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        val circlePath = Path()
        val ovalRect = this.ovalRect
        circlePath.addOval(ovalRect, Path.Direction.CCW)
        val region = Region(ovalRect.toRect())
        // The region is the oval path clipped to its bounding rect.
        region.setPath(circlePath, region)
        val isCrossP1 = region.contains(x1.toInt(), y1.toInt())
        val isCrossP2 = region.contains(x2.toInt(), y2.toInt())
        return isCrossP1 != isCrossP2
    }

    override fun intersectRegion(region: Region): Boolean {
        return super.intersectRegion(region)
    }

    override fun isInRegion(panelManager: PanelManager, region: Region): Boolean {
        val rect = Rect(this.rect())
        panelManager.rectToScreenPos(rect)
        return PanelUtils.regionContainsRect(region, rect)
    }

    override fun intersect(rect: Rect): Boolean {
        return PanelUtils.isRectImpact(rect, this.rect())
    }

    override fun rebuildPoints(transformMatrix: Matrix) {
        // The original points are captured once, so later calls map from that snapshot instead of
        // compounding transforms.
        if (basePoints == null) {
            basePoints = ArrayList()
            points.forEach {
                basePoints!!.add(it.copy())
            }
        }

        if (basePoints == null) {
            return
        }

        points.clear()
        val preMapped = FloatArray(2) { 0f }
        basePoints!!.forEach {
            preMapped[0] = it.x
            preMapped[1] = it.y
            transformMatrix.mapPoints(preMapped)
            points.add(ShapePoint(preMapped[0], preMapped[1]))
        }
    }

    /**
     * Only records the anchor; it adds no points.
     */
    override fun setFirstPoint(x: Float, y: Float) {
        startPoint = ShapePoint(x, y)
    }

    override fun setLastPoint(x: Float, y: Float) {
        // The three points must already exist; this call only moves them.
        if (pointSize() != 3) {
            return
        }
        if (startPoint == null) {
            return
        }
        val centerPoint = points.first()
        val triPoint = points[1]
        val squPoint = points[2]
        // Puts the anchor and current point in order so that left is at most right and top is at
        // most bottom, whatever the drag direction.
        val left = if (x < startPoint!!.x) x else startPoint!!.x
        val right = if (x < startPoint!!.x) startPoint!!.x else x
        val top = if (y < startPoint!!.y) y else startPoint!!.y
        val bottom = if (y < startPoint!!.y) startPoint!!.y else y
        val ovalRect = RectF(left, top, right, bottom)
        // The circle snapping threshold is 4dp converted to pixels.
        val err = Utils.dpiTopixel(panelManager.context, 4f)
        val cx = ovalRect.centerX()
        val cy = ovalRect.centerY()
        // Snap to a circle when width and height are nearly equal
        if (Math.abs(ovalRect.width() - ovalRect.height()) < err) {
            // Averages the half-width and half-height. A 100 by 98 box gives 49.5, a 99 by 99
            // square on the same center.
            val halfRadius = (ovalRect.width() + ovalRect.height()) / 4
            ovalRect.left = cx - halfRadius
            ovalRect.right = cx + halfRadius
            ovalRect.top = cy - halfRadius
            ovalRect.bottom = cy + halfRadius
        }
        // Writes the box back as center, middle of the right edge and middle of the top edge, in
        // place.
        centerPoint.x = ovalRect.centerX()
        centerPoint.y = ovalRect.centerY()
        triPoint.x = ovalRect.right
        triPoint.y = ovalRect.centerY()
        squPoint.y = ovalRect.top
        squPoint.x = ovalRect.centerX()
    }

    override fun setPoint(index: Int, x: Float, y: Float) {
        // Moving the center drags the right handle's y and the top handle's x with it, so the
        // handles stay on its axes. Handle 1 changes only x and handle 2 only y; any other index
        // is ignored.
        when (index) {
            0 -> {
                val centerPoint = points.first()
                centerPoint.x = x
                centerPoint.y = y
                points[1].y = y
                points[2].x = x
            }
            1 -> {
                points[1].x = x
            }
            2 -> {
                points[2].y = y
            }
        }
    }

    override fun split(
        rect1: Rect,
        rect2: Rect,
        shapes: MutableList<Material>
    ): Boolean {
        var isNeedRefresh = false
        if (pointSize() != 3) {
            return false
        }

        // Both erase rects are widened by a third of the stroke width, and their union is used for
        // a quick bounds reject.
        val minWidth = (strokeWidth / 3).toInt()
        val eraseRectT = Rect(rect1)
        val eraseRectO = Rect(rect2)
        PanelUtils.rectAddWidth(eraseRectT, minWidth)
        PanelUtils.rectAddWidth(eraseRectO, minWidth)
        val eraseRect = Rect()
        eraseRect.union(eraseRectT)
        eraseRect.union(eraseRectO)

        val rect = rect()
        if (!(rect.contains(eraseRect) || eraseRect.contains(rect) || rect.intersect(eraseRect))) {
            return false
        }

        // Sample the outline every 2 units and let a pen stroke do the erasing
        val pointList: MutableList<PointF> = ArrayList()
        val mat = PathMeasure()
        mat.setPath(getPath(), false)
        val totalLen = mat.length
        val calPos = FloatArray(2)
        var len = 0
        // Sampling runs from 0 up to the length minus one, truncated, in steps of 2. A length of
        // 100.5 gives total 99 and samples at 0, 2 and so on up to 98, which is 50 points.
        val total = (totalLen - 1).toInt()
        val space = 2
        while (len <= total) {
            mat.getPosTan(len.toFloat(), calPos, null)
            pointList.add(PointF(calPos[0], calPos[1]))
            len += space
        }

        // The pen width is the stroke width times the configured pen width ratio.
        val allWidth = strokeWidth * (DrawConfig.penWidthRatio - 0)
        val penInfo = PenInfo()
        penInfo.color = color
        penInfo.width = allWidth
        penInfo.alpha = alpha
        val actionList = ArrayList<Action>()
        actionList.add(PenAction())
        val pen = Pen.fromPoints(panelManager.context, panelManager, penInfo, pointList, actionList)
        // Returns whatever the Pen's splitByErase reports; the ellipse's own points are left
        // unchanged here.
        isNeedRefresh = pen.splitByErase(rect1, rect2, shapes)

        return isNeedRefresh
    }
}
