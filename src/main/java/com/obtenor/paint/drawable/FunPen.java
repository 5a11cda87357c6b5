package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.pen.BasePen;
import com.obtenor.paint.pen.StrokePen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The stroke material made by FunPenAction: it keeps the finished points of its panel pen (the
 * BasePen that drew it live) and rebuilds that pen on demand, e.g. after loading, for erasing.
 */
public class FunPen extends Pen {
    private BasePen basePen = null;
    private final WeakReference<Pen> penRef = new WeakReference<>(this);
    private int mUpTime = 0;

    public FunPen() {
    }

    public FunPen(PanelManager panelManager) {
        super(panelManager);
    }

    public FunPen(PanelManager panelManager, PenInfo penInfo, ArrayList<Action> actions) {
        super(panelManager, penInfo, actions);
    }

    @Override
    protected Pen newPiece() {
        FunPen pen;
        try {
            pen = getClass().newInstance();
        } catch (Exception e) {
            pen = new FunPen();
        }
        PanelManager panelManager = getPanelManager();
        if (panelManager != null) {
            pen.setPanelManager(panelManager);
        }
        pen.setSettings(penInfo);
        return pen;
    }

    /**
     * The panel pen used to rebuild this stroke; MarkFunPen gives a marker.
     */
    public BasePen createFunPanel(PanelManager panelManager) {
        return new StrokePen(panelManager.getContext(), panelManager, penInfo);
    }

    /**
     * Takes over the finished live pen: its points and path become this stroke's.
     */
    public void setChildPen(BasePen childPen) {
        basePen = childPen;
        if (childPen == null) {
            return;
        }
        childPen.setPenRef(penRef);
        mPoints.clear();
        for (PointF p : childPen.getPoints()) {
            mPoints.add(new PointF(p.x, p.y));
        }
        Path childPath = childPen.getPath();
        if (childPath != null && !childPath.isEmpty()) {
            path = new Path(childPath);
        } else {
            rebuildPath();
        }
    }

    public BasePen getBasePen() {
        if (basePen == null) {
            PanelManager panelManager = getPanelManager();
            basePen = panelManager != null ? createFunPanel(panelManager) : new StrokePen(null, null, penInfo);
            basePen.setPenInfo(penInfo);
            basePen.setPoints(getPoints(), path);
            basePen.setPenRef(penRef);
            basePen.id = getId();
        }
        return basePen;
    }

    public WeakReference<Pen> getPenRef() {
        return penRef;
    }

    public int getUpTime() {
        return mUpTime;
    }

    public void setUpTime(int upTime) {
        mUpTime = upTime;
    }

    /** Number of points, used to weigh how heavy the visible strokes are. */
    public int getCount() {
        return getPointCount();
    }

    @Override
    public void setPoints(List<PointF> points) {
        super.setPoints(points);
        basePen = null;
    }

    @Override
    public void draw(Canvas canvas, ShapeMatrix offsetMatrix) {
        super.draw(canvas, offsetMatrix);
    }
}
