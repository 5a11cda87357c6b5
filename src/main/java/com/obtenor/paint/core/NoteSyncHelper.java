package com.obtenor.paint.core;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.britefen.net.CloudAuthProvider;
import com.britefen.net.HuaweiAuthHelper;
import com.britefen.net.NetItem;
import com.britefen.net.NetSyncManager;
import com.britefen.net.NetUser;
import com.britefen.net.SyncManager;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Syncs notes with the chosen cloud drive (the sync client). A note is its .ncc file plus its
 * resource folder; the remote copy sits at the same path relative to the note folder.
 *
 * Which way a note goes is told by its update numbers: usn counts local edits, lastSyncUSN is the
 * usn of the last sync. The local note changed when usn differs from lastSyncUSN; the remote one
 * changed when its usn differs from the local lastSyncUSN. When both changed, the conflict handle
 * chooses. After a sync both copies carry lastSyncUSN = usn, and page_usn.json in the resource
 * folder marks the local note as complete (a note listed from the cloud but not yet downloaded is
 * a cloud file).
 */
public class NoteSyncHelper {

    public enum SyncChoice {local, remote, both}

    public enum SyncMode {auto, upload, download}

    public enum CheckResult {nothing, update}

    /** Told when a sync starts and ends, and asked which copy wins a conflict. */
    public interface ConflictHandle {
        void onSyncStart();

        void onSyncEnd(boolean success);

        SyncChoice onConflict(NoteInfo localNote, NoteInfo remoteNote);
    }

    /** Asked whether a newer cloud copy of an open note should be loaded. */
    public interface SyncCheckHandle {
        CheckResult hasUpdate(String path);

        void onEnd(String path);
    }

    private enum Direction {none, upload, download, both}

    private static final String NOTE_SUFFIX = ".ncc";
    private static final String PAGE_USN_FILE = "page_usn.json";
    private static final String CONFIG_PATH = ".config/user.json";

    private static final Object LOCK = new Object();
    private static volatile NetSyncManager client;
    private static volatile boolean noteSyncing = false;
    private static volatile boolean noteListSyncing = false;
    private static volatile int currentSyncIndex = 0;
    private static volatile int syncTotal = 0;

    public NoteSyncHelper() {
    }

    // ---------------------------------------------------------------- the sync client

    /** Makes the drive the sync client (the listeners hear of the login); null ends syncing (a logout). */
    public static void changeSyncClient(NetSyncManager manager, Context context) {
        if (manager != null && context != null) {
            manager.setContext(context);
        }
        NetSyncManager old = client;
        client = manager;
        if (manager != null) {
            NoteChangeListeners.each(NoteChangeListeners.OnNoteChangedListener::onCloudSyncLogin);
        } else if (old != null) {
            NoteChangeListeners.each(NoteChangeListeners.OnNoteChangedListener::onCloudSyncLogout);
        }
    }

    public static void setSyncManager(NetSyncManager manager, Context context) {
        changeSyncClient(manager, context);
    }

    public static void setSyncDriver(NetSyncManager manager, Context context) {
        changeSyncClient(manager, context);
    }

    public static void attachHuaweiHelper(HuaweiAuthHelper helper, Activity activity) {
        changeSyncClient(helper, activity);
    }

    /** Makes the signed-in drive the sync client and syncs every note with it. */
    public static void startSync(SyncManager manager, Context context) {
        if (manager instanceof NetSyncManager) {
            changeSyncClient((NetSyncManager) manager, context);
            syncActivated(context);
        }
    }

    /** Makes the drive of a finished account sign-in the sync client and syncs every note. */
    public static void bindAccount(CloudAuthProvider provider, Context context) {
        if (provider instanceof NetSyncManager) {
            changeSyncClient((NetSyncManager) provider, context);
            syncActivated(context);
        }
    }

    private static void syncActivated(Context context) {
        PanelManager pm = BaseActivity.getActivatedPanelManager();
        if (pm != null) {
            syncNotes(pm, conflictHandleOf(context), true);
        }
    }

    private static ConflictHandle conflictHandleOf(Context context) {
        return context instanceof BaseActivity ? ((BaseActivity) context).syncNoteConflictHandle : null;
    }

    public static NetSyncManager currentSyncClient() {
        return client;
    }

    public static NetSyncManager currentSyncManager() {
        return client;
    }

    public static NetSyncManager current() {
        return client;
    }

    public static NetSyncManager currentAuthHelper() {
        return client;
    }

    public static NetSyncManager getNetDisk() {
        return client;
    }

    public static NetSyncManager getSession() {
        return client;
    }

    public static NetUser getNetUser() {
        return client;
    }

    public static CloudAuthProvider currentProvider() {
        NetSyncManager c = client;
        return c instanceof CloudAuthProvider ? (CloudAuthProvider) c : null;
    }

    public static boolean hasSyncClient() {
        return client != null;
    }

    public static boolean isLoggedIn() {
        return client != null;
    }

    public static boolean isSyncEnabled() {
        return client != null;
    }

    public static boolean isCloudEnabled() {
        return isSyncEnabled();
    }

    public static boolean isNetworkDiskSync() {
        return client != null;
    }

    /** Whether syncing is on and the network allows it now (Wi-Fi only when so set). */
    public static boolean isSyncEnabled(Context context) {
        if (!isSyncEnabled()) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        NoteUserData data = NoteBaseActivity.Companion.getMUserData();
        return data == null || !data.isOnlyAutoSyncWithWifi() || info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isSyncConnected(Context context) {
        NetSyncManager c = client;
        return c != null && c.isConnected(context);
    }

    /** A Huawei Drive client without a token must sign in again. */
    public static boolean isNeedRelogin() {
        NetSyncManager c = client;
        if (c instanceof HuaweiAuthHelper) {
            String token = ((HuaweiAuthHelper) c).getAuthToken();
            return token == null || token.isEmpty();
        }
        return false;
    }

    public static boolean isSyncing() {
        return noteSyncing || noteListSyncing;
    }

    public static boolean isNoteSyncing() {
        return noteSyncing;
    }

    public static boolean isNoteListSyncing() {
        return noteListSyncing;
    }

    public static int getCurrentSyncIndex() {
        return currentSyncIndex;
    }

    public static int getSyncTotal() {
        return syncTotal;
    }

    // ---------------------------------------------------------------- notes

    /** Syncs the panel's open note; blocking. */
    public static boolean syncNote(PanelManager pm, ConflictHandle handle, SyncMode mode) {
        NetSyncManager c = client;
        String path = pm.getNotePath();
        if (c == null || path == null || path.isEmpty()) {
            return false;
        }
        if (handle != null) handle.onSyncStart();
        boolean ok = false;
        synchronized (LOCK) {
            noteSyncing = true;
            syncStarted();
            try {
                ok = syncOne(pm, c, path, handle, mode);
            } finally {
                noteSyncing = false;
            }
        }
        if (handle != null) handle.onSyncEnd(ok);
        syncEnded(ok, false);
        return ok;
    }

    /** Brings down a note that is only in the cloud (or only listed locally); blocking. */
    public static boolean downloadNote(PanelManager pm, String relativePath, String localPath, SyncMode mode) {
        NetSyncManager c = client;
        if (c == null) {
            return false;
        }
        synchronized (LOCK) {
            noteSyncing = true;
            try {
                return syncOne(pm, c, localPath, null, mode);
            } finally {
                noteSyncing = false;
            }
        }
    }

    /**
     * Lists the cloud notes and makes a local cloud file for each one not here yet; blocking.
     * With notify the handle hears of start and end.
     */
    public static boolean syncNoteList(PanelManager pm, ConflictHandle handle, boolean notify) {
        NetSyncManager c = client;
        if (c == null) {
            return false;
        }
        if (notify && handle != null) handle.onSyncStart();
        boolean ok;
        synchronized (LOCK) {
            ok = pullList(c);
        }
        if (notify && handle != null) handle.onSyncEnd(ok);
        syncEnded(ok, true);
        return ok;
    }

    /** Lists the cloud notes, then syncs every complete local note both ways; blocking. */
    public static boolean syncNotes(PanelManager pm, ConflictHandle handle, boolean notify) {
        NetSyncManager c = client;
        if (c == null) {
            return false;
        }
        if (notify && handle != null) handle.onSyncStart();
        boolean ok;
        synchronized (LOCK) {
            ok = pullList(c);
            ok &= syncEach(pm, c, handle, SyncMode.auto);
        }
        if (notify && handle != null) handle.onSyncEnd(ok);
        syncEnded(ok, true);
        return ok;
    }

    /** Sends every complete local note up; a note changed in the cloud too goes to the handle. */
    public static boolean uploadNotes(PanelManager pm, BaseActivity activity) {
        NetSyncManager c = client;
        if (c == null) {
            return false;
        }
        ConflictHandle handle = activity != null ? activity.syncNoteConflictHandle : null;
        boolean ok;
        synchronized (LOCK) {
            ok = syncEach(pm, c, handle, SyncMode.upload);
        }
        syncEnded(ok, false);
        return ok;
    }

    /** Syncs every complete local note in mode; the listeners hear of each note done. */
    private static boolean syncEach(PanelManager pm, NetSyncManager c, ConflictHandle handle, SyncMode mode) {
        boolean ok = true;
        noteSyncing = true;
        syncStarted();
        try {
            List<File> notes = new ArrayList<>();
            collectNotes(new File(PanelManager.NOTE_FILE_DIR), notes);
            syncTotal = notes.size();
            currentSyncIndex = 0;
            for (File note : notes) {
                currentSyncIndex++;
                NoteInfo info = readInfo(note);
                if (info != null && !info.isCloudFile()) {
                    ok &= syncOne(pm, c, note.getAbsolutePath(), handle, mode);
                }
                int index = currentSyncIndex;
                String name = info != null && info.name != null ? info.name : note.getName();
                NoteChangeListeners.each(l -> l.onCloudProgress(index, syncTotal, name));
            }
        } finally {
            noteSyncing = false;
        }
        return ok;
    }

    private static void syncStarted() {
        NoteChangeListeners.each(NoteChangeListeners.OnNoteChangedListener::onCloudSyncStart);
    }

    /** Tells the listeners the sync ended: ok when it succeeded, listSynced when the note list was synced too. */
    private static void syncEnded(boolean ok, boolean listSynced) {
        NoteChangeListeners.each(l -> l.onCloudSyncEnd(ok, listSynced));
    }

    private static void collectNotes(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                if (!NoteInfo.isResDir(f.getName())) collectNotes(f, out);
            } else if (f.getName().endsWith(NOTE_SUFFIX)) {
                out.add(f);
            }
        }
    }

    private static boolean pullList(NetSyncManager c) {
        noteListSyncing = true;
        syncStarted();
        try {
            return pullEach(c);
        } finally {
            noteListSyncing = false;
        }
    }

    private static boolean pullEach(NetSyncManager c) {
        boolean ok = true;
        for (NetItem item : c.listItemsFromNet("")) {
            String rel = item.getPath();
            if (rel.isEmpty() || rel.startsWith(".") || rel.contains(NoteInfo.resSuffix)) {
                continue;
            }
            File local = new File(PanelManager.NOTE_FILE_DIR, rel);
            if (item.isDirectory()) {
                local.mkdirs();
            } else if (rel.endsWith(NOTE_SUFFIX) && !local.exists()) {
                File tmp = tempFile();
                if (c.downloadFile(rel, tmp)) {
                    NoteInfo info = readInfo(tmp);
                    if (info != null) {
                        info.setCloudFile();
                        ok &= writeInfo(info, local);
                    }
                } else {
                    ok = false;
                }
                tmp.delete();
            }
        }
        return ok;
    }

    // ---------------------------------------------------------------- one note

    private static File tempFile() {
        String dir = PanelManager.TEMP_DIR != null ? PanelManager.TEMP_DIR : System.getProperty("java.io.tmpdir");
        File f = new File(dir, "sync_" + UUID.randomUUID() + NOTE_SUFFIX);
        FileUtils.checkAndCreateParent(f);
        return f;
    }

    private static NoteInfo readInfo(File file) {
        try {
            NoteInfo info = NoteInfo.stringToNoteInfo(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (info != null) info.setNotePath(file.getAbsolutePath());
            return info;
        } catch (Exception e) {
            XLog.error("read note info", e);
            return null;
        }
    }

    private static boolean writeInfo(NoteInfo info, File file) {
        try {
            FileUtils.checkAndCreateParent(file);
            Files.write(file.toPath(), NoteInfo.noteInfoToString(info).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            XLog.error("write note info", e);
            return false;
        }
    }

    private static Direction decide(NoteInfo local, NoteInfo remote, SyncMode mode, ConflictHandle handle) {
        if (remote == null) {
            return local == null || local.isCloudFile() || mode == SyncMode.download ? Direction.none : Direction.upload;
        }
        if (local == null || local.isCloudFile()) {
            return mode == SyncMode.upload ? Direction.none : Direction.download;
        }
        boolean localChanged = local.getUsn() != local.getLastSyncUSN();
        boolean remoteChanged = remote.getUsn() != local.getLastSyncUSN();
        boolean conflict;
        Direction direction;
        switch (mode) {
            case upload:
                conflict = remoteChanged;
                direction = Direction.upload;
                break;
            case download:
                conflict = localChanged;
                direction = Direction.download;
                break;
            default:
                conflict = localChanged && remoteChanged;
                direction = localChanged ? Direction.upload : remoteChanged ? Direction.download : Direction.none;
                break;
        }
        if (!conflict) {
            return direction;
        }
        SyncChoice choice = handle != null ? handle.onConflict(local, remote)
                : mode == SyncMode.download ? SyncChoice.remote : SyncChoice.local;
        if (choice == SyncChoice.remote) return Direction.download;
        if (choice == SyncChoice.both) return Direction.both;
        return Direction.upload;
    }

    private static boolean syncOne(PanelManager pm, NetSyncManager c, String notePath, ConflictHandle handle, SyncMode mode) {
        File noteFile = new File(notePath);
        String rel = PanelManager.removeNoteDir(notePath);
        NoteInfo local = noteFile.exists() ? readInfo(noteFile) : null;
        File tmp = tempFile();
        try {
            NoteInfo remote = c.existFile(rel) && c.downloadFile(rel, tmp) ? readInfo(tmp) : null;
            switch (decide(local, remote, mode, handle)) {
                case upload:
                    return upload(pm, c, local, noteFile, rel);
                case download:
                    return download(pm, c, remote, notePath);
                case both:
                    return keepBoth(c, remote, notePath) && upload(pm, c, local, noteFile, rel);
                default:
                    return local != null || remote != null;
            }
        } finally {
            tmp.delete();
        }
    }

    private static void uploadTree(NetSyncManager c, File dir, List<Boolean> results) {
        File[] files = dir.listFiles();
        if (files == null) return;
        String rel = PanelManager.removeNoteDir(dir.getAbsolutePath());
        results.add(c.createDirectory(rel));
        for (File f : files) {
            if (f.isDirectory()) {
                uploadTree(c, f, results);
            } else if (!f.getName().equals(PAGE_USN_FILE)) {
                results.add(c.uploadFile(PanelManager.removeNoteDir(f.getAbsolutePath()), f));
            }
        }
    }

    private static boolean upload(PanelManager pm, NetSyncManager c, NoteInfo info, File noteFile, String rel) {
        File resDir = new File(info.getResWithDir());
        List<Boolean> results = new ArrayList<>();
        results.add(c.createDirectory(FileUtils.getParentPath(rel)));
        if (resDir.isDirectory()) {
            uploadTree(c, resDir, results);
        }
        if (results.contains(false)) {
            return false;
        }
        info.setLastSyncUSN(info.getUsn());
        info.setSynced(true);
        info.setNetDirty(false);
        if (!writeInfo(info, noteFile) || !c.uploadFile(rel, noteFile)) {
            return false;
        }
        if (pm != null && noteFile.getAbsolutePath().equals(pm.getNotePath())) {
            // the open note keeps the synced number, so its next save does not undo it
            pm.getNoteInfo().setLastSyncUSN(info.getUsn());
        }
        writePageUsn(resDir);
        c.syncUpload();
        return true;
    }

    /** Brings down the remote resource folder into resDir, then the note info to notePath. */
    private static boolean fetch(NetSyncManager c, NoteInfo remote, String remoteResRel, File resDir, File noteFile) {
        boolean ok = true;
        for (NetItem item : c.listItemsDeep(remoteResRel)) {
            if (item.isDirectory()) continue;
            String inside = item.getPath().substring(Math.min(item.getPath().length(), remoteResRel.length()));
            ok &= c.downloadFile(item.getPath(), new File(resDir, inside));
        }
        if (!ok) {
            return false;
        }
        resDir.mkdirs();
        remote.setLastSyncUSN(remote.getUsn());
        remote.setSynced(true);
        remote.setNetDirty(false);
        if (!writeInfo(remote, noteFile)) {
            return false;
        }
        writePageUsn(resDir);
        c.syncDownload();
        return true;
    }

    private static String remoteResRel(NoteInfo remote, String notePath) {
        remote.setNotePath(notePath);
        return PanelManager.removeNoteDir(remote.getResWithDir());
    }

    private static boolean download(PanelManager pm, NetSyncManager c, NoteInfo remote, String notePath) {
        String resRel = remoteResRel(remote, notePath);
        File resDir = new File(remote.getResWithDir());
        if (!fetch(c, remote, resRel, resDir, new File(notePath))) {
            return false;
        }
        if (pm != null && notePath.equals(pm.getNotePath())) {
            pm.getNoteFileManager().openNote(notePath, "");
        }
        return true;
    }

    /** Keeps the remote copy beside the local note, as a new note "<name>(cloud)". */
    private static boolean keepBoth(NetSyncManager c, NoteInfo remote, String notePath) {
        String resRel = remoteResRel(remote, notePath);
        String base = FileUtils.getFileNameWithoutSuffix(notePath) + "(cloud)";
        File copyNote = new File(FileUtils.getParentPath(notePath), base + NOTE_SUFFIX);
        File copyRes = new File(FileUtils.getParentPath(notePath), base + NoteInfo.resSuffix);
        remote.id = NoteInfo.generalId();
        remote.setRes(copyRes.getName());
        remote.setNotePath(copyNote.getAbsolutePath());
        return fetch(c, remote, resRel, copyRes, copyNote);
    }

    /** Marks the resource folder as complete: the size of each file as synced. */
    private static void writePageUsn(File resDir) {
        if (!resDir.isDirectory()) return;
        Map<String, Long> sizes = new LinkedHashMap<>();
        File[] files = resDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && !f.getName().equals(PAGE_USN_FILE)) sizes.put(f.getName(), f.length());
            }
        }
        try {
            Files.write(new File(resDir, PAGE_USN_FILE).toPath(),
                    new com.google.gson.Gson().toJson(sizes).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            XLog.error("page usn", e);
        }
    }

    // ---------------------------------------------------------------- checks

    /** Whether the note changed since its last sync, so an upload is due. */
    public static boolean isSyncRequired(PanelManager pm, NetSyncManager authHelper, String path) {
        if (authHelper == null || path == null) {
            return false;
        }
        NoteInfo info = path.equals(pm.getNotePath()) ? pm.getNoteInfo() : readInfo(new File(path));
        return info != null && info.getUsn() != info.getLastSyncUSN();
    }

    /**
     * When the cloud copy of the note changed since the last sync, asks the handle whether to load
     * it, and loads it when told so.
     */
    public static CheckResult checkForUpdate(PanelManager pm, String path, SyncCheckHandle handle) {
        NetSyncManager c = client;
        CheckResult result = CheckResult.nothing;
        if (c == null || path == null) {
            return result;
        }
        try {
            NoteInfo local = readInfo(new File(path));
            String rel = PanelManager.removeNoteDir(path);
            File tmp = tempFile();
            NoteInfo remote = c.existFile(rel) && c.downloadFile(rel, tmp) ? readInfo(tmp) : null;
            tmp.delete();
            if (local != null && remote != null && remote.getUsn() != local.getLastSyncUSN()) {
                result = handle.hasUpdate(path);
                if (result == CheckResult.update) {
                    synchronized (LOCK) {
                        noteSyncing = true;
                        try {
                            syncOne(pm, c, path, null, SyncMode.download);
                        } finally {
                            noteSyncing = false;
                        }
                    }
                }
            }
        } finally {
            handle.onEnd(path);
        }
        return result;
    }

    /**
     * A sync message of the panel: the note at the given path was saved. With auto sync on the
     * listeners are told to upload it (the panel's open note) or the notes (another note).
     */
    public static void handleMessage(PanelManager pm, String message) {
        NoteUserData data = NoteBaseActivity.Companion.getMUserData();
        if (message == null || data == null || !data.isAutoSyncNote()) {
            return;
        }
        Context context = pm.getContext();
        if (context == null || !isSyncEnabled(context)) {
            return;
        }
        if (message.equals(pm.getNotePath())) {
            NoteChangeListeners.each(l -> l.onCloudAutoUpload(pm, message));
        } else {
            NoteChangeListeners.each(NoteChangeListeners.OnNoteChangedListener::onAutoUploadNotes);
        }
    }

    // ---------------------------------------------------------------- settings file

    public static boolean uploadUserConfig(String path) {
        NetSyncManager c = client;
        return c != null && c.createDirectory(FileUtils.getParentPath(CONFIG_PATH))
                && c.uploadFile(CONFIG_PATH, new File(path));
    }

    public static boolean downloadUserConfig(File file) {
        NetSyncManager c = client;
        return c != null && c.downloadFile(CONFIG_PATH, file);
    }
}
