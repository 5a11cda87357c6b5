package com.example.wifi_dircct.util;

import android.util.Log;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Logging and small I/O helpers of the Wi-Fi Direct transfer. */
public final class LogUtils {
    private static final String TAG = "wifi_direct";

    private LogUtils() {
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /** Closes and logs a failure. */
    public static void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e("close: " + e.getMessage());
        }
    }

    /** Closes and ignores a failure. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static void writeString(String path, String text) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e("write " + path + ": " + e.getMessage());
        } finally {
            closeQuietly(out);
        }
    }

    /** The addresses as {"host": port}. */
    public static String toJson(Map<InetAddress, Integer> map) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<InetAddress, Integer> entry : map.entrySet()) {
                json.put(entry.getKey().getHostAddress(), entry.getValue());
            }
        } catch (Exception e) {
            e("json: " + e.getMessage());
        }
        return json.toString();
    }
}
