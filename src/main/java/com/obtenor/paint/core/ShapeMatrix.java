/*
 * Holds a 2D placement made of an offset, a scale for each axis, a rotation angle and an optional
 * rotation rectangle. It provides arithmetic to combine and undo placements, several tolerance
 * comparisons and a fixed binary form. add combines by summing offsets and angle and multiplying
 * scales, and minus and unAdd reverse it. So a.add(b).minus(b) restores a, apart from float
 * rounding, when b's scales are non-zero. The copy constructor, clone and set duplicate the
 * rectangle, while setRotateRect and toOrCreateRotateRect share the caller's instance; equals, the
 * near comparisons and the binary form all leave the rectangle out.
 */
package com.obtenor.paint.core;

import android.graphics.Rect;

import com.obtenor.paint.serializable.ObjectSerializable;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.io.Serializable;

public class ShapeMatrix implements Serializable, ObjectSerializable {
    public float offsetX = 0;
    public float offsetY = 0;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public Rect rotateRect = null;
    public float angle = 0.0f;

    /**
     * Same value as the header int that writeObject writes first.
     */
    public static long getSerialVersionUID() {
        return 20181215L;
    }

    public ShapeMatrix() {
    }

    public ShapeMatrix(ShapeMatrix s) {
        offsetX = s.offsetX;
        offsetY = s.offsetY;
        scaleX = s.scaleX;
        scaleY = s.scaleY;
        angle = s.angle;
        if (s.rotateRect != null) {
            rotateRect = new Rect(s.rotateRect);
        }
    }

    @Override
    public ShapeMatrix clone() {
        ShapeMatrix s = new ShapeMatrix();
        s.offsetX = offsetX;
        s.offsetY = offsetY;
        s.scaleX = scaleX;
        s.scaleY = scaleY;
        s.angle = angle;
        if (rotateRect != null) {
            s.rotateRect = new Rect(rotateRect);
        }
        return s;
    }

    public void checkAndReset() {
    }

    public float getAngle() {
        return angle;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public Rect getRotateRect() {
        return rotateRect;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    /**
     * Mutates and returns this, so calls can be chained; the rotation rectangle is untouched.
     */
    public ShapeMatrix add(ShapeMatrix s) {
        offsetX += s.offsetX;
        offsetY += s.offsetY;
        scaleX *= s.scaleX;
        scaleY *= s.scaleY;
        angle += s.angle;
        return this;
    }

    /**
     * Takes a distance in unscaled units: with scaleY 2, offsetY(5) moves the offset by 10.
     */
    public void offsetY(float offsetY) {
        this.offsetY += offsetY * this.scaleY;
    }

    public void reset() {
        offsetX = 0;
        offsetY = 0;
        scaleX = 1.0f;
        scaleY = 1.0f;
        angle = 0;
        rotateRect = null;
    }

    /**
     * Unlike add, this also copies the rectangle, and it clears the rectangle when the source has
     * none.
     */
    public void set(ShapeMatrix s) {
        offsetX = s.offsetX;
        offsetY = s.offsetY;
        scaleX = s.scaleX;
        scaleY = s.scaleY;
        angle = s.angle;
        if (s.rotateRect != null) {
            rotateRect = new Rect(s.rotateRect);
        } else {
            rotateRect = null;
        }
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setRotateRect(Rect rotateRect) {
        // Stores the given rectangle itself, so later changes to it show up here.
        this.rotateRect = rotateRect;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    /**
     * Divides the scales, so a source scale of 0 gives infinity or NaN.
     */
    public ShapeMatrix minus(ShapeMatrix s) {
        offsetX -= s.offsetX;
        offsetY -= s.offsetY;
        scaleX /= s.scaleX;
        scaleY /= s.scaleY;
        angle -= s.angle;
        return this;
    }

    public Rect toOrCreateRotateRect() {
        if (rotateRect == null) {
            rotateRect = new Rect();
        }
        return rotateRect;
    }

    @Override
    public String toString() {
        return String.format("offset:%.2f, %.2f; scaleX:%.2f, scaleY:%.2f, angle:%.2f", offsetX, offsetY, scaleX, scaleY, angle);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ShapeMatrix) {
            ShapeMatrix m = (ShapeMatrix)o;
            return offsetX == m.offsetX &&
                    offsetY == m.offsetY &&
                    scaleX == m.scaleX &&
                    scaleY == m.scaleY &&
                    angle == m.angle;
        }
        return false;
    }

    public boolean mathEquals(ShapeMatrix o) {
        return Utils.isFloatEqual(offsetX, o.offsetX) &&
                Utils.isFloatEqual(offsetY ,o.offsetY) &&
                Utils.isFloatEqual(scaleX,  o.scaleX) &&
                Utils.isFloatEqual(scaleY , o.scaleY) &&
                Utils.isFloatEqual(angle , o.angle);
    }

    /**
     * Offsets must be within 2 and scales and angle within 0.01; the exact boundary rule is in
     * Utils.isNearFloatEqual.
     */
    public boolean nearMathEquals(ShapeMatrix o) {
        return Utils.isNearFloatEqual(offsetX, o.offsetX, 2.0f) &&
                Utils.isNearFloatEqual(offsetY ,o.offsetY, 2.0f) &&
                Utils.isNearFloatEqual(scaleX,  o.scaleX, 0.01f) &&
                Utils.isNearFloatEqual(scaleY , o.scaleY, 0.01f) &&
                Utils.isNearFloatEqual(angle , o.angle, 0.01f);
    }

    /**
     * Strict bounds: offsets under 4, scales under 0.02 and angle under 0.1. For example, offsets
     * 10 and 13.9 match, but 10 and 14 do not.
     */
    public boolean nearEquals(ShapeMatrix o) {
        return Math.abs(offsetX - o.offsetX) < 4.0f &&
                Math.abs(offsetY - o.offsetY) < 4.0f &&
                Math.abs(scaleX - o.scaleX) < 0.02f &&
                Math.abs(scaleY - o.scaleY) < 0.02f &&
                Math.abs(angle - o.angle) < 0.1;
    }

    /**
     * Same as nearEquals, but the caller supplies the offset bound.
     */
    public boolean nearEquals(ShapeMatrix o, float distance) {
        return Math.abs(offsetX - o.offsetX) < distance &&
                Math.abs(offsetY - o.offsetY) < distance &&
                Math.abs(scaleX - o.scaleX) < 0.02f &&
                Math.abs(scaleY - o.scaleY) < 0.02f &&
                Math.abs(angle - o.angle) < 0.1;
    }

    /**
     * Same effect as minus.
     */
    public ShapeMatrix unAdd(ShapeMatrix m) {
        offsetX -= m.offsetX;
        offsetY -= m.offsetY;
        scaleX /= m.scaleX;
        scaleY /= m.scaleY;
        angle -= m.angle;
        return this;
    }

    @Override
    public boolean writeObject(SerialOutput output) throws IOException {

        output.write(Utils.intToByteArray(20181215));
        output.write(Utils.floatToByte(offsetX));
        output.write(Utils.floatToByte(offsetY));
        output.write(Utils.floatToByte(scaleX));
        output.write(Utils.floatToByte(scaleY));
        output.write(Utils.floatToByte(angle));

        return true;
    }

    @Override
    public boolean readObject(SerialInput input) throws IOException {
        byte s[] = new byte[4];
        Utils.readInputStreamInt(input, s);
        offsetX = Utils.readInputStreamFloat(input, s);
        offsetY = Utils.readInputStreamFloat(input, s);
        scaleX = Utils.readInputStreamFloat(input, s);
        scaleY = Utils.readInputStreamFloat(input, s);
        angle = Utils.readInputStreamFloat(input, s);

        // Keep scales from dropping below 0.3
        if (scaleX < 0.3){
            scaleX = 0.3f;
        }
        if (scaleY < 0.3){
            scaleY = 0.3f;
        }
        return true;
    }
}
