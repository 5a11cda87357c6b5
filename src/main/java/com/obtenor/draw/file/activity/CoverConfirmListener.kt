/*
 * Once the cover dialog confirms a choice, applies that cover to the notes currently selected in
 * the activity, under the path given at construction.
 */
package com.obtenor.draw.file.activity

import com.obtenor.draw.dialog.CoverSelectDialog
import com.obtenor.draw.gson.NoteCover

class CoverConfirmListener(private val activity: BookshelfActivity, private val path: String) : CoverSelectDialog.OnConfirmListener {
    override fun onConfirm(noteCover: NoteCover) {
        val notes = activity.selectedNotes
        activity.setCover(noteCover, notes, path)
    }
}
