/*
 * Paints a bitmap with rounded corners by filling a round rectangle through a clamped
 * BitmapShader. ViewsService turns the result back into a bitmap for widget thumbnails.
 */
package com.obtenor.draw.widget

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

internal class RoundImageDrawable(mBitmap: Bitmap, private val mRadius: Float) : Drawable() {

    private val mPaint: Paint
    private val mWidth: Int
    private val mHeight: Int

    init {
        val shader = BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        mPaint = Paint()
        mPaint.isAntiAlias = true
        mPaint.shader = shader
        mWidth = mBitmap.width
        mHeight = mBitmap.height
    }

    /**
     * Draws from the origin at the bitmap's own size whatever the bounds are, so callers should
     * render at the intrinsic width and height.
     */
    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(0f, 0f, mWidth.toFloat(), mHeight.toFloat(), mRadius, mRadius, mPaint)
    }

    override fun getIntrinsicHeight(): Int {
        return mHeight
    }

    override fun getIntrinsicWidth(): Int {
        return mWidth
    }

    override fun setAlpha(alpha: Int) {
        mPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        mPaint.colorFilter = colorFilter
    }

    /**
     * Translucent because the corners outside the rounded rectangle stay transparent.
     */
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
