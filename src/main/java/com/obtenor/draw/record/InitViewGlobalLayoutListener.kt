/*
 * Waits for a layout pass in which the audio player is ready or the recorder has started, then
 * shows the audio flag guide hint above the matching add-tick view. Layout passes in which neither
 * state holds are ignored, and the listener stays registered.
 */
package com.obtenor.draw.record

import android.content.Context
import android.view.ViewTreeObserver
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.R
import com.obtenor.draw.file.utils.ActivityUtils
import com.xujiaji.happybubble.BubbleDialog

internal class InitViewGlobalLayoutListener(private val manager: AudioManager) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val view = when {
            manager.audioPlayer.status == AudioPlayer.Status.STATUS_READY -> manager.getSvAddTick()
            manager.audioRecorder.status == AudioRecorder.Status.STATUS_START -> manager.getSvAddTickRecording()
            else -> null
        }
        view?.let {
            // Removes itself from the play layout's observer once a target view exists, so later
            // layout passes do not request the hint again.
            manager.getAudioPlayLayout()?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            manager.activity?.let { act->
                val sp = act.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                ActivityUtils.showGuidHint(act, sp, it, R.string.audio_flag_hint, 1, "audio_flag_hint", 300, 800, BubbleDialog.Position.TOP)
            }
        }

    }
}
