package com.obtenor.draw.baidusync

import com.baidu.pcs.BaiduPCSActionInfo
import com.britefen.net.NetItem
import com.obtenor.draw.net.gson.BaiduList
import com.obtenor.draw.net.gson.BaiduSearchResult
import java.util.Date

/**
 * Paths become relative to appPath. If appPath is "/apps/x", then "/apps/x/a/b" gives displayname
 * "/a/b" and name "a/b".
 */
fun BaiduSearchResult.Info.toNetItem(): NetItem {
    val path = this.path.replace(BaiduSyncManager.appPath, "")
    return NetItem(path).apply {
        creation = Date(local_ctime)
        modified = Date(local_mtime)
        id = fs_id.toString()
        isDirectory = isdir == 1
        length = size.toLong()
        displayname = path.substring(path.indexOf("/"))
        name = path.substring(path.indexOf("/") + 1)
        isRecycled = false
    }
}

/**
 * Same mapping as the search-result version, for list entries.
 */
fun BaiduList.Info.toNetItem(): NetItem {
    val path = this.path.replace(BaiduSyncManager.appPath, "")
    return NetItem(path).apply {
        creation = Date(local_ctime)
        modified = Date(local_mtime)
        id = fs_id.toString()
        isDirectory = isdir == 1
        length = size.toLong()
        displayname = path.substring(path.indexOf("/"))
        name = path.substring(path.indexOf("/") + 1)
        isRecycled = false
    }
}

/**
 * This version takes isDir as a Boolean directly, unlike the isdir == 1 check above.
 */
fun BaiduPCSActionInfo.PCSCommonFileInfo.toNetItem(): NetItem {
    val path = this.path.replace(BaiduSyncManager.appPath, "")
    return NetItem(path).apply {
        creation = Date(cTime)
        modified = Date(mTime)
        id = fsId.toString()
        isDirectory = isDir
        length = size
        displayname = path.substring(path.indexOf("/"))
        name = path.substring(path.indexOf("/") + 1)
        isRecycled = hasSubFolder
    }
}
