package com.obtenor.draw.file.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.obtenor.meetingpad.data.file.model.FileInfo
import java.io.File

/**
 * Lists the files of one media kind on the whole device through the media store, newest first
 * (the "library" views of the file pickers). Kinds: 0 pictures, 1 music, 2 videos, 3 documents
 * (PDF and office files), 4 note packages (.np), 5 PDF files.
 */
class MediaFileTool(context: Context?, private val type: Int) {
    private val context: Context? = context?.applicationContext ?: context

    val mediaFileList: MutableList<FileInfo>
        get() {
            val resolver = context?.contentResolver ?: return ArrayList()
            val uri: Uri = when (type) {
                0 -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                1 -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                2 -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else -> MediaStore.Files.getContentUri("external")
            }
            val suffixes = when (type) {
                3 -> DOCUMENT_SUFFIXES
                4 -> arrayOf("np")
                5 -> arrayOf("pdf")
                else -> emptyArray()
            }
            var selection: String? = null
            var selectionArgs: Array<String>? = null
            if (suffixes.isNotEmpty()) {
                selection = suffixes.joinToString(" OR ") { MediaStore.MediaColumns.DATA + " LIKE ?" }
                selectionArgs = Array(suffixes.size) { "%." + suffixes[it] }
            }
            val result = ArrayList<FileInfo>()
            try {
                resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), selection, selectionArgs,
                        MediaStore.MediaColumns.DATE_MODIFIED + " DESC")?.use { cursor ->
                    val column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    while (column >= 0 && cursor.moveToNext()) {
                        val path = cursor.getString(column) ?: continue
                        val file = File(path)
                        if (file.isFile) {
                            result.add(FileInfo(file))
                        }
                    }
                }
            } catch (e: SecurityException) {
                // Without storage permission the library is empty.
            }
            return result
        }

    companion object {
        private val DOCUMENT_SUFFIXES = arrayOf("pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "txt")
    }
}
