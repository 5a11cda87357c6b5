/*
 * Drives the select tool of the paint panel. Each touch event passes through onTouch, which routes
 * it in order to a locked image, a shape handle editor, a selector button or edge handle, a drag
 * of the current selection, or a new lasso selection. The Selector holds the selected materials
 * and their bounds, while the inherited materials list mirrors the same selection; addSelection
 * and setSelect keep both in step. A down event picks the route and stores it in mClickEvent,
 * mInAction or shapeSelectAction, so the move and up events of the same gesture follow it.
 * Finished scale and text-width edits are pushed onto a page as separate undoable actions.
 */
package com.obtenor.paint.action;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.BezierTool;
import com.obtenor.paint.drawable.CircleTool;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.drawable.ShapeTool;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Fields carry state from a down event to the move and up events that follow it, and
 * lastDownUpTime carries tap timing from one gesture to the next.
 */
public class SelectAction extends Action {

    public static final int SELECT_ALL = 0;
    public static final int SELECT_ONLY_PEN = 1;
    public static final int SELECT_ONLY_IMAGE = 2;
    public static final int SELECT_ONLY_TEXT = 3;

    public static final int RECT_PADDING = 5;

    /**
     * Image-space point of the down that started a handle drag; handleEdgeScale and
     * handleTextEdgeScale measure dx and dy from it.
     */
    private float mDownX, mDownY;
    /**
     * Image-space point of the previous event; each move tests the segment from here to the new
     * point against the materials.
     */
    private float mLastX, mLastY;
    /**
     * Open text-width edit, created on the down that grabs a text's width handle, pushed as an
     * undo action on up or cancel, then cleared.
     */
    private MultiTextWidthAction multiTextWidthAction = null;
    private Selector mSelector = null;
    /**
     * Drag of the current selection; rebuilt on each down inside the selector bounds and reused
     * for the moves and up that follow.
     */
    private MoveAndZoomAction mMoveAction = null;

    private boolean mHasSelected = false;
    /**
     * Set once a gesture starts inside the selector bounds, so the drag continues even when the
     * finger leaves them; cleared on up.
     */
    private boolean mInAction = false;
    /**
     * Result of Selector.hitTest for the current gesture, -1 when nothing was hit. Values below 99
     * other than -1 are buttons; values between 0x80 and 0x7FF are sets of the handle bits 0x080,
     * 0x100, 0x200 and 0x400 that drive scaling.
     */
    private int mClickEvent = -1;

    private OnButtonClickListener mOnButtonClickListener = null;
    /**
     * Selector bounds at the down of a handle drag; the scale ratios divide by its width and
     * height.
     */
    private Rect mDownRect = new Rect();
    /**
     * Last accepted transform of the handle drag; an axis whose ratio falls to 0.1 or below keeps
     * the value stored here, and the up event records it for undo.
     */
    private ShapeMatrix mShapeMatrix = new ShapeMatrix();
    private ShapeMatrix mLastShapeMatrix = new ShapeMatrix();
    /**
     * Selector bounds captured at each down by prepareStatus; handed to
     * MoveAndZoomAction.handleTransform as the base the transform applies to.
     */
    private Rect mBaseRect = new Rect();
    
    /**
     * The manager is held through a WeakReference, so this action does not keep the panel alive.
     */
    public SelectAction(PanelManager manager, Selector selector) {
        this.mManager = new WeakReference<>(manager);
        this.mSelector = selector;
    }

    /**
     * Adds to both the selector and this action's list and marks the material selected; the list
     * append is skipped when it is already present, so a material hit during the lasso moves and
     * again on up is not listed twice.
     */
    public void addSelection(Material material) {
        this.mSelector.addMaterial(material);
        material.setSelected(true);
        if (!materials.contains(material)) {
            materials.add(material);
        }
        mHasSelected = true;
    }

    /**
     * Has effect only after a drag inside the selection has created mMoveAction.
     */
    public void dragSelection() {
        if (mMoveAction != null) {
            mMoveAction.handleDrag();
        }
    }

    public int getClickEvent() {
        return mClickEvent;
    }

    public List<Material> getSelections() {
        return materials;
    }

    public boolean hasSelected() {
        return mHasSelected;
    }

    /**
     * Clears only this action's list and flag; the Selector's own materials and bounds stay as
     * they are.
     */
    public void reset() {
        materials.clear();
        mHasSelected = false;
    }

    /**
     * Selection keeps no undoable state of its own; scale and width edits are pushed as separate
     * MoveAndZoomAction and MultiTextWidthAction entries.
     */
    @Override
    public Rect undo(PanelManager panelManager) {
        return null;
    }

    @Override
    public Rect redo(PanelManager panelManager) {
        return null;
    }

    /**
     * Empty: all work happens in onTouch.
     */
    @Override
    public void doAction(PanelManager panelManager, Material currentMaterial) {

    }

    @Override
    public boolean onTouch(PanelManager msgHandler, MotionEvent event) {

        // This local list holds every material of the panel and hides the inherited selection
        // field for the rest of the method; the selection is reached only as this.materials or
        // through addSelection.
        List<Material> materials = msgHandler.getMaterials();

        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();

        // Screen coordinates x and y are kept for hit tests against screen-space rects, while
        // image coordinates feed material tests and transforms.
        float imageX = msgHandler.toImagePosX(x);
        float imageY = msgHandler.toImagePosY(y);

        // A single Image in its isLocked state takes every touch. An up outside its rect sets
        // panel mode 0.
        List<Material> selectedMaterials1 = msgHandler.getSelectedMaterials();
        if (selectedMaterials1 != null && selectedMaterials1.size() == 1) {
            Material material1 = selectedMaterials1.get(0);
            if (material1 instanceof Image) {
                Image image = (Image) material1;
                if (image.isLocked()) {
                    if (PanelManager.isUpEvent(action) && !image.rect().contains((int) imageX, (int) imageY)) {
                        msgHandler.setAllPanelMode(0);
                    }
                    return true;
                }
            }
        }

        if (action == MotionEvent.ACTION_DOWN) {

            // A new gesture drops any shape editor and handle hit left from the previous one
            // before choosing a route.
            shapeSelectAction = null;
            prepareStatus();

            // Whether a selection existed before this gesture; the up event uses it for the
            // double-tap text edit and to decide whether a small tap opens the menu.
            beforeHasSelection = msgHandler.getTouchEventManager().hasSelection();
            downX = x;
            downY = y;

            List<Material> selections = msgHandler.getSelectedMaterials();
            // Only a single Bezier, circle, or two-point shape gets the handle editor; if the
            // editor does not claim the down, the normal path continues.
            if (selections.size() == 1) {
                Material material = selections.get(0);
                if (material instanceof ShapeTool) {
                    ShapeTool shapeTool = (ShapeTool) material;
                    if (material instanceof BezierTool
                            || material instanceof CircleTool
                            || shapeTool.pointSize() == 2) {
                        shapeSelectAction = new ShapeSelectAction(msgHandler);
                        if (shapeSelectAction.onTouch(msgHandler, event)) {
                            return true;
                        }
                        shapeSelectAction = null;
                    }
                }
            }
        }

        if (action == MotionEvent.ACTION_MOVE) {
            if (msgHandler.isSelected()) {
                msgHandler.removeLongMessage();
            }
        }

        // Once the shape editor claimed the down it gets every later event; if it refuses one,
        // that event falls through to the paths below.
        if (shapeSelectAction != null) {
            if (shapeSelectAction.onTouch(msgHandler, event)) {
                // On up, unless the panel has switched to area mode, the shape is deselected and
                // its area redrawn with padding. The list is copied first so the shape is still
                // known after unselectAll.
                if (PanelManager.isUpEvent(action) && msgHandler.getMode() != PanelManager.MODE_AREA_ACTION) {
                    // remove selection
                    List<Material> selectedList = new ArrayList<>(msgHandler.getSelectedMaterials());
                    msgHandler.getSelectionManager().unselectAll();
                    msgHandler.handleSelectedRelease(null);
                    if (selectedList.size() >= 1) {
                        Material material = selectedList.get(0);
                        if (material instanceof ShapeTool) {
                            msgHandler.reDrawWidthPadding(material.rect());
                        }
                    }
                }
                return true;
            }
        }
        
        // A down on the selector first goes to hitTest; a button hit with a listener ends the
        // event here, otherwise the down state for scaling is recorded and handling continues.
        if (event.getSource() != -1 && action == MotionEvent.ACTION_DOWN) {
            if (mSelector != null && mSelector.isRectSelect()) {
                if (checkEdgeScale(x, y, imageX, imageY)) {
                    return true;
                }
            }
        }
        // Handle drags only: for example bits 0x200 and 0x400 together give 0x600, inside the
        // range, while button codes below 99 are outside it. A single text's width handle is
        // served first, then general scaling.
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            if (mClickEvent > 0x7F && mClickEvent < 0x0800) {
                // edge scale or rotate
                if (handleTextEdgeScale(msgHandler, action, imageX, imageY)) {
                    return true;
                }
                handleEdgeScale(msgHandler, action, imageX, imageY);
            }
        }

        // While a hit is active every event stops here, so a handle drag never reaches the move or
        // lasso paths. Up clears the hit only after the scaling above has already seen it.
        if (mClickEvent != -1) {
            mLastX = imageX;
            mLastY = imageY;
            if (action == MotionEvent.ACTION_UP) {
                mClickEvent = -1;
            } else if (action == MotionEvent.ACTION_DOWN) {
                MultiText multiText = isTextMode(msgHandler);
                if (multiText != null) {
                    // True only when both bits 0x0200 and 0x0100 are set. This puts a single text
                    // into width-edit mode: the text and selector are marked invalid and drawn on
                    // the working canvas, and the starting width is kept for undo.
                    if ((mClickEvent & 0x0200) != 0 && (mClickEvent & 0x0100) != 0) {
                        msgHandler.handleSelectedRelease(null);
                        MultiText concreteMultiText = (MultiText) msgHandler.getSelectedMaterials().get(0);
                        if (concreteMultiText != null) {
                            concreteMultiText.unvalid();
                        }
                        mSelector.unvalid();
                        Canvas canvas = msgHandler.getWorkingCanvas();
                        PanelUtils.cleanCanvas(canvas);
                        ShapeMatrix transform = msgHandler.getShapeMatrix();
                        concreteMultiText.draw(canvas, transform);
                        mSelector.draw(canvas, transform);
                        multiTextWidthAction = new MultiTextWidthAction();
                        multiTextWidthAction.setBeforeWidth(concreteMultiText.getTextWidth());
                        msgHandler.setDrawSelector(false);
                        msgHandler.reDrawWidthPadding(concreteMultiText.rect());
                        msgHandler.setDrawSelector(true);
                        return true;
                    }
                }
                // Any other hit on down lets MoveAndZoomAction prepare before the drag that
                // follows.
                MoveAndZoomAction.preHandle(msgHandler, action);
            }
            return true;
        }
        // A touch inside the selector bounds, converted to screen space, drags the selection. In a
        // continuous multi-page view the rect is offset by its page's screen position and that
        // page becomes current.
        if (mSelector != null && mSelector.isRectSelect()) {
            Rect rect = new Rect(mSelector.getBoundsCopy());
            if (msgHandler.isContinuousFixedPages() && !msgHandler.isSinglePageView()) {
                Page page = msgHandler.getPage(mSelector.getSelectedPageIndex());
                if (page != null) {
                    msgHandler.rectToScreenPos(rect, page.getScreenOffset(msgHandler));
                    msgHandler.setPageAndDirty(mSelector.getSelectedPageIndex());
                } else {
                    msgHandler.rectToScreenPos(rect);
                }
            } else {
                msgHandler.rectToScreenPos(rect);
            }
            // Status 9 marks the drag; the up branch checks it to tell a tap on selected text from
            // other releases.
            if (mInAction || rect.contains((int) x, (int) y)) {
                mInAction = true;
                msgHandler.setStatus(9);
                // A new down always starts a fresh MoveAndZoomAction bound to the current
                // selection list.
                if (mMoveAction == null || action == MotionEvent.ACTION_DOWN) {
                    mMoveAction = new MoveAndZoomAction(msgHandler);
                    mMoveAction.setSelected(this.materials);
                }
                mMoveAction.onTouch(msgHandler, event);
                if (action == MotionEvent.ACTION_UP) {
                    mInAction = false;
                    MultiText _multiText = isTextMode(msgHandler);
                    // Double tap on a single selected text: each tap must stay within 10 dp of its
                    // down point and last under 800 ms, and the second must end within 800 ms of
                    // the first. E.g. a tap ending at 1000 sets lastDownUpTime, one ending at 1500
                    // opens the editor with 0 and resets the timer, while one at 2000 would only
                    // restart it.
                    if (beforeHasSelection && msgHandler.getStatus() == 9 && _multiText != null) {
                        double distance = Utils.pointDistance(x, y, downX, downY);
                        // The pixel limit is computed once from the context's density and cached.
                        if (downUpMaxDistance < 0) {
                            downUpMaxDistance = Utils.dpiTopixel(msgHandler.getContext(), 10);
                        }
                        if (distance < downUpMaxDistance
                                && event.getEventTime() - event.getDownTime() < 800) {
                            long theTime = Utils.currentTime();
                            if (theTime - lastDownUpTime < 800) {
                                PanelManager.OnEditTextListener editTextListener = msgHandler.getOnEditTextListener();
                                if (editTextListener != null) {
                                    msgHandler.getTouchEventManager().cancelTouch();
                                    editTextListener.onEditText(_multiText, 0);
                                }
                                lastDownUpTime = 0;
                            } else {
                                lastDownUpTime = theTime;
                            }
                        } else {
                            lastDownUpTime = 0;
                        }
                    } else {
                        // Any other release hands the final selector bounds to the panel.
                        msgHandler.handleSelectedRelease(mSelector.getBoundsCopy());
                    }
                } else {
                    // Each move reports the selector's current bounds.
                    msgHandler.handleSelectedMove(mSelector.getBoundsCopy());
                }
                return true;
            }
        }
        // A down outside the selection starts a new lasso: the old selection is cleared and its
        // area redrawn, widened to at least four times getOldSelectIconSpace; e.g. with icon space
        // 30 a 50-wide rect is redrawn 120 wide.
        if (action == MotionEvent.ACTION_DOWN) {
            this.materials.clear();
            if (mSelector != null && msgHandler.isSelected()) {
                msgHandler.getSelectionManager().resetSelection();
                Rect rect = new Rect(mSelector.getBoundsCopy());
                if (rect.width() < mSelector.getOldSelectIconSpace() * 4) {
                    rect.right = rect.left + 4 * mSelector.getOldSelectIconSpace();
                }
                mSelector.clearMaterials();
                msgHandler.reDrawWidthPadding(rect);
            }
            mSelector.reset2();
            mHasSelected = false;
            mRefresh = false;
            msgHandler.getSelectionManager().resetSelection();
        }
        // Every event that reaches here, down included, adds its screen point to the selector's
        // trail.
        mSelector.addTouchPoint(x, y, event);

        // Down only records the start point; selecting begins with the first move.
        if (action == MotionEvent.ACTION_DOWN) {
            mLastX = imageX;
            mLastY = imageY;
            return true;
        }
        // Walks the panel's materials from last to first, testing the segment from the previous
        // point to this one. Pens are first filtered by the segment's bounding rect; invalid,
        // already selected or non-selectable materials are skipped.
        int materialSize = materials.size();
        Rect selectorRect = PanelUtils.buildRect((int) mLastX, (int) mLastY, (int) imageX, (int) imageY);
        Rect allRect = new Rect();
        for (int i = materialSize - 1; i >= 0; i--) {
            Material material = materials.get(i);
            if (material.isValid() && !material.isSelected()) {
                if (material instanceof Pen) {
                    if (!material.intersect(selectorRect)) {
                        continue;
                    }
                }

                if (!msgHandler.canBeSelected(material)) {
                    continue;
                }
                if (material.isCross(mLastX, mLastY, imageX, imageY)) {
                    addSelection(material);
                    Rect rect = material.rect();
                    allRect.union(rect);
                    rect.left = (int) msgHandler.toScreenPosX(rect.left);
                    rect.top = (int) msgHandler.toScreenPosY(rect.top);
                    rect.right = (int) msgHandler.toScreenPosX(rect.right);
                    rect.bottom = (int) msgHandler.toScreenPosY(rect.bottom);
                    mHasSelected = true;
                    mRefresh = true;
                }
            }
        }
        // Up finishes the lasso. A tiny gesture counts as a tap and is resolved by findMaterialAt
        // below; otherwise the lasso result comes grouped by page index.
        if (action == MotionEvent.ACTION_UP) {
            MoveAndZoomAction.release();

            List<Material> selected1 = new ArrayList<>();
            int downPageIndex = msgHandler.getTouchDownPage();
            boolean multiSelection = false;
            if (mSelector.isTinySelection(msgHandler)) {
                multiSelection = true;
            } else {
                Map<Integer, List<Material>> materialMap = mSelector.findMaterialsInLasso(msgHandler);
                if (!materialMap.isEmpty()) {
                    // Page choice: if the moves already selected something, only the current
                    // page's hits are kept; otherwise the down page wins, then the current page,
                    // then the first key the map yields, and the selector is moved to that page.
                    if (mHasSelected) {
                        if (materialMap.containsKey(msgHandler.getCurrentPageIndex())) {
                            selected1 = materialMap.get(msgHandler.getCurrentPageIndex());
                        }
                    } else {
                        if (materialMap.containsKey(downPageIndex)) {
                            selected1 = materialMap.get(downPageIndex);
                            mSelector.setSelectedPageIndex(downPageIndex);
                            mSelector.setCurrentPage(msgHandler.getPage(downPageIndex));
                            msgHandler.setPageAndDirty(downPageIndex);
                        } else {
                            if (materialMap.containsKey(msgHandler.getCurrentPageIndex())) {
                                selected1 = materialMap.get(msgHandler.getCurrentPageIndex());
                            } else if (!materialMap.isEmpty()) {
                                for (Integer integer : materialMap.keySet()) {
                                    downPageIndex = integer;
                                    selected1 = materialMap.get(downPageIndex);
                                    mSelector.setSelectedPageIndex(downPageIndex);
                                    mSelector.setCurrentPage(msgHandler.getPage(downPageIndex));
                                    msgHandler.setPageAndDirty(downPageIndex);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // No material inside the lasso: the selector stays on the down page.
                    mSelector.setSelectedPageIndex(downPageIndex);
                }
            }
            if (selected1.size() > 0) {
                for (Material material : selected1) {
                    addSelection(material);
                }
                mSelector.updateBounds();
                mHasSelected = true;
                mRefresh = true;
            }
            // A tap, or a lasso that selected nothing, looks for one material at the down point.
            // In a continuous multi-page fixed-page view a miss retries the previous page, then
            // the next, and moves to the page where it hits.
            if (!mHasSelected || multiSelection) {
                Material material = mSelector.findMaterialAt(msgHandler, downPageIndex);
                if (!msgHandler.isSinglePageView() && msgHandler.isFixedPageMode()
                        && msgHandler.isContinuous() && material == null) {
                    if (material != null) {
                        msgHandler.setPageAndDirty(downPageIndex);
                    } else if (downPageIndex >= 1) {
                        material = mSelector.findMaterialAt(msgHandler, downPageIndex - 1);
                        if (material != null) {
                            downPageIndex = downPageIndex - 1;
                            msgHandler.setPageAndDirty(downPageIndex);
                        } else {
                            if (downPageIndex + 1 < msgHandler.pageCount()) {
                                material = mSelector.findMaterialAt(msgHandler, downPageIndex + 1);
                                if (material != null) {
                                    downPageIndex = downPageIndex + 1;
                                    msgHandler.setPageAndDirty(downPageIndex);
                                }
                            }
                        }
                    }
                }
                // The Selector itself is never taken as a material. For a tap, the old selections
                // lose their flag and setSelect replaces the selection with this one material.
                if (material != null && !(material instanceof Selector)) {
                    // unselect all first
                    if (multiSelection) {
                        for (Material material1 : getSelections()) {
                            material1.setSelected(false);
                        }
                        material.setSelected(true);
                        setSelect(Collections.singletonList(material));
                    }
                    mHasSelected = true;
                    mRefresh = true;
                    addSelection(material);
                    mSelector.updateBounds();
                }
            }
            mSelector.setRectSelect(true);
            // Slow panels redraw on a new thread with the busy flag set around the redraw.
            if (mRefresh) {
                if (msgHandler.isSlowDraw()) {
                    Utils.runInNewThread(t -> {
                        msgHandler.setBusy(true);
                        msgHandler.reDraw();
                        msgHandler.setBusy(false);
                    });
                } else {
                    msgHandler.reDraw();
                }
            }
            // Nothing selected: a tap of at most 13 dp each way with no earlier selection either
            // sets panel mode 0, when the user's selected-click setting is 1, or opens the menu at
            // the touch point; a larger gesture clears the trail and redraws its area.
            if (!mHasSelected) {
                msgHandler.setOperating(false);
                Rect rect = mSelector.getTouchBounds();
                int clearThreshold = Utils.dpiTopixel(msgHandler.getContext(), 13);
                if (!beforeHasSelection && rect.width() <= clearThreshold && rect.height() <= clearThreshold) {
                    if (msgHandler.getNoteUserData().getSelectedClick() == 1) {
                        msgHandler.setAllPanelMode(0);
                    } else {
                        msgHandler.handleSelectedMenu(event.getX(), event.getY());
                    }
                } else {
                    mSelector.reset2();
                    msgHandler.rectToImagePos(rect);
                    msgHandler.reDrawWidthPadding(rect);
                    msgHandler.drawScreen();
                }
            } else {
                msgHandler.handleSelectedRelease(mSelector.getBoundsCopy());
                mSelector.updateBounds();
            }
        } else {
            // Moves extend the visible trail.
            mSelector.drawSelectionTrail(msgHandler, x, y);
        }

        // Stored after every move so the next one tests only the new segment.
        mLastX = imageX;
        mLastY = imageY;

        return true;
    }

    /**
     * Handle editor for a single shape; set on down when it claims the gesture, null otherwise.
     */
    private ShapeSelectAction shapeSelectAction = null;
    /**
     * Screen point of the down, compared with the up point for the double-tap test.
     */
    private float downX = 0, downY = 0;
    /**
     * Negative until first needed, then 10 dp in pixels.
     */
    private float downUpMaxDistance = -1;
    /**
     * Up time of the last quick tap on selected text; 0 means no tap is pending.
     */
    private long lastDownUpTime = 0;
    private boolean beforeHasSelection;
    /**
     * Set when this gesture changed the selection, so the up event redraws the panel.
     */
    private boolean mRefresh = false;

    /**
     * Runs on every down: clears the hit and snapshots the selector bounds used as the transform
     * base.
     */
    private void prepareStatus() {
        mClickEvent = -1;
        if (mSelector != null) {
            mBaseRect.set(mSelector.getBoundsCopy());
        } else {
            mBaseRect.setEmpty();
        }
    }

    /**
     * Returns true only when a button code reached a listener. Otherwise, handle codes included,
     * it records the down rect and point and resets the matrix so a handle drag measures from
     * here; with no listener a button code also falls through.
     */
    private boolean checkEdgeScale(float x, float y, float imageX, float imageY) {
        mClickEvent = mSelector.hitTest(x, y);
        XLog.dbg("click: " + mClickEvent + " , " + mSelector.getBoundsCopy());
        // 大于99的值表示按具体的事件处理
        if (mClickEvent < 99 && mClickEvent != -1) {
            if (mOnButtonClickListener != null) {
                mOnButtonClickListener.onButtonClickLisener(mClickEvent);
                return true;
            }
        }
        mDownRect.set(mSelector.getBoundsCopy());
        mShapeMatrix.reset();
        mDownX = imageX;
        mDownY = imageY;
        return false;
    }

    /**
     * Builds a scale-and-offset transform from the drag since the down. Bits 0x080 and 0x100 grow
     * the rect as the point moves toward negative x or y; bits 0x200 and 0x400 grow it toward
     * positive x or y. E.g. width 100 with bit 0x200 and dx = 30 gives ratio 1.3, and with bit
     * 0x080 it gives 0.7.
     */
    private void handleEdgeScale(PanelManager msgHandler, int action, float x, float y) {
        boolean wChange = false, hChange = false;
        ShapeMatrix transform = new ShapeMatrix();
        float wRatio = 1f, hRatio = 1f;
        float dx = x - mDownX;
        float dy = y - mDownY;

        if ((mClickEvent & 0x0080) != 0) {
            // A ratio of 0.1 or less leaves this axis unchanged, so the selection never shrinks to
            // nothing or turns inside out.
            wRatio = (mDownRect.width() - dx) / mDownRect.width();
            if (wRatio <= 0.1f) {
                wChange = false;
            } else {
                wChange = true;
            }
            transform.scaleX = wRatio;
            // The offset maps mDownX onto the current x after scaling, keeping the dragged side
            // under the finger.
            transform.offsetX = x - mDownX * wRatio;
        }

        if ((mClickEvent & 0x0100) != 0) {
            hRatio = (mDownRect.height() - dy) / mDownRect.height();
            if (hRatio <= 0.1f) {
                hChange = false;
            } else {
                hChange = true;
            }
            transform.scaleY = hRatio;
            transform.offsetY = y - mDownY * hRatio;
        }

        if ((mClickEvent & 0x0200) != 0) {
            wRatio = (mDownRect.width() + dx) / mDownRect.width();
            if (wRatio <= 0.1f) {
                wChange = false;
            } else {
                wChange = true;
            }
            transform.scaleX = wRatio;
            transform.offsetX = x - mDownX * wRatio;
        }

        if ((mClickEvent & 0x0400) != 0) {
            hRatio = (mDownRect.height() + dy) / mDownRect.height();
            if (hRatio <= 0.1f) {
                hChange = false;
            } else {
                hChange = true;
            }
            transform.scaleY = hRatio;
            transform.offsetY = y - mDownY * hRatio;
        }

        if (!wChange && hChange && (mClickEvent & 0x0500) == 0) {
            hChange = false;
        }
        if (!hChange && wChange && (mClickEvent & 0x0280) == 0) {
            wChange = false;
        }
        // Corner drag: both axes take the smaller ratio so the shape keeps its aspect. E.g. a 100
        // by 50 rect dragged with 0x200 and 0x400 by dx = dy = 20 gives 1.2 and 1.4; both scales
        // become 1.2, x keeps the finger-based offset, and y's offset is rebuilt from the height
        // change 1.2 * 50 - 50 = 10.
        if (wChange && hChange) {
            boolean isRatioX = wRatio < hRatio;
            float bestRatio = isRatioX ? wRatio : hRatio;
            transform.scaleY = bestRatio;
            transform.scaleX = bestRatio;
            if (!isRatioX) {
                float offsetX;
                if ((mClickEvent & 0x0200) == 0) {
                    offsetX = mDownRect.width() - bestRatio * mDownRect.width();
                } else {
                    offsetX = bestRatio * mDownRect.width() - mDownRect.width();
                }
                transform.offsetX = mDownX + offsetX - mDownX * transform.scaleX;
                transform.offsetY = y - mDownY * transform.scaleY;
            } else {
                float offsetY;
                if ((mClickEvent & 0x0400) == 0) {
                    offsetY = mDownRect.height() - bestRatio * mDownRect.height();
                } else {
                    offsetY = bestRatio * mDownRect.height() - mDownRect.height();
                }
                transform.offsetY = mDownY + offsetY - mDownY * transform.scaleY;
                transform.offsetX = x - mDownX * transform.scaleX;
            }
        }

        // Frozen axes reuse the last accepted values, so crossing the 0.1 limit holds the previous
        // size instead of snapping back.
        if (!wChange) {
            transform.offsetX = mShapeMatrix.offsetX;
            transform.scaleX = mShapeMatrix.scaleX;
        }
        if (!hChange) {
            transform.offsetY = mShapeMatrix.offsetY;
            transform.scaleY = mShapeMatrix.scaleY;
        }

        mLastShapeMatrix.set(transform);
        mShapeMatrix.set(transform);

        // The transform is applied from mBaseRect while any axis changes, and always on up so the
        // release is reported.
        if (wChange || hChange || action == MotionEvent.ACTION_UP) {
            MoveAndZoomAction.handleTransform(msgHandler, mBaseRect, action, null, transform);

            if (action != MotionEvent.ACTION_UP) {
                msgHandler.handleSelectedMove(mSelector.getBoundsCopy());
            } else {
                msgHandler.handleSelectedRelease(mSelector.getBoundsCopy());
            }
        }

        // Up records one MoveAndZoomAction with the final matrix and the selection, on the
        // selector's page when it has one, as the undo entry for the whole drag.
        if (action == MotionEvent.ACTION_UP) {
            MoveAndZoomAction moveAndZoomAction = new MoveAndZoomAction(msgHandler);
            moveAndZoomAction.setShapeMatrix(mShapeMatrix);
            moveAndZoomAction.materials.addAll(getSelections());
            Page page = msgHandler.getCurrentPage();
            if (mSelector.getCurrentPage() != null) {
                page = mSelector.getCurrentPage();
            }
            msgHandler.addAction(page, moveAndZoomAction);
        }
    }

    /**
     * Acts only on a single MultiText whose hit has both 0x200 and 0x100, dragging its text width
     * instead of scaling it; returns false otherwise so handleEdgeScale runs. Width is the down
     * width plus dx, clamped to 10, then divided by the text's scale, e.g. 200 + 40 at scale 2
     * stores 120.
     */
    private boolean handleTextEdgeScale(PanelManager msgHandler, int action, float x, float y) {
        List<Material> selectedMaterials = msgHandler.getSelectedMaterials();
        if (selectedMaterials.size() != 1) {
            return false;
        }
        Material material = selectedMaterials.get(0);
        if (!(material instanceof MultiText)) {
            return false;
        }
        MultiText multiText = (MultiText) material;
        if ((mClickEvent & 0x0200) != 0) {
            if ((mClickEvent & 0x0100) != 0) {
                float dx = x - mDownX;
                float width = dx + mDownRect.width();
                if (width < 10) {
                    width = 10;
                }
                multiText.setTextWidth(width / multiText.getScale());
                mSelector.setBounds(multiText.rect());
                // The text and selector are drawn to the working canvas while marked invalid, and
                // the screen is refreshed on each move.
                Canvas canvas = msgHandler.getWorkingCanvas();
                PanelUtils.cleanCanvas(canvas);
                ShapeMatrix shapeMatrix = msgHandler.getShapeMatrix();
                multiText.draw(canvas, shapeMatrix);
                mSelector.draw(canvas, shapeMatrix);

                // Release or cancel closes the edit: the before and after widths go on the current
                // page's undo list, and the text and selector become valid again before the padded
                // redraw.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (multiTextWidthAction != null) {
                        multiTextWidthAction.setAfterWidth(multiText.getTextWidth());
                        multiTextWidthAction.setText(multiText);
                        msgHandler.addAction(msgHandler.getCurrentPage(), multiTextWidthAction);
                        multiTextWidthAction = null;
                    }
                    multiText.valid();
                    mSelector.valid();
                    msgHandler.setDrawSelector(true);
                    msgHandler.reDrawWidthPadding(mSelector.getBoundsCopy());
                } else {
                    msgHandler.drawScreen();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the selected text only when it is the sole selection; any other selection gives
     * null.
     */
    private MultiText isTextMode(PanelManager msgHandler) {
        List<Material> selected = msgHandler.getSelectedMaterials();
        if (selected.size() != 1) {
            return null;
        }
        if (selected.get(0) instanceof MultiText) {
            return (MultiText) selected.get(0);
        }
        return null;
    }

    /**
     * Replaces the selection with the given list in both the selector and this action's list, then
     * finds the page holding the first material. The current page is checked first, then pages
     * current-3 to current+2 within range, where the first match overrides it; e.g. current 5
     * scans 2 through 7. An empty list still sets mHasSelected.
     */
    public void setSelect(List<Material> selected) {
        mSelector.clearMaterials();
        mSelector.setSelected(true);
        mSelector.addMaterials(selected);
        materials.clear();
        materials.addAll(selected);
        mSelector.updateBounds();
        mHasSelected = true;
        PanelManager msgHandler = getPanelManager();
        if (msgHandler != null && !selected.isEmpty()) {
            Material material = selected.get(0);
            Page currentPage = msgHandler.getCurrentPage();
            int currentPageIndex = msgHandler.getCurrentPageIndex();
            if (currentPage.getMaterialList().contains(material)) {
                mSelector.setCurrentPage(currentPage);
                mSelector.setSelectedPageIndex(currentPageIndex);
            }
            int count = msgHandler.pageCount();
            for (int pageIndex = currentPageIndex - 3; pageIndex < currentPageIndex + 3; pageIndex++) {
                if (pageIndex >= 0 && pageIndex < count) {
                    Page page = msgHandler.getPage(pageIndex);
                    if (page != null && page.getMaterialList().contains(material)) {
                        mSelector.setCurrentPage(page);
                        mSelector.setSelectedPageIndex(pageIndex);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Receives button codes below 99 from checkEdgeScale; only a set listener lets a button down
     * end the event.
     */
    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mOnButtonClickListener = listener;
    }

    public interface OnButtonClickListener {
        boolean onButtonClickLisener(int event);
    }
}
