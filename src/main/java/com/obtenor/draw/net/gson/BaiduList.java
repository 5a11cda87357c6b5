/*
 * Holds one list response: an error number, a guid_info string and a List of nested Info records,
 * whose fields cover ids, owner data, paths, names, sizes and several local and server timestamps.
 * Both classes are bare beans: each getter returns its field as stored and each setter overwrites
 * it, with no checks. Callers read errno and the list from the outer object, then walk the Info
 * entries for per-item values. The list stays null until setList assigns it.
 */
package com.obtenor.draw.net.gson;

import java.util.List;

/** 获取文件列表 */
public class BaiduList {

    /**
     * Raw error number; nothing in the class checks it before the list is read.
     */
    private int errno;
    private String guid_info;
    /**
     * There is no default, so this is null until setList is called, and iterating it on an unset
     * object throws NullPointerException.
     */
    private List<Info> list;

    public int getErrno() {
        return errno;
    }

    public String getGuid_info() {
        return guid_info;
    }

    /**
     * Returns the stored reference itself, so changes made through it show up in this object.
     */
    public List<Info> getList() {
        return list;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    public void setGuid_info(String guid_info) {
        this.guid_info = guid_info;
    }

    public void setList(List<Info> list) {
        this.list = list;
    }

    /**
     * Static nested class, so entries can be created on their own with new BaiduList.Info()
     * without an enclosing BaiduList.
     */
    public static class Info {
        private int category;
        private int dir_empty;
        private int empty;
        private int extent_tinyint7;
        /**
         * fs_id, oper_id, size and the four ctime and mtime values are longs, while server_atime
         * and the other numeric fields are ints.
         */
        private long fs_id;
        private int isdir;
        private long local_ctime;
        private long local_mtime;
        private long oper_id;
        private int owner_id;
        private int owner_type;
        /**
         * path and server_filename are separate strings, and neither is built from the other in
         * this class.
         */
        private String path;
        private int pl;
        /**
         * real_category is a String while category is an int, and the two are stored
         * independently.
         */
        private String real_category;
        private int server_atime;
        private long server_ctime;
        private String server_filename;
        private long server_mtime;
        private int share;
        private long size;
        private int tkbind_id;
        private int unlist;
        private int wpfile;

        public int getCategory() {
            return category;
        }

        public int getDir_empty() {
            return dir_empty;
        }

        public int getEmpty() {
            return empty;
        }

        public int getExtent_tinyint7() {
            return extent_tinyint7;
        }

        public long getFs_id() {
            return fs_id;
        }

        public int getIsdir() {
            // Returns the int as stored; it is not turned into a boolean here.
            return isdir;
        }

        public long getLocal_ctime() {
            return local_ctime;
        }

        public long getLocal_mtime() {
            return local_mtime;
        }

        public long getOper_id() {
            return oper_id;
        }

        public int getOwner_id() {
            return owner_id;
        }

        public int getOwner_type() {
            return owner_type;
        }

        public String getPath() {
            return path;
        }

        public int getPl() {
            return pl;
        }

        public String getReal_category() {
            return real_category;
        }

        public int getServer_atime() {
            return server_atime;
        }

        public long getServer_ctime() {
            return server_ctime;
        }

        public String getServer_filename() {
            return server_filename;
        }

        public long getServer_mtime() {
            return server_mtime;
        }

        public int getShare() {
            return share;
        }

        public long getSize() {
            return size;
        }

        public int getTkbind_id() {
            return tkbind_id;
        }

        public int getUnlist() {
            return unlist;
        }

        public int getWpfile() {
            return wpfile;
        }

        public void setCategory(int category) {
            this.category = category;
        }

        /**
         * dir_empty and empty are separate int fields, each set on its own.
         */
        public void setDir_empty(int dir_empty) {
            this.dir_empty = dir_empty;
        }

        public void setEmpty(int empty) {
            this.empty = empty;
        }

        public void setExtent_tinyint7(int extent_tinyint7) {
            this.extent_tinyint7 = extent_tinyint7;
        }

        public void setFs_id(long fs_id) {
            this.fs_id = fs_id;
        }

        public void setIsdir(int isdir) {
            this.isdir = isdir;
        }

        public void setLocal_ctime(long local_ctime) {
            this.local_ctime = local_ctime;
        }

        public void setLocal_mtime(long local_mtime) {
            this.local_mtime = local_mtime;
        }

        public void setOper_id(long oper_id) {
            this.oper_id = oper_id;
        }

        public void setOwner_id(int owner_id) {
            this.owner_id = owner_id;
        }

        public void setOwner_type(int owner_type) {
            this.owner_type = owner_type;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setPl(int pl) {
            this.pl = pl;
        }

        public void setReal_category(String real_category) {
            this.real_category = real_category;
        }

        public void setServer_atime(int server_atime) {
            this.server_atime = server_atime;
        }

        public void setServer_ctime(long server_ctime) {
            this.server_ctime = server_ctime;
        }

        public void setServer_filename(String server_filename) {
            this.server_filename = server_filename;
        }

        public void setServer_mtime(long server_mtime) {
            this.server_mtime = server_mtime;
        }

        public void setShare(int share) {
            this.share = share;
        }

        /**
         * Takes an int that Java widens into the long size field, so values set through this
         * method lie between -2147483648 and 2147483647, even though getSize returns a long.
         */
        public void setSize(int size) {
            this.size = size;
        }

        public void setTkbind_id(int tkbind_id) {
            this.tkbind_id = tkbind_id;
        }

        public void setUnlist(int unlist) {
            this.unlist = unlist;
        }

        public void setWpfile(int wpfile) {
            this.wpfile = wpfile;
        }
    }
}
