/*
 * Takes a downloaded response body for a model file and makes sure the file at the path in b_4 has
 * the expected MD5. If a file already there matches the hash, the body is not written. Otherwise
 * owner.saveWebFile writes it and reports whether that worked. On error, the file at that path is
 * removed unless its hash already matches.
 */
package com.obtenor.draw.activity

import com.obtenor.paint.gson.ApkVersionInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import e.c.a.b.b_2.b_4
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import okhttp3.ResponseBody
import java.io.File

class HwModelDownloadObserver(
    private val apkVersionInfo: ApkVersionInfo,
    private val owner: NoteBaseActivity
) : Observer<ResponseBody> {
    override fun onSubscribe(d: Disposable) {}
    override fun onNext(t: ResponseBody) {
        // b_4 is the local path of the model file
        val plugFile = File(b_4)
        // The parent directory is created first so the later write does not fail because the
        // folder is missing.
        plugFile.parentFile.mkdirs()

        var modelReady = false
        if (plugFile.exists()) {
            // Uppercasing both sides makes the hash comparison case-insensitive. A null expected
            // md5 equals only a null file hash.
            if (apkVersionInfo.md5?.uppercase() == Utils.getFileMD5(plugFile)?.uppercase()) {
                XLog.dbg("local hw is ok")

                modelReady = true
            }
        }

        if (!modelReady) {
            // Reached both when no file exists and when the existing file's hash differs, so a
            // stale file gets rewritten.
            modelReady = owner.saveWebFile(t, apkVersionInfo.url, apkVersionInfo.md5, b_4)
        }
        XLog.dbg("plug ok = $modelReady")
    }

    override fun onError(e: Throwable) {
        XLog.error("down hw", e)
        try {
            // Removes a possibly partial file unless its hash already matches; any failure while deleting is ignored.
            if (apkVersionInfo.md5?.uppercase() != Utils.getFileMD5(File(b_4))?.uppercase()) {
                File(b_4).delete()
            }
        } catch (_: Exception) {
        }
    }

    override fun onComplete() {}
}
