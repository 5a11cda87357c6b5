package com.obtenor.paint.io

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfTextExtractor
import com.obtenor.paint.core.Document2
import com.obtenor.paint.core.NoteDocument
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File

/**
 * The document (PDF) side of a panel: page sizes and rendered pages of the note's PDF, the text
 * of the document page last shown, and PDF export. The companion holds the display flags (pages
 * drawn grey and inverted, PDF export in grey) and opens and renders documents.
 */
class DisplaySettings(private val panelManager: PanelManager) {
    private var lastRecordTime = 0L
    private val sizes = HashMap<String, FloatArray>()
    private var cacheKey: String? = null
    private var cacheBitmap: Bitmap? = null

    /** Milliseconds since a document page was last recorded (shown and kept). */
    val idleTime: Long
        get() = if (lastRecordTime == 0L) Long.MAX_VALUE else Utils.currentTime() - lastRecordTime

    /**
     * Records that page of document (the PDF at pdfPath) is shown: when the page has no text yet
     * its text is read from the PDF in the background, so search and OCR can use it.
     */
    fun record(document: Document2?, pdfPath: String?, page: Page?) {
        lastRecordTime = Utils.currentTime()
        if (document == null || page == null || !page.hasDocument()) {
            return
        }
        val pageText = document.getPageText(page.pageId)
        if (!pageText.text.isNullOrEmpty() || pdfPath.isNullOrEmpty() || !File(pdfPath).isFile) {
            return
        }
        val index = page.index
        Utils.runInNewThread { _ ->
            var reader: PdfReader? = null
            try {
                reader = PdfReader(pdfPath)
                if (index in 0 until reader.numberOfPages) {
                    pageText.text = PdfTextExtractor.getTextFromPage(reader, index + 1)
                    document.updatePageText(pageText)
                }
            } catch (e: Exception) {
                XLog.error("read pdf text $pdfPath", e)
            } finally {
                reader?.close()
            }
        }
    }

    /** Size of the document page of page in page units (PDF points times PDF_POINT_SCALE). */
    private fun pageSize(document: Document2?, page: Page): FloatArray {
        if (document == null) {
            return floatArrayOf(NoteInfo.A4_Page.width.toFloat(), NoteInfo.A4_Page.height.toFloat())
        }
        val key = document.path + "#" + page.index
        synchronized(sizes) {
            sizes[key]?.let { return it }
        }
        var size = floatArrayOf(NoteInfo.A4_Page.width.toFloat(), NoteInfo.A4_Page.height.toFloat())
        synchronized(document) {
            val pdfPage = document.getPage(page.index)
            if (pdfPage != null) {
                size = floatArrayOf(pdfPage.width * NoteFileHelper.PDF_POINT_SCALE, pdfPage.height * NoteFileHelper.PDF_POINT_SCALE)
                document.releasePage(pdfPage)
            }
        }
        synchronized(sizes) {
            sizes[key] = size
        }
        return size
    }

    fun getPageWidth(document: Document2?, page: Page): Float = pageSize(document, page)[0]

    fun getPageHeight(document: Document2?, page: Page): Float = pageSize(document, page)[1]

    /**
     * The document page of page rendered whole into a bitmap of width x height (smaller when that
     * is too large; the caller scales it into place). The last one is kept and given again.
     */
    fun renderPdfPage(document: Document2?, path: String?, page: Page?, width: Int, height: Int, matrix: ShapeMatrix?): Bitmap? {
        if (document == null || page == null || width <= 0 || height <= 0) {
            return null
        }
        val key = "${document.path}#${page.index}#${width}x$height"
        synchronized(this) {
            val cached = cacheBitmap
            if (key == cacheKey && cached != null && !cached.isRecycled) {
                return cached
            }
        }
        val bitmap = renderPage(document, page.index, width, height) ?: return null
        synchronized(this) {
            cacheKey = key
            cacheBitmap = bitmap
        }
        return bitmap
    }

    /** Writes the pages (all when pageIndexes is null) of the note as a PDF at path. */
    fun saveAllPageAsPdf(path: String, pageIndexes: List<Int>?, asImage: Boolean): Boolean {
        return DocumentRecorder(panelManager).saveAllPageAsPdf(path, pageIndexes, asImage)
    }

    fun release() {
        synchronized(this) {
            cacheKey = null
            cacheBitmap = null
        }
        synchronized(sizes) {
            sizes.clear()
        }
    }

    companion object {
        /** Pages are drawn grey and inverted (light strokes on dark paper). */
        @JvmField
        var greyInverse = false

        /** PDF export writes the pages in grey. */
        @JvmField
        var exportAsGrey = false

        var invert: Boolean
            get() = greyInverse
            set(value) {
                greyInverse = value
            }

        val isGreyInverse: Boolean
            get() = greyInverse

        val isGreyAndInverse: Boolean
            get() = greyInverse

        /** biggest side of a rendered page in pixels */
        private const val MAX_RENDER_SIDE = 4096

        /** The PDF file as a document, or null when it cannot be opened. */
        @JvmStatic
        fun openDocument(file: File, password: String?): NoteDocument? {
            if (!file.isFile) {
                return null
            }
            return try {
                NoteDocument(file, password ?: "")
            } catch (e: Exception) {
                XLog.error("open document $file", e)
                null
            }
        }

        /**
         * Page index of document rendered whole on white into a bitmap of width x height (scaled
         * down to at most MAX_RENDER_SIDE pixels a side); null when there is no such page.
         */
        @JvmStatic
        fun renderPage(document: Document2?, index: Int?, width: Int, height: Int): Bitmap? {
            if (document == null || index == null || width <= 0 || height <= 0) {
                return null
            }
            val shrink = minOf(1f, MAX_RENDER_SIDE.toFloat() / maxOf(width, height))
            val w = maxOf(1, (width * shrink).toInt())
            val h = maxOf(1, (height * shrink).toInt())
            return try {
                synchronized(document) {
                    val pdfPage = document.getPage(index) ?: return null
                    try {
                        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                        bitmap.eraseColor(Color.WHITE)
                        val m = Matrix()
                        m.setScale(w.toFloat() / pdfPage.width, h.toFloat() / pdfPage.height)
                        pdfPage.render(bitmap, null, m, false)
                        bitmap
                    } finally {
                        document.releasePage(pdfPage)
                    }
                }
            } catch (e: Throwable) {
                XLog.error("render page $index of ${document.path}", e)
                null
            }
        }
    }
}
