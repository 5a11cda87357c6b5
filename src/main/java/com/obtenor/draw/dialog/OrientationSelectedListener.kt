/*
 * Maps spinner position 0 to portrait and 1 to landscape. Only when that differs from the
 * background manager's current orientation does it switch the orientation and redraw the
 * background and then the content on a new thread.
 */
package com.obtenor.draw.dialog

import android.view.View
import android.widget.AdapterView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils

class OrientationSelectedListener(private val manager: PanelManager) : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val orientation = manager.backgroundManager.orientation
        // Selecting the orientation already in effect, or any position other than 0 or 1, does
        // nothing, so a repeated selection causes no redraw.
        when(position) {
            0 -> {
                if (orientation == NoteInfo.PageOrientation.landscape) {
                    manager.backgroundManager.setOrientation(NoteInfo.PageOrientation.portrait)
                    Utils.runInNewThread {
                        manager.reDrawBackground()
                        manager.reDraw()
                    }
                }
            }
            1 -> {
                if (orientation == NoteInfo.PageOrientation.portrait) {
                    manager.backgroundManager.setOrientation(NoteInfo.PageOrientation.landscape)
                    Utils.runInNewThread {
                        manager.reDrawBackground()
                        manager.reDraw()
                    }
                }
            }
        }
    }

}
