/*
 * Draws a sphere inside the dragged rectangle as an ellipse crossed by an equator band one third
 * of its height. The lower half of the equator is solid and the upper half is dashed. drawPolygon
 * composes the move, shape and parent transforms, cuts visible erase rectangles out of the clip,
 * then draws the outline, the optional fill and the equator. A nearly square drag is snapped to a
 * circle and, while still being built, gets dashed centre guide lines. drawPolygonToPdf draws the
 * same ellipse and equator on a PDF stream from the unsnapped corners.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import com.itextpdf.text.pdf.PdfContentByte;

/**
 * 球
 */

public class SpherePolygon extends Polygon {

    final float DASH_MARGIN = 1.5f;
    int margin = 8;
    /**
     * Dash pattern {8, 12, 8, 12} with phase 1, shared by the guide lines and the back half of the
     * equator.
     */
    DashPathEffect effect = new DashPathEffect(new float[]{margin, DASH_MARGIN * margin, margin, DASH_MARGIN * margin}, 1f);

    public SpherePolygon(PanelManager panelManager) {
        super(panelManager);
        type = 8;
    }

    public SpherePolygon() {
    }

    @Override
    public void drawPolygon(Canvas canvas, ShapeMatrix parentMatrix) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(width);
        int dx = Math.abs(mFirst.x - mLast.x);
        int dy = Math.abs(mFirst.y - mLast.y);
        // Counts as a circle when the sides differ by less than 10 and both exceed 5: dx 100, dy
        // 94 becomes a 94 by 94 square, while dx 100, dy 80 stays an ellipse.
        boolean circular = Math.abs(dx - dy) < 10 && dx > 5 && dy > 5;
        if (circular) {
            dx = dx < dy ? dx : dy;
            dy = dx;
        }

        float sx = parentMatrix.scaleX;
        float sy = parentMatrix.scaleY;
        Matrix radiusMatrix = new Matrix();
        Matrix matrix = new Matrix();

        // Because each step is added with postConcat, a point is moved first, then scaled and
        // offset by the shape matrix, then scaled by the parent and shifted by minus its offset.
        // With identity move, shape scale 2 offset 10, and parent scale 1 offset 5, x = 3 becomes
        // 6, then 16, then 11.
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

        // Same shape-then-parent transform without the move matrix; each visible erase rectangle
        // is mapped with it and subtracted from the clip, leaving holes in everything drawn
        // afterwards.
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

        // mapRadius scales the stroke width by the transform, so width 4 under an overall scale of
        // 2 strokes 8 pixels.
        paint.setStrokeWidth(radiusMatrix.mapRadius(width));
        rectF = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);
        PanelManager panelManager = getPanelManager();
        if (circular && panelManager != null) {
            // 接近正方形时按正圆绘制，绘制过程中显示虚线辅助线
            Paint auxPaint = new Paint(paint);
            auxPaint.setColor(Utils.getLColor(panelManager.getPenColor()));
            auxPaint.setStrokeWidth(1);
            auxPaint.setPathEffect(effect);

            // Half the snapped side minus 2: for a side of 100 it is 48, which puts both guide
            // lines at 48 + 2 = 50 from the top-left, the circle's centre.
            int l = dx < dy ? dx : dy;
            l /= 2;
            l -= 2;
            int originX = mFirst.x < mLast.x ? mFirst.x : mLast.x;
            int originY = mFirst.y < mLast.y ? mFirst.y : mLast.y;
            rectF = new RectF(originX, originY, originX + dx, originY + dy);
            radiusMatrix.mapRect(rectF);

            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            if(isSelected()){
                Material.setSelectedPaint(getPanelManager().getContext(), paint, color);
            }
            canvas.drawOval(rectF.left, rectF.top, rectF.right, rectF.bottom, paint);
            if (fillColor != 0) {
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawOval(rectF.left, rectF.top, rectF.right, rectF.bottom, paint);
            }

            if (isBuilding()) {
                // Guide lines are placed with the panel's screen conversions rather than
                // radiusMatrix and are inset 2 pixels at each end.
                int screenLeft = (int) panelManager.toScreenPosX((float) originX);
                int screenTop = (int) panelManager.toScreenPosY((float) originY);
                int screenWidth = (int) panelManager.toScreenWidth(dx);
                int screenHalf = (int) panelManager.toScreenWidth(l);
                int screenHeight = (int) panelManager.toScreenWidth(dy);
                float lineY = screenTop + screenHalf + 2;
                canvas.drawLine(screenLeft + 2, lineY, screenWidth + screenLeft - 2, lineY, auxPaint);
                float lineX = screenLeft + screenHalf + 2;
                canvas.drawLine(lineX, screenTop + 2, lineX, screenTop + screenHeight - 2, auxPaint);
            }
        } else {
            // mapRect sets the rectangle to the bounds of its mapped corners, so it comes out
            // ordered even when the drag went up or left.
            radiusMatrix.mapRect(rectF);

            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            if(isSelected()){
                Material.setSelectedPaint(getPanelManager().getContext(), paint, color);
            }
            canvas.drawOval(rectF.left, rectF.top, rectF.right, rectF.bottom, paint);

            if (fillColor != 0) {
                paint.setAlpha(getAlpha());
                if(isSelected()){
                    Material.setSelectedPaint(getPanelManager().getContext(), paint, color);
                }
                // Keeps fillColor's RGB and replaces its alpha with getAlpha(): 0xFF336699 with
                // alpha 128 becomes 0x80336699.
                paint.setColor(fillColor & 0xffffff | getAlpha() << 24);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawOval(rectF.left, rectF.top, rectF.right, rectF.bottom, paint);
                paint.setAlpha(255);
            }
        }

        if(isSelected()){
            Material.setSelectedPaint(getPanelManager().getContext(), paint, color);
        }

        // Band centred vertically, one third of the height tall: for a height of 90 it spans top +
        // 30 to top + 60.
        float y = rectF.top + rectF.height() / 2;
        float v = rectF.height() / 6;
        RectF doubleLayer = new RectF(rectF.left, y - v, rectF.right, y + v);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        // Android sweeps clockwise from three o'clock, so 0 to 180 is the lower, front half. The
        // dash effect is set only after this arc, so only the upper half is dashed.
        canvas.drawArc(doubleLayer, 0, 180, false, paint);
        paint.setPathEffect(effect);
        canvas.drawArc(doubleLayer, 180, 180, false, paint);
    }

    @Override
    public void drawPolygonToPdf(PdfContentByte pdfCanvas, float pfx, ShapeMatrix parentMatrix) {
        // saveState and restoreState keep the styling from initPdfContentByte and the dotted setup
        // from carrying over to later shapes.
        pdfCanvas.saveState();
        initPdfContentByte(pdfCanvas, pfx, parentMatrix);

        RectF rectF = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);
        // The fill is painted as its own path first; newPath then starts empty so the ellipse
        // outline and front arc go out in one stroke().
        if (fillColor != 0) {
            pdfCanvas.ellipse(rectF.left, rectF.top, rectF.right, rectF.bottom);
            pdfCanvas.fill();
        }
        pdfCanvas.newPath();
        pdfCanvas.ellipse(rectF.left, rectF.top, rectF.right, rectF.bottom);

        float y = rectF.top + rectF.height() / 2;
        float v = rectF.height() / 6;
        RectF doubleLayer = new RectF(rectF.left, y - v, rectF.right, y + v);
        pdfCanvas.arc(doubleLayer.left, doubleLayer.top, doubleLayer.right, doubleLayer.bottom, 0, 180);
        pdfCanvas.stroke();

        setupPdfContentByteDotted(pdfCanvas);
        pdfCanvas.arc(doubleLayer.left, doubleLayer.top, doubleLayer.right, doubleLayer.bottom, 180, 180);
        pdfCanvas.stroke();

        pdfCanvas.restoreState();
    }

    @Override
    public Rect polygonRect() {
        return rectangleRect();
    }
}
