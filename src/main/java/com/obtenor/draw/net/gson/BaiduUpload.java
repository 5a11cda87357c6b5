/*
 * Holds an upload reply's error number and md5 string, both given initial values that the setters
 * overwrite.
 */
package com.obtenor.draw.net.gson;

public class BaiduUpload {
    private int errno = 0;
    private String md5 = "";

    public int getErrno() {
        return errno;
    }

    public String getMd5() {
        return md5;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
