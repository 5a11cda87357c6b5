/*
 * RecyclerView that exposes a public draging flag for other code and calls an optional listener
 * after layout.
 */
package com.obtenor.draw.file.view

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

class NoteBookRecycleView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) :RecyclerView(context, attrs, defStyleAttr){

    var onLayoutChangedListener : OnLayoutChangedListener? = null
    var draging = false

    interface OnLayoutChangedListener {
        fun onLayout()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Only layout passes that changed the view's bounds reach the listener; repeated layouts
        // at the same bounds are not reported.
        if (changed) {
            onLayoutChangedListener?.onLayout()
        }
    }
}
