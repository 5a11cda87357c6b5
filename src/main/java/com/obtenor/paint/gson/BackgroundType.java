package com.obtenor.paint.gson;

import e.f.b.v.c_2;

/**
 * get() indexes by declaration order, so new types must be appended after pdf.
 */
public enum BackgroundType {
    @c_2("0") grid,  // 方格
    @c_2("1") line, // 横线
    @c_2("2") lattice,  // 点阵
    @c_2("3") empty,  // 空白本
    @c_2("4") custom,  // 自定义背景
    @c_2("5") crossGrid, // 十字方格
    @c_2("6") intervalGrid, // 间隔方格
    @c_2("7") intervalLattice, // 间隔点阵
    @c_2("8") rect,  // 矩形本
    @c_2("9") image,  // 照片背景
    @c_2("10") pdf;   // pdf背景

    public static BackgroundType get(int ordinal) {
        BackgroundType[] values = values();
        // Anything outside 0..10 gives grid instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : grid;
    }
}
