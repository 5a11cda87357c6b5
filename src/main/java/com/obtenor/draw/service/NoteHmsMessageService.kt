/*
 * Receives push tokens from HMS Push. Both onNewToken overloads log the token and, when it is
 * non-null, pass it to refreshedTokenToServer, which only logs it.
 */
package com.obtenor.draw.service

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.huawei.hms.push.HmsMessageService
import com.obtenor.paint.utils.XLog

class NoteHmsMessageService: HmsMessageService() {
    override fun onBind(intent: Intent): IBinder? {
        return super.onBind(intent)
    }

    private fun refreshedTokenToServer(token: String) {
        XLog.dbg("sending token to server. token:$token")
    }

    /**
     * 需重写该方法，获取token
     * @param token token
     */
    override fun onNewToken(token: String?) {
        XLog.dbg("received refresh token:$token")
        if (token != null) {
            refreshedTokenToServer(token)
        }
    }

    /**
     * The bundle is ignored; this overload treats the token exactly like the single-argument one.
     */
    override fun onNewToken(token: String?, bundle: Bundle?) {
        XLog.dbg("received2 refresh token:" + token)
        if (token != null) {
            refreshedTokenToServer(token)
        }
    }
}
