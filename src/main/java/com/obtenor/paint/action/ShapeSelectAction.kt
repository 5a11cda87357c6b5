/*
 * Lets the user drag one control point of the first selected ShapeTool and records the move for
 * undo and redo. On down it hit-tests each point against a PanelUtils.newRectF box built from the
 * point and 2×touchSize, saves the point's and base point's starting coordinates, and draws the
 * shape on the working canvas. Moves shift the point by the finger's offset and redraw it there
 * with the selector. Up commits the point, releases the canvas, restores validity and adds this
 * action. Redo and undo write the saved after or before coordinates back at touchPointIndex.
 */
package com.obtenor.paint.action

import android.graphics.PointF
import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.Keep
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapePoint
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.ShapeTool
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import java.lang.ref.WeakReference

// 形状选择动作
@Keep
class ShapeSelectAction constructor(panelManager: PanelManager) : Action() {

    // 按下位置
    private var downX = 0f
    private var downY = 0f

    /**
     * Set once the grabbed point has a base point; redo and undo write the base point only when it
     * is true.
     */
    private var hasBasePoint = false
    // 初始的可移动坐标
    private var saveX = 0f
    private var saveY = 0f
    // 初始的非限定坐标
    private var saveBaseX = 0f
    private var saveBaseY = 0f
    // 按下矩形
    private var downRect = Rect()
    // 当前触摸的点序号
    private var touchPointIndex = 0

    // 最近的触摸点
    private val storePoints = arrayListOf<PointF>()

    // 之前坐标
    private val beforePoint = ShapePoint(0f, 0f)
    private val beforeBasePoint = ShapePoint(0f, 0f)

    // 后来坐标
    private val afterPoint = ShapePoint(0f, 0f)
    private val afterBasePoint = ShapePoint(0f, 0f)

    init {
        mManager = WeakReference(panelManager)
    }

    override fun doAction(manager: PanelManager?, material: Material) {
    }

    override fun onTouch(manager: PanelManager, event: MotionEvent): Boolean {
        return manager.run {

            // Only the first selected material is handled, and only when it is a ShapeTool;
            // otherwise the event is left unconsumed.
            val material = selectedMaterials.firstOrNull() ?: return false

            if (material !is ShapeTool) {
                return false
            }

            val x = toImagePosX(event.x)
            val y = toImagePosY(event.y)

            // Hit size is 6 dp in pixels, so density 3 gives 18 and passes 36 to the hit box.
            var touchSize = 6f * context.resources.displayMetrics.density

            // 按下
            if (event.isDown()) {

                storePoints.clear()
                storePoints.add(PointF(x, y))

                // -1 marks no grabbed point, so later move and up events fail the index check and
                // return false.
                touchPointIndex = -1

                // 判断按下位置击中了哪个点
                val lastIndex = material.pointSize() - 1
                for (index in 0..lastIndex) {

                    // 获取当前点坐标,判断是否击中
                    val point = material.getPoint(index) ?: continue

                    // A point is hit when the touch lies in its box; an event with no device falls
                    // back to the last point, for example index 2 of a three-point shape, when no
                    // earlier point was hit.
                    if (PanelUtils.newRectF(point.x, point.y, 2 * touchSize, 2 * touchSize).contains(x, y)
                        || event.device == null && index == lastIndex
                    ) {

                        downX = x
                        downY = y

                        touchPointIndex = index

                        // 保存好初始坐标
                        saveX = point.x
                        saveY = point.y

                        beforePoint.x = point.x
                        beforePoint.y = point.y

                        // 获取基础坐标
                        material.getBasePoint(index)?.let {
                            saveBaseX = it.x
                            saveBaseY = it.y
                            beforeBasePoint.x = it.x
                            beforeBasePoint.y = it.y

                            hasBasePoint = true
                        }

                        // The selector stays hidden during the drag and is turned back on at up.
                        drawSelector = false
                        downRect.set(material.rect())

                        handleSelectedRelease(null)

                        // 获取工作画布
                        val canvas = getWorkingCanvas()

                        // 清理图层
                        PanelUtils.cleanCanvas(canvas)

                        val matrix = shapeMatrix
                        // 绘制形状
                        material.draw(canvas, matrix)

                        // 拖动期间暂时标记为无效
                        if (material.isValid()) {
                            // The shape stays invalid while it is dragged and is drawn only on the
                            // working canvas; valid() restores it at up.
                            material.unvalid()
                        }

                        reDrawWidthPadding(material.rect())
                        return true
                    }
                }
                return false
            }

            // 移动和按起
            storePoints.add(PointF(x, y))
            // Keeps at most the five latest positions.
            if (storePoints.size > 5) {
                storePoints.removeAt(0)
            }

            // 拉伸
            if (touchPointIndex in 0 until material.pointSize()) {

                // At up, the last stored point is the position just added, so dx equals x - downX
                // in both branches.
                val dx = if (event.isUp() && storePoints.isNotEmpty()) {
                    storePoints.last().x - downX
                }
                else {
                    x - downX
                }

                val dy = if (event.isUp() && storePoints.isNotEmpty()) {
                    storePoints.last().y - downY
                }
                else {
                    y - downY
                }

                // The point moves by the finger's offset from the down position: saved 100, down
                // at 102 and now at 130 give dx 28 and x 128.
                material.setPoint(touchPointIndex, saveX + dx, saveY + dy)
                material.setBasePoint(touchPointIndex, saveBaseX + dx, saveBaseY + dy)

                // 当按起时
                if (event.isUp()) {
                    // 合并
                    downRect.union(material.rect())

                    // downRect still holds the rect from the down, so the union covers both the
                    // old and the new shape.
                    reDrawWidthPadding(downRect)

                    releaseWorkingCanvas()

                    // 模式为 3 时手动指定选框位置,否则取消选择
                    if (mode == 3) {
                        handleSelectedRelease(material.rect())
                    } else {
                        selectionManager.clearSelection()
                        material.setSelected(false)
                    }

                    // The after coordinates equal the values just set, so redo lands on the same
                    // spot.
                    afterPoint.x = saveX + dx
                    afterPoint.y = saveY + dy

                    if (hasBasePoint) {
                        afterBasePoint.x = dx + saveBaseX
                        afterBasePoint.y = dy + saveBaseY
                    }

                    // 恢复有效状态
                    material.valid()

                    // 记录被修改的形状
                    this@ShapeSelectAction.materials.add(material)

                    // 添加到动作管理器中
                    if (!touchEventManager.isDragging()) {
                        // The action is registered only when the touch event manager reports no
                        // drag in progress.
                        addAction(currentPage, this@ShapeSelectAction)
                    }

                    drawSelector = true

                    reDrawWidthPadding(material.rect())
                }
                // 移动中
                else {
                    // 获取工作画布
                    val canvas = getWorkingCanvas()

                    // 清理图层
                    PanelUtils.cleanCanvas(canvas)

                    // 绘制形状
                    val matrix = shapeMatrix
                    material.draw(canvas, matrix)

                    // During moves the selector is drawn over the shape on the working canvas.
                    selector.draw(canvas, shapeMatrix)
                }

                drawScreen()

                return true
            }
            false
        }
    }

    override fun redo(manager: PanelManager): Rect {
        // Redo and undo act on the first recorded material, at the touchPointIndex kept from the
        // drag.
        val tmp = materials.getOrNull(0)
        if (tmp != null && tmp is ShapeTool) {
            val rect = tmp.rect()
            tmp.setPoint(touchPointIndex, afterPoint.x, afterPoint.y)

            if (hasBasePoint) {
                tmp.setBasePoint(touchPointIndex, afterBasePoint.x, afterBasePoint.y)
            }

            rect.union(tmp.rect())
            return rect
        }
        return Rect()
    }

    override fun undo(manager: PanelManager): Rect {
        val tmp = materials.getOrNull(0)
        if (tmp != null && tmp is ShapeTool) {
            // The rect before the change is unioned with the one after it, so the area to redraw
            // covers both.
            val rect = tmp.rect()
            tmp.setPoint(touchPointIndex, beforePoint.x, beforePoint.y)

            if (hasBasePoint) {
                tmp.setBasePoint(touchPointIndex, beforeBasePoint.x, beforeBasePoint.y)
            }

            rect.union(tmp.rect())
            return rect
        }
        return Rect()
    }
}
