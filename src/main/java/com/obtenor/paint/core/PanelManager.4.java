/*
 * Holds the drawing state of one note panel: its bitmaps and canvases, view matrices, listener
 * lists and worker handlers. Most public operations pass straight through to helpers such as
 * PageHelper, lastNoteManager or the action objects. drawFixedBitmap renders a still snapshot into
 * edgeBitmap1: first the pages, then the background and current bitmaps, then the pen and shape
 * render items. The animating and initingFixedDrawing flags keep that render from running twice at
 * once or again before it is cleared. Undo and redo read a shared historyManager in continuous
 * fixed-page mode and the current page's own queue otherwise, while create starts the worker
 * threads and free recycles bitmaps and unlinks the side and main panels.
 */
package com.obtenor.paint.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.EraseMaterialAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.d.ActionRouter;
import com.obtenor.paint.d.DisplaySettings;
import com.obtenor.paint.d.PanelSettings;
import com.obtenor.paint.drawable.AdvanceMaterial;
import com.obtenor.paint.drawable.AudioRecorder;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.ShapeTool;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteLocation;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.gson.note.PanelGlobalSettings;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PanelManager {

    private static boolean fixedPageEnabled;
    private static boolean enableLeftWriting;
    static LinkInfo linkInfo;

    /**
     * Target of drawFixedBitmap, which clears and repaints it and skips the snapshot when it is
     * null or recycled; free recycles both edge bitmaps.
     */
    Bitmap edgeBitmap1;
    Bitmap edgeBitmap2;
    EraseMaterialAction eraseMaterialAction;

    private Bitmap materialCache;
    private Bitmap backgroundBitmap;
    private Bitmap cachedBackgroundBitmap;

    private boolean showFullOffice = true;
    private boolean tripleFlash = false;
    private boolean paused = false;

    private HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;
    private boolean autoShape = false;

    private NoteUserData noteUserData = new NoteUserData();

    /**
     * Starts at status 5, one of the three statuses (3, 4, 5) for which canZoomPanel allows
     * zooming.
     */
    private int currentStatus = 5;
    private List<OnStatusChangedListener> statusListeners = new ArrayList<>();
    private List<OnModeChangedListener> modeChangedListeners = new ArrayList<>();
    private OnPageChangedListener pageChangedListener = null;

    private boolean fixedDrawRequested = false;

    private Canvas canvas = new Canvas();
    private Bitmap canvasBitmap = null;
    boolean dirty = false;

    private Canvas canvas2 = null;
    private Canvas backgroundCanvas = null;
    private float refreshRate = 60f;
    /**
     * Margin divisors for the snapshot: the margin is getWidth() / (widthEdgeScale * 2), so a 1080
     * px wide view with 3.0 gives a 180 px horizontal margin, and edgeScale does the same for
     * height.
     */
    public float edgeScale = 3.0f;
    public float widthEdgeScale = 3.0f;

    PanelNetManager netManager = null;

    private boolean initialized2 = false;

    ActionRouter pageDrawer = new ActionRouter(this);

    PageManager materialHelper = null;
    private ActionHistory zoomHelper = new ActionHistory(this);
    private LastNoteManager lastNoteManager = new LastNoteManager(this);

    private Context context = null;
    private int viewWidth = 0;
    private int viewHeight = 0;

    DisplaySettings documentRecorder = new DisplaySettings(this);

    EraseAction eraseAction = null;
    private PenAction penAction = new PenAction(this);

    private int subPenType = 0;

    private float zoomScale = 1f;
    private OnDrawEventListener drawEventListener = null;
    private List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
    private OnTouchListener touchListener = null;
    private List<OnTouchListener> touchListeners = new ArrayList<>();

    private int minAutoShapeDistance = 15;
    private int lastPageIndex = -1;
    private float clickSameMaxDistance = 20;
    boolean keepStatus = false;

    private boolean moveAnimationCancelled = false;
    private boolean redrawEnabled = true;
    private boolean horizontalSwipe = true;

    ShapeMatrix shapeMatrix = new ShapeMatrix();

    /**
     * Set true after drawFixedBitmap finishes a snapshot, and makes later calls return at once
     * until updateFixedDraw(false) or clearFixedBitmap sets it false.
     */
    Boolean animating;
    /**
     * False while a snapshot is being built and true once edgeBitmap1 holds a finished one;
     * clearHasFixedBitmap also resets it.
     */
    Boolean cachedFlag2;

    Bitmap cacheBitmap;

    private int currentPageIndex;

    /**
     * Lets only one drawFixedBitmap body run at a time: it is claimed with compareAndSet and
     * released in a finally block.
     */
    public AtomicBoolean initingFixedDrawing;

    /**
     * dragMatrix takes the view matrix when a snapshot completes; previousMatrix is compared with
     * the current matrix to decide whether the screen must be rebuilt first.
     */
    ShapeMatrix dragMatrix;
    ShapeMatrix previousMatrix;

    PanelEventHandler touchHandler;
    DrawHandler drawHandler;

    AtomicBoolean drawingFlag;
    Paint fixedPaint;
    int fixedDrawCount;
    /**
     * drawFixedBitmap polls this flag for a short time before it starts drawing.
     */
    AtomicBoolean busyFlag2;

    public PanelManager sidePanelManager;
    public PanelManager mainPanelManager;

    private List<OnPenColorChangedListener> penColorListeners;

    private long lastDrawTime2;

    /**
     * The undo/redo history used by canUndo and canRedo when pages are shown as one continuous
     * fixed layout.
     */
    ActionQueue historyManager;

    private ArrayList<MaterialList.OnElementChangedListener> elementChangedListeners;

    private boolean isFirstLoad;

    private ScreenCalculator initThread;

    private boolean operationPending;

    /**
     * Message code 4 is queued with a 500 ms delay by scheduleRefreshMessage and removed by
     * removeRefreshMessage, and code 7 is removed by removeSyncMessage.
     */
    PanelMessageHandler messageHandler;

    DocumentSelectAction documentSelectAction;
    AreaSelectAction areaSelectAction;

    private boolean freeing;

    /**
     * Back/forward history of NoteLocation entries, filled by addLocation and walked by
     * backwardLocation and forwardLocation.
     */
    ZoomState noteLocation;

    private List<OnNotePageChanged> notePageChangedListeners;

    public interface OnNotePageChanged {
        public void onReset();
        public void onChanged(boolean fromRemote);
    }

    public interface OnPenColorChangedListener{
        public void onPenColorChanged(int color);
    }

    public enum SwipeOrientation {
        VERTICAL,
        HORIZONTAL,
        CONTINUOUS
    }

    /**
     * first starts at Integer.MAX_VALUE and last at -1, so an untouched range has first > last;
     * drawFixedBitmap sets both to the current page index to get a one-page range.
     */
    public static class PageInScreen {
        int first = Integer.MAX_VALUE;
        int last = -1;
        boolean down = true;
    }

    public interface OnTouchListener {
        public void onTouchListener(PanelManager panelManager, MotionEvent event);
    }

    public interface OnDrawEventListener {
        public void onDrawEventListener(Rect rect);
    }

    public interface OnModeChangedListener {
        public void onModeChanged(int mode, int subMode);
    }

    public interface OnStatusChangedListener {
        public void onStatusChangedListener(int status);
    }

    /**
     * Queues processPageInBackground one second later on the computation thread, but only when
     * PanelUtils.isChinese is set, the recorder has been idle for at most 500 ms, and the page
     * exists and is extendable.
     */
    void schedulePageTask(int pageIndex, boolean force) {
        if (PanelUtils.isChinese && documentRecorder.getIdleTime() <= 500L) {
            Page page = getPage(pageIndex);
            if (page != null && page.isExtendable()) {
                Utils.runInComputationThread(1000L, args -> processPageInBackground(pageIndex, page, args));
            }
        }
    }

    void drawFixedBitmap(boolean syncPos) {
        if (animating) {
            return;
        }

        if (initingFixedDrawing.get()) {
            return;
        }

        long t1 = Utils.currentTime();
        prepareFixedDraw(true);
        long t2 = System.currentTimeMillis();

        // prepareFixedDraw can take time, so the flag is checked again before the guard is
        // claimed.
        if (animating) {
            return;
        }
        // The get() above is only an early exit; compareAndSet is what claims the guard when two
        // callers race.
        if (!initingFixedDrawing.compareAndSet(false, true)) {
            return;
        }
        // Marks the snapshot as incomplete; an early return below leaves it false, and it becomes
        // true only after every layer is drawn.
        cachedFlag2 = false;

        try {
            // Only when syncPos is set and something is selected does the release also set the
            // page; otherwise the variant that keeps the page is used.
            if(syncPos && isSelected()){
                handleSelectedRelease(null);
            } else {
                handleSelectedReleaseWithoutSetPage(null);
            }

            Canvas imageCanvas = new Canvas();
            // The loop below decrements wait and leaves once it drops below 0, so it sleeps at
            // most 21 times for about 1 ms each before drawing anyway.
            int wait = 20;

            // wait shortly for a running draw to finish
            while(busyFlag2.get()){
                Utils.sleep(1);
                -- wait;
                if(wait < 0){
                    break;
                }
            }

            // The screen is rebuilt only when the view matrix has moved away from previousMatrix,
            // so an unchanged view reuses what is already rendered.
            if(!previousMatrix.nearMathEquals(getShapeMatrix())){
                rebuildScreen(false, true, null);
            }

            if (edgeBitmap1 == null || edgeBitmap1.isRecycled()) {
                return;
            }

            imageCanvas.setBitmap(edgeBitmap1);
            // Clears the previous snapshot to transparent so nothing from it shows through the new
            // layers.
            imageCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            imageCanvas.save();

            if(isPdfPageMode()){
                PageInScreen pageInScreen = new PageInScreen();
                pageInScreen.first = getCurrentPageIndex();
                pageInScreen.last = getCurrentPageIndex();
                // Prepares only the current page. The flag comes from redrawEnabled when swiping
                // vertically and from horizontalSwipe otherwise.
                zoomHelper.preparePages(pageInScreen,
                        getSwipeOrientation() == SwipeOrientation.VERTICAL ? redrawEnabled : horizontalSwipe);
            }

            if (!isContinuousFixedPages()) {
                ShapeMatrix matrix = new ShapeMatrix(getShapeMatrix());
                // Moves the copied matrix by the margin: with width 1080 and widthEdgeScale 3 the
                // offset is reduced by 180 (dividing by scaleX and multiplying again cancels out),
                // and offsetY is handled the same way.
                matrix.offsetX = matrix.offsetX - getWidth() / (widthEdgeScale * 2) / matrix.scaleX * matrix.scaleX;
                matrix.offsetY = matrix.offsetY - getHeight() / (edgeScale * 2) / matrix.scaleY * matrix.scaleY;

                drawFixedPage(imageCanvas, getCurrentPage(), matrix);

            } else {
                NoteInfo noteInfo = getNoteInfo();
                // Unless the view is beyond the paper, the canvas is clipped to the union of the
                // page areas that addPageClip adds to the path, so the drawing stays inside the
                // pages.
                if (! isBeyondPaper()) {
                    Path path = new Path();

                    iterateContinuousPages(getCurrentPageIndex(), true, getShapeMatrix(), true, false,
                            (page2, matrix, index) -> addPageClip(noteInfo, path, page2, matrix, index));

                    imageCanvas.clipPath(path);
                }
                iterateContinuousPages(getCurrentPageIndex(), true, getShapeMatrix(), true, false, (page2, matrix, index) -> drawContinuousPage(imageCanvas, page2, matrix, index));
            }

            Paint paint = new Paint();
            // Anti-aliasing is off, so the bitmaps are copied pixel for pixel.
            paint.setAntiAlias(false);

            float x = getWidth() / (widthEdgeScale * 2);
            float y = getHeight() / (edgeScale * 2);
            // The background is drawn at the margin offset (x, y), the same shift that was taken
            // off the page matrices above.
            imageCanvas.drawBitmap(getBackgroundBitmap(), x, y, paint);

            if (isShowMaterials()) {
                imageCanvas.drawBitmap(getCurrentBitmap(), x, y, paint);

                // DARKEN keeps the darker of the stroke and the existing pixel, so redrawn strokes
                // darken the layers beneath without lightening them.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
                // Only Pen and ShapeTool render items are drawn again; every other material type
                // in the render list is skipped.
                for (PanelRenderer.RenderItem item : getMaterialRender().getRenderItems()) {
                    Material m = item.getMaterial();
                    if (m instanceof Pen) {
                        Pen pen = (Pen) m;

                        // The owner's matrix is wrapped in a new ShapeMatrix before it is shifted
                        // by the same margin as the pages.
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

            // The snapshot is complete; both matrices record the view it was drawn for, so a later
            // comparison can tell whether the view moved.
            cachedFlag2 = true;
            shapeMatrix.set(getShapeMatrix());
            dragMatrix.set(getShapeMatrix());

            // The first completed snapshot sets animating, which blocks further snapshots. PDF
            // mode then refreshes pages on a new thread; otherwise currentPageIndex is reset to
            // -1.
            if(! animating) {
                animating = true;

               if (isPdfPageMode()) {
                    Utils.runInNewThread(args -> refreshPdfPages(args));
               } else {
                    currentPageIndex = -1;
                }
            }
        } finally {
            // Releases the guard even after an early return or an exception, so the next call can
            // claim it.
            initingFixedDrawing.set(false);
        }
    }

    /**
     * true starts initFixedDraw; false clears animating so the next drawFixedBitmap call is not
     * blocked.
     */
    void updateFixedDraw(boolean syncPos) {
        if(syncPos) {
            initFixedDraw();
        } else {
            animating = false;
        }

    }

    /**
     * Copies the material list and then converts the full view rectangle to image coordinates. It
     * adds up getCount() of every FunPen that intersects that rectangle, so two visible FunPens
     * with counts 3 and 4 give 7.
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

    /**
     * Reads redrawEnabled, the same field drawFixedBitmap uses as its choice for vertical swipes.
     */
    boolean isVerticalSwipe() {
        return redrawEnabled;
    }

    boolean isHorizontalSwipe() {
        return horizontalSwipe;
    }

    /**
     * Each selection action is released only if it exists and then set to null, so later code sees
     * no active selection.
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

    void setNoteTitle(String title) {
        Note note = getNote();
        note.title = title;
    }

    void removeRefreshMessage() {
        messageHandler.removeMessages(4);
    }

    /**
     * Horizontal continuous mode is never vertical. Otherwise the result is vertical when not in
     * single-page view, or in single-page view when the vertical-swipe setting is on.
     */
    public boolean actualSwipeVertical() {
        boolean pdfVert = isSinglePageView();

        return ! isHorizontalContinuous() && (!pdfVert || isSwipeVerticalSetting() );
    }

    public void addAction(Page p, Action action) {
        addAction(p, action, getUserId());
    }

    /**
     * Passes NaN for both coordinates and reports success as a non-null recorder.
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
     * Records the current location only when PageHelper can supply one.
     */
    public void addLocation() {

        NoteLocation location = PageHelper.getCurrentLocation(this);
        if (location != null) {
            noteLocation.add(location);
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

    void resetPendingFlag() {
        operationPending = false;
    }

    /**
     * Busy is set before the worker thread starts, so the panel already shows as busy while
     * doBackwardLocation runs off the calling thread.
     */
    public void backwardLocation() {
        if (noteLocation.canBack()) {
            NoteLocation location = noteLocation.back();
            if(location != null){
                setBusy(true);
                Utils.runInNewThread(args -> doBackwardLocation(location, args));
            }
        }
    }

    void scheduleRefreshMessage() {
        messageHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * A locked AdvanceMaterial can never be erased. After that the eraser mode decides: onlyMark
     * allows only marks, and onlyPen allows only Pens that are not marks. Any other mode refuses
     * filters, images and texts when only-erase-stroke is on, allows everything when there is no
     * current page, and otherwise follows the page's erasable property.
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

                boolean strokeOnly = PanelSettings.isOnlyEraseStroke() && (
                        MaterialTypes.Filter.matches(material) ||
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
     * The user can act unless there is a net manager, it is in a room, the room is locked, and
     * this user is not the one who locked it.
     */
    public boolean canOperate() {
        return netManager == null
                ? true
                : (!netManager.isInRoom() ? true : (
                        !netManager.isRoomLocked() ? true : (netManager.isLocker())));
    }

    /**
     * A shared room never allows redo. In per-page mode, a queue of 3 items at position 3 has
     * nothing to redo; after one undo the position is 2 and redo becomes possible.
     */
    public boolean canRedo() {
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
            ActionQueue queue = page.actionList.getQueue();
            return queue.position < queue.items.size();
        }
    }

    public int canSwitchWithDrag(boolean up) {
        return PageHelper.canSwitchWithDrag(this, up);
    }

    /**
     * Mirrors canRedo: in per-page mode undo is possible whenever the queue position is above 0.
     */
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
            ActionQueue queue = page.actionList.getQueue();
            return queue.position > 0;
        }
    }

    /**
     * An unlocked state allows the feature at once. Otherwise the justChecked flag is consumed and
     * the result depends only on the restricted flag.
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

    public boolean canZoomPanel() {
        return currentStatus == 5 ||
                currentStatus == 4 ||
                currentStatus == 3;
    }

    public void cancelMoveAnimation() {
        moveAnimationCancelled = true;
    }

    public boolean checkAndSuitFixedPage(int pageIndex) {
        return checkAndSuitFixedPage(pageIndex, true);
    }

    public void cleanActions() {
        Page currentPage = getCurrentPage();
        if(currentPage == null){
            return;
        }

        currentPage.actionList.clear();
    }

    /**
     * Does nothing when there is no canvas; otherwise clears it to transparent and redraws the
     * screen.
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
     * Also clears the static EraseAction.mEraser, which is shared by every panel instance.
     */
    public void clearEraseAction(){
        EraseAction.mEraser = null;
        this.eraseAction = null;
    }

    public void clearFixedBitmap() {
        animating = false;
    }

    public void clearHasFixedBitmap(){
        cachedFlag2 = false;
    }

    /**
     * Fills the whole canvas black and then clips later drawing to the page area. For an extended
     * page of width 1000 with extendLeft 1 and extendRight 1, the x range runs from -1000 to 2000
     * page units, and the range is converted to screen positions with the given matrix.
     */
    public void clipCanvas(Canvas canvas, Page page, int pageIndex, ShapeMatrix matrix) {
        NoteInfo noteInfo = getNoteInfo();

        // A page counts as extended only when it belongs to this note, is extendable, and the note
        // has extension set.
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
     * Frees the pages of the current note, if there is one, and then installs an empty Note.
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
     * initialize and the temp-dir refresh run before any thread starts. Each thread is started
     * only if it is not alive; an exception from initThread.start, such as starting a thread that
     * already ran, is ignored. Returns this so calls can be chained.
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

    public int defaultPadding() {
        return (int) Utils.dpiTopixel(context, 12);
    }

    /**
     * Frees the panel first, then tears down the static PenAction state, the net manager and the
     * FunPenAction draw thread.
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

    public void drawBackgroud(RenderContext renderContext, NoteInfo info, Canvas canvas, Page page, Rect rect, ShapeMatrix matrix, boolean z,
            boolean z1) {
        PageHelper.drawBackground(this, renderContext, info, canvas, page, rect, matrix, z, z1);
    }

    /**
     * Records the time of this draw before BackgroundDrawer runs.
     */
    public void drawBackground() {
        lastDrawTime2 = Utils.currentTime();
        BackgroundDrawer.draw(this);
    }

    /**
     * A null or recycled background bitmap is skipped. With a rect, the same rect is used as
     * source and destination, so that region is copied to the same place; without one, the whole
     * bitmap is drawn at the origin.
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
     * Schedules the redraw on a new thread after the given delay instead of drawing on the
     * caller's thread.
     */
    public void drawScreenDelay(int delay) {
        Utils.runInNewThread(delay, args -> delayedDrawScreen(args));
    }

    public boolean drawingMaterial() {
        return drawingFlag.get();
    }

    void resumeHandler() {
        messageHandler.resume();
    }

    /**
     * The flag is stored in isFirstLoad.
     */
    public void enableMoveAndScale(boolean backgroundEnabled) {
        isFirstLoad = backgroundEnabled;
    }

    public boolean enterTemplateEditingMode(boolean pushHistory, String noteId, String pageUuid) throws Exception {
        return lastNoteManager.enterTemplateEditing(pushHistory, noteId, pageUuid);
    }

    public boolean exitTemplateEditingMode(boolean pushHistory) throws Exception {
        return lastNoteManager.exitTemplateEditing(pushHistory);
    }

    void removeSyncMessage(){
        messageHandler.removeMessages(7);
    }

    public int findSuitPage(int page, float oldTopPos, float oldBottomPos) {
        return PageHelper.findSuitPage(this, page, oldTopPos, oldBottomPos);
    }

    /**
     * Mirrors backwardLocation: busy is set before doForwardLocation starts on a new thread.
     */
    public void forwardLocation() {
        if (noteLocation.canForward()) {
            NoteLocation location = noteLocation.forward();
            if(location != null){
                setBusy(true);
                Utils.runInNewThread(args -> doForwardLocation(location, args));
            }
        }
    }

    /**
     * When keepStatus is set, a running move animation is cancelled and given about 30 ms before
     * the bitmaps it might use are recycled.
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
            // The recycle runs under the backgroundCanvas lock, so it cannot overlap other code
            // that synchronizes on that canvas.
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

        // A panel without a main panel owns its pages: it frees every action, releases each page,
        // and empties the page list. A side panel only unlinks itself from its main panel and
        // stops the FunPen draw thread if the main panel has link zoom.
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

        // Done last: the panel is removed from the opened list, marked as freeing, and its
        // recorder is released.
        removeOpenedPanel(this);
        freeing = true;
        documentRecorder.release();
    }

}
