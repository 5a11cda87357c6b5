/*
 * Fetches the auto_translate SvgView from the board's text-selected menu, searching again on each
 * call.
 */
package com.obtenor.draw

import com.obtenor.draw.views.SvgView

internal class AutoTranslateView (private val board: PadWhiteBoard) : () -> SvgView {
    override fun invoke(): SvgView {
        return board.textSelectedMenu.findViewById<SvgView>(R.id.auto_translate)
    }
}
