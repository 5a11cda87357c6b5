/*
 * Turns each edit of a hex color field into an opaque color and stores it in the user's custom
 * colors at the picker adapter's active slot. It then refreshes only that swatch. Failures to
 * parse are logged and otherwise ignored.
 */
package com.obtenor.draw.file.view

import android.text.Editable
import android.text.TextWatcher
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.paint.utils.XLog

internal class ColorHexTextWatcher(
    private val colorPickerAdapter: SquareColorPickerAdapter?,
    private val layout: PenBoxLayout
) : TextWatcher {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        try {
            // Alpha is forced to FF, so "3366CC" becomes 0xFF3366CC. Empty text or values above
            // 7FFFFFFF throw and end up in the catch.
            val newColor = s.toString().toInt(16) or 0xFF000000.toInt()
            val adapter = colorPickerAdapter
            if (adapter != null) {
                val position = adapter.activePosition
                val colors = layout.userData!!.customColors
                if (colors.size > position && position >= 0) {
                    colors[position] = newColor
                    adapter.notifyItemRangeChanged(position, 1)
                }
            }
        } catch (e: Exception) {
            XLog.error("parse", e)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun afterTextChanged(s: Editable?) {
    }
}
