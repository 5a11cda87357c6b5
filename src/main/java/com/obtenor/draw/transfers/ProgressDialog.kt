/*
 * Floating, non-modal progress dialog for transfers that can also ask how to resolve a name
 * conflict or a backup overwrite. onCreate lets touches outside pass through to the windows behind
 * and fixes the width. It also wires close, drag, maximize and the two conflict buttons. showCover
 * switches the conflict panel between received-file mode and backup mode and stores isBackUp. The
 * rename and cover buttons read that flag to pick a listener, then mark transfersDialog.received
 * and dismiss. setProgress and showCover work on views from the layout that onCreate sets.
 */
package com.obtenor.draw.transfers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.obtenor.draw.DeviceUtils
import com.obtenor.draw.R
import com.obtenor.draw.views.SvgView

class ProgressDialog(context: Context, val transfersDialog: TransfersDialog) :
    AlertDialog(context, R.style.XDialog) {
    private var coverLayout: View? = null
    /**
     * Written by showCover and read by the rename and cover buttons to choose between
     * onBackupListener and onReceivedListener.
     */
    private var isBackUp = false
    var onReceivedListener: OnReceivedListener? = null
    var onBackupListener: OnBackupListener? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.trans_progress_dialog_layout)
        window?.apply {
            // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind.
            // FLAG_WATCH_OUTSIDE_TOUCH still delivers them as ACTION_OUTSIDE, which onTouchEvent
            // declines.
            setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            )
            setFlags(
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            )
            var size = Point()
            windowManager.defaultDisplay.getSize(size)
            attributes?.apply {
                // A fixed pixel width matters to the drag bounds below, which add params.width to
                // the tracked left edge.
                width = context.resources.getDimensionPixelSize(R.dimen.trans_progress_dialog_width)
                height = WindowManager.LayoutParams.WRAP_CONTENT
                setAttributes(this)
            }
        }
        setCanceledOnTouchOutside(false)
        coverLayout = findViewById(R.id.ll_cover)
        val root: ViewGroup? = findViewById(R.id.root)
        // Without root none of the listeners below are attached, so close, drag, maximize and the
        // conflict buttons do nothing.
        root ?: return
        findViewById<SvgView>(R.id.close).setOnClickListener {
            dismiss()
        }
        findViewById<SvgView>(R.id.move).setOnClickListener {

        }
        // Shared across touch events through the closure: downX and downY hold the last raw
        // pointer position, and moveX and moveY track the window's screen position for the bounds
        // checks.
        var downX = 0f
        var downY = 0f
        var moveX = 0f
        var moveY = 0f
        // Drag the dialog window, keeping it inside the screen and below the top 100 px
        findViewById<SvgView>(R.id.move).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    val location = IntArray(2)
                    root.getLocationOnScreen(location)
                    // Starts from root's screen x minus its x inside its parent, and from root's
                    // screen y.
                    moveX = location[0] - root.x
                    moveY = location[1].toFloat()
                }
                MotionEvent.ACTION_MOVE -> {
                    this.window?.let { window ->
                        val params = window.attributes
                        val offsetX = event.rawX - downX
                        val offsetY = event.rawY - downY
                        val xy = IntArray(2)
                        root.getLocationOnScreen(xy)
                        // The window moves by the pointer delta since the last event, and moveX
                        // and moveY take the same delta.
                        params.x = params.x + offsetX.toInt()
                        params.y = params.y + offsetY.toInt()
                        moveX += offsetX
                        moveY += offsetY
                        // Each check undoes this step's offset on params rather than placing the
                        // window exactly at the edge. Example: screen 1080, width 600, moveX 470
                        // and offsetX 20 give 490 + 600 > 1080, so moveX becomes 480 and params.x
                        // drops back by 20.
                        if (moveX + params.width > DeviceUtils.getScreenWidth(context)) {
                            moveX = (DeviceUtils.getScreenWidth(context) - params.width).toFloat()
                            params.x = params.x - offsetX.toInt()
                        }
                        if (moveX < 0) {
                            moveX = 0f
                            params.x = params.x - offsetX.toInt()
                        }
                        if (moveY + root.measuredHeight > DeviceUtils.getScreenHeight(context)) {
                            moveY =
                                (DeviceUtils.getScreenHeight(context) - root.measuredHeight).toFloat()
                            params.y = params.y - offsetY.toInt()
                        }
                        if (moveY < 100) {
                            moveY = 100f
                            params.y = params.y - offsetY.toInt()
                        }
                        window.attributes = params
                        // Resetting the anchor makes the next ACTION_MOVE yield only the new
                        // delta, not the total since ACTION_DOWN.
                        downX = event.rawX
                        downY = event.rawY
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the move view's own touch handling
            // still runs.
            false
        }
        // Swaps this compact dialog for the full transfersDialog.
        findViewById<SvgView>(R.id.maxi).setOnClickListener {
            dismiss()
            transfersDialog.show()
        }
        findViewById<SvgView>(R.id.pause)?.setOnClickListener {

        }
        // In backup mode this button is labelled skip and reports onBackupClick(true); otherwise
        // it asks for a rename. In both cases the panel is hidden, the hint text is restored and
        // the dialog closes.
        findViewById<Button>(R.id.rename)?.setOnClickListener {
            if (isBackUp) {
                onBackupListener?.onBackupClick(true)
            } else {
                onReceivedListener?.onRenameClicked()
            }
            showCover(false)
            findViewById<TextView>(R.id.tv_progress)?.setText(R.string.trans_hint)
            transfersDialog.received = true
            dismiss()
        }

        // Mirrors rename, but reports onBackupClick(false) or onCoverClicked.
        findViewById<Button>(R.id.cover)?.setOnClickListener {
            if (isBackUp) {
                onBackupListener?.onBackupClick(false)
            } else {
                onReceivedListener?.onCoverClicked()
            }
            showCover(false)
            findViewById<TextView>(R.id.tv_progress)?.setText(R.string.trans_hint)
            transfersDialog.received = true
            dismiss()
        }
    }

    /**
     * Outside touches are not passed to the default dialog handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            return false
        }
        return super.onTouchEvent(event)
    }

    fun setProgress(progress: String) {
        findViewById<TextView>(R.id.tv_progress)?.text = progress
    }

    /**
     * Hiding also resets isBackUp to the argument, which defaults to false, so the buttons'
     * showCover(false) leaves the dialog in received-file mode. noteName "a" appends a new line
     * with "(a)" to the exists hint; backup mode ignores it.
     */
    fun showCover(show: Boolean, isBackUp: Boolean = false, noteName: String = "") {
        coverLayout?.visibility = if (show) View.VISIBLE else View.GONE
        this.isBackUp = isBackUp
        if (show) {
            val note = if (noteName != "") "\n($noteName)" else ""
            findViewById<TextView>(R.id.tv_exist_hint).text =
                if (isBackUp) context.getString(R.string.trans_cover_hint) else context.getString(R.string.trans_exist) + note
            findViewById<Button>(R.id.cover).text = context.getString(R.string.trans_cover)
            findViewById<Button>(R.id.rename).text =
                if (isBackUp) context.getString(R.string.trans_skip) else context.getString(R.string.rename)
        }

    }

    /**
     * Receives the choice for an incoming file that already exists.
     */
    interface OnReceivedListener {
        fun onRenameClicked()
        fun onCoverClicked()
    }

    /**
     * Receives true for skip or false for overwrite in backup mode.
     */
    interface OnBackupListener {
        fun onBackupClick(isBackup: Boolean)
    }
}
