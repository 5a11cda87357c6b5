package com.obtenor.paint.drawable;

import android.graphics.PointF;
import android.graphics.RectF;

import com.obtenor.paint.action.PolygonAction;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.Utils;

import java.util.List;

/**
 * Auto-shape: a finished pen stroke that is nearly straight becomes a line, and a closed stroke
 * that keeps close to its bounding box becomes a rectangle, built as the shape tool builds them.
 */
public class ShapeRecognizer {

    /**
     * With auto-shape on, puts the recognised shape on the page instead of the stroke and records
     * it as one shape action. False leaves the stroke to be stored as usual.
     */
    public static boolean replaceStroke(PanelManager panelManager, Pen pen) {
        if (!panelManager.isQuickAutoShape() || panelManager.isDisableAutoShape()) {
            return false;
        }
        List<PointF> points = pen.getPoints();
        int type = recognize(points, Utils.dpiTopixel(panelManager.getContext(), 10f));
        if (type < 0) {
            return false;
        }
        Polygon shape = Polygon.createPolygon(panelManager, type);
        shape.setPanelManager(panelManager);
        shape.setColor(pen.getColor());
        shape.setAlpha(panelManager.getStrokeAlpha());
        shape.setWidth(pen.getPenWidth());
        if (type == Polygon.LINE) {
            PointF first = points.get(0);
            PointF last = points.get(points.size() - 1);
            shape.setFirstPoint(first.x, first.y);
            shape.setLastPoint(last.x, last.y);
        } else {
            RectF box = bounds(points);
            shape.setFirstPoint(box.left, box.top);
            shape.setLastPoint(box.right, box.bottom);
        }
        shape.setBuilding(false);

        PolygonAction action = new PolygonAction();
        action.setType(type);
        action.setPanelManager(panelManager);
        action.materials.add(shape);
        shape.addAction(action);
        panelManager.addAction(panelManager.getMaterialManager().indexOfMaterial(shape), action);
        // The live stroke is already on the canvas: the page is drawn again from its materials.
        panelManager.reDraw();
        return true;
    }

    /** Polygon.LINE, Polygon.RECTANGLE, or -1 for a stroke that stays a stroke. */
    static int recognize(List<PointF> points, float minSize) {
        if (points.size() < 3) {
            return -1;
        }
        RectF box = bounds(points);
        float size = Math.max(box.width(), box.height());
        if (size < minSize) {
            return -1;
        }
        PointF a = points.get(0);
        PointF b = points.get(points.size() - 1);
        float chord = (float) Math.hypot(b.x - a.x, b.y - a.y);
        if (chord >= size * 0.9f) {
            // Nearly straight: no point strays from the chord by more than a tenth of its length.
            float far = 0;
            for (PointF p : points) {
                far = Math.max(far, Math.abs((b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x)) / chord);
            }
            return far <= chord / 10 ? Polygon.LINE : -1;
        }
        float side = Math.min(box.width(), box.height());
        if (chord > size / 5 || side < minSize) {
            return -1;
        }
        // Closed, and every point lies within a tenth of the shorter side from an edge of the box.
        for (PointF p : points) {
            float edge = Math.min(Math.min(p.x - box.left, box.right - p.x), Math.min(p.y - box.top, box.bottom - p.y));
            if (edge > side / 10) {
                return -1;
            }
        }
        return Polygon.RECTANGLE;
    }

    private static RectF bounds(List<PointF> points) {
        RectF box = new RectF(points.get(0).x, points.get(0).y, points.get(0).x, points.get(0).y);
        for (PointF p : points) {
            box.union(p.x, p.y);
        }
        return box;
    }
}
