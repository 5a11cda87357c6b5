/*
 * Draws a rectangle from the box spanned by mFirst and mLast, clipping erased areas out and adding
 * an optional fill. Each corner is mapped separately through the move, shape and view transforms.
 * When the box is nearly square while being built, a dashed guide cross is drawn inside it. The
 * snapping that triggers the cross leaves the drawn rectangle unchanged.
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
import com.obtenor.paint.utils.Utils;

public class RectanglePolygon extends Polygon {

    public RectanglePolygon() {
        super();
    }

    public RectanglePolygon(PanelManager manager) {
        super(manager);
        type = 0;
    }

    @Override
    public void drawPolygon(Canvas canvas,ShapeMatrix scale) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // This is still the stroke width field; the local width declared below shadows it from
        // then on.
        paint.setStrokeWidth(width);
        paint.setColor(color);



        // Box size in model units, used only for the square test and the guide cross below.
        int width = (int) Math.abs(mFirst.x - mLast.x);
        int height = (int) Math.abs(mFirst.y - mLast.y);

        // check width and height to see if they are pretty close
        // if so, then we change width and height to be the same as the smaller of which, thus forming a square
        if( Math.abs(width - height)<10 && width >5 && height >5){
            // For example, 100 by 95 differ by 5, so both become 95; 100 by 80 stay as they are.
            if( width < height ) height = width;
            else width = height;
        }
        Matrix drawMatrix;


        float mScale = scale.scaleX;
        float mScaleY = scale.scaleY;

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


        // Mapping the four corners one at a time keeps the true transformed outline, whereas
        // mapRect would give only axis-aligned bounds. The pt array is reused for every corner.
        RectF destRect = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);
        float[] pt = new float[]{destRect.left, destRect.top};
        drawMatrix.mapPoints(pt);

        Path newPath = new Path();

        newPath.moveTo(pt[0], pt[1]);
        pt[0] = destRect.right;
        pt[1] = destRect.top;
        drawMatrix.mapPoints(pt);
        newPath.lineTo(pt[0], pt[1]);
        pt[0] = destRect.right;
        pt[1] = destRect.bottom;
        drawMatrix.mapPoints(pt);
        newPath.lineTo(pt[0], pt[1]);
        pt[0] = destRect.left;
        pt[1] = destRect.bottom;
        drawMatrix.mapPoints(pt);
        newPath.lineTo(pt[0], pt[1]);
        newPath.close();

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);

        PanelUtils.flagTime("shape");


        // Shape and view transform without the move matrix, used for the erase rectangles.
        Matrix mMatrix = new Matrix();
        mMatrix.setTranslate(sMatrix.offsetX, sMatrix.offsetY);
        mMatrix.preScale(sMatrix.scaleX, sMatrix.scaleY);
        Matrix mMatrix2 = new Matrix();
        mMatrix2.setTranslate(-scale.offsetX, -scale.offsetY);
        mMatrix2.preScale(mScale, mScaleY);
        mMatrix.postConcat(mMatrix2);

        Region mPanelRegion = new Region();

        RectF rectF = new RectF();

        // Each visible erase rectangle, mapped to canvas space, is excluded from the clip, so
        // later drawing in this call skips it.
        for( ShapeMaterial.EraseRectAction rects:mErases){
            if( !rects.visible )
                continue;
            for( Rect rect:rects.rects ) {

                Rect tempRect = new Rect(rect);
                rectF = PanelUtils.rect2RectF(tempRect);
                mMatrix.mapRect(rectF);
                tempRect = PanelUtils.rectFtoRect(rectF, tempRect, 0);

                mPanelRegion.op(tempRect, Region.Op.UNION);
                canvas.clipRect(tempRect, Region.Op.DIFFERENCE);
            }
        }

        PanelUtils.flagTime("end shape");
        // Selection styling is applied before the outline is stroked.
        if( isSelected() )
            Material.setSelectedPaint(getPanelManager().getContext(), paint, color);

        canvas.drawPath(newPath, paint);
        // The fill is drawn after the outline, in the fill colour.
        if( fillColor != 0 ){
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(newPath,paint);
        }

        // draw a dashed cross inside the square while a perfect square is being built

        if( width == height &&  width > 5 && height >5){
            // The guide cross colour is derived from the stroke colour by Utils.getLColor.
            int newColor = Utils.getLColor(color);
            int dstX = mFirst.x < mLast.x ? mFirst.x : mLast.x;
            int dstY = mFirst.y < mLast.y ? mFirst.y : mLast.y;
            PanelManager panelManager = getPanelManager();
            // Runs only while the shape is being built and a manager exists, since positions are
            // converted with the manager's screen conversions.
            if(isBuilding() && panelManager != null) {
                // Half the side minus 2; e.g. side 95 gives 47-2=45.
                int rectWidth = (width / 2) - 2;
                paint.setColor(newColor);
                paint.setStrokeWidth(1);
                float[] pattern = new float[]{2, 1.5f * 2, 2, 1.5f * 2};
                paint.setPathEffect(new DashPathEffect(pattern, 1.0f));
                int dstx = (int) panelManager.toScreenPosX(dstX);
                int dsty = (int) panelManager.toScreenPosY(dstY);
                width = (int) panelManager.toScreenWidth(width);
                rectWidth = (int) panelManager.toScreenWidth(rectWidth);
                height = (int) panelManager.toScreenWidth(height);
                // Both lines are inset 2 units from the edges and cross at dstx or dsty plus
                // rectWidth plus 2, near the square's centre.
                float startX = dstx + 2;
                float centerY = dsty + rectWidth + 2;
                float endX = dstx + width - 2;
                canvas.drawLine(startX, centerY, endX, centerY, paint);

                float startY = dsty + 2;
                float centerX = dstx + rectWidth + 2;
                float endY = dsty + height - 2;
                canvas.drawLine(centerX, startY, centerX, endY, paint);
            }
        }
    }




    @Override
    public Rect polygonRect(){

        return rectangleRect();
    }
}
