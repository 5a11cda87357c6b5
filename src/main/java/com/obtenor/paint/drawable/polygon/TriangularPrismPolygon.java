/*
 * Draws a triangular prism inside the box spanned by the shape's first and last points, both on an
 * Android canvas and into a PDF content stream. drawPolygon combines the shape's move matrix, its
 * own offset and scale, and the canvas view transform into one matrix. It then clips out visible
 * erase rectangles and fills and outlines a five-sided silhouette, adding three inner edges and
 * one dashed hidden edge. drawPolygonToPdf traces the same figure from the unmapped, sorted box
 * inside a saved and restored PDF graphics state.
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

public class TriangularPrismPolygon extends Polygon {
    /**画虚线，虚线间隔参数  */
    int margin = 8;
    /**虚线间距1.5倍  */
    final float DASH_MARGIN = 1.5f;
    /**虚线样式  */
    DashPathEffect effect = new DashPathEffect(
            new float[]{margin, margin * DASH_MARGIN, margin, margin * DASH_MARGIN}, 1);

    public TriangularPrismPolygon() {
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
        // Each postConcat applies after what is already in the matrix, so a point goes through the
        // move matrix first, then the shape's own transform, then the canvas transform.
        scaleMatrix.postConcat(getMoveMatrix()); // 添加行动轨迹
        matrix.reset(); // 本身缩放平移
        ShapeMatrix shapeMatrix1 = getShapeMatrix();
        matrix.setTranslate(shapeMatrix1.offsetX, shapeMatrix1.offsetY);
        // setTranslate followed by preScale maps p to p * scale + offset: with scale 2 and offset
        // 10, x = 5 becomes 20.
        matrix.preScale(shapeMatrix1.scaleX, shapeMatrix1.scaleY);
        scaleMatrix.postConcat(matrix);
        matrix.reset(); // 画布本身平移
        matrix.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY);
        matrix.preScale(unitMatrixScaleX, unitMatrixScaleY);

        scaleMatrix.postConcat(matrix); //变换完成

        // Same transform as scaleMatrix but without the move matrix, so erase rectangles are
        // placed by the shape's own scale and offset and the canvas view only.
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

                // DIFFERENCE removes each mapped rectangle from the clip, so everything drawn
                // after this loop leaves the erased areas blank.
                canvas.clipRect(PanelUtils.rectFtoRect(rectF2, src, 0), Region.Op.DIFFERENCE);
            }
        }
        // mapRadius scales the stroke width with the zoom, so lines thicken as the view is
        // enlarged.
        paint.setStrokeWidth(scaleMatrix.mapRadius(width));
        RectF rectF = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);
        // mapRect replaces the box with the bounds of its mapped corners, which leaves left <
        // right and top < bottom whichever way the shape was dragged.
        scaleMatrix.mapRect(rectF);
        if (fillColor != 0) {
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            // alpha here is only a flag: 0 means skip the fill pass further down.
            alpha = 0;
        }
        paint.setAlpha(getAlpha()); // 设置透明度
        if (isSelected()) {
            Material.setSelectedPaint(getPanelManager().getContext(), paint, color);
        }

        // Keeps the opacity from getAlpha() in the top byte and takes RGB from fillColor: alpha
        // 128 with fillColor 0xFF336699 gives 0x80336699.
        paint.setColor(((0xFF << 24) & (getAlpha() << 24)) | (fillColor & 0xFFFFFF));

        float heightB = rectF.height();

        int rightt = (int) (rectF.width() / 4 * (float) 1) / 2;
        int topt = (int) rectF.top;
        int bottomt = (int) rectF.bottom;
        int leftt = (int) rectF.left;
        int rightL = (int) rectF.right;
        // Worked example for a mapped box (0,0)-(120,80): b2 = 80, t1 = 20, t2 = 20, so the side
        // corners sit at y = 60 and the front bottom corner at (80,80).
        int b2= (int) (rectF.left + rectF.width() / 3 * (float) 2);
        int t1 = (int) (rectF.height() / 4);
        int t2=(int) (rectF.top+t1);

        Path path = new Path();
        // Pentagon (0,0), (120,0), (120,60), (80,80), (0,60) in the example: the prism's outer
        // silhouette.
        path.moveTo((int) leftt, (int) topt);
        path.lineTo((int) rightL, (int) topt);
        path.lineTo((int) (rectF.right), (int) (rectF.bottom-t1));
        path.lineTo((int) b2, (int) bottomt);
        path.lineTo((int) leftt, (int) (rectF.bottom-t1));

        path.close();
        if (alpha != 0) {
            canvas.drawPath(path, paint);
        }
        // Edges are drawn only when a line color is set, fully opaque; the top face is (0,0),
        // (80,20), (120,0) and the front vertical edge is (80,20)-(80,80) in the example.
        if (color != 0) {
            paint.setColor(color);
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            canvas.drawLine(leftt,topt,b2, t2,paint);
            canvas.drawLine(b2, t2, rightL , topt, paint);
            canvas.drawLine(b2,t2, b2, bottomt, paint);
            // Set last so only the following line is dashed; the Paint is new on each call, so the
            // effect does not carry over.
            paint.setPathEffect(effect);
            // The hidden back edge joining the two side corners, (0,60)-(120,60) in the example.
            canvas.drawLine((int) leftt, (int) (rectF.bottom-t1), (int) rightL, (int) (rectF.bottom-t1), paint);
        }
    }

    @Override
    public void drawPolygonToPdf(PdfContentByte content, float widthRatio, ShapeMatrix shapeMatrix) {
        // Paired with restoreState at the end, so the dotted setup and any state set by
        // initPdfContentByte stay local to this shape.
        content.saveState();

        initPdfContentByte(content, widthRatio, shapeMatrix);
        content.newPath();

        if (Math.abs(Math.abs(mFirst.x - mLast.x) - Math.abs(mFirst.y - mLast.y)) < 10) {
        }

        // These corners are not mapped; they are sorted so width and height stay positive
        // whichever way the shape was dragged, matching the canvas drawing.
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
        int bm =(int)(rectF.bottom-t1);
        int t2=(int) (rectF.top+t1);

        // Filling depends on fillColor, but unlike the canvas path the outline below is stroked
        // whether or not a line color is set.
        if (fillColor != 0) {
            content.newPath();

            content.moveTo((int) leftt, (int) topt);
            content.lineTo((int) rightL, (int) topt);
            content.lineTo((int) rightL, bm);
            content.lineTo((int) b2, (int) bottomt);
            content.lineTo((int) leftt, bm);
            content.closePath();
            content.fill();
        }

        content.moveTo((int) leftt,(int) topt);
        content.lineTo((int) rightL, (int) topt);
        content.lineTo((int) rightL, bm);
        content.lineTo((int) b2, (int) bottomt);
        content.lineTo((int) leftt, bm);
        content.closePath();
        content.stroke();

        // The three inner edges are collected into one path and stroked once.
        content.moveTo((int) leftt,(int) topt);
        content.lineTo((int) b2, t2);
        content.moveTo((int) b2, t2);
        content.lineTo((int) rightL, (int) topt);
        content.moveTo((int) b2, t2);
        content.lineTo((int) b2, (int) bottomt);
        content.stroke();

        // Only the back edge drawn after this call uses the dotted style.
        setupPdfContentByteDotted(content);
        content.moveTo((int) leftt, (int) (rectF.bottom-t1));
        content.lineTo((int) rightL , (int) (rectF.bottom-t1));
        content.stroke();

        content.restoreState();

    }

    @Override
    public Rect polygonRect() {
        return rectangleRect();
    }

    public TriangularPrismPolygon(PanelManager panelManager) {
        super(panelManager);
        // Sets the type code to 15; the no-argument constructor does not set it.
        type = 15;
    }
}
