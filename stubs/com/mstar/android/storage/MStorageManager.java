/*
 * Stand-in for the MStar platform SDK class com.mstar.android.storage.MStorageManager (vendor
 * firmware of MStar TV/board devices, not served by any registry). SavePanelDialog uses it on
 * systems before Android N to name a removable volume. Here the volumes are those the platform
 * StorageManager reports.
 */
package com.mstar.android.storage;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MStorageManager {
    private static MStorageManager sInstance;
    private final Context mContext;
    private final StorageManager mStorageManager;

    private MStorageManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
    }

    public static synchronized MStorageManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MStorageManager(context);
        }
        return sInstance;
    }

    /** Mount paths of the known volumes. */
    public String[] getVolumePaths() {
        List<String> paths = new ArrayList<>();
        if (mStorageManager != null) {
            for (StorageVolume volume : mStorageManager.getStorageVolumes()) {
                File dir = volume.getDirectory();
                if (dir != null) {
                    paths.add(dir.getAbsolutePath());
                }
            }
        }
        if (paths.isEmpty()) {
            paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        return paths.toArray(new String[0]);
    }

    /** Environment.MEDIA_* state of the volume mounted at path. */
    public String getVolumeState(String path) {
        return Environment.getExternalStorageState(new File(path));
    }

    /** User-visible name of the volume holding path, or null when no volume holds it. */
    public String getVolumeLabel(String path) {
        if (mStorageManager == null) {
            return null;
        }
        StorageVolume volume = mStorageManager.getStorageVolume(new File(path));
        return volume != null ? volume.getDescription(mContext) : null;
    }
}
