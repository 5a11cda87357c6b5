/*
 * Abstract base for drawable shapes defined by up to three control points (first, last, third),
 * with stroke color, fill color, stroke width, a fill/stroke mode and a type code. A static
 * factory maps integer shape codes either to tool objects seeded with a fixed number of zero
 * points or to concrete polygon subclasses. The bounds helpers combine the move matrix with the
 * shape matrix's scale-then-translate and map the control points into a padded Rect. rect() hands
 * off to the subclass's polygonRect, and the hit tests (isCross, intersect, isInRegion) all build
 * on it. Drawing and PDF export call subclass hooks after prepareDraw or initPdfContentByte set up
 * paint and graphics state, and readObject must consume fields in exactly the order writeObject
 * emits them.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.io.DisplaySettings;
import com.obtenor.paint.drawable.polygon.ConePolygon;
import com.obtenor.paint.drawable.polygon.CubePolygon;
import com.obtenor.paint.drawable.polygon.CylinderPolygon;
import com.obtenor.paint.drawable.polygon.FrustumPolygon;
import com.obtenor.paint.drawable.polygon.HalfSpherePolygon;
import com.obtenor.paint.drawable.polygon.PyramidPolygon;
import com.obtenor.paint.drawable.polygon.RhombusPolygon;
import com.obtenor.paint.drawable.polygon.SpherePolygon;
import com.obtenor.paint.drawable.polygon.SquareFrustumPolygon;
import com.obtenor.paint.drawable.polygon.TrapeziumPolygon;
import com.obtenor.paint.drawable.polygon.TriangularPrismPolygon;
import com.obtenor.paint.drawable.polygon.TriangularPyramidPolygon;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import com.itextpdf.awt.geom.AffineTransform;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.BaseColor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class Polygon extends ShapeMaterial{
    /**
     * Shape codes accepted by createPolygon; they run contiguously from 0 to 21, and any other
     * value takes the default branch, which builds the same four-point tool as RECTANGLE.
     */
    public static final int RECTANGLE = 0;
    public static final int CIRCLE = 1;
    public static final int EQUILATERAL_TRIANGLE = 2;
    public static final int RIGHT_TRIANGLE = 3;
    public static final int LINE = 4;
    public static final int DASH_LINE = 5;
    public static final int ARROW_LINE = 6;
    public static final  int BOTH_ARROW_LINE = 7;
    public static final int SPHERE = 8;
    public static final int HALF_SPHERE = 9;
    public static final int CYLINDER = 10;
    public static final int FRUSTUM = 11;
    public static final int CONE = 12;
    public static final int CUBE = 13;
    public static final int SQUARE_FRUSTUM = 14;
    public static final int TRIANGULAR_PRISM = 15;
    public static final int TRIANGULAR_PYRAMID = 16;
    public static final int PYRAMID = 17;
    public static final int TRAPEZIUM = 18;
    public static final int RHOMBUS =19;

    public static final int PENTAGRAM = 20;
    public static final int BEZIER = 21;


    /**
     * Control points in shape-local coordinates; the bounds helpers, rebuildPoints and the draw
     * code read them, and mThird is only consulted by triangle and base bounds here.
     */
    protected Point mFirst = new Point();
    protected Point mLast = new Point();
    protected Point mThird = new Point();

    /**
     * As an Android ARGB int, -1 has every bit set, so the default stroke color is opaque white.
     */
    protected int color = -1;
    protected float width = 2;
    /**
     * prepareDraw maps mode 0 to Paint.Style.FILL and every other value to STROKE.
     */
    protected int mode = 0;
    /**
     * Starts true for a shape being drawn interactively; readObject sets it to false for every
     * loaded shape.
     */
    protected boolean building = true;
    protected int type = 0;

    /**
     * Minimum box extent used by twoPointRect, and the divisor that turns the stroke width into an
     * arrow-size factor in drawAL and drawBothAL.
     */
    protected static final int LINE_WIDTH = 4;
    /**
     * Arrow head length and half-width in dp; the arrow methods convert them to pixels when a
     * panel manager is available.
     */
    protected static final double ARROW_HEIGHT = 11d;
    protected static final double ARROW_HALT = 5d;

    private Rect rotationRect = null;

    /**
     * The number of zero points added fixes how many vertices the returned tool holds, for example
     * four for RECTANGLE and ten for PENTAGRAM; the 3D and quadrilateral codes return subclasses
     * built with no seeded points.
     */
    public static Polygon createPolygon(PanelManager panelManager,int polygonType)
    {
        ShapeTool ret = null;

        switch (polygonType){
            case RECTANGLE:
                ret = new ShapeTool(panelManager);
                ret.addPoint(0,0);
                ret.addPoint(0,0);
                ret.addPoint(0,0);
                ret.addPoint(0,0);
                return ret;
            case CIRCLE:
                ret = new EllipseTool(panelManager);
                ret.addPoint(0,0);
                ret.addPoint(0,0);
                ret.addPoint(0,0);
                return ret;
            case EQUILATERAL_TRIANGLE:
            case RIGHT_TRIANGLE:
                ret = new ShapeTool(panelManager);
                // Both triangle codes share this branch, so the flag is true only for
                // EQUILATERAL_TRIANGLE and false for RIGHT_TRIANGLE.
                ret.setEqualTriangle(polygonType==EQUILATERAL_TRIANGLE);
                ret.addPoint(0,0);
                ret.addPoint(0,0);
                ret.addPoint(0,0);
                return ret;
            case LINE:
                ret = new ShapeTool(panelManager);
                ret.addPoint(0,0);
                ret.addPoint(0,0);
                return ret;
            case DASH_LINE:
                ret = new ShapeTool(panelManager);
                ret.setDotted(true);
                ret.addPoint(0,0);
                ret.addPoint(0,0);
                return ret;
            case ARROW_LINE:
                ret = new ShapeTool(panelManager);
                // The argument 1 marks a single-headed arrow, while BOTH_ARROW_LINE below passes
                // 2.
                ret.setArrow(1);
                ret.addPoint(0,0);
                ret.addPoint(0,0);
                return ret;
            case BOTH_ARROW_LINE:
                ret = new ShapeTool(panelManager);
                ret.setArrow(2);
                ret.addPoint(0,0);
                ret.addPoint(0,0);
                return ret;
            case SPHERE:
            {
                return new SpherePolygon(panelManager);
            }
            case HALF_SPHERE:
            {
                return new HalfSpherePolygon(panelManager);
            }
            case CYLINDER:
            {
                return new CylinderPolygon(panelManager);
            }
            case FRUSTUM:
            {
                return new FrustumPolygon(panelManager);
            }
            case CONE:
            {
                return new ConePolygon(panelManager);
            }
            case CUBE:
            {
                return new CubePolygon(panelManager);
            }
            case SQUARE_FRUSTUM:
            {
                return new SquareFrustumPolygon(panelManager);
            }
            case TRIANGULAR_PRISM:
            {
                return new TriangularPrismPolygon(panelManager);
            }
            case TRIANGULAR_PYRAMID:
            {
                return new TriangularPyramidPolygon(panelManager);
            }
            case PYRAMID:
            {
                return new PyramidPolygon(panelManager);
            }
            case TRAPEZIUM:
            {
                return new TrapeziumPolygon(panelManager);
            }
            case RHOMBUS:
            {
                return new RhombusPolygon(panelManager);
            }
            case PENTAGRAM:
            {
                ret = new ShapeTool(panelManager);
                for (int i = 0; i < 10; i++) {
                    ret.addPoint(0,0);
                }
                // Closing the path joins the tenth point back to the first, so the outline has no
                // gap.
                ret.setClosePath(true);
                return ret;
            }
            case BEZIER:
            {
                ret = new BezierTool(panelManager);
                ret.addPoint(0,0);
                ret.addPoint(0,0);
                ret.addPoint(0,0);
                return ret;
            }
            // Unknown codes fall back to the same four-point setup as RECTANGLE instead of
            // returning null.
            default:
                ret = new ShapeTool(panelManager);
                ret.addPoint(0,0);
                ret.addPoint(0,0);
                ret.addPoint(0,0);
                ret.addPoint(0,0);
                return ret;
        }
    }

    /**
     * Takes the per-axis minimum and maximum of the three points with no padding; for (0,5),
     * (10,2) and (4,8) the result is left 0, top 2, right 10, bottom 8.
     */
    public static Rect threePointRect(Point p1, Point p2, Point p3)
    {
        int left = p1.x;
        if (p2.x < left) {
            left = p2.x;
        }
        if (p3.x < left) {
            left = p3.x;
        }
        int top = p1.y;
        if (p2.y < top) {
            top = p2.y;
        }
        if (p3.y < top) {
            top = p3.y;
        }
        int right = p1.x;
        if (p2.x > right) {
            right = p2.x;
        }
        if (p3.x > right) {
            right = p3.x;
        }
        int bottom = p1.y;
        if (p2.y > bottom) {
            bottom = p2.y;
        }
        if (p3.y > bottom) {
            bottom = p3.y;
        }

        return new Rect(left, top, right, bottom);
    }

    /**
     * Normalises two corners into a Rect, widens any axis narrower than LINE_WIDTH and then pads
     * the whole box, so horizontal or vertical lines still get a usable hit area.
     */
    public static Rect twoPointRect(Point p1,Point p2)
    {
        int left = p1.x;
        if (p2.x < left) {
            left = p2.x;
        }
        int top = p1.y;
        if (p2.y < top) {
            top = p2.y;
        }
        int right = p1.x;
        if (p2.x > right) {
            right = p2.x;
        }
        int bottom = p1.y;
        if (p2.y > bottom) {
            bottom = p2.y;
        }
        // For (10,20) and (50,21) the height is 1, which is under 4, so top becomes 17 and bottom
        // becomes 24 before rectAddWidth adds LINE_WIDTH.
        if (right - left < LINE_WIDTH) {
            left -= (LINE_WIDTH - 1);
            right += (LINE_WIDTH - 1);
        }

        if (bottom - top < LINE_WIDTH) {
            top -= (LINE_WIDTH - 1);
            bottom += (LINE_WIDTH - 1);
        }
        Rect rect = new Rect(left,top,right,bottom);

        PanelUtils.rectAddWidth(rect, LINE_WIDTH);

        return rect;
    }

    public Polygon()
    {
    }

    /**
     * Stores the panel manager through the superclass; the bounds and arrow code check
     * getPanelManager for null and fall back to unscaled constants.
     */
    public Polygon(PanelManager panelManager)
    {
        super(panelManager);
    }

    /**
     * Reads super fields, then first x/y, last x/y, mode, color, fillColor, width as a float,
     * type, and finally a marker int that selects how the matrix data follows. A single 4-byte
     * scratch buffer is reused for every read.
     */
    @Override
    public boolean readObject(SerialInput sis) throws IOException {
        super.readObject(sis);
        byte[] data = new byte[4];
        mFirst.x = Utils.readInputStreamInt(sis, data);
        mFirst.y = Utils.readInputStreamInt(sis, data);
        mLast.x = Utils.readInputStreamInt(sis, data);
        mLast.y = Utils.readInputStreamInt(sis, data);
        mode = Utils.readInputStreamInt(sis, data);

        color = Utils.readInputStreamInt(sis, data);

        fillColor = Utils.readInputStreamInt(sis, data);

        width = Utils.readInputStreamFloat(sis, data);

        type = Utils.readInputStreamInt(sis, data);

        setBuilding(false);

        int count  = Utils.readInputStreamInt(sis, data);
        // writeObject always writes 123, which means a move matrix followed by an alpha value. The
        // value -1 means a move matrix with no alpha, and any other value is read as a count of
        // ShapeMatrix records to append.
        if (count == -1 || count == 123) {
            setMoveMatrix(sis);
            if (count == 123)
            {
                int alpha = Utils.readInputStreamInt(sis, data);
                // Clamps alpha to 0..255, so 300 becomes 255 and -5 becomes 0.
                alpha = (alpha > 255 ? 255 : alpha);
                alpha = (alpha >= 0 ? alpha : 0);
                setAlpha(alpha);
            }
        }else
        {
            List<ShapeMatrix> matrixs = getShapeMatrixs();
            // A count of 0 appends nothing, and a negative count other than -1 also skips the
            // loop.
            for (int i = 0; i < count;i++)
            {
                ShapeMatrix matix = new ShapeMatrix();
                matix.readObject(sis);

                matrixs.add(matix);
            }
        }


        // Runs after every branch, so the move matrix is re-derived whichever layout was read.
        resetMoveMatrix();

        return true;
    }

    /**
     * Emits fields in exactly the order readObject consumes them and always writes the 123 marker,
     * so reloading takes the move-matrix-plus-alpha branch.
     */
    @Override
    public boolean writeObject(SerialOutput sos) throws IOException {
        super.writeObject(sos);
        sos.write(Utils.intToByteArray(mFirst.x));
        sos.write(Utils.intToByteArray(mFirst.y));

        sos.write(Utils.intToByteArray(mLast.x));
        sos.write(Utils.intToByteArray(mLast.y));

        sos.write(Utils.intToByteArray(mode));
        sos.write(Utils.intToByteArray(color));

        sos.write(Utils.intToByteArray(fillColor));

        sos.write(Utils.floatToByte(width));

        Utils.writeToStream(type, sos);

        sos.write(Utils.intToByteArray(123));

        this.saveMoveMatrix(sos);

        Utils.writeToStream(this.getAlpha(), sos);
        return true;
    }

    /**
     * Tests the segment against the four edges of rect() and returns true at the first edge it
     * crosses. Only edge crossings are checked, so the last return is reached only with flag
     * false.
     */
    @Override
    public boolean isCross(float x1, float y1,float x2,float y2)
    {
        Rect rect  = rect();

        boolean flag = false;

        flag = PanelUtils.isIntersectLine(x1,y1,x2,y2,rect.left,rect.top,rect.left,rect.bottom);

        if (flag)
            return flag;

        flag = PanelUtils.isIntersectLine(x1,y1,x2,y2,rect.left,rect.top,rect.right,rect.top);

        if (flag)
            return flag;

        flag = PanelUtils.isIntersectLine(x1,y1,x2,y2,rect.right,rect.top,rect.right,rect.bottom);

        if (flag)
            return flag;

        flag = PanelUtils.isIntersectLine(x1,y1,x2,y2,rect.left,rect.bottom,rect.right,rect.bottom);

        if (flag)
            return flag;

        return flag;
    }

    /**
     * Builds move matrix then shape matrix (preScale means the point is scaled before the
     * translate) and maps the first/last corners. The margin passed to rectFtoRect is half of
     * width+1, run through mapRadius only when a panel manager exists. For example, width 2 with
     * an overall scale of 2 gives a radius of 6 and a margin of 3.
     */
    protected Rect rectangleRect()
    {
        Matrix all = new Matrix();
        Matrix sm = new Matrix();

        all.postConcat(this.getMoveMatrix());
        sm.reset();
        ShapeMatrix shapeMatrix = this.getShapeMatrix();
        sm.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
        sm.preScale(shapeMatrix.scaleX,shapeMatrix.scaleY);

        all.postConcat(sm);

        RectF rectf = new RectF(mFirst.x,mFirst.y,mLast.x,mLast.y);
        all.mapRect(rectf);

        Rect ret = new Rect();

        float radio = getWidth() + 1;
        PanelManager panelManager = getPanelManager();
        if (panelManager != null) {
            radio  = all.mapRadius(radio);
        }

        return PanelUtils.rectFtoRect(rectf,ret, (int)radio / 2);
    }

    public abstract Rect polygonRect();

    /**
     * Maps the three points once to find the centre of their unrotated bounds, then post-rotates
     * the matrix by getAngle about that centre. It maps the original points again so the final box
     * covers the rotated triangle.
     */
    protected Rect triangleRect()
    {
        Matrix all = new Matrix();
        Matrix sm = new Matrix();

        all.postConcat(this.getMoveMatrix());
        sm.reset();
        ShapeMatrix shapeMatrix = this.getShapeMatrix();
        sm.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
        sm.preScale(shapeMatrix.scaleX,shapeMatrix.scaleY);

        all.postConcat(sm);

        float pf1[] = new float[2];
        float pf2[] = new float[2];
        float pf3[] = new float[2];

        pf1[0] = mFirst.x;
        pf1[1] = mFirst.y;
        pf2[0] = mLast.x;
        pf2[1] = mLast.y;
        pf3[0] = mThird.x;
        pf3[1] = mThird.y;

        all.mapPoints(pf1);
        all.mapPoints(pf2);
        all.mapPoints(pf3);

        Point p1 = new Point();
        Point p2 = new Point();
        Point p3 = new Point();
        p1.x = (int)pf1[0];
        p1.y = (int)pf1[1];

        p2.x = (int)pf2[0];
        p2.y = (int)pf2[1];
        p3.x = (int)pf3[0];
        p3.y = (int)pf3[1];

        Rect ret = threePointRect(p1,p2,p3);

        all.postRotate(this.getAngle(), ret.left + ret.width() / 2,ret.top + ret.height() / 2);

        pf1[0] = mFirst.x;
        pf1[1] = mFirst.y;
        pf2[0] = mLast.x;
        pf2[1] = mLast.y;
        pf3[0] = mThird.x;
        pf3[1] = mThird.y;

        all.mapPoints(pf1);
        all.mapPoints(pf2);
        all.mapPoints(pf3);

        p1.x = (int)pf1[0];
        p1.y = (int)pf1[1];

        p2.x = (int)pf2[0];
        p2.y = (int)pf2[1];
        p3.x = (int)pf3[0];
        p3.y = (int)pf3[1];

        ret = threePointRect(p1,p2,p3);

        // This local shadows the field, and this.width below refers to the stroke width; with
        // stroke 2 and panel scale 1.5 the padding is 2*2 + (int)(3/1.5) = 6.
        int width = 3;
        PanelManager panelManager = getPanelManager();
        if (panelManager != null) {
            width = (int)(width / panelManager.getScale());
        }

        return PanelUtils.rectAddWidth(ret,(int)this.width * 2 + width);
    }

    /**
     * Builds the two-point box in local coordinates, so twoPointRect's minimum-size widening
     * happens before the matrix scales it. The extra margin of 3/scale stays roughly constant on
     * screen, for example 6 at scale 0.5.
     */
    protected Rect lineRect()
    {
        Matrix all = new Matrix();
        Matrix sm = new Matrix();

        all.postConcat(this.getMoveMatrix());
        sm.reset();
        ShapeMatrix shapeMatrix = this.getShapeMatrix();
        sm.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
        sm.preScale(shapeMatrix.scaleX,shapeMatrix.scaleY);

        all.postConcat(sm);

        Rect p = twoPointRect(mFirst,mLast);

        RectF f = new RectF();

        PanelUtils.rectToRectF(p,f,0);
        all.mapRect(f);

        Rect ret = new Rect();
        int radio = 3;
        PanelManager panelManager = getPanelManager();
        if (panelManager != null) {
            radio = (int)(3 / panelManager.getScale());
        }

        return PanelUtils.rectFtoRect(f,ret, radio);
    }

    /**
     * Same matrix as the other bounds helpers, but with no stroke padding and no rotation, over
     * all three control points.
     */
    protected Rect baseRect()
    {
        Matrix all = new Matrix();
        Matrix sm = new Matrix();

        all.postConcat(this.getMoveMatrix());
        sm.reset();
        ShapeMatrix shapeMatrix = this.getShapeMatrix();
        sm.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
        sm.preScale(shapeMatrix.scaleX,shapeMatrix.scaleY);

        all.postConcat(sm);

        Rect p = threePointRect(mFirst,mLast,mThird);

        RectF f = new RectF();
        PanelUtils.rectToRectF(p,f,0);
        all.mapRect(f);

        Rect ret = new Rect();

        return PanelUtils.rectFtoRect(f,ret,0);
    }

    /**
     * Returns the foot of the perpendicular from (x3,y3) onto the line through the first two
     * points. It solves y = y1 + k(x - x1) against y = y3 - (x - x3)/k, which gives x(k + 1/k) =
     * y3 - y1 + k*x1 + x3/k. A vertical or horizontal line makes k infinite or zero, so the result
     * is not finite.
     */
    private PointF verticalIntersection(float x1,float y1,float x2,float y2,float x3,float y3)
    {
        PointF ret = new PointF();
        float k = (y1 - y2) / (x1 - x2);
        ret.x = (y3 - y1 + x1 * k + x3 / k) / (1 / k + k);

        ret.y = y1 + k * (ret.x  -  x1);

        return ret;
    }

    @Override
    public void draw(Canvas canvas, ShapeMatrix senceMatrix) {
        // The base class draws first, and the subclass geometry is painted on top of it.
        super.draw(canvas,senceMatrix);
        drawPolygon(canvas,senceMatrix);
    }

    public abstract void drawPolygon(Canvas canvas, ShapeMatrix senceMatrix);

    /**
     * The first call snapshots the current points as the base. Every later call maps from that
     * snapshot, so applying different matrices in turn does not compound them. Mapped coordinates
     * are truncated to int.
     */
    public void rebuildPoints(Matrix m) {
        if (this.baseFirst == null)
        {
            baseFirst = new Point(mFirst);
            baseLast = new Point(mLast);
            baseThird = new Point(mThird);
        }

        if (baseFirst == null)
            return;

        float[] in = new float[2];

        in[0] = baseFirst.x;
        in[1] = baseFirst.y;

        m.mapPoints(in);
        mFirst.x = (int)in[0];
        mFirst.y = (int)in[1];

        in[0] = baseLast.x;
        in[1] = baseLast.y;

        m.mapPoints(in);
        mLast.x = (int)in[0];
        mLast.y = (int)in[1];

        in[0] = baseThird.x;
        in[1] = baseThird.y;

        m.mapPoints(in);
        mThird.x = (int)in[0];
        mThird.y = (int)in[1];
    }

    /**
     * Replaces the shape's own matrix with a copy of sm's values; the android.graphics.Matrix
     * overload below does nothing for polygons.
     */
    @Override
    public void transform(ShapeMatrix sm) {

        ShapeMatrix matrix = getShapeMatrix();
        matrix.set(sm);

    }

    @Override
    public void transform(Matrix sm) {
    }

    @Override
    public Rect rect()
    {
        return polygonRect();
    }

    /**
     * Head size starts as the dp constants converted to pixels and scaled by width/LINE_WIDTH,
     * then is scaled again by strokeWidth/width. With a panel manager the net size is dp size
     * times strokeWidth/4. The returned RectF bounds the line and head even when mCanvas is null,
     * so it can be used just to measure.
     */
    public RectF drawAL(Canvas mCanvas, int startx, int starty, int endx, int endy, Paint paint, ShapeMatrix senceMatrix)
    {
        double AL_H = ARROW_HEIGHT;
        double AL_A  = ARROW_HALT;

        PanelManager panelManager = getPanelManager();
        if(panelManager != null) {
            float scale = width / LINE_WIDTH;
            AL_H = Utils.dpiTopixel(panelManager.getContext(), (float) ARROW_HEIGHT) * scale;
            AL_A = Utils.dpiTopixel(panelManager.getContext(), (float) ARROW_HALT) * scale;
        }
        AL_A = paint.getStrokeWidth() * AL_A / width;
        AL_H = paint.getStrokeWidth() * AL_H / width;


        // theta is the half-angle of the head, atan(5/11), and AL_L is the distance from the tip
        // to each wing point.
        double theta = Math.atan(AL_A /AL_H);
        double AL_L = Math.sqrt(AL_H * AL_H + AL_A  * AL_A);
        double[] vecLine1 = null;
        double[] vecLine2 = null;

        // Each wing vector is the line direction rotated by plus or minus theta and stretched to
        // AL_L; subtracting it from the tip gives the two back corners.
        vecLine1 = rotateVec(endx - startx,endy - starty,theta,true,AL_L);
        vecLine2 = rotateVec(endx - startx,endy - starty,-theta,true,AL_L);

        double p1x = endx - vecLine1[0];
        double p1y = endy - vecLine1[1];
        double p2x = endx - vecLine2[0];
        double p2y = endy - vecLine2[1];
        Double p1ix = new Double(p1x);
        int p1xi = p1ix.intValue();
        Double p1iy = new Double(p1y);
        int p1yi = p1iy.intValue();
        Double p2ix = new Double(p2x);
        int p2xi = p2ix.intValue();
        Double p2iy = new Double(p2y);
        int p2yi = p2iy.intValue();
        getWidth();
        Utils.pointDistance(startx,starty,endx,endy);

        // 箭头尖端保持在原终点，线段只画到箭头底边中点
        float tipX = endx;
        float tipY = endy;
        // When start equals end the direction has zero length and rotateVec divides by zero,
        // giving NaN. The line end is then left unchanged, whereas normally it is pulled back to
        // the midpoint of the head's base so the line does not poke through the tip.
        if (!p1ix.isNaN() && !p2ix.isNaN() && !p1iy.isNaN() && !p2iy.isNaN())
        {
            endx = (p1xi + p2xi) / 2;
            endy = (p1yi + p2yi) / 2;
        }
        if (mCanvas != null) {
            mCanvas.drawLine(startx, starty, endx, endy, paint);
            Path path = new Path();
            path.moveTo(tipX, tipY);
            path.lineTo(p1xi, p1yi);
            path.lineTo(p2xi, p2yi);
            path.close();

            if (mCanvas != null) {
                mCanvas.drawPath(path, paint);
            }
        }

        List<PointF> pointFS = new ArrayList<>();
        pointFS.add(new PointF(startx,starty));
        pointFS.add(new PointF(endx,endy));
        pointFS.add(new PointF(tipX, tipY));
        pointFS.add(new PointF(p1xi, p1yi));
        pointFS.add(new PointF(p2xi, p2yi));

        return PanelUtils.pointsToRect(pointFS);
    }

    //两点绘制双箭头
    public RectF drawBothAL( Canvas mCanvas , int startx, int starty, int endx, int endy,Paint paint, ShapeMatrix senceMatrix)  {
        double AL_H = ARROW_HEIGHT;
        double AL_A  = ARROW_HALT;

        PanelManager panelManager = getPanelManager();
        if(panelManager != null) {
            float scale = width / LINE_WIDTH;
            AL_H = Utils.dpiTopixel(panelManager.getContext(), (float) ARROW_HEIGHT) * scale;
            AL_A = Utils.dpiTopixel(panelManager.getContext(), (float) ARROW_HALT) * scale;
        }
        AL_A = paint.getStrokeWidth() * AL_A / width;
        AL_H = paint.getStrokeWidth() * AL_H / width;

        double theta = Math.atan(AL_A /AL_H);
        double AL_L = Math.sqrt(AL_H * AL_H + AL_A  * AL_A);
        double[] vecLine1 = null;
        double[] vecLine2 = null;

        vecLine1 = rotateVec(endx - startx,endy - starty,theta,true,AL_L);
        vecLine2 = rotateVec(endx - startx,endy - starty,-theta,true,AL_L);

//        用旋转的方法绘制一个箭头
        double p1x = endx - vecLine1[0];
        double p1y = endy - vecLine1[1];
        double p2x = endx - vecLine2[0];
        double p2y = endy - vecLine2[1];
        Double p1ix = new Double(p1x);
        int p1xi = p1ix.intValue();
        Double p1iy = new Double(p1y);
        int p1yi = p1iy.intValue();
        Double p2ix = new Double(p2x);
        int p2xi = p2ix.intValue();
        Double p2iy = new Double(p2y);
        int p2yi = p2iy.intValue();
        Path path=new Path();
        path.moveTo(endx, endy);
        path.lineTo(p1xi, p1yi);
        path.lineTo(p2xi, p2yi);
        int mX = (p1xi + p2xi) / 2;
        int mY = (p1yi + p2yi) / 2;
        path.close();

        List<PointF> pointFS = new ArrayList<>();
        pointFS.add(new PointF(endx,endy));
        pointFS.add(new PointF(p1xi,p1yi));
        pointFS.add(new PointF(p2xi,p2yi));

        if (mCanvas != null) {
            mCanvas.drawPath(path, paint);
        }

//        旋转绘制第二个箭头
        vecLine1 = rotateVec(startx - endx, starty - endy, theta, true, AL_L);
        vecLine2 = rotateVec(startx - endx, starty - endy, -theta, true, AL_L);
        double p3x = startx - vecLine1[0];
        double p3y = starty - vecLine1[1];
        double p4x = startx - vecLine2[0];
        double p4y = starty - vecLine2[1];
        Double p3ix = new Double(p3x);
        int p3xi = p3ix.intValue();
        Double p3iy = new Double(p3y);
        int p3yi = p3iy.intValue();
        Double p4ix = new Double(p4x);
        int p4xi = p4ix.intValue();
        Double p4iy = new Double(p4y);
        int p4yi = p4iy.intValue();

        Path mPath=new Path();
        mPath.moveTo(startx, starty);
        mPath.lineTo(p3xi, p3yi);
        mPath.lineTo(p4xi, p4yi);
        mPath.close();

        pointFS.add(new PointF(startx,starty));
        pointFS.add(new PointF(p3xi,p3yi));
        pointFS.add(new PointF(p4xi,p4yi));

        if (mCanvas != null) {
            mCanvas.drawPath(mPath, paint);
        }

        //画连线
        mX = (p3xi + p4xi) / 2;
        mY = (p3yi + p4yi) / 2;
        if (mCanvas != null) {
            mCanvas.drawLine(mX, mY, (p1xi + p2xi) / 2, (p1yi + p2yi) / 2, paint);
        }
        return PanelUtils.pointsToRect(pointFS);
    }

    /**
     * Applies the standard 2D rotation (x cos - y sin, x sin + y cos). The result is filled only
     * when isChLen is true, and in that case it is rescaled to newLen; otherwise both entries stay
     * 0.
     */
    public double[] rotateVec(int px, int py, double ang, boolean isChLen, double newLen)
    {
        double[] mathstr = new double[2];
        //矢量旋转，可选缩放到指定长度
        double vx = px * Math.cos(ang) - py * Math.sin(ang);
        double vy = px * Math.sin(ang) + py * Math.cos(ang);
        if (isChLen) {
            double d = Math.sqrt(vx * vx + vy * vy);
            vx = vx / d * newLen;
            vy = vy / d * newLen;
            mathstr[0] = vx;
            mathstr[1] = vy;
        }
        return mathstr;
    }

    /**
     * Combines the shape matrix with the scene transform (scale, then subtract the scene offset)
     * only to size the stroke. For example, width 2 with shape scale 1 and scene scale 3 gives a
     * stroke of 6. The fill color is not set here, and callers receive a fresh Paint each time.
     */
    protected Paint prepareDraw(Canvas canvas,ShapeMatrix senceMatrix)
    {
        float ox = senceMatrix.offsetX;
        float oy = senceMatrix.offsetY;
        float scaleX = senceMatrix.scaleX;
        float scaleY = senceMatrix.scaleY;

        Matrix sm = new Matrix();
        Matrix all =  new Matrix();
        ShapeMatrix shapeMatrix = this.getShapeMatrix();
        sm.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
        sm.preScale(shapeMatrix.scaleX,shapeMatrix.scaleY);

        all.setTranslate(-ox,-oy);
        all.preScale(scaleX,scaleY);
        sm.postConcat(all);

        //根据缩放设置宽度
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float radio = width;
        radio = sm.mapRadius(radio);
        paint.setStrokeWidth(radio);
        //绘制
        paint.setColor(color);
        if (mode == 0) {
            paint.setStyle(Paint.Style.FILL);
        }else{
            paint.setStyle(Paint.Style.STROKE);
        }

        return paint;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    @Override
    public boolean intersect(Rect r) {
        // Compares against the local-space bounds from rect(), so r must be in the same coordinate
        // space.
        return PanelUtils.isRectImpact(r,rect());
    }

    @Override
    public boolean isInRegion(PanelManager panelManager,Region region) {
        // Converts a copy to screen coordinates, leaving the Rect returned by rect() untouched
        // before the region test.
        Rect rect = new Rect(rect());
        panelManager.rectToScreenPos(rect);
        return PanelUtils.regionContainsRect(region, rect);
    }

    @Override
    public void setColor(int c) {
        color = c;
    }

    @Override
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    @Override
    public float getStrokeWidth() {
        return width;
    }

    @Override
    public boolean isFillable() {
        return true;
    }

    @Override
    public boolean isRotatable() {
        return false;
    }

    /**
     * Ignores the page argument; drawPolygonToPdf is empty here, so a subclass that does not
     * override it exports nothing.
     */
    @Override
    public void drawToPdf(PdfContentByte canvas, float pageHeight,ShapeMatrix senceMatrix,Page page) {
        drawPolygonToPdf(canvas,pageHeight,senceMatrix);
    }

    public void drawPolygonToPdf(PdfContentByte canvas, float pageHeight,ShapeMatrix senceMatrix){}

    /**
     * PDF space has y pointing up, and each AffineTransform call applies before the ones already
     * set, so a scene point is scaled, shifted by -offsetX, shifted down by the page height and
     * flipped. With page height 800, scale 1 and y 100, the result is 700.
     */
    protected void initPdfContentByte(PdfContentByte canvas,float pageHeight,ShapeMatrix senceMatrix)
    {
        AffineTransform pdfMatrix = new AffineTransform();
        pdfMatrix.scale(1, -1);
        pdfMatrix.translate(0,-pageHeight);
        pdfMatrix.translate(-senceMatrix.offsetX,0);
        pdfMatrix.scale(senceMatrix.scaleX,senceMatrix.scaleY);
        canvas.transform(pdfMatrix);
        // In grey-inverse display mode both stroke and fill colors pass through the
        // grey-and-invert conversion before export.
        int color = DisplaySettings.greyInverse ? BitmapUtils.toGreyAndInverse(getColor()) : getColor();
        int hollowColor = DisplaySettings.greyInverse ? BitmapUtils.toGreyAndInverse(getFillColor()) : getFillColor();
        canvas.setColorStroke(new BaseColor(color));
        canvas.setColorFill(new BaseColor(hollowColor));
        canvas.setLineWidth(getStrokeWidth());

        PdfGState state = new PdfGState();
        // Maps alpha 0..255 to PDF opacity 0..1, so 128 becomes about 0.502, and the same value
        // applies to stroke and fill.
        state.setStrokeOpacity(getAlpha() / 255.0f);
        state.setFillOpacity(getAlpha() / 255.0f);
        canvas.setGState(state);
    }

    /**
     * Dash and gap lengths both equal the stroke width plus 2 with a phase of 1, so thicker lines
     * get proportionally longer dashes.
     */
    protected void setupPdfContentByteDotted(PdfContentByte canvas)
    {
        float w = width;
        canvas.setLineDash(w + 2, w + 2, 1.0);
    }

    public void setMode(int m) {
        mode = m;
    }

    public boolean isBuilding() {
        return building;
    }

    public float getWidth() {
        return width;
    }

    public int getMode() {
        return mode;
    }

    public void setBuilding(boolean building) {
        this.building = building;
    }

    /**
     * The casts truncate toward zero, so (3.9, -1.5) is stored as (3, -1).
     */
    public void setFirstPoint(float x, float y) {
        mFirst.x = (int)x;
        mFirst.y = (int)y;
    }

    public void setLastPoint(float x, float y) {
        mLast.x = (int)x;
        mLast.y = (int)y;
    }

    /**
     * Returns the live field object, so changing the returned Point moves the shape's control
     * point directly.
     */
    public Point getFirstPoint()
    {
        return mFirst;
    }

    public Point getLastPoint()
    {
        return mLast;
    }

    public Point getFirst()
    {
        return mFirst;
    }

    public Point getLast()
    {
        return mLast;
    }

    public Point getThird() {
        return mThird;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public int getType(){return type;}

    /**
     * Snapshot of the control points taken on the first rebuildPoints call; it stays null until
     * then.
     */
    protected Point baseFirst = null;
    protected Point baseLast = null;
    protected Point baseThird = null;

}
