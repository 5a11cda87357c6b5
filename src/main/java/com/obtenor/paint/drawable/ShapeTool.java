package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.itextpdf.awt.geom.AffineTransform;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.core.ShapePoint;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A shape made of control points (image coordinates): lines with or without arrows and dashes,
 * rectangles, triangles, stars. With three or more points, or closePath, the outline is closed
 * and can be filled. CircleTool, EllipseTool and BezierTool reuse the points for their curves.
 */
public class ShapeTool extends Polygon {
    private static final int TOOL_VERSION = 20230601;

    /** Control points, image coordinates. */
    protected List<ShapePoint> points = new ArrayList<>();
    /** Points before the committed moves; the moves are applied to these (see rebuildPoints). */
    protected List<ShapePoint> basePoints = null;

    /** 0 none, 1 arrow at the end, 2 arrows at both ends. */
    private int arrow = 0;
    private boolean dotted = false;
    private boolean equalTriangle = false;
    private boolean closePath = false;
    private ShapePoint anchor = null;

    public ShapeTool() {
    }

    public ShapeTool(PanelManager panelManager) {
        super(panelManager);
    }

    // ------------------------------------------------------------------ points

    public void addPoint(float x, float y) {
        points.add(new ShapePoint(x, y));
        basePoints = null;
    }

    public int pointSize() {
        return points.size();
    }

    public ShapePoint getPoint(int index) {
        if (index < 0 || index >= points.size()) {
            return null;
        }
        return points.get(index);
    }

    public void setPoint(int index, float x, float y) {
        if (index < 0 || index >= points.size()) {
            return;
        }
        points.get(index).set(x, y);
    }

    public ShapePoint getBasePoint(int index) {
        if (basePoints == null || index < 0 || index >= basePoints.size()) {
            return null;
        }
        return basePoints.get(index);
    }

    public void setBasePoint(int index, float x, float y) {
        if (basePoints == null || index < 0 || index >= basePoints.size()) {
            return;
        }
        basePoints.get(index).set(x, y);
    }

    public List<ShapePoint> getPoints() {
        return points;
    }

    /**
     * Maps the base points (snapshot taken on the first call) through m into the points, so
     * successive calls replace each other rather than add up.
     */
    @Override
    public void rebuildPoints(Matrix m) {
        if (basePoints == null) {
            basePoints = new ArrayList<>();
            for (ShapePoint p : points) {
                basePoints.add(p.copy());
            }
        }
        points.clear();
        float[] pt = new float[2];
        for (ShapePoint p : basePoints) {
            pt[0] = p.getX();
            pt[1] = p.getY();
            m.mapPoints(pt);
            points.add(new ShapePoint(pt[0], pt[1]));
        }
    }

    /** Commits a move/zoom into the points. */
    @Override
    public void doTransform(ShapeMatrix shapeMatrix) {
        if (shapeMatrix == null) {
            return;
        }
        Matrix matrix = matrix();
        matrix.postScale(shapeMatrix.scaleX, shapeMatrix.scaleY);
        matrix.postTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
        getShapeMatrix().reset();
        rebuildPoints(matrix);
    }

    /** Reverses doTransform with the same matrix. */
    @Override
    public void undoTransform(ShapeMatrix shapeMatrix) {
        if (shapeMatrix == null) {
            return;
        }
        Matrix matrix = matrix();
        matrix.postTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY);
        if (shapeMatrix.scaleX != 0 && shapeMatrix.scaleY != 0) {
            matrix.postScale(1f / shapeMatrix.scaleX, 1f / shapeMatrix.scaleY);
        }
        getShapeMatrix().reset();
        rebuildPoints(matrix);
    }

    // ------------------------------------------------------------------ flags

    public int getArrow() {
        return arrow;
    }

    public void setArrow(int arrow) {
        this.arrow = arrow;
    }

    public boolean getDotted() {
        return dotted;
    }

    public void setDotted(boolean dotted) {
        this.dotted = dotted;
    }

    public boolean isEqualTriangle() {
        return equalTriangle;
    }

    public void setEqualTriangle(boolean equalTriangle) {
        this.equalTriangle = equalTriangle;
    }

    public boolean isClosePath() {
        return closePath;
    }

    public void setClosePath(boolean closePath) {
        this.closePath = closePath;
    }

    public boolean hasFillColor() {
        return fillColor != 0;
    }

    private boolean isClosed() {
        return closePath || points.size() >= 3;
    }

    @Override
    public void setStrokeWidth(float value) {
        setWidth(value);
    }

    @Override
    public boolean isMark() {
        return getAlpha() < 255;
    }

    @Override
    public boolean isFillable() {
        return isClosed();
    }

    // ------------------------------------------------------------------ building by drag

    @Override
    public void setFirstPoint(float x, float y) {
        super.setFirstPoint(x, y);
        anchor = new ShapePoint(x, y);
    }

    /**
     * Lays the points out in the box from the first point to (x, y): a line for two points, a
     * triangle for three, a rectangle for four, a five-pointed star for ten.
     */
    @Override
    public void setLastPoint(float x, float y) {
        super.setLastPoint(x, y);
        if (anchor == null) {
            anchor = new ShapePoint(x, y);
        }
        int n = points.size();
        float ax = anchor.getX();
        float ay = anchor.getY();
        float left = Math.min(ax, x);
        float right = Math.max(ax, x);
        float top = Math.min(ay, y);
        float bottom = Math.max(ay, y);
        if (n == 2) {
            points.get(0).set(ax, ay);
            points.get(1).set(x, y);
        } else if (n == 3) {
            if (equalTriangle) {
                // Equilateral: the base spans the box width, the height follows from it.
                float w = right - left;
                float h = (float) (w * Math.sqrt(3) / 2);
                float baseY = y >= ay ? ay + h : ay - h;
                points.get(0).set((left + right) / 2, ay);
                points.get(1).set(left, baseY);
                points.get(2).set(right, baseY);
            } else {
                // Right angle at the corner below the first point.
                points.get(0).set(ax, ay);
                points.get(1).set(ax, y);
                points.get(2).set(x, y);
            }
        } else if (n == 10) {
            float cx = (left + right) / 2;
            float cy = (top + bottom) / 2;
            float rx = (right - left) / 2;
            float ry = (bottom - top) / 2;
            // Inner radius of a regular star relative to the outer one.
            float inner = (float) (Math.sin(Math.toRadians(18)) / Math.sin(Math.toRadians(54)));
            for (int i = 0; i < 10; i++) {
                double angle = Math.toRadians(-90 + 36 * i);
                float f = (i % 2 == 0) ? 1f : inner;
                points.get(i).set((float) (cx + rx * f * Math.cos(angle)), (float) (cy + ry * f * Math.sin(angle)));
            }
        } else if (n == 4) {
            points.get(0).set(left, top);
            points.get(1).set(right, top);
            points.get(2).set(right, bottom);
            points.get(3).set(left, bottom);
        } else if (n > 0) {
            points.get(n - 1).set(x, y);
        }
        basePoints = null;
    }

    // ------------------------------------------------------------------ geometry

    /** Moves of the material: committed move matrix then the live shape matrix. */
    protected Matrix materialMatrix() {
        Matrix matrix = new Matrix();
        matrix.postConcat(getMoveMatrix());
        ShapeMatrix sm = getShapeMatrix();
        Matrix temp = new Matrix();
        temp.setTranslate(sm.offsetX, sm.offsetY);
        temp.preScale(sm.scaleX, sm.scaleY);
        matrix.postConcat(temp);
        return matrix;
    }

    /** Outline path; with ignoreShape the material's moves are left out. */
    public Path getPath(boolean ignoreShape) {
        Path path = new Path();
        if (points.isEmpty()) {
            return path;
        }
        path.moveTo(points.get(0).getX(), points.get(0).getY());
        for (int i = 1; i < points.size(); i++) {
            path.lineTo(points.get(i).getX(), points.get(i).getY());
        }
        if (isClosed()) {
            path.close();
        }
        if (!ignoreShape) {
            path.transform(materialMatrix());
        }
        return path;
    }

    public Path getPath() {
        return getPath(false);
    }

    @Override
    public Rect polygonRect() {
        if (points.isEmpty()) {
            return new Rect();
        }
        RectF bounds = new RectF();
        Path path = getPath(true);
        path.computeBounds(bounds, true);
        Matrix matrix = materialMatrix();
        matrix.mapRect(bounds);
        float pad = matrix.mapRadius(getStrokeWidth()) / 2f + 2f;
        if (arrow != 0) {
            // Room for the arrow heads beside the line.
            pad += matrix.mapRadius(getStrokeWidth()) * ARROW_HEIGHT / LINE_WIDTH + 2f;
        }
        bounds.inset(-pad, -pad);
        Rect rect = new Rect();
        bounds.roundOut(rect);
        return rect;
    }

    @Override
    public Rect rect() {
        return polygonRect();
    }

    @Override
    public boolean isCross(float x1, float y1, float x2, float y2) {
        Path path = getPath(false);
        PathMeasure measure = new PathMeasure(path, isClosed());
        float[] pos = new float[2];
        PointF prev = null;
        for (float d = 0; d <= measure.getLength(); d += 2) {
            measure.getPosTan(d, pos, null);
            PointF cur = new PointF(pos[0], pos[1]);
            if (prev != null && segmentsCross(x1, y1, x2, y2, prev, cur)) {
                return true;
            }
            prev = cur;
        }
        return false;
    }

    private static boolean segmentsCross(float x1, float y1, float x2, float y2, PointF a, PointF b) {
        float d1 = (b.x - a.x) * (y1 - a.y) - (b.y - a.y) * (x1 - a.x);
        float d2 = (b.x - a.x) * (y2 - a.y) - (b.y - a.y) * (x2 - a.x);
        float d3 = (x2 - x1) * (a.y - y1) - (y2 - y1) * (a.x - x1);
        float d4 = (x2 - x1) * (b.y - y1) - (y2 - y1) * (b.x - x1);
        return (d1 * d2 < 0) && (d3 * d4 < 0);
    }

    // ------------------------------------------------------------------ drawing

    /** Paint for the outline; the width follows the given image-to-canvas matrix. */
    public Paint getPaint(Matrix matrix) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(getColor());
        paint.setAlpha(getAlpha());
        float w = matrix == null ? getStrokeWidth() : matrix.mapRadius(getStrokeWidth());
        paint.setStrokeWidth(w);
        if (dotted) {
            paint.setPathEffect(new DashPathEffect(new float[]{w * 2 + 2, w * 2 + 2}, 0));
        }
        return paint;
    }

    private Matrix canvasMatrix(ShapeMatrix view) {
        Matrix matrix = materialMatrix();
        Matrix temp = new Matrix();
        temp.setTranslate(-view.offsetX, -view.offsetY);
        temp.preScale(view.scaleX, view.scaleY);
        matrix.postConcat(temp);
        return matrix;
    }

    /**
     * With darken a mark (translucent shape) is laid on like a highlighter: the shape is drawn in
     * a layer that is merged with DARKEN.
     */
    public void draw(Canvas canvas, ShapeMatrix senceMatrix, boolean darken) {
        if (canvas == null || senceMatrix == null) {
            return;
        }
        if (darken && isMark()) {
            Paint layerPaint = new Paint();
            layerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            int save = canvas.saveLayer((RectF) null, layerPaint);
            draw(canvas, senceMatrix);
            canvas.restoreToCount(save);
        } else {
            draw(canvas, senceMatrix);
        }
    }

    @Override
    public void drawPolygon(Canvas canvas, ShapeMatrix senceMatrix) {
        if (canvas == null || senceMatrix == null || points.isEmpty()) {
            return;
        }
        Matrix matrix = canvasMatrix(senceMatrix);
        Paint paint = getPaint(matrix);
        if (isSelected() && getPanelManager() != null) {
            setSelectedPaint(getPanelManager().getContext(), paint, getColor());
        }
        if (points.size() == 2 && arrow != 0) {
            float[] pts = {points.get(0).getX(), points.get(0).getY(), points.get(1).getX(), points.get(1).getY()};
            matrix.mapPoints(pts);
            Paint arrowPaint = new Paint(paint);
            arrowPaint.setPathEffect(null);
            arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            if (arrow == 2) {
                drawBothAL(canvas, (int) pts[0], (int) pts[1], (int) pts[2], (int) pts[3], arrowPaint, senceMatrix);
            } else {
                drawAL(canvas, (int) pts[0], (int) pts[1], (int) pts[2], (int) pts[3], arrowPaint, senceMatrix);
            }
            return;
        }
        Path path = getPath(true);
        path.transform(matrix);
        if (isClosed() && fillColor != 0) {
            Paint fill = new Paint(paint);
            fill.setPathEffect(null);
            fill.setStyle(Paint.Style.FILL);
            // The fill keeps its own RGB and takes the material alpha.
            fill.setColor((fillColor & 0x00FFFFFF) | (getAlpha() << 24));
            canvas.drawPath(path, fill);
        }
        canvas.drawPath(path, paint);
    }

    // ------------------------------------------------------------------ pdf

    protected void initPdfContentByte(PdfContentByte canvas, Page page) {
        canvas.setColorStroke(new BaseColor(getColor()));
        canvas.setColorFill(new BaseColor(getFillColor()));
        canvas.setLineWidth(getStrokeWidth());
        canvas.setLineCap(PdfContentByte.LINE_CAP_ROUND);
        canvas.setLineJoin(PdfContentByte.LINE_JOIN_ROUND);
        if (dotted) {
            setupPdfContentByteDotted(canvas);
        }
        PdfGState state = new PdfGState();
        state.setStrokeOpacity(getAlpha() / 255.0f);
        state.setFillOpacity(getAlpha() / 255.0f);
        canvas.setGState(state);
    }

    @Override
    public void drawToPdf(PdfContentByte canvas, float pageHeight, ShapeMatrix senceMatrix, Page page) {
        if (points.isEmpty()) {
            return;
        }
        canvas.saveState();
        AffineTransform pdfMatrix = new AffineTransform();
        pdfMatrix.scale(1, -1);
        pdfMatrix.translate(0, -pageHeight);
        pdfMatrix.translate(-senceMatrix.offsetX, 0);
        pdfMatrix.scale(senceMatrix.scaleX, senceMatrix.scaleY);
        canvas.transform(pdfMatrix);
        initPdfContentByte(canvas, page);
        canvas.newPath();
        Path path = getPath(false);
        PathMeasure measure = new PathMeasure(path, false);
        float[] pos = new float[2];
        do {
            boolean first = true;
            for (float d = 0; d <= measure.getLength(); d += 2) {
                measure.getPosTan(d, pos, null);
                if (first) {
                    canvas.moveTo(pos[0], pos[1]);
                    first = false;
                } else {
                    canvas.lineTo(pos[0], pos[1]);
                }
            }
            if (measure.getLength() > 0) {
                measure.getPosTan(measure.getLength(), pos, null);
                canvas.lineTo(pos[0], pos[1]);
            }
        } while (measure.nextContour());
        if (isClosed()) {
            canvas.closePath();
            if (fillColor != 0) {
                canvas.fillStroke();
            } else {
                canvas.stroke();
            }
        } else {
            canvas.stroke();
        }
        canvas.restoreState();
    }

    // ------------------------------------------------------------------ erasing

    /**
     * Erases along the outline: the outline becomes a stroke of the same colour and width, and
     * that stroke is split by the eraser rects. The pieces are strokes.
     */
    public boolean split(Rect rect1, Rect rect2, List<Material> shapes) {
        if (points.size() < 2) {
            return false;
        }
        Rect area = new Rect(rect1);
        area.union(rect2);
        if (!Rect.intersects(area, rect())) {
            return false;
        }
        List<PointF> outline = new ArrayList<>();
        PathMeasure measure = new PathMeasure(getPath(false), isClosed());
        float[] pos = new float[2];
        float length = measure.getLength();
        for (float d = 0; d < length; d += 2) {
            measure.getPosTan(d, pos, null);
            outline.add(new PointF(pos[0], pos[1]));
        }
        measure.getPosTan(length, pos, null);
        outline.add(new PointF(pos[0], pos[1]));

        PenInfo penInfo = new PenInfo();
        penInfo.color = getColor();
        penInfo.width = getStrokeWidth();
        penInfo.alpha = getAlpha();
        List<Action> actionList = new ArrayList<>();
        actionList.add(new PenAction());
        PanelManager panelManager = getPanelManager();
        Pen pen = Pen.create(panelManager == null ? null : panelManager.getContext(), panelManager, penInfo, outline, actionList);
        return pen.splitByRects(rect1, rect2, shapes);
    }

    // ------------------------------------------------------------------ serialization

    /**
     * After the Polygon record: version int, arrow int, flags int (dotted 1, equal triangle 2,
     * closed 4), point count int, x/y floats per point.
     */
    @Override
    public boolean writeObject(SerialOutput sos) throws IOException {
        super.writeObject(sos);
        sos.write(Utils.intToByteArray(TOOL_VERSION));
        sos.write(Utils.intToByteArray(arrow));
        int flags = (dotted ? 1 : 0) | (equalTriangle ? 2 : 0) | (closePath ? 4 : 0);
        sos.write(Utils.intToByteArray(flags));
        sos.write(Utils.intToByteArray(points.size()));
        for (ShapePoint p : points) {
            sos.write(Utils.floatToByte(p.getX()));
            sos.write(Utils.floatToByte(p.getY()));
        }
        return true;
    }

    @Override
    public boolean readObject(SerialInput sis) throws IOException {
        super.readObject(sis);
        byte[] buf = new byte[4];
        Utils.readInputStreamInt(sis, buf);
        arrow = Utils.readInputStreamInt(sis, buf);
        int flags = Utils.readInputStreamInt(sis, buf);
        dotted = (flags & 1) != 0;
        equalTriangle = (flags & 2) != 0;
        closePath = (flags & 4) != 0;
        int count = Utils.readInputStreamInt(sis, buf);
        points.clear();
        for (int i = 0; i < count; i++) {
            float x = Utils.readInputStreamFloat(sis, buf);
            float y = Utils.readInputStreamFloat(sis, buf);
            points.add(new ShapePoint(x, y));
        }
        basePoints = null;
        return true;
    }
}
