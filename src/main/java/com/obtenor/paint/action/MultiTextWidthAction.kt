/*
 * Records a change to a MultiText's textWidth so that undo sets beforeWidth back and redo sets
 * afterWidth again.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.Keep
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.MultiText

@Keep
class MultiTextWidthAction : Action() {

    var text: MultiText? = null
    var beforeWidth = 0f
    var afterWidth = 0f

    override fun doAction(manager: PanelManager?, material: Material?) {
    }

    override fun redo(manager: PanelManager?): Rect {
        // The rect taken before the width change is unioned with the one after it, so the returned
        // area covers both extents; with no text the result is an empty Rect.
        return text?.let { text ->
            val rect = text.rect()

            text.textWidth = afterWidth

            rect.union(text.rect())
            rect
        } ?: Rect()
    }

    override fun undo(manager: PanelManager?): Rect {
        return text?.let { text ->

            val rect = text.rect()

            text.textWidth = beforeWidth

            rect.union(text.rect())

            rect
        } ?: Rect()
    }

    /**
     * Returns the text as the only material, or an empty list when none is set.
     */
    override fun getAllMaterials(): MutableList<Material> {
        return mutableListOf<Material>().apply {
            text?.let { add(it) }
        }
    }

    override fun onTouch(manager: PanelManager?, event: MotionEvent?): Boolean {
        return false
    }
}
