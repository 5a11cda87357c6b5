/*
 * Mirrors audio player events in the AudioManager's UI: the play/pause icon, the time labels, and
 * the audio list's scroll position and adapter state. onPrepared and onStart both look up the
 * audio by matching its path in manager.audios. When no entry matches, neither touches the list or
 * the adapter.
 */
package com.obtenor.draw.record

import com.obtenor.draw.R
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

internal class PlayListener(private val manager: AudioManager) : AudioPlayer.OnPlayListener {
    override fun onCompleted() {
        manager.getSvPlay()?.setVectorDrawable(R.drawable.ic_audio_play)
        manager.getAudioAdapter()?.isPlaying = false
    }

    override fun onPrepared(path: String) {
        manager.showAudioPlayLayout()
        manager.getTvDuration()?.text = manager.audioPlayer.max
        manager.getTvStartTime()?.text = "00:00"
        // Shows the play icon unless playback has already started, so a prepare during playback
        // keeps the pause icon.
        if (manager.audioPlayer.status != AudioPlayer.Status.STATUS_START) {
            manager.getSvPlay()?.setVectorDrawable(R.drawable.ic_audio_play)
        }
        // pos stays -1 unless some audio's path equals the prepared path.
        var pos = -1
        manager.audios.forEach {
            if (it.path == path) {
                pos = manager.audios.indexOf(it)
            }
        }
        if (pos < 0) {
            return
        }
        manager.getAudioAdapter()?.let { adapter ->
            Utils.runInUIThread {
                XLog.dbg("index = $pos")
                manager.getAudioListView()?.stopScroll()
                manager.getAudioListView()?.smoothScrollToPosition(pos)
                adapter.currentSelected = pos
                adapter.isPrepared = true
                adapter.currentPlay = pos
            }
        }
    }

    override fun onProgressChanged(msec: Int) {
        manager.getTvStartTime()?.text = AudioPlayer.getShowTime(msec)
    }

    override fun onStart(path: String) {
        manager.getSvPlay()?.setVectorDrawable(R.drawable.ic_audio_pause)
        var pos = -1
        manager.audios.forEach {
            if (it.path == path) {
                pos = manager.audios.indexOf(it)
            }
        }
        if ((pos < 0) || (pos > manager.audios.size - 1)) {
            return
        }
        manager.getAudioListView()?.smoothScrollToPosition(pos)
        manager.getAudioAdapter()?.let {
            it.currentPlay = pos
            it.isPlaying = true
        }
    }
}
