package com.obtenor.meetingpad.common.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.obtenor.meetingpad.data.file.model.FileInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The storages and folder listings the file browsers show.
 */
public final class InnerFileDirs {

    /** Suffixes of the note packages the package picker accepts. */
    public static final String[] NZ_SUFFIXES = {"np"};

    /** Leaves out hidden entries. */
    public static final FilenameFilter defaultFilter = (dir, name) -> !name.startsWith(".");

    private InnerFileDirs() {
    }

    public static File fileInner() {
        return Environment.getExternalStorageDirectory();
    }

    public static File getInnerStorageDir() {
        return fileInner();
    }

    public static File getInnerStorageDir(Context context) {
        return fileInner();
    }

    public static File getInnerDir(Context context) {
        return fileInner();
    }

    /** The removable storages (USB disks, cards) as entries of type 1. */
    public static List<FileInfo> getStorageFileInfos(Context context) {
        List<FileInfo> result = new ArrayList<>();
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return result;
        }
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) return result;
        for (StorageVolume volume : sm.getStorageVolumes()) {
            File dir = volume.getDirectory();
            if (!volume.isRemovable() || dir == null) continue;
            FileInfo info = new FileInfo(dir);
            info.setType(FileInfo.TYPE_USB);
            String description = volume.getDescription(context);
            if (description != null) info.setName(description);
            result.add(info);
        }
        return result;
    }

    public static List<FileInfo> getUSBDevicesL(Context context) {
        return getStorageFileInfos(context);
    }

    private static boolean ofKind(int type, int kind) {
        switch (kind) {
            case 1: // pictures
                return type == FileInfo.TYPE_PICTURE;
            case 4: // documents
                return type == FileInfo.TYPE_PDF || type == FileInfo.TYPE_DOCUMENT;
            case 7: // PDF
                return type == FileInfo.TYPE_PDF;
            default:
                return true;
        }
    }

    private static List<FileInfo> list(String dir, FilenameFilter filter, boolean showHidden,
                                       boolean foldersOnly, int kind) {
        List<FileInfo> folders = new ArrayList<>();
        List<FileInfo> files = new ArrayList<>();
        File[] entries = dir == null ? null : new File(dir).listFiles();
        if (entries == null) return folders;
        Arrays.sort(entries, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File f : entries) {
            if (!showHidden && f.getName().startsWith(".")) continue;
            if (filter != null && !filter.accept(f.getParentFile(), f.getName())) continue;
            FileInfo info = new FileInfo(f);
            if (f.isDirectory()) {
                folders.add(info);
            } else if (!foldersOnly && ofKind(info.getType(), kind)) {
                files.add(info);
            }
        }
        folders.addAll(files);
        return folders;
    }

    /** Folders first, then the files the filter lets through; with foldersOnly no files. */
    public static List<FileInfo> listFiles(String dir, FilenameFilter filter, boolean showHidden, boolean foldersOnly) {
        return list(dir, filter, showHidden, foldersOnly, 0);
    }

    /** Folders, then files of the kind: 1 pictures, 4 documents, 7 PDF, other values all files. */
    public static List<FileInfo> getFileList(String dir, int kind, boolean showHidden) {
        return list(dir, null, showHidden, false, kind);
    }

    public static List<FileInfo> getFileList(String dir, FilenameFilter filter, boolean showHidden) {
        return list(dir, filter, showHidden, false, 0);
    }
}
