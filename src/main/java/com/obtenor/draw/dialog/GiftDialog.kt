/*
 * Shows a gift offer whose receive button reports taps to a caller-supplied IOReceiveListener,
 * while the close icon simply dismisses the dialog. onCreate inflates the layout, looks up the
 * views and, for non-Chinese locales, shrinks the text. The receive button is handled twice: a
 * touch listener changes its color while pressed, and the click listener forwards the tap.
 */
package com.obtenor.draw.dialog

import android.os.Bundle
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.paint.utils.Utils

class GiftDialog(private var activity: NoteBaseActivity) : AlertDialog(activity, R.style.XDialog), View.OnClickListener {

    /**
     * These view fields stay null until onCreate runs, which happens when the dialog is first
     * shown.
     */
    var receive: TextView? = null
    var cancel: ImageView? = null
    var text1: TextView? = null
    var text2: TextView? = null
    /**
     * Must be set before the user taps receive; if it is null, the tap does nothing and the dialog
     * stays open.
     */
    var ioReceiveListener: IOReceiveListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

         // Let the dialog take focus and receive input method events
         window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

         setContentView(R.layout.gifts_dialog_layout)

         window?.setWindowAnimations(R.style.DialogShow)
            setCanceledOnTouchOutside(true)

        receive = findViewById<View>(R.id.gift_receive) as TextView
        cancel = findViewById<View>(R.id.gift_dialog_cancel) as ImageView
        text1 = findViewById<View>(R.id.tv_text1) as TextView
        text2 = findViewById<View>(R.id.tv_text2) as TextView

        // setPadding takes raw pixels, while the textSize setter and the explicit COMPLEX_UNIT_SP
        // call both use scaled pixels.
        if (!Utils.isZh(context)) {
            text1?.textSize = 20f
            text2?.textSize = 18f
            text1?.setPadding(0, 12, 0, 8)
            findViewById<TextView?>(R.id.gift_active)?.setTextSize(TypedValue.COMPLEX_UNIT_SP,  10f)
        }

        receive?.setOnClickListener(this)
        // Returning false leaves the event unconsumed, so the click listener registered above
        // still fires after ACTION_UP.
        receive!!.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    receive?.setTextColor(context.getColor(R.color.text_cannot_edit_color))
                }
                MotionEvent.ACTION_UP -> {
                    receive?.setTextColor(context.getColor(R.color.white))
                }
            }
            false
        }

        cancel?.setOnClickListener {
            dismiss()
        }
    }

    override fun onClick(view: View?) {
        when(view?.id) {
            R.id.gift_receive -> {
                 // The dialog is not dismissed here; the listener receives it so it can close the
                 // dialog itself.
                 ioReceiveListener?.onReceiveGift(this)
            }
        }
    }

    interface IOReceiveListener {
        fun onReceiveGift(dialog: GiftDialog)
    }
}
