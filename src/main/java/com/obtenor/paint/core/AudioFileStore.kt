package com.obtenor.paint.core

import com.obtenor.draw.record.AudioPlayer
import com.obtenor.paint.drawable.AudioRecorder
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.gson.note.AudioFileInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The recordings and other media of a panel. Recordings sit in the note's resource folder under
 * "audio"; beside each one "<file>.info" keeps its AudioFileInfo (name, start time, flags).
 * Listeners hear when a media material of the panel is activated, clicked or deleted.
 */
class AudioFileStore(private val panelManager: PanelManager) {

    /** A material that reacts when it is clicked on the page. */
    interface ClickListener {
        fun onClicked()
    }

    interface MediaEventListener {
        fun onActivated(panelManager: PanelManager, material: Material)
        fun onClicked(panelManager: PanelManager, material: Material)
        fun onDeleted(panelManager: PanelManager, material: Material)
    }

    private val listeners = CopyOnWriteArrayList<MediaEventListener>()

    fun addMultiMediaEventListener(listener: MediaEventListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeEventListener(listener: MediaEventListener) {
        listeners.remove(listener)
    }

    /** A media material was clicked: it reacts itself, then the listeners are told. */
    fun onMaterialClicked(material: Material) {
        (material as? ClickListener)?.onClicked()
        for (l in listeners) l.onClicked(panelManager, material)
    }

    fun onMaterialActivated(material: Material) {
        for (l in listeners) l.onActivated(panelManager, material)
    }

    fun onMaterialDeleted(material: Material) {
        for (l in listeners) l.onDeleted(panelManager, material)
    }

    /** The info files of the recordings. */
    object ResourceAccess {
        private const val INFO_SUFFIX = ".info"

        /** The same store, under the name the recorder and player use. */
        @JvmField
        val audioFiles: ResourceAccess = this

        private fun infoFile(path: String) = File(path + INFO_SUFFIX)

        @JvmStatic
        fun getAudioFileInfo(path: String): AudioFileInfo? {
            val f = infoFile(path)
            if (!f.exists()) return null
            return try {
                Utils.stringToGson(f.readText(), AudioFileInfo::class.java) as? AudioFileInfo
            } catch (e: Exception) {
                XLog.error("audio info", e)
                null
            }
        }

        @JvmStatic
        fun saveAudioFileInfo(path: String, info: AudioFileInfo) {
            try {
                infoFile(path).writeText(Utils.gsonToString(info))
            } catch (e: Exception) {
                XLog.error("audio info", e)
            }
        }

        @JvmStatic
        fun getInfo(path: String): AudioFileInfo? = getAudioFileInfo(path)

        @JvmStatic
        fun saveInfo(path: String, info: AudioFileInfo) = saveAudioFileInfo(path, info)

        /** The name shown for a recording: the saved one, else the file name. */
        @JvmStatic
        fun getFileName(path: String): String {
            val name = getAudioFileInfo(path)?.name
            return if (name.isNullOrEmpty()) FileUtils.getFileNameWithoutSuffix(path) else name
        }

        @JvmStatic
        fun saveStartTime(path: String, time: Long) {
            val info = getAudioFileInfo(path) ?: AudioFileInfo()
            info.time = time
            saveAudioFileInfo(path, info)
        }

        /** Registers a recording that came into the note: it gets an info when it has none. */
        @JvmStatic
        fun addAudio(path: String) {
            if (getAudioFileInfo(path) != null) return
            val info = AudioFileInfo()
            info.name = FileUtils.getFileNameWithoutSuffix(path)
            info.time = File(path).lastModified()
            info.uuid = Utils.getUUID(16)
            saveAudioFileInfo(path, info)
        }

        /** A recording copied into the note under a new name. */
        @JvmStatic
        fun updateAudio(path: String) = addAudio(path)

        /** The recordings in the note's resource folder, newest first. */
        @JvmStatic
        fun getAudioItems(info: NoteInfo, note: Note?): List<AudioItem> {
            val dir = File(info.getResWithDir(), AudioRecorder.AUDIO_DIR_NAME)
            val files = dir.listFiles { f -> f.isFile && AudioRecorder.isAudioFile(f.name) } ?: return emptyList()
            return files.map { f ->
                val fileInfo = getAudioFileInfo(f.absolutePath)
                AudioItem(f.absolutePath, getFileName(f.absolutePath), fileInfo?.time ?: f.lastModified())
            }.sortedByDescending { it.time }
        }

        /** Deletes a recording and its info. */
        @JvmStatic
        fun deleteAudio(manager: PanelManager, item: AudioItem): Boolean {
            infoFile(item.path).delete()
            return File(item.path).delete()
        }

        /** Puts a recording of the note back on the page as an audio material. */
        @JvmStatic
        fun restoreAudio(manager: PanelManager, item: AudioItem) {
            if (File(item.path).exists()) manager.addAudioRecorder(item.path)
        }

        /** Whether the player is playing this material's recording now. */
        @JvmStatic
        fun isPlaying(recorder: AudioRecorder): Boolean {
            val player = AudioPlayer.getInstance()
            return recorder.audioPath == player.currentPath && player.status == AudioPlayer.Status.STATUS_START
        }
    }

    /** Registers recordings copied by file operations. */
    object Holder {
        @JvmStatic
        fun addAudioFile(path: String) = ResourceAccess.addAudio(path)
    }

    companion object {
        @JvmField
        val access: ResourceAccess = ResourceAccess
    }
}
