/*
 * Wraps a Paddle Lite Predictor for text recognition on bitmaps. getOcrManager loads a model into
 * a new manager, the companion ocr runs one recognition and maps it to NoteOcrResultModel, and
 * releaseManager or destory frees the model. The @Synchronized companion functions share one lock,
 * so creation, recognition and release run one at a time, while isOcring reads the flag without
 * that lock.
 */
package com.obtenor.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.util.Log

import com.baidu.paddle.lite.demo.ocr.OcrResultModel
import com.baidu.paddle.lite.demo.ocr.PaddleUtils
import com.baidu.paddle.lite.demo.ocr.Predictor

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

class OcrManager {

    companion object {
        /**
         * True while the companion ocr runs; its finally block resets it even on failure or an
         * early null return.
         */
        private var ocring = AtomicBoolean(false)

        val SERIAL_NUM: String? = null

        @Synchronized
        fun getOcrManager(context: Context): OcrManager? {
            return OcrManager().apply {
                predictor = Predictor().apply {
                    if (!init(
                            context, PaddleUtils.assetModelDirPath, PaddleUtils.assetlabelFilePath
                        )
                    ) {
                        // This return leaves getOcrManager itself, not just apply, so a failed
                        // model init yields null.
                        return null
                    }
                }
            }
        }

        fun isOcring(): Boolean {
            return ocring.get()
        }

        @Synchronized
        @Throws(IOException::class, java.lang.Exception::class)
        fun ocr(
            manager: OcrManager?,
            context: Context,
            index: Int,
            bitmap: Bitmap,
            originScale: Float
        ): List<NoteOcrResultModel>? {
            try {
                val t1 = System.currentTimeMillis()
                ocring.set(true)
                // Without a caller manager, a temporary one is loaded for this call only and
                // released in the inner finally.
                var ocrManager = manager
                if (ocrManager == null) {
                    ocrManager = getOcrManager(context) ?: return null
                }

                val ocrResults = try {
                    ocrManager.ocr(bitmap, originScale)
                } finally {
                    // Only release a manager created here; a caller-supplied one stays alive
                    if (manager == null) {
                        ocrManager.destory()
                    }
                }

                return NoteOcrResultModel.toOcrResult(index, ocrResults);
            } catch (e: java.lang.Exception) {
                // Any Exception from loading, recognition or conversion stops here, so callers get
                // null rather than a thrown exception.
                Log.e("TestInferDetectionTask", "error", e);
            } finally {
                ocring.set(false)
            }
            return null
        }

        fun pointsToRect(points:List<Point>):Rect{
            val rect = Rect()
            points.firstOrNull()?.let {
                rect.left = it.x
                rect.right = it.x
                rect.top = it.y
                rect.bottom = it.y
            }

            // Starts at 1 because the first point seeded the rect; for zero or one point the range
            // is empty. The else-if suffices since left never exceeds right: (3,5), (1,8), (4,2)
            // give (1,2,4,8).
            for(index in 1..points.size -1){
                points.getOrNull(index)?.let {
                    if (it.x < rect.left) {
                        rect.left = it.x
                    } else if (it.x > rect.right) {
                        rect.right = it.x
                    }

                    if (it.y < rect.top) {
                        rect.top = it.y
                    } else if (it.y > rect.bottom) {
                        rect.bottom = it.y
                    }
                }
            }
            return rect
        }

        @Synchronized
        fun releaseManager(manager: OcrManager) {
            manager.destory()
        }
    }

    var predictor: Predictor? = null;

    fun destory() {
        this.predictor?.releaseModel()
    }

    fun ocr(bitmap: Bitmap, originScale: Float): List<OcrResultModel> {

        // With no predictor this is an empty list, which the companion ocr turns into an empty
        // result, not null.
        return this@OcrManager.predictor?.runMode(bitmap, originScale) ?: arrayListOf()
    }
}
