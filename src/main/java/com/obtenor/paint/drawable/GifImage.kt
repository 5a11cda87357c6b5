/*
 * Shows an animated image as a canvas material and plays it when clicked. The image file is copied
 * into the page's resource folder under DIR_NAME. Clicks toggle start and stop. start schedules
 * playAction on a new thread about every 41 ms; while the panel is in status 3, 4 or 5, playAction
 * redraws the material's screen area on the UI thread. It backs off to 1000 ms when the material
 * is missing, and gives up after more than 15 misses. writeContent stores base fields, then either
 * a file name or the embedded file bytes, then the move matrix and color; readContentV2 reads them
 * back in the same order.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.Keep
import com.obtenor.paint.R
import com.obtenor.paint.core.AudioFileStore
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.gson.MaterialStorageInfoShort
import com.obtenor.paint.serializable.SerialInput
import com.obtenor.paint.serializable.SerialOutput
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.toRectF
import com.richpath.model.Vector
import com.richpath.util.XmlParser
import com.itextpdf.awt.geom.AffineTransform
import com.itextpdf.text.pdf.PdfContentByte
import io.reactivex.functions.Consumer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.min

/**
 * Implements AudioFileStore.ClickListener so that onClicked can switch playback on and off.
 */
@Keep
class GifImage : Material, AudioFileStore.ClickListener {

    /**
     * Absolute path of the image file; after reading, it points into resPath's DIR_NAME folder or
     * into a temp file.
     */
    var gifPath: String = ""
        private set

    /**
     * Time of the latest start; playAction restarts a finished drawable only within 1000 ms of it.
     */
    private var startTime: Long = 0

    /**
     * Counts polls in which the material was not found on the panel; above 15, playback stops.
     */
    private var dismissCount = 0

    /**
     * Null when decoding failed; draw then returns at once and rect falls back to an iconSize
     * square.
     */
    private var gif: AnimatedImageDrawable? = null

    /**
     * Set by start and cleared by stop or onAnimationEnd; while false, draw overlays the play
     * icon.
     */
    var running = false
        private set

    constructor()

    constructor(manager: PanelManager) : super(manager) {}

    /**
     * The copy is always named with a .png extension, whatever the source file's type.
     */
    constructor(manager: PanelManager, page: Page, path: String) : super(manager) {
        val dir = page.resourceDir()
        val tempFile = File(path)
        val file = File(dir + "/" + DIR_NAME + "/note_gif_" + Utils.getUUID(8) + ".png")
        val dirFile = file.parentFile
        // Until the copy succeeds, gifPath names the picked file, which writeContent copies again.
        gifPath = path
        try {
            if (!dirFile.exists()) {
                // mkdir creates only the last folder level, so page.resourceDir() must already
                // exist for the copy to succeed.
                dirFile.mkdir()
            }
            FileUtils.copyFile(tempFile, file)
            gifPath = file.absolutePath

            val drawable = AnimatedImageDrawable.createFromPath(gifPath)
            // Only animated decodes are kept; any other result leaves gif null, and nothing is
            // drawn.
            if (drawable != null && drawable is AnimatedImageDrawable) {
                this.gif = drawable
            }
            XLog.dbg("gif path: " + file.absolutePath)
        } catch (e: Exception) {
            XLog.errorCurrent(e)
        }
        // Set even when the copy failed; writeContent then copies gifPath into this folder on
        // save.
        resPath = dir
    }

    override fun doTransform(shape: ShapeMatrix?) {
        super.doTransform(shape)
    }

    /**
     * Points map in order through moveMatrix, then the material's own offset and scale, then the
     * view (scale by sx, minus offset), then the canvas's matrix. Example: x=10 with identity
     * move, own offset 100 and scale 2 gives 120; a view with sx 0.5 and offset 20 gives 40.
     */
    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        val gif = this.gif ?: return
        val sx = shape.scaleX
        val sy = shape.scaleY

        val tmp = Matrix()
        val totalMatrix = Matrix()
        totalMatrix.postConcat(this.moveMatrix)
        tmp.reset()
        tmp.setTranslate(this.shapeMatrix.offsetX, this.shapeMatrix.offsetY)
        tmp.preScale(this.shapeMatrix.scaleX, this.shapeMatrix.scaleY)
        totalMatrix.postConcat(tmp)
        tmp.reset()
        tmp.setTranslate(-shape.offsetX, -shape.offsetY)
        tmp.preScale(sx, sy)
        totalMatrix.postConcat(tmp)

        val curMatrix = canvas.matrix
        totalMatrix.postConcat(curMatrix)

        canvas.save()
        // setMatrix replaces the canvas matrix, which is why curMatrix was folded into totalMatrix
        // above.
        canvas.setMatrix(totalMatrix)
        gif.draw(canvas)


        // 绘制播放按钮
        if (!running) {
            try {
                if (iconVector == null) {
                    val xmlParser = panelManager.context.resources.getXml(R.drawable.ic_gif_play)
                    val bv = Vector()
                    XmlParser.parseVector(bv, xmlParser, this.panelManager.context)
                    iconVector = bv
                }
                // Restores before returning, so save and restore stay balanced.
                var vector = iconVector ?: return canvas.restore()
                val w = gif.intrinsicWidth.toFloat()
                val h = gif.intrinsicHeight.toFloat()
                val minSize = iconSize * 4
                // Sizes are in the image's own pixels, so the icon scales with the image. If
                // either side is below 160 (4 × iconSize), the icon is a quarter of the shorter
                // side; for example, 100×300 gives 25.
                val rcIcon = if (w < minSize || h < minSize) min(w, h) / 4  else iconSize
                val sc = rcIcon / vector.getViewportWidth()
                // The translate comes after the scale, so the 3 dp inset is also multiplied by sc.
                canvas.scale(sc, sc)
                val dm2 = Utils.dpiTopixel(this.panelManager.context, 3f)
                canvas.translate(dm2, dm2)
                for (path in vector.paths) {
                    val paint = Paint()
                    paint.isAntiAlias = true
                    paint.isDither = true
                    var fillColor = path.fillColorWithAlpha
                    // Only paths named "main" take the tint, with alpha forced opaque; a color of
                    // 0 means untinted.
                    if (this.color != 0 && "main" == path.name) {
                        fillColor = this.color or -0x1000000
                    }
                    paint.color = fillColor
                    paint.style = Paint.Style.FILL
                    canvas.drawPath(path, paint)
                    paint.clearShadowLayer()
                    paint.color = path.strokeColorWithAlpha
                    paint.style = Paint.Style.STROKE
                    canvas.drawPath(path, paint)
                    val rcPath = RectF()
                    path.computeBounds(rcPath, true)
                }

            } catch (e: Exception) {
            }
        }

        canvas.restore()
    }

    /**
     * Converts the view-scaled rect into PDF space, whose y axis points up: the image's
     * bottom-left y is pageHeight − top − height. For example, page 800, top 100 and height 50
     * give 650.
     */
    override fun drawToPdf(canvas: PdfContentByte, pageHeight: Float, shape: ShapeMatrix, page: Page) {
        try {
            canvas.saveState()
            // 矩形
            val rectf = this.rect().toRectF()
            val sx = shape.scaleX
            val sy = shape.scaleY
            val matrix = AffineTransform()
            matrix.translate(-shape.offsetX.toDouble(), -shape.offsetY.toDouble())
            canvas.transform(matrix)
            rectf.left = rectf.left * sx
            rectf.right = rectf.right * sx
            rectf.top = rectf.top * sy
            rectf.bottom = rectf.bottom * sy
            val itext = com.itextpdf.text.Image.getInstance(this.gifPath)
            val rect = this.rect()
            val oriLeft = rect.left * sx
            val oriTop = rect.top * sy
            val oriHeight = rect.height() * sy
            itext!!.setAbsolutePosition(oriLeft, pageHeight - oriTop - oriHeight)
            // Scales the image so its natural size fills the scaled material rect.
            val sx2 = rectf.width() / itext.getWidth()
            val sy2 = rectf.height() / itext.getHeight()
            itext.scalePercent(100 * sx2, 100 * sy2)
            if (!Utils.isZero(this.angle)) { // 旋转
                // Negates the angle because the PDF y axis is flipped relative to Android's.
                itext.setRotationDegrees(-this.getAndroidRotationAngle())
            }
            canvas.addImage(itext)
        } catch (e: Exception) {
            XLog.errorCurrent(e)
        } finally {
            canvas.restoreState()
        }
    }

    override fun free() {
        super.free()
        this.gif?.clearAnimationCallbacks()
    }

    fun getFillPath(): String = this.gifPath

    override fun inMaterial(x: Float, y: Float): Boolean {
        return super.inMaterial(x, y)
    }

    override fun intersect(rect: Rect?): Boolean {
        // A bounding-rectangle test only; rotation is not considered.
        return PanelUtils.isRectImpact(rect, this.rect())
    }

    override fun intersectRegion(region: Region?): Boolean {
        return super.intersectRegion(region)
    }

    /**
     * Tests the segment against the left, top, right and bottom edges in turn, returning on the
     * first hit.
     */
    override fun isCross(startX: Float, startY: Float, endX: Float, endY: Float): Boolean {
        val rect = this.rect()
        val left = rect.left.toFloat()
        val top = rect.top.toFloat()
        val right = rect.right.toFloat()
        val bottom = rect.bottom.toFloat()

        var ok = PanelUtils.isIntersectLine(startX, startY, endX, endY, left, top, left, bottom)
        if (ok) return ok
        ok = PanelUtils.isIntersectLine(startX, startY, endX, endY, left, top, right, top)
        if (ok) return ok
        ok = PanelUtils.isIntersectLine(startX, startY, endX, endY, right, top, right, bottom)
        if (ok) return ok
        ok = PanelUtils.isIntersectLine(startX, startY, endX, endY, left, bottom, right, bottom)
        return ok
    }


    override fun isInRegion(manager: PanelManager, region: Region?): Boolean {
        val rect = Rect(this.rect())
        // The region is in screen coordinates, so the document rect is converted first.
        manager.rectToScreenPos(rect)
        return PanelUtils.regionContainsRect(region, rect)
    }

    override fun onClicked() {
        if (running) {
            stop()
        } else {
            start()
        }
    }

    // The page file and copies hold what writeObject writes, so it and readObject carry the gif's
    // own content.
    @Throws(IOException::class)
    override fun readObject(input: SerialInput?): Boolean {
        // Passes no storage info; readContentV2 does not use it.
        return readContentV2(input, null)
    }

    @Throws(IOException::class)
    override fun writeObject(output: SerialOutput?): Boolean {
        // writeContent returns "" in every path, so this is true unless writing throws.
        return writeContent(output) != null
    }

    @Throws(IOException::class)
    override fun readContentV2(input: SerialInput?, msis: MaterialStorageInfoShort?): Boolean {
        // The base fields come first, matching super.writeObject at the start of writeContent.
        if (!super.readObject(input)) {
            return false
        }

        // With no stream, only the base read happens and gifPath is left as it was.
        if (input == null) {
            return true
        }

        // 读取gif路径
        this.gifPath = Utils.readInputStreamString(input)
        val tmpdir = PanelManager.TEMP_DIR
        if (gifPath.isEmpty()) {
            // 没存路径，说明gif存储在文件里，因此直接从文件流里读
            val fileLen = Utils.readInputStreamLong(input)
            gifPath = tmpdir + "/" + DIR_NAME + "/gif_" + Utils.getUUID(9) + ".png"
            val file = File(gifPath)
            val tempdir = file.parentFile
            if (tempdir?.exists() == false) {
                tempdir.mkdirs()
            }
            val fos = FileOutputStream(file)
            var len = fileLen.toInt()
            val buffer = ByteArray(8192)
            // Copies in chunks of at most 8192 bytes until the length is used up or the stream
            // ends. For example, 20000 bytes are read as 8192, 8192 and 3616.
            while (len > 0) {
                val l: Int = input.read(buffer, 0, if (len > 8192) 8192 else len)
                if (l > 0) {
                    len -= l
                    fos.write(buffer, 0, l)
                } else {
                    break
                }
            }
            fos.close()
        } else {
            // Only the stored file name is used; the folder comes from the current resPath.
            this.gifPath = this.resPath + "/" + DIR_NAME + "/" + FileUtils.getFileName(this.gifPath)
        }
        // The move matrix sits here in the stream, after the path or bytes, as saveMoveMatrix
        // wrote it.
        setMoveMatrix(input)
        resetMoveMatrix()
        val drawable = AnimatedImageDrawable.createFromPath(gifPath)
        if (drawable != null && drawable is AnimatedImageDrawable) {
            this.gif = drawable
        }
        // Color is last, matching writeToStream at the end of writeContent.
        this.color = Utils.readInputStreamInt(input, ByteArray(4)) // 读取颜色
        return true
    }

    /**
     * Uses the same first two stages as draw but not the view stage, so the result is in document
     * coordinates.
     */
    override fun rect(): Rect {
        // 先矩阵转换
        val totalMatrix = Matrix()
        val tmp = Matrix()
        totalMatrix.postConcat(this.moveMatrix)
        tmp.reset()
        tmp.setTranslate(this.shapeMatrix.offsetX, this.shapeMatrix.offsetY)
        tmp.preScale(this.shapeMatrix.scaleX, this.shapeMatrix.scaleY)
        totalMatrix.postConcat(tmp)
        val w = this.gif?.intrinsicWidth?.toFloat() ?: iconSize
        val h = this.gif?.intrinsicHeight?.toFloat() ?: iconSize
        val rc = RectF(0f, 0f, w, h)
        totalMatrix.mapRect(rc)

        // Stroke width plus one is scaled by the matrix when a panel exists; half of it goes to
        // rectFtoRect as padding.
        val r = if (panelManager != null) totalMatrix.mapRadius(super.getStrokeWidth() + 1) else super.getStrokeWidth() + 1
        val result = Rect()
        return PanelUtils.rectFtoRect(rc, result, r.toInt() / 2)
    }

    /**
     * A repeatCount of 0 makes the drawable play once; postNext then starts the frame loop.
     */
    fun start() {
        startTime = Utils.currentTime()
        dismissCount = 0
        this.gif?.repeatCount = 0
        running = true
        this.gif?.start()
        postNext()
    }

    fun stop() {
        running = false
        this.gif?.stop()
        // In continuous page mode, the page holding this material is located so that its rect can
        // be converted with that page's shape.
        if (!panelManager.isSinglePageView && panelManager.isFixedPageMode) {
            // 连续屏，找到所在页面后重绘
            panelManager.iterateContinuousPages(panelManager.currentPageIndex, true, panelManager.shapeMatrix, true, false, { page, shape, i ->
                if (page.materials().contains(this)) {
                    val rect = this.rect()
                    panelManager.rectToScreenPos(rect, shape)
                    panelManager.rectToImagePos(rect)
                    panelManager.reDrawWidthPadding(rect)
                    true
                } else false
            })
        } else {
            // In single-page mode, a material not on the panel returns here without drawScreen.
            if (!panelManager.materials.contains(this)) return
            panelManager.reDrawWidthPadding(rect())
        }
        panelManager.drawScreen()
    }

    fun pause() {
    }

    override fun isFillable(): Boolean {
        return false
    }

    override fun transform(matrix: Matrix) {
        // 使用ShapeMatrix进行绘制，因此忽略Matrix类型
    }

    override fun transform(shapeMatrix: ShapeMatrix) {
        this.shapeMatrix.set(shapeMatrix)
    }

    override fun undoTransform(shape: ShapeMatrix?) {
        super.undoTransform(shape)
    }

    @Throws(IOException::class)
    override fun writeContent(osm: SerialOutput?): String {
        // A null stream writes nothing.
        if (osm == null) {
            return ""
        }

        super.writeObject(osm)

        val resPath = this.resPath
        // With no resource folder, the bytes are embedded: an empty name, a long length, then the
        // raw file. A missing file writes length 0, which reads back as an empty file.
        if (resPath.isEmpty()) {
            Utils.writeOutputStreamString(osm, "") // 写入空字符代表完全写入
            val file = File(this.gifPath)
            if (file.exists()) {
                val fsize = file.length()
                Utils.writeToStream(fsize, osm)
                // 读取文件并写入到osm
                val fis = FileInputStream(file)
                var read: Int
                val buffer = ByteArray(8912)
                do {
                    read = fis.read(buffer)
                    if (read > 0) {
                        osm.write(buffer, 0, read)
                    }
                } while (read > 0)
                fis.close()
            } else {
                Utils.writeToStream(0.toLong(), osm)
            }
        } else {
            // A path outside resPath is copied in, keeping its extension, so that only a name
            // needs to be stored.
            if (this.gifPath?.contains(this.resPath) != true) {
                // 路径不在当前中，则把图片复制一份到资源目录
                val file = File(this.gifPath)
                if (file.exists()) {
                    val ext = file.extension
                    val dst = this.resPath + "/" + DIR_NAME + "/note_gif_" + Utils.getUUID(8) + "." + ext
                    try {
                        FileUtils.copyFile(file, File(dst))
                        this.gifPath = dst
                    } catch (ex: Exception) {
                        XLog.errorCurrent(ex)
                    }

                }
            }
            // readContentV2 joins this name with resPath and DIR_NAME.
            Utils.writeOutputStreamString(osm, FileUtils.getFileName(this.gifPath)) // 写入文件名字
        }
        // 保存移动矩阵
        this.saveMoveMatrix(osm)

        Utils.writeToStream(this.color, osm) // 保存染色

        return ""
    }

    /**
     * The default 41 ms gives roughly 24 redraws per second. playAction runs on a new thread after
     * the delay.
     */
    private fun postNext(delay: Int = 41) {
        Utils.runInNewThread(delay, playAction)
    }

    val callback: Animatable2.AnimationCallback = object : Animatable2.AnimationCallback() {
        override fun onAnimationStart(drawable: Drawable?) {

        }

        // Marks playback as finished so that draw shows the play icon again.
        override fun onAnimationEnd(drawable: Drawable?) {
            running = false
        }
    }

    /**
     * Each call either restarts, stops, reschedules with a longer wait, or redraws and schedules
     * the next frame; every path that keeps playing schedules exactly once.
     */
    val playAction: Consumer<Long> = object : Consumer<Long> {
        override fun accept(token: Long?) {
            // 播放
            val gif = this@GifImage.gif
            // A drawable that finished within 1000 ms of the first start is restarted with the
            // original startTime kept. For example, a 300 ms clip replays at about 300, 600 and
            // 900 ms, then stops.
            if (gif != null && !gif.isRunning && running && Utils.currentTime() - startTime < 1000) {
                // 这里的最长耗时是1000毫秒
                val st = startTime
                this@GifImage.start()
                startTime = st
                // start already called postNext, so returning here avoids a second schedule.
                return
            }
            // A finished drawable past the 1000 ms window ends playback; running is then false,
            // and the return below stops the loop.
            if (gif != null && !gif.isRunning) {
                stop()
            }

            if (dismissCount > 15) {
                stop()
                return
            }

            if (!running) return
            val status = panelManager.status
            // Frames are drawn only in these panel statuses; in any other status, playAction polls
            // again after 1000 ms.
            if (status == 3 || status == 4 || status == 5) {
                if (panelManager.isSinglePageView || !panelManager.isFixedPageMode) {
                    // 单页集合，直接绘制
                    if (!panelManager.materials.contains(this@GifImage)) {
                        postNext(1000)
                        dismissCount++ // 超过15次后放弃
                        return
                    } else {
                        // Redrawing touches the view, so it is posted to the UI thread.
                        Utils.runInUIThread { redrawMaterial(this@GifImage, it) }
                    }
                } else {
                    var hasDraw = false
                    // 所有页都要检查一下，看有没有这个图片  
                    panelManager.iterateContinuousPages(panelManager.currentPageIndex, true, panelManager.shapeMatrix, true, false, { page, shape, i ->
                        val onPage = redrawIfOnPage(this@GifImage, page, shape, i)
                        if (onPage) hasDraw = true
                        onPage
                    })
                    if (!hasDraw) {
                        postNext(1000)
                        dismissCount++ // 超过15次后放弃
                        return
                    }
                }
                // After the area is redrawn, the screen is refreshed and the next frame is due in
                // 41 ms.
                this@GifImage.panelManager.drawScreen()
                postNext()
            } else {
                postNext(1000)
            }
        }

        private fun redrawIfOnPage(image: GifImage, page: Page, shape: ShapeMatrix, i: Int): Boolean {
            if (page.materials().contains(image)) {
                Utils.runInUIThread { redrawOnUi(image, shape, it) }
                return true
            }
            return false
        }

        // Converts the document rect with the page's shape into screen coordinates, then into
        // image coordinates, before redrawing.
        private fun redrawOnUi(image: GifImage, shape: ShapeMatrix?, token: Any?) {
            val rect = image.rect()
            image.panelManager.rectToScreenPos(rect, shape)
            image.panelManager.rectToImagePos(rect)
            image.panelManager.reDrawWidthPadding(rect)

            // 如果有辅助屏，重绘辅助屏的，用来实现指定材料翻新
            val other = image.panelManager.otherPanelManager
            // The secondary panel, when present, redraws around this material as well.
            other?.reDrawAroundMaterial(image)
        }

        private fun redrawMaterial(image: GifImage, token: Any?) {
            image.panelManager.reDrawWidthPadding(image.rect())

            // 如果有辅助屏，重绘辅助屏的，用来实现指定材料翻新
            val other = image.panelManager.otherPanelManager
            other?.reDrawAroundMaterial(image)
        }
    }

    companion object {

        /**
         * Subfolder of the resource or temp directory that holds the image files.
         */
        const val DIR_NAME = "image"

        /**
         * Shared by all instances; parsed once, lazily, in draw.
         */
        private var iconVector: Vector? = null

        /**
         * Icon edge length in image pixels; it is also the fallback rect size when there is no
         * drawable.
         */
        private val iconSize = 40f
    }
}
