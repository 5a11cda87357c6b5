/*
 * Draws selection handles for a shape: while the panel is in area-action mode with a selection, it
 * takes the first selected material and, if that is a ShapeTool, draws a small filled circle at
 * each of its points. Each point is mapped into canvas space through one combined matrix. The
 * bounds and transform overrides do nothing, so this drawable reports an empty rect and ignores
 * moves.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import androidx.annotation.Keep
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import java.lang.ref.WeakReference

@Keep
class ShapeSelector(panelManager: PanelManager) : Material() {

    /**
     * Held weakly so this drawable does not keep the panel manager alive.
     */
    init {
        mManager = WeakReference(panelManager)
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        if (panelManager.getMode() == PanelManager.MODE_AREA_ACTION && panelManager.isSelected) {
            val transparent = 0xfffafafa.toInt()
            val cornerColor = 0xff212121.toInt()
            val paint = Paint().apply {
                isAntiAlias = true
                color = transparent
                setShadowLayer(2f, 2f, 2f, cornerColor)
                style = Paint.Style.FILL_AND_STROKE
            }
            val pm = panelManager
            val selectedTargets = pm.selectedMaterials
            val material = selectedTargets.firstOrNull() ?: return
            val scaleX = shape.scaleX
            val scaleY = shape.scaleY
            // Combined order: moveMatrix, then this drawable's shapeMatrix offset and scale, then
            // the shape's scale with its offset subtracted; each postConcat applies after what is
            // already there.
            val matrix = Matrix()
            val toCanvasMatrix = Matrix()
            toCanvasMatrix.postConcat(moveMatrix)
            matrix.reset()
            matrix.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
            matrix.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
            toCanvasMatrix.postConcat(matrix)
            matrix.reset()
            matrix.setTranslate(-shape.offsetX, -shape.offsetY)
            matrix.preScale(scaleX, scaleY)
            toCanvasMatrix.postConcat(matrix)

            if (material is ShapeTool) {
                // Handle radius is 6dp in pixels, e.g. 12px at density 2.
                val length = 6f * pm.context.resources.displayMetrics.density

                var i = 0
                val j = material.pointSize()
                while (i < j) {
                    val p = material.getPoint(i)
                    if (p != null) {
                        val dst = floatArrayOf(p.getX(), p.getY())
                        toCanvasMatrix.mapPoints(dst)
                        canvas.drawCircle(dst[0], dst[1], length, paint)
                    }
                    i++
                }
            }
        }
    }

    override fun rect(): Rect = Rect()

    override fun transform(matrix: Matrix) {}

    override fun transform(shapeMatrix: ShapeMatrix) {}
}
