package com.obtenor.paint.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathHelp;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One freehand stroke. The touch points are kept in image coordinates together with the smoothed
 * path built from them; moves and zooms of the material go through the move matrix of Material.
 */
public class Pen extends Material {
    private static final int PEN_VERSION = 20230601;

    /** Colour, width, alpha and the mark-bottom flag of the stroke. */
    protected PenInfo penInfo = new PenInfo();

    /** Raw touch points, image coordinates. */
    protected ArrayList<PointF> mPoints = new ArrayList<>();

    /** Smoothed stroke, image coordinates. */
    public Path path = new Path();

    private int mDownTime = 0;
    private int mEventTime = 0;
    /** While cover mark is on, a mark is drawn as an opaque cover until a tap reveals it. */
    private boolean canCover = true;

    public Pen() {
    }

    public Pen(PanelManager panelManager) {
        super(panelManager);
    }

    public Pen(PanelManager panelManager, Path path, PenInfo info) {
        super(panelManager);
        if (path != null) {
            this.path = path;
        }
        if (info != null) {
            penInfo.set(info);
        }
    }

    public Pen(PanelManager panelManager, PenInfo info, List<Action> actions) {
        super(panelManager);
        if (info != null) {
            penInfo.set(info);
        }
        if (actions != null) {
            actions().addAll(actions);
        }
    }

    /**
     * Builds a finished stroke from points, e.g. a shape outline that the eraser works on.
     */
    public static Pen create(Context context, PanelManager panelManager, PenInfo info, List<PointF> points, List<Action> actions) {
        Pen pen = new Pen(panelManager, info, actions);
        pen.setPoints(points);
        return pen;
    }

    public static Pen fromPoints(Context context, PanelManager panelManager, PenInfo info, List<PointF> points, List<Action> actions) {
        return create(context, panelManager, info, points, actions);
    }

    /** A new, empty stroke of the same kind and settings, used for the pieces of a split. */
    protected Pen newPiece() {
        return new Pen(getPanelManager(), penInfo, null);
    }

    // ------------------------------------------------------------------ points and path

    public void setPoints(List<PointF> points) {
        mPoints.clear();
        if (points != null) {
            for (PointF p : points) {
                mPoints.add(new PointF(p.x, p.y));
            }
        }
        rebuildPath();
    }

    public List<PointF> getPoints() {
        return mPoints;
    }

    /**
     * Rebuilds the smoothed path from the points the same way the stroke was drawn live.
     */
    public void rebuildPath() {
        path = buildPath(mPoints, penInfo.width);
    }

    public static Path buildPath(List<PointF> points, float width) {
        Path result = new Path();
        int n = points.size();
        if (n == 0) {
            return result;
        }
        PointF first = points.get(0);
        if (n == 1) {
            result.moveTo(first.x, first.y);
            // The small offset gives a single tap non-empty bounds, so the round cap shows a dot.
            result.lineTo(first.x + 0.1f, first.y + 0.1f);
            return result;
        }
        PathHelp help = new PathHelp(width);
        help.onTouch(first.x, first.y, MotionEvent.ACTION_DOWN);
        for (int i = 1; i < n - 1; i++) {
            PointF p = points.get(i);
            help.onTouch(p.x, p.y, MotionEvent.ACTION_MOVE);
        }
        PointF last = points.get(n - 1);
        help.onTouch(last.x, last.y, MotionEvent.ACTION_UP);
        result.set(help.getPath());
        return result;
    }

    /**
     * Adds one touch point with the segment drawn for it and its (image) dirty rect.
     */
    public void addPoint(float x, float y, Rect rect, Path segment) {
        mPoints.add(new PointF(x, y));
        if (segment != null) {
            path.addPath(segment);
        }
    }

    public int pointCount() {
        return mPoints.size();
    }

    public int getPointCount() {
        return mPoints.size();
    }

    /** Point i with the material's moves applied. */
    public PointF getPoint(int index) {
        if (index < 0 || index >= mPoints.size()) {
            return null;
        }
        PointF p = mPoints.get(index);
        Matrix m = getMaterialMatrix();
        if (m.isIdentity()) {
            return new PointF(p.x, p.y);
        }
        float[] pt = {p.x, p.y};
        m.mapPoints(pt);
        return new PointF(pt[0], pt[1]);
    }

    public PointF pointAt(int index) {
        return getPoint(index);
    }

    // ------------------------------------------------------------------ settings

    public PenInfo getSettings() {
        return penInfo;
    }

    public void setSettings(PenInfo info) {
        if (info != null) {
            penInfo.set(info);
        }
    }

    public PenInfo getStyle() {
        return penInfo;
    }

    @Override
    public int getColor() {
        return penInfo.color;
    }

    @Override
    public void setColor(int value) {
        penInfo.color = value;
    }

    @Override
    public int getAlpha() {
        return penInfo.alpha;
    }

    @Override
    public void setAlpha(int value) {
        penInfo.alpha = value;
    }

    @Override
    public float getStrokeWidth() {
        return penInfo.width;
    }

    @Override
    public void setStrokeWidth(float value) {
        penInfo.width = value;
    }

    public float getPenWidth() {
        return penInfo.width;
    }

    /** Changes the stroke width; the smoothed path is rebuilt for it. */
    public void setPenWidth(float width) {
        penInfo.width = width;
        rebuildPath();
    }

    /** Draws the stroke's area again on its panel. */
    public void refresh() {
        PanelManager panelManager = getPanelManager();
        if (panelManager != null) {
            panelManager.reDrawWidthPadding(rect());
            panelManager.drawScreen();
        }
    }

    @Override
    public boolean isBottom() {
        return penInfo.bottom;
    }

    @Override
    public boolean isCanCover() {
        return canCover;
    }

    @Override
    public void setCanCover(boolean flag) {
        canCover = flag;
    }

    public int getDownTime() {
        return mDownTime;
    }

    public void setDownTime(int downTime) {
        mDownTime = downTime;
    }

    public int getEventTime() {
        return mEventTime;
    }

    public void setEventTime(int eventTime) {
        mEventTime = eventTime;
    }

    // ------------------------------------------------------------------ paint

    public static Paint createPaint(PenInfo info) {
        Paint paint = new Paint();
        setupPaint(info, paint);
        return paint;
    }

    /**
     * Gives the paint the stroke look of the settings: round ends and joins, colour, alpha and
     * width (image units).
     */
    public static void setupPaint(PenInfo info, Paint paint) {
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (info != null) {
            paint.setColor(info.color);
            paint.setAlpha(info.alpha);
            paint.setStrokeWidth(info.width);
        }
    }

    public static void applyStyle(PenInfo info, Paint paint) {
        setupPaint(info, paint);
    }

    // ------------------------------------------------------------------ matrices

    /** Moves of the material: the committed move matrix, then the live shape matrix. */
    protected Matrix getMaterialMatrix() {
        Matrix matrix = new Matrix(getMoveMatrix());
        ShapeMatrix sm = getShapeMatrix();
        Matrix temp = new Matrix();
        temp.setTranslate(sm.offsetX, sm.offsetY);
        temp.preScale(sm.scaleX, sm.scaleY);
        matrix.postConcat(temp);
        return matrix;
    }

    /** Image to screen: scale, then minus the view offset. */
    public static Matrix viewMatrix(ShapeMatrix sm) {
        Matrix matrix = new Matrix();
        if (sm != null) {
            matrix.setTranslate(-sm.offsetX, -sm.offsetY);
            matrix.preScale(sm.scaleX, sm.scaleY);
        }
        return matrix;
    }

    private Matrix drawMatrix(ShapeMatrix sm) {
        Matrix matrix = getMaterialMatrix();
        matrix.postConcat(viewMatrix(sm));
        return matrix;
    }

    /** The stroke path after the material's moves and the view matrix sm. */
    public Path getPath(ShapeMatrix sm) {
        Path p = new Path(path);
        p.transform(drawMatrix(sm));
        return p;
    }

    public Path toPath(ShapeMatrix sm) {
        return getPath(sm);
    }

    // ------------------------------------------------------------------ drawing

    @Override
    public void draw(Canvas canvas, ShapeMatrix offsetMatrix) {
        if (canvas == null) {
            return;
        }
        drawWithPaint(canvas, offsetMatrix, createPaint(penInfo));
    }

    /**
     * Draws with a paint set up by the caller; only the stroke width is scaled here.
     */
    public void drawWithPaint(Canvas canvas, ShapeMatrix sm, Paint paint) {
        if (canvas == null || mPoints.isEmpty() && path.isEmpty()) {
            return;
        }
        Matrix matrix = drawMatrix(sm);
        Path p = new Path(path);
        p.transform(matrix);
        paint.setStrokeWidth(matrix.mapRadius(penInfo.width));
        canvas.drawPath(p, paint);
    }

    public void drawOn(Canvas canvas, ShapeMatrix sm, Paint paint) {
        drawWithPaint(canvas, sm, paint);
    }

    /**
     * Draws an image-space path in screen space. With fixedWidth the paint width is already in
     * screen pixels (laser line) and is kept; otherwise it is scaled with the view.
     */
    public static void drawPath(Canvas canvas, ShapeMatrix sm, Path path, Paint paint, boolean fixedWidth) {
        if (canvas == null || path == null) {
            return;
        }
        Matrix matrix = viewMatrix(sm);
        Path p = new Path(path);
        p.transform(matrix);
        Paint drawPaint = new Paint(paint);
        if (!fixedWidth) {
            drawPaint.setStrokeWidth(matrix.mapRadius(paint.getStrokeWidth()));
        }
        canvas.drawPath(p, drawPaint);
    }

    public static void drawSmoothPath(Canvas canvas, ShapeMatrix sm, Path path, Paint paint) {
        drawPath(canvas, sm, path, paint, false);
    }

    // ------------------------------------------------------------------ geometry

    @Override
    public Rect rect() {
        RectF bounds = new RectF();
        if (path.isEmpty()) {
            if (mPoints.isEmpty()) {
                return new Rect();
            }
            PointF p = mPoints.get(0);
            bounds.set(p.x, p.y, p.x, p.y);
            for (PointF pt : mPoints) {
                bounds.union(pt.x, pt.y);
            }
        } else {
            path.computeBounds(bounds, true);
        }
        Matrix matrix = getMaterialMatrix();
        matrix.mapRect(bounds);
        float half = matrix.mapRadius(penInfo.width) / 2f + 1f;
        bounds.inset(-half, -half);
        Rect rect = new Rect();
        bounds.roundOut(rect);
        return rect;
    }

    @Override
    public void transform(Matrix matrix) {
        if (matrix == null) {
            return;
        }
        float[] pt = new float[2];
        for (PointF p : mPoints) {
            pt[0] = p.x;
            pt[1] = p.y;
            matrix.mapPoints(pt);
            p.set(pt[0], pt[1]);
        }
        path.transform(matrix);
    }

    @Override
    public void transform(ShapeMatrix sm) {
        getShapeMatrix().set(sm);
    }

    private List<PointF> mappedPoints() {
        List<PointF> list = new ArrayList<>(mPoints.size());
        Matrix m = getMaterialMatrix();
        float[] pt = new float[2];
        for (PointF p : mPoints) {
            pt[0] = p.x;
            pt[1] = p.y;
            m.mapPoints(pt);
            list.add(new PointF(pt[0], pt[1]));
        }
        return list;
    }

    @Override
    public boolean intersect(Rect r) {
        if (r == null || !Rect.intersects(r, rect())) {
            return false;
        }
        Rect grown = new Rect(r);
        int half = (int) (penInfo.width / 2) + 1;
        grown.inset(-half, -half);
        List<PointF> pts = mappedPoints();
        for (int i = 0; i < pts.size(); i++) {
            PointF p = pts.get(i);
            if (grown.contains((int) p.x, (int) p.y)) {
                return true;
            }
            if (i > 0 && segmentCrossesRect(pts.get(i - 1), p, grown)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean intersectRegion(Region region) {
        if (region == null) {
            return false;
        }
        for (PointF p : mappedPoints()) {
            if (region.contains((int) p.x, (int) p.y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lasso test: every point of the stroke, in screen coordinates, lies in the region.
     */
    @Override
    public boolean isInRegion(PanelManager panelManager, Region region) {
        if (region == null || mPoints.isEmpty()) {
            return false;
        }
        for (PointF p : mappedPoints()) {
            int x = (int) (panelManager == null ? p.x : panelManager.toScreenPosX(p.x));
            int y = (int) (panelManager == null ? p.y : panelManager.toScreenPosY(p.y));
            if (!region.contains(x, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hit test: the point is within half the width (at least 10 image pixels) of the stroke.
     */
    @Override
    public boolean inMaterial(float x, float y) {
        Rect r = rect();
        float tolerance = Math.max(penInfo.width / 2f, 10f);
        if (!new RectF(r.left - tolerance, r.top - tolerance, r.right + tolerance, r.bottom + tolerance).contains(x, y)) {
            return false;
        }
        List<PointF> pts = mappedPoints();
        if (pts.size() == 1) {
            return Utils.pointDistance(x, y, pts.get(0).x, pts.get(0).y) <= tolerance;
        }
        for (int i = 1; i < pts.size(); i++) {
            if (distanceToSegment(x, y, pts.get(i - 1), pts.get(i)) <= tolerance) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isCross(float x1, float y1, float x2, float y2) {
        List<PointF> pts = mappedPoints();
        PointF a = new PointF(x1, y1);
        PointF b = new PointF(x2, y2);
        for (int i = 1; i < pts.size(); i++) {
            if (segmentsIntersect(a, b, pts.get(i - 1), pts.get(i))) {
                return true;
            }
        }
        return false;
    }

    private static float distanceToSegment(float x, float y, PointF a, PointF b) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float len2 = dx * dx + dy * dy;
        float t = len2 == 0 ? 0 : ((x - a.x) * dx + (y - a.y) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        float px = a.x + t * dx - x;
        float py = a.y + t * dy - y;
        return (float) Math.sqrt(px * px + py * py);
    }

    private static float cross(PointF o, PointF a, PointF b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    private static boolean segmentsIntersect(PointF p1, PointF p2, PointF p3, PointF p4) {
        float d1 = cross(p3, p4, p1);
        float d2 = cross(p3, p4, p2);
        float d3 = cross(p1, p2, p3);
        float d4 = cross(p1, p2, p4);
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
    }

    private static boolean segmentCrossesRect(PointF a, PointF b, Rect r) {
        PointF tl = new PointF(r.left, r.top);
        PointF tr = new PointF(r.right, r.top);
        PointF br = new PointF(r.right, r.bottom);
        PointF bl = new PointF(r.left, r.bottom);
        return segmentsIntersect(a, b, tl, tr) || segmentsIntersect(a, b, tr, br)
                || segmentsIntersect(a, b, br, bl) || segmentsIntersect(a, b, bl, tl);
    }

    // ------------------------------------------------------------------ erasing

    /**
     * Erases the part of the stroke the eraser swept from rect1 to rect2 (image coordinates).
     * Returns false when nothing was hit. Otherwise the remaining pieces, each a new stroke with
     * the same settings, are added to out and the caller replaces this stroke with them.
     */
    public boolean splitByRect(Rect rect1, Rect rect2, List<Material> out) {
        if (rect1 == null || rect2 == null) {
            return false;
        }
        Region region = PanelUtils.rectToRegion(new Rect(rect1), new Rect(rect2));
        return splitByRegion(region, 0, 0, out, actions());
    }

    public boolean splitByRects(Rect rect1, Rect rect2, List<Material> out) {
        return splitByRect(rect1, rect2, out);
    }

    public boolean splitByErase(Rect rect1, Rect rect2, List<Material> out) {
        return splitByRect(rect1, rect2, out);
    }

    public boolean eraseSplit(Rect rect1, Rect rect2, List<Material> out) {
        return splitByRect(rect1, rect2, out);
    }

    /**
     * The split itself. A point is erased when it, or a point half the width beside it, lies in
     * the region after shifting by (-offsetX, -offsetY). Long segments are sampled so the eraser
     * cannot slip between two points.
     */
    public boolean splitByRegion(Region region, int offsetX, int offsetY, List<Material> out, List<Action> pieceActions) {
        if (region == null || region.isEmpty() || mPoints.isEmpty()) {
            return false;
        }
        Rect bounds = region.getBounds();
        bounds.offset(offsetX, offsetY);
        Rect own = rect();
        if (!Rect.intersects(bounds, own)) {
            return false;
        }

        List<PointF> pts = densify(mappedPoints(), Math.max(2f, penInfo.width / 2f));
        float half = penInfo.width / 2f;
        List<List<PointF>> runs = new ArrayList<>();
        List<PointF> current = new ArrayList<>();
        boolean erased = false;
        for (PointF p : pts) {
            float x = p.x - offsetX;
            float y = p.y - offsetY;
            boolean hit = region.contains((int) x, (int) y)
                    || region.contains((int) (x - half), (int) y)
                    || region.contains((int) (x + half), (int) y)
                    || region.contains((int) x, (int) (y - half))
                    || region.contains((int) x, (int) (y + half));
            if (hit) {
                erased = true;
                if (!current.isEmpty()) {
                    runs.add(current);
                    current = new ArrayList<>();
                }
            } else {
                current.add(p);
            }
        }
        if (!erased) {
            return false;
        }
        if (!current.isEmpty()) {
            runs.add(current);
        }
        for (List<PointF> run : runs) {
            Pen piece = newPiece();
            piece.setPoints(run);
            if (pieceActions != null) {
                piece.actions().addAll(pieceActions);
            }
            out.add(piece);
        }
        return true;
    }

    private static List<PointF> densify(List<PointF> pts, float step) {
        if (pts.size() < 2) {
            return pts;
        }
        List<PointF> result = new ArrayList<>();
        result.add(pts.get(0));
        for (int i = 1; i < pts.size(); i++) {
            PointF a = pts.get(i - 1);
            PointF b = pts.get(i);
            float d = (float) Utils.pointDistance(a.x, a.y, b.x, b.y);
            int n = (int) (d / step);
            for (int k = 1; k < n; k++) {
                float t = k / (float) n;
                result.add(new PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t));
            }
            result.add(b);
        }
        return result;
    }

    // ------------------------------------------------------------------ serialization

    /**
     * Layout after the Material header: version int, colour int, width float, alpha int, bottom
     * int, down time int, event time int, point count int, x/y floats per point, then the nine
     * values of the move matrix.
     */
    @Override
    public boolean writeObject(SerialOutput output) throws IOException {
        super.writeObject(output);
        output.write(Utils.intToByteArray(PEN_VERSION));
        output.write(Utils.intToByteArray(penInfo.color));
        output.write(Utils.floatToByte(penInfo.width));
        output.write(Utils.intToByteArray(penInfo.alpha));
        output.write(Utils.intToByteArray(penInfo.bottom ? 1 : 0));
        output.write(Utils.intToByteArray(mDownTime));
        output.write(Utils.intToByteArray(mEventTime));
        output.write(Utils.intToByteArray(mPoints.size()));
        for (PointF p : mPoints) {
            output.write(Utils.floatToByte(p.x));
            output.write(Utils.floatToByte(p.y));
        }
        saveMoveMatrix(output);
        return true;
    }

    @Override
    public boolean readObject(SerialInput input) throws IOException {
        super.readObject(input);
        byte[] buf = new byte[4];
        Utils.readInputStreamInt(input, buf);
        penInfo.color = Utils.readInputStreamInt(input, buf);
        penInfo.width = Utils.readInputStreamFloat(input, buf);
        penInfo.alpha = Utils.readInputStreamInt(input, buf);
        penInfo.bottom = Utils.readInputStreamInt(input, buf) == 1;
        mDownTime = Utils.readInputStreamInt(input, buf);
        mEventTime = Utils.readInputStreamInt(input, buf);
        int count = Utils.readInputStreamInt(input, buf);
        mPoints.clear();
        for (int i = 0; i < count; i++) {
            float x = Utils.readInputStreamFloat(input, buf);
            float y = Utils.readInputStreamFloat(input, buf);
            mPoints.add(new PointF(x, y));
        }
        setMoveMatrix(input);
        rebuildPath();
        return true;
    }

    @Override
    public String toString() {
        return super.toString() + ",points=" + mPoints.size();
    }
}
