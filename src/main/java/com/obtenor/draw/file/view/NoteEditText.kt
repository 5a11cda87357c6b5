/*
 * EditText that lets a finger drag move its whole text box on a PadWhiteBoard instead of selecting
 * text. A drag starts when a non-stylus touch moves past a small distance within 500 ms of going
 * down. Each move then calls board.moveText with the offset from where the text sat at the down.
 * The release turns the total offset into a MoveAndZoomAction, moving the text to another page
 * when the page manager picks one. Stylus input, touches inside the selection and slower gestures
 * get the normal EditText handling.
 */
package com.obtenor.draw.file.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.EditText

import com.obtenor.draw.PadWhiteBoard
import com.obtenor.paint.action.MoveAndZoomAction
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.utils.isStylus
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

class NoteEditText @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : EditText(context, attrs, defStyle) {

    private var downRawX: Float = 0F
    private var downRawY: Float = 0F
    private var textDownX: Float = 0F
    private var textDownY: Float = 0F
    private var moving: Boolean = false

    /**
     * -1 marks the threshold as not yet computed; the first down sets it from Utils.dpiTopixel
     * with 5, and the value is kept after that.
     */
    private var movedDistance: Float = -1F
    private var cancelMove = false
    var board: PadWhiteBoard? = null

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null || board == null) {
            // With no board the text cannot move, but a drag already under way keeps swallowing
            // events.
            return if (moving) true else super.dispatchTouchEvent(ev)
        }
        // This is the time since the gesture went down. Events later than 600 ms enter the branch
        // below only while a move is in progress.
        val downTime = ev.eventTime - ev.downTime
        if (!ev.isStylus() && (moving || downTime < 600)) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    cancelMove = false
                    // A touch inside the current selection must not start moving the text
                    layout?.also {
                        val vertical = it.getLineForVertical(ev.y.toInt())
                        val offset = it.getOffsetForHorizontal(vertical, ev.x)
                        // Offsets equal to selectionStart or selectionEnd do not count, so a touch
                        // exactly at the cursor can still move the text.
                        if (offset > selectionStart && offset < selectionEnd) {
                            cancelMove = true
                        }
                    }
                    if (movedDistance < 0) {
                        movedDistance = Utils.dpiTopixel(context, 5f)
                    }
                    // Screen coordinates are used because the view moves with the text, which
                    // would shift view-relative positions during the drag.
                    downRawX = ev.rawX
                    downRawY = ev.rawY
                    val position = board!!.textPosition
                    textDownX = position.x
                    textDownY = position.y
                    moving = false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (cancelMove) {
                        return super.dispatchTouchEvent(ev)
                    }
                    // For example, with a 10 px threshold, a 12 px move at 300 ms starts moving,
                    // while the same move first reached at 550 ms leaves the event to the
                    // EditText.
                    if (Utils.pointDistance(downRawX, downRawY, ev.rawX, ev.rawY) > movedDistance) {
                        if (downTime < 500L) {
                            moving = true
                            // Stops the EditText's own long press and drag once the text is
                            // moving. cancelDragAndDrop exists from API 24, and any exception here
                            // is ignored.
                            try {
                                cancelLongPress()
                                if (Build.VERSION.SDK_INT > 23) {
                                    cancelDragAndDrop()
                                }
                            } catch (e : Exception) {

                            }
                        }
                    }
                    if (moving) {
                        board?.moveText(textDownX + (ev.rawX - downRawX), textDownY + (ev.rawY - downRawY))
                        return true
                    }
                    return super.dispatchTouchEvent(ev)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (!moving) {
                        return super.dispatchTouchEvent(ev)
                    }
                    moving = false
                    board?.apply {
                        panelManager?.also { manager ->
                            val xt = manager.toImageWidth(ev.rawX - downRawX)
                            val yt = manager.toImageWidth(ev.rawY - downRawY)
                            val matrix = ShapeMatrix()
                            matrix.offsetX = xt
                            matrix.offsetY = yt
                            this.editorText?.also { text ->
                                text.doTransform(matrix)
                                val action = MoveAndZoomAction(manager)
                                action.materials.add(text)
                                action.setShapeMatrix(matrix)

                                textPage?.also { page ->
                                    val pageNo = manager.pageIndexOf(page)
                                    // If findSuitPage picks another page, the text is moved from
                                    // the old page's materials to the new page's, and textPage
                                    // follows it.
                                    val targetPageNo = manager.findSuitPage(pageNo, text)
                                    if (pageNo == targetPageNo) {
                                        manager.addAction(page, action)
                                    } else {
                                        // If either page is missing, the handler returns false
                                        // here and skips the EditText's own handling of the
                                        // release.
                                        val fromPage = manager.getPage(pageNo) ?: return false
                                        val toPage = manager.getPage(targetPageNo) ?: return false
                                        fromPage.materials.remove(text)
                                        toPage.materials.add(text)
                                        action.moveMaterialWithPage(text, fromPage, toPage)
                                        manager.addAction(page, action)
                                        textPage = toPage
                                    }
                                }
                            }
                        }
                    }
                    XLog.dbg("UP")
                    return super.dispatchTouchEvent(ev)
                }
            }
        }
        // During a move, stylus events and events outside the branch above are swallowed;
        // otherwise they are handled normally.
        return if (moving) {
            true
        } else {
            super.dispatchTouchEvent(ev)
        }
    }
}
