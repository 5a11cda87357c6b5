package com.obtenor.draw.crop.util

import android.content.Context

object UIUtil {
    /** dp to whole pixels, rounded. */
    @JvmStatic
    fun dip2px(context: Context, dpValue: Float): Int {
        return (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
