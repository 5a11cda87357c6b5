/*
 * Erases with a rectangular eraser that follows one touch pointer, drawing a preview of it on the
 * working canvas and removing or splitting the pens and shapes the eraser sweeps over. When
 * realtime erase is on and fewer than 1000 materials were snapshotted, each move segment is split
 * inline on the UI path; otherwise it is queued as an EraseTask in the static packages list and
 * split by the one shared EraseThread, woken through mCalSem. The first change to a page copies
 * that page's material list into beforeRemoveMaps, releaseTouch copies the results into
 * afterRemoveMaps, and undo and redo put those lists back into the layer. Eraser size, paints,
 * bitmap, offsets, the last preview rect, the queue and the thread are static, so every instance
 * shares them. Serialization stores only material ids, which linkMaterial turns back into objects
 * after readObject.
 */
package com.obtenor.paint.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.view.MotionEvent;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.BezierTool;
import com.obtenor.paint.drawable.CircleTool;
import com.obtenor.paint.drawable.Eraser;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.ShapeTool;
import com.obtenor.paint.pen.BasePen;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.libreoffice.paint.drawable.OfficeMaterial;

/**
 * An Action whose onTouch drives one eraser gesture from ACTION_DOWN to ACTION_UP or ACTION_CANCEL
 * and then registers itself with the manager for undo only if something was erased.
 */
public class EraseAction extends Action {
    /**
     * System property read once in the static block and written by setActiveErase; the value
     * "true" makes the last pointer of an event drive the eraser instead of pointer id 0.
     */
    public static final String PROPERTY_ACTIVE_ERASE = "persist.sys.active_erase";

    /**
     * Size restored by reset and multiplied by resetSize's factor; the preview and the per-segment
     * rects are width by height, centred on the touch point.
     */
    public static int DEFAULT_WIDTH = 100;
    public static int DEFAULT_HEIGHT = 70;

    /**
     * Current eraser size, static and so shared by every instance; drawEraser, the segment rects
     * in onTouch and each new Eraser (scaled by the manager scale) read it.
     */
    public static int width = DEFAULT_WIDTH;
    public static int height = DEFAULT_HEIGHT;

    /**
     * Eraser of the gesture in progress; null means the next event starts a new gesture as if it
     * were ACTION_DOWN. ACTION_UP, ACTION_CANCEL, clearStatus and reset set it back to null.
     */
    public static Eraser mEraser = null;
    /**
     * When true, isAccDraw reports false even while PaintView is in accelerated mode, so the plain
     * drawScreen path is taken.
     */
    public static boolean mNormalDraw = false;
    private static final int ERASE_MARGIN = 20;

    /**
     * Image-space area redrawn at the end of the last gesture; cleared at each gesture start and
     * handed out only as a copy by getEffectRect.
     */
    private static Rect mEffectRect = new Rect();
    /**
     * Preview paint built lazily by whichever drawEraser overload runs first, so that call decides
     * the blur radius; reset nulls it so the next call rebuilds it.
     */
    private static transient Paint mEraserPaint = null;
    /**
     * CLEAR-mode paint built by init and passed to every new Eraser; it stays null until init has
     * run.
     */
    public static transient Paint mErasePaint = null;
    /**
     * Optional preview image; when null drawEraser draws a rounded rectangle instead, and when its
     * size differs from width by height drawEraser replaces it with a scaled copy.
     */
    private static transient Bitmap mEraserBitmap = null;
    /**
     * Manager offset divided by scale, captured at gesture start; the split methods shift the
     * erase rects by the negated values before building the region and pass them on to
     * splitByRegion.
     */
    private static float mOffsetX, mOffsetY;
    /**
     * Scratch fields overwritten by the split loops for each pen that is a FunPen or a plain Pen.
     */
    FunPen funPen;
    Pen pen;
    BasePen steelPen;

    /**
     * writeObject raises the base class version to this value, and readObject reads the shape-id
     * block only when readVersionId is at least this same number.
     */
    protected long serialVersionUID = 20190107;

    /**
     * Materials whose ids writeObject stores; gesture start fills the before list with the
     * manager's materials, while linkMaterial and setAfterMaterials are the shown ways to fill the
     * after list.
     */
    ArrayList<Material> mBeforeMaterials = new ArrayList<Material>();
    ArrayList<Material> mAfterMaterials = new ArrayList<Material>();
    /**
     * Screen rect of the preview last drawn on the working canvas, shared by all instances; the
     * next event starts its dirty rect from it so the old preview is repainted, and mHandler
     * empties it once the eraser has rested.
     */
    static Rect mLastEraseRect = new Rect();
    /**
     * Set when a move segment is handled and cleared by the erase thread only after it has drained
     * the final ACTION_UP with no new touch under way.
     */
    private boolean mLockSize = false;
    /**
     * Page index to a copy of that page's material list taken just before the first removal on the
     * page; containsKey keeps that first copy for the whole gesture, so undo returns to the state
     * before the gesture.
     */
    private Map<Integer, List<Material>> beforeRemoveMaps = new ArrayMap<>();
    /**
     * Page index to the page's material list after the gesture, taken in releaseTouch for each
     * page that has a before copy; redo puts it back.
     */
    private Map<Integer, List<Material>> afterRemoveMaps = new ArrayMap<>();
    private Rect mWorkedRect = new Rect();
    private long mLastTouchEventTime = 0;
    /**
     * True once any material is removed or split, or an OfficeMaterial reports an erase;
     * releaseTouch registers the action with the manager only when it is set.
     */
    private boolean mSplit = false;
    /**
     * Read at the end of both split methods to choose between the dirty rect and null; only
     * doSplitOnContinuousPages clears it first, so once set it keeps doSplitOnPage returning its
     * rect on later calls.
     */
    boolean hasSplit = false;
    /**
     * Message 0 empties the last preview rect. Every touch event removes the pending message and
     * gesture end posts it with a 1000 ms delay, so the clear happens only after a second without
     * erasing; the no-argument Handler uses the looper of the thread that initialises this class.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mLastEraseRect.setEmpty();
        }
    };
    /**
     * Last driving pointer position in screen coordinates; it picks the pointer nearest to it,
     * starts the historical-distance check and centres the rect of the previous segment.
     */
    private float mLastX;
    private float mLastY;
    /**
     * Result for the material in hand, reset to false before each material is tested.
     */
    boolean split = false;
    /**
     * Preview rect drawn in the accelerated transparent-background path, erased and redrawn on the
     * next move.
     */
    private Rect mLastAccRect = new Rect();
    /**
     * Snapshot of the manager's materials taken at gesture start; its size decides between inline
     * and queued splitting.
     */
    private List<Material> backupMaterial = null;
    /**
     * Union of the screen rects refreshed during an accelerated gesture plus the first preview; at
     * gesture end it is mapped to image space and redrawn in full.
     */
    private Rect mAllRect = new Rect();
    private boolean updateScreen = false;
    private long spendTime = 0;
    /**
     * True when the other panel manager's continuous pages include this manager's current page;
     * releaseTouch then asks the other manager to redraw.
     */
    private boolean drawOtherPanelManager = false;
    /**
     * Filled by readObject and matched against material ids in linkMaterial; null until readObject
     * has run.
     */
    private List<Integer> mBeforeMaterialIdList = null;
    private List<Integer> mAfterMaterialIdList = null;
    private List<Integer> mShapeMaterialIdList = null;

    /**
     * One move segment for the erase thread: before and after are the screen rects of the eraser
     * at the previous and current points, and the copied event's masked action tells the thread
     * whether the gesture has ended.
     */
    static class EraseTask {
        public Rect before;
        public Rect after;
        EraseAction owner;
        boolean far;
        MotionEvent event;
    }

    /**
     * Set by releaseTouch, and in the non-accelerated path by ACTION_UP or ACTION_POINTER_UP.
     */
    private boolean finish = false;

    public boolean isFinish() {
        return finish;
    }

    public static Bitmap getEraserBitmap() {
        return mEraserBitmap;
    }

    public boolean isLockSize() {
        return mLockSize;
    }

    public void setLockSize(boolean mLockSize) {
        this.mLockSize = mLockSize;
    }

    /**
     * Starts with no permits; onTouch releases one per queued task and terminateCalThread releases
     * one so a blocked thread can see stopped.
     */
    static Semaphore mCalSem = new Semaphore(0);
    static EraseThread mCalThread = null;
    /**
     * FIFO queue shared by every instance; adds, removals and clear happen under synchronized
     * (packages), while the size checks read it without the lock.
     */
    static ArrayList<EraseTask> packages = new ArrayList<EraseAction.EraseTask>();
    static boolean sAtiveTouchEerase = false;
    /**
     * True while a gesture is in progress; onTouch sets it on every event, and the erase thread
     * reads it to avoid unlocking the size while a new gesture is under way.
     */
    static boolean touching = false;

    static {
        // Only the exact string "true" turns active erase on; any other value, or the "false"
        // default, leaves it off.
        if ("true".equals(Utils.getSystemProperty(PROPERTY_ACTIVE_ERASE, "false"))) {
            sAtiveTouchEerase = true;
        }
        // one background thread splits the erased materials for all instances
        if (mCalThread == null) {
            mCalThread = new EraseThread();
            mCalThread.start();
        }
    }

    /**
     * Worker loop that splits queued segments off the UI thread and, after the last ACTION_UP
     * task, repaints and releases the gesture state.
     */
    static class EraseThread extends Thread {
        boolean stopped = false;

        @Override
        public void run() {
            // Accumulates the split areas of all tasks until the ACTION_UP task, when the
            // non-accelerated path redraws the union once.
            Rect splitRect = new Rect();
            while (true) {
                try {
                    mCalSem.acquire();
                    // Checked right after waking, so terminateCalThread's release ends the loop
                    // before any further task runs.
                    if (stopped) {
                        return;
                    }
                    // drop the extra permits, the queue below is drained at once
                    if (mCalSem.tryAcquire()) {
                        mCalSem.acquire(mCalSem.availablePermits());
                    }

                    // Tasks are taken from the front in the order onTouch added them, so segments
                    // are split in touch order.
                    while (packages.size() > 0) {
                        EraseAction.EraseTask task;
                        synchronized (packages) {
                            task = packages.remove(0);
                        }

                        PanelManager w = task.owner.mManager.get();
                        // A task whose owner's manager is gone is skipped; the thread keeps
                        // serving every other instance.
                        if (w == null) {
                            continue;
                        }
                        Rect rect1 = task.before;
                        Rect rect2 = task.after;
                        // The queued rects are in screen coordinates; splitting works in image
                        // coordinates.
                        rect1 = w.rectToImagePos(rect1);
                        rect2 = w.rectToImagePos(rect2);

                        // In a room the segment is also published as a JSON array of role index,
                        // before rect and after rect, each rect with left, right, bottom and top,
                        // through handleEventListener with code 34.
                        if (w.isInRoom()) {
                            JSONArray jsonArray = new JSONArray();
                            JSONObject beforeObj = new JSONObject();
                            JSONObject afterObj = new JSONObject();
                            beforeObj.put("left", rect1.left);
                            beforeObj.put("right", rect1.right);
                            beforeObj.put("bottom", rect1.bottom);
                            beforeObj.put("top", rect1.top);
                            afterObj.put("left", rect2.left);
                            afterObj.put("right", rect2.right);
                            afterObj.put("bottom", rect2.bottom);
                            afterObj.put("top", rect2.top);
                            jsonArray.put(w.getRoleIndex());
                            jsonArray.put(beforeObj);
                            jsonArray.put(afterObj);
                            w.handleEventListener(34, null, jsonArray.toString());
                        }

                        // Splitting uses the task's owner, so each segment is recorded in the
                        // action that queued it.
                        Rect splitResult = task.owner.doSplit(w, rect1, rect2, task.owner);
                        if (splitResult != null) {
                            splitRect.union(splitResult);
                        }
                        // Only the ACTION_UP task that leaves the queue empty triggers the redraw;
                        // the 30 ms sleep follows it whether or not the redraw ran.
                        if (packages.isEmpty() && task.event.getActionMasked() == MotionEvent.ACTION_UP) {
                            if (!PaintView.isAccelerate()) {
                                w.reDrawWidthPadding(splitRect);
                                splitRect.setEmpty();
                            }
                            Thread.sleep(30);
                        }

                        // touching is false once onTouch receives ACTION_UP or ACTION_CANCEL,
                        // so a new gesture that has started keeps the size lock.
                        if (!touching && packages.isEmpty() && task.event.getActionMasked() == MotionEvent.ACTION_UP) {
                            // Ends the gesture on the worker side: unlocks the size, schedules the
                            // preview clear in one second and marks the manager not busy.
                            task.owner.setLockSize(false);
                            touching = false;
                            mHandler.removeMessages(0);
                            mHandler.sendEmptyMessageDelayed(0, 1000);
                            w.setBusy(false);
                            PaintView.doTouch(0, 0, 1, 0);
                        }
                    }
                } catch (Exception e) {
                    // Any exception is logged and the loop goes back to waiting, so one failing
                    // task does not stop the thread.
                    XLog.error("erase thread semaphore: " + Utils.getStackTrace(e));
                }
            }
        }
    }

    /**
     * Rects are in image coordinates; returns the area to redraw, or null or an empty rect when
     * nothing changed or the page is missing.
     */
    private Rect doSplit(PanelManager manager, Rect before, Rect after, EraseAction action) {
        if (manager.isFixedPageMode() && manager.isContinuous()) {
            return doSplitOnContinuousPages(manager, before, after, action);
        } else {
            return doSplitOnPage(manager, before, after, action);
        }
    }

    /**
     * Walks the touch-down page's materials from last to first. Each valid, erasable pen or shape
     * lying wholly inside the union of before and after is removed; one that only intersects it is
     * split into pieces that replace it. The result is that union widened by the bounds of split
     * circles, beziers and filled shapes.
     */
    private Rect doSplitOnPage(PanelManager manager, Rect before, Rect after, EraseAction action) {
        Rect rect = new Rect();
        Rect u = new Rect(before);
        u.union(after);

        Rect erase1 = new Rect(before);
        Rect erase2 = new Rect(after);

        PanelUtils.rectAddWidth(erase1, 1);
        PanelUtils.rectAddWidth(erase2, 1);

        Rect fullRect = new Rect();
        fullRect.union(before);
        fullRect.union(after);

        // Only the region built from these shifted copies reaches FunPen splitting; shapes and
        // plain pens get the unshifted before and after rects.
        erase1.offset((int) -mOffsetX, (int) -mOffsetY);
        erase2.offset((int) -mOffsetX, (int) -mOffsetY);
        Region region = PanelUtils.rectToRegion(erase1, erase2);

        Rect rect2 = new Rect();
        rect.union(u);
        // Uses the page where the touch went down, which is not necessarily the current page.
        Page page = manager.getPage(manager.getTouchDownPage());
        int pageIndex = manager.getTouchDownPage();
        if (page == null) {
            return new Rect();
        }
        List<Material> list = page.getMaterials();
        int size = list.size();
        Material material = null;
        // Going backwards means removing the material at i leaves every lower index unchanged; the
        // size check ends the loop if the list has shrunk below i.
        for (int i = list.size() - 1; i >= 0 && i < list.size(); i--) {
            material = list.get(i);
            split = false;
            if (material instanceof Pen || material instanceof ShapeTool) {
                if (!material.isValid()) {
                    continue;
                }
                if (!manager.canBeErased(material)) {
                    continue;
                }
                rect2.set(material.rect());
                List<Material> ss = null;
                if (material.containInRect(u)) {
                    // Copy taken before the first removal, so undo can restore the removed
                    // material.
                    if (!beforeRemoveMaps.containsKey(pageIndex)) {
                        beforeRemoveMaps.put(pageIndex, new ArrayList<Material>(list));
                    }
                    hasSplit = true;
                    mSplit = true;
                    action.setSplit(true);
                    // Attaches this action to the removed material, just as the pieces of a split
                    // material get it below.
                    material.actions().add((Action) action);
                    try {
                        list.remove(material);
                    } catch (NoSuchElementException e) {
                    }
                    continue;
                } else if (Rect.intersects(rect2, u)) {
                    ss = new ArrayList<Material>();
                    // FunPen is a kind of Pen (it is assigned to the Pen field), so this test has
                    // to come before the Pen branch, or FunPens would take the rect-based split.
                    if (material instanceof FunPen) {
                        pen = (FunPen) material;
                        funPen = (FunPen) pen;
                        steelPen = funPen.getBasePen();
                        split = steelPen.splitByRegion(before, after, region, ss, pen.actions(), false, (int) mOffsetX, (int) mOffsetY);
                    } else if (material instanceof ShapeTool) {
                        ShapeTool tool = (ShapeTool) material;
                        split = tool.split(before, after, ss);
                        if (split) {
                            // Circles, beziers and filled shapes may repaint outside the eraser
                            // area after a split, so their whole bounds join the redraw rect.
                            if (tool instanceof CircleTool || tool instanceof BezierTool || tool.hasFillColor()) {
                                rect.union(tool.rect());
                            }
                        }
                    } else if (material instanceof Pen) {
                        pen = (Pen) material;
                        try {
                            // A failing split is ignored, leaving split false so the pen stays
                            // unchanged.
                            split = pen.splitByRect(before, after, ss);
                        } catch (Exception e) {
                        }
                    }
                }
                // On a split the original is removed and each piece is tagged with this action and
                // added to the page through the material manager.
                if (split) {
                    hasSplit = true;
                    mSplit = true;
                    if (!beforeRemoveMaps.containsKey(pageIndex)) {
                        beforeRemoveMaps.put(pageIndex, new ArrayList<Material>(list));
                    }
                    action.setSplit(true);
                    try {
                        list.remove(material);
                    } catch (NoSuchElementException e) {
                    }
                    for (int j = 0; j < ss.size(); j++) {
                        Material m = ss.get(j);
                        m.actions().add((Action) action);
                        manager.getMaterialManager().addMaterial(page, m);
                    }
                }
            }
        }
        if (hasSplit) {
            return rect;
        }
        return null;
    }

    /**
     * Same as doSplitOnPage, but it runs over every continuous page from the touch-down page and maps
     * the erase rects into each page. It returns null when the page is missing.
     */
    private Rect doSplitOnContinuousPages(final PanelManager manager, final Rect before, final Rect after, final EraseAction action) {
        Rect rect = new Rect();
        final Rect u = new Rect(before);
        u.union(after);

        // Pen is reset so nothing from an earlier call remains in the scratch field.
        pen = null;

        Rect erase1 = new Rect(before);
        Rect erase2 = new Rect(after);

        PanelUtils.rectAddWidth(erase1, 1);
        PanelUtils.rectAddWidth(erase2, 1);

        Rect fullRect = new Rect();
        fullRect.union(before);
        fullRect.union(after);

        final Rect erasingRect = new Rect(fullRect);
        final Rect areaRect = new Rect(u);
        erase1.offset((int) -mOffsetX, (int) -mOffsetY);
        erase2.offset((int) -mOffsetX, (int) -mOffsetY);

        final Rect rect2 = new Rect();
        rect.union(u);
        // Both flags start false here, so the result reflects only this call.
        hasSplit = false;
        split = false;
        Page page = manager.getPage(manager.getTouchDownPage());
        if (page == null) {
            return null;
        }
        final ShapeMatrix matrix = new ShapeMatrix(page.getShapeMatrix(manager));
        // Visits each continuous page from the touch-down page; the runner always returns false,
        // which keeps the iteration going.
        manager.iterateContinuousPages(manager.getTouchDownPage(), true, manager.getShapeMatrix(), true, true, new PanelManager.ContinuousPageRunner() {

            @Override
            public boolean run(Page page2, ShapeMatrix mat, int i) {
                List<Material> list = page2.getMaterials();
                int size = list.size();

                // the erase rects mapped into this page's image coordinates
                Rect pageBefore = new Rect(before);
                Rect pageAfter = new Rect(after);
                Rect fullRect = new Rect(erasingRect);
                Rect u = new Rect(areaRect);

                // Each rect goes back to screen coordinates and then into this page's image
                // coordinates with the page's matrix, so the same screen area is tested on every
                // page.
                manager.rectToScreenPos(pageBefore);
                manager.rectToImagePos(pageBefore, mat);

                manager.rectToScreenPos(pageAfter);
                manager.rectToImagePos(pageAfter, mat);

                manager.rectToScreenPos(fullRect);
                manager.rectToImagePos(fullRect, mat);

                manager.rectToScreenPos(u);
                manager.rectToImagePos(u, mat);

                // Copies of the offset rects, mapped like the others, form this page's region for
                // FunPen splitting.
                Rect de1 = new Rect(erase1);
                Rect de2 = new Rect(erase2);

                manager.rectToScreenPos(de1);
                manager.rectToImagePos(de1, mat);

                manager.rectToScreenPos(de2);
                manager.rectToImagePos(de2, mat);

                Region region = PanelUtils.rectToRegion(de1, de2);

                Material material = null;
                Rect oc = new Rect(fullRect);
                // The loop starts from the size read before any change; the size check stops it if
                // removals have made the list shorter.
                for (int i1 = size - 1; i1 >= 0 && i1 < list.size(); i1--) {
                    material = list.get(i1);
                    if (!manager.canBeErased(material)) { // 禁止橡皮擦除的元素
                        continue;
                    }
                    split = false;
                    if (material instanceof Pen || material instanceof ShapeTool) {
                        if (!material.isValid()) {
                            continue;
                        }
                        rect2.set(material.rect());
                        List<Material> ss = null;
                        if (material.containInRect(u)) {
                            if (!beforeRemoveMaps.containsKey(i)) {
                                beforeRemoveMaps.put(i, new ArrayList<Material>(list));
                            }
                            hasSplit = true;
                            mSplit = true;
                            action.setSplit(true);
                            material.actions().add((Action) action);
                            try {
                                list.remove(material);
                            } catch (NoSuchElementException e) {
                            }
                            continue;
                        } else if (Rect.intersects(rect2, u)) {
                            ss = new ArrayList<Material>();
                            if (material instanceof FunPen) {
                                pen = (FunPen) material;
                                funPen = (FunPen) pen;
                                steelPen = funPen.getBasePen();
                                split = steelPen.splitByRegion(pageBefore, pageAfter, region, ss, pen.actions(), false, (int) mOffsetX, (int) mOffsetY);
                            } else if (material instanceof ShapeTool) {
                                ShapeTool tool = (ShapeTool) material;
                                split = tool.split(pageBefore, pageAfter, ss);
                                if (split) {
                                    if (tool instanceof CircleTool || tool instanceof BezierTool || tool.hasFillColor()) {
                                        rect.union(tool.rect());
                                    }
                                }
                            } else if (material instanceof Pen) {
                                pen = (Pen) material;
                                try {
                                    split = pen.splitByRect(pageBefore, pageAfter, ss);
                                } catch (Exception e) {
                                }
                            }
                        }
                        if (split) {
                            if (!beforeRemoveMaps.containsKey(i)) {
                                beforeRemoveMaps.put(i, new ArrayList<Material>(list));
                            }
                            hasSplit = true;
                            mSplit = true;
                            action.setSplit(true);
                            try {
                                list.remove(material);
                            } catch (NoSuchElementException e) {
                            }
                            for (int j = 0; j < ss.size(); j++) {
                                Material m = ss.get(j);
                                m.actions().add((Action) action);
                                manager.getMaterialManager().addMaterial(page2, m);
                            }
                        }
                    }
                }
                return false;
            }
        });
        if (hasSplit) {
            return rect;
        }
        return null;
    }

    /**
     * Has to run before the first gesture, since each new Eraser is given this paint.
     */
    public static void init() {
        mErasePaint = new Paint();
        mErasePaint.setStrokeCap(Paint.Cap.SQUARE);
        mErasePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mErasePaint.setColor(0x00000000);
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Takes effect at once for this process and is also stored in the property that the static
     * block reads on a later start.
     */
    public static void setActiveErase(boolean ate) {
        sAtiveTouchEerase = ate;
        if (ate) {
            Utils.setSystemProperty(PROPERTY_ACTIVE_ERASE, "true");
        } else {
            Utils.setSystemProperty(PROPERTY_ACTIVE_ERASE, "false");
        }
    }

    /**
     * Sets the flag and then releases a permit so the waiting thread wakes and returns; the static
     * block runs only once, so no new thread is started afterwards.
     */
    public static void terminateCalThread() {
        if (mCalThread != null) {
            mCalThread.stopped = true;
        }
        mCalSem.release();
    }

    /**
     * Accelerated drawing applies only when PaintView is accelerated and normal drawing has not
     * been forced.
     */
    private boolean isAccDraw(PanelManager manager) {
        return !mNormalDraw && PaintView.isAccelerate();
    }

    /**
     * Runs only on reset or when the manager is no longer working. With changes it records each
     * touched page's final list and adds this action once to the current page; without changes it
     * calls setAllPanelMode(0) when isEraseBack is set.
     */
    private void releaseTouch(PanelManager manager, boolean reset) {
        if (reset || !manager.isWorking()) {
            if (mSplit) {
                for (Integer index : beforeRemoveMaps.keySet()) {
                    Page page = manager.getPage(index);
                    afterRemoveMaps.put(index, new ArrayList<Material>(page.getMaterials()));
                }
                manager.getCurrentPage();
                manager.addAction(manager.getCurrentPage(), this);
                if (drawOtherPanelManager && manager.getOtherPanelManager() != null) {
                    manager.getOtherPanelManager().reDraw();
                }
            } else {
                if (manager.isEraseBack()) {
                    manager.setAllPanelMode(0);
                }
            }
            finish = true;
        }
    }

    /**
     * Clears gesture state only; reset also drops the preview paint and bitmap and restores the
     * default size.
     */
    public void clearStatus() {
        mSplit = false;
        mLastTouchEventTime = 0;
        mEraser = null;
    }

    public void reset() {
        mSplit = false;
        mLastTouchEventTime = 0;
        mEraser = null;
        mEraserPaint = null;
        mEraserBitmap = null;
        width = DEFAULT_WIDTH;
        height = DEFAULT_HEIGHT;
    }

    public static void resetSize() {
        resetSize(1.0f);
    }

    /**
     * Sizes are truncated to int, e.g. s = 1.5 gives 150 by 105 and s = 0.333 gives 33 by 23.
     */
    public static void resetSize(float s) {
        width = (int) (DEFAULT_WIDTH * s);
        height = (int) (DEFAULT_HEIGHT * s);
    }

    public static void setEraserBitmap(Bitmap bitmap) {
        mEraserBitmap = bitmap;
    }

    /**
     * Draws the preview centred on (x, y) onto the manager's main canvas and returns the screen
     * rect it covers. With 100 by 70 at (200, 150), w = 50 and h = 35 give the rect (150, 115,
     * 250, 185); an odd width such as 101 still gives half-width 50.
     */
    public static Rect drawEraser(PanelManager manager, int x, int y) {
        int w = width / 2;
        int h = height / 2;
        Context context = manager.getContext();
        // Corner radius and blur radius are 2 dp in pixels here, whereas the Canvas overload uses
        // a fixed 5 px.
        float radio = Utils.dpiTopixel(context, 2);
        if (mEraserPaint == null) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xCFCCCCCC);
            p.setAntiAlias(true);
            p.setDither(true);
            if (!PaintView.is4k) {
                p.setMaskFilter(new BlurMaskFilter(radio, BlurMaskFilter.Blur.INNER));
            }
            mEraserPaint = p;
        }

        Rect rect = new Rect();
        if (mEraserBitmap == null) {
            int l = x - w;
            int t = y - h;
            int r = x + w;
            int b = y + h;
            rect.set(l, t, r, b);
            RectF rectF = new RectF(l, t, r, b);
            Canvas canvas = manager.getCanvas();
            canvas.drawRoundRect(rectF, radio, radio, mEraserPaint);
        } else {
            int l = x - w;
            int t = y - h;
            // The scaled copy replaces the shared bitmap, so later calls at the same size skip the
            // scaling.
            if (mEraserBitmap.getWidth() != width || mEraserBitmap.getHeight() != height) {
                mEraserBitmap = BitmapUtils.scaleBitmap(mEraserBitmap, width, height);
            }
            // With a bitmap, the returned rect follows the bitmap's size from the top-left corner
            // rather than using w and h on both sides.
            rect.set(l, t, l + mEraserBitmap.getWidth(), t + mEraserBitmap.getHeight());
            manager.getCanvas().drawBitmap(mEraserBitmap, l, t, null);
        }
        return rect;
    }

    /**
     * Same preview as the manager overload, but drawn on the given canvas with a fixed 5 px
     * radius, and the bitmap is drawn with the preview paint.
     */
    public static Rect drawEraser(Canvas canvas, int x, int y) {
        int w = width / 2;
        int h = height / 2;
        if (mEraserPaint == null) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xCFCCCCCC);
            p.setAntiAlias(true);
            p.setDither(true);
            if (!PaintView.is4k) {
                p.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.INNER));
            }
            mEraserPaint = p;
        }

        Rect rect = new Rect();
        if (mEraserBitmap == null) {
            int l = x - w;
            int t = y - h;
            int r = x + w;
            int b = y + h;
            rect.set(l, t, r, b);
            RectF rectF = new RectF(l, t, r, b);
            canvas.drawRoundRect(rectF, 5, 5, mEraserPaint);
        } else {
            int l = x - w;
            int t = y - h;
            if (mEraserBitmap.getWidth() != width || mEraserBitmap.getHeight() != height) {
                mEraserBitmap = BitmapUtils.scaleBitmap(mEraserBitmap, width, height);
            }
            rect.set(l, t, l + mEraserBitmap.getWidth(), t + mEraserBitmap.getHeight());
            canvas.drawBitmap(mEraserBitmap, l, t, mEraserPaint);
        }
        return rect;
    }

    @Override
    public void linkMaterial(List<Material> list) {
        for (Material mt : list) {
            int id = mt.getId();
            if (mBeforeMaterialIdList.contains(id)) {
                mBeforeMaterials.add(mt);
            }
            if (mAfterMaterialIdList.contains(id)) {
                mAfterMaterials.add(mt);
            }
        }
    }

    @Override
    public boolean onTouch(PanelManager manager, MotionEvent event) {
        final int windowAnimOffset = 20;
        if (isAccDraw(manager)) {
            PaintView.doTouch(0, 0, 0, 0);
        } else {
            PaintView.doTouch(0, 0, 1, 0);
        }
        final int action = event.getActionMasked();
        touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;

        // The weak reference is set once per instance; the erase thread reads the manager through
        // it.
        if (mManager == null) {
            mManager = new WeakReference<>(manager);
        }
        final float scale = manager.getScale();
        final ShapeMatrix matrix = manager.getShapeMatrix();
        int extraEraseIndex = -1;
        mHandler.removeMessages(0);

        // A gesture starts on ACTION_DOWN or on any event that arrives with no eraser, such as a
        // move after the previous gesture ended.
        if (mEraser == null || action == MotionEvent.ACTION_DOWN) {
            spendTime = 0;
            // Offsets are kept in scaled units, e.g. an offset of 300 at scale 2 stores 150.
            mOffsetX = manager.getOffsetX() / manager.getScale();
            mOffsetY = manager.getOffsetY() / manager.getScale();

            mLastX = event.getX();
            mLastY = event.getY();

            PanelUtils.sendInEraseMode(manager.getContext(), true);
            backupMaterial = new ArrayList<>(manager.getMaterials());
            mAllRect.setEmpty();
            mEffectRect.setEmpty();
            mLastAccRect.setEmpty();
            PanelManager otherManager = manager.getOtherPanelManager();
            if (otherManager != null) {
                final Page page = manager.getCurrentPage();
                drawOtherPanelManager = false;
                // Returns true to stop iterating once the other manager's pages reach this
                // manager's current page.
                otherManager.iterateContinuousPages(otherManager.getCurrentPageIndex(), true, otherManager.getShapeMatrix(), true, false, (page1, mat, i) -> {
                    if (page1 == page) {
                        drawOtherPanelManager = true;
                        return true;
                    }
                    return false;
                });
            } else {
                drawOtherPanelManager = false;
            }
        }

        if (backupMaterial == null) {
            backupMaterial = new ArrayList<>(manager.getMaterials());
        }
        int touchIndex = 0;
        // Inline splitting needs realtime erase and a snapshot under 1000 materials; at 999
        // segments are split here, at 1000 they go to the erase thread.
        final boolean reDraw = manager.isEraseRealtime() && backupMaterial.size() < 1000;
        Rect erasePreview = new Rect();
        // Starts from the last preview rect so the area of the old preview is always repainted.
        Rect eraseRect = new Rect(mLastEraseRect);
        float distance = 1e6f;
        // pick the pointer that drives the eraser: pointer id 0, else the one closest to the last position
        if (!sAtiveTouchEerase) {
            if (action == MotionEvent.ACTION_DOWN || event.getPointerCount() == 1) {
                extraEraseIndex = -1;
            } else {
                // Pointer id 0 wins at once; otherwise the pointer with the smallest sum of x and
                // y offsets from the last position wins. From (100, 100), pointers at (110, 105)
                // and (130, 90) score 15 and 40, so the first drives the eraser.
                for (int i = 0; i < event.getPointerCount(); ++i) {
                    float offX = event.getX(i) - mLastX;
                    float offY = event.getY(i) - mLastY;
                    int id = event.getPointerId(i);
                    if (id == 0) {
                        extraEraseIndex = i;
                        break;
                    } else {
                        float totalOff = Math.abs(offX) + Math.abs(offY);
                        if (totalOff < distance) {
                            distance = totalOff;
                            extraEraseIndex = i;
                        }
                    }
                }
            }
            touchIndex = extraEraseIndex;
            if (touchIndex == -1) {
                touchIndex = 0;
            }
        } else {
            // Active erase always follows the last pointer in the event.
            touchIndex = event.getPointerCount() - 1;
        }
        float touchx = event.getX(touchIndex);
        float touchy = event.getY(touchIndex);

        float ix = manager.toImagePosX(touchx);
        float iy = manager.toImagePosY(touchy);

        long touchEventTime = event.getEventTime();

        int historySize = event.getHistorySize();

        float distanceStandard = Utils.dpiTopixel(manager.getContext(), PanelManager.MAX_MOVE_DISTANCE);

        // With fewer than two historical samples the limit becomes the larger view dimension, so a
        // single historical step is hardly ever rejected.
        if (historySize < 2) {
            distanceStandard = Math.max(manager.getWidth(), manager.getHeight());
        }

        float histroyX = mLastX;
        float histroyY = mLastY;
        // Each historical step is measured from the previous point; one step beyond the limit
        // drops the whole event before any state changes.
        if (action != MotionEvent.ACTION_UP) {
            for (int i = 0; i < historySize; i++) {
                final float x = event.getHistoricalX(i);
                final float y = event.getHistoricalY(i);
                distance = (float) Utils.pointDistance(histroyX, histroyY, x, y);
                boolean farPenMove = false;
                if (distance > distanceStandard) {
                    farPenMove = true;
                }
                if (farPenMove) {
                    return false;
                }
                histroyX = x;
                histroyY = y;
            }
        }
        // Distance is the last historical step if that loop ran, otherwise the pointer-selection
        // distance or the 1e6 start, so an event with no history and one pointer counts as a big
        // move.
        boolean bigMove = false;
        if (distance > width) {
            bigMove = true;
        }
        // The previous position is kept to build the before rect of this segment.
        float originalX = mLastX;
        float originalY = mLastY;
        mLastX = touchx;
        mLastY = touchy;
        mLastTouchEventTime = touchEventTime;

        Eraser tmpEraser = mEraser;
        if (mEraser != null && action != MotionEvent.ACTION_DOWN) {
            PointF lastPoint = tmpEraser.getLastPoint();
            if (mEraser != null && lastPoint != null) {
                int w = width / 2;
                int h = height / 2;

                // Screen rects centred on the previous and current points; with 100 by 70 moving
                // from (200, 150) to (260, 150) they are (150, 115, 250, 185) and (210, 115, 310,
                // 185).
                Rect r1 = new Rect((int) (originalX - w), (int) (originalY - h), (int) (originalX + w), (int) (originalY + h));
                Rect r2 = new Rect((int) (touchx - w), (int) (touchy - h), (int) (touchx + w), (int) (touchy + h));

                EraseAction.EraseTask task = new EraseAction.EraseTask();
                task.before = new Rect(r1);
                task.after = new Rect(r2);
                // The event is copied with MotionEvent.obtain because the framework may reuse the
                // original after this call returns.
                task.event = MotionEvent.obtain(event);
                task.owner = this;
                task.far = bigMove;

                // Queued only when not splitting inline; each queued task gets one semaphore
                // permit further down.
                if (!reDraw) {
                    synchronized (packages) {
                        packages.add(task);
                    }
                }
                long start = Utils.currentTime();
                // Dirty area in screen coordinates: both segment rects plus the last preview;
                // realRect is the same area in image coordinates.
                Rect rect1 = new Rect(r1);
                rect1.union(r2);
                rect1.union(eraseRect);
                Rect realRect = new Rect(rect1);
                manager.rectToImagePos(realRect);
                Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                final Canvas canvas = manager.getCanvas();
                if (reDraw) {
                    // Inline path: split at once in image coordinates and widen the redraw area by
                    // whatever the split reports.
                    Rect splitRect = doSplit(manager, manager.rectToImagePos(task.before), manager.rectToImagePos(task.after), this);
                    if (splitRect != null) {
                        realRect.union(splitRect);
                    }
                }
                if (reDraw) {
                    manager.reDrawWidthPadding(realRect);
                    spendTime = Utils.currentTime() - start;
                }
                // Queued path: clear the dirty area on the main canvas and redraw the non-pen
                // materials there, since pens are redrawn after the thread splits them.
                if (!reDraw) {
                    canvas.save();
                    canvas.clipRect(rect1);
                    canvas.drawRect(rect1, paint);
                    try {
                        List<Material> snap = new ArrayList<Material>(manager.getMaterials());
                        if (reDraw) {
                            PanelUtils.rectAddWidth(realRect, windowAnimOffset);
                        }
                        for (Material material : snap) {
                            if (material == null) {
                                continue;
                            }

                            // pens are split by the erase thread
                            if (material instanceof Pen) {
                                continue;
                            }
                            // Office materials are erased here directly with the screen rects and
                            // are always redrawn; other materials are redrawn only where they meet
                            // realRect.
                            if (material instanceof OfficeMaterial && material.isValid()) {
                                OfficeMaterial mt = (OfficeMaterial) material;
                                if (mt.erase(new Rect(r1), new Rect(r2))) {
                                    setSplit(true);
                                }
                                mt.draw(canvas, matrix);
                            } else if (material.isValid() && material.intersect(realRect)) {
                                material.draw(canvas, matrix);
                            } else {
                                continue;
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        canvas.restore();
                    } catch (Exception e) {
                    }
                }
                Canvas workingCanvas = manager.getWorkingCanvas();
                // Inline path wipes the whole working canvas, so only the new preview stays on it.
                if (reDraw) {
                    PanelUtils.cleanCanvas(workingCanvas);
                }
                // Outside the transparent accelerated branch the old preview is cleared and a new
                // one drawn, except on ACTION_UP, which leaves the preview cleared.
                if (!isAccDraw(manager)) {
                    if (!reDraw && !mLastEraseRect.isEmpty()) {
                        workingCanvas.drawRect(mLastEraseRect, paint);
                    }
                    if (action != MotionEvent.ACTION_UP) {
                        mLastEraseRect = drawEraser(workingCanvas, (int) touchx, (int) touchy);
                    }

                } else {
                    if (!reDraw) {
                        workingCanvas.drawRect(mLastEraseRect, paint);
                    }
                    if (action != MotionEvent.ACTION_UP) {
                        mLastEraseRect = drawEraser(workingCanvas, (int) touchx, (int) touchy);
                    }
                }
                // The refresh area is the dirty rect after rectAddWidth with 3.
                Rect refreshRect = PanelUtils.rectAddWidth(rect1, 3);
                if (!isAccDraw(manager)) {
                    manager.drawScreen(refreshRect);
                    if ((action == MotionEvent.ACTION_UP) || action == MotionEvent.ACTION_POINTER_UP) {
                        finish = true;
                    }
                } else {
                    // In accelerated mode each refresh area is added to mAllRect so gesture end
                    // can redraw everything touched.
                    eraseRect.union(refreshRect);
                    mAllRect.union(refreshRect);
                    Rect rect2 = new Rect(refreshRect);
                    rect2.union(mLastAccRect);
                    // With a transparent background and a previous accelerated preview, the old
                    // preview is cleared, a new one drawn and the area pushed through the
                    // PenAction helpers; mark mode pulls negative left and top back to 0
                    // afterwards.
                    if (manager.isTransparentBackground()) {
                        if (!mLastAccRect.isEmpty()) {
                            if (manager.isMark()) {
                                Canvas canvas2 = manager.getWorkingCanvas();
                                rect1 = new Rect(refreshRect);
                                refreshRect.union(mLastAccRect);
                                canvas2.drawRect(refreshRect, paint);
                                mLastAccRect = drawEraser(canvas2, (int) touchx, (int) touchy);
                                mLastEraseRect.set(mLastAccRect);
                                rect1 = new Rect(refreshRect);
                                refreshRect.union(mLastAccRect);
                                PenAction.drawEraser(manager, refreshRect, manager.getWorkingBitmap());
                                if (refreshRect.left < 0) {
                                    refreshRect.left = 0;
                                }
                                if (refreshRect.top < 0) {
                                    refreshRect.top = 0;
                                }
                            } else {
                                workingCanvas.drawRect(mLastAccRect, paint);
                                mLastAccRect = drawEraser(manager, (int) touchx, (int) touchy);
                                mLastEraseRect.set(mLastAccRect);
                                PenAction.drawAcc(manager, refreshRect, null);
                                workingCanvas.drawRect(refreshRect, paint);
                            }
                        } else {
                            PenAction.drawAcc(manager, refreshRect, null);
                        }
                    } else {
                        PenAction.drawAcc(manager, refreshRect, null);
                    }
                }
                // The eraser path is kept in image coordinates.
                mEraser.addPoint(ix, iy);
                if (!reDraw) {
                    mCalSem.release();
                }
                // Gesture end: the next event starts a new gesture, and the preview clear is
                // scheduled for one second later.
                if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
                    touching = false;
                    mEraser = null;
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessageDelayed(0, 1000);

                    // give the erase thread a short time to drain the queue
                    int timeout = 30;
                    // Waits at most about 31 sleeps of 20 ms, roughly 620 ms, before giving up on
                    // the queue.
                    while (packages.size() > 0) {
                        try {
                            Thread.sleep(20);
                            timeout--;
                            if (timeout < 0) {
                                break;
                            }
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }

                    // Clears the shared queue, so tasks still pending from any instance are
                    // dropped.
                    synchronized (packages) {
                        packages.clear();
                    }
                    // Everything touched is redrawn in image coordinates, stored as the effect
                    // rect, reported to listeners and shown.
                    Rect rect2 = new Rect(mAllRect);

                    manager.rectToImagePos(rect2);
                    manager.reDraw(rect2, true);
                    mEffectRect.set(rect2);
                    manager.handleDrawEventListener(new Rect(rect2));
                    manager.drawScreen();
                    final Rect r3 = rect2;
                    // After 280 ms on a new thread, the redrawn bounds are passed to
                    // PaintView.erase.
                    Observable.timer(280L, TimeUnit.MILLISECONDS).observeOn(Schedulers.newThread()).subscribe(aLong -> PaintView.erase(r3.left, r3.top, r3.right, r3.bottom));
                    // reset is true, so the action is registered whenever something was erased,
                    // even if the manager is still working.
                    releaseTouch(manager, true);
                    PaintView.doTouch(0, 0, 1, 0);
                }
                return true;
            }
            // Reached when the eraser has no last point yet; it is replaced by one sized from
            // width and height times the scale, e.g. 100 at scale 1.5 gives 150.
            mEraser = new Eraser((int) (width * scale), (int) (height * scale), mErasePaint);
            setLockSize(true);
            mEraser.addPoint(ix, iy);
            manager.drawScreen(eraseRect);
        } else {
            // Gesture start: new eraser, snapshot of the current materials, no changes yet, and
            // office materials prepared for erasing when in a room.
            updateScreen = true;
            mEraser = new Eraser((int) (width * scale), (int) (height * scale), mErasePaint);
            mEraser.addPoint(ix, iy);
            mBeforeMaterials.clear();
            mBeforeMaterials.addAll(manager.getMaterials());
            mSplit = false;
            if (!isAccDraw(manager)) {
                PaintView.doTouch(0, 0, 0, 0);
            }
            if (manager.isInRoom()) {
                for (OfficeMaterial material : manager.getOldOfficeManager().getOfficeMaterials()) {
                    material.initErase();
                }
            }
            final Canvas workingCanvas = manager.getWorkingCanvas();
            // With a transparent background in accelerated mode, the current bitmap is copied onto
            // the working canvas on a new thread before the screen is refreshed.
            if (manager.isTransparentBackground() && PaintView.isAccelerate()) {
                Utils.runInNewThread(o -> {
                    workingCanvas.drawBitmap(manager.getCurrentBitmap(), 0, 0, null);
                    manager.drawScreen();
                });
            }
            mLastEraseRect = drawEraser(workingCanvas, (int) touchx, (int) touchy);
            eraseRect.union(mLastEraseRect);
            mLastAccRect.set(mLastEraseRect);
            mAllRect.union(eraseRect);
            // Accelerated drawing refreshes the whole view in mark mode and only the preview area
            // otherwise.
            if (isAccDraw(manager)) {
                if (manager.isMark()) {
                    PenAction.drawAcc(manager, new Rect(0, 0, manager.getWidth(), manager.getHeight()));
                } else {
                    PenAction.drawAcc(manager, eraseRect, this);
                }
            } else {
                manager.drawScreen(eraseRect);
            }
        }
        return true;

    }

    @Override
    public boolean readObject(SerialInput in) throws IOException {
        super.readObject(in);
        byte[] intBuf = new byte[4];
        mBeforeMaterialIdList = new ArrayList<Integer>();
        mAfterMaterialIdList = new ArrayList<Integer>();
        mShapeMaterialIdList = new ArrayList<Integer>();

        int beforeMaterialId = 0;
        int beforeSize = Utils.readInputStreamInt(in, intBuf);
        for (int i1 = 0; i1 < beforeSize; i1++) {
            int s = in.read(intBuf);
            if (s != 4) {
                return false;
            }
            beforeMaterialId = Utils.byteArrayToInt(intBuf);
            mBeforeMaterialIdList.add(beforeMaterialId);
        }

        int afterMaterialId = 0;
        int afterSize = Utils.readInputStreamInt(in, intBuf);
        for (int i = 0; i < afterSize; i++) {
            int s = in.read(intBuf);
            if (s != 4) {
                return false;
            }
            afterMaterialId = Utils.byteArrayToInt(intBuf);
            mAfterMaterialIdList.add(afterMaterialId);
        }

        // Older data has no shape block, so the shape list stays empty.
        if (readVersionId >= 20190107) {
            int shapeSize = Utils.readInputStreamInt(in, intBuf);
            for (int i = 0; i < shapeSize; ++i) {
                int shapeId = Utils.readInputStreamInt(in, intBuf);
                mShapeMaterialIdList.add(shapeId);
            }
        }
        return true;
    }

    @Override
    public Rect undo(PanelManager manager) {
        Rect refreshRect = new Rect();
        for (Integer pageIndex : beforeRemoveMaps.keySet()) {
            int activePage = manager.getCurrentPageIndex();
            Page page1 = manager.getPage(pageIndex);
            if (null == page1) {
                continue;
            }

            List<Page.PageLayer> pageLayers = page1.getLayers();
            if (layerIndex < 0 || layerIndex >= pageLayers.size()) {
                continue;
            }
            Page.PageLayer pageLayer = pageLayers.get(layerIndex);

            pageLayer.materials.clear();
            List<Material> ma = beforeRemoveMaps.get(pageIndex);
            pageLayer.materials.addAll(ma);

        }
        refreshRect.setEmpty();

        return refreshRect;
    }

    @Override
    public Rect redo(PanelManager manager) {
        Rect refreshRect = new Rect();
        for (Integer pageIndex : afterRemoveMaps.keySet()) {
            int activePage = manager.getCurrentPageIndex();
            Page page1 = manager.getPage(pageIndex);
            if (null == page1) {
                continue;
            }

            List<Page.PageLayer> pageLayers = page1.getLayers();
            if (layerIndex < 0 || layerIndex >= pageLayers.size()) {
                continue;
            }
            Page.PageLayer pageLayer = pageLayers.get(layerIndex);

            pageLayer.materials.clear();
            List<Material> ma = afterRemoveMaps.get(pageIndex);
            pageLayer.materials.addAll(ma);


        }
        refreshRect.setEmpty();

        return refreshRect;
    }

    @Override
    public void doAction(PanelManager manager, Material material) {
        getTargeMaterials(manager).clear();
        getTargeMaterials(manager).addAll(mAfterMaterials);
    }

    @Override
    public boolean writeObject(SerialOutput out) throws IOException {
        if (super.serialVersionUID < serialVersionUID) {
            super.serialVersionUID = serialVersionUID;
        }

        super.writeObject(out);
        int beforeSize = mBeforeMaterials.size();
        out.write(Utils.intToByteArray(beforeSize));
        for (int i = 0; i < beforeSize; i++) {
            out.write(Utils.intToByteArray(mBeforeMaterials.get(i).getId()));
        }

        int afterSize = mAfterMaterials.size();
        out.write(Utils.intToByteArray(afterSize));
        for (int i = 0; i < afterSize; i++) {
            int ss = mAfterMaterials.get(i).getId();
            out.write(Utils.intToByteArray(ss));
        }
        int shapeSize = 0;
        out.write(Utils.intToByteArray(shapeSize));
        return true;
    }

    @Override
    public List<Material> getAllMaterials() {
        List<Material> all = new ArrayList<Material>();
        all.addAll(mAfterMaterials);
        for (Material mt : mBeforeMaterials) {
            if (!all.contains(mt)) {
                all.add(mt);
            }
        }
        return all;
    }

    public void setSplit(boolean split) {
        mSplit = split;
    }

    /**
     * Returns the live list, so changes by a caller change what writeObject stores.
     */
    public List<Material> getBeforeMaterials() {
        return mBeforeMaterials;
    }

    public void setBeforeMaterials(ArrayList<Material> beforeMaterials) {
        this.mBeforeMaterials = beforeMaterials;
    }

    public List<Material> getAfterMaterials() {
        return mAfterMaterials;
    }

    public void setAfterMaterials(ArrayList<Material> afterMaterials) {
        this.mAfterMaterials = afterMaterials;
    }

    public static void setNormalDraw(boolean mNormalDraw) {
        EraseAction.mNormalDraw = mNormalDraw;
    }

    /**
     * Returns a copy so callers cannot change the shared static rect.
     */
    public static Rect getEffectRect() {
        return new Rect(mEffectRect);
    }
}
