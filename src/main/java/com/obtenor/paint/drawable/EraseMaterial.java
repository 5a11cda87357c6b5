/*
 * Records an eraser gesture as touch points and paths, draws it as a dashed stroke, and finds
 * which panel materials lie inside the loop it traces. Callers feed addTouchPoint with DOWN, MOVE
 * and UP events in order. During the gesture, drawPreview paints the growing trace straight onto
 * the panel canvas. Afterwards, draw repaints the smooth path, rebuilding it from the saved points
 * when it is missing. findErasedMaterials closes the traced outline into a Region, tests erasable
 * materials against it and groups the hits by page index. The transform overrides do nothing and
 * rect is empty, so the trace never moves or claims an area.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.ArrayMap;
import android.view.MotionEvent;

import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.serializable.SerializablePointF;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathHelp;
import com.obtenor.paint.utils.XLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EraseMaterial extends Material {
    /**
     * A single static paint is shared by every eraser, so setStrokeColor recolours all of them at
     * once.
     */
    private static Paint strokePaint = new Paint();
    private static DashPathEffect dashEffect;

    private static final float DEF_STROKE_WIDTH = 4;

    //是用于记录触摸点，用于还原橡皮擦轨迹
    private ArrayList<SerializablePointF> points = new ArrayList<>();

    /**
     * Marked transient, so Java deserialization leaves it null; draw checks for that and rebuilds
     * it from points.
     */
    private transient Path smoothPath = new Path();
    private transient Path linePath = new Path();
    /**
     * linePath and closedPath get the same segments, but only closedPath is closed on ACTION_UP,
     * and it is the outline findErasedMaterials turns into a region.
     */
    private transient Path closedPath = new Path();

    /**
     * Replaced by a fresh helper on every ACTION_DOWN, so each stroke's smooth path starts empty.
     */
    private PathHelp pathHelper = new PathHelp(DEF_STROKE_WIDTH);

    static {
        strokePaint.setColor(Color.rgb(64, 196, 255));
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setSubpixelText(true);
        strokePaint.setStrokeWidth(DEF_STROKE_WIDTH);
        strokePaint.setStyle(Paint.Style.STROKE);

        final float dashWidth = strokePaint.getStrokeWidth();
        final float dashThin = dashWidth;
        final float dashLen = dashThin * 3;
        // The intervals scale with the stroke width: at width 4 the pattern is dash 4, gap 12,
        // dash 4, gap 12, started 1 pixel into the pattern.
        dashEffect = new DashPathEffect(new float[]{dashWidth, dashLen, dashThin, dashLen}, 1);
    }

    public EraseMaterial() {
    }

    public static void setStrokeColor(int color) {
        strokePaint.setColor(color);
    }

    /**
     * Every event, DOWN included, appends to points and to the two plain paths, and none of them
     * is reset here. A second gesture therefore adds to the same list and paths, and only the
     * smooth helper starts over.
     */
    public void addTouchPoint(float x, float y, int action) {
        points.add(new SerializablePointF(x, y));
        if (action == MotionEvent.ACTION_DOWN) {
            pathHelper = new PathHelp(DEF_STROKE_WIDTH);
        }

        pathHelper.onTouch(x, y, action);
        // Refreshed on every event so that draw always sees the helper's current path.
        smoothPath = pathHelper.getPath();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                linePath.moveTo(x, y);
                closedPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                linePath.lineTo(x, y);
                closedPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                linePath.lineTo(x, y);
                closedPath.lineTo(x, y);
                // Closing joins the last point back to the first, so the region covers the area
                // the gesture encircled.
                closedPath.close();
                break;
        }
    }

    /**
     * x and y are used only for the single-point case; once there are more points, the preview
     * comes from pathHelper.
     */
    public void drawPreview(PanelManager panelManager, float x, float y) {
        if (points.size() < 1)
            return;

        Rect rect = new Rect();
        if (points.size() == 1) {
            // The first touch is drawn as a dot, and only a square of stroke width on each side is
            // refreshed. For example, with width 4 and x = 10.7, _x becomes 10 and the rect spans
            // 6 to 14.
            panelManager.getCanvas().drawPoint(x, y, strokePaint);
            int width = (int)strokePaint.getStrokeWidth();
            int _x = (int)x;
            int _y = (int)y;
            rect.set(_x - width, _y - width, _x + width, _y + width);
            panelManager.drawScreen(rect);
            return;
        }

        // A copy carries the dash effect so the shared strokePaint stays plain.
        Paint paint = new Paint(strokePaint);
        paint.setPathEffect(dashEffect);
        Path path =  new Path();
        pathHelper.addToPath(path);
        panelManager.getCanvas().drawPath(path, paint);
        // Only the area pathHelper reports for its points is pushed to the screen, not the whole
        // view.
        pathHelper.pointsToRect(rect, 3);
        panelManager.drawScreen(rect);
    }

    @Override
    public void draw(Canvas canvas, ShapeMatrix offsetMatrix) {
        // A single point has no path to draw, so at least two points are needed.
        if (points.size() <= 1)
            return;

        // Rebuilds the path by replaying the first point as ACTION_DOWN and the rest as
        // ACTION_MOVE; no ACTION_UP is replayed.
        if (smoothPath == null) {
            PathHelp helper = new PathHelp(DEF_STROKE_WIDTH);
            for (int i = 0; i < points.size(); i++) {
                helper.onTouch(points.get(i).x, points.get(i).y, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE);
            }
            smoothPath = helper.getPath();
        }

        Paint paint = new Paint(strokePaint);
        paint.setPathEffect(dashEffect);
        canvas.drawPath(smoothPath, paint);
    }

    /**
     * Returns lists of hit materials keyed by page index, with pages that have no hits left out.
     * Fewer than three points cannot enclose an area, so an empty map comes back.
     */
    public Map<Integer, List<Material>> findErasedMaterials(final PanelManager panelManager) {
        final Map<Integer, List<Material>> map = new ArrayMap<>();
        RectF rectF = new RectF();
        if (points.size() < 3)
            return map;

        final Region region = new Region();
        // Works on a copy so closing it does not alter closedPath itself.
        Path temp = new Path(closedPath);
        temp.close();
        temp.computeBounds(rectF, true);

        Rect rect = new Rect();
        PanelUtils.rectFtoRect(rectF, rect, 0);
        XLog.error("bound " + rect.toShortString());

        // The region is the closed outline clipped to its own bounding rect.
        region.setPath(temp, new Region(rect));
        final List<Material> materials = panelManager.getMaterials();
        final int size = materials.size();

        if (panelManager.isContinuousFixedPages()) {
            panelManager.iterateContinuousPages(panelManager.getCurrentPageIndex(), true, panelManager.getShapeMatrix(), true, true, new PanelManager.ContinuousPageRunner() {
                @Override
                public boolean run(Page page, ShapeMatrix matrix, int index) {
                    List<Material> list = new ArrayList<>();
                    // isInRegion reads the panel's shape matrix, so each page's matrix is swapped
                    // in for the test and the panel's own matrix is restored afterwards.
                    ShapeMatrix shapeMatrix = new ShapeMatrix(panelManager.getShapeMatrix());
                    panelManager.getShapeMatrix().set(matrix);

                    for (Material m : page.getMaterials()) {
                        if (!panelManager.canBeErased(m))
                            continue;

                        if (m.isInRegion(panelManager, region)) {
                            list.add(m);
                        }
                    }
                    panelManager.getShapeMatrix().set(shapeMatrix);
                    if (!list.isEmpty())
                        map.put(index, list);

                    return false;
                }
            });
        } else {
            List<Material> list = new ArrayList<>();
            // Walks from the last material to the first. Every erasable material is deselected
            // whether or not it is hit, and hits are passed to markErased as well as collected.
            for (int i = size - 1; i >= 0; i--) {
                Material m = materials.get(i);
                if (!panelManager.canBeErased(m))
                    continue;

                m.setSelected(false);
                if (m.isInRegion(panelManager, region)) {
                    panelManager.getMaterialManager().markErased(m);
                    list.add(m);
                }
            }

            if (!list.isEmpty())
                map.put(panelManager.getCurrentPageIndex(), list);
        }

        return map;
    }

    public EraseMaterial(PanelManager panelManager) {
        super(panelManager);
        mManager = new WeakReference<>(panelManager);
    }

    @Override
    public void undoTransform(ShapeMatrix matrix) {

    }

    @Override
    public void doTransform(ShapeMatrix matrix) {

    }

    @Override
    public void transform(Matrix matrix) {

    }

    @Override
    public void transform(ShapeMatrix matrix) {

    }

    @Override
    public Rect rect() {
        // An empty rect, so this trace has no area for rect-based tests.
        return new Rect(0, 0, 0, 0);
    }
}
