/*
 * Draws a pyramid in the box spanned by mFirst and mLast, once onto an Android Canvas and once
 * into an iText PDF content stream. Both drawing methods derive the same vertex layout from that
 * box: an apex at the top centre, a front vertex on the base line, a left and a right vertex, and
 * a hidden back vertex whose three edges are drawn dashed. The screen path maps points through the
 * move, shape and view transforms and clips erased areas out before drawing. The PDF path uses the
 * raw coordinates inside a saved PDF graphics state.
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

public class PyramidPolygon extends Polygon {
    int margin = 8;
    final float DASH_MARGIN = 1.5f;
    /**
     * Dash pattern for hidden edges: 8 on, 12 off (margin times DASH_MARGIN), repeated, starting 1
     * unit into the pattern.
     */
    DashPathEffect effect = new DashPathEffect(new float[]{margin, margin * DASH_MARGIN, margin, margin * DASH_MARGIN}, 1.0f);

    public PyramidPolygon(PanelManager manager) {
        super(manager);
        type =17;
    }

    public PyramidPolygon() {
        super();
    }

    @Override
    public void drawPolygon(Canvas canvas, ShapeMatrix scale){

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        if( Math.abs(Math.abs(mFirst.x - mLast.x) - Math.abs(mFirst.y - mLast.y)) < 10 ){
        }
        Matrix drawMatrix;
        float mScale = scale.scaleX;
        float mScaleY = scale.scaleY;

        // Builds the full point transform. The move matrix comes first, then the shape's own scale
        // and offset, then the view scale and negated view offset, so each stage applies to the
        // result of the previous one.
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

        // Same shape and view transform but without the move matrix; erase rectangles are mapped
        // through this one.
        Matrix mMatrix = new Matrix();
        mMatrix.setTranslate(sMatrix.offsetX, sMatrix.offsetY);
        mMatrix.preScale(sMatrix.scaleX, sMatrix.scaleY);
        Matrix mMatrix2 = new Matrix();
        mMatrix2.setTranslate(-scale.offsetX, -scale.offsetY);
        mMatrix2.preScale(mScale, mScaleY);
        mMatrix.postConcat(mMatrix2);

        RectF rectF = new RectF();

        // Each visible erase rectangle is mapped to canvas space and excluded from the clip, so
        // nothing drawn later in this call lands inside an erased area; hidden erase actions are
        // skipped.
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

        // Scales the stroke width by the transform's average scale, so lines keep their relative
        // thickness when zoomed.
        paint.setStrokeWidth( drawMatrix.mapRadius(width) );

        RectF destRect = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);
        float[] pt1 = new float[]{mFirst.x, mFirst.y};
        float[] pt2 = new float[]{mLast.x, mLast.y};
        drawMatrix.mapPoints(pt1);
        drawMatrix.mapPoints(pt2);

        float left = pt1[0];
        float top = pt1[1];
        float right = pt2[0];
        float bottom = pt2[1];
        float temp;

        // Orders the mapped corners so left is the smaller x and top the larger y, making top the
        // base line lower on screen; e.g. corners (110,20) and (10,100) give left 10, right 110,
        // top 100, bottom 20.
        if( !(left < right) ){
            temp = left;
            left = right;
            right = temp;
        }

        if( top < bottom ){
            temp = top;
            top = bottom;
            bottom = temp;
        }

        // mapRect yields the sorted bounding box of the transformed corners, so its width and
        // height are non-negative.
        drawMatrix.mapRect(destRect);

        paint.setColor(color);
        boolean fill = false;
        if( fillColor != 0){
            fill = true;
            paint.setStyle(Paint.Style.FILL);
        }else{
            paint.setStyle(Paint.Style.STROKE);
        }

        paint.setAlpha(getAlpha());
        if( isSelected() )
            Material.setSelectedPaint(getPanelManager().getContext(), paint, color);
        // The fill uses the fill colour's RGB with the shape's alpha in the top byte.
        paint.setColor( (getAlpha() <<24) | (fillColor&0xFFFFFF) );

        // Worked example for a 100 by 80 box: size is min(100,80)=80, depth 100/4=25, height
        // 80/4=20, half base width 25/4=6, offset 20/4=5. The left vertex sits 20 above top and
        // the right vertex 30 above top, while the back vertex is 6 left of centre and 40 above
        // top.
        int mPenpitHeight = (int)destRect.width();
        int mPenpitDepth = (int)destRect.height();
        int mPenpitSize = mPenpitDepth > mPenpitHeight ? mPenpitHeight : mPenpitDepth;

        mPenpitDepth = (int)(destRect.width()/4);
        mPenpitHeight = mPenpitSize/4;
        int mPenpitWidth = mPenpitDepth/4;
        int mPenpitOffset = mPenpitHeight/4;

        int x = (int)(destRect.left+destRect.width()/2);
        int y = (int)(top-mPenpitHeight);
        int x1 = x-mPenpitWidth;
        int y1 = (int)(top-mPenpitHeight*2);

        Path newPath = new Path();

        // Visible outline: apex, right vertex, front vertex just right of centre on the base line,
        // left vertex, then back to the apex.
        newPath.moveTo(x, bottom);
        newPath.lineTo(right, (int)(top-mPenpitHeight-mPenpitOffset*2));
        newPath.lineTo(x+mPenpitWidth, top);
        newPath.lineTo(left, y);
        newPath.close();

        if( fill )
            canvas.drawPath(newPath, paint);
        // The outline is stroked with the stroke colour after the fill, so it stays on top.
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(newPath, paint);
        // Solid front edge from the apex down to the front vertex.
        canvas.drawLine(x, bottom, x+mPenpitWidth, top, paint);

        // From here the paint is dashed, so the three edges meeting at the back vertex appear as
        // hidden lines.
        paint.setPathEffect(effect);
        canvas.drawLine(left, y, x1, y1, paint);
        canvas.drawLine(x1, y1, x, bottom, paint);
        canvas.drawLine(x1, y1, right, (int)(top-mPenpitHeight-mPenpitOffset*2), paint);
    }

    @Override
    public void drawPolygonToPdf(PdfContentByte canvas, float mScale, ShapeMatrix scale) {
        // saveState pairs with restoreState at the end, so the dotted style set below does not
        // carry over to later shapes.
        canvas.saveState();
        initPdfContentByte(canvas, mScale, scale);
        canvas.newPath();

        if( Math.abs(Math.abs(mFirst.x - mLast.x) - Math.abs(mFirst.y - mLast.y)) < 10 ){
        }

        RectF destRect = new RectF(mFirst.x, mFirst.y, mLast.x, mLast.y);
        // Sorting is needed here because the corners are not passed through mapRect as on the
        // screen path.
        destRect.sort();
        float[] pt1 = new float[]{mFirst.x, mFirst.y};
        float[] pt2 = new float[]{mLast.x, mLast.y};


        float left = pt1[0];
        float top = pt1[1];
        float right = pt2[0];
        float bottom = pt2[1];
        float temp;

        // in the pdf output "left" holds the larger x and "right" the smaller one
        if( left < right ){
            temp = left;
            left = right;
            right = temp;
        }

        // As on the screen path, top ends up holding the larger y.
        if( top < bottom ){
            temp = top;
            top = bottom;
            bottom = temp;
        }


        int mPenpitHeight = (int)destRect.width();
        int mPenpitDepth = (int)destRect.height();
        int mPenpitSize = mPenpitDepth > mPenpitHeight ? mPenpitHeight : mPenpitDepth;

        mPenpitDepth = (int)(destRect.width()/4);
        mPenpitHeight = mPenpitSize/4;
        int mPenpitWidth = mPenpitDepth/4;
        int mPenpitOffset = mPenpitHeight/4;

        int x = (int)(destRect.left+destRect.width()/2);
        int y = (int)(top-mPenpitHeight);
        int yTip = (int)(top-mPenpitHeight-mPenpitOffset*2);
        int x2 = x+mPenpitWidth;
        int x1 = x-mPenpitWidth;
        int y1 = (int)(top-mPenpitHeight*2);

        // With left and right swapped, the vertex at left and yTip is the same larger-x vertex the
        // screen path draws at right, so both outputs share one layout.
        if( fillColor != 0){


            // fill() consumes this path, so the outline below is rebuilt and stroked on its own.
            canvas.newPath();
            canvas.moveTo(x, bottom);
            canvas.lineTo(left, yTip);
            canvas.lineTo(x2, top);
            canvas.lineTo(right, y);
            canvas.closePath();
            canvas.fill();
        }

        canvas.moveTo(x, bottom);
        canvas.lineTo(left, yTip);
        canvas.lineTo(x2, top);
        canvas.lineTo(right, y);
        canvas.closePath();
        canvas.stroke();


        canvas.moveTo(x, bottom);
        canvas.lineTo(x2, top);
        canvas.stroke();

        // The three hidden edges are collected as subpaths and stroked once in the dotted style.
        setupPdfContentByteDotted(canvas);

        canvas.moveTo(right, y);
        canvas.lineTo(x1, y1);

        canvas.moveTo(x1, y1);
        canvas.lineTo(x, bottom);

        canvas.moveTo(x1, y1);
        canvas.lineTo(left, yTip);
        canvas.stroke();

        canvas.restoreState();

    }

    @Override
    public Rect polygonRect(){

        return rectangleRect();
    }


}
