/*
 * An undoable action that replaces the content of one Text material. It keeps the content before
 * and after the change, applies the new content in doAction and redo, and restores the old content
 * in undo. When written, only the text goes into the inherited materials list. After reading,
 * linkMaterial matches the single stored id against the loaded materials to get the Text back.
 * redo and undo return the union of the text's bounds before and after the change, so the caller
 * can repaint the area of both the old and the new content.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent

import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.serializable.SerialInput
import com.obtenor.paint.serializable.SerialOutput
import com.obtenor.paint.utils.XLog

class UpdateTextAction : Action {
    /**
     * The target text. It is null for an action made by the no-arg constructor until linkMaterial
     * finds it, and null again after free.
     */
    private var text: Text? = null
    private var content: String? = null
    private var beforeContent: String? = null

    constructor() : super(){
    }

    constructor(text: Text, oldText: String, newText: String) : this(){
        this.content = newText
        this.beforeContent = oldText
        this.text = text
    }

    /**
     * beforeContent is read from the text here, so this constructor must run before the text is
     * changed.
     */
    constructor(text: Text, content: String) : this(){
        this.content = content
        this.beforeContent = text.getContent()
        this.text = text
    }

    override fun readObject(`in`: SerialInput): Boolean {
        return super.readObject(`in`)
    }

    override fun writeObject(out: SerialOutput): Boolean {
        // Clearing first means only the one text is written, and repeated writes don't pile up
        // entries.
        materials.clear()
        materials.add(text)
        return super.writeObject(out)
    }

    override fun free() {
        text = null
        super.free()
    }

    override fun getAllMaterials(): List<Material> {
        val result = ArrayList<Material>()
        if (text != null)
            result.add(text!!)
        return result
    }

    override fun linkMaterial(lists: List<Material>) {
        // Exactly one stored id is expected. With any other count the text stays unlinked and only
        // an error is logged.
        if (mMaterialIdList.size == 1) {
            try {
                val id= mMaterialIdList[0]
                for (m in lists) {
                    val mid = m.id
                    if (id != null && id == mid) {
                        // If a material with the matching id is not a Text, the cast throws
                        // ClassCastException, which is caught below, and text keeps its previous
                        // value.
                        text =  (m as Text)
                        break
                    }
                }
            } catch (e: ClassCastException) {
                XLog.error("InsertImageAction: not Image")
            }

        } else {
            XLog.error("InsertImageAction: list not 1, is " + mMaterialIdList.size)
        }
    }

    override fun onTouch(manager: PanelManager, event: MotionEvent): Boolean {
        return false
    }

    /**
     * The passed material is ignored; the update always goes to the stored text.
     */
    override fun doAction(manager: PanelManager, `object`: Material) {
         if (text != null && content != null)
            text!!.updateText(content!!)
    }

    override fun redo(manager: PanelManager): Rect {
        val rect = Rect()
        if (text != null) {
            // The bounds are taken before the update and again after it. For example, text growing
            // from (0,0,100,20) to (0,0,150,40) gives a union of (0,0,150,40). With no text, the
            // empty Rect is returned.
            rect.union(text!!.rect())
            if (content != null)
                text!!.updateText(content!!)
            rect.union(text!!.rect())
        }
        return rect
    }

    override fun undo(manager: PanelManager): Rect {
        val rect = Rect()
        if (text != null) {
            // Same as redo, with the old content: e.g. shrinking back from (0,0,150,40) to
            // (0,0,100,20) still yields (0,0,150,40) to repaint.
            rect.union(text!!.rect())
            if (beforeContent != null)
                text!!.updateText(beforeContent!!)
            rect.union(text!!.rect())
        }
        return rect
    }
}
