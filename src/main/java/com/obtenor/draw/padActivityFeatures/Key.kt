package com.obtenor.draw.padActivityFeatures

import android.view.KeyEvent
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.goNextPage
import com.obtenor.draw.goPrevPage
import com.obtenor.draw.setPanelMode
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.note.DoubleClickAction

/**
 * Keys and shortcut actions of a PadActivity: the volume keys turn pages when the user turned
 * that on (NoteUserData.volumeForPage), and the DoubleClickAction chosen for a pen double click,
 * a stylus button or a 2/3/4-finger tap is carried out here.
 */
object Key {

    private fun isPageKey(keyCode: Int): Boolean {
        return (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && NoteBaseActivity.mUserData?.isVolumeForPage == true
    }

    /** Volume up shows the previous page, volume down the next one. True when the key was used. */
    @JvmStatic
    fun onKeyDown(activity: PadActivity, keyCode: Int, event: KeyEvent): Boolean {
        if (!isPageKey(keyCode)) {
            return false
        }
        if (event.repeatCount == 0) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                activity.goPrevPage()
            } else {
                activity.goNextPage()
            }
        }
        return true
    }

    /** The release of a page-turning volume key is used too, so the volume does not change. */
    @JvmStatic
    fun onKeyUp(activity: PadActivity, keyCode: Int, event: KeyEvent): Boolean {
        return isPageKey(keyCode)
    }

    /**
     * Carries out the DoubleClickAction [action]. With isShortCut false it only answers whether the
     * action would be handled (a tap check before the tap itself). The eraser and selection actions
     * switch back to the pen when that mode is already on.
     */
    @JvmStatic
    fun handleDoubleClickFunction(activity: PadActivity, action: Int, isShortCut: Boolean): Boolean {
        val manager = BaseActivity.getActivatedPanelManager() ?: return false
        val known = action == DoubleClickAction.SELECTION || action == DoubleClickAction.ERASE_SIZE
                || action == DoubleClickAction.ERASE_MATERIAL || action == DoubleClickAction.NEXT_COLOR
                || action == DoubleClickAction.PEN_BOX_FIRST_PEN || action == DoubleClickAction.UNDO
                || action == DoubleClickAction.REDO || action == DoubleClickAction.CAPTURE_NOTE
                || action == DoubleClickAction.SHOW_HISTORY_TABS
        if (!known) {
            return false
        }
        if (!isShortCut) {
            return true
        }
        when (action) {
            // Panel modes 1 and 2 are the two eraser modes, 3 is selection and 0 the pen.
            DoubleClickAction.ERASE_SIZE, DoubleClickAction.ERASE_MATERIAL -> {
                if (manager.mode == action) {
                    activity.setPanelMode(0)
                } else {
                    activity.eraseMode = action
                    activity.setPanelMode(action)
                }
            }
            DoubleClickAction.SELECTION -> {
                activity.setPanelMode(if (manager.mode == PanelManager.MODE_AREA_ACTION) 0 else PanelManager.MODE_AREA_ACTION)
            }
            DoubleClickAction.NEXT_COLOR -> activity.nextPenColor()
            DoubleClickAction.PEN_BOX_FIRST_PEN -> activity.setFirstCollectPen()
            DoubleClickAction.UNDO -> activity.undo(manager)
            DoubleClickAction.REDO -> activity.redo(manager)
            DoubleClickAction.CAPTURE_NOTE -> activity.createFloatingCapture()
            DoubleClickAction.SHOW_HISTORY_TABS -> activity.historyNotesButton?.performClick()
        }
        return true
    }
}
