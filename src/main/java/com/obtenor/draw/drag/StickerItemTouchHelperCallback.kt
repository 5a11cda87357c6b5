/*
 * Sticker drag callback: long-press dragging follows the adapter's isLongPassEnable, and a sticker
 * item counts as a folder only when its non-null path is a directory.
 */
package com.obtenor.draw.drag

import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.sticker.StickerAdapter
import java.io.File

class StickerItemTouchHelperCallback(adapter: ItemTouchHelperAdapter) :
    ItemTouchHelperCallback(adapter) {

    override fun isLongPressDragEnabled(): Boolean {
        return adapter.isLongPassEnable()
    }

    override fun onOverDir(holder: RecyclerView.ViewHolder): Boolean {
        if (holder is StickerAdapter.ViewHolder) {
            val path = holder.path ?: return false
            return File(path).isDirectory
        }
        return false
    }
}
