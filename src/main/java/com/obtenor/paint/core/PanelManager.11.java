/*
 * Coordinates one drawing panel: it switches the panel's mode and pen status, converts between
 * screen and image coordinates through a ShapeMatrix, sizes and clips fixed pages, and hands
 * image, text and preview work to helper classes. The mode, currentStatus and penColor fields are
 * the shared state that most methods read or guard on. A panel can be linked to another panel:
 * setMode mirrors itself onto it, and getMinScale reads it. Page switches go through
 * triggerPageChangeEvent, which resets per-page state and then queues a delayed message 15 on
 * messageHandler.
 */
package com.obtenor.paint.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.widget.Toast;
import com.obtenor.paint.action.CleanAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.EraseMaterialAction;
import com.obtenor.paint.action.MoveAndZoomAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.io.DisplaySettings;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.libreoffice.paint.drawable.OfficeMaterial;

public class PanelManager {
    /**
     * Distance in dp, converted to pixels in offsetRelative; a single pan step larger than this on
     * either axis is dropped rather than clamped.
     */
    public static float MAX_MOVE_DISTANCE;
    /**
     * setMode reads row 0 as eraser width (column 0) and height (column 1) when entering mode 1,
     * so that row must hold two values before then.
     */
    static float[][] eraseSize;
    static List<PanelManager> instances;
    Bitmap cachedBitmap;
    EraseMaterialAction eraseMaterialAction;
    private boolean autoShape = false;
    private boolean drawingEnabled = false;
    private AtomicBoolean busyFlag = new AtomicBoolean(false);
    private boolean fixedDrawing = false;
    private HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;
    private boolean canvasDirty = false;
    private OnSelectMoveListener selectMoveListener = null;
    private boolean limitMoveDistance = true;
    /**
     * Lower zoom bound that getMinScale returns in fixed-page mode; scaleThreshold is returned in
     * other layouts.
     */
    public float MIN_SCALE_SIZE = 0.33f;
    private float scaleThreshold = 0.2f;
    /**
     * Replaced by setStatus; the default 5 is also the status that turns the draw selector on.
     */
    private int currentStatus = 5;//当前画笔状态
    /**
     * Set by setStatus to the current X offset when switching to status 4.
     */
    private float minScale = 0.0f;

    private List<OnStatusChangedListener> statusListeners = new ArrayList<>();
    private OnPageChangedListener pageChangedListener = null;
    private boolean surfaceReady = false;

    private SurfaceHolder surfaceHolder = null;
    /**
     * Valid values are 0 to 8; setMode rejects anything else.
     */
    private int mode = 0;//当前面板处于的模式

    PanelNetManager netManager = null;// 网络操作的类
    private PenTimingConfig penTimingConfig = null;
    private SelectionManager selectionManager = null;
    private OverlayRender overlayRender = null;
    private boolean supportLongPressedSelected = true;

    private Context context = null;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Gives the page size of document pages whose pageInfo has no positive size.
     */
    DisplaySettings documentRecorder = new DisplaySettings(this);

    EraseAction eraseAction = null;//橡皮擦
    private int subPenType = 0;
    private float touchSlop = 20.0F;

    PendingTouch fingerMotion = new PendingTouch();

    private int touchDownPageIndex = 0;
    /**
     * When non-null, triggerPageChangeEvent also informs NoteChangeListeners; when
     * mainPanelManager is non-null, the page listener is skipped.
     */
    public PanelManager sidePanelManager;//侧面板
    public PanelManager mainPanelManager;
    private List<OnPenColorChangedListener> penColorListeners = new ArrayList<>();
    private int penColor;//画笔颜色

    PanelMessageHandler messageHandler;
    DocumentSelectAction documentSelectAction;

    /**
     * Target area and scale handed to the getSuitBitmap helpers.
     */
    public static class MoveShape {
        public Rect rect = new Rect();
        public float scale;

        @Override
        public String toString() {
            return "MoveShape: "+rect+", scale: "+scale;
        }
    }

    public interface OnPenColorChangedListener {
        void onPenColorChanged(int color);
    }

    public interface OnPageChangedListener {
        void onPageChanged(PanelManager manager, int index);
    }

    public interface OnSelectMoveListener {

        void onSelectMove(Rect rect);
        void onSelectDown();
        void onSelectArea(Rect rect);
        void onSelectRelease(Rect rect);
        void onSelectText(Rect rect, String text, boolean choose);
        void onContentMenu(float x, float y);
        void hideContentMenu();
    }

    /**
     * The nodirty argument is the value written to the note's dirty flag, and modified is set to
     * true on every call. The current page and its preview are marked dirty only when nodirty is
     * true. notifyDirty fires only on a change from clean to dirty with notify set: for example,
     * oldDirty false, nodirty true and notify true give notifyDirty(false).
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
            notifyDirty(false);
        }
    }

    /**
     * Returns true with no side effects when the mode is already set. Returns false for a mode
     * outside 0 to 8 or while an operation runs. Otherwise the old mode is torn down before the
     * new one is stored, and then the network, the listeners and the linked panel are told.
     */
    public boolean setMode(int mode, boolean UpdateNetwork, boolean toBottom) {
        int oldMode = this.mode;
        if (oldMode == mode) {
            return true;
        } else if (mode < 0 || mode >= 9 || isOperating()) {
            return false;
        } else {
            // Pending auto text conversion is flushed on leaving any nonzero mode, so strokes are
            // converted before the mode changes.
            if (this.mode != 0 && isAutoCovertToText()) {
                getMessageHandler().flushAutoConvert();
            }

            // Leaving selection mode 3 releases the selection, the move/zoom action and the
            // highlight while this.mode still reads 3.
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
            // i holds the new mode, which is used for the eraser size and sent as network event
            // 14.
            int i = this.mode;
            if (i == 1) {
                EraseAction.width = (int) eraseSize[0][0];
                EraseAction.height = (int) eraseSize[0][1];
            }
            if (UpdateNetwork) {
                handleEventListener(14, null, i);
            }

            if (toBottom) {
                onModeChanged(oldMode, this.mode);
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
     * Uses the in-memory NoteInfo when the path is the open note, and otherwise loads it by path;
     * a missing info returns false. Each rename raises usn by one. The list helper and the
     * background task run whatever updateNoteInfo returns, and only that result is returned.
     */
    public boolean setNoteName(String notePath, String title) {
        boolean localAvail = notePath.equals(getNotePath());
        NoteInfo info = localAvail ? getNoteInfo() : getNoteInfo(notePath);
        if (info == null) return false;
        info.name = title;
        info.setUsn(info.getUsn() + 1L);
        boolean result = updateNoteInfo(info, notePath);

        NoteListHelper.ListHelper.onNoteInfoUpdated(info);

        // The note task for this path runs on a new thread, so this method returns without waiting
        // for it.
        Utils.runInNewThread(value -> runNoteTask(notePath, value));

        if (localAvail) {
            updateNoteIndex();
        }
        return result;
    }

    public boolean setStatus(int status, boolean isCity) {
        if (!isCity) {
            if (status == currentStatus || isOperating()) {
                return false;
            }
        }

        // Leaving status 7 removes the material eraser's drawable from the overlay.
        if (currentStatus == 7 && eraseMaterialAction != null) {
            overlayRender.getDrawables().remove(eraseMaterialAction.getErase());
        }

        // Auto-convert is flushed unless the new status is 5 or 0.
        if (status != 5 && status != 0 && isAutoCovertToText()) {
            getMessageHandler().flushAutoConvert();
        }

        if (status == 4) {
            minScale = getOffsetX();
        }

        // Leaving status 2 resets pen timing and clears the erase action's state.
        if (currentStatus == 2) {
            penTimingConfig.setNeedReset(true);
            if (eraseAction != null) {
                eraseAction.clearStatus();
            }
        }
        // Reached with an equal status only when isCity is true, after the cleanup above.
        if (status == currentStatus) {
            return true;
        }
        if(isShapeTool(status)){
            enableShapeMode(true);
        }
        PenAction action = getCurrentPenAction();
        if (isCity) {
            currentStatus = status;
        }
        if (status != 0 && action != null) {
            action.clearStatus();
        }
        // In continuous fixed-page layouts, statuses 11, 12, 6, 2 and 7 move to the touched page;
        // status 6 prefers the selected page when there is one.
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
            // Statuses 3 and 4 release the working canvas, and status 5 turns on the draw
            // selector.
            if (status != 4 && status != 3) {
                if (status == 5) {
                    setDrawSelector(true);
                }
            } else {
                releaseWorkingCanvas();
            }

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

    /**
     * Toast.makeText needs the UI thread; showTostOnUi posts the work there instead.
     */
    public void showTost(String tos) {
        Toast.makeText(getContext(), tos, Toast.LENGTH_SHORT).show();
    }

    public void showTostOnUi(String tos) {
        Utils.runInUIThread(value -> {
            showToast(tos, value);
        });
    }

    /**
     * Screen to image is (offset + x) / scale: with offsetX 100, scaleX 2 and x 50 the result is
     * 75. There is no null check here, unlike toScreenPosX.
     */
    public float toImagePosX(float x, ShapeMatrix sm) {
        return (sm.offsetX + x) / sm.scaleX;
    }
    public float toImagePosY(float y, ShapeMatrix sm) {
        return (sm.offsetY + y) / sm.scaleY;
    }
    /**
     * Scales a length only; no offset is applied.
     */
    public float toImageWidth(float toImageWidth, ShapeMatrix sm) {
        return toImageWidth / sm.scaleX;
    }

    /**
     * Inverse of toImagePosX: 75 * 2 - 100 = 50. A null matrix returns x unchanged.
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
     * Only a main panel (mainPanelManager null) calls the page listener. The office material list
     * is rebuilt from the new page's materials, the selection is cancelled, and page state and
     * handwriting recognition are reset.
     */
    public void triggerPageChangeEvent(boolean toBottom) {
        if (mainPanelManager == null) {
            OnPageChangedListener listener = pageChangedListener;
            if (listener != null) {
                listener.onPageChanged(this, getCurrentPageIndex());
            }
        }

        PenAction.resetCanvas();

        // The loop runs over a copy, so clearing and refilling the office list cannot disturb the
        // list being read.
        List<Material> tempMaterials = new ArrayList<>(getMaterials());

        getOldOfficeManager().getOfficeMaterials().clear();
        for (Material officeM: tempMaterials) {
            if (officeM instanceof OfficeMaterial) {
                getOldOfficeManager().getOfficeMaterials().add((OfficeMaterial) officeM);
            }
        }

        if (isSelected()) {
            selectionManager.cancelSelection();
        }

        resetPageState();
        setNoteDirtyOnly(true);

        getHandWriteAi().reset();
        if(sidePanelManager!=null) NoteChangeListeners.onPageChanged(this);

        if (toBottom) {
            notifyPageSwitched();
            // Removing pending messages first means quick page flips leave one delayed message 15,
            // sent after 60 ms.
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
        renderScreen(shape, drawText);
    }
    /**
     * Apart from the null check, the page is not consulted; the note's first document is returned,
     * or null when the note has none.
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
     * A null page gives 842. If pageInfo has a positive height and either side is below
     * minPageWidth, pageInfo itself is changed. When height is less than width, only height
     * becomes the minimum; otherwise both sides are scaled so the width reaches it. For example,
     * width 100, height 300 and min 200 become width 200 and height 600. Pages without a usable
     * pageInfo size use the document size, or A4 with its sides swapped for landscape.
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
     * Mirror of getFixedPageHeight with the roles swapped. A null page gives 595. With width 300,
     * height 100 and min 200, the else branch scales by 200/100, giving width 600 and height 200.
     * Landscape pages without a usable size return the A4 height as the width.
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
        return LayerPreviewHelper.getLayerPreview(this, document, noteInfo, page, pageNumber, canvas, b, drawWidth, drawHeight, pageLeft, pageTop, pageWidth, pageHeight, sm, mode);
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
     * True only for document-type pages that have a docIndex and whose backgroundMode is not the
     * pdf background ordinal.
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

    public void reDraw(boolean animation) {
        doReDraw(animation);
    }

    /**
     * Widens the rect by the default padding converted to image units; a null rect is passed on as
     * null.
     */
    public void reDrawWidthPadding(Rect rect) {
        reDrawArea(true, true,
                rect == null ? null : PanelUtils.rectAddWidth(rect, (int) toImageWidth(defaultPadding())));
    }

    public void drawBackground(Canvas c, Page page, Rect shape) {
        drawBackgroud(getCurrentDocument(), getNoteInfo(), c, page, shape, page.getShapeMatrix(this), false, false);
    }

    public void drawScreen(Rect shape, boolean drawText, boolean drawBackground) {
        renderScreenLayers(shape, drawText, drawBackground);
    }

    /**
     * A linked zoom on the other panel pins the minimum to 1.0. Single-page view uses the current
     * page's own limit. Otherwise the result depends on fixed-page mode.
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
        return MaterialLinkHelper.getPagePreview(this, document, noteInfo, page, pageNumber, canvas, bitmap, drawWidth, drawHeight, pageLeft, pageTop, pageWidth, pageHeight, matrix);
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
     * Tries a bitmap at twice the view size first, and falls back to the plain view size when that
     * returns null.
     */
    public Bitmap getSuitBitmap(int screenNum, boolean cache, Bitmap bitmap, MoveShape moveShape) {
        Bitmap suitBitmap = getSuitBitmap(screenNum, cache, bitmap, (int)(viewWidth* 2.0F), (int)(viewHeight* 2.0F), moveShape);

        return suitBitmap==null?getSuitBitmap(screenNum, cache, bitmap, viewWidth, viewHeight, moveShape):suitBitmap;
    }

    public boolean insertImage(String path, boolean autoFitSize, boolean recordAction) {
        return insertImage(path, autoFitSize, recordAction, 0.0f, 0.0f);
    }

    /**
     * Skipped while an operation runs. The jump filter is bypassed when limiting is off, there is
     * no context, the mode is 6, or materials are rendering. A dx larger than the converted limit
     * drops the whole step, dy included.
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
     * In mode 5 the colour is only stored: no room update and no listener call. Otherwise an
     * unchanged colour returns early, and a new one goes to the room, when joined, and then to
     * every listener.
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
     * Returns false for a missing page or outside fixed-page mode, before delegating.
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

    /**
     * Changes the given rect in place and returns it; the int casts truncate fractional positions.
     */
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
     * In free mode the canvas is clipped to the view, and getClipRect returns null there, so the
     * view rect is returned. In fixed-page mode the canvas is clipped to the page's screen rect,
     * which is also returned.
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
     * cleanBoard runs whatever the index. A CleanAction is built, run and passed to addAction only
     * when the page exists and has materials. Only continuous fixed-page layouts are redrawn
     * afterwards.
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
     * Null outside fixed-page mode or for a null page. For a document page in the note whose info
     * has an extension, the left and right edges stretch by the extension counts in page widths:
     * width 600 with both extensions at 1 spans image x from -600 to 1200. Top is image y 0, and
     * bottom is the fixed page height, both mapped to screen.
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
}
