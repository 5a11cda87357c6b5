/*
 * Encodes a bitmap to an in-memory JPEG byte array through a companion function.
 */
package com.obtenor.draw

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream
import java.io.IOException

class NoteHelp {
    companion object {
        /**
         * Returns null for a null bitmap or when an IOException is caught. The second close in
         * finally has no effect, and toByteArray still works after close on a
         * ByteArrayOutputStream.
         */
        fun bitmapToBytes(source: Bitmap?, quality: Int = 90):ByteArray? {
            if (source != null) {
                var out: ByteArrayOutputStream? = null
                try {
                    out = ByteArrayOutputStream()
                    source.compress(Bitmap.CompressFormat.JPEG, quality, out)
                    out.flush()
                    out.close()
                    return out.toByteArray()
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    if (out != null) {
                        try {
                            out.flush()
                            out.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            return null
        }
    }
}
