/*
 * Prepares and starts the native LibreOfficeKit runtime on Android. initLibreOfficeKit checks for
 * a usable native library, then has updateAssets extract bundled assets and the library into the
 * app data directory and load it. It then sets a logging environment variable and calls init,
 * which hands the data, cache and package paths plus the AssetManager to native code. Extraction
 * is tracked by an integer in the default SharedPreferences, and an existing library copy is
 * checked against PLUG_MD5 before reuse. The two init methods are synchronized, and the mInited
 * and initializeDone flags make repeated calls return early once initialization succeeded.
 */
package org.libreoffice.kit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * Wrap LibreOfficeKit JNI access. The LibreOfficeKit handle comes
 * from native code and is returned by {@link #getLibreOfficeKitHandle()}.
 */
public final class LibreOfficeKit {

    private static String LOGTAG = "paint";

    public static void initializeLibrary() { }

    private LibreOfficeKit() { }

    private final static String ASSETS_EXTRACTED_PREFS_KEY = "ASSETS_EXTRACTED";

    /**
     * Initialize LibreOfficeKit with the data directory, cache directory and
     * package path of the application. Does nothing once initialization succeeded.
     */
    public static synchronized void init(final Activity activity) {
        // Only a successful initializeNative sets this flag, so a failed attempt is retried on the
        // next call.
        if (initializeDone)
            return;

        assetManager = activity.getResources().getAssets();

        String dataDir = activity.getApplicationInfo().dataDir;

        Log.i(LOGTAG, String.format("Initializing LibreOfficeKit, dataDir=%s\n", dataDir));

        // Native stdio redirection is enabled before initializeNative is called.
        redirectStdio(true);

        String cacheDir = activity.getApplication().getCacheDir().getAbsolutePath();

        String packagePath = activity.getApplication().getPackageResourcePath();

        // On failure initializeDone stays false, which also keeps initLibreOfficeKit from marking
        // the kit as ready.
        if (!initializeNative(
                dataDir, cacheDir, packagePath,
                assetManager)) {
            Log.e(LOGTAG, "Initialize native failed!");
            return;
        }

        initializeDone = true;
    }

    public static native ByteBuffer getLibreOfficeKitHandle();

    private static native boolean initializeNative(String dataDir,
            String cacheDir, String packagePath, AssetManager assetMgr);

    public static native void redirectStdio(boolean enableStdio);

    public static native void putenv(String s);

    /**
     * Set from the activity's resources each time init gets past its early return, and passed to
     * native code.
     */
    private static AssetManager assetManager;
    static boolean initializeDone = false;

    /**
     * Copies in 8 KiB chunks until read returns end of stream or zero. Exceptions during the copy
     * are logged and reported as false, but an IOException thrown by close in the finally block
     * propagates to the caller.
     */
    public static boolean copyFile(InputStream input, OutputStream output) throws IOException {
        try {
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = input.read(buf)) > 0) {
                    output.write(buf, 0, len);
                }
                output.flush();
                XLog.dbg("copy done");
                return true;
            } catch(Exception e) {
                XLog.error("copy file", e);
                return false;
            }
        } finally {
            input.close();
            output.close();
        }
    }

    /**
     * Copy a file from the APK to the file system.
     *
     * @param assetManager the AssetManager
     * @param source       the source asset file
     * @param newFile      the destination file
     */
    private static boolean copyAsset(AssetManager assetManager, String source, String newFile) {
        // Both channels start as null so the finally block closes only those that were actually
        // opened.
        ReadableByteChannel in = null;
        FileChannel out = null;
        try {
            try {
                in = Channels.newChannel(assetManager.open(source));
                out = new FileOutputStream(newFile).getChannel();
                long length = 0;
                ByteBuffer buffer = ByteBuffer.allocate(8192);
                // flip exposes the bytes just read to write, and clear readies the buffer for the
                // next read. For example, a 20000-byte asset takes reads of 8192, 8192 and 3616
                // bytes, and length sums the bytes written.
                while (in.read(buffer) > 0) {
                    ((Buffer) buffer).flip();
                    length += out.write(buffer);
                    ((Buffer) buffer).clear();
                }
                Log.v(LOGTAG, "Success copying " + source + " to " + newFile + " bytes: " + length);
            } finally {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            }
            // Reached only when no exception escaped the copy. A missing asset is logged
            // separately from other I/O failures, and both cases return false.
            return true;
        } catch (FileNotFoundException e) {
            Log.e(LOGTAG, "file " + source + " not found! " + e.getMessage());
        } catch (IOException e) {
            Log.e(LOGTAG, "failed to copy file " + source + " from assets to " + newFile + " - " + e.getMessage());
        }
        return false;
    }

    /**
     * Recursively copy a directory from the APK to the file system.
     *
     * @param assetManager the AssetManager
     * @param source       the source asset directory
     * @param newPath      the destination directory
     */
    private static boolean copyFromAssets(AssetManager assetManager, String source, String newPath) {
        // Combined with the non-short-circuit & so every entry is still attempted after one fails,
        // and the result is false if any copy failed.
        boolean result = true;
        try {
            String[] files = assetManager.list(source);
            for (String filename : files) {
                // An asset path whose listing is empty is treated as a file. A non-empty listing
                // means a directory, which is recursed into with the matching destination subpath.
                if (assetManager.list(source + "/" + filename).length == 0) {
                    // Handle files
                    new File(newPath).mkdirs();
                    result = result & copyAsset(assetManager, source + "/" + filename, newPath + "/" + filename);
                } else {
                    // Handle directories
                    result = result & copyFromAssets(assetManager, source + "/" + filename, newPath + "/" + filename);
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOGTAG, "copyFromAssets failed: " + e.getMessage());
            return false;
        }
    }

    public static File getPlugFile(Context context) {
        // The native library has a fixed name in the app's data directory. updateAssets writes it
        // there and isPlugFileOk validates it.
        return new File(context.getApplicationInfo().dataDir + "/liblo-native-code.so");
    }

    /**
     * Reports whether the APK bundles libs/libo.so. Any failure to open it, including a missing
     * asset, yields false.
     */
    public static boolean hasBuiltinPlugFile(Context context) {
        try {
            InputStream inputStream = context.getAssets().open("libs/libo.so");
            boolean hasBuiltin = inputStream != null;
            if(hasBuiltin) {
                inputStream.close();
            }
            return hasBuiltin;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Expected uppercase hex MD5 of the extracted library. The computed hash is upper-cased before
     * it is compared with this value.
     */
    public static final String PLUG_MD5 = "EC81ED8CDAD49A877EC1BD913BFBF144";

    /**
     * 2 means initialization finished. initLibreOfficeKit waits while the value is 1, treating
     * that as another initialization in progress.
     */
    private static int mInited = 0;

    /**
     * Gives up when neither a valid extracted library nor a bundled one exists. It also stops
     * without native init if the library file is still absent after updateAssets. mInited becomes
     * 2 only after init succeeded.
     */
    public static synchronized void initLibreOfficeKit(final Activity context) {
        if(mInited==2) {
            return;
        }
        long st = System.currentTimeMillis();
        // Wait up to 30 seconds while another initialization is in progress
        while(mInited==1 && System.currentTimeMillis()-st<=30_000) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            if(mInited==2) {
                return;
            }
        }
        if(!isPlugFileOk(context) && !hasBuiltinPlugFile(context)) {
            XLog.error("office no plug and builtin");
            return ;
        }
        updateAssets(context);
        if(!getPlugFile(context).exists()) {
            return;
        }
        // Set before init runs, so the variable is already in the environment during native
        // initialization.
        LibreOfficeKit.putenv("SAL_LOG=+WARN+INFO");
        init(context);
        if(initializeDone) {
            mInited = 2;
        }
    }

    public static boolean isInited() {
        return mInited==2;
    }

    public static boolean isPlugFileOk(Context context) {
        File plugFile = getPlugFile(context);
        // A missing file counts as invalid, and the hash comparison ignores case on the computed
        // side only.
        if(plugFile.exists() && PLUG_MD5.equals(Utils.getFileMD5(plugFile).toUpperCase())) {
            return true;
        }
        return false;
    }

    public static void updateAssets(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Assets under unpack are extracted again whenever the stored marker differs from 291,
        // including on first run when it defaults to 0. The marker is written only after a fully
        // successful copy, so a partial extraction is retried on a later call.
        if (prefs.getInt(ASSETS_EXTRACTED_PREFS_KEY, 0) != 291) {
            if(copyFromAssets(context.getAssets(), "unpack", context.getApplicationInfo().dataDir)) {
                prefs.edit().putInt(ASSETS_EXTRACTED_PREFS_KEY, 291).apply();
            }
        }

        File plugFile = getPlugFile(context);
        // The library is rewritten from the APK when it is missing or its hash differs from
        // PLUG_MD5. A failed copy deletes the partial file and returns without loading anything.
        boolean needCopy = true;
        if(plugFile.exists()) {
            String md5 = Utils.getFileMD5(plugFile);
            if(PLUG_MD5.equals(md5.toUpperCase())) {
                needCopy = false;
            }
        }
        if(needCopy) {
            boolean copied = false;
            try {
                copied = copyFile(context.getAssets().open("libs/libo.so"), new FileOutputStream(plugFile));
            } catch (IOException e) {
                XLog.error("copy", e);
            }
            if(!copied) {
                plugFile.delete();
                return;
            }
        }
        XLog.dbg("### "+plugFile.exists());
        // Loads the library by absolute path before NativeLibLoader.load runs. This point is
        // skipped when the copy failed, so initLibreOfficeKit then finds no file and stops.
        System.load(plugFile.getAbsolutePath());
        NativeLibLoader.load();
    }
}
