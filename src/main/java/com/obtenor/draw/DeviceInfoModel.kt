package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

/**
 * Device facts sent along with a feedback report.
 */
object DeviceInfoModel {

    @JvmStatic
    fun getPhoneModel(): String {
        return Build.MODEL
    }

    @JvmStatic
    fun getOS(): String {
        return "Android " + Build.VERSION.RELEASE
    }

    /** Full display size, e.g. "1920x1200". */
    @JvmStatic
    fun getResolution(context: Context): String {
        return DeviceUtils.getScreenRealWidth(context).toString() + "x" + DeviceUtils.getScreenRealHeight(context)
    }

    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getDeviceNo(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    @JvmStatic
    fun getNetOperator(context: Context): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return telephony?.networkOperatorName ?: ""
    }

    /** "WIFI", "MOBILE", "ETHERNET", "OTHER", or "NONE" without a connected network. */
    @JvmStatic
    fun getNetMode(context: Context): String {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val capabilities = connectivity?.getNetworkCapabilities(connectivity.activeNetwork) ?: return "NONE"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "OTHER"
        }
    }
}
