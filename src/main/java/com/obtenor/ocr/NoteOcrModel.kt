/*
 * Holds one note's OCR output: its path, region, recognized results and date.
 */
package com.obtenor.ocr

import android.graphics.Rect

data class NoteOcrModel(
    val path: String, // 笔记路径

    val rect: Rect,

    val result: List<NoteOcrResultModel>,

    val date: Long
)
