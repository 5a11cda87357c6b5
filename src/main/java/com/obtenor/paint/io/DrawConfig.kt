package com.obtenor.paint.io

import com.obtenor.paint.core.PanelManager

/**
 * Drawing settings of a panel. scale (also penWidthRatio) turns the stroke width of a shape into
 * the width of the pen stroke it is converted to; both widths are in page units, so it is 1.
 */
class DrawConfig(val panelManager: PanelManager) {
    companion object {
        var scale = 1f

        val penWidthRatio: Float
            get() = scale
    }
}
