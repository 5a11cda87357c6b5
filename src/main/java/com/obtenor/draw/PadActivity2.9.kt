/*
 * Wires up a QR share dialog on PadActivity. The radio group shows the custom-page editor only for
 * the custom option, and cancel closes the popup. OK reads the password text, builds a page
 * selection from the checked option, and passes both to showQr. A separate button toggles whether
 * the password is masked, and lastInputMethod exposes a read-only field.
 */
package com.obtenor.draw

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupMenu
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PaintView
import com.obtenor.paint.core.MaterialLinkHelper
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import java.util.Collections

private var fillAlphaText : TextView? = null

fun PadActivity.shareQr() {
    mShareRadio?.setOnCheckedChangeListener { radioGrp, checkId->
        when(checkId) {
            R.id.all -> mShareCustomPageEditor?.hide()
            R.id.current_page -> mShareCustomPageEditor?.hide()
            R.id.custom_page -> mShareCustomPageEditor?.show()
        }
    }
    // Starts hidden so the editor appears only after the custom option is checked.
    mShareCustomPageEditor?.hide()
    mQRCodeCancelBtn?.setOnClickListener(View.OnClickListener {
        mQrSetPasswordWindow!!.dismiss()
    })
    mQRCodeOkBtn?.setOnClickListener {
        val text = mQrPasswordEditor?.text?.toString()
        // Without an activated panel manager the handler returns before the dismiss call, so the
        // window stays open.
        val pm = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener
        when (mShareRadio?.checkedRadioButtonId) {
            R.id.all -> {
                // Passes null rather than an index list for the all-pages option.
                showQr(text, null)
            }
            R.id.current_page -> showQr(text, Collections.singletonList(pm.currentPageIndex))
            R.id.custom_page -> {
                val pageText = mShareCustomPageEditor?.text?.toString()
                if (pageText != null) {
                    val pageList = ArrayList<Int>()
                    // Entries are 1-based page numbers or ranges, e.g. "1-3,5"
                    val segments = pageText.split(",")
                    for (segment in segments) {
                        try {
                            if (segment.contains("-")) {
                                val parts = segment.split("-")
                                if (parts.size >= 2) {
                                    // Converts 1-based input to 0-based indices, so "2-4" adds 1,
                                    // 2 and 3. A reversed range like "4-2" adds nothing, and
                                    // "1-2-3" uses the first and last parts, giving 0..2.
                                    val start = parts.first().trim().toInt() - 1
                                    val end = parts.last().trim().toInt() - 1
                                    for (i in start..end) {
                                        pageList.add(i)
                                    }
                                }
                            } else {
                                // A single entry such as "5" becomes index 4.
                                pageList.add(segment.trim().toInt() - 1)
                            }
                        }catch (pe:Exception) {
                            // A bad segment is logged and skipped, and the remaining segments are
                            // still parsed.
                            XLog.error("parse page", pe)
                        }
                    }
                    // If nothing parsed, showQr is skipped but the window is still dismissed
                    // below.
                    if(!pageList.isEmpty()){
                        showQr(text, pageList)
                    }
                }
            }
        }
        mQrSetPasswordWindow!!.dismiss()
    }
    mQrShowPassword!!.setOnClickListener {
        // Activated means the password is shown, so clicking masks it again.
        if (mQrShowPassword!!.isActivated) {
            mQrPasswordEditor!!.transformationMethod = PasswordTransformationMethod.getInstance()
            mQrShowPassword?.isActivated = false
        } else {
            mQrPasswordEditor!!.transformationMethod = HideReturnsTransformationMethod.getInstance()
            mQrShowPassword?.isActivated = true
        }
    }
}

val PadActivity.lastInputMethod get() = mLastInputMethod

