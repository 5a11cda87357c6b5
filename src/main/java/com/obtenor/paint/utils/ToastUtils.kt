/*
 * Shows one short toast at a time on the UI thread, cancelling the previous one so messages
 * replace each other instead of queueing.
 */
package com.obtenor.paint.utils

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast

class ToastUtils {

    companion object {
        private var toast: Toast? = null

        @SuppressLint("ShowToast")
        fun showToast(context: Context, strId: Int) {
            Utils.runInUIThread {
                if (toast == null) {
                    // The application context keeps the static toast from holding an activity.
                    toast = Toast.makeText(context.applicationContext, strId, Toast.LENGTH_SHORT)
                } else {
                    toast?.cancel()
                    toast = Toast.makeText(context.applicationContext, strId, Toast.LENGTH_SHORT)
                }
                toast?.show()
            }
        }
    }

}
