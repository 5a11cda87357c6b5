package com.obtenor.draw

import com.obtenor.paint.core.PanelManager

/**
 * Only 1 maps to HORIZONTAL; any other value gives VERTICAL.
 */
fun toPanelSwipeOrientation(orientation: Int) =
    if (orientation == 1) {
        PanelManager.SwipeOrientation.HORIZONTAL
    } else {
        PanelManager.SwipeOrientation.VERTICAL
    }
