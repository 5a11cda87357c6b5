/*
 * Draws a short scrollbar over a RecyclerView: a 30dp light track centered vertically at the left
 * or right edge, and a 6dp thumb placed by the scroll fraction. When the content does not scroll,
 * alwaysShow paints the whole track in the thumb color instead.
 */
package com.obtenor.draw.views

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import androidx.recyclerview.widget.RecyclerView

import com.obtenor.paint.utils.Utils

class VerticalScrollBarDecoration : RecyclerView.ItemDecoration() {

    var alwaysShow : Boolean = true

    var leftSide = true

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        // Despite its name, this value is the line's stroke width.
        val density = Utils.dpiTopixel(parent.context, 2f)
        val viewHeight = Utils.dpiTopixel(parent.context, 30f)
        val indicatorHeight = Utils.dpiTopixel(parent.context, 6f)
        val padding = Utils.dpiTopixel(parent.context, 1f)

        // Starting half a stroke in keeps the round-capped line from being clipped at the edge.
        var left = density / 2

        if (!leftSide) {
            left = parent.width - padding - left
        }
        val top = (parent.height - viewHeight) / 2f

        val paint = Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#FFEAF1FE")
            strokeCap = Paint.Cap.ROUND
            strokeWidth = density
        }

        c.drawLine(left.toFloat(), top, left.toFloat(), top + viewHeight, paint)

        val extent = parent.computeVerticalScrollExtent()
        val range = parent.computeVerticalScrollRange()
        val offset = parent.computeVerticalScrollOffset()
        val scrollDistance = range - extent
        if (scrollDistance > 0) {
            val lineHeight = viewHeight - indicatorHeight
            // The thumb travels over the track minus its own height. Example: extent 1000, range
            // 3000 and offset 1000 give a fraction of 1000/2000 = 0.5, so the thumb top sits 12dp
            // below the track top.
            val indicatorTop = lineHeight * ((offset) / scrollDistance.toFloat())

            paint.color = Color.parseColor("#FF327BF9")

            c.drawLine(left.toFloat(), top + indicatorTop, left.toFloat(), top + indicatorHeight + indicatorTop, paint)
        } else if (alwaysShow){
            paint.color = Color.parseColor("#FF327BF9")
            c.drawLine(left.toFloat(), top, left.toFloat(), top + viewHeight, paint)
        }
    }

}
