/*
 * Keeps an ordered list of note ids in a JSON file, latest.json, inside a per-user cloud
 * directory. getCloudDir picks that directory from the signed-in user's UUID, else the UUID last
 * recorded in latest.net, else "common". getLatestNetPath moves a latest.json left directly under
 * cloud/ into that directory. The static updateNote and clearNote each load the file, change the
 * list and save only if something changed, while the instance methods edit the list in memory
 * until save is called.
 */
package com.obtenor.paint.gson;

import com.britefen.net.NetUser;
import com.obtenor.paint.core.NoteSyncHelper;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NetLatestNotes {

    /**
     * 保存最近访问的文档
     */
    private List<String> notes = new ArrayList<>();

    public static void checkAndMoveCloudFileFromOld(){
        String resDir = getCloudDir();
        File cloudFileDir = new File(PanelManager.NOTE_DIR + "/cloud/");
        // Acts only when latest.json still sits directly under cloud/ rather than in a user
        // subdirectory.
        if (new File(cloudFileDir.getAbsolutePath() + "/" + pageInfosName).exists()) {
            try {
                File f = new File(resDir);
                // Clears any existing user directory so the final rename has a free target.
                if (f.exists()) {
                    FileUtils.deleteDirectory(f);
                }
                // cloud/ itself is renamed aside under a random suffix and recreated, so its old
                // contents can then become cloud/<uuid>/ inside it.
                File old = new File(cloudFileDir.getParent() + "/cloud2xx" + Utils.getUUID(3));
                cloudFileDir.renameTo(old);
                cloudFileDir.mkdirs();
                old.renameTo(f);
            } catch (Exception e) {
                XLog.errorCurrent(e);
            }
        }
    }

    /**
     * 返回当前用户的私有云目录
     */
    public static String getCloudDir() {
        NetUser netUser = NoteSyncHelper.getNetUser();
        String uuid = "common";
        try {
            if (netUser != null) {
                uuid = netUser.getUserUUID();
                if (uuid == null || uuid.isEmpty()) {
                    uuid = "common";
                }
            } else {
                // With no user object, the UUID written to latest.net by an earlier call is
                // reused; the string read from that file is taken as the UUID.
                File f = new File(PanelManager.NOTE_DIR + "/cloud/" + lastInfosName);
                if (f.exists()) {
                    try {
                        String s = Utils.readFromFile(f.getAbsolutePath());
                        uuid = s;
                    } catch (IOException e) {
                    }
                }
            }
            if (!uuid.equals("common")) {
                // 保存用户id，以便退出登录时也知道当前的目录
                try {
                    Utils.writeToFile(PanelManager.NOTE_DIR + "/cloud/" + lastInfosName, uuid);
                } catch (IOException ex) {
                }
            }
        } catch (Exception ex) {

        }
        // Any exception keeps the UUID found so far; for UUID abc the result is NOTE_DIR +
        // "/cloud/abc/", with a trailing slash.
        return PanelManager.NOTE_DIR + "/cloud/" + uuid+"/";
    }

    /**
     * 返回最近访问的文档列表文件路径
     */
    public static String getLatestNetPath() {
        File old = new File(PanelManager.NOTE_DIR + "/cloud/" + pageInfosName);
        String resDir = getCloudDir();
        String s = resDir + "/" + pageInfosName;
        if (old.exists()) {
            File target = new File(s);
            FileUtils.checkAndCreateParent(target);
            old.renameTo(target);
        }
        return s;
    }

    /**
     * Never returns null: a missing file, a read error or JSON that does not parse all yield an
     * empty list.
     */
    public static NetLatestNotes load() {
        String path = getLatestNetPath();
        File f = new File(path);

        FileUtils.checkAndCreateParent(f);
        if (f.exists()) {
            try {
                String contents = Utils.readFromFile(path);
                Object o = Utils.stringToGson(contents, NetLatestNotes.class);
                if (o != null && o instanceof NetLatestNotes) {
                    return (NetLatestNotes) o;
                }
            } catch (Exception ex) {
                XLog.errorCurrent(ex);
            }
        }
        return new NetLatestNotes();
    }

    /**
     * Appends only ids not yet present, so the list has no duplicates and keeps the order ids were
     * first added; the file is written only when the id is new.
     */
    public static void updateNote(String id) {
        NetLatestNotes notes = load();
        if (!notes.contains(id)) {
            notes.getNotes().add(id);
            notes.save();
        }
    }

    public static void clearNote(String id) {
        NetLatestNotes notes = load();
        // List.remove drops the first matching entry and returns false when none matches, in which
        // case nothing is written.
        if (notes.getNotes().remove(id)) {
            notes.save();
        }
    }

    public static void update(NetLatestNotes info) {
        String path = getLatestNetPath();
        File f = new File(path);

        FileUtils.checkAndCreateParent(f);
        try {
            // Write failures are dropped without logging, so callers cannot tell whether the list
            // reached disk.
            Utils.writeToFile(path, Utils.gsonToString(info));
        } catch (Exception e) {

        }
    }
    public static String pageInfosName = "latest.json";
    /**
     * 保存当前用户的uuid 以便 离线状态下，知道当前的目录
     */
    public static String lastInfosName = "latest.net";

    public List<String> getNotes(){
        return notes;
    }

    public void remove(String id) {
        getNotes().remove(id);
    }

    /**
     * Changes only the in-memory list; call save to persist it.
     */
    public void update(String id) {
        if (!getNotes().contains(id)) {
            notes.add(id);
        }
    }

    public void save() {
        NetLatestNotes.update(this);
    }

    public boolean contains(String id) {
        return getNotes().contains(id);
    }

    public void setNotes(List<String> notes) {
        this.notes = notes;
    }
}
