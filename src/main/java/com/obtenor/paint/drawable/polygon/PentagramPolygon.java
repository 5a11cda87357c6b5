/*
 * Draws a five-pointed star outline, optionally filled, in the box spanned by mFirst and mLast.
 * drawPolygon snaps a nearly square box to an exact square and maps it through the combined move,
 * shape and viewport matrix. It then builds the star path from the mapped rectangle's centre and
 * width. setLastPoint keeps a dragged box square, and polygonRect reuses the inherited rectangle
 * bounds.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.utils.Utils;

public class PentagramPolygon extends Polygon {

    public PentagramPolygon(PanelManager pPanelManager) {
        super(pPanelManager);
        type = 20;
    }

    public PentagramPolygon() {
    }

    @Override
    public void drawPolygon(Canvas can, ShapeMatrix matrix) {
        PanelManager manager = getPanelManager();
        // Without a panel manager the star is not drawn at all.
        if (manager == null) {
            return;
        }

        int myWidth = Math.abs(mFirst.x - mLast.x);
        int myHeight = Math.abs(mFirst.y - mLast.y);
        // snap to a square when width and height are nearly equal
        if (Math.abs(myWidth - myHeight) < 10) {
            // Only boxes larger than 5 on both sides snap, and they take the smaller side: 100 by
            // 95 becomes 95 by 95, while 8 by 3 stays as it is.
            if (myWidth > 5 && myHeight > 5) {
                if (myWidth < myHeight) {
                    myHeight = myWidth;
                } else {
                    myWidth = myHeight;
                }
            }
        }

        float last_scaleX = matrix.scaleX;
        float last_scaleY = matrix.scaleY;

        Matrix shapeMatrixPaintOnly = new Matrix();
        Matrix shapeMatrixRectF = new Matrix();
        shapeMatrixRectF.postConcat(getMoveMatrix());
        shapeMatrixPaintOnly.reset();
        ShapeMatrix shapeMatrix = getShapeMatrix();
        shapeMatrixPaintOnly.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
        shapeMatrixPaintOnly.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY);
        shapeMatrixRectF.postConcat(shapeMatrixPaintOnly);

        shapeMatrixPaintOnly.reset();
        shapeMatrixPaintOnly.setTranslate(-matrix.offsetX, -matrix.offsetY);
        shapeMatrixPaintOnly.preScale(last_scaleX, last_scaleY);
        shapeMatrixRectF.postConcat(shapeMatrixPaintOnly);

        Paint paint = prepareDraw(can, matrix);

        Utils.getLColor(manager.getPenColor());
        // The top-left corner takes the smaller of each coordinate, so dragging in any direction
        // gives the same box.
        int x = mFirst.x < mLast.x ? mFirst.x : mLast.x;
        int y = mFirst.y < mLast.y ? mFirst.y : mLast.y;
        RectF rectF = new RectF(x, y, x + myWidth, y + myHeight);
        shapeMatrixRectF.mapRect(rectF);

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        Path path = new Path();
        int starPointCount = 5;
        // The star's size follows the mapped width only; the height just places the centre. Inner
        // points sit at 0.38 of the outer radius.
        double radius = rectF.width() / 2;
        double radius2 = radius * .38;
        // step is 72, and step / 2 is 36, which puts each inner point halfway between two outer
        // ones.
        int step = 360 / starPointCount;
        float cenX = rectF.centerX();
        float cenY = rectF.centerY();
        // alternate between outer and inner points of the star
        for (int degree = 0; degree <= 360; degree += step) {
            // (degree - 90) + 90 reduces to degree. Degree 0 gives (cenX, cenY - radius), the top
            // point, and higher degrees move left because the sine is subtracted. The pass at 360
            // repeats the top point and the first inner point at 36 degrees before close.
            double startSin = cenX - radius * Math.sin(Math.PI * ((degree - 90) + 90.f) / 180);
            double startCos = cenY - radius * Math.cos(Math.PI * ((degree - 90) + 90.f) / 180);
            if (degree == 0) {
                path.moveTo((float) startSin, (float) startCos);
            } else {
                path.lineTo((float) startSin, (float) startCos);
            }
            double innerSin = cenX - radius2 * Math.sin(Math.PI * ((degree + step / 2 - 90) + 90.f) / 180);
            double innerCos = cenY - radius2 * Math.cos(Math.PI * ((degree + step / 2 - 90) + 90.f) / 180);
            path.lineTo((float) innerSin, (float) innerCos);
        }
        path.close();

        // The fill is drawn before the stroke, so the whole stroke width stays visible.
        if (fillColor != 0x0) {
            // The fill uses fillColor as given; then color and stroke style are restored for the
            // outline.
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);
            can.drawPath(path, paint);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
        }
        can.drawPath(path, paint);
    }

    /**
     * Squares the box by shortening the axis with the larger drag distance to the smaller one,
     * keeping its direction. From (0,0), dragging to (50,-30) gives distances 50 and 30, so mLast
     * becomes (30,-30).
     */
    public void setLastPoint(int pLastX, int pLastY) {
        mLast.x = pLastX;
        mLast.y = pLastY;

        float distanceX = Math.abs(mFirst.x - pLastX);
        float distanceY = Math.abs(mFirst.y - pLastY);
        // Equal distances take this branch, and x then stays where it was dragged.
        if (distanceX >= distanceY) {
            if (pLastX - mFirst.x < 0) {
                mLast.x = (int) (mFirst.x - distanceY);
            } else {
                mLast.x = (int) (mFirst.x + distanceY);
            }
        } else {
            if (pLastY - mFirst.y < 0) {
                mLast.y = (int) (mFirst.y - distanceX);
            } else {
                mLast.y = (int) (mFirst.y + distanceX);
            }
        }

    }

    @Override
    public Rect polygonRect() {
        // The star lies within the mFirst–mLast box, so the plain rectangle bounds cover it.
        return rectangleRect();
    }
}
