/*
 * Rebuilds one page's OCR lines from a PdfOcrModel. It picks the model whose first result carries
 * the requested index, boxes each of that model's results, and pairs them with the model's rect
 * and the document path.
 */
package com.obtenor.ocr

import android.graphics.Rect
import android.graphics.RectF

import com.obtenor.paint.utils.toRectF

data class DocumentPageOcrResult(
    val index: Int,
    val rect: RectF,
    val labels: List<OcrLineResult>,
    val path: String
) {
    companion object {
        fun parse(pdfMode: PdfOcrModel, index: Int): DocumentPageOcrResult? {

            // Models are scanned in list order, and the first match returns at once. Only a
            // model's first result is tested, so its other results are kept whatever their own
            // index. A model with no results is skipped, and null means no model matched.
            pdfMode.models.forEach {
                it.result.getOrNull(0)?.let { result ->
                    if (result.index == index) {
                        val results = mutableListOf<OcrLineResult>()
                        it.result.forEach {
                            val rect = Rect()

                            it.points.firstOrNull()?.let { point ->
                                rect.left = point.x
                                rect.right = point.x
                                rect.top = point.y
                                rect.bottom = point.y
                            }

                            // Min/max over every point: (3,5), (1,8), (4,2) give left 1, top 2,
                            // right 4, bottom 8. With no points the Rect stays all zero.
                            it.points.forEach { point ->
                                if (point.x < rect.left) {
                                    rect.left = point.x
                                }
                                if (point.x > rect.right) {
                                    rect.right = point.x
                                }
                                if (point.y < rect.top) {
                                    rect.top = point.y
                                }
                                if (point.y > rect.bottom) {
                                    rect.bottom = point.y
                                }
                            }

                            results += OcrLineResult(it.label, rect.toRectF(), it.points)
                        }
                        return DocumentPageOcrResult(index, it.rect.toRectF(), results, pdfMode.path)
                    }
                }
            }
            return null
        }
    }
}
