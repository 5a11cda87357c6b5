/*
 * Draws a small horizontal scroll indicator over a RecyclerView's items, centred near its bottom
 * edge. It consists of a 20dp light track and a 6dp accent block whose position follows the
 * horizontal scroll offset. All sizes are converted from dp on every draw.
 */
package com.obtenor.draw.views

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.paint.utils.Utils

class HorizontalScrollBarDecoration : RecyclerView.ItemDecoration() {
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val barHeight = Utils.dpiTopixel(parent.context, 2.0f)
        val barWidth = Utils.dpiTopixel(parent.context, 20.0f)
        val scrollBlockWidth = Utils.dpiTopixel(parent.context, 6.0f)

        val marginBottom = Utils.dpiTopixel(parent.context, 9.0f)
        // parent.width / 2 is integer division done before the Float subtraction, so an odd width
        // loses half a pixel.
        val startX: Float = parent.width / 2 - barWidth / 2
        val startY: Float = parent.height - marginBottom - barHeight

        val paint = Paint()//创建画笔
        paint.isAntiAlias = true//抗锯齿
        paint.color = Color.parseColor("#FFEAF1FE")//画笔颜色
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = barHeight//设置画笔宽度

        c.drawLine(startX, startY,
                startX + barWidth, startY, paint)//画线

        val scrollWidth = parent.computeHorizontalScrollExtent()
        val totalScrollWidth = parent.computeHorizontalScrollRange()
        val offsetWidth = parent.computeHorizontalScrollOffset()

        val endScroll = totalScrollWidth - scrollWidth
        if (endScroll > 0) {
            // Maps the scroll fraction onto the free length of the track. With 1px per dp, range
            // 1000, extent 400 and offset 300, endScroll is 600 and the block starts (20-6)*0.5 =
            // 7 px into the track.
            val offsetScroll = (barWidth - scrollBlockWidth) * (offsetWidth / endScroll.toFloat())
            paint.color = Color.parseColor("#FF327BF9")//画笔颜色

            c.drawLine(startX + offsetScroll, startY,
                    startX + scrollBlockWidth + offsetScroll, startY, paint)//画线
        } else {
            // When the content does not scroll, the whole track is drawn in the accent colour.
            paint.color = Color.parseColor("#FF327BF9")//画笔颜色

            c.drawLine(startX, startY,
                    startX + barWidth, startY, paint)//画线
        }

    }

}
