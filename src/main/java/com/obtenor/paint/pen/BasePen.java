package com.obtenor.paint.pen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.utils.PathHelp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A pen while it is being drawn: it turns one pointer's touch samples into a smoothed path in
 * image coordinates and paints the new part on the panel. When the pointer lifts, FunPenAction
 * wraps it into a FunPen material.
 */
public abstract class BasePen {
    public int id = 0;

    protected final Context context;
    protected final WeakReference<PanelManager> manager;
    protected final PenInfo penInfo = new PenInfo();
    protected final ArrayList<PointF> points = new ArrayList<>();
    protected Path path = new Path();
    protected PathHelp pathHelp = null;
    protected final Rect dirtyRect = new Rect();
    protected PanelManager.PenType type = PanelManager.PenType.TYPE_STEEL_PEN;
    protected boolean brushMode = false;
    protected WeakReference<? extends Pen> penRef = null;

    protected BasePen(Context context, PanelManager panelManager) {
        this.context = context;
        this.manager = new WeakReference<>(panelManager);
    }

    protected BasePen(Context context, PanelManager panelManager, PenInfo info) {
        this(context, panelManager);
        if (info != null) {
            penInfo.set(info);
        }
    }

    public PenInfo getSettings() {
        return penInfo;
    }

    public void setPenInfo(PenInfo info) {
        if (info != null) {
            penInfo.set(info);
        }
    }

    public void setAlpha(int alpha) {
        penInfo.alpha = alpha;
    }

    public PanelManager.PenType getType() {
        return type;
    }

    public void setType(PanelManager.PenType type) {
        this.type = type;
    }

    public boolean isBrushMode() {
        return brushMode;
    }

    public void setBrushMode(boolean brushMode) {
        this.brushMode = brushMode;
    }

    public void setPenRef(WeakReference<? extends Pen> ref) {
        penRef = ref;
    }

    public int getPointCount() {
        return points.size();
    }

    public List<PointF> getPoints() {
        return points;
    }

    public Path getPath() {
        return path;
    }

    /** Loads finished points, e.g. when a saved stroke gets its panel pen back. */
    public void setPoints(List<PointF> list, Path fullPath) {
        points.clear();
        for (PointF p : list) {
            points.add(new PointF(p.x, p.y));
        }
        path = fullPath != null ? new Path(fullPath) : Pen.buildPath(points, penInfo.width);
    }

    /** Image rect of everything drawn so far. */
    public Rect getDirtyRect() {
        return dirtyRect;
    }

    /** A pen with points has to be shown on the other panel too. */
    public boolean needsRedraw() {
        return !points.isEmpty();
    }

    protected Paint createPaint() {
        return Pen.createPaint(penInfo);
    }

    /**
     * Feeds sample index of the event into the stroke. Returns the image rect that changed, empty
     * when nothing was added.
     */
    public Rect drawEvent(PanelManager panelManager, MotionEvent event, int index) {
        Rect changed = new Rect();
        if (panelManager == null || event == null || index < 0 || index >= event.getPointerCount()) {
            return changed;
        }
        int action = event.getActionMasked();
        float x = panelManager.toImagePosX(event.getX(index));
        float y = panelManager.toImagePosY(event.getY(index));
        int pad = (int) (penInfo.width / 2) + 3;

        boolean start = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                || pathHelp == null;
        if (start) {
            pathHelp = new PathHelp(penInfo.width);
            pathHelp.onTouch(x, y, MotionEvent.ACTION_DOWN);
            points.clear();
            points.add(new PointF(x, y));
            path = new Path();
            path.moveTo(x, y);
            path.lineTo(x + 0.1f, y + 0.1f);
            changed.set((int) x - pad, (int) y - pad, (int) x + pad, (int) y + pad);
            dirtyRect.set(changed);
            Path dot = new Path(path);
            onSegment(panelManager, dot, changed, true);
            return changed;
        }

        PointF last = points.get(points.size() - 1);
        boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL;
        // Samples that do not move are skipped, except the lift, which closes the curve.
        if (!up && Math.abs(last.x - x) < 0.5f && Math.abs(last.y - y) < 0.5f) {
            return changed;
        }
        pathHelp.setPenWidth(penInfo.width);
        pathHelp.onTouch(x, y, up ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
        points.add(new PointF(x, y));
        Path segment = new Path();
        pathHelp.addToPath(segment);
        path = new Path(pathHelp.getPath());
        pathHelp.pointsToRect(changed, pad);
        changed.union((int) x - pad, (int) y - pad, (int) x + pad, (int) y + pad);
        dirtyRect.union(changed);
        onSegment(panelManager, segment, changed, false);
        return changed;
    }

    /**
     * Shows the new part of the stroke on the panel. segment is in image coordinates.
     */
    protected abstract void onSegment(PanelManager panelManager, Path segment, Rect imageRect, boolean first);

    /**
     * Splits the finished stroke where the eraser region covers it (see Pen.splitByRegion). The
     * pieces carry actions. keepOriginal has no effect here: the caller removes the original.
     */
    public boolean splitByRegion(Rect before, Rect after, Region region, List<Material> out, List<Action> actions,
                                 boolean keepOriginal, int offsetX, int offsetY) {
        Pen owner = penRef == null ? null : penRef.get();
        if (owner == null) {
            PanelManager panelManager = manager.get();
            FunPen temp = panelManager == null ? new FunPen() : new FunPen(panelManager);
            temp.setSettings(penInfo);
            temp.setPoints(points);
            owner = temp;
        }
        return owner.splitByRegion(region, offsetX, offsetY, out, actions);
    }

    protected static void drawOn(Canvas canvas, PanelManager panelManager, Path imagePath, Paint paint) {
        if (canvas == null) {
            return;
        }
        Pen.drawPath(canvas, panelManager.getShapeMatrix(), imagePath, paint, false);
    }
}
