package com.obtenor.paint.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The storage volumes of the device (note storage location, save targets).
 */
public class StorageManagerUtils {

    /** The volumes the platform storage manager knows, the primary one first; empty without one. */
    public static StorageVolume[] getVolumeList(Context context) {
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (manager == null) {
            return new StorageVolume[0];
        }
        List<StorageVolume> volumes = manager.getStorageVolumes();
        return volumes.toArray(new StorageVolume[0]);
    }

    /** Mount path of a volume (the primary storage path when the platform does not tell). */
    public static String getPath(StorageVolume volume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File dir = volume.getDirectory();
            if (dir != null) {
                return dir.getAbsolutePath();
            }
        } else {
            try {
                Method getPath = StorageVolume.class.getMethod("getPath");
                Object path = getPath.invoke(volume);
                if (path instanceof String) {
                    return (String) path;
                }
            } catch (Exception e) {
                XLog.error("volume path", e);
            }
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** File system UUID of a volume, null for the primary emulated storage. */
    public static String getUuid(StorageVolume volume) {
        return volume.getUuid();
    }
}
