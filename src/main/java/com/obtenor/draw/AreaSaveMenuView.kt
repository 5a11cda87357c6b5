/*
 * Looks up the board's area-menu save item (menu_save) on each call.
 */
package com.obtenor.draw

import android.view.View

internal class AreaSaveMenuView (private val board: PadWhiteBoard) : () -> View {
    override fun invoke(): View {
        return board.areaMenuView.findViewById<View>(R.id.menu_save)
    }
}
