/*
 * Groups the per-note OCR models belonging to one document path.
 */
package com.obtenor.ocr

data class PdfOcrModel(
    val path: String, // 笔记路径

    val models: List<NoteOcrModel>
)
