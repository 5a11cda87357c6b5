/*
 * Turns a stream of touch points into a smoothed stroke built from quadratic curve segments.
 * onTouch keeps the last raw touch point, the end of the last segment, and the current segment's
 * start, control and end points, appending each segment to an internal Path. addToPath replays
 * just the latest segment into another path, and backup and restore save and roll back that
 * segment state. Java serialization skips the path, while the custom writeObject and readObject
 * pair writes the touch and segment fields and the width in a fixed order.
 */
package com.obtenor.paint.utils;

import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.serializable.ObjectSerializable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class PathHelp implements Serializable, ObjectSerializable {
    final static private long serialVersionUID = 20171228;
    /**
     * The b-prefixed fields hold the snapshot taken by backup; hasBackup lets restore apply it at
     * most once.
     */
    public float bLastX = -1, bLastY = -1, bX = -1, bY = -1;
    private boolean hasBackup = false;
    /**
     * -1 until the first touch; mLastx/mLasty is the last raw touch, mX/mY the end of the last
     * segment.
     */
    public float mLastx = -1, mLasty = -1, mX = -1, mY = -1;
    /**
     * The current segment's control point (cx, cy), end point (midx, midy) and start point (sx,
     * sy).
     */
    public float cx, cy;
    public float midx, midy;
    public float sx, sy;
    public float bcx, bcy;
    public float bMidx, bMidy;
    public float bsx, bsy;
    /**
     * Only the custom writeObject and readObject use this field.
     */
    public int action;
    /**
     * Transient, and readObject rebuilds it, so a deserialized instance starts with an
     * empty path.
     */
    private transient Path mPath = new Path();

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mPath = new Path();
    }
    private static final float MIN_VALID_DISTANCE = 2f;
    private float width = MIN_VALID_DISTANCE;
    /**
     * The stored width is the pen width divided by this, e.g. a pen of 10 gives about 3.03.
     */
    private static final float WIDTH_SCALE = 3.3f;
    /**
     * The fraction of the way from the last touch to the new one at which a move segment ends, or
     * at which a lift puts its control point.
     */
    public float midFactor = .58f;

    public PathHelp(float width) {
        this.width = width / WIDTH_SCALE;
    }

    /**
     * Draws a straight line instead of a curve when the control point lies within width, on both
     * axes, of the start or of the end. With width 3, a start of (0,0) and a control of (2,1) give
     * a line. Always returns true.
     */
    public boolean addToPath(Path dest) {
        dest.moveTo(sx, sy);
        if ((Math.abs(sx - cx) < width && Math.abs(sy - cy) < width)
                || (Math.abs(cx - midx) < width && Math.abs(cy - midy) < width)) {
            dest.lineTo(midx, midy);
        } else {
            dest.quadTo(cx, cy, midx, midy);
        }
        return true;
    }

    /**
     * Width and action are not part of the snapshot.
     */
    public void backup() {
        bLastX = mLastx;
        bLastY = mLasty;
        bcx = cx;
        bcy = cy;
        bX = mX;
        bY = mY;
        bMidx = midx;
        bMidy = midy;
        bsx = sx;
        bsy = sy;
        hasBackup = true;
    }

    public Path getPath() {
        return mPath;
    }

    public void onTouch(float x, float y, int eventAction, float threshold) {
        // A down resets all points to the touch, and rewind clears the path, so each new gesture
        // starts a fresh stroke.
        if (eventAction == MotionEvent.ACTION_DOWN || (eventAction & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
            mLastx = x;
            mX = mLastx;
            sx = x;
            mLasty = y;
            mY = mLasty;
            sy = y;
            mPath.rewind();
            mPath.moveTo(x, y);

        } else if (eventAction == MotionEvent.ACTION_UP || (eventAction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            // On lift the segment ends exactly at the lift point, with its control part way
            // towards it: from a last touch of (0,0), lifting at (10,0) gives control (5.8,0) and
            // end (10,0).
            cx = mLastx + (x - mLastx) * midFactor;
            cy = mLasty + (y - mLasty) * midFactor;
            midx = x;
            midy = y;
            mLastx = x;
            mLasty = y;

            // Each segment starts where the previous one ended, so the segments join without gaps.
            sx = mX;
            sy = mY;
            mX = midx;
            mY = midy;
            mPath.quadTo(cx, cy, mX, mY);
        } else {
            // the previous touch point is the control point, the curve ends part way towards the new one
            cx = mLastx;
            cy = mLasty;
            // From a last touch of (0,0), a move to (10,0) gives control (0,0) and end (5.8,0); a
            // next move to (20,0) gives control (10,0), start (5.8,0) and end (15.8,0).
            midx = mLastx + (x - mLastx) * midFactor;
            midy = mLasty + (y - mLasty) * midFactor;

            sx = mX;
            sy = mY;
            mX = midx;
            mY = midy;
            mLastx = x;
            mLasty = y;

            mPath.quadTo(cx, cy, mX, mY);
        }

    }

    public void onTouch(float x, float y, int eventAction) {
        onTouch(x, y, eventAction, MIN_VALID_DISTANCE);
    }

    public void onTouch(MotionEvent event) {
        // Uses the first pointer's coordinates and the raw action value, which can include pointer
        // index bits.
        onTouch(event.getX(), event.getY(), event.getAction());
    }

    public void pointsToRect(Rect rect, int extraOffset) {
        // The float coordinates are truncated toward zero before use, so 3.9 becomes 3.
        PanelUtils.pointsToRect((int) sx, (int) sy, (int) cx, (int) cy, (int) midx, (int) midy, rect, extraOffset);
    }

    public void restore() {
        // Without a backup taken since the last restore, the current state stays as it is.
        if (!hasBackup)
            return;
        mLastx = bLastX;
        mLasty = bLastY;
        cx = bcx;
        cy = bcy;
        mX = bX;
        mY = bY;
        midx = bMidx;
        midy = bMidy;
        sx = bsx;
        sy = bsy;
        hasBackup = false;
    }

    public void setPenWidth(float penWidth) {
        // Uses the same scaling as the constructor, so it applies to later addToPath calls.
        width = penWidth / WIDTH_SCALE;
    }

    @Override
    public boolean writeObject(SerialOutput stream) throws IOException {
        // The field order here must match readObject exactly: a version int, ten point floats, the
        // width, then action. The path and the backup fields are not written.
        stream.write(Utils.intToByteArray((int)serialVersionUID));
        stream.write(Utils.floatToByte((mLastx)));
        stream.write(Utils.floatToByte((mLasty)));
        stream.write(Utils.floatToByte((mX)));
        stream.write(Utils.floatToByte((mY)));
        stream.write(Utils.floatToByte((cx)));
        stream.write(Utils.floatToByte((cy)));
        stream.write(Utils.floatToByte((midx)));
        stream.write(Utils.floatToByte((midy)));
        stream.write(Utils.floatToByte((sx)));
        stream.write(Utils.floatToByte((sy)));
        stream.write(Utils.floatToByte((width)));
        stream.write(Utils.intToByteArray(action));

        return true;
    }

    @Override
    public boolean readObject(SerialInput stream) throws IOException {
        byte[] bytes = new byte[4];

        // version code
        Utils.readInputStreamInt(stream, bytes);

        mLastx = Utils.readInputStreamFloat(stream, bytes);
        mLasty = Utils.readInputStreamFloat(stream, bytes);
        mX = Utils.readInputStreamFloat(stream, bytes);
        mY = Utils.readInputStreamFloat(stream, bytes);
        cx = Utils.readInputStreamFloat(stream, bytes);
        cy = Utils.readInputStreamFloat(stream, bytes);
        midx = Utils.readInputStreamFloat(stream, bytes);
        midy = Utils.readInputStreamFloat(stream, bytes);
        sx = Utils.readInputStreamFloat(stream, bytes);
        sy = Utils.readInputStreamFloat(stream, bytes);
        // The width is read back already scaled, so it is not divided again.
        width = Utils.readInputStreamFloat(stream, bytes);
        action = Utils.readInputStreamInt(stream, bytes);

        return true;
    }
}
