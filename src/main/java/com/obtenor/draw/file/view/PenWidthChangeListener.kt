/*
 * Applies seek bar width changes to one pen of the pen box. User-driven progress updates the pen
 * info, redraws that pen's row, sets the active pen width and saves the note's user data.
 */
package com.obtenor.draw.file.view

import com.obtenor.paint.gson.note.PenBoxPenInfo
import com.zhouyou.view.seekbar.SignSeekBar

internal class PenWidthChangeListener(
    private val info: PenBoxPenInfo,
    private val layout: PenBoxLayout,
    private val penIndex: Int
) :
    SignSeekBar.OnProgressChangedListener {
    override fun onProgressChanged(seekBar: SignSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {
        // Progress set from code is ignored, so updating the bar programmatically neither saves
        // nor redraws.
        if (fromUser) {
            info.apply {
                width = progressFloat.toFloat()
                layout.penBoxAdapter.notifyItemChanged(penIndex)
                layout.setPenWidth(width)
                layout.saveNoteUserData()
            }
        }
    }

    override fun getProgressOnFinally(
        seekBar: SignSeekBar,
        progress: Int,
        progressFloat: Float,
        fromUser: Boolean
    ) {
    }

    override fun getProgressOnActionUp(seekBar: SignSeekBar, progress: Int, progressFloat: Float) {
    }

}
