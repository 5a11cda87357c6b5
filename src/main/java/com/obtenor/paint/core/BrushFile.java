package com.obtenor.paint.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Brush and sticker picture files.
 */
public class BrushFile {
    private BrushFile() {
    }

    /** Decodes the picture at path (options may be null); null when it cannot be read. */
    public static Bitmap decodeBitmap(PanelManager manager, String path, BitmapFactory.Options options) {
        return BitmapLoader.load(manager, path, options);
    }
}
