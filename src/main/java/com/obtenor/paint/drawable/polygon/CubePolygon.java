/*
 * Draws a box seen at an angle inside the rectangle spanned by mFirst and mLast. The silhouette is
 * a hexagon made by cutting the top-left and bottom-right corners. Inside it, the front face and
 * one connector are solid, while the three hidden back edges are dashed. On screen the corners
 * pass through the move, shape and view matrices, visible erase rects are clipped out, and the box
 * is filled and outlined. The PDF export repeats the same geometry on a PdfContentByte with
 * unmapped corners. Bounds come from rectangleRect.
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

public class CubePolygon extends Polygon {
    /**
     * The dash pattern for the hidden edges is 8 on, 12 off, with phase 1.
     */
    int margin = 8;
    final float DASH_MARGIN = 1.5f;
    DashPathEffect effect = new DashPathEffect(new float[]{margin, DASH_MARGIN * margin, margin, DASH_MARGIN * margin}, 1);

    public CubePolygon() {
    }

    public CubePolygon(PanelManager pm) {
        super(pm);
        this.type = 8;
    }

    @Override
    public void drawPolygon(Canvas canvas, ShapeMatrix vsm) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth((float) this.width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        int w = Math.abs(this.mFirst.x - this.mLast.x);
        int h = Math.abs(this.mFirst.y - this.mLast.y);
        // Sides that are within 10 of each other, with both over 5, snap to the smaller one.
        // Snapping only affects w and h, which feed the depth padding below; the box itself is
        // taken from the raw corners.
        if (Math.abs(w - h) < 10 && w > 5 && h > 5) {
            if (w < h) {
                h = w;
            } else {
                w = h;
            }
        }

        float sX = vsm.scaleX;
        float sY = vsm.scaleY;
        // The matrix chain applies the move matrix, then the shape scale and offset, then the view
        // scale and minus the view offset.
        Matrix shapeShowMatrix = new Matrix();
        Matrix tmp = new Matrix();
        shapeShowMatrix.postConcat(this.getMoveMatrix());
        tmp.reset();
        ShapeMatrix sm = this.getShapeMatrix();
        tmp.setTranslate(sm.offsetX, sm.offsetY);
        tmp.preScale(sm.scaleX, sm.scaleY);
        shapeShowMatrix.postConcat(tmp);
        tmp.reset();
        tmp.setTranslate(-vsm.offsetX, -vsm.offsetY);
        tmp.preScale(sX, sY);
        shapeShowMatrix.postConcat(tmp);
        // mShowMatrix is the same chain without the move matrix, used only to map the erase rects.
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
        // clipped out with DIFFERENCE, so later drawing skips erased areas.
        for (ShapeMaterial.EraseRectAction e : this.mErases) {
            if (e.visible) {
                for (Rect ro : e.rects) {
                    Rect r2 = new Rect(ro);
                    r = PanelUtils.rect2RectF(r2);
                    mShowMatrix.mapRect(r);
                    r2 = PanelUtils.rectFtoRect(r, r2, 0);
                    canvas.clipRect(r2, Region.Op.DIFFERENCE);
                }
            }
        }

        paint.setStrokeWidth(shapeShowMatrix.mapRadius((float) this.width));
        float[] firstFloat = new float[]{(float) this.mFirst.x, (float) this.mFirst.y};
        float[] lastFloat = new float[]{(float) this.mLast.x, (float) this.mLast.y};
        shapeShowMatrix.mapPoints(firstFloat);
        shapeShowMatrix.mapPoints(lastFloat);

        float rec_l;
        float rec_r;
        float rec_t;
        float rec_b;
        // The mapped corners are sorted so rec_l is at most rec_r and rec_t is at most rec_b,
        // regardless of drag direction.
        if (firstFloat[0] < lastFloat[0]) {
            rec_l = firstFloat[0];
            rec_r = lastFloat[0];
        } else {
            rec_l = lastFloat[0];
            rec_r = firstFloat[0];
        }

        if (firstFloat[1] < lastFloat[1]) {
            rec_t = firstFloat[1];
            rec_b = lastFloat[1];
        } else {
            rec_t = lastFloat[1];
            rec_b = firstFloat[1];
        }

        RectF rectTmp = new RectF(rec_l, rec_t, rec_r, rec_b);
        // mapRadius converts w and h to screen units, so the depth follows the zoom.
        w = (int)shapeShowMatrix.mapRadius((float)w);
        h = (int)shapeShowMatrix.mapRadius((float)h);
        paint.setColor((int)this.color);
        // With a fill colour the hexagon is filled and stroked in one pass; otherwise it is only
        // stroked.
        if (this.fillColor != 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        paint.setAlpha(this.getAlpha());
        if (this.isSelected()) {
            Material.setSelectedPaint(this.getPanelManager().getContext(), paint, (int)this.color);
        }

        // This replaces the colour set above, including any selection styling, with getAlpha() as
        // the alpha and the RGB of fillColor. When fillColor is 0, the hexagon below is therefore
        // stroked in zero RGB at that alpha.
        paint.setColor((this.getAlpha() << 24) | this.fillColor & 16777215);

        int fixedPadding;
        if (w > h) {
            fixedPadding = h;
        } else {
            fixedPadding = w;
        }

        // padding is the depth: a quarter of the shorter side, using integer division. At scale 1,
        // a 100 by 80 box gives 20. The front face then spans left to right-20 and top+20 to
        // bottom, and the back face spans left+20 to right and top to bottom-20.
        int padding = fixedPadding / 4 * 1;
        rec_l = rectTmp.left;
        rec_t = rectTmp.top;
        rec_r = rectTmp.right;
        rec_b = rectTmp.bottom;
        int rectTmp_left = (int)(rec_l + (float)padding);
        int rectTmp_right = (int)rec_r - padding;
        int rectTmp_top = (int)rec_t + padding;
        int rectTmp_bottom = (int)(rec_b - (float)padding);
        // The silhouette path visits six points in order. It runs along the back top edge and back
        // right edge, then the bottom-right cut, the front bottom edge and the front left edge,
        // and closes through the top-left cut.
        Path path = new Path();
        path.moveTo((float)rectTmp_left, rec_t);
        path.lineTo(rec_r, rec_t);
        path.lineTo(rec_r, (float)rectTmp_bottom);
        path.lineTo((float)rectTmp_right, rec_b);
        path.lineTo(rec_l, rec_b);
        path.lineTo(rec_l, (float)rectTmp_top);
        path.close();
        canvas.drawPath(path, paint);
        // The opaque outline is drawn only for a non-zero color. It strokes the silhouette, then
        // the front face's top and right edges and the top-right connector as solid lines. With
        // the dash effect it then draws the three hidden edges that meet at the back corner
        // (left+padding, bottom-padding).
        if (this.color != 0) {
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(this.color);
            canvas.drawPath(path, paint);
            canvas.drawLine(rec_l, (float)rectTmp_top, (float)rectTmp_right, (float)rectTmp_top, paint);
            canvas.drawLine((float)rectTmp_right, (float)rectTmp_top, (float)rectTmp_right, rec_b, paint);
            canvas.drawLine((float)rectTmp_right, (float)rectTmp_top, rec_r, rec_t, paint);
            paint.setPathEffect(this.effect);
            canvas.drawLine(rec_l, rec_b, (float)rectTmp_left, (float)rectTmp_bottom, paint);
            canvas.drawLine((float)rectTmp_left, (float)rectTmp_bottom, rec_r, (float)rectTmp_bottom, paint);
            canvas.drawLine((float)rectTmp_left, (float)rectTmp_bottom, (float)rectTmp_left, rec_t, paint);
        }

    }

    @Override
    public void drawPolygonToPdf(PdfContentByte canvas, float density, ShapeMatrix vsm) {
        // saveState and restoreState keep the dotted setup and other state changes within this
        // shape.
        canvas.saveState();
        initPdfContentByte(canvas, density, vsm);
        canvas.newPath();
        // The raw corners are used unmapped and are only sorted into left, right, top and bottom.
        float[] firstFloat = new float[]{(float) this.mFirst.x, (float) this.mFirst.y};
        float[] lastFloat = new float[]{(float) this.mLast.x, (float) this.mLast.y};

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

        RectF rectTmp = new RectF(rec_l, rec_t, rec_r, rec_b);
        // The depth is a quarter of the shorter side in shape units. Snapping never changes the
        // shorter side, so this matches the on-screen depth before zoom.
        int w = Math.abs(this.mFirst.x - this.mLast.x);
        int h = Math.abs(this.mFirst.y - this.mLast.y);
        int fixedPadding;
        if (w > h) {
            fixedPadding = h;
        } else {
            fixedPadding = w;
        }

        int padding = fixedPadding / 4 * 1;
        rec_l = rectTmp.left;
        rec_t = rectTmp.top;
        rec_r = rectTmp.right;
        rec_b = rectTmp.bottom;
        int rectTmp_left = (int) (rec_l + (float) padding);
        int rectTmp_right = (int) rec_r - padding;
        int rectTmp_top = (int) rec_t + padding;
        int rectTmp_bottom = (int) (rec_b - (float) padding);
        // For a non-zero fillColor, the silhouette is filled as its own path before the outline is
        // built.
        if (this.fillColor != 0) {
            canvas.newPath();
            canvas.moveTo((float) rectTmp_left, rec_t);
            canvas.lineTo(rec_r, rec_t);
            canvas.lineTo(rec_r, (float) rectTmp_bottom);
            canvas.lineTo((float) rectTmp_right, rec_b);
            canvas.lineTo(rec_l, rec_b);
            canvas.lineTo(rec_l, (float) rectTmp_top);
            canvas.closePath();
            canvas.fill();
        }

        // The silhouette and the front top edge share one stroke. closePath ends the hexagon, and
        // moveTo then starts a second subpath in the same path.
        canvas.moveTo((float) rectTmp_left, rec_t);
        canvas.lineTo(rec_r, rec_t);
        canvas.lineTo(rec_r, (float) rectTmp_bottom);
        canvas.lineTo((float) rectTmp_right, rec_b);
        canvas.lineTo(rec_l, rec_b);
        canvas.lineTo(rec_l, (float) rectTmp_top);
        canvas.closePath();
        canvas.moveTo(rec_l, (float) rectTmp_top);
        canvas.lineTo((float) rectTmp_right, (float) rectTmp_top);
        canvas.stroke();
        canvas.moveTo((float) rectTmp_right, (float) rectTmp_top);
        canvas.lineTo((float) rectTmp_right, rec_b);
        canvas.stroke();
        canvas.moveTo((float) rectTmp_right, (float) rectTmp_top);
        canvas.lineTo(rec_r, rec_t);
        canvas.stroke();
        // Dotted mode is switched on only after every solid edge has been stroked, so only the
        // three hidden back edges are dotted.
        this.setupPdfContentByteDotted(canvas);
        canvas.moveTo(rec_l, rec_b);
        canvas.lineTo((float) rectTmp_left, (float) rectTmp_bottom);
        canvas.stroke();
        canvas.moveTo((float) rectTmp_left, (float) rectTmp_bottom);
        canvas.lineTo(rec_r, (float) rectTmp_bottom);
        canvas.stroke();
        canvas.moveTo((float) rectTmp_left, (float) rectTmp_bottom);
        canvas.lineTo((float) rectTmp_left, rec_t);
        canvas.stroke();
        canvas.restoreState();
    }

    @Override
    public Rect polygonRect() {
        return this.rectangleRect();
    }
}
