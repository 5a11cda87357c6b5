package com.obtenor.paint.gson;

/** The newest version of an APK or plug-in file on the update server. */
public class ApkVersionInfo {
    /** The version code, as text. */
    public String latest = "0";
    public String url = "";
    public String md5 = "";
}
