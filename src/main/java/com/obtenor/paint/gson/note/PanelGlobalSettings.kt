/*
 * Holds panel-wide options in one shared instance from getInstance, whose mutable fields any
 * caller reads and changes directly.
 */
package com.obtenor.paint.gson.note

import com.obtenor.paint.drawable.ShapeMaterial

class PanelGlobalSettings {

    companion object {
        private val settings = PanelGlobalSettings()

        fun getInstance() = settings
    }

    //笔画转文字
    var autoCovertToText: Boolean = false
    var eraserMode: EraserMode = EraserMode.all
    var shapeDrawType = ShapeMaterial.DrawType.stroke
}
