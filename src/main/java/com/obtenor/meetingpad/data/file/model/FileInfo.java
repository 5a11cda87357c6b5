package com.obtenor.meetingpad.data.file.model;

import java.io.File;
import java.io.Serializable;

/**
 * An entry of the file browsers. type: 0 internal storage, 1 USB disk, 2 folder, 3 picture,
 * 4 music, 5 video, 6 PDF, 7 note (.ncc), 8 other document, 9 note package (.np), 10 other file.
 * filePath and fileName are the same values as path and name.
 */
public class FileInfo implements Serializable {
    public static final int TYPE_STORAGE = 0;
    public static final int TYPE_USB = 1;
    public static final int TYPE_FOLDER = 2;
    public static final int TYPE_PICTURE = 3;
    public static final int TYPE_MUSIC = 4;
    public static final int TYPE_VIDEO = 5;
    public static final int TYPE_PDF = 6;
    public static final int TYPE_NOTE = 7;
    public static final int TYPE_DOCUMENT = 8;
    public static final int TYPE_PACKAGE = 9;
    public static final int TYPE_OTHER = 10;

    private String name = "";
    private String path = "";
    private String parentPath = "";
    private int type = TYPE_OTHER;
    private int width;
    private int height;
    private long lastModified;
    private boolean selected;
    private boolean collected;

    public FileInfo() {
    }

    /** The entry of a file or folder. */
    public FileInfo(File file) {
        name = file.getName();
        path = file.getAbsolutePath();
        String parent = file.getParent();
        parentPath = parent == null ? "" : parent;
        lastModified = file.lastModified();
        type = file.isDirectory() ? TYPE_FOLDER : typeOf(name);
    }

    /** The type of a file by its suffix. */
    public static int typeOf(String fileName) {
        String n = fileName.toLowerCase();
        int dot = n.lastIndexOf('.');
        String suffix = dot < 0 ? "" : n.substring(dot + 1);
        switch (suffix) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return TYPE_PICTURE;
            case "mp3": case "m4a": case "wav": case "aac": case "flac": case "ogg": case "amr":
                return TYPE_MUSIC;
            case "mp4": case "3gp": case "mkv": case "avi": case "mov": case "webm":
                return TYPE_VIDEO;
            case "pdf":
                return TYPE_PDF;
            case "ncc":
                return TYPE_NOTE;
            case "doc": case "docx": case "ppt": case "pptx": case "xls": case "xlsx": case "txt":
                return TYPE_DOCUMENT;
            case "np":
                return TYPE_PACKAGE;
            default:
                return TYPE_OTHER;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return name;
    }

    public void setFileName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFilePath() {
        return path;
    }

    public void setFilePath(String path) {
        this.path = path;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }
}
