/*
 * Coordinates one drawing panel: the open note and its pages, the current page index, the per-page
 * ShapeMatrix mapping page to screen positions, the view-sized bitmaps pages render into, and the
 * pen, mode and status state that touch handling reads. Touches go from onTouch to
 * PenTimingConfig, and addAction records actions in a page or shared undo history and reports them
 * to listeners. offset, scale and moveAnimation change the matrix, then redraw through redrawWith,
 * MaterialRender and delayed handler messages. A paired main or side panel shares the note and,
 * with link zoom, its mode, history and pen settings.
 */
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
import com.obtenor.paint.listener.LayerChangedListener;
import com.obtenor.paint.layer.LayerHelper;
import com.obtenor.draw.sticker.StickerManager;
import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.paint.io.ActionRouter;
import com.obtenor.paint.io.DisplaySettings;
import com.obtenor.paint.io.DrawConfig;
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
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import android.app.Activity;
import android.graphics.PointF;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;
import com.obtenor.paint.R;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.io.HandwritingIndex;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteLocation;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.XLog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import java.io.File;
import java.util.Collection;
import org.libreoffice.kit.LibreOfficeKit;
import org.libreoffice.paint.drawable.OfficeMaterial;
import org.opencv.android.OpenCVLoader;
import android.animation.ValueAnimator;
import android.graphics.Path;
import com.obtenor.paint.action.ShapeSelectAction;
import com.obtenor.paint.ocr.OcrHelper;
import com.obtenor.paint.drawable.EraseMaterial;
import com.obtenor.paint.drawable.Selector;
import com.tencent.olhct2soLibrary.OLHCT;
import java.util.Iterator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import com.obtenor.paint.drawable.AdvanceMaterial;
import com.obtenor.paint.drawable.AudioRecorder;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.ShapeTool;
import com.obtenor.paint.gson.PageInfo;
import android.view.WindowManager;
import com.obtenor.paint.PaintView;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.pdf.PdfHelper;
import com.obtenor.paint.drawable.ShapeMaterial;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import com.obtenor.paint.action.PasteAction;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.io.StartupTasks;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.pen.BasePen;
import org.libreoffice.paint.action.InsertOfficeAction;
import org.libreoffice.paint.drawable.PPTMaterial;
import org.libreoffice.paint.drawable.PdfMaterial;
import org.libreoffice.paint.drawable.WordMaterial;
import android.os.Build;
import com.obtenor.paint.gson.BackgroundAssist;
import com.obtenor.paint.io.DocumentRecorder;
import com.obtenor.paint.serializable.ByteArrayInput;
import com.britefen.net.NetClient;
import com.obtenor.paint.utils.PathPrediction;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import com.obtenor.paint.action.AddMaterialAction;
import com.obtenor.paint.action.CleanAction;
import com.obtenor.paint.drawable.GifImage;
import com.obtenor.paint.action.MoveAndZoomAction;


/**
 * Each instance joins the static instances list on its first init and leaves it in free. The
 * static helpers inOpenedPanelDir, setUserData, saveColorAsDefaultColor and replaceColorByPenName
 * walk that list, so they only see panels that are initialised and not yet freed.
 */
public class PanelManager {
    /**
     * Kept by setEraseListener and handed out by getEraseListener to the erase code; only one
     * listener is held at a time.
     */
    public static interface EraseListener {
        public void onErase(float x1, float y1, float x2, float y2);
        public void onEnd();
    }
    /**
     * Chooses where isCorner puts its hot corner: bottom left for LEFT_HAND, bottom right
     * otherwise. The field starts at LEFT_HAND.
     */
    public static enum HandWriteMode {
        RIGHT_HAND,
        LEFT_HAND
    }

    /**
     * Changed through setWorkMode, which also notifies NoteChangeNotifier; every constructor
     * starts at normal.
     */
    public enum WorkMode {
        normal,
        templateEditing,
        reading
    }

    /**
     * Stop token for a screen rebuild. stopReDrawBitmap and stopRebuildScreen set stop on every
     * entry of rebuildScreenThreads while holding that list's lock, so a running rebuild can see
     * the request.
     */
    public static class RebuildScreenThread {
        boolean stop = false;
    }

    /**
     * Rectangle and scale handed to getPureBitmap and getSuitBitmap; the constructors create one
     * per panel.
     */
    public static class MoveShape {
        public Rect rect = new Rect();
        public float scale;

        @Override
        public String toString() {
            return "MoveShape: " + rect + ", scale: " + scale;
        }
    }



    /**
     * Stored in the static linkListener, so one listener is shared by every panel.
     */
    public interface OnLinkListener {
        void onLinkEvent(boolean connected);
    }




    /**
     * Two slots exist: one listener set by setOnTouchListener and called by notifyTouchListener,
     * and a list filled by addOnTouchListener and called by notifyTouchListeners.
     */
    public interface OnTouchListener {
        public void onTouchListener(PanelManager panelManager,MotionEvent event);
    }

    /**
     * handleDrawEventListener calls the single listener from setOnDrawEevntListener first, then
     * each listener added with addOnDrawEventListener.
     */
    public interface OnDrawEventListener {
        public void onDrawEventListener(Rect rect);
    }

    /**
     * Stored by setOnEditTextListener and returned by getOnEditTextListener.
     */
    public interface OnEditTextListener {
        public void onEditText(Text text, int mode);
    }
    /**
     * handleDoubleClick asks this listener first; returning true skips the built-in double-tap
     * zoom.
     */
    public interface OnDoubleClickListener {
        public boolean onDoubleClick(float x, float y);
    }

    public interface OnLongPressedListener {
        public boolean onLongPressed(MotionEvent e);
    }

    /**
     * notifyModeChanged calls every registered listener with the old and new mode. setMode only
     * notifies when toBottom is true, and setMainPenType notifies with both values equal to the
     * current mode when leaving a laser pen.
     */
    public interface OnModeChangedListener {
        public void onModeChanged(int oldMode, int newMode);
    }

    /**
     * setBusy posts onBusyChanged to the UI thread, which reads the busy field when it runs, not
     * when setBusy was called.
     */
    public interface OnBusyListener {
        public void onBusyListener(boolean yes);
    }

    /**
     * handleOnScaleChanged passes getScale(); scale() calls it after every change it accepts.
     */
    public interface OnScaleChangedListener {
        public void onScaleChangedListener(float scale);
    }

    /**
     * notifyStatusChanged calls the added listeners first and then the one from
     * setOnStatusChangedListener, each with the status already stored.
     */
    public interface OnStatusChangedListener {
        public void onStatusChangedListener(int status);
    }

    /**
     * Each handleSelected* and related method forwards to one method here; with no listener set
     * they do nothing.
     */
    public interface OnSelectMoveListener {
        public void onSelectDown();
        public void onSelectMove(Rect rect);
        public void onSelectRelease(Rect rect);
        public void onContentMenu(float x, float y);
        public void hideContentMenu();
        public void onSelectText(Rect rect, String text, boolean passive);
        public void onSelectArea(Rect rect);
    }

    /**
     * dispatchScroll calls it with 0, the scrolled distance in page units, the view width, the
     * view height in page units, the view width again and the total height of all pages.
     */
    public interface OnViewScrollListener {
        public void onScrolling(float ox, float oy, float mx, float my, float dx, float dy);
    }
    /**
     * Stored by setOnEventListener.
     */
    public interface OnEventListener {
        public void onEvent(int eventType, List<? extends ObjectSerializable> serializables, Object ref);
    }

    //页面切换监听器
    public interface OnPageChangedListener {
        /**
         * triggerPageChangeEvent calls this only on a main panel, that is one without
         * mainPanelManager, with the new current page index.
         */
        public void onPageChanged(PanelManager panelManager, int pageIndex);
    }

    //Action改变监听器
    public interface OnActionChangedListener {
        /**
         * finishDraw and notifyActionChanged call this with the history's current index and the
         * index of the last action's page, which is -1 when there is no last action or its page is
         * not in the note.
         */
        public void onActionChanged(PanelManager panelManager,int lastAction, int action);
    }
    /**
     * handleMultiTap calls onTapListener and discards its result.
     */
    public interface MultiTapListener {
        public boolean canHandleTap(PanelManager panelManager, int tapCount);

        public boolean onTapListener(PanelManager panelManager, int tapCount);
    }


    /**
     * dispatchScroll calls onScrolling with a rect of -1 values outside continuous fixed pages,
     * else with the span of the visible pages; handleOnScrollEnd forwards onScrollEnd.
     */
    public static interface OnScrollListener {

        public void onScrolling(PanelManager panelManager, RectF rect);

        public void onScrollEnd(PanelManager panelManager, ScrollEndState state);

        public void onScrollStateChanged(PanelManager panelManager, ScrollState state);
    }




    /**
     * setOnSaveRestoreProgressListener stores the listener in saveRestoreListener.
     */
    public interface OnSaveRestoreProgressListener {
        void onSaveRestoreProgress(int progress);
    }



    /**
     * When set, handleClickLink passes the tapped link here instead of jumping to it.
     */
    public static interface JumpLinkerListener {
        public void onJumpOther(float x, float y, LinkInfo linkInfo);
    }

    /**
     * upgradeToPro calls it only after ProStateTracker.verify succeeds and the state is saved.
     */
    public static interface OnUpgradeProListener {
        public void onUpgradePro();
    }


    /**
     * onChanged comes from notifyNotePageChanged and onReset from updateNote.
     */
    public static interface OnNotePageChanged {
        public void onChanged(boolean saved);

        public void onReset();
    }

    /**
     * updateNoteLocation passes the panel's location history after add, back, forward and restore.
     */
    public static interface NoteLocationListener {

        public void onChanged(NoteLocation2 noteLocation);
    }

    public static final String CORE_VERSION = "1.0.1";

    // set up the shared panel objects before the static fields below
    static {
        PanelObjects.init();
    }

    private static boolean initializedGlobally = false;

    /**
     * Note format versions at which features were added; CURRENT_NOTE_VERSION below is taken from
     * NoteVersions.latest instead.
     */
    public static final int VERSION_ADD_ACTION_MANAGER = 2;
    public static final int VERSION_ADD_MOVEABLE_BACKGROUND = 3;
    public static final int VERSION_NEW_NOTE_INFO_STRUCT = 4;


    /**
     * DEFAULT_OPERATING_DELAY matches the starting value of operatingDelay.
     */
    public static final int LONG_OPERATING_DELAY = 550;
    public static final int DEFAULT_OPERATING_DELAY = 50;
    public static final float DEFAULT_PRESSURE_ERASER_THRESHOLD = 0.45f;

    /**
     * isNotePackage tests the same ".np" suffix as a literal, and isNotePath and isNoteFile test
     * ".ncc".
     */
    public static final String NOTE_PACKAGE_FORMAT = ".np";
    public static int EVENT_FLAG_NET = 0x20000;

    public static final String WECHAT_MESSAGE_LOGIN_RESULT = "panelmanager.wechat.login.result";
    public static final String WECHAT_RESP_CODE = "wx_code";
    public static final String WECHAT_RESP_ERROR_CODE = "wx_resp_error_code";
    public static final String WECHAT_RESP_ERROR_STR = "wx_resp_error_str";
    public static final String WECHAT_RESP_OPENID = "wx_resp_open_id";

    /**
     * Gson writes these as the strings "0" to "4". toValue and get map the same numbers to and
     * from int.
     */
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
         * Inverse of toValue. For example get(3) gives TYPE_LASER, while an unknown value such as
         * 7 or -1 gives TYPE_STEEL_PEN.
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


    /**
     * Name of the app folder under the storage root. refreshFileDirName replaces it and rebuilds
     * the paths that depend on it.
     */
    public static String APP_NOTE_NAME = NOTE_FILE_DIR_NAME;
    public static String OLD_APP_NOTE_NAME = "note";

    /**
     * These paths are computed once when the class loads, from getStorageDirectory(). Several
     * contain the literal "note" folder instead of APP_NOTE_NAME, so they follow a new folder name
     * only after refreshFileDirName rewrites them.
     */
    public static String NOTE_DIR = getStorageDirectory() + "/" + APP_NOTE_NAME + "/";
    public static String NOTE_FONT_DIR = getStorageDirectory() + "/" + APP_NOTE_NAME + "/font/";
    public static String NOTE_FILE_DIR = getStorageDirectory() + "/" + APP_NOTE_NAME + "/note/";
    public static String NOTE_USER_MANUAL_DIR = getStorageDirectory() + "/note/user_manual/";

    /**
     * createNoMediaFiles puts a marker file here and initRuntime creates the folder.
     */
    public static String PDF_DOC_DIR = getStorageDirectory() + "/note/note/.pdf/";

    public static String OCR_FILE_SUFFIX = ".ocr";

    public static String TEMPLATE_DIR = getStorageDirectory() + "/note/template/";

    public static String STORE_DIR = getStorageDirectory() + "/note/store/";

    /**
     * The static getters getNoteWareInfoFileRelativePath and getNoteActionRecorderFileRelativePath
     * return the same literals.
     */
    public final static String NOTE_WARE_INFO_FILE_RELATIVE_PATH = "note.flag";

    public final static String NOTE_ACTION_RECORDER_FILE_RELATIVE_PATH = "action_recorder.json";

    /**
     * inBackup and inRecycled compare an absolute path against these two prefixes.
     */
    public static String BACKUP_NOTE_DIR = getStorageDirectory() + "/note/backup";

    public static String RECYCLED_NOTE_DIR = getStorageDirectory() + "/note/recycled";

    public static final boolean SUPPORT_MEETING = true;

    public static final boolean SUPPORT_USER = true;

    public static final boolean FREE = false;

    public static String LOG_FILE = getStorageDirectory() + "/examplevendor/log.txt";

    /**
     * refreshTempDirs deletes this folder and moves the path into the app's external cache
     * directory.
     */
    public static String TEMP_IMAGE_DIR = getStorageDirectory() + "/note/temp/image/";
    //临时文件路径
    public static String TEMP_DIR = getStorageDirectory() + "/note/temp/";
    public static String OCR_DIR = getStorageDirectory() + "/note/ocr/temp/";

    public static String PDF_CACHE_DIR = getStorageDirectory() + "/note/.pdfcache/";
    //直接识别导出文件目录
    public static String PDF_OCR_DOC_DIR = getStorageDirectory() + "/note/note/.pdf/ocr";

    private static boolean firstRun = true;

    /**
     * Blank final set in the static block below.
     */
    public static final int CURRENT_NOTE_VERSION;

    static {
        CURRENT_NOTE_VERSION = NoteVersions.latest.getVersion();
    }

    /**
     * In dp. offsetRelative converts it with dpiTopixel and ignores any single step whose dx or dy
     * is larger; at density 2 the limit is 400 px.
     */
    public static float MAX_MOVE_DISTANCE = 200;

    /**
     * Returned by getCustomer and replaced by setCustomer. initialize compares its lower-case form
     * with a fixed name to switch on page unique mode.
     */
    private static String customer = "common";

    /**
     * Passed as the channel to UMConfigure.init in initRuntime on the non-preload branches.
     */
    public static String mChannel = "pad";


    /**
     * Rows of three numbers. setMode copies the second and third values of the first row into
     * EraseAction.width and height when entering mode 1, and getMinEraseSize reads the first value
     * of the last row. The field is static, so setEraseSize changes it for every panel.
     */
    static float[][] eraseSize = new float[][]{{24, 150, 100}, {5.2f, 100, 70}, {3.5f, 50, 35}};
    static float[][] zoomLevelsPrecise = new float[][]{{0.06f, 150, 100}, {0.023f, 100, 70}, {0.018f, 50, 35}};

    public static final int DRAG_DIRECTION_STAY = 0;
    public static final int DRAG_DIRECTION_DOWN = 1;
    public static final int DRAG_DIRECTION_UP = 2;

    public static final int READ_NOTE_INDEX_ALL = -1;
    public static final int READ_NOTE_INDEX_STORE = -2;
    public static final int READ_NOTE_INDEX_DOCUMENT = -3;

    public static final int PASTE_PAGE_SUCCESS = 0;
    public static final int PASTE_PAGE_LIMITED_TO_INFINITE = 1;
    public static final int PASTE_PAGE_INFINITE_TO_LIMITED = 2;
    public static final int PASTE_PAGE_WORKING = 3;
    public static final int PASTE_PAGE_BAD = 4;

    public static final boolean DEBUG_OBJECT_SAVE = false;

    private PdfHelper.PdfLinkerResult pdfLinkerResult;
    private LayerChangedListener layerChangedListener;
    private boolean locked = false;

    private boolean resizeLocked = false;

    private boolean autoScroll = true;

    private boolean hasPendingSave = false;
    private boolean isClosing = false;

    // the scale a double tap zoomed in from, 0 when not zoomed in
    private float zoomScale = 0f;
    private boolean fixedDrawing = false;
    private HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;


    private boolean supportSizeErase = false;
    private boolean readOnly = false;
    private boolean previewMode = false;
    public boolean stopAcc = false;
    public boolean stop = false;
    private boolean touchPaused = false;

    /**
     * Per-user preferences behind many getters and setters, such as the finger pen, pressure erase
     * and swipe settings; setUserData replaces it on every open panel.
     */
    private NoteUserData noteUserData = new NoteUserData();

    private View board = null;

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

    public float MIN_SCALE_SIZE = 0.33f, MAX_SCALE_SIZE = 3;
    private float scaleThreshold = 0.2f;
    /**
     * Starts at 5, the value isIdle tests and releaseStatus restores. isMoving and
     * isPanelMoveStatus treat 3 and 4 as moving, and isWorking treats 0, 2 and 9 as working.
     */
    private int currentStatus = 5;
    /**
     * setStatus(4) writes the current offsetX here.
     */
    private float minScale = 0;
    private OnStatusChangedListener statusChangedListener = null;
    private List<OnStatusChangedListener> statusListeners = new ArrayList<OnStatusChangedListener>();
    /**
     * trimActions adds one each time it trims; once it passes 4, every trim also runs
     * applyCurrentPageState on a new thread.
     */
    private int penIndex = 0;

    OnActionChangedListener actionChangedListener = null;
    private OnEditTextListener editTextListener = null;
    private List<OnModeChangedListener> modeChangedListeners = new ArrayList<OnModeChangedListener>();

    private OnPageChangedListener pageChangedListener = null;

    private boolean drawingEnabled = false;


    private boolean fixedDrawRequested = false;

    /**
     * After init or reSize this canvas draws into pageBitmap; getCanvas and cleanBoard use it.
     */
    private Canvas canvas = new Canvas();
    /**
     * Backing bitmap of workingCanvas, made at view size by getWorkingCanvas.
     */
    private Bitmap canvasBitmap = null;

    private Canvas workingCanvas = null;
    /**
     * getWorkingCanvas sets it and releaseWorkingCanvas clears it, so it tells whether the working
     * canvas may hold content.
     */
    boolean dirty = false;

    /**
     * Backing bitmap of canvas2; getWorkingCanvas2 makes it and releaseWorkingCanvas2 recycles it
     * and sets it to null.
     */
    private Bitmap canvasBitmap2 = null;
    private Canvas canvas2 = null;

    public int laserAlpha = 255;

    /**
     * Draws into backgroundBitmap2, which getBackgroundBitmap and getCurrentBackgroundBitmap
     * return.
     */
    private Canvas backgroundCanvas = null;
    /**
     * free recycles it and drawBackgroundToCanvas copies it; the background canvas paints into
     * backgroundBitmap2 instead.
     */
    Bitmap backgroundBitmap;
    /**
     * Larger than the view by width/widthEdgeScale and height/edgeScale. drawFixedBitmap renders
     * pages into it shifted by half that margin on each side. Example: a 1920×1080 view with
     * scales 4 and 2 gives a 2400×1620 bitmap and a shift of 240 and 270.
     */
    Bitmap edgeBitmap1;
    private Bitmap screenBitmap;
    private Bitmap overlayBitmap;
    private Bitmap edgeBitmap2;
    private boolean inputPaused = false;
    private SurfaceHolder surfaceHolder = null;
    private boolean resumed = true;
    /**
     * Tool mode, 0 to 8 as setMode accepts. By the checks in this class, 0 is pen (isPenMode), 1
     * forced erase (isForceErase), 3 area selection, 5 shape drawing (isDrawShapeMode) and 6 text
     * editing.
     */
    private int mode = 0;
    /**
     * setPageIndex writes it; getSinglePageIndex returns it outside single page view.
     */
    private int lastPageIndex = -1;

    private boolean initialized = false;
    private PanelGlView glView = null;
    /**
     * setView reads the display refresh rate into this field and passes it to PathPrediction.
     */
    private float refreshRate = 60.0f;

    /**
     * Divisors of the extra margin in edgeBitmap1 and cacheBitmap. init and reSize set
     * widthEdgeScale to 4 when one side is more than 1.3 times the other and to 2 otherwise;
     * edgeScale becomes 2 in every case. The values here apply only before init.
     */
    public float edgeScale = 3.0f;
    public float widthEdgeScale = 3;

    /**
     * While set, reSize returns at once.
     */
    public boolean noResize = false;
    /**
     * Created only when initialize runs with createNetManager. While null, canOperate is true,
     * isInRoom is false and handleEventListener sends nothing.
     */
    PanelNetManager netManager = null;
    PanelUserManager panelUserManager = null;

    /**
     * The first init does the full setup and sets this; later calls to init only resize.
     */
    private boolean initDone = false;
    private boolean initialized2 = false;

    /**
     * Static defaults shared by every panel; the builder-style setters such as
     * setDefaultBackgroundColor change them for all panels at once.
     */
    public static int DEFAULT_BACKGROUND_COLOR = 0xFF333B3E;
    public static int DEFAULT_BACKGROUND_MODE = BackgroundType.grid.ordinal();
    public static int DEFAULT_BACKGROUND_INTERVAL = 35;
    /**
     * The real display size, read by init from getRealMetrics; also the fallback when init gets a
     * size of 0 or less.
     */
    int displayWidth = 1920, displayHeight = 1080;
    DrawConfig drawConfig = null;
    ActionRouter actionRouter = new ActionRouter(this);
    /**
     * Touch handler: onTouch passes events to it, and outside mode 5 pen color, width and alpha
     * come from it.
     */
    private PenTimingConfig actionManager = null;
    private SwipeAnimator swipeAnimator = null;
    /**
     * Holds the material selection: isSelected, getSelector and getSelectedMaterials read it and
     * clearSelection clears it.
     */
    private SelectionManager drawingController = null;
    private PanelController panelController = null;
    private PanelAssistant panelAssistant = null;
    PageManager pageManager = null;
    private BackgroundManager backgroundManager = null;
    private HandWriteAi handWriteAi = new HandWriteAi(this);
    /**
     * Receives zoom, scale, zoom level and page index updates; drawFixedBitmap also asks it to
     * prepare PDF pages.
     */
    private ActionHistory zoomHelper = new ActionHistory(this);
    private LastNoteManager lastNoteManager = new LastNoteManager(this);
    private AudioFileStore audioFileStore = new AudioFileStore(this);

    private boolean showFullOffice = true;
    private boolean tripleFlash = false;
    /**
     * isTransparentBackground reports this flag and setTransparentBackground writes it. free also
     * sets it, so a freed panel reports a transparent background.
     */
    private boolean freeing = false;

    /**
     * The isOperating flag. While it is set, offset, offsetRelative, setMode and the normal form
     * of setStatus refuse to act.
     */
    private AtomicBoolean pendingUpdate = new AtomicBoolean(false);


    private boolean locked2 = false;


    private Context context = null;

    /**
     * Drawing surface size that getWidth and getHeight return; every view-sized bitmap is created
     * at this size.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    PolygonAction polygonAction = null;

    private OnEventListener eventListener = null;

    /**
     * initialize calls renderer.init() after the managers exist.
     */
    PanelSettings renderer = new PanelSettings(this);
    /**
     * Renders and measures PDF pages, saves pages as PDF and records document page positions; free
     * releases it.
     */
    DisplaySettings documentRecorder = new DisplaySettings(this);

    /**
     * Created on demand by getEraseAction(true) and cleared by clearEraseAction.
     */
    EraseAction eraseAction = null;
    EraseMaterialAction eraseMaterialAction;
    /**
     * getPen returns penAction for brush, laser line, and nite writer with sub type 1, and
     * currentPen for all else; togglePen swaps currentPen between FunPenAction and PenAction.
     */
    private PenAction penAction = new PenAction(this);
    private PenAction currentPen = new FunPenAction(null);
    /**
     * Side panels ignore this and read the main panel's pen type.
     */
    private PenType penType = PenType.TYPE_STEEL_PEN;

    private int subPenType = 0;



    private OnDrawEventListener drawEventListener = null;
    private List<OnDrawEventListener> drawEventListeners = new ArrayList<PanelManager.OnDrawEventListener>();

    private OnTouchListener touchListener = null;
    private List<OnTouchListener> touchListeners = new ArrayList<OnTouchListener>();
    private int minAutoShapeDistance = 15;
    private boolean supportEraseDraw = false;
    private boolean handlingRotationImage = false;

    /**
     * isTouching reports this flag.
     */
    private boolean pendingRedraw = false;

    private boolean fingerDown = false;

    /**
     * getTouchDownPage returns it in continuous fixed pages outside single page view;
     * setTouchDownPage writes it.
     */
    private int touchDownPageIndex2 = -1;

    private int dragDirection = -1;
    /**
     * moveAnimation sets it; onAnimationEnd clears it unless a finger is down or status is 4.
     */
    private boolean moveInProgress = false;
    boolean pageFlipDisabled = false;
    private float lastX = 0;
    private float lastY = 0;

    private float startX = 0;
    private float startY = 0;

    /**
     * Reset on every animation frame in startAnimation.
     */
    long createTime = Utils.currentTime();
    /**
     * init sets it to 40 dp in pixels.
     */
    private float clickSameMaxDistance = 20;
    boolean moveRecorded = false;

    private boolean drawingPaused = false;


    /**
     * isVerticalSwipe returns this and setRedrawEnabled writes it; drawFixedBitmap passes it to
     * prepare PDF pages when the swipe orientation is vertical.
     */
    private boolean redrawEnabled = true;

    /**
     * isHorizontalSwipe returns this and setRedrawBackgroundEnabled writes it; adjustScroll uses
     * it to pick between its two horizontal rules.
     */
    private boolean horizontalSwipe = true;

    private boolean swipeAllowed = true;

    int moveDelay = 50;

    private EraseListener eraseListener = null;



    /**
     * setMotionEvent keeps a copy here made with MotionEvent.obtain.
     */
    private MotionEvent lastMotionEvent = null;

    static OnLinkListener linkListener = null;

    /**
     * Static, so one copied link is shared by all panels; pasteLink inserts it and hasLinkInfo
     * tests it.
     */
    static LinkInfo linkInfo;

    /**
     * Panels that have run init and not yet been freed. It is static, so panels in the same
     * process see each other here.
     */
    static List<PanelManager> instances =  new ArrayList<PanelManager>();;

    public static interface OnPenColorChangedListener {
        public void onPenColorChanged(int penColor);
    }

    static NoteSyncHelper noteNetManager = new NoteSyncHelper();

    /**
     * An event plus whether it was consumed; setFingerMotion fills the fingerMotion instance.
     */
    class PendingTouch {
        MotionEvent event;
        boolean consumed;
    }

    PendingTouch pendingTouch = new PendingTouch();

    public boolean showFinger = false;

    private int touchDownPageIndex = 0;

    /**
     * drawFixedBitmap stores here the matrix the still frame was rendered with.
     */
    ShapeMatrix shapeMatrix = new ShapeMatrix();
    Boolean stylusSupported;
    Boolean multiTouchSupported;
    boolean moving;
    private long lastDrawTime;
    Bitmap moveBitmap;
    MoveShape moveShape;
    boolean moveStarted;
    boolean moveScaled;
    private boolean fixedDrawingInited;
    private int fixedDrawingCount;
    /**
     * Lets only one drawFixedBitmap render at a time: it is taken with compareAndSet and released
     * in a finally block.
     */
    public AtomicBoolean initingFixedDrawing;
    Paint bitmapPaint;
    ShapeMatrix startMatrix;
    ShapeMatrix endMatrix;
    boolean matrixChanged;
    Matrix drawMatrix;
    Matrix inverseMatrix;
    PaintFlagsDrawFilter drawFilter;
    AtomicBoolean rebuilding;
    RefreshWorker refreshWorker;
    PanelRefreshTask refreshTask;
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
    private float penSize;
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
    /**
     * The list object is also the lock for setting stop on the rebuild tokens.
     */
    public List<RebuildScreenThread> rebuildScreenThreads;
    private ByteArrayOutput byteArrayOutput;
    private NoteDeserializer noteDeserializer;
    public boolean mErrorNote;
    /**
     * hasNetPens reports whether this list has entries.
     */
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
    /**
     * updateMatrixDelayed stores a matrix here before scheduling message 7.
     */
    ShapeMatrix selectionMatrix = new ShapeMatrix();
    /**
     * Non-null while a document text selection exists; hasSelectedDocumentText and isSelected test
     * it, and releaseSelectActions releases and clears it.
     */
    DocumentSelectAction documentSelectAction;
    AreaSelectAction areaSelectAction;
    private boolean proVersion;
    private OnUpgradeProListener upgradeProListener;
    private NoteLocationListener noteLocationListener;
    /**
     * Back and forward history of note locations; addLocation, backwardLocation, forwardLocation
     * and jumpToLocation use it.
     */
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
    /**
     * Fetched from the PanelGlobalSettings singleton on first use by getGlobalSettings and cached
     * afterwards.
     */
    private PanelGlobalSettings globalSettings;
    private boolean globalSettingsLoaded;
    private boolean globalSettingsChanged;

    static int pendingFlag = 0;

    static Rect tempRect = new Rect();
    /**
     * Read by initialize to start LibreOfficeKit; this is a different field from enableOffice,
     * which isEnableOffice reports.
     */
    private static boolean officeEnabled;
    private Bitmap backgroundBitmap2;
    /**
     * Written by setPhone; initRuntime uses it to choose the analytics key and device argument
     * when no preload channel matches.
     */
    private boolean useNewUmengKey = false;
    private boolean autoShape = false;
    private boolean busy = false;
    /**
     * History length kept by trimActions through getMaxStep.
     */
    private int maxStep = 50;
    private int subMode = -1;
    /**
     * Makes initRuntime run its setup only once per panel.
     */
    private boolean runtimeInitialized = false;
    private NoteFileManager noteFileManager = null;
    private MaterialManager materialManager = null;
    private MaterialRender materialRender = null;
    /**
     * getPageManager returns it and getPage delegates to its getPageAt.
     */
    PageManager materialHelper = null;
    private PanelHandler panelHandler = new PanelHandler(this);
    private boolean enableScale = true;
    private boolean enableDrawing = true;
    private int drawMode = 0;
    private boolean drawingActive = false;
    Boolean scaling;
    boolean touchDown;
    private long lastTouchTime;
    Boolean shapeMoving;
    boolean shapeMoved;
    private int touchCount;
    Paint paint;
    ShapeMatrix tempMatrix;
    Matrix viewMatrix;
    private boolean filterEnabled;
    FixedDrawingRunner fixedDrawingRunner;
    RedrawRunner redrawRunner;
    AtomicBoolean drawWaiting;
    private boolean drawBackground;
    private boolean drawForeground;
    boolean screenDirty;
    private long lastDrawTime2;
    private int pendingPageIndex = -1;
    float rotation;
    ShapeMatrix savedMatrix;
    AtomicBoolean redrawing;
    private View overlayView;
    /**
     * getSelectedEdgeColor returns this; setSelectedEdgeColor and saveColorAsDefaultColor write
     * it.
     */
    private int defaultPenColor;
    private boolean drawCellBackground;
    private int fillColor;
    private List<OnPenColorChangedListener> penColorListeners;
    /**
     * Stroke alpha used in mode 5; outside that mode getStrokeAlpha asks the touch manager.
     */
    private int defaultOpacity;
    private long lastSaveTime;
    private boolean autoSaving;
    PanelConfig panelConfig;
    private String currentPageId;
    private int displayPageCount;
    private int selectedPageIndex;
    private OnSaveRestoreProgressListener saveRestoreListener;
    private boolean editLocked;
    private boolean templateLocked;
    private boolean zoomEnabled;
    private PanelCache panelCache;
    private ScreenCalculator initThread;
    private ByteArrayOutput noteHeader;
    private NoteDeserializer noteDataWriter;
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
    private boolean selecting;
    private boolean sizeChanged;
    /**
     * Office materials of the open note. The element-changed listener keeps it in step with the
     * page materials, and triggerPageChangeEvent rebuilds it from scratch.
     */
    private OfficeMaterialManager noteBook;
    private String noteTitle;
    private float zoom;
    private boolean zoomLocked;
    private boolean onlyOnePen;
    private boolean settingsChanged;

    /**
     * Sets field defaults, then calls initialize(context, false), so this panel never gets a
     * PanelNetManager. The three constructors set different groups of fields: only this one builds
     * materialChangedListener, which getOnElementChangedListener returns, while the others build
     * officeMaterialListener.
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
        drawMatrix = new Matrix();
        matrixChanged = false;
        viewMatrix = new Matrix();
        inverseMatrix = new Matrix();
        // Turns on anti-aliasing (flag 1) and bitmap filtering (flag 2) for every draw on a canvas
        // that uses this filter; init sets it on canvas.
        drawFilter = new PaintFlagsDrawFilter(0, 3);
        filterEnabled = false;
        fixedDrawingRunner = new FixedDrawingRunner(this);
        redrawRunner = new RedrawRunner(this);
        // Starts with no permits.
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
                if (material instanceof OfficeMaterial) {
                    PanelManager.this.noteBook.getOfficeMaterials().add((OfficeMaterial) material);
                }
            }

            @Override
            public void onElementRemoved(Material material) {
                // The single removal checks contains first; the bulk removal below calls remove
                // directly.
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
        noteBook = new OfficeMaterialManager(this);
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
        // Runs last, after every field it reads has a value.
        initialize(context, false);
    }

    /**
     * Throws a NullPointerException when there is no current page; createNoMediaFiles calls it
     * inside a try.
     */
    private List<Material> getCurrentMaterials() {
        return getCurrentPage().getMaterials();
    }

    /**
     * Drops the oldest action from both the snapshot list and the live queue, then frees it. The
     * index moves down by one so it still points at the same action: index 10 over 60 actions
     * becomes 9 over 59. Nothing is removed without a current page or an empty queue, but the
     * first list element is read before those checks.
     */
    private void removeFirstAction(List<Action> redoList) {
        Action action = redoList.get(0);
        Page page = getCurrentPage();
        if (page == null) {
            return;
        }
        ActionQueue queue = getActions();
        if (queue.actions.size() <= 0) {
            return;
        }
        redoList.remove(0);
        queue.actions.remove(0);
        queue.index--;
        action.free();
    }

    /**
     * Runs on the UI thread 100 ms after moveAnimation starts with a selection, telling the select
     * listener without changing page.
     */
    private void onSelectedReleaseTask(Object data) throws Exception {
        handleSelectedReleaseWithoutSetPage(null);
    }

    /**
     * Built from getPagePoints' corner list: left from point 3, top from point 2, right and bottom
     * from point 1. An empty page gives an empty rect.
     */
    private RectF getPageRect(Page page, ShapeMatrix matrix) {
        if (page.isEmptyPage()) {
            return new RectF();
        }
        List<PointF> corners = getPagePoints(page, matrix);
        RectF rect = new RectF();
        rect.set(corners.get(3).x, corners.get(2).y, corners.get(1).x, corners.get(1).y);
        return rect;
    }

    /**
     * Used by reRenderAll on a worker thread: the background is drawn first so the content draw
     * sits on top of it.
     */
    private void onRedrawAll(Object data) throws Exception {
        reDrawBackground();
        reDraw();
    }

    /**
     * Redraws the whole GL view and the overlay view. On the main thread it calls invalidate
     * directly, and elsewhere postInvalidate, because invalidate must be called on the UI thread.
     * Nothing happens before setView has supplied a view.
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

    /**
     * Reads busy when it runs on the UI thread, so quick true-then-false calls can both report
     * false.
     */
    private void onBusyChanged(Object data) throws Exception {
        busyListener.onBusyListener(busy);
    }

    /**
     * The note path is passed as the message text.
     */
    private void onSyncMessage(String message, Object data) throws Exception {
        NoteSyncHelper.handleMessage(this, message);
    }

    /**
     * 0 is Toast.LENGTH_SHORT; without a context nothing is shown.
     */
    private void showToastResource(int resId, Object data) throws Exception {
        if (getContext() != null) {
            Toast.makeText(getContext(), resId, 0).show();
        }
    }

    /**
     * Tests against the current page's rect in this panel, with x and y truncated to int; no page
     * gives false.
     */
    private boolean containsPoint(float x, float y) {
        return getCurrentPage() != null && getCurrentPage().getPageRect(this).contains((int) x, (int) y);
    }

    private void updateNoteIndex() {
        NoteChangeListeners.updateNoteIndex(this);
    }

    private void showToastText(String text, Object data) throws Exception {
        if (getContext() != null) {
            Toast.makeText(getContext(), text, 0).show();
        }
    }

    /**
     * Same as reDraw(): a redraw through redrawWith with no rect.
     */
    public void refresh() {
        refresh(false);
    }

    /**
     * Scheduled by trimActions; an OutOfMemoryError while applying the page state is dropped.
     */
    private void applyCurrentPageState(Object data) throws Exception {
        try {
            applyPageState(getCurrentPageIndex(), false);
        } catch (OutOfMemoryError e) {}
    }

    /**
     * Built at call time from STORE_DIR, so these follow refreshFileDirName.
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
     * Runs only from the normal path of setStatus, after the new status is stored.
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
     * Builds the helper managers before anything that uses them; setCurrentPageIndex, the net
     * manager and renderer.init come after. Both constructors and create call it, and each call
     * replaces every helper manager. LibreOfficeKit is started only for an Activity context while
     * officeEnabled is set.
     */
    private void initialize(Context context, boolean createNetManager) {
        XLog.dbg("enable office: " + officeEnabled);
        if (officeEnabled && context instanceof Activity) {
            Activity activity = (Activity) context;
            // Office start-up runs on its own thread so construction does not wait for it.
            Utils.runInNewThread(30000, v -> {
                LibreOfficeKit.initLibreOfficeKit(activity);
                XLog.dbg("init office plug done");
            });
        }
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
        // setCurrentPageIndex ignores 0 when the note has no pages yet, so a new empty note keeps
        // its stored index.
        setCurrentPageIndex(0);
        if (createNetManager) {
            netManager = new PanelNetManager(this);
        }
        panelUserManager = PanelUserManager.getInstance(this.context);
        renderer.init();
        // The customer name is compared in lower case, so any letter case matches.
        if ("goodview".equals(getCustomer().toLowerCase())) {
            setPageUniqueMode(true);
        }
    }

    /**
     * Records the current page's position for the note's document together with the note's PDF
     * path.
     */
    private void saveDocumentPage() {
        int pageIndex = getCurrentPageIndex();
        documentRecorder.record(getDocument(pageIndex), getNoteInfo().getPdfPath(), getCurrentPage());
    }

    /**
     * Runs on a worker thread. After the jump, the callback puts back the matrix saved with the
     * location and redraws; busy is cleared when the jump call returns.
     */
    private void jumpToLocationTask(NoteLocation location, Object data) throws Exception {
        PageHelper.jumpToPosition(this, location.noteId, location.pageId, 0, true, () -> { getShapeMatrix().set(location.shapeMatrix); reDraw(); }, null);
        setBusy(false);
    }

    /**
     * Turns a path relative to the note folder into an absolute one; removeNoteDir does the
     * reverse. For example "a/b.ncc" becomes NOTE_FILE_DIR plus "a/b.ncc", with File collapsing
     * the doubled slash.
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

    /**
     * Same steps as jumpToLocationTask; forwardLocation schedules it.
     */
    private void jumpToLinkedLocationTask(NoteLocation location, Object data) throws Exception {
        PageHelper.jumpToPosition(this, location.noteId, location.pageId, 0, true, () -> { getShapeMatrix().set(location.shapeMatrix); reDraw(); }, null);
        setBusy(false);
    }

    public static void enableOffice(boolean enable) {
        officeEnabled = enable;
    }

    /**
     * Each page's undo history is cleared before the page is released, then the list is emptied,
     * so the list passed in must allow clear.
     */
    public static void freePages(List<Page> pages) {
        for (Page page : pages) {
            page.actionRecorder.clear();
            page.release();
        }
        pages.clear();
    }

    /**
     * Runner for getAdjustPage: every visible page is offered to adjustScroll with its own matrix
     * and index; the result is always false.
     */
    private boolean drawPage(Page page, ShapeMatrix matrix, int pageIndex) {
        adjustScroll(getDocument(page), page, pageIndex, matrix);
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
     * Resource folder of the note, then the page id plus Page.PAGE_FILE_SUFFIX; getPageAndLoad
     * loads pages from here.
     */
    public static String getResPagePath(NoteInfo info, Page page) {
        return info.getResWithDir() + "/" + page.info.id + Page.PAGE_FILE_SUFFIX;
    }

    /**
     * The static path fields call this while the class loads, so FontSizeConverter must already
     * work at that point.
     */
    public static String getStorageDirectory() {
        return FontSizeConverter.getStorageDirectory();
    }

    public static boolean hasLinkInfo() {
        return linkInfo != null;
    }

    // Grows rect to span from the first page (index 0) to the page at lastIndex
    private boolean unionPageRect(RectF rect, int lastIndex, Page page, ShapeMatrix matrix, int index) {
        // Pages without a clip rect, which happens outside fixed page mode, leave rect unchanged.
        RectF clipRect = getClipRect(page, matrix);
        if (clipRect != null) {
            // The first page sets left and top, and also right for vertical swiping or bottom for
            // horizontal, so the cross-axis edge comes from page 0. Edges keep the -1 from
            // dispatchScroll when page 0 or the last page is never passed in.
            if (index == 0) {
                rect.left = clipRect.left;
                rect.top = clipRect.top;
                if (actualSwipeVertical()) {
                    rect.right = clipRect.right;
                } else {
                    rect.bottom = clipRect.bottom;
                }
                // In double page mode page 1 sits beside page 0, so its right edge may widen the
                // rect.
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
            // For the last page of the note, rect is joined with its clip but keeps the start edge
            // from page 0 on the scroll axis, so the rect spans first to last page.
            if (index == lastIndex) {
                float top = rect.top;
                float left = rect.left;
                rect.union(clipRect);
                if (actualSwipeVertical()) {
                    rect.top = top;
                } else {
                    rect.left = left;
                }
                // A last page with an odd index is a right page in double mode; its left
                // neighbour's left edge may widen the rect.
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
        return false;
    }

    /**
     * A plain prefix test of the absolute path against BACKUP_NOTE_DIR; the file need not exist.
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
     * Limited and document notes are fixed page notes; a null info gives false.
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

    /**
     * Suffix test on the file name; isNotePath does the same on a string and accepts null.
     */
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
     * Only pointer 0's tool type is checked; the same holds for isStylusEvent.
     */
    public static boolean isStylus(MotionEvent event) {
        return event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
    }

    public static final boolean isStylusEvent(MotionEvent event) {
        return event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
    }

    /**
     * A panel is listed at most once.
     */
    private void addOpenedPanel(PanelManager panelManager) {
        if (!instances.contains(panelManager)) {
            instances.add(panelManager);
        }
    }

    private void initRuntimeTask(Object data) throws Exception {
        initRuntime();
    }

    /**
     * Runs on a worker thread from init. It creates .nomedia marker files, which make Android's
     * media scanner skip these folders, plus a hint file named by a string resource. Then a plain
     * file sitting where the template folder belongs is deleted, and the temp folder is deleted
     * only when the current page has no materials; failures in that last part are ignored.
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
            if (templateDir.exists() && templateDir.isFile()) {
                templateDir.delete();
            }
            File tempDir = new File(TEMP_DIR);
            // getCurrentMaterials throws without a current page, and the catch below absorbs it.
            if (getCurrentMaterials().size() == 0 && tempDir.exists()) {
                FileUtils.deleteDirectory(tempDir);
            }
        } catch (Exception e) {}
    }

    // Runs once: loads OpenCV, sets up analytics and the drawing thread
    private void initRuntime() {
        if (runtimeInitialized) {
            return;
        }
        runtimeInitialized = true;
        // Looper.prepare throws when the thread already has a Looper, hence the check;
        // initRuntimeTask calls this from a plain worker thread.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        // initDebug loads the native library from the app package; when it fails only a log line
        // is written.
        if (!OpenCVLoader.initDebug()) {
            Log.d("paint", "library not found. Manager for initialization");
        } else {
            Log.d("paint", "library found inside package. Using it!");
        }
        XLog.dbg("customer: " + customer);
        XLog.dbg("channel: " + mChannel);
        String preloadChannel = PanelUtils.getPreloadChannel();
        // The analytics key, channel and device argument are chosen by preload channel first, then
        // by useNewUmengKey.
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
        // isSingleVersion returns drawingEnabled, written by setSignelVersion; the fun pen drawing
        // thread starts only when it is false.
        if (!isSingleVersion()) {
            FunPenAction.startDrawThread(this);
        }
        invalidateCache();
        // mkdirs also creates missing parent folders and does nothing when the folder exists.
        new File(PDF_DOC_DIR).mkdirs();
    }
    private static boolean tempDirsRefreshed;
    static float[][] eraseStdSizes;
    static int staticFlag;
    static NoteSyncHelper noteStore;
    Bitmap cacheBitmap;
    private Bitmap materialCache;
    private boolean fitWidth = true;
    ActionRouter pageDrawer = new ActionRouter(this);
    private boolean continuousFixedHandled = false;
    boolean documentNoteReady = false;
    /**
     * Last offsets and scale the animation redrew at (posY holds the scale) and, in zoomOffset,
     * the last animated fraction; beginMoveAnimation resets all four.
     */
    private float lastOffsetY = 0.0F;
    private float lastOffset = 0.0F;
    private float posY = 0.0F;
    private float zoomOffset = 0.0F;
    /**
     * True while a move animation runs; isInMoveAnimation and isMoving report it.
     */
    boolean keepStatus = false;
    /**
     * cancelMoveAnimation sets it and moveAnimation clears it; startAnimation stops the animator
     * on the next frame when it is set.
     */
    private boolean moveAnimationCancelled = false;
    private boolean swipeEnabled = true;
    int actionBatchLimit = 50;
    PendingTouch fingerMotion = new PendingTouch();
    boolean animating = false;
    /**
     * Holds a page index: adjustScroll records the page chosen as current, and getAdjustPage
     * resets it to -1, meaning none chosen.
     */
    int activePointerId;
    /**
     * Shared undo history for continuous fixed pages; with a linked pair, getActionQueue returns
     * the other panel's instance instead.
     */
    ActionManager historyManager = new ActionManager();
    /**
     * isStopReDrawBitmap reports it; stopReDrawBitmap sets it and startAnimation clears it on each
     * frame.
     */
    private boolean backgroundCleared;
    private boolean isAreaSelecting;

    /**
     * Shifts the matrix by half the edge margin so positions match edgeBitmap1, then adds the
     * page's clip rect, or its extended rect when the note has extend width, to the path. Example:
     * width 1920 and widthEdgeScale 4 lower offsetX by 240. The division and multiplication by
     * scaleX cancel out.
     */
    private boolean addPageClipPath(NoteInfo noteInfo, Path path, Page page, ShapeMatrix ShapeMatrix1, int listIndex) {
        ShapeMatrix ShapeMatrix2 = new ShapeMatrix(ShapeMatrix1);
        ShapeMatrix2.offsetX -= this.getWidth() / (this.widthEdgeScale * 2.0F) / ShapeMatrix2.scaleX * ShapeMatrix2.scaleX;
        ShapeMatrix2.offsetY -= this.getHeight() / (this.edgeScale * 2.0F) / ShapeMatrix2.scaleY * ShapeMatrix2.scaleY;
        if (this.hasExtendWidth()) {
            RectF rect = page.getExtendRect();
            if (rect != null) {
                rect = ClipHelper.getExtendClipRect(this, noteInfo, rect, ShapeMatrix2);
                if (rect != null) {
                    path.addRect(rect, Path.Direction.CW);
                }
            }
        } else {
            RectF rect = this.getClipRect(page, ShapeMatrix2);
            if (rect != null) {
                path.addRect(rect, Path.Direction.CW);
            }
        }

        return false;
    }

    /**
     * Every status ends in invalidateViews; the content has already been brought up to date by the
     * caller, such as redrawWith through MaterialRender.
     */
    private void refreshRect(Rect rect, boolean writeEnd, boolean delay) {
        System.currentTimeMillis();
        if (this.currentStatus == 0 || this.currentStatus == 2) {
            this.invalidateViews(rect);

        }else{
            this.invalidateViews(rect);
        }

    }

    /**
     * A redraw of the whole area through redrawWith with no rect.
     */
    private void refresh(boolean forcePartial) {
        this.redrawWith(forcePartial, false, null);
    }


    /**
     * Runner for drawFixedBitmap: draws each visible page into the edge bitmap shifted by half the
     * edge margin, as addPageClipPath does; always returns false.
     */
    private boolean drawPage(Canvas c, Page page, ShapeMatrix ShapeMatrix1, int listIndex) {
        ShapeMatrix ShapeMatrix2 = new ShapeMatrix(ShapeMatrix1);
        ShapeMatrix2.offsetX -= (float)this.getWidth() / (this.widthEdgeScale * 2.0F) / ShapeMatrix2.scaleX * ShapeMatrix2.scaleX;
        ShapeMatrix2.offsetY -= (float)this.getHeight() / (this.edgeScale * 2.0F) / ShapeMatrix2.scaleY * ShapeMatrix2.scaleY;
        this.drawPageToCanvas(page, c, ShapeMatrix2);
        return false;
    }

    /**
     * Rebuilds every storage path from the new folder name, for example "mynotes" gives root +
     * "/mynotes/note/" as NOTE_FILE_DIR. refreshTempDirs runs only once per process, so calling
     * this after it puts the temp, OCR and PDF cache paths back under storage for good.
     */
    public static void refreshFileDirName(String name) {
        APP_NOTE_NAME = name;
        String appDir = getStorageDirectory() + getAppNoteNameDirPart();
        NOTE_DIR = getStorageDirectory() + "/" + APP_NOTE_NAME + "/";
        NOTE_FONT_DIR = appDir + "/font/";
        NOTE_FILE_DIR = appDir + "/note/";
        NOTE_USER_MANUAL_DIR = appDir + "/user_manual/";
        PDF_DOC_DIR = appDir + "/note/.pdf/";
        OCR_FILE_SUFFIX = ".ocr";
        TEMPLATE_DIR = appDir + "/template/";
        STORE_DIR = appDir + "/store/";
        BACKUP_NOTE_DIR = appDir + "/backup";
        RECYCLED_NOTE_DIR = appDir + "/recycled";
        LOG_FILE = appDir + "/britefen/log.txt";
        TEMP_IMAGE_DIR = appDir + "/temp/image/";
        TEMP_DIR = appDir + "/temp/";
        OCR_DIR = appDir + "/ocr/temp/";
        PDF_CACHE_DIR = appDir + "/.pdfcache/";
        PDF_OCR_DOC_DIR = appDir + "/note/.pdf/ocr";
    }

    /**
     * Once per process: deletes the old temp image, temp, OCR and PDF cache folders on storage and
     * points those paths into the app's external cache folder. Delete failures are ignored.
     * getExternalCacheDir returns null when shared storage is unavailable, and this method then
     * throws.
     */
    public static void refreshTempDirs(Context ctx) {
        Utils.dumpLine("@ " + tempDirsRefreshed);
        if (!tempDirsRefreshed) {
            String cacheDir = ctx.getExternalCacheDir().getAbsolutePath();
            File tempImage = new File(TEMP_IMAGE_DIR);
            if (tempImage.exists()) {
                try {
                    FileUtils.deleteDirectory(tempImage);
                } catch (Exception e) {

                }
            }

            TEMP_IMAGE_DIR = cacheDir + "/" + getAppNoteNameDirPart() + "/temp/image";
            File temp = new File(TEMP_DIR);
            if (temp.exists()) {
                try {
                    FileUtils.deleteDirectory(temp);
                } catch (Exception e) {

                }
            }

            TEMP_DIR = cacheDir + getAppNoteNameDirPart() + "/temp";
            XLog.dbg("TEMP_DIR: " + TEMP_DIR);
            File ocr = new File(OCR_DIR);
            if (ocr.exists()) {
                try {
                    FileUtils.deleteDirectory(ocr);
                } catch (Exception e) {

                }
            }

            OCR_DIR = cacheDir + getAppNoteNameDirPart() + "/ocr/temp";
            File pdfCache = new File(PDF_CACHE_DIR);
            if (pdfCache.exists()) {
                try {
                    FileUtils.deleteDirectory(pdfCache);
                } catch (Exception e) {

                }
            }

            PDF_CACHE_DIR = cacheDir + "/note/.pdfcache";
            tempDirsRefreshed = true;
        }
    }

    /**
     * Removes the note folder and a leading slash: NOTE_FILE_DIR + "a/b.ncc" gives "a/b.ncc".
     * replaceFirst reads the folder as a regular expression and replaces its first match anywhere
     * in the string, not only at the start.
     */
    public static String removeNoteDir(String absNotePath) {
        absNotePath = absNotePath.replaceFirst(FileUtils.removeLastSeparator(NOTE_FILE_DIR), "");
        if (absNotePath.startsWith("/")) {
            absNotePath = absNotePath.substring(1);
        }

        return absNotePath;
    }

    public static void removeOnNoteChangedListener(NoteChangeListeners.OnNoteChangedListener listener) {
        NoteChangeListeners.removeListener(listener);
    }

    /**
     * The common redraw path: MaterialRender.update gets the flags and the optional rect, then
     * drawScreen invalidates the views.
     */
    private void redrawWith(boolean forcePartial, boolean useRect, Rect rect) {
        this.materialRender.update(forcePartial, useRect, rect);
        drawScreen();
    }

    public static void setAutoCovertText(boolean p1) {
        PanelGlobalSettings.Companion.getInstance().setAutoCovertToText(p1);
    }

    public static void setCustomer(String customerName) {
        customer = customerName;
    }

    public static void setEraseLineColor(int Color) {
        EraseMaterial.setStrokeColor(Color);
    }

    /**
     * Static, so it changes the standard erase sizes for every panel.
     */
    public static void setEraseStdSizes(float[][] eraseSize) {
        eraseStdSizes = eraseSize;
    }

    public static void setOnLinkListener(PanelManager.OnLinkListener l) {
        linkListener = l;
    }

    public static void setSelectorLineColor(int color) {
        Selector.setSelectPaintColor(color);
    }

    public static void setSelectorRectColor(int color) {
        Selector.setBorderPaintColor(color);
    }

    private void savePageTask(Object p1) throws Exception {
        this.saveDocumentPage();
    }

    /**
     * Flips the global setting; when it ends up on, OLHCT.b is given the app assets on a new
     * thread.
     */
    public static void toggleAutoCovertText(Context context) {
        PanelGlobalSettings globalSettings = PanelGlobalSettings.Companion.getInstance();
        globalSettings.setAutoCovertToText(!globalSettings.getAutoCovertToText());
        if (globalSettings.getAutoCovertToText()) {
            Utils.runInNewThread(o -> OLHCT.b(context.getAssets()));
        }
    }
    /**
     * Runs on a worker thread: opens the saved note page with its saved matrix, tells the location
     * listener, then clears busy.
     */
    private void restoreLocation(NoteLocation loc, Object p1) throws Exception {
        MaterialLinkHelper.openNotePage(this, loc.noteId, loc.pageId, 0, true, loc.shapeMatrix, null);
        this.updateNoteLocation();
        this.setBusy(false);
    }

    /**
     * Runs on the computation thread scheduled by schedulePageTask and stops when the user has
     * left the page meanwhile or no document exists. When the document has no text for the page
     * yet, OCR runs on the document file first; in both cases the page text object is then written
     * back to the document.
     */
    private void loadPageInfo(final int pageIndex, Page page, Object p2) throws Exception {
        if (this.getCurrentPageIndex() != pageIndex) {
            return;
        } else {
            Document2 doc = this.getDocument(page);
            if (doc == null) {
                return;
            } else {
                PageText pageText = doc.getPageText(page.getPageId());
                String s = pageText.getText();
                if (s != null && !s.isEmpty()) {
                    doc.updatePageText(pageText);
                } else {
                    File file = new File(doc.getPath());
                    OcrHelper.recognize(this.getContext(), this, file, page.getPageId(), false);
                    doc.updatePageText(pageText);
                }
            }
        }
    }

    private void enableKeepStatus() {
        this.keepStatus = true;
    }

    private void disableKeepStatus() {
        this.keepStatus = false;
    }


    /**
     * Per-frame step of moveAnimation, with t the animated value. moveAnimation passes fromY as
     * centerX, deltaY as centerY, toY as affectiveY, half the height as aOffset, fromX as
     * startOffsetX, deltaX as startOffsetY and deltaScale as endScale. Each frame therefore sets
     * offset (fromX + deltaX·t, fromY + deltaY·t) and scale fromScale + deltaScale·t. Example:
     * fromY 0, toY 1000 and t 0.25 give offsetY 250.
     */
    private void startAnimation(final ValueAnimator animator,
                                final float centerX, final float centerY,
                                final long aTime, final float affectiveY, final float aOffset,
                                final boolean checkOfset,
                                final Page curPage, final float startOffsetX, final float startOffsetY,
                                final boolean zooming, final float startScale, final float endScale,
                                final boolean scroll, final boolean dirUp,
                                final float topY, final float bottomY,
                                ValueAnimator anim) {
        // Goes from 0.01, or 0.005 with a caller's interpolator, up to 1.
        final float percent = (float) anim.getAnimatedValue();
        this.createTime = Utils.currentTime();
        // On cancel the animator stops, move status ends, the page most on screen is chosen and
        // everything is redrawn; animating stays set while a finger is down.
        if (this.moveAnimationCancelled) {
            animator.cancel();
            this.disableKeepStatus();
            this.getAdjustPage();
            if (!this.isTouching()) {
                this.animating = false;
            }

            this.reDrawBackground();
            this.reDraw();
            return;
        }

        // Frames at the very start, repeats of the previous fraction, and fractions within 0.0001
        // of 1 are skipped.
        if (percent < 0.001D) {
            return;
        }

        if (Math.abs(this.zoomOffset - percent) < 0.0001F) {
            return;
        }

        if (Math.abs(1.0F - percent) < 0.0001F) {
            return;
        }
        this.zoomOffset = percent;

        // Equals fromY + deltaY·t with the arguments moveAnimation passes.
        float newOffsetY = centerY * percent + centerX;
        // For document notes documentNoteReady is cleared once endTime (500 ms before the planned
        // end) has passed, or once the new offset is within half a screen height of toY.
        if (this.isDocumentNote()) {
            if (Utils.currentTime() > aTime
                    || Math.abs(affectiveY - newOffsetY) < aOffset) {
                this.documentNoteReady = false;
            }
        }

        // Stays set when no continuous page is visible, which stops the animation
        if (this.isContinuousFixedPages() && checkOfset) {
            this.continuousFixedHandled = true;
            // The runner clears the flag on the first visible page it is given.
            this.iterateContinuousPages(this.getCurrentPageIndex(), true, this.getShapeMatrix(),
                    true, false, (page, matrix, index) -> {
                        continuousFixedHandled = false;
                        return true;
                    });
            if (this.continuousFixedHandled) {
                this.cancelMoveAnimation();
            }
        }

        // From here on isMoving and isInMoveAnimation report true.
        this.enableKeepStatus();
        this.animating = true;
        this.backgroundCleared = false;

        // The offset changes only while the starting page is still current, or in continuous pages
        // where one offset spans all pages.
        if (this.getCurrentPage() == curPage || this.isContinuousFixedPages()) {
            this.offset(startOffsetX + startOffsetY * percent, newOffsetY);
            if (zooming) {
                this.scale(startScale + percent * endScale, true);
            }

            // Stop scrolling past the first or last page
            if (!this.isTouching() && scroll && this.isContinuousFixedPages() && this.isSwipeVerticalSetting()) {
                // The reference page is the one adjustScroll chose, if any. It counts as near the
                // start when its index is smaller than the distance to the end: with 10 pages,
                // page 3 gives 3 < 7, true, and page 7 gives 7 < 3, false. Near the start with
                // offsetY shrinking, the animation cancels once page 0's top is below an eighth of
                // the height; near the end with it growing, once the last page's bottom is above
                // seven eighths.
                int fromPage = this.activePointerId >= 0 ? this.activePointerId : this.getCurrentPageIndex();
                int pageCount = this.pageCount();
                boolean originUpper = fromPage < Math.abs(pageCount - fromPage);
                if (originUpper && !dirUp) {
                    Page page0 = this.getPage(0);
                    if (this.getMaterialRender().getRenderedPages().contains(page0) && this.toScreenPosY(0.0F, page0.getShapeMatrix(this)) > topY) {
                        this.cancelMoveAnimation();
                    }
                } else if (!originUpper && dirUp) {
                    Page pageLast = this.getPage(pageCount - 1);
                    if (this.getMaterialRender().getRenderedPages().contains(pageLast) && this.toScreenPosY(pageLast.getSize().height, pageLast.getShapeMatrix(this)) < bottomY) {
                        this.cancelMoveAnimation();
                    }
                }
            }
        }

        Utils.currentTime();
        // Redraws only when an offset moved more than one pixel or the scale more than 0.01 since
        // the last redraw, so frames with no visible change cost nothing.
        if ((this.getCurrentPage() == curPage || this.isContinuousFixedPages())
                && (Math.abs(this.lastOffsetY - this.getOffsetY()) > 1.0F || Math.abs(this.lastOffset - this.getOffsetX()) > 1.0F || Math.abs(this.posY - this.getScale()) > 0.01D)) {

            this.lastOffsetY = this.getOffsetY();
            this.lastOffset = this.getOffsetX();
            this.posY = this.getScale();

            this.reDraw();
        }

    }

    /**
     * Returns early unless keepCount is less than half the list size. With keepCount 50, a
     * snapshot of 100 returns (50 ≥ 50), while 101 removes 51 of the oldest actions, leaving 50.
     * So trimming starts above twice the limit and cuts back to the limit.
     */
    private void trimActions(int keepCount, List<Action> actions) {
        if (keepCount >= actions.size() - keepCount) {
            return;
        }

        int n = actions.size() - keepCount;

        for (int i = 0; i < n; ++i) {
            this.removeFirstAction(actions);
        }

        this.penIndex = this.penIndex + 1;
        if (this.penIndex > 4) {
            Utils.runInNewThread((p0) -> this.applyCurrentPageState(p0));
        }

    }

    Bitmap getMaterialCache() {
        return this.materialCache;
    }

    /**
     * Called after a drawing step. With isRecord the note and current page are marked changed. The
     * action listener, the main panel's for a side panel, then hears the history position, the GL
     * page cache is cleared and the last action goes to HandWriteAi. A paired panel is redrawn
     * fully when there is no last action or page, else only when the changed page is visible there
     * and the action is not a pen stroke.
     */
    void finishDraw(boolean isRecord) {
        if (isRecord) {
            this.setDirty(true, false);
        }

        this.fixedDrawRequested = true;
        Page curPage = this.getCurrentPage();
        if (curPage != null && isRecord) {
            curPage.setChanged(true);
        }

        PanelManager.OnActionChangedListener listener = this.mainPanelManager == null ? this.actionChangedListener : this.mainPanelManager.actionChangedListener;
        if (listener != null && curPage != null) {
            PanelGlView.Companion.clearPageCache(curPage);
            ActionManager manager = this.getActionQueue(this.getUserId());
            // A missing history also skips the paired-panel update below.
            if (manager == null) {
                return;
            }

            // Listener exceptions are caught so they cannot stop the rest of the update.
            try {
                Action lastAction = manager.getLastAction();
                Page lastPage = lastAction != null ? lastAction.page : null;
                listener.onActionChanged(this, manager.getCurrentIndex(), this.indexOfPages(lastPage));
            } catch (Exception e) {

            }

            Action action = manager.getLastAction();
            if (action != null) {
                this.getHandWriteAi().onActionAdded(action);
            }
        }

        PanelManager otherPanelManager = this.getOtherPanelManager();
        if (otherPanelManager != null) {
            // A linked paired panel also reports its history position.
            if (otherPanelManager.isLinkZoom()) {
                otherPanelManager.triggerActionChanged();
            }

            ActionManager actionManager = this.getActionQueue(this.getUserId());
            if (actionManager == null) {
                return;
            }

            final Action action = actionManager.getLastAction();
            if (action == null) {
                otherPanelManager.reRenderAll(true);
                return;
            }

            final Page page = action.page;
            if (page == null) {
                otherPanelManager.reRenderAll(true);
                return;
            }

            // Redraw the other panel only when the changed page is visible there
            if (!(action instanceof PenAction)) {
                otherPanelManager.iterateContinuousPages(otherPanelManager.getCurrentPageIndex(), true, otherPanelManager.getShapeMatrix(), true,
                        false, (p, m, i) -> {
                    if (p == page) {
                        // The redraw runs on a new thread; for automatic actions the other panel's
                        // working canvas is cleared first.
                        Utils.runInNewThread((p0) -> {
                            if (action.isAuto()) {
                                otherPanelManager.releaseWorkingCanvas();
                            }

                            otherPanelManager.reDraw();
                        });
                        return true;
                    }

                    return false;
                });
            }

            if (this.getMode() == 0 && !action.isAuto()) {
                boolean shapeSelectAction = action instanceof ShapeSelectAction;
            }
        }

    }

    /**
     * Corner points of the page under the matrix, as getPageRect reads them.
     */
    List<PointF> getPagePoints(Page page, ShapeMatrix ShapeMatrix) {
        return MaterialLinkHelper.getLinkPoints(this, page, ShapeMatrix);
    }

    /**
     * After the listeners run, HandWriteAi is switched off.
     */
    void notifyModeChanged(int oldMode, int newMode) {
        Iterator<PanelManager.OnModeChangedListener> iterator = this.modeChangedListeners.iterator();

        while (iterator.hasNext()) {
            PanelManager.OnModeChangedListener listener = iterator.next();
            listener.onModeChanged(oldMode, newMode);
        }

        this.getHandWriteAi().setActive(false);
    }

    /**
     * Continuous fixed pages use one history per panel, or the other panel's when it has link zoom
     * on. Other modes use the current page's own history, and no current page gives null.
     */
    ActionManager getActionQueue(String userId) {
        if (this.isContinuousFixedPages()) {
            PanelManager otherPanelManager = this.getOtherPanelManager();
            if (otherPanelManager != null && otherPanelManager.isLinkZoom()) {
                return otherPanelManager.historyManager;
            } else {
                return this.historyManager;
            }
        } else if (this.getCurrentPage() == null) {
            return null;
        } else {
            return this.getCurrentPage().actionRecorder.getHistory();
        }
    }

    boolean hasLinkMaterial() {
        return MaterialLinkHelper.hasLinkMaterial(this);
    }

    MotionEvent getTouchEvent() {
        return this.actionManager.getLastEvent();
    }

    void clearSelection() {

        this.drawingController.clear();
        this.releaseSelectActions();
    }

    int getSinglePageIndex() {
        return this.isSinglePageView() ? this.getCurrentPageIndex() : this.lastPageIndex;
    }

    PanelManager.EraseListener getEraseListener() {
        return this.eraseListener;
    }

    PanelManager.JumpLinkerListener getJumpLinkerListener() {
        return this.jumpLinkerListener;
    }


    /**
     * Example: TYPE_NITE_WRITER with sub type 1 uses penAction, with sub type 0 it uses
     * currentPen.
     */
    PenAction getPen() {
        PanelManager.PenType penType = getPenType();
        if ((penType == PenType.TYPE_BRUSH) || (penType == PenType.TYPE_LASER_LINE) ||
                (penType == PenType.TYPE_NITE_WRITER && getSubPenType() == 1))
        {
            return penAction;
        }
        else {
            return currentPen;
        }
    }

    ActionHistory getActionHistory() {
        return this.zoomHelper;
    }

    int getLastPageIndex() {
        return this.lastPageIndex;
    }

    /**
     * setDirty calls this only when the note goes from clean to dirty with notify set.
     */
    void notifyNotePageChanged(boolean updateThumb) {
        Iterator<PanelManager.OnNotePageChanged> iterator = this.notePageChangedListeners.iterator();

        while (iterator.hasNext()) {
            PanelManager.OnNotePageChanged listener = iterator.next();
            listener.onChanged(updateThumb);
        }

        NoteChangeListeners.notifyChanged(this);
    }

    /**
     * Reports the scroll position to two listeners. The view-scroll listener gets page units and
     * treats every page as tall as the current one: height 1000, page 3, offsetY 200 and scale 2
     * give 3·1000 + 200/2 = 3100 scrolled of 10·1000 = 10000 for 10 pages, both halved in double
     * page mode. The scroll listener gets an all -1 rect outside continuous pages, otherwise the
     * span built by unionPageRect.
     */
    void dispatchScroll() {
        Page page = this.getCurrentPage();
        float initOffset;
        if (this.viewScrollListener != null && page != null) {
            int currentPageIndex = this.getCurrentPageIndex();
            float pageHeight = getFixedPageHeight(page, currentPageIndex);
            float targetMaxOffset = (float) this.pageCount() * pageHeight;
            initOffset = (float) currentPageIndex * pageHeight;
            if (this.isDoublePageMode()) {
                targetMaxOffset /= 2.0F;
                initOffset /= 2.0F;
            }

            PanelManager.OnViewScrollListener listener = this.viewScrollListener;
            float currentOffset = this.getWidth();
            float targetOffset = (float) (this.getHeight()) / this.getScale();
            float sumOffset = initOffset + this.getOffsetY() / this.getScale();
            listener.onScrolling(0.0F, sumOffset, currentOffset, targetOffset, currentOffset, targetMaxOffset);
        }

        if (!this.isContinuousFixedPages()) {
            if (this.scrollListener != null) {
                this.scrollListener.onScrolling(this, new RectF(-1.0F, -1.0F, -1.0F, -1.0F));
            }
        } else {
            // -1 marks edges not known yet; right starts at the view width for vertical swiping
            // and at -1 otherwise.
            RectF rect = new RectF(0.0F, -1.0F, (float) (this.getWidth()), -1.0F);
            if (!this.actualSwipeVertical()) {
                rect.right = -1.0F;
            }

            int lastIndex = this.pageCount() - 1;
            int currentPageIndex = this.getCurrentPageIndex();
            ShapeMatrix ShapeMatrix1 = new ShapeMatrix(this.getShapeMatrix());

            // Starts from the page adjustScroll chose and that page's matrix, when one has been
            // chosen.
            if (this.activePointerId >= 0) {
                page = this.getPage(this.activePointerId);
                if (page != null) {
                    currentPageIndex = this.activePointerId;
                    ShapeMatrix1.set(page.getShapeMatrix(this));
                }
            }

            this.iterateContinuousPages(currentPageIndex, true, ShapeMatrix1, true, false, (p, m, i) -> unionPageRect(rect, lastIndex, p, m, i));
            if (this.scrollListener != null) {
                this.scrollListener.onScrolling(this, rect);
            }
        }

    }

    void notifyTouchListener(MotionEvent event) {
        if (this.touchListener != null) {
            this.touchListener.onTouchListener(this, event);
        }
    }

    void notifyTouchListeners(MotionEvent event) {
        Iterator<PanelManager.OnTouchListener> iterator = this.touchListeners.iterator();

        while (iterator.hasNext()) {
            PanelManager.OnTouchListener listener = iterator.next();
            listener.onTouchListener(this, event);
        }

    }

    /**
     * Hands the page to schedulePageTask, which may fetch its text in the background.
     */
    void refreshPage(int pageIndex) {
        this.schedulePageTask(pageIndex, true);
    }

    /**
     * Callback for each visible page with its matrix and index. Runners in this class return true
     * once they have dealt with the page they look for.
     */
    public interface ContinuousPageRunner {
        boolean run(Page page, ShapeMatrix matrix, int pageIndex);
    }

    private static boolean fixedPageEnabled;
    private static boolean enableLeftWriting;
    private Bitmap cachedBackgroundBitmap;
    AtomicBoolean paused;
    Boolean cachedFlag2;

    private int currentPageIndex;

    /**
     * drawFixedBitmap copies the current matrix into dragMatrix; it redraws first when the matrix
     * no longer nearly equals previousMatrix.
     */
    ShapeMatrix dragMatrix = new ShapeMatrix();
    ShapeMatrix previousMatrix = new ShapeMatrix();

    /**
     * Worker threads started by create when they are not already running.
     */
    PanelEventHandler touchHandler = new PanelEventHandler();
    DrawHandler drawHandler = new DrawHandler();

    /**
     * drawingMaterial reports this flag; setDrawing writes it and releaseStatus clears it.
     */
    AtomicBoolean drawingFlag = new AtomicBoolean(false);
    Paint fixedPaint;
    int fixedDrawCount;
    /**
     * While set, drawFixedBitmap waits about 20 ms for it to clear before rendering.
     */
    AtomicBoolean busyFlag2 = new AtomicBoolean(false);

    private boolean isFirstLoad;

    private boolean operationPending;

    /**
     * Message codes used in this class: 4 (scheduleRefreshMessage), 6 (removeLongMessage), 7
     * (updateMatrixDelayed), 15 (after offset and page changes), 18 (removed when a move animation
     * starts), 20 (addAction's tap check), 22, 23 (sendClearFixedDraw) and 24 (stopRebuildScreen).
     */
    PanelMessageHandler messageHandler = new PanelMessageHandler(this);

    public enum SwipeOrientation {
        VERTICAL,
        HORIZONTAL,
        CONTINUOUS,
    }

    /**
     * first starts at Integer.MAX_VALUE and last at -1, an empty range until pages are set;
     * drawFixedBitmap sets both to the current page.
     */
    public static class PageInScreen {
        int first = Integer.MAX_VALUE;
        int last = -1;
        boolean down = true;
    }

    /**
     * Runs only when PanelUtils.isChinese is set and the document recorder has been idle for at
     * most 500 ms. For an existing extendable page, loadPageInfo is then queued on the computation
     * thread with a 1000 delay.
     */
    void schedulePageTask(int pageIndex, boolean force) {
        if (PanelUtils.isChinese && documentRecorder.getIdleTime() <= 500L) {
            Page page = getPage(pageIndex);
            if (page != null && page.isExtendable()) {
                Utils.runInComputationThread(1000L, args -> loadPageInfo(pageIndex, page, args));
            }
        }
    }

    /**
     * Renders a still frame of the visible pages into edgeBitmap1, larger than the view, for use
     * while the panel moves. It returns early while animating or while another call holds
     * initingFixedDrawing. It tells the selection listener, waits briefly for busyFlag2, redraws
     * when the matrix changed, clears the bitmap and draws pages, background, the page bitmap and
     * darkened pen and shape marks at the half-margin shift. The matrix is then saved and
     * animating set.
     */
    void drawFixedBitmap(boolean syncPos) {
        if (animating) {
            return;
        }

        if (initingFixedDrawing.get()) {
            return;
        }

        long t1 = Utils.currentTime();
        // Stops rebuild threads so they do not draw into the bitmaps being read.
        prepareFixedDraw(true);
        long t2 = System.currentTimeMillis();

        // Checked again because an animation may have begun while rebuilds were stopped.
        if (animating) {
            return;
        }
        if (!initingFixedDrawing.compareAndSet(false, true)) {
            return;
        }
        cachedFlag2 = false;

        try {
            // With syncPos and a selection, handleSelectedRelease first makes the touch-down page
            // current in continuous pages.
            if(syncPos && isSelected()){
                handleSelectedRelease(null);
            } else {
                handleSelectedReleaseWithoutSetPage(null);
            }

            Canvas imageCanvas = new Canvas();
            int wait = 20;

            // wait shortly for a running draw to finish
            while(busyFlag2.get()){
                Utils.sleep(1);
                -- wait;
                if(wait < 0){
                    break;
                }
            }

            if(!previousMatrix.nearMathEquals(getShapeMatrix())){
                redrawWith(false, true, null);
            }

            // After free or a failed allocation the bitmap is gone; the finally block still
            // releases the guard.
            if (edgeBitmap1 == null || edgeBitmap1.isRecycled()) {
                return;
            }

            imageCanvas.setBitmap(edgeBitmap1);
            imageCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            imageCanvas.save();

            // PDF pages are prepared for just the current page, using the vertical or horizontal
            // flag that matches the swipe orientation.
            if(isPdfPageMode()){
                PageInScreen pageInScreen = new PageInScreen();
                pageInScreen.first = getCurrentPageIndex();
                pageInScreen.last = getCurrentPageIndex();
                zoomHelper.preparePages(pageInScreen,
                        getSwipeOrientation() == SwipeOrientation.VERTICAL ? redrawEnabled : horizontalSwipe);
            }

            // Single page: the page is drawn whole through drawCachedBitmap. Continuous pages:
            // unless drawing beyond the paper is allowed, a clip path of all visible page rects
            // limits the drawing, then each visible page is drawn.
            if (!isContinuousFixedPages()) {
                ShapeMatrix matrix = new ShapeMatrix(getShapeMatrix());
                matrix.offsetX = matrix.offsetX - getWidth() / (widthEdgeScale * 2) / matrix.scaleX * matrix.scaleX;
                matrix.offsetY = matrix.offsetY - getHeight() / (edgeScale * 2) / matrix.scaleY * matrix.scaleY;

                drawCachedBitmap(getCurrentPage(), imageCanvas, matrix);

            } else {
                NoteInfo noteInfo = getNoteInfo();
                if (! isBeyondPaper()) {
                    Path path = new Path();

                    iterateContinuousPages(getCurrentPageIndex(), true, getShapeMatrix(), true, false,
                            (page2, matrix, index) -> addPageClipPath(noteInfo, path, page2, matrix, index));

                    imageCanvas.clipPath(path);
                }
                iterateContinuousPages(getCurrentPageIndex(), true, getShapeMatrix(), true, false, (page2, matrix, index) -> drawPage(imageCanvas, page2, matrix, index));
            }

            Paint paint = new Paint();
            paint.setAntiAlias(false);

            // Half the edge margin on each axis, the same shift used for the pages: 240 and 270
            // for a 1920×1080 view.
            float x = getWidth() / (widthEdgeScale * 2);
            float y = getHeight() / (edgeScale * 2);
            imageCanvas.drawBitmap(getBackgroundBitmap(), x, y, paint);

            if (isShowMaterials()) {
                imageCanvas.drawBitmap(getCurrentBitmap(), x, y, paint);

                // Pens and shapes from the render list are drawn on top with DARKEN, each with its
                // owner page's matrix shifted by the same margin.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
                for (PanelRenderer.RenderItem item : getMaterialRender().getRenderItems()) {
                    Material m = item.getMaterial();
                    if (m instanceof Pen) {
                        Pen pen = (Pen) m;

                        ShapeMatrix matrix = new ShapeMatrix(item.getOwner().getMatrix(this));
                        matrix.offsetX = matrix.offsetX - getWidth() / (widthEdgeScale * 2) / matrix.scaleX * matrix.scaleX;
                        matrix.offsetY = matrix.offsetY - getHeight() / (edgeScale * 2) / matrix.scaleY * matrix.scaleY;

                        Pen.applyStyle(pen.getStyle(), paint);
                        pen.drawOn(imageCanvas, matrix, paint);

                    } else if(m instanceof ShapeTool) {
                        ShapeTool shapeTool = (ShapeTool) m;

                        ShapeMatrix matrix = new ShapeMatrix(item.getOwner().getMatrix(this));
                        matrix.offsetX = matrix.offsetX - getWidth() / (widthEdgeScale * 2) / matrix.scaleX * matrix.scaleX;
                        matrix.offsetY = matrix.offsetY - getHeight() / (edgeScale * 2) / matrix.scaleY * matrix.scaleY;

                        shapeTool.draw(imageCanvas, matrix, true);
                    }
                }
            }

            imageCanvas.restore();

            cachedFlag2 = true;
            shapeMatrix.set(getShapeMatrix());
            dragMatrix.set(getShapeMatrix());

            // With animating set, later calls return early until clearFixedBitmap, releaseStatus
            // or updateFixedDraw(false) clears it. In PDF page mode the page position is saved on
            // a new thread; otherwise currentPageIndex becomes -1.
            if(! animating) {
                animating = true;

               if (isPdfPageMode()) {
                    Utils.runInNewThread(args -> savePageTask(args));
               } else {
                    currentPageIndex = -1;
                }
            }
        } finally {
            initingFixedDrawing.set(false);
        }
    }

    /**
     * true renders a new still frame; false just allows the next render by clearing animating.
     */
    void updateFixedDraw(boolean syncPos) {
        if(syncPos) {
            initFixedDraw();
        } else {
            animating = false;
        }

    }

    /**
     * Copies the material list before iterating. The view rect is converted to page coordinates,
     * and every FunPen that meets it adds its getCount.
     */
    int countVisibleFunPenItems() {
        List materials = new ArrayList<>(getMaterials());
        int count = 0;
        Rect rect = rectToImagePos(new Rect(0, 0, viewWidth, viewHeight));
        for (Material material : (List<Material>) materials) {
            if (material.intersect(rect) && material instanceof FunPen) {
                count += ((FunPen) material).getCount();
            }
        }
        return count;
    }

    boolean isVerticalSwipe() {
        return redrawEnabled;
    }

    boolean isHorizontalSwipe() {
        return horizontalSwipe;
    }

    /**
     * Each existing selection action is released before the reference is dropped.
     */
    void releaseSelectActions() {
        if(documentSelectAction != null){
            documentSelectAction.release();
        }
        documentSelectAction = null;

        if(areaSelectAction != null){
            areaSelectAction.release();
        }
        areaSelectAction = null;
    }

    /**
     * openNoteFile passes the absolute file path as the title.
     */
    void setNoteTitle(String title) {
        Note note = getNote();
        note.title = title;
    }

    void removeRefreshMessage() {
        messageHandler.removeMessages(4);
    }

    /**
     * Vertical unless scrolling is horizontally continuous; in single page view it also follows
     * the swipe orientation setting. Examples: horizontally continuous gives false, single page
     * view with HORIZONTAL gives false, and a note outside fixed page mode that is not
     * horizontally continuous gives true.
     */
    public boolean actualSwipeVertical() {
        boolean pdfVert = isSinglePageView();

        return ! isHorizontalContinuous() && (!pdfVert || isSwipeVerticalSetting() );
    }

    /**
     * The user id is passed as the reason.
     */
    public void addAction(Page p, Action action) {
        addAction(p, action, getUserId());
    }

    /**
     * NaN coordinates make addAudio place the recorder at the view centre.
     */
    public boolean addAudio(String audioFilePath) {
        return addAudio(audioFilePath, Float.NaN, Float.NaN) != null;
    }

    public AudioRecorder addAudioRecorder(String audioFile) {
        return addAudio(audioFile, Float.NaN, Float.NaN);
    }

    public boolean addGif(String gifFilePath) {
        return addGif(gifFilePath, Float.NaN, Float.NaN);
    }

    /**
     * Stores the current location in the history only when PageHelper can work one out.
     */
    public void addLocation() {

        NoteLocation location = PageHelper.getCurrentLocation(this);
        if (location != null) {
            noteLocation.add(location);
            updateNoteLocation();
        }
    }

    public void addMaterialChangedLisntener(MaterialList.OnElementChangedListener listener) {
        elementChangedListeners.add(listener);
    }

    public void addOnDrawEventListener(OnDrawEventListener listener) {
        drawEventListeners.add(listener);
    }

    public void addOnModeChangedListener(OnModeChangedListener listener) {
        modeChangedListeners.add(listener);
    }

    public void addOnNotePageChanged(OnNotePageChanged listener) {
        notePageChangedListeners.add(listener);
    }

    public void addOnPenColorChangedListener(OnPenColorChangedListener listener) {
        penColorListeners.add(listener);
    }

    public void addOnStatusChangedListener(OnStatusChangedListener listener) {
        statusListeners.add(listener);
    }

    public void addOnTouchListener(OnTouchListener listener) {
        touchListeners.add(listener);
    }

    public boolean addPdfBackgroundPage(int pageIndex, int pageIndexInFile, boolean findFist) {
        return PageHelper.addPdfBackgroundPage(this, pageIndex, pageIndexInFile, findFist);
    }

    /**
     * triggerPageChangeEvent calls this on every page change.
     */
    void resetPendingFlag() {
        operationPending = false;
    }

    /**
     * The current location is given to back so forward can return to it. The jump runs on a new
     * thread with busy set until it ends.
     */
    public void backwardLocation() {
        if (noteLocation.canBack()) {
            NoteLocation location = noteLocation.back(PageHelper.getCurrentLocation(this));
            updateNoteLocation();
            if(location != null){
                setBusy(true);
                Utils.runInNewThread(args -> jumpToLocationTask(location, args));
            }
        }
    }

    /**
     * Message 4 is posted 500 later; removeRefreshMessage cancels it.
     */
    void scheduleRefreshMessage() {
        messageHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Locked advanced materials are never erased. The global eraser mode then decides: onlyMark
     * erases marks only, onlyPen erases pens that are not marks, and any other mode follows the
     * current page's erasable property (true without a page) unless the stroke-only rule protects
     * the material.
     */
    public boolean canBeErased(Material material) {
        if(material instanceof AdvanceMaterial){
            AdvanceMaterial advanceMaterial = (AdvanceMaterial) material;
            if(advanceMaterial.isLocked()){
                return false;
            }
        }

        PanelGlobalSettings settings = getGlobalSettings();
        switch (settings.getEraserMode()) {

            case onlyMark:
                return material.isMark();
            case onlyPen:
                return (material instanceof Pen) && !material.isMark();
            default:

                // With the stroke-only setting, images and text are protected from the
                // eraser.
                boolean strokeOnly = PanelSettings.isOnlyEraseStroke() && (
                                material instanceof Image ||
                                material instanceof Text
                );

                if(strokeOnly){
                    return false;
                }

                if(getCurrentPage() == null){
                    return true;
                }

                return getCurrentPage().getProperties().erasable;
        }
    }

    public boolean canBeSelected(Material m) {
        return canBeSelected(m, true);
    }

    /**
     * True unless in a room that someone else has locked: no net manager, not being in a room, or
     * an unlocked room all allow it, and in a locked room only the locker may act.
     */
    public boolean canOperate() {
        return netManager == null
                ? true
                : (!netManager.isInRoom() ? true : (
                        !netManager.isRoomLocked() ? true : (netManager.isLocker())));
    }

    public boolean canRedo() {
        // Undo and redo are refused while in a room.
        if (isInRoom()) {
            return false;
        }
        if (isContinuousFixedPages()) {
            return historyManager.canRedo();
        } else {
            Page page = getCurrentPage();
            if(page == null){
                return  false;
            }
            ActionQueue queue = page.actionRecorder.getHistory();
            // index counts the applied items, so redo is possible while some items lie past it.
            return queue.index < queue.items.size();
        }
    }

    public int canSwitchWithDrag(boolean up) {
        return PageHelper.canSwitchWithDrag(this, up);
    }

    public boolean canUndo() {
        if (isInRoom()) {
            return false;
        }

        if (isContinuousFixedPages()) {
            return historyManager.canUndo();
        } else {

            Page page = getCurrentPage();
            if(page == null){
                return  false;
            }
            ActionQueue queue = page.actionRecorder.getHistory();
            // An index above 0 means at least one applied item can be undone.
            return queue.index > 0;
        }
    }

    /**
     * Unlocked users always pass; otherwise the result is the inverse of
     * ProStateTracker.restricted. Calling this also resets justChecked.
     */
    public boolean canUseProFeature() {
        if (ProStateTracker.isUnlocked(this)) {
            return true;
        }
        if (ProStateTracker.justChecked) {
            ProStateTracker.justChecked = false;
        }
        return ! ProStateTracker.restricted;
    }

    /**
     * Zoom is allowed in the moving statuses 3 and 4 and when idle (5).
     */
    public boolean canZoomPanel() {
        return currentStatus == 5 ||
                currentStatus == 4 ||
                currentStatus == 3;
    }

    /**
     * Only sets the flag; the running animator cancels itself on its next frame in startAnimation.
     */
    public void cancelMoveAnimation() {
        moveAnimationCancelled = true;
    }

    public boolean checkAndSuitFixedPage(int pageIndex) {
        return checkAndSuitFixedPage(pageIndex, true);
    }

    /**
     * Clears the current page's own history, not the shared one of continuous pages.
     */
    public void cleanActions() {
        Page currentPage = getCurrentPage();
        if(currentPage == null){
            return;
        }

        currentPage.actionRecorder.clear();
    }

    /**
     * Clears pageBitmap's canvas to transparent and invalidates; page materials stay.
     */
    public void cleanBoard() {
        Canvas canvas = getCanvas();
        if (canvas == null) {
            return;
        }

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        drawScreen();
    }

    public void cleanBoardAction(boolean remote) {
        cleanBoardAction(remote, getUserId());
    }

    public void clearAreaSelectAction() {
        if(this.areaSelectAction != null){
            this.areaSelectAction.release();
        }
        this.areaSelectAction = null;
    }

    /**
     * The static EraseAction.mEraser is cleared too, so this affects every panel.
     */
    public void clearEraseAction(){
        EraseAction.mEraser = null;
        this.eraseAction = null;
    }

    /**
     * Lets drawFixedBitmap render again.
     */
    public void clearFixedBitmap() {
        animating = false;
    }

    public void clearHasFixedBitmap(){
        cachedFlag2 = false;
    }

    /**
     * Fills the canvas black, then clips to the page's screen area, widened by the note's extend
     * factors for an extendable page of this note. Example: width 600, both extend factors 0.5,
     * scale 1 and offset 0 give x from -300 to 900. The caller must call save beforehand, since
     * resumeClipCanvas calls restore.
     */
    public void clipCanvas(Canvas canvas, Page page, int pageIndex, ShapeMatrix matrix) {
        NoteInfo noteInfo = getNoteInfo();

        boolean extended = indexOfPages(page) >= 0 && page.isExtendable()
                && noteInfo.hasExtend();

        PageInfo info = page.getPageInfo();

        float startX = toScreenPosX(extended ? - info.width * noteInfo.getExtendLeft() : 0, matrix);
        float endX = toScreenPosX(extended ? info.width * (noteInfo.getExtendRight() + 1) : info.width, matrix);
        float startY = toScreenPosY(0, matrix);
        float endY = toScreenPosY(getFixedPageHeight(getCurrentDocument(), page), matrix);

        canvas.drawColor(Color.BLACK);
        canvas.clipRect(startX, startY, endX, endY);
    }

    /**
     * On a side panel setNote does nothing, so only the shared note's pages are freed.
     */
    public void closeNote() {
        Note note = getNote();

        if(note != null) {
            freePages(note.pages);
        }

        setNote(new Note());
    }

    public void copyPages(List<Page> pages) {
        PanelManagerPageExtend.copyPages(this, getNoteInfo(), pages);
    }

    /**
     * Second setup stage: initialize runs again and replaces the helper managers, the temp folders
     * move to the cache folder once per process, and the calculator, touch and draw threads start
     * unless running. A thread that has finished reports isAlive false and start then throws
     * IllegalThreadStateException, which is caught only for the calculator.
     */
    public PanelManager create(Context context, boolean isMainPanel) {
        initialize(context, isMainPanel);

        refreshTempDirs(context);

        if (initThread != null) {
            if (!initThread.isAlive()) {
                try {
                    initThread.start();
                } catch (Exception ignore){

                }
            }
        }

        if (!touchHandler.isAlive()) {
            touchHandler.start();
        }

        if (!drawHandler.isAlive()) {
            drawHandler.start();
        }

        return this;
    }

    void pauseHandler() {
        messageHandler.pause();
    }

    /**
     * 12 dp in pixels, for example 24 at density 2.
     */
    public int defaultPadding() {
        return (int) Utils.dpiTopixel(context, 12);
    }

    /**
     * Frees the panel, tears down the shared pen state and the net manager, and stops the fun pen
     * drawing thread.
     */
    public void destory() {
        free();

        PenAction.destory();
        if (netManager != null) {
            netManager.destroy();
            netManager = null;
        }

        FunPenAction.destroyDrawThread();
        if (netManager != null) {
            netManager.destroy();
        }
    }

    public void drawBackgroud(RenderContext renderContext, NoteInfo info, Canvas canvas, Page page, Rect rect, ShapeMatrix matrix, boolean thumbnail,
            boolean withoutPattern) {
        PageHelper.drawBackground(this, renderContext, info, canvas, page, rect, matrix, thumbnail, withoutPattern);
    }

    /**
     * Stores the draw time before handing the work to BackgroundDrawer.
     */
    public void drawBackground() {
        lastDrawTime2 = Utils.currentTime();
        BackgroundDrawer.draw(this);
    }

    /**
     * With a rect, the same area is copied from the bitmap to the same place on the canvas;
     * without one the whole bitmap is drawn at the origin. A missing or recycled bitmap draws
     * nothing.
     */
    public void drawBackgroundToCanvas(Canvas canvas, Rect rect) {
        Bitmap backgroundBitmap = this.backgroundBitmap;
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            if (rect != null) {
                canvas.drawBitmap(this.backgroundBitmap, rect, rect, null);
            } else {
                canvas.drawBitmap(this.backgroundBitmap, 0.0F, 0.0F, null);
            }
        }
    }

    public void drawPageHighLight(RenderContext renderContext, Canvas canvas, NoteInfo info, Page page, Rect rect, ShapeMatrix matrix) {
        PageHelper.drawPageHighLight(this, renderContext, canvas, info, page, rect, matrix);
    }

    public boolean drawPageToCanvas(Page page, Canvas canvas, ShapeMatrix matrix) {
        return PageHelper.drawPageToCanvas(this, page, canvas, matrix);
    }

    public void drawScreen() {
        drawScreen(null);
    }

    /**
     * The screen update runs on a new thread after the given delay.
     */
    public void drawScreenDelay(int delay) {
        Utils.runInNewThread(delay, args -> drawScreenTask(args));
    }

    public boolean drawingMaterial() {
        return drawingFlag.get();
    }

    void resumeHandler() {
        messageHandler.resume();
    }

    /**
     * isEnableScale needs this and enableScale both on.
     */
    public void enableMoveAndScale(boolean backgroundEnabled) {
        enableMoveAndScale = backgroundEnabled;
    }

    public boolean enterTemplateEditingMode(boolean pushHistory, String noteId, String pageUuid) throws Exception {
        return lastNoteManager.enterTemplateEditing(pushHistory, noteId, pageUuid);
    }

    public boolean exitTemplateEditingMode(boolean pushHistory) throws Exception {
        return lastNoteManager.exitTemplateEditing(pushHistory);
    }

    /**
     * Cancels a pending message 7 from updateMatrixDelayed.
     */
    void removeSyncMessage(){
        messageHandler.removeMessages(7);
    }

    public int findSuitPage(int page, float oldTopPos, float oldBottomPos) {
        return PageHelper.findSuitPage(this, page, oldTopPos, oldBottomPos);
    }

    /**
     * Steps forward in the location history; the jump runs on a new thread with busy set.
     */
    public void forwardLocation() {
        if (noteLocation.canForward()) {
            NoteLocation location = noteLocation.forward();
            updateNoteLocation();
            if(location != null){
                setBusy(true);
                Utils.runInNewThread(args -> jumpToLinkedLocationTask(location, args));
            }
        }
    }

    /**
     * Releases bitmaps and pages. A running move animation is asked to cancel and given 30 ms. A
     * main panel frees every page's actions and pages and clears the list; a side panel only
     * unlinks itself from its main panel and, with link zoom, stops the fun pen thread. The panel
     * then leaves instances and freeing is set.
     */
    public void free() {
        if (keepStatus) {
            cancelMoveAnimation();
            Utils.sleep(30);
        }

        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
        }

        if (cachedBackgroundBitmap != null) {
            synchronized (backgroundCanvas) {
                cachedBackgroundBitmap.recycle();
            }
        }

        if (materialCache != null) {
            materialCache.recycle();
        }

        if (edgeBitmap2 != null) {
            edgeBitmap2.recycle();
        }

        if (edgeBitmap1 != null) {
            edgeBitmap1.recycle();
        }

        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            cacheBitmap.recycle();
        }

        if (sidePanelManager != null) {
            sidePanelManager.free();
        }

        PanelManager mainPanelManager = this.mainPanelManager;
        if (mainPanelManager == null) {
            for (Page page : getCurrentPages()) {
                for (Action action : page.getActions()) {
                    action.free();
                }
                materialHelper.releasePage(page);
            }
            getCurrentPages().clear();
            cleanActions();
        } else {
            mainPanelManager.sidePanelManager = null;
            if (mainPanelManager.isLinkZoom()) {
                FunPenAction.destroyDrawThread();
            }
        }

        removeOpenedPanel(this);
        freeing = true;
        documentRecorder.release();
    }


    public int getFullScreenHeight() {
        return displayHeight;
    }

    public int getFullScreenWidth() {
        return displayWidth;
    }

    public NoteFileManager getNoteFileManager() {
        return noteFileManager;
    }

    public PageManager getPageManager() {
        return materialHelper;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Prefers sidePanelManager when both links are set; null when the panel is unpaired.
     */
    public PanelManager getOtherPanelManager() {
        if (sidePanelManager != null) {
            return sidePanelManager;
        }
        if (mainPanelManager != null) {
            return mainPanelManager;
        }
        return null;
    }

    public DocumentSelectAction getDocumentSelectAction() {
        return documentSelectAction;
    }

    public AreaSelectAction getAreaSelectAction() {
        return areaSelectAction;
    }

    /**
     * The area selection's bounds in screen pixels; the zoom frame is laid around it.
     */
    public Rect getZoomRect() {
        return rectToScreenPos(new Rect(areaSelectAction.getAreaSelector().rect()));
    }

    public PanelNetManager getPanelNetManager() {
        return netManager;
    }

    public PanelUserManager getPanelUserManager() {
        return panelUserManager;
    }

    public ActionManager getActions() {
        return getActionQueue(getUserId());
    }

    public MaterialManager getMaterialManager() {
        return materialManager;
    }

    /**
     * Delegates to MaterialManager, whose list countVisibleFunPenItems and handleClickLink read.
     */
    public List<Material> getMaterials() {
        return materialManager.getMaterials();
    }

    public String getLastNotePath() {
        return lastNoteManager.getPath();
    }

    public BackgroundManager getBackgroundManager() {
        return backgroundManager;
    }

    public HandWriteAi getHandWriteAi() {
        return handWriteAi;
    }

    public OnEditTextListener getOnEditTextListener() {
        return editTextListener;
    }
    private int defaultStickyColor;

    public View getBoard() {
        return board;
    }

    public int getBasePenColor() {
        return penColor;
    }

    public int getDefaultStickyColor() {
        return defaultStickyColor;
    }


    public int getMaxStep() {
        return maxStep;
    }

    public MultiTapListener getMultiTabListener() {
        return multiTapListener;
    }

    /**
     * MAX_SCALE_SIZE plus 2 with a linked pair, plus 1 in fixed page mode, unchanged otherwise;
     * with MAX_SCALE_SIZE 3 that gives 5, 4 or 3.
     */
    public float getMaxScale() {
        PanelManager otherPanelManager = getOtherPanelManager();
        float base;
        float extra;
        if (otherPanelManager != null && otherPanelManager.isLinkZoom()) {
            base = MAX_SCALE_SIZE;
            extra = 2.0f;
        } else {
            if (!isFixedPageMode()) {
                return MAX_SCALE_SIZE;
            }
            base = MAX_SCALE_SIZE;
            extra = 1.0f;
        }
        return base + extra;
    }

    /**
     * Stored in user data as an ordinal by setPenButtonMode and setPenPressureMode and read back
     * through valueOf(int), whose numbers match the ordinals.
     */
    public enum SmartMode {
        auto,
        size,
        material,
        inverse,
        selection,
        none;

        // 1 and any unknown value map to size
        public static SmartMode valueOf(int value) {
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

    /**
     * getMinScale uses this value for notes that are not in fixed page mode.
     */
    public float getMinZoomOfInfinite() {
        return scaleThreshold;
    }

    public LayerChangedListener getLayerChangedListener() {
        return layerChangedListener;
    }

    public MaterialList.OnElementChangedListener<Material> getOnElementChangedListener() {
        return materialChangedListener;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public int getMaxPen() {
        return maxPen;
    }

    public Canvas getBackgroundCanvas() {
        return backgroundCanvas;
    }

    /**
     * The open note of a main panel; side panels read the main panel's note through getNote.
     */
    private Note note = new Note();

    public PdfHelper.PdfLinkerResult getPdfLinkerResult() {
        return pdfLinkerResult;
    }

    private static boolean enableOffice = false;

    /**
     * Content bitmap of the panel, drawn by canvas and returned by getCurrentBitmap; init and
     * reSize replace it.
     */
    private Bitmap pageBitmap;
    /**
     * Fed by onTouch with every event; getLastTouchPressure reads it.
     */
    private TouchTracker touchTracker = new TouchTracker();
    /**
     * Visible length, along the swipe axis, of the best page adjustScroll has found so far;
     * getAdjustPage starts it at -1 so the first visible page wins.
     */
    float adjustOffsetY;
    private OfficeMaterialManager officeMaterialManager;
    private float penScale;

    public float getClickSameMaxDistance() {
        return clickSameMaxDistance;
    }

    // Stores the matrix and (re)schedules message 7 to be handled two seconds later.
    void updateMatrixDelayed(ShapeMatrix matrix) {
        messageHandler.removeMessages(7);
        selectionMatrix.set(matrix);
        messageHandler.sendEmptyMessageDelayed(7, 2000L);
    }

    public int getLongPressedTime() {
        return longPressedTime;
    }

    public int getLongPressedDistance() {
        return longPressedDistance;
    }

    private int longPressedTime;
    private int longPressedDistance;

    /**
     * Side panels always work on the main panel's note.
     */
    public Note getNote() {
        if (mainPanelManager == null || mainPanelManager == this) {
            return note;
        }
        return mainPanelManager.getNote();
    }

    public NoteInfo getNoteInfo() {
        return getNote().info;
    }

    public NoteUserData getNoteUserData() {
        return noteUserData;
    }

    /**
     * The info's name is filled from the path first, so a note without a stored name gets one from
     * its file.
     */
    public String getNoteName() {
        NoteFileHelper.fillName(getNote().info, getNotePath());
        return getNote().info.getName();
    }

    /**
     * Absolute path of the note, or "" for a note without a path such as newNoteTemp's.
     */
    public String getNotePath() {
        if (getNote().path != null && !getNote().path.isEmpty()) {
            return new File(getNote().path).getAbsolutePath();
        }
        return "";
    }

    public Bitmap getNotePreview(String path, Bitmap bitmap, int l, int t, int width, int height) throws Exception {
        return PanelUtils.getNotePreview(this, path, bitmap, l, t, width, height);
    }

    public List<Page> getCurrentPages() {
        return getNote().pages;
    }

    public String getPassword() {
        return getNote().password;
    }

    /**
     * Null when the note has no pages or the index is out of range. The catch covers the list
     * shrinking between the check and get.
     */
    public Page getCurrentPage() {
        List<Page> pages = getCurrentPages();
        int pageNumber = getCurrentPageIndex();
        if (pages == null || pageNumber < 0 || pages.size() <= pageNumber) {
            return null;
        }
        try {
            return pages.get(pageNumber);
        } catch (IndexOutOfBoundsException unused) {
            return null;
        }
    }

    public Document2 getCurrentDocument() {
        Page page = getCurrentPage();
        if (page == null) {
            return null;
        }
        return getDocument(page);
    }

    public LinkInfo getCurrentPosition() {
        return PanelUtils.getCurrentPosition(this);
    }

    /**
     * Loads the page from its resource file on first access; load errors are logged and the page
     * is still returned.
     */
    public Page getPageAndLoad(int pageIndex) {
        List<Page> list = getCurrentPages();
        if (pageIndex < 0 || pageIndex >= list.size()) {
            return null;
        }
        Page page = list.get(pageIndex);
        if (page != null && !page.isLoaded()) {
            try {
                page.load(getResPagePath(getNoteInfo(), page));
            } catch (Exception e) {
                XLog.error("load page " + page.info.id, e);
            }
        }
        return page;
    }

    public Page getPage(int page) {
        return materialHelper.getPageAt(page);
    }

    public float getPageScreenRight() {
        return toScreenPosX(getFixedPageWidth(getCurrentPage(), getCurrentPageIndex()));
    }

    public float getPageScreenBottom() {
        return toScreenPosY(getFixedPageHeight(getCurrentPage(), getCurrentPageIndex()));
    }

    public float getFixedPageWidth(Page page, int pageNumber) {
        return getFixedPageWidth(getDocument(page), page);
    }

    public float getFixedPageHeight(Page page, int pageNumber) {
        return getFixedPageHeight(getDocument(page), page);
    }

    public Rect getPageRect(int pageNumber) {
        return getPageRect(pageNumber, true);
    }

    /**
     * The page rect in page units, widened by the extend factors: width 600, height 800,
     * extendLeft 1 and extendRight 0.5 give (-600, 0, 900, 800).
     */
    public RectF getPageWidthWithExtend(Page page) {
        RectF rect = new RectF();
        PageInfo info = page.getPageInfo();
        NoteInfo noteInfo = getNoteInfo();
        rect.right = info.width;
        rect.bottom = info.height;
        if (noteInfo.hasExtend()) {
            rect.left = -noteInfo.getExtendLeft() * info.width;
            rect.right += noteInfo.getExtendRight() * info.width;
        }
        return rect;
    }

    // Screen area of the page, widened by the note's left/right extension when the page allows it.
    public RectF getClipRect(Page page, ShapeMatrix matrix) {
        // Outside fixed page mode there is no page frame to clip to, so null is returned.
        if (!isFixedPageMode()) {
            return null;
        }
        if (page == null) {
            return null;
        }
        boolean extend = false;
        NoteInfo noteInfo = getNoteInfo();
        if (indexOfPages(page) >= 0 && page.isExtendable() && noteInfo.hasExtend()) {
            extend = true;
        }
        PageInfo info = page.getPageInfo();
        float left = toScreenPosX(extend ? -info.width * noteInfo.getExtendLeft() : 0.0f, matrix);
        Document2 currentDocument = getCurrentDocument();
        float right = toScreenPosX(extend ? info.width * (noteInfo.getExtendRight() + 1.0f) : info.width, matrix);
        float top = toScreenPosY(0.0f, matrix);
        float bottom = toScreenPosY(getFixedPageHeight(currentDocument, page), matrix);
        return new RectF(left, top, right, bottom);
    }

    public RectF getClipRectWithoutExtend(Page page) {
        return getClipRectWithoutExtend(page, page.getMatrix(this));
    }

    /**
     * Half the horizontal space left over. Example: a view 1080 wide and a scaled width of 800
     * give 140. A null page gives 0. A page width of 0 or less, or a failure while loading info,
     * gives the matrix's own offsetX.
     */
    public float getCenterOffsetX(Page page) {
        if (page != null) {
            float screenWidth;
            int width;
            try {
                if (!page.isInfoLoaded()) {
                    page.loadInfo();
                }
                float pageWidth = page.getPageInfo().width;
                if (pageWidth <= 0.0f) {
                    return page.getMatrix(this).offsetX;
                }
                screenWidth = toScreenWidth(pageWidth, page.getMatrix(this));
                width = getWidth();
            } catch (Exception e) {
                return page.getMatrix(this).offsetX;
            }
            return (width - screenWidth) / 2.0f;
        }
        return 0.0f;
    }


    /**
     * Current page height times page count, halved in double page mode: 1000 and 11 pages give
     * 11000, or 5500.
     */
    public float getAllHeight() {
        Page page = getCurrentPage();
        if (page != null) {
            float pageHeight = getFixedPageHeight(page, getCurrentPageIndex());
            int pageCount = pageCount();
            if (isDoublePageMode()) {
                return (pageHeight * ((float) pageCount)) / 2.0f;
            }
            return pageHeight * ((float) pageCount);
        }
        return 0.0f;
    }

    /**
     * In page units: page index times page height plus offsetY divided by scale.
     */
    public float getCurrentOffsetY() {
        Page page = getCurrentPage();
        if (page != null) {
            int index = getCurrentPageIndex();
            return getFixedPageHeight(page, index) * index + getOffsetY() / getScale();
        }
        return 0.0f;
    }

    /**
     * A main panel, or a side panel whose main panel has link zoom and is not in fixed page mode,
     * reads info.pageIndex. Other side panels keep their own pageIndex2 in the shared note info.
     */
    public int getCurrentPageIndex() {
        PanelManager pm = this.mainPanelManager;
        if (pm == null || !pm.isFixedPageMode() && this.mainPanelManager.isLinkZoom()) {
            return getNote().info.pageIndex;
        }
        return getNote().info.pageIndex2;
    }

    public int getCurrentLayerIndex() {
        return getNoteInfo().currentLayer;
    }

    /**
     * Returns nothing: it clears the choice and lets adjustScroll pick among visible pages,
     * leaving the result in activePointerId, adjustMatrix and adjustOffsetY.
     */
    public void getAdjustPage() {
        activePointerId = -1;
        if (!isContinuousFixedPages()) {
            return;
        }
        adjustOffsetY = -1.0f;
        iterateContinuousPages(getCurrentPageIndex(), true, getShapeMatrix(), true, false, (page, shapeMatrix, index) -> drawPage(page, shapeMatrix, index));
    }

    public Context getContext() {
        return context;
    }

    public Bitmap getCurrentBitmap() {
        return pageBitmap;
    }

    public Bitmap getCurrentBackgroundBitmap() {
        return backgroundBitmap2;
    }

    /**
     * Same bitmap as getCurrentBackgroundBitmap.
     */
    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap2;
    }

    public float getOffsetX() {
        return getShapeMatrix().offsetX;
    }

    public float getOffsetY() {
        return getShapeMatrix().offsetY;
    }

    /**
     * Offset that puts page position offset at screen position width: offset·scale − width.
     * Example: scale 2, position 500 and width 1080 give -80, and toScreenPosX then maps 500 to
     * 1000 + 80 = 1080.
     */
    public float getOffsetXForWidth(ShapeMatrix matrix, float offset, float width) {
        return (offset * matrix.scaleX) - width;
    }

    public float getOffsetYForHeight(ShapeMatrix matrix, float offset, float height) {
        return (offset * matrix.scaleY) - height;
    }

    /**
     * Like getOffsetXForWidth but with the current scale; the result keeps relativePosition under
     * screenPosition.
     */
    public float getOffsetXForPosition(float screenPosition, float relativePosition) {
        return (relativePosition * getScale()) - screenPosition;
    }

    public float getOffsetYForPosition(float screenPosition, float relativePosition) {
        return (relativePosition * getScale()) - screenPosition;
    }

    /**
     * The Start forms align the position with the left or top edge, the End forms with the right
     * or bottom edge.
     */
    public float getOffsetXForStart(ShapeMatrix matrix, float offset) {
        return getOffsetXForWidth(matrix, offset, 0.0f);
    }

    public float getOffsetYForStart(ShapeMatrix matrix, float offset) {
        return getOffsetYForHeight(matrix, offset, 0.0f);
    }

    public float getOffsetXForEnd(ShapeMatrix matrix, float offset) {
        return getOffsetXForWidth(matrix, offset, (float) getWidth());
    }

    public float getOffsetYForEnd(ShapeMatrix matrix, float offset) {
        return getOffsetYForHeight(matrix, offset, (float) getHeight());
    }

    /**
     * In mode 5, a side panel with link zoom uses the paired panel's color and every other panel
     * its own penColor; all other modes ask the touch manager.
     */
    public int getPenColor() {
        if (getMode() == 5) {
            PanelManager panelManager = getOtherPanelManager();
            if (!isSidePanelManager() || !panelManager.isLinkZoom()) {
                return penColor;
            }
            return panelManager.getPenColor();
        }
        return getTouchEventManager().getPenColor();
    }

    /**
     * Same rule as getPenColor in mode 5; outside it the panel's own fillColor is used.
     */
    public int getFillColor() {
        if (getMode() == 5) {
            PanelManager panelManager = getOtherPanelManager();
            if (!isSidePanelManager() || !panelManager.isLinkZoom()) {
                return fillColor;
            }
            return panelManager.fillColor;
        }
        return fillColor;
    }


    public ShapeMaterial.DrawType getDrawShapeType() {
        return getGlobalSettings().getShapeDrawType();
    }

    public PanelGlobalSettings getGlobalSettings() {
        if (globalSettings == null) {
            globalSettings = PanelGlobalSettings.Companion.getInstance();
        }
        return globalSettings;
    }

    /**
     * Side panels follow the main panel's pen type.
     */
    public PenType getPenType() {
        if (mainPanelManager != null) {
            return mainPanelManager.getPenType();
        }
        return penType;
    }

    public int getHeight() {
        return viewHeight;
    }

    public float getLastTouchPressure() {
        return touchTracker.getLastPressure();
    }

    public Document2 getDocument(int page) {
        Page p = getPage(page);
        if (p == null) {
            return null;
        }
        return getDocument(p);
    }

    public EraseAction getEraseAction() {
        return getEraseAction(true);
    }

    public HandWriteMode getHandWriteMode() {
        return handWriteMode;
    }

    /**
     * When PaintView.isAccelerate() is true: 2 for a view over 3000 px on either side, else 1.
     * Otherwise the display density divided by 1.7, so density 3 gives about 1.76. The display
     * metrics are read once and cached.
     */
    public float getDensity() {
        if (PaintView.isAccelerate()) {
            if (viewWidth > 3000 || viewHeight > 3000) {
                return 2.0f;
            }
            return 1.0f;
        }
        if (displayMetrics == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(metrics);
            displayMetrics = metrics;
        }
        return displayMetrics.density / 1.7f;
    }

    public OfficeMaterialManager getOldOfficeManager() {
        return noteBook;
    }

    public Bitmap getPdfPageBitmap(Document2 document, String path, Page page, float width, float height, ShapeMatrix matrix) {
        DisplaySettings pdfHelp = documentRecorder;
        if (pdfHelp == null) {
            return null;
        }
        return pdfHelp.renderPdfPage(document, path, page, (int) width, (int) height, matrix);
    }

    public Bitmap getPdfPagePreview(Document2 document, NoteInfo noteInfo, Page page, int layerType, Canvas canvas, Bitmap bitmap, int l, int t) {
        return PanelUtils.getPdfPagePreview(this, document, noteInfo, page, layerType, canvas, bitmap, l, t);
    }

    public AudioFileStore getMultiMediaManager() {
        return audioFileStore;
    }

    public PanelMessageHandler getMessageHandler() {
        return messageHandler;
    }

    /**
     * A random 32-character id keeps temp note names unique.
     */
    public String generateTempNotePath() {
        return TEMP_DIR + "/n" + Utils.getUUID32() + ".ncc";
    }

    /**
     * Returns ".ncc" notes and image files in the template folder; a missing folder gives an empty
     * list.
     */
    public List<String> getCustomBackgroundTemplate() {
        File[] files = FileUtils.listFiles(new File(TEMPLATE_DIR));
        List<String> list = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                String absolutePath = file.getAbsolutePath();
                if (absolutePath.endsWith(".ncc") || Utils.isImageFile(absolutePath)) {
                    list.add(absolutePath);
                }
            }
        }
        return list;
    }

    public List<NoteLocation> getNoteLocations() {
        return noteLocation.getAll();
    }

    public float getOffsetThreshold() {
        return noteUserData.getLateralMovementResistance();
    }

    /**
     * Scale at which the whole page fits the view: a 1080×1920 view and a 600×800 page give
     * min(1.8, 2.4) = 1.8.
     */
    public float getMinScale(Page page) {
        return Math.min(((float) getWidth()) / materialHelper.getPageWidth(page), ((float) getHeight()) / materialHelper.getPageHeight(page));
    }

    /**
     * 40 dp, plus 360 dp times the offset threshold in fixed page mode; a threshold of 0.5 gives
     * 220 dp.
     */
    public float getMinOffsetX() {
        return Utils.dpiTopixel(getContext(), isFixedPageMode() ? 40.0f + (360.0f * getOffsetThreshold()) : 40.0f);
    }

    /**
     * Maps the pen button setting to a status code: none 0, size 2, material 7, selection 6. auto
     * gives 7 when the erase mode is 2, else 2, and inverse the other way round.
     */
    public int getPenButtonStatus() {
        switch (getPenButtonMode()) {
            case none:
                return 0;
            case size:
                return 2;
            case material:
                return 7;
            case auto:
                return penButtonForAuto() == 2 ? 7 : 2;
            case selection:
                return 6;
            default:
                return penButtonForAuto() == 2 ? 2 : 7;
        }
    }

    public SmartMode getPenPressureMode() {
        return SmartMode.valueOf(noteUserData.getPenPressureEraseMode());
    }

    public SmartMode getPenButtonMode() {
        return SmartMode.valueOf(noteUserData.getPenButtonEraseMode());
    }

    /**
     * Only 2 or 7 come out: size 2, material 7, auto follows the erase mode as in
     * getPenButtonStatus, and inverse, selection and none take the opposite of auto.
     */
    public int getPenPressureErase() {
        int e = noteUserData.getEraseMode();
        SmartMode m = getPenPressureMode();
        if (m == SmartMode.size) {
            return 2;
        }
        if (m == SmartMode.material) {
            return 7;
        }
        if (m == SmartMode.auto) {
            return e == 2 ? 7 : 2;
        }
        return e == 2 ? 2 : 7;
    }

    public MaterialRender getMaterialRender() {
        return materialRender;
    }

    public DisplaySettings getPdfHelp() {
        return documentRecorder;
    }

    public int getPenCurveLevel() {
        return noteUserData.getPenCurveLevel();
    }

    public float getPenScale() {
        return penScale;
    }

    public Bitmap getLayerPreview(Page page, int layerIndex, Bitmap bitmap, int l, int t, int ppi) {
        PageInfo info = page.info;
        return getLayerPreview(page, layerIndex, bitmap, l, t, 0, 0, (int) info.width, (int) info.height, ppi);
    }

    public Bitmap getPageBitmap(Page page, int layerType, Bitmap bitmap, int l, int t) {
        Document2 currentDocument = getCurrentDocument();
        NoteInfo noteInfo = getNoteInfo();
        PageInfo info = page.info;
        return getPagePreview(currentDocument, noteInfo, page, layerType, null, bitmap, l, t, 0, 0, (int) info.width,
                (int) info.height, page.getMatrix(this));
    }

    public Bitmap getPagePreview(NoteInfo noteInfo, Page page, Bitmap bitmap, int l, int t, int pageWidth, int pageHeight) {
        return getPagePreview(getCurrentDocument(), noteInfo, page, -1, null, bitmap, l, t, 0, 0, pageWidth, pageHeight, null);
    }

    /**
     * First value of the last eraseSize row.
     */
    public float getMinEraseSize() {
        return eraseSize[eraseSize.length - 1][0];
    }

    // User info
    private String userId;

    private int touchOffsetX;
    private int touchOffsetY;

    private boolean boardHidden;
    private boolean autoConvertDisabled;

    private String searchPattern;
    private boolean actionDone = false;

    DrawConfig paintHelper = null;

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
        // autoConvertDisabled, set by newNoteTemp, overrides the global setting.
        if (autoConvertDisabled) {
            return false;
        }

        return getGlobalSettings().getAutoCovertToText();
    }

    /**
     * Only the stored value 1 gives HORIZONTAL; every other value gives VERTICAL.
     */
    public SwipeOrientation getSwipeOrientation() {
        if (noteUserData.getPanelSwipeOrientation() == 1) {
            return SwipeOrientation.HORIZONTAL;
        }
        return SwipeOrientation.VERTICAL;
    }

    /**
     * Same as isFixedPageMode, whatever the continuous setting.
     */
    public boolean isContinuousFixedPages() {
        return isFixedPageMode();
    }

    /**
     * In continuous pages shown several at a time, the page under the touch-down may differ from
     * the current page.
     */
    public int getTouchDownPage() {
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
        top,
        halfTop,
        bottom,
        halfBottom,
        middle
    }

    public float getPenWidth() {
        if (getMode() == 5) {
            PanelManager panelManager = getOtherPanelManager();
            if (isSidePanelManager() && panelManager.isLinkZoom()) {
                return panelManager.getPenWidth();
            }
            return penSize;
        } else {
            return getTouchEventManager().getPenWidth();
        }
    }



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
        return (netManager != null) && (!netManager.getNetEraseRects().isEmpty());
    }

    public boolean hasNetPens() {
        return (!funPens.isEmpty());
    }

    /**
     * Links are followed only with cover mark or click-to-jump turned on.
     */
    public void handleSingleClick(float x, float y) {
        if (getNoteUserData().isCoverMark() || isClickLinkJump()) {
            handleClickLink(x, y);
        }
    }

    public void handleDoubleClick(float x, float y) {
        if (doubleClickListener != null && doubleClickListener.onDoubleClick(x, y) || !isEnableDoubleClickZoom()) {
            return;
        }
        // Zooms in twice at the point (up to the largest scale); the next double tap goes back to the scale before.
        float toScale = zoomScale > 0 ? zoomScale : Math.min(getScale() * 2, getMaxScale());
        // Example: scale 1.5 and max 5 give 3 on the first double tap, storing 1.5; the next
        // double tap returns to 1.5 and stores 0. The target offset is the tapped page position
        // times the new scale minus the tap position, which keeps that point under the finger.
        zoomScale = zoomScale > 0 ? 0 : getScale();
        moveAnimation(getOffsetX(), getOffsetY(), toImagePosX(x) * toScale - x, toImagePosY(y) * toScale - y, getScale(), toScale,
                false, 300, true);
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

    /**
     * PasteAction's offset matrix is reset before the listener hears the move.
     */
    public void handleSelectedMove(Rect submitRect) {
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

    /**
     * In continuous pages with a selection, the touch-down page becomes current first.
     */
    public void handleSelectedRelease(Rect submitRect) {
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

    public int getSelectedEdgeColor() {
        return defaultPenColor;
    }

    /**
     * Null when no document text is selected.
     */
    public String getSelectedText() {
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

    /**
     * Events reach the net manager only while in a room; the send* methods below use codes 8, 39,
     * 40, 41 and 43.
     */
    public void handleEventListener(int action, List<? extends ObjectSerializable> objectSerializables, Object sourceItem) {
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

    /**
     * True when the paste temp file exists.
     */
    public boolean hasPasteMaterial() {
        return new File(PASTER_MATERIALS_TEMP_FILE_PATH()).exists();
    }

    public boolean hasPastePage() {
        return PanelManagerPageExtend.hasPastePage();
    }

    public boolean hasPassword() {
        return getNote().password != null && !getNote().password.isEmpty();
    }

    public boolean isBeyondPaper() {
        return noteUserData.isBeyondPaper();
    }

    public int getStrokeAlpha() {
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
        boardHidden = hide;
        drawScreen();
    }

    /**
     * Current page height times page count, without the double page halving that getAllHeight
     * applies.
     */
    public float getScreenHeight() {
        Page page = getCurrentPage();
        if (page != null) {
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

    /**
     * First pen of the active pen action, or null when it has none.
     */
    public BasePen getRunningPen() {
        List<BasePen> pens = getPen().getPens();
        if (pens.size() >= 1) {
            return pens.get(0);
        }
        return null;
    }

    /**
     * Only scaleX is read; every scale change here sets both axes equally.
     */
    public final float getScale() {
        return getShapeMatrix().scaleX;
    }

    public Bitmap getScreenBitmap(int pageIndex, Bitmap bitmap, int width, int height) {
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

    /**
     * Creates or recreates a view-sized ARGB bitmap whenever the view size changed, recycling the
     * old one. On OutOfMemoryError the canvas is dropped and null returned, so callers must handle
     * null. Before the view has a size the canvas has no bitmap. Every call marks dirty.
     */
    public Canvas getWorkingCanvas() {
        dirty = true;
        if (workingCanvas == null) {
            workingCanvas = new Canvas();
        }
        if (viewWidth > 0 && viewHeight > 0) {
            try {
                if (canvasBitmap == null || canvasBitmap.getWidth() != viewWidth || canvasBitmap.getHeight() != viewHeight) {
                    if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
                        canvasBitmap.recycle();
                    }
                    canvasBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                    workingCanvas.setBitmap(canvasBitmap);
                }
            } catch (OutOfMemoryError e) {
                workingCanvas = null;
                return null;
            }
            return workingCanvas;
        }
        return workingCanvas;
    }

    /**
     * Same as getWorkingCanvas for the second canvas, except that dirty is left alone.
     */
    public Canvas getWorkingCanvas2() {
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

    /**
     * The first call does the full setup: registers the panel, reads the real display size, picks
     * edge scales, allocates the edge, cache, page, background and material bitmaps, prepares the
     * pen and background, starts the runtime, draws once and queues the marker-file task. Later
     * calls only resize. A size of 0 or less falls back to the display size.
     */
    public void init(SurfaceHolder surfaceHolder, int viewWidth, int viewHeight) {
        this.surfaceHolder = surfaceHolder;

        // DrawConfig is made once and kept across later init calls.
        if (paintHelper == null) {
            paintHelper = new DrawConfig(this);
        }

        if (initDone) {
            refreshState();
            reSize(viewWidth, viewHeight);
            return;
        }

        initDone = true;

        addOpenedPanel(this);

        long startTime = System.currentTimeMillis();

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        displayWidth = dm.widthPixels;
        displayHeight = dm.heightPixels;

        if (viewWidth <= 0) viewWidth = displayWidth;
        if (viewHeight <= 0) viewHeight = displayHeight;

        XLog.dbg("PanelManager init 1.0.1, 2022-10-24-09:06:17");
        // Example: 1920×1080 is more than 1.3 times wider, so widthEdgeScale 4 and edgeScale 2;
        // 1200×1000 gives 2 and 2.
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

        // These two use the parameters, so they already have the size chosen after the fallback
        // above.
        edgeBitmap1 = Bitmap.createBitmap((int) (viewWidth/widthEdgeScale) + viewWidth, (int) (viewHeight/edgeScale) + viewHeight, Bitmap.Config.ARGB_8888);
        cacheBitmap = Bitmap.createBitmap((int) (viewWidth/widthEdgeScale) + viewWidth, (int) (viewHeight/edgeScale) + viewHeight, Bitmap.Config.ARGB_8888);

        canvas = new Canvas();
        canvas.setDrawFilter(drawFilter);

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        pageBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(pageBitmap);

        currentPen.initPaintBase();
        currentPen.setPenColor(getPenColor());
        currentPen.setPenWidth(getPenWidth());
        EraseAction.init();

        backgroundCanvas = new Canvas();
        backgroundBitmap2 = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        backgroundCanvas.setBitmap(backgroundBitmap2);

        materialCache = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

        // A background that does not move with the page gets the default color.
        if (!isDefaultBackgroundMovable()) {
            backgroundManager.setBackgroundColor(DEFAULT_BACKGROUND_COLOR, false, false);
        }

        if (isTransparentBackground()) {
            backgroundCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }

        initialized = true;

        setMaxImage(this.viewWidth, this.viewHeight);
        PenAction.init(this.viewWidth, this.viewHeight);
        PasteAction.resetOffsetShapeMatrix();

        refreshState();

        // With a transparent background the runtime starts on this thread; otherwise on a new
        // thread after a delay of 100.
        if (isTransparentBackground()) {
            initRuntime();
        } else {
            Utils.runInNewThread(100, param -> initRuntimeTask(param));
        }

        if (getCurrentPage() != null) {
            drawBackground();
        }
        drawScreen();

        if (this.surfaceHolder != null) {
            this.surfaceHolder.setFixedSize(this.viewWidth, this.viewHeight);
        }

        XLog.dbg("PanelManager: " + (System.currentTimeMillis() - startTime));

        Utils.runInNewThread((param) ->{
            createNoMediaFiles(param);
        });
        // 40 dp in pixels.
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

    /**
     * A note without pages counts as clear.
     */
    public boolean isClear() {
        for (Page page : getCurrentPages()) {
            if (!page.isEmptyPage()) {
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

    /**
     * insertMaterial returns the page the material went onto, and that page owns the action.
     */
    public void insertPPT(Activity activity, String path, boolean sendEvent) {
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

    public Text insertText(String text, float textSize, float x, float y, boolean autoSize, boolean sendEvent) {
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

    /**
     * Null when the package is not found.
     */
    public String getVersionName() {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;

        try {
            packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        return packageInfo.versionName;
    }

    public void initFixedDraw() {
        drawFixedBitmap(true);
    }

    /**
     * Continuous pages need both the pro feature and the user setting.
     */
    public boolean isContinuous() {
        return canUseProFeature() && noteUserData.isContinousPages();
    }

    public int getVersion() {
        return getNote().version;
    }

    /** Get the geometry matrix of the current page */
    public ShapeMatrix getShapeMatrix() {
        // Without a page a fresh matrix is returned on each call, so writes to it, as offset and
        // scale make, do not stick.
        if (getCurrentPage() == null) {
            return new ShapeMatrix();
        }

        ShapeMatrix shapeMatrix = getCurrentPage().getShapeMatrix(this);

        // Infinite offsets are replaced by 0 on the returned matrix before use.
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
        if (noteInfo == null) {
            return false;
        }

        return noteInfo.hasExtend();
    }
    private boolean onlyRead = false;
    private boolean disableAutoShape = false;
    private boolean moveRealtime = true;
    private OnSelectMoveListener onSelectMoveListener = null;
    private List<OnStatusChangedListener> statusChangedListeners = new ArrayList<>();
    private boolean suspended = false;
    private Canvas drawCanvas = new Canvas();
    private boolean stopDrawBackground2 = false;
    private boolean pageRecycle = true;
    int defaultSize = 1080;
    private boolean supportLongPressedSelected = true;
    private boolean multiFingerMoveImage = true;
    private boolean longSelectedFillable = true;
    PanelAssistant panelAssist = new PanelAssistant();
    private boolean keepMoveSelected = false;
    private int startIndex = -1;
    private int endIndex = -1;
    private boolean pendingLoad = false;
    boolean needLayout = false;
    private boolean onceDrawShape = true;
    private boolean moveLoadPart;
    private boolean isAnimating = true;
    public boolean drawSelector;
    boolean inNetPaint;
    ShapeMatrix adjustMatrix = new ShapeMatrix();
    private boolean backgroundMovable;
    private boolean enableMoveAndScale;
    private boolean enablePathPrediction;
    private boolean supportMultiPen;
    private boolean shapeSticky;
    private boolean textSticky;
    private boolean removeAfterUp;
    private boolean isPageFlipping;
    private boolean showSearchHint;
    private boolean isEraserMode;

    /**
     * Bottom-left 20% by 30% of the view for left-hand mode, bottom-right otherwise; a 1000×2000
     * view in left-hand mode gives x 0–200 and y 1400–2000.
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
     * Needs fixed page mode, continuous pages and the user setting.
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

    /**
     * Inverse of the stylus-only setting.
     */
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
     * Even indexes are left pages: page 0 is left and page 1 right.
     */
    public boolean isLeftPage(int idx) {
        return idx % 2 == 0;
    }

    public boolean isLinkZoom() {
        return isLinkZoom;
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
     * Moving statuses 3 and 4, or a running move animation.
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

    public boolean isOnlyRead() {
        if (mainPanelManager != null) {
            return mainPanelManager.isOnlyRead();
        }

        return onlyRead;
    }

    public boolean isOperating() {
        return pendingUpdate.get();
    }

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

    /**
     * True in stylus-only mode when pointer 0 is a finger.
     */
    public boolean isPenModeAndFingerTouch(MotionEvent event) {
        return !isEnableFingerPen() && (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER);
    }

    public boolean isPressureEraseSize() {
        return noteUserData.isPressureSize();
    }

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

    public boolean isShowMaterials() {
        // Materials are shown unless both this panel and its paired panel hide them.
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
     * Fixed page mode without continuous scrolling.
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

    public boolean isWorking() {
        return isOperating() || currentStatus == 0 || currentStatus == 2 ||
                currentStatus == 9;
    }


    /**
     * Runs ClipHelper's page walk with the view size; any exception is swallowed, so a runner that
     * throws simply ends the walk.
     */
    public void iterateContinuousPages(int idxBase, boolean reverse, final ShapeMatrix sm, boolean force, boolean recycle, final ContinuousPageRunner runner) {
        try {
            ClipHelper.iterateContinuousPages(PanelManager.this, idxBase, reverse, sm,
                    force, recycle, getWidth(), getHeight(), runner);
        } catch (Exception e) {}
    }

    void setKeepMoveSelected(boolean b) {
        keepMoveSelected = b;
    }

    /**
     * An unknown index does nothing; otherwise busy is set and the note page opens on a new
     * thread.
     */
    public void jumpToLocation(int idx) {
        final NoteLocation location = noteLocation.getLocation(idx);
        if (location == null) {
            return;
        }

        setBusy(true);

        Utils.runInNewThread( o -> restoreLocation(location, o));
    }

    public boolean jumpToMaterial(LinkInfo li, boolean animation) {
        return jumpToMaterial(li.noteId, li.pageId, li.materialId,
                animation);
    }

    /**
     * Position links go to their stored point; others go to their material.
     */
    public boolean jumpToPosition (LinkInfo li, boolean animation) {
        if (li.position) {
            return PageHelper.jumpToPosition(PanelManager.this, li.noteId, li.pageId, li.materialId,
                    animation,
                    null, new PointF(li.x, li.y));
        }

        return jumpToMaterial(li.noteId, li.pageId, li.materialId, animation);
    }

    public boolean setMode(int toMode) {
        return setMode(toMode, true, true);
    }

    void notifyScreenCalculator(String m) {
        ScreenCalculator r = initThread;
        if (r != null) {
            r.onMessage(m);
        }
    }

    /**
     * Ignored on side panels, which share the main panel's note.
     */
    void setNote(Note n) {
        if (mainPanelManager != null) {
            return;
        }

        note = n;
    }

    public void loadPageBackground(final Page p, ShapeMatrix sm, boolean clear) {
        PageHelper.loadPageBackground(PanelManager.this, p, sm, clear);
    }

    /**
     * Runner that picks which visible page should become current. It measures the page's visible
     * extent along the swipe axis, clamped to the view, and skips pages wholly off screen. The
     * first visible page after a reset is taken outright. While a finger is down in single page
     * view, a neighbour wins by how far it has been dragged in; otherwise a larger visible extent
     * wins. The result is left in activePointerId, adjustMatrix and adjustOffsetY.
     */
    void adjustScroll(Document2 nd, Page p, int idxInContinuous, ShapeMatrix sm) {
        float ch = getFixedPageHeight(nd, p, idxInContinuous);
        // Example: a page 1000 tall at scale 1 with offsetY 600 in an 800 view gives rawTop -600,
        // t 0 and b 400, so 400 visible.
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

        final int currentPI = getSinglePageIndex();

        RectF rw = new RectF(0, 0, ww, wh);
        RectF rc = new RectF(0, 0, cw, ch);

        // The page rect goes to screen space so it can be tested against the view rect.
        rectFToScreenPos(rc, sm);
        if (! RectF.intersects(rc, rw) && ! rw.contains(rc) && ! rc.contains(rw)) {
            return;
        }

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

        // Finger down in single page view: a neighbour takes over once enough of it shows.
        if (isTouching() && isSinglePageView()) {
            if (! actualSwipeVertical()) {
                if (showAdjust) {
                    XLog.dbg("scroll: " + isHorizontalSwipe());
                }
                if (isHorizontalSwipe()) {
                    // The previous page wins when its clamped left edge is past a third of the
                    // width; another page whose left edge is on screen wins when that edge is
                    // within the first third.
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
                    // The next page wins when more than a third of the width shows; any other page
                    // when its left edge is within the first two thirds.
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

            // The previous page wins when its bottom is below a quarter of the height; another
            // page whose top is on screen wins when that top is within the first quarter.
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
                // The next page wins when its top is above three quarters of the height.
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

        // Otherwise the page showing more of itself along the swipe axis wins; the comparison is
        // strict, so ties keep the earlier page.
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


    /**
     * Only an existing file sets the title, to its absolute path; listeners then hear of the
     * opening and HandWriteAi is marked changed.
     */
    void openNoteFile(String p) {
        File file = new File(p);
        if (file.exists()) {
            setNoteTitle(file.getAbsolutePath());
        }
        NoteChangeNotifier.onNoteOpened(PanelManager.this, getNotePath());

        getHandWriteAi().setChanged(true);
    }

    /**
     * No interpolator: the full form picks a decelerate one.
     */
    public void moveAnimation(float startX, float startY, float endX, float endY, float startS, float endS,
                              boolean autoPagePan, long duration, boolean verticalOffset) {
        moveAnimation(startX, startY, endX, endY, startS, endS,
                autoPagePan, duration, verticalOffset, null);
    }

    /**
     *  获得剪控画布范围
     */
    RectF getCornellClipRect(Canvas cas, Page p, ShapeMatrix sm) {
        // Only a Cornell background gives a rect: it is returned and, on API 26 and up, clipped
        // out of the canvas so later drawing skips it. Other backgrounds give null, and a disabled
        // background manager gives an empty rect.
        if (! backgroundManager.isEnabled()) {
            return new RectF();
        }

        RectF r = getPageRect(p, sm);

        BackgroundAssist ba = backgroundManager.getBackgroundAssist(getNote(), p);
        boolean isCornell = ba == BackgroundAssist.cornell;
        if (! isCornell) {
            r = null;
        }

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
        Page p = new Page(PanelManager.this);
        Note note = new Note();
        note.dirty = true;
        note.path = "";
        // autoConvertDisabled is set nowhere else, so isAutoCovertToText stays false for this
        // panel afterwards.
        autoConvertDisabled = true;
        note.pages.add(p);

        note.info.pageIndex = 0;
        setNote(note);
        reDrawBackground();
        reDraw();
        return note;
    }


    /**
     * In continuous pages only the page holding the material is flagged, and a null material does
     * nothing; other modes mark the note dirty.
     */
    void markPageDirty(Material m) {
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
        // Ignored while operating. NaN or infinite parts become 0. Afterwards the dirty flags are
        // updated, fixed-page matrices are also stored in note info, scroll listeners are told,
        // and message 15 is rescheduled 60 later, so a burst of offsets ends in one message.
        if (isOperating()) {
            return;
        }

        if (Float.isNaN(offsetX) || Float.isInfinite(offsetX)) {
            offsetX = 0;
        }
        if (Float.isNaN(offsetY) || Float.isInfinite(offsetY)) {
            offsetY = 0;
        }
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

                if (x > m) {
                    sm.offsetX = 0 * s;
                }
                x = toScreenPosY(0);
                if (x > m) {
                    sm.offsetY = 0 * s;
                }
            }
        }

        if (! isFixedPageMode()) {
            Page p = getCurrentPage();
            if (p == null) {
                return;
            }

            // A ready cached bitmap only needs the note marked dirty; otherwise the page is
            // flagged for redraw and not ready.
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

        dispatchScroll();
        NoteChangeNotifier.onOffsetChanged(PanelManager.this);

        final long delay = 60;
        messageHandler.removeMessages(15);
        messageHandler.sendEmptyMessageDelayed(15, delay);
    }

    /**
     * drawEnabled is cleared for the call and then restored.
     */
    public void offsetRelative(float adx, float ady, boolean disableRedraw) {
        boolean drawEnabled1 = drawEnabled;
        if (disableRedraw) {
            drawEnabled = false;
        }
        offsetRelative(adx, ady);
        drawEnabled = drawEnabled1;
    }

    /**
     * Side panels copy the main panel's mode and sub mode before handling, so both act alike; the
     * touch is tracked before it is handled.
     */
    public boolean onTouch(MotionEvent event) {
        if (mainPanelManager != null) {
            mode = mainPanelManager.getMode();
            subMode = mainPanelManager.getSubMode();
        }
        touchTracker.track(event);
        return actionManager.onTouch(event);
    }


    void processRect(Rect r, boolean onlyHandle) {
        refreshRect(r, onlyHandle, true);
    }

    /**
     * A main panel writes pageIndex and a side panel pageIndex2. Background rebuilds stop and
     * lastPageIndex follows.
     */
    void setPageIndex(int index) {
        if (mainPanelManager == null) {
            getNote().info.pageIndex = index;
        }
        else {
            getNote().info.pageIndex2 = index;
        }

        stopReDrawBitmap();
        setLastPageIndex(index);
    }

    public int pageCount() {
        return getCurrentPages().size();
    }


    public int pageIndexOf (Page p) {
        if (null == p) {
            return -1;
        }
        return getCurrentPages().indexOf(p);
    }

    /**
     * Fixed pages pass -1, -1 to insertLink; other notes use the view centre.
     */
    public boolean pasteLink() {
        if (linkInfo == null) {
            return false;
        }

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

    public int penButtonForAuto() {
        return noteUserData.getEraseMode();
    }

    public void postReDraw(boolean focus) {
        reDraw();
    }
    private static boolean globalFlag;
    void setDrawStatusCode(int currentStatus) {
        this.currentStatus = currentStatus;
    }

    void setRedrawEnabled(boolean enabled) {
        redrawEnabled = enabled;
    }

    void setRedrawBackgroundEnabled(boolean enabled) {
        horizontalSwipe = enabled;
    }

    public void reDraw(Rect rect) {
        redrawWith(true, true, rect);
    }

    /**
     * Single page view or an infinite note: the material's rect is redrawn with padding.
     * Continuous pages: the visible page holding the material maps its rect to screen, then the
     * current page's matrix maps it back, so the rect is in the current page's coordinates.
     */
    public void reDrawAroundMaterial(final Material material) {
        if (isSinglePageView() || !isFixedPageMode()) {
            reDrawWidthPadding(material.rect());
        } else {
            final ShapeMatrix matrix = getShapeMatrix();
            iterateContinuousPages(getCurrentPageIndex(), true, matrix, true, false,
                    new ContinuousPageRunner() {
                        @Override
                        public boolean run(Page page, ShapeMatrix matrix1, int index) {
                            if (page.materials().contains(material)) {
                                Rect rect = new Rect(material.rect());
                                PanelManager.this.rectToScreenPos(rect, matrix1);
                                PanelManager.this.rectToImagePos(rect, matrix);
                                PanelManager.this.reDrawWidthPadding(rect);
                                return true;
                            }
                            return false;
                        }
                    });
        }
    }

    public void reDrawBackground() {
        drawBackground();
    }

    /**
     * The padding here stays in screen pixels, while the one-argument form converts it to page
     * units.
     */
    public void reDrawWidthPadding(Rect rect, boolean largePadding) {
        redrawWith(largePadding, true, PanelUtils.rectAddWidth(rect, defaultPadding()));
    }

    /**
     * true runs the work on a new thread, false on the calling thread.
     */
    public void reRenderAll(boolean asyn) {
        if (!asyn) {
            reDrawBackground();
            reDraw();
        } else
            Utils.runInNewThread($ -> onRedrawAll($));
    }

    /**
     * Handles view size changes; before init it just runs init. A new size gets new edge, cache,
     * page, background and material bitmaps, and the old ones are recycled a second later on a
     * thread. Outside fixed page mode the old page content is copied over. In fixed page mode the
     * page matrix may be refitted. When the view grows, only the uncovered strip is redrawn.
     */
    public void reSize(int width, int height) {
        if (this.noResize) {
            return;
        }
        if (!initDone) {
            init(null, width, height);
            return;
        }
        boolean z = true;
        boolean z2 = !this.noResize;

        Utils.currentTime();
        this.noResize = false;

        isDocumentNote();
        Rect clipRegion = null;
        getMaterialRender().onResizeStart();
        if (this.noResize) {
            setStatus(4, true);
            initFixedDraw();
            cancelMoveAnimation();
        } else {
            clearFixedBitmap();
            setStatus(5, true);
            stopReDrawBitmap();
            cancelMoveAnimation();
        }
        Page currentPage = getCurrentPage();
        ShapeMatrix suitFixedPageMatrix =
                getSuitFixedPageMatrix(
                        getDocument(currentPage), currentPage, getCurrentPageIndex(), this.viewWidth,
                        this.viewHeight);
        Utils.isFloatEqual(getScale(), suitFixedPageMatrix.scaleX);
        // Sizes of 0 or less fall back to 1920×1080.
        if (width <= 0) {
            width = 1920;
        }
        if (height <= 0) {
            height = 1080;
        }
        int oldWidth = this.viewWidth;
        int oldHeight = this.viewHeight;
        boolean sizeChanged = (width == oldWidth && height == oldHeight) ? false : z;
        new Rect(0, 0, this.viewWidth, this.viewHeight);
        this.viewWidth = width;
        this.viewHeight = height;
        Rect rect2 = new Rect(0, 0, width, height);
        this.zoomHelper.setScale(1.0f);
        final List arrayList = new ArrayList();
        if (sizeChanged) {
            // Same edge-scale rule as init.
            if (height > width * 1.3f) {
                this.widthEdgeScale = 4.0f;
                this.edgeScale = 2.0f;
            } else if (width > height * 1.3f) {
                this.widthEdgeScale = 4.0f;
                this.edgeScale = 2.0f;
            } else {
                this.widthEdgeScale = 2.0f;
                this.edgeScale = 2.0f;
            }
            Bitmap createBitmap = Bitmap.createBitmap(width + ((int) (width / this.widthEdgeScale)),
                    height + ((int) (height / this.edgeScale)), Bitmap.Config.ARGB_8888);
            if (this.edgeBitmap1 != null && !this.edgeBitmap1.isRecycled()) {
                arrayList.add(this.edgeBitmap1);
            }
            this.edgeBitmap1 = createBitmap;
            Bitmap bitmap2 = this.cacheBitmap;
            if (bitmap2 != null && !bitmap2.isRecycled()) {
                arrayList.add(this.cacheBitmap);
            }
            this.cacheBitmap = Bitmap.createBitmap(width + ((int) (width / this.widthEdgeScale)),
                    height + ((int) (height / this.edgeScale)), Bitmap.Config.ARGB_8888);

            Bitmap createBitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            this.canvas = new Canvas();
            this.canvas.setBitmap(createBitmap2);
            if (this.pageBitmap != null && !this.pageBitmap.isRecycled()) {
                // Notes outside fixed page mode keep their drawn content by copying the old page
                // bitmap.
                if (!isFixedPageMode()) {
                    this.canvas.drawBitmap(this.pageBitmap, 0.0f, 0.0f, null);
                }
                arrayList.add(this.pageBitmap);
            }
            this.pageBitmap = createBitmap2;
            bitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Bitmap bitmap3 = this.backgroundBitmap2;
            if (bitmap3 != null && !bitmap3.isRecycled()) {
                arrayList.add(this.backgroundBitmap2);
            }
            this.backgroundBitmap2 = bitmap2;
            this.backgroundCanvas = new Canvas();
            this.backgroundCanvas.setBitmap(this.backgroundBitmap2);

            this.materialCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        if (sizeChanged) {
            isFixedPageMode();
        }
        if (isTransparentBackground()) {
            this.backgroundCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        // release the replaced bitmaps later, off the calling thread
        Utils.runInNewThread(1000, $ -> {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                ((Bitmap) it.next()).recycle();
            }
        });
        setMaxImage(this.viewWidth, this.viewHeight);
        PenAction.init(this.viewWidth, this.viewHeight);
        if (!sizeChanged) {
            getMaterialRender().onResizeEnd();
        } else {
            // With the flags as set above, this needs a width change over 5 px and a height change
            // over 30 px.
            if (isFixedPageMode() && (z2 || Math.abs(oldWidth - width) > 30) && Math.abs(oldWidth - width) > 5 &&
                    (Math.abs(oldHeight - height) > 30)) {
                Page currentPage2 = getCurrentPage();
                if (currentPage2 != null) {
                    float fixedPageWidth = getFixedPageWidth(getCurrentDocument(), currentPage2);
                    float screenWidth = toScreenWidth(fixedPageWidth);
                    float offsetY = toImagePosY(0.0f);
                    // A page that filled the old width within 8 dp is refitted to the new width:
                    // 600 wide on a 1080 view moving to 1920 gives scale 3.2. Otherwise the scale
                    // is kept. The page position at the top of the screen stays at the top.
                    if (Math.abs(screenWidth - oldWidth) < Utils.dpiTopixel(getContext(), 8)) {
                        currentPage2.getMatrix(this)
                                .set(getSuitScaleShapeMatrix(
                                        currentPage2, width / fixedPageWidth));
                    } else {
                        currentPage2.getMatrix(this)
                                .set(getSuitScaleShapeMatrix(currentPage2, getScale()));
                    }
                    currentPage2.getMatrix(this)
                            .setOffsetY(getOffsetYForPosition(0.0f, offsetY));
                } else {
                    suitFixedPage(getCurrentPageIndex());
                }
            }
            if (this.noResize) {
                animating = true;
            } else {
                clearFixedBitmap();
                reDrawBackground();
            }
            getMaterialRender().onResizeEnd();
            // A shrinking view just redraws in fixed page mode. A growing one redraws the strip
            // right of the old width when only the width grew, or the full-width strip below the
            // old height when the height grew, padded by 10; in fixed page mode the rect stays
            // null and everything is redrawn.
            if (rect2.width() <= oldWidth && rect2.height() <= oldHeight) {
                if (isFixedPageMode()) {
                    reDraw();
                }
            } else {
                Rect rect3 = new Rect(0, 0, width, height);
                if (width > oldWidth) {
                    rect3.left = oldWidth;
                    rect3.top = 0;
                } else {
                    rect3.left = width;
                }
                if (height > oldHeight) {
                    rect3.top = oldHeight;
                    rect3.left = 0;
                } else if (width <= oldWidth) {
                    rect3.top = height;
                }
                PanelUtils.rectAddWidth(rect3, 10);
                Rect rectToImagePos = rectToImagePos(rect3);
                if (!isFixedPageMode()) {
                    clipRegion = rectToImagePos;
                }
                reDrawWidthPadding(clipRegion);
            }
        }
    }

    public NoteInfo readNote(
            ByteArrayInput byteArrayInput,
            String path,
            List<Page> replacePages)
            throws Exception {
        return NoteFileHelper.readNote(this, byteArrayInput, path, replacePages, -1, false);
    }

    public Bitmap rebuildScreenBitmap(
            int screenWidth, boolean addPadding, ShapeMatrix shapeMatrix, Bitmap reuse) {
        return ClipHelper.rebuildScreenBitmap(this, screenWidth, addPadding, shapeMatrix, reuse);
    }

    /**
     * The rect is converted in place and returned; the Rect versions below truncate toward zero.
     */
    public RectF rectFToImagePos(RectF rect, ShapeMatrix shapeMatrix) {
        rect.set(
                toImagePosX(rect.left, shapeMatrix),
                toImagePosY(rect.top, shapeMatrix),
                toImagePosX(rect.right, shapeMatrix),
                toImagePosY(rect.bottom, shapeMatrix));
        return rect;
    }

    public RectF rectFToScreenPos(RectF rect, ShapeMatrix shapeMatrix) {
        rect.set(
                toScreenPosX(rect.left, shapeMatrix),
                toScreenPosY(rect.top, shapeMatrix),
                toScreenPosX(rect.right, shapeMatrix),
                toScreenPosY(rect.bottom, shapeMatrix));
        return rect;
    }

    public Rect rectToImagePos(Rect rect) {
        rect.set(
                (int) toImagePosX(rect.left),
                (int) toImagePosY(rect.top),
                (int) toImagePosX(rect.right),
                (int) toImagePosY(rect.bottom));
        return rect;
    }

    public Rect rectToScreenPos(Rect rect) {
        rect.set(
                (int) toScreenPosX(rect.left),
                (int) toScreenPosY(rect.top),
                (int) toScreenPosX(rect.right),
                (int) toScreenPosY(rect.bottom));
        return rect;
    }

    public boolean redo(boolean inDoubleModalView) {
        return PageHelper.redo(this, inDoubleModalView);
    }

    /**
     * Ends the current gesture: long-press message cancelled, touch manager released, drawing flag
     * cleared and status set to 5 without telling status listeners; animating is left alone during
     * a move animation.
     */
    public boolean releaseStatus() {
        removeLongMessage();
        resetActionDone();
        this.actionManager.release();
        setDrawing(false);
        if (!keepStatus) {
            animating = false;
        }
        currentStatus = 5;
        return true;
    }

    /**
     * Clears the content but keeps the bitmap for reuse.
     */
    public void releaseWorkingCanvas() {
        dirty = false;
        if (this.workingCanvas != null) {
            this.workingCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * Clears and recycles the bitmap; getWorkingCanvas2 sees the null and makes a new one next
     * time.
     */
    public void releaseWorkingCanvas2() {
        if (this.canvas2 != null) {
            this.canvas2.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        if (this.canvasBitmap2 != null && !this.canvasBitmap2.isRecycled()) {
            this.canvasBitmap2.recycle();
        }
        this.canvasBitmap2 = null;
    }

    /**
     * Only the lists are cleared; listeners set through the single-slot setters stay.
     */
    public void removeAllListeners() {
        touchListeners.clear();
        modeChangedListeners.clear();
        drawEventListeners.clear();
        penColorListeners.clear();
        elementChangedListeners.clear();
        statusListeners.clear();
        NoteChangeNotifier.clearListeners();
    }

    /**
     * Same as undo(false).
     */
    public void removeLastAction() {
        undo(false);
    }

    public void removeLongMessage() {
        this.messageHandler.removeMessages(6);
    }

    public void removeMaterialChangedListener(MaterialList.OnElementChangedListener onElementChangedListener) {
        this.elementChangedListeners.remove(onElementChangedListener);
    }

    public void removeOnDrawEventListener(OnDrawEventListener onDrawEventListener) {
        this.drawEventListeners.remove(onDrawEventListener);
    }

    public void removeOnModeChangedListener(OnModeChangedListener onModeChangedListener) {
        modeChangedListeners.remove(onModeChangedListener);
    }
    public void removeOnNotePageChanged(OnNotePageChanged onTodoListChangedListener) {
        this.notePageChangedListeners.remove(onTodoListChangedListener);
    }
    public void removeOnPenColorChangedListener(OnPenColorChangedListener onPenColorChangedListener) {
        this.penColorListeners.remove(onPenColorChangedListener);
    }
    public void removeOnStatusChangedListener(OnStatusChangedListener onStatusChangedListener) {
        this.statusListeners.remove(onStatusChangedListener);
    }

    public void removeOnTouchListener(OnTouchListener onTouchListener) {
        this.touchListeners.remove(onTouchListener);
    }

    public void reset() {
        cleanActions();
        resetBoard();
    }

    public void resetActionDone() {
        this.actionDone = false;
    }

    public void resetBoard() {
        resetBoard(false);
    }

    public void resumeClipCanvas(Canvas canvas, Page page) {
        canvas.restore();
    }

    public boolean saveAllPageAsPdf(String path, List<Integer> pageIndexes, boolean asImage) throws Exception {
        return this.documentRecorder.saveAllPageAsPdf(path, pageIndexes, asImage);
    }

    public int scale(float f) {
        return scale(f, false);
    }

    public void scrollToLeftTop(int i) {
        PageHelper.scrollToLeftTop(this, i);
    }

    public void scrollToRightBottom(int i) {
        PageHelper.scrollToRightBottom(this, i);
    }

    /**
     * The listener's onEnd is called on the calling thread after the search.
     */
    public List<String> searchNoteFiles(String dir, String key, OnSearchNoteListener onListener) {
        List<String> list = NoteFileHelper.searchNoteFiles(this, dir, key, onListener, false);
        if (onListener != null) {
            onListener.onEnd(list);
        }
        return list;
    }

    public List<Integer> searchPageInNote(Note note, String key, OnSearchPageListener onListener) {
        List<Integer> list = NoteFileHelper.searchPageInNote(this, note, key, onListener);
        if (onListener != null) {
            onListener.onEnd(list);
        }
        return list;
    }

    public Rect selectedArea() {
        return areaSelectAction == null ? null : areaSelectAction.getAreaSelector().rect();
    }

    public Rect selectedDocumentRect() {
        return documentSelectAction == null ? null : documentSelectAction.getDocumentSelector().rect();
    }

    /**
     * Message 23 is rescheduled 500 later, so repeated calls send it once.
     */
    public void sendClearFixedDraw() {
        this.messageHandler.removeMessages(23);
        this.messageHandler.sendEmptyMessageDelayed(23, 500L);
    }

    public void sendInsertImageEvent(Image image) {
        handleEventListener(8, null, image);
    }

    public void sendInsertPPTEvent(PPTMaterial pPTMaterial) {
        handleEventListener(39, null, pPTMaterial);
    }

    public void sendInsertPdfEvent(PdfMaterial pdfMaterial) {
        handleEventListener(40, null, pdfMaterial);
    }

    public void sendInsertTextEvent(Text text) {
        handleEventListener(43, null, text);
    }

    public void sendInsertWordEvent(WordMaterial wordMaterial) {
        handleEventListener(41, null, wordMaterial);
    }

    public void setActionDone() {
        this.actionDone = true;
    }

    /**
     * Every open panel and its pair get the mode without a network update; a pair visited twice is
     * harmless, since setMode returns early for an unchanged mode.
     */
    public boolean setAllPanelMode(int type) {
        for (PanelManager panelManager : instances) {
            panelManager.setMode(type, false, true);
            PanelManager otherPanelManager = panelManager.getOtherPanelManager();
            if (otherPanelManager != null) {
                otherPanelManager.setMode(type, false, true);
            }
        }
        return true;
    }

    public void setAutoCenter(boolean autoCenter) {
        noteUserData.setAutoCenter(autoCenter);
    }

    public void setAutoCovertToText(boolean z) {
        getGlobalSettings().setAutoCovertToText(z);
        getMessageHandler().onSettingsChanged();
    }

    public void setAutoShape(boolean z) {
        this.autoShape = z;
    }

    public void setBeyondPaper(boolean z) {
        noteUserData.setBeyondPaper(z);
    }

    /**
     * Drawn at the origin over what the background canvas already holds.
     */
    public void setBoarBackgroundBitmap(Bitmap bitmap) {
        if (this.backgroundCanvas != null) {
            getBackgroundCanvas().drawBitmap(bitmap, 0.0f, 0.0f, new Paint());
        }
    }

    public void setBoard(View board) {
        this.board = board;
    }

    /**
     * Clearing busy also resets actionDone; the listener hears on the UI thread.
     */
    public void setBusy(boolean busy) {
        if (!busy) {
            resetActionDone();
        }

        this.busy = busy;
        if (busyListener != null) {
            Utils.runInUIThread(e -> onBusyChanged(e));
        }
    }

    public void setClickLinkJump(boolean z) {
        noteUserData.setClick4Jump(z);
    }

    public void setCompletedDraw(boolean z) {
        completedDraw = z;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setContinuousPages(boolean continuousPages) {
        noteUserData.setContinousPages(continuousPages);
    }

    /**
     * Indexes outside the page's layers are ignored; a valid change notifies listeners and redraws
     * through triggerActionChanged.
     */
    public void setCurrentLayerIndex(int index) {
        if (index >= 0 && getCurrentPage() != null) {
            if (index < getCurrentPage().layers().size()) {
                getNoteInfo().currentLayer = index;
                triggerActionChanged();
            }
        }
    }

    /**
     * Out-of-range indexes are ignored silently.
     */
    public void setCurrentPageIndex(int i) {
        if (i >= 0 && i < pageCount()) {
            setPageIndex(i);
            this.zoomHelper.setPageIndex(i);
        }
    }

    /**
     * Static field, so the interval changes for every panel.
     */
    public PanelManager setDefaultBackgroudInterval(int interval) {
        DEFAULT_BACKGROUND_INTERVAL = interval;
        return this;
    }

    public PanelManager setDefaultBackgroundColor(int defaultBackgroundColor) {
        DEFAULT_BACKGROUND_COLOR = defaultBackgroundColor;
        return this;
    }

    public PanelManager setDefaultBackgroundMode(int defaultBackgroundMode) {
        DEFAULT_BACKGROUND_MODE = defaultBackgroundMode;
        return this;
    }

    public PanelManager setDefaultBackgroundMovable(boolean backgroundMovable) {
        this.backgroundMovable = backgroundMovable;
        return this;
    }

    public void setDefaultStickyColor(int defaultStickyColor) {
        this.defaultStickyColor = defaultStickyColor;
    }

    public void setDirty(boolean z) {
        setDirty(z, true);
    }

    public void setDisableAutoShape(boolean z) {
        this.disableAutoShape = z;
    }

    public void setDoubleClickForUndo(boolean doubleClickForUndo) {
        noteUserData.setDoubleClickForUndo(doubleClickForUndo);
    }

    public void setDrawCellBackground(boolean z) {
        drawCellBackground = z;
    }

    public void setDrawSelector(boolean z) {
        drawSelector = z;
    }

    public void setDrawShapeType(ShapeMaterial.DrawType type) {
        getGlobalSettings().setShapeDrawType(type);
    }

    public void setEnableDoubleClickZoom(boolean enableDoubleClickZoom) {
        noteUserData.setEnableDoubleClickZoom(enableDoubleClickZoom);
    }

    public void setEnableFingerPen(boolean z) {
        noteUserData.setStylusMode(!z);
    }

    public PanelManager setEnableOffice(boolean enableOffice) {
        PanelManager.enableOffice = enableOffice;
        return this;
    }

    public void setEnablePathPrediction(boolean z) {
        enablePathPrediction = z;
    }

    public void setEnablePressureEraser(boolean z) {
        noteUserData.setPressureErase(z);
    }

    public void setEnableScale(boolean z) {
        enableScale = z;
    }

    public void setEraseBack(boolean z) {
        noteUserData.setEraseBack(z);
    }

    public void setEraseListener(EraseListener eraseListener) {
        this.eraseListener = eraseListener;
    }

    public void setEraseRealtime(boolean z) {
        eraseRealtime = z;
    }

    /**
     * Static table, so every panel gets the new sizes.
     */
    public void setEraseSize(float[][] fArr) {
        eraseSize = fArr;
    }

    public void setExtendPageWidth(float left, float right) {
        ClipHelper.setExtendPageWidth(this, left, right);
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * A null event keeps the previously stored one.
     */
    public void setFingerMotion(boolean z, MotionEvent motionEvent) {
        fingerMotion.consumed = z;
        if (motionEvent != null) {
            fingerMotion.event = motionEvent;
        }
    }

    public void setForegroundBitmap(Bitmap bitmap, Rect rect) {
        PenAction.setForegroundBitmap(bitmap, rect);
    }

    public void setHandWriteMode(HandWriteMode handWriteMode) {
        this.handWriteMode = handWriteMode;
    }

    public interface OnSearchNoteListener {

        void onEnd(List<String> resultPaths);

        boolean onFound(NoteInfo noteInfo);

        boolean onNext(NoteInfo noteInfo);
    }

    public interface OnSearchPageListener {
        boolean clearPage(Page page);

        boolean isStopSearch();

        void onEnd(List<Integer> resultIndex);

        boolean onFound(Page page);

        boolean onNext(int pageIndex);
    }
    private LayerChangedListener gestureHelper;
    private boolean isPageFlipEnabled = true;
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

    /**
     * With link zoom on, mode changes, the shared history, the minimum scale and, in mode 5, pen
     * settings follow the paired panel.
     */
    public void setLinkZoom(boolean isLinkZoom) {
        this.isLinkZoom = isLinkZoom;
    }

    public void setLongPressedDistance(int longPressedDistance) {
        this.longPressedDistance = longPressedDistance;
    }

    public void setLongPressedTime(int longPressedTime) {
        this.longPressedTime = longPressedTime;
    }

    public void setLongSelectedFillable(boolean done) {
        this.longSelectedFillable = done;
    }

    /**
     * Side panels forward to their main panel. Leaving a laser pen notifies mode listeners with
     * both values equal to the current mode.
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

    /**
     * MotionEvent.obtain makes a copy, since the framework reuses the original after dispatch.
     */
    public void setMotionEvent(MotionEvent ev) {
        lastMotionEvent = MotionEvent.obtain(ev);
    }

    public void setMoveAnyWhere(boolean isMoveAnyWhere) {
        noteUserData.setMoveAnyWhere(isMoveAnyWhere);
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
     * Marks only the note, not pages or listeners; going from clean to dirty also marks it
     * unsynced.
     */
    public void setNoteDirtyOnly(boolean isDirty) {
        if (isDirty && !getNote().dirty)
            getNote().synced = false;
        getNote().dirty = isDirty;
    }

    public void setNoteInfo(NoteInfo noteInfo) {
        getNote().setNoteInfo(noteInfo);
    }

    public void setNoteLocationListener(NoteLocationListener noteLocationListener) {
        this.noteLocationListener = noteLocationListener;
    }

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
        this.layerChangedListener = gestureHelper;
    }

    public void setOnLongPressedListener(OnLongPressedListener onLongPressedListener) {
        this.longPressedListener = onLongPressedListener;
    }

    /**
     * Adds to the list rather than replacing an earlier listener.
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
     * Listeners hear only a real change.
     */
    public void setOnlyRead(boolean readOnly) {
        if (this.onlyRead == readOnly) return;
        this.onlyRead = readOnly;
        NoteChangeListeners.onReadOnlyChanged(this);
    }

    public void setOperating(boolean isOperating) {
        pendingUpdate.set(isOperating);
    }

    /**
     * Switches only to a valid page different from the current one, using the current matrix.
     */
    public void setPageAndDirty(int pageIndex) {
        if (pageIndex >= 0 && pageIndex < pageCount() && pageIndex != getCurrentPageIndex()) {
            setPageIndexOnly(pageIndex);
            zoomHelper.onPageIndexChanged(pageIndex);
            setNoteDirtyOnly(true);
        }
    }

    /**
     * Switches the current page. The given matrix is used to load backgrounds of the new page and
     * both neighbours, except that in fixed page mode a matrix equal to the old page's fit is
     * swapped for the new page's fit. Page-change handling then runs without the delayed refresh.
     */
    public void setPageIndexOnly(int pageIndex, ShapeMatrix matrix) {

        cancelMoveAnimation();
        int old = getCurrentPageIndex();
        if (old == pageIndex)
            return;

        getScale();
        animating = Boolean.FALSE;
        ShapeMatrix shapeMatrix = new ShapeMatrix(matrix);
        Page page = getPage(pageIndex);
        if (pageIndex != -1) {
            if (isFixedPageMode()) {
                Document2 document2 = getDocument(page);
                ShapeMatrix matrix1 = getSuitFixedPageMatrix(document2, getCurrentPage(), old);
                if (matrix1.nearMathEquals(shapeMatrix)) {
                    shapeMatrix.set(getSuitFixedPageMatrix(document2, page, pageIndex));
                }
            }
        }
        setNoteDirtyOnly(true);
        loadPageBackground(page, shapeMatrix, true);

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

    public void setPenButtonMode(SmartMode penButtonMode) {
        noteUserData.setPenButtonEraseMode(penButtonMode.ordinal());
    }

    /**
     * Mode 5 only stores the color. Otherwise the one-argument form compares with getPenColor,
     * which outside mode 5 comes from the touch manager, before notifying.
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
     * Every page's search state is reset so the new pattern applies from scratch.
     */
    public void setSearchPattern(String path) {
        searchPattern = path;
        for (Page page : getCurrentPages()) {
            page.resetSearch();
        }
    }

    /**
     * Selects one material. With perform while a finger is down, status becomes 6 and a made-up
     * ACTION_DOWN at the last touch position goes back through onTouch, so touch handling restarts
     * from there. The padded rect is redrawn.
     */
    public void setSelectMaterial(Material material, boolean perform) {
        List<Material> materials = new ArrayList<>();
        materials.add(material);
        material.setSelected(true);
        getSelector().selectMaterials(materials, false);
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
     * Images use the same color as their tint.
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
     * Both panels of a pair get the same value.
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
        this.multiFingerMoveImage = supportMultiFingerMoveImage;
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
     * Turning it on clears the background canvas at once.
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
        this.userId = userId;
    }

    public void setVersion(Note note, int version) {
        note.version = version;
        for (Page page : note.pages) {
            page.setVersion(version);
        }
    }

    /**
     * The display refresh rate is read only for an Activity context.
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
     * Toast needs a thread with a Looper; showTostOnUi posts to the UI thread instead.
     */
    public void showTost(int resource) {
        Toast.makeText(getContext(), resource, Toast.LENGTH_SHORT).show();
    }

    public void showTostOnUi(int resource) {
        Utils.runInUIThread((context) -> showToastResource(resource, context));
    }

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
     * Fits the page matrix to the page and reports whether it changed.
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

    public void syncPdfDir(NetClient netClient) {
        netClient.listItemsFromNet(removeNoteDir(PDF_DOC_DIR));
    }

    public synchronized void syncReDraw() {
        reDraw(true);
    }

    void drawCachedBitmap(Page page, Canvas canvas, ShapeMatrix matrix) {
        // No cached copy is kept: the page is drawn whole at image scale.
        Bitmap originBmp = page == null ? null : getPagePreview(getCurrentDocument(), getNoteInfo(), page, 0, null, null,
                (int) page.info.width, (int) page.info.height, 0, 0, 0, 0, null);
        if (originBmp != null) {
            // Scale by the matrix, then translate by minus its offset: the same mapping as
            // toScreenPosX.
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
     * Example: offsetX 100 and scale 2 map screen x 300 to (100 + 300) / 2 = 200, and toScreenPosX
     * maps 200 back to 400 − 100 = 300.
     */
    public float toImagePosX(float x1) {
        return (getShapeMatrix().offsetX + x1) / getScale();
    }

    public float toImagePosY(float y1) {
        return (getShapeMatrix().offsetY + y1) / getScale();
    }

    public float toImageWidth(float width) {
        return width / getScale();
    }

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
     * The new pen gets its base paint set up at once.
     */
    public void togglePen() {
        if (currentPen instanceof FunPenAction) {
            currentPen = new PenAction();
        } else {
            currentPen = new FunPenAction(null);
        }
        currentPen.initPaintBase();
    }

    /**
     * Notifies the action listener, then redraws fully.
     */
    public void triggerActionChanged() {
        notifyActionChanged(true);
    }

    public void triggerPageChangeEvent() {
        triggerPageChangeEvent(true);
    }

    // Marks at the bottom are drawn in darken mode; on pages that draw marks last,
    // those pens and shapes are collected and drawn after all other materials.
    void drawMaterials(Canvas canvas, ShapeMatrix matrix, List<Material> materials, Rect rect, boolean drawAll, Page page) {
        // One DARKEN paint is shared by all marks drawn in this pass.
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        List<Material> deferred = new ArrayList<>();
        boolean drawMarksLast = page.drawsMarksLast();
        for (Material material : materials) {
            // Selectors are never drawn here; with drawAll false and a rect, materials outside it
            // are skipped.
            if (material instanceof Selector || !drawAll && rect != null && !material.intersect(rect)) {
                continue;
            }
            if (material instanceof OfficeMaterial) {
                OfficeMaterial officeMaterial = (OfficeMaterial) material;
                // Drawing may change loadOffice; the saved value is put back afterwards.
                boolean loadOffice = officeMaterial.loadOffice;
                officeMaterial.draw(canvas, matrix);
                officeMaterial.loadOffice = loadOffice;
                continue;
            }
            // Each material is drawn immediately and its own drawImmediate setting restored after.
            boolean drawImmediate = material.isDrawImmediate();
            material.setDrawImmediate(true);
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
    private static boolean globalEnabled;
    int adjustedPageIndex;
    private boolean touchMoved = false;

    private float snapOffsetX = 0.0F;
    private float startOffsetY = 0.0F;
    private float startOffsetX = 0.0F;
    private float startScale = 0.0F;
    private float animationOffset = 0.0F;
    private float edgeDistance = 20.0F;
    boolean rebuildStopped = false;
    private boolean backgroundEnabled = true;
    private boolean previewEnabled = true;
    private boolean cacheEnabled = true;
    
    int defaultMaxStep = 50;

    /**
     * Always draws in thumbnail form.
     */
    void drawPage(Canvas canvas, ShapeMatrix matrix, int pageIndex)
    {
        boolean thumbnail = true;
        drawPageWithMatrix(canvas, matrix, pageIndex, thumbnail);
    }

    void drawDocumentPage(Document2 document, NoteInfo info, Canvas canvas, Page page, Rect rect, int width, int height,
                          ShapeMatrix matrix, boolean background, boolean thumbnail)
    {
        PageHelper.drawDocumentPage(this, document, info, canvas, page, rect, width, height, matrix, background, thumbnail);
    }

    public void updateNote()
    {
        for (OnNotePageChanged notePageChanged : notePageChangedListeners)
        {
            notePageChanged.onReset();
        }
    }

    public boolean updateNoteInfo(NoteInfo noteInfo)
    {
        return updateNoteInfo(noteInfo, getNotePath());
    }

    public void updateNoteLocation()
    {
        if (noteLocationListener != null)
        {
            noteLocationListener.onChanged(noteLocation);
        }
    }

    /**
     * false only schedules message 24 after 20; true stops every rebuild thread now and sets
     * backgroundCleared. Message 22 is dropped in both cases.
     */
    void stopRebuildScreen(boolean isDispose)
    {
        if (!isDispose) {
            messageHandler.sendEmptyMessageDelayed(24, 20);
        }
        else {
            synchronized (rebuildScreenThreads)
            {
                for (PanelManager.RebuildScreenThread thread : rebuildScreenThreads)
                {
                    thread.stop = true;
                }
            }

            backgroundCleared = isDispose;
        }
        messageHandler.removeMessages(22);
    }

    public void updateScreen(Canvas canvas, Rect dirtyRect)
    {
        materialRender.updateScreen(canvas, dirtyRect);
    }

    public void updateSurfaceHolder(SurfaceHolder holder)
    {
        this.surfaceHolder = holder;
    }

    /**
     * Needs a listener and a user manager; the pro flag is taken from the user manager, then
     * verified, saved and announced.
     */
    public void upgradeToPro()
{
    if (upgradeProListener == null)
        return;

    PanelUserManager panelUserManager = getPanelUserManager();
    if (panelUserManager == null)
        return;

    ProStateTracker.pro = panelUserManager.isPro();

    if (ProStateTracker.verify(this))
    {
        ProStateTracker.pro = true;
        ProStateTracker.saveState();
        upgradeProListener.onUpgradePro();
    }
}

    /**
     * A laser pen counts only in pen mode 0.
     */
    public boolean usingLaserPen()
    {
       return (getPenType() == PenType.TYPE_LASER || getPenType() == PenType.TYPE_LASER_LINE) && isPainting();
    }

    void setPendingPageIndex(int pageIndex)
    {
        this.pendingPageIndex = pageIndex;
    }

    void setSuspended(boolean value)
    {
        suspended = value;
    }

    /**
     * Records an action: page and layer are assigned, page and note marked dirty, redo handling
     * decided, the action added, history trimmed to getMaxStep and listeners told. A null page is
     * ignored. An erase action also clears the paired panel's selection and redraws it.
     */
    public void addAction(Page page,
                   Action action,
                   String reason
                   )
    {
        if (page == null)
            return;

        final ActionQueue queue = getActions();
        // Snapshot taken before adding; trimActions trims against it, so the live queue holds one
        // more entry.
        ArrayList oldActions = new ArrayList<>(queue.actions);

        action.page = page;
        action.layer = page.getCurrentLayer();
        action.layerIndex = getCurrentLayerIndex();

        page.setDirty(true);
        setNoteDirtyOnly(true);

        boolean isFreehand = false;
        MotionEvent motionEvent = actionManager.getCurrentEvent();
        if (motionEvent != null && action instanceof PenAction && action.materials.size() == 1) {
            // Gesture length from its down time to the current event.
            long lenTime = motionEvent.getEventTime() - motionEvent.getDownTime();

            Material p = action.materials.get(0);
            if (p instanceof Pen)
            {
                Pen pen = (Pen) p;
                if (pen.getPointCount() <= 40) {
                    boolean flatUp = true;
                    // Any step over 2 dp between successive points means the stroke moved.
                    for (int i  = 1; i < pen.getPointCount(); i++) {
                        if (Utils.pointDistance(pen.getPoint(i - 1), pen.getPoint(i)) > Utils.dpiTopixel(context, 2)
                        ) {
                            flatUp = false;
                            break;
                        }
                    }

                    // a short tap that barely moved
                    if (flatUp && lenTime < 220) {
                        // A short tap of at most 40 points keeps the redo list: the queue is
                        // marked pending and message 20 is rescheduled 500 later.
                        if (!queue.isPending()) {
                            queue.markPending();
                        }

                        messageHandler.removeMessages(20);
                        messageHandler.sendEmptyMessageDelayed(20, 500);

                        isFreehand = true;
                    }
                }
            }
        }

        // Every other action clears redo history, as a new edit after undo does.
        if (!isFreehand) {
            queue.clearRedo();
        }
        queue.add(action);

        trimActions(getMaxStep(), oldActions);

        triggerActionChanged();

        if (action instanceof EraseAction) {

            PanelManager otherPanelManager = getOtherPanelManager();
            if (otherPanelManager != null) {
                otherPanelManager.clearSelection();
                otherPanelManager.reDraw();
            }
        }
    }
    
    public Bitmap getSuitBitmap(int orientation, int width, int height, boolean autosize, boolean isThumbnail)
    {
        return getSuitBitmap(orientation, null, width, height, autosize, isThumbnail);
    }

    void setWorkMode(WorkMode value)
    {
        this.workMode = value;
        NoteChangeNotifier.notifyWorkModeChanged(this);
    }

    float getThreePixel()
    {
        return Utils.dpiTopixel(context, 3.0F);
    }
    
    public void unselectAll()
    {
        clearSelection();
    }

    /**
     * With checkLock, locked materials are refused. Select type 1 allows only pens that are not
     * marks. Otherwise anything is allowed on an editable current layer or a page without one; no
     * current page gives false.
     */
    public boolean canBeSelected(Material material, boolean checkLock)
{
    if (checkLock) {
        if (material instanceof AdvanceMaterial) {
            if (((AdvanceMaterial) material).isLocked())
                return false;
        }
    }

    if (noteUserData.getSelectType() != 1) {
        Page currentPage = getCurrentPage();
        if (currentPage == null)
            return false;
        Page.PageLayer layer = currentPage.getCurrentLayer();
        return layer == null || layer.editable;
    }
    return material instanceof Pen && !material.isMark();
}

    public boolean undo(boolean inDoubleModalView)
    {
       return PageHelper.undo(this, inDoubleModalView);
    }

    /**
     * A missing file gives null. NaN x or y places the recorder at the view centre. It is put at
     * the page position under that screen point, added to the page and recorded as an undoable
     * action, and its padded rect is redrawn.
     */
    public AudioRecorder addAudio(String audioFilePath, float x, float y)
{

    if (!new File(audioFilePath).exists())
        return null;

    float posX;
    float posY;

    if (Float.isNaN(x) || Float.isNaN(y)) {
        posX = getWidth() / 2;
        posY = getHeight() / 2;
    } else {
        posX = x;
        posY = y;
    }

    Page page = getPage(findSuitPage(getCurrentPageIndex(), posX, posY));
    if (page == null)
        return null;

    AudioRecorder audioRecorder = new AudioRecorder(this, page, audioFilePath);

    Action action = new AddMaterialAction(audioRecorder);
    action.page = page;


    ShapeMatrix shapeMatrix = new ShapeMatrix();
    // The material's offset is the page position under the screen point, from that page's own
    // matrix.
    shapeMatrix.offsetX = toImagePosX(posX, page.getMatrix(this));
    shapeMatrix.offsetY = toImagePosY(posY, page.getMatrix(this));
    audioRecorder.doTransform(shapeMatrix);
    materialManager.addMaterial(page, audioRecorder);
    addAction(page, action);

    triggerActionChanged();

    reDrawWidthPadding(audioRecorder.rect());

    return audioRecorder;

}

    /**
     * Same steps as addAudio, for a GIF image.
     */
    public boolean addGif(String gifPath, float x, float y)
{

    if (!new File(gifPath).exists())
        return false;

    float posX;
    float posY;

    if (Float.isNaN(x) || Float.isNaN(y)) {
        posX = getWidth() / 2;
        posY = getHeight() / 2;
    } else {
        posX = x;
        posY = y;
    }

    Page page = getPage(findSuitPage(getCurrentPageIndex(), posX, posY));
    if (page == null)
        return false;

    GifImage gifImage = new GifImage(this, page, gifPath);

    
    Action action = new AddMaterialAction(gifImage);
    action.page = page;

    ShapeMatrix shapeMatrix = new ShapeMatrix();
    shapeMatrix.offsetX = toImagePosX(posX, page.getMatrix(this));
    shapeMatrix.offsetY = toImagePosY(posY, page.getMatrix(this));
    gifImage.doTransform(shapeMatrix);

    materialManager.addMaterial(page, gifImage);
    addAction(page, action);

    triggerActionChanged();

    reDrawWidthPadding(gifImage.rect());

    return true;
}

    public int findSuitPage(int defaultPageIndex, Material material){
        return PageHelper.findSuitPage(this, defaultPageIndex, material);
    }

    public float getOffsetX(float pageX, float canvasWidth, ShapeMatrix shapeMatrix)
{
    return pageX * shapeMatrix.getScaleX() - canvasWidth;
}

    void drawPageWithMatrix(Canvas canvas, ShapeMatrix shapeMatrix, int pageIndex, boolean thumbnail)
{
    PageHelper.drawPage(this, canvas, shapeMatrix, pageIndex, thumbnail);
}

    public Rect getPageRect(int index, boolean intersectScreen)
{

    return ClipHelper.getPageRect(this, index, intersectScreen);
}

    public float getOffsetY(float pageY, float canvasHeight, ShapeMatrix shapeMatrix) {
        return pageY * shapeMatrix.getScaleY() - canvasHeight;
    }

    public boolean checkAndSuitFixedPage(int pageIndex, boolean syncScroll) {
        return PageHelper.checkAndSuitFixedPage(this, pageIndex, syncScroll);
    }

    /**
     * false never creates one, so it may return null.
     */
    public EraseAction getEraseAction(boolean newInstance)
    {
        if (newInstance && eraseAction == null)
            eraseAction = new EraseAction();
        return eraseAction;
    }

    /**
     * Clears the drawn board; when the current page has materials, a CleanAction is performed and
     * recorded with tag as reason, while empty pages record nothing. background true also sends
     * network event 3.
     */
    public void cleanBoardAction(boolean background, String tag)
    {
        cleanBoard();

        Page page = getCurrentPage();
        if (page == null)
            return;

        if (page.getMaterials().isEmpty())
            return;

        CleanAction action = new CleanAction(this);
        action.doAction(this, null);
        addAction(page, action, tag);

        PenAction.resetCanvas();

        if (isContinuousFixedPages()) {
            reDraw();
        }

        if (background)
            handleEventListener(3, null, null);
    }

    public boolean drawPageToCanvas(Page page, Canvas canvas, int width, int height)
    {
        return PageHelper.drawPageToCanvas(this, page, canvas, width, height);
    }

    /**
     * The rect is passed on, but the whole view is invalidated.
     */
    public void drawScreen(Rect rect)
    {
        refreshRect(rect, false, false);
    }

    public boolean exitTemplateEditingMode(String path, boolean save) throws Exception
    {
        return lastNoteManager.exitTemplateEditingMode(path, save);
    }

    /**
     * Loads the page first when needed, and never widens by the extend factors.
     */
    public RectF getClipRectWithoutExtend(Page page, ShapeMatrix matrix)
    {
        if (!isFixedPageMode())
            return null;
        if (page == null)
            return null;

        getCurrentPageIndex();
        if (!page.isLoaded()) {
            page.load();
        }
        getNoteInfo();
        PageInfo info = page.getPageInfo();
        float left = toScreenPosX(0.0F, matrix);
        float right = toScreenPosX(info.width, matrix);
        float top = toScreenPosY(0.0F, matrix);
        float bottom = toScreenPosY(getFixedPageHeight(getCurrentDocument(), page), matrix);
        return new RectF(left, top, right, bottom);
    }

    public void resumeClipCanvas(Canvas clipCanvas)
    {
        if (!isFixedPageMode())
        {
            clipCanvas.restore();
        }
        else
        {
            // 如果当前没有加载完成固定页，则不绘制
            if (getCurrentPage() == null)
                return;

            clipCanvas.restore();
        }
    }

    public float getFixedPageHeight(Document2 document, Page page, int scale)
    {
        return getFixedPageHeight(document, page);
    }

    public float getFixedPageWidth(Document2 document, Page page, int scale)
    {
        return getFixedPageWidth(document, page);
    }

    public Bitmap getLayerPreview(Page page, int layerIndex, Bitmap scratch, int pageIndex, int scale, int previewType, int width, int height, int quality, int previewQuality)
    {
        return getLayerPreview(getCurrentDocument(), getNoteInfo(), page,  layerIndex, null, scratch,  pageIndex, scale,  previewType,  width,  height,  quality, null, previewQuality);
    }

    public NoteInfo getNoteInfo(String notePath) {
        return NoteFileHelper.readNoteInfo(notePath);
    }

    public Bitmap getPagePreview(Page page, int pageIndex, Bitmap bitmap, int width, int height)
    {
        PageInfo info = page.pageInfo;
        return getPagePreview(page, pageIndex, bitmap, width, height, 0, 0, (int) info.width, (int) info.height);
    }

    public ShapeMatrix getSuitFixedPageMatrix(Document2 document, Page page, int pageIndex)
    {
        return getSuitFixedPageMatrix(document, page, pageIndex, viewWidth, viewHeight);
    }

    public Image insertImage(Bitmap bitmap, boolean autoScale, float x, float y)
    {
        return insertImage(bitmap, autoScale, x, y, null);
    }

    public Text insertText(String text, float textSize, float x, float y, boolean select, boolean center, boolean addAction)
    {
        return PageHelper.insertText(this, text, x, y, textSize, select, center, true, addAction, false);
    }

    public boolean isDocumentNote()
    {
        return isDocumentNote(getNote().info);
    }

    public boolean isFixedPageMode()
    {
        return isFixedPageMode(getNote().info);
    }

    /**
     * Image pages never count; document pages always; others when their doc index is 0 or more.
     */
    public boolean isPdfPageMode(Page page)
    {
        if (page == null)
            return false;
        if (page.pageInfo.type == NoteInfo.PageType.image)
            return false;

        Integer docIndex = page.getPageInfo().docIndex;
        return page.pageInfo.type == NoteInfo.PageType.document || docIndex != null && docIndex.intValue() >= 0;
    }

    /**
     * Opens another note first when notePath names a different note, and fails when it cannot be
     * opened; an empty path means the current note.
     */
    public boolean jumpToMaterial(String notePath, String pageId, int materialId, boolean animate)
    {
        if (!notePath.isEmpty() && !notePath.equals(getNotePath()) && !getNoteFileManager().openNote(notePath)) {
            return false;
        }
        return PageHelper.jumpToPosition(this, notePath, pageId, materialId, animate, null, null);
    }

    /**
     * Animates offset and scale to the target. With snapX, a target x within twice the offset
     * threshold of snapOffsetX snaps to it. A move under one pixel with a scale change under 0.001
     * does nothing. A duration of 0 or less gives 600 + 0.7 per unit moved along the swipe axis,
     * so 1000 gives 1300, or 200 when the scale changes. Each frame runs startAnimation.
     */
    public void moveAnimation(float fromX, float fromY, float toX, float toY, float fromScale, float toScale, boolean snapX,
                              long duration, boolean alignPage, Interpolator interpolator)
    {
        if (snapX && toScreenWidth(Math.abs(snapOffsetX - toX)) < getOffsetThreshold() * 2.0F) {
            toX = snapOffsetX;
        }
        if (Math.abs(fromX - toX) < 1.0F && Math.abs(fromY - toY) < 1.0F && Math.abs(fromScale - toScale) < 0.001) {
            return;
        }

        float deltaX = toX - fromX;
        float deltaY = toY - fromY;
        float deltaScale = toScale - fromScale;
        boolean scaling = !Utils.isFloatEqual(0.0F, deltaScale);

        // A selection release reaches the listener 100 later on the UI thread.
        if (isSelected()) {
            Utils.runInUIThread(100, o -> onSelectedReleaseTask(o));
        }
        setAnimating(true);
        messageHandler.removeMessages(18);

        ValueAnimator animator;
        if (interpolator == null) {
            // Starting just above 0 keeps the first frame clear of startAnimation's below-0.001
            // skip.
            animator = ValueAnimator.ofFloat(0.01F, 1.0F);
            // A fling slows down harder, factor 3 against 2.
            animator.setInterpolator(new DecelerateInterpolator(actionManager.isFling() ? 3.0F : 2.0F));
        } else {
            animator = ValueAnimator.ofFloat(0.005F, 1.0F);
            animator.setInterpolator(interpolator);
        }

        boolean actualSwipeVertical = actualSwipeVertical();
        if (duration <= 0L) {
            if (Utils.isFloatEqual(fromScale, toScale)) {
                // longer moves take longer
                if (actualSwipeVertical) {
                    animator.setDuration((long) (Math.abs(deltaY) * 0.7 + 600.0));
                } else {
                    animator.setDuration((long) (Math.abs(deltaX) * 0.7 + 600.0));
                }
            } else {
                animator.setDuration(200L);
            }
        } else {
            animator.setDuration(duration);
        }

        long animationDuration = animator.getDuration();
        // startAnimation clears documentNoteReady once this moment, 500 before the planned end,
        // has passed.
        long endTime = Utils.currentTime() + animationDuration - 500L;
        boolean largeScaleChange = Math.abs(deltaScale) > 0.3;
        if (animationDuration > 800L || largeScaleChange) {
            stopRebuildScreen(false);
        }

        float halfHeight = toImageWidth(getHeight() / 2.0F);
        // Resets the values startAnimation compares against, so the first frame is not skipped as
        // unchanged.
        beginMoveAnimation();
        moveAnimationCancelled = false;
        // A still frame is rendered before the first frame moves anything.
        initFixedDraw();
        moveInProgress = Boolean.TRUE;

        Page startPage = getCurrentPage();
        // Without a page the animation ends before it starts.
        if (startPage == null) {
            endMoveAnimation();
            return;
        }
        Utils.currentTime();
        startOffsetY = getOffsetY();
        startOffsetX = getOffsetX();
        startScale = getScale();
        Note note = getNote();
        animationOffset = 0.0F;
        boolean movingDown = deltaY > 0.0F;
        float height = getHeight();

        // Arguments are passed by position; startAnimation's comment says which value lands in
        // which slot.
        ValueAnimator.AnimatorUpdateListener updateListener = anim -> startAnimation(animator, fromY, deltaY, endTime, toY,
                halfHeight, alignPage, startPage, fromX, deltaX, scaling, fromScale, deltaScale, actualSwipeVertical,
                movingDown, height / 8.0F, height * 7.0F / 8.0F, anim);
        ValueAnimator valueAnimator = animator;
        valueAnimator.addUpdateListener(updateListener);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            // Runs on a worker thread after the end. In single page view the page adjustScroll
            // chose becomes current, with its own matrix, and the page change is announced; then
            // everything is redrawn. The background is redrawn only when the same note is still
            // open, and endMoveAnimation runs even if a step throws.
            private void finishMove(Page page, Note currentNote, Object o) throws Exception {
                try {
                    if (PanelManager.this.getCurrentPage() == page || PanelManager.this.isContinuousFixedPages()) {
                        if (PanelManager.this.isSinglePageView()) {
                            PanelManager.this.getAdjustPage();
                            PanelManager.this.adjustedPageIndex = PanelManager.this.activePointerId;
                            PanelManager manager = PanelManager.this;
                            if (manager.adjustedPageIndex >= 0) {
                                int currentPageIndex = manager.getCurrentPageIndex();
                                PanelManager manager1 = PanelManager.this;
                                int pageIndex = manager1.adjustedPageIndex;
                                if (currentPageIndex != pageIndex) {
                                    manager1.setPageIndexOnly(pageIndex,
                                            manager1.getPage(pageIndex).getMatrix(PanelManager.this));
                                }
                            }
                            PanelManager.this.triggerPageChangeEvent(false);
                        }
                        PanelManager.this.redrawWith(true, true, null);
                        PanelManager.this.drawScreen();
                    }
                    if (currentNote == PanelManager.this.getNote()) {
                        PanelManager.this.reDrawBackground();
                    }
                } finally {
                    PanelManager.this.endMoveAnimation();
                    PanelManager.this.drawScreen();
                }
            }

            // Animator calls onAnimationEnd after a cancel as well. The scale is first clamped
            // into the allowed range. The zoom level becomes 1 when the start page's height on
            // screen is under 90% of the view height, else 2: a page 800 high at scale 1 in a 1000
            // view gives 800 < 900, so 1.
            @Override
            public void onAnimationEnd(Animator animation) {
                float scale = PanelManager.this.getScale();
                if (scale < PanelManager.this.getMinScale()) {
                    float minScale = PanelManager.this.getMinScale();
                    PanelManager.this.scale(minScale);
                } else if (scale > PanelManager.this.getMaxScale()) {
                    float maxScale = PanelManager.this.getMaxScale();
                    PanelManager.this.scale(maxScale);
                }
                PanelManager.this.animating = false;
                float pageHeight = startPage.getPageInfo().height;
                float toScreenWidth = PanelManager.this.toScreenWidth(pageHeight);
                PanelManager.this.zoomHelper.setZoomLevel(toScreenWidth < PanelManager.this.getHeight() * 0.9F ? 1.0F : 2.0F);
                // A cancelled animation stops after the clamp; startAnimation has already redrawn.
                if (PanelManager.this.moveAnimationCancelled) {
                    return;
                }
                PanelManager.this.getAdjustPage();
                if (PanelManager.this.isContinuousFixedPages()) {
                    PanelManager manager = PanelManager.this;
                    manager.checkAndSuitFixedPage(manager.getCurrentPageIndex());
                }
                Utils.runInNewThread(o -> finishMove(startPage, note, o));
                if (!PanelManager.this.isTouching() && PanelManager.this.currentStatus != 4) {
                    PanelManager.this.moveInProgress = Boolean.FALSE;
                }
                valueAnimator.cancel();
                if (PanelManager.this.isSelected()) {
                    PanelManager manager = PanelManager.this;
                    manager.handleSelectedRelease(manager.drawingController.getSelection());
                }
            }
        });
        valueAnimator.start();
    }

    public void reDraw(Rect redrawDirty, boolean background)
    {
        redrawWith(background, true, redrawDirty);
    }

    public void resetBoard(boolean fixCoordinate)
    {
        PageHelper.resetBoard(this, fixCoordinate, true);
    }

    /**
     * Sets both scale axes. Without force, values outside getMinScale to getMaxScale return -1 and
     * change nothing; otherwise the result is 0. Notes outside fixed page mode with a bounded
     * background reset an offset whose origin came onto the screen. Fixed page mode stores the
     * matrix in note info. Listeners hear the new scale.
     */
    public int scale(float scale, boolean force)
    {
        if (!force && (scale < getMinScale() ||  scale > getMaxScale()))
             return -1;

        ShapeMatrix shapeMatrix = getShapeMatrix();
        shapeMatrix.scaleX = scale;
        shapeMatrix.scaleY = scale;

        if (!isFixedPageMode()) {
            if (backgroundManager.isBounded()) {
                float x = toScreenPosX(0);
                ShapeMatrix currentMatrix = getShapeMatrix();
                if (x > 1) {
                    currentMatrix.offsetX = scale * 0;
                }
                x = toScreenPosY(0);

                if (x > 1) {
                    currentMatrix.offsetY = scale * 0;
                }
            }

            Page page = getCurrentPage();
            if (page == null) {
                return 0;
            }

            if (isDirty() && page.hasCache() && page.isCacheValid()) {
                setDirty(true);
            }
            else {
                setNoteDirtyOnly(true);
                page.setDirty(true);
                page.setCacheValid(false);
            }
        }
        else {
            getNoteInfo().setShapeMatrix(getShapeMatrix());
            setNoteDirtyOnly(true);
        }

        handleOnScaleChanged();
        NoteChangeNotifier.notifyScaleChanged(this);
        return 0;
    }
    Bitmap cachedBitmap;
    private AtomicBoolean busyFlag = new AtomicBoolean(false);
    private boolean canvasDirty = false;
    private boolean limitMoveDistance = true;
    private PenTimingConfig penTimingConfig = null;
    private SelectionManager selectionManager = null;
    private OverlayRender overlayRender = null;

    /**
     * Always sets modified. Marking dirty also flags the current page and its preview; clearing
     * leaves pages as they are. With notify, listeners hear only a clean-to-dirty change.
     */
    public void setDirty(boolean nodirty, boolean notify) {
        Note note = getNote();
        boolean oldDirty = note.dirty;
        note.dirty = nodirty;
        note.modified = true;
        Page currentPage = getCurrentPage();
        if (currentPage != null && nodirty) {
            currentPage.setDirty(nodirty);
            if (nodirty) {
                currentPage.setPreviewDirty(true);
            }
        }

        if (notify && !oldDirty && nodirty) {
            notifyNotePageChanged(false);
        }
    }

    /**
     * The same mode returns true with no work; modes outside 0 to 8, or any change while
     * operating, return false. With link zoom the paired panel follows, and its call back to this
     * panel returns early because the modes then match, which ends the recursion.
     */
    public boolean setMode(int mode, boolean UpdateNetwork, boolean toBottom) {
        int oldMode = this.mode;
        if (oldMode == mode) {
            return true;
        } else if (mode < 0 || mode >= 9 || isOperating()) {
            return false;
        } else {
            // this.mode still holds the old mode here; leaving a mode flushes pending text
            // conversion.
            if (this.mode != 0 && isAutoCovertToText()) {
                getMessageHandler().flushAutoConvert();
            }

            // Leaving area selection releases it and redraws; entering it tells the select
            // listener, and other modes drop document and area selections.
            if (this.mode == 3 && mode != 3) {
                handleSelectedRelease(null);
                MoveAndZoomAction.release();
                clearSelection();
                reDraw();
            }
            this.mode = mode;
            if (mode == 3) {
                handleSelectedDown();
            }else {
                releaseSelectActions();
            }
            int i = this.mode;
            // Entering erase mode resets the eraser to the first eraseSize row.
            if (i == 1) {
                EraseAction.width = (int) eraseSize[0][1];
                EraseAction.height = (int) eraseSize[0][2];
            }
            if (UpdateNetwork) {
                // Event 14 carries the new mode.
                handleEventListener(14, null, i);
            }

            if (toBottom) {
                notifyModeChanged(oldMode, this.mode);
            }
            resetActionDone();

            if (isLinkZoom()) {
                PanelManager other = getOtherPanelManager();
                if (other != null) {
                    other.setMode(mode, UpdateNetwork, toBottom);
                }
            }
            return true;
        }
    }

    /**
     * Uses the open note's info when the path is the open note, else reads it from the file; a
     * null info gives false. The update sequence number goes up by one, every note-changed
     * listener is told, a sync message runs on a new thread, and the open note also refreshes the
     * note index.
     */
    public boolean setNoteName(String notePath, String title) {
        boolean localAvail = notePath.equals(getNotePath());
        NoteInfo info = localAvail ? getNoteInfo() : getNoteInfo(notePath);
        if (info == null) return false;
        info.name = title;
        info.setUsn(info.getUsn() + 1L);
        boolean result = updateNoteInfo(info, notePath);

        NoteChangeListeners.getListeners().forEach(l -> l.onNoteChanged(notePath));

        Utils.runInNewThread(value -> onSyncMessage(notePath, value));

        if (localAvail) {
            updateNoteIndex();
        }
        return result;
    }

    /**
     * Two paths. The normal one (isCity false) refuses an unchanged status or any change while
     * operating, then stores the status and notifies listeners at the end. The forced one (isCity
     * true) stores early and never notifies. Both remove the erase overlay when leaving 7, flush
     * text conversion for statuses other than 5 and 0, save offsetX for 4, reset the eraser when
     * leaving 2 and clear the pen status for anything but 0.
     */
    public boolean setStatus(int status, boolean isCity) {
        if (!isCity) {
            if (status == currentStatus || isOperating()) {
                return false;
            }
        }

        if (currentStatus == 7 && eraseMaterialAction != null) {
            overlayRender.getDrawables().remove(eraseMaterialAction.getErase());
        }

        if (status != 5 && status != 0 && isAutoCovertToText()) {
            getMessageHandler().flushAutoConvert();
        }

        if (status == 4) {
            minScale = getOffsetX();
        }

        if (currentStatus == 2) {
            actionManager.setNeedReset(true);
            if (eraseAction != null) {
                eraseAction.clearStatus();
            }
        }
        // A forced call with the same status ends here, after the cleanup above.
        if (status == currentStatus) {
            return true;
        }
        // Statuses 3 and 4 turn internal mode on.
        if(isShapeTool(status)){
            setInternalMode(true);
        }
        PenAction action = getPen();
        if (isCity) {
            currentStatus = status;
        }
        if (status != 0 && action != null) {
            action.clearStatus();
        }
        // In continuous pages, statuses 2, 6, 7, 11 and 12 make the working page current: the
        // selected page for 6 when known, else the touch-down page.
        if (isContinuousFixedPages() && (status == 11 ||
                status == 12 || status == 6 ||
                status == 2 || status == 7)) {
            if (status == 6) {
                Page page = getSelector().getSelectedPage();
                if (page != null) {
                    setPageAndDirty(pageIndexOf(page));
                } else {
                    setPageAndDirty(getTouchDownPage());
                }
            } else {
                setPageAndDirty(getTouchDownPage());
            }
        }

        if (!isCity) {
            // Move statuses 3 and 4 clear the working canvas; entering idle 5 turns the selector
            // drawing back on.
            if (status != 4 && status != 3) {
                if (status == 5) {
                    setDrawSelector(true);
                }
            } else {
                releaseWorkingCanvas();
            }

            // Entering 3 or 4 from another status renders a still frame for the move.
            if (status == 3
                    && currentStatus != 3
                    || status == 4
                    && currentStatus != 4) {
                initFixedDraw();
            }

            currentStatus = status;

            notifyStatusChanged();
        }

        return true;
    }

    public void showTost(String tos) {
        Toast.makeText(getContext(), tos, Toast.LENGTH_SHORT).show();
    }

    public void showTostOnUi(String tos) {
        Utils.runInUIThread(value -> {
            showToastText(tos, value);
        });
    }

    public float toImagePosX(float x, ShapeMatrix sm) {
        return (sm.offsetX + x) / sm.scaleX;
    }
    public float toImagePosY(float y, ShapeMatrix sm) {
        return (sm.offsetY + y) / sm.scaleY;
    }
    public float toImageWidth(float toImageWidth, ShapeMatrix sm) {
        return toImageWidth / sm.scaleX;
    }

    /**
     * A null matrix leaves the value unchanged.
     */
    public float toScreenPosX(float x, ShapeMatrix sm) {
        if (sm == null) {
            return x;
        }
        return (x * sm.scaleX) - sm.offsetX;
    }
    public float toScreenPosY(float y, ShapeMatrix sm) {
        if (sm == null) {
            return y;
        }
        return (y * sm.scaleY) - sm.offsetY;
    }
    public float toScreenWidth(float width, ShapeMatrix sm) {
        return width * sm.scaleX;
    }

    /**
     * Only a main panel calls the page listener. Then the pen canvas is reset, the office list
     * rebuilt from the new page's materials, any selection cancelled, the pending flag reset, the
     * note marked dirty and HandWriteAi reset; side-panel listeners hear when this panel has one.
     * toBottom also schedules the 500 refresh and message 15 after 60.
     */
    public void triggerPageChangeEvent(boolean toBottom) {
        if (mainPanelManager == null) {
            OnPageChangedListener listener = pageChangedListener;
            if (listener != null) {
                listener.onPageChanged(this, getCurrentPageIndex());
            }
        }

        PenAction.resetCanvas();

        List<Material> tempMaterials = new ArrayList<>(getMaterials());

        getOldOfficeManager().getOfficeMaterials().clear();
        for (Material officeM: tempMaterials) {
            if (officeM instanceof OfficeMaterial) {
                getOldOfficeManager().getOfficeMaterials().add((OfficeMaterial) officeM);
            }
        }

        if (isSelected()) {
            drawingController.cancelSelection();
        }

        resetPendingFlag();
        setNoteDirtyOnly(true);

        getHandWriteAi().reset();
        if(sidePanelManager!=null) NoteChangeListeners.onPageChanged(this);

        if (toBottom) {
            scheduleRefreshMessage();
            messageHandler.removeMessages(15);
            messageHandler.sendEmptyMessageDelayed(15, 60L);
        }
    }

    public boolean updateNoteInfo(NoteInfo noteInfo, String filePath) {
        return NoteFileHelper.updateNoteInfo(noteInfo, filePath, this);
    }
    public static boolean updateNoteInfo(NoteInfo noteInfo, String filePath, PanelManager pm) {
        return NoteFileHelper.updateNoteInfo(noteInfo, filePath, pm);
    }

    public void drawBackground(Canvas c) {
        drawBackground(c, null);
    }
    public void drawScreen(Rect shape, boolean drawText) {
        refreshRect(shape, drawText, false);
    }
    /**
     * Any non-null page gets the note's first document; null when the note has none.
     */
    public Document2 getDocument(Page currentPage) {
        if (currentPage == null) {
            return null;
        }
        if (getNote().documents.size() > 0) {
            return getNote().documents.get(0);
        }
        return null;
    }

    /**
     * A positive own height wins, but a page below NoteInfo.minPageWidth on either side is first
     * enlarged in place: a landscape page gets the minimum height, a portrait page is scaled so
     * its width is the minimum. With a minimum of 300, 200×400 becomes 300×600. Without a height,
     * document pages ask the PDF helper and others use the A4 height, or A4 width when landscape;
     * a null page gives 842.
     */
    public float getFixedPageHeight(Document2 document, Page page) {
        if (page == null) {
            return 842.0F;
        }
        PageInfo pageInfo = page.pageInfo;
        if (pageInfo != null && pageInfo.height > 0) {
            if (pageInfo.width < NoteInfo.minPageWidth || pageInfo.height < NoteInfo.minPageWidth) {
                if (pageInfo.height < pageInfo.width) {
                    pageInfo.height = NoteInfo.minPageWidth;
                } else {
                    pageInfo.height = pageInfo.height * (NoteInfo.minPageWidth / pageInfo.width);
                    pageInfo.width = pageInfo.width * (NoteInfo.minPageWidth / pageInfo.width);
                }
            }
            return pageInfo.height;
        } else if (page.hasDocument()) {
            return documentRecorder.getPageHeight(document, page);
        } else {
            if (page.pageInfo == null) {
                return NoteInfo.A4_Page.height;
            } else if (page.pageInfo.orientation == NoteInfo.PageOrientation.landscape) {
                return NoteInfo.A4_Page.width;
            } else {
                return NoteInfo.A4_Page.height;
            }
        }
    }
    /**
     * Mirror of getFixedPageHeight on the width: a page narrower than it is tall gets the minimum
     * width, otherwise it is scaled so its height is the minimum; a null page gives 595.
     */
    public float getFixedPageWidth(Document2 document, Page page){
        if (page == null) {
            return 595.0F;
        }
        PageInfo pageInfo = page.pageInfo;

        if (pageInfo != null && pageInfo.width > 0) {
            if (pageInfo.width < NoteInfo.minPageWidth || pageInfo.height < NoteInfo.minPageWidth) {
                if (pageInfo.width < pageInfo.height) {
                    pageInfo.width = NoteInfo.minPageWidth;
                } else {
                    pageInfo.width = pageInfo.width * (NoteInfo.minPageWidth / pageInfo.height);
                    pageInfo.height = pageInfo.height * (NoteInfo.minPageWidth / pageInfo.height);
                }
            }
            return pageInfo.width;
        } else if (page.hasDocument()) {
            return documentRecorder.getPageWidth(document, page);
        } else {
            if (page.pageInfo == null) {
                return NoteInfo.A4_Page.width;
            } else if (page.pageInfo.orientation == NoteInfo.PageOrientation.landscape) {
                return NoteInfo.A4_Page.height;
            }
            return NoteInfo.A4_Page.width;
        }
    }
    public Bitmap getLayerPreview(Document2 document, NoteInfo noteInfo, Page page, int pageNumber, Canvas canvas, Bitmap b, int drawWidth, int drawHeight, int pageLeft, int pageTop, int pageWidth, int pageHeight, ShapeMatrix sm, int mode) {
        return MaterialLinkHelper.getPagePreview(this, document, noteInfo, page, pageNumber, canvas, b, drawWidth, drawHeight, pageLeft, pageTop, pageWidth, pageHeight, sm, mode);
    }

    public Bitmap getPagePreview(Page page, int width, Bitmap bitmap, int opt, int pageIndex, int pageWidth, int pageHeight, int sampleWidth, int sampleHeight) {
        return getPagePreview(getCurrentDocument(), getNoteInfo(), page, width, null, bitmap, opt, pageIndex, pageWidth, pageHeight, sampleWidth, sampleHeight, null);
    }

    public Bitmap getSuitBitmap(int retry) {
        return getSuitBitmap(retry, true, null, null);
    }

    public void handleSelectedText(boolean choose) {
        if (selectMoveListener != null) {
            if (documentSelectAction != null) {
                selectMoveListener.onSelectText(documentSelectAction.getDocumentSelector().rect(), documentSelectAction.getDocumentSelector().getSelectedText(), choose);
            }
        }
    }

    public Image insertImage(Bitmap image, boolean autoFitSize, float maxW, float maxH, ShapeMatrix sm, boolean recordAction) {
        return MaterialLinkHelper.insertBitmap(this, image, autoFitSize, maxW, maxH, sm, recordAction);
    }
    public Text insertText(String text, float xCoord, float yCoord, float textSize, boolean preserveLineBreaks) {
        return MaterialLinkHelper.insertText(this, text, xCoord, yCoord, textSize, false, true, true, true, true);
    }

    /**
     * A document page with a doc index whose background type is not the PDF one.
     */
    public boolean isOriginalPdfPage(Page page) {
        if (page == null) {
            return false;
        }

        boolean rst = false;
        PageInfo pageInfo = page.getPageInfo();
        if (pageInfo.type != NoteInfo.PageType.image && pageInfo.type == NoteInfo.PageType.document &&
                pageInfo.docIndex != null && pageInfo.backgroundMode != BackgroundType.pdf.ordinal()) {
            rst =true;
        }

        return rst;
    }

    /**
     * The flag is passed on as forcePartial.
     */
    public void reDraw(boolean animation) {
        refresh(animation);
    }

    /**
     * Padding of 12 dp converted to page units, so scale 2 at density 2 turns 24 px into 12. A
     * null rect redraws everything.
     */
    public void reDrawWidthPadding(Rect rect) {
        redrawWith(true, true,
                rect == null ? null : PanelUtils.rectAddWidth(rect, (int) toImageWidth(defaultPadding())));
    }

    public void drawBackground(Canvas c, Page page, Rect shape) {
        drawBackgroud(getCurrentDocument(), getNoteInfo(), c, page, shape, page.getShapeMatrix(this), false, false);
    }

    public void drawScreen(Rect shape, boolean drawText, boolean drawBackground) {
        refreshRect(shape, drawText, drawBackground);
    }

    /**
     * 1 with a linked pair; in single page view the scale at which the page fits; MIN_SCALE_SIZE
     * in other fixed page modes; scaleThreshold for notes outside fixed page mode.
     */
    public float getMinScale() {
        PanelManager minorPanel = getOtherPanelManager();
        if (minorPanel != null) {
            if (minorPanel.isLinkZoom()) {
                return 1.0f;
            }
        }

        if (isSinglePageView()) {
            Page page = getCurrentPage();
            if (page != null) {
                return getMinScale(page);
            }
        }

        return isFixedPageMode() ? MIN_SCALE_SIZE : scaleThreshold;
    }

    public Bitmap getPagePreview(Document2 document, NoteInfo noteInfo, Page page,
                                 int pageNumber, Canvas canvas, Bitmap bitmap,
                                 int drawWidth, int drawHeight, int pageLeft, int pageTop,
                                 int pageWidth, int pageHeight, ShapeMatrix matrix) {
        return MaterialLinkHelper.getPagePreview(this, document, noteInfo, page, pageNumber, canvas, bitmap, drawWidth, drawHeight, pageLeft, pageTop, pageWidth, pageHeight, matrix, -1);
    }

    public Bitmap getSuitBitmap(int screenNum, boolean cache, Bitmap bitmap, int width, int height, MoveShape moveShape) {
        return MaterialLinkHelper.getSuitBitmap(this, screenNum, cache, bitmap, width, height, moveShape);
    }

    public Image insertImage(Bitmap image, boolean autoFitSize, float maxWidth, float maxHeight, ShapeMatrix sm) {
        return insertImage(image, autoFitSize, maxWidth, maxHeight, sm, true);
    }

    public void reDraw() {
        reDraw(true);
    }

    public void drawBackground(Canvas c, Rect shape) {
        drawBackgroud(getCurrentDocument(), getNoteInfo(), c, getCurrentPage(), shape, getShapeMatrix(), false, false);
    }

    /**
     * Tries twice the view size first and falls back to the view size when that returns null.
     */
    public Bitmap getSuitBitmap(int screenNum, boolean cache, Bitmap bitmap, MoveShape moveShape) {
        Bitmap suitBitmap = getSuitBitmap(screenNum, cache, bitmap, (int)(viewWidth* 2.0F), (int)(viewHeight* 2.0F), moveShape);

        return suitBitmap==null?getSuitBitmap(screenNum, cache, bitmap, viewWidth, viewHeight, moveShape):suitBitmap;
    }

    public boolean insertImage(String path, boolean autoFitSize, boolean recordAction) {
        return insertImage(path, autoFitSize, recordAction, 0.0f, 0.0f);
    }

    /**
     * Mode 6 and an active render pass are exempt from the jump limit.
     */
    public void offsetRelative(float dx, float dy) {
        if (isOperating()) {
            return;
        }
        // Ignore single jumps larger than the allowed move distance
        if (limitMoveDistance && context != null && mode != 6 && !getMaterialRender().isRendering()) {
            float maxDistance = Utils.dpiTopixel(context, MAX_MOVE_DISTANCE);
            if (Math.abs(dx) > maxDistance || Math.abs(dy) > maxDistance) {
                return;
            }
        }
        offset(getShapeMatrix().offsetX + dx, getShapeMatrix().offsetY + dy);
    }

    /**
     * Mode 5 stores the color silently. Otherwise a color equal to getPenColor does nothing; a new
     * one is stored, sent to the room when in one, and given to every color listener.
     */
    public void setPenColor(int color) {
        if (getMode() == 5) {
            penColor = color;
            return;
        }
        if (getPenColor() == color) {
            return;
        }
        penColor = color;
        if (isInRoom()) {
            netManager.setPenColor(color);
        }
        for (OnPenColorChangedListener listener : penColorListeners) {
            listener.onPenColorChanged(color);
        }
    }

    /**
     * False for a missing page or outside fixed page mode; otherwise whether fitting changed the
     * matrix.
     */
    public boolean suitFixedPage(int index) {
        Page page = getPage(index);
        if (page == null) {
            return false;
        }
        if (!isFixedPageMode()) {
            return false;
        }
        return suitFixedPage(page, index);
    }

    public boolean insertImage(String path, boolean autoFitSize, boolean recordAction, float maxWidth, float maxHeight) {
        return MaterialLinkHelper.insertImageFile(this, path, autoFitSize, recordAction, maxWidth, maxHeight);
    }

    public void insertPPT(final Activity activity, final String path) {
        insertPPT(activity, path, true);
    }

    public void insertPdf(final Activity activity, final String path) {
        insertPdf(activity, path, true);
    }

    public void insertWord(final Activity activity, final String path) {
        insertWord(activity, path, true);
    }

    public Rect rectToImagePos(Rect rect, ShapeMatrix sm) {
        rect.set((int) toImagePosX(rect.left, sm), (int) toImagePosY(rect.top, sm),
                (int) toImagePosX(rect.right, sm), (int) toImagePosY(rect.bottom, sm));
        return rect;
    }
    public Rect rectToScreenPos(Rect rect, ShapeMatrix sm) {
        rect.set((int) toScreenPosX(rect.left, sm), (int) toScreenPosY(rect.top, sm),
                (int) toScreenPosX(rect.right, sm), (int) toScreenPosY(rect.bottom, sm));
        return rect;
    }

    /**
     * Notes outside fixed page mode clip to the view. In fixed page mode the canvas is clipped to
     * the current page's screen area, which is returned; with no page, no clip is applied and the
     * view rect is returned.
     */
    public RectF clipCanvas(Canvas canvas) {
        if (!isFixedPageMode()) {
            canvas.clipRect(0, 0, viewWidth, viewHeight);
        }
        RectF rectF = getClipRect();
        if (rectF == null) {
            return new RectF(0, 0, viewWidth, viewHeight);
        }
        canvas.clipRect(rectF);
        return rectF;
    }

    /**
     * Like the tag form but for the given page, recording with an empty reason and sending no
     * network event.
     */
    public void cleanBoardAction(int pageIndex) {
        cleanBoard();

        Page page = getPage(pageIndex);
        if (page == null) {
            return;
        }
        if (page.getMaterials().isEmpty()) {
            return;
        }
        CleanAction action = new CleanAction(this, page);
        action.doAction(this, null);
        addAction(page, action, "");
        PenAction.resetCanvas();
        if (isContinuousFixedPages()) {
            reDraw();
        }
    }

    /**
     * Uses the page's own matrix and widens only pages that have a document, unlike
     * getClipRect(Page, ShapeMatrix), which widens extendable pages.
     */
    public RectF getClipRect(Page page) {
        if (!isFixedPageMode()) return null;

        RectF clipRect = null;

        if (page == null) {
            return null;
        } else {
            getCurrentPageIndex();
            ShapeMatrix shapeMatrix = page.getShapeMatrix(this);
            boolean renderExtraPages = false;
            NoteInfo info = getNoteInfo();
            if (indexOfPages(page) >= 0 && page.hasDocument()) {
                if (info.hasExtend()) {
                    renderExtraPages = true;
                }
            }
            PageInfo pageInfo = page.getPageInfo();
            float left = toScreenPosX(renderExtraPages ? -pageInfo.width * info.getExtendLeft() : 0.0f, shapeMatrix);
            float right = toScreenPosX(renderExtraPages ? pageInfo.width * (info.getExtendRight() + 1) : pageInfo.width, shapeMatrix);
            float top = toScreenPosY(0.0f, shapeMatrix);
            float bottom = toScreenPosY(getFixedPageHeight(getCurrentDocument(), page), shapeMatrix);
            clipRect = new RectF(left, top, right, bottom);
        }

        return clipRect;
    }
    public void setPageIndexOnly(int index) {
        setPageIndexOnly(index, getShapeMatrix());
    }
    public RectF getClipRect(){
        return getClipRect(getCurrentPage());
    }
    private Bitmap panelBitmap;
    Boolean touchLocked;
    Boolean penLocked;
    private int drawDotMode;
    ShapeMatrix tempShapeMatrix;
    PanelDrawTask drawTask;
    private boolean touchEnabled;
    Paint backgroundPaint;
    boolean layoutChanged;
    float lastDistance;
    AtomicBoolean refreshing;
    private View view;
    private int selectColor;
    private boolean showSelection;
    private int eraserSize;
    private float penWidth;
    private boolean modified;
    PanelStateHolder stateHolder;
    private String noteVersion;
    private int pageColumns;
    private int backgroundType;
    private MaterialList.OnElementChangedListener<Material> officeMaterialListener;
    private boolean showPageBorder;
    private PanelSettings settings;
    private boolean showGrid;
    private boolean fullScreen;
    private int zoomPercent;
    private int highlightColor;
    private boolean longPressed;
    private int longPressTimeout;
    PanelGestureHandler gestureHandler;
    ShapeMatrix selectMatrix;
    private float scale;
    private boolean scaleFixed;
    private boolean released;

    /**
     * The field setup here must stay identical to the no-argument constructor. This one then
     * finishes with initialize(context, createNetManager), while the other skips initialisation entirely.
     */
    public PanelManager(Context context, boolean createNetManager) {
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
        initialize(context, createNetManager);
    }

    /**
     * No context is given, so initialize is never run. Only the field defaults are set.
     */
    public PanelManager() {
        // Helper managers such as backgroundManager and materialRender stay null until create runs
        // initialize, and getContext stays null until setContext.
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
     * Same literals as the NOTE_*_RELATIVE_PATH constants.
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
     * Compares an action with ACTION_DOWN (0); isMoveEvent uses ACTION_MOVE (2) and isUpEvent
     * ACTION_UP (1).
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
        // By position, fromScale and toScale land in startAnimation's x start and x step, and
        // pivotX and pivotY in its scale start and scale step, so each frame's formula uses them
        // in those roles.
        startAnimation(animator, fromX, fromY, startTime, toX, toY, horizontal, page, fromScale, toScale,
                scaleChanged, pivotX, pivotY, snapToPage, notify, offsetX, offsetY, nextAnimator);
    }

    void applyPageState(int pageIndex, boolean isPenPathMode) {
    }

    /**
     * setStatus switches internal mode on for these statuses.
     */
    boolean isShapeTool(int tool) {
        return tool == 3 || tool == 4;
    }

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

    public enum ScrollState {
        idle,
        scrolling
    }

    public static class SearchPageResult {
        public int index;
        public Page page;
    }

    class TouchEventRecord {
        MotionEvent event;
        boolean consumed;
    }


    // Codes for OnActionChangedListener.onActionChanged, telling the listener what kind of action
    // changed.
    public static final int ACTION_UNDO = 0;
    public static final int ACTION_REDO = 1;
    public static final int ACTION_ADD_ITEMS = 2;
    public static final int ACTION_REMOVE_ITEMS = 3;
    public static final int ACTION_REDO_REMOVE_ITEMS = 4;
    public static final int ACTION_CHANGE = 5;
    public static final int ACTION_CHANGE_BACKGROUND = 6;
    public static final int ACTION_BOOKMARK = 7;

    // Values of getMode(): 3 is the area selection mode and 6 the text editing mode.
    public static final int MODE_AREA_ACTION = 3;
    public static final int MODE_TEXT_MOVE = 6;

    /**
     * setStatus sets it for shape tool statuses through setInternalMode.
     */
    private boolean internalMode;
    private int customColor;

    /**
     * Stops the screen rebuild threads before the fixed drawing is taken, so they do not draw into
     * the bitmaps while they are copied.
     */
    private void prepareFixedDraw(boolean stopRebuild) {
        if (stopRebuild) {
            stopRebuildScreen(true);
        }
    }

    /**
     * drawingMaterial reports this flag.
     */
    private void setDrawing(boolean drawing) {
        drawingFlag.set(drawing);
    }

    /**
     * Reports the current undo position to the action listener, the main panel's one for a side
     * panel, and redraws the panel when asked.
     */
    private void notifyActionChanged(boolean redraw) {
        PanelManager.OnActionChangedListener listener = this.mainPanelManager == null ? this.actionChangedListener : this.mainPanelManager.actionChangedListener;
        ActionManager manager = this.getActionQueue(this.getUserId());
        if (listener != null && manager != null) {
            Action lastAction = manager.getLastAction();
            listener.onActionChanged(this, manager.getCurrentIndex(), this.indexOfPages(lastAction != null ? lastAction.page : null));
        }
        if (redraw) {
            reDraw();
        }
    }

    /**
     * keepStatus is what isInMoveAnimation and isMoving report.
     */
    private void setAnimating(boolean value) {
        keepStatus = value;
    }

    /**
     * Resets what startAnimation compares each frame against, so the first frame of a new move is
     * never skipped as unchanged.
     */
    private void beginMoveAnimation() {
        zoomOffset = 0.0F;
        lastOffsetY = getOffsetY();
        lastOffset = getOffsetX();
        posY = getScale();
    }

    /**
     * Clears keepStatus, so isMoving and isInMoveAnimation stop reporting a move.
     */
    private void endMoveAnimation() {
        setAnimating(false);
    }

    /**
     * Follows the link of the topmost linked text under the tap. The jump listener, when set,
     * decides where the link goes; otherwise the panel jumps itself.
     */
    void handleClickLink(float x, float y) {
        // The tap is converted to page coordinates and truncated.
        int imageX = (int) toImagePosX(x);
        int imageY = (int) toImagePosY(y);
        List<Material> materials = getMaterials();
        // Walks from the end of the list, so the last-added material under the tap wins.
        for (int i = materials.size() - 1; i >= 0; i--) {
            Material material = materials.get(i);
            if (material instanceof MultiText && ((MultiText) material).getLinkInfo() != null
                    && material.rect().contains(imageX, imageY)) {
                LinkInfo link = ((MultiText) material).getLinkInfo();
                if (jumpLinkerListener != null) {
                    jumpLinkerListener.onJumpOther(x, y, link);
                } else {
                    jumpToPosition(link, true);
                }
                return;
            }
        }
    }

    /**
     * The default stroke width, the pen width rounded to whole pixels.
     */
    public int getStrokeWidth() {
        // Rounds half up: 2.5 gives 3.
        return Math.round(getPenWidth());
    }

    public void setStrokeWidth(int width) {
        setPenWidth(width);
    }

    public int getCustomStroke() {
        return getStrokeWidth();
    }

    /**
     * A stroke width chosen while nothing is selected becomes the pen width.
     */
    public void setCustomStroke(int width) {
        setPenWidth(width);
    }

    public int getCustomColor() {
        return customColor;
    }

    public void setCustomColor(int color) {
        customColor = color;
    }

    public ActionManager getUndoManager() {
        return getActions();
    }

    public Note getCurrentNote() {
        return getNote();
    }

    /**
     * The first selected material, or null when nothing is selected.
     */
    public Material getSelectedMaterial() {
        List<Material> materials = getSelectedMaterials();
        if (materials == null || materials.isEmpty()) {
            return null;
        }
        return materials.get(0);
    }

    /**
     * Ids in selection order; no selection gives an empty list.
     */
    public List<Integer> getSelectedIds() {
        List<Integer> ids = new ArrayList<>();
        List<Material> materials = getSelectedMaterials();
        if (materials != null) {
            for (Material material : materials) {
                ids.add(material.getId());
            }
        }
        return ids;
    }

    public NoteUserData getUserData() {
        return getNoteUserData();
    }

    /**
     * Gives the user data to every open panel.
     */
    public static void setUserData(NoteUserData data) {
        // Iterates a copy of the panel list.
        for (PanelManager manager : new ArrayList<>(instances)) {
            manager.setNoteUserData(data);
        }
    }

    /**
     * Writes this panel's user data to the user data file.
     */
    public void saveUserData() {
        // A null user data is not written.
        NoteUserData data = getNoteUserData();
        if (data != null) {
            NoteBaseActivity.Companion.saveUserDataTo(NoteBaseActivity.Companion.getNoteUserDataFile(), data);
        }
    }

    /**
     * Saves the note's files when the note has unsaved changes.
     */
    public void saveUpdateAll() {
        // A clean note writes nothing.
        if (isDirty()) {
            getNoteFileManager().saveFiles();
        }
    }

    public void logger(String tag) {
        XLog.dbg("PanelManager " + tag + ": " + getNotePath());
    }

    /**
     * Opens the note at path in this panel when firstStart is set, otherwise in the other panel,
     * then redraws that panel on the UI thread.
     */
    public void setStartPanel(boolean firstStart, Activity activity, String path) {
        // A null target panel or path does nothing. The result of openNote is not checked, and
        // reDraw is posted to the UI thread.
        PanelManager manager = firstStart ? this : getOtherPanelManager();
        if (manager == null || path == null) {
            return;
        }
        manager.getNoteFileManager().openNote(path);
        activity.runOnUiThread(manager::reDraw);
    }

    public void setPanelWritable() {
        setOnlyRead(false);
    }

    /**
     * Pen sizes follow the screen density of the activity.
     */
    public void updatePenBoxSize(Activity activity) {
        // Stores the display density as pen scale, for example 2.75.
        setPenScale(activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Null when the MD5 algorithm is unavailable.
     */
    public String MD5OfString(String text) {
        try {
            return Utils.getMD5(text);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Clears the undo history of every page of the note.
     */
    public void clearHistory() {
        // Clears each page's own history; the shared continuous-page history stays.
        for (Page page : getCurrentPages()) {
            page.actionRecorder.clear();
        }
    }

    /**
     * Tells the note page listeners; the note counts as changed only when an edit made it so.
     */
    public void invokeChange(Activity activity, boolean updateThumb) {
        notifyNotePageChanged(updateThumb);
    }

    /**
     * Writes every page as one PDF named name in dir. Failures are logged.
     */
    public boolean saveScreenToPdf(String dir, String name, Object data) {
        // Lists every page index from 0 to pageCount − 1 and writes them as PDF pages, not images.
        List<Integer> pages = new ArrayList<>();
        for (int i = 0; i < pageCount(); i++) {
            pages.add(i);
        }
        try {
            return saveAllPageAsPdf(new File(dir, name).getAbsolutePath(), pages, false);
        } catch (Exception e) {
            XLog.error("save screen to pdf", e);
            return false;
        }
    }

    /**
     * Drops the characters a file name may not hold, and surrounding spaces.
     */
    public static String verifyNoteName(String name) {
        // Removes \ / : * ? " < > | and newlines, then trims: " a:b?.txt " becomes "ab.txt". A
        // null name throws.
        return name.replaceAll("[\\\\/:*?\"<>|\n]", "").trim();
    }

    public void discardSelectedItems() {
        unselectAll();
    }

    public void deleteSelectedItems() {
        getSelectionManager().deleteSelected();
    }

    public void paste() {
        getSelectionManager().paste(true, true);
    }

    public void closeLayers() {
        LayerHelper.closeLayers(this);
    }

    /**
     * Pages are added by hand in fixed page mode, instead of growing with the content.
     */
    public boolean isManualPage() {
        return isFixedPageMode();
    }

    public float getMScale() {
        return getScale();
    }

    /**
     * The scale is the same on both axes, so the width conversion serves for height.
     */
    public float toScreenHeight(float height) {
        return toScreenWidth(height);
    }

    public RectF toScreenRectF(Rect rect) {
        return rectFToScreenPos(new RectF(rect), getShapeMatrix());
    }

    public float toPagePosX(float x) {
        return toImagePosX(x);
    }

    public float toPagePosY(float y) {
        return toImagePosY(y);
    }

    /**
     * Turning alpha off makes the pen fully opaque.
     */
    public void setAlphaEnabled(boolean enabled) {
        // Turning alpha on leaves the current alpha as it is.
        if (!enabled) {
            setStrokeAlpha(255);
        }
    }

    /**
     * Same as isBusy; with setBusy it gives Kotlin callers a busy property.
     */
    public boolean getBusy() {
        return busy;
    }

    public float getBasePenWidth() {
        return penSize;
    }

    /**
     * Records the page under a touch down in continuous pages.
     */
    public void setTouchDownPage(int index) {
        touchDownPageIndex2 = index;
    }

    /**
     * An invalid index gives a null page, which addAction ignores.
     */
    public void addAction(int pageIndex, Action action) {
        addAction(getPage(pageIndex), action);
    }

    public boolean isAutoConvertText() {
        return isAutoCovertToText();
    }

    public StickerManager getStickerManager() {
        return StickerManager.Companion.getInstance();
    }

    /**
     * The page and material with the given material id, or null when no page holds it.
     */
    public kotlin.Pair<Page, Material> getSection(int materialId) {
        // Returns the first match in page order.
        for (Page page : getCurrentPages()) {
            for (Material material : page.getMaterials()) {
                if (material.getId() == materialId) {
                    return new kotlin.Pair<>(page, material);
                }
            }
        }
        return null;
    }

    /**
     * Locks or unlocks the selected images.
     */
    public void setImageLockState(boolean locked, boolean keepSelection) {
        for (Material material : new ArrayList<>(getSelectedMaterials())) {
            // Every selected AdvanceMaterial changes, whatever its kind. Unlocking never clears
            // the selection; locking clears it unless keepSelection is set.
            if (material instanceof AdvanceMaterial) {
                ((AdvanceMaterial) material).setLocked(locked);
            }
        }
        if (locked && !keepSelection) {
            unselectAll();
        }
        setDirty(true);
        reDraw();
    }

    /**
     * Switches to area selection so the user can pick an image.
     */
    public void selectImage() {
        // Area selection is mode 3.
        setMode(MODE_AREA_ACTION);
    }

    /**
     * Builds an image from a file for the page under (x, y), without adding it. Without
     * screenPosition, x and y are page positions. With autoFitSize the image is limited to the
     * smaller side of the view.
     */
    public Image createImage(String path, float x, float y, boolean autoFitSize, boolean screenPosition) {
        float posX = screenPosition ? x : toScreenPosX(x);
        float posY = screenPosition ? y : toScreenPosY(y);
        Page page = getPage(findSuitPage(getCurrentPageIndex(), posX, posY));
        if (page == null || !new File(path).exists()) {
            return null;
        }
        // Example: a 1080×1920 view caps the image at 1080; without fitting the cap is 0.
        float maxSize = autoFitSize ? Math.min(getWidth(), getHeight()) : 0.0F;
        return new Image(this, page.getResDir(), path, posX, posY, maxSize, maxSize);
    }

    /**
     * Adds an image made by createImage as an undoable action; with replaceSelected the selected
     * items are deleted first.
     */
    public boolean addImage(Image image, boolean replaceSelected) {
        // A null image or a missing page gives false. With replaceSelected the selection is
        // deleted first, then the image is added, recorded, sent as event 8 and its padded rect
        // redrawn.
        if (image == null) {
            return false;
        }
        Page page = getPage(findSuitPage(getCurrentPageIndex(), image));
        if (page == null) {
            return false;
        }
        if (replaceSelected && isSelected()) {
            deleteSelectedItems();
        }
        Action action = new AddMaterialAction(image);
        action.page = page;
        materialManager.addMaterial(page, image);
        addAction(page, action);
        triggerActionChanged();
        sendInsertImageEvent(image);
        reDrawWidthPadding(image.rect());
        return true;
    }

    /**
     * An image dragged in from elsewhere is selected, so it can be moved at once.
     */
    public void handleDragInImage(Image image, float x, float y) {
        // The selection restarts the touch only while a finger is down.
        if (image != null) {
            setSelectMaterial(image, isTouching());
        }
    }

    /**
     * Saves color as the base pen color of every open panel.
     */
    public static void saveColorAsDefaultColor(int color) {
        // The field written is defaultPenColor, the value getSelectedEdgeColor returns; image tint
        // is left alone.
        for (PanelManager manager : new ArrayList<>(instances)) {
            manager.defaultPenColor = color;
        }
    }

    /**
     * Replaces oldColor by newColor in the color lists of the pens of that type ("all_pen" for
     * every pen) in the user data of every open panel.
     */
    public static void replaceColorByPenName(String penName, int oldColor, int newColor) {
        // The pen type name is matched without regard to case and the color arrays are changed in
        // place. Nothing is saved here; saveUserData writes a panel's user data.
        for (PanelManager manager : new ArrayList<>(instances)) {
            NoteUserData data = manager.getNoteUserData();
            if (data == null) {
                continue;
            }
            for (NoteUserData.Pen pen : data.getPens()) {
                int[] colors = pen.getColors();
                if (colors == null || !"all_pen".equals(penName) && !pen.getType().name().equalsIgnoreCase(penName)) {
                    continue;
                }
                for (int i = 0; i < colors.length; i++) {
                    if (colors[i] == oldColor) {
                        colors[i] = newColor;
                    }
                }
            }
        }
    }
}
