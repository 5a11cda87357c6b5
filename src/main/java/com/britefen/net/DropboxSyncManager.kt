package com.britefen.net

import android.content.Context
import com.dropbox.core.DbxHost
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.android.Auth
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.FolderMetadata
import com.dropbox.core.v2.files.Metadata
import com.dropbox.core.v2.files.WriteMode
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File

/**
 * Notes on Dropbox through its core SDK. startAuth opens the Dropbox OAuth page; once the user is
 * back, finishAuth takes over the token. The app key comes from the setting "dropbox.app.key",
 * the API host from "dropbox.host".
 */
class DropboxSyncManager(context: Context, var token: String?) : NetSyncManager() {

    private var client: DbxClientV2? = null
    private var cloudItems: MutableList<NetItem>? = null
    private var accountId = ""

    init {
        setContext(context)
        token?.let { client = DbxClientV2(requestConfig, it, host) }
    }

    fun startAuth() {
        Auth.startOAuth2PKCE(context, appKey, requestConfig, host)
    }

    /** Takes over the token of a finished OAuth; token stays null when there is none. */
    fun finishAuth() {
        val t = Auth.getOAuth2Token() ?: return
        token = t
        client = DbxClientV2(requestConfig, t, host)
    }

    private fun remote(relativePath: String): String {
        val p = relativePath.trim('/')
        return if (p.isEmpty()) ROOT else "$ROOT/$p"
    }

    private fun toItem(metadata: Metadata): NetItem {
        val item = when (metadata) {
            is FileMetadata -> NetItem(metadata)
            is FolderMetadata -> NetItem(metadata)
            else -> NetItem(metadata)
        }
        item.path = metadata.pathDisplay.removePrefix(ROOT).trim('/')
        return item
    }

    override fun isConnected(context: Context): Boolean {
        setContext(context)
        val c = client ?: return false
        return try {
            accountId = c.users().currentAccount.accountId
            true
        } catch (e: Exception) {
            XLog.error("dropbox connect", e)
            false
        }
    }

    override fun createDirectory(relativePath: String): Boolean {
        val c = client ?: return false
        if (existFile(relativePath)) return true
        return try {
            c.files().createFolderV2(remote(relativePath))
            true
        } catch (e: Exception) {
            XLog.error("dropbox mkdir", e)
            false
        }
    }

    override fun uploadFile(relativePath: String, srcFile: File): Boolean {
        val c = client ?: return false
        if (srcFile.isDirectory) return createDirectory(relativePath)
        return try {
            srcFile.inputStream().use {
                c.files().uploadBuilder(remote(relativePath)).withMode(WriteMode.OVERWRITE).uploadAndFinish(it)
            }
            true
        } catch (e: Exception) {
            XLog.error("dropbox upload", e)
            false
        }
    }

    override fun downloadFile(relativePath: String, destinationFile: File): Boolean {
        val c = client ?: return false
        return try {
            destinationFile.parentFile?.mkdirs()
            destinationFile.outputStream().use { c.files().download(remote(relativePath)).download(it) }
            true
        } catch (e: Exception) {
            XLog.error("dropbox download", e)
            false
        }
    }

    override fun deleteFile(relativePath: String): Boolean {
        val c = client ?: return false
        return try {
            c.files().deleteV2(remote(relativePath))
            true
        } catch (e: Exception) {
            XLog.error("dropbox delete", e)
            false
        }
    }

    override fun copy(relativePath: String, toPath: String): Boolean {
        val c = client ?: return false
        return try {
            c.files().copyV2(remote(relativePath), remote(toPath))
            true
        } catch (e: Exception) {
            XLog.error("dropbox copy", e)
            false
        }
    }

    override fun move(relativePath: String, toPath: String): Boolean {
        val c = client ?: return false
        return try {
            c.files().moveV2(remote(relativePath), remote(toPath))
            true
        } catch (e: Exception) {
            XLog.error("dropbox move", e)
            false
        }
    }

    override fun existFile(relativePath: String): Boolean = getItemFromNet(relativePath) != null

    override fun existFile(relativePath: String, items: List<NetItem>?): Boolean {
        val p = FileUtils.removeLastSeparator(relativePath)
        if (items != null && items.any { FileUtils.removeLastSeparator(it.path) == p }) return true
        return existFile(relativePath)
    }

    override fun getItemFromNet(relativePath: String): NetItem? {
        val c = client ?: return null
        return try {
            toItem(c.files().getMetadata(remote(relativePath)))
        } catch (e: Exception) {
            XLog.error("dropbox item", e)
            null
        }
    }

    private fun listFolder(relativePath: String, recursive: Boolean): List<Metadata> {
        val c = client ?: return emptyList()
        val entries = mutableListOf<Metadata>()
        var result = c.files().listFolderBuilder(remote(relativePath)).withRecursive(recursive).start()
        entries.addAll(result.entries)
        while (result.hasMore) {
            result = c.files().listFolderContinue(result.cursor)
            entries.addAll(result.entries)
        }
        return entries
    }

    override fun listItemsFromNet(relativePath: String): MutableList<NetItem> {
        val result = mutableListOf<NetItem>()
        try {
            for (m in listFolder(relativePath, false)) {
                val item = toItem(m)
                result.add(item)
                if (item.isDirectory && !item.path.contains("__res__")) result.addAll(listNotesDeep(item.path))
            }
        } catch (e: Exception) {
            XLog.error("dropbox list", e)
        }
        return result
    }

    override fun listNotesDeep(relativePath: String): List<NetItem> = listItemsFromNet(relativePath)

    override fun listItemsDeep(relativePath: String): List<NetItem> {
        val result = mutableListOf<NetItem>()
        try {
            listFolder(relativePath, true).filter { it is FileMetadata }.mapTo(result) { toItem(it) }
        } catch (e: Exception) {
            XLog.error("dropbox list", e)
        }
        cloudItems = result
        return result
    }

    override fun getItems(): MutableList<NetItem>? = cloudItems

    override fun getUserUUID(): String = Utils.getMD5("dropbox:$accountId")

    companion object {
        private const val ROOT = WebDavServers.ROOT_PATH

        @JvmStatic
        var appKey: String = System.getProperty("dropbox.app.key", "")

        /** API host; content, web and notify hosts follow the Dropbox naming. */
        @JvmStatic
        var host: DbxHost = System.getProperty("dropbox.host")?.let { DbxHost(it, it, it, it) } ?: DbxHost.DEFAULT

        private val requestConfig = DbxRequestConfig.newBuilder("note-sync").build()

        /** The name Dropbox is saved under as cloud server. */
        @JvmStatic
        fun serverName(): String = "dropbox"
    }
}
