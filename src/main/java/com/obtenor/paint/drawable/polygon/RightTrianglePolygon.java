/*
 * Draws a right triangle from mFirst and mLast, with the right angle at a third point. That point
 * shares mLast's y and lies left of mLast by the width between the first and last points. It is
 * stored in mThird on every draw. All three points are then mapped through the move, shape and
 * view transforms and stroked, with the fill painted on top when a fill colour is set.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Polygon;

public class RightTrianglePolygon extends Polygon {
    public RightTrianglePolygon(PanelManager manager) {
        super(manager);
        type = 3;
    }

    public RightTrianglePolygon(){
        super();
    }

    @Override
    public void drawPolygon(Canvas canvas, ShapeMatrix scale){

        float mScale = scale.scaleX;
        float mScaleY = scale.scaleY;

        Paint paint = prepareDraw(canvas, scale);
        if( Math.abs(Math.abs(mFirst.x - mLast.x) - Math.abs(mFirst.y - mLast.y)) < 10 ){
        }

        Matrix m = new Matrix();
        Matrix tempM = new Matrix();
        m.postConcat(getMoveMatrix());
        tempM.reset();
        ShapeMatrix sMatrix = getShapeMatrix();
        tempM.setTranslate(sMatrix.offsetX, sMatrix.offsetY);
        tempM.preScale(sMatrix.scaleX, sMatrix.scaleY);
        m.postConcat(tempM);
        tempM.reset();
        tempM.setTranslate(-scale.offsetX, -scale.offsetY);
        tempM.preScale(mScale, mScaleY);
        m.postConcat(tempM);
        Matrix drawMatrix = m;

        // mThird lies ori_width to the left of mLast; e.g. last (60,80) with a width of 50 gives
        // (10,80).
        int ori_width = getLastPoint().x - getFirstPoint().x;
        mThird.y = mLast.y;
        mThird.x = mLast.x - ori_width;

        Path newPath = new Path();
        float[] pt = new float[2];
        pt[0] = mFirst.x;
        pt[1] = mFirst.y;
        drawMatrix.mapPoints(pt);

        newPath.moveTo(pt[0], pt[1]);
        pt[0] = mLast.x;
        pt[1] = mLast.y;
        drawMatrix.mapPoints(pt);
        newPath.lineTo(pt[0], pt[1]);
        pt[0] = mThird.x;
        pt[1] = mThird.y;
        drawMatrix.mapPoints(pt);
        newPath.lineTo(pt[0], pt[1]);
        newPath.close();

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawPath(newPath, paint);
        // The fill is painted after the outline, in the fill colour.
        if( fillColor != 0 ){
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawPath(newPath, paint);
        }

    }

    @Override
    public Rect polygonRect(){

        return triangleRect();
    }
}
