/*
 * Pen box state: its pens, the activated index (default -1), the position as a Position ordinal,
 * and an xy offset.
 */
package com.obtenor.paint.gson.note;

import java.util.ArrayList;
import java.util.List;

public class PenBoxData {
    public enum Position {
        left,
        top,
        right,
        bottom,
        free
    }

    public List<PenBoxPenInfo> pens = new ArrayList<>();
    public int activated = -1;
    // Position.bottom
    public int position = Position.bottom.ordinal();
    // 默认值为负
    public float xy = -10f;
}
