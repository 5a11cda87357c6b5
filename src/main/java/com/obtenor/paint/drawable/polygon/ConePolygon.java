/*
 * Draws a cone inside the box spanned by mFirst and mLast: a triangle from the top centre down to
 * a base line, closed by an ellipse whose lower half is solid and upper half dashed. On screen,
 * near-square boxes snap and the corners are mapped through the move, shape and view matrices.
 * Visible erase rects are clipped out, then the shape is filled with fillColor and outlined with
 * color. The PDF export repeats the same geometry on a PdfContentByte with unmapped, unsnapped
 * corners. Bounds come from rectangleRect.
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
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.utils.PanelUtils;

import com.itextpdf.text.pdf.PdfContentByte;

public class ConePolygon extends Polygon {

    /**
     * Together with DASH_MARGIN this builds the dash pattern for the hidden half of the base
     * ellipse: 8 on, 12 off, with phase 1.
     */
    int margin = 8;
    final float DASH_MARGIN = 1.5f;

    DashPathEffect effect =
            new DashPathEffect(new float[]{margin, DASH_MARGIN * margin, margin, DASH_MARGIN * margin}, 1);

    public ConePolygon() {

    }

    public ConePolygon(PanelManager pm) {
        super(pm);
        this.type = 12;
    }

    @Override
    public void drawPolygon(Canvas canvas, ShapeMatrix vsm) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        int w, h;
        w = Math.abs(mFirst.x - mLast.x);
        h = Math.abs(mFirst.y - mLast.y);

        // Sides that are within 10 of each other, with both over 5, snap to the smaller one, which
        // gives the cone a square box.
        if (Math.abs(w - h) < 10 && w > 5 && h > 5) {
            if (w < h) {
                h = w;
            } else {
                w = h;
            }
        }
        float sX = vsm.scaleX;
        float sY = vsm.scaleY;

        // shapeShowMatrix places the cone on screen. mShowMatrix is the same shape-then-view chain
        // without the move matrix, and it is used only for the erase rects.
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

        Matrix mShowMatrix = new Matrix();
        Matrix translateM = new Matrix();
        translateM.setTranslate(sm.offsetX, sm.offsetY);
        translateM.preScale(sm.scaleX, sm.scaleY);
        mShowMatrix.postConcat(translateM);
        translateM = new Matrix();
        translateM.setTranslate(-vsm.offsetX, -vsm.offsetY);
        translateM.preScale(sX, sY);
        mShowMatrix.postConcat(translateM);

        RectF r = new RectF();
        // Each rect of a visible erase action is mapped to the screen, rounded back to a Rect and
        // clipped out with DIFFERENCE, so the drawing below skips erased areas. Hidden actions are
        // ignored.
        for (ShapeMaterial.EraseRectAction e : mErases) {
            if (!e.visible) {
                continue;
            }
            for (Rect ro : e.rects) {

                Rect r2 = new Rect(ro);

                r = PanelUtils.rect2RectF(r2);
                mShowMatrix.mapRect(r);
                r2 = PanelUtils.rectFtoRect(r, r2, 0);
                canvas.clipRect(r2, Region.Op.DIFFERENCE);
            }
        }

        // mapRadius scales the stroke width by the combined zoom of the matrix chain.
        paint.setStrokeWidth(shapeShowMatrix.mapRadius(width));

        final float[] firstFloat = new float[2];
        firstFloat[0] = mFirst.x;
        firstFloat[1] = mFirst.y;
        final float[] lastFloat = new float[2];
        // The far corner is rebuilt from the possibly snapped w and h, in the direction of mLast,
        // so snapping keeps mFirst fixed.
        lastFloat[0] = mFirst.x + (mLast.x >= mFirst.x ? w : -w);
        lastFloat[1] = mFirst.y + (mLast.y >= mFirst.y ? h : -h);

        shapeShowMatrix.mapPoints(firstFloat);
        shapeShowMatrix.mapPoints(lastFloat);
        RectF rectTmp = new RectF(firstFloat[0], firstFloat[1], lastFloat[0],
                lastFloat[1]);

        {
            // The mapped corners are sorted so the box has left below right and top below bottom,
            // whatever the drag direction.
            float rec_l = firstFloat[0];
            float rec_r = lastFloat[0];
            float rec_t = firstFloat[1];
            float rec_b = lastFloat[1];
            if (rec_l >= rec_r) {
                float tmp1 = rec_l;
                rec_l = rec_r;
                rec_r = tmp1;
            }

            if (rec_t >= rec_b) {
                float tmp1 = rec_t;
                rec_t = rec_b;
                rec_b = tmp1;
            }

            rectTmp = new RectF(rec_l, rec_t, rec_r, rec_b);

        }
        w = (int) shapeShowMatrix.mapRadius(w);
        h = (int) shapeShowMatrix.mapRadius(h);
        paint.setColor((int) color);
        boolean fillSphere = false;
        if (fillColor != 0) {
            paint.setStyle(Paint.Style.FILL);
            fillSphere = true;
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        float rec_h = rectTmp.height();

        // bt_radius is the y of the base line, one eighth of the height above the bottom, and top
        // holds the x of the apex at the horizontal centre. For a box from y 0 to 80, bt_radius is
        // 70 and the base ellipse spans 60 to 80, so the triangle's base corners meet the
        // ellipse's left and right ends.
        int bt_radius = (int) (rectTmp.bottom - rec_h / 8);

        int top = (int) (rectTmp.left + rectTmp.width() / 2);

        paint.setAlpha(getAlpha());
        if (isSelected()) {
            Material.setSelectedPaint(getPanelManager().getContext(), paint,
                    color);
        }
        // This colour replaces any colour chosen above, including one set by the selection
        // styling. It keeps getAlpha() as the alpha and takes its RGB from fillColor.
        paint.setColor((getAlpha() << 24) | (fillColor & 0x00FFFFFF));
        Path path = new Path();

        path.moveTo(top, rectTmp.top);
        path.lineTo(rectTmp.right, bt_radius);
        path.lineTo(rectTmp.left, bt_radius);
        path.close();

        // In fill mode the triangle and the lower half of the ellipse are filled. Filling an arc
        // without its centre covers the half-ellipse up to its chord.
        if (fillSphere) {
            canvas.drawPath(path, paint);
        }

        float sphere_top = rectTmp.bottom - rec_h / 4;
        RectF sphere_rectTmp = new RectF(rectTmp.left, sphere_top,
                rectTmp.right, rectTmp.bottom);

        if (fillSphere) {
            canvas.drawArc(sphere_rectTmp, 0, 180, false, paint);
        }

        // The outline is drawn only for a non-zero color, fully opaque. It covers the two slanted
        // sides, then the solid arc from 0 to 180 degrees, then the arc from 180 to 360. The dash
        // effect is set just before that last arc, so only the last arc is dashed.
        if (color != 0) {
            paint.setColor(color);
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.STROKE);
            path = new Path();

            path.moveTo(rectTmp.left, bt_radius);
            path.lineTo(top, rectTmp.top);
            path.lineTo(rectTmp.right, bt_radius);
            canvas.drawPath(path, paint);

            canvas.drawArc(sphere_rectTmp, 0, 180, false, paint);

            paint.setPathEffect(effect);

            canvas.drawArc(sphere_rectTmp, 180, 180, false, paint);
        }

        return;
    }

    @Override
    public void drawPolygonToPdf(PdfContentByte canvas, float density, ShapeMatrix vsm) {
        // saveState and restoreState bracket the export, so the dotted setup and other state
        // changes stay within this shape.
        canvas.saveState();
        initPdfContentByte(canvas, density, vsm);
        canvas.newPath();
        // The corners go in unmapped and unsnapped, after initPdfContentByte has prepared the
        // content byte.
        final float[] firstFloat = new float[2];
        firstFloat[0] = mFirst.x;
        firstFloat[1] = mFirst.y;
        final float[] lastFloat = new float[2];
        lastFloat[0] = mLast.x;
        lastFloat[1] = mLast.y;
        RectF rectTmp = new RectF(firstFloat[0], firstFloat[1], lastFloat[0],
                lastFloat[1]);

        {
            float rec_l = firstFloat[0];
            float rec_r = lastFloat[0];
            float rec_t = firstFloat[1];
            float rec_b = lastFloat[1];
            if (rec_l >= rec_r) {
                float tmp = rec_l;
                rec_l = rec_r;
                rec_r = tmp;
            }

            if (rec_t >= rec_b) {
                float tmp = rec_t;
                rec_t = rec_b;
                rec_b = tmp;
            }

            rectTmp = new RectF(rec_l, rec_t, rec_r, rec_b);

        }

        // For a non-zero fillColor, the triangle and the 0-to-180 arc are built into one path and
        // filled together.
        if (fillColor != 0) {

            float rec_h = rectTmp.height();

            int bt_radius = (int) (rectTmp.bottom - rec_h / 8);

            int top = (int) (rectTmp.left + rectTmp.width() / 2);

            canvas.newPath();
            canvas.moveTo(top, rectTmp.top);
            canvas.lineTo(rectTmp.right, bt_radius);
            canvas.lineTo(rectTmp.left, bt_radius);
            canvas.closePath();

            float sphere_top = rectTmp.bottom - rec_h / 4;
            RectF sphere_rectTmp = new RectF(rectTmp.left, sphere_top,
                    rectTmp.right, rectTmp.bottom);

            canvas.arc(sphere_rectTmp.left, sphere_rectTmp.top,
                    sphere_rectTmp.right, sphere_rectTmp.bottom, 0, 180);
            canvas.fill();
        }

        // The outline recomputes the same base line and apex x. It strokes the two sides, then the
        // 0-to-180 arc, and calls setupPdfContentByteDotted only before the 180-to-180 arc, so
        // only that arc is dotted.
        float rec_h = rectTmp.height();

        int bt_radius = (int) (rectTmp.bottom - rec_h / 8);

        int top = (int) (rectTmp.left + rectTmp.width() / 2);
        canvas.moveTo(rectTmp.left, bt_radius);
        canvas.lineTo(top, rectTmp.top);
        canvas.lineTo(rectTmp.right, bt_radius);
        canvas.stroke();

        float sphere_top = rectTmp.bottom - rec_h / 4;
        RectF sphere_rectTmp = new RectF(rectTmp.left, sphere_top,
                rectTmp.right, rectTmp.bottom);

        canvas.arc(sphere_rectTmp.left, sphere_rectTmp.top,
                sphere_rectTmp.right, sphere_rectTmp.bottom, 0, 180);
        canvas.stroke();
        setupPdfContentByteDotted(canvas);
        canvas.arc(sphere_rectTmp.left, sphere_rectTmp.top,
                sphere_rectTmp.right, sphere_rectTmp.bottom, 180, 180);
        canvas.stroke();
        canvas.restoreState();
    }

    @Override
    public Rect polygonRect() {
        return rectangleRect();
    }

}
