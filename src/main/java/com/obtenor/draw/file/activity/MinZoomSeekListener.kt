/*
 * Reacts to drags on the minimum zoom seek bar: it maps progress to a zoom factor, stores it,
 * updates the label, pushes it to every panel manager and saves the user data.
 */
package com.obtenor.draw.file.activity

import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.paint.gson.note.NoteUserData
import com.zhouyou.view.seekbar.SignSeekBar

class MinZoomSeekListener(
        private val offset: Float,
        private val data: NoteUserData,
        private val activity: SettingsActivity
) : SignSeekBar.OnProgressChangedListener {

    override fun onProgressChanged(signSeekBar: SignSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
        // Only user drags are applied, so setting the progress from code does not write back.
        if (fromUser) {
            // progress 40 with offset 10 gives (40 + 10) / 100 = 0.5, shown as "50%".
            val v = (progress + offset) / 100f
            data.minZoomPage = v
            activity.pageMinZoomInfo?.text = activity.resources.getString(R.string.minimal_zoom_of_infinite_page) + ": " + (v * 100).toInt() + "%"
            for (pm in BaseActivity.getPanelManagers()) {
                pm.setMinZoomOfInfinite(v)
            }

            activity.saveNoteUserData()
        }
    }

    override fun getProgressOnActionUp(signSeekBar: SignSeekBar?, progress: Int, progressFloat: Float) {
    }

    override fun getProgressOnFinally(signSeekBar: SignSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
    }
}
