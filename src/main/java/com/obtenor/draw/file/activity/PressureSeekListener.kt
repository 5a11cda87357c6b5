/*
 * Turns user drags on a seek bar into the pressure erase threshold, stores it in the user data and
 * reports it under "key_pressure_erase_value".
 */
package com.obtenor.draw.file.activity

import com.obtenor.paint.gson.note.NoteUserData
import com.zhouyou.view.seekbar.SignSeekBar

class PressureSeekListener(
        private val data: NoteUserData,
        private val activity: SettingsActivity
) : SignSeekBar.OnProgressChangedListener {

    override fun onProgressChanged(signSeekBar: SignSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
        // Progress set from code is ignored, so only user input changes the threshold.
        if (fromUser) {

            // Progress is divided by 100, so progress 35 gives a threshold of 0.35.
            data.pressureEraseThreshold = progress.toFloat() / 100

            activity.sendSetingsChange("key_pressure_erase_value", data.pressureEraseThreshold)
        }
    }

    override fun getProgressOnActionUp(signSeekBar: SignSeekBar?, progress: Int, progressFloat: Float) {
    }

    override fun getProgressOnFinally(signSeekBar: SignSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
    }
}
