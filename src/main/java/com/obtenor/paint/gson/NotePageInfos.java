/*
 * Keeps, per note, a list of PageInfo entries stored as pageids.json inside the note's resource
 * directory. loadPageInfos and writePageInfos read and write that file with the Utils Gson
 * helpers, and findPageInfo searches the list by page id. noteToPageInfos builds a fresh set by
 * loading the whole note through NoteFileHelper and asking each page for its PageInfo.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.core.Note;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NotePageInfos {

    private String id = "";

    private List<PageInfo> infos = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<PageInfo> getInfos() {
        return infos;
    }

    public void setInfos(List<PageInfo> infos) {
        this.infos = infos;
    }

    public static String pageInfosName = "pageids.json";

    public static String getPageInfosPath(String resPath) {
        File f = new File(resPath + "/" + pageInfosName);
        return f.getAbsolutePath();
    }

    /**
     * Returns null, not an empty object, when the file is missing or its JSON cannot be parsed, so
     * callers must check; read errors are logged.
     */
    public static NotePageInfos loadPageInfos(String resPath) {
        String path = getPageInfosPath(resPath);
        if (new File(path).exists()) {
            try {
                String contents = Utils.readFromFile(path);
                Object o = Utils.stringToGson(contents, NotePageInfos.class);
                if (o != null && o instanceof NotePageInfos) {
                    return (NotePageInfos) o;
                }
            } catch (Exception ex) {
                XLog.errorCurrent(ex);
            }
        }
        return null;
    }


    public PageInfo findPageInfo(String pageId) {
        List<PageInfo> infos = getInfos();
        for (PageInfo info : infos) {
            // pageId must not be null; entries whose id is null simply never match, and the first
            // match wins.
            if (pageId.equals(info.id)) {
                return info;
            }
        }
        return null;

    }

    public static void writePageInfos(String resPath, NotePageInfos infos) {
        String path = getPageInfosPath(resPath);

        FileUtils.checkAndCreateParent(new File(path));
        try {
            // Write failures are dropped without logging, so a failed save goes unnoticed.
            Utils.writeToFile(path, Utils.gsonToString(infos));
        } catch (Exception e) {

        }
    }

    public static NotePageInfos noteToPageInfos(PanelManager paintView, String notePath) {
        NotePageInfos infos = new NotePageInfos();
        // Any failure while loading stops the loop and returns what was built so far: id "" and no
        // pages if the note itself failed to load.
        try {
            Note n = NoteFileHelper.loadNote(paintView, notePath, "", false);
            NoteInfo info = n.info;
            infos.id = info.id;
            String resPath = info.getResWithDir();
            for (Page p : n.pages) {
                PageInfo pageInfo = p.toPageInfo();
                // Pages whose info is not valid get their info path rebuilt with Page.buildPath
                // from the resource directory and page id, are reloaded, and only then converted.
                if (!p.isInfoValid()) {
                    p.setInfoPath(Page.buildPath(resPath, p.getPageId()));
                    p.reloadInfo();
                    pageInfo = p.toPageInfo();

                }
                infos.infos.add(pageInfo);
            }
        } catch (Exception ex) {

        }
        return infos;
    }

}
