package com.obtenor.draw.catalog

import com.obtenor.paint.core.Note
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.PdfCatalog
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.PdfStamper
import java.io.File
import java.io.FileOutputStream

class CatalogManager {
    companion object {
        /**
         * Builds one bookmark map per catalog node, recursing into kids. The page is looked up by
         * id first, so the bookmark follows the page if it moved. Only when the id is unknown does
         * it use the stored index: stored index 4 becomes "5 FitH -4".
         */
        private fun catalogToBookmark(manager: PanelManager, catalog: PdfCatalog): HashMap<String, Any> {
            val map = HashMap<String, Any>()
            map["Action"] = "GoTo"
            map["Title"] = catalog.title
            val pageId = catalog.pageId
            val page = manager.pageManager.getPageById(pageId)
            if (page != null) {
                map["Page"] = "" + (manager.pageIndexOf(page) + 1) + " FitH -4"
            } else {
                map["Page"] = "" + (catalog.page + 1) + " FitH -4"
            }

            // "Kids" is only set when the node has children.
            if (catalog.kids.size > 0) {
                val list = ArrayList<HashMap<String, Any>>()
                for (kid in catalog.kids) {
                    list.add(catalogToBookmark(manager, kid))
                }
                map["Kids"] = list
            }

            return map
        }

        /**
         * Root creation and the append happen before the save, so they stay in memory even if the
         * save fails.
         */
        fun createCatalog(note: Note, title: String): Boolean {
            // The new entry has a title only, with no page set.
            val catalog = PdfCatalog()
            catalog.title = title

            var topCatalog = note.catalog
            if (topCatalog == null) {
                // The root node is a bare container. Only its kids are ever turned into bookmarks.
                topCatalog = PdfCatalog()
                topCatalog.kids.add(catalog)
                note.catalog = topCatalog
            } else {
                topCatalog.kids.add(catalog)
            }

            return saveCatalog(note)
        }

        @JvmStatic
        fun saveCatalog(note: Note): Boolean {
            val path = note.noteInfo.getPdfCatalog()
            val topCatalog = note.catalog

            // The USN bump and the dirty flag happen before the write, so they are applied even
            // when the write fails.
            note.noteInfo.addCatalogUSN()
            note.dirty = true
            return try {
                val data = Utils.gsonToString(topCatalog)
                Utils.writeToFile(path, data)
            } catch (e: Exception) {
                false
            }
        }

        fun setCatalog(manager: PanelManager, pdfPath: String) {
            try {
                // Start time, used only for the duration log at the end.
                val id = Utils.currentTime()
                PdfReader.unethicalreading = true
                val path = manager.noteInfo.getPdfCatalog()
                val data = Utils.readFromFile(path)
                val catalog = Utils.stringToGson(data, PdfCatalog::class.java) as PdfCatalog
                val map = catalogToBookmark(manager, catalog)
                // Only the root's kids are passed on. A root with no kids makes this cast fail,
                // and the catch leaves the PDF untouched.
                val kids = map["Kids"] as ArrayList<HashMap<String, Any>>

                val oldPdf = File(pdfPath)
                // Output goes to "temp.pdf" next to the source. An existing file with that name is
                // reused.
                val tempPdf = File(oldPdf.parent, "temp.pdf")
                if (!tempPdf.exists()) {
                    tempPdf.createNewFile()
                }

                val reader = PdfReader(pdfPath, null, true)
                val stamper = PdfStamper(reader, FileOutputStream(tempPdf))
                stamper.setOutlines(kids)
                stamper.close()
                reader.close()

                // The original is deleted only after the reader and stamper calls above have
                // returned without throwing.
                val oldFile = File(pdfPath)
                oldFile.delete()
                FileUtils.renameOrMoveFile(tempPdf, oldFile)
                XLog.dbg("end: " + (Utils.currentTime() - id))
            } catch (e: Exception) {

            }
        }
    }


}
