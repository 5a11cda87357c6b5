/*
 * Undoable record of one material added to a page. Undo removes the target from the target
 * material list and remembers its position; redo puts it back at that position. For saving,
 * writeObject stages the target in the inherited materials list before the base class writes it,
 * and after loading, linkMaterial turns the single stored id back into a Material. Undo and redo
 * both return the target's bounds as the area to redraw.
 */
package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AddMaterialAction extends Action {

    /**
     * Position recorded by undo and reused by redo; -1 when undo did not find the target.
     */
    private int mIndex = 0;

    /**
     * The added material; while it is null, undo and redo return null and do nothing.
     */
    private Material target = null;

    public AddMaterialAction() {
        super();
    }

    public AddMaterialAction(Material org) {
        super();
        this.target = org;
    }

    @Override
    public void free() {
        target = null;
        super.free();
    }

    @Override
    public boolean onTouch(PanelManager pm, MotionEvent e) {
        return false;
    }

    @Override
    public void doAction(PanelManager pm, Material org) {

    }

    @Override
    public List<Material> getAllMaterials() {
        // A fresh list holding only the target, which can be null.
        ArrayList<Material> clone = new ArrayList<Material>();
        clone.add(target);
        return clone;
    }

    @Override
    public void linkMaterial(List<Material> mat) {
        // Exactly one stored id is expected; any other count logs an error and leaves target as it
        // was.
        if (this.mMaterialIdList.size() == 1) {
            try {
                int id = this.mMaterialIdList.get(0);
                // The first material with a matching id wins; with no match target keeps its
                // previous value.
                for (Material img : mat) {
                    if (id == img.getId()) {
                        this.target = img;
                        break;
                    }
                }
            } catch (ClassCastException e) {
                XLog.error("InsertImageAction: not Image");
            }
        } else {
            XLog.error("InsertImageAction: list not 1, is " + this.mMaterialIdList.size());
        }
    }

    @Override
    public boolean readObject(SerialInput dis) throws IOException {
        boolean ok = super.readObject(dis);

        return ok;
    }

    @Override
    public boolean writeObject(SerialOutput dos) throws IOException {
        // Replaces the inherited list with the target alone, so the base writeObject saves just
        // that one material.
        materials.clear();
        materials.add(this.target);
        boolean ok = super.writeObject(dos);

        return ok;
    }

    @Override
    public Rect undo(PanelManager pm) {
        if (this.target == null) {
            return null;
        }
        Rect rect = new Rect();

        List<Material> materials = getTargeMaterials(pm);
        // indexOf uses equals; a missing target gives -1, the range check then skips the removal,
        // and the bounds are still returned.
        mIndex = materials.indexOf(this.target);
        if (Utils.isInListRange(mIndex, materials)) {
            materials.remove(mIndex);
        }
        // Union with an empty Rect yields the other rect, so rect becomes the target's bounds.
        rect.union(target.rect());
        return rect;
    }

    @Override
    public Rect redo(PanelManager pm) {
        if (this.target == null) {
            return null;
        }

        List<Material> materials = getTargeMaterials(pm);
        int size = materials.size();
        // An index past the end is pulled back to size, so the target is appended. For example,
        // mIndex 5 with 3 materials inserts at 3. A negative index is raised to 0 by the next check.
        if (mIndex > size) {
            mIndex = size;
        }

        if (mIndex < 0) {
            mIndex = 0;
        }

        Rect rect = new Rect();
        // add shifts the later materials up by one, restoring the order from before undo.
        materials.add(mIndex, this.target);
        rect.union(target.rect());
        return rect;
    }

}
