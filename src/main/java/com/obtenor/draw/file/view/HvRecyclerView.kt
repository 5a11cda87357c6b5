/*
 * RecyclerView that takes over a touch gesture from its children once the pointer moves past a
 * threshold from the down point on either axis. It then asks its parents to stop intercepting. The
 * threshold comes from Utils.dpiTopixel with 5.5 and is computed once, at construction.
 */
package com.obtenor.draw.file.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class HvRecyclerView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :RecyclerView(context, attrs, defStyleAttr){

    private var lastX : Float = 0F
    private var lastY : Float = 0F
    private var distance : Float = 1F

    init {
        distance = com.obtenor.paint.utils.Utils.dpiTopixel(context, 5.5f)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        var intercept = super.onInterceptTouchEvent(ev)
        if (ev == null) return intercept
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = ev.x
                lastY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                val xd = Math.abs(ev.x - lastX)
                val yd = Math.abs(ev.y - lastY)
                // Either axis alone is enough, so a mostly vertical move still intercepts if its
                // vertical part passes the threshold.
                if (xd > distance || yd > distance) {
                    intercept = true
                    requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_UP -> {
                // A release is never intercepted, whatever the move did.
                intercept = false
            }
        }
        return intercept
    }
}
