/*
 * Plain data holder for one create-file response: numeric codes, an error number, timestamps, an
 * id, a digest and name and path strings. Each field has a getter and setter spelled like the
 * field, snake_case included. No method checks or converts a value, so a new object holds zeros
 * and nulls until it is filled.
 */
package com.obtenor.draw.net.gson;

/** 网盘创建文件或文件夹任务结果 */
public class BaiduCreateFile {
    private int category;
    /**
     * ctime, mtime and fs_id are longs, while the remaining numbers are ints.
     */
    private long ctime;
    /**
     * errno is stored as the raw int and nothing here interprets it, so callers compare it
     * themselves.
     */
    private int errno;
    private int from_type;
    private long fs_id;
    /**
     * isdir is an int, not a boolean, and its meaning is left to callers.
     */
    private int isdir;
    private String md5;
    private long mtime;
    private String name;
    private String path;
    private String server_filename;
    private int size;

    public int getCategory() {
        return category;
    }

    public long getCtime() {
        return ctime;
    }

    public int getErrno() {
        return errno;
    }

    public int getFrom_type() {
        return from_type;
    }

    public long getFs_id() {
        return fs_id;
    }

    public int getIsdir() {
        return isdir;
    }

    public String getMd5() {
        return md5;
    }

    public long getMtime() {
        return mtime;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getServer_filename() {
        return server_filename;
    }

    public int getSize() {
        return size;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    public void setFrom_type(int from_type) {
        this.from_type = from_type;
    }

    public void setFs_id(long fs_id) {
        this.fs_id = fs_id;
    }

    public void setIsdir(int isdir) {
        this.isdir = isdir;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setMtime(long mtime) {
        this.mtime = mtime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setServer_filename(String server_filename) {
        this.server_filename = server_filename;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
