/*
 * Holds the state of one drawing panel: pen color, width and type, eraser size, view matrices,
 * touch and gesture flags, and the flags that mark drawing, rebuilding, refreshing and saving in
 * progress. Both constructors give the fields the same defaults; the one taking a Context then
 * calls initialize, so anything needing a context runs only once all fields exist. A listener
 * built in each constructor copies OfficeMaterial elements into the office material list of
 * noteBook when a material list it is registered with reports additions or removals. The rest
 * defines callbacks, enums and small holders, plus static helpers that decode touch action codes
 * and name fixed note files.
 */
package com.obtenor.paint.core;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import com.google.gson.annotations.SerializedName;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.note.PanelGlobalSettings;
import com.obtenor.paint.serializable.ByteArrayOutput;
import com.obtenor.paint.serializable.NoteDeserializer;
import com.obtenor.paint.serializable.ObjectSerializable;
import com.obtenor.paint.utils.MaterialList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import org.libreoffice.paint.drawable.OfficeMaterial;

public class PanelManager {

    /**
     * Static, so a single LinkInfo is shared by every PanelManager instance rather than held per
     * panel.
     */
    static LinkInfo linkInfo;
    private Bitmap panelBitmap;
    private boolean tripleFlash = false;
    private List<OnModeChangedListener> modeChangedListeners = new ArrayList<>();
    private boolean drawingEnabled = false;
    private float refreshRate = 60.0F;

    /**
     * 笔记管理器
     */
    private NoteFileManager noteFileManager = null;
    private PanelUpdater drawingController = null;
    /**
     * The default TYPE_STEEL_PEN is also what PenType.get returns for an unknown code, and its
     * toValue is 0.
     */
    private PenType penType = PenType.TYPE_STEEL_PEN;
    private boolean handlingRotationImage = false;
    private float lastOffset = 0.0F;
    private MotionEvent lastMotionEvent = null;
    /**
     * Boxed Booleans rather than primitives; both constructors set them to Boolean.FALSE, so they
     * are not null right after construction.
     */
    Boolean touchLocked;
    Boolean penLocked;
    boolean touchMoved;
    private long lastTouchTime;
    Bitmap moveBitmap;
    MoveShape moveShape;
    Boolean moving;
    boolean moveStarted;
    private boolean drawBackground;
    private int drawDotMode;
    /**
     * Public and atomic, so it can be read and changed from outside the class and from other
     * threads without a lock.
     */
    public AtomicBoolean initingFixedDrawing;
    Paint bitmapPaint;
    ShapeMatrix shapeMatrix;
    ShapeMatrix tempShapeMatrix;
    boolean matrixChanged;
    Matrix drawMatrix;
    Matrix inverseMatrix;
    PaintFlagsDrawFilter drawFilter;
    private boolean filterEnabled;
    PanelDrawTask drawTask;
    PanelRefreshTask refreshTask;
    Semaphore drawSemaphore;
    AtomicBoolean paused;
    private boolean drawEnabled;
    private boolean touchEnabled;
    Paint backgroundPaint;
    boolean layoutChanged;
    private long lastDrawTime;
    int activePointerId;
    float lastDistance;
    ShapeMatrix startMatrix;
    public boolean showAdjust;
    boolean adjusting;
    /**
     * These three are AtomicBooleans, so a single compareAndSet can both test a flag and claim it.
     */
    AtomicBoolean rebuilding;
    AtomicBoolean refreshing;
    AtomicBoolean saving;
    private View view;
    /**
     * Links to other panel managers; public, and null until set from outside.
     */
    public PanelManager sidePanelManager;
    public PanelManager mainPanelManager;
    private int selectColor;
    private boolean showSelection;
    private int mode;
    private List<OnPenColorChangedListener> penColorListeners;
    private int penColor;
    private int eraserSize;
    private float penWidth;
    private long lastSaveTime;
    private boolean modified;
    PanelStateHolder stateHolder;
    private String noteVersion;
    private int pageColumns;
    private int backgroundType;
    private OnSaveRestoreProgressListener saveRestoreProgressListener;
    private ArrayList<MaterialList.OnElementChangedListener> elementChangedListeners;
    /**
     * One listener per instance; its four callbacks mirror adds and removes of OfficeMaterial
     * elements into noteBook.
     */
    private MaterialList.OnElementChangedListener<Material> officeMaterialListener;
    private boolean readOnly;
    private boolean locked;
    private boolean autoSave;
    private boolean showPageBorder;
    private boolean enablePathPrediction;
    private PanelSettings settings;
    private ScreenCalculator initThread;
    private boolean backgroundCleared;
    /**
     * Public list of RebuildScreenThread holders, each of which carries only a stop flag.
     */
    public List<RebuildScreenThread> rebuildScreenThreads;
    private ByteArrayOutput noteHeader;
    private NoteDeserializer noteDataWriter;
    public boolean mErrorNote;
    List<FunPen> funPens;
    private boolean showGrid;
    private boolean fullScreen;
    private int zoomPercent;
    private boolean scrollEnabled;
    private boolean selecting;
    private int highlightColor;
    private boolean longPressed;
    private int longPressTimeout;
    private int touchSlop;
    PanelGestureHandler gestureHandler;
    ShapeMatrix selectMatrix;
    DocumentSelectAction documentSelectAction;
    AreaSelectAction areaSelectAction;
    private boolean proVersion;
    private OnUpgradeProListener upgradeProListener;
    private NoteLocationListener noteLocationListener;
    NoteLocation2 noteLocation;
    private JumpLinkerListener jumpLinkerListener;
    private int screenWidth;
    private int screenHeight;
    private boolean isPageFlipping;
    private DisplayMetrics displayMetrics;
    /**
     * Built with this; its office material list is the target that officeMaterialListener writes
     * into.
     */
    private OfficeMaterialManager noteBook;
    private List<OnNotePageChanged> notePageChangedListeners;
    private WorkMode workMode;
    private String notePath;
    private boolean templateChanged;
    OnScrollListener scrollListener;
    private float scale;
    private boolean scaleFixed;
    private PanelGlobalSettings globalSettings;
    private boolean globalSettingsChanged;
    private boolean released;

    /**
     * The field setup here must stay identical to the no-argument constructor. This one then
     * finishes with initialize(context, z), while the other skips initialisation entirely.
     */
    public PanelManager(Context context, boolean z) {
        // One shared Boolean.FALSE instance goes to the three boxed flags touchLocked, penLocked
        // and moving, so none of them starts null.
        Boolean falseValue = Boolean.FALSE;
        touchLocked = falseValue;
        penLocked = falseValue;
        touchMoved = false;
        lastTouchTime = 0L;
        moveBitmap = null;
        moveShape = new MoveShape();
        moving = falseValue;
        moveStarted = false;
        drawBackground = true;
        drawDotMode = 0;
        initingFixedDrawing = new AtomicBoolean(false);
        bitmapPaint = new Paint();
        shapeMatrix = new ShapeMatrix();
        tempShapeMatrix = new ShapeMatrix();
        matrixChanged = false;
        drawMatrix = new Matrix();
        inverseMatrix = new Matrix();
        // Clear bits 0 and set bits 3, which is Paint.ANTI_ALIAS_FLAG plus
        // Paint.FILTER_BITMAP_FLAG; a canvas using this filter draws with antialiasing and bitmap
        // filtering turned on.
        drawFilter = new PaintFlagsDrawFilter(0, 3);
        filterEnabled = false;
        // Both tasks receive this while construction is still running; fields assigned further
        // down, such as noteBook and gestureHandler, are still null at that moment.
        drawTask = new PanelDrawTask(this);
        refreshTask = new PanelRefreshTask(this);
        // Starts with zero permits, so a thread that acquires it waits until another thread
        // releases one.
        drawSemaphore = new Semaphore(0);
        paused = new AtomicBoolean(false);
        drawEnabled = true;
        touchEnabled = true;
        backgroundPaint = new Paint();
        layoutChanged = false;
        lastDrawTime = 0L;
        // -1 equals MotionEvent.INVALID_POINTER_ID, meaning no pointer is being tracked yet.
        activePointerId = -1;
        lastDistance = 0.0F;
        startMatrix = new ShapeMatrix();
        showAdjust = false;
        adjusting = false;
        rebuilding = new AtomicBoolean(false);
        refreshing = new AtomicBoolean(false);
        saving = new AtomicBoolean(false);
        view = null;
        sidePanelManager = null;
        mainPanelManager = null;
        selectColor = -12532481;
        showSelection = true;
        mode = 0;
        penColorListeners = new ArrayList<>();
        // penColor is an ARGB int; -16777216 is 0xFF000000, opaque black.
        penColor = -16777216;
        eraserSize = 120;
        penWidth = 2.0F;
        lastSaveTime = 0L;
        modified = false;
        stateHolder = new PanelStateHolder();
        noteVersion = "0";
        pageColumns = 1;
        backgroundType = 0;
        saveRestoreProgressListener = null;
        elementChangedListeners = new ArrayList<>();
        // keeps the office materials of the note book in step with the material list
        officeMaterialListener = new MaterialList.OnElementChangedListener<Material>() {
            @Override
            public void onElementAdded(Material material) {
                // Elements that are not OfficeMaterial are ignored, so only office materials ever
                // reach noteBook.
                if (material instanceof OfficeMaterial) {
                    PanelManager.this.noteBook.getOfficeMaterials().add((OfficeMaterial) material);
                }
            }

            @Override
            public void onElementRemoved(Material material) {
                // Removal happens only when noteBook already holds the material.
                if (material instanceof OfficeMaterial && PanelManager.this.noteBook.getOfficeMaterials().contains(material)) {
                    PanelManager.this.noteBook.getOfficeMaterials().remove(material);
                }
            }

            @Override
            public void onElementsAdded(Collection collection) {
                // Each element is tested on its own; a collection of three materials with one
                // OfficeMaterial among them calls add once.
                for (Object element : collection) {
                    if (element instanceof OfficeMaterial) {
                        PanelManager.this.noteBook.getOfficeMaterials().add((OfficeMaterial) element);
                    }
                }
            }

            @Override
            public void onElementsRemoved(Collection collection) {
                // Unlike the single removal above, remove is called for each office material
                // without a contains check first.
                for (Object element : collection) {
                    if (element instanceof OfficeMaterial) {
                        PanelManager.this.noteBook.getOfficeMaterials().remove(element);
                    }
                }
            }
        };
        readOnly = false;
        locked = false;
        autoSave = true;
        showPageBorder = true;
        enablePathPrediction = false;
        settings = new PanelSettings();
        initThread = new ScreenCalculator(this);
        backgroundCleared = false;
        rebuildScreenThreads = new ArrayList<>();
        noteHeader = null;
        noteDataWriter = null;
        mErrorNote = false;
        funPens = new ArrayList<>();
        showGrid = true;
        fullScreen = false;
        zoomPercent = 100;
        scrollEnabled = true;
        selecting = false;
        highlightColor = -14654801;
        longPressed = false;
        longPressTimeout = 650;
        touchSlop = 5;
        gestureHandler = new PanelGestureHandler(this);
        selectMatrix = new ShapeMatrix();
        documentSelectAction = null;
        areaSelectAction = null;
        proVersion = false;
        upgradeProListener = null;
        noteLocationListener = null;
        noteLocation = new NoteLocation2(this);
        jumpLinkerListener = null;
        screenWidth = 0;
        screenHeight = 0;
        isPageFlipping = false;
        displayMetrics = null;
        noteBook = new OfficeMaterialManager(this);
        notePageChangedListeners = new ArrayList<>();
        workMode = WorkMode.normal;
        notePath = "";
        templateChanged = false;
        scrollListener = null;
        scale = 1.0F;
        scaleFixed = false;
        globalSettings = null;
        globalSettingsChanged = false;
        released = false;
        // Called after every field above has its default, so initialize sees the full default
        // state.
        initialize(context, z);
    }

    /**
     * No context is given, so initialize is never run. Only the field defaults are set.
     */
    public PanelManager() {
        Boolean falseValue = Boolean.FALSE;
        touchLocked = falseValue;
        penLocked = falseValue;
        touchMoved = false;
        lastTouchTime = 0L;
        moveBitmap = null;
        moveShape = new MoveShape();
        moving = falseValue;
        moveStarted = false;
        drawBackground = true;
        drawDotMode = 0;
        initingFixedDrawing = new AtomicBoolean(false);
        bitmapPaint = new Paint();
        shapeMatrix = new ShapeMatrix();
        tempShapeMatrix = new ShapeMatrix();
        matrixChanged = false;
        drawMatrix = new Matrix();
        inverseMatrix = new Matrix();
        drawFilter = new PaintFlagsDrawFilter(0, 3);
        filterEnabled = false;
        drawTask = new PanelDrawTask(this);
        refreshTask = new PanelRefreshTask(this);
        drawSemaphore = new Semaphore(0);
        paused = new AtomicBoolean(false);
        drawEnabled = true;
        touchEnabled = true;
        backgroundPaint = new Paint();
        layoutChanged = false;
        lastDrawTime = 0L;
        activePointerId = -1;
        lastDistance = 0.0F;
        startMatrix = new ShapeMatrix();
        showAdjust = false;
        adjusting = false;
        rebuilding = new AtomicBoolean(false);
        refreshing = new AtomicBoolean(false);
        saving = new AtomicBoolean(false);
        view = null;
        sidePanelManager = null;
        mainPanelManager = null;
        selectColor = -12532481;
        showSelection = true;
        mode = 0;
        penColorListeners = new ArrayList<>();
        penColor = -16777216;
        eraserSize = 120;
        penWidth = 2.0F;
        lastSaveTime = 0L;
        modified = false;
        stateHolder = new PanelStateHolder();
        noteVersion = "0";
        pageColumns = 1;
        backgroundType = 0;
        saveRestoreProgressListener = null;
        elementChangedListeners = new ArrayList<>();
        // keeps the office materials of the note book in step with the material list
        officeMaterialListener = new MaterialList.OnElementChangedListener<Material>() {
            @Override
            public void onElementAdded(Material material) {
                if (material instanceof OfficeMaterial) {
                    PanelManager.this.noteBook.getOfficeMaterials().add((OfficeMaterial) material);
                }
            }

            @Override
            public void onElementRemoved(Material material) {
                if (material instanceof OfficeMaterial && PanelManager.this.noteBook.getOfficeMaterials().contains(material)) {
                    PanelManager.this.noteBook.getOfficeMaterials().remove(material);
                }
            }

            @Override
            public void onElementsAdded(Collection collection) {
                for (Object element : collection) {
                    if (element instanceof OfficeMaterial) {
                        PanelManager.this.noteBook.getOfficeMaterials().add((OfficeMaterial) element);
                    }
                }
            }

            @Override
            public void onElementsRemoved(Collection collection) {
                for (Object element : collection) {
                    if (element instanceof OfficeMaterial) {
                        PanelManager.this.noteBook.getOfficeMaterials().remove(element);
                    }
                }
            }
        };
        readOnly = false;
        locked = false;
        autoSave = true;
        showPageBorder = true;
        enablePathPrediction = false;
        settings = new PanelSettings();
        initThread = new ScreenCalculator(this);
        backgroundCleared = false;
        rebuildScreenThreads = new ArrayList<>();
        noteHeader = null;
        noteDataWriter = null;
        mErrorNote = false;
        funPens = new ArrayList<>();
        showGrid = true;
        fullScreen = false;
        zoomPercent = 100;
        scrollEnabled = true;
        selecting = false;
        highlightColor = -14654801;
        longPressed = false;
        longPressTimeout = 650;
        touchSlop = 5;
        gestureHandler = new PanelGestureHandler(this);
        selectMatrix = new ShapeMatrix();
        documentSelectAction = null;
        areaSelectAction = null;
        proVersion = false;
        upgradeProListener = null;
        noteLocationListener = null;
        noteLocation = new NoteLocation2(this);
        jumpLinkerListener = null;
        screenWidth = 0;
        screenHeight = 0;
        isPageFlipping = false;
        displayMetrics = null;
        noteBook = new OfficeMaterialManager(this);
        notePageChangedListeners = new ArrayList<>();
        workMode = WorkMode.normal;
        notePath = "";
        templateChanged = false;
        scrollListener = null;
        scale = 1.0F;
        scaleFixed = false;
        globalSettings = null;
        globalSettingsChanged = false;
        released = false;
    }

    private void refreshState() {
    }

    /**
     * The three path getters return fixed file names with no directory part, and each call returns
     * the same string.
     */
    public static String getNoteActionRecorderFileRelativePath() {
        return "action_recorder.json";
    }

    public static String getNoteDataInfoFileRelativePath() {
        return "note_data.json";
    }

    public static String getNoteWareInfoFileRelativePath() {
        return "note.flag";
    }

    public static void initLibs(Context context) {
    }

    /**
     * Codes follow MotionEvent: 0 is ACTION_DOWN, 1 is ACTION_UP and 2 is ACTION_MOVE. A raw
     * getAction value carrying pointer-index bits, such as 0x0105 for a second finger going down,
     * matches none of the three, and neither does its masked form 5.
     */
    public static final boolean isDownEvent(int action) {
        return action == 0;
    }

    public static final boolean isMoveEvent(int action) {
        return action == 2;
    }

    public static final boolean isUpEvent(int action) {
        return action == 1;
    }

    /**
     * Forwards every argument to startAnimation unchanged and in the same order. Any change
     * to that signature has to be reflected here.
     */
    public void runScrollAnimation(ValueAnimator animator, float fromX, float fromY, long startTime, float toX,
            float toY, boolean horizontal, Page page, float fromScale, float toScale, boolean scaleChanged,
            float pivotX, float pivotY, boolean snapToPage, boolean notify, float offsetX, float offsetY,
            ValueAnimator nextAnimator) {
        startAnimation(animator, fromX, fromY, startTime, toX, toY, horizontal, page, fromScale, toScale,
                scaleChanged, pivotX, pivotY, snapToPage, notify, offsetX, offsetY, nextAnimator);
    }

    void applyPageState(int pageIndex, boolean isPenPathMode) {
    }

    /**
     * Tools 3 and 4 form the shape set; isToolActive accepts both, so every shape tool also counts
     * as active.
     */
    boolean isShapeTool(int tool) {
        return tool == 3 || tool == 4;
    }

    /**
     * Accepts 2, 3, 4, 6 and 7; for example tool 0 or tool 5 gives false, while tool 6 gives true
     * though it is not a shape tool.
     */
    boolean isToolActive(int tool) {
        return tool == 3 || tool == 4 || tool == 6 || tool == 7 || tool == 2;
    }

    public boolean deletePageFromRecyle(int pageIndex) {
        return false;
    }

    public FunPenAction getNetPenAction() {
        return null;
    }

    public float getOffsetXForScreen(ShapeMatrix matrix, float x) {
        return -x;
    }

    public float getOffsetYForScreen(ShapeMatrix matrix, float x) {
        return -x;
    }

    public Bitmap getPagePartBimtap(Page page, Bitmap recycle, int maxWidth, int maxHeight, Rect pageRect) {
        return null;
    }

    public Bitmap getPageRecycleBitmap(int pageIndex, Bitmap recycle, int maxWidth, int maxHeight) {
        return null;
    }

    public Bitmap getPageRecycleBitmap(Page page, Bitmap recycle, int maxWidth, int maxHeight, boolean fixedScale, boolean setToClip) {
        return null;
    }

    public String getSerial() {
        return "";
    }

    void invalidateCache() {
    }

    @Deprecated
    public boolean isOldSelect() {
        return false;
    }

    public boolean isSlowDraw() {
        return false;
    }

    public boolean restorePageFromRecyle(int pageIndex) {
        return false;
    }

    public void setMaxImage(int maxWidth, int maxHeight) {
    }

    public void setOffsetThreshold(float keyNoteScroolbarThreshold) {
    }

    @Deprecated
    public void setOldSelect(boolean isOldSelect) {
    }

    public void setSwipeOrientation(SwipeOrientation swipeOrientation) {
    }

    public void startRebuild() {
    }

    public void unregisterReciever() {
    }

    /**
     * Every callback receives the panel, so one listener object can serve several panels.
     */
    public interface OnScrollListener {
        void onScrollEnd(PanelManager panel, ScrollEndState state);

        void onScrollStateChanged(PanelManager panel, ScrollState state);

        void onScrolling(PanelManager panel, RectF rect);
    }

    /**
     * Passed to onScrollEnd to say where a finished scroll came to rest.
     */
    public enum ScrollEndState {
        top,
        halfTop,
        bottom,
        halfBottom,
        middle
    }

    public enum ScrollState {
        idle,
        scrolling
    }

    public interface OnSearchPageListener {
        boolean isStopSearch();

        boolean onFound(Page page);

        boolean clearPage(Page page);

        boolean onNext(int pageIndex);

        /**
         * Receives the matching page indices as a list of Integer.
         */
        void onEnd(List<Integer> resultIndex);
    }

    public interface OnSearchNoteListener {
        boolean onFound(NoteInfo noteInfo);

        boolean onNext(NoteInfo noteInfo);

        /**
         * Receives the matching note paths as a list of String.
         */
        void onEnd(List<String> resultPaths);
    }

    public enum WorkMode {
        normal,             //普通模式
        templateEditing,    //编辑模板
        reading,            //只读模式
    }

    public interface OnNotePageChanged {
        void onChanged(boolean reset);

        void onReset();
    }

    public interface NoteLocationListener {
        abstract void onChanged(NoteLocation2 noteLocation);
    }

    public interface JumpLinkerListener {
        void onJumpOther(float x, float y, LinkInfo link);
    }

    public interface OnUpgradeProListener {
        abstract void onUpgradePro();
    }

    public interface OnLinkListener {
        void onLinkEvent(boolean linked);
    }

    /**
     * Pairs a page index with its Page object.
     */
    public static class SearchPageResult {
        public int index;
        public Page page;
    }

    /**
     * Holds only a stop flag, false when created; the class itself starts no thread.
     */
    public static class RebuildScreenThread {
        boolean stop = false;
    }

    /**
     * Records a Rect together with a scale factor.
     */
    public static class MoveShape {
        public Rect rect = new Rect();
        public float scale;

        @Override
        public String toString() {
            // Prints the prefix, then Rect.toString, then the scale; a scale of 1.5 ends the text
            // with ", scale: 1.5".
            return "MoveShape: " + rect + ", scale: " + scale;
        }
    }

    public interface OnSaveRestoreProgressListener {
        void onSaveRestoreProgress(int progress);
    }

    /**
     * Receives a page together with its matrix and its index.
     */
    public interface ContinuousPageRunner {
        boolean run(Page page, ShapeMatrix matrix, int pageIndex);
    }

    public interface OnPenColorChangedListener {
        void onPenColorChanged(int newColor);
    }

    public enum SwipeOrientation {
        VERTICAL,   //垂直
        HORIZONTAL, //水平
        CONTINUOUS, //连续
    }

    /**
     * first starts at Integer.MAX_VALUE and last at -1, so first lies above last until both are
     * set, marking a range that holds no page yet.
     */
    public static class PageInScreen {
        int first = Integer.MAX_VALUE;
        int last = -1;
        boolean down = true;
    }

    /**
     * A non-static inner class, so each record is tied to an enclosing PanelManager instance; it
     * pairs an event with a consumed flag.
     */
    class TouchEventRecord {
        MotionEvent event;
        boolean consumed;
    }

    public interface EraseListener {
        void onEnd();

        /**
         * Receives two points as x and y pairs.
         */
        void onErase(float x1, float y1, float x2, float y2);
    }

    public enum SmartMode {
        auto,
        size,
        material,
        inverse,
        selection,
        none;

        // 1 and any unknown value map to size
        public static SmartMode valueOf(int value) {
            // The int codes match declaration order, so for 0 to 5 the result equals
            // values()[value]. Tracing 4: it passes the tests against 0, 2 and 3 and stops at the
            // test against 4, returning selection. Values such as -1 or 9 fall through every test
            // to size. This sits beside the enum's built-in valueOf(String), which takes a name
            // instead.
            if (value != 0) {
                if (value != 2) {
                    if (value != 3) {
                        if (value != 4) {
                            if (value != 5) {
                                return size;
                            }
                            return none;
                        }
                        return selection;
                    }
                    return inverse;
                }
                return material;
            }
            return auto;
        }
    }

    public interface OnTouchListener {
        void onTouchListener(PanelManager panel, MotionEvent e);
    }

    public interface OnDrawEventListener {
        void onDrawEventListener(Rect region);
    }

    /**
     * The SerializedName strings equal the int codes used by get and toValue, so Gson writes
     * TYPE_LASER as "3" and get(3) returns that same constant.
     */
    public enum PenType {
        /**
         * 钢笔
         */
        @SerializedName("0") TYPE_STEEL_PEN,

        /**
         * 水笔
         */
        @SerializedName("1") TYPE_NITE_WRITER,

        /**
         * 毛笔
         */
        @SerializedName("2") TYPE_BRUSH,

        /**
         * 激光笔
         */
        @SerializedName("3") TYPE_LASER,

        @SerializedName("4") TYPE_LASER_LINE;

        /**
         * Codes 0 to 4 survive a round trip through toValue unchanged; any other code falls back
         * to TYPE_STEEL_PEN, so get(9).toValue() returns 0.
         */
        public static PenType get(int value) {
            switch (value) {
                case 0:
                    return TYPE_STEEL_PEN;
                case 1:
                    return TYPE_NITE_WRITER;
                case 2:
                    return TYPE_BRUSH;
                case 3:
                    return TYPE_LASER;
                case 4:
                    return TYPE_LASER_LINE;
                default:
                    return TYPE_STEEL_PEN;
            }
        }

        /**
         * Checks brush, nite writer, laser and laser line in turn; TYPE_STEEL_PEN matches none of
         * them and takes the final 0.
         */
        public int toValue() {
            return this == TYPE_BRUSH ? 2
                    : this == TYPE_NITE_WRITER ? 1 : this == TYPE_LASER ? 3
                    : this == TYPE_LASER_LINE ? 4 : 0;
        }
    }

    public interface OnEventListener {
        /**
         * The list is bounded by ObjectSerializable, so a listener can read the elements but
         * cannot add to it.
         */
        void onEvent(int type, List<? extends ObjectSerializable> list, Object data);
    }

    public interface OnPageChangedListener {
        void onPageChanged(PanelManager panel, int pageIndex);
    }

    public interface OnEditTextListener {
        void onEditText(Text text, int newTextMode);
    }

    public interface OnModeChangedListener {
        void onModeChanged(int oldMode, int newMode);
    }

    public interface OnActionChangedListener {
        /**
         * Receives the panel along with the old and new codes.
         */
        void onActionChanged(PanelManager panel, int oldCode, int newCode);
    }

    public interface OnStatusChangedListener {
        void onStatusChangedListener(int status);
    }

    public interface OnScaleChangedListener {
        void onScaleChangedListener(float scale);
    }

    /**
     * 画布滚动监听器
     */
    public interface OnViewScrollListener {
        void onScrolling(float scaleX, float scaleY, float scrollX, float scrollY, float pageX, float pageY);
    }

    public interface OnSelectMoveListener {
        void hideContentMenu();

        void onContentMenu(float x, float y);

        void onSelectArea(Rect rect);

        void onSelectDown();

        void onSelectMove(Rect rect);

        void onSelectRelease(Rect rect);

        void onSelectText(Rect rect, String text, boolean selected);
    }

    public interface OnDoubleClickListener {
        boolean onDoubleClick(float x, float y);
    }

    public interface OnLongPressedListener {
        boolean onLongPressed(MotionEvent e);
    }

    public interface OnBusyListener {
        void onBusyListener(boolean busy);
    }

    /**
     * canHandleTap and onTapListener both receive the tap count together with the panel.
     */
    public interface MultiTapListener {
        boolean canHandleTap(PanelManager panel, int count);

        boolean onTapListener(PanelManager panel, int count);
    }

    public enum HandWriteMode {
        RIGHT_HAND,
        LEFT_HAND
    }
}
