/*
 * Coordinates one drawing panel: the constructor fills in default touch, rendering, pen, saving
 * and page state, then calls initialize, which builds the helper managers. Each helper is handed
 * this instance, so they all share its fields. Static fields hold the storage directory paths, the
 * customer and channel strings, and a registry of open panels. The static helpers build note,
 * backup, temp and paste file paths from those directories, so the directories must be set before
 * the helpers are used. Private methods that take a data argument and declare Exception each wrap
 * one job, such as a redraw, a toast, a page jump or runtime setup.
 */
package com.obtenor.paint.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import com.obtenor.paint.R;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.PolygonAction;
import com.obtenor.paint.helper.HandwritingIndex;
import com.obtenor.paint.helper.DisplaySettings;
import com.obtenor.paint.helper.PanelSettings;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteLocation;
import com.obtenor.paint.gson.note.PanelGlobalSettings;
import com.obtenor.paint.serializable.ByteArrayOutput;
import com.obtenor.paint.serializable.NoteDeserializer;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.libreoffice.kit.LibreOfficeKit;
import org.libreoffice.paint.drawable.OfficeMaterial;
import org.opencv.android.OpenCVLoader;

/**
 * Several instances can exist at once and are linked through sidePanelManager and
 * mainPanelManager. Panels added with addOpenedPanel are seen by the static path checks.
 */
public class PanelManager {
    /**
     * Read only inside initialize, which runs from the constructor, so enableOffice must be called
     * before a panel is built for it to take effect.
     */
    private static boolean officeEnabled;
    public static String APP_NOTE_NAME;
    public static String NOTE_DIR;
    public static String NOTE_FILE_DIR;
    public static String PDF_DOC_DIR;
    public static String TEMPLATE_DIR;
    public static String STORE_DIR;
    public static String BACKUP_NOTE_DIR;
    public static String RECYCLED_NOTE_DIR;
    public static String TEMP_DIR;
    private static String customer;
    public static String mChannel;
    static LinkInfo linkInfo;
    static NoteSyncHelper noteNetManager;
    /**
     * Shared by every panel. addOpenedPanel keeps entries unique, and inOpenedPanelDir walks the
     * whole list.
     */
    static List<PanelManager> instances;
    private Bitmap backgroundBitmap2;
    private boolean useNewUmengKey = false;
    private boolean tripleFlash = false;
    private boolean autoShape = false;
    private boolean busy = false;
    private int maxStep = 50;
    private MultiTapListener multiTapListener = null;
    private OnBusyListener busyListener = null;
    private float scaleThreshold = 0.2F;
    private int currentStatus = 5;
    private float minScale = 0.0F;
    private OnStatusChangedListener statusChangedListener = null;
    private List<OnStatusChangedListener> statusListeners = new ArrayList<>();
    private List<OnModeChangedListener> modeChangedListeners = new ArrayList<>();
    private Bitmap canvasBitmap = null;
    boolean dirty = false;
    private Canvas canvas2 = null;
    private int subMode = -1;
    PanelNetManager netManager = null;
    PanelUserManager panelUserManager = null;
    private boolean runtimeInitialized = false;
    private PenTimingConfig actionManager = null;
    private NoteFileManager noteFileManager = null;
    private SelectionManager drawingController = null;
    private MaterialManager materialManager = null;
    private MaterialRender materialRender = null;
    PageManager materialHelper = null;
    private BackgroundManager backgroundManager = null;
    /**
     * Built in a field initializer, so it receives this before the constructor body has assigned
     * the later fields.
     */
    private PanelHandler panelHandler = new PanelHandler(this);
    private boolean enableScale = true;
    private boolean enableDrawing = true;
    private Context context = null;
    private int drawMode = 0;
    PolygonAction polygonAction = null;
    PanelSettings renderer = new PanelSettings(this);
    DisplaySettings documentRecorder = new DisplaySettings(this);
    private PenAction penAction = new FunPenAction(null);
    private OnDrawEventListener drawEventListener = null;
    private boolean drawingActive = false;
    private EraseListener eraseListener = null;
    private MotionEvent lastMotionEvent = null;
    ShapeMatrix shapeMatrix = new ShapeMatrix();
    Boolean scaling;
    Boolean moving;
    boolean touchDown;
    private long lastTouchTime;
    Bitmap moveBitmap;
    MoveShape moveShape;
    Boolean shapeMoving;
    boolean shapeMoved;
    private boolean drawEnabled;
    private int touchCount;
    public AtomicBoolean initingFixedDrawing;
    Paint paint;
    ShapeMatrix tempMatrix;
    ShapeMatrix drawMatrix;
    boolean matrixChanged;
    Matrix viewMatrix;
    Matrix inverseMatrix;
    PaintFlagsDrawFilter drawFilter;
    private boolean filterEnabled;
    FixedDrawingRunner fixedDrawingRunner;
    RedrawRunner redrawRunner;
    /**
     * Starts with zero permits, so the first acquire blocks until some other code releases a
     * permit.
     */
    Semaphore drawSemaphore;
    AtomicBoolean drawWaiting;
    private boolean drawBackground;
    private boolean drawForeground;
    Paint bitmapPaint;
    boolean screenDirty;
    private long lastDrawTime2;
    /**
     * Starts at -1, which can never be a valid list index.
     */
    int pendingPageIndex;
    float rotation;
    ShapeMatrix savedMatrix;
    public boolean showAdjust;
    boolean adjusting;
    AtomicBoolean redrawing;
    AtomicBoolean rebuilding;
    AtomicBoolean saving;
    private View overlayView;
    public PanelManager sidePanelManager;
    public PanelManager mainPanelManager;
    private int defaultPenColor;
    private boolean drawCellBackground;
    private int fillColor;
    private List<OnPenColorChangedListener> penColorListeners;
    private int penColor;
    private int defaultOpacity;
    private float penSize;
    private long lastSaveTime;
    private boolean autoSaving;
    PanelConfig panelConfig;
    private String currentPageId;
    private int displayPageCount;
    private int selectedPageIndex;
    private OnSaveRestoreProgressListener saveRestoreListener;
    private ArrayList<MaterialList.OnElementChangedListener> elementChangedListeners;
    private MaterialList.OnElementChangedListener<Material> materialChangedListener;
    private boolean editLocked;
    private boolean templateLocked;
    private boolean scrollEnabled;
    private boolean zoomEnabled;
    private boolean fixedDrawing;
    private PanelCache panelCache;
    private ScreenCalculator initThread;
    private boolean rebuildingScreen;
    public List<RebuildScreenThread> rebuildScreenThreads;
    private ByteArrayOutput noteHeader;
    private NoteDeserializer noteDataWriter;
    public boolean mErrorNote;
    List<FunPen> funPens;
    private boolean eraseRealtime;
    private boolean isFixedScale;
    private int maxPen;
    private boolean showPageShadow;
    private boolean darkMode;
    private int selectionColor;
    private boolean selectionMode;
    private int longPressDelay;
    private int touchSlop;
    PageScroller pageScroller;
    ShapeMatrix documentMatrix;
    DocumentSelectAction documentSelectAction;
    AreaSelectAction areaSelectAction;
    private boolean selecting;
    private OnUpgradeProListener upgradeProListener;
    private NoteLocationListener noteLocationListener;
    NoteLocation2 noteLocation;
    private JumpLinkerListener jumpLinkerListener;
    private int viewWidth;
    private int viewHeight;
    private boolean sizeChanged;
    private DisplayMetrics displayMetrics;
    private OfficeDocuments noteBook;
    private List<OnNotePageChanged> notePageChangedListeners;
    private WorkMode workMode;
    private String noteTitle;
    private boolean readOnly;
    OnScrollListener scrollListener;
    private float zoom;
    private boolean zoomLocked;
    private PanelGlobalSettings globalSettings;
    private boolean onlyOnePen;
    private boolean settingsChanged;

    /**
     * Three work modes; the panel starts in normal.
     */
    public enum WorkMode {
        normal,
        templateEditing,
        reading
    }

    /**
     * Holds the rectangle and scale of a shape being moved; toString formats both for logging.
     */
    public static class MoveShape {
        public float scale;
        public Rect rect = new Rect();

        @Override
        public String toString() {
            return "MoveShape: " + rect + ", scale: " + scale;
        }
    }

    /**
     * Fired by notifyStatusChanged with the value of getStatus() at the moment of the call.
     */
    public interface OnStatusChangedListener {
        void onStatusChangedListener(int status);
    }

    /**
     * Assigns every instance field first, then calls initialize(context, false) last, so the
     * helper managers see the finished defaults and netManager stays null for panels built this
     * way.
     */
    public PanelManager(Context context) {
        Boolean falseValue = Boolean.FALSE;
        scaling = falseValue;
        moving = falseValue;
        touchDown = false;
        lastTouchTime = 0L;
        moveBitmap = null;
        moveShape = new MoveShape();
        shapeMoving = falseValue;
        shapeMoved = false;
        drawEnabled = true;
        touchCount = 0;
        initingFixedDrawing = new AtomicBoolean(false);
        paint = new Paint();
        tempMatrix = new ShapeMatrix();
        drawMatrix = new ShapeMatrix();
        matrixChanged = false;
        viewMatrix = new Matrix();
        inverseMatrix = new Matrix();
        // Per the Android API, the first argument clears Paint flags 1 and 2 (anti-aliasing and
        // bitmap filtering) on any paint drawn while this filter is set on a canvas; the second
        // argument adds no flags.
        drawFilter = new PaintFlagsDrawFilter(0, 3);
        filterEnabled = false;
        fixedDrawingRunner = new FixedDrawingRunner(this);
        redrawRunner = new RedrawRunner(this);
        drawSemaphore = new Semaphore(0);
        drawWaiting = new AtomicBoolean(false);
        drawBackground = true;
        drawForeground = true;
        bitmapPaint = new Paint();
        screenDirty = false;
        lastDrawTime2 = 0L;
        pendingPageIndex = -1;
        rotation = 0.0F;
        savedMatrix = new ShapeMatrix();
        showAdjust = false;
        adjusting = false;
        redrawing = new AtomicBoolean(false);
        rebuilding = new AtomicBoolean(false);
        saving = new AtomicBoolean(false);
        overlayView = null;
        sidePanelManager = null;
        mainPanelManager = null;
        defaultPenColor = -12532481;
        drawCellBackground = true;
        fillColor = 0;
        penColorListeners = new ArrayList<>();
        penColor = -16777216;
        defaultOpacity = 120;
        penSize = 2.0F;
        lastSaveTime = 0L;
        autoSaving = false;
        panelConfig = new PanelConfig();
        currentPageId = "0";
        displayPageCount = 1;
        selectedPageIndex = 0;
        saveRestoreListener = null;
        elementChangedListeners = new ArrayList<>();
        // Keeps the note book's office material list in step with the page materials
        materialChangedListener = new MaterialList.OnElementChangedListener<Material>() {
            @Override
            public void onElementAdded(Material material) {
                // Only OfficeMaterial instances are mirrored, and add does not check for an
                // existing entry. The callback reads noteBook when it fires, not when it is
                // created, so it relies on noteBook having been assigned further down.
                if (material instanceof OfficeMaterial) {
                    PanelManager.this.noteBook.getOfficeMaterials().add((OfficeMaterial) material);
                }
            }

            @Override
            public void onElementRemoved(Material material) {
                // The contains check means that removing a material the note book never held is a
                // no-op.
                if (material instanceof OfficeMaterial && PanelManager.this.noteBook.getOfficeMaterials().contains(material)) {
                    PanelManager.this.noteBook.getOfficeMaterials().remove(material);
                }
            }

            @Override
            public void onElementsAdded(Collection collection) {
                for (Object item : collection) {
                    if (item instanceof OfficeMaterial) {
                        PanelManager.this.noteBook.getOfficeMaterials().add((OfficeMaterial) item);
                    }
                }
            }

            @Override
            public void onElementsRemoved(Collection collection) {
                for (Object item : collection) {
                    if (item instanceof OfficeMaterial) {
                        PanelManager.this.noteBook.getOfficeMaterials().remove(item);
                    }
                }
            }
        };
        editLocked = false;
        templateLocked = false;
        scrollEnabled = true;
        zoomEnabled = true;
        fixedDrawing = false;
        panelCache = new PanelCache();
        initThread = new ScreenCalculator(this);
        rebuildingScreen = false;
        rebuildScreenThreads = new ArrayList<>();
        noteHeader = null;
        noteDataWriter = null;
        mErrorNote = false;
        funPens = new ArrayList<>();
        eraseRealtime = true;
        isFixedScale = false;
        maxPen = 100;
        showPageShadow = true;
        darkMode = false;
        selectionColor = -14654801;
        selectionMode = false;
        longPressDelay = 650;
        touchSlop = 5;
        pageScroller = new PageScroller(this);
        documentMatrix = new ShapeMatrix();
        documentSelectAction = null;
        areaSelectAction = null;
        selecting = false;
        upgradeProListener = null;
        noteLocationListener = null;
        noteLocation = new NoteLocation2(this);
        jumpLinkerListener = null;
        viewWidth = 0;
        viewHeight = 0;
        sizeChanged = false;
        displayMetrics = null;
        noteBook = new OfficeDocuments(this);
        notePageChangedListeners = new ArrayList<>();
        workMode = WorkMode.normal;
        noteTitle = "";
        readOnly = false;
        scrollListener = null;
        zoom = 1.0F;
        zoomLocked = false;
        globalSettings = null;
        onlyOnePen = false;
        settingsChanged = false;
        initialize(context, false);
    }

    /**
     * Assumes getCurrentPage() returns a page; if it returns null, the call throws.
     */
    private List<Material> getCurrentMaterials() {
        return getCurrentPage().getMaterials();
    }

    /**
     * Drops the oldest history entry and lowers the history index by one so it still points at the
     * same action. For example, with three actions and index 2, the result is two actions and
     * index 1. The action that gets freed is the first element of redoList.
     */
    private void removeFirstAction(List<Action> redoList) {
        Action action = redoList.get(0);
        Page page = getCurrentPage();
        // Without a current page, or with an empty history, the method returns before anything is
        // freed.
        if (page == null) {
            return;
        }
        if (page.actionRecorder.getHistory().actions.size() <= 0) {
            return;
        }
        page.actionRecorder.getHistory().actions.remove(0);
        page.actionRecorder.getHistory().index--;
        action.free();
    }

    private void onSelectedReleaseTask(Object data) throws Exception {
        handleSelectedReleaseWithoutSetPage(null);
    }

    /**
     * An empty page yields a zero rectangle. Otherwise the rectangle takes its left edge from
     * corner 3, its top from corner 2, and its right and bottom from corner 1 of the transformed
     * corners.
     */
    private RectF getPageRect(Page page, ShapeMatrix matrix) {
        if (page.isEmptyPage()) {
            return new RectF();
        }
        List<PointF> corners = getPageCorners(page, matrix);
        RectF rect = new RectF();
        rect.set(corners.get(3).x, corners.get(2).y, corners.get(1).x, corners.get(1).y);
        return rect;
    }

    /**
     * The background is redrawn before the foreground, so reDraw composes over the fresh
     * background.
     */
    private void onRedrawAll(Object data) throws Exception {
        reDrawBackground();
        reDraw();
    }

    /**
     * With no view, nothing is invalidated. View.invalidate must run on the UI thread, while
     * postInvalidate may be called from any thread, so the branch picks the call allowed on the
     * current thread. The overlay is always handled before the main view.
     */
    private void invalidateViews(Rect r) {
        View view = getView();
        if (view == null) {
            return;
        }
        if (Utils.isMainThread()) {
            View overlay = this.overlayView;
            if (overlay != null) {
                overlay.invalidate();
            }
            view.invalidate();
        } else {
            View overlay = this.overlayView;
            if (overlay != null) {
                overlay.postInvalidate();
            }
            view.postInvalidate();
        }
    }

    private void onBusyChanged(Object data) throws Exception {
        busyListener.onBusyListener(busy);
    }

    private void onSyncMessage(String message, Object data) throws Exception {
        NoteSyncHelper.handleMessage(this, message);
    }

    private void showToastResource(int resId, Object data) throws Exception {
        if (getContext() != null) {
            // Duration 0 is Toast.LENGTH_SHORT. The toast is skipped when there is no context.
            Toast.makeText(getContext(), resId, 0).show();
        }
    }

    private boolean containsPoint(float x, float y) {
        return PageNavigator.containsPoint(this, x, y);
    }

    private void updateNoteIndex() {
        NoteChangeListeners.updateNoteIndex(this);
    }

    private void showToastText(String text, Object data) throws Exception {
        if (getContext() != null) {
            Toast.makeText(getContext(), text, 0).show();
        }
    }

    private void refresh() {
        refreshPages(false);
    }

    /**
     * An OutOfMemoryError thrown while applying the page state is caught and dropped, so the task
     * ends without propagating it.
     */
    private void applyCurrentPageState(Object data) throws Exception {
        try {
            applyPageState(getCurrentPageIndex(), false);
        } catch (OutOfMemoryError e) {}
    }

    /**
     * These paths are built from STORE_DIR at call time. If STORE_DIR is null, string
     * concatenation produces a path starting with "null".
     */
    public static final String PASTER_MATERIALS_TEMP_FILE_PATH() {
        return STORE_DIR + "/paster.temp";
    }

    public static final String PASTER_PAGE_TEMP_FILE_DIR() {
        return STORE_DIR + "/paster_page";
    }

    public static final String PASTER_PAGE_TEMP_FILE_PATH() {
        return STORE_DIR + "/paster_page.temp";
    }

    /**
     * The registered list is notified first and the single listener last. getStatus() is read
     * again for each listener.
     */
    private void notifyStatusChanged() {
        for (OnStatusChangedListener listener : statusListeners) {
            listener.onStatusChangedListener(getStatus());
        }
        OnStatusChangedListener listener = statusChangedListener;
        if (listener != null) {
            listener.onStatusChangedListener(getStatus());
        }
    }

    /**
     * LibreOfficeKit starts on a separate thread, and only when office support is enabled and the
     * context is an Activity, so construction does not wait for it.
     */
    private void initialize(Context context, boolean createNetManager) {
        XLog.dbg("enable office: " + officeEnabled);
        if (officeEnabled && context instanceof Activity) {
            Activity activity = (Activity) context;
            Utils.runInNewThread(30000, v -> {
                LibreOfficeKit.initLibreOfficeKit(activity);
                XLog.dbg("init office plug done");
            });
        }
        // The context is stored before the managers are built, because each manager receives this
        // and may read it.
        this.context = context;
        backgroundManager = new BackgroundManager(this);
        drawingController = new SelectionManager(this);
        noteFileManager = new NoteFileManager(this);
        materialManager = new MaterialManager(this);
        materialRender = new MaterialRender(this);
        materialHelper = new PageManager(this);
        actionManager = new PenTimingConfig(this);
        if (context instanceof Activity) {
            HandwritingIndex.init((Activity) context);
        }
        // Page index 0 is selected only after every manager exists, since changing the page goes
        // through them.
        setCurrentPageIndex(0);
        if (createNetManager) {
            netManager = new PanelNetManager(this);
        }
        panelUserManager = PanelUserManager.getInstance(this.context);
        renderer.init();
        // toLowerCase is called on the static customer, so customer must be non-null before any
        // panel is built. A case-insensitive match turns on page-unique mode.
        if ("goodview".equals(getCustomer().toLowerCase())) {
            setPageUniqueMode(true);
        }
    }

    /**
     * Records the document for the current page together with the note's PDF path and the current
     * page object.
     */
    private void saveDocumentPage() {
        int pageIndex = getCurrentPageIndex();
        documentRecorder.record(getDocument(pageIndex), getNoteInfo().getPdfPath(), getCurrentPage());
    }

    private void jumpToLocationTask(NoteLocation location, Object data) throws Exception {
        // busy is cleared only after jumpToPage returns. If jumpToPage throws, busy stays set.
        PageNavigator.jumpToPage(this, location.noteId, location.pageId, 0, true, location.shapeMatrix, null);
        setBusy(false);
    }

    /**
     * Resolves a note-relative path under NOTE_FILE_DIR. For example, "a/b.ncc" becomes the
     * absolute path NOTE_FILE_DIR/a/b.ncc.
     */
    public static String addNoteDir(String noteRelative) {
        return new File(NOTE_FILE_DIR + "/" + noteRelative).getAbsolutePath();
    }

    public static void addOnNoteChangedListener(NoteChangeListeners.OnNoteChangedListener listener) {
        NoteChangeListeners.addListener(listener);
    }

    private void removeOpenedPanel(PanelManager panelManager) {
        instances.remove(panelManager);
    }

    private void drawScreenTask(Object data) throws Exception {
        drawScreen(null);
    }

    public static int calculateGridColor(int color) {
        return Utils.calculateContrastingColor(color);
    }

    private void jumpToLinkedLocationTask(NoteLocation location, Object data) throws Exception {
        // Same jump and busy handling as jumpToLocationTask.
        PageNavigator.jumpToPage(this, location.noteId, location.pageId, 0, true, location.shapeMatrix, null);
        setBusy(false);
    }

    public static void enableOffice(boolean enable) {
        officeEnabled = enable;
    }

    /**
     * Each page's action recorder is cleared before the page is released. The caller's list is
     * then emptied, so an input of three pages leaves an empty list.
     */
    public static void freePages(List<Page> pages) {
        for (Page page : pages) {
            page.actionRecorder.clear();
            page.release();
        }
        pages.clear();
    }

    /**
     * Always returns false, whatever renderPage does.
     */
    private boolean drawPage(Page page, ShapeMatrix matrix, int pageIndex) {
        renderPage(getDocument(page), page, pageIndex, matrix);
        return false;
    }

    public static String getAppNoteNameDirPart() {
        return "/" + APP_NOTE_NAME;
    }

    public static String getCustomer() {
        return customer;
    }

    public static String getNetSyncTempFilePath() {
        return TEMP_DIR + "/net.temp";
    }

    public static String getNoteActionRecorderFilePath() {
        return NOTE_FILE_DIR + "/action_recorder.json";
    }

    public static String getNoteDataInfoFilePath() {
        return NOTE_FILE_DIR + "/" + getNoteDataInfoFileRelativePath();
    }

    public static NoteSyncHelper getNoteNetManager() {
        return noteNetManager;
    }

    public static String getNoteWareInfoFileBackupPath() {
        return NOTE_DIR + "/note.flag";
    }

    public static String getNoteWareInfoFilePath() {
        return NOTE_FILE_DIR + "/note.flag";
    }

    /**
     * Joins the note's resource directory, the page id and Page.PAGE_FILE_SUFFIX. For example, id
     * p1 gives resDir/p1 followed by the suffix.
     */
    public static String getResPagePath(NoteInfo info, Page page) {
        return info.getResWithDir() + "/" + page.info.id + Page.PAGE_FILE_SUFFIX;
    }

    public static String getStorageDirectory() {
        return FontSizeConverter.getStorageDirectory();
    }

    public static boolean hasLinkInfo() {
        return linkInfo != null;
    }

    // Grows rect to span from the first page (index 0) to the page at lastIndex
    private boolean unionPageRect(RectF rect, int lastIndex, Page page, ShapeMatrix matrix, int index) {
        // Called once per page with its index; pages with no clip rectangle leave rect untouched.
        RectF clipRect = getClipRect(page, matrix);
        if (clipRect != null) {
            // The first page fixes the starting edges. In vertical swiping it also fixes the right
            // edge, otherwise the bottom edge, because that edge is shared by pages laid along the
            // swipe.
            if (index == 0) {
                rect.left = clipRect.left;
                rect.top = clipRect.top;
                if (actualSwipeVertical()) {
                    rect.right = clipRect.right;
                } else {
                    rect.bottom = clipRect.bottom;
                }
                // In double-page mode the second page sits beside the first, so its right edge can
                // widen the span.
                if (isDoublePageMode()) {
                    Page secondPage = getPage(1);
                    if (secondPage != null) {
                        float right = getClipRect(secondPage, secondPage.getShapeMatrix(this)).right;
                        if (right > rect.right) {
                            rect.right = right;
                        }
                    }
                }
            }
            // RectF.union replaces rect outright when rect is empty, so the start edge saved above
            // is restored afterwards. For example, in vertical mode with rect starting at all
            // zeros, page 0 clipped to (0,0,100,200) and the last page to (0,400,100,600): index 0
            // gives (0,0,100,0), the union gives (0,400,100,600), and the restore gives
            // (0,0,100,600).
            if (index == lastIndex) {
                float top = rect.top;
                float left = rect.left;
                rect.union(clipRect);
                if (actualSwipeVertical()) {
                    rect.top = top;
                } else {
                    rect.left = left;
                }
                // When the last page is a right page in double-page mode, its left partner can
                // extend the left edge.
                if (isDoublePageMode() && !isLeftPage(index)) {
                    Page previousPage = getPage(index - 1);
                    if (previousPage != null) {
                        float previousLeft = getClipRect(previousPage, previousPage.getShapeMatrix(this)).left;
                        if (previousLeft < rect.left) {
                            rect.left = previousLeft;
                        }
                    }
                }
            }
        }
        // Always returns false.
        return false;
    }

    /**
     * These tests are plain string prefix checks on the absolute path.
     */
    public static boolean inBackup(String path) {
        return new File(path).getAbsolutePath().startsWith(BACKUP_NOTE_DIR);
    }

    public static boolean inNoteDir(String path) {
        return new File(path).getAbsolutePath().startsWith(NOTE_FILE_DIR);
    }

    /**
     * True when an open panel's note path equals the given path or lies under it as a folder, so
     * both the note itself and any folder containing it match.
     */
    public static boolean inOpenedPanelDir(String path) {
        String absolutePath = new File(path).getAbsolutePath();
        for (PanelManager manager : instances) {
            String notePath = manager.getNotePath();
            // Appending "/" keeps a sibling with a shared prefix from matching. For example, the
            // path /n/a does not match an open note at /n/ab.ncc, but it does match /n/a/x.ncc.
            if (notePath.equals(absolutePath) || notePath.startsWith(absolutePath + "/")) {
                return true;
            }
        }
        return false;
    }

    public static boolean inRecycled(String path) {
        return new File(path).getAbsolutePath().startsWith(RECYCLED_NOTE_DIR);
    }

    /**
     * A null info counts as not fixed. Only the limited and document note types count as fixed
     * page mode.
     */
    public static boolean isFixedPageMode(NoteInfo info) {
        if (info == null) {
            return false;
        }
        NoteInfo.NoteType type = info.type;
        return type == NoteInfo.NoteType.limited || type == NoteInfo.NoteType.document;
    }

    public static boolean isInNoteDir(String path) {
        return new File(path).getAbsolutePath().startsWith(NOTE_FILE_DIR);
    }

    public static boolean isNoteFile(File file) {
        return file.getName().endsWith(".ncc");
    }

    public static boolean isNotePackage(String notePath) {
        if (notePath == null) {
            return false;
        }
        return notePath.endsWith(".np");
    }

    public static boolean isNotePath(String notePath) {
        if (notePath == null) {
            return false;
        }
        return notePath.endsWith(".ncc");
    }

    /**
     * Only pointer 0 is checked, so a stylus that is a later pointer in the event reads as false.
     */
    public static boolean isStylus(MotionEvent event) {
        return event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
    }

    public static final boolean isStylusEvent(MotionEvent event) {
        return event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
    }

    private void addOpenedPanel(PanelManager panelManager) {
        // The contains check keeps the shared registry free of duplicates.
        if (!instances.contains(panelManager)) {
            instances.add(panelManager);
        }
    }

    private void initRuntimeTask(Object data) throws Exception {
        initRuntime();
    }

    /**
     * A .nomedia file tells the Android media scanner to skip that directory. These creations sit
     * outside the try below, so an exception thrown by them propagates out of the task.
     */
    private void createNoMediaFiles(Object data) throws Exception {
        FileUtils.createNewFile(PDF_DOC_DIR + "/.nomedia");
        FileUtils.createNewFile(BACKUP_NOTE_DIR + "/.nomedia");
        FileUtils.createNewFile(RECYCLED_NOTE_DIR + "/.nomedia");
        FileUtils.createNewFile(NOTE_FILE_DIR + "/.nomedia");
        FileUtils.createNewFile(TEMPLATE_DIR + "/.nomedia");
        FileUtils.createNewFile(TEMP_DIR + "/.nomedia");
        FileUtils.createNewFile(NOTE_DIR + "/" + getContext().getString(R.string.note_hint));
        FileUtils.createNewFile(NOTE_DIR + "/cover/.nomedia");
        FileUtils.createNewFile(NOTE_DIR + "/stickers/.nomedia");
        FileUtils.createNewFile(NOTE_DIR + "/user_manual/.nomedia");
        FileUtils.createNewFile(getPageManager().getPageDir() + "/.nomedia");
        try {
            File templateDir = new File(TEMPLATE_DIR);
            // Deletes a plain file sitting where the template directory should be.
            if (templateDir.exists() && templateDir.isFile()) {
                templateDir.delete();
            }
            File tempDir = new File(TEMP_DIR);
            // The temp directory is removed only when the current page holds no materials. Any
            // failure in this cleanup is swallowed.
            if (getCurrentMaterials().size() == 0 && tempDir.exists()) {
                FileUtils.deleteDirectory(tempDir);
            }
        } catch (Exception e) {}
    }

    // Runs once: loads OpenCV, sets up analytics and the drawing thread
    private void initRuntime() {
        // The flag is set before any of the work runs, so a failure partway through still counts
        // as initialized and a later call will not retry.
        if (runtimeInitialized) {
            return;
        }
        runtimeInitialized = true;
        // Prepares a Looper only when the thread has none, because Looper.prepare throws if called
        // twice on the same thread.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        // OpenCV loading is only logged either way; a failure does not stop the rest of the setup.
        if (!OpenCVLoader.initDebug()) {
            Log.d("paint", "library not found. Manager for initialization");
        } else {
            Log.d("paint", "library found inside package. Using it!");
        }
        XLog.dbg("customer: " + customer);
        XLog.dbg("channel: " + mChannel);
        String preloadChannel = PanelUtils.getPreloadChannel();
        // The first matching check picks the analytics channel and key: the two preload checks
        // come first, then useNewUmengKey, and the final fallback uses the second key, mChannel
        // and a different device-type argument.
        if (PanelUtils.isLenovoPreload()) {
            UMConfigure.init(context.getApplicationContext(), "YOUR_UMENG_APP_KEY", "lenovo_pre", 1, "");
        } else if ("HUAWEI-PRELOAD".equals(preloadChannel)) {
            UMConfigure.init(context.getApplicationContext(), "YOUR_UMENG_APP_KEY", preloadChannel, 1, "");
        } else if (useNewUmengKey) {
            UMConfigure.init(context.getApplicationContext(), "YOUR_UMENG_APP_KEY", mChannel, 1, "");
        } else {
            UMConfigure.init(context.getApplicationContext(), "YOUR_UMENG_APP_KEY_2", mChannel, 2, "");
        }
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        // The shared pen draw thread is started only when isSingleVersion() returns false.
        if (!isSingleVersion()) {
            FunPenAction.startDrawThread(this);
        }
        // The cache is invalidated, and the PDF document directory is created if it does not
        // already exist.
        invalidateCache();
        new File(PDF_DOC_DIR).mkdirs();
    }
}
