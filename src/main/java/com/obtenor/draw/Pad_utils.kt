/*
 * Detects whether the test class is present, and downloads a package file with resume and an MD5
 * check. isRunningTest looks the class up once and caches the answer; savePackage appends to
 * whatever part of the file is already on disk and returns true only when the finished file's MD5
 * matches.
 */
package com.obtenor.draw

import android.content.Context
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Cached lookup result; null until isRunningTest first runs.
 */
private var isRunningUITest: AtomicBoolean? = null

/**
 * Synchronised so the one-time class lookup cannot run twice at once; a found class means true.
 */
@get:Synchronized
val isRunningTest: Boolean
    get() {
        if (isRunningUITest == null) {
            var androidJUnitClass: Class<*>?
            try {
                androidJUnitClass = Class.forName("com.obtenor.draw.PaintTest")
            } catch (e2: ClassNotFoundException) {
                androidJUnitClass = null
            }
            isRunningUITest = AtomicBoolean(androidJUnitClass != null)
        }
        return isRunningUITest?.get() ?: false
    }

@JvmName("contextSavePackage")
fun Context.savePackage(body: ResponseBody, url: String?, md5: String, path: String) = savePackage(this, body, url, md5, path)

/**
 * A file already at the full size is only checked: a matching MD5 returns true, otherwise the file
 * is deleted and false returned.
 */
fun savePackage(context: Context, body: ResponseBody, url: String?, md5: String, path: String): Boolean {
    val result = false
    val file = File(path)
    val dir = file.parentFile
    dir!!.mkdirs()
    XLog.dbg("save apk to " + file.absolutePath)
    var downloadedSize = if (file.exists()) file.length().toInt() else 0
    val size = body.contentLength().toInt()
    if (size == downloadedSize) {
        val md5Local = Utils.getFileMD5(file)
        if (md5Local != null && md5Local == md5) {
            XLog.dbg("download done")
            return true
        }
        XLog.error(String.format("download apk error. (%d, %d)", file.length(), size))
        file.delete()
        return result
    }
    // Requests only the missing bytes, e.g. 400 of 1000 on disk gives bytes=400-1000, and appends
    // them.
    val request = Request.Builder()
        .header("RANGE", "bytes=" + downloadedSize + "-" + size)
        .url(url!!)
        .build()
    val call = OkHttpClient.Builder().build().newCall(request)

    try {
        val buffer = call.execute().body!!
        buffer.use {
        val inputStream = buffer.byteStream()
        FileOutputStream(file, true).use { outPutStream ->

        val tmp = ByteArray(8 * 1024)
        // Progress is logged once per whole percent.
        var p = (downloadedSize.toLong() * 100 / size).toInt()
        XLog.dbg(String.format("download %d%%", p))
        do {
            val len = inputStream.read(tmp)
            if (len == -1) {
                break
            }
            outPutStream.write(tmp, 0, len)
            downloadedSize += len
            val np = (downloadedSize.toLong() * 100 / size).toInt()
            if (p != np) {
                p = np
                XLog.dbg(String.format("download %d%%", p))
            }

        } while (len != -1)
        outPutStream.flush()
        XLog.dbg("write done = $downloadedSize")
        outPutStream.close()
        inputStream.close()
        }
        }
        val md5Local = Utils.getFileMD5(file)
        XLog.dbg("File md5: $md5Local")
        XLog.dbg("serv md5: $md5")
        XLog.dbg("version : " + "5.5.5.e8e99d")
        if (md5Local != null && md5Local == md5) {
            XLog.dbg("apk good")
            return true
        }
        val fsize = file.length()
        XLog.error(String.format("download apk error. (%d, %d)", fsize, size))
        // A bad file of full size or more is deleted so the next call starts over; a shorter one
        // is kept for resuming.
        if (fsize >= size) {
            file.delete()
        }
    } catch (e: IOException) {
        XLog.error("save package")
    }
    return result
}
