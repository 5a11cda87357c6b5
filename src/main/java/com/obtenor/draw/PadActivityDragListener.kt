/*
 * Shows where a note dragged out of the note-pages list or the history list would open, and opens
 * it in a split window when it is dropped. One class serves both lists: each instance compares its
 * callBack with the activity's note-pages callback to pick its adapter, and it ignores events
 * while the other list is being dragged. onDragging stores the dragged item in
 * activity.dragingNotePath on the first event. Once the sideways offset passes the threshold, it
 * moves and resizes activatedBorder over one board and gives it a shadow. onDropped reads the
 * stored path, works out the same side and asks the activity to open the note there.
 */
package com.obtenor.draw

import android.view.View
import android.widget.RelativeLayout
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.show
import kotlin.math.abs

internal class PadActivityDragListener(
    private val callBack: ItemHelperCallback,

    private val activity: PadActivity,

    private val activatedBorder: View,

    private val boardLayout: View,

    private val splitLine: SvgView
) : ItemHelperCallback.DragListener {

    /**
     * True while activatedBorder carries the shadow drawable. It goes back to false when a drag
     * falls under the threshold or is dropped.
     */
    var shadowBackground = false

    override fun onDragging(xOffset: Float, yOffset: Float, pos: Int, firstTime: Boolean) {
        // The instance serves the note-pages list when its callback is the activity's note-pages
        // callback, and is treated as the history list otherwise.
        val forNotePages = callBack == activity.notePagesItemHelperCallback
        val adapter: NotePageAdapater =
            (if (forNotePages) activity.notePageAdapater else activity.historyNotesAdapter) ?: return

        // Ignore this list while the other one is being dragged
        if (activity.historyNotesItemHelperCallback?.isDragging == true && forNotePages) {
            return
        }
        if (activity.notePagesItemHelperCallback?.isDragging == true && !forNotePages) {
            return
        }

        // Drags from the note-pages list only count while the page menu is in notes mode.
        if (forNotePages) {
            if (activity.pageMenuMode != PadActivity.PageMenuMode.notes) {
                return
            }
        }

        // A new drag clears the previous path first. A drag that starts on an item that is not a
        // note path therefore leaves dragingNotePath null, and onDropped ignores it.
        if (firstTime) {
            activity.dragingNotePath = null
        }
        val item = adapter.getItem(pos)
        if (!PanelManager.isNotePath(item)) {
            return
        }

        // The path is stored only on the first event; later events check the item at pos but do
        // not overwrite it.
        if (firstTime) {
            activity.dragingNotePath = item
        }

        // The threshold is 90% of the minimum nav width in pixels. For example, a 200 px dimension
        // gives 180 px, so the border only moves after a sideways offset above 180. A first event
        // never passes, whatever its offset.
        val min = activity.resources.getDimensionPixelSize(R.dimen.min_note_nav_width) * 0.9f
        if (abs(xOffset) > min && !firstTime) {
            // The alignment rules are cleared so that the widths, heights and margins set below
            // alone decide the border's box.
            val layoutParams = activatedBorder.layoutParams as RelativeLayout.LayoutParams
            layoutParams.removeRule(RelativeLayout.ALIGN_RIGHT)
            layoutParams.removeRule(RelativeLayout.ALIGN_LEFT)
            layoutParams.removeRule(RelativeLayout.ALIGN_TOP)
            layoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM)
            if (activity.isLandscape) {
                // The boundary defaults to half the board width; with exactly two panels the split
                // line's left margin is used instead.
                var boardWidth = boardLayout.width / 2
                if (BaseActivity.getPanelManagers().size == 2) {
                    val lineLayoutParams = splitLine.layoutParams as RelativeLayout.LayoutParams?
                    lineLayoutParams?.let {
                        boardWidth = it.leftMargin
                    }
                }
                // Example: a 1000 px board with one panel gives a boundary of 500, so an offset of
                // 300 marks the left side.
                val showOnLeft = abs(xOffset) < boardWidth
                // The chosen side is mirrored when previews show on the right or when the drag
                // comes from the history list. The true branch places the border over the left
                // board.
                if (if (NoteBaseActivity.mUserData!!.isShowPreviewOnRight || !forNotePages) !showOnLeft else showOnLeft) {
                    activatedBorder.show()
                    layoutParams.width = boardWidth
                    layoutParams.leftMargin = 0
                } else {
                    activatedBorder.show()
                    // The right board starts after the split line's width. With two panels it
                    // takes drawBoard1's width; otherwise it takes the same width as the left
                    // half.
                    layoutParams.leftMargin =
                        activity.resources.getDimensionPixelSize(R.dimen.split_window_line_width) + boardWidth
                    if (BaseActivity.getPanelManagers().size == 2) {
                        layoutParams.width = activity.drawBoard1.width
                    } else {
                        layoutParams.width = boardWidth
                    }
                }
            } else {
                var boardHeight = boardLayout.height / 2

                if (BaseActivity.getPanelManagers().size == 2) {
                    val lineLayoutParams = splitLine.layoutParams as RelativeLayout.LayoutParams?
                    lineLayoutParams?.let {
                        boardHeight = it.topMargin
                    }
                }

                // In portrait, top or bottom is chosen by comparing the vertical offset with half
                // the board height.
                if (abs(yOffset) < boardLayout.height / 2) {
                    activatedBorder.show()
                    layoutParams.height = boardHeight
                    layoutParams.topMargin = 0
                } else {
                    activatedBorder.show()
                    layoutParams.topMargin =
                        activity.resources.getDimensionPixelSize(R.dimen.split_window_line_width) + boardHeight
                    if (BaseActivity.getPanelManagers().size == 2) {
                        layoutParams.height = activity.drawBoard1.height
                    } else {
                        layoutParams.height = boardHeight
                    }
                }

            }
            // The drawable is only swapped on the change to shadow, not on every move event.
            if (!shadowBackground) {
                activatedBorder.setBackgroundResource(R.drawable.rect_shadow)
            }
            shadowBackground = true
            // Reassigning the params applies the new rules, sizes and margins to the view.
            activatedBorder.layoutParams = layoutParams
        } else {
            // Below the threshold, or on the first event, the border gets the plain outline back
            // and the activity restores its usual placement.
            activatedBorder.setBackgroundResource(R.drawable.rect_border)
            shadowBackground = false
            activity.setupActivatedBoader()
        }
    }

    override fun onDropped(xOffset: Float, yOffset: Float, pos: Int) {
        // Stays false unless an open is attempted and reports success.
        var openSuccess = false
        shadowBackground = false

        val forNotePages = callBack == activity.notePagesItemHelperCallback
        val adapter: NotePageAdapater =
            (if (forNotePages) activity.notePageAdapater else activity.historyNotesAdapter) ?: return
        if (forNotePages) {
            if (activity.pageMenuMode != PadActivity.PageMenuMode.notes) {
                return
            }
        }

        // The plain border comes back after 20 ms on the UI thread, whatever the outcome of the
        // drop.
        Utils.runInUIThread(20) {
            activatedBorder.setBackgroundResource(R.drawable.rect_border)
        }

        // This is the path onDragging saved; if it is not a note path, the drop ends here.
        val notePath = activity.dragingNotePath
        if (!PanelManager.isNotePath(notePath)) {
            return
        }

        val min = activity.resources.getDimensionPixelSize(R.dimen.min_note_nav_width) * 0.9f
        // The drop uses the same 90% threshold as onDragging; a shorter drag skips opening and
        // falls through to restoring the border.
        if (abs(xOffset) > min) {
            val showOnLeft = if (activity.isLandscape) {
                var left = abs(xOffset) < boardLayout.width / 2

                // With two or more panels, the split line's left margin replaces half the width as
                // the boundary.
                if (BaseActivity.getPanelManagers().size >= 2) {
                    val layoutParams =
                        splitLine.layoutParams as RelativeLayout.LayoutParams
                    left = abs(xOffset) < layoutParams.leftMargin
                }

                // The mirroring matches onDragging, so the note opens on the side the border
                // showed.
                if (NoteBaseActivity.mUserData!!.isShowPreviewOnRight || !forNotePages) {
                    !left
                } else {
                    left
                }
            } else {
                // In portrait the target is the top or bottom board, chosen by the yOffset distance
                // with no mirroring.
                abs(yOffset) < boardLayout.height / 2
            }

            openSuccess = activity.openNoteInSplitWindow(notePath!!, showOnLeft)
        }

        if (!openSuccess) {
            activity.setupActivatedBoader()
        } else {
            // After a successful drop from the history list, the list is rebuilt and redrawn after
            // the activity's changePageListAdapterTime delay.
            if (!forNotePages) {
                Utils.runInUIThread(activity.changePageListAdapterTime) {
                    adapter.updateHistoryList()
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }


}
