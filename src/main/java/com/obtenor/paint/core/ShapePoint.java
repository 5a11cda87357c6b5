package com.obtenor.paint.core;

/**
 * A control point of a shape tool, in image coordinates.
 */
public class ShapePoint {
    private float x;
    private float y;

    public ShapePoint() {
    }

    public ShapePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public ShapePoint copy() {
        return new ShapePoint(x, y);
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
