/*
 * A material that shows an audio icon on the page and keeps a copy of an audio file in the page
 * resource folder. Creating it with a source file copies that file into the folder and registers
 * the copy with AudioFileStore. draw places a cached vector icon through the move matrix, the
 * material's own shape matrix and the view shape, and colours parts of the icon by play state.
 * writeContent and readContentV2 must keep the same field order: base content, file name, move
 * matrix, colour. Only the file name is stored, and the full path is rebuilt from the resource
 * path on read.
 */
package com.obtenor.paint.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region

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
import com.richpath.model.Vector
import com.richpath.util.XmlParser

import java.io.File
import java.io.IOException

@Keep
class AudioRecorder : Material, AudioFileStore.ClickListener {

    /**
     * Bare file name written to the stream; audioPath holds the full path under the resource
     * folder.
     */
    private var audioFile : String = ""
    var audioPath: String = ""
        private set

    override fun onClicked() {

    }

    constructor() : super()

    internal constructor(manager: PanelManager) : super(manager) {
    }

    /**
     * Example: source /x/clip.mp3 is copied to <resDir>/audio/note_audio_<id>.mp3, where the id
     * comes from Utils.getUUID(8). A failed copy is only logged, and the fields below still point
     * to the new path.
     */
    constructor(manager: PanelManager, page: Page, audio:String) : super(manager) {
        //save audio source
        val resPath = page.getResDir()
        val oldAudioFile = File(audio)
        val ext = oldAudioFile.extension
        val audioPath = "${resPath}/$AUDIO_DIR_NAME/note_${"audio"}_${Utils.getUUID(8)}.$ext"
        val newAudioFile = File(audioPath)
        val audioDir = newAudioFile.parentFile
        try {
            // mkdir creates only the last directory level, so the page resource folder itself must
            // already exist.
            if (!audioDir.exists()) {
                audioDir.mkdir()
            }
            FileUtils.copyFile(oldAudioFile, newAudioFile)
            AudioFileStore.ResourceAccess.addAudio(newAudioFile.absolutePath)
            XLog.dbg("audio path: ${newAudioFile.absolutePath}")
        }catch (e: Exception) {
            XLog.errorCurrent(e)
        }

        setResPath(resPath)
        this.audioPath = audioPath
        audioFile = FileUtils.getFileName(this.audioPath)
    }

    override fun doTransform(matrix: ShapeMatrix?) {
        super.doTransform(matrix)
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        val scaleX = shape.scaleX
        val scaleY = shape.scaleY

        val drawMatrix = Matrix()
        val imgShapeMatrix = Matrix()

        //audio offset
        drawMatrix.postConcat(moveMatrix)

        //audio shape matrix
        imgShapeMatrix.reset()
        // Applies the material's stored shape matrix: scale first, then translate by its offsets.
        imgShapeMatrix.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        imgShapeMatrix.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        drawMatrix.postConcat(imgShapeMatrix)

        imgShapeMatrix.reset()
        // Then applies the view shape passed in, mapping a point p to p * scale - offset.
        imgShapeMatrix.setTranslate(-shape.offsetX, -shape.offsetY)
        imgShapeMatrix.preScale(scaleX, scaleY)
        drawMatrix.postConcat(imgShapeMatrix)

        canvas.save()
        // Concatenating the canvas's existing matrix last keeps any transform the caller has
        // already set on the canvas.
        with(canvas.matrix) {
            drawMatrix.postConcat(this)
            canvas.setMatrix(drawMatrix)
        }

        val context = panelManager.context
        try {
            // Parsed only on the first draw and kept in the companion object, so every instance
            // shares one icon.
            if (iconVector == null) {
                val xml = context.resources.getXml(R.drawable.ic_audio_normal)
                val vector = Vector()
                XmlParser.parseVector(vector, xml, context)
                iconVector = vector
            }

            // The restore here balances the save above on this early return.
            val drawable = iconVector ?: run {
                canvas.restore()
                return
            }
            val shapeSize = drawable.getViewportWidth()
            val realSize = iconSize
            // Fits the icon viewport to iconSize; for example, a viewport 24 wide gives a scale of
            // 70 / 24 ≈ 2.92.
            val scale = realSize / shapeSize
            canvas.scale(scale, scale)

            val color = Selector.getHandleColor()
            // Play state decides the colours: the "inner" and "audio" paths swap between the
            // handle colour and white while this recorder is playing.
            val hasAudio = AudioFileStore.ResourceAccess.isPlaying(this)
            for (path in drawable.paths) {

                val paint = Paint()
                paint.isAntiAlias = true
                paint.isDither = true

                var fillColorValue = path.getFillColorWithAlpha()
                if ("inner".equals(path.getName()) && hasAudio) {
                    fillColorValue = color
                }

                if ("audio".equals(path.getName())) {
                    fillColorValue = if (hasAudio) Color.WHITE else color
                }
                paint.color = fillColorValue
                paint.style = Paint.Style.FILL
                canvas.drawPath(path, paint)

                paint.clearShadowLayer()
                var strokeColorValue = path.getStrokeColorWithAlpha()
                // The "edge" outline always uses the handle colour; the other paths keep their own
                // stroke colours.
                if ("edge".equals(path.getName())) {
                    strokeColorValue = color
                }
                paint.color = strokeColorValue
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = path.getStrokeWidth()
                canvas.drawPath(path, paint)
                path.computeBounds(RectF(), true)
            }
        } catch (e: Exception) {

        }
        canvas.restore()
    }

    override fun inMaterial(x: Float, y: Float): Boolean {
        return super.inMaterial(x, y)
    }

    override fun intersect(rect: Rect?): Boolean {
        return PanelUtils.isRectImpact(rect, rect())
    }

    override fun intersectRegion(region: Region?): Boolean {
        return super.intersectRegion(region)
    }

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
            rect.bottom.toFloat()
        )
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
            rect.top.toFloat()
        )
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
            rect.bottom.toFloat()
        )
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
            rect.bottom.toFloat()
        )
        return cross
    }

    override fun isFillable(): Boolean {
        return false
    }

    override fun isInRegion(manager: PanelManager, region: Region?): Boolean {
        val rect = Rect(rect())
        manager.rectToScreenPos(rect)
        return PanelUtils.regionContainsRect(region, rect)
    }

    @Throws(IOException::class)
    override fun readContentV2(
        stream: SerialInput?,
        msis: MaterialStorageInfoShort?
    ): Boolean {
        // If the base read fails, nothing further is read from the stream.
        if (!super.readContentV2(stream,msis)) {
            return false
        }

        if (stream == null) {
            return true
        }
        var path: String = Utils.readInputStreamString(stream)
        // Stored values holding a directory are cut down to the file name. A plain name is used as
        // it stands and does not update audioFile.
        if (path.contains("/")) {
            path = FileUtils.getFileName(path)
            audioFile = path
        }
        //补全
        audioPath = getResPath() + "/$AUDIO_DIR_NAME/$path"

        // Reads the move matrix, then the colour, in the same order that writeContent writes them.
        setMoveMatrix(stream)
        resetMoveMatrix()

        setColor(Utils.readInputStreamInt(stream, ByteArray(4)))


        return true

    }

    override fun rect(): Rect {
        // Bounds use the move matrix and the material's own shape matrix but not the view shape,
        // so the result is in image coordinates.
        val startMatrix = Matrix()
        startMatrix.postConcat(moveMatrix)

        val imgShapeMatrix = Matrix()
        imgShapeMatrix.reset()
        imgShapeMatrix.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        imgShapeMatrix.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        startMatrix.postConcat(imgShapeMatrix)

        val positionTmp = RectF(0F, 0F, iconSize, iconSize)
        startMatrix.mapRect(positionTmp)
        val rect = Rect()

        // The margin is strokeWidth + 1, scaled by the matrix when panelManager exists, and halved
        // with integer division. For example, strokeWidth 2 at scale 2 gives 6, so 3 is added.
        val offset = strokeWidth + 1
        val margin = if (panelManager != null) {
            startMatrix.mapRadius(offset)
        } else {
            offset
        }

        return PanelUtils.rectFtoRect(positionTmp, rect, margin.toInt() / 2)
    }

    /**
     * Only the stored shape matrix is replaced; transform(Matrix) below ignores its argument.
     */
    override fun transform(shapeMatrix: ShapeMatrix) {
        this.shapeMatrix.set(shapeMatrix)

    }

    override fun transform(matrix: Matrix) {
    }

    override fun undoTransform(matrix: ShapeMatrix?) {
        super.undoTransform(matrix)
    }

    @Throws(IOException::class)
    override fun writeContent(stream: SerialOutput?): String {
        // With no stream nothing is written, not even the base content.
        if (stream == null) {
            return ""
        }
        super.writeContent(stream)
        val audioTmpFile = File(audioPath)
        // A file that exists outside the current resource folder is first copied in under a new
        // random name. If the copy fails, the error is logged and audioPath keeps the old
        // location.
        if (audioTmpFile.exists() && !audioPath.contains(getResPath())) {
            val ext = audioTmpFile.extension
            val audioNewPath = "${getResPath()}/$AUDIO_DIR_NAME/note_${"audio"}_${Utils.getUUID(8)}.$ext"
            try {
                FileUtils.copyFile(audioTmpFile, File(audioNewPath))
                AudioFileStore.ResourceAccess.updateAudio(audioNewPath)
                audioPath = audioNewPath
            } catch (e : Exception) {
                XLog.errorCurrent(e)
            }
        }
        //写入name不带全路径
        audioFile = FileUtils.getFileName(audioPath)
        // Only the file name is written; readContentV2 rebuilds the full path from getResPath().
        Utils.writeOutputStreamString(stream, audioFile)
        saveMoveMatrix(stream)

        // The return value is always an empty string.
        Utils.writeToStream(color, stream)
        return ""

    }

    fun start() {

    }

    fun pause() {

    }

    fun stop() {

    }

    companion object {
        const val AUDIO_DIR_NAME = "audio"
        /**
         * Shared icon cache, filled on the first draw by any instance.
         */
        private var iconVector: Vector? = null
        private const val iconSize = 70F
        /**
         * Checks the suffix with case sensitivity, so "clip.MP3" is not accepted.
         */
        fun isAudioFile(path: String): Boolean {
            return path.endsWith(".m4a") || path.endsWith(".mp3")
        }
    }



}
