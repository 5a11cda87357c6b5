package com.britefen.net

import android.content.Context
import com.github.sardine.DavResource
import com.github.sardine.Sardine
import com.github.sardine.SardineFactory
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File
import java.net.URI
import java.net.URLEncoder

/**
 * Notes on a WebDAV server (any server, or the PowerFolder and Jianguoyun presets), through
 * Sardine. Relative paths are resolved under the configured server address and root folder.
 */
open class WebDavSyncManager : NetSyncManager(), SyncManager, NetClient {

    private var config: ServerConfig = WebDavServers.webDav()
    private var user = ""
    private var password = ""
    private var sardine: Sardine? = null
    private var cloudItems: MutableList<NetItem>? = null

    fun setServerConfig(config: ServerConfig) {
        this.config = config
    }

    fun applyServerConfig(config: ServerConfig) {
        setServerConfig(config)
    }

    override fun login(context: Context, user: String, password: String) {
        setContext(context)
        this.user = user
        this.password = password
        sardine = SardineFactory.begin(user, password)
    }

    override fun refresh() {
        val c = context ?: return
        if (user.isNotEmpty()) login(c, user, password)
    }

    private fun encodePath(path: String): String =
        path.split("/").filter { it.isNotEmpty() }
            .joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

    private fun rootUrl(): String = FileUtils.removeLastSeparator(config.serverUrl()) + "/" + encodePath(config.rootPath())

    private fun url(relativePath: String): String {
        val p = encodePath(relativePath)
        return if (p.isEmpty()) rootUrl() else rootUrl() + "/" + p
    }

    /** The path of an entry relative to the root folder. */
    private fun toItem(res: DavResource): NetItem {
        val item = NetItem(res)
        val rootPath = URI(rootUrl()).path.trimEnd('/')
        item.path = item.path.removePrefix(rootPath).trim('/')
        return item
    }

    private fun list(relativePath: String): List<DavResource> {
        val s = sardine ?: return emptyList()
        val all = s.list(url(relativePath) + "/", 1)
        // the first entry is the folder itself
        return if (all.isEmpty()) all else all.subList(1, all.size)
    }

    override fun isConnected(context: Context): Boolean {
        setContext(context)
        val s = sardine ?: return false
        return try {
            if (!s.exists(rootUrl() + "/")) s.createDirectory(rootUrl() + "/")
            true
        } catch (e: Exception) {
            XLog.error("webdav connect", e)
            false
        }
    }

    override fun createDirectory(relativePath: String): Boolean {
        val s = sardine ?: return false
        return try {
            var path = ""
            for (segment in relativePath.split("/").filter { it.isNotEmpty() }) {
                path = if (path.isEmpty()) segment else "$path/$segment"
                if (!s.exists(url(path) + "/")) s.createDirectory(url(path) + "/")
            }
            true
        } catch (e: Exception) {
            XLog.error("webdav mkdir", e)
            false
        }
    }

    override fun uploadFile(relativePath: String, srcFile: File): Boolean {
        val s = sardine ?: return false
        if (srcFile.isDirectory) return createDirectory(relativePath)
        return try {
            createDirectory(FileUtils.getParentPath(relativePath))
            s.put(url(relativePath), srcFile, "application/octet-stream")
            true
        } catch (e: Exception) {
            XLog.error("webdav upload", e)
            false
        }
    }

    override fun downloadFile(relativePath: String, destinationFile: File): Boolean {
        val s = sardine ?: return false
        return try {
            destinationFile.parentFile?.mkdirs()
            s.get(url(relativePath)).use { input ->
                destinationFile.outputStream().use { input.copyTo(it) }
            }
            true
        } catch (e: Exception) {
            XLog.error("webdav download", e)
            false
        }
    }

    override fun deleteFile(relativePath: String): Boolean {
        val s = sardine ?: return false
        return try {
            s.delete(url(relativePath))
            true
        } catch (e: Exception) {
            XLog.error("webdav delete", e)
            false
        }
    }

    override fun copy(relativePath: String, toPath: String): Boolean {
        val s = sardine ?: return false
        return try {
            createDirectory(FileUtils.getParentPath(toPath))
            s.copy(url(relativePath), url(toPath))
            true
        } catch (e: Exception) {
            XLog.error("webdav copy", e)
            false
        }
    }

    override fun move(relativePath: String, toPath: String): Boolean {
        val s = sardine ?: return false
        return try {
            createDirectory(FileUtils.getParentPath(toPath))
            s.move(url(relativePath), url(toPath))
            true
        } catch (e: Exception) {
            XLog.error("webdav move", e)
            false
        }
    }

    override fun existFile(relativePath: String): Boolean {
        val s = sardine ?: return false
        return try {
            s.exists(url(relativePath))
        } catch (e: Exception) {
            XLog.error("webdav exists", e)
            false
        }
    }

    override fun existFile(relativePath: String, items: List<NetItem>?): Boolean {
        val p = FileUtils.removeLastSeparator(relativePath)
        if (items != null && items.any { FileUtils.removeLastSeparator(it.path) == p }) return true
        return existFile(relativePath)
    }

    override fun getItemFromNet(relativePath: String): NetItem? {
        val s = sardine ?: return null
        return try {
            s.list(url(relativePath), 0).firstOrNull()?.let { toItem(it) }
        } catch (e: Exception) {
            XLog.error("webdav item", e)
            null
        }
    }

    override fun listItemsFromNet(relativePath: String): MutableList<NetItem> {
        val result = mutableListOf<NetItem>()
        try {
            for (res in list(relativePath)) {
                val item = toItem(res)
                result.add(item)
                if (item.isDirectory && !item.path.contains(NOTE_RES_SUFFIX)) result.addAll(listNotesDeep(item.path))
            }
        } catch (e: Exception) {
            XLog.error("webdav list", e)
        }
        return result
    }

    override fun listNotesDeep(relativePath: String): List<NetItem> = listItemsFromNet(relativePath)

    override fun listItemsDeep(relativePath: String): List<NetItem> {
        val result = mutableListOf<NetItem>()
        fun walk(path: String) {
            for (res in list(path)) {
                val item = toItem(res)
                if (item.isDirectory) walk(item.path) else result.add(item)
            }
        }
        try {
            walk(relativePath)
        } catch (e: Exception) {
            XLog.error("webdav list", e)
        }
        cloudItems = result
        return result
    }

    override fun getItems(): MutableList<NetItem>? = cloudItems

    override fun getUserUUID(): String = Utils.getMD5("webdav:${config.serverUrl()}:$user")

    companion object {
        private const val NOTE_RES_SUFFIX = "__res__"

        /**
         * A WebDAV server address and the folder the notes are kept in. It is also the key the
         * credentials for this server are stored under.
         */
        class ServerConfig(private val url: String, private val root: String) : Security.Keys.ServerKey(url, root) {
            fun serverUrl(): String = url
            fun rootPath(): String = root
            fun serverName(): String = url
        }

        @JvmStatic
        fun powerFolderConfig(): ServerConfig = WebDavServers.paperFeeling()

        @JvmStatic
        fun jianguoyunConfig(): ServerConfig = WebDavServers.jianguoyun()
    }
}
