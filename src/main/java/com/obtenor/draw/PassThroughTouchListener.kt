package com.obtenor.draw

import android.view.MotionEvent

import com.obtenor.paint.core.PanelManager

/**
 * A PanelManager touch listener whose callback ignores every event.
 */
class PassThroughTouchListener : PanelManager.OnTouchListener {
    override fun onTouchListener(manager: PanelManager, event: MotionEvent) {
    }
}
