package com.obtenor.paint.core

/**
 * Continuous fixed pages with auto-center may be pinched below minScale (down to half of it, see
 * PanelGlView's scale listener). When the gesture on page pageIndex ends, the view snaps back to
 * minScale, keeping the image point at the view centre where it is. With syncScroll a panel that
 * links zoom is snapped too. Returns true when the view changed (it is then redrawn here), false
 * when the scale was already at or above minScale.
 */
fun PanelManager.checkAndSuitContinuousPage(pageIndex: Int, syncScroll: Boolean): Boolean {
    val min = minScale
    if (getPage(pageIndex) == null || scale >= min) {
        return false
    }
    val cx = toImagePosX(width / 2f)
    val cy = toImagePosY(height / 2f)
    scale(min, true)
    offset(cx * min - width / 2f, cy * min - height / 2f)
    if (syncScroll) {
        val other = otherPanelManager
        if (other != null && other.isLinkZoom) {
            other.checkAndSuitContinuousPage(pageIndex, false)
        }
    }
    reDrawBackground()
    reDraw()
    return true
}
