/*
 * Gives a view an oval outline inset by about a sixth of its width and height.
 */
package com.obtenor.draw.file.activity

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class OvalOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        val left: Int = view.width / 6
        val top: Int = view.height / 6
        // Integer division sets both edges, so a view 64 wide gives left 10 and right 50.
        outline.setOval(left, top, 5 * left, 5 * top)
    }
}
