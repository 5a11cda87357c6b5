/*
 * Looks up the board's area-menu copy item (menu_copy) on each call.
 */
package com.obtenor.draw

import android.view.View

internal class AreaCopyMenuView (private val board: PadWhiteBoard) : () -> View {
    override fun invoke(): View {
        return board.areaMenuView.findViewById<View>(R.id.menu_copy)
    }
}
