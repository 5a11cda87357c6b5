package com.obtenor.draw

import android.view.View

/**
 * Returns the select-all entry of the board's content menu on each call.
 */
internal class ContentSelectAllView (private val board: PadWhiteBoard) : () -> View  {
    override fun invoke(): View {
        return board.contentMenuView.findViewById<View>(R.id.menu_select_all)
    }
}
