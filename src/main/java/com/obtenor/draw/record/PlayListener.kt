package com.obtenor.draw.record

import com.obtenor.draw.R
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

internal class PlayListener(private val manager: AudioManager) : AudioPlayer.OnPlayListener {
    override fun onCompleted() {
        manager.svPlay?.setVectorDrawable(R.drawable.ic_audio_play)
        manager.audioAdapter?.isPlaying = false
    }

    override fun onPrepared(path: String) {
        manager.showAudioPlayLayout()
        manager.tvDuration?.text = manager.audioPlayer.max
        manager.tvStartTime?.text = "00:00"
        // Keeps the pause icon when playback has already started.
        if (manager.audioPlayer.status != AudioPlayer.Status.STATUS_START) {
            manager.svPlay?.setVectorDrawable(R.drawable.ic_audio_play)
        }
        // Stays -1 when no audio has this path.
        var pos = -1
        manager.audios.forEach {
            if (it.path == path) {
                pos = manager.audios.indexOf(it)
            }
        }
        manager.audioAdapter?.let { adapter ->
            Utils.runInUIThread {
                XLog.dbg("index = $pos")
                manager.audioListView?.stopScroll()
                manager.audioListView?.smoothScrollToPosition(pos)
                adapter.currentSelected = pos
                adapter.isPrepared = true
                adapter.currentPlay = pos
            }
        }
    }

    override fun onProgressChanged(msec: Int) {
        manager.tvStartTime?.text = AudioPlayer.getShowTime(msec)
    }

    override fun onStart(path: String) {
        manager.svPlay?.setVectorDrawable(R.drawable.ic_audio_pause)
        var pos = -1
        manager.audios.forEach {
            if (it.path == path) {
                pos = manager.audios.indexOf(it)
            }
        }
        // Leaves the list untouched when the path matches no audio.
        if ((pos < 0) || (pos > manager.audios.size - 1)) {
            return
        }
        manager.audioListView?.smoothScrollToPosition(pos)
        manager.audioAdapter?.let {
            it.currentPlay = pos
            it.isPlaying = true
        }
    }
}
