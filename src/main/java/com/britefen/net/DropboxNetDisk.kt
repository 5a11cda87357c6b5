package com.britefen.net

/**
 * Dropbox as one of the net disks the cloud dialog names.
 */
object DropboxNetDisk {
    @JvmStatic
    fun serverName(): String = DropboxSyncManager.serverName()
}
