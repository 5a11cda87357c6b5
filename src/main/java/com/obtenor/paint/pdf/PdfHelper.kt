package com.obtenor.paint.pdf

import com.itextpdf.text.Document
import com.itextpdf.text.pdf.PdfCopy
import com.itextpdf.text.pdf.PdfReader
import com.obtenor.paint.utils.XLog
import java.io.File
import java.io.FileOutputStream

/**
 * Page operations on PDF files with iText. Page numbers are 1-based.
 */
object PdfHelper {

    /** A link of a PDF page and where it leads. */
    class PdfLinkerResult

    /** Copies and appends PDF pages. */
    object PageEditor {
        private fun copy(target: File, sources: List<Pair<String, List<Int>?>>): Boolean {
            val document = Document()
            return try {
                FileOutputStream(target).use { out ->
                    val copy = PdfCopy(document, out)
                    document.open()
                    for ((path, pages) in sources) {
                        val reader = PdfReader(path)
                        try {
                            val numbers = pages ?: (1..reader.numberOfPages).toList()
                            for (n in numbers) {
                                if (n in 1..reader.numberOfPages) copy.addPage(copy.getImportedPage(reader, n))
                            }
                            copy.freeReader(reader)
                        } finally {
                            reader.close()
                        }
                    }
                    document.close()
                }
                true
            } catch (e: Exception) {
                XLog.error("pdf copy", e)
                if (document.isOpen) document.close()
                false
            }
        }

        /** Writes the given pages of src into a new PDF at dst. */
        fun extractPages(src: String, pages: List<Int>, dst: String): Boolean = copy(File(dst), listOf(src to pages))

        /** Adds the given pages of src to the end of dst. */
        fun appendPages(dst: String, src: String, pages: List<Int>): Boolean {
            val target = File(dst)
            val tmp = File(target.parentFile, ".${target.name}.tmp")
            if (!copy(tmp, listOf(dst to null, src to pages))) {
                tmp.delete()
                return false
            }
            return tmp.renameTo(target) || (tmp.copyTo(target, overwrite = true).exists() && tmp.delete())
        }
    }

    @JvmField
    val pdfPageEditor = PageEditor

    @JvmStatic
    fun extractPages(src: String, pages: List<Int>, dst: String): Boolean = PageEditor.extractPages(src, pages, dst)
}
