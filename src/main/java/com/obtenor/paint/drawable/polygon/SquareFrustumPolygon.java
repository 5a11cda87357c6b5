/*
 * Draws a square frustum in oblique view inside the dragged rectangle: a smaller top face set back
 * above a larger bottom face. drawPolygon composes the move, shape and parent transforms and
 * subtracts erase rectangles from the clip. It then derives every vertex from the shorter mapped
 * side and fills the six-sided silhouette when mode is 0. Finally it strokes the silhouette, draws
 * the visible inner edges solid and draws the edges meeting at the hidden corner dashed.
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
 * 四四方方像截割后的物体界面端面形状
 */

public class SquareFrustumPolygon extends Polygon {

    final float DASH_MARGIN = 1.5f;
    int margin = 8;
    DashPathEffect effect = new DashPathEffect(new float[]{margin, DASH_MARGIN * margin, margin, DASH_MARGIN * margin}, 1f);

    public SquareFrustumPolygon(PanelManager panelManager) {
        super(panelManager);
        type = 14;
    }

    public SquareFrustumPolygon() {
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

        // postConcat order: move first, then the shape's scale and offset, then the parent's scale
        // and negated offset; used for the outline and the stroke width.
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

        Matrix local = new Matrix();
        local.setTranslate(currentMatrix.offsetX, currentMatrix.offsetY);
        local.preScale(currentMatrix.scaleX, currentMatrix.scaleY);
        Matrix rootMatrix = new Matrix();
        rootMatrix.setTranslate(-parentMatrix.offsetX, -parentMatrix.offsetY);
        rootMatrix.preScale(sx, sy);
        local.postConcat(rootMatrix);

        RectF rectF = new RectF();
        // Each visible erase rectangle, mapped without the move matrix, is subtracted from the
        // clip.
        for (com.obtenor.paint.drawable.ShapeMaterial.EraseRectAction eraseRectAction : mErases) {
            if (!eraseRectAction.visible) continue;
            for (Rect rect : eraseRectAction.rects) {
                Rect one = new Rect(rect);
                rectF = PanelUtils.rect2RectF(one);
                local.mapRect(rectF);
                canvas.clipRect(PanelUtils.rectFtoRect(rectF, one, 0), Region.Op.DIFFERENCE);
            }
        }

        paint.setStrokeWidth(radiusMatrix.mapRadius(width));
        rectF = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);
        radiusMatrix.mapRect(rectF);

        paint.setColor(color);
        if (mode == 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
        // All offsets derive from the shorter side: for a 200 by 160 rectangle at the origin,
        // extra is 40 and slightExtra is 20.
        int cdx = (int) rectF.width();
        int cdy = (int) rectF.height();
        paint.setColor(fillColor);
        cdx = cdx > cdy ? cdy : cdx;
        int extra = cdx / 4;
        extra *= 1;
        int slightExtra = extra / 2;

        int a, b, c, d, e, f, g, h;

        int top = (int) rectF.top;
        int left = (int) rectF.left;
        int right = (int) rectF.right;
        int bottom = (int) rectF.bottom;

        // With those numbers a=20, b=40, c=140, d=120, e=40, f=160, g=20, h=120. The top face is
        // (20,20), (40,0), (140,0), (120,20), and the hidden bottom corner (e,h) is (40,120).
        a = (int) (rectF.left + slightExtra);
        b = a + slightExtra;
        c = (int) (rectF.right - extra - slightExtra);
        d = c - slightExtra;
        e = (int) (left + extra);
        f = (int) (right - extra);
        // 后顶面与底面所在的高度
        g = (int) (rectF.top + slightExtra);
        h = (int) (rectF.bottom - extra);

        // Silhouette: top face left and back edges, right side edge, bottom face right and front
        // edges, then the left side edge back to (a,g).
        Path path = new Path();
        path.moveTo(a, g);
        path.lineTo(b, top);
        path.lineTo(c, top);
        path.lineTo(right, h);
        path.lineTo(f, bottom);
        path.lineTo(left, bottom);

        path.close();
        // In mode 0 the paint is still fillColor with FILL_AND_STROKE; the outline is then stroked
        // again in color on top.
        if (mode == 0) {
            canvas.drawPath(path, paint);
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);

        // Visible inner edges: the top face's front edge, plus its front-right corner joined to
        // the top back-right corner and to the bottom front-right corner.
        canvas.drawLine(a, g, d, g, paint);
        canvas.drawLine(d, g, c, top, paint);
        canvas.drawLine(d, g, f, bottom, paint);

        // Dashing is set only now, so the three edges meeting at the hidden corner (e,h) are
        // dashed and everything drawn earlier stays solid.
        paint.setPathEffect(effect);
        canvas.drawLine(left, bottom, e, h, paint);
        canvas.drawLine(e, h, b, top, paint);
        canvas.drawLine(e, h, right, h, paint);
    }

    @Override
    public Rect polygonRect() {
        return rectangleRect();
    }
}
