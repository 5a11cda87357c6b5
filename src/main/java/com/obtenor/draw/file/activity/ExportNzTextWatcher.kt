/*
 * Checks the export name on every edit: it hides the tip, disables confirm and copies the field
 * into nzName, and only a non-empty name gets the .np suffix and re-enables confirm.
 */
package com.obtenor.draw.file.activity

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.TextView

class ExportNzTextWatcher(
        private val mTipsText: TextView,
        private val mConfirm: Button,
        private val activity: BookshelfActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
        mTipsText.visibility = View.GONE
        mConfirm.isEnabled = false
        // nzName is rebuilt from the field on each edit, so the suffix is never doubled: typing
        // "abc" gives "abc.np".
        activity.nzName = activity.mNzName!!.text.toString()
        // Both tests check the same thing, and an empty field leaves confirm disabled.
        if (activity.nzName!!.isEmpty() || activity.nzName == "") {
            // 书名为空
        } else {
            activity.nzName = activity.mNzName!!.text.toString()
            //添加后缀名
            activity.nzName += ".np"
            mConfirm.isEnabled = true
        }
    }

}
