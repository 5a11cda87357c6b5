package com.obtenor.draw

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * Screen sizes in pixels. The plain sizes leave out the system bars, the real sizes cover the
 * whole display.
 */
object DeviceUtils {

    @JvmStatic
    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    @JvmStatic
    fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }

    @JvmStatic
    fun getScreenRealWidth(context: Context): Int {
        return realMetrics(context).widthPixels
    }

    @JvmStatic
    fun getScreenRealHeight(context: Context): Int {
        return realMetrics(context).heightPixels
    }

    private fun realMetrics(context: Context): DisplayMetrics {
        val dm = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealMetrics(dm)
        return dm
    }
}
