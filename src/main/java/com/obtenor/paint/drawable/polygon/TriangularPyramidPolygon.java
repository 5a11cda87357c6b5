/*
 * Draws a triangular pyramid inside the box spanned by the shape's first and last points, on an
 * Android canvas and into a PDF content stream. The canvas path maps the box through the move
 * matrix, the shape's own transform and the view transform, and clips out visible erase
 * rectangles. It then fills a four-sided outline, draws one inner edge, and draws a dashed hidden
 * base edge. The PDF path derives the same four corners from the sorted, unmapped box and draws
 * them inside a saved and restored graphics state.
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

public class TriangularPyramidPolygon extends Polygon {
    /**画虚线，虚线间隔参数  */
    int margin = 8;
    /**虚线间距1.5倍  */
    final float DASH_MARGIN = 1.5f;
    /**虚线样式  */
    DashPathEffect effect = new DashPathEffect(
            new float[]{margin, margin * DASH_MARGIN, margin, margin * DASH_MARGIN}, 1);

    public TriangularPyramidPolygon() {
    }

    @Override
    public void drawPolygon(Canvas canvas, ShapeMatrix shapeMatrix) {
        int alpha = 1;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(width);

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (Math.abs(Math.abs(mFirst.x - mLast.x) - Math.abs(mFirst.y - mLast.y)) < 10) {
        }

        float unitMatrixScaleX = shapeMatrix.scaleX;
        float unitMatrixScaleY = shapeMatrix.scaleY;
        Matrix matrix = new Matrix(); // 作图用的用matrix
        Matrix scaleMatrix = new Matrix(); // 变换用到的matrix
        // Each postConcat appends a later step: move first, then the shape's own offset and scale,
        // then the canvas offset and scale.
        scaleMatrix.postConcat(getMoveMatrix()); // 添加行动轨迹
        matrix.reset(); // 本身缩放平移
        ShapeMatrix shapeMatrix1 = getShapeMatrix();
        matrix.setTranslate(shapeMatrix1.offsetX, shapeMatrix1.offsetY);
        matrix.preScale(shapeMatrix1.scaleX, shapeMatrix1.scaleY);
        scaleMatrix.postConcat(matrix);
        matrix.reset(); // 画布本身平移
        matrix.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY);
        matrix.preScale(unitMatrixScaleX, unitMatrixScaleY);

        scaleMatrix.postConcat(matrix); //变换完成

        // Omits the move matrix, so erase rectangles follow only the shape's own transform and the
        // view transform.
        Matrix selfMatrix = new Matrix(); // 本身缩放平移、用于橡皮擦
        selfMatrix.setTranslate(shapeMatrix1.offsetX, shapeMatrix1.offsetY);
        selfMatrix.preScale(shapeMatrix1.scaleX, shapeMatrix1.scaleY);
        Matrix canvasMatrix = new Matrix(); // 画布本身平移、用于橡皮擦
        canvasMatrix.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY);
        canvasMatrix.preScale(unitMatrixScaleX, unitMatrixScaleY);
        selfMatrix.postConcat(canvasMatrix);

        RectF rectF2 = new RectF();
        // 处理擦除
        for (ShapeMaterial.EraseRectAction action : mErases) {
            if (!action.visible) continue;

            for (android.graphics.Rect r : action.rects) {
                Rect src = new Rect(r);
                rectF2 = PanelUtils.rect2RectF(src);
                selfMatrix.mapRect(rectF2);

                // Cutting each erase rectangle out of the clip makes every following draw skip
                // those areas.
                canvas.clipRect(PanelUtils.rectFtoRect(rectF2, src, 0), Region.Op.DIFFERENCE);
            }
        }
        // Scaled with the matrix so stroke width follows the zoom.
        paint.setStrokeWidth(scaleMatrix.mapRadius(width));
        RectF rectF = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);
        // The mapped bounds are always ordered, which the corner arithmetic below needs.
        scaleMatrix.mapRect(rectF);
        if (fillColor != 0) {
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            // A flag, not a color: 0 skips the fill pass.
            alpha = 0;
        }
        paint.setAlpha(getAlpha()); // 设置透明度
        if (isSelected()) {
            Material.setSelectedPaint(getPanelManager().getContext(), paint, color);
        }

        // Top byte from getAlpha(), RGB from fillColor: alpha 255 with fillColor 0x00FF0000 gives
        // 0xFFFF0000.
        paint.setColor(((0xFF << 24) & (getAlpha() << 24)) | (fillColor & 0xFFFFFF)
        );

        float heightB = rectF.height();

        int rightt = (int) (rectF.width() / 4 * (float) 1) / 2;
        int topt = (int) rectF.top;
        int bottomt = (int) rectF.bottom;
        int leftt = (int) rectF.left;
        int rightL = (int) rectF.right;
        int b2= (int) (rectF.left + rectF.width() / 3 * (float) 2);
        int t1 = (int) (rectF.height() / 4);
        // With a mapped box (0,0)-(120,80): b2 = 80, t1 = 20, t2 = 20 / 3 = 6 by integer division.
        int t2 = t1/3;

        Path path = new Path();
        // Apex (74,0), right corner (120,60), front corner (80,80), left corner (0,54) in the
        // example; the left corner sits t2 higher than the right to suggest depth.
        path.moveTo(b2 - t2, (int) topt);
        path.lineTo((int) rightL, (int) (rectF.bottom - t1));
        path.lineTo((int) b2,(int) bottomt);
        path.lineTo((int) leftt, (int) (rectF.bottom-t1-t2));
        path.close();
        if (alpha != 0) {
            canvas.drawPath(path, paint);
        }
        // Outline and the front edge from the apex (74,0) to (80,80) are drawn opaque, and only
        // when a line color is set.
        if (color != 0) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAlpha(255);
            canvas.drawPath(path, paint);
            canvas.drawLine(b2 - t2, topt, b2, bottomt, paint);
            // Only the next line is dashed; a fresh Paint each call keeps the effect from
            // lingering.
            paint.setPathEffect(effect);
            // Hidden back edge of the base, (0,54)-(120,60) in the example.
            canvas.drawLine((int) leftt, (int) (rectF.bottom-t1-t2), (int) rightL, (int) (rectF.bottom-t1), paint);
        }
    }

    @Override
    public void drawPolygonToPdf(PdfContentByte content, float widthRatio, ShapeMatrix shapeMatrix) {
        // Balanced by restoreState, keeping the dotted style and initPdfContentByte's settings
        // from leaking to later shapes.
        content.saveState();

        initPdfContentByte(content, widthRatio, shapeMatrix);
        content.newPath();

        if (Math.abs(Math.abs(mFirst.x - mLast.x) - Math.abs(mFirst.y - mLast.y)) < 10) {
        }

        // These corners are not mapped; sorting keeps width and height positive whichever way
        // the box was dragged.
        RectF rectF = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);
        rectF.sort();
        float heightB = rectF.height();

        int rightt = (int) (rectF.width() / 4 * (float) 1) / 2;
        int topt = (int) rectF.top;
        int bottomt = (int) rectF.bottom;
        int leftt = (int) rectF.left;
        int rightL = (int) rectF.right;
        int b2= (int) (rectF.left + rectF.width() / 3 * (float) 2);
        int t1 = (int) (rectF.height() / 4);
        int t2 = t1/3;
        int bm1 =(int)(rectF.bottom-t1-t2);
        int bm =(int)(rectF.bottom-t1);

        // Apex x shifted left by t2, matching the canvas apex.
        int b2minus = b2 - t2;

        // Fill happens only with a fill color; the outline after it is stroked unconditionally.
        if (fillColor != 0) {
            content.newPath();

            content.moveTo((int) b2minus, (int) topt);
            content.lineTo((int) rightL, (int) bm);
            content.lineTo((int) b2, (int) bottomt);
            content.lineTo((int) leftt, (int) bm1);
            content.closePath();
            content.fill();
        }

        content.moveTo((int) b2minus,(int) topt);
        content.lineTo((int) rightL, (int) bm);
        content.lineTo((int) b2, (int) bottomt);
        content.lineTo((int) leftt, (int) bm1);
        content.closePath();
        content.stroke();

        // The single visible inner edge, from apex to front corner.
        content.moveTo((int) b2minus,(int) topt);
        content.lineTo((int) b2, (int) bottomt);
        content.stroke();

        // Dotted style applies only to the base edge drawn next.
        setupPdfContentByteDotted(content);
        content.moveTo((int) leftt, (int) (rectF.bottom-t1-t2));
        content.lineTo((int) rightL , (int) (rectF.bottom-t1));
        content.stroke();

        content.restoreState();

    }

    @Override
    public Rect polygonRect() {
        return rectangleRect();
    }


    public TriangularPyramidPolygon(PanelManager panelManager) {
        super(panelManager);
        // Type code 16; the no-argument constructor leaves type unset.
        type = 16;
    }
}
