/*
 * ItemTouchHelper callback that lets a long press drag reorder the pens of a PenBoxLayout, with
 * swiping turned off. It reports drag state through penBox.draggingItem and passes each accepted
 * move to penBox.movePenIndex as adapter positions.
 */
package com.obtenor.draw.file.view

import android.graphics.Canvas

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.obtenor.paint.gson.note.PenBoxData

class PenBoxItemTouchHandler(val penBox: PenBoxLayout) : ItemTouchHelper.Callback() {

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        penBox.draggingItem = false
        super.clearView(recyclerView, viewHolder)
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    /**
     * Pens in a box docked left or right can be dragged only up and down; pens in other boxes can
     * be dragged only sideways. The zero swipe flags mean no swiping.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // A pen box docked at the left or right side lists its pens vertically
        val position = penBox.position
        return if (position == PenBoxData.Position.left || position == PenBoxData.Position.right) {
            makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        } else {
            makeMovementFlags(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)
        }
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Items of different view types never swap. For example, dragging the holder at 2 over a
        // same-type holder at 3 calls movePenIndex(2, 3).
        if (viewHolder.itemViewType != target.itemViewType) {
            return false
        } else {
            val fromPosition = viewHolder.adapterPosition
            val toPosition = target.adapterPosition
            penBox.movePenIndex(fromPosition, toPosition)
        }
        return true
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // ItemTouchHelper also calls this with a null holder when a drag ends, and the flag is set
        // true then as well; clearView sets it back to false.
        penBox.draggingItem = true
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

}
