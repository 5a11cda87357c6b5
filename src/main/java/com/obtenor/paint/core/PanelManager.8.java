/*
 * Holds the state of one drawing board: the screen, cache, page and background bitmaps and their
 * canvases, the mode and settings flags, and the listener lists. Most operations go to helpers:
 * PageHelper for undo, redo and scrolling, NoteFileHelper for reading and searching notes,
 * ClipHelper for screen bitmaps and page width, and DocumentRecorder for PDF export. reSize builds
 * the bitmaps for a new view size, swaps them in, and then redraws only what the new size needs.
 * The rect conversions change rectangles in place between screen and image coordinates. Static
 * fields are shared by every instance, and setAllPanelMode walks the shared instances list.
 */
package com.obtenor.paint.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.io.DocumentRecorder;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.serializable.ByteArrayInput;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.libreoffice.paint.drawable.PPTMaterial;
import org.libreoffice.paint.drawable.PdfMaterial;
import org.libreoffice.paint.drawable.WordMaterial;

public class PanelManager {
    /**
     * Shared by every PanelManager; setAllPanelMode walks it to set the same mode on each panel
     * and on its other panel manager.
     */
    static List<PanelManager> instances;
    /**
     * These three defaults are static, so the chainable setters below change them for every
     * instance at once, not only for the one they are called on.
     */
    public static int DEFAULT_BACKGROUND_COLOR = 0xff333b3e;
    public static int DEFAULT_BACKGROUND_MODE = BackgroundType.grid.ordinal();
    public static int DEFAULT_BACKGROUND_INTERVAL = 35;// background interval
    private static boolean enableOffice;
    private static boolean globalFlag;
    /**
     * Static, so an erase-size table set through one instance is seen by all of them.
     */
    static float[][] eraseSize;

    /**
     * edgeBitmap1 and cacheBitmap are sized in reSize to the view plus a margin: width /
     * widthEdgeScale extra columns and height / edgeScale extra rows.
     */
    Bitmap edgeBitmap1;
    Bitmap cacheBitmap;
    private Bitmap canvasBitmap2 = null;
    private Bitmap pageBitmap;
    private Bitmap backgroundBitmap2;
    private Bitmap materialCache;
    /**
     * Divisor for the extra rows of the cache bitmaps, not a multiplier: with edgeScale 2 and a
     * 1080 px tall view, 540 rows are added.
     */
    public float edgeScale = 3;// cache size
    public float widthEdgeScale = 3;
    /**
     * When true, reSize returns at once and keeps every bitmap as it is.
     */
    public boolean noResize = false;
    /**
     * While false, reSize passes the size to init and does nothing else.
     */
    private boolean initDone = false;
    private HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;
    private Canvas canvas = new Canvas();
    /**
     * releaseWorkingCanvas clears this together with the working canvas.
     */
    boolean dirty = false;
    /**
     * Only assigns the field; unlike a status change through setStatus, nothing here notifies
     * statusListeners.
     */
    void setDrawStatusCode(int currentStatus) {
        this.currentStatus = currentStatus;
    }


    public enum HandWriteMode {
        RIGHT_HAND, LEFT_HAND,
    }

    private boolean actionDone = false;
    private boolean autoShape = false;
    private boolean disableAutoShape = false;

    private boolean supportSizeErase = false;


    private boolean busy = false;

    private NoteUserData noteUserData = new NoteUserData();
    private View board = null;
    private OnBusyListener busyListener = null;
    private boolean completedDraw = false;
    /**
     * Starts at the same code that releaseStatus restores and that reSize sets in its non-fixed
     * branch.
     */
    private int currentStatus = 5;
    private List<OnStatusChangedListener> statusListeners = new ArrayList();

    private List<OnModeChangedListener> modeChangedListeners = new ArrayList();
    PanelMessageHandler messageHandler;
    private Canvas workingCanvas = null;
    private Canvas canvas2 = null;
    private Canvas backgroundCanvas = null;
    private BackgroundManager backgroundManager = null;
    /**
     * reSize resets its scale to 1 and setCurrentPageIndex passes it each accepted page index.
     */
    private ActionHistory zoomHelper = new ActionHistory(this);
    private LastNoteManager lastNoteManager = new LastNoteManager(this);
    private Context context = null;
    private int viewWidth = 0;
    private int viewHeight = 0;
    DocumentRecorder documentRecorder = new DocumentRecorder(this);
    private PenTimingConfig actionManager = null;
    private List<OnDrawEventListener> drawEventListeners = new ArrayList();
    private OnTouchListener touchListener = null;
    private List<OnTouchListener> touchListeners = new ArrayList();
    private int minAutoShapeDistance = 15;
    private float lastOffset = 0.0f;
    private float posY = 0.0f;
    private float zoomOffset = 0.0f;
    long createTime = Utils.currentTime();
    /**
     * When true, releaseStatus leaves animating as it is.
     */
    boolean keepStatus = false;
    private boolean redrawEnabled = true;
    private boolean horizontalSwipe = true;
    private EraseListener eraseListener = null;
    PendingTouch fingerMotion = new PendingTouch();
    /**
     * A boxed Boolean, so it stays null until releaseStatus or reSize assigns it.
     */
    Boolean animating;
    private boolean drawSelector;
    Paint paint;
    private boolean drawCellBackground;

    private int fillColor;
    private List<OnPenColorChangedListener> penColorListeners = new ArrayList();





    private ArrayList<MaterialList.OnElementChangedListener> elementChangedListeners = new ArrayList();
    private boolean backgroundMovable;
    private boolean enableScale;
    private boolean tripleFlash = false;
    private boolean enablePathPrediction;
    private boolean eraseRealtime;
    private int defaultStickyColor;
    DocumentSelectAction documentSelectAction;
    AreaSelectAction areaSelectAction;

    /**
     * Holds the consumed flag and the last non-null event passed to setFingerMotion.
     */
    class PendingTouch {
        boolean consumed;
        MotionEvent event;
    }

    /**
     * The runner in reDrawAroundMaterial returns true once it has found and redrawn the page that
     * holds the material, and false for any other page.
     */
    public interface ContinuousPageRunner {
        boolean run(Page page, ShapeMatrix matrix, int pageIndex);
    }

    void setRedrawEnabled(boolean enabled) {
        redrawEnabled = enabled;
    }

    void setRedrawBackgroundEnabled(boolean enabled) {
        horizontalSwipe = enabled;
    }

    /**
     * Redraws the given rect with both flags of reDrawInternal set to true.
     */
    public void reDraw(Rect rect) {
        reDrawInternal(true, true, rect);
    }

    /**
     * In single-page view or outside fixed-page mode, the material's rect is already in image
     * coordinates. Otherwise the continuous pages are walked from the current one, and for the
     * page that holds the material a copy of its rect goes to the screen through that page's
     * matrix and back through the current view matrix, so a material on a neighbouring page is
     * redrawn where it shows.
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
                                // Copied so that the conversions below change a scratch rect and
                                // not the material's own rect.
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
     * The rect grows by defaultPadding before reDrawInternal gets it; largePadding is passed on as
     * the first flag.
     */
    public void reDrawWidthPadding(Rect rect, boolean largePadding) {
        reDrawInternal(largePadding, true, PanelUtils.rectAddWidth(rect, defaultPadding()));
    }

    /**
     * The synchronous path draws the background first and the content after it; with asyn set, the
     * whole redraw runs as redrawAllTask on a new thread and this call returns at once.
     */
    public void reRenderAll(boolean asyn) {
        if (!asyn) {
            reDrawBackground();
            reDraw();
        } else
            Utils.runInNewThread($ -> redrawAllTask($));
    }

    public void reSize(int width, int height) {
        if (this.noResize) {
            return;
        }
        // The first call only sets things up, so none of the reallocation below runs until init
        // has been done.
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
        // Each path past this point ends with one matching onResizeEnd call, at the changed-size
        // or the unchanged-size branch.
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
        // Computed with the old viewWidth and viewHeight, which are overwritten a few lines below.
        Page currentPage = getCurrentPage();
        ShapeMatrix suitFixedPageMatrix =
                getSuitFixedPageMatrix(
                        getDocument(currentPage), currentPage, getCurrentPageIndex(), this.viewWidth,
                        this.viewHeight);
        Utils.isFloatEqual(getScale(), suitFixedPageMatrix.scaleX);
        // A zero or negative size falls back to 1920 by 1080, so the bitmap allocations below
        // always get positive sizes.
        if (width <= 0) {
            width = 1920;
        }
        if (height <= 0) {
            height = 1080;
        }
        // i and i2 keep the old size for the comparisons below; z3 is true only when width or
        // height has changed.
        int i = this.viewWidth;
        int i2 = this.viewHeight;
        boolean z3 = (width == i && height == i2) ? false : z;
        new Rect(0, 0, this.viewWidth, this.viewHeight);
        this.viewWidth = width;
        this.viewHeight = height;
        Rect rect2 = new Rect(0, 0, width, height);
        this.zoomHelper.setScale(1.0f);
        final List arrayList = new ArrayList();
        if (z3) {
            // A view more than 1.3 times taller than wide, or the other way round, gets one
            // quarter extra width and one half extra height; a near-square view gets one half of
            // each. Example: 1080x1920 gives widthEdgeScale 4, so the cache bitmaps are 1350x2880,
            // while 1000x1000 gives 1500x1500.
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
            // Each replaced bitmap that is still live goes into arrayList instead of being
            // recycled here.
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

            // The new page bitmap is bound to this.canvas. Outside fixed-page mode the old page
            // image is copied to its top-left corner so the strokes already shown survive the
            // resize; in fixed-page mode it starts blank.
            Bitmap createBitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            this.canvas = new Canvas();
            this.canvas.setBitmap(createBitmap2);
            if (this.pageBitmap != null && !this.pageBitmap.isRecycled()) {
                if (!isFixedPageMode()) {
                    this.canvas.drawBitmap(this.pageBitmap, 0.0f, 0.0f, null);
                }
                arrayList.add(this.pageBitmap);
            }
            this.pageBitmap = createBitmap2;
            // bitmap2 is reused here as the new background bitmap, and a fresh backgroundCanvas is
            // bound to it.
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
        if (z3) {
            isFixedPageMode();
        }
        // CLEAR mode wipes every pixel to fully transparent, whatever the colour argument is.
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
        // These two get the current size on every path, whether or not the size changed.
        setMaxImage(this.viewWidth, this.viewHeight);
        PenAction.init(this.viewWidth, this.viewHeight);
        if (!z3) {
            getMaterialRender().onResizeEnd();
        } else {
            // Needs fixed-page mode, a height change over 30 px and a width change over 5 px.
            // Example: turning 1080x1920 into 1920x1080 changes both by 840 and passes.
            if (isFixedPageMode() && (z2 || Math.abs(i - width) > 30) && Math.abs(i - width) > 5 &&
                    (Math.abs(i2 - height) > 30)) {
                Page currentPage2 = getCurrentPage();
                if (currentPage2 != null) {
                    // offsetY is read before the matrix is replaced, as the image y now at the top
                    // of the screen. A page whose screen width is within 8 dp of the old view
                    // width counts as fit to width and is rescaled to fill the new width (page
                    // width 1000, new width 1600, scale 1.6); any other page keeps the current
                    // scale.
                    float fixedPageWidth = getFixedPageWidth(getCurrentDocument(), currentPage2);
                    float screenWidth = toScreenWidth(fixedPageWidth);
                    float offsetY = toImagePosY(0.0f);
                    if (Math.abs(screenWidth - i) < Utils.dpiTopixel(getContext(), 8)) {
                        currentPage2.getMatrix(this)
                                .set(getSuitScaleShapeMatrix(
                                        currentPage2, width / fixedPageWidth));
                    } else {
                        currentPage2.getMatrix(this)
                                .set(getSuitScaleShapeMatrix(currentPage2, getScale()));
                    }
                    // Puts the image row that was at the top of the screen back at the top under
                    // the new matrix.
                    currentPage2.getMatrix(this)
                            .setOffsetY(getOffsetYForPosition(0.0f, offsetY));
                } else {
                    // With no current page, the page at the current index is fitted again instead.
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
            // If the view did not grow in either direction, only fixed-page mode redraws;
            // otherwise the page image copied above already covers the smaller area.
            if (rect2.width() <= i && rect2.height() <= i2) {
                if (isFixedPageMode()) {
                    reDraw();
                }
            } else {
                // Builds the newly exposed strip. Width 1000 to 1200 at a steady height of 800
                // gives (1000, 0, 1200, 800); height 800 to 900 at a steady width of 1000 gives
                // (0, 800, 1000, 900).
                Rect rect3 = new Rect(0, 0, width, height);
                if (width > i) {
                    rect3.left = i;
                    rect3.top = 0;
                } else {
                    rect3.left = width;
                }
                if (height > i2) {
                    rect3.top = i2;
                    rect3.left = 0;
                } else if (width <= i) {
                    rect3.top = height;
                }
                PanelUtils.rectAddWidth(rect3, 10);
                Rect rectToImagePos = rectToImagePos(rect3);
                // Only outside fixed-page mode does the strip, in image coordinates, become the
                // clip; in fixed-page mode null is passed on.
                if (!isFixedPageMode()) {
                    clipRegion = rectToImagePos;
                }
                reDrawWidthPadding(clipRegion);
            }
        }
    }

    /**
     * Passes -1 and false as the two extra NoteFileHelper arguments; replacePages goes through
     * unchanged.
     */
    public NoteInfo readNote(
            ByteArrayInput byteArrayInput,
            String str,
            List<Page> replacePages)
            throws Exception {
        return NoteFileHelper.readNote(this, byteArrayInput, str, replacePages, -1, false);
    }

    public Bitmap rebuildScreenBitmap(
            int screenWidth, boolean addPadding, ShapeMatrix shapeMatrix, Bitmap reuse) {
        return ClipHelper.rebuildScreenBitmap(this, screenWidth, addPadding, shapeMatrix, reuse);
    }

    /**
     * Changes the given rect in place and returns that same object, converting each edge on its
     * own with the given matrix.
     */
    public RectF rectFToImagePos(RectF rect, ShapeMatrix shapeMatrix) {
        rect.set(
                toImagePosX(rect.left, shapeMatrix),
                toImagePosY(rect.top, shapeMatrix),
                toImagePosX(rect.right, shapeMatrix),
                toImagePosY(rect.bottom, shapeMatrix));
        return rect;
    }

    /**
     * The inverse of rectFToImagePos under the same matrix, also in place.
     */
    public RectF rectFToScreenPos(RectF rect, ShapeMatrix shapeMatrix) {
        rect.set(
                toScreenPosX(rect.left, shapeMatrix),
                toScreenPosY(rect.top, shapeMatrix),
                toScreenPosX(rect.right, shapeMatrix),
                toScreenPosY(rect.bottom, shapeMatrix));
        return rect;
    }

    /**
     * Uses the current view mapping; each edge is cast to int, which truncates toward zero, so
     * 10.7 becomes 10.
     */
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

    /**
     * Delegates to PageHelper, passing the flag through.
     */
    public boolean redo(boolean z) {
        return PageHelper.redo(this, z);
    }

    /**
     * The pending message 6 is removed first so it is not delivered after the release. The status
     * then returns to 5 without going through setStatus.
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
     * Clears the working canvas to transparent but keeps its bitmap for reuse.
     */
    public void releaseWorkingCanvas() {
        dirty = false;
        if (this.workingCanvas != null) {
            this.workingCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * Unlike releaseWorkingCanvas, this also recycles canvasBitmap2 and drops the reference to it.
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
     * Clears the six instance listener lists and, through a static call, the NoteChangeNotifier
     * listeners.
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
     * The same as undo(false).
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

    private List<OnNotePageChanged> notePageChangedListeners;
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

    /**
     * Actions are cleaned before the board is reset.
     */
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

    /**
     * The page argument is not used; the restore must balance an earlier save on the same canvas.
     */
    public void resumeClipCanvas(Canvas canvas, Page page) {
        canvas.restore();
    }

    public boolean saveAllPageAsPdf(String str, List<Integer> list, boolean z) throws Exception {
        return this.documentRecorder.saveAllPageAsPdf(str, list, z);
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
     * The helper does the search with its last flag false; onEnd then gets the same list on the
     * calling thread, and only if a listener was given.
     */
    public List<String> searchNoteFiles(String str, String str2, OnSearchNoteListener onListener) {
        List<String> list = NoteFileHelper.searchNoteFiles(this, str, str2, onListener, false);
        if (onListener != null) {
            onListener.onEnd(list);
        }
        return list;
    }

    /**
     * Like searchNoteFiles, onEnd runs after the helper returns and gets the list that is
     * returned.
     */
    public List<Integer> searchPageInNote(Note note, String str, OnSearchPageListener onListener) {
        List<Integer> list = NoteFileHelper.searchPageInNote(this, note, str, onListener);
        if (onListener != null) {
            onListener.onEnd(list);
        }
        return list;
    }

    /**
     * Null while no area-select action exists.
     */
    public Rect selectedArea() {
        return areaSelectAction == null ? null : areaSelectAction.getAreaSelector().rect();
    }

    public Rect selectedDocumentRect() {
        return documentSelectAction == null ? null : documentSelectAction.getDocumentSelector().rect();
    }

    /**
     * Removing any pending message 23 before posting a new one means repeated calls collapse into
     * one message, 500 ms after the last call.
     */
    public void sendClearFixedDraw() {
        this.messageHandler.removeMessages(23);
        this.messageHandler.sendEmptyMessageDelayed(23, 500L);
    }

    /**
     * Each insert event passes its own code to handleEventListener, with null as the second
     * argument and the material as the third.
     */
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
     * Sets the mode with the same two flags on every instance and on each one's other panel
     * manager, if present; it always returns true.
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
     * Does nothing until reSize has created backgroundCanvas; the bitmap is drawn at the origin
     * over what is already there.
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
     * Clearing busy also clears actionDone, before the flag changes; listener notification is
     * posted to the UI thread only when a busy listener is set.
     */
    public void setBusy(boolean busy) {
        if (!busy) {
            resetActionDone();
        }

        this.busy = busy;
        if (busyListener != null) {
            Utils.runInUIThread(e -> notifyBusyListener(e));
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
     * Only an index in 0 to layer count minus 1 with a current page is taken: with 3 layers, 0 to
     * 2 set the layer and 3 is ignored without notice.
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
     * Out-of-range indexes are ignored; an accepted one is also given to zoomHelper so both stay
     * on the same page.
     */
    public void setCurrentPageIndex(int i) {
        if (i >= 0 && i < pageCount()) {
            updateCurrentPageIndex(i);
            this.zoomHelper.setPageIndex(i);
        }
    }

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

    /**
     * Inverted: turning finger pen on turns stylus mode off.
     */
    public void setEnableFingerPen(boolean z) {
        noteUserData.setStylusMode(!z);
    }

    /**
     * Static, so the setting applies to every instance.
     */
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
     * Writes the static table shared by every instance.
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
     * consumed is updated on every call, but a null event keeps the previously stored one.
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

    public interface EraseListener {
        void onEnd();

        void onErase(float f, float f2, float f3, float f4);
    }

    /**
     * searchNoteFiles calls onEnd itself after the search returns.
     */
    public interface OnSearchNoteListener {
        void onEnd(List<String> list);

        boolean onFound(NoteInfo noteInfo);

        boolean onNext(NoteInfo noteInfo);
    }

    /**
     * searchPageInNote calls onEnd itself with the list of page indexes it returns.
     */
    public interface OnSearchPageListener {
        boolean clearPage(Page page);

        boolean isStopSearch();

        void onEnd(List<Integer> list);

        boolean onFound(Page page);

        boolean onNext(int i);
    }

    public interface OnTouchListener {
        void onTouchListener(PanelManager panelManager, MotionEvent motionEvent);
    }

    public interface OnDrawEventListener {
        void onDrawEventListener(Rect rect);
    }

    public interface OnModeChangedListener {
        void onModeChanged(int i, int i2);
    }

    public interface OnNotePageChanged {
        void onChanged(boolean readonly);
        void onReset();
    }

    public interface OnPenColorChangedListener {
        void onPenColorChanged(int i);
    }

    public interface OnStatusChangedListener {
        void onStatusChangedListener(int i);
    }
}
