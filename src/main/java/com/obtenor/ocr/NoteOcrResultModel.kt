/*
 * Recognition result tagged with a page or note index.
 */
package com.obtenor.ocr

import android.graphics.Point

import com.baidu.paddle.lite.demo.ocr.OcrResultModel

data class NoteOcrResultModel(
    /**
     * 识别结果的文字
     */
    var label: String,

    var index: Int,
    /**
     * 置信度
     */
    var confidence: Float,
    /**
     * 识别的文本区域
     */
    var points: List<Point>
) {

    companion object {
        /**
         * Copies label, confidence and points from each engine result, keeping their order and
         * stamping every one with the same index; an empty input gives an empty list.
         */
        fun toOcrResult(index: Int, models: List<OcrResultModel>): List<NoteOcrResultModel> {
            val results = mutableListOf<NoteOcrResultModel>()
            models.forEach {
                results += NoteOcrResultModel(it.label, index, it.confidence, it.points)
            }
            return results
        }
    }
}
