/*
 * Draws a straight line between mFirst and mLast in one of four styles chosen by type: solid,
 * dotted, with one arrow head, or with a head at both ends. drawPolygon maps both endpoints and
 * the stroke width through one matrix. That matrix is built from the move matrix, the shape's
 * offset and scale, and the viewport, and then the method dispatches on type. polygonRect runs the
 * arrow helpers without a canvas to get the arrow's extent, pads it, and maps it through the move
 * and shape transforms. Plain lines use lineRect.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

public class LinePolygon extends Polygon {

    @Override
    public void drawPolygon(Canvas can, ShapeMatrix matrix) {
        float last_scaleX = matrix.scaleX;
        float last_scaleY = matrix.scaleY;
        Paint paint = prepareDraw(can,matrix);
        Math.abs(Math.abs(mFirst.x - mLast.x) - Math.abs(mFirst.y - mLast.y));
        // The chain runs in the same order as the other shapes: move matrix, then shape scale and
        // offset, then viewport scale and negative viewport offset.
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

        float[] points = {mFirst.x, mFirst.y};
        shapeMatrixRectF.mapPoints(points);
        float[] pts2 = {mLast.x, mLast.y};
        // The width is mapped like a length, so a width of 2 at a combined scale of 3 strokes at 6
        // pixels.
        float myWidth = shapeMatrixRectF.mapRadius(getWidth());

        paint.setStrokeWidth(myWidth);
        shapeMatrixRectF.mapPoints(pts2);

        // 4: line, 5: dotted line, 6: arrow line, 7: double arrow line
        switch (type){
            case 4:
                can.drawLine(points[0], points[1], pts2[0], pts2[1], paint);
                break;
            case 5:
                // Dash lengths follow the mapped width: a 3-pixel line gets 3 on and 6 off.
                DashPathEffect dashPathEffect = new DashPathEffect(new float[]{1.0f * myWidth, 2.0f * myWidth, 1.0f * myWidth, 2.0f * myWidth}, 1);
                paint.setPathEffect(dashPathEffect);
                can.drawLine(points[0], points[1], pts2[0], pts2[1], paint);
                break;
            case 6:
                // Endpoints are truncated to int for the arrow helpers, so an arrow can sit up to
                // a pixel off the float endpoints used by plain lines.
                drawAL(can, (int)points[0], (int)points[1], (int)pts2[0], (int)pts2[1], paint, matrix);
                break;
            case 7:
                drawBothAL(can, (int)points[0], (int)points[1], (int)pts2[0], (int)pts2[1], paint, matrix);
                break;

        }

    }

    @Override
    public boolean isFillable(){
        // A line has no interior, so no fill is offered.
        return false;
    }

    public LinePolygon(PanelManager pPanelManager) {
        super(pPanelManager);
        type = 4;
    }

    /**
     * Sets no type and no panel manager; polygonRect copes with a null manager.
     */
    public LinePolygon() {
    }

    @Override
    public Rect polygonRect() {
        if (type == 6 || type == 7) {
            Paint paint = new Paint();
            paint.setStrokeWidth(getWidth());
            RectF rectFBounds = new RectF();
            if (type == 6) {
                // Called with a null canvas, the helper is used only for the RectF it returns,
                // built from unmapped float endpoints and a fresh ShapeMatrix.
                rectFBounds = drawAL(null, mFirst.x, mFirst.y, mLast.x, mLast.y, paint, new ShapeMatrix());
            } else {
                rectFBounds = drawBothAL(null, mFirst.x, mFirst.y, mLast.x, mLast.y, paint, new ShapeMatrix());
            }
            // Padding is 5, or 10 when is4k, passed through dpiTopixel when a manager exists and
            // otherwise used as raw pixels.
            int temp = 5;
            if (PaintView.is4k) {
                temp = 10;
            }
            PanelManager manager = getPanelManager();
            if (manager != null) {
                temp = Utils.dpiTopixel(manager.getContext(), temp);
            }

            // Unlike drawPolygon, this matrix stops after the shape transform, so the bounds leave
            // out the viewport offset and scale.
            Matrix matrix = new Matrix();

            Matrix shapeMatrixRectF = new Matrix();
            matrix.postConcat(getMoveMatrix());

            shapeMatrixRectF.reset();
            ShapeMatrix shapeMatrix = getShapeMatrix();
            shapeMatrixRectF.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
            shapeMatrixRectF.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY);
            matrix.postConcat(shapeMatrixRectF);

            // Padding is added before mapping, so it grows with the shape scale: at scale 2, a
            // padding of 5 becomes 10.
            PanelUtils.rectFAddWidth(rectFBounds, temp);

            matrix.mapRect(rectFBounds);
            return PanelUtils.rectF2Rect(rectFBounds);
        } else {
            return lineRect();
        }
    }
}
