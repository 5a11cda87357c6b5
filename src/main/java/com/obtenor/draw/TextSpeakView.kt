/*
 * Looks up the board's text-selected speak item (text_speak) on each call.
 */
package com.obtenor.draw

import android.view.View

internal class TextSpeakView (private val board: PadWhiteBoard) : () -> View {
    override fun invoke(): View {
        return board.textSelectedMenu.findViewById<View>(R.id.text_speak)
    }
}
