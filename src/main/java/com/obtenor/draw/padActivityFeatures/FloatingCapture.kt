/*
 * Shows a floating crop overlay in a system window so the user can pick a screen region, once the
 * app may draw over other apps. checkFloatViewPermission returns true when overlay permission is
 * granted; otherwise it shows at most one dialog leading to the system overlay settings and
 * returns false. createFloatingCapture builds the overlay when activity.viewCapture is empty,
 * records its screen offset into Edge after layout, and on OK hands Edge's rectangle to
 * activity.startCapture before removing the overlay.
 */
package com.obtenor.draw.padActivityFeatures

import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import com.obtenor.draw.DeviceUtils
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.crop.edge.Edge
import com.obtenor.draw.views.MessageDialog
import com.obtenor.paint.utils.Utils.runInUIThread
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class FloatingCapture(val activity: PadActivity) {
    /**
     * The permission dialog now on screen, or null; its dismiss listener clears it so a later call
     * can show a new one.
     */
    var mOverlayPermissionDialog: MessageDialog? = null

    /**
     * 检查是否获得\悬浮窗\权限，如果没有，去开启
     */
    fun checkFloatViewPermission(requestCode: Int): Boolean {
        if (Settings.canDrawOverlays(activity)) {
            return true
        }
        // Starts the obtenor DRAW action when the activity is not showing, before any dialog
        // logic.
        if (!activity.mShowing) {
            val intent = Intent("obtenor.intent.action.DRAW")
            activity.startActivity(intent)
        }
        // A dialog already on screen is left as is instead of stacking another.
        if (mOverlayPermissionDialog != null && mOverlayPermissionDialog!!.isShowing) {
            return false
        }
        val dialog = MessageDialog(activity)
        dialog.setMessage(R.string.goto_enable_overlay_permission)
        dialog.setButtonLeftOnClickListener(R.string.cancel, View.OnClickListener { v: View ->
            dialog.dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        })
        dialog.setButtonRightOnClickListener(R.string.go_and_set, View.OnClickListener { v: View ->
            dialog.dismiss()
            try {
                val intent =
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.packageName)
                    )
                // Passing requestCode lets the activity match the settings result to this request;
                // failing to open the settings screen is only logged.
                activity.startActivityForResult(intent, requestCode)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        })
        dialog.setOnDismissListener { dlg -> mOverlayPermissionDialog = null }
        mOverlayPermissionDialog = dialog
        dialog.show()
        return false
    }

    fun createFloatingCapture() {
        // Runs only on API 23 and above, where the overlay permission exists, and only when no
        // overlay view is present.
        if (Build.VERSION.SDK_INT >= 23 && activity.viewCapture == null) {
            if (!activity.checkFloatViewPermission(1012)) {
                return
            }

            val wmParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
            // TYPE_APPLICATION_OVERLAY is the overlay window type from Android O on; older
            // releases use TYPE_SYSTEM_ALERT.
            wmParams.type = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            else
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            wmParams.flags =
                wmParams.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            wmParams.format = PixelFormat.RGBA_8888

            val inflater = LayoutInflater.from(activity)
            activity.viewCapture = inflater.inflate(R.layout.layout_capture, null)

            activity.hideMoreWindow()

            val close = activity.viewCapture!!.findViewById<ImageView>(R.id.image_capture_close)
            close.setOnClickListener { v: View? ->
                activity.removeFloatCapture()
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
            val full = activity.viewCapture!!.findViewById<ImageView>(R.id.image_capture_full)
            full.setOnClickListener { v: View? ->
                SensorsDataAutoTrackHelper.trackViewOnClick(
                    v
                )
            }
            val tabToolbar = activity.viewCapture
            if (tabToolbar != null) {
                val viewTreeObserver: ViewTreeObserver = tabToolbar.getViewTreeObserver()
                if (viewTreeObserver != null) {
                    viewTreeObserver
                        .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                            // Records the real screen size and the overlay's on-screen position as
                            // Edge's offset, then unregisters the listener.
                            override fun onGlobalLayout() {
                                activity.mCaptureFullWidth =
                                    DeviceUtils.getScreenRealWidth(activity.applicationContext)
                                activity.mCaptureFullHeight =
                                    DeviceUtils.getScreenRealHeight(activity.applicationContext)
                                val location = IntArray(2)
                                activity.viewCapture!!.getLocationOnScreen(location)
                                Edge.offsetX = location[0]
                                Edge.offsetY = location[1]
                                full.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                            }
                        })
                }
            }

            Edge.keepLastLocation = true
            val ok = activity.viewCapture!!.findViewById<ImageView>(R.id.image_capture_ok)
            ok.setOnClickListener { v: View? ->
                val rect = Edge.getRect()
                // Hides both buttons when the rectangle sits too low: with a 100 px OK button and
                // a 2000 px screen, a bottom of 1900 gives 2050 > 2000.
                if (rect.bottom + ok.height * 1.5 > activity.mScreenHeight) {
                    ok.visibility = View.GONE
                    close.visibility = View.GONE
                } else {
                    ok.visibility = View.VISIBLE
                    close.visibility = View.VISIBLE
                }
                // The overlay is removed 400 ms later, after startCapture has already received the
                // rectangle.
                runInUIThread(400) {
                    activity.removeFloatCapture()
                }
                activity.startCapture(rect)
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }

            // The overlay appears only once it is added to the window manager here.
            if (activity.windowManager != null)
                activity.windowManager.addView(activity.viewCapture, wmParams)
        }
    }
}
