package com.obtenor.draw.tools

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadWhiteBoard
import com.obtenor.draw.R
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.adapter.FontDisplayAdapter
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.utils.FileUtils

/**
 * The font list of the text menu. A tap gives the selected text that font and makes it the default
 * for new text; a long tap on an imported font ("font/...") offers to delete it.
 */
class FontItemClickListener(
        private val tool: TextMenuTool,
        private val adapter: FontDisplayAdapter,
        private val fontView: TextView,
        private val anchor: View
) : FontDisplayAdapter.OnItemClickListener {

    override fun onItemClick(view: View?, font: String?) {
        val name = font ?: return
        val manager = BaseActivity.getActivatedPanelManager() ?: return
        val rect = Rect()
        for (material in manager.selectedMaterials) {
            if (material is MultiText) {
                rect.union(material.rect())
                material.setTextFont(name)
                rect.union(material.rect())
            }
        }
        val textInfo = manager.noteUserData.textInfo
        textInfo.font = name
        val board = manager.board
        if (board is PadWhiteBoard) {
            board.updateTextEditor(textInfo)
        }
        tool.saveNoteUserData()
        fontView.text = if (name.isEmpty() || name == "Default" || MultiText.builtInFont == name) {
            fontView.resources.getString(R.string.default_font)
        } else {
            FileUtils.getFileNameWithoutSuffix(name)
        }
        if (!rect.isEmpty) {
            manager.reDrawWidthPadding(rect)
        }
    }

    override fun onItemLongClick(view: View?, font: String?) {
        val name = font ?: return
        if (!name.startsWith("font/")) {
            return
        }
        val dialog = MessageDialog(anchor.context)
        dialog.setMessage(FileUtils.getFileNameWithoutSuffix(name))
        dialog.setButtonLeftOnClickListener(R.string.cancel) { dialog.dismiss() }
        dialog.setButtonRightOnClickListener(R.string.delete) {
            adapter.deleteFont(name)
            dialog.dismiss()
        }
        dialog.show()
    }
}
