/*
 * Eraser modes kept in panel settings, where all is the default.
 */
package com.obtenor.paint.gson.note

enum class EraserMode {
    all,
    onlyPen,
    onlyMark
}
