/*
 * Moves, scales and rotates the panel's current selection by touch, and replays or reverses that
 * change for undo and redo. On ACTION_DOWN, preHandle repaints the area behind the selected
 * materials and renders them into one off-screen bitmap. Later events build a ShapeMatrix from the
 * finger offset or the pinch listener, and handleTransform draws the bitmap stretched into the
 * transformed selection box. On up or cancel, handleTransform applies the matrix to each selected
 * material, may move materials to another page, and records this action. The selection list,
 * snapshot bitmap, selection rectangle and last drawn area are static and shared by all instances,
 * so preHandle must run before handleTransform.
 */
package com.obtenor.paint.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obtenor.paint.core.DragHelper;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.ScaleGestureDetector;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * mShapeMatrix holds the translation and scale this action applies. The changeMaterials,
 * offsetShapeMatrix and page fields are filled only when materials were moved between pages, and
 * that switches undo and redo into page-transfer mode.
 */
public class MoveAndZoomAction extends Action {
    /**
     * Image-space position of the last ACTION_DOWN. Move deltas are measured from here, so the
     * matrix offset is the whole drag since the finger went down, not the step since the previous
     * event.
     */
    private float mLastX;
    private float mLastY;
    private static List<CombPath> penPath = new ArrayList<>();
    /**
     * Area covered by the previous preview frame. handleTransform unions it with the new area so
     * the place the selection just left is also repainted. It is emptied when a transform ends.
     */
    private static Rect lastRect = new Rect();
    /**
     * Image-space bounds of the selection, captured in preHandle. Every preview frame maps this
     * fixed rectangle through the current matrix, so the transform is always relative to the
     * bounds at touch-down.
     */
    private static Rect selecteRect = new Rect();
    private static List<CombPath> bgPath = new ArrayList<>();
    /**
     * Snapshot of the selected materials at screen resolution, made in preHandle. While dragging,
     * it is stretched into the transformed box instead of drawing each material again. The next
     * preHandle recycles it and replaces it.
     */
    private static Bitmap mSelectedBitmap = null;

    /**
     * These fields are set by moveMaterialWithPage or by a commit that moved materials to another
     * page. A non-empty changeMaterials makes undo and redo transfer those materials between
     * offsetFromPage and offsetToPage.
     */
    List<Material> changeMaterials = new ArrayList<>();
    List<Integer> changeMaterialIndex = new ArrayList<>();
    ShapeMatrix offsetShapeMatrix = new ShapeMatrix();
    Page offsetFromPage = null;
    Page offsetToPage = null;

    public static class CombPath {
        int		color;
        Path	fillPath	= new Path();
        Path	edgePath	= new Path();
        Path	fillDrawPath	= new Path();
        Path	edgeDrawPath	= new Path();
    }

    public MoveAndZoomAction() {
    }

    /**
     * Screen density is stored in the static mDensity, which all instances share. preHandle and
     * handleTransform use it to size the border inset around the selection.
     */
    public MoveAndZoomAction(PanelManager manager) {
        setPanelManager(manager);
        mDensity = manager.getContext().getResources().getDisplayMetrics().density;
    }


    /**
     * Set by onScaleBegin and cleared only on the next ACTION_DOWN. While it is set, onTouch does
     * not write the finger offset, so the matrix built by the pinch listener is not overwritten.
     */
    private boolean mScaleGestureInProgress = false;
    /**
     * Last drag offset in image units. onScaleBegin reads it so a pinch keeps the translation that
     * was already dragged.
     */
    private float mMoveX = 0;
    private float mMoveY = 0;

    private static float mDensity = 1.0f;

    /**
     * Returns the angle in degrees of the line from pointer 1 to pointer 0, using atan2, so it
     * lies in (-180, 180]. The event needs at least two pointers. For example, pointer 0 at (10,0)
     * and pointer 1 at (0,0) gives 0; pointer 0 ten pixels below pointer 1 gives 90.
     */
    private float getDegree(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Java's % keeps the sign of the dividend, so adding 360 and taking % again brings the
     * difference into [0, 360). The result then matches within 4 degrees on either side. Examples:
     * angle -88 with target -90 gives d = 2; angle 358 with target 0 gives d = 358 (over 356).
     * Both match.
     */
    private static boolean nearAngle(float angle, float target) {
        float d = ((angle - target) % 360 + 360) % 360;
        return d < 4 || d > 356;
    }

    /**
     * Screen coordinates of ACTION_DOWN, used to measure how far the finger moved during the
     * long-press drag check.
     */
    private float downX;
    private float downY;

    /**
     * Hands the shared selection rectangle, materials and snapshot to DragHelper. A true result
     * means the drag-out took over, and onTouch then returns without transforming.
     */
    public boolean handleDrag() {
        return DragHelper.Companion.handleDrag(getPanelManager(), selecteRect, mSelectedMaterial, mSelectedBitmap);
    }

    /**
     * Records a page transfer for one material and shifts it by the difference between the two
     * pages' origins. The same shift is kept in offsetShapeMatrix for redo and undo. If either
     * page is not found (index below 0), the material is not shifted, although changeMaterials and
     * both pages are still stored. The material is not added to or removed from any page list
     * here.
     */
    public void moveMaterialWithPage(Material material, Page offsetFromPage, Page offsetToPage) {
        PanelManager panelManager = getPanelManager();
        changeMaterials.clear();
        changeMaterials.addAll(Collections.singleton(material));
        this.offsetFromPage = offsetFromPage;
        this.offsetToPage = offsetToPage;
        int toIndex = panelManager.pageIndexOf(offsetToPage);
        int fromIndex = panelManager.pageIndexOf(offsetFromPage);
        if (toIndex >= 0 && fromIndex >= 0) {
            ShapeMatrix result = new ShapeMatrix();
            Utils.dpiTopixel(panelManager.getContext(), 2.2f);
            panelManager.getScale();
            ShapeMatrix toShapeMatrix = new ShapeMatrix(offsetToPage.getShapeMatrix(panelManager));
            ShapeMatrix fromShapeMatrix = new ShapeMatrix(offsetFromPage.getShapeMatrix(panelManager));
            ShapeMatrix offset = new ShapeMatrix();
            // The page origins are in screen units. They are converted with toImageWidth so the
            // offset applies in the material's image coordinates.
            offset.offsetX = panelManager.toImageWidth(toShapeMatrix.offsetX - fromShapeMatrix.offsetX);
            offset.offsetY = panelManager.toImageWidth(toShapeMatrix.offsetY - fromShapeMatrix.offsetY);
            material.doTransform(offset);
            result.set(offset);
            offsetShapeMatrix.set(offset);
        }
    }

    /**
     * Handles every event of a gesture: the down setup, the long-press drag-out check, two-finger
     * rotation of a single Image, pinch scaling and drag translation. Every path returns true, so
     * the panel keeps sending the rest of the gesture here.
     */
    @Override
    public boolean onTouch(PanelManager manager, MotionEvent e) {
        List<Material> materials = manager.getMaterials();
        int action = e.getActionMasked();
        long timestamp = System.currentTimeMillis();

        final float x = e.getX();
        final float y = e.getY();

        // Positions are converted to image space, so drag deltas can be used directly as matrix
        // offsets on materials.
        float ix = manager.toImagePosX(x);
        float iy = manager.toImagePosY(y);

        // Created here if setPanelManager's UI-thread task has not yet made one, for example on an
        // instance built with the no-arg constructor.
        if (mScaleGestureDetector == null) {
            mScaleGestureDetector = new ScaleGestureDetector(manager.getContext(), new ScaleGestureListener());
            mScaleGestureDetector.setRaw(false);
            mScaleGestureDetector.setStylusScaleEnabled(false);
            mScaleGestureDetector.setQuickScaleEnabled(false);
            mScaleGestureDetector.setMinSpan(1);
        }
        // Every event goes to the detector before the branches below, so onScaleBegin can set
        // mScaleGestureInProgress in time for this same event.
        mScaleGestureDetector.onTouchEvent(e);


        // Touch-down resets the rotation and scale state, prepares the snapshot through preHandle
        // and stores the selector bounds. It returns before any transform, so the first preview
        // frame comes from a move.
        if (action == MotionEvent.ACTION_DOWN) {
            manager.getMessageHandler().startDragCheck();
            mScaleGestureInProgress = false;

            // -1 means not computed yet. On first use it becomes 5dp in pixels, the largest finger
            // movement allowed for the long-press drag.
            if (maxDragDistance < 0) {
                maxDragDistance = Utils.dpiTopixel(getPanelManager().getContext(), 5.0f);
            }

            mLastX = ix;
            mLastY = iy;

            downX = x;
            downY = y;

            // The drag-out check runs only for events that report an input device.
            // MotionEvent.getDevice returns null when there is no device.
            if (e.getDevice() != null)
                checkDrag = true;
            else
                checkDrag = false;

            // This must come before any handleTransform call, because it fills the static
            // selection list, rectangle and bitmap that handleTransform reads.
            preHandle(manager, action);

            if (manager.getSelector() != null) {
                mBaseRect.set(manager.getSelector().getBoundsCopy());
            }

            handleRotationImage = false;
            manager.setHandlingRotationImage(false);
            downAngle = 0;
            return true;
        }

        // The drag-check timer stops when the gesture ends, whether or not the drag-out started.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            manager.getMessageHandler().stopDragCheck();
        }

        // A long press inside the selection without moving starts dragging the selection out
        if (checkDrag && !manager.getTouchEventManager().isGestureHandled()) {
            long downTime = e.getEventTime() - e.getDownTime();
            // The selection is mapped to screen space and shrunk by 1.2 handle sizes on each side,
            // so presses on the resize handles do not count as inside.
            RectF selectRect = PanelUtils.rect2RectF(selecteRect);
            manager.rectFToScreenPos(selectRect, manager.getShapeMatrix());
            float ih = manager.getSelector().getHandleSize() * 1.2f;
            selectRect.inset(ih, ih);

            float dist = Utils.pointDistance(x, y, downX, downY);

            // The check is cancelled if the press lasts over 1.5 s, moves more than 5dp, or leaves
            // the shrunken selection. A still press inside that reaches an event between 1.4 and
            // 1.5 s starts the drag-out. For example, an event at 1450 ms after moving 2px inside
            // the box calls handleDrag. The test only happens when an event arrives.
            if (downTime > 1500 || dist > maxDragDistance || !selectRect.contains(x, y)) {
                checkDrag = false;
                manager.getMessageHandler().stopDragCheck();
            } else if (downTime > 1400) {
                checkDrag = false;
                manager.getMessageHandler().stopDragCheck();
                if (handleDrag())
                    return true;
            }
        }

        int pointerCount = e.getPointerCount();

        // Rotation is detected only with two pointers and exactly one selected Image. The angle at
        // the second finger's down is saved, truncated to a whole number. Rotation mode starts
        // once the fingers turn more than 12 degrees either way; min(turned, 360 - turned) handles
        // the wrap. Example: down at 170 and now -175 gives turned 345, then min 15, which is over
        // 12.
        if (!handleRotationImage && pointerCount == 2) {
            if (manager.isSelected()) {
                List<Material> materialList = manager.getSelectedMaterials();
                if (materialList.size() == 1) {
                    Material mt = materialList.get(0);
                    if (mt instanceof Image) {
                        float angle = getDegree(e);
                        if (action == MotionEvent.ACTION_POINTER_DOWN) {
                            downAngle = (int) angle;
                        } else {
                            float turned = Math.abs(downAngle - angle) % 360;
                            if (Math.min(turned, 360 - turned) > 12) {
                                manager.setHandlingRotationImage(true);
                                handleRotationImage = true;
                                backupImageAngle = ((Image) mt).getAngle();
                            }
                        }
                    }
                }
            }
        } else if (handleRotationImage && pointerCount == 2) {
            List<Material> materialList = manager.getSelectedMaterials();
            if (materialList.size() == 1) {
                Material mt = materialList.get(0);
                if (mt instanceof Image) {
                    float angle = getDegree(e);
                    Image image = (Image) mt;
                    float offet = angle - downAngle;
                    // Because % keeps the sign, newAngle lies in (-360, 360). Positive angles
                    // still snap, since nearAngle compares modulo 360. Examples: start 30 and a
                    // turn of -118 gives -88, which snaps to -90; 91 is within 1 degree of -270,
                    // so it snaps to -270.
                    float newAngle = (backupImageAngle + offet) % 360;

                    // Snap to right angles within 4 degrees
                    if (nearAngle(newAngle, 0)) newAngle = 0;
                    else if (nearAngle(newAngle, -90)) newAngle = -90;
                    else if (nearAngle(newAngle, -180)) newAngle = -180;
                    else if (nearAngle(newAngle, -270)) newAngle = -270;

                    image.setAngle(newAngle);

                    // When a finger lifts, one RotateAction with the before and after angles is
                    // added to the current page for undo.
                    if (action == MotionEvent.ACTION_POINTER_UP) {
                        RotateAction rotateAction = new RotateAction(manager);
                        rotateAction.setBeforeAngle(backupImageAngle);
                        rotateAction.setAfterAngle(image.getAngle());
                        rotateAction.materials.add(image);
                        manager.addAction(manager.getCurrentPage(), rotateAction);
                    }
                }
            }
        }

        // During a pinch, mShapeMatrix comes from ScaleGestureListener, so the finger offset below
        // is skipped.
        if (mScaleGestureInProgress) {
            if (doScale)
                handleTransform(manager, mBaseRect, action, this, mShapeMatrix);
            return true;
        }

        // The offset is the total since down. For example, down at image (100,100) and now at
        // (130,90) gives offsets (30,-10). The scale left in mShapeMatrix is unchanged.
        float dx = ix - mLastX;
        float dy = iy - mLastY;

        mShapeMatrix.offsetX = dx;
        mShapeMatrix.offsetY = dy;

        mMoveX = dx;
        mMoveY = dy;

        // On up or cancel this commits with this action as the undo record; on other events it
        // draws a preview frame.
        handleTransform(manager, mBaseRect, action, this, mShapeMatrix);


        return true;
    }

    private static List<Material> mBaseMaterial = null;
    private static List<Material> mSelectedMaterial	= new ArrayList<Material>();
    private static List<Integer> mSelectedIndex = null;
    private static ShapeMatrix mLastShapeMatrix = new ShapeMatrix();
    private static Rect mLastSelectRect = new Rect();
    private static MaterialList.OnElementChangedListener mOnElementChangedListener = null;

    private ScaleGestureDetector mScaleGestureDetector = null;
    private ShapeMatrix	mShapeMatrix	= new ShapeMatrix();
    private boolean doScale = true;
    private Rect mBaseRect = new Rect();

    private float downAngle = 0;
    private float backupImageAngle = 0;
    private boolean handleRotationImage = false;

    private boolean checkDrag = true;
    private float maxDragDistance = -1;

    @Override
    public void doAction(PanelManager manager, Material m) {

    }

    /**
     * Reads the base fields, then mShapeMatrix. The order must match writeObject.
     */
    @Override
    public boolean readObject(SerialInput input) throws IOException {
        super.readObject(input);
        mShapeMatrix.readObject(input);
        return true;
    }

    /**
     * Page-transfer mode applies when changeMaterials is non-empty. Transferred materials get
     * mShapeMatrix and then the page offset, and move from offsetFromPage to offsetToPage. The
     * other materials get only mShapeMatrix. It returns an empty rectangle, and if either page is
     * null nothing is transformed. Otherwise every material is transformed, and the returned
     * rectangle covers its bounds both before and after.
     */
    @Override
    public Rect redo(PanelManager manager) {
        Rect rect = new Rect();
        List<Material> changeMaterials = this.changeMaterials;
        if (changeMaterials != null && !changeMaterials.isEmpty()) {
            if (offsetToPage != null && offsetFromPage != null) {
                List<Material> others = new ArrayList<>(materials);
                for (Material material : this.changeMaterials) {
                    material.doTransform(mShapeMatrix);
                    material.doTransform(offsetShapeMatrix);
                    offsetToPage.getMaterialList().add(material);
                    offsetFromPage.getMaterialList().remove(material);
                    others.remove(material);
                }
                for (Material material : others) {
                    material.doTransform(mShapeMatrix);
                }
            }
            return rect;
        }
        // Unioning the bounds before and after the transform gives one area that repaints both the
        // old and the new positions.
        for (Material material : materials) {
            rect.union(material.rect());
            material.doTransform(mShapeMatrix);
            rect.union(material.rect());
        }
        return rect;
    }

    /**
     * The manager is held weakly, and the scale detector is created through runInUIThread.
     */
    @Override
    public void setPanelManager(PanelManager manager) {
        mManager = new WeakReference<>(manager);
        Utils.runInUIThread(o -> {
            mScaleGestureDetector = new ScaleGestureDetector(manager.getContext(), new ScaleGestureListener());
            mScaleGestureDetector.setRaw(false);
            mScaleGestureDetector.setStylusScaleEnabled(false);
            mScaleGestureDetector.setQuickScaleEnabled(false);
            mScaleGestureDetector.setMinSpan(1);
        });
    }

    /**
     * Replaces the material list that undo and redo transform.
     */
    public void setSelected(List<Material> list) {
        materials.clear();
        materials.addAll(list);
    }

    public void setShapeMatrix(ShapeMatrix matrix) {
        mShapeMatrix.set(matrix);
    }

    /**
     * Reverses redo in the opposite order: for transferred materials the page offset is undone
     * first, then mShapeMatrix, and the material moves back to offsetFromPage. It returns an empty
     * rectangle in that mode; otherwise it returns the before and after bounds.
     */
    @Override
    public Rect undo(PanelManager manager) {
        Rect rect = new Rect();
        List<Material> changeMaterials = this.changeMaterials;
        if (changeMaterials != null && !changeMaterials.isEmpty()) {
            if (offsetToPage != null && offsetFromPage != null) {
                List<Material> others = new ArrayList<>(materials);
                for (Material material : this.changeMaterials) {
                    material.undoTransform(offsetShapeMatrix);
                    material.undoTransform(mShapeMatrix);
                    offsetFromPage.getMaterialList().add(material);
                    offsetToPage.getMaterialList().remove(material);
                    others.remove(material);
                }
                for (Material material : others) {
                    material.undoTransform(mShapeMatrix);
                }
            }
            return rect;
        }
        for (Material material : materials) {
            rect.union(material.rect());
            material.undoTransform(mShapeMatrix);
            rect.union(material.rect());
        }
        return rect;
    }

    @Override
    public boolean writeObject(SerialOutput output) throws IOException {
        super.writeObject(output);
        mShapeMatrix.writeObject(output);
        return true;
    }

    /**
     * px and py hold the drag translation at pinch start, fx and fy the image-space focus at
     * start, and scaleX and scaleY the scale at start. onScale builds the whole matrix from these
     * plus the current factor and focus.
     */
    public class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        private float	px	= 0;
        private float	py	= 0;
        private float	fx	= 0;
        private float	fy	= 0;

        private float	scaleX	= 1;
        private float	scaleY	= 1;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // 修改此因子，会影响放大灵敏度
            final float factor = detector.getScaleFactor();
            PanelManager manager = getPanelManager();
            if (manager == null)
                return false;

            // scaleX and scaleY are not updated in onScale, so each call multiplies the start
            // scale by the current factor.
            final float newScaleX = scaleX * factor;
            final float newScaleY = scaleY * factor;

            final float dfx = manager.toImagePosX(detector.getFocusX());
            final float dfy = manager.toImagePosY(detector.getFocusY());
            // The resulting offset is dfx - fx*s + px*s, so the image point under the starting
            // focus follows the current focus. Example: fx 100, px 0, s 2 and focus unmoved gives
            // offset -100, so point 100 maps to 200 - 100 = 100 and stays put.
            final float dx = dfx - fx * newScaleX;
            final float dy = dfy - fy * newScaleY;

            final float x = px;
            final float y = py;

            doScale = true;
            mShapeMatrix.offsetX = dx + x + x * (newScaleX - 1);
            mShapeMatrix.offsetY = dy + y + y * (newScaleY - 1);
            mShapeMatrix.scaleX = newScaleX;
            mShapeMatrix.scaleY = newScaleY;

            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            PanelManager manager = getPanelManager();
            if (manager == null)
                return false;

            // The drag translation up to this point is captured, so the pinch builds on it instead
            // of snapping back.
            px = mMoveX;
            py = mMoveY;

            scaleX = mShapeMatrix.scaleX;
            scaleY = mShapeMatrix.scaleY;
            doScale = true;

            fx = manager.toImagePosX(detector.getFocusX());
            fy = manager.toImagePosY(detector.getFocusY());
            mScaleGestureInProgress = true;
            manager.setStatus(9);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            doScale = true;
        }
    }


    /**
     * Prepares a transform. It registers the change listener once and copies the selection into
     * the static list. With the selector hidden and the selected materials marked invalid, it
     * repaints the area around them, so that area becomes background without them. It then renders
     * the selected materials into a bitmap sized to their screen box and draws it on the working
     * canvas. If that box has zero size or the bitmap cannot be allocated, it clears busy and
     * returns, leaving only the recycled old bitmap.
     */
    public static void preHandle(final PanelManager manager, int action) {
        afterPreHandle = true;
        slow = manager.isSlowDraw();
        if (slow)
            manager.setBusy(true);
        mHandling = true;
        if (mOnElementChangedListener == null) {
            mOnElementChangedListener = new MaterialList.OnElementChangedListener() {
                @Override
                public void onElementAdded(Object element) {
                    onMaterialsChanged();
                }

                @Override
                public void onElementRemoved(Object element) {
                    onMaterialsChanged();
                }

                @Override
                public void onElementsAdded(Collection elements) {
                    onMaterialsChanged();

                }

                @Override
                public void onElementsRemoved(Collection elements) {
                    onMaterialsChanged();
                }

                public void onMaterialsChanged() {
                }
            };
            manager.addMaterialChangedLisntener(mOnElementChangedListener);
        }
        penPath.clear();
        mSelectedMaterial.clear();		// 当前选择的内容
        List<Material> materials = manager.getSelectedMaterials();
        manager.setStatus(9);
        // Marked invalid so the repaint below leaves them out. They are made valid again right
        // after the repaint.
        for (Material mt: materials) {
            mSelectedMaterial.add(mt);
            mt.unvalid();
        }

        int maxBorder = 0;
        Selector selector = manager.getSelector();
        Page page = selector.getCurrentPage();
        Rect rect = selector.getBoundsCopy();
        selecteRect = rect;
        // Redraw the selected area without the selector and the selected materials
        boolean drawSelector = manager.isDrawSelector();
        manager.setDrawSelector(false);
        Rect refreshRect = new Rect(selecteRect);
        // The repaint area is widened by a margin derived from 6dp in image units, so the pixels
        // just outside the bounds are repainted too.
        PanelUtils.rectAddWidth(refreshRect, (int) manager.toImageWidth(Utils.dpiTopixel(manager.getContext(), 6)) * 2);
        manager.reDraw(refreshRect, false);
        manager.setDrawSelector(drawSelector);
        for (Material mt: mSelectedMaterial) {
            mt.valid();
        }

        lastRect.setEmpty();


        Canvas canvas = new Canvas();
        manager.clipCanvas(canvas);

        // Only one snapshot exists across all instances. The previous one is recycled before it is
        // replaced.
        if (mSelectedBitmap != null && !mSelectedBitmap.isRecycled())
            mSelectedBitmap.recycle();

        Rect selScreen = new Rect(selecteRect);
        manager.rectToScreenPos(selScreen);

        int width = selScreen.width();
        int height = selScreen.height();

        if (width <= 0 || height <= 0) {
            manager.setBusy(false);
            return;
        }

        try {
            mSelectedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            XLog.dbg("create selection bitmap out of memory");
            manager.setBusy(false);
            return;
        }

        canvas.setBitmap(mSelectedBitmap);

        ShapeMatrix baseShape = new ShapeMatrix(manager.getShapeMatrix());
        if (page != null)
            baseShape.set(page.getShapeMatrix(manager));

        // The panel matrix is adjusted by the selection's screen left and top for drawing into the
        // snapshot bitmap.
        ShapeMatrix mself = new ShapeMatrix(manager.getShapeMatrix());
        mself.offsetX += selScreen.left;
        mself.offsetY += selScreen.top;
        List<Material> totalMaterial = new ArrayList<>(manager.getMaterials());
        // Only selected materials are drawn, the selector is skipped, and the panel's list order
        // keeps their stacking.
        for (Material mt: totalMaterial) {
            if (mt instanceof Selector || !mt.isSelected())
                continue;

            mt.draw(canvas, mself);
        }

        selector.updateBounds();
        lastRect.set(selector.rect());
        // A negative inset enlarges the rectangle. For example, density 2 gives -36; at scale 0.5
        // it becomes -72, growing each side by 72.
        maxBorder = (int) (-6 * mDensity * 3);
        // 缩放
        if (manager.getScale() < 1)
            maxBorder = (int) (maxBorder / manager.getScale());
        lastRect.inset(maxBorder, maxBorder);

        Rect src = new Rect(0, 0, width, height);

        // First frame: the snapshot is drawn at its own screen rectangle, then the screen is
        // refreshed.
        manager.getWorkingCanvas().drawBitmap(mSelectedBitmap, src, selScreen, null);
        manager.drawScreen();

        manager.handleEventListener(23, mSelectedMaterial, null);
        if (slow)
            manager.setBusy(false);

    }

    private static boolean mHandling = false;
    private static boolean slow = false;
    private static boolean afterPreHandle = false;

    public static void freeStatus() {
    }

    public static void release() {
    }

    /**
     * Same as the full overload, with no base rectangle.
     */
    public static void handleTransform(PanelManager manager, int action, Action mact, ShapeMatrix matrix) {
        handleTransform(manager, null, action, mact, matrix);
    }

    /**
     * Commits at once on the calling thread: it applies the matrix to each selected material,
     * records the action, notifies listeners, removes the change listener, updates the selector
     * and redraws the whole panel.
     */
    private static void handleUp(PanelManager manager, Action action, ShapeMatrix matrix) {
        boolean isInRoom = manager.isInRoom();
        Selector selector = manager.getSelector();
        for (Material mt: mSelectedMaterial) mt.valid();
        for (Material mt: mSelectedMaterial) mt.doTransform(matrix);
        if (action != null)
            manager.addAction(manager.getCurrentPage(), action);
        if (isInRoom) {
            selector.updateBounds();
        }
        manager.handleEventListener(23, mSelectedMaterial, matrix);
        mHandling = false;
        manager.removeMaterialChangedListener(mOnElementChangedListener);
        mOnElementChangedListener = null;

        selector.updateBounds();

        manager.reDraw();
        lastRect.setEmpty();
    }

    /**
     * Called for every drag or pinch event. On up or cancel it commits the matrix to the
     * materials. Otherwise it clears the working canvas and draws a preview: either the rotating
     * image itself, or the snapshot stretched to the transformed box plus the selector.
     */
    public static void handleTransform(PanelManager manager, Rect maxSelectRect, int action, Action mact,
                                       ShapeMatrix matrix) {
        boolean isUpEvent = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        long timestamp = System.currentTimeMillis();
        mHandling = true;
        mLastShapeMatrix.set(matrix);
        Selector selector = manager.getSelector();
        new Rect();
        Rect realRect = new Rect();

        Matrix m = new Matrix();

        if (selector == null)
            return;

        // Scale is applied first, then translation. For example, selection (0,0,100,50) with scale
        // 2 and offset (10,5) maps to (10,5,210,105).
        ShapeMatrix mat = new ShapeMatrix(matrix);
        m.postScale(mat.scaleX, mat.scaleY);
        m.postTranslate(mat.offsetX, mat.offsetY);

        RectF rectFScaleSelectRect = new RectF();			// 变换后选择框
        RectF rectFSelectRect = new RectF();
        Rect srcSelectRect = new Rect(selecteRect);

        PanelUtils.rectToRectF(srcSelectRect, rectFSelectRect, 0);
        m.mapRect(rectFScaleSelectRect, rectFSelectRect);
        PanelUtils.rectFtoRect(rectFScaleSelectRect, srcSelectRect, 0);
        realRect.set(srcSelectRect);

        // Same border as in preHandle, so preview repaint areas reach equally far.
        int maxBorder = 0;
        maxBorder = (int) (-6 * mDensity * 3);
        // 缩放
        if (manager.getScale() < 1)
            maxBorder = (int) (maxBorder / manager.getScale());
        mLastSelectRect.set(selecteRect);
        mLastSelectRect.inset(maxBorder, maxBorder);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // originalRefreshRect keeps the transformed box in image space. refreshRect is its screen
        // form, extended downward by 1.5 select-icon widths.
        Rect originalRefreshRect = new Rect(realRect);
        Rect refreshRect = manager.rectToScreenPos(realRect);
        int max = selector.getSelectIconWidth();
        refreshRect.bottom = (int) (refreshRect.bottom + max * 1.5f);

        // The previous frame's area joined with this frame's, then enlarged by the border. The
        // commit repaints this, so both the old and the new positions are redrawn.
        Rect currentRect = new Rect(lastRect);
        currentRect.union(refreshRect);

        currentRect.inset(maxBorder, maxBorder);

        if (isUpEvent) {
            // Made valid again so the materials draw normally after the snapshot preview ends.
            ArrayList<Material> mlist = new ArrayList<Material>(mSelectedMaterial);
            for (Material mt: mlist) {
                mt.valid();
            }
            manager.setHandlingRotationImage(false);
            manager.releaseWorkingCanvas();
            manager.setBusy(true);
            Rect rect = new Rect(refreshRect);
            Observable.just(1);
            // Commit the transform; materials that now fit another page are moved to that page
            Consumer command = new Consumer() {
                @Override
                public void accept(Object m) throws Exception {

                    // The matrix is applied to each selected material. With continuous fixed pages
                    // in a multi-page view, findSuitPage picks a page for it. If that is a valid
                    // index other than the selection's page, the material is removed there,
                    // shifted by the difference between the page origins, appended to the target
                    // page (whose temp is created first), and collected in tempMaterial.
                    int curentPageIndex = manager.getCurrentPageIndex();
                    Utils.currentTime();
                    List<Material> tempMaterial = new ArrayList<Material>();
                    ShapeMatrix temp = new ShapeMatrix();
                    List<Page> changedPages = new ArrayList<Page>();
                    boolean isChangedPage = false;
                    int selectPageIndex = manager.getSelector().getSelectedPageIndex();
                    Page selPage = manager.getPage(selectPageIndex);
                    Page toPage = null, fromPage = null;
                    for (Material mt: mSelectedMaterial) {
                        mt.doTransform(matrix);
                        if (manager.isContinuousFixedPages() && !manager.isSinglePageView()) {
                            int index = manager.findSuitPage(curentPageIndex, mt);
                            if (index != selectPageIndex && index >= 0 && index < manager.pageCount()) {
                                Page page = manager.getPage(selectPageIndex);
                                if (page != null) {
                                    XLog.dbg("remove m");
                                    page.getMaterialList().remove(mt);
                                    page.setModified(true);
                                    fromPage = page;
                                }
                                float bw = Utils.dpiTopixel(manager.getContext(), 2.2f);
                                float scale = manager.getScale();
                                page = manager.getPage(index);
                                if (page != null) {
                                    ShapeMatrix pageShapeMatrix = new ShapeMatrix(page.getShapeMatrix(manager));
                                    Page cPage = manager.getCurrentPage();
                                    ShapeMatrix cShapeMatrix = new ShapeMatrix(cPage.getShapeMatrix(manager));
                                    ShapeMatrix old = new ShapeMatrix();
                                    old.offsetX = manager.toImageWidth(pageShapeMatrix.offsetX - cShapeMatrix.offsetX);
                                    old.offsetY = manager.toImageWidth(pageShapeMatrix.offsetY - cShapeMatrix.offsetY);
                                    mt.doTransform(old);
                                    temp.set(old);
                                    if (!page.hasTemp())
                                        try {
                                            page.setTemp(page.createTemp());
                                        } catch (IOException e) {
                                            XLog.error("set page temp", e);
                                            manager.setPageAndDirty(curentPageIndex);
                                        }
                                    page.setModified(true);
                                    page.getMaterialList().add(mt);
                                    tempMaterial.add(mt);
                                    toPage = page;
                                }
                                isChangedPage = true;
                            }
                        }
                    }

                    // A plain move is recorded on the current page. A page change is recorded on
                    // the source page with the transfer fields filled, so undo and redo move the
                    // materials back and forth; the moved materials then become the new selection.
                    if (mact != null && !isChangedPage) {
                        manager.addAction(manager.getCurrentPage(), mact);
                    }
                    if (isChangedPage) {
                        if (mact != null && mact instanceof MoveAndZoomAction) {
                            MoveAndZoomAction mtact = (MoveAndZoomAction) mact;
                            mtact.changeMaterials.clear();
                            mtact.changeMaterials.addAll(tempMaterial);
                            mtact.offsetShapeMatrix.set(temp);
                            mtact.offsetFromPage = fromPage;
                            mtact.offsetToPage = toPage;
                            manager.addAction(fromPage, mact);
                        }
                        manager.getSelectionManager().clearSelected();
                        manager.getSelectionManager().selectMaterials(tempMaterial);
                        manager.reDraw();

                        mHandling = false;
                        manager.setBusy(false);
                    }
                    else {
                        // Non-transfer path: notify listeners, remove the change listener, then
                        // repaint the last preview area (converted to image space) joined with the
                        // updated selector bounds.
                        PanelUtils.rectAddWidth(rect, 5);
                        manager.handleEventListener(23, mSelectedMaterial, matrix);
                        mHandling = false;
                        manager.removeMaterialChangedListener(mOnElementChangedListener);
                        mOnElementChangedListener = null;
                        Rect union = new Rect(currentRect);
                        manager.rectToImagePos(union);
                        selector.updateBounds();
                        union.union(selector.rect());
                        manager.reDrawWidthPadding(union);
                        manager.setBusy(false);
                        lastRect.set(rect);
                    }
                }
            };
            // In slow-draw mode the commit runs on a new thread while the panel stays busy;
            // otherwise it runs inline before returning.
            if (slow) {
                Utils.runInNewThread(command);
            }
            else {
                try {
                    command.accept(0);
                } catch (Exception e) {
                }
            }

            return;
        }

        Canvas canvas = manager.getWorkingCanvas();

        // Recorded before the canvas check, so the next frame still repaints this area.
        lastRect.set(refreshRect);

        if (canvas == null) {
            return;
        }

        canvas.save();
        // The working canvas is cleared completely each frame, so only the current preview shows
        // on top of the background.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        afterPreHandle = false;
        if (mSelectedBitmap == null) {
            return;
        }

        // In rotation mode the one selected Image is transformed and drawn live, using the page
        // matrix when the selector has a page and the panel matrix otherwise.
        if (manager.isHandlingRotationImage()) {
            ArrayList<Material> mlist = new ArrayList<Material>(mSelectedMaterial);
            Image image = (Image) mlist.get(0);
            image.transform(matrix);
            if (selector.getCurrentPage() != null)
                image.draw(canvas, selector.getCurrentPage().getShapeMatrix(manager));
            else
                image.draw(canvas, manager.getShapeMatrix());
        }
        else {
            // The snapshot is mapped onto the screen form of the transformed box. The draw filter
            // adds anti-aliasing and bitmap filtering, so scaled previews look smoother.
            int width = mSelectedBitmap.getWidth();
            int height = mSelectedBitmap.getHeight();
            realRect.set(originalRefreshRect);
            manager.rectToScreenPos(realRect);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            if (!mSelectedBitmap.isRecycled())
                canvas.drawBitmap(mSelectedBitmap, new Rect(0, 0, width, height), realRect, paint);
            // Selector bounds follow the transformed box, so its frame and handles move with the
            // preview.
            selector.setBounds(originalRefreshRect);
            if (selector.getCurrentPage() != null)
                selector.draw(canvas, selector.getCurrentPage().getShapeMatrix(manager));
            else
                selector.draw(canvas, manager.getShapeMatrix());
        }

        // Restores the canvas state saved before clearing, then drawScreen shows the frame.
        canvas.restore();

        manager.drawScreen();
    }


}
