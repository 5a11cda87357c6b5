package com.britefen.net

import android.content.Context

/**
 * The shared-folder sync as the bookshelf sets it up: a ShareSyncManager started by init.
 */
class LegacySyncClient(context: Context, root: String?) : ShareSyncManager(context, root) {

    fun init(): Boolean = start()

    companion object {
        @JvmStatic
        fun isSupportedServer(server: String): Boolean = ShareSyncManager.isShare(server)
    }
}
