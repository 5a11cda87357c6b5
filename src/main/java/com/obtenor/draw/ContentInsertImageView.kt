/*
 * Looks up the insert-image item (menu_insert_image) in the board's content menu on each call.
 */
package com.obtenor.draw

import android.view.View

internal class ContentInsertImageView (private val board: PadWhiteBoard) : () -> View  {
    override fun invoke(): View {
        return board.contentMenuView.findViewById<View>(R.id.menu_insert_image)
    }
}
