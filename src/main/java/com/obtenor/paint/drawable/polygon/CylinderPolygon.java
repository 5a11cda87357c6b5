/*
 * Draws a cylinder fitted to the box between mFirst and mLast, once onto an Android Canvas and
 * once into an iText PDF content stream. The canvas path combines the move matrix, the shape's own
 * offset and scale, and the view's scale and negated offset into one matrix. It maps the box and
 * stroke width through that matrix, clips out every visible erase rectangle, then paints the fill
 * and the outline. Both paths size the end ellipses from the smaller of the box's width and
 * height, and both switch to a dashed or dotted style only for the last half arc of the bottom
 * ellipse.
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
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.utils.PanelUtils;

import com.itextpdf.text.pdf.PdfContentByte;

/**
 * 立体圆柱体
 */
public class CylinderPolygon extends Polygon {
    int margin = 8;
    final float DASH_MARGIN = 1.5f;
    DashPathEffect effect;

    {
        // Dash pattern is 8 units on and 12 off (margin times DASH_MARGIN), repeated twice with
        // phase 1; it is put on the paint only for the final arc.
        effect = new DashPathEffect(new float[]{margin, margin * DASH_MARGIN, margin, margin * DASH_MARGIN}, 1);
    }

    @Override
    public void drawPolygon(Canvas canvas, ShapeMatrix drawMatrix) {
        Paint mBoxPaint = new Paint();
        mBoxPaint.setAntiAlias(true);
        mBoxPaint.setStrokeWidth(width);

        boolean isRegular = Math.abs(Math.abs(mFirst.x - mLast.x) - Math.abs(mFirst.y - mLast.y)) < 10;//是否正矩形

        //前面绘制时画布缩放倍数
        float oldScaleX = drawMatrix.scaleX;
        float oldScaleY = drawMatrix.scaleY;

        //画布转换到的缩放矩阵
        Matrix transform = new Matrix();
        Matrix canvasMat = new Matrix();
        // Matrices are joined with postConcat, so each later one applies after the earlier ones:
        // the move matrix, then the shape's scale and offset, then the view's scale and negated
        // offset. Example: x = 10 with shape scale 2 and offset 5 becomes 25, then view scale 1.5
        // and offset 3 gives 25 * 1.5 - 3 = 34.5.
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

        // Uses the same shape-then-view mapping as canvasMat but without the move matrix, and only
        // to place erase rectangles.
        Matrix eraseMat = new Matrix();
        eraseMat.setTranslate(rectMatrix.offsetX, rectMatrix.offsetY);
        eraseMat.preScale(rectMatrix.scaleX, rectMatrix.scaleY);

        Matrix eraseTrans = new Matrix();
        eraseTrans.setTranslate(-drawMatrix.offsetX, -drawMatrix.offsetY);
        eraseTrans.preScale(oldScaleX, oldScaleY);

        eraseMat.postConcat(eraseTrans);

        RectF eraseRectF = new RectF();
        for (ShapeMaterial.EraseRectAction rectAction : mErases) {
            if (!rectAction.visible) {
                continue;
            }
            for (Rect eraseRect : rectAction.rects) {
                Rect nRect = new Rect(eraseRect);
                eraseRectF = PanelUtils.rect2RectF(nRect);
                eraseMat.mapRect(eraseRectF);
                // DIFFERENCE cuts each mapped erase rectangle out of the canvas clip, so every
                // draw call later in this method skips those areas; this loop must run before any
                // drawing.
                canvas.clipRect(PanelUtils.rectFtoRect(eraseRectF, nRect, 0), Region.Op.DIFFERENCE);
            }
        }

        RectF rec = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);
        // The stroke width goes through the same matrix, so line thickness scales with the shape;
        // mapRadius gives the mapped length of a vector of that size.
        mBoxPaint.setStrokeWidth(canvasMat.mapRadius(width));
        canvasMat.mapRect(rec);

        mBoxPaint.setColor(color);

        boolean isFilled = (fillColor != 0);
        if (isFilled) {
            mBoxPaint.setStyle(Paint.Style.FILL);
        } else {
            mBoxPaint.setStyle(Paint.Style.STROKE);
        }

        // The ellipse height is a quarter of min(height, width). For example, a box 200 wide and
        // 400 high uses 200, which gives end caps 50 tall and sides running from top + 25 to
        // bottom - 25.
        float height = rec.height();
        if (height > rec.width()) {
            height = rec.width();
        }

        mBoxPaint.setAlpha(getAlpha());
        if (isSelected()) {
            Material.setSelectedPaint(getPanelManager().getContext(), mBoxPaint,color);
        }

        //椭圆上半部分填充
        mBoxPaint.setColor(fillColor & 0x00ffffff | (getAlpha() << 24));
        // The fill colour's own alpha byte is replaced by the shape alpha. In Canvas angles, 180
        // with a sweep of 180 is the upper half, so only the upper part of the top cap is filled
        // here; the body rectangle covers the rest.
        RectF ellipseRecF = new RectF(rec.left, rec.top, rec.right, rec.top + height / 4);
        if (isFilled) {
            canvas.drawArc(ellipseRecF, 180, 180, false, mBoxPaint);
        }

        // rectTop and rectBottom are the centre lines of the two ellipses, truncated to int; the
        // sides and the body rectangle run between them.
        int rectTop = (int) (rec.top + height / 8);
        int rectBottom = (int) (rec.bottom - height / 8);

        if (isFilled) {
            // The +0.5f stretches the body downward by half a pixel, partly covering what the int
            // truncation of rectBottom cut off.
            canvas.drawRect(rec.left, rectTop, rec.right, rectBottom + 0.5f, mBoxPaint);
        }

        //椭圆下半部分填充
        ellipseRecF = new RectF(rec.left, rec.bottom - height / 4, rec.right, rec.bottom);

        if (isFilled) {
            // A start of 0 with a sweep of 180 is the lower half of the bottom ellipse, which
            // completes the filled base below the rectangle.
            canvas.drawArc(ellipseRecF, 0, 180, false, mBoxPaint);
        }

        //边框
        mBoxPaint.setAlpha(255);
        // setAlpha(255) comes before setColor, so the stroke colour's own alpha is what finally
        // applies to the outline, not the shape alpha.
        mBoxPaint.setColor(color);
        mBoxPaint.setStyle(Paint.Style.STROKE);

        //上半部分椭圆
        ellipseRecF = new RectF(rec.left, rec.top, rec.right, rec.top + height / 4);
        // The top ellipse is stroked as two half arcs, so its whole rim is solid.
        canvas.drawArc(ellipseRecF, 0, 180, false, mBoxPaint);
        canvas.drawArc(ellipseRecF, 180, 180, false, mBoxPaint);

        //两侧
        canvas.drawLine((int) rec.left, rectTop, (int) rec.left, rectBottom, mBoxPaint);
        canvas.drawLine((int) rec.right, rectTop, (int) rec.right, rectBottom, mBoxPaint);

        //底部椭圆
        ellipseRecF = new RectF(rec.left, rec.bottom - height / 4, rec.right, rec.bottom);
        canvas.drawArc(ellipseRecF, 0, 180, false, mBoxPaint);
        mBoxPaint.setPathEffect(effect);
        // The path effect is set only now, so only the upper half of the base outline is dashed;
        // the paint is local, so the effect does not outlive this call.
        canvas.drawArc(ellipseRecF, 180, 180, false, mBoxPaint);
    }

    /**
     * Works in the unmapped mFirst/mLast coordinates after initPdfContentByte sets up the stream
     * with pdfScale and canvasMatrix; saveState and restoreState keep that setup and the dotted
     * style from reaching later content.
     */
    @Override
    public void drawPolygonToPdf(PdfContentByte pcb, float pdfScale, ShapeMatrix canvasMatrix) {
        pcb.saveState();
        initPdfContentByte(pcb, pdfScale, canvasMatrix);
        pcb.newPath();
        RectF rec = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);

        float width = Math.abs(mFirst.x - mLast.x);
        float height = rec.height();
        if (height > rec.width()) {
            height = rec.width();
        }

        //椭圆上半部分填充
        if (fillColor != 0) {
            // The fill is one path made of the full top ellipse, a rectangle from the top ellipse
            // centre to the bottom ellipse centre, and half of the bottom ellipse, all filled by a
            // single fill().
            RectF ellipseRecF = new RectF(rec.left, rec.top, rec.right, rec.top + height / 4);
            pcb.arc(ellipseRecF.left, ellipseRecF.top, ellipseRecF.right, ellipseRecF.bottom, 0, 180);
            pcb.arc(ellipseRecF.left, ellipseRecF.top, ellipseRecF.right, ellipseRecF.bottom, 180, 180);

            RectF bottomRecF = new RectF(rec.left, rec.bottom - height / 4, rec.right, rec.bottom);
            pcb.rectangle(bottomRecF.left, ellipseRecF.centerY(), bottomRecF.width(), bottomRecF.centerY() - ellipseRecF.centerY());

            pcb.arc(bottomRecF.left, bottomRecF.top, bottomRecF.right, bottomRecF.bottom, 0, 180);
            pcb.fill();
        }

        //顶部椭圆
        RectF ellipseRecF = new RectF(rec.left, rec.top, rec.right, rec.top + height / 4);
        pcb.arc(ellipseRecF.left, ellipseRecF.top, ellipseRecF.right, ellipseRecF.bottom, 0, 180);

        //两侧
        int rectTop = (int) (rec.top + height / 8);
        int rectBottom = (int) (rec.bottom - height / 8);

        // Strokes the path built so far, which here is the half arc of the top ellipse added just
        // above.
        pcb.stroke();
        //底部椭圆
        ellipseRecF = new RectF(rec.left, rec.bottom - height / 4, rec.right, rec.bottom);
        pcb.arc(ellipseRecF.left, ellipseRecF.top, ellipseRecF.right, ellipseRecF.bottom, 0, 180);

        pcb.stroke();

        //上半部分椭圆
        ellipseRecF = new RectF(rec.left, rec.top, rec.right, rec.top + height / 4);
        pcb.arc(ellipseRecF.left, ellipseRecF.top, ellipseRecF.right, ellipseRecF.bottom, 0, 180);
        pcb.arc(ellipseRecF.left, ellipseRecF.top, ellipseRecF.right, ellipseRecF.bottom, 180, 180);
        pcb.moveTo(rec.left, rectTop);
        pcb.lineTo(rec.left, rectBottom);
        pcb.moveTo(rec.right, rectTop);
        pcb.lineTo(rec.right, rectBottom);

        //底部椭圆
        ellipseRecF = new RectF(rec.left, rec.bottom - height / 4, rec.right, rec.bottom);
        pcb.arc(ellipseRecF.left, ellipseRecF.top, ellipseRecF.right, ellipseRecF.bottom, 0, 180);
        pcb.stroke();
        // The dotted style is switched on only for the final half arc of the bottom ellipse.
        setupPdfContentByteDotted(pcb);
        pcb.arc(ellipseRecF.left, ellipseRecF.top, ellipseRecF.right, ellipseRecF.bottom, 180, 180);

        pcb.stroke();
        pcb.restoreState();
    }

    @Override
    public Rect polygonRect() {
        // Bounds come from rectangleRect, the same helper FrustumPolygon uses.
        return rectangleRect();
    }

    public CylinderPolygon() {
    }

    public CylinderPolygon(PanelManager manager) {
        super(manager);
        // Only this constructor sets the type code 10; the no-argument one leaves type as
        // inherited.
        type = 10;
    }
}
