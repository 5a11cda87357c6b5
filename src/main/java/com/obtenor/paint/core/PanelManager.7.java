/*
 * Holds the drawing panel's state flags and routes each request to a helper: touch events go to
 * ActionManager, selection queries to DrawingController, saving to NoteFileManager, background
 * checks to BackgroundManager and page sizes to MaterialHelper. A panel whose mainPanelManager is
 * set acts as a side panel: before dispatching touches it copies mode and subMode from the main
 * panel, takes read-only from it, ignores setNote and writes its page index to pageIndex2. offset
 * rewrites the ShapeMatrix, marks the note or page dirty and posts a debounced message 15.
 * adjustScroll is called once per page during a continuous-layout pass and records the page that
 * should count as current in activePointerId and adjustMatrix.
 */
package com.obtenor.paint.core;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import com.obtenor.paint.d.PanelAssist;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.BackgroundAssist;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteLocation;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PanelManager {
    /**
     * Static, so one value is shared by every PanelManager in the process; isEnableOffice reads
     * it.
     */
    private static boolean enableOffice;
    /**
     * Static link held between calls; pasteLink inserts it and returns false while it is null.
     */
    static LinkInfo linkInfo;
    private boolean onlyRead = false;
    private boolean locked = false;
    private boolean showFullOffice = true;
    private boolean tripleFlash = false;
    private boolean freeing = false;
    /**
     * Atomic flag read by isOperating; while it is true, offset returns without moving and
     * isWorking reports true.
     */
    private AtomicBoolean pendingUpdate = new AtomicBoolean(false);
    private boolean fixedDrawing = false;
    /**
     * Chooses which bottom corner isCorner tests: LEFT_HAND selects the bottom-left region, any
     * other value the bottom-right one.
     */
    private HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;
    private boolean disableAutoShape = false;
    private boolean supportSizeErase = false;
    public boolean stopAcc = false;
    public boolean stop = false;
    /**
     * User preferences behind many of the predicates below, such as double-click undo, stylus
     * mode, pressure erase and auto shape.
     */
    private NoteUserData noteUserData = new NoteUserData();
    private boolean moveRealtime = true;
    private MultiTapListener multiTapListener = null;
    private OnSelectMoveListener onSelectMoveListener = null;
    private boolean drawEnabled = true;
    /**
     * Starts at 5, the value isIdle compares against; isMoving and isPanelMoveStatus treat 3 and 4
     * as moving, and isWorking treats 0, 2 and 9 as busy.
     */
    private int currentStatus = 5;
    private List<OnStatusChangedListener> statusChangedListeners = new ArrayList<>();
    private boolean drawingEnabled = false;
    private boolean suspended = false;
    private Canvas drawCanvas = new Canvas();
    private boolean stopDrawBackground2 = false;
    private boolean pageRecycle = true;
    /**
     * Tool selector: 0 answers isPenMode and isPainting, 1 answers isForceErase and 5 answers
     * isDrawShapeMode; a side panel overwrites it from the main panel on each touch.
     */
    private int mode = 0;
    /**
     * -1 until set; a side panel copies it from the main panel in onTouch.
     */
    private int subMode = -1;
    private boolean initialized = false;
    /**
     * Null when no network session exists; isInRoom and isRoomLocked test for null before using
     * it.
     */
    PanelNetManager netManager = null;
    int defaultSize = 1080;
    private ActionManager actionManager = null;
    private NoteFileManager noteFileManager = null;
    private DrawingController drawingController = null;
    MaterialHelper materialHelper = null;
    private BackgroundManager backgroundManager = null;
    private boolean supportLongPressedSelected = true;
    private boolean multiFingerMoveImage = true;
    private boolean longSelectedFillable = true;
    PanelAssist panelAssist = new PanelAssist();
    private boolean supportEraseDraw = false;
    private boolean handlingRotationImage = false;
    /**
     * Returned by isTouching; adjustScroll only applies its swipe thresholds while this is true.
     */
    private boolean pendingRedraw = false;
    private boolean keepMoveSelected = false;
    private int startIndex = -1;
    private int endIndex = -1;
    private boolean pendingLoad = false;
    boolean needLayout = false;
    private float lastX = 0.0F;
    private float lastY = 0.0F;
    /**
     * Also counts as moving in isMoving and is what isInMoveAnimation returns.
     */
    boolean keepStatus = false;
    private boolean onceDrawShape = true;
    private boolean moveLoadPart;
    private boolean isAnimating;
    private boolean drawSelector;
    boolean inNetPaint;
    /**
     * Index of the page adjustScroll has chosen in the current pass; a negative value means no
     * page has been chosen yet.
     */
    int activePointerId;
    /**
     * Visible extent of the chosen page along the swipe axis (height when swiping vertically,
     * width otherwise), compared against by later pages in adjustScroll.
     */
    float adjustOffsetY;
    /**
     * Copy of the chosen page's matrix; it must be non-null before adjustScroll runs, since
     * adjustScroll calls set on it.
     */
    ShapeMatrix adjustMatrix;
    public boolean showAdjust;
    /**
     * Non-null only on a side panel; isOnlyRead, setNote, setPageIndex and onTouch all branch on
     * it.
     */
    public PanelManager mainPanelManager;
    private boolean drawCellBackground;
    private boolean boardHidden;
    private boolean isFixedScale;
    private boolean backgroundMovable;
    private boolean enableScale;
    private boolean enableMoveAndScale;
    private boolean enablePathPrediction;
    private Note note;
    /**
     * Receives strings through notifyScreenCalculator and may be null.
     */
    private ScreenCalculator initThread;
    private boolean backgroundCleared;
    private boolean eraseRealtime;
    private boolean supportMultiPen;
    private boolean shapeSticky;
    private boolean textSticky;
    private boolean removeAfterUp;
    /**
     * offset removes and re-posts message 15 on it.
     */
    PanelMessageHandler messageHandler;
    private boolean isAreaSelecting;
    /**
     * Source of the saved locations that jumpToLocation resolves by index.
     */
    NoteLocationManager noteLocation;
    private boolean isPageFlipping;
    private boolean showSearchHint;
    private boolean autoConvertDisabled;
    private boolean onlyOnePen;
    private boolean isEraserMode;


    /**
     * Read through getSwipeOrientation; isSwipeVerticalSetting is true only for VERTICAL.
     */
    public enum SwipeOrientation {
        VERTICAL, HORIZONTAL, CONTINUOUS
    }

    public enum HandWriteMode {
        RIGHT_HAND,  LEFT_HAND
    }

    /**
     * Tests the bottom 30% of the view, 20% of its width, on the side set by handWriteMode. For w
     * = 1000 and h = 2000 with LEFT_HAND the rect is (0, 1400, 200, 2000), so (100, 1500) is
     * inside, while a point exactly on the right or bottom edge is not, because RectF.contains
     * excludes those edges.
     */
    public boolean isCorner(float x, float y) {
        float w = getWidth();
        float h = getHeight();

        RectF rect;
        if (handWriteMode == HandWriteMode.LEFT_HAND) {
            rect = new RectF(0, h * 0.7f, w * 0.2f, h);
        }
        else {
            rect = new RectF(w * 0.8f, h * 0.7f, w, h);
        }
        return rect.contains(x, y);
    }

    /**
     * Callback that ClipHelper.iterateContinuousPages invokes with each page, its matrix and its
     * index in the continuous layout.
     */
    public interface ContinuousPageRunner {
        boolean run(Page p, ShapeMatrix sm, int idx);
    }


    public boolean isDefaultBackgroundMovable() {
        return backgroundMovable;
    }

    public boolean isDestroy() {
        return isAreaSelecting;
    }

    public boolean isDirty() {
        return getNote().dirty;
    }

    public boolean isDisableAutoShape() {
        return disableAutoShape;
    }

    public boolean isDocumentNote(NoteInfo ni) {
        if (ni == null) {
            return false;
        }
        return ni.type == NoteInfo.NoteType.document;
    }

    public boolean isDoubleClickForUndo() {
        return noteUserData.isDoubleClickForUndo();
    }

    /**
     * Double pages need both fixed-page mode and continuous layout; only then is the user
     * preference consulted.
     */
    public boolean isDoublePageMode() {
        if (! isFixedPageMode() || ! isContinuous()) {
            return false;
        }

        return noteUserData.isDoublePage();
    }

    public boolean isDrawCellBackground() {
        return drawCellBackground;
    }

    public boolean isDrawSelector() {
        return drawSelector;
    }

    public boolean isDrawShapeMode() {
        return mode == 5;
    }

    public boolean isEnableDoubleClickZoom() {
        return noteUserData.isEnableDoubleClickZoom();
    }

    public boolean isEnableFingerPen() {
        return ! noteUserData.isStylusMode();
    }

    public boolean isEnableMoveAndScale() {
        return enableMoveAndScale;
    }

    public boolean isEnableOffice() {
        return enableOffice;
    }

    public boolean isEnablePathPrediction() {
        return enablePathPrediction;
    }

    public boolean isEnablePressureEraser() {
        return noteUserData.isPressureErase();
    }

    /**
     * Scaling needs both its own flag and the move-and-scale flag.
     */
    public boolean isEnableScale() {
        boolean flag = enableScale &&
                isEnableMoveAndScale();

        return flag;
    }

    public boolean isEraseBack() {
        return noteUserData.isEraseBack();
    }

    public boolean isEraseRealtime() {
        return eraseRealtime;
    }

    public boolean isForceErase() {
        return mode == 1;
    }

    public boolean isHandlingRotationImage() {
        return handlingRotationImage;
    }

    public boolean isHideBoard() {
        return boardHidden;
    }

    public boolean isHorizontalContinuous() {
        return isContinuous() && getNoteUserData().isHorizontalContinue();
    }

    public boolean isIdle() {
        return getStatus() == 5;
    }

    public boolean isInMoveAnimation() {
        return keepStatus;
    }

    public boolean isInNetPaint() {
        return inNetPaint;
    }

    public boolean isInRoom() {
        return netManager != null && netManager.isInRoom();
    }

    /**
     * True when exactly one material is selected and it is a Text; with no such selection, and
     * only when auto-conversion is on, the answer is whether the handwriting recogniser is
     * editing.
     */
    public boolean isInText() {
        if (isSelected()) {
            List<Material> list = getSelectedMaterials();
            if (list.size() == 1) {
                Material m = list.get(0);
                if (m instanceof Text) {
                    return true;
                }
            }

        }

        if (isAutoCovertToText()) {
            return getHandWriteAi().isEditing();
        }

        return false;
    }

    public boolean isKeepMoveSelected() {
        return keepMoveSelected;
    }

    /**
     * Even indexes are left pages: 0 gives true, 1 gives false, and a negative odd index such as
     * -1 gives false because Java's % keeps the sign.
     */
    public boolean isLeftPage(int idx) {
        return idx % 2 == 0;
    }

    public boolean isLinkZoom() {
        return isEraserMode;
    }

    public boolean isLongSelectedFillable() {
        return longSelectedFillable;
    }

    public boolean isMark() {
        return fixedDrawing;
    }

    public boolean isMarkBottom() {
        return getTouchEventManager().isMarkBottom();
    }

    public boolean isMoveAnywhere() {
        return noteUserData.isMoveAnyWhere();
    }

    public boolean isMoveLoadPart() {
        return moveLoadPart;
    }

    public boolean isMoveRealtime() {
        return moveRealtime;
    }

    /**
     * Reads status through getStatus, unlike isPanelMoveStatus which reads the field, and
     * additionally counts keepStatus as movement.
     */
    public boolean isMoving() {
        int s = getStatus();
        return s == 4 || s == 3 ||
                keepStatus;
    }

    public boolean isOffsetWindow() {
        return isPageFlipping;
    }

    public boolean isOnceDrawShape() {
        return onceDrawShape;
    }

    public boolean isOnlyOnePen() {
        return onlyOnePen;
    }

    /**
     * A side panel always answers with the main panel's value, so read-only set on the main panel
     * also applies to its side panel.
     */
    public boolean isOnlyRead() {
        if (mainPanelManager != null) {
            return mainPanelManager.isOnlyRead();
        }

        return onlyRead;
    }

    public boolean isOperating() {
        return pendingUpdate.get();
    }

    /**
     * No current page means false; otherwise the page overload decides.
     */
    public boolean isOriginalPdfPage() {
        Page p = getCurrentPage();
        if (p == null) {
            return false;
        }

        return isOriginalPdfPage(p);
    }

    public boolean isPageRecycle() {
        return pageRecycle;
    }

    public boolean isPageUniqueMode() {
        return isFixedScale;
    }

    public boolean isPainting() {
        return mode == 0;
    }

    public boolean isPanelMoveStatus() {
        int s = currentStatus;
        return s == 4 || s == 3;
    }

    public boolean isPaperMode(NoteInfo ni) {
        if (ni == null) {
            return false;
        }

        return ni.type == NoteInfo.NoteType.limited;
    }

    public boolean isPdfPageMode() {
        Page p = getCurrentPage();
        return isPdfPageMode(p);
    }

    public boolean isPenMode() {
        return mode == 0;
    }

    public boolean isPenModeAndFingerTouch(MotionEvent event) {
        return !isEnableFingerPen() && (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER);
    }

    public boolean isPressureEraseSize() {
        return noteUserData.isPressureSize();
    }

    /**
     * Auto shape enabled answers true at once; otherwise the action manager decides, so it must
     * already be created.
     */
    public boolean isQuickAutoShape() {
        if (isAutoShape()) {
            return true;
        }

        return actionManager.isQuickAutoShape();
    }

    public boolean isReady() {
        return initialized;
    }

    public boolean isRemoveAfterUp() {
        return removeAfterUp;
    }

    public boolean isRoomLocked() {
        if (netManager != null && netManager.isInRoom()) {
            return netManager.isRoomLocked();
        }

        return false;
    }

    public boolean isSavingCurrentNote() {
        return noteFileManager.isSaving();
    }

    /**
     * Selection can come from any of three sources: drawn materials, document text or an area.
     */
    public boolean isSelected() {
        return  drawingController.hasSelected() ||
                hasSelectedDocumentText() ||
                hasSelectedArea();
    }

    public boolean isShapeSticky() {
        return shapeSticky;
    }

    public boolean isShowFullOffice() {
        return showFullOffice;
    }

    /**
     * With a paired panel present, animation on either side counts.
     */
    public boolean isShowMaterials() {
        PanelManager pm = getOtherPanelManager();
        if (pm != null) {
            return isAnimating || pm.isAnimating;
        }

        return isAnimating;
    }

    public boolean isShowSearchHint() {
        return showSearchHint;
    }

    public boolean isSidePanelManager() {
        return mainPanelManager != null;
    }

    /**
     * Only fixed-page mode qualifies, and then only when pages are not laid out continuously.
     */
    public boolean isSinglePageView() {
        if (! isFixedPageMode()) {
            return false;
        }

        return ! isContinuous();
    }

    public boolean isSingleVersion() {
        return drawingEnabled;
    }

    public boolean isStop() {
        return stop;
    }
    public boolean isStopAcc() {
        return stopAcc;
    }

    public boolean isStopDrawBackground2() {
        return stopDrawBackground2;
    }

    public boolean isStopReDrawBitmap() {
        return backgroundCleared;
    }

    public boolean isSupportEraseDraw() {
        return supportEraseDraw;
    }

    public boolean isSupportLongPressedSelected() {
        return supportLongPressedSelected;
    }

    public boolean isSupportMultiFingerMoveImage() {
        return multiFingerMoveImage;
    }

    public boolean isSupportMultiPen() {
        return supportMultiPen;
    }

    public boolean isSupportSizeErase() {
        return supportSizeErase;
    }

    public boolean isSupportStopShape() {
        return noteUserData.isAutoShape();
    }

    public boolean isSwipeVerticalSetting() {
        return getSwipeOrientation() == SwipeOrientation.VERTICAL;
    }

    public boolean isTextSticky() {
        return textSticky;
    }

    public boolean isTouching() {
        return pendingRedraw;
    }

    public boolean isTransparentBackground() {
        return freeing;
    }

    public boolean isTripleFlash() {
        return tripleFlash;
    }

    public boolean isVipUser() {
        return ProStateTracker.isVip(this);
    }

    /**
     * Busy while an operation is pending or the status is 0, 2 or 9.
     */
    public boolean isWorking() {
        return isOperating() || currentStatus == 0 || currentStatus == 2 ||
                currentStatus == 9;
    }


    public void iterateContinuousPages(int idxBase, boolean reverse, final ShapeMatrix sm, boolean force, boolean recycle, final ContinuousPageRunner runner) {
        // Passes the view's current width and height so the helper can work out which pages are on
        // screen.
        try {
            ClipHelper.iterateContinuousPages(PanelManager.this, idxBase, reverse, sm,
                    force, recycle, getWidth(), getHeight(), runner);
        } catch (Exception e) {}
    }

    void setKeepMoveSelected(boolean b) {
        keepMoveSelected = b;
    }

    public void jumpToLocation(int idx) {
        final NoteLocation location = noteLocation.getLocation(idx);
        // An unknown index returns before setBusy, so the busy state is untouched.
        if (location == null) {
            return;
        }

        setBusy(true);

        // The jump runs off the calling thread; the callback argument o is handed through to
        // jumpToNoteLocation.
        Utils.runInNewThread( o -> jumpToNoteLocation(location, o));
    }

    /**
     * Always jumps to the material, even when the link carries a position; jumpToPosition is the
     * variant that honours it.
     */
    public boolean jumpToMaterial(LinkInfo li, boolean animation) {
        return jumpToMaterial(li.noteId, li.pageId, li.materialId,
                animation);
    }

    public boolean jumpToPosition (LinkInfo li, boolean animation) {
        // Position links jump to the stored point (li.x, li.y) on the page; other links fall back
        // to the material jump.
        if (li.position) {
            return PageHelper.jumpToPosition(PanelManager.this, li.noteId, li.pageId, li.materialId,
                    animation,
                    null, new PointF(li.x, li.y));
        }

        return jumpToMaterial(li.noteId, li.pageId, li.materialId, animation);
    }

    void setMode(int m) {
        mode = m;
    }

    void notifyScreenCalculator(String m) {
        // Reading the field once into a local means the null check and the call see the same
        // reference, even if initThread is reassigned in between.
        ScreenCalculator r = initThread;
        if (r != null) {
            r.onMessage(m);
        }
    }

    void setNote(Note n) {
        // A side panel never replaces the note, so the main panel keeps ownership of it.
        if (mainPanelManager != null) {
            return;
        }

        note = n;
    }

    public void loadPageBackground(final Page p, ShapeMatrix sm, boolean clear) {
        PageHelper.loadPageBackground(PanelManager.this, p, sm, clear);
    }

    void adjustScroll(NoteDocument nd, Page p, int idxInContinuous, ShapeMatrix sm) {
        // Works out the page's on-screen extent clipped to the view: t and b vertically, l and r
        // horizontally; rawTop and rawLeft keep the unclipped origin for the sign checks below.
        float ch = getFixedPageHeight(nd, p, idxInContinuous);
        float rawTop = toScreenPosY(0, sm);
        float t = rawTop;
        if (rawTop < 0) {
            t = 0;
        }
        float b = toScreenPosY(ch, sm);
        if (b > getHeight()) {
            b = getHeight();
        }

        final float ww = getWidth();
        final float wh = getHeight();
        float cw = materialHelper.getPageWidth(p);

        float rawLeft = toScreenPosX(0, sm);
        float l = rawLeft;
        if (rawLeft < 0) {
            l = 0;
        }
        float r = toScreenPosX(cw, sm);
        if (r > ww) {
            r = ww;
        }

        final int currentPI = getActivePageIndex();

        RectF rw = new RectF(0, 0, ww, wh);
        RectF rc = new RectF(0, 0, cw, ch);

        rectFToScreenPos(rc, sm);
        // Pages with no overlap with the window are skipped, so they can never become the active
        // page.
        if (! RectF.intersects(rc, rw) && ! rw.contains(rc) && ! rc.contains(rw)) {
            return;
        }

        // The first visible page of a pass becomes the baseline. Its extent is stored along the
        // swipe axis, so adjustOffsetY holds a width when swiping horizontally, despite its name.
        if (activePointerId < 0) {
            activePointerId = idxInContinuous;
            adjustMatrix.set(sm);
            if (actualSwipeVertical()) {
                adjustOffsetY = b - t;
            } else {
                adjustOffsetY = r - l;
            }
            if (showAdjust) {
                XLog.dbg("adjust set: " + idxInContinuous + ", " + adjustOffsetY);
                XLog.dbg("rect: " + rc + ": sm:" + sm);
            }
            return;
        }

        if (showAdjust) {
            XLog.dbg("touching: " + isTouching());
        }

        // While touching in single-page view, thresholds decide whether a neighbour of the active
        // page takes over; each path below returns, except the one noted further down.
        if (isTouching() && isSinglePageView()) {
            if (! actualSwipeVertical()) {
                if (showAdjust) {
                    XLog.dbg("scroll: " + isHorizontalSwipe());
                }
                // With ww = 1080: the previous page wins when its clipped left edge is past 360,
                // and any other page with a positive raw left wins when l is below 360.
                if (isHorizontalSwipe()) {
                    if (idxInContinuous + 1 == currentPI) {
                        if (l - 0 > ww / 3) {
                            activePointerId = idxInContinuous;
                            if (showAdjust) {
                                Utils.dumpLine("set update page = " + idxInContinuous);
                            }
                            adjustMatrix.set(sm);
                        }
                    }
                    else if (rawLeft > 0) {
                        if (ww - l > ww / 3 * 2) {
                            activePointerId = idxInContinuous;
                            if (showAdjust) {
                                Utils.dumpLine("set update page = " + idxInContinuous);
                            }
                            adjustMatrix.set(sm);
                        }

                    }
                }
                else {
                    // Against the swipe, the next page wins once more than a third of the width
                    // (360 of 1080) is visible, and adjustOffsetY becomes ww - l; any other page
                    // wins when l is below ww - 360.
                    if (idxInContinuous - 1 == currentPI) {
                        if (r - l > ww / 3) {
                            activePointerId = idxInContinuous;
                            if (showAdjust) {
                                Utils.dumpLine("set update page = " + idxInContinuous);
                            }
                            adjustMatrix.set(sm);
                            adjustOffsetY = ww - l;
                        }
                    }
                    else {
                        if (ww - l > ww / 3) {
                            activePointerId = idxInContinuous;
                            if (showAdjust) {
                                Utils.dumpLine("set update page = " + idxInContinuous);
                            }
                            adjustMatrix.set(sm);
                        }
                    }
                }
                return;
            }

            // With wh = 2000: the previous page wins when its bottom is below 500; any other page
            // with a positive raw top wins when its top is above 500.
            if (isVerticalSwipe()) {
                if (idxInContinuous + 1 == currentPI) {
                    if (b > wh / 4) {
                        activePointerId = idxInContinuous;
                        if (showAdjust) {
                            Utils.dumpLine("set update page = " + idxInContinuous);
                        }
                        adjustMatrix.set(sm);
                        adjustOffsetY = b - t;
                    }
                }
                else {
                    if (rawTop > 0) {
                        if (wh - t > wh / 4 * 3) {
                            activePointerId = idxInContinuous;
                            if (showAdjust) {
                                Utils.dumpLine("set update page = " + idxInContinuous);
                            }
                            adjustMatrix.set(sm);
                            adjustOffsetY = b - t;
                        }
                    }
                }
                return;
            }
            else {
                // The next page wins when its top is above 1500 of 2000. If not, control falls
                // through to the largest-extent comparison below rather than returning.
                if (idxInContinuous - 1 == currentPI) {
                    if (getHeight() - t > wh / 4) {
                        activePointerId = idxInContinuous;
                        if (showAdjust) {
                            Utils.dumpLine("set update page = " + idxInContinuous);
                        }
                        adjustMatrix.set(sm);
                        adjustOffsetY = b - t;
                        return;
                    }
                }
            }
        }

        // Default rule: the page with the larger visible extent along the swipe axis wins. In a
        // vertical example a page visible from 0 to 600 loses to one visible from 600 to 2000
        // (1400 > 600), and ties keep the earlier page because the test is strict.
        if (! actualSwipeVertical()) {
            if (showAdjust) {
                XLog.dbg("# r = %.2f, l = %.2f, %.2f > %.2f ", r, l, r - l, adjustOffsetY);
            }
            if (r - l > adjustOffsetY) {
                activePointerId = idxInContinuous;
                adjustMatrix.set(sm);
                adjustOffsetY = r - l;
                if (showAdjust) {
                    XLog.dbg("set " + idxInContinuous + ", " + adjustOffsetY);
                }
            }
        }
        else {
            if (showAdjust) {
                XLog.dbg("# b = %.2f, t = %.2f, %.2f > %.2f ", b, t, b - t, adjustOffsetY);
            }
            if (b - t > adjustOffsetY) {
                activePointerId = idxInContinuous;
                adjustMatrix.set(sm);
                adjustOffsetY = b - t;
                if (showAdjust) {
                    XLog.dbg("set " + idxInContinuous + ", " + adjustOffsetY);
                }
            }
        }
    }


    void openNoteFile(String p) {
        File file = new File(p);
        // The title is set only when the path exists on disk, but the open notification and the
        // recogniser's changed flag are sent either way.
        if (file.exists()) {
            setNoteTitle(file.getAbsolutePath());
        }
        NoteChangeNotifier.onNoteOpened(PanelManager.this, getNotePath());

        getHandWriteAi().setChanged(true);
    }

    public void moveAnimation(float startX, float startY, float endX, float endY, float startS, float endS,
                              boolean autoPagePan, long duration, boolean verticalOffset) {
        moveAnimation(startX, startY, endX, endY, startS, endS,
                autoPagePan, duration, verticalOffset, null);
    }

    /**
     *  获得剪控画布范围
     */
    RectF getCornellClipRect(Canvas cas, Page p, ShapeMatrix sm) {
        // Three possible results: an empty RectF when backgrounds are disabled, null when the page
        // background is not cornell, or the page rect otherwise.
        if (! backgroundManager.isEnabled()) {
            return new RectF();
        }

        RectF r = getPageRect2(p, sm);

        BackgroundAssist ba = backgroundManager.getBackgroundAssist(getNote(), p);
        boolean isCornell = ba == BackgroundAssist.cornell;
        if (! isCornell) {
            r = null;
        }

        // On API 26 and later, clipOutRect changes the clip of the canvas passed in, so later
        // drawing on it skips this rect; on older APIs the rect is returned without clipping.
        if (r != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                cas.clipOutRect(r);
            }
        }

        return r;
    }

    void setPageFlipping(boolean b) {
        isPageFlipping = b;
    }


    /**
     * Creates an empty single-page note and makes it the current one.
     */
    public Note newNoteTemp() {
        // The note starts dirty with an empty path and one page at index 0.
        Page p = new Page(PanelManager.this);
        Note note = new Note();
        note.dirty = true;
        note.path = "";
        // Auto-conversion is switched off as a side effect of creating the temporary note.
        autoConvertDisabled = true;
        note.pages.add(p);

        note.info.pageIndex = 0;
        // On a side panel setNote is ignored, so the returned note does not become current there;
        // the redraws still run.
        setNote(note);
        reDrawBackground();
        reDraw();
        return note;
    }


    void markPageDirty(Material m) {
        // In continuous fixed-page layout only the page that holds the material is flagged for
        // redraw, so a null material, or a page index of -1 or past the end, changes nothing.
        // Other layouts mark the whole note dirty.
        if (isContinuousFixedPages()) {
            if (m == null) {
                return;
            }

            int idx = findSuitPage(getCurrentPageIndex(), m);
            if (idx >= 0 && idx < pageCount()) {

                Page page = getPage(idx);
                if (page != null) {
                    page.setRedraw(true);
                    setDirty(true);
                }
            }
        }
        else {
            setDirty(true);
        }
    }

    /**
     * 移动页面
     */
    public void offset(float offsetX, float offsetY) {
        // Offsets are ignored while another operation is pending.
        if (isOperating()) {
            return;
        }

        // NaN or infinite offsets become 0, so the matrix never holds non-finite values.
        if (Float.isNaN(offsetX) || Float.isInfinite(offsetX)) {
            offsetX = 0;
        }
        if (Float.isNaN(offsetY) || Float.isInfinite(offsetY)) {
            offsetY = 0;
        }
        // These are absolute offsets, replacing the previous ones; offsetRelative is the
        // incremental form.
        getShapeMatrix().offsetX = offsetX;
        getShapeMatrix().offsetY = offsetY;

        if (! isFixedPageMode()) {
            // Snap the offset back to zero when the page origin moves into the screen
            final boolean restore = backgroundManager.isLimitedArea();
            if (restore) {
                float x = toScreenPosX(0);
                ShapeMatrix sm = getShapeMatrix();
                float s = getScale();

                float m = 1;

                // The threshold is 1 pixel: if page x = 0 maps to screen x 40, offsetX is set to 0
                // (0 * s is always 0).
                if (x > m) {
                    sm.offsetX = 0 * s;
                }
                x = toScreenPosY(0);
                if (x > m) {
                    sm.offsetY = 0 * s;
                }
            }
        }

        // Free layout reuses the page bitmap when the note is already dirty and that bitmap is
        // ready; otherwise it clears the page's ready flag and asks for a redraw. Fixed-page
        // layout stores the matrix in the note info instead, so it persists with the note.
        if (! isFixedPageMode()) {
            Page p = getCurrentPage();
            if (p == null) {
                return;
            }

            if (isDirty() && p.hasBitmap() && p.isBitmapReady()) {
                setDirty(true);
            }
            else {
                setNoteDirtyOnly(true);

                p.setRedraw(true);
                p.setReady(false);
            }
        } else {
            getNoteInfo().setShapeMatrix(getShapeMatrix());
            setNoteDirtyOnly(true);
        }

        notifyOffsetChanged();
        NoteChangeNotifier.onOffsetChanged(PanelManager.this);

        // Removing before re-posting debounces: a burst of offset calls yields one message 15,
        // sent 60 ms after the last call.
        final long delay = 60;
        messageHandler.removeMessages(15);
        messageHandler.sendEmptyMessageDelayed(15, delay);
    }

    public void offsetRelative(float adx, float ady, boolean disableRedraw) {
        // Saves and restores the previous drawEnabled value rather than setting true, so an outer
        // caller's disabled state survives.
        boolean drawEnabled1 = drawEnabled;
        if (disableRedraw) {
            drawEnabled = false;
        }
        offsetRelative(adx, ady);
        drawEnabled = drawEnabled1;
    }

    public boolean onTouch(MotionEvent event) {
        // A side panel copies the main panel's tool before dispatch, so both panels handle touches
        // with the same mode.
        if (mainPanelManager != null) {
            mode = mainPanelManager.getMode();
            subMode = mainPanelManager.getSubMode();
        }
        return actionManager.onTouch(event);
    }


    void processRect(Rect r, boolean onlyHandle) {
        processRectInternal(r, onlyHandle, true);
    }

    void setPageIndex(int index) {
        // Main and side panels keep separate page indexes in the note info (pageIndex and
        // pageIndex2).
        if (mainPanelManager == null) {
            getNote().info.pageIndex = index;
        }
        else {
            getNote().info.pageIndex2 = index;
        }

        // Bitmap redraw is stopped before listeners hear about the new index.
        stopReDrawBitmap();
        onPageIndexChanged(index);
    }

    public int pageCount() {
        return getCurrentPages().size();
    }


    /**
     * Null and pages not in the current list both give -1.
     */
    public int pageIndexOf (Page p) {
        if (null == p) {
            return -1;
        }
        return getCurrentPages().indexOf(p);
    }

    public boolean pasteLink() {
        if (linkInfo == null) {
            return false;
        }

        // Fixed-page mode passes -1, -1 as the position; free mode uses the view centre, for
        // example (540, 960) on a 1080 by 1920 view.
        if (isFixedPageMode()) {
            insertLink(linkInfo, -1.0F, -1.0F, true);
        }
        else {
            insertLink(linkInfo, getWidth() / 2, getHeight() / 2, true);
        }
        return true;
    }

    public int pastePages(int base) {
        return PanelManagerPageExtend.pastePages(PanelManager.this, base);
    }

    /**
     * Returns the erase mode from the user preferences.
     */
    public int penButtonForAuto() {
        return noteUserData.getEraseMode();
    }

    /**
     * Calls reDraw whatever value focus has.
     */
    public void postReDraw(boolean focus) {
        reDraw();
    }

}
