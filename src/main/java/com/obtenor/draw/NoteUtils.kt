package com.obtenor.draw

import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.io.NoteFileHelper
import java.io.File

object NoteUtils {
    /**
     * Whether another note in the folder of the note being edited already has this name (names
     * compared after PanelManager.verifyNoteName, ignoring case).
     */
    @JvmStatic
    fun isDuplicateNoteName(activity: PadActivity, name: String): Boolean {
        val manager = BaseActivity.getActivatedPanelManager() ?: return false
        val notePath = manager.notePath
        val dir = File(notePath).parent ?: return false
        val wanted = PanelManager.verifyNoteName(name)
        for (path in NoteFileHelper.listNotes(dir)) {
            if (path == notePath || File(path).isDirectory) {
                continue
            }
            val info = NoteFileHelper.readNoteInfo(path) ?: continue
            NoteFileHelper.fillName(info, path)
            if (wanted.equals(info.name, ignoreCase = true)) {
                return true
            }
        }
        return false
    }
}
