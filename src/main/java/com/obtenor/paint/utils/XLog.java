package com.obtenor.paint.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's log: every line goes to logcat and, once a log file is set, is also kept in a buffer
 * that is appended to that file (on flush, or when the buffer grows). noWrite stops file writing,
 * e.g. just before the app restarts.
 */
public class XLog {
    private static final String TAG = "note";
    /** The log file is cut back to empty when it grows past this size. */
    private static final long MAX_LOG_FILE_SIZE = 4 * 1024 * 1024;
    private static final int FLUSH_LINES = 64;

    private static File logFile = null;
    private static boolean writeEnabled = true;
    private static final List<String> pending = new ArrayList<>();
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public static File getLogFile() {
        return logFile;
    }

    public static void setLogFile(File file) {
        synchronized (pending) {
            logFile = file;
        }
    }

    /**
     * Uses the app's own files directory when no log file was set yet, and starts the file anew
     * when it is too large.
     */
    public static void initLogFile(Context context) {
        synchronized (pending) {
            if (logFile == null && context != null) {
                File dir = context.getExternalFilesDir(null);
                if (dir == null) {
                    dir = context.getFilesDir();
                }
                logFile = new File(dir, "note.log");
            }
            if (logFile != null && logFile.exists() && logFile.length() > MAX_LOG_FILE_SIZE) {
                logFile.delete();
            }
        }
    }

    /** Stops writing to the log file; logcat output goes on. */
    public static void noWrite() {
        synchronized (pending) {
            writeEnabled = false;
            pending.clear();
        }
    }

    public static void flush() {
        List<String> lines;
        File file;
        synchronized (pending) {
            if (!writeEnabled || logFile == null || pending.isEmpty()) {
                pending.clear();
                return;
            }
            lines = new ArrayList<>(pending);
            pending.clear();
            file = logFile;
        }
        FileWriter writer = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            writer = new FileWriter(file, true);
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (IOException e) {
            Log.w(TAG, "write log file: " + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void keep(String level, String msg) {
        boolean full;
        synchronized (pending) {
            if (!writeEnabled || logFile == null) {
                return;
            }
            pending.add(TIME_FORMAT.format(new Date()) + " " + level + " " + msg);
            full = pending.size() >= FLUSH_LINES || "E".equals(level);
        }
        if (full) {
            flush();
        }
    }

    private static String format(String msg, Object... args) {
        if (msg == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(Locale.US, msg, args);
        } catch (Exception e) {
            return msg;
        }
    }

    public static void dbg(String msg, Object... args) {
        String text = format(msg, args);
        Log.d(TAG, text);
        keep("D", text);
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
        keep("I", String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
        keep("E", String.valueOf(msg));
    }

    public static void error(String msg, Throwable e) {
        String text = msg + ": " + stackTrace(e);
        Log.e(TAG, text);
        keep("E", text);
    }

    /** Logs an exception together with the place that caught it. */
    public static void errorCurrent(Throwable e) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String where = stack.length > 1 ? stack[1].toString() : "";
        error("at " + where, e);
    }

    /** An exception that should never happen: logged as an error and written out at once. */
    public static void panic(Throwable e) {
        error("panic", e);
        flush();
    }

    static String stackTrace(Throwable e) {
        if (e == null) {
            return "null";
        }
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
