/*
 * Draws a dome in the box spanned by mFirst and mLast, on an Android Canvas and into an iText PDF
 * content stream. The dome is the upper half of a tall ellipse. It sits on a flatter base ellipse
 * in the lower half of the box, whose front half is solid and whose back half is dashed. On the
 * canvas, drawPolygon chains the move matrix, the shape's own offset and scale, and the viewport
 * into one matrix. It then clips out visible erase rectangles and fills before it strokes. The PDF
 * path builds the same geometry from the raw mFirst and mLast coordinates, after
 * initPdfContentByte has set up the stream.
 */
package com.obtenor.paint.drawable.polygon;

import android.graphics.Canvas;
import android.graphics.Color;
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

public class HalfSpherePolygon extends Polygon {

    @Override
    public void drawPolygonToPdf(PdfContentByte can,float degree_x,ShapeMatrix matrix) {
        // saveState pairs with restoreState at the end, so the dash pattern from
        // setupPdfContentByteDotted and any state set by initPdfContentByte do not carry into
        // later PDF drawing.
        can.saveState();
        initPdfContentByte(can,degree_x,matrix);
        RectF rectOval = new RectF(mFirst.x,mFirst.y,mLast.x,mLast.y);
        float startAngle = 180;
        float sweepAngle = 180;
        if(fillColor != Color.TRANSPARENT){
            // height()/4*6 is 1.5 times the box height; adding the stroke width puts the chord of
            // the upper half arc just below the base centre. For a box 40 high with width 4, this
            // ellipse spans top to top+64, so its chord sits at top+32.
            RectF o1 = new RectF(rectOval.left, rectOval.top, rectOval.right, rectOval.top + rectOval.height()/4*6 + getWidth());
            can.arc(o1.left, o1.top, o1.right, o1.bottom, startAngle, sweepAngle);
            // The base ellipse fills the lower half of the box; for the same 40-high box it runs
            // from top+20 to top+40, with its centre at top+30.
            RectF lowerOval = new RectF(rectOval.left,rectOval.top + rectOval.height()/2+0, rectOval.right, rectOval.bottom);
            o1 = new RectF(lowerOval);
            o1.offset(0,1.5f);
            can.arc(lowerOval.left,lowerOval.top,lowerOval.right,lowerOval.bottom,0,180);
            can.fill();
        }
        // Starting a fresh path means the outline is stroked the same way whether or not the fill
        // branch ran.
        can.newPath();
        RectF o1 = new RectF(rectOval.left, rectOval.top, rectOval.right, rectOval.top + rectOval.height()/4*6 + getWidth());
        can.arc(o1.left, o1.top, o1.right, o1.bottom, startAngle, sweepAngle);
        // rectOval now holds the base ellipse, and the dotted back half below reuses it.
        rectOval = new RectF(rectOval.left,rectOval.top + rectOval.height()/2+0, rectOval.right, rectOval.bottom);
        can.arc(rectOval.left,rectOval.top,rectOval.right,rectOval.bottom,0,180);
        can.stroke();

        // back half of the base is drawn dotted
        setupPdfContentByteDotted(can);
        // The arc from 180 through 360 is the half of the base not covered by the solid 0 to 180
        // arc.
        can.arc(rectOval.left,rectOval.top,rectOval.right,rectOval.bottom,startAngle,sweepAngle);
        can.stroke();
        can.restoreState();
    }

    public HalfSpherePolygon() {
        // Instance field initializers run before this body, so margin is 8 and DASH_MARGIN is 1.5
        // here, which gives dashes 8 on and 12 off with phase 1.
        effect = new DashPathEffect(new float[]{margin,  DASH_MARGIN * margin, margin,  DASH_MARGIN * margin}, 1);

    }

    @Override
    public void drawPolygon(Canvas can, ShapeMatrix matrix) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(width);

        if(Math.abs(Math.abs(mFirst.x - mLast.x) - Math.abs(mFirst.y - mLast.y)) < 10){
        }


        float last_scaleX = matrix.scaleX;
        float last_scaleY = matrix.scaleY;

        // Order of the chain: the move matrix first, then the shape scale followed by its offset
        // (preScale after setTranslate scales before it translates), then the viewport. A point p
        // ends at viewScale*(shapeScale*move(p)+shapeOffset)-viewOffset.
        Matrix shapeMatrixPaintOnly = new Matrix();
        Matrix shapeMatrixRectF = new Matrix();
        shapeMatrixRectF.postConcat(getMoveMatrix());
        shapeMatrixPaintOnly.reset();
        ShapeMatrix shapeMatrix = getShapeMatrix();
        shapeMatrixPaintOnly.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
        shapeMatrixPaintOnly.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY);
        shapeMatrixRectF.postConcat(shapeMatrixPaintOnly);

        shapeMatrixPaintOnly.reset();
        shapeMatrixPaintOnly.setTranslate(-matrix.offsetX, -matrix.offsetY);
        shapeMatrixPaintOnly.preScale(last_scaleX, last_scaleY);
        shapeMatrixRectF.postConcat(shapeMatrixPaintOnly);

        // erase areas are mapped without the move matrix
        Matrix eraseMatrix = new Matrix();
        eraseMatrix.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
        eraseMatrix.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY);
        Matrix eraseMatrix2 = new Matrix();
        eraseMatrix2.setTranslate(- matrix.offsetX, - matrix.offsetY);
        eraseMatrix2.preScale(last_scaleX, last_scaleY);
        eraseMatrix.postConcat(eraseMatrix2);

        RectF rectOval = new RectF();
        // Each rect of a visible action is clipped out with DIFFERENCE, so all later drawing on
        // this canvas in this method skips those areas.
        for (ShapeMaterial.EraseRectAction action : mErases) {
            if(!action.visible){
                continue;
            }
            for (Rect rect: action.rects) {
                Rect rect1 = new Rect(rect);
                RectF rectF = PanelUtils.rect2RectF(rect1);
                eraseMatrix.mapRect(rectF);
                Rect rect2 = PanelUtils.rectFtoRect(rectF, rect1,0);
                can.clipRect(rect2, Region.Op.DIFFERENCE);
            }
        }
        // mapRadius scales the stroke width by the combined matrix, so the outline thickens with
        // zoom.
        paint.setStrokeWidth(shapeMatrixRectF.mapRadius(width));
        RectF rectfFG = new RectF ( mFirst.x,mFirst.y,mLast.x,mLast.y);
        shapeMatrixRectF.mapRect(rectfFG);
        paint.setColor(color);

        boolean hasFill = false;
        if(fillColor != Color.TRANSPARENT){
            hasFill = true;
            paint.setStyle(Paint.Style.FILL);
        }
        else{
            paint.setStyle(Paint.Style.STROKE);
        }

        paint.setAlpha(getAlpha());
        if (isSelected()) {
            Material.setSelectedPaint(getPanelManager().getContext(), paint, color);
        }
        // Keeps the fill's RGB and replaces its alpha with getAlpha(); for example, fillColor
        // 0xFF336699 with alpha 0x80 gives 0x80336699. The fills below use this color, not the one
        // set above.
        paint.setColor(fillColor&0xFFFFFF | (getAlpha()<<24));
        RectF o1 = new RectF(rectfFG.left, rectfFG.top, rectfFG.right, rectfFG.top + rectfFG.height()/4*6 + getWidth());
        if(hasFill){
            // With FILL and useCenter false, drawArc fills the region between the top half arc and
            // its chord.
            can.drawArc(o1, 180, 180, false, paint);
        }

        rectOval = new RectF(rectfFG.left,rectfFG.top + rectfFG.height()/2, rectfFG.right, rectfFG.bottom);
        RectF o2 = new RectF(rectOval);
        // The base fill uses this copy shifted 1.5 pixels down, while the stroke uses the
        // unshifted rectOval.
        o2.offset(0,1.5f);

        if(hasFill){
            can.drawArc(o2, 0, 180, false, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        // The outline always uses color at full opacity, whatever getAlpha returns, and is skipped
        // when color is transparent.
        if(color != Color.TRANSPARENT){
            paint.setColor(color);
            paint.setAlpha(0xff);
            paint.setStyle(Paint.Style.STROKE);
            can.drawArc(o1, 180, 180, false, paint);
            can.drawArc(rectOval, 0, 180, false, paint);
            // The path effect is set only after the two solid arcs, so only the back half of the
            // base is dashed.
            paint.setPathEffect(effect);
            can.drawArc(rectOval, 180, 180, false, paint);
        }

    }

    /**
     * Dash lengths act on already mapped coordinates, so the dashes keep the same pixel size at
     * any zoom.
     */
    int margin = 8;
    DashPathEffect effect;
    final float DASH_MARGIN = 1.5f;

    public HalfSpherePolygon(PanelManager pPanelManager) {
        super(pPanelManager);
        type = 8;
        effect = new DashPathEffect(new float[]{margin,  DASH_MARGIN * margin, margin,  DASH_MARGIN * margin}, 1);
    }

    @Override
    public Rect polygonRect(){
        // The dome top, the base bottom and both sides all lie on the mFirst–mLast box, so the
        // plain rectangle bounds cover the shape.
        return rectangleRect();
    }
}
