/*
 * Shows short text notices either as platform Toasts or as a popup inflated from pop_message and
 * added to the activity's content frame. The show and showAuto overloads choose between the two:
 * show uses the in-view popup only on devices flagged by PanelUtils that run API 23 or later
 * without overlay permission, and otherwise uses a short Toast, while showAuto first moves to the
 * UI thread. The companion fields hold the latest popup text view and its fade-out animation, so
 * showByView can clear the previous popup before adding a new one and dismissText can hide it.
 * showByView is synchronized on the companion object.
 */
package com.obtenor.draw.utils

import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.obtenor.draw.R
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide

class PopToast {

    companion object {
        private var disappearAnimation: Animation? = null
        private var showingTextView: TextView? = null

        /**
         * Display durations in milliseconds, passed to postDelayed in showByView: 2500 by default
         * and 1500 for the fallback path taken from show.
         */
        const val defaultShowTime: Long = 2500
        const val shortShowTime: Long = 1500

        /**
         * 显示不会阻塞的 toast 提示
         * @param activity 需要展示 toast 的 activity
         * @param message  提示的信息
         */
        fun show(activity: Activity, message: String) {
            // The version check guards Settings.canDrawOverlays, which exists only from API 23.
            if (PanelUtils.isLenovoDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(activity)) {
                showByView(activity, message, shortShowTime)
            } else {
                Toast.makeText(
                    activity, message,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * Posts to the UI thread through Utils.runInUIThread before touching any view. An Activity
         * goes through show and so gets the same popup-or-Toast choice, while any other Context
         * gets a plain short Toast.
         */
        fun showAuto(context: Context, msg: String) {
            Utils.runInUIThread {
                if (context is Activity) {
                    show(context, msg)
                } else {
                    Toast.makeText(
                        context, msg,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        /**
         * Unlike showAuto, an Activity always gets the in-view popup with the given duration. This
         * path does not switch threads itself, so for the Activity case the caller must already be
         * on the UI thread.
         */
        fun showAutoByView(context: Context, msg: String, showTime: Long = defaultShowTime) {
            if (context is Activity) {
                showByView(context, msg, showTime)
            } else {
                showAuto(context, msg)
            }
        }

        /**
         * A context that is not an Activity shows nothing here.
         */
        fun showAutoLongTime(context: Context, msg: String) {
            if (context is Activity) {
                showLongTime(context, msg)
            }
        }

        /**
         * 在 activity 的内容视图上添加不会阻塞的提示
         * @param activity
         * @param message
         */
        @Synchronized
        fun showByView(activity: Activity, message: String, showTime: Long = defaultShowTime) {
            // Returns silently when the window has no content frame, so no popup and no timer are
            // created.
            val infoContainer = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
            if (infoContainer == null) {
                return
            }

            val inflater: LayoutInflater = activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The popup is inflated without a parent, so the layout params below are the ones used
            // when it is added.
            val popup = inflater.inflate(R.layout.pop_message, null) as ViewGroup

            val info = popup.findViewById<TextView>(R.id.info)
            info.text = message

            val infoLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            info.setTextIsSelectable(true)

            infoContainer.addView(popup, infoLayoutParams)

            // 弹出动画
            val bascpopup_fade_in = AnimationUtils.loadAnimation(activity, R.anim.basepopup_fade_in)
            info.startAnimation(bascpopup_fade_in)

            // 终止之前的未完成的消失动画
            showingTextView?.let {
                // Cleans up the previously shown popup. It hides the old text, cancels the old
                // fade-out, and detaches the text view. It then climbs from that view's parent to
                // the ancestor sitting directly in the content frame and removes it, so earlier
                // popups do not pile up. Any exception raised during removal is swallowed.
                it.hide()
                disappearAnimation?.cancel()
                try {
                    val p = it.parent
                    if (p != null) {
                        val parentView = p as ViewGroup
                        parentView.removeView(it)
                        // Also take the old popup itself out of the content container.
                        var popupView: ViewGroup = parentView
                        while (popupView.parent is ViewGroup
                            && (popupView.parent as ViewGroup).id != android.R.id.content) {
                            popupView = popupView.parent as ViewGroup
                        }
                        (popupView.parent as? ViewGroup)?.removeView(popupView)
                    }
                } catch (e: java.lang.Exception) {
                }
            }

            // After showTime ms the fade-out starts, and when it ends the popup is removed from
            // the same container it was added to. The animation is kept in disappearAnimation so
            // that a later showByView or dismissText can cancel it.
            info.postDelayed({
                // 消失动画
                val bascpopup_fade_out = AnimationUtils
                    .loadAnimation(activity, R.anim.basepopup_fade_out)
                bascpopup_fade_out.setAnimationListener(object :
                    Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                    override fun onAnimationStart(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        infoContainer.removeView(popup)
                    }
                })
                info.startAnimation(bascpopup_fade_out.also { disappearAnimation = it })
            }, showTime)
            // This is recorded last so the cleanup above acts on the previous popup and not on
            // this one.
            showingTextView = info
        }

        fun showLongTime(activity: Activity, message: String) {
            Toast.makeText(
                activity, message,
                Toast.LENGTH_LONG
            ).show()
        }

        /**
         * Resource-id counterpart of showAuto; for non-Activity contexts Toast.makeText takes the
         * id directly.
         */
        fun showAuto(context: Context, res: Int) {
            Utils.runInUIThread {
                if (context is Activity) {
                    show(context, res)
                } else {
                    Toast.makeText(
                        context, res,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        /**
         * Resolves the string from the activity's resources and goes through the text overload, so
         * the same popup-or-Toast choice applies.
         */
        fun show(activity: Activity, res: Int) {
            val info = activity.resources.getString(res)
            show(activity, info)
        }

        /**
         * Hides the current popup text and cancels its pending fade-out, if either exists.
         */
        fun dismissText() {
            showingTextView?.hide()
            disappearAnimation?.cancel()
        }
    }

}
