/*
 * Central object for one drawing panel. It owns the helpers for note files, pages, materials,
 * backgrounds and selection, tracks the view size and pen state, and answers geometry questions by
 * mapping page coordinates to the screen through a ShapeMatrix. A panel can be paired with a
 * second one through sidePanelManager or mainPanelManager. The note, pen type and current page
 * index then come from the main panel, and in mode 5 the pen and fill colors can come from the
 * paired panel when its zoom is linked. Erase and pen-button settings are read from NoteUserData,
 * turned into a SmartMode, and then mapped to integer codes.
 */
package com.obtenor.paint.core;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import com.obtenor.paint.PaintView;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.listener.LayerChangedListener;
import com.obtenor.paint.helper.NoteFileHelper;
import com.obtenor.paint.helper.PdfHelper;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteLocation;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.gson.note.PanelGlobalSettings;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PanelManager {
    /**
     * Base folders for temporary notes and custom background templates. They are static, so every
     * panel shares them, and they stay null until assigned; generateTempNotePath and
     * getCustomBackgroundTemplate build their paths from them.
     */
    public static String TEMP_DIR = null;
    public static String TEMPLATE_DIR = null;

    static LinkInfo linkInfo;


    /**
     * Returns the stored display height, 1080 until changed. This is separate from viewHeight,
     * which getHeight returns.
     */
    public int getFullScreenHeight() {
        return displayHeight;
    }

    public int getFullScreenWidth() {
        return displayWidth;
    }

    private NoteFileManager noteFileManager;

    public NoteFileManager getNoteFileManager() {
        return noteFileManager;
    }

    /**
     * Exposed under the name getPageManager; getPage, getMinScale and other page lookups go
     * through it.
     */
    PageManager materialHelper;

    public PageManager getPageManager() {
        return materialHelper;
    }

    private MaterialRender materialRender;

    /**
     * Starts at 0. A value of 5 makes getPenColor and getFillColor consider the paired panel.
     */
    private int mode = 0;

    public int getMode() {
        return mode;
    }

    /**
     * Links to the paired panel. getNote, getPenType and getCurrentPageIndex follow
     * mainPanelManager when it is set.
     */
    public PanelManager sidePanelManager;
    public PanelManager mainPanelManager;

    /**
     * When both links are set the side panel wins. Returns null for a panel that is not paired.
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

    private boolean autoShape = false;

    private boolean initialized = false;

    DocumentSelectAction documentSelectAction;

    public DocumentSelectAction getDocumentSelectAction() {
        return documentSelectAction;
    }

    AreaSelectAction areaSelectAction;

    public AreaSelectAction getAreaSelectAction() {
        return areaSelectAction;
    }

    PanelNetManager netManager = null;

    public PanelNetManager getPanelNetManager() {
        return netManager;
    }

    PanelUserManager panelUserManager = null;

    public PanelUserManager getPanelUserManager() {
        return panelUserManager;
    }

    /**
     * Resolves the action manager for the current user id on every call, so a change of user takes
     * effect at once.
     */
    public ActionManager getActions() {
        return getActionManager(getUserId());
    }

    private MaterialManager materialManager = null;

    public MaterialManager getMaterialManager() {
        return materialManager;
    }

    public List<Material> getMaterials() {
        return materialManager.getMaterials();
    }

    /**
     * Built during field initialization with this, so it receives the panel before the constructor
     * body has run.
     */
    private LastNoteManager lastNoteManager = new LastNoteManager(this);

    public String getLastNotePath() {
        return lastNoteManager.getPath();
    }

    private BackgroundManager backgroundManager;

    public BackgroundManager getBackgroundManager() {
        return backgroundManager;
    }

    /**
     * Also built with this during field initialization, before the panel is fully set up.
     */
    private HandWriteAi handWriteAi = new HandWriteAi(this);

    public HandWriteAi getHandWriteAi() {
        return handWriteAi;
    }

    public interface OnEditTextListener {
        void onEditText(Text text, int i);
    }

    private OnEditTextListener editTextListener = null;

    public OnEditTextListener getOnEditTextListener() {
        return editTextListener;
    }


    /**
     * Static table shared by all panels. getMinEraseSize reads column 0 of its last row, so it
     * must hold at least one row.
     */
    static float[][] eraseSize;
    private int defaultStickyColor;
    private View board = null;
    private int fillColor;
    private int penColor;

    public View getBoard() {
        return board;
    }

    public int getBasePenColor() {
        return penColor;
    }

    public int getDefaultStickyColor() {
        return defaultStickyColor;
    }

    public interface MultiTapListener {
        boolean canHandleTap(PanelManager panelManager, int i);

        boolean onTapListener(PanelManager panelManager, int i);
    }


    public int getMaxStep() {
        return maxStep;
    }

    /**
     * Exposed through getMaxStep, with 50 as the default.
     */
    private int maxStep = 50;
    private MultiTapListener multiTapListener = null;

    public MultiTapListener getMultiTabListener() {
        return multiTapListener;
    }

    OnDoubleClickListener doubleClickListener = null;
    /**
     * Public and mutable; getMaxScale adds to it instead of returning a fixed constant.
     */
    public float MAX_SCALE_SIZE = 3.0f;

    /**
     * With the default of 3.0 the result is 5.0 when the paired panel links zoom, 4.0 in fixed
     * page mode, and 3.0 otherwise. The link-zoom case is checked first, so it wins even in fixed
     * page mode.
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
     * Modes read from the user's pen pressure and pen button settings. getPenButtonStatus and
     * getPenPressureErase turn them into integer codes.
     */
    public enum SmartMode {
        auto,
        size,
        material,
        inverse,
        selection,
        none;

        /**
         * Maps 0, 2, 3, 4 and 5 to auto, material, inverse, selection and none, and any other
         * number, including 1, to size. For 0 to 5 this matches the declaration order, and
         * out-of-range values fall back to size.
         */
        public static SmartMode valueOf(int i) {
            if (i != 0) {
                if (i != 2) {
                    if (i != 3) {
                        if (i != 4) {
                            return i != 5 ? size : none;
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
     * Lowest zoom allowed in the infinite, non-fixed layout, returned by getMinZoomOfInfinite.
     */
    private float scaleThreshold = 0.20f;

    public float getMinZoomOfInfinite() {
        return scaleThreshold;
    }

    private LayerChangedListener layerChangedListener;

    public LayerChangedListener getLayerChangedListener() {
        return layerChangedListener;
    }

    private MaterialList.OnElementChangedListener<Material> materialChangedListener;

    public MaterialList.OnElementChangedListener<Material> getOnElementChangedListener() {
        return materialChangedListener;
    }

    /**
     * One Canvas created with the panel and handed out by getCanvas for reuse.
     */
    private Canvas canvas = new Canvas();

    public Canvas getCanvas() {
        return canvas;
    }

    private int maxPen;

    public int getMaxPen() {
        return maxPen;
    }

    private Canvas backgroundCanvas = null;

    public Canvas getBackgroundCanvas() {
        return backgroundCanvas;
    }


    /**
     * The serialized names match the numbers that toValue returns, so JSON and the int form agree.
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
         * Any value other than 1 to 4, including 0 and negatives, gives TYPE_STEEL_PEN.
         */
        public static PenType get(int value) {
            if (value != 1) {
                if (value != 2) {
                    if (value != 3) {
                        return value != 4 ? TYPE_STEEL_PEN : TYPE_LASER_LINE;
                    }
                    return TYPE_LASER;
                }
                return TYPE_BRUSH;
            }
            return TYPE_NITE_WRITER;
        }

        /**
         * Inverse of get: steel pen gives 0 and the others give 1 to 4, so get(p.toValue()) == p
         * for every constant.
         */
        public int toValue() {
            if (this == TYPE_BRUSH) {
                return 2;
            }
            if (this == TYPE_NITE_WRITER) {
                return 1;
            }
            if (this == TYPE_LASER) {
                return 3;
            }
            return this == TYPE_LASER_LINE ? 4 : 0;
        }
    }


    public enum HandWriteMode {
        RIGHT_HAND,
        LEFT_HAND
    }

    private Note note;

    /**
     * A new panel defaults to left-handed mode.
     */
    private HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;


    PdfHelper documentRecorder = new PdfHelper(this);

    private PdfHelper.PdfLinkerResult pdfLinkerResult;

    public PdfHelper.PdfLinkerResult getPdfLinkerResult() {
        return pdfLinkerResult;
    }


    PanelMessageHandler messageHandler;

    private static boolean enableOffice = false;

    private NoteUserData noteUserData = new NoteUserData();

    private AudioFileStore audioFileStore = new AudioFileStore(this);
    private int viewWidth;
    private int viewHeight;
    /**
     * Default display size until it is updated; getFullScreenWidth and getFullScreenHeight return
     * it.
     */
    int displayWidth = 1920;
    int displayHeight = 1080;
    private PenType penType = PenType.TYPE_STEEL_PEN;
    private Context context = null;
    private OnTouchListener touchListener = null;
    private List<OnTouchListener> touchListeners = new ArrayList<>();
    private boolean supportEraseDraw = false;
    /**
     * Receives a copy of the matrix in updateMatrixDelayed through set, so it must be non-null
     * before that method is called.
     */
    ShapeMatrix selectionMatrix;
    /**
     * Largest distance, in the units the touch code uses, at which two taps still count as the
     * same point.
     */
    private float clickSameMaxDistance = 20.0f;

    private Bitmap pageBitmap;
    private Bitmap backgroundBitmap2;
    private TouchTracker touchTracker = new TouchTracker();
    /**
     * Reset to -1 by getAdjustPage.
     */
    int activePointerId;
    /**
     * Set to -1 by getAdjustPage before the continuous pages are walked.
     */
    float adjustOffsetY;
    NoteLocationStore noteLocation;
    private DisplayMetrics displayMetrics;
    private OfficeMaterialManager officeMaterialManager;
    private float penScale;
    private PanelGlobalSettings globalSettings;

    public float getClickSameMaxDistance() {
        return clickSameMaxDistance;
    }

    // Stores the matrix and (re)schedules message 7 to be handled two seconds later.
    void updateMatrixDelayed(ShapeMatrix matrix) {
        // Removing the pending message first means calls within two seconds postpone handling.
        // Only one message 7 is ever queued, and it sees the latest matrix.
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
     * A side panel returns its main panel's note. The recursion stops at a panel with no main link
     * or one that points to itself.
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
     * fillName is called first so the name in the note info is filled from the current path before
     * it is read. This changes the shared NoteInfo as a side effect.
     */
    public String getNoteName() {
        NoteFileHelper.fillName(getNote().info, getNotePath());
        return getNote().info.getName();
    }

    /**
     * Returns an empty string, not null, when the note has no path yet.
     */
    public String getNotePath() {
        if (getNote().path != null) {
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
     * Returns null for a missing page list, a negative index or an index past the end. The catch
     * also turns an IndexOutOfBoundsException from get into null.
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
     * Loads the page lazily from its resource path the first time it is asked for. A load failure
     * is logged and the page is still returned, unloaded.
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

    /**
     * Measures through the document that owns the page; the pageNumber argument is not used in the
     * calculation.
     */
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
     * Page bounds in page units, with the side extensions as fractions of the width. Example:
     * width 1000, extendLeft 0.1 and extendRight 0.2 give left -100, right 1200, top 0 and the
     * page height as bottom.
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
        // Outside fixed page mode there is no page edge to clip to, so the result is null.
        if (!isFixedPageMode()) {
            return null;
        }
        if (page == null) {
            return null;
        }
        boolean extend = false;
        NoteInfo noteInfo = getNoteInfo();
        // The extension applies only to a page that is in this note's page list, is extendable,
        // and belongs to a note with an extension set. Any other page is clipped to its plain
        // width.
        if (indexOfPages(page) >= 0 && page.isExtendable() && noteInfo.hasExtend()) {
            extend = true;
        }
        PageInfo info = page.getPageInfo();
        // With width 1000, extendLeft 0.1 and extendRight 0.2, the page-space edges are -100 and
        // 1200 before mapping to the screen.
        float left = toScreenPosX(extend ? -info.width * noteInfo.getExtendLeft() : 0.0f, matrix);
        Document2 currentDocument = getCurrentDocument();
        float right = toScreenPosX(extend ? info.width * (noteInfo.getExtendRight() + 1.0f) : info.width, matrix);
        float top = toScreenPosY(0.0f, matrix);
        // The height comes from getFixedPageHeight using the current document, not one looked up
        // from the page argument.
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
                // Loads page info on demand so the width is known. A failure there falls into the
                // catch and returns the matrix offset.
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
     * Multiplies the current page height by the page count, so it assumes every page has the
     * current page's height. Example: 1500 high and 10 pages give 15000, or 7500 in double page
     * mode, where two pages share a row.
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
     * Adds the page tops above the current page to the scroll offset converted to page units.
     * Example: height 1500, index 2, offsetY -300 and scale 2 give 3000 + (-150) = 2850.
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
     * Reads pageIndex when there is no main panel, or when the main panel is not in fixed page
     * mode and links zoom. Every other case reads pageIndex2. The && binds tighter than ||, so the
     * null test stands alone.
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
     * Also clears activePointerId. It does nothing more unless the layout is continuous fixed
     * pages, in which case it redraws each page reached from the current one.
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
     * Turns a page-space offset into a scroll offset that puts that point width pixels from the
     * left edge. Example: offset 100, scaleX 2 and width 1080 give 200 - 1080 = -880.
     */
    public float getOffsetXForWidth(ShapeMatrix matrix, float offset, float width) {
        return (offset * matrix.scaleX) - width;
    }

    public float getOffsetYForHeight(ShapeMatrix matrix, float offset, float height) {
        return (offset * matrix.scaleY) - height;
    }

    /**
     * Same idea for a point that should land at screenPosition on the screen, using the current
     * scale.
     */
    public float getOffsetXForPosition(float screenPosition, float relativePosition) {
        return (relativePosition * getScale()) - screenPosition;
    }

    public float getOffsetYForPosition(float screenPosition, float relativePosition) {
        return (relativePosition * getScale()) - screenPosition;
    }

    /**
     * Width 0 puts the point at the left edge. With offset 100 and scale 2 it gives 200.
     */
    public float getOffsetXForStart(ShapeMatrix matrix, float offset) {
        return getOffsetXForWidth(matrix, offset, 0.0f);
    }

    public float getOffsetYForStart(ShapeMatrix matrix, float offset) {
        return getOffsetYForHeight(matrix, offset, 0.0f);
    }

    /**
     * Uses the view width, so the point lands at the right edge of the view.
     */
    public float getOffsetXForEnd(ShapeMatrix matrix, float offset) {
        return getOffsetXForWidth(matrix, offset, (float) getWidth());
    }

    public float getOffsetYForEnd(ShapeMatrix matrix, float offset) {
        return getOffsetYForHeight(matrix, offset, (float) getHeight());
    }

    /**
     * In mode 5, a side panel whose paired panel links zoom uses that panel's color, and every
     * other panel uses its own penColor. The side-panel test comes first, so a main panel never
     * touches the paired reference. Outside mode 5 the touch event manager supplies the color.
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
     * Same rule as getPenColor, but it reads the paired panel's field directly. Outside mode 5 it
     * always returns this panel's own fillColor.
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
        // Fetched from the shared singleton on first use and cached in this panel.
        if (globalSettings == null) {
            globalSettings = PanelGlobalSettings.Companion.getInstance();
        }
        return globalSettings;
    }

    /**
     * Follows mainPanelManager, so a side panel always reports the main panel's pen type and its
     * own penType field is not read.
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
     * In accelerated mode the result is 2.0 when either view side exceeds 3000 and 1.0 otherwise.
     * Without acceleration the display density is divided by 1.7, so a density of 3.4 gives 2.0.
     * The metrics are read once and cached, which requires a non-null context on the first call.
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
        return officeMaterialManager;
    }

    public Bitmap getPdfPageBitmap(Document2 document, String path, Page page, float width, float height, ShapeMatrix matrix) {
        // Returns null when no PdfHelper is present. The width and height are truncated to int
        // before rendering.
        PdfHelper pdfHelp = documentRecorder;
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
     * Each call gives a new name under TEMP_DIR: "/n", then the id from Utils.getUUID32, then
     * ".ncc".
     */
    public String generateTempNotePath() {
        return TEMP_DIR + "/n" + Utils.getUUID32() + ".ncc";
    }

    /**
     * Keeps only .ncc files and files that Utils.isImageFile accepts. A folder that cannot be
     * listed gives an empty list.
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
     * Picks the smaller ratio so the whole page fits in the view. Example: a 1080x1920 view and a
     * 1500x2000 page give min(0.72, 0.96) = 0.72.
     */
    public float getMinScale(Page page) {
        return Math.min(((float) getWidth()) / materialHelper.getPageWidth(page), ((float) getHeight()) / materialHelper.getPageHeight(page));
    }

    /**
     * In fixed page mode the 40 dp base grows with the lateral resistance. Example: a threshold of
     * 0.5 gives 40 + 180 = 220 dp, which is then converted to pixels.
     */
    public float getMinOffsetX() {
        return Utils.dpiTopixel(getContext(), isFixedPageMode() ? 40.0f + (360.0f * getOffsetThreshold()) : 40.0f);
    }

    /**
     * Fixed modes give fixed codes: none 0, size 2, material 7 and selection 6. Auto gives 7 when
     * penButtonForAuto returns 2 and 2 otherwise. Inverse, the only remaining case, reaches
     * default and gives the opposite.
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
     * Size gives 2 and material gives 7. Auto gives 7 when the erase mode is 2 and 2 otherwise.
     * Inverse, selection and none all reach the last line, which gives the opposite of auto.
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

    public PdfHelper getPdfHelp() {
        return documentRecorder;
    }

    public int getPenCurveLevel() {
        return noteUserData.getPenCurveLevel();
    }

    public float getPenScale() {
        return penScale;
    }

    /**
     * Previews the whole page: the source rectangle starts at 0,0 and uses the page size truncated
     * to int.
     */
    public Bitmap getLayerPreview(Page page, int layerIndex, Bitmap bitmap, int l, int t, int ppi) {
        PageInfo info = page.info;
        return getLayerPreview(page, layerIndex, bitmap, l, t, 0, 0, (int) info.width, (int) info.height, ppi);
    }

    /**
     * Uses the current document and the page's own matrix, with no canvas passed, so the preview
     * code supplies its own.
     */
    public Bitmap getPageBitmap(Page page, int layerType, Bitmap bitmap, int l, int t) {
        Document2 currentDocument = getCurrentDocument();
        NoteInfo noteInfo = getNoteInfo();
        PageInfo info = page.info;
        return getPagePreview(currentDocument, noteInfo, page, layerType, null, bitmap, l, t, 0, 0, (int) info.width,
                (int) info.height, page.getMatrix(this));
    }

    /**
     * Uses layer type -1 and no matrix, and passes the caller's page size through unchanged.
     */
    public Bitmap getPagePreview(NoteInfo noteInfo, Page page, Bitmap bitmap, int l, int t, int pageWidth, int pageHeight) {
        return getPagePreview(getCurrentDocument(), noteInfo, page, -1, null, bitmap, l, t, 0, 0, pageWidth, pageHeight, null);
    }

    /**
     * Reads column 0 of the last row of the static table. An empty table makes this throw.
     */
    public float getMinEraseSize() {
        return eraseSize[eraseSize.length - 1][0];
    }
}
