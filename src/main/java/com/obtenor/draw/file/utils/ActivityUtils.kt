/*
 * Companion helpers that show bubble hints and start an APK install. The two guide-hint methods
 * read a per-key counter from the given SharedPreferences and build a black-text BubbleDialog
 * after a delay through Utils.runInUIThread. The bubble stays uncancelable until a second delayed
 * call, and the incremented counter is stored with commit, so each hint appears at most maxCount
 * times across launches. showHint shows the same kind of bubble with no counter, and installApk
 * hands a file path to the system installer as a FileProvider content Uri on API 24 and later, or
 * as a file Uri below that.
 */
package com.obtenor.draw.file.utils

import android.animation.LayoutTransition
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.obtenor.draw.BaseActivity
import com.xujiaji.happybubble.BubbleDialog

import java.io.File

class ActivityUtils {

    companion object {
        /**
         * Returns true when the hint is scheduled and false when the activity is finishing or the
         * counter has reached maxCount. For example, with maxCount 3 and a stored 2 it shows the
         * bubble and stores 3, and the next call returns false without showing anything.
         */
        fun showGuidHint(activity: Activity, sp: SharedPreferences, view: View?,
                         @StringRes text: Int, maxCount: Int, spKey: String,
                         delay: Int = 10, dismissDelay: Int = 800,
                         position: BubbleDialog.Position = BubbleDialog.Position.BOTTOM, listener : DialogInterface.OnDismissListener? = null): Boolean {
            if (activity.isFinishing) return false
            // The count is read once here. The lambda below increments this captured copy, so the
            // stored value is written only after the bubble has been shown.
            var guideTime = sp.getInt(spKey, 0)
            if (guideTime < maxCount) {
                com.obtenor.paint.utils.Utils.runInUIThread(delay) {
                    val contentView = TextView(activity)
                    contentView.setTextColor(Color.BLACK)
                    contentView.setText(text)
                    val dialog = BubbleDialog(activity).setBubbleContentView(contentView)
                    if (view != null) {
                        dialog.setClickedView(view)
                    }
                    dialog.setPosition(position)
                    dialog.setCancelable(false)
                    dialog.show()
                    // Until this second delayed call runs, Back and outside touches cannot dismiss
                    // the bubble.
                    com.obtenor.paint.utils.Utils.runInUIThread(dismissDelay) {
                        dialog.setCancelable(true)
                    }
                    dialog.setOnDismissListener(listener)
                    guideTime++
                    val editor = sp.edit()
                    editor.putInt(spKey, guideTime)
                    editor.commit()
                }
                // True means only that the bubble was scheduled; it appears later, when
                // runInUIThread runs the lambda.
                return true
            }
            return false
        }

        /**
         * Uses the same counting rule as showGuidHint, but the bubble points at the coordinates x,
         * y instead of a view, takes no dismiss listener and returns nothing.
         */
        fun showGuidHintPositoin(activity: Activity, sp: SharedPreferences, x: Int, y: Int,
                                 @StringRes text: Int, maxCount: Int, spKey: String, delay: Int = 10, dismissDelay: Int = 800
                                 , position: BubbleDialog.Position = BubbleDialog.Position.BOTTOM) {

            var guideTime = sp.getInt(spKey, 0)
            if (guideTime < maxCount) {
                com.obtenor.paint.utils.Utils.runInUIThread(delay) {
                    val contentView = TextView(activity)
                    contentView.setTextColor(Color.BLACK)
                    contentView.setText(text)
                    val dialog = BubbleDialog(activity).setBubbleContentView(contentView)
                    dialog.setPosition(position)
                    dialog.setCancelable(false)
                    dialog.setClickedPosition(x, y)
                    dialog.show()
                    com.obtenor.paint.utils.Utils.runInUIThread(dismissDelay) {
                        dialog.setCancelable(true)
                    }
                    guideTime++
                    val editor = sp.edit()
                    editor.putInt(spKey, guideTime)
                    editor.commit()
                }
            }
        }

        /**
         * A bubble hint at view with no shown-count limit: the text, wrapped at width, after a
         * picture of pictureWidth x pictureHeight. With cancelable false only Back closes it.
         */
        fun showHint(activity: Activity, text: String, view: View?, width: Int, cancelable: Boolean,
                     @DrawableRes picture: Int, pictureWidth: Int, pictureHeight: Int,
                     transition: LayoutTransition?) {
            if (activity.isFinishing) return
            val contentView = TextView(activity)
            contentView.setTextColor(Color.BLACK)
            contentView.maxWidth = width
            contentView.text = text
            // If picture yields no drawable, only the text is shown. setCompoundDrawables uses
            // exactly the bounds set here, so for pictureWidth 40 the image is 40 wide with a 20
            // gap before the text.
            ContextCompat.getDrawable(activity, picture)?.let {
                it.setBounds(0, 0, pictureWidth, pictureHeight)
                contentView.setCompoundDrawables(it, null, null, null)
                contentView.compoundDrawablePadding = pictureWidth / 2
            }
            val container = LinearLayout(activity)
            // The LinearLayout wrapper is what carries the given LayoutTransition; a null
            // transition means no animation.
            container.layoutTransition = transition
            container.addView(contentView)
            val dialog = BubbleDialog(activity).setBubbleContentView(container)
            if (view != null) {
                dialog.setClickedView(view)
            }
            dialog.setCanceledOnTouchOutside(cancelable)
            dialog.show()
        }

        fun installApk(activity: Activity, path: String) {
            val intent = Intent()
            //执行动作
            intent.action= Intent.ACTION_VIEW
            val apkuri : Uri
            // From API 24, a file Uri sent in an Intent throws FileUriExposedException for apps
            // targeting that level, so the path becomes a content Uri under the app's FileProvider
            // authority.
            if (Build.VERSION.SDK_INT >= 24) {
                val builder = StrictMode.VmPolicy.Builder()
                StrictMode.setVmPolicy(builder.build())
                apkuri = FileProvider.getUriForFile(activity, "com.obtenor.draw.fileprovider", File(path))
                try {
                    // Any failure of this grant is ignored, and the install still starts.
                    activity.grantUriPermission(activity.packageName, apkuri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (e : Exception) {

                }
            } else {
                apkuri= Uri.fromFile(File(path));
            }

            //执行的数据类型
            intent.setDataAndType(apkuri, "application/vnd.android.package-archive")
            //给目标应用一个临时授权
            intent.flags= Intent.FLAG_ACTIVITY_NEW_TASK

            intent.flags=Intent.FLAG_GRANT_READ_URI_PERMISSION

            // The package-archive MIME type set above is what lets the system installer resolve
            // this ACTION_VIEW intent.
            activity.startActivity(intent)
        }
    }


}
