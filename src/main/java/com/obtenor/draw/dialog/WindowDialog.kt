/*
 * Extends the bubble dialog so callers can read back the content view they set and the bubble's
 * placement. The placement comes from the parent's private mPosition field, read by reflection
 * each time position is accessed.
 */
package com.obtenor.draw.dialog

import android.content.Context
import android.os.Bundle
import android.view.View

import com.obtenor.paint.utils.XLog
import com.xujiaji.happybubble.BubbleDialog

class WindowDialog(context: Context) : BubbleDialog(context) {
    var layoutView: View? = null
        private set

    // Reads BubbleDialog's private mPosition field via reflection
    val position: Position?
        get() {
            // Returns null and logs the error if the field cannot be found or read, or if its
            // value is not a Position.
            return try {
                val field = BubbleDialog::class.java.getDeclaredField("mPosition")
                field.isAccessible = true
                field[this] as Position
            } catch (e: Exception) {
                XLog.errorCurrent(e)
                null
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when(position) {
            Position.RIGHT -> {
            }
            Position.LEFT -> {
            }
            Position.TOP -> {
            }
            Position.BOTTOM -> {
            }
            else -> {
            }
        }
    }

    override fun setBubbleContentView(layoutView: View): BubbleDialog {
        // The view is recorded before delegating, and the parent's return value is passed through
        // so calls can still be chained.
        this.layoutView = layoutView
        return super.setBubbleContentView(layoutView)
    }
}
