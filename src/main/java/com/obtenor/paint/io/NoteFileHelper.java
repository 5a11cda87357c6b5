package com.obtenor.paint.io;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;
import com.obtenor.paint.core.Document2;
import com.obtenor.paint.core.Note;
import com.obtenor.paint.core.NoteChangeListeners;
import com.obtenor.paint.core.NoteDocument;
import com.obtenor.paint.core.NoteFileManager;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.d.NoteVersions;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NotePageInfos;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.layer.LayerHelper;
import com.obtenor.paint.serializable.ByteArrayInput;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Reading and listing note files. A note is &lt;name&gt;.ncc, its NoteInfo as Gson JSON (plus a
 * "password" key holding the MD5 of the note password when one is set), with its pages and
 * resources in &lt;name&gt;__res__/: pageids.json (NotePageInfos), one file per page (Page),
 * catalog.json, bg/, image/, audio/ and cover.png. The order the user gave the entries of a folder
 * is kept in the folder as .order.json (a JSON list of names).
 */
public class NoteFileHelper {
    public static final String NOTE_SUFFIX = ".ncc";
    private static final String ORDER_FILE = ".order.json";
    private static final String PASSWORD_KEY = "password";
    /** A document page is its PDF page in points times this (an A4 page gives A4_Page). */
    public static final float PDF_POINT_SCALE = (float) NoteInfo.A4_Page.width / NoteInfo.A4_WIDTH;

    private NoteFileHelper() {
    }

    // ---------------------------------------------------------------- the .ncc file

    /** The note info of a .ncc file, with its notePath set; null when it cannot be read. */
    public static NoteInfo readNoteInfo(String path) {
        if (path == null || !PanelManager.isNotePath(path)) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return parseNoteInfo(Utils.readFromFile(path), file.getAbsolutePath());
        } catch (Exception e) {
            XLog.error("read note info " + path, e);
            return null;
        }
    }

    public static NoteInfo readInfo(String path) {
        return readNoteInfo(path);
    }

    /** The note info when path is a readable note, otherwise null. */
    public static NoteInfo readNote(String path) {
        return readNoteInfo(path);
    }

    /** Same as readNoteInfo; null when no note is found at path. */
    public static NoteInfo findNote(String path) {
        return readNoteInfo(path);
    }

    private static NoteInfo parseNoteInfo(String json, String path) {
        NoteInfo info = NoteInfo.stringToNoteInfo(json);
        if (info == null) {
            return null;
        }
        if (info.name == null) {
            info.name = "";
        }
        if (info.tags == null) {
            info.tags = new ArrayList<>();
        }
        info.setNotePath(path);
        return info;
    }

    /**
     * Reads the note whose .ncc content is in input; the pages listed in its resource folder are
     * put in pages (when given, replacing what it held). Page pageIndex (or every page when
     * loadAll) is loaded with its materials. Null when the content is no note.
     */
    public static NoteInfo readNote(PanelManager pm, ByteArrayInput input, String path, List<Page> pages,
                                    int pageIndex, boolean loadAll) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = input.read(buf, 0, buf.length)) > 0) {
            bytes.write(buf, 0, n);
        }
        NoteInfo info = parseNoteInfo(new String(bytes.toByteArray(), StandardCharsets.UTF_8),
                new File(path).getAbsolutePath());
        if (info == null || pages == null) {
            return info;
        }
        pages.clear();
        pages.addAll(readPages(pm, info));
        for (int i = 0; i < pages.size(); i++) {
            if (loadAll || i == pageIndex) {
                pages.get(i).load();
            }
        }
        return info;
    }

    /** The MD5 of the note's password kept in the .ncc file, or "" when it has none. */
    public static String readPasswordHash(String path) {
        try {
            JsonElement e = JsonParser.parseString(Utils.readFromFile(path));
            if (e.isJsonObject()) {
                JsonElement p = e.getAsJsonObject().get(PASSWORD_KEY);
                if (p != null && p.isJsonPrimitive()) {
                    return p.getAsString();
                }
            }
        } catch (Exception e) {
            XLog.error("read note password " + path, e);
        }
        return "";
    }

    public static boolean hasPassword(String path) {
        return path != null && new File(path).isFile() && !readPasswordHash(path).isEmpty();
    }

    public static boolean isEncrypted(String path) {
        return hasPassword(path);
    }

    public static boolean isNoteLocked(String path) {
        return hasPassword(path);
    }

    /** True when password opens the note (also when the note has no password). */
    public static boolean checkPassword(String path, String password) {
        return passwordMatches(readPasswordHash(path), password);
    }

    /** password is the note password or its stored MD5. */
    public static boolean passwordMatches(String hash, String password) {
        if (hash == null || hash.isEmpty()) {
            return true;
        }
        if (password == null || password.isEmpty()) {
            return false;
        }
        try {
            return hash.equals(Utils.getMD5(password)) || hash.equals(password);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Writes info to the .ncc file at path. passwordHash null keeps the password the file has,
     * "" removes it. Written to a temporary file first so a failed write keeps the old note.
     */
    public static boolean saveNoteInfo(NoteInfo info, String path, String passwordHash) {
        if (info == null || path == null) {
            return false;
        }
        File file = new File(path);
        String hash = passwordHash;
        if (hash == null) {
            hash = file.exists() ? readPasswordHash(path) : "";
        }
        try {
            JsonObject json = new Gson().toJsonTree(info).getAsJsonObject();
            if (!hash.isEmpty()) {
                json.addProperty(PASSWORD_KEY, hash);
            }
            File tmp = new File(path + ".tmp");
            Utils.writeToFile(tmp.getAbsolutePath(), json.toString());
            if (tmp.renameTo(file)) {
                return true;
            }
            File old = new File(path + ".old");
            if (file.exists() && !file.renameTo(old)) {
                tmp.delete();
                return false;
            }
            if (!tmp.renameTo(file)) {
                old.renameTo(file);
                return false;
            }
            old.delete();
            return true;
        } catch (Exception e) {
            XLog.error("save note info " + path, e);
            return false;
        }
    }

    /**
     * Writes info to the note at path, keeping its password. When pm has that note open, the open
     * note takes info, so a later save does not write the old one back.
     */
    public static boolean updateNoteInfo(NoteInfo info, String path, PanelManager pm) {
        if (info == null || path == null || path.isEmpty()) {
            return false;
        }
        String abs = new File(path).getAbsolutePath();
        info.setNotePath(abs);
        if (pm != null && abs.equals(pm.getNotePath()) && pm.getNote().info != info) {
            pm.getNote().setNoteInfo(info);
        }
        return saveNoteInfo(info, abs, null);
    }

    /** Fills info's name from the note file (or the file name when the file has none). */
    public static void loadNameInfo(NoteInfo info, String path) {
        NoteInfo read = readNoteInfo(path);
        if (read != null && read.name != null && !read.name.isEmpty()) {
            info.name = read.name;
        } else {
            fillName(info, path);
        }
    }

    /** A note without a name is named after its file. */
    public static void fillName(NoteInfo info, String path) {
        if (info != null && (info.name == null || info.name.isEmpty()) && path != null && !path.isEmpty()) {
            info.name = FileUtils.getFileNameWithoutSuffix(path);
        }
    }

    public static boolean exists(String path) {
        return path != null && !path.isEmpty() && new File(path).isFile();
    }

    /** Landscape when the note's (or its first page's) width is larger than its height. */
    public static boolean isLandscapeNote(String path) {
        NoteInfo info = readNoteInfo(path);
        if (info == null) {
            return false;
        }
        if (info.width > 0 && info.height > 0) {
            return info.width > info.height;
        }
        NotePageInfos infos = NotePageInfos.loadPageInfos(info.getResWithDir());
        if (infos == null || infos.getInfos().isEmpty()) {
            return false;
        }
        PageInfo first = infos.getInfos().get(0);
        if (first.width > 0 && first.height > 0) {
            return first.width > first.height;
        }
        return first.orientation == NoteInfo.PageOrientation.landscape;
    }

    /** Opening takes long for a document note (the PDF) or a note of many pages. */
    public static boolean isLongLoading(String path) {
        NoteInfo info = readNoteInfo(path);
        return info != null && (info.type == NoteInfo.NoteType.document || info.pageCount >= 100);
    }

    // ---------------------------------------------------------------- pages

    /**
     * The pages of the note, with their info from pageids.json; their materials are not loaded.
     * Without pageids.json the page files of the resource folder are used, and without those a
     * document note gets one page per PDF page and any other note one empty page.
     */
    public static List<Page> readPages(PanelManager pm, NoteInfo info) {
        List<Page> pages = new ArrayList<>();
        String res = info.getResWithDir();
        NotePageInfos infos = NotePageInfos.loadPageInfos(res);
        List<PageInfo> list = new ArrayList<>();
        if (infos != null && infos.getInfos() != null) {
            list.addAll(infos.getInfos());
        }
        if (list.isEmpty()) {
            File[] files = new File(res).listFiles((d, name) -> name.endsWith(Page.PAGE_FILE_SUFFIX));
            if (files != null && files.length > 0) {
                Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                for (File f : files) {
                    Page p = new Page(pm);
                    p.setPath(f.getAbsolutePath());
                    if (p.loadInfo()) {
                        list.add(p.getPageInfo());
                    }
                }
            }
        }
        if (list.isEmpty() && info.type == NoteInfo.NoteType.document) {
            list.addAll(pdfPageInfos(info.getPdfPath(), info.getPdfPassword()));
        }
        if (list.isEmpty()) {
            list.add(newPageInfo(info));
        }
        for (int i = 0; i < list.size(); i++) {
            PageInfo pi = list.get(i);
            Page page = new Page(pm, pi);
            page.setPath(Page.buildPath(res, pi.id));
            page.setIndex(i);
            page.setVersion(pi.noteVersion);
            pages.add(page);
        }
        return pages;
    }

    /** A new empty page for the note: paper size for limited notes, unbounded otherwise. */
    public static PageInfo newPageInfo(NoteInfo info) {
        PageInfo pi = new PageInfo();
        pi.date = Utils.currentTime();
        pi.noteVersion = NoteVersions.latest.getVersion();
        if (info.type == NoteInfo.NoteType.limited) {
            pi.limited = true;
            pi.width = info.width > 0 ? info.width : NoteInfo.A4_Page.width;
            pi.height = info.height > 0 ? info.height : NoteInfo.A4_Page.height;
            pi.orientation = pi.width > pi.height ? NoteInfo.PageOrientation.landscape
                    : NoteInfo.PageOrientation.portrait;
        }
        return pi;
    }

    /** One document page per page of the PDF (sizes from the PDF); empty when it cannot be read. */
    public static List<PageInfo> pdfPageInfos(String pdfPath, String password) {
        List<PageInfo> list = new ArrayList<>();
        PdfReader reader = null;
        try {
            reader = openPdf(pdfPath, password);
            int count = reader.getNumberOfPages();
            for (int i = 0; i < count; i++) {
                Rectangle size = reader.getPageSizeWithRotation(i + 1);
                PageInfo pi = new PageInfo();
                pi.type = NoteInfo.PageType.document;
                pi.docIndex = i;
                pi.limited = true;
                pi.width = size.getWidth() * PDF_POINT_SCALE;
                pi.height = size.getHeight() * PDF_POINT_SCALE;
                pi.orientation = pi.width > pi.height ? NoteInfo.PageOrientation.landscape
                        : NoteInfo.PageOrientation.portrait;
                pi.date = Utils.currentTime();
                pi.noteVersion = NoteVersions.latest.getVersion();
                list.add(pi);
            }
        } catch (Exception e) {
            XLog.error("read pdf pages " + pdfPath, e);
            list.clear();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return list;
    }

    /** The PDF read as needed (not all at once). */
    private static PdfReader openPdf(String pdfPath, String password) throws IOException {
        return new PdfReader(pdfPath, password == null || password.isEmpty() ? null
                : password.getBytes(StandardCharsets.UTF_8), true);
    }

    /** False only when the PDF at pdfPath asks for a password and password is not it. */
    public static boolean pdfPasswordFits(String pdfPath, String password) {
        try {
            openPdf(pdfPath, password).close();
            return true;
        } catch (BadPasswordException e) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Reads a note: its info, password, pages (info only) and, when openDocuments, its PDF (a PDF
     * password the note does not know is asked of the listeners). Null when the file is no note,
     * password does not open it or no password opens its PDF.
     */
    public static Note loadNote(PanelManager pm, String path, String password, boolean openDocuments) {
        NoteInfo info = readNoteInfo(path);
        if (info == null) {
            return null;
        }
        String hash = readPasswordHash(path);
        if (!passwordMatches(hash, password)) {
            return null;
        }
        String abs = new File(path).getAbsolutePath();
        fillName(info, abs);
        Note note = new Note(info);
        note.path = abs;
        note.notePath = abs;
        note.password = hash;
        note.title = info.name;
        note.version = info.version == null ? 0 : info.version.ordinal();
        note.pages.addAll(readPages(pm, info));
        if (openDocuments && info.type == NoteInfo.NoteType.document) {
            String pdf = info.getPdfPath();
            String pdfPassword = NoteChangeListeners.askPassword(info.getPdfPassword(), p -> pdfPasswordFits(pdf, p),
                    (l, triesLeft) -> l.needPdfPassword(pm, triesLeft));
            if (pdfPassword == null) {
                return null;
            }
            info.setPdfPassword(pdfPassword);
            NoteDocument doc = DisplaySettings.openDocument(new File(pdf), pdfPassword);
            if (doc != null) {
                note.documents.add(doc);
            }
        }
        return note;
    }

    /**
     * Copies a page file into dstResDir (with the resource folders of its note: images, audio,
     * backgrounds), keeping its id or, when newId, giving it a new one. The new path, or null.
     */
    public static String copyPageFile(PanelManager pm, String srcPath, String dstResDir, boolean newId) {
        if (srcPath == null || !new File(srcPath).isFile()) {
            return null;
        }
        File dstDir = new File(dstResDir);
        if (!dstDir.exists() && !dstDir.mkdirs()) {
            return null;
        }
        File srcRes = new File(srcPath).getParentFile();
        File[] subs = srcRes == null ? null : srcRes.listFiles(File::isDirectory);
        if (subs != null && !srcRes.getAbsolutePath().equals(dstDir.getAbsolutePath())) {
            for (File sub : subs) {
                copyMissing(sub, new File(dstDir, sub.getName()));
            }
        }
        String id = newId ? PageInfo.generalId() : FileUtils.getFileNameWithoutSuffix(srcPath);
        String dst = Page.buildPath(dstDir.getAbsolutePath(), id);
        if (new File(dst).getAbsolutePath().equals(new File(srcPath).getAbsolutePath())) {
            return dst;
        }
        return Page.copyFile(srcPath, dst, newId ? id : null) ? dst : null;
    }

    private static void copyMissing(File src, File dst) {
        File[] files = src.listFiles();
        if (files == null) {
            return;
        }
        dst.mkdirs();
        for (File f : files) {
            File to = new File(dst, f.getName());
            if (f.isDirectory()) {
                copyMissing(f, to);
            } else if (!to.exists()) {
                try {
                    FileUtils.copyFile(f, to);
                } catch (IOException e) {
                    XLog.error("copy " + f, e);
                }
            }
        }
    }

    // ---------------------------------------------------------------- folders

    private static boolean isListed(File f) {
        String name = f.getName();
        if (name.startsWith(".")) {
            return false;
        }
        if (f.isDirectory()) {
            return !NoteInfo.isResDir(name);
        }
        return PanelManager.isNoteFile(f);
    }

    /**
     * The folders and notes in dir, in the order the user gave them; entries not ordered yet come
     * first (folders by name, then notes newest first).
     */
    public static List<String> listNotes(String dir) {
        List<String> result = new ArrayList<>();
        if (dir == null) {
            return result;
        }
        File[] files = new File(dir).listFiles(NoteFileHelper::isListed);
        if (files == null) {
            return result;
        }
        List<String> order = readOrder(dir);
        List<File> folders = new ArrayList<>();
        List<File> notes = new ArrayList<>();
        List<File> ordered = new ArrayList<>();
        for (File f : files) {
            if (order.contains(f.getName())) {
                ordered.add(f);
            } else if (f.isDirectory()) {
                folders.add(f);
            } else {
                notes.add(f);
            }
        }
        folders.sort((a, b) -> a.getName().compareTo(b.getName()));
        notes.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        ordered.sort((a, b) -> Integer.compare(order.indexOf(a.getName()), order.indexOf(b.getName())));
        for (File f : folders) {
            result.add(f.getAbsolutePath());
        }
        for (File f : notes) {
            result.add(f.getAbsolutePath());
        }
        for (File f : ordered) {
            result.add(f.getAbsolutePath());
        }
        return result;
    }

    /** Every entry of dir (files too) except hidden ones and resource folders. */
    public static List<String> listFiles(String dir) {
        List<String> result = new ArrayList<>();
        File[] files = dir == null ? null : new File(dir).listFiles(
                f -> !f.getName().startsWith(".") && !(f.isDirectory() && NoteInfo.isResDir(f.getName())));
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
            for (File f : files) {
                result.add(f.getAbsolutePath());
            }
        }
        return result;
    }

    /** The note files under dir, its sub folders included. */
    public static List<File> listNoteFiles(File dir) {
        List<File> result = new ArrayList<>();
        File[] files = dir == null ? null : dir.listFiles(NoteFileHelper::isListed);
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    result.addAll(listNoteFiles(f));
                } else {
                    result.add(f);
                }
            }
        }
        return result;
    }

    private static List<String> readOrder(String dir) {
        File file = new File(dir, ORDER_FILE);
        if (file.exists()) {
            try {
                String[] names = Utils.stringToGson(Utils.readFromFile(file.getAbsolutePath()), String[].class);
                if (names != null) {
                    return new ArrayList<>(Arrays.asList(names));
                }
            } catch (Exception e) {
                XLog.error("read order " + file, e);
            }
        }
        return new ArrayList<>();
    }

    /** Moves path to position toPosition of its folder's order and stores the order. */
    public static boolean updateNoteOrder(String path, int toPosition) {
        File file = new File(path);
        String dir = file.getParent();
        if (dir == null || !file.exists()) {
            return false;
        }
        List<String> names = new ArrayList<>();
        for (String p : listNotes(dir)) {
            names.add(new File(p).getName());
        }
        names.remove(file.getName());
        names.add(Math.max(0, Math.min(toPosition, names.size())), file.getName());
        try {
            Utils.writeToFile(new File(dir, ORDER_FILE).getAbsolutePath(), Utils.gsonToString(names));
            return true;
        } catch (IOException e) {
            XLog.error("save order " + dir, e);
            return false;
        }
    }

    /** A folder entry can be dragged to position newPos when that position is in its folder. */
    public static boolean canMoveFile(String path, int newPos) {
        if (path == null || !new File(path).exists()) {
            return false;
        }
        String dir = new File(path).getParent();
        return dir != null && newPos >= 0 && newPos < listNotes(dir).size();
    }

    /** Makes the note folder and the resource folder of every note in it. */
    public static void checkDir(String dir) {
        File root = new File(dir);
        if (!root.exists() && !root.mkdirs()) {
            return;
        }
        for (File note : listNoteFiles(root)) {
            NoteInfo info = readNoteInfo(note.getAbsolutePath());
            if (info != null) {
                String res = info.getResWithDir();
                if (!res.isEmpty()) {
                    new File(res).mkdirs();
                }
            }
        }
    }

    // ---------------------------------------------------------------- favourites, recycled, history

    public static List<String> getFavoriteNotes(String dir) {
        List<String> result = new ArrayList<>();
        for (File f : listNoteFiles(new File(dir))) {
            NoteInfo info = readNoteInfo(f.getAbsolutePath());
            if (info != null && info.favor) {
                result.add(f.getAbsolutePath());
            }
        }
        return result;
    }

    public static List<String> listFavorNotes(String dir) {
        return getFavoriteNotes(dir);
    }

    /** The notes and folders in the recycle bin. */
    public static List<String> getRecycledNotes() {
        return listNotes(PanelManager.RECYCLED_NOTE_DIR);
    }

    public static List<String> listRecycledNotes() {
        return getRecycledNotes();
    }

    /** The notes of the backup folder, newest first. */
    public static List<String> getHistoryNotes() {
        List<File> files = listNoteFiles(new File(PanelManager.BACKUP_NOTE_DIR));
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<String> result = new ArrayList<>();
        for (File f : files) {
            result.add(f.getAbsolutePath());
        }
        return result;
    }

    public static List<String> listHistoryNotes() {
        return getHistoryNotes();
    }

    public static void cleanRecycledNotes() {
        cleanDir(PanelManager.RECYCLED_NOTE_DIR);
    }

    public static void cleanHistoryNotes() {
        cleanDir(PanelManager.BACKUP_NOTE_DIR);
    }

    /** Deletes what dir holds except its .nomedia file. */
    private static void cleanDir(String dir) {
        File[] files = new File(dir).listFiles(f -> !".nomedia".equals(f.getName()));
        if (files == null) {
            return;
        }
        for (File f : files) {
            try {
                if (f.isDirectory()) {
                    FileUtils.deleteDirectory(f);
                } else {
                    f.delete();
                }
            } catch (IOException e) {
                XLog.error("clean " + f, e);
            }
        }
    }

    // ---------------------------------------------------------------- moving

    /** The resource folder of the note file at path (by its name). */
    public static File resDirOf(String notePath) {
        return new File(FileUtils.getParentPath(notePath) + "/"
                + FileUtils.getFileNameWithoutSuffix(notePath) + NoteInfo.resSuffix);
    }

    /**
     * Moves the note (its file and resource folder) into dir. When dir holds a note of the same
     * file name the moved note gets a new id. The new path, or null when it could not be moved.
     */
    public static String moveNote(PanelManager pm, String path, String dir) {
        return transferNote(pm, path, dir, false, false);
    }

    /**
     * Moves or copies the note at path into dir. The note gets a new id (and file name) when
     * newId or when dir holds a note of its file name. The new path, or null.
     */
    public static String transferNote(PanelManager pm, String path, String dir, boolean copy, boolean newId) {
        NoteInfo info = readNoteInfo(path);
        if (info == null || dir == null) {
            return null;
        }
        File dstDir = new File(dir);
        if (!dstDir.isDirectory() && !dstDir.mkdirs()) {
            return null;
        }
        File src = new File(path).getAbsoluteFile();
        File srcRes = new File(info.getResWithDir().isEmpty() ? resDirOf(path).getAbsolutePath() : info.getResWithDir());
        String base = FileUtils.getFileNameWithoutSuffix(src.getName());
        File dst = new File(dstDir, src.getName()).getAbsoluteFile();
        if (!copy && dst.equals(src)) {
            return src.getAbsolutePath();
        }
        newId |= dst.exists();
        if (newId) {
            info.id = NoteInfo.generalId();
            base = info.id;
            dst = new File(dstDir, base + NOTE_SUFFIX).getAbsoluteFile();
        }
        File dstRes = new File(dstDir, base + NoteInfo.resSuffix);
        String hash = readPasswordHash(src.getAbsolutePath());
        boolean movedRes = !copy && srcRes.isDirectory();
        try {
            if (srcRes.isDirectory()) {
                boolean done = copy ? FileUtils.copyDirectory(pm, srcRes, dstRes)
                        : FileUtils.moveDirectory(srcRes, dstRes);
                if (!done) {
                    return null;
                }
            } else {
                dstRes.mkdirs();
            }
            info.setRes(dstRes.getName());
            info.setNotePath(dst.getAbsolutePath());
            if (newId) {
                info.setSynced(false);
                info.setLastSyncUSN(0);
            }
            if (!saveNoteInfo(info, dst.getAbsolutePath(), hash)) {
                if (movedRes && !srcRes.exists()) {
                    FileUtils.moveDirectory(dstRes, srcRes);
                }
                return null;
            }
            if (!copy) {
                src.delete();
                NoteFileManager.notePathMoved(src.getAbsolutePath(), dst.getAbsolutePath());
            }
            return dst.getAbsolutePath();
        } catch (Exception e) {
            XLog.error("move note " + path, e);
            return null;
        }
    }

    /**
     * Brings an older note to the current version: a document note whose PDF lay outside the
     * note gets it copied into its resource folder, the page list is written and, when saveInfo,
     * the note file too.
     */
    public static boolean convertNote(PanelManager pm, String path, boolean saveInfo) {
        NoteInfo info = readNoteInfo(path);
        if (info == null) {
            return false;
        }
        if (info.version != null && info.version.ordinal() >= NoteInfo.NoteVersion.split.ordinal()) {
            return true;
        }
        try {
            String oldPdf = info.type == NoteInfo.NoteType.document ? info.getPdfPath() : "";
            info.version = NoteInfo.NoteVersion.split;
            String res = info.getResWithDir();
            if (res.isEmpty()) {
                res = resDirOf(path).getAbsolutePath();
                info.setRes(new File(res).getName());
            }
            new File(res).mkdirs();
            if (!oldPdf.isEmpty() && new File(oldPdf).isFile()) {
                info.pdf = info.id + ".pdf";
                File newPdf = new File(res, info.pdf);
                if (!newPdf.exists()) {
                    FileUtils.copyFile(new File(oldPdf), newPdf);
                }
            }
            if (NotePageInfos.loadPageInfos(res) == null) {
                NotePageInfos infos = new NotePageInfos();
                infos.setId(info.id);
                for (Page p : readPages(pm, info)) {
                    infos.getInfos().add(p.getPageInfo());
                }
                NotePageInfos.writePageInfos(res, infos);
            }
            return !saveInfo || saveNoteInfo(info, path, null);
        } catch (Exception e) {
            XLog.error("convert note " + path, e);
            return false;
        }
    }

    // ---------------------------------------------------------------- search

    private static boolean contains(String text, String key) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT));
    }

    /**
     * The notes under dir whose name (or, unless nameOnly, whose text) contains key. The listener
     * hears each note before it is searched (onNext) and each hit (onFound); true from either
     * stops the search.
     */
    public static List<String> searchNoteFiles(PanelManager pm, String dir, String key,
                                               PanelManager.OnSearchNoteListener listener, boolean nameOnly) {
        List<String> result = new ArrayList<>();
        if (key == null || key.isEmpty()) {
            return result;
        }
        for (File f : listNoteFiles(new File(dir))) {
            NoteInfo info = readNoteInfo(f.getAbsolutePath());
            if (info == null) {
                continue;
            }
            fillName(info, f.getAbsolutePath());
            if (listener != null && listener.onNext(info)) {
                break;
            }
            boolean found = contains(info.name, key);
            if (!found && !nameOnly && !hasPassword(f.getAbsolutePath())) {
                for (Page page : readPages(pm, info)) {
                    if (pageContains(page, null, key, true, false)) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                result.add(f.getAbsolutePath());
                if (listener != null && listener.onFound(info)) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Whether the page's texts (or its document page's text) contain key; with hits the matching
     * texts are kept as the page's search hits.
     */
    private static boolean pageContains(Page page, Document2 doc, String key, boolean release, boolean hits) {
        boolean wasLoaded = page.isLoaded();
        try {
            if (!wasLoaded) {
                page.load();
            }
            boolean found = false;
            for (Material m : LayerHelper.flatMaterials(page)) {
                if (m instanceof Text && contains(((Text) m).getContent(), key)) {
                    found = true;
                    if (!hits) {
                        return true;
                    }
                    page.getSearchHits().add(m);
                }
            }
            return found || doc != null && page.hasDocument() && contains(doc.getPageText(page.getPageId()).getText(), key);
        } finally {
            if (!wasLoaded && release) {
                page.release();
            }
        }
    }

    /** The indexes of the pages of note whose text contains key. */
    public static List<Integer> searchPageInNote(PanelManager pm, Note note, String key,
                                                 PanelManager.OnSearchPageListener listener) {
        List<Integer> result = new ArrayList<>();
        if (note == null || key == null || key.isEmpty()) {
            return result;
        }
        Document2 doc = note.documents.isEmpty() ? null : note.documents.get(0);
        List<Page> pages = new ArrayList<>(note.pages);
        for (int i = 0; i < pages.size(); i++) {
            if (listener != null && (listener.isStopSearch() || listener.onNext(i))) {
                break;
            }
            Page page = pages.get(i);
            boolean wasLoaded = page.isLoaded();
            page.resetSearch();
            boolean found = pageContains(page, doc, key, false, true);
            if (found) {
                result.add(i);
            }
            if (!wasLoaded && listener != null && listener.clearPage(page)) {
                page.release();
            }
            if (found && listener != null && listener.onFound(page)) {
                break;
            }
        }
        return result;
    }
}
