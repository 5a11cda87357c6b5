/*
 * Shows a dismissible banner at the top of the activity window. showToast inflates the
 * header_toast layout, attaches it to the decor view's root and slides its content panel in. The
 * panel is dismissed by a tap, which also reports the click and may open a URL. It is also
 * dismissed by an upward drag of more than half its height, or after a 15-second delay unless
 * immediate is set. Every dismissal goes through dismissView, which plays the slide-out animation
 * and removes the inflated view only when that animation ends. The four coordinate fields hold
 * per-gesture state shared by every toast this instance shows.
 */
package com.obtenor.draw.views

import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.paint.utils.Utils
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import kotlin.math.abs

class WindowHeadToast(val activity: NoteBaseActivity) : View.OnTouchListener {
    /**
     * Auto-dismiss delay in milliseconds, handed to Utils.runInUIThread.
     */
    private val defaultShowTime = 15000
    /**
     * Raw screen coordinates of the last ACTION_DOWN; they are compared with the release point to
     * tell a tap from a drag.
     */
    private var downX = 0f
    private var downY = 0f
    private var moveY = 0f
    /**
     * The panel's y when the gesture began, so a drag moves the panel relative to where it started
     * rather than from 0.
     */
    private var saveY = 0f

    /**
     * 在页面顶部显示通知
     *
     * @param immediate 为 true 时不自动消失
     * @param url 点击后打开的链接
     */
    fun showToast(
        title: String,
        message: String,
        immediate: Boolean = false,
        url: String? = null,
        id: String = ""
    ) {
        //添加到根布局
        val rootView =
            activity.window.decorView.rootView as ViewGroup
        val view = activity.inflaterLayout(R.layout.header_toast)
        val content = view.findViewById<View>(R.id.content)
        val titleObj = view.findViewById<TextView>(R.id.title)
        if (titleObj != null) {
            titleObj.text = title
        }
        val messageObj = view.findViewById<TextView>(R.id.message)
        if (messageObj != null) {
            messageObj.text = message
        }
        // Added over the whole window content, so the banner overlays the activity without taking
        // part in its layout.
        rootView.addView(view)
        val anim = AnimationUtils.loadAnimation(activity, R.anim.view_slide_in_from_top)
        content.startAnimation(anim)
        content.setOnClickListener {
            SensorsCollection.pushClick(activity.title.toString(), "", "push", id, title, "")

            // Dismissal starts before the URL is opened, and the view is removed later, when the
            // slide-out animation ends.
            dismissView(rootView, view, content)
            if (url != null && url.isNotEmpty()) {
                try {
                    val intent = Intent()
                    intent.action = "android.intent.action.VIEW"
                    intent.data = Uri.parse(url)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                } catch (e: Exception) {
                }
            }

            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        content.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    this.downY = event.rawY
                    this.downX = event.rawX
                    this.moveY = event.rawY
                    this.saveY = content.y
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // Dismisses only when the finger ends up more than half the panel height above
                    // where it went down; for a 200px panel, a 120px upward swipe dismisses it and
                    // an 80px one does not.
                    if (downY - event.rawY > content.height / 2) {
                        dismissView(rootView, view, content)
                    }
                    //滑动距离
                    if (abs(downY - event.rawY) < 10 && abs(downX - event.rawX) < 10) {
                        // Movement under 10px on both axes counts as a tap and runs the click
                        // handler set above.
                        v.callOnClick()
                    }
                }
                else -> {
                    // Follows the finger from the starting y; the clamp lets the panel move up but
                    // never below its resting top of 0.
                    val finalY = event.rawY - downY + saveY
                    content.y = if (finalY > 0f) 0f else finalY
                }
            }
            true
        }
        if (!immediate) {
            Utils.runInUIThread(defaultShowTime) {
                dismissView(rootView, view, content)
            }
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return false
    }

    private fun dismissView(
        rootView: ViewGroup,
        view: View,
        content: View
    ) {
        val anim = AnimationUtils.loadAnimation(activity, R.anim.view_slide_out_to_top)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                rootView.removeView(view)
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        content.startAnimation(anim)
    }

}
