package com.obtenor.paint.pen;

import android.graphics.Path;
import android.graphics.Rect;

/**
 * One pointer slot of FunPenAction: the live pen of that pointer, its screen dirty rect and the
 * number of samples seen.
 */
public class TouchPointData {
    public BasePen pen = null;
    public Path path;
    public Rect rect;
    public int count = 0;

    public TouchPointData(Path path, Rect rect) {
        this.path = path;
        this.rect = rect;
    }
}
