/*
 * A RecyclerView that can cap its measured width and height through the max_width and max_height
 * attributes. It also claims a touch gesture for itself once the finger moves more than 5.5dp from
 * where it went down. The limits are read once at construction, and onMeasure applies them after
 * the normal measurement. The down position stored in onInterceptTouchEvent is compared with each
 * later move of the same gesture.
 */
package com.obtenor.draw.views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.R
import com.obtenor.paint.utils.Utils

class MaxLimitRecyclerView @JvmOverloads constructor(
        context: Context?,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : RecyclerView(context!!, attrs, defStyle) {
    private var mMaxHeight: Int = -1
    private var mMaxWidth: Int = -1

    private var lastX: Float = 0.00f
    private var lastY: Float = 0.00f
    /**
     * Movement threshold in pixels; init replaces it with 5.5dp converted for the device.
     */
    private var distance: Float = 1.00f

    init {
        distance = Utils.dpiTopixel(context, 5.5f)

        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet?) {
        if (null != context && null != attrs) {
            var typedArray: TypedArray? = null
            try {
                typedArray = context.obtainStyledAttributes(
                        attrs,
                        R.styleable.MaxLimitRecyclerView
                )

                // When an attribute is absent the limit stays -1. When present but not a dimension
                // it also becomes -1.
                if (typedArray!!.hasValue(R.styleable.MaxLimitRecyclerView_max_height)) {
                    mMaxHeight = typedArray.getDimensionPixelOffset(
                            R.styleable.MaxLimitRecyclerView_max_height, -1)
                }

                if (typedArray.hasValue(R.styleable.MaxLimitRecyclerView_max_width)) {
                    mMaxWidth = typedArray.getDimensionPixelOffset(
                            R.styleable.MaxLimitRecyclerView_max_width, -1)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                typedArray?.recycle()
            }
        }
    }

    /**
     * Starts from RecyclerView's own decision. UP always returns false and DOWN records the start
     * point. A MOVE beyond distance on either axis returns true and asks ancestors not to
     * intercept, so an enclosing scrolling parent does not take the gesture. Example: with
     * distance 11px, a move from (100,100) to (105,112) exceeds it on y and is claimed.
     */
    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
        var isTouched = super.onInterceptTouchEvent(e)

        if (e != null) {
            when (e.actionMasked) {
                MotionEvent.ACTION_UP -> {
                    isTouched = false
                }

                MotionEvent.ACTION_DOWN -> {
                    lastX = e.x
                    lastY = e.y
                }

                MotionEvent.ACTION_MOVE -> {
                    val curX = e.x
                    val curY = e.y
                    val btX = Math.abs(curX - lastX)
                    val btY = Math.abs(curY - lastY)
                    if (btX > distance || btY > distance) {
                        requestDisallowInterceptTouchEvent(true)
                        isTouched = true
                    }
                }
            }
        }

        return isTouched
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The measured size is left alone when both limits are negative. Otherwise each side with
        // a non-negative limit is capped by it, including a limit of 0.
        val maxIgnore = mMaxHeight < 0 && mMaxWidth < 0
        if (maxIgnore) {
            return
        }

        val h = measuredHeight
        val w = measuredWidth
        val maxH = mMaxHeight
        val maxW = mMaxWidth
        // Example: a measured size of 800x600 with max_height 400 and no max_width becomes
        // 800x400. A side already within its limit keeps its measured size.
        setMeasuredDimension(if (maxW >= 0 && w > maxW) maxW else w, if (maxH >= 0 && h > maxH) maxH else h)
    }
}
