package com.example.wifi_dircct.model;

import java.io.File;
import java.io.Serializable;

/**
 * A file sent to the peer: its path (the same folder layout on both devices), name, size, and the
 * note path it belongs to ("" for a backup).
 */
public class FileInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String path;
    private final String name;
    private final long size;
    private final String targetPath;

    public FileInfo(String path, String targetPath) {
        File file = new File(path);
        this.path = path;
        this.name = file.getName();
        this.size = file.length();
        this.targetPath = targetPath == null ? "" : targetPath;
    }

    public String path() {
        return path;
    }

    public String getPath() {
        return path;
    }

    public String fileName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String targetPath() {
        return targetPath;
    }
}
