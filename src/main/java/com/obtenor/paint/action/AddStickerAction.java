/*
 * Undoable paste of several materials as one step, recorded as before and after snapshots of the
 * page's material list. The constructor takes the first snapshot, gives each pasted material a
 * fresh id, moves it by the shared offset, registers it and ties it to this action, then takes the
 * second snapshot. Undo and redo replace the target list with one snapshot or the other. Saving
 * writes only the ids of both snapshots; readObject fills id lists that linkMaterial must later
 * resolve. The static offset grows by 50 per paste so pastes cascade, until resetOffsetShapeMatrix
 * sets both axes to 200.
 */
package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AddStickerAction extends Action {

    /**
     * Shared by every instance, so each paste starts from where the previous one moved it.
     */
    public static ShapeMatrix mOffsetShapeMatrix = new ShapeMatrix();

    ArrayList<Material> mBeforeMaterials = new ArrayList<>();
    ArrayList<Material> mAfterMaterials = new ArrayList<>();

    private ArrayList<Material> mNewMaterials = new ArrayList<>();

    /**
     * Filled only by readObject, so linkMaterial must run after it or these lists are null.
     */
    private List<Integer> mBeforeMaterialIdList = null;
    private List<Integer> mAfterMaterialIdList = null;

    public AddStickerAction() {
        super();
    }

    @Override
    public List<Material> getAllMaterials() {
        ArrayList<Material> clone = new ArrayList<Material>();
        // After snapshot first, then before-only entries; a material in both snapshots appears
        // once.
        clone.addAll(mAfterMaterials);
        for (Material mat : mBeforeMaterials) {
            if (!clone.contains(mat)) {
                clone.add(mat);
            }
        }
        return clone;
    }

    public List<Material> getNewMaterials() {
        return mNewMaterials;
    }


    public AddStickerAction(PanelManager pm, List<Material> mats) {
        super();
        // Taken before any pasted material is registered.
        mBeforeMaterials.addAll(pm.getMaterials());

        pm.getCurrentPage();

        for (Material mat : mats) {
            try {
                // Clears the material's action list so it refers only to this paste.
                mat.actions().clear();
                mat.actions().add(this);
                mat.setId(Material.generateId(pm));
                mat.doTransform(mOffsetShapeMatrix);
                pm.getMaterialManager().addMaterial(mat);
                mat.setPanelManager(pm);
            } catch (Exception e) {
                XLog.error("PasteAction writeObject: " + Utils.getStackTrace(e));
            }
        }
        mNewMaterials.addAll(mats);

        // For example, an offset of 200,200 becomes 250,250 for the next paste.
        mOffsetShapeMatrix.offsetY += 50;
        mOffsetShapeMatrix.offsetX += 50;

        // Taken after the loop, so it reflects whatever addMaterial changed.
        mAfterMaterials.addAll(pm.getMaterials());

    }

    @Override
    public boolean onTouch(PanelManager pm, MotionEvent e) {
        return false;
    }

    @Override
    public void doAction(PanelManager pm, Material org) {

    }


    @Override
    public void linkMaterial(List<Material> mat) {
        // Each material is matched against both id lists, so one present in both snapshots lands
        // in both.
        for (Material img : mat) {
            int id = img.getId();
            if (mAfterMaterialIdList.contains(id)) {
                mAfterMaterials.add(img);
            }

            if (mBeforeMaterialIdList.contains(id)) {
                mBeforeMaterials.add(img);
            }
        }
    }

    @Override
    public boolean readObject(SerialInput dis) throws IOException {
        super.readObject(dis);
        byte[] data = new byte[4];
        mBeforeMaterialIdList = new ArrayList<>();
        mAfterMaterialIdList = new ArrayList<>();
        // Layout: a 4-byte count and that many 4-byte ids for the before list, then the same for
        // the after list; a short read returns false and leaves the lists partly filled.
        if (dis.read(data) != 4) {
            return false;
        }
        int beforeCount = Utils.byteArrayToInt(data);
        for (int i = 0; i < beforeCount; i++) {
            if (dis.read(data) != 4) {
                return false;
            }
            int imgId = Utils.byteArrayToInt(data);
            mBeforeMaterialIdList.add(imgId);
        }

        if (dis.read(data) != 4) {
            return false;
        }
        int afterCount = Utils.byteArrayToInt(data);
        for (int i = 0; i < afterCount; i++) {
            if (dis.read(data) != 4) {
                return false;
            }
            int imgId = Utils.byteArrayToInt(data);
            mAfterMaterialIdList.add(imgId);
        }
        return true;
    }

    @Override
    public boolean writeObject(SerialOutput dos) throws IOException {
        super.writeObject(dos);
        // Writes the layout readObject expects: before count and ids, then after count and ids.
        ArrayList<Material> mats = mBeforeMaterials;
        int inums = mats.size();
        byte[] data = Utils.intToByteArray(inums);
        dos.write(data);
        for (int i = 0; i < inums; i++) {
            Material image = mats.get(i);
            data = Utils.intToByteArray(image.getId());
            dos.write(data);
        }

        mats = mAfterMaterials;
        inums = mats.size();
        data = Utils.intToByteArray(inums);
        dos.write(data);
        for (int i = 0; i < inums; i++) {
            Material image = mats.get(i);
            data = Utils.intToByteArray(image.getId());
            dos.write(data);
        }

        return true;
    }

    @Override
    public Rect undo(PanelManager pm) {
        List<Material> materials = getTargeMaterials(pm);
        // The whole list is swapped for the before snapshot instead of removing the pasted items
        // one by one.
        materials.clear();
        materials.addAll(mBeforeMaterials);
        return null;
    }

    @Override
    public Rect redo(PanelManager pm) {
        List<Material> materials = getTargeMaterials(pm);
        materials.clear();
        materials.addAll(mAfterMaterials);
        return null;
    }

    public static void resetOffsetShapeMatrix() {
        // Assigns rather than adds, so both axes start again at 200.
        mOffsetShapeMatrix.offsetY = 200;
        mOffsetShapeMatrix.offsetX = 200;
    }

}
