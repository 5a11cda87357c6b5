package com.obtenor.meetingpad.utils.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage volumes of the device and their folders.
 */
public final class FunctionRegistry {
    private FunctionRegistry() {
    }

    public static List<StorageVolume> getStorageVolumes(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        return sm == null ? new ArrayList<>() : sm.getStorageVolumes();
    }

    /** The folder of the volume ("" when it is not mounted). */
    public static String getVolumePath(StorageVolume volume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File dir = volume.getDirectory();
            return dir == null ? "" : dir.getAbsolutePath();
        }
        if (volume.isPrimary()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        if (!Environment.MEDIA_MOUNTED.equals(volume.getState())) {
            return "";
        }
        try {
            Object path = StorageVolume.class.getMethod("getPath").invoke(volume);
            return path == null ? "" : path.toString();
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }
}
