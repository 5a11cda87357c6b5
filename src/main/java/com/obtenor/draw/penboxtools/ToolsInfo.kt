/*
 * Describes one tool in the pen box. `type` decides which of the colour, width, shape and eraser
 * fields the adapter uses.
 */
package com.obtenor.draw.penboxtools

import com.obtenor.draw.views.adapter.ShapeAdapter

class ToolsInfo {
    var shapeData: ShapeAdapter.ShapeData? = null
    var penColor: Int? = null
    /**
     * The adapter only knows modes 1 and 2.
     */
    var eraserMode: Int = 1
    var width: Float = 0f
    var shapeColor: Int = 0
    var alpha: Int = 0
    var strokeColor: Int = 0
    var fillColor: Int = 0
    var penWidth: Float = 0f


    enum class ToolsType {
        TYPE_ERASER, TYPE_TEXT, TYPE_SHAPE, TYPE_SELECT, TYPE_NONE
    }

    /**
     * TYPE_NONE matches no branch in the adapter, so no icon is set for it.
     */
    var type: ToolsType = ToolsType.TYPE_NONE
}
