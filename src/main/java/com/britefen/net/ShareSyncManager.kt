package com.britefen.net

import android.content.Context
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File

/**
 * Notes kept in a shared folder on this device (for example a mounted network share), saved as
 * cloud server "share". The folder is the one given, else the setting "share.sync.dir", else the
 * app's "share" folder.
 */
open class ShareSyncManager(context: Context, root: String?) : NetSyncManager() {

    private val rootDir: File = File(
        root ?: System.getProperty("share.sync.dir")
        ?: (context.getExternalFilesDir(SERVER_NAME) ?: File(context.filesDir, SERVER_NAME)).absolutePath,
        WebDavServers.ROOT_PATH
    )
    private var cloudItems: MutableList<NetItem>? = null

    init {
        setContext(context)
    }

    /** Makes the note folder in the share. */
    fun start(): Boolean = rootDir.isDirectory || rootDir.mkdirs()

    private fun file(relativePath: String) = File(rootDir, relativePath.trim('/'))

    private fun toItem(f: File): NetItem {
        val item = NetItem(f.relativeTo(rootDir).path)
        item.isDirectory = f.isDirectory
        item.length = if (f.isDirectory) 0 else f.length()
        item.modified = java.util.Date(f.lastModified())
        return item
    }

    override fun isConnected(context: Context): Boolean {
        setContext(context)
        return start() && rootDir.canWrite()
    }

    override fun createDirectory(relativePath: String): Boolean = file(relativePath).let { it.isDirectory || it.mkdirs() }

    override fun uploadFile(relativePath: String, srcFile: File): Boolean = try {
        if (srcFile.isDirectory) createDirectory(relativePath)
        else {
            srcFile.copyTo(file(relativePath), overwrite = true)
            true
        }
    } catch (e: Exception) {
        XLog.error("share upload", e)
        false
    }

    override fun downloadFile(relativePath: String, destinationFile: File): Boolean = try {
        file(relativePath).copyTo(destinationFile, overwrite = true)
        true
    } catch (e: Exception) {
        XLog.error("share download", e)
        false
    }

    override fun deleteFile(relativePath: String): Boolean = file(relativePath).deleteRecursively()

    override fun copy(relativePath: String, toPath: String): Boolean = try {
        file(relativePath).copyRecursively(file(toPath), overwrite = true)
    } catch (e: Exception) {
        XLog.error("share copy", e)
        false
    }

    override fun move(relativePath: String, toPath: String): Boolean {
        val to = file(toPath)
        to.parentFile?.mkdirs()
        return file(relativePath).renameTo(to)
    }

    override fun existFile(relativePath: String): Boolean = file(relativePath).exists()

    override fun existFile(relativePath: String, items: List<NetItem>?): Boolean = existFile(relativePath)

    override fun getItemFromNet(relativePath: String): NetItem? = file(relativePath).takeIf { it.exists() }?.let { toItem(it) }

    override fun listItemsFromNet(relativePath: String): MutableList<NetItem> {
        val result = mutableListOf<NetItem>()
        for (f in file(relativePath).listFiles() ?: emptyArray()) {
            val item = toItem(f)
            result.add(item)
            if (f.isDirectory && !f.name.endsWith("__res__")) result.addAll(listNotesDeep(item.path))
        }
        return result
    }

    override fun listNotesDeep(relativePath: String): List<NetItem> = listItemsFromNet(relativePath)

    override fun listItemsDeep(relativePath: String): List<NetItem> {
        val result = file(relativePath).walkTopDown().filter { it.isFile }.map { toItem(it) }.toMutableList()
        cloudItems = result
        return result
    }

    override fun getItems(): MutableList<NetItem>? = cloudItems

    override fun getUserUUID(): String = Utils.getMD5("share:" + rootDir.absolutePath)

    companion object {
        const val SERVER_NAME = "share"

        @JvmStatic
        fun isShare(server: String): Boolean = SERVER_NAME == server
    }
}
