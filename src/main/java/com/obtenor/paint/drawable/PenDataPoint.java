/*
 * Holds one pen sample's position and an optional bounds rect, which both constructors leave null.
 */
package com.obtenor.paint.drawable;

import android.graphics.Rect;

public class PenDataPoint {
    public float posX = 0;
    public float posY = 0;
    public Rect bounds = null;

    public PenDataPoint() {
    }

    public PenDataPoint(float x, float y) {
        posX = x;
        posY = y;
        bounds = null;
    }
}
