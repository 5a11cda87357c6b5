/*
 * Public mutable record for one sticker: paths, numeric ranges, a material list, transform values
 * and a thumbnail flag. It also stores bounds as four ints, which it converts to and from an
 * Android Rect.
 */
package com.obtenor.paint.gson.user;

import android.graphics.Rect;

import com.obtenor.paint.gson.MaterialStorageInfo;

import java.util.ArrayList;
import java.util.List;

public class StickerInfo {
    public String name = "";
    public String path = "";
    public Long start = 0L;
    public Long count = 0L;
    public String resPath = "";
    public List<MaterialStorageInfo> materials = new ArrayList<>();
    public float scale = 1.0f;
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;
    //表情范围
    public int rectLeft = 0;
    public int rectTop = 0;
    public int rectRight = 0;
    public boolean thumb = false;
    public int rectBottom = 0;

    /**
     * Builds a fresh Rect on each call, so changing the result never touches the stored ints. For
     * example, setRect(10, 20, 110, 70) yields width 100 and height 50.
     */
    public Rect getRect() {
        return new Rect(rectLeft, rectTop, rectRight, rectBottom);
    }

    public void setRect(int left, int top, int right, int bottom) {
        rectLeft = left;
        rectTop = top;
        rectRight = right;
        rectBottom = bottom;
    }

    /**
     * Copies the four edges, so later changes to the caller's Rect don't reach this object. A null
     * rect throws NullPointerException.
     */
    public void setRect(Rect rect) {
        rectLeft = rect.left;
        rectTop = rect.top;
        rectRight = rect.right;
        rectBottom = rect.bottom;
    }
}
