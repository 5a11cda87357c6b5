/*
 * Handles flag list events. Clicks set which of the start, edit and delete buttons are enabled,
 * based on the selection count. Name changes save the flags and refresh the matching seek bar
 * tick.
 */
package com.obtenor.draw.record

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.paint.core.AudioFileStore
import com.obtenor.paint.gson.note.AudioFileInfo
import com.obtenor.paint.gson.note.AudioFlag

internal class ShowAllFlagsListener(private val recyclerView: RecyclerView?,
                                   private val adapter: AudioFlagsAdapter,
                                   private val start: Button?,
                                   private val edit: Button?,
                                   private val delete: Button?,
                                   private val audioFileInfo: AudioFileInfo,
                                   private val flags: List<AudioFlag>,
                                   private val manager: AudioManager) : AudioFlagsAdapter.OnItemClickedListener {
    override fun onClicked(position: Int) {
        // Clearing focus in the list ends any open name edit, so the adapter's focus listener
        // saves or reverts it.
        recyclerView?.focusedChild?.clearFocus()
        val size = adapter.selectList.size
        // For example, two selected flags enable only delete, one enables all three buttons, and
        // none disables all three.
        start?.isEnabled = size == 1
        edit?.isEnabled = size == 1
        delete?.isEnabled = size != 0
    }

    override fun onNameChanged(flag: AudioFlag) {
        // Writes the whole flag list back into audioFileInfo and saves it under the player's
        // current path.
        audioFileInfo.flags = flags
        AudioFileStore.ResourceAccess.saveAudioFileInfo(AudioPlayer.getInstance().currentPath, audioFileInfo)
        // The tick position is the start time as a fraction of the duration; a flag at 30000 in a
        // duration of 120000 gives 0.25.
        val ratio = flag.startTime.toFloat() / manager.audioPlayer.duration
        manager.getSeekBar()?.updateTick(TickSeekBar.TickData(ratio, flag))
    }
}
