/*
 * Replaces a set of pen materials on a page's current layer with one Text material, and puts the
 * layer back on undo. The full constructor snapshots the layer's materials, doAction applies the
 * change through redo, and undo restores the snapshot. Both return the union of the pens' and the
 * text's rects as the area to redraw, or an empty Rect when a field or the manager is missing.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.Keep
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.Text

@Keep
class OcrConvertAction : Action {

    private var pens: List<Material>? = null
    private var text: Text? = null
    private var page: Page? = null
    private var beforeMaterials: MutableList<Material>? = null

    constructor(manager: PanelManager, page: Page, pens: List<Material>, text: Text) {
        this.setPanelManager(manager)
        this.pens = pens
        this.text = text
        this.page = page

        // The copy is taken before any change, so undo restores the layer as it stood when the
        // action was built.
        this.beforeMaterials = arrayListOf<Material>().apply {
            addAll(page.currentLayerMaterials)
        }
    }

    /**
     * Leaves every field null, so redo and undo return an empty Rect without touching any page.
     */
    constructor()

    override fun doAction(manager: PanelManager?, material: Material?) {
        manager?.let { redo(it) }
    }

    override fun redo(manager: PanelManager?): Rect {

        val rect = Rect()

        val pens = this.pens ?: return rect
        val text = this.text ?: return rect
        val page = this.page ?: return rect
        val before = this.beforeMaterials ?: return rect
        
        manager?.run {
            page.currentLayerMaterials.apply {
                removeAll(pens)
                add(text)
            }

            pens.forEach {
                rect.union(it.rect())
            }
            rect.union(text.rect())
        }

        return rect
    }

    override fun undo(manager: PanelManager?): Rect {

        val rect = Rect()

        val pens = this.pens ?: return rect
        val text = this.text ?: return rect
        val page = this.page ?: return rect
        val before = this.beforeMaterials ?: return rect

        manager?.run {
            page.currentLayerMaterials.apply {
                // Clearing and refilling from the snapshot also drops anything added to this layer
                // after construction, not only the text.
                clear()
                addAll(before)
            }

            pens.forEach {
                rect.union(it.rect())
            }
            rect.union(text.rect())
        }

        return rect
    }

    override fun onTouch(manager: PanelManager?, event: MotionEvent?): Boolean {
        return false
    }
}
