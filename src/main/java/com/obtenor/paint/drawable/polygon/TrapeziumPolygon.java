/*
 * Draws a slanted four-sided shape inside the dragged rectangle. The top edge starts a quarter of
 * the width in from the left and the bottom edge stops a quarter short of the right. drawPolygon
 * maps the drag corners through the move, shape and parent transforms and subtracts visible erase
 * rectangles from the clip. It fills the shape with fillColor when mode is 0 and always strokes
 * the outline in color.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.utils.PanelUtils;

/**
 * 梯形
 */

public class TrapeziumPolygon extends Polygon {

    final float DASH_MARGIN = 1.5f;
    int margin = 8;
    DashPathEffect effect = new DashPathEffect(new float[]{margin, DASH_MARGIN * margin, margin, DASH_MARGIN * margin}, 1f);

    public TrapeziumPolygon(PanelManager panelManager) {
        super(panelManager);
        type = 11;
    }

    public TrapeziumPolygon() {
    }

    @Override
    public void drawPolygon(Canvas canvas, ShapeMatrix parentMatrix) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(width);
        int dx = Math.abs(mFirst.x - mLast.x);
        int dy = Math.abs(mFirst.y - mLast.y);
        boolean circular = Math.abs(dx - dy) < 10;

        float sx = parentMatrix.scaleX;
        float sy = parentMatrix.scaleY;
        Matrix radiusMatrix = new Matrix();
        Matrix matrix = new Matrix();

        // postConcat order: the move matrix applies first, then the shape's scale and offset, then
        // the parent's scale and negated offset.
        radiusMatrix.postConcat(getMoveMatrix());

        matrix.reset();
        ShapeMatrix currentMatrix = getShapeMatrix();
        matrix.setTranslate(currentMatrix.offsetX, currentMatrix.offsetY);
        matrix.preScale(currentMatrix.scaleX, currentMatrix.scaleY);
        radiusMatrix.postConcat(matrix);

        matrix.reset();
        matrix.setTranslate(-parentMatrix.offsetX, -parentMatrix.offsetY);
        matrix.preScale(sx, sy);
        radiusMatrix.postConcat(matrix);

        // Same transform without the move matrix, used only to place erase rectangles, each cut
        // from the clip.
        Matrix local = new Matrix();
        local.setTranslate(currentMatrix.offsetX, currentMatrix.offsetY);
        local.preScale(currentMatrix.scaleX, currentMatrix.scaleY);
        Matrix rootMatrix = new Matrix();
        rootMatrix.setTranslate(-parentMatrix.offsetX, -parentMatrix.offsetY);
        rootMatrix.preScale(sx, sy);
        local.postConcat(rootMatrix);

        RectF rectF = new RectF();
        for (com.obtenor.paint.drawable.ShapeMaterial.EraseRectAction eraseRectAction : mErases) {
            if (!eraseRectAction.visible) continue;
            for (Rect rect : eraseRectAction.rects) {
                Rect one = new Rect(rect);
                rectF = PanelUtils.rect2RectF(one);
                local.mapRect(rectF);
                canvas.clipRect(PanelUtils.rectFtoRect(rectF, one, 0), Region.Op.DIFFERENCE);
            }
        }

        // Stroke width is scaled by the composed transform, so lines thicken when zoomed in.
        paint.setStrokeWidth(radiusMatrix.mapRadius(width));
        rectF = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);
        radiusMatrix.mapRect(rectF);

        if (mode == 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
        int cdx = (int) rectF.width();
        int cdy = (int) rectF.height();

        int top = (int) rectF.top;
        int bottom = (int) rectF.bottom;
        int left = (int) rectF.left;
        int right = (int) rectF.right;

        // A quarter of the mapped width: for a rectangle 0..200 by 0..100 it is 50, giving
        // vertices (50,0), (200,0), (150,100) and (0,100).
        int offset = cdx / 4;

        paint.setColor(fillColor);
        Path path = new Path();
        path.moveTo(left + offset, top);
        path.lineTo(right, top);
        path.lineTo(right - offset, bottom);
        path.lineTo(left, bottom);

        path.close();
        // Only mode 0 fills, using fillColor with FILL_AND_STROKE; the outline follows in color so
        // it sits on top of the fill.
        if (mode == 0) {
            canvas.drawPath(path, paint);
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }

    @Override
    public Rect polygonRect() {
        return rectangleRect();
    }
}
