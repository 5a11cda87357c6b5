/*
 * Drives drag-to-reorder in a grid of note items, where holder type 1 is a page, type 2 a file and
 * type 3 cannot be dragged. onSelectedChanged records the start position and window location,
 * scales the item up and sends the first onDragging. onChildDraw then reports offsets from that
 * start, onMove moves items visually with throttling, and clearView scales back and commits page
 * order after 200 ms. The position and location fields are shared across these callbacks, so
 * selection must precede drawing, moves and clearing.
 */
package com.obtenor.draw

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Canvas
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.obtenor.draw.views.ItemTouchHelper
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.Utils

class ItemHelperCallback(val boardManager: BoardManager) : ItemTouchHelper.Callback() {
    var adapter: NotePageAdapater? = null
    /**
     * Read once at construction; the !! throws if the board manager has no active panel at that
     * point.
     */
    val manager = boardManager.getActivatedPanelManager()!!
    var isDragging = false
    /**
     * Screen y of the first visible item at the last onMove; a change shows the grid has scrolled.
     */
    private var lastVisibilityPosition = -1
    private var dragDownPosX = 0f
    private var dragDownPosY = 0f
    private var dragListener: DragListener? = null
    /**
     * Adapter position at selection; clearView compares it with the final position to decide
     * whether a move happened.
     */
    private var fromPos = -1
    private var selectedPosition = -1
    private var dragX = 0f
    private var dragY = 0f
    /**
     * Item's window location from the latest draw, reused by onDropped.
     */
    private var lastDragItemPosition = IntArray(2)
    private var deleteButtonWidth = -1
    var view: RecyclerView? = null
    private var deleteConfirm = false
    private var textView: TextView? = null
    private var inited = false
    private var swipe = false
    /**
     * Time of the last move onMove allowed, used for throttling.
     */
    private var dragToTime: Long = 0
    /**
     * Returns the delete label to its first state and clears the pending confirmation.
     */
    private fun resetDeleteButton() {
        textView?.setText(R.string.delete)
        deleteConfirm = false
    }

    interface DragListener {
        /**
         * 触发拖拽事件
         * @param x Item的x位置，首次回调为窗口坐标，之后为相对拖拽起点的偏移
         * @param y Item左上角y
         * @param position 被拖拽Item开始拖拽时的位置
         * @param isFirst 是否是拖拽的动画的第一步回调
         */
        fun onDragging(x: Float, y: Float, position: Int, isFirst: Boolean)

        /**
         * 拖拽结束
         * @param x Item相对拖拽起点的x偏移
         * @param y Item左上角y
         * @param position 被拖拽Item开始拖拽时的位置
         */
        fun onDropped(x: Float, y: Float, position: Int)
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder): Int {
        //上下左右四个方向均可拖拽
        return makeMovementFlags(15, 0)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: ViewHolder) {
        textView?.visibility = View.GONE
        resetDeleteButton()

        // Skipped after a swipe or when the item is already at scale 1, so an undragged item does
        // not jump to 1.1.
        if (!swipe && !Utils.isFloatEqual(viewHolder.itemView.scaleX, 1f)) {
            val animatorScaleX: ObjectAnimator = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleX", 1.1f, 1f)
            val animatorScaleY: ObjectAnimator = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleY", 1.1f, 1f)
            val drawSizeAnimSet = AnimatorSet()
            drawSizeAnimSet.duration = 200
            drawSizeAnimSet.play(animatorScaleX).with(animatorScaleY)
            drawSizeAnimSet.start()
        }
        // The 200 ms delay matches the scale-back animation. For pages only movePage persists the
        // order, as onMove just reorders the views; fromPos resets inside the delayed block.
        if (fromPos != viewHolder.adapterPosition) {
            val holder = viewHolder as NotePageAdapater.ViewHolder
            Utils.runInUIThread(200) {
                if (holder.type == 2) {
                    adapter?.updateNoteFiles()
                } else if (holder.type == 1) {
                    manager.pageManager.movePage(fromPos, holder.adapterPosition)
                }
                fromPos = -1
            }
        }
        super.clearView(recyclerView, viewHolder)
    }

    override fun onSwiped(viewHolder: ViewHolder, direction: Int) {}
    override fun isLongPressDragEnabled(viewHolder: ViewHolder?): Boolean {
        // A null holder still allows long-press drag; only type 3 items refuse it.
        val holder = viewHolder as NotePageAdapater.ViewHolder?
            ?: return true
        return holder.type != 3
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        // x is sent as an offset from dragX, set when the drag began, while y stays an absolute
        // window coordinate.
        lastDragItemPosition = IntArray(2)
        viewHolder.itemView.getLocationInWindow(lastDragItemPosition)
        //0 为空闲状态
        if (actionState != 0 && selectedPosition >= 0) {
            if (dragListener != null) {
                dragListener!!.onDragging(lastDragItemPosition[0] - dragX,
                        lastDragItemPosition[1].toFloat(), selectedPosition, false)
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    /**
     * Returning true even when a move is throttled or refused lets the helper keep calling with
     * later targets.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: ViewHolder, target: ViewHolder): Boolean {
        val oldPos = viewHolder.adapterPosition
        val newPos = target.adapterPosition
        val fromData = viewHolder as NotePageAdapater.ViewHolder
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            val currentTime = Utils.currentTime()
            val gridLayout = layoutManager
            val firstVisibility = gridLayout.findFirstVisibleItemPosition()
            // Example: the dragged item is visible, so 200 ms is required. A call 120 ms after the
            // last move with no scroll is skipped. A call 60 ms after it, once the first visible
            // item's y has changed, passes the 50 ms rule.
            val requiredDelay = if (oldPos >= firstVisibility && oldPos <= gridLayout.findLastVisibleItemPosition()) 200 else 0
            val sinceLastMove = currentTime - dragToTime
            var visibilityPosition = lastVisibilityPosition
            recyclerView.findViewHolderForAdapterPosition(gridLayout.findFirstVisibleItemPosition())?.itemView?.let {
                visibilityPosition = it.y.toInt()
            }
            val canMove = sinceLastMove > requiredDelay || visibilityPosition != lastVisibilityPosition && sinceLastMove > 50L
            lastVisibilityPosition = visibilityPosition
            if (!canMove) {
                return true
            }
            dragToTime = currentTime
        }
        // Pages are only moved on screen and renumbered here; clearView commits the order.
        if (fromData.type == 1) {
            recyclerView.adapter?.let {
                it.notifyItemMoved(oldPos, newPos)
                updatePageNumber(recyclerView)
            }

        } else if (fromData.type == 2) {
            // Files move only if NoteFileHelper.canMoveFile accepts the target position.
            if (NoteFileHelper.canMoveFile(fromData.path, newPos)) {
                (recyclerView.adapter as NotePageAdapater?)?.moveFiles(oldPos, newPos)
            }
        }
        return true
    }

    override fun onSelectedChanged(viewHolder: ViewHolder?, actionState: Int) {
        if (viewHolder != null) {
            selectedPosition = viewHolder.adapterPosition
            // The start position is kept in fromPos as well, because selectedPosition is reset to
            // -1 when the drag ends.
            fromPos = selectedPosition
        }
        // Action state 1 is swipe; clearView reads this flag to skip the scale-back.
        swipe = actionState == 1
        when (actionState) {
            //空闲状态
            0 -> {
                if (dragListener != null) {
                    // Uses the location from the last onChildDraw, so the drop point matches the
                    // final drawn position.
                    dragListener!!.onDropped(lastDragItemPosition[0] - dragX, lastDragItemPosition[1].toFloat(), selectedPosition)
                }
                selectedPosition = -1
                isDragging = false
            }

            //拖拽状态
            2 -> {
                if (viewHolder != null) {
                    lastDragItemPosition = IntArray(2)
                    viewHolder.itemView.getLocationInWindow(lastDragItemPosition)
                    if (dragListener != null) {
                        // Only this first callback sends raw window x; dragX stores it so later
                        // calls give offsets.
                        dragListener!!.onDragging(lastDragItemPosition[0].toFloat(), lastDragItemPosition[1].toFloat(), selectedPosition, true)
                    }
                    dragDownPosX = lastDragItemPosition[0].toFloat()
                    dragX = dragDownPosX
                    dragDownPosY = lastDragItemPosition[1].toFloat()
                    dragY = dragDownPosY
                    val animatorScaleX: ObjectAnimator = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleX", 1f, 1.1f)
                    val animatorScaleY: ObjectAnimator = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleY", 1f, 1.1f)
                    val drawSizeAnimSet = AnimatorSet()
                    drawSizeAnimSet.duration = 200
                    drawSizeAnimSet.setInterpolator(DecelerateInterpolator())
                    drawSizeAnimSet.play(animatorScaleX).with(animatorScaleY)
                    drawSizeAnimSet.start()
                    isDragging = true
                }
            }
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    fun setDragListener(listener: DragListener) {
        dragListener = listener
    }

    /**
     * Only holders bound on screen are updated; others are skipped.
     */
    fun updatePageNumber(recyclerView: RecyclerView){
        recyclerView.adapter?.let {
            val length = it.itemCount
            for (i in 0 until length) {
                val holder = recyclerView.findViewHolderForAdapterPosition(i) ?: continue
                val vh = holder as NotePageAdapater.ViewHolder
                if (vh.type == 1) {
                    try {
                        //标题为数字时清空，改为显示当前页码
                        vh.page?.getName()?.let { title -> Integer.parseInt(title) }
                        vh.page?.pageInfo?.name = ""
                    } catch (ignored: Exception) {
                    } finally {
                        if (vh.page?.getName() == "") {
                            vh.name?.setText("" + (i + 1))
                        }
                    }
                }
            }
        }

    }

}
