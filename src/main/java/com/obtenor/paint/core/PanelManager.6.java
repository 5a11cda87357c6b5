/*
 * Keeps the state of one drawing panel and passes its work to helper classes. That state covers
 * pen defaults, selection actions, listeners, and the offscreen bitmaps and canvases. Touch,
 * selection, scroll and draw events come in through the handle methods. Each one is passed to its
 * listener only when that listener is set. Room events go through the net manager only while in a
 * room. init must run before drawing: the first call reads display metrics and allocates the page,
 * edge, cache, background and material bitmaps, and later calls only reset state and resize. Pen
 * width and stroke alpha come from this panel or a linked side panel in mode 5, and from the
 * touch-event manager in other modes.
 */
package com.obtenor.paint.core;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PasteAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.io.DrawConfig;
import com.obtenor.paint.io.StartupTasks;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.pen.BasePen;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.serializable.ObjectSerializable;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.PanelGlView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.libreoffice.kit.LibreOfficeKit;
import org.libreoffice.paint.action.InsertOfficeAction;
import org.libreoffice.paint.drawable.PPTMaterial;
import org.libreoffice.paint.drawable.PdfMaterial;
import org.libreoffice.paint.drawable.WordMaterial;

public class PanelManager {
    /**
     * Not set in this code; hasNetPens calls isEmpty on it with no null check, so it must be
     * assigned before that call.
     */
    List<FunPen> funPens;


    public enum WorkMode {
        normal,
        templateEditing,
        reading,
    }

    /**
     * getSwipeOrientation returns only VERTICAL or HORIZONTAL; CONTINUOUS is not produced there.
     */
    public enum SwipeOrientation {
        VERTICAL,
        HORIZONTAL,
        CONTINUOUS,
    }

    public interface OnScrollListener {
        void onScrolling(PanelManager panelManager, RectF scroll);
        void onScrollStateChanged(PanelManager panelManager, ScrollState state);
        void onScrollEnd(PanelManager panelManager, ScrollEndState state);
    }
    /**
     * handleOnScrollEnd forwards to this listener's onScrollEnd when it is non-null.
     */
    OnScrollListener scrollListener;

    /**
     * A non-null value means document text is selected; hasSelectedDocumentText and
     * getSelectedText test it for null.
     */
    DocumentSelectAction documentSelectAction;
    /**
     * A non-null value means an area is selected, which is exactly what hasSelectedArea reports.
     */
    AreaSelectAction areaSelectAction;

    // User info
    private String userId;

    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Together with penSize, returned by getStrokeAlpha and getPenWidth in mode 5 when no linked
     * side panel takes over.
     */
    private int defaultOpacity;
    /**
     * Reused as the selection edge color by getSelectedEdgeColor.
     */
    private int defaultPenColor;
    private float penSize;

    private boolean boardHidden;
    /**
     * When true, isAutoCovertToText returns false whatever the global setting says.
     */
    private boolean autoConvertDisabled;
    private WorkMode workMode;

    private String searchPattern;

    private boolean paused = false;
    private boolean actionDone = false;
    private boolean autoShape = false;    // Auto shape

    private boolean busy = false;
    private NoteUserData noteUserData = new NoteUserData();

    private MultiTapListener multiTapListener = null;
    private OnSelectMoveListener selectMoveListener = null;

    private boolean completedDraw = false;
    private boolean drawEnabled = true;

    private OnScaleChangedListener scaleChangedListener = null;

    private float scaleThreshold = 0.2f;
    /**
     * Starts at 5 and is returned unchanged by getStatus.
     */
    private int currentStatus = 5;
    private OnPageChangedListener pageChangedListener = null;

    /**
     * init replaces this with a canvas that uses drawFilter and draws into pageBitmap.
     */
    private Canvas canvas = new Canvas();
    /**
     * Allocated lazily by getWorkingCanvas at the current view size, and reallocated when that
     * size changes.
     */
    private Bitmap canvasBitmap = null;
    private Canvas workingCanvas = null;
    /**
     * Set to true on every getWorkingCanvas call, even when that call returns null.
     */
    boolean dirty = false;

    private Bitmap canvasBitmap2 = null;
    private Canvas canvas2 = null;

    private Canvas backgroundCanvas = null;

    private SurfaceHolder surfaceHolder = null;

    private int subMode = -1;
    private boolean initialized = false;

    private PanelGlView glView = null;
    private float refreshRate = 60;

    public float edgeScale = 3.0f;
    public float widthEdgeScale = 3.0f;
    PanelNetManager netManager = null;

    private boolean initDone = false;

    /**
     * Defaults that init overwrites with the real display metrics on its first call.
     */
    int displayWidth = 1920;
    int displayHeight = 1080;

    DrawConfig paintHelper = null;

    private PenTimingConfig actionManager = null;

    private SelectionManager drawingController = null;

    private MaterialManager materialManager = null;
    private BackgroundManager backgroundManager = null;
    /**
     * Constructed with this panel; init sets its zoom back to 1 at the end of setup.
     */
    private ActionHistory zoomHelper = new ActionHistory(this);
    private LastNoteManager lastNoteManager = new LastNoteManager(this);

    private Context context = null;

    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Starts with a null argument; init sets its paint base, color and width once the view size is
     * known.
     */
    private PenAction currentPen = new FunPenAction(null);
    private PenType penType = PenType.TYPE_STEEL_PEN;
    PaintFlagsDrawFilter drawFilter;

    private int subPenType = 0;

    private OnDrawEventListener drawEventListener = null;
    /**
     * handleDrawEventListener notifies the single drawEventListener first, then each entry here in
     * list order.
     */
    private List<OnDrawEventListener> drawEventListeners = new ArrayList<>();

    private boolean pendingRedraw = false;

    /**
     * Together with cacheBitmap, sized larger than the view by the edge margins that init derives
     * from edgeScale and widthEdgeScale.
     */
    Bitmap edgeBitmap1;
    Bitmap cacheBitmap;
    private Bitmap pageBitmap;
    private Bitmap backgroundBitmap2;

    private Bitmap materialCache;
    /**
     * When non-null, getSubPenType and isAutoShape return this panel's values instead of the local
     * fields.
     */
    public PanelManager mainPanelManager;

    /**
     * A 20 px default that init replaces with 40 dp converted to pixels.
     */
    private float clickSameMaxDistance = 20f;

    public Bitmap getPureBitmap(NoteInfo noteInfo, Page page, MoveShape moveShape) {
        return ClipHelper.getPureBitmap(this, noteInfo, page, moveShape);
    }

    public boolean isAutoCenter() {
        return noteUserData.isAutoCenter();
    }

    public float getRefreshRate() {
        return refreshRate;
    }

    /** Whether will use the text recognize function */
    public boolean isAutoCovertToText() {
        // The local flag is checked first, so a disabled panel never consults the global settings.
        if (autoConvertDisabled) {
            return false;
        }

        return getGlobalSettings().getAutoCovertToText();
    }

    static List<PanelManager> instances;

    public SwipeOrientation getSwipeOrientation() {
        // A stored value of 1 means horizontal; any other value, including 0, falls through to
        // vertical.
        if (noteUserData.getPanelSwipeOrientation() == 1) {
            return SwipeOrientation.HORIZONTAL;
        }
        return SwipeOrientation.VERTICAL;
    }

    public boolean isContinuousFixedPages() {
        return isFixedPageMode();
    }

    public int getTouchDownPage() {
        // In continuous fixed-page mode showing several pages, the page under the last touch-down
        // is used instead of the current page.
        if (isContinuousFixedPages() && !isSinglePageView()) {
            return touchDownPageIndex2;
        }

        return getCurrentPageIndex();
    }

    public void handleAreaMenu(Rect rect) {
        if (selectMoveListener != null) {
            selectMoveListener.onSelectArea(rect);
        }
    }

    /**
     * Stays -1 until a touch-down records a page.
     */
    int touchDownPageIndex2 = -1;

    private int lastPageIndex = -1;

    void setLastPageIndex(int index) {
        lastPageIndex = index;
    }

    public void handleOnScrollEnd(ScrollEndState state) {
        if (scrollListener != null) {
            scrollListener.onScrollEnd(this, state);
        }
    }

    public void handleOnScaleChanged() {
        if (scaleChangedListener != null) {
            scaleChangedListener.onScaleChangedListener(getScale());
        }
    }

    public enum ScrollEndState {
        top, halfTop, bottom, halfBottom, middle
    }

    public float getPenWidth() {
        // In mode 5, a side panel whose partner has link-zoom on takes the partner's width.
        // Otherwise it uses its own penSize. Thanks to short-circuiting, the partner is
        // dereferenced only when isSidePanelManager is true.
        if (getMode() == 5) {
            PanelManager panelManager = getOtherPanelManager();
            if (isSidePanelManager() && panelManager.isLinkZoom()) {
                return panelManager.getPenWidth();
            }
            return penSize;
        } else {
            // Outside mode 5, the touch-event manager decides the width, so it must already be
            // set.
            return getTouchEventManager().getPenWidth();
        }
    }

    /**
     * Holds a rectangle and scale factor for getPureBitmap; toString prints both for logging.
     */
    public static class MoveShape {
        public Rect rect = new Rect();
        public float scale;

        @Override
        public String toString() {
            return "MoveShape: " + rect + ", scale: " + scale;
        }
    }

    public static int DEFAULT_BACKGROUND_COLOR = 0xFF333B3E;



    /**
     * These three accessors delegate to drawingController, which starts null, so it must be
     * assigned before they are called.
     */
    public SelectAction getSelectAction() {
        return drawingController.getSelectAction();
    }

    public SelectionManager getSelectionManager() {
        return drawingController;
    }

    public List<Material> getSelectedMaterials() {
        return drawingController.getSelectedMaterials();
    }

    public String getTemplateFile() {
        return getNotePath();
    }

    public String getTemplateName(String notePath) {
        return lastNoteManager.getTemplateName(notePath);
    }

    public boolean isClickLinkJump() {
        return noteUserData.isClick4Jump();
    }

    public void handleMultiTap(int tapCount) {
        if (multiTapListener != null) {
            multiTapListener.onTapListener(this, tapCount);
        }
    }

    public boolean hasNetErase() {
        // False when there is no net manager, so solo panels never report net erasures.
        return (netManager != null) && (!netManager.getNetEraseRects().isEmpty());
    }

    public boolean hasNetPens() {
        return (!funPens.isEmpty());
    }

    public void handleSingleClick(float x, float y) {
        // Single clicks are handled as link clicks only when cover marking or click-to-jump is
        // enabled; otherwise they are ignored here.
        if (getNoteUserData().isCoverMark() || isClickLinkJump()) {
            handleClickLink(x, y);
        }
    }

    public boolean isCompletedDraw() {
        return completedDraw;
    }

    public float getPressureEraserThreshold() {
        return noteUserData.getPressureEraseThreshold();
    }

    public ShapeMatrix getSuitScaleShapeMatrix(Page page, float scale) {
        return MaterialLinkHelper.getSuitScaleShapeMatrix(this, page, scale);
    }

    public ShapeMatrix getSuitFixedPageMatrix(PageContainer container, Page page, int index, int width, int height) {
        return MaterialLinkHelper.getSuitFixedPageMatrix(this, container, page, index, width, height, true);
    }

    public boolean hasSelectedArea() {
        return areaSelectAction != null;
    }

    public boolean hasSelectedDocumentText() {
        return documentSelectAction != null;
    }

    public interface MultiTapListener {
        boolean canHandleTap(PanelManager panelManager, int count);
        boolean onTapListener(PanelManager panelManager, int count);
    }

    public String getUserId() {
        return userId;
    }

    public void handleSelectedText(Rect rect, String selectedText, boolean isOCR) {
        if (selectMoveListener != null) {
            selectMoveListener.onSelectText(rect, selectedText, isOCR);
        }
    }

    public void handleSelectedDown() {
        if (selectMoveListener != null) {
            selectMoveListener.onSelectDown();
        }
    }

    public void handleSelectedMove(Rect submitRect) {
        // The paste offset matrix is reset before the listener runs, so each drag starts a paste
        // from a fresh offset.
        PasteAction.resetOffsetShapeMatrix();
        if (selectMoveListener != null) {
            selectMoveListener.onSelectMove(submitRect);
        }
    }

    public void handleSelectedReleaseWithoutSetPage(Rect submitRect) {
        if (selectMoveListener != null) {
            selectMoveListener.onSelectRelease(submitRect);
        }
    }

    public void handleSelectedRelease(Rect submitRect) {
        // In continuous fixed-page mode with a selection, the current page first switches to the
        // touch-down page. The listener then sees the page where the selection started.
        if (isContinuousFixedPages() && isSelected()) {
            setPageAndDirty(getTouchDownPage());
        }
        handleSelectedReleaseWithoutSetPage(submitRect);
    }

    public void hideSelectedMenu() {
        if (selectMoveListener != null) {
            selectMoveListener.hideContentMenu();
        }
    }

    public void handleSelectedMenu(float x, float y) {
        if (selectMoveListener != null) {
            selectMoveListener.onContentMenu(x, y);
        }
    }

    public static interface OnSelectMoveListener {
        void onSelectDown();
        void onSelectMove(Rect submitRect);
        void onSelectRelease(Rect submitRect);
        void onContentMenu(float x, float y);
        void hideContentMenu();
        void onSelectArea(Rect rect);
        void onSelectText(Rect rect, String text, boolean isOcrText);
    }

    public int getSelectedEdgeColor() {
        return defaultPenColor;
    }

    public String getSelectedText() {
        // Returns null when no document selection exists, rather than an empty string.
        if (this.documentSelectAction == null) {
            return null;
        }

        return this.documentSelectAction.getDocumentSelector().getSelectedText();
    }

    public void handleDrawEventListener(Rect rect) {
        if (drawEventListener != null) {
            drawEventListener.onDrawEventListener(rect);
        }

        for (OnDrawEventListener listener: drawEventListeners) {
            listener.onDrawEventListener(rect);
        }
    }

    public interface OnScaleChangedListener {
        void onScaleChangedListener(float scale);
    }

    public interface OnDrawEventListener {
        void onDrawEventListener(Rect submitRect);
    }

    public void handleEventListener(int action, List<? extends ObjectSerializable> objectSerializables, Object sourceItem) {
        // Outside a room nothing is forwarded. Inside one, forwarding also requires a net manager.
        if (!isInRoom()) {
            return;
        }

        if (netManager != null) {
            netManager.handleEventListener(action, objectSerializables, sourceItem);
        }
    }

    public String getSearchPattern() {
        return searchPattern;
    }

    public boolean hasPasteMaterial() {
        // Decided only by whether the temporary paste file exists on disk, not by its contents.
        return new File(PASTER_MATERIALS_TEMP_FILE_PATH()).exists();
    }

    public boolean hasPastePage() {
        return PanelManagerPageExtend.hasPastePage();
    }

    public boolean hasPassword() {
        // A null or empty password both count as having no password.
        return getNote().password != null && !getNote().password.isEmpty();
    }

    public boolean isBeyondPaper() {
        return noteUserData.isBeyondPaper();
    }

    public int getStrokeAlpha() {
        // Resolved the same way as getPenWidth: a linked partner's opacity in mode 5 for a side
        // panel, otherwise this panel's own, and the touch-event manager outside mode 5.
        if (getMode() == 5) {
            PanelManager panelManager = getOtherPanelManager();
            if (isSidePanelManager() && panelManager.isLinkZoom()) {
                return panelManager.defaultOpacity;
            }
            return defaultOpacity;
        } else {
            return getTouchEventManager().getStrokeAlpha();
        }
    }

    public void hideBoard(boolean hide) {
        // The screen is redrawn at once, so the board shows or hides without waiting for another
        // event.
        boardHidden = hide;
        drawScreen();
    }

    public float getScreenHeight() {
        Page page = getCurrentPage();
        if (page != null) {
            // The current page's fixed height is multiplied by the page count. For example, a 1000
            // px page with 5 pages gives 5000. With no current page the result is 0.
            return getFixedPageHeight(page, getCurrentPageIndex()) * pageCount();
        }
        return 0;
    }

    public int getSubMode() {
        return subMode;
    }

    public int getSubPenType() {
        if (mainPanelManager != null) {
            return mainPanelManager.getSubPenType();
        }

        // A panel linked to a main panel always reports the main panel's sub pen type.
        return subPenType;
    }

    public Selector getSelector() {
        return drawingController.getSelector();
    }

    public int getRoleIndex() {
        if (netManager == null) {
            return 0;
        }
        return netManager.getRoleIndex();
    }

    public BasePen getRunningPen() {
        // The first pen of the active action is treated as the running pen; an action with no pens
        // gives null.
        List<BasePen> pens = getActivePenAction().getPens();
        if (pens.size() >= 1) {
            return pens.get(0);
        }
        return null;
    }

    public final float getScale() {
        // Only the horizontal scale is read, so uniform scaling is assumed.
        return getShapeMatrix().scaleX;
    }

    public Bitmap getScreenBitmap(int pageIndex, Bitmap bitmap, int width, int height) {
        // The preview is rendered from the current view dimensions into the requested width and
        // height.
        return getPagePreview(getNoteInfo(), getPage(pageIndex), bitmap, width, height, viewWidth, viewHeight);
    }

    public int getStatus() {
        return currentStatus;
    }

    public Bitmap getSuitBitmap(int pageIndex, Bitmap bitmap, int width, int height, boolean withBackground, boolean highQuality) {
        return ClipHelper.getSuitBitmap(this, pageIndex, bitmap, width, height, withBackground, highQuality);
    }

    public PenTimingConfig getTouchEventManager() {
        return actionManager;
    }

    public PanelGlView getView() {
        return glView;
    }

    public int getWidth() {
        return viewWidth;
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    public Bitmap getWorkingBitmap() {
        return canvasBitmap;
    }

    public Bitmap getWorkingBitmap2() {
        return canvasBitmap2;
    }

    public Canvas getWorkingCanvas() {
        // The panel is marked dirty before any allocation, so callers that get null still leave it
        // dirty.
        dirty = true;
        if (workingCanvas == null) {
            workingCanvas = new Canvas();
        }
        // With no known view size, the canvas is returned without a bitmap attached.
        if (viewWidth > 0 && viewHeight > 0) {
            try {
                // The bitmap is rebuilt whenever its size differs from the view. For example,
                // after rotating from 1920x1080 to 1080x1920 the old bitmap is recycled and a
                // 1080x1920 one is attached.
                if (canvasBitmap == null || canvasBitmap.getWidth() != viewWidth || canvasBitmap.getHeight() != viewHeight) {
                    // The isRecycled check avoids recycling a bitmap twice.
                    if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
                        canvasBitmap.recycle();
                    }
                    canvasBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                    workingCanvas.setBitmap(canvasBitmap);
                }
            } catch (OutOfMemoryError e) {
                // On out-of-memory the canvas is dropped, so the next call builds a fresh canvas
                // and retries the allocation.
                workingCanvas = null;
                return null;
            }
            return workingCanvas;
        }
        return workingCanvas;
    }

    public Canvas getWorkingCanvas2() {
        // Same allocation logic as getWorkingCanvas, for the second buffer, but without touching
        // the dirty flag.
        if (canvas2 == null) {
            canvas2 = new Canvas();
        }
        if (viewWidth > 0 && viewHeight > 0) {
            try {
                if (canvasBitmap2 == null || canvasBitmap2.getWidth() != viewWidth || canvasBitmap2.getHeight() != viewHeight) {
                    if (canvasBitmap2 != null && !canvasBitmap2.isRecycled()) {
                        canvasBitmap2.recycle();
                    }
                    canvasBitmap2 = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                    canvas2.setBitmap(canvasBitmap2);
                }
            } catch (OutOfMemoryError e) {
                canvas2 = null;
                return null;
            }
            return canvas2;
        }
        return canvas2;
    }

    public int indexOfPages(Page page) {
        return getCurrentPages().indexOf(page);
    }

    public void init(SurfaceHolder surfaceHolder, int viewWidth, int viewHeight) {
        this.surfaceHolder = surfaceHolder;

        // The paint helper is created once and kept across repeated init calls.
        if (paintHelper == null) {
            paintHelper = new DrawConfig(this);
        }

        // Repeated init calls only reset state and resize to the new size. The bitmaps are not
        // allocated again.
        if (initDone) {
            initState();
            reSize(viewWidth, viewHeight);
            return;
        }

        initDone = true;

        // Registered only on the first call, so a panel appears once in the opened list.
        addOpenedPanel(this);

        long startTime = System.currentTimeMillis();

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics reports the full display size, including system decoration areas.
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        displayWidth = dm.widthPixels;
        displayHeight = dm.heightPixels;

        // A non-positive width or height falls back to the display size. The adjusted values are
        // used below before being stored in the fields.
        if (viewWidth <= 0) viewWidth = displayWidth;
        if (viewHeight <= 0) viewHeight = displayHeight;

        XLog.dbg("PanelManager init 1.0.1, 2022-10-24-09:06:17");
        // An aspect ratio above 1.3 in either direction gives a width divisor of 4, otherwise 2;
        // the height divisor is always 2. At 1920x1080, margins are 1920/4=480 and 1080/2=540, so
        // the edge bitmap is 2400x1620.
        if (viewHeight > viewWidth * 1.3f) {
            edgeScale = 2;
            widthEdgeScale = 4;
        } else if (viewWidth > 1.3f * viewHeight) {
            edgeScale = 2;
            widthEdgeScale = 4;
        } else {
            edgeScale = 2;
            widthEdgeScale = 2;
        }

        edgeBitmap1 = Bitmap.createBitmap((int) (viewWidth/widthEdgeScale) + viewWidth, (int) (viewHeight/edgeScale) + viewHeight, Bitmap.Config.ARGB_8888);
        cacheBitmap = Bitmap.createBitmap((int) (viewWidth/widthEdgeScale) + viewWidth, (int) (viewHeight/edgeScale) + viewHeight, Bitmap.Config.ARGB_8888);

        // The canvas is recreated so that drawFilter applies before pageBitmap is attached.
        canvas = new Canvas();
        canvas.setDrawFilter(drawFilter);

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        pageBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(pageBitmap);

        // The pen's color and width are read through getPenColor and getPenWidth. Outside mode 5
        // these read the touch-event manager, so it must be set before init.
        currentPen.initPaintBase();
        currentPen.setPenColor(getPenColor());
        currentPen.setPenWidth(getPenWidth());
        EraseAction.init();

        backgroundCanvas = new Canvas();
        backgroundBitmap2 = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        backgroundCanvas.setBitmap(backgroundBitmap2);

        materialCache = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

        // This dereferences backgroundManager, so it must be assigned before init when the default
        // background is not movable.
        if (!isDefaultBackgroundMovable()) {
            backgroundManager.setBackgroundColor(DEFAULT_BACKGROUND_COLOR, false, false);
        }

        if (isTransparentBackground()) {
            // A transparent panel clears its background buffer so that whatever lies below shows
            // through.
            backgroundCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }

        // Set before the image, pen and paste setup that follow, so they see an initialized panel.
        initialized = true;

        setMaxImage(this.viewWidth, this.viewHeight);
        PenAction.init(this.viewWidth, this.viewHeight);
        PasteAction.resetOffsetShapeMatrix();

        initState();

        // Transparent panels run their runtime setup on the calling thread; others start the
        // environment task on a new thread.
        if (isTransparentBackground()) {
            initRuntime();
        } else {
            Utils.runInNewThread(100, param -> initEnvironmentTask(param));
        }

        // The background is drawn only when a page exists, but drawScreen always runs.
        if (getCurrentPage() != null) {
            drawBackground();
        }
        drawScreen();

        if (this.surfaceHolder != null) {
            // The surface buffer is fixed to the view size so it matches the bitmaps allocated
            // above.
            this.surfaceHolder.setFixedSize(this.viewWidth, this.viewHeight);
        }

        XLog.dbg("PanelManager: " + (System.currentTimeMillis() - startTime));

        // Creating the no-media files runs on a separate thread so it does not block init.
        Utils.runInNewThread((param) ->{
            createNoMediaFiles(param);
        });
        clickSameMaxDistance = Utils.dpiTopixel(context, 40);

        ProStateTracker.state = StartupTasks.INSTANCE.check(this);
        zoomHelper.setZoom(1f);
    }

    public boolean isActionDone() {
        return actionDone;
    }

    public boolean isAutoShape() {
        if (mainPanelManager != null) {
            return mainPanelManager.isAutoShape();
        }
        return autoShape;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isClear() {
        // A note with no pages also counts as clear, since the loop never runs.
        for (Page page : getCurrentPages()) {
            if (!page.layer.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean insertImage(String path, boolean sendEvent, float x, float y) {
        return MaterialLinkHelper.insertImage(this, path, sendEvent, x, y);
    }

    public Image insertImageWithBitmap(Bitmap bitmap, boolean sendEvent, float x, float y) {
        return insertImage(bitmap, sendEvent, x, y, null);
    }

    public MultiText insertLink(LinkInfo info, float x, float y, boolean sendEvent) {
        return MaterialLinkHelper.insertLink(this, info, x, y, sendEvent);
    }

    public void insertPPT(Activity activity, String path, boolean sendEvent) {
        // The material is inserted and recorded through addAction with an office insert action,
        // then drawn. It is sent to others only when sendEvent is true. insertPdf and insertWord
        // follow the same order.
        PPTMaterial material = new PPTMaterial(activity, this, path);
        addAction(materialManager.insertMaterial(material), new InsertOfficeAction(material));
        reDraw();
        if (sendEvent) {
            sendInsertPPTEvent(material);
        }
    }

    public void insertPdf(Activity activity, String path, boolean sendEvent) {
        PdfMaterial material = new PdfMaterial(activity, this, path);
        addAction(materialManager.insertMaterial(material), new InsertOfficeAction(material));
        reDraw();
        if (sendEvent) {
            sendInsertPdfEvent(material);
        }
    }

    public Text insertText(String text, float x, float y, float textSize, boolean autoSize, boolean sendEvent) {
        return MaterialLinkHelper.insertText(this, text, x, y, textSize, autoSize, sendEvent, true, true, false);
    }

    public void insertWord(Activity activity, String path, boolean sendEvent) {
        WordMaterial material = new WordMaterial(activity, this, path);
        addAction(materialManager.insertMaterial(material), new InsertOfficeAction(material));
        reDraw();
        if (sendEvent) {
            sendInsertWordEvent(material);
        }
    }

    public boolean hasOfficePlug() {
        // The plug counts as present if either the installed plug file is valid or a built-in one
        // exists.
        if (LibreOfficeKit.isPlugFileOk(context)) {
            return true;
        }

        if (LibreOfficeKit.hasBuiltinPlugFile(context)) {
            return true;
        }

        return false;
    }

    public int getTouchOffsetY() {
        return touchOffsetY;
    }

    public int getTouchOffsetX() {
        return touchOffsetX;
    }

    public String getVersionName() {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;

        try {
            packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null when the package cannot be found, so callers must handle a missing
            // version.
            return null;
        }

        return packageInfo.versionName;
    }

    public void initFixedDraw() {
        drawFixedBitmap(true);
    }

    public boolean isContinuous() {
        // Continuous pages need both the pro feature and the note's own setting.
        return canUseProFeature() && noteUserData.isContinousPages();
    }

    public int getVersion() {
        return getNote().version;
    }

    /** Get the geometry matrix of the current page */
    public ShapeMatrix getShapeMatrix() {
        // With no current page, a new default matrix is returned instead of null.
        if (getCurrentPage() == null) {
            return new ShapeMatrix();
        }

        ShapeMatrix shapeMatrix = getCurrentPage().getShapeMatrix(this);

        // Infinite offsets are replaced with 0, so callers receive a finite translation.
        if (Float.isInfinite(shapeMatrix.offsetX)) {
            shapeMatrix.offsetX = 0;
        }

        if (Float.isInfinite(shapeMatrix.offsetY)) {
            shapeMatrix.offsetY = 0;
        }

        return shapeMatrix;
    }

    public boolean hasExtendWidth() {
        NoteInfo noteInfo = getNoteInfo();
        // A missing note info counts as having no extended width.
        if (noteInfo == null) {
            return false;
        }

        return noteInfo.hasExtend();
    }
}
