/*
 * Small helpers for canvases, views, rectangles, motion events and floats written as extensions,
 * followed by plain-function and property wrappers that forward to them.
 */
package com.obtenor.paint.utils

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

//扩展函数

internal fun Canvas.clean() {
    // CLEAR mode wipes every pixel to transparent; drawing a transparent color in the default mode
    // would leave the canvas unchanged.
    this.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
}

internal fun View.show() {
    this.visibility = View.VISIBLE
}

/**
 * GONE also frees the view's layout space, unlike INVISIBLE.
 */
internal fun View.hide() {
    this.visibility = View.GONE
}

internal fun View.visible(): Boolean {
    return this.visibility == View.VISIBLE
}

/**
 * False for negative indexes, indexes at or past the size, and any index into an empty list.
 */
internal fun inList(index: Int, lists: List<*>): Boolean {
    return index in lists.indices
}

/**
 * Grows each side by v in place and returns the same object; a negative v shrinks it.
 */
internal fun RectF.outset(v: Float): RectF {
    this.left -= v
    this.right += v
    this.top -= v
    this.bottom += v
    return this
}

internal fun Rect.outset(v: Int): Rect {
    this.left -= v
    this.right += v
    this.top -= v
    this.bottom += v
    return this
}

internal fun Rect.setWithCenter(centerX: Int, centerY: Int, width: Int, height: Int): Rect {
    // Integer halving drops odd remainders: center 10 and width 5 give left 8, right 12, so the
    // result is 4 wide.
    val halfWidth = width / 2
    val halfHeight = height / 2
    this.left = centerX - halfWidth
    this.right = centerX + halfWidth
    this.top = centerY - halfHeight
    this.bottom = centerY + halfHeight
    return this
}

internal fun RectF.setWithCenter(centerX: Float, centerY: Float, width: Float, height: Float): RectF {
    val halfWidth = width / 2
    val halfHeight = height / 2
    this.left = centerX - halfWidth
    this.right = centerX + halfWidth
    this.top = centerY - halfHeight
    this.bottom = centerY + halfHeight
    return this
}

/**
 * toInt truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
 */
internal fun RectF.toRect(): Rect {
    return Rect(this.left.toInt(), this.top.toInt(), this.right.toInt(), this.bottom.toInt())
}

internal fun Rect.toRectF(): RectF {
    return RectF(this.left.toFloat(), this.top.toFloat(), this.right.toFloat(), this.bottom.toFloat())
}

/**
 * UP, CANCEL and action code 212 all count as the end of a gesture.
 */
internal fun MotionEvent.isUp() = when (actionMasked) {
    MotionEvent.ACTION_UP -> true
    MotionEvent.ACTION_CANCEL -> true
    212 -> true
    else -> false
}

internal fun MotionEvent.isDown() = actionMasked == MotionEvent.ACTION_DOWN

/**
 * Looks only at the first pointer's tool type.
 */
internal fun MotionEvent.isFinger() =
    getToolType(0) == MotionEvent.TOOL_TYPE_FINGER

internal fun MotionEvent.isStylus() =
    getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS

internal fun Float.isZero() = Utils.isFloatEqual(this, 0f)

// The same functions in the other call forms the code uses: plain calls and properties.
@JvmName("showView") internal fun show(v: View) = v.show()
@JvmName("hideView") internal fun hide(v: View) = v.hide()
@JvmName("visibleView") internal fun visible(v: View) = v.visible()
@JvmName("intInList") internal fun Int.inList(lists: List<*>) = inList(this, lists)
@JvmName("outsetRect") internal fun outset(rect: Rect, v: Int) = rect.outset(v)
@JvmName("outsetRectF") internal fun outset(rect: RectF, v: Float) = rect.outset(v)
@JvmName("rectFToRect") internal fun toRect(rect: RectF) = rect.toRect()
@JvmName("rectToRectF") internal fun toRectF(rect: Rect) = rect.toRectF()
/**
 * The getter of an is-prefixed property compiles to isUp(MotionEvent), the same JVM signature as
 * the extension function, so it needs its own JvmName.
 */
internal val MotionEvent.isUp @JvmName("isUpEvent") get() = isUp()
internal val MotionEvent.isDown @JvmName("isDownEvent") get() = isDown()
@JvmName("eventIsUp") internal fun isUp(event: MotionEvent) = event.isUp()
@JvmName("eventIsDown") internal fun isDown(event: MotionEvent) = event.isDown()
@JvmName("eventIsStylus") internal fun isStylus(event: MotionEvent) = event.isStylus()
