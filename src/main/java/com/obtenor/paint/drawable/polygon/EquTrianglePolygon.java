/*
 * Draws an isosceles triangle with its apex at mFirst and a horizontal base running from mLast to
 * a third point mirrored across mFirst's x. It maps the three points through the same move, shape
 * and view matrix chain as the other polygons. It then rotates them by getAngle around the centre
 * of baseRect and closes them into one path, which is filled when fillColor is set and then
 * stroked.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Polygon;

public class EquTrianglePolygon extends Polygon {

    @Override
    public void drawPolygon(Canvas canvas, ShapeMatrix drawMatrix) {
        float oldScaleX = drawMatrix.scaleX;
        float oldScaleY = drawMatrix.scaleY;

        //正三角形绘制
        Paint mPolygonPaint = prepareDraw(canvas, drawMatrix);

        boolean isRegular = Math.abs(Math.abs(mFirst.x - mLast.x) - Math.abs(mFirst.y - mLast.y)) < 10;//是否正矩形

        Matrix transform = new Matrix();
        Matrix canvasMat = new Matrix();
        canvasMat.postConcat(getMoveMatrix());
        transform.reset();
        ShapeMatrix rectMatrix = getShapeMatrix();
        transform.setTranslate(rectMatrix.offsetX, rectMatrix.offsetY);
        transform.preScale(rectMatrix.scaleX, rectMatrix.scaleY);
        canvasMat.postConcat(transform);

        transform.reset();
        transform.setTranslate(-drawMatrix.offsetX, -drawMatrix.offsetY);
        transform.preScale(oldScaleX, oldScaleY);
        canvasMat.postConcat(transform);


        // mThird mirrors mLast across mFirst's x: first (100,50) and last (140,120) give dx = 40
        // and a third point of (60,120). The point is written back to the shape on every draw.
        int dx = getLastPoint().x - getFirstPoint().x;
        mThird.y = mLast.y;
        mThird.x = mLast.x - dx * 2;

        Rect rect = baseRect();

        int centerX = rect.left + rect.width() / 2;
        int centerY = rect.top + rect.height() / 2;
        // The rotation is appended last, so it turns the already-mapped points about the centre of
        // baseRect.
        canvasMat.postRotate((getAngle()), centerX, centerY);
        //绘制路径
        Path path = new Path();
        //开始点
        float[] points = new float[2];
        points[0] = mFirst.x;
        points[1] = mFirst.y;
        canvasMat.mapPoints(points);
        path.moveTo(points[0], points[1]);
        //第二个点
        points[0] = mLast.x;
        points[1] = mLast.y;
        canvasMat.mapPoints(points);
        path.lineTo(points[0], points[1]);

        //第三个点
        points[0] = mThird.x;
        points[1] = mThird.y;
        canvasMat.mapPoints(points);
        path.lineTo(points[0], points[1]);
        //闭合路径
        path.close();

        int shapeAlpha = getAlpha();
        // The fill is drawn before the stroke on the same path, so the whole stroke stays visible.
        if (fillColor != 0) {
            mPolygonPaint.setStyle(Paint.Style.FILL);
            mPolygonPaint.setColor(fillColor);
            // The fill alpha is the fill colour's alpha scaled by the shape alpha, using integer
            // division: 128 * 200 / 255 = 100.
            mPolygonPaint.setAlpha(Color.alpha(fillColor) * shapeAlpha / 255);
            canvas.drawPath(path, mPolygonPaint);
        }

        // setColor also replaces the alpha set for the fill, so the stroke uses the alpha stored
        // in color.
        mPolygonPaint.setColor(color);
        mPolygonPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, mPolygonPaint);
    }

    @Override
    public Rect polygonRect() {
        return triangleRect();
    }

    public EquTrianglePolygon() {
    }

    public EquTrianglePolygon(PanelManager manager) {
        super(manager);
        type = 2;
    }
}
