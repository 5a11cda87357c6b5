/*
 * Draws an ellipse, or a circle, in the box spanned by the corner points mFirst and mLast. The
 * corners are mapped to the screen through the move, shape and view matrices. The shape is then
 * stroked in color and, when fillColor is not 0, filled. Near-square boxes snap to a circle, and
 * while such a circle is still being built a dashed cross is drawn through its middle. Bounds come
 * from rectangleRect.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.utils.Utils;

public class CirclePolygon extends Polygon {
    public CirclePolygon() {
    }

    public CirclePolygon(PanelManager pm) {
        super(pm);
        this.type = 1;
    }

    @Override
    public void drawPolygon(Canvas canvas, ShapeMatrix vsm) {
        PanelManager pm = getPanelManager();
        if (pm == null) {
            return;
        }
        // Width and height that are within 10 of each other, with both over 5, snap to the smaller
        // value. For example, corners (0,0) and (100,95) give w=h=95, while (0,0) and (100,80)
        // keep 100 by 80.
        int w = Math.abs(mFirst.x - mLast.x);
        int h = Math.abs(mFirst.y - mLast.y);
        if (Math.abs(w - h) < 10 && w > 5 && h > 5) {
            if (w < h) {
                h = w;
            } else {
                w = h;
            }
        }
        float sX = vsm.scaleX;
        float sY = vsm.scaleY;

        // The matrices are post-concatenated, so a point is first moved by the move matrix, then
        // scaled by the shape scale and shifted by the shape offset, then scaled by the view scale
        // and shifted by minus the view offset.
        Matrix shapeShowMatrix = new Matrix();
        Matrix tmp = new Matrix();

        shapeShowMatrix.postConcat(getMoveMatrix());

        tmp.reset();
        ShapeMatrix sm = getShapeMatrix();
        tmp.setTranslate(sm.offsetX, sm.offsetY);
        tmp.preScale(sm.scaleX, sm.scaleY);
        shapeShowMatrix.postConcat(tmp);

        tmp.reset();
        tmp.setTranslate(-vsm.offsetX, -vsm.offsetY);
        tmp.preScale(sX, sY);
        shapeShowMatrix.postConcat(tmp);

        Paint paint = prepareDraw(canvas, vsm);

        float biggest = Utils.dpiTopixel(pm.getContext(), 5);
        // Unsnapped or small shapes are drawn as the ellipse spanned by the raw corners. Note that
        // biggest is 5 dp converted to pixels but is compared with w and h in shape units.
        if (w != h || ((float) w) <= biggest || ((float) h) <= biggest) {
            RectF oval = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);
            shapeShowMatrix.mapRect(oval);

            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawOval(oval.left, oval.top, oval.right, oval.bottom, paint);

            // The fill is drawn after the stroke and only for a non-zero fillColor, so 0 means
            // outline only.
            if (fillColor != 0) {
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawOval(oval.left, oval.top, oval.right, oval.bottom, paint);
            }

            return;
        }

        // The snapped circle is anchored at the smaller corner coordinates, so dragging in any
        // direction yields the same square box.
        int radius = w / 2;
        int left = mFirst.x < mLast.x ? mFirst.x : mLast.x;
        int top = mFirst.y < mLast.y ? mFirst.y : mLast.y;

        RectF oval = new RectF(left, top, left + w, top + h);
        shapeShowMatrix.mapRect(oval);

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(oval.left, oval.top, oval.right, oval.bottom, paint);

        if (fillColor != 0) {
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawOval(oval.left, oval.top, oval.right, oval.bottom, paint);
        }

        if (!isBuilding()) {
            return;
        }

        // The dashed cross is inset by l at each end, and its position comes from the panel's
        // screen conversions rather than shapeShowMatrix. Its radius comes from incl, which is two
        // units below w/2: w=95 gives radius 47 and incl 45.
        float l = 2;
        int incl = radius - 2;
        paint.setColor(color);
        paint.setAlpha(170); // #aa
        paint.setStrokeWidth(Utils.dpiTopixel(pm.getContext(), 1));
        paint.setPathEffect(new DashPathEffect(new float[]{l, l * 1.5f, l, l * 1.5f}, 1));
        left = (int) pm.toScreenPosX(left);
        top = (int) pm.toScreenPosY(top);
        w = (int) pm.toScreenWidth(w);
        radius = (int) pm.toScreenWidth(incl);
        h = (int) pm.toScreenWidth(h);
        canvas.drawLine(left + l, top + radius + l, left + w - l, top + radius + l, paint);
        canvas.drawLine(left + radius + l, top + l, left + radius + l, top + h - l, paint);
    }

    @Override
    public Rect polygonRect() {
        return rectangleRect();
    }

}
