/*
 * Removes the drawing materials that an eraser gesture crosses and records the result as one
 * undoable action. onTouch resets the per-gesture state at the start of a gesture. On each later
 * event it tests the segment from the previous image-space point to the current one against the
 * current materials and, for continuous fixed pages, against the materials of the neighbouring
 * pages. Hits are removed at once or, when the manager removes after lift, selected and removed on
 * ACTION_UP. On ACTION_UP with anything erased, per-page before and after lists are stored and the
 * action is registered, so undo and redo can copy those lists back into the recorded layer.
 */
package com.obtenor.paint.action;

import android.graphics.Path;
import android.graphics.Rect;
import android.util.ArrayMap;
import android.view.MotionEvent;

import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.EraseMaterial;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.serializable.ObjectSerializable;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;


import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class EraseMaterialAction extends EraseAction {

    /**
     * Serializable record of one touch event, written as a leading int 0 followed by the fields in
     * a fixed binary order.
     */
    public static class EventData implements ObjectSerializable {
        public long time;
        public int id;
        public int action;
        public float x;
        public float y;
        public float pressure;
        public float size;
        public float touchMajor;
        public float touchMinor;
        public long at;

        public EventData() {

        }

        public EventData(int action, float x, float y) {
            this.action = action;
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean readObject(final SerialInput input) throws IOException {
            // The leading 4 bytes match the int 0 that writeObject writes first, and cache is then
            // reused as scratch, so the read order id, action, time, x, y, pressure, size,
            // touchMajor, touchMinor, at must mirror the write order exactly.
            byte[] cache = new byte[4];
            input.read(cache);
            id = Utils.readInputStreamInt(input, cache);
            action = Utils.readInputStreamInt(input, cache);
            time = Utils.readInputStreamLong(input);
            x = Utils.readInputStreamFloat(input, cache);
            y = Utils.readInputStreamFloat(input, cache);
            pressure = Utils.readInputStreamFloat(input, cache);
            size = Utils.readInputStreamFloat(input, cache);
            touchMajor = Utils.readInputStreamFloat(input, cache);
            touchMinor = Utils.readInputStreamFloat(input, cache);
            at = Utils.readInputStreamLong(input);
            return false;
        }

        @Override
        public boolean writeObject(final SerialOutput output) throws IOException {
            output.write(Utils.intToByteArray(0));
            output.write(Utils.intToByteArray(id));
            output.write(Utils.intToByteArray(action));
            output.write(Utils.longToByteArray(time));
            output.write(Utils.floatToByte(x));
            output.write(Utils.floatToByte(y));
            output.write(Utils.floatToByte(pressure));
            output.write(Utils.floatToByte(size));
            output.write(Utils.floatToByte(touchMajor));
            output.write(Utils.floatToByte(touchMinor));
            // at is overwritten with the current time, so the stored value is the moment of
            // serialization rather than what the object held before.
            at = System.currentTimeMillis();
            output.write(Utils.longToByteArray(at));
            return true;
        }

        @Override
        public String toString() {
            // Only time, id, action, coordinates, pressure and size are printed; touchMajor,
            // touchMinor and at are left out.
            return "time=" + time + ",id=" + id + ",action=" + action +
                    ",x" + x +",y="+y+",pressure="+pressure+",size="+size;
        }
    };

    /**
     * mLastX/mLastY hold the previous processed point in image coordinates, while mDownX/mDownY
     * keep the raw screen coordinates of the gesture start.
     */
    private float mLastX;
    private float mLastY;
    private float mDownX;
    private float mDownY;

    private Rect mWorkedRect = new Rect();
    private EraseMaterial mErase = null;
    /**
     * Set whenever any material is removed or marked during the gesture; on ACTION_UP it decides
     * whether the action is registered at all.
     */
    private boolean mHasErase = false;
    /**
     * True when the other panel manager's continuous pages include this manager's current page, so
     * that panel is redrawn after an erase.
     */
    private boolean drawOtherPanelManager = false;

    /**
     * Keyed by page index: beforeRemoveMaps keeps each page's material list as it was before its
     * first removal in the gesture, afterRemoveMaps the list after the latest removal; undo and
     * redo copy these into the page layers.
     */
    private Map<Integer, List<Material>> beforeRemoveMaps = new ArrayMap<>();
    private Map<Integer, List<Material>> afterRemoveMaps = new ArrayMap<>();

    /**
     * Non-null only while a gesture is running; null makes the next event start a new gesture, and
     * it is nulled again after an ACTION_UP that erased something.
     */
    private List<Material> mRemovedMaterials;

    public EraseMaterialAction() {
    }

    public void setShapeMaterials(List<ShapeMaterial> shapeMaterials) {
    }

    /**
     * With no gesture running every material counts as deletable; otherwise only those removed so
     * far in the current gesture do.
     */
    public boolean deleteMaterial(Material shapeMaterial) {
        if (mRemovedMaterials == null) {
            return true;
        }
        return mRemovedMaterials.contains(shapeMaterial);
    }

    @Override
    public void doAction(PanelManager panelManager, Material material) {
        panelManager.getMaterials().clear();
        panelManager.getMaterials().addAll(mAfterMaterials);
    }

    public EraseMaterial getErase() {
        return mErase;
    }

    @Override
    public boolean onTouch(final PanelManager panelManager, final MotionEvent event) {
        List<Material> materials = panelManager.getMaterials();
        final int action = event.getActionMasked();
        // Secondary pointers going up or down are ignored; only pointer index 0 drives the eraser.
        if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_DOWN) {
            return true;
        }

        Path path;
        int i;

        float x = event.getX(0);
        float y = event.getY(0);
        // curX/curY in image space are used for the hit tests, while the raw x/y are what the
        // eraser material receives.
        float curX = panelManager.toImagePosX(x);
        float curY = panelManager.toImagePosY(y);
        if (mErase == null) {
            mErase = new EraseMaterial(panelManager);
        }

        // A gesture also starts when no gesture is active, so a MOVE that arrives after a
        // completed erase begins a fresh one instead of appending to the finished action.
        if (action == MotionEvent.ACTION_DOWN || mRemovedMaterials == null) {
            mLastX = curX;
            mLastY = curY;
            mDownX = x;
            mDownY = y;
            if (this.mBeforeMaterials != null) {
                this.mBeforeMaterials = new ArrayList<>();
            } else {
                this.mBeforeMaterials = new ArrayList<>();
            }
            mBeforeMaterials.clear();
            // mAfterMaterials is replaced with a fresh list for this gesture.
            mAfterMaterials = new ArrayList<>();
            // Snapshot before any removal; at ACTION_UP it becomes the before list stored for the
            // current page.
            mBeforeMaterials.addAll(panelManager.getMaterials());
            mHasErase = false;
            beforeRemoveMaps = new ArrayMap<>();
            afterRemoveMaps = new ArrayMap<>();

            mErase.addTouchPoint(x, y, MotionEvent.ACTION_DOWN);
            mRemovedMaterials = new ArrayList<>();

            // Walks the other panel's continuous pages from its current index; the callback
            // returns true to stop as soon as it meets the same Page object as this manager's
            // current page.
            PanelManager op = panelManager.getOtherPanelManager();
            if (op != null) {
                final Page tp = panelManager.getCurrentPage();
                drawOtherPanelManager = false;
                op.iterateContinuousPages(op.getCurrentPageIndex(), true,
                        op.getShapeMatrix(), true, false,
                        (Page page, ShapeMatrix shapeMatrix, int pageIndex) -> {
                            if (page == tp) {
                                drawOtherPanelManager = true;
                                return true;
                            }
                            return false;
                        });
            } else {
                drawOtherPanelManager = false;
            }
        } else {
            // Moves shorter than one image unit are dropped without updating the last point, so
            // small steps add up: from (10,10), a move to (10.5,10.5) is about 0.71 away and
            // ignored, while a later (11,10.5) is about 1.12 away and processed.
            if (action == MotionEvent.ACTION_MOVE && Utils.pointDistance(mLastX, mLastY, curX, curY) < 1) {
                return true;
            }
            mErase.addTouchPoint(x, y, action);
            mErase.drawPreview(panelManager,x,y);
            path = new Path();
            Rect materialRt = new Rect();
            int size = materials.size();
            // The segment's bounding box is a cheap prefilter through intersect before the exact
            // isCross test.
            Rect rect = PanelUtils.buildRect((int) mLastX, (int) mLastY, (int) curX, (int) curY);
            long now = Utils.currentTime();
            final Rect dirtyRect = new Rect();
            // Walks backwards, so if a removal shrinks this same list the indices still to be
            // visited are not shifted.
            for (i=size-1;i>=0;i--) {
                Material material = materials.get(i);
                if (material.isValid()
                        && !(material instanceof EraseMaterial)
                        && panelManager.canBeErased(material)
                        && material.intersect(rect)
                        && material.isCross(mLastX, mLastY, curX, curY)) {
                    // In remove-after-up mode hits are only collected in this.materials and shown
                    // as selected, and the real removal waits for ACTION_UP; otherwise each hit is
                    // removed now and its bounds join the dirty area.
                    if (panelManager.isRemoveAfterUp()) {
                        if (this.materials != null) {
                            this.materials.add(material);
                        }
                        material.setSelected(true);
                        mErase.draw(panelManager.getCanvas(), panelManager.getShapeMatrix());
                    } else {
                        panelManager.getMaterialManager().removeMaterial(material);
                        if (mRemovedMaterials != null) {
                            mRemovedMaterials.add(material);
                        }
                        dirtyRect.union(material.rect());
                    }
                    mHasErase = true;
                }
            }
            final int pindex = panelManager.getCurrentPageIndex();
            // For continuous fixed pages the segment is mapped into each page's coordinates: the
            // last point goes image to screen with the anchor matrix and then screen to image with
            // the page's matrix, and the end uses the raw event position. Hits are only collected
            // here, and the callback returns false so the walk covers all pages.
            if (panelManager.isContinuousFixedPages()) {
                final Map<Integer, List<Material>> removeMaps = new ArrayMap<>();
                final ShapeMatrix mx = panelManager.getShapeMatrix();
                final int cpIndex = panelManager.getCurrentPageIndex();
                final ShapeMatrix anchorMatrix = mx;
                panelManager.iterateContinuousPages(cpIndex, true,
                        mx, true, true,
                        new PanelManager.ContinuousPageRunner() {
                            @Override
                            public boolean run(Page page, ShapeMatrix shapeMatrix, int pageIndex) {
                                List<Material> removedList = new ArrayList<>();
                                ShapeMatrix px = new ShapeMatrix(panelManager.getShapeMatrix());
                                float lastX = panelManager.toImagePosX(panelManager.toScreenPosX(mLastX, anchorMatrix), shapeMatrix);
                                float lastY = panelManager.toImagePosY(panelManager.toScreenPosY(mLastY, anchorMatrix), shapeMatrix);
                                float endX = panelManager.toImagePosX(event.getX(), shapeMatrix);
                                float endY = panelManager.toImagePosY(event.getY(), shapeMatrix);
                                for (Material target : page.getMaterials()) {
                                    if (panelManager.canBeErased(target)
                                            && target.isCross(lastX, lastY, endX, endY)) {
                                        removedList.add(target);
                                        mHasErase = true;
                                        Rect rt = target.rect();
                                        // The bounds are moved from that page's image space
                                        // through screen space into the current image space, so
                                        // dirtyRect holds one coordinate system.
                                        panelManager.rectToScreenPos(rt, shapeMatrix);
                                        panelManager.rectToImagePos(rt);
                                        dirtyRect.union(rt);
                                    }
                                }
                                if (!removedList.isEmpty()) {
                                    removeMaps.put(pageIndex, removedList);
                                }
                                return false;
                            }
                        });
                Iterator<Integer> iterator = removeMaps.keySet().iterator();
                while (iterator.hasNext()) {
                    Integer n = iterator.next();
                    Page page = panelManager.getPage(n);
                    List<Material> list = removeMaps.get(n);

                    // The before snapshot is taken only the first time a page loses materials in
                    // this gesture, so undo restores the state before the whole gesture, while the
                    // after snapshot is replaced each time.
                    if (!beforeRemoveMaps.containsKey(n)) {
                        beforeRemoveMaps.put(n, new ArrayList<>(page.getMaterials()));
                    }

                    page.getMaterials().removeAll(list);
                    afterRemoveMaps.put(n, new ArrayList<>(page.getMaterials()));
                }
            }
            // Only the affected area, with padding, is repainted, and the eraser is drawn again on
            // top because the repaint covers it.
            if (!dirtyRect.isEmpty()) {
                panelManager.reDrawWidthPadding(dirtyRect);
                mErase.draw(panelManager.getCanvas(), panelManager.getShapeMatrix());
            }

            if (action == MotionEvent.ACTION_UP) {
                if (panelManager.isRemoveAfterUp()) {
                    // Deferred removal for remove-after-up mode: each collected material is
                    // removed, recorded and unselected.
                    for (final Material material : this.materials) {
                        panelManager.getMaterialManager().removeMaterial(material);
                        mHasErase = true;
                        if (mRemovedMaterials != null) {
                            mRemovedMaterials.add(material);
                        }
                        material.setSelected(false);
                    }
                }
                new androidx.collection.ArrayMap<>();
                // Materials found by the eraser itself, per page index; the current page's entries
                // are added to the reported removals, and every page is snapshotted the same way
                // as above.
                Map<Integer, List<Material>> removeMaps = mErase.findErasedMaterials(panelManager);
                if (removeMaps.size() > 0) {
                    mHasErase = true;
                    if (removeMaps.containsKey(pindex)) {
                        if (mRemovedMaterials != null) {
                            mRemovedMaterials.addAll(removeMaps.get(pindex));
                        }
                    }
                    Iterator<Integer> iterator = removeMaps.keySet().iterator();
                    while (iterator.hasNext()) {
                        Integer n = iterator.next();
                        Page page = panelManager.getPage(n);
                        List<Material> list = removeMaps.get(n);
                        if (!beforeRemoveMaps.containsKey(n)) {
                            beforeRemoveMaps.put(n, new ArrayList<>(page.getMaterials()));
                        }
                        page.getMaterials().removeAll(list);
                        afterRemoveMaps.put(n, new ArrayList<>(page.getMaterials()));
                    }
                }

                // An action is registered only if something was erased; otherwise, with erase-back
                // enabled, all panels are switched to mode 0.
                if (mHasErase) {
                    Page page = panelManager.getCurrentPage();
                    if (page != null) {
                        layerIndex = panelManager.getCurrentLayerIndex();
                    }

                    panelManager.addAction(page,this);

                    // mAfterMaterials is filled after the action is registered, and the current
                    // page's entries in both maps are replaced by the whole-gesture lists,
                    // overriding any per-page snapshot taken above for pindex.
                    if(mAfterMaterials!=null){
                        mAfterMaterials.addAll(page.getMaterials());
                    }
                    beforeRemoveMaps.put(pindex, mBeforeMaterials);
                    afterRemoveMaps.put(pindex, mAfterMaterials);

                    Iterator<Map.Entry<Integer, List<Material>>> iterator = afterRemoveMaps.entrySet().iterator();
                    while (iterator.hasNext()) {
                        List<Material> list = iterator.next().getValue();
                    }

                    // Ids of the materials reported as removed are passed to the event listener,
                    // and nulling mRemovedMaterials afterwards makes the next event start a new
                    // gesture.
                    JSONArray removedIds = new JSONArray();
                    if (mRemovedMaterials != null) {
                        for (Material material : mRemovedMaterials) {
                            removedIds.put(material.getId());
                        }
                    }
                    panelManager.handleEventListener(25, null, removedIds);
                    if (mRemovedMaterials != null) {
                        mRemovedMaterials.clear();
                    }
                    mRemovedMaterials = null;

                    PanelManager op = panelManager.getOtherPanelManager();
                    if (drawOtherPanelManager && op != null) {
                        op.reDraw();
                    }
                } else {
                    if (panelManager.isEraseBack()) {
                        panelManager.setAllPanelMode(0);
                    }
                }
            }
            // Reached only by events that passed the distance filter, so ignored moves do not
            // advance the last point.
            mLastX = curX;
            mLastY = curY;
        }
        return true;
    }

    /**
     * Both setters copy the given list, so later changes to the caller's list do not reach this
     * action.
     */
    public void setBeforeMaterials(List<Material> materials) {
        mBeforeMaterials = new ArrayList<>(materials);
    }

    public void setAfterMaterials(List<Material> materials) {
        mAfterMaterials = new ArrayList<>(materials);
    }

    @Override
    public Rect redo(PanelManager panelManager) {
        Rect invalidRt = new Rect();
        int pid = 0;
        int currentPindex = 0;
        currentPindex = panelManager.getCurrentPageIndex();

        Iterator<Map.Entry<Integer, List<Material>>> iterator = afterRemoveMaps.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Integer, List<Material>> map = iterator.next();
            pid = map.getKey();
            Page page = panelManager.getPage(pid);
            if (page == null) {
                continue;
            }
            List<Page.PageLayer> layers = page.getLayers();

            if (layerIndex >= 0 && layerIndex < layers.size()) {
                Page.PageLayer layer = layers.get(layerIndex);
                layer.materials.clear();
                List<Material> afterRemoves = map.getValue();
                layer.materials.addAll(afterRemoves);
            }


        }
        invalidRt.setEmpty();
        return invalidRt;
    }

    @Override
    public Rect undo(PanelManager panelManager) {
        int currentPindex = 0;
        int pid = 0;
        Rect invalidRt = new Rect();
        currentPindex = panelManager.getCurrentPageIndex();
        Iterator<Map.Entry<Integer, List<Material>>> iterator = beforeRemoveMaps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, List<Material>> map = iterator.next();
            pid = map.getKey();
            Page page = panelManager.getPage(pid);
            if (page == null){
                continue;
            }
            List<Page.PageLayer> layers = page.getLayers();

            if (layerIndex >= 0 && layerIndex < layers.size()) {
                Page.PageLayer layer = layers.get(layerIndex);
                layer.materials.clear();
                List<Material> beforeRemoves = map.getValue();
                layer.materials.addAll(beforeRemoves);
            }

        }
        invalidRt.setEmpty();
        return invalidRt;
    }

}
