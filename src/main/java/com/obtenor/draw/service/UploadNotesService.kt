package com.obtenor.draw.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.obtenor.draw.BaseActivity
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.utils.XLog

/**
 * Sends every note to the cloud drive in the background. An automatic start goes ahead only when
 * the network allows syncing now (Wi-Fi only when so set).
 */
class UploadNotesService : IntentService("UploadNotes") {

    @Deprecated("IntentService")
    override fun onHandleIntent(intent: Intent?) {
        val auto = intent?.getBooleanExtra(EXTRA_AUTO, false) ?: false
        if (auto && !NoteSyncHelper.isSyncEnabled(this)) return
        val pm = BaseActivity.getActivatedPanelManager() ?: return
        val ok = NoteSyncHelper.uploadNotes(pm, pm.context as? BaseActivity)
        XLog.dbg("upload notes: $ok")
    }

    companion object {
        private const val EXTRA_AUTO = "auto"

        @JvmStatic
        @JvmOverloads
        fun startService(context: Context, auto: Boolean = false) {
            if (!NoteSyncHelper.hasSyncClient()) return
            context.startService(Intent(context, UploadNotesService::class.java).putExtra(EXTRA_AUTO, auto))
        }
    }
}
