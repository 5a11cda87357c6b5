/*
 * RelativeLayout whose touch dispatch override only forwards to RelativeLayout, so it dispatches
 * touches exactly like one.
 */
package com.obtenor.draw.file.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout

class NoteTextLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): RelativeLayout(context, attrs, defStyle) {

    override fun dispatchTouchEvent(ev: MotionEvent?) = super.dispatchTouchEvent(ev)
}
