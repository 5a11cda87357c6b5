package com.obtenor.paint.core

/**
 * One recording of a note: its file, the name shown for it and when it was recorded (ms).
 */
data class AudioItem(val path: String, val name: String, val time: Long)
