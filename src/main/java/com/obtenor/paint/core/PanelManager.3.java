/*
 * Manages a drawing panel. It holds process-wide storage paths and style setters, per-panel
 * drawing and scroll state, and a set of listeners, and it routes redraws, animation frames and
 * action history between helper objects. Every redraw request ends in materialRender.update. Page
 * drawing and clipping both shift a new ShapeMatrix by an edge margin derived from the view size.
 * When another panel manager is linked, getActionQueue and finishDraw share the history with it
 * and ask it to redraw. The path constants come from refreshFileDirName, and refreshTempDirs later
 * moves the temp, OCR and PDF cache entries under the external cache directory.
 */
package com.obtenor.paint.core;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import com.google.gson.annotations.SerializedName;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.PolygonAction;
import com.obtenor.paint.action.ShapeSelectAction;
import com.obtenor.paint.helper.OcrHelper;
import com.obtenor.paint.helper.ActionRouter;
import com.obtenor.paint.drawable.EraseMaterial;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteLocation;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.gson.note.PanelGlobalSettings;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.PanelGlView;
import com.tencent.olhct2soLibrary.OLHCT;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PanelManager {

    /**
     * These static path constants stay null until refreshFileDirName assigns them, so file code
     * must not run before that call.
     */
    public static String APP_NOTE_NAME;
    public static String NOTE_DIR;
    public static String NOTE_FONT_DIR;
    public static String NOTE_FILE_DIR;

    public static String NOTE_USER_MANUAL_DIR;
    public static String PDF_DOC_DIR;
    public static String OCR_FILE_SUFFIX;
    public static String TEMPLATE_DIR;
    public static String STORE_DIR;
    public static String BACKUP_NOTE_DIR;
    public static String RECYCLED_NOTE_DIR;
    public static String LOG_FILE;
    public static String TEMP_IMAGE_DIR;
    public static String TEMP_DIR;
    public static String OCR_DIR;
    public static String PDF_CACHE_DIR;
    public static String PDF_OCR_DOC_DIR;
    /**
     * Lets refreshTempDirs delete and rebuild the temp folders only once; it becomes true at the
     * end of the first call that completes.
     */
    private static boolean tempDirsRefreshed;
    private static String customer;
    static float[][] eraseStdSizes;
    static int staticFlag;
    static PanelManager.OnLinkListener linkListener;
    static LinkInfo linkInfo;
    static NoteSyncHelper noteStore;
    static List<PanelManager> instances;
    Bitmap edgeBitmap1;
    Bitmap cacheBitmap;
    private Bitmap materialCache;
    private boolean showFullOffice = true;
    private boolean tripleFlash = false;
    private AtomicBoolean pendingUpdate = new AtomicBoolean(false);
    private boolean fixedDrawing = false;
    private HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;
    private boolean autoShape = false;
    private NoteUserData noteUserData = new NoteUserData();
    private View board = null;
    private boolean fitWidth = true;
    private PanelManager.OnBusyListener busyListener = null;
    PanelManager.OnDoubleClickListener doubleClickListener = null;
    PanelManager.OnLongPressedListener longPressedListener = null;
    private OnSelectMoveListener selectMoveListener = null;
    int touchMode = 0;
    private boolean completedDraw = false;
    private boolean drawEnabled = true;
    private OnViewScrollListener viewScrollListener = null;
    private OnScaleChangedListener scaleChangedListener = null;
    private int currentStatus = 5;
    private PanelManager.OnStatusChangedListener statusChangedListener = null;
    private int penIndex = 0;
    PanelManager.OnActionChangedListener actionChangedListener = null;
    private List<PanelManager.OnModeChangedListener> modeChangedListeners = new ArrayList<>();
    private boolean fixedDrawRequested = false;
    private float refreshRate = 60.0F;
    /**
     * These are divisors for the edge margin used by drawPage and addPageClipPath. The X shift is
     * width / (2 * widthEdgeScale) and the Y shift is height / (2 * edgeScale), so a 1080-high
     * view with 3.0 moves up by 180.
     */
    public float edgeScale = 3.0F;
    public float widthEdgeScale = 3.0F;
    private boolean initialized2 = false;
    int displayHeight = 1080;
    ActionRouter pageDrawer = new ActionRouter(this);
    private PenTimingConfig actionManager = null;
    private NoteFileManager noteFileManager = null;
    private SelectionManager drawingController = null;
    private MaterialRender materialRender = null;
    /**
     * This history object is what getActionHistory returns, despite the field name.
     */
    private ActionHistory zoomHelper = new ActionHistory(this);
    PolygonAction polygonAction = null;
    /**
     * getPen picks between these two: penAction is bound to this panel, while currentPen is a
     * FunPenAction built with a null argument.
     */
    private PenAction penAction = new PenAction(this);
    private PenAction currentPen = new FunPenAction(null);
    private int subPenType = 0;
    private int minAutoShapeDistance = 15;
    /**
     * Starts at -1. getSinglePageIndex returns it whenever the view is not single-page.
     */
    private int lastPageIndex = -1;
    /**
     * Scratch flag for startAnimation. It is set true before the continuous-page iteration and
     * cleared by the iteration callback.
     */
    private boolean continuousFixedHandled = false;
    boolean documentNoteReady = false;
    /**
     * lastOffsetY, lastOffset and posY hold the Y offset, X offset and scale from the last redraw
     * made by startAnimation. posY holds the scale, not a position.
     */
    private float lastOffsetY = 0.0F;
    private float lastOffset = 0.0F;
    private float posY = 0.0F;
    /**
     * Holds the last animated fraction that startAnimation accepted, so that repeated fractions
     * are skipped.
     */
    private float zoomOffset = 0.0F;
    long createTime = Utils.currentTime();
    boolean keepStatus = false;
    /**
     * startAnimation checks this on every frame and stops the animator once it is set.
     */
    private boolean moveAnimationCancelled = false;
    private boolean swipeEnabled = true;
    int actionBatchLimit = 50;
    private PanelManager.EraseListener eraseListener = null;
    PendingTouch fingerMotion = new PendingTouch();
    private int touchDownPageIndex = 0;
    ShapeMatrix shapeMatrix = new ShapeMatrix();
    Boolean animating;
    Paint paint;
    /**
     * When this is 0 or more, dispatchScroll and startAnimation use it as a page index instead of
     * the current page index.
     */
    int activePointerId;
    /**
     * When set, finishDraw notifies this main manager's action listener instead of this panel's
     * own listener.
     */
    public PanelManager mainPanelManager;
    private int penColor;
    /**
     * This is the single action queue used in continuous fixed-page mode; a linked, link-zoomed
     * panel's queue takes priority.
     */
    ActionManager historyManager;
    private boolean backgroundCleared;
    private boolean isAreaSelecting;
    NoteLocation2 noteLocation;
    private PanelManager.JumpLinkerListener jumpLinkerListener;
    private List<PanelManager.OnNotePageChanged> notePageChangedListeners;

    /**
     * Gson reads and writes each constant as the numeric string that matches get and toValue, so
     * stored notes keep the same numbers.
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

        /**
         * Maps a stored number to a pen type. Any value other than 1 to 4 (for example 0, -1 or 9)
         * yields TYPE_STEEL_PEN.
         */
        public static PanelManager.PenType get(int type) {
            switch (type) {
                case 3:
                    return TYPE_LASER;
                case 1:
                    return TYPE_NITE_WRITER;
                case 2:
                    return TYPE_BRUSH;
                case 4:
                    return TYPE_LASER_LINE;
                default:
                    return TYPE_STEEL_PEN;
            }
        }

        /**
         * Inverse of get, so get(t.toValue()) returns t for each of the five constants;
         * TYPE_STEEL_PEN falls through to 0.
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

            if (this == TYPE_LASER_LINE) {
                return 4;
            }

            return 0;
        }

    }

    /**
     * Adds the page's on-screen clip rectangle to path. It uses a matrix built from the given one
     * and shifted by the same edge margin that drawPage uses. With extended width, the page's
     * extend rect is mapped through ClipHelper; otherwise getClipRect is used. A null rect at
     * either step adds nothing, and the method returns false.
     */
    private boolean addPageClipPath(NoteInfo noteInfo, Path path, Page page, ShapeMatrix ShapeMatrix1, int listIndex) {
        ShapeMatrix ShapeMatrix2 = new ShapeMatrix(ShapeMatrix1);
        // Dividing and then multiplying by scaleX cancels for a nonzero scale, so the shift is
        // width / (2 * widthEdgeScale) in screen units; a 1920-wide view with 3.0 moves left by
        // 320.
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
     * Invalidates rect on the views. Status 0, status 2 and every other status lead to the same
     * invalidateViews call.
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
     * Redraws without a rectangle, so the material renderer decides the area.
     */
    private void refresh(boolean forcePartial) {
        this.redrawWith(forcePartial, false, null);
    }


    /**
     * Draws a page with the same edge-margin shift as addPageClipPath, so clip rectangles and
     * drawn content line up. Returns false.
     */
    private boolean drawPage(Canvas c, Page page, ShapeMatrix ShapeMatrix1, int listIndex) {
        ShapeMatrix ShapeMatrix2 = new ShapeMatrix(ShapeMatrix1);
        ShapeMatrix2.offsetX -= (float)this.getWidth() / (this.widthEdgeScale * 2.0F) / ShapeMatrix2.scaleX * ShapeMatrix2.scaleX;
        ShapeMatrix2.offsetY -= (float)this.getHeight() / (this.edgeScale * 2.0F) / ShapeMatrix2.scaleY * ShapeMatrix2.scaleY;
        this.drawPageContent(c, page, ShapeMatrix2);
        return false;
    }

    /**
     * Rebuilds every path constant from the storage directory and the given name. NOTE_DIR wraps
     * the raw name in slashes, and the other paths start from getAppNoteNameDirPart. Call this
     * before refreshTempDirs, which deletes the temp folders at the paths set here and then
     * replaces them.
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
     * On its first completed call, deletes each old temp image, temp, OCR and PDF cache folder and
     * repoints its constant under the app's external cache directory. Later calls only log the
     * flag.
     */
    public static void refreshTempDirs(Context ctx) {
        Utils.dumpLine("@ " + tempDirsRefreshed);
        if (!tempDirsRefreshed) {
            String cacheDir = ctx.getExternalCacheDir().getAbsolutePath();
            File tempImage = new File(TEMP_IMAGE_DIR);
            if (tempImage.exists()) {
                // A failed delete is ignored, so one undeletable folder does not stop the other
                // paths from being moved.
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
            // This is set only after all four folders are handled, so an exception earlier in the
            // method leaves it false and the next call tries again.
            tempDirsRefreshed = true;
        }
    }

    /**
     * Turns an absolute note path into one relative to NOTE_FILE_DIR. replaceFirst treats the
     * trimmed folder as a regular expression and removes its first match. If the trimmed folder is
     * /x/note, then /x/note/a/b.note becomes a/b.note once the leading slash is dropped.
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
     * Single entry point for redraws. materialRender starts null, so it must be assigned before
     * any refresh runs.
     */
    private void redrawWith(boolean forcePartial, boolean useRect, Rect rect) {
        this.materialRender.update(forcePartial, useRect, rect);
    }

    /**
     * Writes the global settings instance, so the change applies to every panel at once.
     */
    public static void setAutoCovertText(boolean p1) {
        PanelGlobalSettings.Companion.getInstance().setAutoCovertToText(p1);
    }

    public static void setCustomer(String customerName) {
        customer = customerName;
    }

    public static void setEraseLineColor(int Color) {
        EraseMaterial.setStrokeColor(Color);
    }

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
     * Flips the global auto-convert setting. When it turns on, OLHCT.b runs with the app's assets
     * on a new thread, so the caller is not held up.
     */
    public static void toggleAutoCovertText(Context context) {
        PanelGlobalSettings globalSettings = PanelGlobalSettings.Companion.getInstance();
        globalSettings.setAutoCovertToText(!globalSettings.getAutoCovertToText());
        if (globalSettings.getAutoCovertToText()) {
            Utils.runInNewThread(o -> OLHCT.b(context.getAssets()));
        }
    }
    /**
     * Opens the saved note page at its stored matrix, then records the new location. Busy is
     * cleared last, so the busy state covers the whole page switch.
     */
    private void restoreLocation(NoteLocation loc, Object p1) throws Exception {
        MaterialLinkHelper.openNotePage(this, loc.noteId, loc.pageId, 0, true, loc.shapeMatrix, null);
        this.updateNoteLocation();
        this.setBusy(false);
    }

    /**
     * Runs later than its request was made, so it does nothing if the current page is no longer
     * pageIndex or the page has no document. Text that is already there is stored back unchanged.
     * Empty or null text first triggers OCR on the document file for this page, and then the page
     * text is stored.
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

    /**
     * keepStatus is held true while a move animation runs and is released when the animation is
     * cancelled.
     */
    private void enableKeepStatus() {
        this.keepStatus = true;
    }

    private void disableKeepStatus() {
        this.keepStatus = false;
    }


    /**
     * Handles one ValueAnimator frame. It reads the animated fraction, stops everything if a
     * cancel was requested, and drops near-duplicate frames. It then moves the view to
     * startOffsetX + startOffsetY * percent and centerY * percent + centerX, and scales to
     * startScale + percent * endScale when zooming, so endScale acts as a change. With startScale
     * 1, endScale 0.5 and percent 0.4, the scale is 1.2. It redraws only when the view moved
     * enough.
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
        final float percent = (float) anim.getAnimatedValue();
        this.createTime = Utils.currentTime();
        // On cancel: stop the animator, drop keepStatus, settle the page, clear animating only if
        // no finger is down, then redraw the background and content.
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

        // Skips a fraction near 0, one within 0.0001 of the previous frame, and the final one near
        // 1.0. These returns come before zoomOffset is updated.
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

        float newOffsetY = centerY * percent + centerX;
        // For document notes, readiness is cleared once the deadline aTime passes or the new Y
        // offset comes within aOffset of affectiveY.
        if (this.isDocumentNote()) {
            if (Utils.currentTime() > aTime
                    || Math.abs(affectiveY - newOffsetY) < aOffset) {
                this.documentNoteReady = false;
            }
        }

        // Stays set when no continuous page is visible, which stops the animation
        if (this.isContinuousFixedPages() && checkOfset) {
            this.continuousFixedHandled = true;
            // The callback clears the flag whenever the iteration reaches a page, so the flag
            // stays set only when no page is reached.
            this.iterateContinuousPages(this.getCurrentPageIndex(), true, this.getShapeMatrix(),
                    true, false, (page, matrix, index) -> {
                        continuousFixedHandled = false;
                        return true;
                    });
            if (this.continuousFixedHandled) {
                this.cancelMoveAnimation();
            }
        }

        // Marks the animation active and the background stale before moving, so redraws during the
        // frame know an animation is running.
        this.enableKeepStatus();
        this.animating = true;
        this.backgroundCleared = false;

        // Moves only while the page the animation started on is still current, or in continuous
        // mode, where pages share one scroll space.
        if (this.getCurrentPage() == curPage || this.isContinuousFixedPages()) {
            this.offset(startOffsetX + startOffsetY * percent, newOffsetY);
            if (zooming) {
                this.scale(startScale + percent * endScale, true);
            }

            // Stop scrolling past the first or last page
            if (!this.isTouching() && scroll && this.isContinuousFixedPages() && this.isSwipeVerticalSetting()) {
                int fromPage = this.activePointerId >= 0 ? this.activePointerId : this.getCurrentPageIndex();
                int pageCount = this.pageCount();
                // Decides which end of the document the scroll started nearer to. With 10 pages,
                // start page 3 gives 3 < 7, meaning the upper half; start page 6 gives 6 < 4,
                // false. An upper-half origin moving down stops once page 0's top passes below
                // topY; a lower-half origin moving up stops once the last page's bottom rises
                // above bottomY.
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
        // Redraws only after a move of more than 1 pixel on either axis or a scale change of more
        // than 0.01 since the last redraw. A Y change from 100.4 to 101.2 is skipped, and the
        // baseline updates only when a redraw happens.
        if ((this.getCurrentPage() == curPage || this.isContinuousFixedPages())
                && (Math.abs(this.lastOffsetY - this.getOffsetY()) > 1.0F || Math.abs(this.lastOffset - this.getOffsetX()) > 1.0F || Math.abs(this.posY - this.getScale()) > 0.01D)) {

            this.lastOffsetY = this.getOffsetY();
            this.lastOffset = this.getOffsetX();
            this.posY = this.getScale();

            this.reDraw();
        }

    }

    /**
     * Removes actions from the front until keepCount remain, but only when more than twice
     * keepCount exist. With keepCount 50, a list of 120 loses 70, while a list of 100 is left
     * alone. Each trim increments penIndex, and from the fifth trim on, the current page is
     * redrawn on a new thread.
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
            Utils.runInNewThread((p0) -> this.redrawCurrentPageSafely(p0));
        }

    }

    Bitmap getMaterialCache() {
        return this.materialCache;
    }

    /**
     * Runs when an action ends. It marks the document and current page changed only for recorded
     * actions, and it always sets fixedDrawRequested. It then reports the queue index and the last
     * action's page index to the main panel's listener, if there is a main panel, or else to this
     * panel's listener. The last action is passed to the hand-write helper, and a linked other
     * panel is updated. A missing queue returns early, which also skips the other-panel update.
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
            // Clears the GL cache for the page first, so listeners that render thumbnails see the
            // new content.
            PanelGlView.Companion.clearPageCache(curPage);
            ActionManager manager = this.getActionQueue(this.getUserId());
            if (manager == null) {
                return;
            }

            // A listener failure is swallowed, so the hand-write helper and the other panel are
            // still updated.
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

        // A link-zoomed other panel shares this queue, so it is told about the change. With no
        // last action, or an action without a page, the whole other panel is re-rendered.
        PanelManager otherPanelManager = this.getOtherPanelManager();
        if (otherPanelManager != null) {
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
                        // Redraws the other panel on a new thread. Auto actions release its
                        // working canvas first, so the next draw starts fresh.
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
     * Delegates to MaterialLinkHelper to get the link points of the page under the given matrix.
     */
    List<PointF> getPagePoints(Page page, ShapeMatrix ShapeMatrix) {
        return MaterialLinkHelper.getLinkPoints(this, page, ShapeMatrix);
    }

    /**
     * Calls every mode listener in list order, then deactivates the hand-write helper. Listeners
     * must not add or remove mode listeners inside the callback, because the ArrayList iterator
     * would throw.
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
     * In continuous fixed-page mode, one queue serves all pages: the linked panel's queue when
     * that panel is link-zoomed, otherwise this panel's. In other modes each page owns its queue
     * through its actionHolder, and null is returned when there is no current page.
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
            return this.getCurrentPage().actionHolder.getActionManager();
        }
    }

    boolean hasLinkMaterial() {
        return MaterialLinkHelper.hasLinkMaterial(this);
    }

    MotionEvent getTouchEvent() {
        return this.actionManager.getLastEvent();
    }

    /**
     * Clears the selection drawing before releasing the selection actions.
     */
    void clearSelection() {

        this.drawingController.clear();
        this.releaseSelectActions();
    }

    /**
     * Single-page views report the live page index; other views report the last stored index,
     * which can be -1.
     */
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
     * Brush, laser line, and nite writer with sub type 1 use the panel-bound penAction. Every
     * other combination, including steel pen and laser, uses currentPen.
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
     * Notifies this panel's page listeners first, then the global note-change listeners registered
     * through NoteChangeListeners.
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
     * Reports scroll state twice: to viewScrollListener as offsets in page units, and to
     * scrollListener as a rectangle built from the visible pages. With page height 1000, page
     * index 3 of 10, offsetY -200 and scale 2, initOffset is 3000, the max is 10000 and the sum is
     * 2900. Double-page mode halves the first two to 1500 and 5000, giving a sum of 1400.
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

        // Outside continuous mode the rectangle has all four values set to -1.
        if (!this.isContinuousFixedPages()) {
            if (this.scrollListener != null) {
                this.scrollListener.onScrolling(this, new RectF(-1.0F, -1.0F, -1.0F, -1.0F));
            }
        } else {
            // In continuous mode, left is 0 and right is the view width, or -1 when swiping is not
            // vertical. unionPageRect then fills top and bottom from the visible pages, starting
            // at the current page or at the page given by activePointerId.
            RectF rect = new RectF(0.0F, -1.0F, (float) (this.getWidth()), -1.0F);
            if (!this.actualSwipeVertical()) {
                rect.right = -1.0F;
            }

            int lastIndex = this.pageCount() - 1;
            int currentPageIndex = this.getCurrentPageIndex();
            ShapeMatrix ShapeMatrix1 = new ShapeMatrix(this.getShapeMatrix());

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

    /**
     * Calls each registered touch listener in order after the single touchListener path above.
     */
    void notifyTouchListeners(MotionEvent event) {
        Iterator<PanelManager.OnTouchListener> iterator = this.touchListeners.iterator();

        while (iterator.hasNext()) {
            PanelManager.OnTouchListener listener = iterator.next();
            listener.onTouchListener(this, event);
        }

    }

    /**
     * Refreshes the page asynchronously with the second argument set to true.
     */
    void refreshPage(int pageIndex) {
        this.refreshPageAsync(pageIndex, true);
    }


    /**
     * notifyNotePageChanged calls onChanged with its updateThumb flag.
     */
    public interface OnNotePageChanged {
        void onChanged(boolean b);
        void onReset();
    }

    /**
     * The callback that iterateContinuousPages calls for each page it visits, with that page's
     * matrix and index.
     */
    public interface ContinuousPageRunner {
        boolean run(Page page, ShapeMatrix ShapeMatrix1, int i);
    }

    public interface JumpLinkerListener {
        void onJumpOther(float startLocationX, float startLocationY, LinkInfo link);
    }

    public interface OnLinkListener {
        void onLinkEvent(boolean linkZoom);
    }

    public interface EraseListener {
        void onErase(float x1, float y1, float x2, float y2);

        void onEnd();
    }

    public interface OnModeChangedListener {
        void onModeChanged(int oldMode, int newMode);
    }

    /**
     * index is the action queue's current index, and pageIndex is indexOfPages of the last
     * action's page, or of null when that action has no page.
     */
    public interface OnActionChangedListener {
        void onActionChanged(PanelManager manager, int index, int pageIndex);
    }

}
