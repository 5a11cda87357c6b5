package org.libreoffice;

import android.app.Activity;

import org.libreoffice.kit.LibreOfficeKit;

/**
 * Keeps the one office file open for rendering. Without an initialised office renderer there is
 * no provider.
 */
public final class TileProviderFactory {
    private static TileProvider current;

    private TileProviderFactory() {
    }

    /** The provider for the file, opened when it is not the current one; null when it cannot be opened. */
    public static synchronized TileProvider getCurProvider(Activity activity, String path) {
        if (!LibreOfficeKit.isInited() || path == null) {
            return null;
        }
        if (current != null && path.equals(current.getPath())) {
            return current;
        }
        releaseProvider();
        TileProvider provider = new TileProvider(path);
        if (provider.getDocument() == null) {
            return null;
        }
        current = provider;
        return current;
    }

    public static synchronized void releaseProvider() {
        if (current != null) {
            current.close();
            current = null;
        }
    }
}
