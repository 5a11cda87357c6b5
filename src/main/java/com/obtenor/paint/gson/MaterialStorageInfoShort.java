package com.obtenor.paint.gson;

/** The short form of MaterialStorageInfo: i is the material's JSON description. */
public class MaterialStorageInfoShort {
    public String i = "";

    public String getI() {
        return i;
    }
}
