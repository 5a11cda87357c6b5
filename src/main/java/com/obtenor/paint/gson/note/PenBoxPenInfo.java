/*
 * One pen in the box: type, subtype, color, width, alpha, and bottom-layer and auto-shape flags.
 */
package com.obtenor.paint.gson.note;

public class PenBoxPenInfo {
    public int type = 0;
    public int color = 0;
    public float width = 1f;
    public int alpha = 255;
    public int subType = 0;
    // 是否为底层
    public boolean markBottom = true;
    // 是否自动矫正
    public boolean autoShape = false;
}
