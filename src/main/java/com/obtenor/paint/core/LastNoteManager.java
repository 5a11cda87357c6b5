package com.obtenor.paint.core;

import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Template editing of a panel: the note open before (the last note) is kept while a template
 * note of TEMPLATE_DIR is edited in the panel, and opened again afterwards. Also names the
 * templates: the names the user gave are kept in TEMPLATE_DIR/names.json by file name.
 */
public class LastNoteManager {
    private static final String NAMES_FILE = "names.json";

    private final PanelManager pm;
    private String path = "";

    public LastNoteManager(PanelManager pm) {
        this.pm = pm;
    }

    /** The note that was open before template editing began ("" when none). */
    public String getPath() {
        return path;
    }

    /**
     * Saves and leaves the open note and opens the template note noteId (its path, or its id in
     * TEMPLATE_DIR) for editing, on its page pageUuid when given. With pushHistory the note left
     * is remembered for going back.
     */
    public boolean enterTemplateEditing(boolean pushHistory, String noteId, String pageUuid) throws Exception {
        if (noteId == null) {
            return false;
        }
        String templatePath = PanelManager.isNotePath(noteId) ? noteId
                : FileUtils.findFile(PanelManager.TEMPLATE_DIR, noteId + NoteFileHelper.NOTE_SUFFIX);
        if (templatePath == null || !new File(templatePath).isFile()) {
            return false;
        }
        String current = pm.getNotePath();
        if (pushHistory || path.isEmpty()) {
            path = current;
        }
        if (!pm.getNoteFileManager().openNote(templatePath)) {
            return false;
        }
        if (pageUuid != null) {
            for (int i = 0; i < pm.pageCount(); i++) {
                Page page = pm.getCurrentPages().get(i);
                if (pageUuid.equals(page.getPageId())) {
                    pm.setCurrentPageIndex(i);
                    break;
                }
            }
        }
        pm.setWorkMode(PanelManager.WorkMode.templateEditing);
        return true;
    }

    /** Leaves template editing (saving the template) and opens the last note again. */
    public boolean exitTemplateEditing(boolean pushHistory) throws Exception {
        return exitTemplateEditingMode(path, true);
    }

    /**
     * Leaves template editing: the template is saved when save, then the note at notePath is
     * opened. False when that note could not be opened.
     */
    public boolean exitTemplateEditingMode(String notePath, boolean save) throws Exception {
        if (pm.getWorkMode() != PanelManager.WorkMode.templateEditing) {
            return false;
        }
        NoteFileManager files = pm.getNoteFileManager();
        if (save && pm.isDirty()) {
            files.save();
        } else if (!save) {
            pm.getNote().dirty = false;
        }
        pm.setWorkMode(PanelManager.WorkMode.normal);
        path = "";
        if (notePath == null || notePath.isEmpty() || !files.openNote(notePath)) {
            files.closeNote();
            return false;
        }
        return true;
    }

    private static String namesPath() {
        return PanelManager.TEMPLATE_DIR + "/" + NAMES_FILE;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> readNames() {
        Map<String, String> names = new HashMap<>();
        File file = new File(namesPath());
        if (file.exists()) {
            try {
                Map<String, String> read = Utils.stringToGson(Utils.readFromFile(file.getAbsolutePath()), HashMap.class);
                if (read != null) {
                    names.putAll(read);
                }
            } catch (Exception e) {
                XLog.error("read template names", e);
            }
        }
        return names;
    }

    /**
     * The name of a template: the one the user gave it, else a template note's own name, else
     * its file name without suffix.
     */
    public String getTemplateName(String notePath) {
        if (notePath == null) {
            return "";
        }
        String name = readNames().get(new File(notePath).getName());
        if (name != null && !name.isEmpty()) {
            return name;
        }
        if (PanelManager.isNotePath(notePath)) {
            NoteInfo info = NoteFileHelper.readNoteInfo(notePath);
            if (info != null && info.name != null && !info.name.isEmpty()) {
                return info.name;
            }
        }
        return FileUtils.getFileNameWithoutSuffix(notePath);
    }

    /** Gives the template at from the name to; its file keeps its name. */
    public boolean renameTemplate(String from, String to) {
        if (from == null || to == null || !new File(from).exists()) {
            return false;
        }
        Map<String, String> names = readNames();
        names.put(new File(from).getName(), to);
        try {
            Utils.writeToFile(namesPath(), Utils.gsonToString(names));
            return true;
        } catch (Exception e) {
            XLog.error("rename template " + from, e);
            return false;
        }
    }
}
