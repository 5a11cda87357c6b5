/*
 * Glide transformation that returns a same-size copy of the loaded bitmap with its corners rounded
 * by radius pixels; the requested outWidth and outHeight are ignored.
 */
package com.obtenor.draw.file.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

class GlideRoundTransform(context: Context, private var radius: Int) : BitmapTransformation(context) {

    private fun roundCrop(pool: BitmapPool, source: Bitmap): Bitmap {

        // Reuses a pooled bitmap of matching size when Glide has one; otherwise it allocates a new
        // one.
        val output = pool.get(source.width, source.height, Bitmap.Config.ARGB_8888)
                ?: Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(output)
        val paint = Paint()
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val rectF = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        // The shader paints the source's own pixels, so this single full-size rounded rect copies
        // the image while leaving the pixels outside the corners unpainted.
        canvas.drawRoundRect(rectF, radius.toFloat(), radius.toFloat(), paint)

        return output
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        return roundCrop(pool, toTransform)
    }

    override fun getId(): String {
        return this.javaClass.name
    }


}
