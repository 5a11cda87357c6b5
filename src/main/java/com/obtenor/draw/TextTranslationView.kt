/*
 * Looks up the text_translation item in the board's text-selected menu on each call.
 */
package com.obtenor.draw

import android.view.View

internal class TextTranslationView (private val board: PadWhiteBoard) : () -> View {
    override fun invoke(): View {
        return board.textSelectedMenu.findViewById<View>(R.id.text_translation)
    }
}
