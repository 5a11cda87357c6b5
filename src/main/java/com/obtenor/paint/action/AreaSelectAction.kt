/*
 * Runs a rectangular area selection on the page under the finger and records angle changes for
 * undo and redo. onTouch converts each event to image coordinates with the page's shape matrix.
 * The first down sets the start point, and moves stretch the end point while the outline is drawn
 * on the working canvas. On up the corners are sorted, areaSelector is attached to the page's
 * material list, and a PNG of the region is cached. A later down either grabs a corner handle,
 * starts a system drag of the region's pixels, or is refused when it lands outside; hasDown,
 * dragCorner and noArea carry this state between events.
 */
package com.obtenor.paint.action

import android.app.Activity
import android.content.ClipData
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView

import androidx.annotation.Keep

import com.obtenor.paint.core.DragPassData
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.AreaSelector
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.clean
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.setWithCenter
import com.obtenor.paint.utils.toRect
import com.obtenor.paint.utils.toRectF

import java.io.File
import java.lang.ref.WeakReference

@Keep
class AreaSelectAction : Action {

    /**
     * Which part of the selection the current gesture moves: a corner handle; nc for the free end
     * point while the area is first drawn; outside for a touch the action refuses; or dragDrop
     * when the whole region is dragged out as an image.
     */
    private enum class DragCorner {
        leftTop,
        rightTop,
        leftBottom,
        rightBottom,
        nc,
        outside,
        dragDrop
    }
    /**
     * Angles that redo and undo apply to every linked material; doAction applies afterAngle.
     */
    var beforeAngle = 0.0f
    var afterAngle = 0.0f
    val areaSelector:AreaSelector

    /**
     * True once a start point exists, so later downs are hit-tested against the existing area
     * instead of starting a new one.
     */
    private var hasDown = false
    private var offsetTagX = 0.0f
    private var offsetTagY = 0.0f
    private var dragCorner = DragCorner.leftTop
    /**
     * Stays true until the area first grows past minSize during moves, so the selected menu is
     * hidden only once per new area.
     */
    private var noArea = true
    /**
     * Set when a drag-out of the region begins; handling() reports it.
     */
    private var moveNothing = false
    /**
     * Threshold of 10 dp in pixels, compared against the area's screen-space size; it is lazy
     * because it needs the panel's context.
     */
    private val minSize: Float by lazy {
        Utils.dpiTopixel(panelManager.context, 10.0f)
    }
    constructor() : super() {
        areaSelector = AreaSelector()
    }
    /**
     * Keeps the manager only through a weak reference and builds the selector for the same panel.
     */
    constructor(manager: PanelManager) : super() {
        mManager = WeakReference(manager)
        areaSelector = AreaSelector(panelManager)
    }
    override fun linkMaterial(lists: List<Material>) {
    }

    /**
     * Applying this action to a material only sets its angle to afterAngle.
     */
    override fun doAction(manager: PanelManager, material: Material) {
        material.setAngle(afterAngle)
    }

    /**
     * Renders the selected region as it appears on screen into a new bitmap of the same size. The
     * selector is switched off and the area redrawn first so its outline is not copied. Then the
     * background and drawing layers are copied in that order, and the selector is shown again.
     */
    val bitmap: Bitmap
        get() {
            val rect = areaSelector.rect()
            val dstRectF = rect.toRectF()
            val src = dstRectF.toRect()
            // areaSelector's rect is in image coordinates, but the source rectangle for copying
            // from the panel bitmaps must be in screen pixels.
            panelManager.rectToScreenPos(src)
            val width = src.width()
            val height = src.height()
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas()
            canvas.setBitmap(bitmap)
            val dstRect = Rect(0, 0, width, height)
            areaSelector.unvalid()
            panelManager.reDrawWidthPadding(dstRectF.toRect())
            val paint = Paint()
            paint.isAntiAlias = true
            canvas.drawFilter =
                PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            canvas.drawBitmap(panelManager.currentBackgroundBitmap, src, dstRect, paint)
            canvas.drawBitmap(panelManager.currentBitmap, src, dstRect, paint)
            areaSelector.valid()
            panelManager.reDrawWidthPadding(dstRectF.toRect())
            return bitmap
        }

    fun handling(): Boolean {
        return moveNothing
    }

    /**
     * Returns false to let the event go elsewhere: when no page exists for touchDownPage, when a
     * down lands outside an existing area, and for the later events of such a gesture.
     */
    override fun onTouch(manager: PanelManager, event: MotionEvent): Boolean {
        val touchDownPage = panelManager.touchDownPage
        val page = panelManager.getPage(touchDownPage) ?: return false

        val m = page.getShapeMatrix(manager)
        val x = panelManager.toImagePosX(event.x, m)
        val y = panelManager.toImagePosY(event.y, m)

        // Each new gesture starts as nc; the hit test below changes it only when an area already
        // exists.
        if (event.isDown) {
            dragCorner = DragCorner.nc
        }

        if (event.isDown && hasDown) { // 当已经选中区域, 判断手指移动的位置, 如果是在内部, 则进行拖动区域处理
            // Each corner handle is a square of side twice crossWidth centred on that corner.
            // Corners are tested in the order leftTop, rightTop, leftBottom, rightBottom, so on a
            // tiny area where the boxes overlap the earlier one wins.
            val hitSize = areaSelector.crossWidth * 2
            val leftTopHit = RectF().setWithCenter(
                areaSelector.startPoint.x,
                areaSelector.startPoint.y,
                hitSize,
                hitSize
            )
            val rightTopHit = RectF().setWithCenter(
                areaSelector.endPoint.x,
                areaSelector.startPoint.y,
                hitSize,
                hitSize
            )
            val leftBottomHit = RectF().setWithCenter(
                areaSelector.startPoint.x,
                areaSelector.endPoint.y,
                hitSize,
                hitSize
            )
            val rightBottomHit = RectF().setWithCenter(
                areaSelector.endPoint.x,
                areaSelector.endPoint.y,
                hitSize,
                hitSize
            )
            val dstRectF = areaSelector.rect().toRectF()
            when {
                leftTopHit.contains(x, y) -> {
                    dragCorner = DragCorner.leftTop
                }
                rightTopHit.contains(x, y) -> {
                    dragCorner = DragCorner.rightTop
                }
                leftBottomHit.contains(x, y) -> {
                    dragCorner = DragCorner.leftBottom
                }
                rightBottomHit.contains(x, y) -> {
                    dragCorner = DragCorner.rightBottom
                }
                else -> {
                    if (dstRectF.contains(x, y)) {
                        dragCorner = DragCorner.dragDrop
                    } else {
                        dragCorner = DragCorner.outside
                        return false
                    }
                }
            }

            // Grabbing a corner hides the selector and the area menu; this same down event then
            // falls through and moves that corner to the touch point.
            if (dragCorner != DragCorner.dragDrop) {
                areaSelector.unvalid()
                panelManager.reDrawWidthPadding(areaSelector.rect())
                panelManager.handleAreaMenu(null)
            } else {
                // Drag-out builds an ImageView holding the region's pixels and adds it to the
                // window's root view. Once it is laid out, it serves as the shadow of a system
                // drag that carries the image as a content URI.
                val dragView = ImageView(panelManager.context)
                val src = dstRectF.toRect()
                moveNothing = true
                val activity = panelManager.context as? Activity ?: return true
                panelManager.rectToScreenPos(src)
                val rootView = activity.window?.decorView?.rootView as ViewGroup? ?: return true
                val width = src.width()
                val height = src.height()
                val bitmapProgress = ViewGroup.LayoutParams(width, height)
                var dragBmp: Bitmap? = null
                val screenRange = Rect(0, 0, panelManager.width, panelManager.height)
                val savePath = PanelManager.TEMP_IMAGE_DIR + "/area_bmp.png"
                val bmpFile = File(savePath)
                // A region fully on screen is copied from the panel bitmaps; otherwise the PNG
                // saved when the selection was finished is reused if it exists.
                if (screenRange.contains(src) || !bmpFile.exists()) { // 完全在屏幕内, 或缓存文件不存在
                    dragBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas()
                    canvas.setBitmap(dragBmp)
                    canvas.drawFilter =
                        PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                    val paint = Paint()
                    paint.isAntiAlias = true
                    val dstRect = Rect(0, 0, width, height)

                    areaSelector.unvalid()
                    panelManager.reDrawWidthPadding(dstRectF.toRect())
                    // Materials are rendered into the background canvas first so they appear in
                    // the copied pixels.
                    if (panelManager.isShowMaterials) {
                        panelManager.run { materialRender.render(backgroundCanvas) }
                    }
                    canvas.drawBitmap(panelManager.currentBackgroundBitmap, src, dstRect, paint)
                    canvas.drawBitmap(panelManager.currentBitmap, src, dstRect, paint)
                    areaSelector.valid()
                    panelManager.reDrawWidthPadding(dstRectF.toRect())
                } else {
                    dragBmp = BitmapUtils.getBitmapFromFile(savePath)
                }

                // A cache file that cannot be decoded gives null here, and the gesture is then not
                // consumed.
                dragBmp ?: return false
                dragView.setImageBitmap(dragBmp)
                // Placing the view one width left of the origin keeps it off screen while it still
                // gets laid out for the shadow.
                dragView.x = -width.toFloat()
                rootView.addView(dragView, bitmapProgress)
                dragView.viewTreeObserver
                    .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        // The listener removes itself so it runs once, after the view has a size
                        // that DragShadowBuilder can use.
                        override fun onGlobalLayout() {
                            dragView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            // File writing and URI lookup run off the UI thread; the drag itself
                            // and the view removal are posted back to it.
                            Utils.runInNewThread {
                                val shadowBuilder = View.DragShadowBuilder(dragView)
                                // A random name per drag keeps each delayed delete to its own file
                                // and leaves area_bmp.png, the selection cache, untouched.
                                val tmpBitmapPath = "${PanelManager.TEMP_IMAGE_DIR}/" + Utils.getUUID6() + "bmp.png"

                                BitmapUtils.saveBitmapToPngFile(dragBmp, tmpBitmapPath)
                                val uri = Utils.getImageContentUri(
                                    activity,
                                    File(tmpBitmapPath)
                                )
                                val item = ClipData.Item(uri)
                                val mimeTypes = arrayOf("image/*")
                                val data = ClipData("note", mimeTypes, item)
                                val dragData = DragPassData(panelManager, false)
                                dragData.setImagePath(tmpBitmapPath)
                                Utils.runInUIThread {
                                    // DRAG_FLAG_GLOBAL lets the drop land in other apps; startDrag
                                    // is the older call used for releases before N.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        dragView.startDragAndDrop(
                                            data,
                                            shadowBuilder,
                                            dragData,
                                            View.DRAG_FLAG_GLOBAL
                                        )
                                    } else {
                                        dragView.startDrag(
                                            data,
                                            shadowBuilder,
                                            dragData,
                                            View.DRAG_FLAG_GLOBAL
                                        )
                                    }
                                    rootView.removeView(dragView)
                                    dragBmp?.recycle()
                                }
                                // The temp file outlives the start of the drag and is removed by a
                                // task started with a 10000 delay.
                                Utils.runInNewThread(10000) {
                                    val file = File(tmpBitmapPath)
                                    file.delete()
                                }
                            }
                        }
                    })
                return true
            }
        }

        // After a refused down the rest of the gesture is ignored by returning false; after a
        // started drag-out it is swallowed by returning true.
        if (dragCorner == DragCorner.outside) {
            return false
        }
        if (dragCorner == DragCorner.dragDrop) {
            return true
        }

        // First down of a fresh selection: only the start point is set, and building stays true
        // until up.
        if (!hasDown) {
            areaSelector.startPoint.x = x
            areaSelector.startPoint.y = y
            hasDown = true
            areaSelector.building = true
            noArea = true
            return true
        } else {
            // Each corner handle moves the two coordinates that meet at that corner, and nc moves
            // the end point, which is how the area first grows.
            when (dragCorner) {
                DragCorner.outside -> {
                    return false
                }
                DragCorner.leftTop -> {
                    areaSelector.startPoint.x = x
                    areaSelector.startPoint.y = y
                }
                DragCorner.rightTop -> {
                    areaSelector.startPoint.y = y
                    areaSelector.endPoint.x = x
                    }
                DragCorner.leftBottom -> {
                    areaSelector.startPoint.x = x
                    areaSelector.endPoint.y = y
                }
                DragCorner.rightBottom -> {
                    areaSelector.endPoint.x = x
                    areaSelector.endPoint.y = y
                }
                DragCorner.nc -> {
                    areaSelector.endPoint.x = x
                    areaSelector.endPoint.y = y
                }
                else -> {

                }
            }
            // On up the points are sorted so startPoint is the top-left. For example, start
            // (100,50) and end (40,80) become start (40,50) and end (100,80), which keeps the
            // corner names used by the hit test above correct.
            if (event.isUp) {
                if (areaSelector.startPoint.x > areaSelector.endPoint.x) {
                    val t = areaSelector.startPoint.x
                    areaSelector.startPoint.x = areaSelector.endPoint.x
                    areaSelector.endPoint.x = t
                }

                if (areaSelector.startPoint.y > areaSelector.endPoint.y) {
                    val t = areaSelector.startPoint.y
                    areaSelector.startPoint.y = areaSelector.endPoint.y
                    areaSelector.endPoint.y = t
                }
                areaSelector.building = false
                areaSelector.valid()

                val screenRect = areaSelector.rect()
                panelManager.rectToScreenPos(screenRect)
                // smallest needs both sides under minSize, so a thin but long strip still counts
                // as a selection.
                var smallest = screenRect.width() < minSize && screenRect.height() < minSize
                // A new area is attached to its page unless it is too small. In that case the
                // action is cleared, and selectedPageIndex -1 marks the area as not attached. An
                // area already attached is detached if it shrinks below the threshold.
                if (!page.getMaterialList().contains(areaSelector)) {
                    if (!smallest) {
                        areaSelector.selectedPageIndex = touchDownPage
                        page.getMaterialList().add(areaSelector)
                        panelManager.reDrawWidthPadding(areaSelector.rect())
                    } else {
                        panelManager.reDrawWidthPadding(areaSelector.rect())
                        areaSelector.selectedPageIndex = -1
                        panelManager.clearAreaSelectAction()
                    }
                } else {
                    if (smallest) {
                        page.getMaterialList().remove(areaSelector)
                    }
                    panelManager.reDrawWidthPadding(areaSelector.rect())
                }

                // The finished region is copied as in bitmap and written to area_bmp.png on a
                // worker thread, which also recycles the copy; a drag-out of an area not fully on
                // screen reuses that file.
                val src = screenRect.toRectF().toRect()
                val width = src.width()
                val height = src.height()
                // Areas of 4 pixels or less on either side get no cache, and any old area_bmp.png
                // is deleted so a later drag cannot pick up a stale image.
                if (width > 4 && height > 4) {
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas()
                    canvas.setBitmap(bitmap)
                    areaSelector.unvalid()
                    panelManager.reDrawWidthPadding(areaSelector.rect())
                    val paint = Paint()
                    paint.isAntiAlias = true
                    canvas.drawFilter =
                        PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                    if (panelManager.isShowMaterials) {
                        panelManager.run { materialRender.render(backgroundCanvas) }
                    }
                    val dstRect = Rect(0, 0, width, height)
                    canvas.drawBitmap(panelManager.currentBackgroundBitmap, src, dstRect, paint)
                    canvas.drawBitmap(panelManager.currentBitmap, src, dstRect, paint)
                    areaSelector.valid()
                    panelManager.reDrawWidthPadding(areaSelector.rect())
                    val savePath = PanelManager.TEMP_IMAGE_DIR + "/area_bmp.png"
                    Utils.runInNewThread {
                        BitmapUtils.saveBitmapToPngFile(
                                bitmap,
                                savePath
                            )
                        bitmap.recycle()
                    }
                } else {
                    val savePath = PanelManager.TEMP_IMAGE_DIR + "/area_bmp.png"
                    val bmpFile = File(savePath)
                    bmpFile.delete()
                }
            } else { // move or down
                // Once the growing area first reaches minSize in either direction, the selected
                // menu is hidden and noArea is cleared so this happens only once.
                if(noArea) {
                   val smallest = areaSelector.rect().let {
                        panelManager.rectToScreenPos(it)
                        it.width() < minSize && it.height() < minSize
                    }
                   if(!smallest) {
                       noArea = false
                       panelManager.hideSelectedMenu()
                   }
                }
                // The working canvas is wiped and only the outline is redrawn on each move, then
                // drawScreen shows it.
                val workingCanvas = panelManager.workingCanvas
                workingCanvas.clean()
                areaSelector.draw(workingCanvas, m)
                panelManager.drawScreen()
            }
        }
        return true
    }

    /**
     * Each material's rect is joined before and after the angle change, so the returned dirty area
     * covers both the old and the new extent. An empty material list gives an empty Rect.
     */
    override fun redo(manager: PanelManager): Rect {
        if(materials.isEmpty()) {
            return Rect()
        }
        val dirty = Rect()
        materials.forEach {
            dirty.union(it.rect())
            it.setAngle(afterAngle)
            dirty.union(it.rect())
        }
        return dirty
    }

    /**
     * Detaches the selector from the page it was added to; a negative selectedPageIndex means it
     * was never attached or was cleared.
     */
    fun release() {
        if(areaSelector.selectedPageIndex < 0) {
            return
        }
        val page = panelManager.getPage(areaSelector.selectedPageIndex) ?: return
        page.getMaterialList().remove(areaSelector)
    }

    /**
     * Mirrors redo but restores beforeAngle.
     */
    override fun undo(manager: PanelManager): Rect {
        if(materials.isEmpty()) {
            return Rect()
        }
        val dirty = Rect()
        materials.forEach {
            dirty.union(it.rect())
            it.setAngle(beforeAngle)
            dirty.union(it.rect())
        }
        return dirty
    }

}
