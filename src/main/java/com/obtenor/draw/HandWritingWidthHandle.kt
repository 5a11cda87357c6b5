/*
 * Builds a square drag handle that sets the width of the board's handwriting text. A press records
 * the finger's raw x and the text's on-screen width. Each move slides the handle and, for
 * MultiText, turns the handle's right edge into a new textWidth in image units, redrawing the area
 * the text covered before and after the change. Release recomputes the width from the handle's
 * final position without moving it.
 */
package com.obtenor.draw

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp

internal class HandWritingWidthHandle(private val board: PadWhiteBoard):() -> SvgView{
    private fun handleTextWidthTouch(
        board: PadWhiteBoard,
        v: View,
        event: MotionEvent
    ):Boolean{
        // With no text or panel manager the event is left unconsumed; otherwise it is always
        // consumed.
        val text = board.handWrtingText ?: return false
        val panelManager = board.panelManager ?: return false
        val rect = text.rect()
        val screenRect = Rect(rect)
        panelManager.rectToScreenPos(screenRect)
        if (event.isDown()){
            board.scaleWidthDownX = event.rawX
            board.scaleTextDownWidth = screenRect.width().toFloat()
        }else if (event.isUp()){
            if (text is MultiText){
                // The distance from the text's left edge to the handle's right edge is converted
                // to image units and divided by scale, with a floor of 1.
                val temp = panelManager.toImageWidth( (v.x + v.width - screenRect.left)) / text.scale
                text.textWidth = if (temp >= 1f) temp else 1f
                // The union covers both the old and the new text bounds, so a shrink also clears
                // the area that was given up.
                rect.union(text.rect())
                board.handWritingPage?.let {
                    val bitmapRect = it.getBitmapRect(panelManager)
                    panelManager.rectToScreenPos(rect, bitmapRect)
                    panelManager.rectToImagePos(rect)
                }
                panelManager.reDrawWidthPadding(rect)
            }
        }else{
            // Example: down width 200, handle 40 px, drag +30 gives 190, so the handle's right
            // edge lands 230 px from the text's left edge.
            var width = event.rawX - board.scaleWidthDownX
            //临界点
            width = board.scaleTextDownWidth + width - v.width
            // A drag of -180 would give -20, so the handle's right edge stays at least 5 + v.width
            // from the text's left edge.
            if (width < 5){
                width = 5f
            }
            v.x = width + screenRect.left
            if (text is MultiText){
                val temp = panelManager.toImageWidth( (v.x + v.width - screenRect.left)) / text.scale
                text.textWidth = if (temp >= 1f) temp else 1f
                rect.union(text.rect())
                board.handWritingPage?.let {
                    val bitmapRect = it.getBitmapRect(panelManager)
                    panelManager.rectToScreenPos(rect, bitmapRect)
                    panelManager.rectToImagePos(rect)
                }
                panelManager.reDrawWidthPadding(rect)
            }
        }
        return true
    }

    /**
     * Each call makes a new handle and records its size in moveTextViewSize.
     */
    override fun invoke(): SvgView {
        val imageView = SvgView(board.context)
        imageView.setVectorDrawable(R.drawable.ic_text_width)
        val pixelSize1 =
            board.context.resources.getDimensionPixelSize(R.dimen.default_padding_x8)
        board.moveTextViewSize = pixelSize1.toFloat()
        imageView.layoutParams = ViewGroup.LayoutParams(pixelSize1, pixelSize1)
        imageView.setOnTouchListener { v, event ->
            handleTextWidthTouch(board, v, event)
        }
        return imageView
    }
}
