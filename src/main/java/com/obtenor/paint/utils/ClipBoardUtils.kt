/*
 * Puts an image file on the system clipboard as a content URI.
 */
package com.obtenor.paint.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import java.io.File

class ClipBoardUtils {
    companion object {
        fun imageToClipBoard(context: Context, imageFile: File) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // A missing file leaves the clipboard unchanged.
            if (imageFile.exists()) {
                clipboard.setPrimaryClip(newImageUri(context, imageFile))
            }
        }

        fun newImageUri(context: Context, imageFile: File): ClipData {
            val contentUri = Utils.getImageContentUri(context, imageFile)
            return ClipData(
                "note",
                arrayOf("image/*"),
                ClipData.Item(contentUri)
            )
        }
    }
}
