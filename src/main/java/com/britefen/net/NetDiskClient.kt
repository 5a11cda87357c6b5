package com.britefen.net

/**
 * A WebDAV net disk set up from the saved server address; see WebDavSyncManager.
 */
class NetDiskClient : WebDavSyncManager() {

    /** Where the notes are kept. */
    sealed class Target {
        class Server(val url: String, val rootPath: String) : Target()
    }

    fun setTarget(target: Target) {
        when (target) {
            is Target.Server -> applyServerConfig(WebDavSyncManager.Companion.ServerConfig(target.url, target.rootPath))
        }
    }
}
