/*
 * Keeps a shape's erased areas as an ordered list of groups, each holding rectangles, their union
 * as a region, a visibility flag and an optional bound action. addEraseRect appends rectangles to
 * the last group until addEraseAction binds an action to it, after which the next rectangle opens
 * a new group. undoAction and redoAction hide or show a group by matching the action object, and
 * linkActions rebinds groups by stored id after loading. doTransform and undoTransform move erase
 * rectangles with the shape, and serialization writes superclass data, the group count, then each
 * group.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.serializable.ObjectSerializable;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 形状基类
 */
public class ShapeMaterial extends Material {

    /**
     * One erase step on a shape: the rectangles wiped in it, shown or hidden together when its
     * bound action is undone or redone.
     */
    public static class EraseRectAction implements ObjectSerializable {

        private int version = 20190108;
        // 擦除区域矩形
        public List<Rect> rects = new ArrayList<>();

        // 是否可见
        public boolean visible;

        // 绑定的action
        public Action linkedAction = null;
        /**
         * Id of the bound action as read from or last written to a stream; -1 means none, and
         * linkActions skips such groups.
         */
        public int actionId = -1;

        /**
         * Union of the rectangles, used only to drop rectangles it already covers; it is not
         * written out, so after readObject it starts empty.
         */
        public Region clipRegion = new Region();

        public EraseRectAction() {
            visible = true;
        }

        /**
         * Reads in the order writeObject writes: version, action id, visible as 1 or 0, rectangle
         * count, then each rectangle. The bound action is not set here; linkActions restores it
         * from actionId.
         */
        @Override
        public boolean readObject(SerialInput input) throws IOException {
            byte[] getIntegerTemp = new byte[4];
            version = Utils.readInputStreamInt(input, getIntegerTemp);
            actionId = Utils.readInputStreamInt(input, getIntegerTemp);
            this.visible = (Utils.readInputStreamInt(input, getIntegerTemp) == 1) ? true : false;

            int rectCount = Utils.readInputStreamInt(input, getIntegerTemp);
            for (int i = 0; i < rectCount; i++) {
                Rect rect = new Rect();
                Utils.readRect(rect, input);
                rects.add(rect);
            }

            return true;
        }

        @Override
        public boolean writeObject(SerialOutput output) throws IOException {
            output.write(Utils.intToByteArray(this.version));
            // Refresh the id from the bound action so the group can be rebound after a reload.
            if (null != linkedAction)
                actionId = linkedAction.getId();
            output.write(Utils.intToByteArray(actionId));

            output.write(Utils.intToByteArray(this.visible ? 1 : 0));
            output.write(Utils.intToByteArray(this.rects.size()));
            for (Rect rect : rects)
                Utils.writeRect(rect, output);

            return true;
        }
    }

    public enum DrawType {
        stroke, fill, fillStroke
    }

    /**
     * Starts transparent and is replaced by the manager's sticky colour on the first draw of a
     * sticky shape.
     */
    protected int fillColor = Color.TRANSPARENT;

    private int alpha = 255;

    protected boolean stick = false;

    /**
     * Erase groups in creation order; only the last one may still be open, that is, without a
     * bound action.
     */
    protected List<EraseRectAction> mErases = new ArrayList<>();

    /**
     * Set once the first-draw setup has run, or by readObject so loaded shapes skip that setup.
     */
    protected boolean mInit = false;


    /**
     * Closes the newest erase group by binding it to the action. Returns false if there are no
     * groups or the newest is already bound, so one call binds at most one group.
     */
    public boolean addEraseAction(EraseAction action) {
        int size = mErases.size();
        if (size == 0)
            return false;

        EraseRectAction rectAction = mErases.get(size - 1);
        if (rectAction.linkedAction != null)
            return false;

        rectAction.linkedAction = action;
        return true;
    }


    /**
     * Adds a rectangle to the open group, first opening a new group when the list is empty or the
     * last group is already bound.
     */
    public void addEraseRect(PanelManager panelManager, Rect rect) {
        EraseRectAction rectAction;
        int size = mErases.size();

        if (0 == size) {
            rectAction = new EraseRectAction();
            mErases.add(rectAction);
        } else {
            rectAction = mErases.get(size-1);

            if (rectAction.linkedAction != null) {
                rectAction = new EraseRectAction();
                mErases.add(rectAction);
            }
        }

        // A rectangle already covered by the group's region is dropped, so repeated passes over
        // one spot do not pile up duplicates.
        if(PanelUtils.rectInRegion(rectAction.clipRegion, rect))
            return;

        rectAction.clipRegion.op(rect, Region.Op.UNION);
        rectAction.rects.add(rect);
    }

    /**
     * 贴除了形状移动外的变换
     */
    @Override
    public void doTransform(ShapeMatrix matrix) {
        super.doTransform(matrix);

        if (mErases.size() == 0)
            return;

        // 计算因子
        Matrix totalMatrix = new Matrix();
        ShapeMatrix src = new ShapeMatrix(matrix);

        // The matrix maps p to offset + scale * p: with scale 2 and offset (10, 0), rectangle (0,
        // 0, 5, 5) becomes (10, 0, 20, 10). Rectangles are overwritten in place.
        totalMatrix.setTranslate(src.offsetX, src.offsetY);
        totalMatrix.preScale(src.scaleX, src.scaleY);

        for (EraseRectAction erase : mErases) {
            for (Rect rect : erase.rects) {
                RectF rectF = PanelUtils.rect2RectF(rect);
                totalMatrix.mapRect(rectF);
                PanelUtils.rectFtoRect(rectF, rect, 0);
            }
        }
    }

    @Override
    public void draw(Canvas canvas, ShapeMatrix shapeMatrix) {

        PanelManager panelManager = getPanelManager();

        // Runs once and only after a manager is attached; a shape drawn before that tries again on
        // the next draw.
        if (panelManager != null && !mInit) {
            mInit = true;

            if (stick && panelManager.isShapeSticky()) {
                fillColor = panelManager.getDefaultStickyColor();
            }
        }
    }


    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public boolean isRotatable() {
        return true;
    }

    @Override
    public void linkActions(List<Action> actions) {
        // Rebinds each group that has a stored id to the first action with that id; groups with no
        // match keep their current binding.
        for (EraseRectAction rectAction : mErases) {
            if (rectAction.actionId != -1) {
                for (Action action : actions) {
                    if (action.getId() == rectAction.actionId) {
                        rectAction.linkedAction = action;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void transform(Matrix matrix) {

        // Do Nothing
    }

    @Override
    public void transform(ShapeMatrix shapeMatrix) {

        // Do Nothing
    }

    @Override
    public boolean readObject(SerialInput input) throws IOException {
        // Set before reading so the first-draw sticky fill step is skipped for loaded shapes.
        mInit = true;
        if (!super.readObject(input))
            return false;

        int eraseCount = Utils.readInputStreamInt(input, new byte[4]);
        for (int i = 0; i < eraseCount; i++) {
            EraseRectAction eraseRectAction = new EraseRectAction();
            eraseRectAction.readObject(input);
            mErases.add(eraseRectAction);
        }

        return true;
    }

    @Override
    public Rect rect() {
        return null;
    }

    /**
     * Shows again the group bound to this exact action object; returns false when no group is
     * bound to it.
     */
    public boolean redoAction(Action action) {

        for (EraseRectAction rect : mErases) {
            if (action == rect.linkedAction) {
                rect.visible = true;
                return true;
            }
        }

        return false;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setSelected(boolean selected) {

        super.setSelected(selected);

        if (!stick)
            return;

        PanelManager panelManager = getPanelManager();

        // Only pens that come after this shape in the drawing order and lie within its rect() are
        // added to the selection.
        if ((selected) && (null != panelManager) && (panelManager.isShapeSticky())) {
            List<Material> drawableOrder = panelManager.getMaterials();
            // If this shape is not in the list, indexOf yields -1 and the scan starts at index 0.
            int startPos = drawableOrder.indexOf(this);
            int count = drawableOrder.size();
            Rect rectScreen = rect();

            for (int i = startPos + 1; i < count; i++) {
                Material material = drawableOrder.get(i);

                if ((material instanceof Pen) && ((Pen) material).containInRect(rectScreen)) {
                    material.setSelected(true);
                    panelManager.getSelectionManager().addSelectedMaterial(material);
                }
            }
        }
    }

    /**
     * Finds the group by object identity, not by id; the first match is hidden and the search
     * stops.
     */
    public boolean undoAction(Action action) {
        for (EraseRectAction rect : mErases) {
            if (action == rect.linkedAction) {
                rect.visible = false;
                return true;
            }
        }

        return false;
    }


    @Override
    public void undoTransform(ShapeMatrix matrix) {
        super.undoTransform(matrix);

        if (mErases.size() == 0)
            return;

        // 计算因子
        Matrix totalMatrix = new Matrix();

        ShapeMatrix src = new ShapeMatrix(matrix);

        // Inverse of doTransform: p maps to (p - offset) / scale, so with scale 2 and offset (10,
        // 0), (10, 0, 20, 10) returns to (0, 0, 5, 5).
        totalMatrix.setScale(1.0f/src.scaleX,  1.0f/src.scaleY);
        totalMatrix.preTranslate(-src.offsetX, -src.offsetY);

        for (EraseRectAction erase : mErases) {
            for (Rect rect : erase.rects) {
                RectF rectF = PanelUtils.rect2RectF(rect);
                totalMatrix.mapRect(rectF);
                PanelUtils.rectFtoRect(rectF, rect, 0);
            }
        }
    }

    @Override
    public boolean writeObject(SerialOutput output) throws IOException {
        if (!super.writeObject(output))
            return false;

        // Erase groups follow the superclass data, in the order readObject reads them back.
        output.write(Utils.intToByteArray(mErases.size()));
        for (EraseRectAction erase : mErases) {
            erase.writeObject(output);
        }

        return true;
    }


    public ShapeMaterial() {
    }

    public ShapeMaterial(PanelManager panelManager) {
        super(panelManager);
    }
}
