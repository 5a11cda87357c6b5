/*
 * Receives reorder moves, drops onto folder items and releases that end where they started;
 * long-press dragging is on by default.
 */
package com.obtenor.draw.drag

import androidx.recyclerview.widget.RecyclerView

interface ItemTouchHelperAdapter {
    /**
     * 当Item移动的时候的回调
     */
    fun onItemMove(fromPosition: Int, toPosition: Int)

    /**
     * 当 Item 被拖入文件夹时调用
     */
    fun onMovedToDir(position: Int, dirPosition: Int)

    fun onItemClicked(viewholder: RecyclerView.ViewHolder)

    fun isLongPassEnable(): Boolean {
        return true
    }
}
