package com.obtenor.draw.views

import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * The androidx ItemTouchHelper with a Callback that decides long-press dragging per holder
 * (isLongPressDragEnabled(viewHolder)). The long press is detected here, where the holder under the
 * finger is known, and the drag is started through startDrag.
 */
open class ItemTouchHelper(private val callback: Callback) : androidx.recyclerview.widget.ItemTouchHelper(callback) {
    private var recyclerView: RecyclerView? = null
    private var gestureDetector: GestureDetector? = null

    // Only feeds the gesture detector; ItemTouchHelper's own listener takes the touches once a drag
    // is selected.
    private val longPressListener = object : RecyclerView.SimpleOnItemTouchListener() {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            gestureDetector?.onTouchEvent(e)
            return false
        }
    }

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        if (this.recyclerView === recyclerView) {
            return
        }
        this.recyclerView?.removeOnItemTouchListener(longPressListener)
        super.attachToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        if (recyclerView == null) {
            gestureDetector = null
            return
        }
        gestureDetector = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                val child = recyclerView.findChildViewUnder(e.x, e.y) ?: return
                val holder = recyclerView.getChildViewHolder(child) ?: return
                if (callback.isLongPressDragEnabled(holder)) {
                    startDrag(holder)
                }
            }
        })
        recyclerView.addOnItemTouchListener(longPressListener)
    }

    abstract class Callback : androidx.recyclerview.widget.ItemTouchHelper.Callback() {
        /** Whether a long press on this holder starts a drag. */
        open fun isLongPressDragEnabled(viewHolder: RecyclerView.ViewHolder?): Boolean {
            return true
        }

        // Long presses are handled by the owning ItemTouchHelper, which passes the holder.
        final override fun isLongPressDragEnabled(): Boolean {
            return false
        }
    }
}
