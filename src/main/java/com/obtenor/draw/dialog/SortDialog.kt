/*
 * Shows a top-right popup where the user picks how the bookshelf's notes are ordered (custom,
 * name, date or type) and in which direction. onCreate inflates the layout, and initView wires the
 * option listeners and loads their label strings. show reads the saved mode and direction from the
 * activity's sharedPreferences, then highlights the current option with an arrow. A tap goes
 * through orderNote, which passes the mode and direction to the activity's sortNote and closes the
 * dialog.
 */
package com.obtenor.draw.dialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.obtenor.draw.R
import com.obtenor.draw.file.activity.BookshelfActivity
import com.obtenor.paint.utils.XLog

class SortDialog(activity: BookshelfActivity) :
    AlertDialog(activity, R.style.XDialog) {
    private var orderMode = 0
    private var sortDialog: SortDialog? = null
    private var type: TextView? = null
    private val activity: BookshelfActivity? = activity

    private var customText: String = ""
    private var nameText: String = ""
    private var dateText: String = ""
    private var typeText: String = ""

    private var location = window
    private var currentText: String = ""

    /**
     * 笔记本升序还是降序
     */
    private var isUp = true
    /**
     * Maps the stored SORT_TYPE code to its view and label: 0 custom, 1 name, 2 date, 4 type; any
     * other code leaves currentMode and currentText as they were.
     */
    private fun initCurrent() {
        activity?.run {
            orderMode = sharedPreferences.getInt(
                    "SORT_TYPE",
                    0
            )
            isUp = sharedPreferences.getBoolean("UP", true)
            when (orderMode) {
                0 -> {
                    currentMode = default_
                    currentText = customText
                }
                1 -> {
                    currentMode = name
                    currentText = nameText
                }
                2 -> {
                    currentMode = date
                    currentText = dateText
                }
                4 -> {
                    currentMode = type
                    currentText = typeText
                }
                else -> {
                }
            }
        }

    }

    private var currentMode: TextView? = null
    private fun initView() {
        XLog.dbg("sortdialogshow : initView")
        default_ = findViewById(R.id.tv_sort_custom)
        name = findViewById(R.id.tv_sort_name)
        date = findViewById(R.id.tv_sort_date)
        type = findViewById(R.id.tv_sort_type)
        findViewById<View>(R.id.back)?.setOnClickListener(View.OnClickListener {
            dismiss()
        })
        activity?.run {
            customText = resources.getString(R.string.sort_by_custom)
            nameText = resources.getString(R.string.sort_by_name)
            dateText = resources.getString(R.string.sort_by_date)
            typeText = resources.getString(R.string.sort_by_type)
        }
        // Custom order has no direction, so tapping it while it is already current just closes the
        // dialog without re-sorting.
        default_?.setOnClickListener { v: View? ->
            if (currentMode == default_) {
                dismiss()
                return@setOnClickListener
            }
            orderNote(0)
        }
        name?.setOnClickListener { v: View? -> orderNote(1) }
        date?.setOnClickListener { v: View? -> orderNote(2) }
        type?.setOnClickListener { v: View? -> orderNote(4) }
    }

    private var name: TextView? = null
    private var date: TextView? = null
    private var default_: TextView? = null
    /**
     * Tapping the current mode flips direction; for example, name ascending tapped again gives
     * sortNote(1, false). Tapping another mode keeps isUp, so date then sorts in the same
     * direction.
     */
    private fun orderNote(newOrderMode: Int) {
        if (orderMode == newOrderMode) {
            isUp = !isUp
        } else {
            // Deactivates the old option and restores its plain label, removing the arrow that
            // show appended.
            currentMode?.isActivated = false
            currentMode?.text = currentText
            orderMode = newOrderMode
        }

        activity?.sortNote(newOrderMode, isUp)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        XLog.dbg("sortdialogshow : onCreate")

        super.onCreate(savedInstanceState)
        window?.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
        setContentView(R.layout.sort_select_dialog_layout)
        window?.setWindowAnimations(R.style.DialogShow)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        initView()
        findViewById<View>(R.id.ll_sort_select)?.setOnClickListener { v: View? ->
            dismiss()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun show() {
        // Gravity is set before super.show so the window opens anchored at the top-right.
        window?.setGravity(Gravity.TOP or Gravity.RIGHT)
        super.show()
        // Runs after super.show, which creates the dialog on first show, so initView has already
        // found the views and loaded the label strings that initCurrent reads.
        initCurrent()
        currentMode?.isActivated = true
        // Custom order is highlighted but gets no arrow, since it has no direction.
        if (currentMode == default_) {
            currentMode?.text = currentText
            return
        }
        if (isUp) {
            currentMode?.text = "$currentText↑"
        } else {
            currentMode?.text = "$currentText↓"
        }
    }
}
