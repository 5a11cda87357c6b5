/*
 * Estimates pointer velocity from events fed to addMovement, measured against the event four moves
 * back once enough have arrived, otherwise against the previous event.
 */
package com.obtenor.paint.utils

import android.view.MotionEvent

internal class XVelocityTracker {

    /**
     * Scales per-millisecond speed; the default gives pixels per 300 ms.
     */
    var veolictyUnit = 300f

    private var lastX = 0f
    private var lastY = 0f
    private var lastTime = 0L
    private var events: MutableList<MotionEvent> = mutableListOf()
    private var hasLast = false

    val xVelocity: Float
        get() = velocityX

    val yVelocity: Float
        get() = velocityY

    private var velocityX = 0f
    private var velocityY = 0f

    fun addMovement(event: MotionEvent) {
        // A down starts a new gesture, so it clears history and yields no velocity itself.
        if (event.isDown()) {
            hasLast = false
            events.clear()
        }
        if (hasLast) {
            if (events.size >= 4) {
                val dt = event.eventTime - events.first().eventTime
                // Oldest stored x 0 at 0 ms and this x 40 at 40 ms give 40 × 300 / 40 = 300.
                velocityX = (event.x - events.first().x) * veolictyUnit / dt
                velocityY = (event.y - events.first().y) * veolictyUnit / dt
                events.removeFirst()
            } else {
                val dt = event.eventTime - lastTime
                velocityX = (event.x - lastX) * veolictyUnit / dt
                velocityY = (event.y - lastY) * veolictyUnit / dt
            }
        }

        hasLast = true
        lastX = event.x
        lastY = event.y
        lastTime = event.eventTime
        events.add(MotionEvent.obtain(event))
    }


}
