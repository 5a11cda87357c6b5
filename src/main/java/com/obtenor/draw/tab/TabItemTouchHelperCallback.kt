/*
 * Drives long-press drag reordering of tab items through ItemTouchHelper, allowing drags in all
 * four directions and no swipes. When a drag starts, onSelectedChanged keeps the holder, scales it
 * up, hides its decorations and reports its screen position to the DragListener. onChildDraw
 * reports positions while the item moves, and the idle state reports a drop for the kept holder.
 * clearView then scales the item back and restores its decorations. onMove throttles reorders by
 * time and passes them on only to a horizontal TabAdapter, and only while the last vertical offset
 * was small.
 */
package com.obtenor.draw.tab

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Canvas
import android.view.View
import android.view.animation.DecelerateInterpolator

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.Utils

//拖拽效果
class TabItemTouchHelperCallback : ItemTouchHelper.Callback() {
    /**
     * Stays null until setDragListener is called; every callback goes through ?., so nothing is
     * reported before then.
     */
    private var dragListener: DragListener? = null
    /**
     * Kept when a drag starts, because ItemTouchHelper passes a null holder with the idle state,
     * and the drop position still has to be read from somewhere.
     */
    private var selectHolder: RecyclerView.ViewHolder? = null
    /**
     * Time of the last accepted onMove, in Utils.currentTime() units; onMove compares new times
     * against it.
     */
    private var dragToTime = 0L
    /**
     * Set on each onChildDraw; it gates adapter.onItemMove, so a reorder happens only while dY is
     * below 5.
     */
    private var move = false
    /**
     * Holds the y of the first visible item's view as of the last onMove check, or -1 before any
     * check; a change means the list scrolled.
     */
    private var lastVisibilityPosition = -1

    interface DragListener {
        fun onDragStart(x: Float, y: Float, holder: RecyclerView.ViewHolder? = null)
        fun onDropped(x: Float, y: Float, curPosition: Int)
        fun onDragging(x: Float, y: Float, curPosition: Int)
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // Swipe flags are 0, so onSwiped is never triggered and can stay empty.
        val dragFlag = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        val swipeFlag = 0
        return makeMovementFlags(dragFlag, swipeFlag)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val location = IntArray(2)
        viewHolder.itemView.getLocationOnScreen(location)
        // Reported x is the item's horizontal centre on screen and y is its top edge; an item at
        // screen x 100 with width 81 gives 100 + 40 = 140, because width / 2 is integer division.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            val x = location[0].toFloat() + viewHolder.itemView.width / 2
            val y = location[1].toFloat()
            val height = viewHolder.itemView.height
            // Negative dY also counts, so dragging upward by 30 sets move to true, while dragging
            // 12 downward sets it to false.
            move = dY < 5.0f
            dragListener?.onDragging(x, y, viewHolder.adapterPosition)
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val srcPosition = viewHolder.adapterPosition
        val dstPosition = target.adapterPosition
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager) {
            val time = Utils.currentTime()
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()

            // A source on screen must wait more than 200 since the last accepted move; a source
            // scrolled out of view (first 3, last 8, source 10) has no wait.
            val interval = if (srcPosition >= first && srcPosition <= last) {
                200
            } else {
                0
            }

            // If the first visible holder can't be found, the old value is kept, so this case does
            // not count as a scroll.
            var moveY = lastVisibilityPosition
            recyclerView.findViewHolderForAdapterPosition(layoutManager.findFirstVisibleItemPosition())?.itemView?.apply {
                moveY = y.toInt()
            }
            (time - dragToTime > interval || (moveY != lastVisibilityPosition && time - dragToTime > 50)).apply {
                lastVisibilityPosition = moveY
                if (!this) {
                    return false
                }
                // Only accepted moves restart the timer, so a rejected move does not push the next
                // one back.
                dragToTime = time
            }
        }

        val adapter = recyclerView.adapter
        // Adapters other than TabAdapter are never reordered here, but still return true.
        if (adapter is TabAdapter) {
            if (!adapter.isHorizontal) return false
            val location = IntArray(2)
            viewHolder.itemView.getLocationOnScreen(location)
            // When move is false the method still returns true, so no reorder happens.
            if (move) adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        }
        return true
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        when (actionState) {
            // A drop is reported only if a drag was started earlier, using the same centre-x and
            // top-y rule as onChildDraw.
            ItemTouchHelper.ACTION_STATE_IDLE -> selectHolder?.let {
                val location = IntArray(2)
                it.itemView.getLocationOnScreen(location)
                val x = location[0].toFloat() + it.itemView.width / 2
                val y = location[1].toFloat()
                val height = it.itemView.height
                dragListener?.onDropped(
                    x,
                    y,
                    it.adapterPosition
                )
            }
            else -> viewHolder?.let {
                selectHolder = it
                // Scales to 1.2 over 200 ms with deceleration; clearView runs the reverse
                // animation.
                val animX = ObjectAnimator.ofFloat(it.itemView, "scaleX", 1.0f, 1.2f)
                val animY = ObjectAnimator.ofFloat(it.itemView, "scaleY", 1.0f, 1.2f)
                val animSet = AnimatorSet()
                animSet.duration = 200
                animSet.interpolator = DecelerateInterpolator()
                animSet.play(animX).with(animY)
                animSet.start()

                val location = IntArray(2)
                it.itemView.getLocationOnScreen(location)
                val x = location[0].toFloat() + it.itemView.width / 2
                val y = location[1].toFloat()
                val height = it.itemView.height
                dragListener?.onDragStart(x, y, it)

                (it as? TabAdapter.ViewHolder)?.apply {
                    underLine?.hide()
                    remove?.hide()
                    it.itemView.findViewById<View>(R.id.line)?.hide()
                    edit?.hide()
                }
            }
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        //恢复Item原来状态
        val animX = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleX", 1.2f, 1.0f)
        val animY = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleY", 1.2f, 1.0f)
        val animSet = AnimatorSet()
        animSet.duration = 200
        animSet.interpolator = DecelerateInterpolator()
        animSet.play(animX).with(animY)
        animSet.start()
        (viewHolder as? TabAdapter.ViewHolder)?.apply {
            remove?.show()
            underLine?.show()
            // The line shows only in horizontal mode; the edit button shows only for the note
            // whose path matches the activated panel manager's notePath.
            viewHolder.itemView.findViewById<View>(R.id.line).visibility = if (isHorizontal) View.VISIBLE else View.GONE
            edit?.let { edit ->
                edit.visibility = if (path != BaseActivity.getActivatedPanelManager()?.notePath) View.GONE else View.VISIBLE
            }
        }
        super.clearView(recyclerView, viewHolder)
    }

    fun setDragListener(listener: DragListener) {
        this.dragListener = listener
    }
}
