/*
 * Swaps the file shown by an Image material between two paths for undo and redo: redo loads
 * afterImagePath and undo loads beforeImagePath into the first linked material, while touch
 * handling and doAction do nothing.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent

import androidx.annotation.Keep

import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.utils.BitmapUtils

@Keep
class ConvertImageAction : Action {
    override fun doAction(manager: PanelManager, material: Material) {}

    override fun onTouch(manager: PanelManager, event: MotionEvent): Boolean {
        return false
    }

    private var beforeImagePath= ""
    private var afterImagePath = ""

    constructor() : super() {}
    constructor(before: String , after: String) : super() {
        beforeImagePath = before
        afterImagePath = after
    }

    /**
     * When the first material is missing, is not an Image, or the target path cannot be loaded,
     * nothing changes and an empty Rect is returned. Otherwise the dirty area joins the rects from
     * before and after the swap, since the new image may differ in size.
     */
    override fun redo(manager: PanelManager): Rect {
        val first = materials.firstOrNull()
        if(first == null || first !is Image || !BitmapUtils.canLoadToBitmap(afterImagePath)) {
            return Rect()
        }
        val dirty = first.rect()
        first.replaceFile(afterImagePath)
        dirty.union(first.rect())
        return dirty
    }

    override fun undo(manager: PanelManager): Rect {
        val first = materials.firstOrNull()
        if(first == null || first !is Image || !BitmapUtils.canLoadToBitmap(beforeImagePath)) {
            return Rect()
        }
        val dirty = first.rect()
        first.replaceFile(beforeImagePath)
        dirty.union(first.rect())
        return dirty
    }

}
