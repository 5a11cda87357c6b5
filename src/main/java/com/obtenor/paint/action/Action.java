package com.obtenor.paint.action;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.serializable.ObjectSerializable;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of every undoable step. It keeps the materials the step touched, the page and layer it was
 * recorded on, and the binary read/write of the common fields. Only material ids are stored;
 * after reading, linkMaterial turns them back into the page's materials.
 */
public class Action implements ObjectSerializable {
    /**
     * Version written at the head of each record and read back into readVersionId. Subclasses may
     * raise it before writing.
     */
    protected long serialVersionUID = 20190107L;
    protected long readVersionId = 0;

    /** Materials this step added, changed or removed. */
    public ArrayList<Material> materials = new ArrayList<>();

    /** Material ids read from a file, waiting for linkMaterial. */
    protected List<Integer> mMaterialIdList = new ArrayList<>();

    protected WeakReference<PanelManager> mManager = null;

    /** Page and layer the step was recorded on (set by PanelManager.addAction). */
    public Page page = null;
    public Page.PageLayer layer = null;
    public int layerIndex = -1;

    private int mId;
    private long mTime = 0;
    private boolean mAuto = false;

    public Action() {
        mId = Material.generateId(null);
    }

    public Action(PanelManager panelManager) {
        this();
        setPanelManager(panelManager);
    }

    public PanelManager getPanelManager() {
        return mManager == null ? null : mManager.get();
    }

    public void setPanelManager(PanelManager panelManager) {
        mManager = new WeakReference<>(panelManager);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    /** True for steps made by the program (auto convert, net) rather than by the user's hand. */
    public boolean isAuto() {
        return mAuto;
    }

    public void setAuto(boolean auto) {
        mAuto = auto;
    }

    /**
     * The material list this step works on: the recorded layer, else the layer at layerIndex of
     * the recorded page, else that page's current materials, else the panel's.
     */
    public List<Material> getTargeMaterials(PanelManager panelManager) {
        if (layer != null) {
            return layer.materials;
        }
        Page p = page;
        if (p == null && panelManager != null) {
            p = panelManager.getCurrentPage();
        }
        if (p != null) {
            List<Page.PageLayer> layers = p.getLayers();
            if (layers != null && layerIndex >= 0 && layerIndex < layers.size()) {
                return layers.get(layerIndex).materials;
            }
            return p.getMaterials();
        }
        return panelManager == null ? new ArrayList<Material>() : panelManager.getMaterials();
    }

    public boolean onTouch(PanelManager panelManager, MotionEvent event) {
        return false;
    }

    public void doAction(PanelManager panelManager, Material material) {
        if (material != null) {
            material.actions().add(this);
        }
    }

    /**
     * Takes the step's materials out of the target list and returns the area to repaint.
     */
    public Rect undo(PanelManager panelManager) {
        getTargeMaterials(panelManager).removeAll(materials);
        return unionRect();
    }

    /**
     * Puts the step's materials back and returns the area to repaint.
     */
    public Rect redo(PanelManager panelManager) {
        List<Material> target = getTargeMaterials(panelManager);
        for (Material m : materials) {
            if (m != null && !target.contains(m)) {
                target.add(m);
            }
        }
        return unionRect();
    }

    private Rect unionRect() {
        Rect rect = new Rect();
        for (Material m : materials) {
            if (m != null) {
                Rect r = m.rect();
                if (r != null) {
                    rect.union(r);
                }
            }
        }
        return rect;
    }

    /** Every material the step refers to, used when the step is saved or linked. */
    public List<Material> getAllMaterials() {
        return new ArrayList<>(materials);
    }

    /**
     * Resolves the ids read by readObject against the loaded materials, in the stored order.
     */
    public void linkMaterial(List<Material> list) {
        if (mMaterialIdList.isEmpty()) {
            return;
        }
        materials.clear();
        for (Integer id : mMaterialIdList) {
            if (id == null) {
                continue;
            }
            for (Material m : list) {
                if (m != null && m.getId() == id) {
                    materials.add(m);
                    break;
                }
            }
        }
    }

    /** Drops the references so a step leaving the history can be collected. */
    public void free() {
        materials.clear();
        mMaterialIdList.clear();
    }

    /**
     * Layout: version int, id int, time long, auto int, layer index int, material count int,
     * then one id int per material.
     */
    @Override
    public boolean readObject(SerialInput input) throws IOException {
        byte[] buf = new byte[4];
        readVersionId = Utils.readInputStreamInt(input, buf);
        mId = Utils.readInputStreamInt(input, buf);
        mTime = Utils.readInputStreamLong(input);
        mAuto = Utils.readInputStreamInt(input, buf) == 1;
        layerIndex = Utils.readInputStreamInt(input, buf);
        int count = Utils.readInputStreamInt(input, buf);
        mMaterialIdList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            mMaterialIdList.add(Utils.readInputStreamInt(input, buf));
        }
        return true;
    }

    @Override
    public boolean writeObject(SerialOutput output) throws IOException {
        output.write(Utils.intToByteArray((int) serialVersionUID));
        output.write(Utils.intToByteArray(mId));
        output.write(Utils.longToByteArray(mTime));
        output.write(Utils.intToByteArray(mAuto ? 1 : 0));
        output.write(Utils.intToByteArray(layerIndex));
        int count = 0;
        for (Material m : materials) {
            if (m != null) count++;
        }
        output.write(Utils.intToByteArray(count));
        for (Material m : materials) {
            if (m != null) {
                output.write(Utils.intToByteArray(m.getId()));
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ",id=" + mId;
    }
}
