/*
 * Reverts and reapplies a deletion by swapping whole material lists with the before and after
 * snapshots inherited from EraseAction; touch and doAction do nothing.
 */
package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Material;

import java.util.ArrayList;

public class DeleteAction extends EraseAction {
    private static final long serialVersionUID = 20171229L;

    @Override
    public boolean onTouch(PanelManager pm, MotionEvent e) {
        return false;
    }

    @Override
    public void doAction(PanelManager pm, Material org) {
    }

    @Override
    public Rect undo(PanelManager pm) {
        // Without a page there is nothing to swap; an empty Rect is returned, as on every path.
        if(page == null)
            return new Rect();

        // Copied before the clear, so the snapshot survives even if it is the same list object as
        // layer.materials.
        ArrayList<Material> materials = new ArrayList<>(getBeforeMaterials());

        layer.materials.clear();
        layer.materials.addAll(materials);
        return new Rect();
    }

    @Override
    public Rect redo(PanelManager pm) {
        if(page == null)
            return new Rect();

        // Copied for the same reason before page.getMaterials() is cleared.
        ArrayList<Material> materials = new ArrayList<>(getAfterMaterials());

        page.getMaterials().clear();
        page.getMaterials().addAll(materials);
        return new Rect();
    }
}
