/*
 * Page background kinds that Gson stores as "0" to "10", each code equal to its constant's
 * ordinal; get turns an int back into a constant.
 */
package com.obtenor.paint.gson;

import com.google.gson.annotations.SerializedName;

public enum BackgroundType {
    @SerializedName("0") grid,  // 方格
    @SerializedName("1") line, // 横线
    @SerializedName("2") lattice,  // 点阵
    @SerializedName("3") empty,  // 空白本
    @SerializedName("4") custom,  // 自定义背景
    @SerializedName("5") crossGrid, // 十字方格
    @SerializedName("6") intervalGrid, // 间隔方格
    @SerializedName("7") intervalLattice, // 间隔点阵
    @SerializedName("8") rect,  // 矩形本
    @SerializedName("9") image,  // 照片背景
    @SerializedName("10") pdf;   // pdf背景

    public static BackgroundType get(int ordinal) {
        BackgroundType[] values = values();
        // Any value outside 0..10, such as -1 or 11, gives grid.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : grid;
    }
}
