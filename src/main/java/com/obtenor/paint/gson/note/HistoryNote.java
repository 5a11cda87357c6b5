/*
 * Keeps a list of recently opened note paths, stored in the form returned by
 * PanelManager.removeNoteDir and saved as JSON in history.json under the note directory.
 * readFromFile loads the list and drops duplicates, or returns an empty history if the file is
 * missing or unreadable. add moves a path to the end and trims the oldest entry. getHistoryNotes
 * rebuilds absolute paths newest first and skips files that no longer exist. Changes stay in
 * memory until updateToFile writes them.
 */
package com.obtenor.paint.gson.note;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HistoryNote {
    public static final int MAX_HISTORY = 20;
    public static final String filePath = PanelManager.NOTE_DIR + "/history.json";

    public HistoryNote() {
    }

    public static HistoryNote readFromFile() {
        if (new File(filePath).exists()) {
            try {
                // A parse or read failure is logged below and falls through to an empty history.
                Object history = Utils.stringToGson(Utils.readFromFile(filePath), HistoryNote.class);
                if (history != null && history instanceof HistoryNote) {
                    HistoryNote note = (HistoryNote)history;
                    // 去除重复记录
                    List<String> tmp = new ArrayList<>(note.notes);
                    note.notes.clear();
                    for (String path : tmp) {
                        if (!note.notes.contains(path)) {
                            note.notes.add(path);
                        }
                    }
                    return note;
                }

            } catch (Exception e) {
                XLog.error("read history notes", e);
            }
        }
        return new HistoryNote();
    }

    public void add(String path) {
        path = PanelManager.removeNoteDir(path);
        int idx = notes.indexOf(path);
        // Removing the earlier copy lets a reopened note move to the newest end instead of
        // appearing twice.
        if (idx >= 0) {
            notes.remove(idx);
        }
        // The check runs before the append, so the list can reach MAX_HISTORY + 1 = 21 entries:
        // with 21 stored, one is dropped and the new one is added.
        if (notes.size() > MAX_HISTORY) {
            notes.remove(0);
        }
        notes.add(path);
    }

    public List<String> getHistoryNotes() {
        List<String> result = new ArrayList<>();
        if (!notes.isEmpty()) {
            // 最近的记录在前
            for (int i = notes.size() - 1; i >= 0; i--) {
                String path = PanelManager.addNoteDir(notes.get(i));
                File file = new File(path);
                path = file.getAbsolutePath();
                // Missing files are skipped here but stay in notes, and paths that resolve to the
                // same absolute form appear once.
                if (file.exists() && !result.contains(path)) {
                    result.add(path);
                }
            }
        }
        return result;
    }

    /**
     * Returns the live list, so a caller's edits change this history directly.
     */
    public List<String> getNotes() {
        return notes;
    }

    public void setNotes(List<String> notes) {
        this.notes = notes;
    }

    public void updateToFile() {
        try {
            // Write errors are only logged, and the in-memory list is left unchanged.
            Utils.writeToFile(filePath, Utils.gsonToString(this));
        } catch (IOException e) {
            XLog.error("udpate history note", e);
        }
    }

    private List<String> notes = new ArrayList<>();
}
