/*
 * Shows an image with a movable crop window and turns the selection into a cropped Bitmap, either
 * as a rectangle (optionally with rounded corners) or as a freehand path. The window's sides are
 * the Edge.LEFT/TOP/RIGHT/BOTTOM coordinates, which are reached statically rather than held by
 * this view; initCropWindow seeds them from the displayed image bounds on every layout. Touch
 * handling then moves them: a down event picks a handle and records the finger offset, moves
 * update the window inside mBitmapRect, and up or cancel clears the handle. onDraw paints the
 * window or the freehand path and then repositions the optional action layout under the window.
 * croppedImage reads the same Edge values and the image matrix to map the selection back to bitmap
 * pixels.
 */
package com.obtenor.draw.crop.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView

import com.obtenor.draw.R
import com.obtenor.draw.crop.edge.Edge
import com.obtenor.draw.crop.handle.CropWindowEdgeSelector
import com.obtenor.draw.crop.util.CatchEdgeUtil
import com.obtenor.draw.crop.util.UIUtil
import com.obtenor.paint.action.PenAction
import com.obtenor.paint.utils.PathHelp
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp

/**
 * A custom View representing an image that can be cropped.
 */
class CropImageView : AppCompatImageView {
    /**
     * Set by init from both constructors and used for the dp-to-pixel conversions.
     */
    private lateinit var mContext: Context

    private var mBorderPaint: Paint? = null
    private var mGuidelinePaint: Paint? = null
    private var mCornerPaint: Paint? = null
    private var mRectPaint: Paint? = null

    /**
     * Touch tolerance in pixels (34dp after init) that getPressedHandle uses when deciding whether
     * a down event grabbed a handle.
     */
    private var mScaleRadius = 0f
    private var mBorderThickness = 0f
    private var mCornerThickness = 0f
    private var mCornerLength = 0f

    /**
     * Bounds of the displayed image in content coordinates, refreshed in onLayout; crop window
     * moves are limited to it and initCropWindow sizes the window from it.
     */
    private var mBitmapRect: RectF? = RectF()

    /**
     * 按下点的坐标
     */
    private val mTouchOffset = PointF()

    /**
     * 默认裁剪edge的left距离
     */
    private var defaultLeft = 0f

    /**
     * 默认裁剪edge的top距离
     */
    private var defaultTop = 0f

    /**
     * 当前被选择的选择框
     */
    private var mPressedCropWindowEdgeSelector: CropWindowEdgeSelector? = null

    /**
     * First point of the current freehand stroke, kept so the path can be closed back to it when
     * the finger lifts.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * 判断是否裁剪的是全部，默认是false
     */
    private var fullscreen = false

    /**
     * 是不是点击了落笔，如果点击了落笔需要记录
     */
    var hasPath = false
        /**
         * Only a finished stroke in path mode sets this to true, and only switching isClipPath off
         * resets it.
         */
        private set

    /**
     * 是否设置了固定比例剪切图，默认是自由剪切
     */
    var imageFixedRatio = false

    /**
     * 是否圆角矩形
     */
    private var roundRadius = 30f
    /**
     * Affects both the drawn border and croppedImage, which rounds the result with the same
     * roundRadius (12dp after init), so the outline matches the output.
     */
    var isRoundCorner = false
        set(value) {
            field = value
            postInvalidate()
        }

    private var isClear = false
    /**
     * Switches between rectangle cropping and freehand path cropping for drawing, touch handling
     * and croppedImage.
     */
    var isClipPath = false
        set(value) {
            field = value
            // 取消裁剪的功能
            if (!value) {
                // hasPath then stays false until a stroke is finished in path mode again, and
                // until then croppedImage hands back the uncropped bitmap in path mode.
                hasPath = false
            }
            postInvalidate()
        }
    /**
     * Collects the freehand stroke from raw touch events, so its path is in view coordinates;
     * onDraw strokes it as is and croppedImage maps it into bitmap pixels.
     */
    private var pathHelp = PathHelp(2f)
    /**
     * actionLayout所在layout
     */
    private var actionLayout: ViewGroup? = null

    /**
     * 是否需要销毁原图，销毁的话设置该参数为true，否则就是false
     */
    var recycleBitmap = true

    /**
     * 当前父布局的高度是多少，此时需要做如下调整
     */
    var parentHeight = -1

    /**
     * 根据距离变化将四方形的角切圆方法
     *
     * @param bitmap 需要圆角处理的bitmap
     * @param radius 圆角半径
     * @return 圆角处理后的bitmap
     */
    private fun bimapRound(bitmap: Bitmap, radius: Float): Bitmap {
        // Works as a mask: an opaque rounded rectangle is painted on a transparent bitmap of the
        // same size, then the source is composited over it.
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(output)
        val paint = Paint()
        paint.isAntiAlias = true
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawRoundRect(rectF, radius, radius, paint)
        // SRC_IN keeps source pixels only where the rounded rectangle was painted, so the four
        // corners stay transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    fun setActionLayout(actionLayout: ViewGroup?) {
        this.actionLayout = actionLayout
    }

    /**
     * While set, onDraw clears the canvas instead of drawing the crop overlay or the path, and
     * skips repositioning the action layout.
     */
    fun setClear(isClear: Boolean) {
        this.isClear = isClear
    }

    fun setFullscreen(fullscreen: Boolean) {
        this.fullscreen = fullscreen
    }

    /**
     * Draw the shaded area outside the crop window.
     *
     * @param canvas the canvas to draw on
     */
    private fun drawBackground(canvas: Canvas) {
        val offset: Float = UIUtil.dip2px(mContext, 3f).toFloat()

        // Draw "top", "bottom", "left", then "right" quadrants.
        canvas.drawRect(
            0f,
            0f,
            mBitmapRect!!.right,
            Edge.TOP.coordinate - offset,
            mRectPaint!!
        )
        canvas.drawRect(
            0f,
            Edge.BOTTOM.coordinate + offset,
            mBitmapRect!!.right,
            mBitmapRect!!.bottom,
            mRectPaint!!
        )
        canvas.drawRect(
            0f,
            Edge.TOP.coordinate - offset,
            Edge.LEFT.coordinate - offset,
            Edge.BOTTOM.coordinate + offset,
            mRectPaint!!
        )
        canvas.drawRect(
            Edge.RIGHT.coordinate + offset,
            Edge.TOP.coordinate - offset,
            mBitmapRect!!.right,
            Edge.BOTTOM.coordinate + offset,
            mRectPaint!!
        )
    }

    /**
     * Draw the border of the crop window.
     *
     * @param canvas the canvas to draw on
     */
    private fun drawBorder(canvas: Canvas) {
        val offset: Float = 0f
        val rect = RectF(
            Edge.LEFT.coordinate - offset,
            Edge.TOP.coordinate - offset,
            Edge.RIGHT.coordinate + offset,
            Edge.BOTTOM.coordinate + offset
        )

        // The rounded variant uses roundRadius, the same radius bimapRound applies to the output.
        if (isRoundCorner) {
            canvas.drawRoundRect(rect, roundRadius, roundRadius, mBorderPaint!!)
        } else {
            canvas.drawRect(rect, mBorderPaint!!)
        }
    }

    /**
     * Draw the corner of crop overlay.
     *
     * @param canvas the canvas to draw on
     */
    private fun drawCorners(canvas: Canvas) {
        // Each corner is drawn as a cross of two lines centred on the window corner, reaching len
        // (6dp) to either side, so each arm is 12dp long.
        val mCornerOffset = 0f
        val mStartX = Edge.LEFT.coordinate - mCornerOffset
        val mStartY = Edge.TOP.coordinate - mCornerOffset
        val mEndX = Edge.RIGHT.coordinate + mCornerOffset
        val mEndY = Edge.BOTTOM.coordinate + mCornerOffset

        // 直角对应边的长度
        val len = UIUtil.dip2px(context, 6f).toFloat()
        // This overrides the 4dp stroke width set in init on every draw.
        mCornerPaint!!.strokeWidth = UIUtil.dip2px(context, 3f).toFloat()

        // Top left
        canvas.drawLine(mStartX - len, mStartY, mStartX + len, mStartY, mCornerPaint!!)
        canvas.drawLine(mStartX, mStartY - len, mStartX, mStartY + len, mCornerPaint!!)

        // Top right
        canvas.drawLine(mEndX - len, mStartY, mEndX + len, mStartY, mCornerPaint!!)
        canvas.drawLine(mEndX, mStartY - len, mEndX, mStartY + len, mCornerPaint!!)

        // Bottom left
        canvas.drawLine(mStartX - len, mEndY, mStartX + len, mEndY, mCornerPaint!!)
        canvas.drawLine(mStartX, mEndY - len, mStartX, mEndY + len, mCornerPaint!!)

        // Bottom right
        canvas.drawLine(mEndX - len, mEndY, mEndX + len, mEndY, mCornerPaint!!)
        canvas.drawLine(mEndX, mEndY - len, mEndX, mEndY + len, mCornerPaint!!)
    }

    /**
     * Draw the guidelines of the crop window.
     *
     * @param canvas the canvas to draw on
     */
    private fun drawGuidelines(canvas: Canvas) {
        val top = Edge.TOP.coordinate
        val bottom = Edge.BOTTOM.coordinate
        val left = Edge.LEFT.coordinate
        val right = Edge.RIGHT.coordinate
        // Lines sit at one third and two thirds of the window; for example, left 100 and width 300
        // give vertical lines at x 200 and x 300.
        val oneThirdCropWidth = Edge.getWidth() / 3f

        // Draw vertical guidelines.
        val x1 = left + oneThirdCropWidth
        canvas.drawLine(x1, top, x1, bottom, mGuidelinePaint!!)
        val x2 = right - oneThirdCropWidth
        canvas.drawLine(x2, top, x2, bottom, mGuidelinePaint!!)

        // Draw horizontal guidelines.
        val oneThirdCropHeight = Edge.getHeight() / 3f
        val y1 = top + oneThirdCropHeight
        canvas.drawLine(left, y1, right, y1, mGuidelinePaint!!)
        val y2 = bottom - oneThirdCropHeight
        canvas.drawLine(left, y2, right, y2, mGuidelinePaint!!)
    }

    /**
     * Initialize this CropOverlayView, obtaining any of its needed resources
     * while its parent CropImageView is being created.
     */
    private fun init(context: Context) {
        // Builds the paints and converts the fixed dp sizes to pixels; both constructors call it,
        // so the paints are non-null before any draw.
        mContext = context

        mBorderPaint = Paint()
        mBorderPaint!!.style = Paint.Style.STROKE
        mBorderPaint!!.strokeWidth = UIUtil.dip2px(context, 2f).toFloat()
        mBorderPaint!!.isAntiAlias = true
        mBorderPaint!!.color = this.resources.getColor(R.color.text_enable_color)

        mGuidelinePaint = Paint()
        mGuidelinePaint!!.style = Paint.Style.STROKE
        mGuidelinePaint!!.strokeWidth = UIUtil.dip2px(context, 1f).toFloat()
        mGuidelinePaint!!.color = resources.getColor(R.color.text_enable_color)

        mCornerPaint = Paint()
        mCornerPaint!!.style = Paint.Style.STROKE
        mCornerPaint!!.strokeWidth = UIUtil.dip2px(mContext, 4f).toFloat()
        mCornerPaint!!.isAntiAlias = true
        mCornerPaint!!.color = resources.getColor(R.color.text_enable_color)

        mRectPaint = Paint()
        mRectPaint!!.style = Paint.Style.FILL_AND_STROKE
        // Fill paint for the shaded area outside the window; the other three paints share one
        // colour that initBorderLineColor can replace.
        mRectPaint!!.color = resources.getColor(R.color.screenshot_bg_color)

        mScaleRadius = UIUtil.dip2px(mContext, 34f).toFloat()
        mBorderThickness = UIUtil.dip2px(mContext, 2f).toFloat()
        mCornerThickness = UIUtil.dip2px(mContext, 4f).toFloat()
        mCornerLength = UIUtil.dip2px(mContext, 20f).toFloat()
        roundRadius = UIUtil.dip2px(mContext, 12f).toFloat()
    }

    /**
     * A null colour keeps the current paint colours, but the view is still invalidated.
     */
    fun initBorderLineColor(borderLineColor: Int?) {
        if (borderLineColor != null) {
            mBorderPaint?.color = borderLineColor
            mGuidelinePaint?.color = borderLineColor
            mCornerPaint?.color = borderLineColor
        }
        invalidate()
    }

    /**
     * Input touch events, that may be movement or scaling of the crop window.
     */
    private fun onActionDown(x: Float, y: Float) {
        val left = Edge.LEFT.coordinate
        val top = Edge.TOP.coordinate
        val right = Edge.RIGHT.coordinate
        val bottom = Edge.BOTTOM.coordinate
        // A null result leaves no handle selected, so onActionMove ignores the following moves
        // until the next down event.
        mPressedCropWindowEdgeSelector =
            CatchEdgeUtil.getPressedHandle(x, y, left, top, right, bottom, mScaleRadius)
        // Without the offset, the grabbed edge would jump to the exact finger position on the
        // first move.
        if (mPressedCropWindowEdgeSelector != null) {
            // 因此需要记录当前点击的坐标与选择器的坐标偏移量
            CatchEdgeUtil.getOffset(
                mPressedCropWindowEdgeSelector!!,
                x,
                y,
                left,
                top,
                right,
                bottom,
                mTouchOffset
            )
            invalidate()
        }
    }

    /**
     * 移动事件；当进行手指移动的时候，需要进行限定，防止移动到图片外面
     *
     * @param x X坐标
     * @param y Y坐标
     */
    private fun onActionMove(x: Float, y: Float) {
        var y = y
        if (mPressedCropWindowEdgeSelector == null) return

        var x = x
        // Adding back the offset recorded on down keeps the handle at the same distance from the
        // finger as when it was grabbed.
        x += mTouchOffset.x
        y += mTouchOffset.y
        // Fixed ratio means height = width × 1.32; only y is clamped to the image here, and x is
        // derived from y for the corner handles.
        if (imageFixedRatio) {
            if (y < mBitmapRect!!.top) {
                y = mBitmapRect!!.top
            }
            if (y > mBitmapRect!!.bottom) {
                y = mBitmapRect!!.bottom
            }

            when (mPressedCropWindowEdgeSelector) {
                CropWindowEdgeSelector.CENTER ->
                    mPressedCropWindowEdgeSelector!!.updateCropWindow(x, y, mBitmapRect!!)
                CropWindowEdgeSelector.TOP_LEFT, CropWindowEdgeSelector.BOTTOM_RIGHT -> {
                    // For example, BOTTOM 500 and y 236 give a height of 264, so the width is 264
                    // / 1.32 = 200 and sx = RIGHT − 200.
                    val sx = Edge.RIGHT.coordinate - (Edge.BOTTOM.coordinate - y) / 1.32F
                    // 增加按照点击的范围进行判断
                    if (sx > mBitmapRect!!.right) {
                        // If the derived x leaves the image horizontally, y is recomputed from the
                        // current width so that the handle stays on the image side.
                        y = Edge.TOP.coordinate + Edge.getWidth() * 1.32F
                    }
                    if (sx < mBitmapRect!!.left) {
                        y = Edge.BOTTOM.coordinate - Edge.getWidth() * 1.32F
                    }
                    mPressedCropWindowEdgeSelector!!.updateCropWindow(sx, y, mBitmapRect!!)
                }
                CropWindowEdgeSelector.TOP_RIGHT, CropWindowEdgeSelector.BOTTOM_LEFT -> {
                    // Mirror of the case above: the moving x is measured from LEFT, so sx is LEFT
                    // plus the width implied by the new height.
                    val sx = Edge.LEFT.coordinate + (Edge.BOTTOM.coordinate - y) / 1.32F
                    // 增加按照点击的范围进行判断
                    if (sx > mBitmapRect!!.right) {
                        y = Edge.BOTTOM.coordinate - Edge.getWidth() * 1.32F
                    }
                    if (sx < mBitmapRect!!.left) {
                        y = Edge.TOP.coordinate + Edge.getWidth() * 1.32F
                    }
                    mPressedCropWindowEdgeSelector!!.updateCropWindow(sx, y, mBitmapRect!!)
                }
                else -> {
                }
            }
        } else {
            // In free mode the selected handle applies the finger position directly, limited by
            // mBitmapRect.
            mPressedCropWindowEdgeSelector!!.updateCropWindow(x, y, mBitmapRect!!)
        }
        invalidate()
    }

    /**
     * Resets the current touch event.
     */
    private fun onActionUp() {
        // Clearing the handle ends the gesture, so moves before the next down change nothing.
        if (mPressedCropWindowEdgeSelector != null) {
            mPressedCropWindowEdgeSelector = null
            invalidate()
        }
    }

    /**
     * 摆正layout的位置，当图片高度过高的时候，需要重新调整
     */
    private fun stationLayoutLocation() {
        // The view's position in the window converts the content-space Edge coordinates into the
        // action layout's placement.
        val out = IntArray(2)
        getLocationInWindow(out)

        if (actionLayout != null) {
            // Falls back to this view when the action layout has no parent; both measures use
            // UNSPECIFIED specs to get natural sizes.
            val par: View = actionLayout!!.parent as View? ?: this

            par.measure(
                View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED
                ), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            val parentWidth: Int = par.measuredWidth
            var parentHeight: Int = par.measuredHeight

            actionLayout!!.measure(
                View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED
                ), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            val dialogh = actionLayout!!.measuredHeight
            val padding = Utils.dpiTopixel(context, 3)
            val tempWidth = Edge.RIGHT.coordinate + out[0]
            val dialogw = actionLayout!!.width
            // Right-aligns the layout with the window's right edge; for example, right edge 600,
            // window x 0, layout width 200 and padding 6 give x 394, and a negative result is
            // clamped to 0.
            val temp = tempWidth - dialogw - padding - paddingRight

            actionLayout!!.x = if (temp < 0) 0F else temp
            val y = Edge.BOTTOM.coordinate + out[1] + paddingTop + padding

            // A positive parentHeight set by the caller replaces the measured height of the
            // parent.
            if (this.parentHeight > 0) {
                parentHeight = this.parentHeight
            }
            // If the layout would run past the bottom, it is pinned above the bottom: for example,
            // parent height 1000 and layout height 120 with padding 6 give y 874.
            actionLayout!!.y =
                if (y + dialogh > parentHeight) (parentHeight - dialogh - padding).toFloat() else y
        }
    }

    /**
     * 获取当前图片在屏幕上的显示范围
     *
     * @return RectF
     */
    val bitmapRect: RectF
        get() {
            // 获取图片
            val mDrawable = drawable ?: return RectF()

            // 获取Matrix矩阵
            val matrix = imageMatrix
            // 创建float数组，Matrix文件中有九个float数值
            val matrixValues = FloatArray(9)
            // 把矩阵放到数组里面
            matrix.getValues(matrixValues)
            // 第一个值就是x轴方向的缩放大小
            val scaleX = matrixValues[Matrix.MSCALE_X]
            // 第五个值就是y轴的缩放大小
            val scaleY = matrixValues[Matrix.MSCALE_Y]
            // 第三个值就是x轴方向的偏移量
            val transX = matrixValues[Matrix.MTRANS_X]
            // 第六个值就是y轴的偏移量
            val transY = matrixValues[Matrix.MTRANS_Y]
            // 获取h高度
            val h = mDrawable.intrinsicHeight
            val w = mDrawable.intrinsicWidth

            // For example, a 1000×800 drawable at scale 0.5 with translation (40, 0) shows as
            // 500×400 at left 40, top 0, right 540 and bottom 400, each clipped to the view size.
            val realHeight = Math.round(h * scaleY)
            val realWidth = Math.round(w * scaleX)

            // Negative translations are floored to 0 and the far edges capped at the view size, so
            // the rect only covers the visible part.
            val left = Math.max(transX, 0f)
            val top = Math.max(transY, 0f)
            val right = Math.min(left + realWidth, width.toFloat())
            val bottom = Math.min(top + realHeight, height.toFloat())

            return RectF(left, top, right, bottom)
        }

    /**
     * 返回裁剪之后的图片，可能需要处理boolean参数是否需要销毁原图
     *
     * @return a cropped image as Bitmap, or null if the image resource is not a Bitmap or if the resource is not set.
     */
    val croppedImage: Bitmap?
        get() {
            val bitmap: Bitmap? = null

            val mDrawable = drawable
            // Only a BitmapDrawable can be cropped, because the pixels come straight from its
            // bitmap.
            if (mDrawable != null && mDrawable is BitmapDrawable) {

                // Get the scale factor between the actual Bitmap dimensions and the displayed dimensions for width.
                val values = FloatArray(9)
                imageMatrix.getValues(values)
                val actualImageScaleX = values[Matrix.MSCALE_X]
                val actualImageScaleY = values[Matrix.MSCALE_Y]

                val bitmap1 = mDrawable.bitmap

                // Get bounds (position and dimensions) of the displayed bitmap
                val displayedImageRect = bitmapRect

                // Get the dimensions of the croppedRect.
                var actualCropLeft = Edge.LEFT.coordinate - displayedImageRect.left
                // Crop offsets are measured from the displayed image's corner, not from the view,
                // before being scaled into bitmap pixels.
                var actualCropTop = Edge.TOP.coordinate - displayedImageRect.top
                val newBounds = RectF()

                if (isClipPath) {
                    if (!hasPath) {
                        return bitmap1  // 无需裁剪
                    }
                    // The path's bounds replace the Edge coordinates, so the crop window now
                    // matches the path's bounding box.
                    pathHelp.path.computeBounds(newBounds, true)

                    Edge.LEFT.initCoordinate(newBounds.left)
                    Edge.RIGHT.initCoordinate(newBounds.right)
                    Edge.TOP.initCoordinate(newBounds.top)
                    Edge.BOTTOM.initCoordinate(newBounds.bottom)

                    actualCropLeft = newBounds.left
                    actualCropTop = newBounds.top
                }

                // For example, a window left 140 over an image at left 40 with scale 0.5 gives x =
                // 100 / 0.5 = 200 pixels, and a 200 px wide window gives a 400 px crop width.
                var actualCropX = (actualCropLeft / actualImageScaleX).toInt()
                val actualCropY = (actualCropTop / actualImageScaleY).toInt()

                val widthTemp = Edge.getWidth() / actualImageScaleX
                var actualCropWidth = widthTemp.toInt()
                val heightTemp = Edge.getHeight() / actualImageScaleY
                val actualCropHeight = heightTemp.toInt()

                if (isClipPath) {
                    //根据路径裁剪图片显示部分
                    //绘制背景图
                    val backgroundBit = Bitmap.createBitmap(
                        bitmap1.width,
                        bitmap1.height,
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas()
                    // Copy the image matrix; its inverse is written into a separate matrix.
                    val inversMatrix = Matrix(imageMatrix)
                    // invertedMatrix holds the inverse, so the copy set into matrix below maps
                    // view coordinates back to bitmap pixels.
                    val invertedMatrix = Matrix()
                    inversMatrix.invert(invertedMatrix)
                    // Apply the copied matrix to the canvas.
                    canvas.concat(inversMatrix)
                    // Draw into the background bitmap.
                    canvas.setBitmap(backgroundBit)

                    // Together with the preTranslate below, this maps a point from view
                    // coordinates to bitmap pixels: the padding is removed first, then the inverse
                    // of the image matrix is applied.
                    val matrix = Matrix()
                    //设置路径的缩放大小
                    matrix.set(invertedMatrix)
                    matrix.preTranslate(-paddingLeft.toFloat(), -paddingTop.toFloat())//坐标细节纠正

                    val pathTrans = Path(pathHelp.path)
                    pathTrans.transform(matrix)

                    val paint = Paint()
                    PenAction.initPaint(paint)
                    paint.style = Paint.Style.FILL
                    // The path is filled opaque, then the bitmap is drawn with SRC_IN, so only
                    // pixels inside the path survive on a transparent background.
                    canvas.drawPath(pathTrans, paint)
                    //ClipPath的模式
                    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                    canvas.drawBitmap(bitmap1, 0F, 0F, paint)
                    // The path bounds are moved into bitmap pixels and then clamped to the bitmap
                    // before taking the subset.
                    matrix.mapRect(newBounds)

                    var pathCropX = newBounds.left.toInt()
                    if (pathCropX < 0) {
                        pathCropX = 0
                    }
                    var pathCropY = newBounds.top.toInt()
                    if (pathCropY < 0) {
                        pathCropY = 0
                    }
                    var pathCropWidth = newBounds.width().toInt()
                    if (pathCropWidth + pathCropX > backgroundBit.width) {
                        pathCropWidth = backgroundBit.width - pathCropX
                    }
                    var pathCropHeight = newBounds.height().toInt()
                    if (pathCropHeight + pathCropY > backgroundBit.height) {
                        pathCropHeight = backgroundBit.height - pathCropY
                    }

                    // A zero or negative size after clamping returns the full bitmap-sized mask
                    // result instead of a subset.
                    if (!(pathCropWidth <= 0 || pathCropHeight <= 0)) {
                        val roundBg = Bitmap.createBitmap(
                            backgroundBit,
                            pathCropX,
                            pathCropY,
                            pathCropWidth,
                            pathCropHeight
                        )
                        // Only the intermediate bitmap is recycled here; the source bitmap is left
                        // untouched on the path branch.
                        backgroundBit.recycle()
                        return roundBg
                    } else {
                        return backgroundBit
                    }
                }

                // Clamping keeps the subset inside the bitmap, because createBitmap rejects
                // regions that fall outside it; a crop starting at x 900 with width 200 on a 1000
                // px bitmap is cut to width 100.
                if (actualCropX < 0) {
                    actualCropX = 0
                }

                if (actualCropX + actualCropWidth > bitmap1.width) {
                    actualCropWidth = bitmap1.width - actualCropX
                }

                var actualCropY2 = actualCropY
                if (actualCropY2 < 0) {
                    actualCropY2 = 0
                }

                var actualCropHeight2 = actualCropHeight
                if (actualCropY2 + actualCropHeight2 > bitmap1.height) {
                    actualCropHeight2 = bitmap1.height - actualCropY2
                }

                // Crop the subset from the original Bitmap.
                val rectBitmap = Bitmap.createBitmap(
                    bitmap1, actualCropX, actualCropY2, actualCropWidth, actualCropHeight2
                )
                var bitmapTemp: Bitmap
                if (isRoundCorner) {
                    // Round the corners of the cropped bitmap.
                    bitmapTemp = bimapRound(rectBitmap, roundRadius)
                    rectBitmap.recycle()
                } else {
                    bitmapTemp = rectBitmap
                }
                // Bitmap.createBitmap can return the source itself when the subset covers it
                // whole, so the identity check keeps a returned bitmap from being recycled.
                if (recycleBitmap && bitmapTemp !== bitmap1) {
                    bitmap1.recycle()
                }
                return bitmapTemp
            }
            return bitmap
        }


    /**
     * On layout, initialize the crop window size and image border.
     *
     * @param changed change status
     * @param l       the left position
     * @param t       the top position
     * @param r       the right position
     * @param b       the bottom position
     */

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Every layout pass recomputes the displayed image bounds and resets the crop window, so
        // edits made before a relayout are replaced.
        super.onLayout(changed, l, t, r, b)
        mBitmapRect = bitmapRect
        initCropWindow()

    }

    /**
     * 初始化裁剪框的位置
     */
    fun initCropWindow() {
        // Fullscreen makes the window cover the whole displayed image; otherwise it covers the
        // middle half of the rect's far coordinates.
        if (mBitmapRect == null) return
        // Initialize the crop window
        if (fullscreen) {

            Edge.LEFT.initCoordinate(mBitmapRect!!.left + 0f)
            Edge.TOP.initCoordinate(mBitmapRect!!.top + 0f)
            Edge.RIGHT.initCoordinate(mBitmapRect!!.right - 0f)
            Edge.BOTTOM.initCoordinate(mBitmapRect!!.bottom - 0f)
            defaultLeft = Edge.LEFT.coordinate
            defaultTop = Edge.TOP.coordinate
        } else {
            // For example, right 800 and bottom 1200 give a window from (200, 300) to (600, 900).
            Edge.LEFT.initCoordinate(mBitmapRect!!.right * 0.25f + 0f)
            Edge.TOP.initCoordinate(mBitmapRect!!.bottom * 0.25f + 0f)
            Edge.RIGHT.initCoordinate(mBitmapRect!!.right * 0.75f - 0f)
            Edge.BOTTOM.initCoordinate(mBitmapRect!!.bottom * 0.75f - 0f)
        }
        if (imageFixedRatio) {
            var right = 0f
            val mBootomHeight = mBitmapRect!!.height()
            // Continuing that example with fixed ratio: a height of 600 gives RIGHT = 600 / 1.32 +
            // 200 ≈ 654.5; images taller than width × 1.32 instead fix the width and derive
            // BOTTOM.
            if (mBootomHeight <= mBitmapRect!!.width() * 1.32f) {
                right = (Edge.BOTTOM.coordinate - Edge.TOP.coordinate) / 1.32f + Edge.LEFT.coordinate
                Edge.RIGHT.initCoordinate(right)
            } else {
                val bottom = (Edge.RIGHT.coordinate - Edge.LEFT.coordinate) * 1.32f + Edge.TOP.coordinate
                Edge.BOTTOM.initCoordinate(bottom)
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        // In path mode the view does not draw the image itself, only the stroke, so the image has
        // to come from behind this view.
        if (!isClipPath) {
            super.onDraw(canvas)
        }
        canvas.save()
        if (!isClear) {
            if (isClipPath) {
                val paint = Paint()
                paint.strokeWidth = Utils.dpiTopixel(mContext, 2F).toFloat()
                paint.color = resources.getColor(R.color.app_color)
                PenAction.initPaint(paint)
                canvas.drawPath(pathHelp.path, paint)
            } else {
                // Edge coordinates are in content space, which ImageView offsets by the padding,
                // so the overlay is shifted to line up with the image.
                canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
                drawGuidelines(canvas)
                drawBorder(canvas)
                drawCorners(canvas)
            }

            //摆正位置
            stationLayoutLocation()
        } else {
            // CLEAR mode wipes everything drawn to this canvas so far, leaving the view
            // transparent.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        }
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled view still consumes events, so nothing reaches the views behind it.
        if (!isEnabled) {
            return true
        }
        if (isClipPath) {
            pathHelp.onTouch(event)

            if (event.isDown()) {
                downX = event.x
                downY = event.y
            }
            if (event.isUp()) {
                hasPath = true
                // Closes the stroke back to its first point so the filled path in croppedImage
                // covers the enclosed area.
                pathHelp.path.lineTo(downX, downY)
            }
            // The parent may not intercept until the finger lifts, so a scrolling container cannot
            // steal the stroke.
            parent.requestDisallowInterceptTouchEvent(!event.isUp())
            postInvalidate()
        } else {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    onActionDown(event.x, event.y)
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    onActionMove(event.x, event.y)
                    // ViewPager时，不允许父级上报事件
                    parent.requestDisallowInterceptTouchEvent(true)
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    // ViewPager时，允许父级上报事件
                    parent.requestDisallowInterceptTouchEvent(false)

                    onActionUp()
                    return true
                }
                // Cancel ends the gesture like up but falls through to the final return true.
                MotionEvent.ACTION_CANCEL -> {
                    parent.requestDisallowInterceptTouchEvent(false)
                    onActionUp()
                }
                else -> return false
            }
        }
        // Path mode always consumes the event, as does a cancel in rectangle mode.
        return true
    }

}
