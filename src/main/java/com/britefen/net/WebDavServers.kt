package com.britefen.net

/**
 * The WebDAV servers offered in the cloud settings. The preset addresses come from the settings
 * "webdav.powerfolder.url" and "webdav.jianguoyun.url", so a server on this machine can stand in.
 */
object WebDavServers {
    /** The remote folder the notes are kept in. */
    const val ROOT_PATH = "/\u4eab\u505a\u7b14\u8bb05"

    @JvmStatic
    var powerFolderUrl: String = System.getProperty("webdav.powerfolder.url", "https://my.powerfolder.com/webdav")

    @JvmStatic
    var jianguoyunUrl: String = System.getProperty("webdav.jianguoyun.url", "https://dav.jianguoyun.com/dav")

    @JvmStatic
    fun paperFeeling() = WebDavSyncManager.Companion.ServerConfig(powerFolderUrl, ROOT_PATH)

    @JvmStatic
    fun jianguoyun() = WebDavSyncManager.Companion.ServerConfig(jianguoyunUrl, ROOT_PATH)

    /** Any other server; its address is the one the user typed, so the name here is empty. */
    @JvmStatic
    fun webDav() = WebDavSyncManager.Companion.ServerConfig("", ROOT_PATH)
}
