/*
 * Carries a page count, a note type kept as a NoteInfo.NoteType ordinal, a list of PageStorageInfo
 * entries and two path strings, all reached through plain getters and setters.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.gson.user.PageStorageInfo;

import java.util.ArrayList;
import java.util.List;

public class CopyPageInfo {

    private int count = 0;

    /**
     * Defaults to infinite's ordinal, 0, so an unset value reads back as an infinite note.
     */
    private int noteType = NoteInfo.NoteType.infinite.ordinal();

    private List<PageStorageInfo> pages = new ArrayList<>();

    private String notePath = "";

    private String resPath = "";

    public int getCount() {
        return count;
    }

    public String getNotePath() {
        return notePath;
    }

    public int getNoteType() {
        return noteType;
    }

    public List<PageStorageInfo> getPages() {
        return pages;
    }

    public String getResPath() {
        return resPath;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setNotePath(String notePath) {
        this.notePath = notePath;
    }

    public void setNoteType(int noteType) {
        this.noteType = noteType;
    }

    /**
     * The caller's list is stored by reference, so later edits to it show through getPages.
     */
    public void setPages(List<PageStorageInfo> pages) {
        this.pages = pages;
    }

    public void setResPath(String resPath) {
        this.resPath = resPath;
    }
}
