/*
 * Draws a truncated cone: a top ellipse half the box width and centred, joined by slanted sides to
 * a bottom ellipse as wide as the box. drawPolygon maps the box and stroke width through the move,
 * shape and view matrices and clips out visible erase rectangles. It then paints the body in
 * fillColor and outlines it in color, with the upper half of the base arc dashed. Unlike
 * CylinderPolygon, the end height is a quarter of the box height and is not limited by the width.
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
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.utils.PanelUtils;

public class FrustumPolygon extends Polygon {
    int margin = 8;
    final float DASH_MARGIN = 1.5f;
    DashPathEffect effect;

    {
        // Uses the same pattern as the cylinder, 8 on and 12 off with phase 1, and it is applied
        // only to the final arc.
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
        // This is the same chain as the erase matrix with the move matrix in front; because of
        // postConcat, each later matrix applies after the earlier ones.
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
                // Erase areas are cut from the clip before any drawing, so every later draw call
                // in this method skips them.
                canvas.clipRect(PanelUtils.rectFtoRect(eraseRectF, nRect, 0), Region.Op.DIFFERENCE);
            }
        }

        mBoxPaint.setStrokeWidth(canvasMat.mapRadius(width));
        RectF rec = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);

        canvasMat.mapRect(rec);

        mBoxPaint.setColor(color);
        // With mode 0 the body is painted solid; with any other mode it is drawn in fillColor as
        // outlines only.
        if (mode == 0) {
            mBoxPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            mBoxPaint.setStyle(Paint.Style.STROKE);
        }

        float height = rec.height();

        float top = (int) (rec.top + height / 8);
        float bottom = (int) (rec.bottom - height / 8);
        float left = (int) (rec.left + rec.width() / 4);
        // top and bottom are the ellipse centre lines, truncated to whole pixels. Example: a box
        // 200 wide and 400 high gives ellipseH = 100, a top at y 50, a bottom at 350, and a top
        // ellipse spanning x 50 to 150.
        float right = (int) (rec.right - rec.width() / 4);

        //椭圆上下固定高度
        float ellipseH = height / 4;


        // The body is drawn in fillColor; a fillColor of 0 is fully transparent, so in that case
        // this phase leaves nothing visible.
        mBoxPaint.setColor(fillColor);
        //上半部分椭圆
        RectF ellipseRecF = new RectF(left, rec.top, right, rec.top + ellipseH);
        canvas.drawArc(ellipseRecF, 0, 180, false, mBoxPaint);
        canvas.drawArc(ellipseRecF, 180, 180, false, mBoxPaint);


        mBoxPaint.setColor(fillColor);
        //绘制梯型
        Path path = new Path();
        path.moveTo(left, top);
        path.lineTo(right, top);
        path.lineTo(rec.right, bottom);
        path.lineTo(rec.left, bottom);
        // The trapezoid joins the top ellipse's centre line to the bottom one, covering the gap
        // between the two caps.
        path.close();

        canvas.drawPath(path, mBoxPaint);


        //底部椭圆
        ellipseRecF = new RectF(rec.left, rec.bottom - ellipseH, rec.right, rec.bottom);
        // Only the lower half of the base is filled, because the trapezoid already reaches down to
        // its centre line.
        canvas.drawArc(ellipseRecF, 0, 180, false, mBoxPaint);


        mBoxPaint.setColor(color);
        // The outline switches to the stroke colour and to STROKE, whatever the mode.
        mBoxPaint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(new RectF(left, rec.top, right, rec.top + ellipseH), 0, 180, false, mBoxPaint);
        canvas.drawArc(new RectF(left, rec.top, right, rec.top + ellipseH), 180, 180, false, mBoxPaint);

        canvas.drawLine(left, top, rec.left, bottom, mBoxPaint);
        canvas.drawLine(right, top, rec.right, bottom, mBoxPaint);

        //虚线
        canvas.drawArc(ellipseRecF, 0, 180, false, mBoxPaint);
        mBoxPaint.setPathEffect(effect);
        canvas.drawArc(ellipseRecF, 180, 180, false, mBoxPaint);
    }

    @Override
    public Rect polygonRect() {
        // Bounds come from rectangleRect, the same helper CylinderPolygon uses.
        return rectangleRect();
    }

    public FrustumPolygon() {
    }

    public FrustumPolygon(PanelManager manager) {
        super(manager);
        // Only this constructor sets the type code 11.
        type = 11;
    }
}
