/*
 * Holds the configuration, listeners and page state of a drawing panel, and converts between
 * screen and image coordinates. Most setters only store a flag, a listener or a size. Some forward
 * the value into the shared NoteUserData or into the current Note. Page switching copies the
 * caller's matrix, optionally refits it in fixed-page mode, loads backgrounds for the target page
 * and its two neighbours, and then fires the page-change event. drawMaterials paints a page's
 * materials, deferring bottom marks on pages that ask for it. Nested listener interfaces and the
 * PenType enum define the callback contracts and the stored pen codes.
 */
package com.obtenor.paint.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.britefen.net.NetClient;
import com.google.gson.annotations.SerializedName;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.layer.LayerChangedListener;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.drawable.ShapeTool;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.serializable.ObjectSerializable;
import com.obtenor.paint.utils.PathPrediction;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.views.PanelGlView;

import java.util.ArrayList;
import java.util.List;
import org.libreoffice.paint.drawable.OfficeMaterial;

public class PanelManager {
    /**
     * Filled by setOnLayerChangedListener.
     */
    private LayerChangedListener gestureHelper;
    private boolean onlyRead = false;
    private boolean fixedDrawing = false;
    private NoteUserData noteUserData = new NoteUserData();
    /**
     * Starts at 50 and is replaced only through setMaxStep.
     */
    private int maxStep = 50;
    private boolean moveRealtime = true;
    private MultiTapListener multiTapListener = null;
    private OnBusyListener busyListener = null;
    OnDoubleClickListener doubleClickListener = null;
    OnLongPressedListener longPressedListener = null;
    private OnSelectMoveListener selectMoveListener = null;
    private OnViewScrollListener viewScrollListener = null;
    private OnScaleChangedListener scaleChangedListener = null;
    /**
     * Instance fields despite their constant-style names; setMinScale and setMaxScale overwrite
     * them per panel.
     */
    public float MIN_SCALE_SIZE = 0.33f;
    public float MAX_SCALE_SIZE = 3.0f;
    /**
     * Written by setMinZoomOfInfinite.
     */
    private float scaleThreshold = 0.2f;
    private OnStatusChangedListener statusChangedListener = null;
    OnActionChangedListener actionChangedListener = null;
    private OnEditTextListener editTextListener = null;
    /**
     * A list rather than a single slot: setOnModeChangedListener appends, so every registered
     * listener is kept, and one registered twice is stored twice.
     */
    private List<OnModeChangedListener> modeChangedListeners = new ArrayList<>();
    private OnPageChangedListener pageChangedListener = null;
    private boolean isPageFlipEnabled = true;
    private OnEventListener eventListener = null;
    private PenType penType = PenType.TYPE_STEEL_PEN;
    private OnDrawEventListener drawEventListener = null;
    private OnTouchListener touchListener = null;
    private int minAutoShapeDistance = 15;
    private boolean handlingRotationImage = false;
    private boolean onceDrawShape = true;
    /**
     * Holds a copy made by MotionEvent.obtain in setMotionEvent, not the caller's event object.
     */
    private MotionEvent lastMotionEvent = null;
    private int touchDownPageIndex = 0;
    private boolean moveLoadPart;
    boolean inNetPaint;
    /**
     * When non-null, setMainPenType forwards to this panel instead of changing its own penType.
     */
    public PanelManager mainPanelManager;
    private OnSaveRestoreProgressListener saveRestoreListener;
    private int maxPen;
    private int longPressedTime;
    private int longPressedDistance;
    private OnUpgradeProListener upgradeProListener;
    private NoteLocationListener noteLocationListener;
    private JumpLinkerListener jumpLinkerListener;
    OnScrollListener scrollListener;
    private boolean onlyOnePen;
    private boolean isLinkZoom;

    public void setHandlingRotationImage(boolean handlingRotation) {
        this.handlingRotationImage = handlingRotation;
    }

    public void setInNetPaint(boolean inNetPaint) {
        this.inNetPaint = inNetPaint;
    }

    public void setJumpLinkerListener(JumpLinkerListener jumpLinkerListener) {
        this.jumpLinkerListener = jumpLinkerListener;
    }

    public void setLinkZoom(boolean isLinkZoom) {
        this.isLinkZoom = isLinkZoom;
    }

    public void setLongPressedDistance(int longPressedDistance) {
        this.longPressedDistance = longPressedDistance;
    }

    public void setLongPressedTime(int longPressedTime) {
        this.longPressedTime = longPressedTime;
    }

    /**
     * Writes isPageFlipEnabled, whatever the parameter is called.
     */
    public void setLongSelectedFillable(boolean done) {
        this.isPageFlipEnabled = done;
    }

    /**
     * Delegation comes first, so a secondary panel never stores its own pen type. When the
     * previous type was either laser type, listeners get a mode-change call with the same mode as
     * old and new, prompting a refresh. Switching into a laser type sends nothing.
     */
    public void setMainPenType(PenType mainPenType) {
        if (this.mainPanelManager != null) {
            mainPanelManager.setMainPenType(mainPenType);
            return;
        }

        PenType old = penType;
        penType = mainPenType;
        if (old == PenType.TYPE_LASER_LINE
                || old == PenType.TYPE_LASER) {
            notifyModeChanged(getMode(), getMode());
        }
    }

    /**
     * Stores the value in fixedDrawing.
     */
    public void setMark(boolean line) {
        this.fixedDrawing = line;
    }

    public void setMaxPen(int maxPen) {
        this.maxPen = maxPen;
    }

    public void setMaxScale(float maxScale) {
        MAX_SCALE_SIZE = maxScale;
    }

    public void setMaxStep(int maxStep) {
        this.maxStep = maxStep;
    }

    public void setMinAutoShapeDistance(int distance) {
        this.minAutoShapeDistance = distance;
    }

    public void setMinScale(float minScale) {
        MIN_SCALE_SIZE = minScale;
    }

    public void setMinZoomOfInfinite(float minScale) {
        this.scaleThreshold = minScale;
    }

    public boolean setMode(int toMode) {
        return setMode(toMode, true, true);
    }

    /**
     * The copy stays valid after the caller's event is recycled.
     */
    public void setMotionEvent(MotionEvent ev) {
        lastMotionEvent = MotionEvent.obtain(ev);
    }

    /**
     * The flag is stored inverted: passing true writes false into the user data.
     */
    public void setMoveAnyWhere(boolean isMoveAnyWhere) {
        noteUserData.setMoveAnyWhere(!isMoveAnyWhere);
    }

    public void setMoveLoadPart(boolean isEnabled) {
        this.moveLoadPart = isEnabled;
    }

    public void setMoveRealtime(boolean isMoveRealtime) {
        this.moveRealtime = isMoveRealtime;
    }

    public void setMultiTabListener(MultiTapListener multiTapListener) {
        this.multiTapListener = multiTapListener;
    }

    /**
     * synced is cleared only on a clean-to-dirty transition. With dirty=false and synced=true, a
     * call with true gives dirty=true and synced=false. A second call with true leaves synced
     * alone. A call with false never touches synced.
     */
    public void setNoteDirtyOnly(boolean isDirty) {
        if (isDirty && !getNote().dirty)
            getNote().synced = false;
        getNote().dirty = isDirty;
    }

    public void setNoteInfo(NoteInfo noteInfo) {
        getNote().noteInfo = noteInfo;
    }

    public void setNoteLocationListener(NoteLocationListener noteLocationListener) {
        this.noteLocationListener = noteLocationListener;
    }

    /**
     * Renames the note at the current note path.
     */
    public boolean setNoteName(String name) {
        return setNoteName(getNotePath(), name);
    }

    public void setNoteUserData(NoteUserData noteUserData) {
        this.noteUserData = noteUserData;
    }

    public void setOnActionChangedListener(OnActionChangedListener onActionChangedListener) {
        this.actionChangedListener = onActionChangedListener;
    }

    public void setOnBusyListener(OnBusyListener busyListener) {
        this.busyListener = busyListener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener onDoubleClickListener) {
        this.doubleClickListener = onDoubleClickListener;
    }

    public void setOnDrawEevntListener(OnDrawEventListener drawEventListener) {
        this.drawEventListener = drawEventListener;
    }

    public void setOnEditTextListener(OnEditTextListener onEditTextListener) {
        this.editTextListener = onEditTextListener;
    }

    public void setOnEventListener(OnEventListener onEventListener) {
        this.eventListener = onEventListener;
    }

    public void setOnLayerChangedListener(LayerChangedListener gestureHelper) {
        this.gestureHelper = gestureHelper;
    }

    public void setOnLongPressedListener(OnLongPressedListener onLongPressedListener) {
        this.longPressedListener = onLongPressedListener;
    }

    /**
     * Adds a listener; nothing is replaced or removed.
     */
    public void setOnModeChangedListener(OnModeChangedListener onModeChangedListener) {
        modeChangedListeners.add(onModeChangedListener);
    }

    public void setOnPageChangedListener(OnPageChangedListener pageChangedListener) {
        this.pageChangedListener = pageChangedListener;
    }

    public void setOnSaveRestoreProgressListener(OnSaveRestoreProgressListener listener) {
        this.saveRestoreListener = listener;
    }

    public void setOnScaleChangedListener(OnScaleChangedListener scaleChangedListener) {
        this.scaleChangedListener = scaleChangedListener;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.scrollListener = onScrollListener;
    }

    public void setOnSelectMoveListener(OnSelectMoveListener selectMoveListener) {
        this.selectMoveListener = selectMoveListener;
    }

    public void setOnStatusChangedListener(OnStatusChangedListener statusChangedListener) {
        this.statusChangedListener = statusChangedListener;
    }

    public void setOnTouchListener(OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setOnUpgradeProListener(OnUpgradeProListener upgradeProListener) {
        this.upgradeProListener = upgradeProListener;
    }

    public void setOnViewScrollListener(OnViewScrollListener viewScrollListener) {
        this.viewScrollListener = viewScrollListener;
    }

    public void setOnceDrawShape(boolean oneDraw) {
        this.onceDrawShape = oneDraw;
    }

    public void setOnlyOnePen(boolean only) {
        this.onlyOnePen = only;
    }

    /**
     * The early return keeps NoteChangeListeners from being notified when the value does not
     * change.
     */
    public void setOnlyRead(boolean readOnly) {
        if (this.onlyRead == readOnly) return;
        this.onlyRead = readOnly;
        NoteChangeListeners.onReadOnlyChanged(this);
    }

    public void setOperating(boolean isOperating) {
        operating.set(isOperating);
    }

    /**
     * Out-of-range indexes and the current index do nothing, not even marking the note dirty.
     * Otherwise it switches page, tells zoomHelper the new index, and then marks the note dirty.
     */
    public void setPageAndDirty(int pageIndex) {
        if (pageIndex >= 0 && pageIndex < pageCount() && pageIndex != getCurrentPageIndex()) {
            switchToPage(pageIndex);
            zoomHelper.onPageIndexChanged(pageIndex);
            setNoteDirtyOnly(true);
        }
    }

    /**
     * Cancels any move animation first. If the target is already current it returns without
     * touching dirty state or backgrounds.
     */
    public void setPageIndexOnly(int pageIndex, ShapeMatrix matrix) {

        cancelMoveAnimation();
        int old = getCurrentPageIndex();
        if (old == pageIndex)
            return;

        getScale();
        animating = Boolean.FALSE;
        // Works on a copy, so the caller's matrix is never modified.
        ShapeMatrix shapeMatrix = new ShapeMatrix(matrix);
        Page page = getPage(pageIndex);
        // Fixed-page refitting is skipped for index -1.
        if (pageIndex != -1) {
            if (isFixedPageMode()) {
                Document2 document2 = getDocument(page);
                ShapeMatrix matrix1 = getSuitFixedPageMatrix(document2, getCurrentPage(), old);
                // If the view is currently fitted to the old page, that is, the given matrix
                // nearly equals the old page's fit matrix, the fit matrix of the new page replaces
                // it. A user-zoomed matrix is kept as given.
                if (matrix1.nearMathEquals(shapeMatrix)) {
                    shapeMatrix.set(getSuitFixedPageMatrix(document2, page, pageIndex));
                }
            }
        }
        setNoteDirtyOnly(true);
        // The target page's background is loaded with true, and the neighbours below with false.
        loadPageBackground(page, shapeMatrix, true);

        // The previous neighbour exists only from index 1 up. The next one is loaded only when
        // getPage returns a page for pageIndex + 1.
        if (pageIndex - 1 >= 0) {
            Page last = getPage(pageIndex - 1);
            if (last != null) {
                loadPageBackground(last, shapeMatrix, false);
            }
        }
        Page next = getPage(pageIndex + 1);
        if (next != null) {
            loadPageBackground(next, shapeMatrix, false);
        }

        // The index is set only after the backgrounds are requested, and the page-change event
        // fires last with false.
        setCurrentPageIndex(pageIndex);

        triggerPageChangeEvent(false);
    }

    public void setPageRecycle(boolean isRecycle) {
        this.pageRecycle = isRecycle;
    }

    public void setPageUniqueMode(boolean isFixedScale) {
        this.isFixedScale = isFixedScale;
    }

    public void setPanelNetManager(PanelNetManager panelNetManager) {
        this.netManager = panelNetManager;
    }

    /**
     * Stores the enum's ordinal, so reordering SmartMode constants changes what existing saved
     * values mean. The same applies to setPenPressureMode.
     */
    public void setPenButtonMode(SmartMode penButtonMode) {
        noteUserData.setPenButtonEraseMode(penButtonMode.ordinal());
    }

    /**
     * In mode 5 only the field is updated. In other modes the one-argument setPenColor is also
     * run. The boolean parameter takes part in neither path.
     */
    public void setPenColor(int penColor, boolean temp) {

        if (getMode() == 5) {
            this.penColor = penColor;
            return;
        }
        this.penColor = penColor;
        setPenColor(penColor);
    }

    public void setPenCurveLevel(int penCurveLevel) {
        noteUserData.setPenCurveLevel(penCurveLevel);
    }

    public void setPenPressureMode(SmartMode penPressureMode) {
        noteUserData.setPenPressureEraseMode(penPressureMode.ordinal());
    }

    public void setPenScale(float penStdSize) {
        this.penScale = penStdSize;
    }

    public void setPenWidth(float penWidth) {
        this.penSize = penWidth;
    }

    /**
     * Returns this so configuration calls can be chained; setShowFullOffice and setSignelVersion
     * do the same.
     */
    public PanelManager setPhone(boolean lay) {
        this.useNewUmengKey = lay;
        return this;
    }

    public void setPressureEraseSize(boolean pressureEraseSize) {
        noteUserData.setPressureSize(pressureEraseSize);
    }

    public void setPressureEraserThreshold(float pressureThreshold) {
        noteUserData.setPressureEraseThreshold(pressureThreshold);
    }

    public void setRemoveAfterUp(boolean removeAfterUp) {
        this.removeAfterUp = removeAfterUp;
    }

    /**
     * Every current page's search state is reset, so results found with the previous pattern are
     * not kept.
     */
    public void setSearchPattern(String path) {
        searchPattern = path;
        for (Page page : getCurrentPages()) {
            page.resetSearch();
        }
    }

    /**
     * Replaces the selector's selection with this single material, marked as selected. When
     * perform is set and a touch is in progress, status 6 is set and a new ACTION_DOWN at the last
     * recorded action position is fed through onTouch. This starts touch handling over with the
     * new selection; resetActionDone and setDrawSelector(false) run before it. The padded material
     * rectangle is redrawn in every case.
     */
    public void setSelectMaterial(Material material, boolean perform) {
        List<Material> materials = new ArrayList<>();
        materials.add(material);
        material.setSelected(true);
        selector.selectMaterials(materials, false);
        if (perform && isTouching()) {
            setStatus(6);
            MotionEvent motionEvent = MotionEvent.obtain(
                    Utils.currentTime(), Utils.currentTime(),
                    MotionEvent.ACTION_DOWN,
                    actionManager.getLastX(), actionManager.getLastY(), 0);
            resetActionDone();
            setDrawSelector(false);
            onTouch(motionEvent);
        }

        reDrawWidthPadding(material.rect());
    }

    /**
     * Image.setTintColor is a static call, so the tint applies to images in every panel, not only
     * this one.
     */
    public void setSelectedEdgeColor(int color) {
        this.defaultPenColor = color;
        Image.setTintColor(color);
    }

    public void setShapeSticky(boolean shapeSticky) {
        this.shapeSticky = shapeSticky;
    }

    public PanelManager setShowFullOffice(boolean flag) {
        showFullOffice = flag;
        return this;
    }


    /**
     * Sets the flag on this panel and, when one exists, on the other panel, keeping both in step.
     */
    public void setShowMaterials(boolean show) {
        isAnimating = show;
        PanelManager otherPanelManager = getOtherPanelManager();
        if (otherPanelManager != null) {
            otherPanelManager.isAnimating = show;
        }
    }

    public void setShowSearchHint(boolean showSearchHint) {
        this.showSearchHint = showSearchHint;
    }

    public void setSideView(View sideView) {
        this.overlayView = sideView;
    }

    public PanelManager setSignelVersion(boolean drawEnabled) {
        this.drawingEnabled = drawEnabled;
        return this;
    }

    public boolean setStatus(int toStatus) {
        return setStatus(toStatus, false);
    }

    /**
     * A static field, so the sizes are shared by all PanelManager instances.
     */
    public void setStdEraseSize(float[][] sizes) {
        PanelManager.eraseStdSizes = sizes;
    }

    public void setStop(boolean stop1) {
        this.stop = stop1;
    }

    public void setStopAcc(boolean stop1) {
        this.stopAcc = stop1;
    }

    public void setStrokeAlpha(int alpha) {
        this.defaultOpacity = alpha;
    }

    public void setSubMode(int subMode) {
        this.subMode = subMode;
    }

    public void setSubPenType(int penType) {
        this.subPenType = penType;
    }

    public void setSupportEraseDraw(boolean draw) {
        this.supportEraseDraw = draw;
    }

    public void setSupportLongPressedSelected(boolean bSupport) {
        this.supportLongPressedSelected = bSupport;
    }

    public void setSupportMultiFingerMoveImage(boolean supportMultiFingerMoveImage) {
        this.multiFingerMoveEnabled = supportMultiFingerMoveImage;
    }

    public void setSupportMutltiPen(boolean supportMultiPen) {
        this.supportMultiPen = supportMultiPen;
    }

    public void setSupportSizeErase(boolean supportSizeErase) {
        this.supportSizeErase = supportSizeErase;
    }

    public boolean setTemplateName(String from, String to) {
        return lastNoteManager.renameTemplate(from, to);
    }

    public void setTextSticky(boolean textSticky) {
        this.textSticky = textSticky;
    }

    public void setTouchOffsetX(int touchOffsetX) {
        this.touchOffsetX = touchOffsetX;
    }

    public void setTouchOffsetY(int touchOffsetY) {
        this.touchOffsetY = touchOffsetY;
    }

    /**
     * Only enabling clears the background canvas, and only when it exists. CLEAR mode zeroes
     * colour and alpha. Disabling leaves the canvas unchanged.
     */
    public void setTransparentBackground(boolean transparentBackground) {
        this.freeing = transparentBackground;
        if (transparentBackground && backgroundCanvas != null) {
            getBackgroundCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    public void setTripleFlash(boolean tripleFlash) {
        this.tripleFlash = tripleFlash;
    }

    public void setUserId(String userId) {
        currentPageId = userId;
    }

    /**
     * The version is written to the note and repeated on each of its pages.
     */
    public void setVersion(Note note, int version) {
        note.version = version;
        for (Page page : note.pages) {
            page.setVersion(version);
        }
    }

    /**
     * Setting the same view again returns early, skipping the invalidate and refresh-rate lookup.
     * When the context is an Activity, the display refresh rate is stored in refreshRate and
     * passed to PathPrediction.
     */
    public void setView(PanelGlView view) {
        if (this.glView == view)
            return;

        this.glView = view;
        if (view != null)
            this.glView.postInvalidate();

        if (context != null && context instanceof Activity) {
            float rate = ((Activity) context).getWindowManager().getDefaultDisplay().getRefreshRate();
            PathPrediction.setRefreshRate(
                    refreshRate = rate
            );
        }
    }

    /**
     * Toast.makeText needs a thread with a Looper, normally the UI thread. showTostOnUi below
     * posts the work there for callers on other threads.
     */
    public void showTost(int resource) {
        Toast.makeText(getContext(), resource, Toast.LENGTH_SHORT).show();
    }

    public void showTostOnUi(int resource) {
        Utils.runInUIThread((context) -> showToastResource(resource, context));
    }

    /**
     * Marks the background as cleared and sets stop on each rebuild thread while holding the
     * list's lock, so the list cannot change during the loop. It then drops queued messages of
     * kind 24.
     */
    public void stopReDrawBitmap() {
        this.backgroundCleared = true;
        synchronized (rebuildScreenThreads) {
            for (RebuildScreenThread reDrawThread : rebuildScreenThreads) {
                reDrawThread.stop = true;
            }
        }
        messageHandler.removeMessages(24);
    }

    /**
     * A null page returns false. The old matrix is copied before getMatrix's object is overwritten
     * in place. Without the copy the comparison would always see equal matrices. The result is
     * true when the fit actually moved or scaled the page.
     */
    public boolean suitFixedPage(Page page, int pageIndex) {
        if (page == null) {
            return false;
        }

        ShapeMatrix last = new ShapeMatrix(page.getMatrix(this));
        ShapeMatrix next = getSuitFixedPageMatrix(getDocument(page), page, pageIndex);
        page.getMatrix(this).set(next);
        return !last.mathEquals(next);
    }

    /**
     * These suit methods hand the work and the boolean result to MaterialLinkHelper.
     * suitPageToCenter passes false for both of its extra flags.
     */
    public boolean suitLeftBottomPage(int pageIndex, ShapeMatrix matrix) {
        return MaterialLinkHelper.suitLeftBottomPage(this, pageIndex, matrix);
    }

    public boolean suitLeftPage(int pageIndex, ShapeMatrix matrix) {
        return MaterialLinkHelper.suitLeftPage(this, pageIndex, matrix);
    }

    public boolean suitLeftTopPage(int pageIndex, ShapeMatrix matrix) {
        return MaterialLinkHelper.suitLeftTopPage(this, pageIndex, matrix);
    }

    public boolean suitPageToCenter(int pageIndex) {
        return MaterialLinkHelper.suitPageToCenter(this, pageIndex, false, false);
    }

    public boolean suitRightPage(int pageIndex, ShapeMatrix matrix) {
        return MaterialLinkHelper.suitRightPage(this, pageIndex, matrix);
    }

    /**
     * Lists the network items for the PDF directory after removeNoteDir has transformed the path.
     */
    public void syncPdfDir(NetClient netClient) {
        netClient.listItemsFromNet(removeNoteDir(PDF_DOC_DIR));
    }

    /**
     * Synchronized on this panel, so concurrent callers run the full redraw one at a time.
     */
    public synchronized void syncReDraw() {
        reDraw(true);
    }

    /**
     * Draws nothing if no cached bitmap exists. The matrix scales first, then translates by the
     * negative offset, the same mapping as toScreenPosX. With scale 2 and offsetX 100, bitmap x 60
     * lands at 2*60-100 = 20. last starts as identity, so concatenating start leaves it equal to
     * start.
     */
    void drawCachedBitmap(Page page, Canvas canvas, ShapeMatrix matrix) {
        Bitmap originBmp = actionRecorder.getPageBitmap(this, getNoteInfo(), page);
        if (originBmp != null) {
            ShapeMatrix mySholeMatrix = new ShapeMatrix(matrix);
            Matrix start = new Matrix();
            Matrix last = new Matrix();
            start.reset();
            start.setTranslate(-mySholeMatrix.offsetX, -mySholeMatrix.offsetY);
            start.preScale(mySholeMatrix.scaleX, mySholeMatrix.scaleY);
            last.postConcat(start);
            canvas.drawBitmap(originBmp, last, null);
        }
    }

    void setInternalMode(boolean internalMode) {
        this.internalMode = internalMode;
    }

    /**
     * Inverse of toScreenPosX. With offsetX 100 and scale 2, screen x 20 gives (100+20)/2 = 60. A
     * scale of 0 yields an infinite or NaN result.
     */
    public float toImagePosX(float x1) {
        return (getShapeMatrix().offsetX + x1) / getScale();
    }

    public float toImagePosY(float y1) {
        return (getShapeMatrix().offsetY + y1) / getScale();
    }

    /**
     * Converts a screen length to an image length using scale only; the offset does not apply to
     * lengths.
     */
    public float toImageWidth(float width) {
        return width / getScale();
    }

    /**
     * Image x 60 at scale 2 and offsetX 100 gives 60*2-100 = 20, matching the bitmap mapping in
     * drawCachedBitmap.
     */
    public float toScreenPosX(float imagePosX) {
        return imagePosX * getScale() - getShapeMatrix().offsetX;
    }

    public float toScreenPosY(float imagePosY) {
        return imagePosY * getScale() - getShapeMatrix().offsetY;
    }

    public float toScreenWidth(float width) {
        return width * getScale();
    }

    /**
     * Alternates between the two pen action types. A fresh instance is created each time, so
     * nothing from the previous pen carries over, and initPaintBase runs on it before it is used.
     */
    public void togglePen() {
        if (currentPen instanceof FunPenAction) {
            currentPen = new PenAction();
        } else {
            currentPen = new FunPenAction(null);
        }
        currentPen.initPaintBase();
    }

    public void triggerActionChanged() {
        notifyActionChanged(true);
    }

    public void triggerPageChangeEvent() {
        triggerPageChangeEvent(true);
    }

    // Marks at the bottom are drawn in darken mode; on pages that draw marks last,
    // those pens and shapes are collected and drawn after all other materials.
    void drawMaterials(Canvas canvas, ShapeMatrix matrix, List<Material> materials, Rect rect, boolean drawAll, Page page) {
        // A single paint with DARKEN mode is shared by all bottom-mark pens. setupPaint
        // reconfigures it per pen. DARKEN keeps the darker of source and destination in each
        // channel.
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        List<Material> deferred = new ArrayList<>();
        boolean drawMarksLast = page.drawsMarksLast();
        for (Material material : materials) {
            // Selectors are always skipped. Since && binds tighter than ||, the rectangle filter
            // applies only when drawAll is false and rect is non-null. With a null rect, every
            // non-selector material is drawn.
            if (material instanceof Selector || !drawAll && rect != null && !material.intersect(rect)) {
                continue;
            }
            // loadOffice is saved and restored around the draw, so drawing here leaves that flag
            // as it was. The continue also skips the drawImmediate handling below.
            if (material instanceof OfficeMaterial) {
                OfficeMaterial officeMaterial = (OfficeMaterial) material;
                boolean loadOffice = officeMaterial.loadOffice;
                officeMaterial.draw(canvas, matrix);
                officeMaterial.loadOffice = loadOffice;
                continue;
            }
            // drawImmediate is forced true for this draw and restored on the last line of the
            // loop. Deferred materials are drawn later, after their own flag has been restored.
            boolean drawImmediate = material.isDrawImmediate();
            material.setDrawImmediate(true);
            // Only materials that are both marks and at the bottom use darken mode or deferral.
            // Other bottom marks draw normally, and ShapeTool marks are drawn with true.
            if (material.isMark() && material.isBottom()) {
                if (material instanceof Pen) {
                    if (drawMarksLast) {
                        deferred.add(material);
                    } else {
                        Pen pen = (Pen) material;
                        Pen.setupPaint(pen.getStyle(), paint);
                        pen.drawWithPaint(canvas, matrix, paint);
                    }
                } else if (material instanceof ShapeTool) {
                    if (drawMarksLast) {
                        deferred.add(material);
                    } else {
                        ((ShapeTool) material).draw(canvas, matrix, true);
                    }
                } else {
                    material.draw(canvas, matrix);
                }
            } else {
                material.draw(canvas, matrix);
            }
            material.setDrawImmediate(drawImmediate);
        }
        // Deferred marks are drawn in their original list order, on top of everything drawn in the
        // first pass.
        for (Material material : deferred) {
            if (material instanceof Pen) {
                Pen pen = (Pen) material;
                Pen.setupPaint(pen.getStyle(), paint);
                pen.drawWithPaint(canvas, matrix, paint);
                continue;
            }
            if (material instanceof ShapeTool) {
                ((ShapeTool) material).draw(canvas, matrix, true);
                continue;
            }
            material.draw(canvas, matrix);
        }
    }

    public interface JumpLinkerListener {
        void onJumpOther(float x, float y, LinkInfo link);
    }

    /**
     * Both methods receive the panel and the page index of the tap.
     */
    public interface MultiTapListener {
        boolean canHandleTap(PanelManager panelManager, int pageIndex);

        boolean onTapListener(PanelManager panelManager, int pageIndex);
    }

    public interface NoteLocationListener {
        void onChanged(NoteLocation2 l);
    }

    public interface OnActionChangedListener {
        /**
         * Reports action changes together with the panel and two integer codes.
         */
        void onActionChanged(PanelManager panelManager, int API, int eventCode);
    }

    public interface OnBusyListener {
        void onBusyListener(boolean isBusy);
    }

    public interface OnDoubleClickListener {
        boolean onDoubleClick(float x, float y);
    }

    public interface OnDrawEventListener {
        void onDrawEventListener(Rect rect);
    }

    public interface OnEditTextListener {
        void onEditText(Text text, int eventCode);
    }

    /**
     * data holds serializable objects, and others carries any extra value for the event type.
     */
    public interface OnEventListener {

        void onEvent(int type, List<? extends ObjectSerializable> data, Object others);
    }

    public interface OnLongPressedListener {
        boolean onLongPressed(MotionEvent e);
    }


    public interface OnModeChangedListener {
        void onModeChanged(int old, int mode);
    }

    public interface OnPageChangedListener {
        void onPageChanged(PanelManager panelManager, int pageIndex);
    }

    public interface OnSaveRestoreProgressListener {
        void onSaveRestoreProgress(int progress);
    }

    public interface OnScaleChangedListener {
        void onScaleChangedListener(float scale);
    }

    /**
     * Scroll progress is reported in three stages: while scrolling, with the visible rectangle,
     * when the state changes, and at the end.
     */
    public interface OnScrollListener {
        void onScrollEnd(PanelManager panelManager, ScrollEndState state);

        void onScrollStateChanged(PanelManager panelManager, ScrollState state);

        void onScrolling(PanelManager panelManager, RectF rectF);
    }

    /**
     * Covers the selection lifecycle from press through move and release, plus content-menu
     * requests and text-selection results.
     */
    public interface OnSelectMoveListener {
        void hideContentMenu();

        void onContentMenu(float x, float y);

        void onSelectArea(Rect r);

        void onSelectDown();

        void onSelectMove(Rect r);

        void onSelectRelease(Rect r);

        void onSelectText(Rect r, String testc, boolean isLeft);
    }

    public interface OnStatusChangedListener {
        void onStatusChangedListener(int eventCode);
    }

    public interface OnTouchListener {
        void onTouchListener(PanelManager panelManager, MotionEvent ev);
    }

    public interface OnUpgradeProListener {
        void onUpgradePro();
    }

    public interface OnViewScrollListener {
        void onScrolling(float x, float y, float dirtyLeft, float dirtyTop, float dirtyRight, float dirtyBottom);
    }

    /**
     * Gson reads and writes each constant as the quoted number in its annotation, which matches
     * the value used by get and toValue.
     */
    public enum PenType {

        @SerializedName("0")
        TYPE_STEEL_PEN,

        @SerializedName("1")
        TYPE_NITE_WRITER,

        @SerializedName("2")
        TYPE_BRUSH,

        @SerializedName("3")
        TYPE_LASER,

        @SerializedName("4")
        TYPE_LASER_LINE;


        /**
         * Values without a case, including 0, negatives and anything above 4, fall back to
         * TYPE_STEEL_PEN.
         */
        public static PenType get(int value) {
            switch (value) {
                case 1:
                    return TYPE_NITE_WRITER;
                case 2:
                    return TYPE_BRUSH;
                case 3:
                    return TYPE_LASER;
                case 4:
                    return TYPE_LASER_LINE;
            }
            return TYPE_STEEL_PEN;
        }

        /**
         * Inverse of get: TYPE_LASER gives 3, and get(3) gives TYPE_LASER back. A new constant
         * needs a matching entry here, in get and in its SerializedName.
         */
        public int toValue() {
            if (this == TYPE_BRUSH) return 2;
            if (this == TYPE_NITE_WRITER) return 1;
            if (this == TYPE_LASER) return 3;
            if (this == TYPE_LASER_LINE) return 4;
            return 0;
        }
    }

}
