// Stand-in for the Baidu PCS SDK's com.baidu.pcs.BaiduPCSActionInfo (vendor jar, served by no
// registry): result holders of PCS calls.
package com.baidu.pcs;

public class BaiduPCSActionInfo {

    /** Outcome of a call: errorCode 0 means success, otherwise PCS's error code and message. */
    public static class PCSSimplefiedResponse {
        public int errorCode;
        public String message = "";
    }

    /** A file or folder entry of the PCS file system. */
    public static class PCSCommonFileInfo {
        public String path = "";
        public long cTime;
        public long mTime;
        public long fsId;
        public boolean isDir;
        public long size;
        public boolean hasSubFolder;
    }
}
