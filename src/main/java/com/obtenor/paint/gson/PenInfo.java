/*
 * Pen settings: id, color (white by default), width 2, alpha, angle and a bottom flag, each with a
 * getter and setter.
 */
package com.obtenor.paint.gson;

import android.graphics.Color;

public class PenInfo {
    public int id = 0;
    public int color = Color.WHITE;
    public float width = 2f;
    /**
     * 0xFF is fully opaque on the 0 to 255 alpha scale used by android.graphics.Color.
     */
    public int alpha = 0xFF;
    public int angle = 0;
    public boolean bottom = false;

    public int getAlpha() {
        return alpha;
    }

    public int getAngle() {
        return angle;
    }

    public int getColor() {
        return color;
    }

    public int getId() {
        return id;
    }

    public float getWidth() {
        return width;
    }

    public boolean isBottom() {
        return bottom;
    }

    /**
     * Copies all six fields from pen as values, so later changes to either object leave the other
     * unchanged; pen must not be null.
     */
    public void set(PenInfo pen) {
        this.id = pen.id;
        this.color = pen.color;
        this.width = pen.width;
        this.alpha = pen.alpha;
        this.angle = pen.angle;
        this.bottom = pen.bottom;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public void setBottom(boolean b) {
        this.bottom = b;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
