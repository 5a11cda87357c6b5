package com.obtenor.paint.core

import android.content.ClipData
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.View
import com.obtenor.paint.drawable.Material

/**
 * Drags the selected materials out of a panel (to another panel or app). The selection picture
 * is the drag shadow; the drop side reads the materials through DragPassData.
 */
class DragHelper {
    companion object {
        fun handleDrag(manager: PanelManager?, rect: Rect?, materials: List<Material>?, bitmap: Bitmap?): Boolean {
            val pm = manager ?: return false
            val view: View = pm.view ?: return false
            if (materials.isNullOrEmpty()) return false
            val shadow = if (bitmap != null && !bitmap.isRecycled) BitmapShadow(view, bitmap) else View.DragShadowBuilder(view)
            val data = ClipData.newPlainText("note", materials.size.toString())
            val passData = DragPassData(pm, true)
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.startDragAndDrop(data, shadow, passData, View.DRAG_FLAG_GLOBAL)
            } else {
                @Suppress("DEPRECATION")
                view.startDrag(data, shadow, passData, 0)
            }
        }
    }

    private class BitmapShadow(view: View, private val bitmap: Bitmap) : View.DragShadowBuilder(view) {
        override fun onProvideShadowMetrics(outShadowSize: Point, outShadowTouchPoint: Point) {
            outShadowSize.set(bitmap.width.coerceAtLeast(1), bitmap.height.coerceAtLeast(1))
            outShadowTouchPoint.set(bitmap.width / 2, bitmap.height / 2)
        }

        override fun onDrawShadow(canvas: Canvas) {
            canvas.drawBitmap(bitmap, 0f, 0f, null)
        }
    }
}
