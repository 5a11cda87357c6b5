/*
 * Represents the insertion of an office material as an action. The constructor that takes an
 * OfficeMaterial adds it to the inherited materials collection, while touch handling, undo, redo
 * and doAction do nothing and return false or null.
 */
package org.libreoffice.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Material;

import org.libreoffice.paint.drawable.OfficeMaterial;

public class InsertOfficeAction extends Action {

    public InsertOfficeAction(OfficeMaterial material) {
        materials.add(material);
    }

    /**
     * Creates an action with no materials added.
     */
    public InsertOfficeAction() {
    }

    @Override
    public boolean onTouch(PanelManager panelManager, MotionEvent event) {
        return false;
    }

    @Override
    public Rect undo(PanelManager panelManager) {
        return null;
    }

    @Override
    public Rect redo(PanelManager panelManager) {
        return null;
    }

    @Override
    public void doAction(PanelManager panelManager, Material material) {

    }
}
