/*
 * Builds the zoom frame that marks, on the main board, the area the side panel shows, and lets the
 * user move or resize it to steer that panel; the class is the lazy initialiser of
 * PadWhiteBoard.zoomFrame. Dragging the frame pans the other manager by the same distance at its
 * own scale, and dragging the zoom_move handle resizes the frame with its aspect kept and rescales
 * the other manager to show exactly the framed area. Both handlers set board.zoomTouchMove during
 * the gesture and return the other manager to normal drawing on release.
 */
package com.obtenor.draw

import android.content.Context
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.obtenor.draw.views.SvgView
import kotlin.jvm.internal.Ref.FloatRef

internal class ZoomFrameFactory(private val board: PadWhiteBoard) : () -> ViewGroup {

    override fun invoke(): ViewGroup {
        val inflater = board.mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val frame = inflater.inflate(R.layout.zoom_frame, null) as ViewGroup

        // Down state shared by both handlers: raw down point, last raw point, the frame's corner
        // at the down and its size at the down.
        val zoomDownX = FloatRef()
        val zoomDownY = FloatRef()
        val lastX = FloatRef()
        val lastY = FloatRef()
        val frameDownX = FloatRef()
        val frameDownY = FloatRef()
        val frameDownWidth = FloatRef()
        val frameDownHeight = FloatRef()

        val zoomMove = frame.findViewById<SvgView>(R.id.zoom_move)
        zoomMove?.setOnTouchListener { view, event ->
            handleZoomTouch(zoomDownX, zoomDownY, lastX, lastY, frameDownX,
                frame, frameDownY, frameDownWidth, frameDownHeight, board, view, event)
        }

        frame.setOnTouchListener { view, event ->
            handleFrameTouch(zoomDownX, zoomDownY, lastX, lastY, frameDownX, frame, frameDownY, board, view, event)
        }
        return frame
    }

    companion object {
        /**
         * Resizes the frame from its bottom-right corner.
         */
        private fun handleZoomTouch(
            zoomDownX: FloatRef,
            zoomDownY: FloatRef,
            lastX: FloatRef,
            lastY: FloatRef,
            frameDownX: FloatRef,
            frame: ViewGroup,
            frameDownY: FloatRef,
            frameDownWidth: FloatRef,
            frameDownHeight: FloatRef,
            mBoard: PadWhiteBoard,
            view: View,
            event: MotionEvent
        ): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    zoomDownX.element = event.rawX
                    zoomDownY.element = event.rawY
                    lastX.element = zoomDownX.element
                    lastY.element = zoomDownY.element
                    // The resize handle tracks the frame's bottom-right corner
                    frameDownX.element = frame.x + frame.width
                    frameDownY.element = frame.y + frame.height
                    frameDownWidth.element = frame.width.toFloat()
                    frameDownHeight.element = frame.height.toFloat()
                    mBoard.zoomTouchMove = true
                }
                MotionEvent.ACTION_MOVE -> {
                    val translateX = event.rawX - zoomDownX.element
                    val translateY = event.rawY - zoomDownY.element

                    val newX = frameDownX.element + translateX
                    val newY = frameDownY.element + translateY

                    val disX = newX - frame.x
                    val disY = newY - frame.y

                    // Each scale is the new corner distance over the size at the down, clamped to
                    // the manager's min and max scale; the smaller one sizes both sides so the
                    // aspect holds. Example: a 200 x 100 frame dragged 100 right and 20 down gives
                    // 1.5 and 1.2, so it becomes 240 x 120.
                    var scaleX = disX / frameDownWidth.element
                    var scaleY = disY / frameDownHeight.element

                    val panelManager = mBoard.panelManager ?: return true
                    val otherPanelManager = panelManager.otherPanelManager ?: return true
                    // The other manager's first page supplies the matrices; without it nothing is
                    // resized.
                    val page = otherPanelManager.materialRender.pages().firstOrNull() ?: return true

                    if (scaleX < panelManager.minScale) {
                        scaleX = panelManager.minScale
                    } else if (scaleX > panelManager.maxScale) {
                        scaleX = panelManager.maxScale
                    }

                    if (scaleY < panelManager.minScale) {
                        scaleY = panelManager.minScale
                    } else if (scaleY > panelManager.maxScale) {
                        scaleY = panelManager.maxScale
                    }

                    val width: Int
                    val height: Int
                    if (scaleX > scaleY) {
                        width = (frameDownWidth.element * scaleY).toInt()
                        height = (frameDownHeight.element * scaleY).toInt()
                    } else {
                        width = (scaleX * frameDownWidth.element).toInt()
                        height = (scaleX * frameDownHeight.element).toInt()
                    }
                    val layoutParams = frame.layoutParams
                    layoutParams.width = width
                    layoutParams.height = height
                    frame.layoutParams = layoutParams

                    // The frame's new rect in image coordinates sets the other panel: its scale
                    // makes the rect fill that panel's width, and its offset starts at the rect's
                    // top-left at that scale.
                    val rect = RectF(frame.x, frame.y, frame.x + width, frame.y + height)
                    panelManager.rectFToImagePos(rect, page.getShapeMatrix(panelManager))
                    otherPanelManager.rectFToScreenPos(RectF(rect), page.getShapeMatrix(otherPanelManager))
                    otherPanelManager.let {
                        it.scale(it.width / rect.width())
                        it.offset(it.scale * rect.left, it.scale * rect.top)
                        it.materialRender.setFixedMode(true)
                        it.initFixedDraw()
                        it.reDrawBackground()
                        it.reDraw()
                    }
                }
                // Release leaves fixed mode, drops the fixed bitmaps, redraws, and restores the
                // handle's icon.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    mBoard.zoomTouchMove = false
                    mBoard.panelManager?.otherPanelManager?.let {
                        it.materialRender.setFixedMode(false)
                        it.clearFixedBitmap()
                        it.clearHasFixedBitmap()
                        it.reDraw()
                    }
                    if (view is SvgView) {
                        view.setVectorDrawable(R.drawable.ic_zoom_move)
                    }
                }
            }
            return true
        }

        /**
         * Moves the whole frame and pans the other panel with it.
         */
        private fun handleFrameTouch(
            zoomDownX: FloatRef,
            zoomDownY: FloatRef,
            lastX: FloatRef,
            lastY: FloatRef,
            frameDownX: FloatRef,
            frame: ViewGroup,
            frameDownY: FloatRef,
            mBoard: PadWhiteBoard,
            view: View,
            event: MotionEvent
        ): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    zoomDownX.element = event.rawX
                    zoomDownY.element = event.rawY
                    lastX.element = zoomDownX.element
                    lastY.element = zoomDownY.element
                    frameDownX.element = frame.x
                    frameDownY.element = frame.y
                    mBoard.zoomTouchMove = true
                }
                MotionEvent.ACTION_MOVE -> {
                    val translateX = event.rawX - zoomDownX.element
                    val translateY = event.rawY - zoomDownY.element

                    // The frame follows the total distance from the down.
                    frame.x = frameDownX.element + translateX
                    frame.y = frameDownY.element + translateY

                    val panelManager = mBoard.panelManager ?: return true
                    val otherPanelManager = panelManager.otherPanelManager ?: return true

                    // The pan uses only the step since the last event: this panel's pixels become
                    // image units and then the other panel's pixels, both axes through the width
                    // conversion.
                    val offsetX = event.rawX - lastX.element
                    val offsetY = event.rawY - lastY.element
                    lastX.element = event.rawX
                    lastY.element = event.rawY

                    val x2X = panelManager.toImageWidth(offsetX)
                    val y2Y = panelManager.toImageWidth(offsetY)
                    val x = otherPanelManager.toScreenWidth(x2X)
                    val y = otherPanelManager.toScreenWidth(y2Y)

                    otherPanelManager.let {
                        it.materialRender.setFixedMode(true)
                        it.offsetRelative(x, y)
                        it.initFixedDraw()
                        it.reDrawBackground()
                        it.reDraw()
                        it.drawScreen()
                    }
                }
                // Release ends the frame drag, so handleShapeMatrixMoving may place the frame
                // again.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    mBoard.zoomTouchMove = false
                    mBoard.panelManager?.otherPanelManager?.let {
                        it.materialRender.setFixedMode(false)
                        it.clearFixedBitmap()
                        it.clearHasFixedBitmap()
                        it.reDraw()
                    }
                }
            }
            return true
        }
    }
}
