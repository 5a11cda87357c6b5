/*
 * Template drag callback in which the item at adapter position 0 cannot be dragged and every other
 * item moves in all four directions without swiping.
 */
package com.obtenor.draw.drag

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.pdfmerge.template.TemplateAdapter
import java.io.File

class TemplateItemTouchHelperCallback(adapter: ItemTouchHelperAdapter) :
    ItemTouchHelperCallback(adapter) {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags = if (viewHolder.adapterPosition == 0) 0 else
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        return makeMovementFlags(dragFlags, 0)
    }

    /**
     * A template item counts as a folder only when its path names an existing directory.
     */
    override fun onOverDir(holder: RecyclerView.ViewHolder): Boolean {
        if (holder is TemplateAdapter.ViewHolder) {
            val path = holder.path
            return File(path).isDirectory
        }
        return false
    }
}
