/*
 * Turns touch input into pen strokes on a PanelManager and records each finished stroke as an
 * undoable action. onTouch sends each pointer to handleTouch, which keeps a per-pointer slot
 * holding a child pen and its dirty rect. handleTouch replays some historical samples, then the
 * live sample, into the child pen and refreshes the screen through drawScreen or drawAcc. On
 * pointer up, up or cancel it wraps the child pen in a FunPen, builds a new FunPenAction for it
 * and hands both to the material manager. Static state is shared by every instance: the
 * in-progress flag, the pending clear area, the list of pens being painted and a background thread
 * that redraws rects queued by drawScreenInThread. startDrawThread must run before queued rects
 * are drawn, and destroyDrawThread stops that thread.
 */
package com.obtenor.paint.action;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.draw.LaserDrawer;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.MarkFunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.ShapeRecognizer;
import com.obtenor.paint.pen.BasePen;
import com.obtenor.paint.pen.NiteWriterPen;
import com.obtenor.paint.pen.StrokePen;
import com.obtenor.paint.pen.TouchPointData;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.serializable.ObjectSerializable;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathPrediction;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import io.reactivex.disposables.Disposable;

public class FunPenAction extends PenAction  {
    /**
     * Starts with zero permits. Each drawScreenInThread call adds one, so the draw thread wakes
     * once per queued rect. A wake can find the list already drained by an earlier pass, which
     * leaves the union empty and draws nothing.
     */
    private static Semaphore sDrawSem = new Semaphore(0);
    /**
     * Rects waiting for the draw thread; producer and consumer both synchronize on this list
     * object.
     */
    private static List<Rect> sUpdateRectList = new ArrayList<>();
    /**
     * Held weakly so the draw thread does not keep the manager alive; once it is collected the
     * thread returns.
     */
    private static WeakReference<PanelManager> sManager = null;
    private static DrawThread sDrawThread = null;
    private BasePen pen = null;
    /**
     * Any pending subscription is disposed at the start of every handled touch, and the clearAfter
     * callbacks null it when they run.
     */
    private static Disposable mDisposable = null;
    /**
     * Screen area accumulated from finished strokes, to be erased later by clearAfterTouch or
     * clearAfterRelease, which empty it after use.
     */
    private static Rect sClearRect = new Rect();
    /**
     * True while a stroke is in progress; set by handleTouch and reset on up, cancel or upRelease.
     * The clearAfter callbacks erase nothing while it is set.
     */
    private static boolean sWorking = false;

    /**
     * Child pens currently being drawn: added when a slot gets a new pen, removed when that pen is
     * committed, and cleared on each down in onTouch.
     */
    public static List<BasePen> paintingPens = new ArrayList<>();

    /**
     * Background redraw loop: waits for a permit, merges every queued rect into one and asks the
     * manager to draw that area.
     */
    private static class DrawThread extends Thread {
        /**
         * Set by destroyDrawThread and checked right after each acquire.
         */
        private boolean stopRequested = false;

        @Override
        public void run() {
            Rect rect = new Rect();

            while(true) {
                PanelManager manager;
                do {
                    try {
                        // An interrupt while waiting simply retries the acquire.
                        sDrawSem.acquire();
                    }catch (InterruptedException ex) {
                        continue;
                    }

                    // Checked after the acquire so that the extra permit released by
                    // destroyDrawThread makes the loop return.
                    if (stopRequested) return;
                    manager = sManager.get();
                    if (manager == null)
                        return;

                    // status 3 and 4: wait instead of drawing
                    if (manager.getStatus() == 3 || manager.getStatus() == 4)
                        try {
                            Thread.sleep(1000);
                        }catch (InterruptedException e) {}
                    else
                        break;
                }while(true);

                // The same Rect is reused on every pass, so it is emptied before the rects from
                // this pass are merged.
                rect.setEmpty();
                synchronized (sUpdateRectList) {
                    // Android's union adopts the other rect when this one is empty. For example,
                    // (0,0,10,10) and (20,20,30,30) become (0,0,30,30).
                    while(!sUpdateRectList.isEmpty()) {
                        Rect rc = sUpdateRectList.remove(0);
                        if (rc != null)
                            rect.union(rc);
                    }
                }
                // A destroyed manager ends the thread, and rects still queued are dropped.
                if (manager.isDestroy()) return;
                if (!rect.isEmpty()) {
                    manager.drawScreen(rect, true, true);
                }
            }
        }
    }

    long serialVersionUID = 1234L;
    /**
     * Wraps a committed FunPen; handleTouch uses it on up to create the action that undo and redo
     * work with.
     */
    public static FunPenAction createAction(FunPen pen) {
        return new FunPenAction(pen);
    }
    public FunPenAction() {

    }

    public FunPenAction(BasePen pen) {
        this.pen = pen;
        initPaintBase();
    }

    /**
     * Stores the pen in the inherited materials list, which undo, redo and free operate on.
     */
    private FunPenAction(FunPen pen) {
        materials.add(pen);
        initPaintBase();
    }

    /**
     * The weak reference is set before the thread starts so the first pass of run sees it.
     */
    public static void startDrawThread(PanelManager manager) {
        sManager = new WeakReference<>(manager);
        sDrawThread = new DrawThread();
        sDrawThread.start();
    }

    /**
     * Setting the flag alone would not wake a thread blocked in acquire, so one permit is released
     * as well.
     */
    public static void destroyDrawThread() {
        if (sDrawThread != null) {
            sDrawThread.stopRequested = true;
            sDrawSem.release();
            sDrawThread = null;
        }
    }

    /**
     * The rect is stored by reference and read later on the draw thread, so a caller should not
     * change it after queuing. Null entries are skipped by the thread.
     */
    public static void drawScreenInThread(Rect rect) {
        synchronized (sUpdateRectList) {
            sUpdateRectList.add(rect);
        }
        sDrawSem.release();
    }

    @Override
    public void initPaintBase() {
    }

    public boolean mNormalDraw = false;
    private PenInfo mInfo = new PenInfo();

    /**
     * Fixed pool of maxCount slots indexed by pointer id, each with its own Path, dirty Rect,
     * count and pen. get throws for an id at or above the pool size.
     */
    public class TouchPaintData {
        ArrayList<TouchPointData> mPointDatas = null;
        transient  Rect rect = new Rect();
        public int maxCount = 30;

        public TouchPaintData() {
            mPointDatas = new ArrayList<>();
            for (int i = 0; i < maxCount; i++) {
                mPointDatas.add(new TouchPointData(new Path(),  new Rect()));
            }
        }

        /**
         * Only the pens are dropped; paths, rects and counts in each slot are kept.
         */
        public void clear() {
            for (int i = 0; i < maxCount; i++) {
                mPointDatas.get(i).pen = null;
            }
        }
        TouchPointData get(int i) {
            return mPointDatas.get(i);
        }
    }

    /**
     * Transient, so both fields are recreated lazily in handleTouch and getPens when they are
     * null.
     */
    transient private TouchPaintData mPointDatas = new TouchPaintData();
    transient private Rect mAllUpdateRect = null;

    /**
     * Round cap is set in both cases; round join is added only when PaintView reports no
     * acceleration.
     */
    static public void initPaint(Paint paint) {
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setSubpixelText(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        if (!PaintView.isAccelerate()) {
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
    }

    /**
     * FunPens committed during the current gesture; cleared on the first down and again when the
     * gesture ends.
     */
    private List<FunPen> mPens = new ArrayList<>();
    /**
     * Highest pointer id seen in the gesture, or -1 outside one. getPens and getEffectedRect walk
     * slots 0 through this value.
     */
    private int mMaxId = -1;

    private int count = 0;
    private Rect flashRect = new Rect();
    private int touchOffsetX = 0;
    private int touchOffsetY = 0;
    private boolean mPaintInOffice = false;
    private long downTime = 0;
    private long eventTime = 0;
    private float mSaveWidth = 0;
    private float lastX = 0f;
    private float lastY = 0f;
    private float sLastX = 0f;
    private float sLastY = 0f;
    private int lastStart = 0;

    private boolean mForceMultiPen = false;

    /**
     * Serialized as five 4-byte fields in this order: a reserved zero, color, width, id and
     * multiTouch. readObject reads the reserved field and discards it, so both methods must keep
     * the same order.
     */
    public static class PenActionInfo implements ObjectSerializable {
        public int color;
        public float width;
        public int id = 0;
        public int multiTouch = 1;

        @Override
        public String toString() {
            // For example, color 0xFF0000FF with width 3 gives "color=0xff0000ff, width=3.000000",
            // because %04x only sets a minimum width.
            return String.format("color=0x%04x, width=%f", color, width);
        }

        @Override
        public boolean writeObject(SerialOutput out) throws IOException {
            out.write(Utils.intToByteArray(0)); //reserved
            out.write(Utils.intToByteArray(color));
            out.write(Utils.floatToByte(width));
            out.write(Utils.intToByteArray(id));
            out.write(Utils.intToByteArray(multiTouch));
            return true;
        }

        @Override
        public boolean readObject(SerialInput out) throws IOException {
            byte[] tmp = new byte[4];
            Utils.readInputStreamInt(out, tmp);
            color = Utils.readInputStreamInt(out, tmp);
            width = Utils.readInputStreamFloat(out, tmp);
            id = Utils.readInputStreamInt(out, tmp);
            multiTouch = Utils.readInputStreamInt(out, tmp);
            return false;
        }
    }

    /**
     * Draws one pointer's part of an event into that pointer's slot and returns the screen rect
     * touched, or an empty rect when the tool is filtered out. On up, pointer up or cancel it also
     * commits the stroke.
     */
    private Rect handleTouch(PanelManager panelManager, int i, int pointerId, int actionMasked, float x, float y, long eventTime, int edgeFlag, float size, MotionEvent motionEvent) {
        Rect rtWrite = new Rect();

        boolean pick = panelManager.isEnableFingerPen();
        int toolType = motionEvent.getToolType(i);
        // Without finger-pen mode, only stylus pointers draw.
        if (!pick && toolType != MotionEvent.TOOL_TYPE_STYLUS) return rtWrite;

        // A primary down resets stroke state and saves the pen width, which is restored through
        // setPenWidth when the gesture ends. All three recent points start at the down point, so
        // the angle estimate has three points to work with.
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            lastStart = 0;
            if (mPointDatas != null) this.mPointDatas.clear();
            downTime = motionEvent.getEventTime();
            mSaveWidth = panelManager.getPenWidth();
            sLastX = x;
            lastX = x;
            sLastY = y;
            lastY = y;
        } else {
            // Without acceleration, every non-down event repaints the whole screen before drawing.
            if (PenAction.isAccelerate()) {
            } else {
                panelManager.drawScreen();
            }
        }
        this.eventTime = motionEvent.getEventTime();
        // Marks a stroke in progress and cancels any pending delayed work, so the clear area is
        // not erased mid-stroke.
        sWorking = true;
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }

        if (mPointDatas == null) {
            mPointDatas = new TouchPaintData();
        }
        if (mAllUpdateRect == null) {
            mAllUpdateRect = new Rect();
        }
        panelManager.toImagePosX(x);
        panelManager.toImagePosY(y);

        // The pointer id is used directly as the slot index.
        TouchPointData data = mPointDatas.get(pointerId);
        BasePen childPen = data.pen;

        // Gesture start: resets the counters, the combined update rect and this slot's sample
        // count, and captures the touch offsets that clearAfterTouch and clearAfterRelease later
        // apply to sClearRect.
        if (PanelManager.isDownEvent(actionMasked)) {
            mMaxId =  0;
            count = 0;
            flashRect.setEmpty();
            mPaintInOffice = false;
            mAllUpdateRect.setEmpty();

            data.count = 0;
            touchOffsetX = panelManager.getTouchOffsetX();
            touchOffsetY = panelManager.getTouchOffsetY();
        }
        data.count++;

        // A fresh child pen starts on each down or pointer down, or when the slot is empty.
        // NiteWriter pens also copy the panel's bottom-mark setting into mInfo.
        if (childPen == null || actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            if (isNiteWriter(panelManager)) {
                childPen = new NiteWriterPen(panelManager.getContext(), panelManager);
                boolean markBottom = panelManager.isMarkBottom();
                childPen.getSettings().setBottom(markBottom);
                this.mInfo.setBottom(markBottom);
            } else
                childPen = new StrokePen(panelManager.getContext(), panelManager);
            childPen.setType(getType(panelManager));
            if (getType(panelManager) == PanelManager.PenType.TYPE_BRUSH) {
                childPen.setBrushMode(true);
            }

            paintingPens.add(childPen);
            // Color, width and alpha come from the panel's values at the moment the pen starts.
            this.mInfo.setColor(panelManager.getPenColor());
            this.mInfo.setWidth(panelManager.getPenWidth());

            if (isNiteWriter(panelManager)) {
                childPen.setAlpha(panelManager.getStrokeAlpha());
                this.mInfo.setAlpha(panelManager.getStrokeAlpha());
                this.mInfo.setBottom(panelManager.isMarkBottom());
            }else {
                this.mInfo.setAlpha(255);
                childPen.setAlpha(255);
            }

            childPen.setPenInfo(this.mInfo);
            // This id is copied onto the committed FunPen on up when it is positive.
            childPen.id = Material.generateId(panelManager);
            data.pen = childPen;
            data.rect.setEmpty();

            // Committed pens are cleared only at the start of the gesture, so a second pointer
            // going down keeps pens already committed.
            if (PanelManager.isDownEvent(actionMasked)) {
                mPens.clear();
            }
        }

        Rect rect = new Rect();
        Rect penRect;

        int histN = motionEvent.getHistorySize();
        MotionEvent event = MotionEvent.obtain(motionEvent);

        // The sentinel is far from any real point, so the first replayed sample is not skipped by
        // the spacing check.
        float lastHXt = -1111111f;
        float lastHYt = -1111111f;

        {
            float lX = motionEvent.getX(i);
            float lY = motionEvent.getY(i);

            // Replay starts at history index 20 and advances by half the history size. With 30
            // samples, j is 20 and then 35, so one sample is replayed. With 20 or fewer samples,
            // nothing is replayed and only the live sample is drawn.
            int firstSmooth = 20;
            float dpi = Utils.dpiTopixel(panelManager.getContext(), 1);
            // 用近3次轨迹估算后续轨迹弧度
            float angle = (float) PathPrediction.angleBetween2Lines(new PointF(sLastX, sLastY),
                    new PointF(lastX, lastY),
                    new PointF(x, y));

            // The distance is measured before the recent points shift, so it spans the previous
            // and current sample.
            double distance = Utils.pointDistance(x, y, lastX, lastY);
            sLastX = lastX;
            sLastY = lastY;
            lastX = x;
            lastY = y;

            double smoothOne = 15;

            // The loop body runs only when histN is above 20, so this step is at least 10 whenever
            // it is used.
            int skipSmooth = histN / 2;
            if ((!Float.isNaN(angle) || motionEvent.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) &&
                (!(angle <= 150) || motionEvent.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) &&
                (distance > smoothOne || angle < 110)) {
                motionEvent.getToolType(0);
            }

            int j = firstSmooth;
            while (j < histN) {
                // Only a sample that lands exactly on the last history index carries the event's
                // own action; the others are sent as moves.
                int up = MotionEvent.ACTION_MOVE;
                if (j == histN - 1)
                    up = motionEvent.getAction();
                float hX = motionEvent.getHistoricalX(i, j);
                float hY = motionEvent.getHistoricalY(i, j);

                // stop once the history reaches the current point
                if (Utils.pointDistance(hX, hY, lX, lY) < 0.01) {
                    break;
                }
                // A sample closer than dpi pixels to the last replayed one is skipped, and the
                // loop advances by one instead of by the step.
                if (Utils.pointDistance(lastHXt, lastHYt, hX, hY) < dpi) {
                    j++;
                    continue;
                }

                float pressure = motionEvent.getHistoricalPressure(i, j);
                float size1 = motionEvent.getHistoricalSize(i, j);

                // A single-pointer event built from the historical sample with an extra edge-flag
                // bit set; because it has one pointer, it is drawn with index 0 below.
                MotionEvent historyEvent = MotionEvent.obtain(
                        motionEvent.getDownTime(),
                        motionEvent.getHistoricalEventTime(j),
                        up,
                        hX,
                        hY,
                        pressure,
                        size1,
                        motionEvent.getMetaState(),
                        motionEvent.getXPrecision(),
                        motionEvent.getYPrecision(),
                        motionEvent.getDeviceId(),
                        motionEvent.getEdgeFlags() | 0x800);

                rect.union(childPen.drawEvent(panelManager, historyEvent, 0));
                // Each obtained event is recycled right after drawing, and the copy made above is
                // recycled after the live sample is drawn.
                historyEvent.recycle();
                j += skipSmooth;
                lastHXt = hX;
                lastHYt = hY;
            }
        }

        panelManager.rectToScreenPos(new Rect(rect));
        rect.union(childPen.drawEvent(panelManager, event, i));
        event.recycle();

        boolean acc = PenAction.isAccelerate();
        boolean empty = rect.isEmpty();
        if (!empty) {
            // The slot's dirty rect collects what drawEvent returned, before the conversion to
            // screen position.
            data.rect.union(rect);
        }

        penRect = panelManager.rectToScreenPos(rect);
        rtWrite.union(penRect);

        count++;


        // On down, the refresh area becomes a square around the touch point with half the scaled
        // width as its half-side, at least 1. For example, width 6 at scale 2 gives r = 6, a
        // 12-pixel square.
        if (actionMasked == MotionEvent.ACTION_POINTER_DOWN || actionMasked == MotionEvent.ACTION_DOWN) {
            int myPosX = (int)motionEvent.getX(i);
            int myPosY = (int)motionEvent.getY(i);
            int r = (int)(this.mInfo.width / 2 * panelManager.getScale());
            if (r < 1) r = 1;
            penRect.set(myPosX - r, myPosY - r, myPosX + r, myPosY + r);
            if (acc) {
                // Within 10 ms of the down, every third call flushes the collected flash area with
                // a normal draw; the other calls pass the growing area to drawAcc.
                if ((this.eventTime - downTime) < 10) {
                    Rect r1 = new Rect(penRect);
                    if (count % 3 == 0) {
                        flashRect.union(r1);
                        panelManager.drawScreen(flashRect);
                        flashRect.setEmpty();
                        PenAction.drawAcc(panelManager, r1, this);
                    } else {
                        flashRect.union(r1);
                        PenAction.drawAcc(panelManager, flashRect,this);
                    }
                } else {
                    if (panelManager.isInRoom()) {
                        PenAction.drawAcc(panelManager, penRect,this);
                    } else {
                        PenAction.drawAcc(panelManager, penRect,this);
                    }
                }
            } else {
                panelManager.drawScreen(penRect, false, false);
            }
        } else if (!empty) {
            if (acc) {
                if ((this.eventTime - downTime) < 10 ) {
                    panelManager.drawScreen(penRect);
                    PenAction.drawAcc(panelManager, penRect, this);
                } else {
                    if (panelManager.isInRoom()) {
                        PenAction.drawAcc(panelManager, penRect,this);
                    } else {
                        PenAction.drawAcc(panelManager, penRect,this);
                    }
                }
                // In triple-flash mode, a stroke with more than five points gets one more
                // accelerated draw of the same area.
                if (panelManager.isTripleFlash() && childPen.getPointCount() > 5) {
                    PenAction.drawAcc(panelManager, penRect,this);
                }
            } else {
                // The non-accelerated partial draw is skipped while path prediction is on or on a
                // pad.
                if (!mPrediction && !PaintView.isPad())
                    panelManager.drawScreen(penRect, false, true);
            }
        }

        if (pointerId > mMaxId)
            mMaxId = pointerId;

        // End of this pointer's stroke: the child pen is wrapped in a FunPen (MarkFunPen for
        // NiteWriter) that shares its settings. The pen leaves paintingPens and is registered
        // through a new action.
        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP || actionMasked == MotionEvent.ACTION_CANCEL) {

            FunPen pen;
            if (panelManager.getPenType() == PanelManager.PenType.TYPE_NITE_WRITER) {
                pen = new MarkFunPen(panelManager);
            } else
                pen = new FunPen(panelManager);

            pen.setSettings(childPen.getSettings());
            childPen.setPenRef(pen.getPenRef());
            paintingPens.remove(childPen);

            if (childPen.id > 0)
                pen.setId(childPen.id);

            FunPenAction action = createAction(pen);
            pen.actions().add(action);
            action.setTime(eventTime);

            Rect ro = new Rect();
            {
                pen.setChildPen(childPen);
                pen.setDownTime((int)motionEvent.getDownTime());
                pen.setUpTime((int)motionEvent.getEventTime());
                penRect.set(pen.rect());
                penRect = panelManager.rectToScreenPos(penRect);

                //draw only point
                if (pen.getPointCount() == 1) {
                    PanelUtils.rectAddWidth(penRect, (int)this.getPenWidth());
                    pen.draw(panelManager.getCanvas(), panelManager.getShapeMatrix());
                    if (acc) {
                        drawAcc(panelManager, penRect);
                    } else
                        panelManager.drawScreen(penRect);
                } else {
                    panelManager.rectToScreenPos(new Rect(childPen.getDirtyRect()));
                }
            }

            mAllUpdateRect.union(penRect);
            data.rect.setEmpty();

            mPens.add(pen);
            // With auto-shape on, a stroke recognised as a shape is stored as that shape instead.
            boolean shaped = actionMasked == MotionEvent.ACTION_UP && ShapeRecognizer.replaceStroke(panelManager, pen);
            // A stroke replaced by a recognized shape is not added as a material, and page stays
            // null in that case.
            Page page = shaped ? null : panelManager.getMaterialManager( ).addMaterial(action, pen, true, ro );

            // Pointer up commits the stroke but leaves refresh to the end of the gesture; up and
            // cancel do the clearing and final drawing.
            if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                Rect clearRc = new Rect(mAllUpdateRect);
                // With acceleration, a 10-pixel square around the primary pointer is added to the
                // clear area.
                if (acc) {
                    float x1 = motionEvent.getX();
                    float y1 = motionEvent.getY();
                    Rect rc = new Rect((int)(x1 - 5), (int)(y1 - 5), (int)(x1 + 5), (int)(y1 + 5));
                    clearRc.union(rc);
                }

                sWorking = false;

                if (this.mPaintInOffice) {
                    this.mPens.clear();
                    this.mMaxId = -1;
                    panelManager.reDraw(clearRc);
                }

                // NiteWriter strokes are redrawn with padding in image coordinates on this panel
                // and on the other panel, if there is one.
                if (panelManager.getPenType() == PanelManager.PenType.TYPE_NITE_WRITER) {
                    Rect rc = new Rect(clearRc);
                    panelManager.rectToImagePos(rc);
                    panelManager.reDrawWidthPadding(rc);
                    PanelManager other = panelManager.getOtherPanelManager();
                    if (other != null) {
                        other.releaseWorkingCanvas();
                        other.reDrawWidthPadding(rc);
                    }
                } else if (!shaped) {
                    ShapeMatrix matrix = new ShapeMatrix();
                    // The stroke is drawn with the page's matrix when the material manager
                    // returned a page, otherwise with the panel's own matrix. The other panel is
                    // redrawn only when there is a page and the child pen asks for a redraw.
                    if (page == null)
                        matrix.set(panelManager.getShapeMatrix());
                    else
                        matrix.set(page.getMatrix(panelManager));
                    pen.draw(panelManager.getCanvas(), matrix);

                    PanelManager other = panelManager.getOtherPanelManager();
                    if (other != null && page != null) {
                        if (childPen.needsRedraw()) {
                            other.releaseWorkingCanvas();
                            matrix.set(page.getMatrix(other));
                            pen.draw(other.getCanvas(), matrix);
                            other.drawScreen();
                        }
                    }
                }
                panelManager.clearHasFixedBitmap();
                Rect clearRc1 = new Rect(clearRc);
                // The clear area is accumulated for a later erase and also reported to the
                // draw-event listener.
                sClearRect.union(clearRc1);
                panelManager.handleDrawEventListener(new Rect(clearRc1));
                panelManager.drawScreen();
                panelManager.setPenWidth(mSaveWidth);

            }
        }
        // When the gesture is over, committed pens and the max id are reset, so getPens and
        // getLastPen see nothing afterwards.
        if (PanelManager.isUpEvent(actionMasked)) {
            mPens.clear();
            mMaxId = -1;
        }
        return rtWrite;
    }

    @Override
    public void clearPens(PanelManager panelManager, boolean needDraw) {
        // getPens returns one entry per slot up to mMaxId, nulls included, so the list is
        // non-empty whenever mMaxId is at least 0. The redraw covers the gesture's combined rect
        // plus slot 0's dirty rect.
        if (getPens().size() > 0 && needDraw ) {
            Rect rc = new Rect(mAllUpdateRect);
            TouchPointData data = mPointDatas.get(0);
            rc.union(data.rect);

            // Status is cleared before the redraw, and the rect is converted to screen position
            // before the screen draw.
            this.clearStatus();
            panelManager.reDraw(rc, false);
            panelManager.rectToScreenPos(rc);
            panelManager.drawScreen(rc, true);

            if (PenAction.isAccelerate()) {
                drawAcc(panelManager, rc);
            }
        } else {
            this.clearStatus();
        }
    }

    @Override
    public void clearStatus() {
        if (mPens != null) {
            mPens.clear();
        }
        mMaxId = -1;
        if (mAllUpdateRect != null) {
            mAllUpdateRect.setEmpty();
        }
    }

    /**
     * Erases the pending clear area, shifted by the touch offsets captured at the last down, when
     * no stroke is in progress and the panel is not being touched. It then drops the subscription
     * reference.
     */
    private void clearAfterTouch(PanelManager panelManager, Long param) throws Exception {
        if (!sWorking && !FunPenAction.sClearRect.isEmpty() && !panelManager.isTouching()) {
            FunPenAction.sClearRect.offset(touchOffsetX, touchOffsetY);
            PaintView.erase(FunPenAction.sClearRect.left, FunPenAction.sClearRect.top, FunPenAction.sClearRect.right, FunPenAction.sClearRect.bottom);
            FunPenAction.sClearRect.setEmpty();
        }
        mDisposable = null;
    }

    /**
     * Same as clearAfterTouch, but it does not check whether the panel is still being touched.
     */
    private void clearAfterRelease(Long param) throws Exception {
        if (!sWorking && !FunPenAction.sClearRect.isEmpty()) {
            FunPenAction.sClearRect.offset(touchOffsetX, touchOffsetY);
            PaintView.erase(FunPenAction.sClearRect.left, FunPenAction.sClearRect.top, FunPenAction.sClearRect.right, FunPenAction.sClearRect.bottom);
            FunPenAction.sClearRect.setEmpty();
        }
        mDisposable = null;
    }

    /**
     * Used in single-pen mode when a pointer other than id 0 ends the gesture. Nothing is
     * committed; the gesture area is refreshed and queued for clearing.
     */
    private void upRelease(PanelManager panelManager) {
        Rect clearRect = new Rect(this.mAllUpdateRect);

        sWorking = false;

        if (this.mPaintInOffice) {
            this.mPens.clear();
            this.mMaxId = -1;
            panelManager.reDraw(clearRect);
        } else {
            panelManager.drawScreen( clearRect, true );
        }
        if (PenAction.isAccelerate() && panelManager.isTripleFlash()) {
            panelManager.drawScreen(clearRect);
        }

        Rect clearRect1 = new Rect(clearRect);
        sClearRect.union(clearRect1);
        panelManager.handleDrawEventListener(new Rect(clearRect1));
    }

    @Override
    public float getPenWidth() {
        return this.mInfo.width;
    }

    static public void setWorking(boolean working) {
        sWorking = working;
    }

    /**
     * Changes only the stored info; pens already drawn keep their own settings. Returns 0.
     */
    @Override
    public int setPenWidth(float width) {
        mInfo.width = width;
        return 0;
    }

    @Override
    public int getPenColor() {
        return mInfo.color;
    }

    @Override
    public void setPenColor(int c) {
        mInfo.color = c;
    }

    @Override
    public void free() {
        materials.clear();
        super.free();
    }

    @Override
    public void doAction(PanelManager panelManager, Material material) {
        // Attaches this action to the material's action list without drawing anything.
        material.actions().add(this);
    }

    /**
     * Removes this action's materials from the target list and returns the union of their rects to
     * refresh. It returns an empty rect when the action belongs to a page other than the current
     * one, because nothing on screen changes.
     */
    @Override
    public Rect undo( PanelManager panelManager )
    {
        List<Material> target = this.getTargeMaterials(panelManager);
        Page subPage = panelManager.getCurrentPage();

        target.removeAll( this.materials);
        Rect r = new Rect();
        List<Material> l = materials;

        for (Material m : l) {
            r.union(m.rect());
        }
        if (subPage != this.page && this.page != null) {
            r.setEmpty();
        }

        return r;
    }

    @Override
    public Rect redo( PanelManager panelManager )
    {
        // Mirror of undo: the materials are appended back to the target list, with the same page
        // rule for the returned rect.
        List<Material> target = this.getTargeMaterials(panelManager);
        Page subPage = panelManager.getCurrentPage();

        target.addAll( this.materials);
        Rect r = new Rect();
        List<Material> l = materials;

        for (Material t : l) {
            r.union(t.rect());

        }
        if (subPage != this.page && this.page != null) {
            r.setEmpty();
        }

        return r;
    }

    /**
     * The laser pen is drawn fresh on the working canvas for each event, with no stroke kept.
     * Other pen types go through the per-pointer stroke handling and report the event as consumed.
     */
    @Override
    public boolean onTouch(PanelManager panelManager, MotionEvent event) {
        int id;
        int action;
        float x;
        float y;

        if (panelManager.getPenType() ==  PanelManager.PenType.TYPE_LASER && (panelManager.isEnableFingerPen() || PanelManager.isStylusEvent(event))) {
            Canvas c = panelManager.getWorkingCanvas();
            PanelUtils.cleanCanvas(c);
            LaserDrawer.draw(c, panelManager, event.getX(), event.getY(), Utils.dpiTopixel(panelManager.getContext(), 8));
            panelManager.drawScreen();
            return true;
        } else {
            long eventTime = Utils.currentTime();
            id = event.getPointerId(event.getActionIndex());
            action = event.getActionMasked();
            x = event.getX();
            y = event.getY();

            // A new gesture repaints the screen and forgets pens left from a previous gesture.
            if (PanelManager.isDownEvent(action)) {
                panelManager.drawScreen();
                paintingPens.clear();
            }

            // Prediction is decided once on the primary down and kept for the whole gesture. It is
            // enabled only without acceleration and for a stylus.
            if (panelManager.isEnablePathPrediction() && action == MotionEvent.ACTION_DOWN) {
                mPrediction = false;
                if (!PenAction.isAccelerate()) {
                    mPrediction = true;
                    int type = event.getToolType(0);
                    if (type != MotionEvent.TOOL_TYPE_STYLUS)
                        mPrediction = false;
                }
            }

            if (PenAction.isAccelerate() && action != MotionEvent.ACTION_UP) {
                PaintView.doTouch(0,0,0, 0);
            }

            if (action == MotionEvent.ACTION_DOWN) {
                if (panelManager.isTransparentBackground()) {
                    long eventTime1 = System.currentTimeMillis();
                    // The capture time is updated on every down even when no capture happens, so
                    // downs at t, t+1500 and t+3000 capture only at t.
                    if ((eventTime1 - mLastCatureTime) > 2000) {
                        PenAction.captrueScreen();
                    }
                    mLastCatureTime = eventTime1;
                }
            }

            boolean draw = false;
            // Multi-pen mode draws every pointer; NiteWriter pens turn it off.
            if (panelManager.isSupportMultiPen() || isForceMultiPen())
                draw = true;
            if (getType(panelManager) == PanelManager.PenType.TYPE_NITE_WRITER)
                draw = false;

            long historyTime = event.getEventTime();
            int edgeFlag = event.getFlags();
            Rect rtWrite = new Rect();

            int pointerCnt = event.getPointerCount();
            // Pointers beyond the panel's maximum are ignored.
            if (pointerCnt > panelManager.getMaxPen()) pointerCnt = panelManager.getMaxPen();

            Rect rc = new Rect();

            for (int i = 0; i < pointerCnt; i++) {
                {
                    int pointerId = event.getPointerId(i);
                    // In single-pen mode this exits on the first pass, so no pointer is drawn
                    // here.
                    if (!draw) break;
                    int newAct;
                    // Only the pointer the event's action refers to gets the real action; every
                    // other pointer is treated as a move.
                    if (id == pointerId) {
                        newAct = action;
                    } else {
                        newAct = MotionEvent.ACTION_MOVE;
                    }
                    x = event.getX(i);
                    y = event.getY(i);
                    float size = event.getSize(i);
                    rc = handleTouch(panelManager, i, pointerId, newAct, x, y, historyTime, edgeFlag, size, event);
                    rtWrite.union(rc);
                }
            }

            // Single-pen mode follows pointer id 0 only. Its pointer up is promoted to up so the
            // stroke finishes, and it is drawn into slot 0 using the action index as the pointer
            // index.
            if (!draw) {
                id = event.getPointerId(event.getActionIndex());
                int ptrId = event.getActionIndex();

                if (id == 0 && (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP)) {
                    action = MotionEvent.ACTION_UP;
                }

                if (id == 0) {
                    if (    action == MotionEvent.ACTION_DOWN ||
                            action == MotionEvent.ACTION_UP ||
                            action == MotionEvent.ACTION_MOVE ||
                            action == MotionEvent.ACTION_POINTER_DOWN ||
                            action == MotionEvent.ACTION_POINTER_UP ||
                            action == MotionEvent.ACTION_CANCEL) {
                        rc = handleTouch(panelManager, ptrId, 0, action, event.getX(ptrId), event.getY(ptrId), historyTime, edgeFlag, event.getSize(ptrId), event);
                        rtWrite.union(rc);
                    }
                } else {
                    // When another pointer ends the gesture, the stroke is not committed; only the
                    // refresh and clear bookkeeping of upRelease runs.
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        upRelease(panelManager);
                    }
                }
            }

            historyTime = event.getEventTime();
            long dowmTime = event.getDownTime();
            TouchPointData data = this.mPointDatas.get(0);

            // The working canvas is released only on the primary up.
            if (action == MotionEvent.ACTION_UP) {
                panelManager.releaseWorkingCanvas();
            }
            return true;
        }
    }

    @Override
    public List<Integer> getEffectedRect(Rect rc) {
        if (rc == null)
            rc = new Rect();

        List<Integer> result = new ArrayList<Integer>();
        int id = this.mMaxId;
        if (id > this.mPointDatas.maxCount)
            id = this.mPointDatas.maxCount;
        for (int i = 0; i <= id; i++) {
            rc.union(this.mPointDatas.get(i).rect);
            if (this.mPointDatas.get(i).pen != null)
                result.add(this.mPointDatas.get(i).pen.id);
        }
        return result;
    }

    @Override
    public List<BasePen> getPens() {
        List<BasePen> childPens = new ArrayList<>();

        if (mPointDatas == null)
            mPointDatas = new TouchPaintData();
        int id = this.mMaxId;
        if (id > this.mPointDatas.maxCount)
            id = this.mPointDatas.maxCount;

        for (int i = 0; i <= id; i++) {
            childPens.add(this.mPointDatas.get(i).pen);
        }
        return childPens;
    }

    @Override
    public boolean isForceMultiPen() {
        return mForceMultiPen;
    }

    @Override
    public void setForceMultiPen(boolean b) {
        mForceMultiPen = b;
    }

    /**
     * Most recently committed pen of the current gesture, or null once the gesture has ended and
     * the list is cleared.
     */
    public FunPen getLastPen()
    {
        if ( this.mPens.size() > 0 )
            return this.mPens.get(this.mPens.size() - 1);
        return null;
    }

    public int getMaxId() { return mMaxId; }

    @Override
    public void setNormalDraw(boolean b) { mNormalDraw = b; }

    /**
     * Time of the last primary down on a transparent background, used to limit screen captures to
     * gaps over 2000 ms.
     */
    private long mLastCatureTime = 0;
    /**
     * Set on each primary down when the panel enables path prediction; when true, handleTouch
     * skips the non-accelerated partial draw.
     */
    private boolean mPrediction = false;
    private Rect mLastFakeRect = new Rect();
}
