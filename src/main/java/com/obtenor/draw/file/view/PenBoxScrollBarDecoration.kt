/*
 * Paints a small scroll indicator on top of a pen box RecyclerView, but only when the layout is
 * not in circle mode and has more pens. onDrawOver reads layout.position to choose a horizontal or
 * a vertical indicator. Each variant draws a pale fixed-length track, then a short blue thumb
 * placed by the current scroll fraction. When the list cannot scroll, the whole track is drawn
 * blue instead.
 */
package com.obtenor.draw.file.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.paint.gson.note.PenBoxData
import com.obtenor.paint.utils.Utils

class PenBoxScrollBarDecoration(val layout: PenBoxLayout)  : RecyclerView.ItemDecoration(){
        /**
         * Read only by the vertical variant; the horizontal variant fills its track whenever there
         * is no scroll range.
         */
        var alwaysShow = true
        /**
         * Recomputed from layout.position on every vertical draw, so a value set from outside does
         * not survive the next frame.
         */
        var leftSide = true

    fun drawLeftRight(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val lineWidth = Utils.dpiTopixel(parent.context, 2f)
        val lineLength = Utils.dpiTopixel(parent.context, 30f)
        val thumbLength = Utils.dpiTopixel(parent.context, 6f)
        val penOffset = Utils.dpiTopixel(parent.context, 1f)

        val offsetX = lineWidth / 2

        leftSide = layout.position == PenBoxData.Position.left

        // On the left, the line centre sits half a stroke in from the edge; otherwise it sits near
        // the right edge, pulled in by penOffset plus half a stroke.
        val offsetX2 = if (leftSide) offsetX else parent.width - penOffset - offsetX
        // Centres the track vertically; for example, a height of 300px and a length of 90px give
        // top 105 and bottom 195.
        val top = (parent.height - lineLength) / 2f
        val bottom = top + lineLength

        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = Color.parseColor("#FFEAF1FE")
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = lineWidth.toFloat()
        c.drawLine(offsetX2.toFloat(), top, offsetX2.toFloat(), bottom, paint)


        // 获取竖直方向滑动的范围
        val scrollExtent: Int = parent.computeVerticalScrollExtent() // 屏幕显示范围
        val scrollRange: Int = parent.computeVerticalScrollRange() // 屏幕总范围，包括未显示的范围
        val scrollOffset: Int = parent.computeVerticalScrollOffset() // 滚动偏移量
        // 计算出比例
        val range = scrollRange - scrollExtent
        // A positive range means the content is taller than the visible area and can actually
        // scroll.
        if (range > 0) {

            // 计算 thumb 偏移的距离
            val thumbOffset: Float = (lineLength - thumbLength) * (scrollOffset / range.toFloat())

            // 绘制高亮滚动条
            paint.color = Color.parseColor("#FF327BF9")

            c.drawLine(offsetX2.toFloat(), (top + thumbOffset), offsetX2.toFloat(), (top + thumbOffset + thumbLength), paint)

        } else if (alwaysShow) {
            // Nothing to scroll, so the full track is highlighted to still show the indicator.
            paint.color = Color.parseColor("#FF327BF9")
            c.drawLine(offsetX2.toFloat(), top, offsetX2.toFloat(), bottom, paint)
        }
    }

    fun drawUpDown(c: Canvas, parent: RecyclerView, state: RecyclerView.State, ) {
        val lineWidth = Utils.dpiTopixel(parent.context, 2f)
        val lineLength = Utils.dpiTopixel(parent.context, 20f)
        val thumbLength = Utils.dpiTopixel(parent.context, 6f)

        val offsetX = (parent.width / 2).toFloat()

        // Centres the horizontal track on the view width.
        val offsetX2 = offsetX  -  (lineLength / 2f)

        val penOffset = (parent.height - 0).toFloat()

        // By default the line runs along the bottom edge, raised half a stroke so the round cap is
        // not clipped.
        var offsetY2  = (penOffset - lineWidth / 2f)

        if (layout.position == PenBoxData.Position.top) {
            offsetY2 = lineWidth / 2f
        }
        val right = offsetX2 + lineLength
        // Using the same y for both ends keeps the line horizontal.
        val bottom = offsetY2


        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = Color.parseColor("#FFEAF1FE")
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = lineWidth.toFloat()
        c.drawLine(offsetX2, offsetY2, right, bottom, paint)


        // 获取水平方向滑动的范围
        val scrollExtent: Int = parent.computeHorizontalScrollExtent() // 屏幕显示范围
        val scrollRange: Int = parent.computeHorizontalScrollRange() // 屏幕总范围，包括未显示的范围
        val scrollOffset: Int = parent.computeHorizontalScrollOffset() // 滚动偏移量
        // 计算出比例
        val range = scrollRange - scrollExtent
        if (range > 0) {
            // 计算 thumb 偏移的距离
            val thumbOffset: Float = (lineLength - thumbLength) * (scrollOffset / range.toFloat())
            // 绘制高亮滚动条
            paint.color = Color.parseColor("#FF327BF9")
            c.drawLine((offsetX2 + thumbOffset), offsetY2, (offsetX2 + thumbOffset + thumbLength), bottom, paint)

        } else {
            // This fills even when alwaysShow is false, unlike the vertical variant.
            paint.color = Color.parseColor("#FF327BF9")
            c.drawLine(offsetX2, offsetY2, right, bottom, paint)
        }

    }


    /**
     * Drawing in onDrawOver places the indicator above the item views.
     */
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        if (layout.inCircle) {
            return
        }

        if (!layout.isMorePens) {
            return
        }

        // Any position other than top or bottom, such as left, uses the vertical variant.
        when (layout.position) {
            PenBoxData.Position.top,
            PenBoxData.Position.bottom -> {
                drawUpDown(c, parent, state)
            }
            else -> {
                drawLeftRight(c, parent, state)
            }
        }
    }
}
