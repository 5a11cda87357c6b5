package com.obtenor.paint.gson;

/** A stored material: its JSON description (the "info" written before its binary part). */
public class MaterialStorageInfo {
    private String info = "";

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /** The short form handed to Material.readContentV2. */
    public MaterialStorageInfoShort toShort() {
        MaterialStorageInfoShort s = new MaterialStorageInfoShort();
        s.i = info;
        return s;
    }
}
