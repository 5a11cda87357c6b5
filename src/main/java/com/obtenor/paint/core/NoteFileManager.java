package com.obtenor.paint.core;

import com.obtenor.paint.R;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NotePageInfos;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.io.DisplaySettings;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The note files of a panel: opening, saving and closing its note, and creating, importing,
 * copying, moving, renaming and deleting notes and folders (a deleted note goes to the recycle
 * bin). The file format is described in NoteFileHelper.
 */
public class NoteFileManager {
    private final PanelManager pm;
    private final AtomicBoolean saving = new AtomicBoolean(false);

    public NoteFileManager(PanelManager pm) {
        this.pm = pm;
    }

    public boolean isSaving() {
        return saving.get();
    }

    // ---------------------------------------------------------------- the open note

    public boolean openNote(String path) {
        return openNote(path, "");
    }

    /**
     * Opens the note at path in the panel (the note open before is saved when changed and
     * closed). False when it is no note, password does not open it or it cannot be read.
     */
    public boolean openNote(String path, String password) {
        if (path == null || !PanelManager.isNotePath(path) || !new File(path).isFile()) {
            return false;
        }
        String abs = new File(path).getAbsolutePath();
        String pw = NoteChangeListeners.askPassword(password, p -> NoteFileHelper.checkPassword(abs, p),
                (l, triesLeft) -> l.needNotePassword(pm, triesLeft));
        if (pw == null) {
            return false;
        }
        NoteChangeListeners.each(l -> l.beforeNoteChanged(pm, abs));
        Note old = pm.getNote();
        if (old != null && old.dirty && old.path != null && !old.path.isEmpty()) {
            save();
        }
        Note note = NoteFileHelper.loadNote(pm, abs, pw, true);
        if (note == null) {
            return false;
        }
        pm.setNote(note);
        if (pm.getNote() != note) {
            note.close();
            return false;
        }
        if (old != null && old != note) {
            old.close();
        }
        int index = note.info.pageIndex;
        if (index < 0 || index >= note.pages.size()) {
            index = 0;
        }
        note.info.pageIndex = index;
        pm.setCurrentPageIndex(index);
        Page page = pm.getPageAndLoad(index);
        pm.reset();
        note.dirty = false; // as read: reset only marked the view for redrawing, which is no edit
        if (page != null) {
            page.setDirty(false);
            page.setModified(false);
        }
        pm.openNoteFile(abs);
        NoteChangeListeners.onPageChanged(pm); // the page buttons show the opened note's page and count
        return true;
    }

    /** Saves the note when it changed, then leaves the panel with an empty note. */
    public void closeNote() {
        Note note = pm.getNote();
        if (note != null && note.dirty && note.path != null && !note.path.isEmpty()) {
            save();
        }
        pm.closeNote();
    }

    /**
     * Writes the open note: its changed pages, pageids.json and the .ncc file. False when the
     * note has no file or a write failed; a save started while another runs waits for it.
     */
    public synchronized boolean save() {
        Note note = pm.getNote();
        if (note == null || note.path == null || note.path.isEmpty()) {
            return false;
        }
        saving.set(true);
        try {
            synchronized (note) {
                NoteInfo info = note.info;
                info.setNotePath(note.path);
                String res = info.getResWithDir();
                if (res.isEmpty()) {
                    res = NoteFileHelper.resDirOf(note.path).getAbsolutePath();
                    info.setRes(new File(res).getName());
                }
                new File(res).mkdirs();
                boolean ok = true;
                boolean edited = note.dirty;
                note.dirty = false; // an edit made while this save runs marks it again for the next save
                NotePageInfos infos = new NotePageInfos();
                infos.setId(info.id);
                for (Page page : new ArrayList<>(note.pages)) {
                    if (page.getPath() == null) {
                        page.setPath(Page.buildPath(res, page.getPageId()));
                    }
                    // A page without its file yet (a new page) is written whether it was loaded or not.
                    if (!new File(page.getPath()).exists() || page.isLoaded() && (page.isDirty()
                            || page.isModified() || page.isNeedSave() || page.isChanged())) {
                        ok &= page.save();
                        edited = true;
                    }
                    infos.getInfos().add(page.getPageInfo()); // up to date; toPageInfo would mark the page changed again
                }
                NotePageInfos.writePageInfos(res, infos);
                info.pageCount = note.pages.size();
                if (edited) {
                    info.date = Utils.currentTime();
                    info.setUsn(info.getUsn() + 1L);
                }
                ok &= NoteFileHelper.saveNoteInfo(info, note.path, note.password == null ? "" : note.password);
                if (!ok && edited) {
                    note.dirty = true;
                }
                if (ok && edited) {
                    String saved = note.path;
                    Utils.runInNewThread(value -> NoteSyncHelper.handleMessage(pm, saved));
                }
                return ok;
            }
        } catch (Exception e) {
            XLog.error("save note " + note.path, e);
            note.dirty = true; // the write did not finish: the next save writes the note again
            return false;
        } finally {
            saving.set(false);
        }
    }

    public boolean saveFiles() {
        return save();
    }

    /** Saves the open note when it changed. */
    public boolean saveCurrentNote() {
        return !pm.isDirty() || save();
    }

    /** The note at path (the open one) changed: its file is brought up to date. */
    public void updateNote(String path) {
        if (path != null && !path.isEmpty() && path.equals(pm.getNotePath())) {
            save();
        }
    }

    /** Sets (or, with "", removes) the open note's password; it is kept when the note is saved. */
    public void setPassword(String password) {
        Note note = pm.getNote();
        try {
            note.password = password == null || password.isEmpty() ? "" : Utils.getMD5(password);
        } catch (NoSuchAlgorithmException e) {
            XLog.error("set password", e);
            return;
        }
        note.dirty = true;
    }

    // ---------------------------------------------------------------- creating and importing

    /** The folder a note goes to: dir, or the note folder when dir names no folder of notes. */
    private static String noteDir(String dir) {
        if (dir == null || dir.isEmpty()) {
            return PanelManager.NOTE_FILE_DIR;
        }
        File f = new File(dir);
        if (f.isFile() || PanelManager.isNotePath(dir)) {
            String parent = f.getParent();
            return parent != null && PanelManager.isInNoteDir(parent) ? parent : PanelManager.NOTE_FILE_DIR;
        }
        return f.getAbsolutePath();
    }

    public Note create(NoteInfo.NoteType type, String dir, NoteInfo info, boolean open) {
        return createNote(type, dir, info, open);
    }

    /**
     * Creates a note of one empty page in dir (info gives its name, type and size; type is used
     * when info is null) and, when open, opens it. The new note, or null.
     */
    public Note createNote(NoteInfo.NoteType type, String dir, NoteInfo info, boolean open) {
        NoteInfo ni = info != null ? info : new NoteInfo();
        if (info == null) {
            ni.type = type;
        }
        if (ni.id == null || ni.id.isEmpty()) {
            ni.id = NoteInfo.generalId();
        }
        if (ni.name == null || ni.name.isEmpty()) {
            ni.name = pm.getContext() != null ? pm.getContext().getString(R.string.no_title_note) : "";
        }
        if (ni.type == NoteInfo.NoteType.limited && (ni.width <= 0 || ni.height <= 0)) {
            ni.width = NoteInfo.A4_Page.width;
            ni.height = NoteInfo.A4_Page.height;
        }
        ni.version = NoteInfo.NoteVersion.split;
        ni.date = Utils.currentTime();
        String d = noteDir(dir);
        File folder = new File(d);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        File file = new File(folder, ni.id + NoteFileHelper.NOTE_SUFFIX);
        while (file.exists()) {
            ni.id = NoteInfo.generalId();
            file = new File(folder, ni.id + NoteFileHelper.NOTE_SUFFIX);
        }
        String path = file.getAbsolutePath();
        ni.setNotePath(path);
        ni.setResWithSuffix(ni.id);
        String res = ni.getResWithDir();
        new File(res).mkdirs();
        PageInfo pi = NoteFileHelper.newPageInfo(ni);
        Page page = new Page(pm, pi);
        page.setPath(Page.buildPath(res, pi.id));
        NotePageInfos infos = new NotePageInfos();
        infos.setId(ni.id);
        infos.getInfos().add(pi);
        ni.pageCount = 1;
        ni.pageIndex = 0;
        if (!page.save()) {
            return null;
        }
        NotePageInfos.writePageInfos(res, infos);
        if (!NoteFileHelper.saveNoteInfo(ni, path, "")) {
            return null;
        }
        Note note = new Note(ni);
        note.path = path;
        note.notePath = path;
        note.title = ni.name;
        note.pages.add(page);
        NoteChangeListeners.each(l -> l.onNewNote(pm, path, false));
        if (open) {
            openNote(path);
        }
        return note;
    }

    public boolean createFolder(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File f = new File(path);
        return f.isDirectory() || f.mkdirs();
    }

    /**
     * Makes a document note of the PDF at src in dir (the PDF is copied into the note) and, when
     * open, opens it. The note's path, or null.
     */
    public String importPdf(String src, String dir, boolean open) {
        if (src == null || !new File(src).isFile()) {
            return null;
        }
        NoteInfo ni = new NoteInfo();
        ni.type = NoteInfo.NoteType.document;
        ni.version = NoteInfo.NoteVersion.split;
        ni.name = FileUtils.getFileNameWithoutSuffix(src);
        ni.date = Utils.currentTime();
        File folder = new File(noteDir(dir));
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        File file = new File(folder, ni.id + NoteFileHelper.NOTE_SUFFIX);
        String path = file.getAbsolutePath();
        ni.setNotePath(path);
        ni.setResWithSuffix(ni.id);
        File res = new File(ni.getResWithDir());
        res.mkdirs();
        ni.pdf = ni.id + ".pdf";
        try {
            FileUtils.copyFile(new File(src), new File(res, ni.pdf));
        } catch (IOException e) {
            XLog.error("import pdf " + src, e);
            deleteNoteFiles(path, res);
            return null;
        }
        String pdf = new File(res, ni.pdf).getAbsolutePath();
        String pw = NoteChangeListeners.askPassword("", p -> NoteFileHelper.pdfPasswordFits(pdf, p),
                (l, triesLeft) -> l.needPdfPassword(pm, triesLeft));
        List<PageInfo> pages = pw == null ? new ArrayList<>() : NoteFileHelper.pdfPageInfos(pdf, pw);
        if (pages.isEmpty()) {
            deleteNoteFiles(path, res);
            return null;
        }
        ni.setPdfPassword(pw);
        ni.width = pages.get(0).width;
        ni.height = pages.get(0).height;
        ni.pageCount = pages.size();
        NotePageInfos infos = new NotePageInfos();
        infos.setId(ni.id);
        infos.getInfos().addAll(pages);
        NotePageInfos.writePageInfos(res.getAbsolutePath(), infos);
        if (!NoteFileHelper.saveNoteInfo(ni, path, "")) {
            deleteNoteFiles(path, res);
            return null;
        }
        NoteChangeListeners.each(l -> l.onNewNote(pm, path, true));
        if (open) {
            openNote(path);
        }
        return path;
    }

    /**
     * Gives the note of info (a document note whose PDF is missing) the PDF at pdfPath; the open
     * note gets the document at once. False when the PDF cannot be copied or opened.
     */
    public boolean importPdf(String pdfPath, NoteInfo info) {
        if (pdfPath == null || info == null || !new File(pdfPath).isFile()) {
            return false;
        }
        File target = new File(info.getPdfPath());
        try {
            if (!target.getAbsolutePath().equals(new File(pdfPath).getAbsolutePath())) {
                FileUtils.checkAndCreateParent(target);
                FileUtils.copyFile(new File(pdfPath), target);
            }
        } catch (IOException e) {
            XLog.error("import pdf " + pdfPath, e);
            return false;
        }
        NoteDocument doc = DisplaySettings.openDocument(target, info.getPdfPassword());
        if (doc == null) {
            return false;
        }
        info.addPdfUSN();
        Note note = pm.getNote();
        if (note != null && note.info == info) {
            for (NoteDocument d : note.documents) {
                d.close();
            }
            note.documents.clear();
            note.documents.add(doc);
            note.dirty = true;
            pm.reDrawBackground();
            pm.reDraw();
        } else {
            doc.close();
            NoteFileHelper.saveNoteInfo(info, info.getNotePath(), null);
        }
        return true;
    }

    private static void deleteNoteFiles(String path, File res) {
        new File(path).delete();
        try {
            FileUtils.deleteDirectory(res);
        } catch (IOException e) {
            XLog.error("delete " + res, e);
        }
    }

    public String importFile(String path) {
        return importFile(path, null, true);
    }

    /**
     * Makes a note of the file at path in dir (its own folder when dir is null): a PDF becomes a
     * document note, a note is copied, a note package is unpacked. The note's path, or null.
     */
    public String importFile(String path, String dir, boolean open) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        String d = dir != null ? dir : new File(path).getParent();
        if (Utils.isPdf(path)) {
            return importPdf(path, d, open);
        }
        return importNoteToDir(path, d, open);
    }

    /** Copies the note at notePath into dir (a new id when dir has one of that name). */
    public String importNote(String notePath, String dir) {
        String target = noteDir(dir);
        if (new File(target, new File(notePath).getName()).getAbsolutePath()
                .equals(new File(notePath).getAbsolutePath())) {
            return new File(notePath).getAbsolutePath();
        }
        return NoteFileHelper.transferNote(pm, notePath, target, true, false);
    }

    /** A note or note package at path, brought into dir; opened when open. */
    public String importNoteToDir(String path, String dir, boolean open) {
        if (path == null) {
            return null;
        }
        String notePath = null;
        if (PanelManager.isNotePath(path)) {
            notePath = importNote(path, dir);
        } else if (PanelManager.isNotePackage(path)) {
            String base = noteDir(dir) + "/" + FileUtils.getFileNameWithoutSuffix(path);
            String fd = base;
            for (int i = 2; new File(fd).exists(); i++) {
                fd = base + "-" + i;
            }
            try {
                FileUtils.unpackageNotes(path, fd);
            } catch (Exception e) {
                XLog.error("unpack " + path, e);
                return null;
            }
            List<File> notes = NoteFileHelper.listNoteFiles(new File(fd));
            notePath = notes.isEmpty() ? fd : notes.get(0).getAbsolutePath();
        }
        if (open && notePath != null && PanelManager.isNotePath(notePath)) {
            openNote(notePath);
        }
        return notePath;
    }

    /** Brings the note file src (from outside the note folder) into dir. */
    public String attachNote(String src, String dir) {
        return importNote(src, dir);
    }

    /**
     * Copies the file src into dir; an existing file of that name is replaced when overwrite,
     * otherwise the copy is named name-2, name-3 ... The copy's path, or null.
     */
    public String copyToDir(String src, String dir, boolean overwrite) {
        if (src == null || dir == null || !new File(src).isFile()) {
            return null;
        }
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        String name = new File(src).getName();
        File dst = new File(folder, name);
        if (dst.getAbsolutePath().equals(new File(src).getAbsolutePath())) {
            return dst.getAbsolutePath();
        }
        if (!overwrite) {
            String base = FileUtils.getFileNameWithoutSuffix(name);
            String suffix = name.substring(base.length());
            for (int i = 2; dst.exists(); i++) {
                dst = new File(folder, base + "-" + i + suffix);
            }
        }
        try {
            FileUtils.copyFile(new File(src), dst);
            return dst.getAbsolutePath();
        } catch (IOException e) {
            XLog.error("copy " + src, e);
            return null;
        }
    }

    // ---------------------------------------------------------------- copying and moving

    /** Copies a note (with a new id) or a folder into dir. The copy's path, or null. */
    public String copyNote(String src, String dir) {
        File f = new File(src);
        if (f.isDirectory()) {
            File dst = new File(dir, f.getName());
            for (int i = 2; dst.exists(); i++) {
                dst = new File(dir, f.getName() + "-" + i);
            }
            return FileUtils.copyDirectory(pm, f, dst) ? dst.getAbsolutePath() : null;
        }
        saveIfOpen(src);
        return NoteFileHelper.transferNote(pm, src, dir, true, true);
    }

    /**
     * Copies the note src to dst: into dst when it is a folder, to the path dst when it is free,
     * otherwise (exists) beside it under a new id. The copy's path, or null.
     */
    public String copyNoteFile(String src, String dst, boolean exists) {
        File d = new File(dst);
        if (d.isDirectory()) {
            return NoteFileHelper.transferNote(pm, src, d.getAbsolutePath(), true, false);
        }
        String dir = d.getParent();
        if (dir == null) {
            return null;
        }
        if (exists || d.exists()) {
            return NoteFileHelper.transferNote(pm, src, dir, true, true);
        }
        NoteInfo info = NoteFileHelper.readNoteInfo(src);
        if (info == null) {
            return null;
        }
        File srcRes = new File(info.getResWithDir());
        String base = FileUtils.getFileNameWithoutSuffix(d.getName());
        File dstRes = new File(dir, base + NoteInfo.resSuffix);
        new File(dir).mkdirs();
        if (srcRes.isDirectory() && !FileUtils.copyDirectory(pm, srcRes, dstRes)) {
            return null;
        }
        dstRes.mkdirs();
        info.setRes(dstRes.getName());
        info.setNotePath(d.getAbsolutePath());
        info.setOriginalPath("");
        return NoteFileHelper.saveNoteInfo(info, d.getAbsolutePath(), NoteFileHelper.readPasswordHash(src))
                ? d.getAbsolutePath() : null;
    }

    private void saveIfOpen(String path) {
        if (new File(path).getAbsolutePath().equals(pm.getNotePath()) && pm.isDirty()) {
            save();
        }
    }

    public boolean moveNote(String src, String dir) {
        saveIfOpen(src);
        return NoteFileHelper.moveNote(pm, src, dir) != null;
    }

    /** Moves the folder src into dir. */
    public boolean moveNoteDir(String src, String dir) {
        File from = new File(src).getAbsoluteFile();
        File to = new File(dir, from.getName()).getAbsoluteFile();
        if (to.exists() || to.getAbsolutePath().startsWith(from.getAbsolutePath() + "/")) {
            return false;
        }
        String moved = FileUtils.moveFile(from, to);
        if (moved == null) {
            return false;
        }
        notePathMoved(from.getAbsolutePath(), moved);
        return true;
    }

    /** Moves a note or a folder into the folder dir. */
    public boolean moveFile(String src, String dir) {
        if (src == null || dir == null) {
            return false;
        }
        return new File(src).isDirectory() ? moveNoteDir(src, dir) : moveNote(src, dir);
    }

    public boolean moveToDirectory(String src, String dir) {
        return moveFile(src, dir);
    }

    public boolean moveNoteFile(String src, String dir) {
        return moveFile(src, dir);
    }

    /**
     * Renames a folder, or a note (its file and resource folder), to dst. False when dst exists
     * or the rename fails.
     */
    public boolean renameNote(String src, String dst) {
        File from = new File(src).getAbsoluteFile();
        File to = new File(dst).getAbsoluteFile();
        if (!from.exists() || to.exists()) {
            return false;
        }
        if (from.isDirectory()) {
            if (!from.renameTo(to)) {
                return false;
            }
            notePathMoved(from.getAbsolutePath(), to.getAbsolutePath());
            return true;
        }
        saveIfOpen(src);
        NoteInfo info = NoteFileHelper.readNoteInfo(src);
        if (info == null) {
            return false;
        }
        File res = new File(info.getResWithDir());
        File newRes = new File(to.getParent(), FileUtils.getFileNameWithoutSuffix(to.getName()) + NoteInfo.resSuffix);
        if (newRes.exists() || (res.isDirectory() && !res.renameTo(newRes))) {
            return false;
        }
        info.setRes(newRes.getName());
        info.setNotePath(to.getAbsolutePath());
        if (!NoteFileHelper.saveNoteInfo(info, to.getAbsolutePath(), NoteFileHelper.readPasswordHash(src))) {
            return false;
        }
        from.delete();
        notePathMoved(from.getAbsolutePath(), to.getAbsolutePath());
        return true;
    }

    // ---------------------------------------------------------------- deleting

    /**
     * Moves a note or folder to the recycle bin (a note remembers where it was); what is in the
     * recycle bin is deleted for good. A note open in a panel is closed first.
     */
    public boolean deleteFile(String path) {
        File f = new File(path).getAbsoluteFile();
        if (!f.exists()) {
            return false;
        }
        closeOpenNotes(f.getAbsolutePath());
        try {
            if (PanelManager.inRecycled(f.getAbsolutePath())) {
                if (f.isDirectory()) {
                    FileUtils.deleteDirectory(f);
                    return !f.exists();
                }
                NoteInfo info = NoteFileHelper.readNoteInfo(f.getAbsolutePath());
                if (info != null && !info.getResWithDir().isEmpty()) {
                    FileUtils.deleteDirectory(new File(info.getResWithDir()));
                }
                return f.delete();
            }
            File bin = new File(PanelManager.RECYCLED_NOTE_DIR);
            bin.mkdirs();
            if (f.isDirectory()) {
                File dst = new File(bin, f.getName());
                for (int i = 2; dst.exists(); i++) {
                    dst = new File(bin, f.getName() + "-" + i);
                }
                return FileUtils.moveFile(f, dst) != null;
            }
            NoteInfo info = NoteFileHelper.readNoteInfo(f.getAbsolutePath());
            if (info == null) {
                return f.delete();
            }
            info.setOriginalPath(f.getAbsolutePath());
            if (!NoteFileHelper.saveNoteInfo(info, f.getAbsolutePath(), null)) {
                return false;
            }
            return NoteFileHelper.moveNote(pm, f.getAbsolutePath(), bin.getAbsolutePath()) != null;
        } catch (IOException e) {
            XLog.error("delete " + path, e);
            return false;
        }
    }

    /** Closes the notes open in panels that lie at or under path. */
    private static void closeOpenNotes(String path) {
        for (PanelManager manager : new ArrayList<>(PanelManager.instances)) {
            String open = manager.getNotePath();
            if (!open.isEmpty() && (open.equals(path) || open.startsWith(path + "/"))) {
                manager.getNoteFileManager().closeNote();
            }
        }
    }

    /**
     * A note or folder moved from oldPath to newPath: the notes open in panels that lay there
     * follow it (paths, resource folder and id as the moved file has them).
     */
    public static void notePathMoved(String oldPath, String newPath) {
        for (PanelManager manager : new ArrayList<>(PanelManager.instances)) {
            Note note = manager.getNote();
            if (note == null || note.path == null || note.path.isEmpty() || manager.mainPanelManager != null) {
                continue;
            }
            String open = new File(note.path).getAbsolutePath();
            String moved;
            if (open.equals(oldPath)) {
                moved = newPath;
            } else if (open.startsWith(oldPath + "/")) {
                moved = newPath + open.substring(oldPath.length());
            } else {
                continue;
            }
            NoteInfo read = NoteFileHelper.readNoteInfo(moved);
            note.path = moved;
            note.notePath = moved;
            note.info.setNotePath(moved);
            if (read != null) {
                note.info.id = read.id;
                note.info.setRes(read.getRes());
            }
            String res = note.info.getResWithDir();
            for (Page page : note.pages) {
                page.setPath(Page.buildPath(res, page.getPageId()));
            }
            manager.setNoteTitle(moved);
        }
    }
}
