/*
 * Mutable holder for the fields of a file-creation response: error code, path, directory flag,
 * category, creation and modification times, file id, name and status. It has a getter and setter
 * for each field, and its toString prints all nine.
 */
package com.obtenor.draw.baidusync;

public class CreateResponseInfo {
    private int category;
    private long ctime;
    /**
     * Error code from the response; callers read it through getErrno.
     */
    private int errno;
    /**
     * Stored as long so that large file ids do not overflow an int.
     */
    private long fs_id;
    /**
     * Directory flag kept as an int rather than a boolean, matching the numeric value in the
     * response.
     */
    private int isdir;
    private long mtime;
    private String name;
    private String path;
    private int status;

    public int getCategory() {
        return category;
    }

    public long getCtime() {
        return ctime;
    }

    public int getErrno() {
        return errno;
    }

    public long getFs_id() {
        return fs_id;
    }

    public int getIsdir() {
        return isdir;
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

    public int getStatus() {
        return status;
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

    public void setFs_id(long fs_id) {
        this.fs_id = fs_id;
    }

    public void setIsdir(int isdir) {
        this.isdir = isdir;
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

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // The label is "Response", not the class name, so log output shows that word.
        return "Response{" +
                "errno=" + errno +
                ", path='" + path + '\'' +
                ", isdir=" + isdir +
                ", category=" + category +
                ", ctime=" + ctime +
                ", mtime=" + mtime +
                ", fs_id=" + fs_id +
                ", name='" + name + '\'' +
                ", status=" + status +
                '}';
    }
}
