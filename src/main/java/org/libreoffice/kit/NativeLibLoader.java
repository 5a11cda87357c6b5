package org.libreoffice.kit;

import com.obtenor.paint.utils.XLog;

/**
 * Loads the office renderer's native library by name once, for builds that ship it inside the
 * app; the downloaded plug is loaded by path before this.
 */
public final class NativeLibLoader {
    private static boolean done = false;

    private NativeLibLoader() {
    }

    public static synchronized void load() {
        if (done) {
            return;
        }
        done = true;
        try {
            System.loadLibrary("lo-native-code");
        } catch (UnsatisfiedLinkError e) {
            XLog.dbg("office library not bundled: " + e.getMessage());
        }
    }
}
