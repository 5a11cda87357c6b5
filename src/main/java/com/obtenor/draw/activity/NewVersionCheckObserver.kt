/*
 * Handles a fetched version descriptor by comparing the installed versionCode with the
 * descriptor's latest value. Only when the installed code is lower does it start downloading the
 * package from the descriptor's url. The download body goes to NewVersionDownloadObserver.
 */
package com.obtenor.draw.activity

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.obtenor.paint.gson.ApkVersionInfo
import com.obtenor.paint.utils.XLog
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class NewVersionCheckObserver(private val owner: NoteBaseActivity) :
    Observer<ApkVersionInfo> {
    override fun onSubscribe(d: Disposable) {}
    override fun onNext(apkVersionInfo: ApkVersionInfo) {
        XLog.dbg("version info: " + apkVersionInfo.latest)
        try {
            val pi: PackageInfo = owner.packageManager.getPackageInfo(owner.packageName, 0)
            // latest must be a decimal integer. Otherwise toInt throws NumberFormatException,
            // which propagates because only NameNotFoundException is caught.
            val latestCode = apkVersionInfo.latest.toInt()

            XLog.dbg("current version = ${pi.versionCode}")

            // Example: installed 41 and latest "42" goes on to download, while latest "41" or "40"
            // returns here.
            if (pi.versionCode >= latestCode) {
                XLog.dbg("It is latest")
                return
            }
            NoteBaseActivity.mService.downloadApk(apkVersionInfo.url)
                .observeOn(Schedulers.io()).subscribeOn(Schedulers.computation()).doOnError(Consumer<Throwable> {
                    owner.checkingVersion = false
                })
                .subscribe(NewVersionDownloadObserver(owner, apkVersionInfo))
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun onError(e: Throwable) {
        XLog.error("get version: " + e.localizedMessage)
    }

    override fun onComplete() {}
}
