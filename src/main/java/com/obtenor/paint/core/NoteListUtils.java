package com.obtenor.paint.core;

import android.content.Context;

import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Helpers for lists of notes (packing them into a .np file) and for texts on a page. */
public class NoteListUtils {

    /** One dp in pixels. */
    public static float dp(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** The topmost text of the current page at the screen point, or null. */
    public static Material findTextAt(PanelManager manager, float x, float y) {
        Page page = manager.getCurrentPage();
        if (page == null) {
            return null;
        }
        int ix = (int) manager.toImagePosX(x);
        int iy = (int) manager.toImagePosY(y);
        List<Material> materials = page.getMaterials();
        for (int i = materials.size() - 1; i >= 0; i--) {
            Material m = materials.get(i);
            if ((m instanceof Text || m instanceof MultiText) && m.rect().contains(ix, iy)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Packs the notes (each .ncc with its resource folder, or whole folders) into one zip file
     * (.np). False when there is nothing to pack or writing fails.
     */
    public static boolean packageNotes(List<String> notePaths, String outPath) {
        List<File> files = new ArrayList<>();
        for (String path : notePaths) {
            File f = new File(path);
            if (!f.exists()) {
                continue;
            }
            files.add(f);
            if (f.isFile()) {
                File res = new File(NoteInfo.getResDir(path));
                if (res.isDirectory()) {
                    files.add(res);
                }
            }
        }
        try {
            return FileUtils.zipFolder(PanelUtils.context, outPath, files, null);
        } catch (Exception e) {
            XLog.error("package notes " + outPath, e);
            return false;
        }
    }

    /** Writes the notes as one .np file at newPath. */
    public static boolean exportNotes(List<String> notePaths, String newPath) {
        return packageNotes(notePaths, newPath);
    }
}
