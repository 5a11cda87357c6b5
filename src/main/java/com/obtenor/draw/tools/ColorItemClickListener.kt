package com.obtenor.draw.tools

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.paint.core.PanelManager

/**
 * A preset colour of the text colour picker: applied to the selected text, then kept as the
 * default for new text (the fill colour with isTextFill, otherwise the under colour).
 */
class ColorItemClickListener(
        private val adapter: SquareColorPickerAdapter,
        private val colors: List<Int>,
        private val isTextFill: Boolean,
        private val tool: TextMenuTool,
        private val manager: PanelManager
) : SquareColorPickerAdapter.OnItemClickListener {
    override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {
        val color = colors.getOrNull(position) ?: return
        if (!isTextFill) {
            manager.selectionManager.updateUnderColor(true, color)
            tool.setTextFontUnderColor(color)
        } else {
            manager.selectionManager.updateTextColor(true, color)
            tool.setTextFontColor(color)
        }
        adapter.updatePosition(position)
        adapter.notifyDataSetChanged()
    }
}
