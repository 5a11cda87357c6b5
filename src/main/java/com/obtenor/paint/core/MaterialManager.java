package com.obtenor.paint.core;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Polygon;

import org.libreoffice.paint.drawable.OfficeMaterial;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts new materials on the page they were drawn on (the current layer of it) and takes them
 * off again. Material coordinates are the page's image coordinates.
 */
public class MaterialManager {
    private final WeakReference<PanelManager> managerRef;

    public MaterialManager(PanelManager panelManager) {
        managerRef = new WeakReference<>(panelManager);
    }

    private PanelManager manager() {
        return managerRef.get();
    }

    /** The current page's materials (current layer). */
    public List<Material> getMaterials() {
        PanelManager pm = manager();
        Page page = pm == null ? null : pm.getCurrentPage();
        if (page == null) {
            return new ArrayList<>();
        }
        return page.getMaterials();
    }

    /**
     * The page a material drawn in the panel's image coordinates belongs to. In continuous fixed
     * page mode that is the shown page under the centre of the material, and the material is
     * moved into that page's coordinates; otherwise it is the current page.
     */
    private Page targetPage(Material material) {
        PanelManager pm = manager();
        if (pm == null) {
            return null;
        }
        Page current = pm.getCurrentPage();
        if (material == null || !pm.isContinuousFixedPages() || pm.isSinglePageView()) {
            return current;
        }
        Rect rect = material.rect();
        if (rect == null || rect.isEmpty()) {
            return current;
        }
        final ShapeMatrix panelMatrix = new ShapeMatrix(pm.getShapeMatrix());
        final float screenX = pm.toScreenPosX(rect.exactCenterX(), panelMatrix);
        final float screenY = pm.toScreenPosY(rect.exactCenterY(), panelMatrix);
        final Page[] found = {null};
        final ShapeMatrix[] foundMatrix = {null};
        pm.iterateContinuousPages(pm.getCurrentPageIndex(), true, panelMatrix, true, false, (page, matrix, index) -> {
            Page.Size size = page.getSize();
            float left = pm.toScreenPosX(0, matrix);
            float top = pm.toScreenPosY(0, matrix);
            float right = pm.toScreenPosX(size.width, matrix);
            float bottom = pm.toScreenPosY(size.height, matrix);
            if (screenX >= left && screenX <= right && screenY >= top && screenY <= bottom) {
                found[0] = page;
                foundMatrix[0] = new ShapeMatrix(matrix);
                return true;
            }
            return false;
        });
        if (found[0] == null || found[0] == current || foundMatrix[0] == null) {
            return current;
        }
        // panel image -> screen -> page image
        ShapeMatrix pageMatrix = foundMatrix[0];
        Matrix toScreen = new Matrix();
        toScreen.setTranslate(-panelMatrix.offsetX, -panelMatrix.offsetY);
        toScreen.preScale(panelMatrix.scaleX, panelMatrix.scaleY);
        Matrix toPage = new Matrix();
        toPage.setScale(1f / pageMatrix.scaleX, 1f / pageMatrix.scaleY);
        toPage.preTranslate(pageMatrix.offsetX, pageMatrix.offsetY);
        toScreen.postConcat(toPage);
        material.transform(toScreen);
        return found[0];
    }

    /** Adds a finished material to the page it was drawn on; returns that page. */
    public Page addMaterial(Material material) {
        Page page = targetPage(material);
        if (page == null) {
            return null;
        }
        return addMaterial(page, material);
    }

    /** Adds a material to the current layer of page. */
    public Page addMaterial(Page page, Material material) {
        if (page == null || material == null) {
            return page;
        }
        PanelManager pm = manager();
        if (pm != null && material.getPanelManager() == null) {
            material.setPanelManager(pm);
        }
        List<Material> list = page.getMaterials();
        synchronized (list) {
            if (!list.contains(material)) {
                list.add(material);
            }
        }
        page.setDirty(true);
        page.setPreviewDirty(true);
        return page;
    }

    /**
     * Adds a finished FunPen stroke; with record the action goes into the undo history. rect
     * receives the stroke's image rect.
     */
    public Page addMaterial(FunPenAction action, FunPen pen, boolean record, Rect rect) {
        Page page = addMaterial(pen);
        if (rect != null && pen != null) {
            rect.set(pen.rect());
        }
        PanelManager pm = manager();
        if (record && page != null && pm != null && action != null) {
            pm.addAction(page, action);
        }
        return page;
    }

    /** A highlighter stroke: added like any stroke; marks are drawn under the ink when rendered. */
    public Page addNiteMaterial(Pen pen) {
        return addMaterial(pen);
    }

    /**
     * Adds a finished shape and returns the index of its page, for recording the action on that
     * page.
     */
    public int indexOfMaterial(Polygon polygon) {
        PanelManager pm = manager();
        Page page = addMaterial(polygon);
        if (pm == null || page == null) {
            return -1;
        }
        return pm.pageIndexOf(page);
    }

    /** Adds an office document material on the current page; returns that page. */
    public Page insertMaterial(OfficeMaterial material) {
        PanelManager pm = manager();
        Page page = pm == null ? null : pm.getCurrentPage();
        return addMaterial(page, material);
    }

    /** Takes a material off whichever shown page and layer holds it. */
    public boolean removeMaterial(Material material) {
        PanelManager pm = manager();
        if (pm == null || material == null) {
            return false;
        }
        List<Page> pages = new ArrayList<>(pm.getCurrentPages());
        for (Page page : pages) {
            for (Page.PageLayer layer : page.getLayers()) {
                synchronized (layer.materials) {
                    if (layer.materials.remove(material)) {
                        page.setDirty(true);
                        page.setPreviewDirty(true);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Marks a material as erased: it stops being drawn until it is removed on lift (or made valid
     * again when the erase is cancelled).
     */
    public void markErased(Material material) {
        if (material != null && material.isValid()) {
            material.unvalid();
        }
    }
}
