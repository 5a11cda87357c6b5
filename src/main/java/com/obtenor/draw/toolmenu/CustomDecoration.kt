/*
 * Draws dividers between RecyclerView items, using the theme's android:listDivider drawable unless
 * setDrawable replaces it. getItemOffsets reserves the divider's height (vertical) or width
 * (horizontal) after each item. onDraw paints the divider into that gap along the item's bottom or
 * right edge, shifted by the item's translation. The last adapter item gets a divider only when
 * mIsShowBottomDivider is set. Orientation is checked at construction through setOrientation.
 */
package com.obtenor.draw.toolmenu

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class CustomDecoration(
        context: Context,
        orientation: Int,
        private val mIsShowBottomDivider: Boolean
) : RecyclerView.ItemDecoration() {
    /**
     * Null when the theme defines no listDivider; in that case offsets are zero and onDraw returns
     * early.
     */
    private var mDivider: Drawable? = null
    private var mOrientation = 0
    /**
     * Reused for every child on every frame, so drawing allocates no Rect.
     */
    private val mBounds = Rect()
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.layoutManager == null || mDivider == null) {
            return
        }
        if (mOrientation == VERTICAL) {
            drawVertical(c, parent, state)
        } else {
            drawHorizontal(c, parent, state)
        }
    }

    // Reserves room for the divider after each item; the last item gets none unless mIsShowBottomDivider is set.
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (mDivider == null) {
            outRect.set(0, 0, 0, 0)
            return
        }
        if (mOrientation == VERTICAL) {
            // Holds the last adapter index: with 5 items it is 4, so position 4 gets no gap.
            val childCount = state.itemCount - 1
            val childPosition = parent.getChildAdapterPosition(view)
            if (!mIsShowBottomDivider && childPosition >= childCount) {
                outRect.set(0, 0, 0, 0)
            } else {
                // A divider 2 tall leaves a 2-pixel gap under each item, and drawVertical paints
                // into that gap.
                outRect.set(0, 0, 0, mDivider!!.intrinsicHeight)
            }
        } else {
            val childCount = state.itemCount - 1
            val childPosition = parent.getChildAdapterPosition(view)
            if (!mIsShowBottomDivider && childPosition >= childCount) {
                outRect.set(0, 0, 0, 0)
            } else {
                outRect.set(0, 0, mDivider!!.intrinsicWidth, 0)
            }
        }
    }

    private fun drawVertical(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        c.save()
        var left: Int
        var right: Int
        // With clipToPadding, dividers are clipped to the inner area and start and end at the
        // padding; otherwise they span the full width.
        if (parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            c.clipRect(left, parent.paddingTop, right,
                    parent.height - parent.paddingBottom)
        } else {
            left = 0
            right = parent.width
        }
        val childCount = parent.childCount
        val childAdapterCount = state.itemCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val childPosition = parent.getChildAdapterPosition(child)
            if (!mIsShowBottomDivider && childPosition >= childAdapterCount - 1) {
                continue
            } else {
                // Decorated bounds include the getItemOffsets gap. With a bottom of 200,
                // translationY of 10.4 and a divider 2 tall, the divider covers 208 to 210.
                parent.getDecoratedBoundsWithMargins(child, mBounds)
                val bottom = mBounds.bottom + Math.round(child.translationY)
                mDivider?.let { divider ->
                    val top = bottom - divider.intrinsicHeight
                    divider.setBounds(left, top, right, bottom)
                    divider.draw(c)
                }
            }
        }
        // Undoes the clip, so later drawing on the canvas is not cut.
        c.restore()
    }

    private fun drawHorizontal(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        c.save()
        var top: Int
        var bottom: Int
        if (parent.clipToPadding) {
            top = parent.paddingTop
            bottom = parent.height - parent.paddingBottom
            c.clipRect(parent.paddingLeft, top,
                    parent.width - parent.paddingRight, bottom)
        } else {
            top = 0
            bottom = parent.height
        }
        val childCount = parent.childCount
        val childAdapterCount = state.itemCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val childPosition = parent.getChildAdapterPosition(child)
            if (!mIsShowBottomDivider && childPosition >= childAdapterCount - 1) {
                continue
            } else {
                // Same as the vertical case, but on the right edge, using the width reserved in
                // getItemOffsets.
                parent.layoutManager!!.getDecoratedBoundsWithMargins(child, mBounds)
                val right = mBounds.right + Math.round(child.translationX)
                mDivider?.let { divider ->
                    val left = right - divider.intrinsicWidth
                    divider.setBounds(left, top, right, bottom)
                    divider.draw(c)
                }
            }
        }
        c.restore()
    }

    fun setDrawable(drawable: Drawable?) {
        // Throws IllegalArgumentException for null, so mDivider can become null only when the
        // theme lacks the attribute.
        require(drawable != null) { "Drawable cannot be null." }
        mDivider = drawable
    }

    /**
     * Sets the orientation for this divider. This should be called if
     * [RecyclerView.LayoutManager] changes orientation.
     *
     * @param orientation [HORIZONTAL] or [VERTICAL]
     */
    fun setOrientation(orientation: Int) {
        // Any value other than 0 or 1 throws IllegalArgumentException.
        require(!(orientation != HORIZONTAL && orientation != VERTICAL)) { "Invalid orientation. It should be either HORIZONTAL or VERTICAL" }
        mOrientation = orientation
    }

    companion object {
        private const val TAG = "DividerItem"

        val HORIZONTAL = 0
        val VERTICAL = 1
        private val ATTRS = intArrayOf(
                android.R.attr.listDivider
        )
    }

    /**
     * Runs after the property initializers above, so the null start value of mDivider is
     * overwritten here; recycle frees the TypedArray, and an invalid constructor orientation
     * throws.
     */
    init {
        val array = context.obtainStyledAttributes(ATTRS)
        mDivider = array.getDrawable(0)
        array.recycle()
        setOrientation(orientation)
    }
}
