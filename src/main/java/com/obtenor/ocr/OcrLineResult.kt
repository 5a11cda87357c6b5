/*
 * One recognized text line with its bounding box and outline points.
 */
package com.obtenor.ocr

import android.graphics.Point
import android.graphics.RectF

data class OcrLineResult(
    val label: String,

    val rect: RectF,
    /**
     * 识别的文本区域
     */
    val points: List<Point>
)
