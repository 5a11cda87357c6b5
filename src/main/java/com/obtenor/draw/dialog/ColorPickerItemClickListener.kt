/*
 * Handles taps on the square colour swatches. When the default tools view is visible, it
 * highlights the tapped index and takes the colour from the dialog's colour list.
 */
package com.obtenor.draw.dialog

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.paint.utils.visible

class ColorPickerItemClickListener(
        private val defaultTools: View,
        private val dialog: BackgroundSettingsDialog
) : SquareColorPickerAdapter.OnItemClickListener {
    override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, i: Int) {
        if (!defaultTools.visible()) {
            return
        }

        // A null list or an index past its end does nothing. The colour is applied only while the
        // panel view is enabled, and a mode change clears that flag for its duration.
        dialog.backgroundColors?.getOrNull(i)?.let {
            val color = it.toInt()
            dialog.colorPickerAdapter?.updatePosition(i)
            dialog.colorPickerAdapter?.notifyDataSetChanged()

            val backgroundColorPanelView = dialog.backgroundColorPanelView
            if (backgroundColorPanelView?.isEnabled == true) {
                dialog.setPanelBackgroundColor(color)
            }
        }
    }
}
