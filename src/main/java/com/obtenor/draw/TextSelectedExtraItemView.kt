/*
 * Looks up the extra_menu item in the board's text-selected menu on each call.
 */
package com.obtenor.draw

import android.view.View

internal class TextSelectedExtraItemView (private val board: PadWhiteBoard) : () -> View {
    override fun invoke(): View {
        return board.textSelectedMenu.findViewById(R.id.extra_menu)
    }
}
