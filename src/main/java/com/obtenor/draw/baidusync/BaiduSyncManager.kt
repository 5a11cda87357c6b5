/*
 * Provides a NetSyncManager that stores notes on the Baidu netdisk. Every relative path is joined
 * under appPath, and every call sends the current token. Listing, searching, copy, move, delete,
 * directory creation and uploads go through netService. Downloads go through a BaiduPCSClient
 * built on each use. An upload runs precreate first, then uploads each slice, then calls create.
 * Error codes 111 or -6 from listing or downloading call login(), which starts BaiduLoginActivity.
 * The three toNetItem extensions turn the different response entries into NetItems with paths
 * relative to appPath. cloudItems caches the last deep listing.
 */
package com.obtenor.draw.baidusync

import com.baidu.pcs.BaiduPCSActionInfo
import com.britefen.net.NetItem
import com.obtenor.draw.net.gson.BaiduList
import com.obtenor.draw.net.gson.BaiduSearchResult
import java.util.Date
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.baidu.pcs.BaiduPCSClient
import com.baidu.pcs.BaiduPCSStatusListener
import com.britefen.net.NetSyncManager
import com.obtenor.draw.net.gson.BaiduCreateFile
import com.obtenor.draw.net.gson.BaiduPreCreate
import com.obtenor.draw.net.gson.BaiduResult
import com.obtenor.draw.net.gson.BaiduUpload
import com.obtenor.draw.net.gson.BaiduUserInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream


/**
 * Paths become relative to appPath, as for the other drives. If appPath is "/apps/x", then
 * "/apps/x/a/b" gives path "a/b", displayname "/a/b" and name "a/b".
 */
fun BaiduSearchResult.Info.toNetItem(): NetItem {
    val path = this.path.replace(BaiduSyncManager.appPath, "")
    return NetItem(path.trimStart('/')).apply {
        // Date(long) reads the value as milliseconds since the epoch.
        creation = Date(local_ctime)
        modified = Date(local_mtime)
        id = fs_id.toString()
        // Only the value 1 marks a directory; any other value maps to a file.
        isDirectory = isdir == 1
        length = size.toLong()
        displayname = path.substring(path.indexOf("/"))
        name = path.substring(path.indexOf("/") + 1)
        recycled = false
    }
}

/**
 * Maps list entries exactly as the search-result mapping above maps search entries.
 */
fun BaiduList.Info.toNetItem(): NetItem {
    val path = this.path.replace(BaiduSyncManager.appPath, "")
    return NetItem(path.trimStart('/')).apply {
        creation = Date(local_ctime)
        modified = Date(local_mtime)
        id = fs_id.toString()
        isDirectory = isdir == 1
        length = size.toLong()
        displayname = path.substring(path.indexOf("/"))
        name = path.substring(path.indexOf("/") + 1)
        recycled = false
    }
}

/**
 * The PCS client's file info already has a Boolean isDir and a Long size, so neither needs
 * converting.
 */
fun BaiduPCSActionInfo.PCSCommonFileInfo.toNetItem(): NetItem {
    val path = this.path.replace(BaiduSyncManager.appPath, "")
    return NetItem(path.trimStart('/')).apply {
        creation = Date(cTime)
        modified = Date(mTime)
        id = fsId.toString()
        isDirectory = isDir
        length = size
        displayname = path.substring(path.indexOf("/"))
        name = path.substring(path.indexOf("/") + 1)
        recycled = false
    }
}

/**
 * The activity is used to build netService and as the starting point for BaiduLoginActivity.
 */
class BaiduSyncManager(val activity: Activity) : NetSyncManager() {
    /**
     * Turns on the verbose debug logs; errors are logged either way.
     */
    val showLog = false
    private var userInfo: BaiduUserInfo? = null
    /**
     * Starts empty and is set from outside, for example by BaiduLoginActivity. It is sent with
     * every netService request and given to each PCS client.
     */
    var token = ""
    /**
     * Stays null until listItemsDeep assigns it. getItemFromNet only appends to it when it is
     * already a list.
     */
    private var cloudItems: MutableList<NetItem>? = null
    val netService: BaiduNetdiskService = BaiduNetdiskServiceImpl.getUserService(activity, "")
    var uid = ""

    /**
     * A fresh client is built on each access, so it always carries the current token.
     */
    private val client: BaiduPCSClient
        get() {
            val client = BaiduPCSClient()
            client.setAccessToken(token)
            return client
        }

    /**
     * Sends one filemanager "copy" operation as a JSON array holding a single map. The destination
     * is split into parent folder and new name, and "ondup" is "fail". Example: toPath "b/y"
     * becomes "$appPath/b/y" before the split.
     */
    override fun copy(relativePath: String, toPath: String): Boolean {
        try {
            var result = false
            var path = "$appPath/$relativePath"
            var destPath = "$appPath/$toPath"
            var parent = FileUtils.getParentPath(destPath)
            var fileName = FileUtils.getFileName(destPath)
            val param = Utils.gsonToString(
                listOf(mapOf("path" to path, "dest" to parent, "newname" to fileName, "ondup" to "fail"))
            )
            val response = netService.manager(
                "filemanager",
                token,
                "copy",
                "0".toRequestBody(),
                param.toRequestBody(),
                "overwrite".toRequestBody()
            ).execute()
            // The result stays false when the body is null, does not parse as BaiduResult, or has
            // a non-zero errno.
            val body = response.body()
            if (body != null) {
                val s = body.string()
                if (s != null) {
                    val r = Utils.stringToGson(s, BaiduResult::class.java)
                    if (r is BaiduResult) {
                        if (r.errno == 0) {
                            result = true
                        }
                    }
                }
            }
            return result
        } catch (e: Exception) {
            XLog.error("copy", e)
        }
        return false
    }

    override fun createDirectory(relativePath: String): Boolean {
        if (showLog) XLog.dbg("makeDir: relativePath = $relativePath")
        try {
            // A search runs first, so a directory that already exists counts as success and no
            // create request is sent.
            if (existFile(relativePath)) return true
            return doCreateDir(relativePath)
        } catch (e: Exception) {
            XLog.error("makeDir", e)
            return false
        }
    }

    override fun deleteFile(relativePath: String): Boolean {
        try {
            var result = false
            // The filelist parameter is a JSON array with one absolute path; for example "notes/a"
            // becomes ["$appPath/notes/a"].
            var path = Utils.gsonToString(listOf("$appPath/$relativePath"))
            val response = netService.manager(
                "filemanager",
                token,
                "delete",
                "0".toRequestBody(),
                path.toRequestBody(),
                "overwrite".toRequestBody()
            ).execute()
            val body = response.body()
            if (body != null) {
                val s = body.string()
                if (s != null) {
                    val r = Utils.stringToGson(s, BaiduResult::class.java)
                    if (r is BaiduResult) {
                        if (r.errno == 0) {
                            result = true
                        }
                    }
                }
            }
            return result
        } catch (e: Exception) {
            XLog.error("delete", e)
            return false
        }
    }

    /**
     * Creates a directory with the same precreate and create pair that file uploads use, with size
     * "0" and isdir "1". It sends a fixed single-entry block list and rtype "3". The uploadid
     * returned by precreate is passed to create. If a response does not cast to the expected type,
     * the cast throws and the catch returns false.
     */
    fun doCreateDir(relativePath: String): Boolean {
        try {
            var uploadId: String
            var path = "$appPath/$relativePath"
            val response: Response<ResponseBody>
            val preResponse = netService.preCreate(
                "precreate",
                token,
                path.toRequestBody(),
                "0".toRequestBody(),
                "1".toRequestBody(),
                "1".toRequestBody(),
                "[\"98d02a0f54781a93e354b1fc85caf488\"]".toRequestBody(),
                "3".toRequestBody()
            ).execute()
            val preS = preResponse.body()?.string()
            if (showLog) XLog.dbg("precreate: $preS")
            val preCreate = Utils.stringToGson(preS, BaiduPreCreate::class.java) as BaiduPreCreate
            uploadId = preCreate.uploadid
            response = netService.create(
                "create",
                token,
                path.toRequestBody(),
                "0".toRequestBody(),
                "1".toRequestBody(),
                uploadId.toRequestBody(),
                "3".toRequestBody(),
                "[\"98d02a0f54781a93e354b1fc85caf488\"]".toRequestBody()
            ).execute()
            val resultStr = response.body()?.string()
            if (resultStr == null) {
                return false
            }
            val createResult = Utils.stringToGson(resultStr, BaiduCreateFile::class.java) as BaiduCreateFile
            XLog.dbg("create dir: ${createResult.errno}")
            // Success depends only on errno being 0 in the create response.
            return createResult.errno == 0
        } catch (e: Exception) {
            XLog.errorCurrent(e)
            return false
        }
    }

    /**
     * Uploads a file in 4 MB slices. The MD5 of every slice is computed first to build the block
     * list. After precreate returns an uploadid, each slice is uploaded by its index, and create
     * commits the file. The call succeeds only when the size the server reports equals the local
     * length.
     */
    fun doUploadFile(relativePath: String, file: File): Boolean {
        try {
            val srcPath = file.absolutePath
            val srcFile = File(srcPath)
            val path = "$appPath/$relativePath"
            // The byte length drives the slice count, the 12 MB and
            // 100 MB thresholds and the final size check.
            val fileLength = srcFile.length()
            val fileLengthText = File(srcPath).length().toString()
            val isdir = "0";
            val autoinit = "1";
            val rtype = "3";
            val listArr = mutableListOf<String>()
            val dataList = mutableListOf<ByteArray>()
            var sliceNum = 0
            // A directory is handed to createDirectory, and true is returned whatever that call
            // returns.
            if (srcFile.isDirectory) {
                createDirectory(relativePath)
                return true
            }
            // An empty file returns true without sending any request.
            if (fileLength == 0L) {
                return true
            }
            // files up to 12 MB keep their slices in memory, larger ones are read again while uploading
            val n = if (fileLength > 1024 * 1024 * 12) 0 else 1
            var idx = 0
            var len1 = fileLength
            val fis = BufferedInputStream(FileInputStream(srcFile), 1024 * 1024 * 4)
            fis.use {
                while (true) {
                    // Example: a 10 MB file gives slices of 4, 4 and 2 MB, so sliceNum is 3 and
                    // listArr holds three lowercase MD5s in file order.
                    val sliceSize = if (len1 > 1024 * 1024 * 4) 1024 * 1024 * 4 else len1
                    if (sliceSize.toInt() > 0) {
                        val data = ByteArray(sliceSize.toInt())
                        fis.read(data)
                        len1 -= sliceSize.toLong()
                        if (n == 1) dataList.add(data)
                        val md5 = Utils.getBytesMD5(data)
                        listArr.add(md5.lowercase())
                        sliceNum++
                    } else {
                        break
                    }
                }
                fis.close()
            }
            // The same JSON block list is sent to precreate and to create, so the slice order must
            // stay the same in both calls.
            var block_list = Utils.gsonToString(listArr)
            val preResponse = netService.preCreate(
                "precreate",
                token,
                path.toRequestBody(),
                fileLengthText.toRequestBody(),
                isdir.toRequestBody(),
                autoinit.toRequestBody(),
                block_list.toRequestBody(),
                rtype.toRequestBody()
            ).execute()
            val preS = preResponse.body()?.string()
            if (showLog) XLog.dbg("precreate: $preS")
            val preCreate = Utils.stringToGson(preS, BaiduPreCreate::class.java) as BaiduPreCreate
            // Without an uploadid no slice can be sent, so the upload stops and returns false.
            if (null == preCreate.uploadid) {
                XLog.dbg("precreate: $preS")
                return false
            }
            var uploadId = preCreate.uploadid
            if (showLog) XLog.dbg("uploadid: ${preCreate.uploadid}")
            // fis2 is opened only for large files and is closed in the finally block below.
            var fis2 = if (n == 1) null else FileInputStream(srcFile)
            try {
            var sliceData = ByteArray(1024 * 1024 * 4)
            var result: Response<ResponseBody>
            var len = 0
            var len2 = fileLength
            var i = 0
            var readIdx = -1
            var err = 0
            while (i < sliceNum) {
                var slice = false
                // readIdx makes sure each slice is read from fis2 once. A retry of the same index
                // sends the bytes already in sliceData. Example: for 13 MB, slice 3 finds len2 = 1
                // MB and gets a 1 MB buffer.
                if (n == 0 && readIdx != i) {
                    readIdx = i
                    var sliceSize = len2
                    if (sliceSize < 1024 * 1024 * 4) {
                        sliceData = ByteArray(sliceSize.toInt())
                    }
                    if (null != fis2) {
                        val sliceSize1 = fis2.read(sliceData)
                        len2 -= sliceSize1;
                    }
                }
                var body = if (n == 1) RequestBody.create("multipart/form-data".toMediaTypeOrNull(), dataList.get(i)) else
                    RequestBody.create("multipart/form-data".toMediaTypeOrNull(), sliceData)
                var partBody2 = MultipartBody.Part.createFormData(
                    "file",
                    srcFile.name,
                    body
                )
                // Each slice is sent with the precreate uploadid and its index i as the part
                // sequence. The path argument is "/" plus the file name only.
                result = netService.upload(
                    "upload", token,
                    "tmpfile", "/${FileUtils.getFileName(srcPath)}", preCreate.uploadid,
                    i,
                    partBody2
                ).execute();
                val rp = result.body()?.string()
                // A null body counts as a failure, and i stays the same so that slice is tried
                // again. The fourth failure in a row returns false.
                if (null == rp) {
                    err++
                    if (err > 3) return false
                } else {
                    try {
                        val uR = Utils.stringToGson(rp, BaiduUpload::class.java)
                        // A slice is accepted only if the server's MD5 matches the one computed
                        // locally. len then grows by 4 MB and is used only for the progress log.
                        if (uR is BaiduUpload && uR.md5.lowercase() == listArr[i]) {
                            len += 1024 * 1024 * 4
                            err = 0
                        } else {
                            slice = true
                            XLog.dbg("result: $uR")
                            XLog.dbg("md5: ${listArr[i]}")
                            if (uR is BaiduUpload) XLog.dbg("m  : ${uR.md5}")
                        }
                    } catch (e: Exception) {
                        slice = true
                        XLog.errorCurrent(e)
                    }
                    if (slice) {
                        err++
                        if (err > 3) return false
                    } else {
                        // Progress is logged only for files over 100 MB.
                        if (fileLength > 100 * 1024 * 1024) XLog.dbg("Upload: $len/$fileLength")
                        i++
                        if (showLog) XLog.dbg("upload: $rp")
                    }
                }
            }
            // Commits the slices under the full path, with the same length, uploadid, rtype and
            // block list used in precreate.
            val createResponse = netService.create(
                "create", token,
                path.toRequestBody(),
                fileLengthText.toRequestBody(),
                isdir.toRequestBody(),
                uploadId.toRequestBody(), rtype.toRequestBody(), block_list.toRequestBody()
            ).execute()
            val upString = createResponse.body()?.string()
            if (upString == null) {
                return false
            }
            val bc = Utils.stringToGson(upString, BaiduCreateFile::class.java) as BaiduCreateFile
            XLog.dbg("size: ${bc.size}")
            XLog.dbg("last: ${bc.md5}")
            return bc.size.toLong() == fileLength
            } finally {
                fis2?.close()
            }
        } catch (e: Exception) {
            XLog.errorCurrent(e)
            return false
        }
    }

    /**
     * Creates the destination file and its parent folders first, then downloads with the PCS
     * client into that path. Error code 111 starts login(), and any exception from it is ignored.
     * Returns true only when errorCode is 0.
     */
    override fun downloadFile(relativePath: String, destinationFile: File): Boolean {
        try {
            val path = "$appPath/$relativePath"
            if (showLog) XLog.dbg("download: file = $relativePath, ${destinationFile.absolutePath} = ${destinationFile.exists()}")
            if (!destinationFile.exists()) {
                FileUtils.checkAndCreateParent(destinationFile)
                destinationFile.createNewFile()
            }
            if (showLog) XLog.dbg("download: file = $relativePath, ${destinationFile.absolutePath} = ${destinationFile.exists()}, ${destinationFile.isDirectory}")
            val res = client.downloadFileFromStream(
                path, destinationFile.absolutePath,
                mStatusListener
            )
            if (res.errorCode != 0) {
                XLog.dbg("download: errorCode = ${res.errorCode}, message = ${res.message}, $relativePath")
                if (res.errorCode == 111) {
                    try {
                        login()
                    } catch (e: Exception) {
                    }
                }
            }
            return res.errorCode == 0
        } catch (e: Exception) {
            XLog.error("download", e)
            return false
        }
    }

    /**
     * Asks for progress every 1000 ms, but the progress callback does nothing.
     */
    private val mStatusListener = object : BaiduPCSStatusListener() {
        override fun progressInterval(): Long {
            return 1000
        }

        override fun onProgress(bytes: Long, total: Long) {
        }
    }

    /**
     * Each call sends one search request through getItemFromNet.
     */
    override fun existFile(relativePath: String): Boolean {
        return getItemFromNet(relativePath) != null
    }

    /**
     * Searches the parent folder for the file name. It returns the first result whose last path
     * segment equals that name exactly and appends it to cloudItems when that list exists.
     * Example: "notes/a.note" searches "$appPath/notes" for "a.note". Returns null on errors, a
     * non-zero errno or no match.
     */
    override fun getItemFromNet(relativePath: String): NetItem? {
        try {
            var relativePath = relativePath
            relativePath = "$appPath/$relativePath"
            relativePath = FileUtils.removeDoubleSeparator(relativePath)
            val parent = FileUtils.getParentPath(relativePath)
            val fileName = FileUtils.getFileName(relativePath)
            val response = netService.search("search", token, parent, fileName).execute()
            val s = response.body()?.string()
            if (s != null) {
                val r = Utils.stringToGson(s, BaiduSearchResult::class.java)
                if (r is BaiduSearchResult) {
                    if (r.errno == 0) {
                        for (item in r.list) {
                            if (fileName == FileUtils.getFileName(item.path)) {
                                val n = item.toNetItem()
                                cloudItems?.add(n)
                                return n
                            }
                        }
                    } else {
                        XLog.error("list errno: $s")
                    }
                } else {
                    XLog.error("list: $s")
                }
            }
            return null
        } catch (e: Exception) {
            XLog.error("search", e)
            return null
        }
    }

    /**
     * The cached items are checked first, with trailing separators removed on both sides, so
     * "dir/" matches an item whose path is "dir". Only when nothing matches is a network search
     * made.
     */
    override fun existFile(relativePath: String, items: MutableList<NetItem>?): Boolean {
        val temp = FileUtils.removeLastSeparator(relativePath)

        if (null != items && items.isNotEmpty()) {
            for (item in items) {
                if (FileUtils.removeLastSeparator(item.path) == temp) return true
            }
        }

        return existFile(relativePath)
    }

    /**
     * Returns null until listItemsDeep has run once.
     */
    override fun getItems(): MutableList<NetItem>? {
        return cloudItems
    }

    /**
     * uid is filled in by isConnected from the user info's uk field.
     */
    override fun getUserUUID(): String {
        return Utils.getMD5("baidu:$uid")
    }

    override fun hasCopy(): Boolean {
        return super.hasCopy()
    }

    /**
     * Stores the context, checks the network, then calls uinfo. The same body is parsed twice:
     * once as BaiduResult to reject a non-zero errno, then as BaiduUserInfo to set userInfo and
     * uid.
     */
    override fun isConnected(context: Context): Boolean {
        setContext(context)
        val mCM = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        if (!Utils.isNetworkAvailed(mCM)) {
            return false
        }
        try {
            val response = netService.getUserInfo("uinfo", token).execute()
            val s = response.body()?.string()
            if (null == s) {
                return false
            }
            val e = Utils.stringToGson(s, BaiduResult::class.java)
            if (e is BaiduResult && e.errno != 0) {
                return false
            }
            val r = Utils.stringToGson(s, BaiduUserInfo::class.java)
            if (r is BaiduUserInfo) {
                userInfo = r
            }
            if (userInfo != null) {
                uid = "${userInfo!!.uk}"
            }
            XLog.dbg("userInfo: ${userInfo?.uk}")
            return userInfo != null
        } catch (e: Exception) {
            XLog.error("isConnect", e)
            return false
        }
    }

    override fun itemIsEqualDirPath(item: NetItem, path: String): Boolean {
        return super.itemIsEqualDirPath(item, path)
    }

    /**
     * Lists up to 10000 entries sorted by name. Files are added directly. A directory is replaced
     * by the deep listing of its contents and is not added itself. Errno 111 or -6, or a body
     * containing those strings, starts login(). cloudItems is set to the result even when it is
     * empty.
     */
    override fun listItemsDeep(relativePath: String): List<NetItem> {
        val list = mutableListOf<NetItem>()
        try {
            var path = "$appPath/$relativePath"
            path = FileUtils.removeDoubleSeparator(path)
            val response = netService.list(
                "list", token, path,
                "name", 0, 10000, "0", 0, 0
            ).execute()
            val s = response.body()?.string()
            if (s != null) {
                val r = Utils.stringToGson(s, BaiduList::class.java)
                if (r is BaiduList) {
                    if (r.errno == 0) {
                        for (item in r.list) {
                            val n = item.toNetItem()
                            if (item.isdir == 1) {
                                val subNotes = listNotesDeep(n.path)
                                list.addAll(subNotes)
                            } else {
                                list.add(item.toNetItem())
                            }
                        }
                    } else if (r.errno == 111 || s.contains("111")) {
                        try {
                            login()
                        } catch (e: Exception) {
                        }
                    } else if (r.errno == -6 || s.contains("-6")) {
                        try {
                            login()
                        } catch (e: Exception) {
                        }
                    } else {
                        XLog.error("list errno: $s")
                    }
                } else {
                    XLog.error("list: $s")
                }
            }
        } catch (e: Exception) {
            XLog.error("list", e)
        }
        cloudItems = list
        return list
    }

    /**
     * Adds files and directories alike. It descends into every directory except those whose path
     * contains "__res__". cloudItems is not updated.
     */
    override fun listItemsFromNet(relativePath: String): MutableList<NetItem> {
        val list = mutableListOf<NetItem>();
        try {
            var path = "$appPath/$relativePath"
            path = FileUtils.removeDoubleSeparator(path)
            val response = netService.list(
                "list", token, path,
                "name", 0, 10000, "0", 0, 0
            ).execute()
            val s = response.body()?.string()
            if (s != null) {
                val r = Utils.stringToGson(s, BaiduList::class.java)
                if (r is BaiduList) {
                    if (r.errno == 0) {
                        for (item in r.list) {
                            val noteNetItem = item.toNetItem()
                            list.add(noteNetItem);

                            if (item.isdir == 1) {
                                if (!item.path.contains("__res__")) {
                                    val subNotes = listNotesDeep(noteNetItem.path)
                                    list.addAll(subNotes)
                                }
                            }
                        }
                    } else if (r.errno == -6 || s.contains("-6")) {
                        try {
                            login()
                        } catch (e: Exception) {
                        }
                    } else {
                        XLog.error("list errno: $s")
                    }
                } else {
                    XLog.error("list: $s")
                }
            }
        } catch (e: Exception) {
            XLog.error("list", e)
        }
        return list;
    }

    /**
     * Recurses with the relative path that toNetItem produced, and each call adds appPath back.
     * Example: the folder "$appPath/notes" comes back as "notes", and the next call lists
     * "$appPath/notes" again.
     */
    override fun listNotesDeep(relativePath: String): List<NetItem> {
        val list = mutableListOf<NetItem>()
        try {
            var path = "$appPath/$relativePath"
            path = FileUtils.removeDoubleSeparator(path)
            val response = netService.list(
                "list", token, path,
                "name", 0, 10000, "0", 0, 0
            ).execute()
            val s = response.body()?.string()
            if (s != null) {
                val r = Utils.stringToGson(s, BaiduList::class.java)
                if (r is BaiduList) {
                    if (r.errno == 0) {
                        for (item in r.list) {
                            val noteNetItem = item.toNetItem()
                            list.add(noteNetItem);

                            if (item.isdir == 1) {
                                if (!item.path.contains("__res__")) {
                                    val subNotes = listNotesDeep(noteNetItem.path)
                                    list.addAll(subNotes)
                                }
                            }
                        }
                    } else if (r.errno == -6 || s.contains("-6")) {
                        try {
                            login()
                        } catch (e: Exception) {
                        }
                    } else {
                        XLog.error("# list errno: $s")
                    }
                } else {
                    XLog.error("list: $s")
                }
            }
        } catch (e: Exception) {
            XLog.error("listNote", e)
        }
        return list
    }

    /**
     * Starts the login page with request code BAIDUNETDISK_LOGIN (55), the same value
     * BaiduLoginActivity sets as its result code.
     */
    fun login() {
        var intent = Intent(activity, BaiduLoginActivity::class.java)
        activity.startActivityForResult(intent, BAIDUNETDISK_LOGIN)
    }

    /**
     * Works like copy but sends the "move" operation, with the same parent and name split and
     * "ondup" set to "fail".
     */
    override fun move(relativePath: String, toPath: String): Boolean {
        try {
            var result = false
            var path = "$appPath/$relativePath"
            var destPath = "$appPath/$toPath"
            var parent = FileUtils.getParentPath(destPath)
            var fileName = FileUtils.getFileName(destPath)
            val param = Utils.gsonToString(
                listOf(mapOf("path" to path, "dest" to parent, "newname" to fileName, "ondup" to "fail"))
            )
            val response = netService.manager(
                "filemanager",
                token,
                "move",
                "0".toRequestBody(),
                param.toRequestBody(),
                "overwrite".toRequestBody()
            ).execute()
            val body = response.body()
            if (body != null) {
                val s = body.string()
                if (s != null) {
                    val r = Utils.stringToGson(s, BaiduResult::class.java)
                    if (r is BaiduResult) {
                        if (r.errno == 0) {
                            result = true
                        }
                    }
                }
            }
            return result
        } catch (e: Exception) {
            XLog.error("move", e)
        }
        return false
    }

    override fun syncDownload() {
        super.syncDownload()
    }

    override fun syncUpload() {
        super.syncUpload()
    }

    fun test() {
        Utils.runInNewThread { XLog.dbg("test baidu") }
    }

    /**
     * Any exception that escapes doUploadFile is logged here and reported as false.
     */
    override fun uploadFile(relativePath: String, srcFile: File): Boolean {
        try {
            return doUploadFile(relativePath, srcFile)
        } catch (e: Exception) {
            XLog.error("upload", e)
        }
        return false
    }

    companion object {
        const val driveName = "baidu"
        /**
         * The remote root folder. Every relative path is joined under it, and toNetItem strips it
         * out again.
         */
        val appPath = "/apps/\u4eab\u505a\u7b14\u8bb0"
        const val BAIDUNETDISK_LOGIN = 55

        /**
         * The comparison is exact and case-sensitive, and it matches driveName.
         */
        fun isBaidu(server: String): Boolean {
            return "baidu" == server
        }
    }
}
