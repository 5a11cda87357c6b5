/*
 * Runs drag-to-reorder and drag-into-folder for a RecyclerView grid and reports the outcome to an
 * ItemTouchHelperAdapter. onSelectedChanged records the start position and scales the picked item
 * up. onMove throttles reorders, and onChildDrawOver hit-tests the dragged item's centre each
 * frame, enlarging a folder when the centre lies in its inner area. clearView then reports either
 * a folder drop or, if the position is unchanged, a click. The fields carry this state between
 * callbacks during one drag, and subclasses decide through onOverDir which items are folders.
 */
package com.obtenor.draw.drag

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Canvas
import android.graphics.RectF
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

abstract class ItemTouchHelperCallback(
    val adapter: ItemTouchHelperAdapter
) : ItemTouchHelper.Callback() {
    /**
     * Tells whether the item under the dragged centre accepts drops; it is checked on every drag
     * frame.
     */
    abstract fun onOverDir(holder: RecyclerView.ViewHolder):Boolean

    /**
     * Set while the dragged centre sits inside a folder's inner area; clearView reads it to choose
     * a folder drop.
     */
    private var dragToDir = false
    /**
     * Time of the last reorder passed to the adapter, used to throttle onMove.
     */
    private var dragToTime = 0L
    /**
     * Last folder enlarged, kept so its scale can be reset after the centre leaves it or the drag
     * ends.
     */
    private var dragDirViewHolder: RecyclerView.ViewHolder? = null
    private var targetDirPos = -1
    /**
     * Adapter position at drag start; clearView compares against it to detect a click.
     */
    private var fromPos = -1

    /**
     * Holds the y coordinate of the first visible item's view from the previous onMove, not a
     * position, so a change means the grid scrolled.
     */
    private var lastVisibilityPosition = -1

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN
                or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)
    }

    /**
     * For grid layouts, a reorder is forwarded only after a wait since the last one: 200 if the
     * source is on screen, else 0, cut to 50 while the grid scrolls. Example: last move at 1000,
     * now 1150, source visible: 150 is not above 200, so the move is skipped unless the first
     * item's y changed, in which case 150 > 50 lets it through.
     */
    override fun onMove(recyclerView: RecyclerView,
                        viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder): Boolean{
        val fromPos = viewHolder.adapterPosition
        val toPos = target.adapterPosition
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            val currentTime = Utils.currentTime()
            val gridLayoutManager = layoutManager
            val firstVisibilityPosition = gridLayoutManager.findFirstVisibleItemPosition()
            // An off-screen source gets a wait of 0, so any positive elapsed time passes.
            val dt = if (fromPos >= firstVisibilityPosition && fromPos <= gridLayoutManager.findLastVisibleItemPosition()) 200 else 0
            val diff = currentTime - dragToTime

            var needMove = diff > dt

            //处理屏幕抖动，强制停顿 50ms
            var newFirstVisibilityPosition = lastVisibilityPosition
            // If the first visible item has no holder, the stored y is kept, so no scroll is
            // detected.
            val targetViewHolder = recyclerView.findViewHolderForAdapterPosition(gridLayoutManager.findFirstVisibleItemPosition())
            if (targetViewHolder != null) {
                val viewHolderItem = targetViewHolder.itemView
                newFirstVisibilityPosition = viewHolderItem.y.toInt()
            }
            val cond = newFirstVisibilityPosition != lastVisibilityPosition

            if (cond) {
                if (diff > 50) needMove = true
            }
            lastVisibilityPosition = newFirstVisibilityPosition

            if (!needMove) return true
            // Updated only for accepted moves, so the wait always counts from the last real
            // reorder.
            dragToTime = currentTime
        }
        // Non-grid layout managers skip throttling and forward every move.
        adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    /**
     * Returns the visible item, other than the dragged one, whose bounds contain the point.
     * Failing that, it returns the last item when the point is level with it and to its right,
     * which is the empty space after a short last row. Otherwise it returns null. The layout
     * manager must be a GridLayoutManager or the cast throws.
     */
    private fun findViewHolder(recyclerView: RecyclerView, dragViewHolder: RecyclerView.ViewHolder, x: Float, y: Float): RecyclerView.ViewHolder? {
        val gridLayoutManager = recyclerView.layoutManager as GridLayoutManager
        val firstVisibilityPosition = gridLayoutManager.findFirstVisibleItemPosition()
        val lastVisibilityPosition = gridLayoutManager.findLastVisibleItemPosition()

        for (i in firstVisibilityPosition .. lastVisibilityPosition) {
            val targetViewHolder = recyclerView.findViewHolderForLayoutPosition(i)
            if (targetViewHolder == null || targetViewHolder == dragViewHolder) continue

            val viewHolderItem = targetViewHolder.itemView
            val position = RectF(viewHolderItem.x, viewHolderItem.y, viewHolderItem.x + viewHolderItem.width, viewHolderItem.y + viewHolderItem.height)
            if (position.contains(x, y)) {
                return targetViewHolder
            }
        }

        // If the last item is not laid out, its holder is null and this fallback is skipped.
        val lastViewHolder = recyclerView.findViewHolderForLayoutPosition(gridLayoutManager.itemCount - 1)
        if (lastViewHolder != null && lastViewHolder != dragViewHolder) {
            val lastViewHolderItem = lastViewHolder.itemView
            val lastViewPos = RectF(lastViewHolderItem.x, lastViewHolderItem.y, lastViewHolderItem.x + lastViewHolderItem.width, lastViewHolderItem.y + lastViewHolderItem.height)
            if (y > lastViewPos.top && y < lastViewPos.bottom && x > lastViewHolderItem.x + lastViewHolderItem.width) {
                return lastViewHolder
            }
        }

        return null
    }

    override fun onChildDrawOver(c: Canvas, recyclerView: RecyclerView,
                                 viewHolder: RecyclerView.ViewHolder?,
                                 dX: Float, dY: Float, actionState: Int,
                                 isCurrentlyActive: Boolean) {
        super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        if (!isCurrentlyActive || recyclerView.isComputingLayout) return
        if (viewHolder == null) return

        val dragViewHolder = viewHolder
        val dragViewHolderItem = dragViewHolder.itemView
        // Despite the names, these give the centre of the dragged view, which is the point used
        // for all hit tests.
        val dragRight = dragViewHolderItem.x + dragViewHolderItem.width / 2
        val dragBottom = dragViewHolderItem.y + dragViewHolderItem.height / 2

        val targetViewHolder = findViewHolder(recyclerView, dragViewHolder, dragRight, dragBottom)
        // 已处理高亮状态时不再复位
        var handled = false
        if (targetViewHolder != null) {
            val gridLayoutManager = recyclerView.layoutManager as GridLayoutManager

            val targetViewHolderItem = targetViewHolder.itemView
            val targetPos = targetViewHolder.adapterPosition
            val dragPos = dragViewHolder.adapterPosition
            // Insets of one sixth per side leave the middle two thirds as the drop zone; for a
            // 120-wide item, dw is 20, so the centre must fall between x+20 and x+100.
            val dw = targetViewHolderItem.width / 6
            val dh = targetViewHolderItem.height / 6
            val targetRect = RectF(targetViewHolderItem.x + dw, targetViewHolderItem.y + dh, targetViewHolderItem.x + targetViewHolderItem.width - dw, targetViewHolderItem.y + targetViewHolderItem.height - dh)
            if (onOverDir(targetViewHolder) && targetRect.contains(dragRight, dragBottom)) {
                dragDirViewHolder = targetViewHolder
                dragToDir = true
                targetDirPos = targetPos
                targetViewHolder.itemView.scaleX = 1.05f
                targetViewHolder.itemView.scaleY = 1.05f
                handled = true
            }else {
                dragToDir = false
                targetDirPos = -1
                if (dragDirViewHolder != null) {
                    dragDirViewHolder!!.itemView.scaleX = 1.0f
                    dragDirViewHolder!!.itemView.scaleY = 1.0f
                    handled = true
                }
            }
        }

        if (targetViewHolder == null) {
            dragToDir = false
            targetDirPos = -1
        }
        // Covers the cases above that did not already reset the last folder, so a stale highlight
        // is removed.
        if (!handled && dragDirViewHolder != null) {
            dragDirViewHolder!!.itemView.scaleX = 1.0f
            dragDirViewHolder!!.itemView.scaleY = 1.0f
        }
    }

    /**
     * When a drag starts, this records the position, runs the subclass hook and grows the item
     * from 1.0 to 1.1 over 200. An idle state only passes through to super.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder != null) {
                fromPos = viewHolder.adapterPosition

                onSelected(viewHolder)

                val sx = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleX", 1.0f, 1.1f)
                val sy = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleY", 1.0f, 1.1f)
                val animatorSet = AnimatorSet()
                animatorSet.duration = 200
                animatorSet.interpolator = DecelerateInterpolator()
                animatorSet.play(sx).with(sy)
                animatorSet.start()
            }
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    open fun onSelected(holder: RecyclerView.ViewHolder) {}

    /**
     * The item shrinks back to 1.0, any folder highlight is reset, and then the outcome is
     * reported. A folder drop takes precedence over a click, and a drag whose position changed
     * reports nothing here. super.clearView must still run afterwards.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        val sx = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleX", 1.1f, 1.0f)
        val sy = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleY", 1.1f, 1.0f)
        val animatorSet = AnimatorSet()
        animatorSet.duration = 200
        animatorSet.play(sx).with(sy)
        animatorSet.start()

        if (dragDirViewHolder != null) {
            dragDirViewHolder!!.itemView.scaleX = 1.0f
            dragDirViewHolder!!.itemView.scaleY = 1.0f
        }

        XLog.dbg("dragToDir = $dragToDir")

        if (dragToDir) {
            adapter.onMovedToDir(viewHolder.adapterPosition, targetDirPos)
            dragToDir = false
        } else if (viewHolder.adapterPosition == fromPos) {
            adapter.onItemClicked(viewHolder)
            fromPos = -1
        }
        super.clearView(recyclerView, viewHolder)
    }
}
