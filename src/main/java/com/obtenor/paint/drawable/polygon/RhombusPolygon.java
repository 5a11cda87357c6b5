/*
 * Draws a rhombus whose four vertices are the edge midpoints of the box spanned by mFirst and
 * mLast after it is mapped to canvas space. Erased areas are clipped out first. The shape is then
 * filled in the fill colour when one is set and outlined in the stroke colour on top.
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

public class RhombusPolygon extends Polygon {
    int margin = 8;
    final float DASH_MARGIN = 1.5f;
    DashPathEffect effect = new DashPathEffect(new float[]{margin, margin * DASH_MARGIN, margin, margin * DASH_MARGIN}, 1.0f);

    public RhombusPolygon(PanelManager manager) {
        super(manager);
        type =11;
    }

    public RhombusPolygon() {
        super();
    }

    @Override
    public void drawPolygon(Canvas canvas, ShapeMatrix scale){

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(width);

        if( Math.abs(Math.abs(mFirst.x - mLast.x) - Math.abs(mFirst.y - mLast.y)) < 10 ){
        }
        Matrix drawMatrix;
        float mScale = scale.scaleX;
        float mScaleY = scale.scaleY;

        // Full transform: move matrix, then the shape's scale and offset, then the view scale and
        // negated view offset.
        Matrix m = new Matrix();
        Matrix tempM = new Matrix();
        m.postConcat(getMoveMatrix());
        tempM.reset();
        ShapeMatrix sMatrix = getShapeMatrix();
        tempM.setTranslate(sMatrix.offsetX, sMatrix.offsetY);
        tempM.preScale(sMatrix.scaleX, sMatrix.scaleY);
        m.postConcat(tempM);
        tempM.reset();
        tempM.setTranslate(-scale.offsetX, -scale.offsetY);
        tempM.preScale(mScale, mScaleY);
        m.postConcat(tempM);
        drawMatrix = m;

        // Same transform without the move matrix, applied to the erase rectangles.
        Matrix mMatrix = new Matrix();
        mMatrix.setTranslate(sMatrix.offsetX, sMatrix.offsetY);
        mMatrix.preScale(sMatrix.scaleX, sMatrix.scaleY);
        Matrix mMatrix2 = new Matrix();
        mMatrix2.setTranslate(-scale.offsetX, -scale.offsetY);
        mMatrix2.preScale(mScale, mScaleY);
        mMatrix.postConcat(mMatrix2);

        RectF rectF = new RectF();

        // Visible erase rectangles are cut out of the clip for the rest of this call.
        for( ShapeMaterial.EraseRectAction rects:mErases){
            if( !rects.visible )
                continue;
            for( Rect rect:rects.rects ) {

                Rect tempRect = new Rect(rect);
                rectF = PanelUtils.rect2RectF(tempRect);
                mMatrix.mapRect(rectF);
                tempRect = PanelUtils.rectFtoRect(rectF, tempRect, 0);

                canvas.clipRect(tempRect, Region.Op.DIFFERENCE);
            }
        }

        RectF destRect = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);

        // mapRect returns sorted bounds, so left < right and top < bottom.
        drawMatrix.mapRect(destRect);

        paint.setColor(color);
        if( fillColor != 0){
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }else{
            paint.setStyle(Paint.Style.STROKE);
        }

        int top = (int)destRect.top;
        int bottom = (int)destRect.bottom;
        int left = (int)destRect.left;
        int right = (int)destRect.right;
        int wid = (int)destRect.width();
        int hig = (int)destRect.height();

        // Example: box left 0, top 0, width 100, height 60 gives centre (50,30) and vertices
        // (50,0), (100,30), (50,60), (0,30).
        int centerX = wid/2 + left;
        int centerY = hig/2 + top;
        paint.setColor(fillColor);

        Path path = new Path();
        path.moveTo(centerX, top);
        path.lineTo(right, centerY);
        path.lineTo(centerX, bottom);
        path.lineTo(left, centerY);
        path.close();
        // The fill comes first, then the stroke-colour outline, so the outline stays visible over
        // the fill.
        if( fillColor != 0){
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }

    @Override
    public Rect polygonRect(){

        return rectangleRect();
    }
}
