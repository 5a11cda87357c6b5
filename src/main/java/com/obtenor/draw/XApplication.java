/*
 * Sets up the app process at startup and reports crashes. init configures the WebView data folder
 * and reads the installer, then stops unless the "privacy" preference is true; past that gate it
 * loads skins, sets shared static context fields, picks the notes folder through checkDirName,
 * starts xCrash and deletes leftover ".np" files. The crash callbacks count early crashes in the
 * "debug" preferences through checkCrash, and crashTooMany and clearCrashTime read and reset that
 * count. postDebug and postError upload log files to Qiniu storage under dated keys, blocking the
 * calling thread. checkDirName reads PanelUtils.isChinese, so init sets that flag before calling
 * it.
 */
package com.obtenor.draw;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.webkit.WebView;

import com.example.wifi_dircct.WifiDirectManager;
import com.huawei.agconnect.common.network.AccessNetworkManager;
import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.paint.PaintView;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import com.qiniu.util.Auth;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import skin.support.SkinCompatManager;
import skin.support.app.SkinAppCompatViewInflater;

import xcrash.ICrashCallback;
import xcrash.TombstoneManager;
import xcrash.TombstoneParser;
import xcrash.XCrash;
import io.reactivex.plugins.RxJavaPlugins;

public class XApplication extends Application {

    /**
     * Preference key in the "debug" preferences file that holds the count of crashes that came
     * soon after startup.
     */
    public static final String SP_CRASH = "crash";

    /**
     * Time at which init passed the privacy gate, read by checkCrash to decide whether a crash
     * counts as early.
     */
    private static long startTime;

    static {
        // Set in a static initializer so the channel is in place before onCreate or any other code
        // of this class runs.
        PanelManager.mChannel = "huawei";
    }

    /**
     * Guards checkDirName so the folder check runs once; init clears it again when the check
     * returns a name.
     */
    public static AtomicBoolean checkDir = new AtomicBoolean(false);

    /**
     * Set once the WebView suffix decision has been made, so later init calls skip the
     * process-name lookup.
     */
    public static Boolean setWebDir = false;
    /**
     * Becomes true at the end of a full init; calls with onCreate false return early once it is
     * set.
     */
    public static Boolean initApplication = false;
    /** Set when the user was sent to the store page to rate the app. */
    public static boolean mIsRating = false;
    /**
     * The app came from the Huawei store, where its listing carries the ".huawei" suffix; set by
     * init from the installer.
     */
    public static boolean appStoreMarket = false;

    /**
     * Renames the app folder oldDirPath to newDirPath and points the note folders at the new
     * name. False when the rename fails (the folders stay as they were).
     */
    public static boolean rename(String oldDirPath, String newDirPath) {
        File newDir = new File(newDirPath);
        if (!new File(oldDirPath).renameTo(newDir)) {
            XLog.error("rename " + oldDirPath + " -> " + newDirPath);
            return false;
        }
        // Only the last path component of the new folder is passed on, so both calls get a bare
        // folder name, not a full path.
        PanelManager.refreshFileDirName(newDir.getName());
        BaseActivity.setBrand(newDir.getName());
        return true;
    }

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate passes true, so init reruns its full setup even when an earlier call already
        // set initApplication.
        init(this, this, true);
    }

    private static void checkCrash(Context context) {
        // Only crashes less than 10000 after startTime (as measured by Utils.currentTime) are
        // counted; later crashes leave the count unchanged.
        if (Utils.currentTime() - startTime < 10000) {
            SharedPreferences sp = context.getSharedPreferences("debug", 0);
            int cnt = sp.getInt(SP_CRASH, 0);
            cnt++;

            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(SP_CRASH, cnt);
            editor.commit();
        }
    }

    public boolean crashTooMany() {
        SharedPreferences sp = getSharedPreferences("debug", 0);
        int n = sp.getInt(SP_CRASH, 0);
        // True from the fifth counted early crash on: after five crashes n is 5 and 5 > 4.
        return n > 4;
    }

    public void clearCrashTime() {
        // Resets the count to 0 from a task handed to Utils.runInNewThread with 60000, after which
        // crashTooMany reports false until new early crashes are counted.
        Utils.runInNewThread(60000, o -> {
            SharedPreferences sp = getSharedPreferences("debug", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(SP_CRASH, 0);
            editor.commit();
        });
    }

    /**
     * Chooses the notes folder name from which candidate folders hold the settings file. A
     * non-null result is a target folder name returned without refreshing PanelManager or the
     * brand; null means the folder name has been applied here, or the check already ran, or a
     * move-aside rename failed.
     */
    public static String checkDirName(Context context) {

        XLog.dbg("checkDirName");

        // A second call returns null at once without touching any folder until checkDir is
        // cleared.
        if (checkDir.get()) {
            return null;
        }
        checkDir.set(true);

        long start = Utils.currentTime();

        String storageDir = new File(PanelManager.getStorageDirectory()).getAbsolutePath();

        String oldAppDir = storageDir + "/" + PanelManager.OLD_APP_NOTE_NAME;
        String defaultDirName = PanelManager.OLD_APP_NOTE_NAME;

        String zhNewDir = storageDir + "/\u4eab\u505a\u7b14\u8bb0";
        String zhOldDir = storageDir + "/\u4eab\u505a\u7b14\u8bb0-\u539f";
        String enNewDir = storageDir + "/touchnotes";
        String enOldDir = storageDir + "/touchnotes-Original";

        // Each flag is true only when the folder holds the settings file; a folder that exists
        // without it counts as not set up.
        Boolean zhNewSettings = new File(zhNewDir + "/" + NoteBaseActivity.Companion.getSettingsFileName()).exists();
        new File(oldAppDir + "/" + NoteBaseActivity.Companion.getSettingsFileName());
        Boolean oldSettings = new File(oldAppDir + "/" + NoteBaseActivity.Companion.getSettingsFileName()).exists();
        Boolean enNewSettings = new File(enNewDir + "/" + NoteBaseActivity.Companion.getSettingsFileName()).exists();
        XLog.dbg("Has: " + oldSettings + ", " + enNewSettings + ", " + zhNewSettings);
        // When no candidate has settings, the default is chosen by the language flag alone.
        if (oldSettings || zhNewSettings || enNewSettings) {
            try {
                File oldAppNote = new File(oldAppDir);
                File zhNote = new File(zhNewDir);
                File enNote = new File(enNewDir);
                // Old folder has settings and the language's new folder is missing: the new name
                // is returned as the target. Example: isChinese false, the old folder has settings
                // and "touchnotes" does not exist, so "touchnotes" is returned.
                if (PanelUtils.isChinese && !zhNote.exists() && oldSettings) {
                    XLog.dbg("after rename: " + (Utils.currentTime() - start));
                    return "\u4eab\u505a\u7b14\u8bb0";
                } else if (!PanelUtils.isChinese && !enNote.exists() && oldSettings) {
                    XLog.dbg("en after rename: " + (Utils.currentTime() - start));
                    return "touchnotes";
                } else {
                    // The zh folder is checked before the en folder regardless of language, so an
                    // existing zh folder decides the outcome first.
                    if (zhNote.exists()) {
                        if (!zhNewSettings) {
                            // Move the existing folder aside to a free "-原(n)" name
                            String dir = zhOldDir;
                            File ori = new File(dir);
                            if (ori.exists()) {
                                // Probes suffixes from 1 upward until a name is free; if the
                                // "-Original" folder and "(1)" both exist, the folder moves to
                                // "(2)".
                                for (int i = 1; ; i++) {
                                    String tmp = dir + "(" + i + ")";
                                    if (!new File(tmp).exists()) {
                                        dir = tmp;
                                        break;
                                    }
                                }
                            }

                            // A folder without settings is moved aside so the name can be taken; a
                            // failed rename returns null and leaves the folder in place.
                            if (zhNote.renameTo(new File(dir))) {
                                return "\u4eab\u505a\u7b14\u8bb0";
                            } else {
                                return null;
                            }
                        } else if (oldSettings) {
                            // The zh folder already has settings and the old folder has them too,
                            // so the zh folder is used directly without moving anything.
                            PanelManager.refreshFileDirName("\u4eab\u505a\u7b14\u8bb0");
                            BaseActivity.setBrand("\u4eab\u505a\u7b14\u8bb0");
                            return "\u4eab\u505a\u7b14\u8bb0";
                        } else {
                            // Only the default changes here; the refresh at the end of the method
                            // applies it.
                            defaultDirName = "\u4eab\u505a\u7b14\u8bb0";
                        }
                    } else if (enNote.exists()) {
                        if (!enNewSettings) {
                            // Move the existing folder aside to a free "-Original(n)" name
                            String dir = enOldDir;
                            File ori = new File(dir);
                            if (ori.exists()) {
                                for (int i = 1; ; i++) {
                                    String tmp = dir + "(" + i + ")";
                                    if (!new File(tmp).exists()) {
                                        dir = tmp;
                                        break;
                                    }
                                }
                            }

                            if (enNote.renameTo(new File(dir))) {
                                return "touchnotes";
                            } else {
                                Utils.dumpLine();
                                return null;
                            }
                        } else if (oldSettings) {
                            PanelManager.refreshFileDirName("touchnotes");
                            BaseActivity.setBrand("touchnotes");
                            return "touchnotes";
                        } else {
                            // Same as the zh case: the en folder with settings becomes the
                            // default, applied below.
                            defaultDirName = "touchnotes";
                        }
                    }
                }

            } catch (Exception e) {
            }
        } else {
            if (PanelUtils.isChinese) {
                defaultDirName = "\u4eab\u505a\u7b14\u8bb0";
            } else {
                defaultDirName = "touchnotes";
            }
        }

        // A folder with its own settings overrides any earlier default, and zh wins when both have
        // settings.
        if (zhNewSettings) {
            defaultDirName = "\u4eab\u505a\u7b14\u8bb0";
        } else if (enNewSettings) {
            defaultDirName = "touchnotes";
        }
        // Applied on every path that ends here, including after an exception in the branch above
        // was swallowed.
        PanelManager.refreshFileDirName(defaultDirName);
        BaseActivity.setBrand(defaultDirName);
        return null;
    }

    /**
     * Can run more than once: onCreate calls it with onCreate true, while calls with false stop
     * early once initApplication is set. Nothing after the privacy check runs until the "privacy"
     * preference is true.
     */
    public static void init(Context context, Application appContext, boolean onCreate) {

        if (!setWebDir) {
            // On API 28 and above only the main process gets a WebView data directory suffix;
            // other processes keep the default.
            if (Build.VERSION.SDK_INT >= 28) {
                String processName = Application.getProcessName();
                setWebDir = true;
                if ("com.obtenor.draw".equals(processName)) {
                    WebView.setDataDirectorySuffix("com.obtenor.draw_2");
                }
            }
        }

        try {
            // Any failure of the installer lookup leaves appStoreMarket false.
            appStoreMarket = "com.huawei.appmarket".equals(
                    context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (Exception e) {
            appStoreMarket = false;
        }

        SharedPreferences sp = context.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        boolean privacy = sp.getBoolean("privacy", false);

        // Until the user accepts privacy, no skin, logging, crash capture or network access is set
        // up.
        if (!privacy) return;
        if (!onCreate) {
            if (initApplication) {
                return;
            }
        }
        // 多主题切换
        SkinCompatManager.withoutActivity(appContext).addInflater(new SkinAppCompatViewInflater()).loadSkin();

        // These static fields are read by other code, so they are set before checkDirName and the
        // crash setup use them.
        PaintView.context = context;
        PanelUtils.context = context;
        PanelUtils.isChinese = Utils.isChinese(context);
        if (privacy) XLog.setLogFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/note.log"));

        XLog.dbg("isZh: " + PanelUtils.isChinese);
        // Set before crash capture starts, so any crash during the rest of startup is measured
        // from this point.
        startTime = Utils.currentTime();

        // A returned name means no folder name was applied, so checkDir is cleared to let a later
        // call run the check again.
        if (XApplication.checkDirName(context) != null) {
            XApplication.checkDir.set(false);
        }

        if (privacy) XLog.initLogFile(context);

        if (privacy) AccessNetworkManager.getInstance().setAccessNetwork(true);
        // Callback for native crashes and ANRs: it records the log path under "path" in the
        // "debug" preferences while the upload runs, then removes it.
        ICrashCallback c = new ICrashCallback() {
            @Override
            public void onCrash(String logFile, String emergency) {

                checkCrash(context);

                XLog.dbg("log path: " + (logFile != null ? logFile : "(null)")
                        + ", emergency: " + (emergency != null ? emergency : "(null)"));
                SharedPreferences sp = context.getSharedPreferences("debug", 0);
                SharedPreferences.Editor editor = sp.edit();

                // Stored before the blocking upload, so if the process dies during it the path
                // stays in the preferences.
                editor.putString("path", logFile);
                editor.commit();

                // With emergency text the log is uploaded as is; otherwise two extra sections are
                // appended to the tombstone before upload.
                if (emergency != null) {
                    postDebug(logFile, emergency, true);
                } else {
                    TombstoneManager.appendSection(logFile, "expanded_key_1", "expanded_content");
                    TombstoneManager.appendSection(logFile, "expanded_key_2", "expanded_content_row_1\nexpanded_content_row_2");
                    postDebug(logFile, null, true);
                }

                editor.remove("path");
                editor.commit();

            }
        };
        // Callback for Java crashes: only the local debug.json is written, because addDetail is
        // false and so the log is not uploaded.
        ICrashCallback callback = new ICrashCallback() {
            @Override
            public void onCrash(String logFile, String emergency) {

                checkCrash(context);

                XLog.dbg("log path: " + (logFile != null ? logFile : "(null)")
                        + ", emergency: " + (emergency != null ? emergency : "(null)"));

                postDebug(logFile, emergency, false);
            }
        };
        // 初始化 xCrash 崩溃捕获
        if (privacy) Utils.runInNewThread((n) -> {
            // Started on a new thread, so crash capture is not active until this task has run;
            // each log kind keeps at most 10 files under PanelManager.NOTE_DIR + "/crash".
            XCrash.init(context, new XCrash.InitParameters()
                    .setAppVersion("5.5.5.e8e99d")
                    .setNativeRethrow(true)
                    .setNativeLogCountMax(10)
                    .setNativeDumpAllThreadsWhiteList(new String[]{"^xcrash\\.sample$", "^Signal Catcher$", "^Jit thread pool$", ".*(R|r)ender.*", ".*Chrome.*"})
                    .setNativeDumpAllThreadsCountMax(10)
                    .setNativeCallback(c)
                    .setJavaRethrow(true)

                    // 指定日志文件存放目录
                    .setLogDir(PanelManager.NOTE_DIR + "/crash")
                    .setJavaLogCountMax(10)
                    .setJavaDumpAllThreadsWhiteList(new String[]{"^main$", "^Binder:.*", ".*Finalizer.*"})
                    .setJavaDumpAllThreadsCountMax(10)
                    .setJavaCallback(callback)
                    .setAnrLogcatMainLines(1000)
                    .setAnrLogcatSystemLines(100)
                    .setAnrRethrow(true)
                    .setAnrLogCountMax(10)
                    .setAnrCallback(c)
                    .setPlaceholderCountMax(3)
                    .setPlaceholderSizeKb(512)
                    .setLogFileMaintainDelayMs(1000)
            );
        });
        // Deletes ".np" files from the Downloads "wifip2p" folder and from the WifiDirectManager
        // storage folder; any exception stops the cleanup silently.
        try {
            File realDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"wifip2p");
            // listFiles returns null when the folder is missing or unreadable, and that case skips
            // the loop.
            if(realDir.listFiles() != null){
                for (File removeFile:realDir.listFiles()){
                    if(removeFile.getName().endsWith(".np")){
                        removeFile.delete();
                    }
                }
            }

            realDir = new File(WifiDirectManager.getInstance().getStorageDir(context));
            if(realDir.listFiles() != null){
                for (File removeFile:realDir.listFiles()){
                    if(removeFile.getName().endsWith(".np")){
                        removeFile.delete();
                    }
                }
            }
        } catch (Exception e) {}
        // With this handler RxJava hands errors it cannot deliver to the log instead of to the
        // thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                XLog.error("rxjavaError", throwable);
            }
        });
        // Reached only on a full run past the privacy gate, so a call stopped by the gate leaves
        // this false.
        initApplication = true;
    }

    /**
     * Uploads with an empty type, giving a key that starts with "error/_".
     */
    public static void postError(String logPath) {
        postError("", logPath);
    }

    /**
     * Always overwrites debug.json in the XCrash.getLogDir() folder. The log file is uploaded only when
     * addDetail is true.
     */
    public static void postDebug(String logPath, String emergency, boolean addDetail) {
        // Blocks on a network upload, so callers run it from crash callbacks or other non-UI
        // threads.
        FileWriter ps = null;
        try {
            // The JSON is written with overwrite, so debug.json keeps only the most recent crash.
            File jsonFile = new File(XCrash.getLogDir() + "/debug.json");
            jsonFile.createNewFile();
            ps = new FileWriter(jsonFile, false);
            // TombstoneParser turns the log and emergency text into a map that becomes the JSON
            // written here.
            JSONObject jsonObject = new JSONObject(TombstoneParser.parse(logPath, emergency));

            ps.write(jsonObject.toString());

            // The upload configuration sends files above 512 KiB in 256 KiB chunks, with 10 second
            // connect and 60 second response timeouts.
            Auth qiniuAuth = Auth.create(PaintView.getQiniuAccessKey(), PaintView.getQiniuSecretKey());
            // 创建上传对象
            Configuration config = new Configuration.Builder()
                    .chunkSize(256 * 1024)
                    .putThreshhold(512 * 1024)
                    .connectTimeout(10)
                    .responseTimeout(60)
                    .dns(NoteBaseActivity.Companion.buildDefaultDns())
                    .build();
            UploadManager uploadManager = new UploadManager(config);

            // The token allows uploads to the "draw" bucket only.
            String uploadToken = qiniuAuth.uploadToken("draw");
            Date date = new Date(Utils.currentTime());
            // The pattern letter k gives the hour of day from 1 to 24, so an upload at midnight
            // gets hour 24.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-k");
            // Keys look like "anr/" + date + "-" + hour + "-" + the log's file name, so two logs
            // with the same name in the same hour share a key.
            String key = "anr/" + dateFormat.format(date) + "-" + FileUtils.getFileName(logPath);

            // Uploads only the raw log file; debug.json itself stays local.
            if (addDetail) uploadManager.syncPut(logPath, key, uploadToken, null);

        } catch (Exception ex) {
            XLog.error("debug failed", ex);
        } finally {
            try {
                if (ps != null) ps.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Writes the message to a fixed temp file and uploads it; a null message is written as the
     * text "null".
     */
    public static void postErrorMessage(String type, String errorMessage) {

        // Each call reuses the same post.log path, so concurrent calls share one file.
        String logPath = PanelManager.TEMP_DIR + "/post.log";
        new File(logPath).getParentFile().mkdirs();
        try {
            // An IOException while writing skips the upload without any log entry.
            Utils.writeToFile(logPath, "" + errorMessage);
            postError(type, logPath);
        } catch (IOException ignored) {
        }
    }

    /**
     * Same upload setup as postDebug, but always uploads and files the log under "error/" with the
     * type before the date.
     */
    public static void postError(String type, String logPath) {

        try {

            Auth qiniuAuth = Auth.create(PaintView.getQiniuAccessKey(), PaintView.getQiniuSecretKey());
            // 创建上传对象
            Configuration config = new Configuration.Builder()
                    .chunkSize(256 * 1024)
                    .putThreshhold(512 * 1024)
                    .connectTimeout(10)
                    .responseTimeout(60)
                    .dns(NoteBaseActivity.Companion.buildDefaultDns())
                    .build();
            UploadManager uploadManager = new UploadManager(config);

            String uploadToken = qiniuAuth.uploadToken("draw");
            Date date = new Date(Utils.currentTime());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-k");
            // Example: type "net" and log "post.log" give "error/net_" + date + "-" + hour +
            // "-post.log".
            String key = "error/" + type + "_" + dateFormat.format(date) + "-" + FileUtils.getFileName(logPath);

            // syncPut blocks until the upload finishes; failures that throw are logged and the
            // method returns normally.
            uploadManager.syncPut(logPath, key, uploadToken, null);
        } catch (Exception ex) {
            XLog.error("debug failed", ex);
        }
    }
}
