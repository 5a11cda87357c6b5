/*
 * Turns a single-pointer touch gesture into a polygon-type shape on the panel and records it as an
 * undoable action. On down, a Polygon of the set type is built from the panel's current pen, fill,
 * alpha and width. Each later event moves its last point and redraws a preview on the working
 * canvas. Up or cancel draws the shape on the main canvas, stores it in this action's materials
 * and registers the action with the panel. Undo and redo remove or re-add those materials and
 * return their joint bounds for repainting.
 */
package com.obtenor.paint.action;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.CircleTool;
import com.obtenor.paint.drawable.EllipseTool;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.drawable.ShapeTool;
import com.obtenor.paint.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 多边形所有绘制
 *
 */
public class PolygonAction extends Action {
    /**
     * Passed to Polygon.createPolygon to pick the shape kind, so setType must be called before the
     * down that starts a shape.
     */
    private int type = 0;

    private Polygon mPolygon;
    /**
     * Pointer being followed; reset to 0 on every ACTION_DOWN, so only the gesture's first finger
     * shapes the polygon.
     */
    private int actionId = 0;

    private Polygon createPolygon(PanelManager panelManager) {
        return Polygon.createPolygon(panelManager, this.type);
    }

    @Override
    public void doAction(PanelManager panelManager, Material material) {
        List<Action> material_actions = material.actions();
        material_actions.add(this);
    }

    public int getType() {
        return this.type;
    }

    @Override
    public boolean onTouch(PanelManager panelManager, MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        int actionIndex = motionEvent.getActionIndex();
        int pointerId = motionEvent.getPointerId(actionIndex);

        // Finger touches the panel rejects are left unconsumed by returning false.
        if (panelManager.isPenModeAndFingerTouch(motionEvent)) {
            return false;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            actionId = 0;
        } else if (pointerId != actionId) {
            /* 多点触控, 忽略非指定的触点 */
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                // Events from other pointers are consumed and ignored, but ACTION_UP and
                // ACTION_CANCEL still fall through and finish the shape.
                return true;
            }
        }

        /* 此处x，y为图片坐标 */
        float x = panelManager.toImagePosX(motionEvent.getX(actionIndex));
        float y = panelManager.toImagePosY(motionEvent.getY(actionIndex));
        Canvas canvas = panelManager.getWorkingCanvas();
        // A new shape starts on each down, or when none exists yet; first and last points both
        // start at the touch, so it begins with zero size.
        if (mPolygon == null || action == MotionEvent.ACTION_DOWN) {
            mPolygon = createPolygon(panelManager);
            //构建中
            mPolygon.setBuilding(true);
            mPolygon.setPanelManager(panelManager);
            int penColor = panelManager.getPenColor();
            int fillColor = panelManager.getFillColor();
            mPolygon.setColor(penColor);
            mPolygon.setFillColor(fillColor);
            mPolygon.setAlpha(panelManager.getStrokeAlpha());
            mPolygon.setFirstPoint(x, y);
            mPolygon.setLastPoint(x, y);
            mPolygon.setWidth(panelManager.getPenWidth());
        }

        // Bounds before this update, in screen coordinates, are later joined with the new bounds
        // so the repaint also clears the old extent.
        Rect rect = mPolygon.rect();
        Rect rect2 = new Rect(rect);
        panelManager.rectToScreenPos(rect2);

        // On up the last point is not moved, so the shape keeps the position from the final move.
        if (action != MotionEvent.ACTION_UP)
            mPolygon.setLastPoint(x, y);

        canvas.save();
        // The working canvas is cleared before the preview is redrawn, so only the current outline
        // shows.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.clipRect(rect2);
        canvas.restore();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mPolygon.setBuilding(false);
            Rect _rect = mPolygon.rect();
            panelManager.handleSelectedRelease(_rect);
            if (mPolygon instanceof EllipseTool) {
                float delta = Utils.dpiTopixel(panelManager.getContext(), 5.0f);
                // Near-square bounds become a circle: with a delta of 5 pixels, a 100×103 box
                // (difference 3) becomes a CircleTool centred in the box with radius 50, while a
                // 100×120 box stays an ellipse.
                if (Math.abs(_rect.width() - _rect.height()) < delta) {
                    ShapeTool circleTool = new CircleTool(panelManager);
                    circleTool.addPoint(_rect.centerX(), _rect.centerY());
                    circleTool.addPoint(_rect.right, _rect.centerY());
                    mPolygon = circleTool;
                }

                // Pen settings are reapplied so a replacement circle takes the current colors and
                // width.
                mPolygon.setColor(panelManager.getPenColor());
                mPolygon.setFillColor(panelManager.getFillColor());
                mPolygon.setAlpha(panelManager.getStrokeAlpha());
                mPolygon.setWidth(panelManager.getPenWidth());
            }

            // Final drawing goes to the main canvas; the shape is then stored, linked to this
            // action, and the action is registered at the shape's material index.
            panelManager.releaseWorkingCanvas();
            mPolygon.draw(panelManager.getCanvas(), panelManager.getShapeMatrix());
            materials.add(mPolygon);
            mPolygon.addAction(this);
            int index = panelManager.getMaterialManager().indexOfMaterial(mPolygon);
            panelManager.addAction(index, this);
        } else {
            mPolygon.draw(canvas, panelManager.getShapeMatrix());
        }
        Rect _rect = mPolygon.rect();
        panelManager.rectToScreenPos(_rect);
        rect2.union(_rect);

        panelManager.drawScreen(rect2);

        // Listeners get event 24 with the finished shape and this action.
        if (PanelManager.isUpEvent(action)) {
            panelManager.handleSelectedRelease(mPolygon.rect());
            List<Object> params = new ArrayList<Object>();
            params.add(mPolygon);
            params.add(this);
            panelManager.handleEventListener(24, null, params);
        }
        return true;
    }

    @Override
    public Rect redo(PanelManager panelManager) {
        // Puts the stored shapes back in the target list; the returned rect is the union of their
        // bounds, empty when there are none.
        final List<Material> materials = getTargeMaterials(panelManager);
        materials.addAll(this.materials);
        Rect rect = new Rect();
        for (Material material : this.materials) {
            rect.union(material.rect());
        }
        return rect;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public Rect undo(PanelManager panelManager) {
        final List<Material> materials = getTargeMaterials(panelManager);
        // Removes the stored shapes and returns the same bounds union, for repainting the cleared
        // area.
        materials.removeAll(this.materials);
        Rect rect = new Rect();
        for (Material material : this.materials) {
            rect.union(material.rect());
        }
        return rect;
    }
}
