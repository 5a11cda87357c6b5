/*
 * Describes one note as a Gson-serializable object: page position and count, paper size, type and
 * version, cover, PDF reference, sync counters, extend margins, tags and view offsets, with
 * noteInfoToString, stringToNoteInfo and toString converting it to and from JSON. Beyond plain
 * fields it resolves files on disk: getResWithDir derives the resource directory from notePath and
 * res, and getNoteCover, getPdfPath, getOcrPath, getPdfCatalog, getBackgroundImageDir and
 * isCloudFile compute paths from it or from notePath, so notePath has to be set before any of them
 * is used. Several of these lookups also rewrite res or pdf as a side effect. clearOutdateNote
 * purges old notes from the recycle bin.
 */
package com.obtenor.paint.gson;

import android.content.Context;
import android.graphics.Color;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NoteInfo {

    public static final int A4_WIDTH = 595;
    public static final int A4_HEIGHT = 842;

    /**
     * Exactly twice A4_WIDTH and A4_HEIGHT.
     */
    public static final int A4_WIDTH_x2 = 1190;
    public static final int A4_HEIGHT_x2 = 1684;

    public static String COVER_FILE_NAME = "cover.png";

    public static final String COVER_NONE = "none";
    public static final String COVER_CUSTOM = "custom";

    public static int minPageWidth = 1000;

    /**
     * Gson writes these as "0", "1" and "2"; getPdfPath gives a PDF path only for document.
     */
    public enum NoteType {
        @SerializedName("0")
        infinite, @SerializedName("1")
        limited, @SerializedName("2")
        document
    }

    /**
     * ratio is computed once, when the class initializes, from the starting width and height, so
     * assigning width or height later leaves ratio unchanged; for B3 it is 2118 / 3000 = 0.706.
     */
    public static class B3_Page {
        public static int width = 2118;
        public static int height = 3000;
        public static float ratio = (float) width / (float) height;
        public static int backgroundColor = 0xfffafafa;
    }

    public static class B4_Page {
        public static int width = 1500;
        public static int height = 2118;
        public static float ratio = (float) width / (float) height;
        public static int backgroundColor = 0xfffafafa;

    }

    public static class B5_Page {
        public static int width = 1056;
        public static int height = 1500;
        public static float ratio = (float) width / (float) height;
        public static int backgroundColor = 0xfffafafa;

    }

    public static class A3_Page {
        public static int width = 2103;
        public static int height = 2977;
        public static float ratio = (float) width / (float) height;
        public static int backgroundColor = 0xfffafafa;

    }

    public static class A4_Page {
        public static int width = 1487;
        public static int height = 2105;
        public static float ratio = (float) width / (float) height;


        public static int backgroundColor = 0xfffafafa;
    }

    public static class A5_Page {
        public static int width = 1051;
        public static int height = 1488;
        public static float ratio = (float) width / (float) height;
        public static int backgroundColor = 0xfffafafa;

    }


    /**
     * The JSON codes skip "2": image is written as "3" although its ordinal is 2, so the ordinal
     * and the stored code must not be used interchangeably.
     */
    public enum PageType {
        @SerializedName("0")
        paper,               //    纸张
        @SerializedName("1")
        document,            //    文档
        @SerializedName("3")
        image               //    图片
    }


    public enum PageOrientation {
        @SerializedName("0")
        portrait,            //    纵向
        @SerializedName("1")
        landscape,           //    横向
    }

    /**
     * getPdfPath and getOcrPath compare ordinals against split, so new versions must be appended
     * after it to keep that test working.
     */
    public enum NoteVersion {
        @SerializedName("0")
        old,
        @SerializedName("1")
        base,
        @SerializedName("2")
        split,
    }

    public static String noteInfoToString(NoteInfo note) {
        // A default Gson is built per call, so the @SerializedName codes are what appear in the
        // JSON and private fields are included as well.
        return (new Gson()).toJson(note);
    }

    public static NoteInfo stringToNoteInfo(String s) {
        return new Gson().fromJson(s, NoteInfo.class);
    }

    public int pageIndex = 0; // 页码 起始为0
    public int pageIndex2 = -1;
    public int pageCount = 1;
    public int currentLayer = 0;//激活的图层id
    public String id = null; //  本子uuid
    public String name = "";//笔记本名称
    public String pdf = ""; // pdf路径
    public String pdfPassword = ""; // pdf密码
    public float width = 0.0f; // 纸 宽
    public float height = 0.0f; // 纸 高




    @SerializedName("type")
    public NoteType type = NoteType.infinite; // 本子类型

    public Long date = 0L; // 创建日期
    public boolean movableBackground = false;


    /**
     * 同步
     */
    private long usn = 0;
    private boolean synced = false;
    private boolean netDirty = false;

    public long getLastSyncUSN() {
        return lastSyncUSN;
    }

    public void setLastSyncUSN(long lastSyncUSN) {
        this.lastSyncUSN = lastSyncUSN;
    }

    /**
     * setCloudFile stores -123 here as the marker that isCloudFile checks.
     */
    private long lastSyncUSN = 0;


    private long pdfUSN = 0;

    private long lastSyncPdfUSN = 0;

    public long getLastSyncPdfUSN() {
        return lastSyncPdfUSN;
    }

    public void setLastSyncPdfUSN(long lastSyncPdfUSN) {
        this.lastSyncPdfUSN = lastSyncPdfUSN;
    }


    private long catalogUSN = 0; // 目录 usn
    private long lastCatalogUSN = 0; // 获取到 目录 usn

    private ShapeMatrix shapeMatrix = new ShapeMatrix();


    /**
     * 封面
     */
    public String cover = COVER_NONE;

    private int lastNetCover = 0;

    private int coverSN = 0;

    public int coverColor = 0;

    public long getUsn() {
        return usn;
    }

    public void setUsn(long usn) {
        this.usn = usn;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isNetDirty() {
        return netDirty;
    }

    public void setNetDirty(boolean netDirty) {
        this.netDirty = netDirty;
    }

    public long getPdfUSN() {
        return pdfUSN;
    }

    public void setPdfUSN(long value) {
        this.pdfUSN = value;
    }

    public long getCatalogUSN() {
        return catalogUSN;
    }

    public void setCatalogUSN(long value) {
        this.catalogUSN = value;
    }

    public long getLastCatalogUSN() {
        return lastCatalogUSN;
    }

    public void setLastCatalogUSN(long value) {
        this.lastCatalogUSN = value;
    }


    public String getPdfPassword() {
        return pdfPassword;
    }

    public void setPdfPassword(String pdfPassword) {
        this.pdfPassword = pdfPassword;
    }

    public void addPdfUSN() {
        pdfUSN++;
    }

    public void addCatalogUSN() {
        catalogUSN += 1;
    }

    public String getCover() {
        return cover;
    }

    public int getCoverSN() {
        return coverSN;
    }

    public void setCoverSN(int v) {
        coverSN = v;
    }

    public int getLastNetCover() {
        return lastNetCover;
    }

    public void setLastNetCover(int coverSN) {
        this.lastNetCover = coverSN;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getCoverColor() {
        return coverColor;
    }

    /**
     * 设置封面颜色
     */
    public void setCoverColor(int color) {
        coverColor = color;

        // coverSN rises on every call, even when the same color is set again.
        coverSN++;
    }

    /**
     * 获取封面路径
     */

    public String getNoteCover() {
        // With cover "/cover.png" and resource directory /d/a__res__ this returns
        // /d/a__res__/cover.png; COVER_NONE comes back as "none", and any value not starting with
        // "/" is returned as stored.
        if (COVER_NONE.equals(cover)) {
            return COVER_NONE;
        } else if (cover.startsWith("/")) {
            return getResWithDir() + cover;
        } else {
            return cover;
        }
    }

    public void setNoteCover(String path) {
        // coverSN is bumped first, so it rises even when the copy below fails and the old cover is
        // restored.
        coverSN++;

        if (Utils.isImageFile(path)) {
            File inFile = new File(path);

            String cover256Path = "/" + NoteInfo.COVER_FILE_NAME;
            // cover must be set before getNoteCover() so the copy target resolves to the resource
            // directory. On a copy error the previous cover is restored.
            String oldCover = cover;
            cover = cover256Path;

            try {
                File outFile = new File(getNoteCover());
                FileUtils.copyFile(inFile, outFile);
            } catch (Exception e) {
                cover = oldCover;
                XLog.error("set note cover " + path, e);
            }
        } else {
            // Values Utils.isImageFile rejects are stored as given; getNoteCover later prefixes
            // them with the resource directory only if they start with "/".
            cover = path;
        }
    }


    public boolean favor = false;

    public List<String> tags = new ArrayList<>();


    public int getDocumentColor() {
        return documentColor;
    }

    public void setDocumentColor(int documentColor) {
        this.documentColor = documentColor;
    }

    public String getPdfOldPath() {
        if (pdf == null) {
            return "";
        }
        return PanelManager.PDF_DOC_DIR + "/" + pdf;
    }

    public String getPdfPath() {
        // Only document notes have a PDF path; other types get "".
        if (type != NoteType.document) {
            return "";
        }

        // From split onward the PDF lives in the resource directory, and candidates are tried in
        // order: pdf as stored, pdf without a leading dot, id + ".pdf", then "." + id + ".pdf".
        // Each attempt rewrites the pdf field, and if none exists pdf ends up as id + ".pdf" and
        // that path is returned anyway. Example: a stored ".a.pdf" that is missing while "a.pdf"
        // exists leaves pdf = "a.pdf".
        if (version != null && version.ordinal() >= NoteVersion.split.ordinal()) {
            // After one successful hit the disk is no longer checked, since foundPdf is never
            // cleared in this class.
            if (foundPdf) {
                return getResWithDir() + "/" + pdf;
            }
            String p = getResWithDir() + "/" + pdf;
            if (new File(p).exists()) {
                foundPdf = true;
                return p;
            }
            if (pdf.startsWith(".")) {
                pdf = pdf.substring(1);
                p = getResWithDir() + "/" + pdf;
                if (new File(p).exists()) {
                    foundPdf = true;
                    return p;
                }
            }
            pdf = id + ".pdf";
            p = getResWithDir() + "/" + pdf;
            if (new File(p).exists()) {
                foundPdf = true;
                return p;
            }
            pdf = "." + id + ".pdf";
            p = getResWithDir() + "/" + pdf;
            if (new File(p).exists()) {
                foundPdf = true;
                return p;
            }

            pdf = id + ".pdf";
            p = getResWithDir() + "/" + pdf;
            return p;
        } else {
            // Older notes look beside the note file first, using pdf's file name and then that
            // name without its suffix.
            if (notePath != null) {
                File file = new File(notePath);

                if (file.exists()) {
                    String path = file.getParent();
                    File pdfFile = new File(path + "/" + FileUtils.getFileName(pdf));
                    if (pdfFile.exists()) {
                        return pdfFile.getAbsolutePath();
                    }

                    File pdfFile2 = new File(path + "/" + FileUtils.getFileNameWithoutSuffix(pdf));
                    if (pdfFile2.exists()) {
                        return pdfFile2.getAbsolutePath();
                    }

                    String name = file.getName();
                    if (name.endsWith(".ncc")) {
                        if (file.getAbsolutePath().startsWith(PanelManager.BACKUP_NOTE_DIR)) {
                            // 备份目录中的笔记，到笔记目录里查找同名的pdf
                            String fn = FileUtils.removeFileSuffix(name);
                            String filePath = FileUtils.findFile(PanelManager.NOTE_FILE_DIR, fn + ".pdf");
                            if (filePath != null) {
                                return filePath;
                            }
                        }
                        // Next come a PDF named after the note beside it, then pdf under
                        // PDF_DOC_DIR.
                        String path2 = file.getParent();
                        String fn = FileUtils.removeFileSuffix(name);
                        String pf = path2 + "/" + fn + ".pdf";
                        if (new File(pf).exists()) {
                            return pf;
                        }
                        File pdfFile3 = new File(PanelManager.PDF_DOC_DIR + "/" + pdf);
                        if (pdfFile3.exists()) {
                            return pdfFile3.getAbsolutePath();
                        }

                        // .ncc notes never fall through: when nothing is found they get a PDF path
                        // beside the note named after it, whether or not that file exists.
                        return file.getParent() + "/" + FileUtils.getFileNameWithoutSuffix(notePath) + ".pdf";
                    }
                }
            }
            // Reached when notePath is null, its file is missing, or its name does not end in
            // .ncc.
            if (pdf == null) {
                return "";
            }
            return PanelManager.PDF_DOC_DIR + "/" + pdf;
        }
    }

    public String getOcrPath() {
        // Both branches append OCR_FILE_SUFFIX to the full PDF path, keeping its .pdf ending, and
        // share getPdfPath's rewriting of pdf; for a non-document note they start from "".
        if (version != null && version.ordinal() >= NoteVersion.split.ordinal()) {
            String p = getPdfPath();
            if (p == null) {
                return null;
            }
            return FileUtils.getParentPath(p) + "/" + FileUtils.getFileName(p) + PanelManager.OCR_FILE_SUFFIX;
        } else {
            String p = getPdfPath();
            if (p == null) {
                return null;
            }
            File f = new File(p);
            return f.getParent() + "/" + f.getName() + PanelManager.OCR_FILE_SUFFIX;
        }
    }

    public void setRes(String res) {
        this.res = res;
    }

    public void setResWithSuffix(String uuid) {
        // For uuid abc, res becomes abc__res__, which getResWithDir places beside the note file.
        this.res = uuid + NoteInfo.resSuffix;
    }

    public static String resSuffix = "__res__";


    public static boolean isResDir(String path) {
        return path.endsWith(NoteInfo.resSuffix);
    }

    public static String getResDir(String notePath) {
        // The default candidate is the note's parent directory joined with its file name without
        // suffix plus __res__. If that directory does not exist, the res field stored in the note
        // file is resolved instead; if reading fails or that res is empty, the default is returned
        // even though it does not exist.
        String dir = FileUtils.getParentPath(notePath) + "/" + FileUtils.getFileNameWithoutSuffix(notePath) + NoteInfo.resSuffix;
        // 如果存在res目录，则直接使用
        if (new File(dir).exists()) {
            return dir;
        }
        // 读取原文件中 res字段值
        try {
            NoteInfo info = NoteFileHelper.readNoteInfo(notePath);
            if (info != null && !info.res.isEmpty()) {
                return info.getResWithDir();
            }
        } catch (Exception e) {
        }
        return dir;

    }

    public String getRes() {
        return res;
    }

    private String res = "";

    public String getResWithDir() {
        String dir;
        // An empty res is filled on first use with just the directory's file name, so later calls
        // take the else branch.
        if (res.isEmpty()) {
            dir = getResDir(notePath);
            res = FileUtils.getFileName(dir);
        } else {
            // Only FileUtils.getFileName(res) is kept and joined to the note's parent directory,
            // so the resource directory is always looked for beside the note file.
            dir = FileUtils.getParentPath(notePath) + "/" + FileUtils.getFileName(res);
        }

        File dbDir = new File(PanelManager.NOTE_FILE_DIR);

        // clearOutdateNote skips deletion when this returns "", which keeps the note directory
        // itself from being deleted.
        if (dir.equals(dbDir.getAbsolutePath())) {
            // 资源目录与笔记目录相同时返回空
            return "";
        }
        return dir;
    }

    public String getBackgroundImageDir() {
        return toBackgroundImageDir(getResWithDir());
    }

    public static String toBackgroundImageDir(String resDir) {
        return resDir + "/bg/";
    }

    private String notePath = "";

    public String getNotePath() {
        return notePath;
    }

    public void setNotePath(String notePath) {
        this.notePath = notePath;
    }

    /**
     * Set by getPdfPath after a successful lookup and never reset in this class; once true, that
     * method returns the stored path without checking the disk.
     */
    private boolean foundPdf = false;

    public float getExtendLeft() {
        return extendLeft;
    }

    public void setExtendLeft(float extendLeft) {
        this.extendLeft = extendLeft;
    }

    public float getExtendRight() {
        return extendRight;
    }

    public void setExtendRight(float extendRight) {
        this.extendRight = extendRight;
    }

    /**
     * True when either side has a positive extension; zero or negative values on both sides count
     * as none.
     */
    public boolean hasExtend() {
        return extendLeft > 0 || extendRight > 0;
    }

    private float extendLeft = 0;
    private float extendRight = 0;

    private int documentColor = Color.WHITE;

    public String getPdfCatalog() {
        return getResWithDir() + "/" + "catalog.json";

    }

    // lastSyncUSN 为 -123 且本地没有 page_usn.json 时视为云端文件
    public boolean isCloudFile() {
        // Placing page_usn.json in the resource directory turns this false without touching
        // lastSyncUSN.
        return lastSyncUSN == -123L && !(new File(getResWithDir() + "/" + "page_usn.json").exists());
    }

    public void setCloudFile() {
        lastSyncUSN = -123L;
    }

    public void createResDir() {
        // Stores the full directory path; getResWithDir later keeps only FileUtils.getFileName of
        // it.
        res = getResDir(notePath);
    }

    private String originalPath = "";

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }




    /**
     * 从文件中读取 “name” 字段
     */
    public String getName(String filePath) {
        // Returns name as it stands after NoteFileHelper.loadNameInfo has run on this object and
        // filePath.
        NoteFileHelper.loadNameInfo(this, filePath);
        return name;
    }


    public boolean hasDocument() {
        // pdf defaults to "", so this is true for any new NoteInfo; only a null pdf, such as one
        // read from JSON holding null, makes it false.
        return pdf != null;
    }

    public ShapeMatrix getShapeMatrix() {

        return shapeMatrix;
    }

    public void setShapeMatrix(ShapeMatrix shapeMatrix) {
        this.shapeMatrix = shapeMatrix;
    }

    public float zoomOffsetX = 0;
    public float zoomOffsetY = 0;

    /**
     * A null version, the default, sends getPdfPath and getOcrPath down the older lookup beside
     * the note file.
     */
    @SerializedName("version")
    public NoteVersion version = null;// 笔记版本 用来处理分页


    /** Days a deleted note stays in the recycle bin. */
    public static final int RECYCLED_KEEP_DAYS = 30;

    /**
     * Deletes for good (note file and resource folder) the notes that have lain in the recycle
     * bin longer than RECYCLED_KEEP_DAYS: a note file is written as it is moved there.
     */
    public static void clearOutdateNote(Context context) {
        // listFiles returns null if the directory is missing or unreadable, which the loop below
        // treats as empty.
        File[] files = new File(PanelManager.RECYCLED_NOTE_DIR).listFiles(f -> f.isFile() && PanelManager.isNotePath(f.getName()));
        // 24L forces long arithmetic: 30 days is 2,592,000,000 ms, more than an int can hold.
        long limit = System.currentTimeMillis() - RECYCLED_KEEP_DAYS * 24L * 3600 * 1000;
        for (File f : files == null ? new File[0] : files) {
            // Age comes from the file's modification time, so touching a recycled note restarts
            // its countdown.
            if (f.lastModified() < limit) {
                NoteInfo info = NoteFileHelper.readNoteInfo(f.getAbsolutePath());
                try {
                    // The resource directory goes first; if deleting it throws, the note file is
                    // kept and the note is retried on the next call.
                    if (info != null && !info.getResWithDir().isEmpty()) {
                        FileUtils.deleteDirectory(new File(info.getResWithDir()));
                    }
                    f.delete();
                } catch (IOException e) {
                    XLog.error("clear outdated note " + f, e);
                }
            }
        }
    }

    public static String generalId() {
        return "note_" + Utils.getUUID32();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public NoteInfo() {
        // Every instance starts with a fresh id; Gson uses this constructor, so an id in the JSON
        // then overwrites it while JSON without an id keeps the new one.
        id = generalId();
    }



    @Override
    public String toString() {
        return NoteInfo.noteInfoToString(this);
    }
}
