package com.obtenor.paint.action;

import android.view.MotionEvent;

import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Material;

import java.util.ArrayList;
import java.util.List;

/**
 * Insert row space (mode 7) or column space (mode 8): on release, every material of the current
 * page whose top lies below the press (or whose left lies right of it) is shifted down (right) by
 * the drag, and the shift is recorded as a MoveAndZoomAction for undo.
 */
public class InsertSpaceAction extends Action {
    private final boolean column;
    private float downX;
    private float downY;

    public InsertSpaceAction(boolean column) {
        this.column = column;
    }

    @Override
    public boolean onTouch(PanelManager manager, MotionEvent e) {
        float x = manager.toImagePosX(e.getX());
        float y = manager.toImagePosY(e.getY());
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            return true;
        }
        if (e.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        Page page = manager.getCurrentPage();
        ShapeMatrix offset = new ShapeMatrix();
        if (column) {
            offset.offsetX = x - downX;
        } else {
            offset.offsetY = y - downY;
        }
        if (page == null || (offset.offsetX == 0 && offset.offsetY == 0)) {
            return true;
        }
        List<Material> moved = new ArrayList<>();
        for (Page.PageLayer layer : page.getLayers()) {
            for (Material m : layer.materials) {
                if (column ? m.rect().left > downX : m.rect().top > downY) {
                    moved.add(m);
                }
            }
        }
        if (moved.isEmpty()) {
            return true;
        }
        for (Material m : moved) {
            m.doTransform(offset);
        }
        MoveAndZoomAction move = new MoveAndZoomAction();
        move.setSelected(moved);
        move.setShapeMatrix(offset);
        manager.addAction(page, move);
        page.refreshPage();
        manager.reDraw();
        return true;
    }
}
