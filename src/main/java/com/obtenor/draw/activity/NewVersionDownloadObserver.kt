/*
 * Saves a downloaded package body to BaseActivity.TMP_APK through owner.savePackage, passing the
 * descriptor's url and md5. It asks the owner to send the upgrade message only when that save
 * returns true.
 */
package com.obtenor.draw.activity

import com.obtenor.draw.BaseActivity
import com.obtenor.draw.savePackage
import com.obtenor.paint.gson.ApkVersionInfo
import com.obtenor.paint.utils.XLog
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import okhttp3.ResponseBody

class NewVersionDownloadObserver(
    private val owner: NoteBaseActivity,
    private val apkVersionInfo:
    ApkVersionInfo
) : Observer<ResponseBody> {
    override fun onSubscribe(d: Disposable) {}
    override fun onNext(responseBody: ResponseBody) {
        XLog.dbg("start download apk")
        if (owner.savePackage(responseBody, apkVersionInfo.url, apkVersionInfo.md5, BaseActivity.TMP_APK)) {
            XLog.dbg("save apk done")
            owner.sendUpgradeMSG()
        }
        // checkingVersion is cleared after onNext, on error and on completion, so a failed save
        // still lets a later check run.
        owner.checkingVersion = false
    }

    override fun onError(e: Throwable) {
        XLog.error("download apk:" + e.localizedMessage)
        owner.checkingVersion = false
    }

    override fun onComplete() {
        owner.checkingVersion = false
    }
}
