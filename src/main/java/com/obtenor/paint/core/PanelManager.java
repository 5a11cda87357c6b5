package com.obtenor.paint.core;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.EraseMaterialAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.PolygonAction;
import com.obtenor.paint.c.LayerChangedListener;
import com.obtenor.paint.d.ActionRecorder;
import com.obtenor.paint.d.ActionRouter;
import com.obtenor.paint.d.DisplaySettings;
import com.obtenor.paint.d.DrawConfig;
import com.obtenor.paint.d.NoteVersions;
import com.obtenor.paint.d.PanelSettings;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.gson.note.PanelGlobalSettings;
import com.obtenor.paint.serializable.ByteArrayOutput;
import com.obtenor.paint.serializable.NoteDeserializer;
import com.obtenor.paint.serializable.ObjectSerializable;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.views.PanelGlView;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the state of one drawing panel: canvases and bitmaps, pen settings, page and scroll state,
 * and the listeners it notifies. Static members are shared by all panels in the process, including
 * the storage paths built at class load.
 */
public class PanelManager {
    public static interface EraseListener {
        public void onErase(float x1, float y1, float x2, float y2);
        public void onEnd();
    }
    public static enum HandWriteMode {
        RIGHT_HAND,
        LEFT_HAND
    }

    public enum WorkMode {
        normal,
        templateEditing,
        reading
    }

    /**
     * Holds only a stop flag; instances are kept in rebuildScreenThreads.
     */
    public static class RebuildScreenThread {
        boolean stop = false;
    }

    /**
     * Each MoveShape gets its own Rect, which is changed in place. scale has no initializer and
     * starts at 0.
     */
    public static class MoveShape {
        public Rect rect = new Rect();
        public float scale;

        @Override
        public String toString() {
            return "MoveShape: " + rect + ", scale: " + scale;
        }
    }



    public interface OnLinkListener {
        void onLinkEvent(boolean connected);
    }




    public interface OnTouchListener {
        public void onTouchListener(PanelManager panelManager,MotionEvent event);
    }

    public interface OnDrawEventListener {
        public void onDrawEventListener(Rect rect);
    }

    public interface OnEditTextListener {
        public void onEditText(Text text, int mode);
    }
    public interface OnDoubleClickListener {
        public boolean onDoubleClick(float x, float y);
    }

    public interface OnLongPressedListener {
        public boolean onLongPressed(MotionEvent e);
    }

    public interface OnModeChangedListener {
        public void onModeChanged(int oldMode, int newMode);
    }

    public interface OnBusyListener {
        public void onBusyListener(boolean yes);
    }

    public interface OnScaleChangedListener {
        public void onScaleChangedListener(float scale);
    }

    public interface OnStatusChangedListener {
        public void onStatusChangedListener(int status);
    }

    public interface OnSelectMoveListener {
        public void onSelectDown();
        public void onSelectMove(Rect rect);
        public void onSelectRelease(Rect rect);
        public void onContentMenu(float x, float y);
        public void hideContentMenu();
        public void onSelectText(Rect rect, String text, boolean passive);
        public void onSelectArea(Rect rect);
    }

    public interface OnViewScrollListener {
        public void onScrolling(float ox, float oy, float mx, float my, float dx, float dy);
    }
    public interface OnEventListener {
        public void onEvent(int eventType, List<? extends ObjectSerializable> serializables, Object ref);
    }

    //页面切换监听器
    public interface OnPageChangedListener {
        public void onPageChanged(PanelManager panelManager, int pageIndex);
    }

    //Action改变监听器
    public interface OnActionChangedListener {
        public void onActionChanged(PanelManager panelManager,int lastAction, int action);
    }
    public interface MultiTapListener {
        public boolean canHandleTap(PanelManager panelManager, int tapCount);

        public boolean onTapListener(PanelManager panelManager, int tapCount);
    }


    public static interface OnScrollListener {

        public void onScrolling(PanelManager panelManager, RectF rect);

        public void onScrollEnd(PanelManager panelManager, ScrollEndState state);

        public void onScrollStateChanged(PanelManager panelManager, ScrollState state);
    }




    public interface OnSaveRestoreProgressListener {
        void onSaveRestoreProgress(int progress);
    }



    public static interface JumpLinkerListener {
        public void onJumpOther(float x, float y, LinkInfo linkInfo);
    }

    public static interface OnUpgradeProListener {
        public void onUpgradePro();
    }


    public static interface OnNotePageChanged {
        public void onChanged(boolean saved);

        public void onReset();
    }

    public static interface NoteLocationListener {

        public void onChanged(NoteLocation2 noteLocation);
    }

    public static final String CORE_VERSION = "1.0.1";

    // set up the shared panel objects before the static fields below
    static {
        PanelObjects.init();
    }

    private static boolean initializedGlobally = false;

    public static final int VERSION_ADD_ACTION_MANAGER = 2;
    public static final int VERSION_ADD_MOVEABLE_BACKGROUND = 3;
    public static final int VERSION_NEW_NOTE_INFO_STRUCT = 4;


    public static final int LONG_OPERATING_DELAY = 550;
    public static final int DEFAULT_OPERATING_DELAY = 50;
    public static final float DEFAULT_PRESSURE_ERASER_THRESHOLD = 0.45f;

    public static final String NOTE_PACKAGE_FORMAT = ".np";
    /**
     * 0x20000 is the single bit 1 << 17, so it can be OR-ed onto an int and tested with & 0x20000.
     * It is public and not final, so it can change at run time.
     */
    public static int EVENT_FLAG_NET = 0x20000;

    public static final String WECHAT_MESSAGE_LOGIN_RESULT = "panelmanager.wechat.login.result";
    public static final String WECHAT_RESP_CODE = "wx_code";
    public static final String WECHAT_RESP_ERROR_CODE = "wx_resp_error_code";
    public static final String WECHAT_RESP_ERROR_STR = "wx_resp_error_str";
    public static final String WECHAT_RESP_OPENID = "wx_resp_open_id";

    public static enum PenType {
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
         * Values are spelled out rather than taken from ordinal(), and they match the
         * SerializedName strings above. Reordering the constants therefore keeps both the int and
         * the JSON form stable. A new constant needs a case here and in get.
         */
        public int toValue() {
            if (this == TYPE_BRUSH) {
                return 2;
            }

            if (this == TYPE_NITE_WRITER) {
                return 1;
            }

            if(this == TYPE_LASER){
                return 3;
            }

            if(this == TYPE_LASER_LINE){
                return 4;
            }

            return 0;
        }

        /**
         * Inverse of toValue. Any other value, negative or above 4, falls back to TYPE_STEEL_PEN
         * rather than failing; for example, get(7) gives TYPE_STEEL_PEN.
         */
        public static PenType get(int value) {

            if(value == 2){
                return TYPE_BRUSH;
            }else if(value == 1){
                return TYPE_NITE_WRITER;
            } else if(value == 3){
                return TYPE_LASER;
            } else if(value == 4) {
                return TYPE_LASER_LINE;
            }else {

                return TYPE_STEEL_PEN;
            }
        }
    }

    public static final int PEN_TYPE_NORMAL = 0;
    public static final int PEN_TYPE_FIRST = 1;
    public static final int PEN_TYPE_SECOND = 2;
    public static final int NOTE_PASSWORD_LENGTH = 32;

    public static final float continuousPageLine = 2.2f;

    public static final String NOTE_FILE_DIR_NAME = "note";


    public static String APP_NOTE_NAME = NOTE_FILE_DIR_NAME;
    public static String OLD_APP_NOTE_NAME = "note";

    /**
     * Static fields and blocks run in the order written, so these paths are built after
     * PanelObjects.init() and after APP_NOTE_NAME is set. They are computed once at class load,
     * and changing APP_NOTE_NAME later leaves them unchanged.
     */
    public static String NOTE_DIR = getStorageDirectory() + "/" + APP_NOTE_NAME + "/";
    public static String NOTE_FONT_DIR = getStorageDirectory() + "/" + APP_NOTE_NAME + "/font/";
    public static String NOTE_FILE_DIR = getStorageDirectory() + "/" + APP_NOTE_NAME + "/note/";
    /**
     * From here on the paths use a literal "note" segment, so unlike the three above they do not
     * follow APP_NOTE_NAME.
     */
    public static String NOTE_USER_MANUAL_DIR = getStorageDirectory() + "/note/user_manual/";

    public static String PDF_DOC_DIR = getStorageDirectory() + "/note/note/.pdf/";

    public static String OCR_FILE_SUFFIX = ".ocr";

    public static String TEMPLATE_DIR = getStorageDirectory() + "/note/template/";

    public static String STORE_DIR = getStorageDirectory() + "/note/store/";

    public final static String NOTE_WARE_INFO_FILE_RELATIVE_PATH = "note.flag";

    public final static String NOTE_ACTION_RECORDER_FILE_RELATIVE_PATH = "action_recorder.json";

    public static String BACKUP_NOTE_DIR = getStorageDirectory() + "/note/backup";

    public static String RECYCLED_NOTE_DIR = getStorageDirectory() + "/note/recycled";

    public static final boolean SUPPORT_MEETING = true;

    public static final boolean SUPPORT_USER = true;

    public static final boolean FREE = false;

    public static String LOG_FILE = getStorageDirectory() + "/examplevendor/log.txt";

    public static String TEMP_IMAGE_DIR = getStorageDirectory() + "/note/temp/image/";
    //临时文件路径
    public static String TEMP_DIR = getStorageDirectory() + "/note/temp/";
    public static String OCR_DIR = getStorageDirectory() + "/note/ocr/temp/";

    public static String PDF_CACHE_DIR = getStorageDirectory() + "/note/.pdfcache/";
    //直接识别导出文件目录
    public static String PDF_OCR_DOC_DIR = getStorageDirectory() + "/note/note/.pdf/ocr";

    private static boolean firstRun = true;

    public static final int CURRENT_NOTE_VERSION;

    static {
        // Assigned in a static block rather than as a literal, so the value is not a compile-time
        // constant and other classes read it at run time instead of copying it in.
        CURRENT_NOTE_VERSION = NoteVersions.latest.getVersion();
    }

    public static float MAX_MOVE_DISTANCE = 200;

    private static String customer = "common";

    public static String mChannel = "pad";


    /**
     * Both tables have three rows of three values, so indexes into them must stay within 0 to 2 on
     * each axis.
     */
    static float[][] eraseSize = new float[][]{{24, 150, 100}, {5.2f, 100, 70}, {3.5f, 50, 35}};
    static float[][] zoomLevelsPrecise = new float[][]{{0.06f, 150, 100}, {0.023f, 100, 70}, {0.018f, 50, 35}};

    public static final int DRAG_DIRECTION_STAY = 0;
    public static final int DRAG_DIRECTION_DOWN = 1;
    public static final int DRAG_DIRECTION_UP = 2;

    /**
     * Negative, so they cannot collide with any index from 0 up, and they are distinct from each
     * other.
     */
    public static final int READ_NOTE_INDEX_ALL = -1;
    public static final int READ_NOTE_INDEX_STORE = -2;
    public static final int READ_NOTE_INDEX_DOCUMENT = -3;

    /**
     * Result codes of a page paste; only 0 means success.
     */
    public static final int PASTE_PAGE_SUCCESS = 0;
    public static final int PASTE_PAGE_LIMITED_TO_INFINITE = 1;
    public static final int PASTE_PAGE_INFINITE_TO_LIMITED = 2;
    public static final int PASTE_PAGE_WORKING = 3;
    public static final int PASTE_PAGE_BAD = 4;

    public static final boolean DEBUG_OBJECT_SAVE = false;

    private DisplaySettings.PdfLinkerResult pdfLinkerResult;
    private LayerChangedListener layerChangedListener;
    private boolean locked = false;

    private boolean resizeLocked = false;

    private boolean autoScroll = true;

    private boolean hasPendingSave = false;
    private boolean isClosing = false;

    private float zoomScale = 1.0f;
    private boolean fixedDrawing = false;
    private HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;


    private boolean canDraw = false;
    private boolean readOnly = false;
    private boolean previewMode = false;
    public boolean stopAcc = false;
    public boolean stop = false;
    private boolean touchPaused = false;

    private NoteUserData noteUserData = new NoteUserData();

    private View board = null;

    /**
     * Written as the literal 50 rather than DEFAULT_OPERATING_DELAY, so changing that constant
     * does not change this starting value.
     */
    private int operatingDelay = 50;

    private boolean canMove = true;

    private MultiTapListener multiTapListener = null;

    private OnBusyListener busyListener = null;

    OnDoubleClickListener doubleClickListener = null;
    OnLongPressedListener longPressedListener = null;

    int touchMode = 0;

    private OnSelectMoveListener selectMoveListener = null;


    private boolean completedDraw = false;

    private boolean drawEnabled = true;

    private OnViewScrollListener viewScrollListener = null;

    private OnScaleChangedListener scaleChangedListener = null;

    /**
     * Per instance and not final despite the constant-style names. The default range runs from
     * 0.33 to 3 times.
     */
    public float MIN_SCALE_SIZE = 0.33f, MAX_SCALE_SIZE = 3;
    private float scaleThreshold = 0.2f;
    private int currentStatus = 5;
    private float minScale = 0;
    private OnStatusChangedListener statusChangedListener = null;
    private List<OnStatusChangedListener> statusListeners = new ArrayList<OnStatusChangedListener>();
    private int penIndex = 0;

    OnActionChangedListener actionChangedListener = null;
    private OnEditTextListener editTextListener = null;
    private List<OnModeChangedListener> modeChangedListeners = new ArrayList<OnModeChangedListener>();

    private OnPageChangedListener pageChangedListener = null;

    private boolean drawingEnabled = false;


    private boolean fixedDrawRequested = false;

    private Canvas canvas = new Canvas();
    private Bitmap canvasBitmap = null;

    private Canvas workingCanvas = null;
    boolean dirty = false;

    private Bitmap canvasBitmap2 = null;
    private Canvas canvas2 = null;

    public int laserAlpha = 255;

    private Canvas backgroundCanvas = null;
    Bitmap backgroundBitmap;
    Bitmap edgeBitmap1;
    private Bitmap screenBitmap;
    private Bitmap overlayBitmap;
    private Bitmap edgeBitmap2;
    private boolean inputPaused = false;
    private SurfaceHolder surfaceHolder = null;
    private boolean resumed = true;
    private int mode = 0;
    private int lastPageIndex = -1;

    private boolean initialized = false;
    private PanelGlView glView = null;
    private float refreshRate = 60.0f;

    public float edgeScale = 3.0f;
    public float widthEdgeScale = 3;

    public boolean noResize = false;
    PanelNetManager netManager = null;
    PanelUserManager panelUserManager = null;

    private boolean initDone = false;
    private boolean initialized2 = false;

    /**
     * An ARGB int with alpha 0xFF, so the default background is fully opaque.
     */
    public static int DEFAULT_BACKGROUND_COLOR = 0xFF333B3E;
    /**
     * Stored as an ordinal, so reordering the constants of BackgroundType changes this default.
     */
    public static int DEFAULT_BACKGROUND_MODE = BackgroundType.grid.ordinal();
    public static int DEFAULT_BACKGROUND_INTERVAL = 35;
    int displayWidth = 1920, displayHeight = 1080;
    DrawConfig drawConfig = null;
    /**
     * Field initializers run top to bottom, so objects built here with this see a PanelManager
     * whose later fields, including pageManager, drawConfig and every listener list, still hold
     * their defaults. Nothing these constructors do may rely on those fields.
     */
    ActionRouter actionRouter = new ActionRouter(this);
    private TouchTracker actionManager = null;
    private SwipeAnimator swipeAnimator = null;
    private SelectionManager drawingController = null;
    private PanelController panelController = null;
    private PanelAssistant panelAssistant = null;
    PageManager pageManager = null;
    private BackgroundManager backgroundManager = null;
    private HandWriteAi handWriteAi = new HandWriteAi(this);
    private ActionHistory zoomHelper = new ActionHistory(this);
    private LastNoteManager lastNoteManager = new LastNoteManager(this);
    private AudioFileStore dragHelper = new AudioFileStore(this);

    private boolean drawEnabled2 = true;
    private boolean dirty2 = true;
    private boolean freeing = true;

    private AtomicBoolean pendingUpdate = new AtomicBoolean(false);


    private boolean locked2 = false;


    private Context context = null;

    private int viewWidth = 0;
    private int viewHeight = 0;
    PolygonAction polygonAction = null;

    private OnEventListener eventListener = null;

    /**
     * Same ordering rule as above: these three are built after the fields above and before the
     * ones below, so code run from their constructors sees only the earlier fields set.
     */
    PanelSettings renderer = new PanelSettings(this);
    DisplaySettings documentRecorder = new DisplaySettings(this);
    ActionRecorder actionRecorder = new ActionRecorder();

    EraseAction eraseAction = null;
    EraseMaterialAction eraseMaterialAction;
    private PenAction penAction = new PenAction(this);
    private PenAction currentPen = new FunPenAction(null);
    private PenType penType = PenType.TYPE_STEEL_PEN;

    private int cachedPageIndex = 0;



    private OnDrawEventListener drawEventListener = null;
    private List<OnDrawEventListener> drawEventListeners = new ArrayList<PanelManager.OnDrawEventListener>();

    private OnTouchListener touchListener = null;
    private List<OnTouchListener> touchListeners = new ArrayList<OnTouchListener>();
    private int maxDrawCount = 15;
    private boolean forceRedraw = false;
    private boolean isDrawingEnabled = false;

    private boolean pendingRedraw = false;

    private boolean fingerDown = false;

    private int touchDownPageIndex2 = -1;

    /**
     * -1 matches none of the DRAG_DIRECTION constants, so this starting value is distinct from
     * STAY, DOWN and UP.
     */
    private int dragDirection = -1;
    private boolean moveInProgress = false;
    boolean pageFlipDisabled = false;
    private float lastX = 0;
    private float lastY = 0;

    private float startX = 0;
    private float startY = 0;

    long createTime = Utils.currentTime();
    private float clickSameMaxDistance = 20;
    boolean moveRecorded = false;

    private boolean drawingPaused = false;


    private boolean redrawEnabled = true;

    private boolean horizontalSwipe = true;

    private boolean swipeAllowed = true;

    int moveDelay = 50;

    private EraseListener eraseListener = null;



    private MotionEvent lastMotionEvent = null;

    /**
     * Static, so the link listener and link info are shared by every panel, and setting them from
     * one instance replaces them for all.
     */
    static OnLinkListener linkListener = null;

    static LinkInfo linkInfo;

    /**
     * Static, so one list is shared by every PanelManager in the process; it is a plain ArrayList
     * with no locking.
     */
    static List<PanelManager> instances =  new ArrayList<PanelManager>();;

    public static interface OnPenColorChangedListener {
        public void onPenColorChanged(int penColor);
    }

    static NoteSyncHelper noteNetManager = new NoteSyncHelper();

    /**
     * Inner rather than static, so each PendingTouch holds a reference to its PanelManager.
     */
    class PendingTouch {
        MotionEvent event;
        boolean consumed;
    }

    PendingTouch pendingTouch = new PendingTouch();

    public boolean showFinger = false;

    private int touchDownPageIndex = 0;

    ShapeMatrix shapeMatrix = new ShapeMatrix();
    /**
     * Boxed so that null is possible alongside true and false. Unboxing while null throws
     * NullPointerException, so test for null before using either as a boolean.
     */
    Boolean stylusSupported;
    Boolean multiTouchSupported;
    boolean moving;
    private long lastDrawTime;
    Bitmap moveBitmap;
    MoveShape moveShape;
    /**
     * Boxed like stylusSupported, so the same null check applies before unboxing.
     */
    Boolean moveStarted;
    boolean moveScaled;
    private boolean fixedDrawingInited;
    private int fixedDrawingCount;
    /**
     * Declared without an initializer, so this is null until assigned, and calling get or set on
     * it before then throws NullPointerException.
     */
    public AtomicBoolean initingFixedDrawing;
    Paint bitmapPaint;
    ShapeMatrix startMatrix;
    ShapeMatrix endMatrix;
    boolean matrixChanged;
    Matrix drawMatrix;
    Matrix inverseMatrix;
    PaintFlagsDrawFilter drawFilter;
    private boolean rebuilding;
    RefreshWorker refreshWorker;
    RefreshTask refreshTask;
    Semaphore drawSemaphore;
    AtomicBoolean drawPending;
    private boolean surfaceCreated;
    private boolean surfaceReady;
    Paint clearPaint;
    boolean needRefresh;
    private long lastRefreshTime;
    int refreshCount;
    float scaleFactor;
    ShapeMatrix lastMatrix;
    public boolean showAdjust;
    boolean adjusting;
    /**
     * Null until assigned, like initingFixedDrawing above.
     */
    AtomicBoolean saving;
    AtomicBoolean loading;
    AtomicBoolean closing;
    private View contentView;
    public PanelManager sidePanelManager;
    public PanelManager mainPanelManager;
    private int sidePanelWidth;
    private boolean showSidePanel;
    private int penColor;
    private List<OnPenColorChangedListener> penColorChangedListeners;
    private int penSize;
    private int penAlpha;
    private float pressureThreshold;
    private long lastClickTime;
    private boolean autoSave;
    NoteAutoSaver noteAutoSaver;
    private String notePath;
    private int saveProgress;
    private int restoreProgress;
    private OnSaveRestoreProgressListener saveRestoreProgressListener;
    private ArrayList<MaterialList.OnElementChangedListener> elementChangedListeners;
    private MaterialList.OnElementChangedListener<Material> materialChangedListener;
    private boolean materialChanged;
    private boolean backgroundChanged;
    private boolean pageChanged;
    private boolean noteChanged;
    private boolean templateChanged;
    private NoteCache noteCache;
    private BackgroundLoader backgroundLoader;
    private boolean rebuildingScreen;
    public List<RebuildScreenThread> rebuildScreenThreads;
    private ByteArrayOutput byteArrayOutput;
    private NoteDeserializer noteDeserializer;
    public boolean mErrorNote;
    List<FunPen> funPens;
    private boolean funPenEnabled;
    private boolean laserEnabled;
    private int laserColor;
    private boolean pageScrollEnabled;
    private boolean verticalScroll;
    private int pageGap;
    private boolean continuousMode;
    private int scrollX;
    private int scrollY;
    SelectionHelper selectionHelper;
    ShapeMatrix selectionMatrix;
    DocumentSelectAction documentSelectAction;
    AreaSelectAction areaSelectAction;
    private boolean proVersion;
    private OnUpgradeProListener upgradeProListener;
    private NoteLocationListener noteLocationListener;
    NoteLocation2 noteLocation;
    private JumpLinkerListener jumpLinkerListener;
    private int screenWidth;
    private int screenHeight;
    private boolean landscape;
    private DisplayMetrics displayMetrics;
    private NotePageTracker notePageTracker;
    private List<OnNotePageChanged> notePageChangedListeners;
    private WorkMode workMode;
    private String templatePath;
    private boolean templateEditing;
    OnScrollListener scrollListener;
    private float scrollOffset;
    private boolean scrollEnabled;
    private PanelGlobalSettings globalSettings;
    private boolean globalSettingsLoaded;
    private boolean globalSettingsChanged;

    static int pendingFlag = 0;

    /**
     * One rectangle shared by all instances as scratch space. Any caller can overwrite its
     * contents, so do not keep it across calls.
     */
    static Rect tempRect = new Rect();

}
