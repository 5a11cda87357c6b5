package com.obtenor.paint.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Loads picture files (stickers) for previews.
 */
public class BitmapLoader {
    private BitmapLoader() {
    }

    /** The picture at path, decoded with options (null: as it is); null when it cannot be read. */
    public static Bitmap load(PanelManager manager, String path, BitmapFactory.Options options) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
