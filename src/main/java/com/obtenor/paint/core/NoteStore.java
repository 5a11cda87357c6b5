package com.obtenor.paint.core;

import com.britefen.net.NetSyncManager;

/** The cloud side of the note store: whether sync is on and which cloud client is used. */
public class NoteStore {
    public static boolean isCloudSyncEnabled() {
        return NoteSyncHelper.isSyncEnabled();
    }

    public static NetSyncManager getCloudHelper() {
        return NoteSyncHelper.currentAuthHelper();
    }
}
