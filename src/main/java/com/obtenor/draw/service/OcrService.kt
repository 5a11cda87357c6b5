/*
 * Starts OCR on a saved note. The "note" extra is treated as a file path, and that file is passed
 * to OcrHelper.recognize with this service as context. OcrHelper.setListener is then called with
 * this service and null.
 */
package com.obtenor.draw.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.obtenor.paint.ocr.OcrHelper
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import java.io.File

class OcrService : Service() {
    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId)
        val note = intent?.getStringExtra("note")

        XLog.dbg("start ocr service: $note")

        // With a null intent or no "note" extra, recognize is skipped but setListener still runs.
        note?.apply {
            val noteFile = File(this)
            OcrHelper.recognize(this@OcrService, noteFile)
        }

        OcrHelper.setListener(this, null)

        return super.onStartCommand(intent, flags, startId)
    }

}
