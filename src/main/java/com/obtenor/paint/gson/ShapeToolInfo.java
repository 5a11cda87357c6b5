/*
 * Shape tool settings with defaults: black stroke, width 0, no fill, closed path, alpha 255,
 * bottom true.
 */
package com.obtenor.paint.gson;

import android.graphics.Color;

public class ShapeToolInfo {
    public float width = 0.f;
    public int color = Color.BLACK;
    public int fillColor = 0;
    public boolean dotted = false;
    public boolean closePath = true;
    public int alpha = 255;
    public int pointSize = 0;
    public boolean square = false;
    public boolean bottom = true;
    public int arrow = 0;
}
