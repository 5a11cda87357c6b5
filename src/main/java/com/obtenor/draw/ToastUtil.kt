package com.obtenor.draw

import android.content.Context
import android.widget.Toast

object ToastUtil {
    /** A short toast; call on the UI thread. */
    @JvmStatic
    fun show(context: Context, text: String?) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
