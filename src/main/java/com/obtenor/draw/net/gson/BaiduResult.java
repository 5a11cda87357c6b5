/*
 * Carries only an error number, which starts at 0 until setErrno changes it.
 */
package com.obtenor.draw.net.gson;

public class BaiduResult {

    private int errno = 0;

    public int getErrno() {
        return errno;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }
}
