/*
 * Clears the target material list in one step, keeping the removed materials in the inherited
 * materials field so undo can add them back and redo can clear again.
 */
package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Material;

import java.util.List;

public class CleanAction extends Action {

    public CleanAction() {
        super();
    }

    public CleanAction(PanelManager pm) {
    }

    @Override
    public boolean onTouch(PanelManager pm, MotionEvent e) {
        return false;
    }

    @Override
    public void doAction(PanelManager pm, Material org) {
        List<Material> materials = getTargeMaterials(pm);

        // The copy is made before the clear, since the list from getTargeMaterials is the one
        // being emptied.
        this.materials.clear();
        this.materials.addAll(materials);

        materials.clear();

    }

    public CleanAction(PanelManager pm, Page page) {
        super();
        this.page = page;
        this.layer = page.getLayer();
    }

    @Override
    public Rect undo(PanelManager pm) {
        List<Material> materials = getTargeMaterials(pm);

        // Appends to whatever the list holds now rather than rebuilding its earlier contents.
        materials.addAll(this.materials);

        return null;
    }

    @Override
    public Rect redo(PanelManager pm) {
        // Repeats doAction, which also refreshes the saved copy before clearing.
        doAction(pm, null);
        return null;
    }

}
