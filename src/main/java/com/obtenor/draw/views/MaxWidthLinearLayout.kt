/*
 * Caps this LinearLayout's width at the pixel size from the max_width attribute, and leaves height
 * measurement to the superclass.
 */
package com.obtenor.draw.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import com.obtenor.draw.R

class MaxWidthLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr :Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    private var maxWidth: Int = Int.MAX_VALUE

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout)
        // The Int.MAX_VALUE default means the width is not capped when the attribute is absent.
        maxWidth = typedArray.getDimensionPixelOffset(R.styleable.MaxWidthLinearLayout_max_width, Int.MAX_VALUE)
        typedArray.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(widthMeasureSpec)
        val maxWidth = MeasureSpec.makeMeasureSpec(maxWidth, mode)
        // Both specs carry the same mode bits, so comparing the packed integers compares their
        // sizes, and the smaller spec is passed on.
        if (widthMeasureSpec > maxWidth) {
            super.onMeasure(maxWidth, heightMeasureSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }

    }
}
