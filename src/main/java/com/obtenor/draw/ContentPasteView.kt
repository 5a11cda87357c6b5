/*
 * Looks up the board's content-menu paste item (menu_paste) on each call.
 */
package com.obtenor.draw

import android.view.View

internal class ContentPasteView (private val board: PadWhiteBoard) : () -> View  {
    override fun invoke(): View {
        return board.contentMenuView.findViewById<View>(R.id.menu_paste)
    }
}
