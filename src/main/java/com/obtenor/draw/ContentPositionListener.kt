/*
 * Positions a popup inside its container once layout has measured it. The one-shot global-layout
 * callback keeps the requested top and left where the popup fits, or else pulls it back inside
 * viewGroup, writes the margins into the supplied params and then reveals the view.
 */
package com.obtenor.draw

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout

import com.obtenor.paint.utils.Utils

class ContentPositionListener(
    private val contentView: View,
    private val top: Int,
    private val viewGroup: ViewGroup,
    private val layoutParams: RelativeLayout.LayoutParams,
    private val margin: Int,
    private val left: Int
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removed first so this runs once; assigning layoutParams below requests a new layout
        // pass.
        contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Example: top 500, height 300, container 700 gives 800 > 700, so topMargin = 400 -
        // margin.
        if (top + contentView.height > viewGroup.height) {
            layoutParams.topMargin = viewGroup.height - contentView.height - margin
        } else {
            layoutParams.topMargin = top
        }

        if (left + contentView.width > viewGroup.width) {
            layoutParams.leftMargin = viewGroup.width - contentView.width - margin
        } else {
            layoutParams.leftMargin = left
        }
        contentView.layoutParams = layoutParams
        // The view becomes visible only after the new margins have been assigned.
        Utils.runInUIThread(16) {
            contentView.visibility = View.VISIBLE
        }
    }
}
