/*
 * Holds a list of eraser points as a Material that draws nothing, has an empty rect and ignores
 * transforms; its real work is persisting the points. readObject and writeObject first run
 * Material's header, then the point count as a 4-byte int, then each point as two 4-byte floats, x
 * before y. Because the two methods mirror each other, they must change together.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.serializable.SerializablePointF;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

public class Eraser extends Material {
    ArrayList<PointF> points = new ArrayList<>();
    private int width;
    private int height;

    private Paint paint;

    public Eraser() {
    }

    public void addPoint(float x, float y) {
        points.add(new SerializablePointF(x, y));
    }

    /**
     * Returns null when no point has been added yet.
     */
    public PointF getLastPoint() {
        if (points.size() >= 1) {
            return points.get(points.size() - 1);
        }
        return null;
    }

    @Override
    public Rect rect() {
        return new Rect(0, 0, 0, 0);
    }

    @Override
    public void draw(Canvas canvas, ShapeMatrix offsetMatrix) {
    }

    @Override
    public void undoTransform(ShapeMatrix matrix) {
    }

    @Override
    public void doTransform(ShapeMatrix matrix) {/*无需实现*/}

    @Override
    public void transform(Matrix matrix) {
    }

    @Override
    public boolean readObject(SerialInput input) throws IOException {
        // One 4-byte scratch buffer is reused for every int and float read.
        byte[] buf = new byte[4];
        if (!super.readObject(input)){
            return false;
        }

        // The count comes from the stream, so a count of zero (or a negative one) reads no points.
        int pointsSize = Utils.readInputStreamInt(input, buf);
        for (int i = 0; i < pointsSize; i++) {
            PointF p = new PointF();
            p.x = Utils.readInputStreamFloat(input, buf);
            p.y = Utils.readInputStreamFloat(input, buf);
            points.add(p);
        }

        return true;
    }

    @Override
    public boolean writeObject(SerialOutput output) throws IOException {
        if (!super.writeObject(output)) {
            return false;
        }

        int pointsSize = points.size();
        output.write(Utils.intToByteArray(pointsSize));

        for (int i = 0; i < pointsSize; i++) {
            PointF p = points.get(i);
            output.write(Utils.floatToByte(p.x));
            output.write(Utils.floatToByte(p.y));
        }

        return true;
    }

    @Override
    public void transform(ShapeMatrix matrix) {
    }

    /**
     * Passes a null manager up, so getPanelManager returns null for this eraser. The given paint
     * is copied rather than kept.
     */
    public Eraser(int x, int y, Paint paint) {
        super(null);
        width = x;
        height = y;
        this.paint = new Paint(paint);
    }

}
