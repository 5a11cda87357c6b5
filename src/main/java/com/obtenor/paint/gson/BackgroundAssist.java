/*
 * Gson writes these constants as "0" and "1"; get maps an int to one, falling back to nothing
 * otherwise.
 */
package com.obtenor.paint.gson;

import com.google.gson.annotations.SerializedName;

public enum BackgroundAssist {
    @SerializedName("0")
    nothing,
    @SerializedName("1")
    cornell;


    public static BackgroundAssist get(int ordinal) {
        BackgroundAssist[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : nothing;
    }
}
