/*
 * Applies a name typed in the editor dialog to a template path. A plain file is renamed through
 * the panel manager. A directory is renamed on disk inside the dialog's current folder, and its
 * entry in the dialog's template list is replaced.
 */
package com.obtenor.draw.dialog

import android.widget.Toast
import com.obtenor.draw.R
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import java.io.File

class ChangeNameDoneListener(
        private val path: String,
        private val dialog: BackgroundSettingsDialog
) : EditorDialog.OnEditorDoneListener {
    override fun onDone(cancel: Boolean, info: String) {
        if (cancel) {
            return
        }

        val file = File(path)
        if (!file.exists()) return
        if (!file.isDirectory) {
            dialog.panelManager?.setTemplateName(path, info)
            dialog.tempAdapter?.notifyPathChanged(path)
            return
        }

        val newFile = File(dialog.currentFolder, info)
        // If the name is already taken, a toast is shown and the directory is left unchanged.
        if (newFile.exists()) {
            Toast.makeText(dialog.context, R.string.name_already_exists, Toast.LENGTH_SHORT).show()
            return
        }

        if (FileUtils.renameOrMoveFile(file, newFile)) {
            val index = dialog.templates.indexOf(path)
            if (index in 0 until dialog.templates.size) {
                dialog.templates[index] = newFile.absolutePath
            }

            Utils.runInUIThread {
                dialog.tempAdapter?.notifyPathChanged(newFile.absolutePath)
            }
        }
    }
}
