package com.obtenor.draw

import android.content.Context
import com.obtenor.draw.dialog.ConvertTextDialog
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.Pen

/**
 * Handwriting to text: the strokes among [materials] (null: the selected materials) are given to
 * the panel's HandWriteAi, and the text it recognizes is shown for copying, like the area OCR result
 * (with [convert], it can also become a text box). Nothing recognized shows an empty text.
 * [themeResId] is the style callers ask for; the text is shown in ConvertTextDialog's own style.
 */
class HandWritingDialog(val context: Context, val themeResId: Int, val materials: List<Material>?,
                        val panelManager: PanelManager?, val convert: Boolean = false) {
    fun show() {
        val manager = panelManager ?: return
        val pens = (materials ?: manager.getSelectedMaterials()).filterIsInstance<Pen>()
        ConvertTextDialog(manager, manager.handWriteAi.recognize(pens) ?: "", context, convert).show()
    }
}
