package com.obtenor.paint.core;

import android.content.Context;
import android.os.Environment;

import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import java.io.File;

/**
 * Text sizes as shown to the user (display size = stored size / 2), and the chosen storage
 * folder of the notes: its path is kept in a small file in the app's private folder.
 */
public class FontSizeConverter {
    public static final int DEFAULT_PEN_CURVE_LEVEL = 1;
    private static final String STORAGE_FILE = "storage_path";
    private static final String STORAGE_MARKER = ".note_storage";

    public static int toDisplaySize(int size) {
        return Math.round(size / 2f);
    }

    public static int fromDisplaySize(int displaySize) {
        return displaySize * 2;
    }

    /** The file holding the chosen storage folder's path. */
    public static String getStoragePathFile() {
        Context context = PanelUtils.context;
        File dir = context != null ? context.getFilesDir() : new File(Environment.getDataDirectory(), "note");
        return new File(dir, STORAGE_FILE).getAbsolutePath();
    }

    /** The marker file written into a storage folder when it is chosen. */
    public static String getStorageMarkerFile(String storagePath) {
        return storagePath + "/" + STORAGE_MARKER;
    }

    /** The chosen storage folder when it is still there, else the shared external storage. */
    public static String getStorageDirectory() {
        File file = new File(getStoragePathFile());
        if (file.exists()) {
            try {
                String path = Utils.readFromFile(file.getAbsolutePath()).trim();
                if (!path.isEmpty() && new File(path).isDirectory()) {
                    return path;
                }
            } catch (Exception e) {
                // an unreadable setting falls back to the default
            }
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
