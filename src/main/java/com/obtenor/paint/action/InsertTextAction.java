/*
 * Undoable insertion of a single text material into the action's target material list. redo
 * inserts mText at mIndex clamped to the list bounds, and undo records the current index before
 * removing it, so a following redo puts the text back where it was. linkMaterial reconnects mText
 * after loading from the saved id list, and writeObject makes mText the only entry in materials
 * before the base class writes.
 */
package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InsertTextAction extends Action {
    private Text mText = null;
    private int mIndex = 0;

    public InsertTextAction() {
    }

    public InsertTextAction(Text text) {
        mText = text;
    }

    @Override
    public void doAction(PanelManager panelManager, Material material) {
    }

    @Override
    public void free() {
        mText = null;
        super.free();
    }

    @Override
    public List<Material> getAllMaterials() {
        // Always a new one-element list; after free the element is null.
        List<Material> list = new ArrayList<>();
        list.add(mText);
        return list;
    }

    @Override
    public void linkMaterial(List<Material> materials) {
        // Exactly one saved id is expected; the first material with that id becomes mText, and if
        // it is not a Text the cast fails, an error is logged and mText stays unchanged.
        if (mMaterialIdList.size() == 1) {
            try {
                int id = mMaterialIdList.get(0);
                for (Material m : materials) {
                    if (id == m.getId()) {
                        mText = (Text) m;
                        break;
                    }
                }
            } catch (ClassCastException ex) {
                XLog.error("InsertImageAction: not Image");
            }
        } else {
            XLog.error("InsertImageAction: list not 1, is " + mMaterialIdList.size());
        }
    }

    @Override
    public boolean readObject(SerialInput inputStream) throws IOException {
        return super.readObject(inputStream);
    }

    @Override
    public Rect redo(PanelManager panelManager) {
        // With no text linked, redo and undo return null rather than an empty rect.
        if (mText == null) {
            return null;
        }
        Rect rect = null;
        List<Material> materials = getTargeMaterials(panelManager);
        int size = materials.size();
        // The index is clamped into 0..size, so with mIndex 5 and three materials the text is
        // inserted at index 3, the end of the list.
        if (mIndex > size) {
            mIndex = size;
        }
        if (mIndex < 0) {
            mIndex = 0;
        }
        rect = new Rect();
        materials.add(mIndex, mText);
        rect.union(mText.rect());
        return rect;
    }

    @Override
    public Rect undo(PanelManager panelManager) {
        if (mText == null) {
            return null;
        }
        Rect rect = new Rect();
        List<Material> materials = getTargeMaterials(panelManager);
        // If the text is not in the list, indexOf gives -1 and nothing is removed; a later redo
        // clamps that -1 to 0 and inserts at the start.
        mIndex = materials.indexOf(mText);
        if (Utils.isInListRange(mIndex, materials)) {
            materials.remove(mIndex);
        }
        rect.union(mText.rect());
        return rect;
    }

    @Override
    public boolean onTouch(PanelManager panelManager, MotionEvent event) {
        return false;
    }

    @Override
    public boolean writeObject(SerialOutput outputStream) throws IOException {
        // 将数据保存到这里来
        materials.clear();
        // materials now holds exactly mText before the base writeObject runs, which fits
        // linkMaterial expecting one id when loading.
        materials.add(mText);
        return super.writeObject(outputStream);
    }
}
