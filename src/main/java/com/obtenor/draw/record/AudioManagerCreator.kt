package com.obtenor.draw.record

/**
 * Each invoke builds a new AudioManager; only the creator itself is shared.
 */
internal class AudioManagerCreator private constructor() : Function0<AudioManager> {
    override fun invoke(): AudioManager {
        return AudioManager()
    }

    companion object {
        val instance = AudioManagerCreator()
    }
}
