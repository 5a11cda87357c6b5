/*
 * Bean for a search response: an error number, a has_more flag, a request id, a list of strings
 * and a list of Info entries describing matched items. Info is an inner class that holds per-item
 * ids, paths, names, sizes and timestamps. Nothing converts or checks values, and both lists stay
 * null until their setters assign them.
 */
package com.obtenor.draw.net.gson;

import java.util.List;

// 文件搜索
public class BaiduSearchResult {

    /**
     * contentlist and list are separate Lists, and no link is kept between their sizes or order.
     */
    private List<String> contentlist;
    private int errno;
    private int has_more; // 是否有“下一页”
    private List<Info> list;
    /**
     * request_id is a long, matching BaiduPreCreate but not BaiduUserInfo, which keeps it as a
     * String.
     */
    private long request_id;

    public List<String> getContentlist() {
        return contentlist;
    }

    public int getErrno() {
        return errno;
    }

    /**
     * Returns the int flag as stored; there is no boolean accessor, so callers test the value
     * themselves.
     */
    public int getHas_more() {
        return has_more;
    }

    public List<Info> getList() {
        return list;
    }

    public long getRequest_id() {
        return request_id;
    }

    public void setContentlist(List<String> contentlist) {
        this.contentlist = contentlist;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    public void setHas_more(int has_more) {
        this.has_more = has_more;
    }

    public void setList(List<Info> list) {
        this.list = list;
    }

    public void setRequest_id(long request_id) {
        this.request_id = request_id;
    }

    /**
     * Not static, so each Info belongs to an enclosing BaiduSearchResult and must be created from
     * outside as outer.new Info(); a bare new BaiduSearchResult.Info() does not compile there.
     */
    public class Info {

        private int category;
        /**
         * delete_type and extent_tinyint1 are fields that BaiduList.Info lacks, while pl, unlist
         * and several other fields of that class are absent here.
         */
        private int delete_type;
        private int extent_tinyint1;
        private long fs_id;
        private int isdir;
        private long local_ctime;
        private long local_mtime;
        private long oper_id;
        private int owner_id;
        private String path;
        private long server_ctime;
        private String server_filename;
        private long server_mtime;
        private int share;
        /**
         * size, fs_id, oper_id and the four ctime and mtime values are longs, and the rest of the
         * numbers are ints.
         */
        private long size;
        private int wpfile;

        public int getCategory() {
            return category;
        }

        public int getDelete_type() {
            return delete_type;
        }

        public int getExtent_tinyint1() {
            return extent_tinyint1;
        }

        public long getFs_id() {
            return fs_id;
        }

        public int getIsdir() {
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

        public String getPath() {
            return path;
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

        public int getWpfile() {
            return wpfile;
        }

        public void setCategory(int category) {
            this.category = category;
        }

        public void setDelete_type(int delete_type) {
            this.delete_type = delete_type;
        }

        public void setExtent_tinyint1(int extent_tinyint1) {
            this.extent_tinyint1 = extent_tinyint1;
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

        public void setPath(String path) {
            this.path = path;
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
         * The int parameter widens into the long field, so only values from -2147483648 to
         * 2147483647 can be set here, though getSize returns a long.
         */
        public void setSize(int size) {
            this.size = size;
        }

        public void setWpfile(int wpfile) {
            this.wpfile = wpfile;
        }
    }
}
