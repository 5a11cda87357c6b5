package com.britefen.net;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * One cloud drive the notes are synced with. Paths are relative to the drive's note folder; each
 * drive resolves them under its own root. NoteSyncHelper drives the sync through these calls.
 */
public abstract class NetSyncManager implements NetUser {

    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public abstract boolean isConnected(Context context);

    public abstract boolean createDirectory(String relativePath);

    public abstract boolean uploadFile(String relativePath, File srcFile);

    public abstract boolean downloadFile(String relativePath, File destinationFile);

    public abstract boolean deleteFile(String relativePath);

    public abstract boolean copy(String relativePath, String toPath);

    public abstract boolean move(String relativePath, String toPath);

    public abstract boolean existFile(String relativePath);

    /** As existFile, answered from items when the path is listed there. */
    public abstract boolean existFile(String relativePath, List<NetItem> items);

    /** The remote entry at the path, or null when there is none. */
    public abstract NetItem getItemFromNet(String relativePath);

    /** The entries of a remote folder, with the notes of its sub folders. */
    public abstract List<NetItem> listItemsFromNet(String relativePath);

    /** Every file below a remote folder, without the folders themselves. */
    public abstract List<NetItem> listItemsDeep(String relativePath);

    /** Every entry below a remote folder; note resource folders are not entered. */
    public abstract List<NetItem> listNotesDeep(String relativePath);

    /** The entries of the last deep listing, or null before there was one. */
    public abstract List<NetItem> getItems();

    /** Whether the drive copies on the server; otherwise a copy is a download and an upload. */
    public boolean hasCopy() {
        return true;
    }

    /** Whether the entry is the folder at path; trailing separators do not count. */
    public boolean itemIsEqualDirPath(NetItem item, String path) {
        return item.isDirectory() && trimSeparators(item.getPath()).equals(trimSeparators(path));
    }

    private static String trimSeparators(String path) {
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** Called after the notes were brought down from this drive. */
    public void syncDownload() {
    }

    /** Called after the notes were sent up to this drive. */
    public void syncUpload() {
    }
}
