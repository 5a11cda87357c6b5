package com.obtenor.paint.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.obtenor.ocr.DocumentPageOcrResult
import com.obtenor.ocr.NoteOcrModel
import com.obtenor.ocr.OcrManager
import com.obtenor.ocr.PdfOcrModel
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File

/**
 * Text recognition of PDF pages with the on-device OCR. The results of a PDF are kept beside it in
 * "<pdf>.ocr" as a PdfOcrModel, one NoteOcrModel per recognised page.
 */
object OcrHelper {

    /** Told after each page of a PDF has been recognised. */
    fun interface OcrListener {
        fun onPageRecognized(pdf: File, index: Int, total: Int)
    }

    /** Pages are rendered this many pixels wide for recognition. */
    private const val RENDER_WIDTH = 1600

    @Volatile
    private var listener: OcrListener? = null

    @JvmStatic
    fun setListener(context: Context?, listener: OcrListener?) {
        this.listener = listener
    }

    private fun ocrFile(pdf: File) = File(pdf.absolutePath + PanelManager.OCR_FILE_SUFFIX)

    @Synchronized
    private fun load(pdf: File): PdfOcrModel {
        val f = ocrFile(pdf)
        if (f.exists()) {
            try {
                (Utils.stringToGson(f.readText(), PdfOcrModel::class.java) as? PdfOcrModel)?.let { return it }
            } catch (e: Exception) {
                XLog.error("ocr load", e)
            }
        }
        return PdfOcrModel(pdf.absolutePath, emptyList())
    }

    @Synchronized
    private fun save(pdf: File, model: PdfOcrModel) {
        try {
            ocrFile(pdf).writeText(Utils.gsonToString(model))
        } catch (e: Exception) {
            XLog.error("ocr save", e)
        }
    }

    private fun hasPage(model: PdfOcrModel, index: Int) =
        model.models.any { m -> m.result.firstOrNull()?.index == index }

    /** Renders one page, recognises it and stores the result; false when that failed. */
    private fun recognizePage(context: Context, renderer: PdfRenderer, pdf: File, index: Int): Boolean {
        val page = renderer.openPage(index)
        val bitmap: Bitmap
        val scale: Float
        try {
            scale = RENDER_WIDTH.toFloat() / page.width
            bitmap = Bitmap.createBitmap(RENDER_WIDTH, (page.height * scale).toInt(), Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        } finally {
            page.close()
        }
        try {
            val results = OcrManager.ocr(null, context, index, bitmap, scale) ?: return false
            val rect = Rect(0, 0, bitmap.width, bitmap.height)
            synchronized(this) {
                val model = load(pdf)
                val models = model.models.filter { it.result.firstOrNull()?.index != index } +
                        NoteOcrModel(pdf.absolutePath, rect, results, System.currentTimeMillis())
                save(pdf, PdfOcrModel(pdf.absolutePath, models))
            }
            return true
        } finally {
            bitmap.recycle()
        }
    }

    private fun <T> withRenderer(pdf: File, block: (PdfRenderer) -> T): T? {
        if (!pdf.isFile) return null
        return try {
            ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { block(it) }
            }
        } catch (e: Exception) {
            XLog.error("ocr pdf", e)
            null
        }
    }

    /**
     * The recognised text of one page. With onlyStored only results recognised before are looked
     * at; otherwise a page without one is recognised now (blocking).
     */
    @JvmStatic
    fun getPageOcrResult(context: Context, manager: PanelManager?, pdf: File, index: Int, onlyStored: Boolean): DocumentPageOcrResult? {
        DocumentPageOcrResult.parse(load(pdf), index)?.let { return it }
        if (onlyStored) return null
        withRenderer(pdf) { renderer ->
            if (index in 0 until renderer.pageCount) recognizePage(context, renderer, pdf, index) else false
        }
        return DocumentPageOcrResult.parse(load(pdf), index)
    }

    /** Recognises every page of the PDF that has no result yet (blocking). */
    @JvmStatic
    fun processPdf(listener: OcrListener?, context: Context, manager: PanelManager?, pdf: File) {
        withRenderer(pdf) { renderer ->
            val total = renderer.pageCount
            for (i in 0 until total) {
                if (!hasPage(load(pdf), i)) recognizePage(context, renderer, pdf, i)
                (listener ?: this.listener)?.onPageRecognized(pdf, i, total)
            }
        }
    }

    /** Recognises the PDF of the panel's open note in the background. */
    @JvmStatic
    fun startPdfOcr(context: Context, manager: PanelManager) {
        val pdfPath = manager.noteInfo?.pdfPath
        if (pdfPath.isNullOrEmpty()) return
        Utils.runInNewThread { processPdf(null, context, manager, File(pdfPath)) }
    }

    /** Recognises the PDF of the note file in the background. */
    @JvmStatic
    fun recognize(context: Context, noteFile: File) {
        val info = NoteFileHelper.readNoteInfo(noteFile.absolutePath) ?: return
        val pdfPath = info.pdfPath
        if (!pdfPath.isNullOrEmpty()) Utils.runInNewThread { processPdf(null, context, null, File(pdfPath)) }
    }

    /** Recognises the PDF page the note page with this id shows (blocking). */
    @JvmStatic
    fun recognize(context: Context, manager: PanelManager, pdf: File, pageId: String, onlyStored: Boolean) {
        val page = manager.note?.pages?.firstOrNull { it.pageId == pageId } ?: return
        val index = page.pageInfo.docIndex ?: return
        getPageOcrResult(context, manager, pdf, index, onlyStored)
    }
}
