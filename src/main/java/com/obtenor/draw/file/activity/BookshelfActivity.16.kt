/*
 * Handles the bookshelf list's long-press drag: a dragged note is enlarged, reordered among its
 * neighbours while the drag lasts, or dropped into a directory item. The drag is tracked in fields
 * shared by the callbacks. onSelectedChanged records the start position and path, onChildDrawOver
 * marks a directory under the dragged item's centre, and clearView acts on that state when the
 * drag ends. A drag ending where it began turns into selecting that note. A broadcast receiver
 * passes a snapped colour to the cover dialog, and SortInfo turns a note's name and type into sort
 * keys.
 */
package com.obtenor.draw.file.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.RectF
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.capture.ColorSnap
import com.obtenor.draw.dialog.CoverSelectDialog
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.meetingpad.util.text.PinyinUtils
import com.obtenor.paint.data.NoteFileHelper
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import java.io.File
import java.util.Date

// Drag-and-drop callback, cover colour broadcast receiver and sort information holder
// of the bookshelf. dragOver, findViewHolder, getMode, setMode, setToolbarEnable and
// moveToNode are declared with the rest of the activity.
@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {

    /**
     * Note paths backing the adapter, so an index here is an adapter position; moveItem and
     * clearView change it in place.
     */
    private val notes = ArrayList<String>()

    private var layoutManager: GridLayoutManager? = null
    private var listView: RecyclerView? = null
    private var noteBookAdapter: NoteBookAdapter? = null
    private var coverSelectDialog: CoverSelectDialog? = null

    /**
     * Set true on every onSelectedChanged call, including the idle one, and back to false in
     * clearView.
     */
    private var dragingItem = false
    /**
     * Index in notes of the directory under the dragged item, or -1 when there is none.
     */
    private var targetDirPos = -1
    private var selectedPos = -1
    private var selectedPath = ""
    /**
     * clearView's reorder branch runs only when this is not zero.
     */
    private var currentMode = 0
    private var dialog: Dialog? = null
    /**
     * Y of the first visible item at the previous onMove, used to notice that the list scrolled.
     */
    private var lastVisibilityPosition = 0
    /**
     * Time of the last move onMove actually applied, used to throttle reordering.
     */
    private var dragToTime: Long = 0

    /**
     * moveItem refuses to reorder in favor, histories and recycled.
     */
    private enum class BookshelfMode {
        normal,
        search,
        favor,
        histories,
        recycled,
    }


    /**
     * Companion members belong to the class, so their values outlive any single activity instance.
     */
    companion object {
        var forceShowMoreAction = false
        val downloadingNotes: MutableList<String> = ArrayList()
        var downloadingNetNoteCount = 0

        private fun getMimeType(type: String): String {
            return NoteBaseActivity.getMimeType(type)
        }
    }


    /**
     * Set while the dragged item's centre is over a directory's inner area; clearView then moves
     * the note instead of reordering.
     */
    private var dragToDir = false
    private var dragDirViewHolder: NoteBookAdapter.ViewHolder? = null


    /**
     * Paths added when a drag ends at the position it started from.
     */
    internal val selectedNotes = ArrayList<String>()

    /**
     * The settings action goes to handleSettingsIntent. A snapped colour is applied only when the
     * intent carries both the cover extra and the colour extra.
     */
    private inner class NoteBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
            val action = intent.action
            XLog.dbg("note bookshelf receiver: $action")
            if (action == "com.britefen.settings_set") {
                handleSettingsIntent(intent)
            } else if (action == ColorSnap.SNAP_COLOR_SELECTED) {
                XLog.dbg("activity = " + intent.hasExtra("cover").toString())
                if (intent.hasExtra("cover")) {
                    XLog.dbg("snap: %x", intent.getIntExtra(ColorSnap.SNAP_COLOR_INTENT, 0xFFFFFF))
                    if (intent.hasExtra(ColorSnap.SNAP_COLOR_INTENT)) {
                        val color =
                            intent.getIntExtra(ColorSnap.SNAP_COLOR_INTENT, 0xFFFFFFFF.toInt())
                        coverSelectDialog?.setCoverColor(color)
                    }
                }
            }
        }
    }

    inner class ItemDragHelperCallback : ItemTouchHelper.Callback() {
        /**
         * getMovementFlags enables no swipe directions, so there is nothing to do here.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

        }

        /**
         * Ignores out-of-range positions and clears any directory hover state. The list changes
         * only if the mode allows reordering and NoteFileHelper.updateNoteOrder returns true; the
         * mode checks come first, so the order is never written in the other modes. Example:
         * [a,b,c] moved 0 to 2 gives [b,c] after the removal and then [b,c,a].
         */
        private fun moveItem(fromPosition: Int, toPosition: Int) {
            if (fromPosition < 0 || fromPosition >= notes.size || toPosition < 0 || toPosition >= notes.size) {
                return
            }

            val fromValue = notes[fromPosition]
            dragDirViewHolder?.itemView?.scaleX = 1f
            dragDirViewHolder?.itemView?.scaleY = 1f
            dragToDir = false
            dragDirViewHolder = null
            if (getMode() != BookshelfMode.favor &&
                getMode() != BookshelfMode.histories &&
                getMode() != BookshelfMode.recycled &&
                NoteFileHelper.updateNoteOrder(fromValue, toPosition)
            ) {
                notes.removeAt(fromPosition)
                notes.add(toPosition, fromValue)
                noteBookAdapter?.notifyItemMoved(fromPosition, toPosition)
            }
        }

        /**
         * Always returns true, even when the move is skipped by the throttle below.
         */
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val fromPosition = viewHolder.adapterPosition
            val toPosition = target.adapterPosition
            viewHolder as NoteBookAdapter.ViewHolder
            var needUpdate = true

            if (recyclerView.layoutManager is GridLayoutManager) {
                val OverFrame = 200
                val currentDragToTime = Utils.currentTime()
                // GridLayoutManager extends LinearLayoutManager, so this cast holds inside the
                // grid check.
                val manager = recyclerView.layoutManager as LinearLayoutManager
                // Throttle window: 200 ms while the dragged position is on screen, otherwise 0.
                val span = if (fromPosition >= manager.findFirstVisibleItemPosition() && fromPosition <= manager.findLastVisibleItemPosition()) OverFrame else 0
                val oldTime = currentDragToTime - dragToTime
                val ly = recyclerView.findViewHolderForAdapterPosition(manager.findFirstVisibleItemPosition())
                // If the first visible holder is not found, the previous value is reused, so no
                // scroll is detected.
                val nowvisibilityPosition = ly?.itemView?.y?.toInt() ?: lastVisibilityPosition

                // A move goes ahead when the window has passed, or when the list scrolled and more
                // than 50 ms passed. Example: dragged item visible, 120 ms elapsed, no scroll, so
                // it is skipped; at 250 ms it is applied.
                needUpdate = oldTime > span || (nowvisibilityPosition != lastVisibilityPosition &&
                        oldTime > 50)
                lastVisibilityPosition = nowvisibilityPosition
                // dragToTime is left unchanged on a skip, so the elapsed time keeps growing until
                // a move is accepted.
                if (!needUpdate) return true
                dragToTime = currentDragToTime
            }
            moveItem(fromPosition, toPosition)
            return true
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // Drag in every direction, and a swipe value of 0.
            return makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or
                        ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or
                        ItemTouchHelper.START or ItemTouchHelper.END, 0
            )
        }

        /**
         * Dragging starts from a long press on any item.
         */
        override fun isLongPressDragEnabled(): Boolean {
            return true
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            dragingItem = true
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder != null) {
                viewHolder as NoteBookAdapter.ViewHolder
                // The start position and path are what clearView compares against and moves.
                selectedPos = viewHolder.adapterPosition
                selectedPath = viewHolder.path

                val animator = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleX", 1.0f, 1.1f)
                val animator1 = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleY", 1.0f, 1.1f)
                val set = AnimatorSet()
                set.duration = 200
                set.interpolator = DecelerateInterpolator()
                set.play(animator).with(animator1)
                set.start()
            }
            super.onSelectedChanged(viewHolder, actionState)
        }

        /**
         * Runs when the drag ends. It either moves the note into the marked directory, turns a
         * drag that did not move into a selection, or reorders when currentMode is not zero.
         */
        override fun clearView(recyclerView: RecyclerView, vh: RecyclerView.ViewHolder) {
            val animator = ObjectAnimator.ofFloat(vh.itemView, "scaleX", 1.1f, 1.0f)
            val animator1 = ObjectAnimator.ofFloat(vh.itemView, "scaleY", 1.1f, 1.0f)
            val set = AnimatorSet()
            set.duration = 200
            set.play(animator).with(animator1)
            set.start()

            dragingItem = false
            vh as NoteBookAdapter.ViewHolder

            // Makes the item's layout and info views visible again after the drag.
            vh.itemLayout.show()
            vh.info.show()

            // A drop onto a directory moves the note on a worker thread. The list entry is removed
            // and the UI updated 100 ms later on the UI thread.
            if (dragToDir && selectedPath != "") {
                XLog.dbg("fromNote: $selectedPath")
                // Without an activated panel manager no move is made; the scale reset and
                // super.clearView below still run.
                val pm = BaseActivity.getActivatedPanelManager()
                // The move needs both a valid target index and an activated panel manager.
                if (targetDirPos in (0 until notes.size) && pm != null) {
                    val toNote = notes[targetDirPos]
                    val v = BaseActivity.boardManager.activatedPanelManager
                    val fromNote = v?.notePath
                    // showLoading and moveToDirectory run on the worker thread. The list and
                    // adapter are only touched inside runInUIThread.
                    Utils.runInNewThread {
                        showLoading()
                        if (pm.noteFileManager.moveToDirectory(selectedPath, toNote)) {
                            noteBookAdapter?.apply {
                                Utils.runInUIThread(100) {
                                    // The position is looked up by path when the delayed block
                                    // runs, not taken from selectedPos.
                                    val oldfrom_pos = this@BookshelfActivity.notes.indexOf(selectedPath)
                                    this@BookshelfActivity.notes.remove(selectedPath)
                                    notifyItemRemoved(oldfrom_pos)
                                    dismissLoading()
                                    moveToNode(selectedPath,toNote)
                                }
                            }
                            dragToDir = false
                        } else {
                            Utils.runInUIThread(100) { dismissLoading() }
                            dragToDir = false
                        }
                    }
                }
            } else {
                // The drag ended at its starting position, so the long press selects the note.
                // When layout is being computed, setMode is posted to run after that pass.
                if (selectedPos == vh.adapterPosition) {
                    if (listView?.isComputingLayout == true) {
                        listView?.post {
                            setMode(NoteBookAdapter.Mode.selection)
                        }
                    } else {
                        setMode(NoteBookAdapter.Mode.selection)
                    }

                    // Applied right away whenever the adapter is not yet in selection mode and no
                    // layout is being computed.
                    if (listView?.isComputingLayout != true && noteBookAdapter?.mode != NoteBookAdapter.Mode.selection) {
                        setMode(NoteBookAdapter.Mode.selection)
                    }
                    // Clearing selectedPath afterwards keeps a later clearView from adding the
                    // same path again.
                    if (selectedPath != "") {
                        selectedNotes.add(selectedPath)
                        Utils.runInUIThread(100) {
                            vh.selectMode(true)
                        }
                        setToolbarEnable(true)
                        selectedPath = ""
                    }
                } else {
                    if (currentMode != 0) {
                        // Moves the entry at the dropped holder's current position to the position
                        // where the drag started.
                        moveItem(vh.adapterPosition, selectedPos)
                    }
                }
            }

            // Resets the hovered directory's scale on every path through clearView.
            dragDirViewHolder?.itemView?.scaleX = 1f
            dragDirViewHolder?.itemView?.scaleY = 1f
            dragDirViewHolder = null
            super.clearView(recyclerView, vh)
        }

        /**
         * Only while the finger is down and no layout pass is running does it find the holder
         * under the dragged item's centre and mark or unmark it as a directory target.
         */
        override fun onChildDrawOver(
            cs: Canvas,
            rv: RecyclerView,
            viewHolder: RecyclerView.ViewHolder?,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            super.onChildDrawOver(cs, rv, viewHolder, dX, dY, actionState, isCurrentlyActive)
            if (isCurrentlyActive && !rv.isComputingLayout) {
                viewHolder ?: return
                val dragHolder = viewHolder
                // Centre of the dragged item, in the RecyclerView's coordinates.
                val x = dragHolder.itemView.x + dragHolder.itemView.width / 2
                val y = dragHolder.itemView.y + dragHolder.itemView.height / 2
                dragOver(dragHolder, rv)
                val viewholder = findViewHolder(dragHolder, x, y)
                viewholder?.apply {
                    val lm = rv.layoutManager as GridLayoutManager

                    // Only the inner part of a directory item counts as a drop target
                    val contractRatio = 6
                    // Example: a 300×240 item gives ww=50 and hh=40, so only the central 200×160
                    // area accepts a drop.
                    val ww = itemView.width / contractRatio
                    val hh = itemView.height / contractRatio
                    val toRect = RectF(
                        itemView.x + ww,
                        itemView.y + hh,
                        itemView.x + itemView.width - ww,
                        itemView.y + itemView.height - hh
                    )
                    // The check goes by the file system, so only a path that is a directory on
                    // disk can be a target.
                    if (File(path).isDirectory && toRect.contains(x, y)) {
                        dragDirViewHolder = viewholder
                        dragToDir = true
                        targetDirPos = adapterPosition
                        itemView.scaleX = 1.05f
                        itemView.scaleY = 1.05f
                    } else {
                        dragToDir = false
                        targetDirPos = -1
                        dragDirViewHolder?.also {
                            it.itemView.scaleX = 1f
                            it.itemView.scaleY = 1f
                        }
                    }
                } ?: dragDirViewHolder?.also {
                    it.itemView.scaleX = 1f
                    it.itemView.scaleY = 1f
                }
            }
        }

    }

    /**
     * Holds a note's sort keys; the name passed in is stored in converted form, not as given.
     */
    inner class SortInfo(
        var path: String?,
        var date: Date?,
        name: String?,
        type: NoteInfo.NoteType?,
        var size: Long
    ) {
        var name: String = ""
        /**
         * 1 when the original name contains Chinese characters, otherwise 0.
         */
        var nameHasChinese = 0

        init {
            if (PinyinUtils.containsChinese(name)) {
                nameHasChinese = 1
            }
            // The name is replaced by its pinyin before numbers are padded.
            this.name = PinyinUtils.getPingYin(name)
            // Pad a leading number to eight digits so that names sort numerically
            try {
                // Example: "9a" becomes "00000009a" and "10a" becomes "00000010a", so they compare
                // in numeric order. With no leading number, or one too large for Int, toInt throws
                // and the name stays as it is.
                val numberPrefix = PinyinUtils.getLeadingNumber(this.name)
                val number = numberPrefix.toInt()
                this.name = String.format("%08d", number) + this.name.substring(numberPrefix.length)
            } catch (e: Exception) {
            }
        }

        /**
         * Numeric type code: document 1, limited 2, infinite 3, and 0 for a null type.
         */
        var noteType: Int = when (type) {
            NoteInfo.NoteType.document -> 1
            NoteInfo.NoteType.limited -> 2
            NoteInfo.NoteType.infinite -> 3
            null -> 0
        }
    }

}
