/*
 * Manages a drawing board: its zoom and pan matrix, its pages, its undo queue, the media it
 * inserts and its animated moves between views. Most drawing, page and file work is passed to
 * PageHelper, ClipHelper, the material and background managers, and lastNoteManager, with this
 * class passed in so they can read its state. Timed work goes through messageHandler as numbered
 * messages. Rebuild workers are stopped through shared flags. moveAnimation sets the animating and
 * moveInProgress flags and calls beginMoveAnimation first; the end of the animation clears them
 * again and calls endMoveAnimation from a background thread.
 */
package com.obtenor.paint.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.AddMaterialAction;
import com.obtenor.paint.action.CleanAction;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.io.ActionRouter;
import com.obtenor.paint.drawable.AdvanceMaterial;
import com.obtenor.paint.drawable.AudioRecorder;
import com.obtenor.paint.drawable.GifImage;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.utils.Utils;

import e.f.b.v.c_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PanelManager {
    static List<PanelManager> instances;

    /**
     * Holds only a stop flag. stopRebuildScreen(true) sets it on every entry in
     * rebuildScreenThreads while holding that list's lock.
     */
    public static class RebuildScreenThread
    {
        boolean stop = false;
    }
    private static boolean globalEnabled;
    private static String customer;

    private View board = null;

    private boolean pendingRedraw = false;
    boolean animating = false;
    /**
     * Set as a side effect of getAdjustPage() and read by finishMove. A value below 0 means no
     * page switch is applied.
     */
    int adjustedPageIndex;
    /**
     * Reset to false at the start of every moveAnimation. When it is true at the end,
     * onAnimationEnd still clamps the scale and sets the zoom level, but skips page adjustment and
     * finishMove.
     */
    private boolean moveAnimationCancelled = false;
    private boolean redrawEnabled = true;
    Bitmap cacheBitmap;

    private boolean supportSizeErase = false;
    private boolean busy = false;
    private NoteUserData noteUserData = new NoteUserData();

    private boolean backgroundCleared;
    private int minAutoShapeDistance = 15;
    private boolean freeing = false;
    private int maxStep = 50;
    private boolean drawEnabled = true;
    private SurfaceHolder surfaceHolder = null;
    private boolean fixedDrawing = false;
    ActionRouter pageDrawer = new ActionRouter(this);

    private WorkMode workMode;
    private PenTimingConfig actionManager = null;

    private HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;
    private boolean autoShape = false;

    private SelectionManager drawingController = null;
    
    private MaterialManager materialManager = null;

    private MaterialRender materialRender = null;
    public List<RebuildScreenThread> rebuildScreenThreads;
    private BackgroundManager backgroundManager = null;

    /**
     * onAnimationEnd sets its zoom level to 1 or 2, based on how tall the starting page appears on
     * screen.
     */
    private ActionHistory zoomHelper = new ActionHistory(this);

    OnActionChangedListener actionChangedListener = null;
    private List<OnModeChangedListener> modeChangedListeners = new ArrayList<OnModeChangedListener>();

    private LastNoteManager lastNoteManager = new LastNoteManager(this);
    private boolean disableAutoShape = false;

    private Context context = null;

    private int viewWidth = 0;
    private int viewHeight = 0;
    private boolean touchMoved = false;

    /**
     * Created lazily by getEraseAction(true) and shared by later callers until it is replaced.
     */
    EraseAction eraseAction = null;
    /**
     * onAnimationEnd reads this field: while it equals 4, moveInProgress stays TRUE after a move.
     */
    private int currentStatus = 5;

    /**
     * When a move asks for snapping, a target X that lands within twice the offset threshold (in
     * screen units) of this value is replaced by it.
     */
    private float snapOffsetX = 0.0F;

    private boolean suspended = false;
    private int pendingPageIndex = -1;
    private int lastPageIndex = -1;
    /**
     * startOffsetY, startOffsetX and startScale record the view matrix at the moment a move
     * animation begins. animationOffset is reset to 0 at that point.
     */
    private float startOffsetY = 0.0F;
    private float startOffsetX = 0.0F;
    private float startScale = 0.0F;
    private float animationOffset = 0.0F;
    private float edgeDistance = 20.0F;
    boolean rebuildStopped = false;
    private boolean backgroundEnabled = true;
    private boolean previewEnabled = true;
    private boolean cacheEnabled = true;
    /**
     * Null until the first move. It is TRUE while a move animation runs. At the end it becomes
     * FALSE only if no touch is active and currentStatus is not 4.
     */
    Boolean moveInProgress;

    PanelMessageHandler messageHandler;
    
    int defaultMaxStep = 50;

    public enum PenType {
        @c_2("0") TYPE_STEEL_PEN,
        @c_2("1") TYPE_NITE_WRITER,
        @c_2("2") TYPE_BRUSH,
        @c_2("3") TYPE_LASER,
        @c_2("4") TYPE_LASER_LINE;

        /**
         * Maps a stored int back to a pen type. Any value outside 1 to 4 falls back to the steel
         * pen, so get(7) and get(-1) both return TYPE_STEEL_PEN.
         */
        public static PenType get(int value)
        {
            switch (value)
            {
                case 4:
                    return TYPE_LASER_LINE;
                case 3:
                    return TYPE_LASER;
                case 2:
                    return TYPE_BRUSH;
                case 1:
                    return TYPE_NITE_WRITER;
                default:
                    return TYPE_STEEL_PEN;
            }
        }

        /**
         * Inverse of get: every constant returns its own code, so get(t.toValue()) == t for all
         * five types.
         */
        public int toValue()
        {
            if (this == TYPE_BRUSH)
                return 2;
            else
            if (this == TYPE_NITE_WRITER)
                return 1;
            else
            if (this == TYPE_LASER)
                return 3;
            else if(this == TYPE_LASER_LINE)
                return 4;

            return 0;
        }
    }

    /**
     * Changing the mode through setWorkMode also notifies NoteChangeNotifier.
     */
    public enum WorkMode {
        normal, templateEditing, reading
    }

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

    private OnUpgradeProListener upgradeProListener;

    /**
     * Calls onReset on each registered page-change listener, in list order.
     */
    public void updateNote()
    {
        for (OnNotePageChanged notePageChanged : notePageChangedListeners)
        {
            notePageChanged.onReset();
        }
    }

    /**
     * Writes the info to the path of the note that is currently open.
     */
    public boolean updateNoteInfo(NoteInfo noteInfo)
    {
        return updateNoteInfo(noteInfo, getNotePath());
    }

    NoteLocation2 noteLocation;
    private NoteLocationListener noteLocationListener;

    public interface NoteLocationListener {
        void onChanged(NoteLocation2 location);
    }

    /**
     * Does nothing when no listener is registered. Otherwise it passes on the current noteLocation
     * as stored.
     */
    public void updateNoteLocation()
    {
        if (noteLocationListener != null)
        {
            noteLocationListener.onChanged(noteLocation);
        }
    }

    /**
     * In the normal case, posts message 24 with a 20 ms delay. When disposing, it flags every
     * registered rebuild worker to stop under the list's lock and marks the background as cleared.
     * In both cases any pending message 22 is dropped.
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

            // Only reached when isDispose is true, so this always stores true.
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
     * Needs both a listener and a user manager, or it returns without change. The tracker is first
     * seeded from the user's own pro state. The flag is saved and the listener told only when
     * ProStateTracker.verify accepts this panel.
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
     * True only while painting with either laser pen type.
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
     * Records an action for page on the undo queue. It snapshots the queue before adding, binds
     * the action to the page's current layer, marks the page dirty and decides whether the redo
     * history survives. It then trims the queue to getMaxStep() using the snapshot and notifies
     * listeners. Erase actions also clear the selection on the other panel and redraw it.
     */
    public void addAction(Page page,
                   Action action,
                   String reason
                   )
    {
        if (page == null)
            return;

        final ActionQueue queue = getActions();
        // The copy is taken before the new action is added, so trimActions can compare the queue
        // before and after.
        ArrayList oldActions = new ArrayList<>(queue.actions);

        action.page = page;
        action.layer = page.getCurrentLayer();
        action.layerIndex = getCurrentLayerIndex();

        page.setDirty(true);

        boolean isFreehand = false;
        MotionEvent motionEvent = actionManager.getCurrentEvent();
        // Tap detection only applies to a pen action holding exactly one material, and only while
        // a current motion event exists.
        if (motionEvent != null && action instanceof PenAction && action.materials.size() == 1) {
            // Time since the finger went down, in event-time milliseconds.
            long lenTime = motionEvent.getEventTime() - motionEvent.getDownTime();

            Material p = action.materials.get(0);
            if (p instanceof Pen)
            {
                Pen pen = (Pen) p;
                // A stroke counts as a tap when it has at most 40 points and no two neighbouring
                // points are more than 2 dp apart. For example, 10 points 1 dp apart drawn in 150
                // ms qualify, and the redo history is kept.
                if (pen.getPointCount() <= 40) {
                    boolean flatUp = true;
                    for (int i  = 1; i < pen.getPointCount(); i++) {
                        if (Utils.pointDistance(pen.getPoint(i - 1), pen.getPoint(i)) > Utils.dpiTopixel(context, 2)
                        ) {
                            flatUp = false;
                            break;
                        }
                    }

                    // a short tap that barely moved
                    if (flatUp && lenTime < 220) {
                        if (!queue.isPending()) {
                            queue.markPending();
                        }

                        // Removing before re-posting leaves a single message 20 pending. Its 500
                        // ms delay restarts from the latest tap.
                        messageHandler.removeMessages(20);
                        messageHandler.sendEmptyMessageDelayed(20, 500);

                        isFreehand = true;
                    }
                }
            }
        }

        // Any action that is not such a tap discards the redo history.
        if (!isFreehand) {
            queue.clearRedo();
        }
        queue.add(action);

        trimActions(getMaxStep(), oldActions);

        triggerActionChanged();

        // An erase on this panel also affects the selection shown by the paired panel, so that
        // panel is cleared and redrawn.
        if (action instanceof EraseAction) {

            PanelManager otherPanelManager = getOtherPanelManager();
            if (otherPanelManager != null) {
                otherPanelManager.clearSelection();
                otherPanelManager.reDraw();
            }
        }
    }
    
    /**
     * Delegates with null for the second argument.
     */
    public Bitmap getSuitBitmap(int orientation, int width, int height, boolean autosize, boolean isThumbnail)
    {
        return getSuitBitmap(orientation, null, width, height, autosize, isThumbnail);
    }

    void setWorkMode(WorkMode value)
    {
        this.workMode = value;
        NoteChangeNotifier.notifyWorkModeChanged(this);
    }

    /**
     * 3 dp converted to pixels for the current display.
     */
    float getThreePixel()
    {
        return Utils.dpiTopixel(context, 3.0F);
    }
    
    public void unselectAll()
    {
        clearSelection();
    }

    public interface OnNotePageChanged {
        void onReset();
        void onChanged(boolean resetScroll);
    }

    private List<PanelManager.OnNotePageChanged> notePageChangedListeners;

    /**
     * When checkLock is set, locked advanced materials are refused. In selection type 1, only pens
     * that are not marks qualify. In any other type, the answer depends on the current page's
     * current layer instead: no page means false, and no layer or an editable layer means true.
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
        Page.Layer layer = currentPage.getCurrentLayer();
        return layer == null || layer.editable;
    }
    return material instanceof Pen && !material.isMark();
}

    public boolean undo(boolean inDoubleModalView)
    {
       return PageHelper.undo(this, inDoubleModalView);
    }

    /**
     * Returns null when the audio file does not exist or no page fits the position. A NaN in
     * either coordinate places the recorder at the centre of the view. The screen point is
     * converted to page coordinates through that page's matrix before the recorder is added and
     * its padded area redrawn.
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


    // Only the offsets are set, so the transform moves the recorder to the point without scaling
    // it.
    ShapeMatrix shapeMatrix = new ShapeMatrix();
    shapeMatrix.offsetX = toImagePosX(posX, page.getMatrix(this));
    shapeMatrix.offsetY = toImagePosY(posY, page.getMatrix(this));
    audioRecorder.doTransform(shapeMatrix);
    materialManager.addMaterial(action, audioRecorder, false, null);

    triggerActionChanged();

    reDrawWidthPadding(audioRecorder.rect());

    return audioRecorder;

}

    /**
     * Same placement steps as addAudio, for an animated image; false means the file was missing or
     * no page was found.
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

    materialManager.addMaterial(action, gifImage, false, null);

    triggerActionChanged();

    reDrawWidthPadding(gifImage.rect());

    return true;
}

    public int findSuitPage(int defaultPageIndex, Material material){
        return PageHelper.findSuitPage(this, defaultPageIndex, material);
    }

    /**
     * Scales a page X and subtracts the canvas width. For example, pageX 100 at scale 2 with
     * canvasWidth 50 gives 150.
     */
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

    /**
     * Y version of getOffsetX: 100 at scale 2 minus 50 gives 150.
     */
    public float getOffsetY(float pageY, float canvasHeight, ShapeMatrix shapeMatrix) {
        return pageY * shapeMatrix.getScaleY() - canvasHeight;
    }

    public boolean checkAndSuitFixedPage(int pageIndex, boolean syncScroll) {
        return PageHelper.checkAndSuitFixedPage(this, pageIndex, syncScroll);
    }

    /**
     * With newInstance false this only returns the existing action, which may be null.
     */
    public EraseAction getEraseAction(boolean newInstance)
    {
        if (newInstance && eraseAction == null)
            eraseAction = new EraseAction();
        return eraseAction;
    }

    /**
     * Clears the board, then records a CleanAction only if the current page still has materials.
     * It applies the action at once, resets the shared pen canvas, redraws in continuous
     * fixed-page mode and, when background is set, raises event 3.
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

    public void drawScreen(Rect rect)
    {
        drawScreenArea(rect, false);
    }

    public boolean exitTemplateEditingMode(String path, boolean save) throws Exception
    {
        return lastNoteManager.exitTemplateEditingMode(path, save);
    }

    /**
     * Returns null outside fixed-page mode or for a null page. Otherwise it loads the page if
     * needed and maps its corners, (0, 0) and (page width, fixed page height), to screen space
     * through matrix.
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

    /**
     * Each restore must match an earlier save on this canvas, as Canvas requires. In fixed-page
     * mode, no restore happens while the current page is null.
     */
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

    /**
     * Delegates to the two-argument overload.
     */
    public float getFixedPageHeight(Document2 document, Page page, int scale)
    {
        return getFixedPageHeight(document, page);
    }

    /**
     * Delegates to the two-argument overload.
     */
    public float getFixedPageWidth(Document2 document, Page page, int scale)
    {
        return getFixedPageWidth(document, page);
    }

    /**
     * Uses the current document and note info, with null for both optional arguments.
     */
    public Bitmap getLayerPreview(Page page, int layerIndex, Bitmap scratch, int pageIndex, int scale, int previewType, int width, int height, int quality, int previewQuality)
    {
        return getLayerPreview(getCurrentDocument(), getNoteInfo(), page,  layerIndex, null, scratch,  pageIndex, scale,  previewType,  width,  height,  quality, null, previewQuality);
    }

    public NoteInfo getNoteInfo(String notePath) {
        return NoteFileHelper.readNoteInfo(notePath);
    }

    /**
     * Requests the whole page: the region runs from (0, 0) to the page's width and height,
     * truncated to ints.
     */
    public Bitmap getPagePreview(Page page, int pageIndex, Bitmap bitmap, int width, int height)
    {
        PageInfo info = page.pageInfo;
        return getPagePreview(page, pageIndex, bitmap, width, height, 0, 0, (int) info.width, (int) info.height);
    }

    /**
     * Fits the page to the last stored view size.
     */
    public ShapeMatrix getSuitFixedPageMatrix(Document2 document, Page page, int pageIndex)
    {
        return getSuitFixedPageMatrix(document, page, pageIndex, viewWidth, viewHeight);
    }

    public Image insertImage(Bitmap bitmap, boolean autoScale, float x, float y)
    {
        return insertImage(bitmap, autoScale, x, y, null);
    }

    /**
     * Delegates with the eighth argument fixed to true and the last to false.
     */
    public Text insertText(String text, float x, float y, float textSize, boolean select, boolean center, boolean addAction)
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
     * Image pages never count. Document pages always count, and so does any other page with a
     * docIndex of 0 or more. A docIndex of -1 or null does not count.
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

    public boolean jumpToMaterial(String notePath, String materialId, int pageIndex, boolean animate)
    {
        return PageHelper.jumpToMaterial(this, notePath, materialId, pageIndex, animate, null, null);
    }

    /**
     * Animates the view from one offset and scale to another. A change under 1 unit on both axes
     * with a scale change under 0.001 is skipped entirely. Per-frame updates are done by
     * MoveAnimationListener; the end listener clamps the scale, settles the page and finishes
     * redrawing on a new thread.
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

        if (isSelected()) {
            // The selection is refreshed on the UI thread after 100 ms.
            Utils.runInUIThread(100, o -> refreshSelection(o));
        }
        setAnimating(true);
        // Drops any pending message 18 before the move starts.
        messageHandler.removeMessages(18);

        ValueAnimator animator;
        if (interpolator == null) {
            // The default curve decelerates harder after a fling (factor 3) than otherwise (factor
            // 2). A supplied interpolator starts from 0.005 instead of 0.01.
            animator = ValueAnimator.ofFloat(0.01F, 1.0F);
            animator.setInterpolator(new DecelerateInterpolator(actionManager.isFling() ? 3.0F : 2.0F));
        } else {
            animator = ValueAnimator.ofFloat(0.005F, 1.0F);
            animator.setInterpolator(interpolator);
        }

        boolean actualSwipeVertical = actualSwipeVertical();
        // With no duration given, a pure move lasts 600 ms plus 0.7 ms per unit along the swipe
        // axis, so deltaY 400 on a vertical swipe gives 880 ms. Any scale change lasts 200 ms.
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
        // The deadline passed to the listener falls 500 ms before the animation ends.
        long endTime = Utils.currentTime() + animationDuration - 500L;
        boolean largeScaleChange = Math.abs(deltaScale) > 0.3;
        // Long moves (over 800 ms) or scale changes above 0.3 stop screen rebuilding with a
        // delayed message, not by disposing the workers.
        if (animationDuration > 800L || largeScaleChange) {
            stopRebuildScreen(false);
        }

        float halfHeight = toImageWidth(getHeight() / 2.0F);
        beginMoveAnimation();
        moveAnimationCancelled = false;
        initFixedDraw();
        moveInProgress = Boolean.TRUE;

        Page startPage = getCurrentPage();
        // Without a current page, the move is ended at once so the begin and end calls stay
        // paired.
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

        // The last two arguments are bands at one eighth and seven eighths of the view height.
        MoveAnimationListener updateListener = new MoveAnimationListener(this, animator, fromY, deltaY, endTime, toY,
                halfHeight, alignPage, startPage, fromX, deltaX, scaling, fromScale, deltaScale, actualSwipeVertical,
                movingDown, height / 8.0F, height * 7.0F / 8.0F);
        ValueAnimator valueAnimator = animator;
        valueAnimator.addUpdateListener(updateListener);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            // Runs on a worker thread. Page adjustment and redraw happen only if the page has not
            // changed meanwhile, or in continuous fixed-page mode. The background is redrawn only
            // if the same note is still open. The finally block ends the move and draws the screen
            // even when a step throws.
            private void finishMove(Page page, Note currentNote, Object o) throws Exception {
                try {
                    if (PanelManager.this.getCurrentPage() == page || PanelManager.this.isContinuousFixedPages()) {
                        if (PanelManager.this.isSinglePageView()) {
                            PanelManager.this.getAdjustPage();
                            PanelManager manager = PanelManager.this;
                            if (manager.adjustedPageIndex >= 0) {
                                int currentPageIndex = manager.getCurrentPageIndex();
                                PanelManager manager1 = PanelManager.this;
                                int pageIndex = manager1.adjustedPageIndex;
                                if (currentPageIndex != pageIndex) {
                                    // In single-page view, switches to the adjusted page only when
                                    // it differs from the current one.
                                    manager1.setPageIndexOnly(pageIndex,
                                            manager1.getPage(pageIndex).getMatrix(PanelManager.this));
                                }
                            }
                            PanelManager.this.triggerPageChangeEvent(false);
                        }
                        PanelManager.this.redrawContent(true, true, null);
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

            // Clamps the scale into [getMinScale(), getMaxScale()] and clears animating. It then
            // sets the zoom level to 1 if the starting page's height maps to less than 90% of the
            // view height, else 2. For example, a page showing 800 px tall on a 1000 px view gives
            // level 1.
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
                if (PanelManager.this.moveAnimationCancelled) {
                    return;
                }
                PanelManager.this.getAdjustPage();
                if (PanelManager.this.isContinuousFixedPages()) {
                    PanelManager manager = PanelManager.this;
                    manager.checkAndSuitFixedPage(manager.getCurrentPageIndex());
                }
                Utils.runInNewThread(o -> finishMove(startPage, note, o));
                // While a touch is active or currentStatus is 4, moveInProgress stays TRUE.
                if (!PanelManager.this.isTouching() && PanelManager.this.currentStatus != 4) {
                    PanelManager.this.moveInProgress = Boolean.FALSE;
                }
                valueAnimator.cancel();
                // A selection that existed during the move is released again at its new position.
                if (PanelManager.this.isSelected()) {
                    PanelManager manager = PanelManager.this;
                    manager.handleSelectedRelease(manager.drawingController.getSelection());
                }
            }
        });
        valueAnimator.start();
    }

    /**
     * Always passes true as the second flag.
     */
    public void reDraw(Rect redrawDirty, boolean background)
    {
        redrawContent(background, true, redrawDirty);
    }

    public void resetBoard(boolean fixCoordinate)
    {
        PageHelper.resetBoard(this, fixCoordinate, true);
    }

    /**
     * Returns -1 when the scale is out of range and force is false, otherwise 0. It writes the
     * scale to both axes, then handles the page cache in free mode, or stores the matrix in the
     * note info in fixed-page mode. Listeners and NoteChangeNotifier are then told of the change.
     */
    public int scale(float scale, boolean force)
    {
        if (!force && (scale < getMinScale() ||  scale > getMaxScale()))
             return -1;

        ShapeMatrix shapeMatrix = getShapeMatrix();
        shapeMatrix.scaleX = scale;
        shapeMatrix.scaleY = scale;

        if (!isFixedPageMode()) {
            // On a bounded background, an edge whose page origin maps more than 1 pixel inside the
            // screen has that axis offset reset to 0.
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
                // The new scale is already written, but this early return skips the scale-change
                // notifications.
                return 0;
            }

            // A dirty panel whose page holds a valid cache keeps that cache. Otherwise the note is
            // marked dirty and the page's cache is invalidated so it is rebuilt at the new scale.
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
            // Fixed-page mode stores the matrix in the note info instead of touching any page
            // cache.
            getNoteInfo().setShapeMatrix(getShapeMatrix());
            setNoteDirtyOnly(true);
        }

        handleOnScaleChanged();
        NoteChangeNotifier.notifyScaleChanged(this);
        return 0;
    }
}
