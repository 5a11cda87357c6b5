/*
 * Turns touch input into pen strokes on a drawing panel and records each finished stroke as an
 * undoable action. onTouch filters and throttles events, optionally draws a short predicted curve,
 * and passes each pointer to handleTouch. handleTouch keeps one slot per pointer id in a static
 * table shared by every instance. On each step it redraws the smoothed stroke on a working canvas.
 * On up it turns the Pen into a material with its own PenAction, which undo and redo later add to
 * or remove from the page. Static fields hold the cover colour, foreground bitmap and normal-draw
 * flag for all instances.
 */
package com.obtenor.paint.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.geometry.BezierUtils;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.pen.BasePen;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.serializable.ObjectSerializable;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathHelp;
import com.obtenor.paint.utils.PathPrediction;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One class serves two roles: the active tool that handles touch events, and, when built by
 * createAction, the record of one committed stroke whose materials list holds that Pen.
 */
public class PenAction extends Action {
    /**
     * Default screen size; init(int,int) overwrites it only when isAccelerate is true.
     */
    private static int mScreenWidth = 1920;
    private static int mScreenHeight = 1080;
    public static boolean mNormalDraw;
    /**
     * Base pen settings copied into a temporary PenInfo on every touch step; handleTouch also
     * rewrites its alpha, which the committed nite-writer pen then uses.
     */
    private PenInfo mInfo = new PenInfo();

    long serialVersionUID = 1l;

    public float getPenWidth() {
        return mInfo.width;
    }

    public int getPenColor() {
        return mInfo.color;
    }

    public void setPenColor(int color) {
        mInfo.color = color;
    }

    public void clearPens(PanelManager manager, boolean clearLast) {
    }

    public void releasePens(PanelManager manager, boolean releaseLast) {
    }

    /**
     * Ignores unionRect and returns a new empty list on every call.
     */
    public List<Integer> getEffectedRect(Rect unionRect) {
        return new ArrayList<>();
    }

    public List<BasePen> getPens() {
        return new ArrayList<>();
    }

    /**
     * With no manager the steel pen type is reported.
     */
    public PanelManager.PenType getType(PanelManager panelManager) {
        if (panelManager == null) {
            return PanelManager.PenType.TYPE_STEEL_PEN;
        }
        return panelManager.getPenType();
    }

    public int getAlpha() {
        return mInfo.alpha;
    }

    /**
     * Working canvas taken from the manager on each down; the one from the previous stroke is
     * released first.
     */
    private Canvas mWorkingCanvas = null;
    /**
     * Decided at each down: whether the current page is also visible in the other panel, and with
     * which matrix to mirror the stroke there.
     */
    private boolean drawOtherPanelManager = false;
    private ShapeMatrix drawOtherShapeMatrix = null;
    /**
     * Created lazily in handleTouch and emptied on every down.
     */
    private transient Rect mAllUpdateRect = null;

    /**
     * Static, so one foreground bitmap and rect are shared by all instances; setForegroundBitmap
     * copies the values into this rect rather than keeping the caller's object.
     */
    private static Rect forcegroundRect = new Rect();
    private static Bitmap foregroundBitmap;
    private static boolean sDrawCoverLayout = false;
    private static int sCoverLayoutColor = 0x8858AEB7;
    /**
     * When true, onTouch hands every pointer to handleTouch even if the manager does not support
     * multiple pens.
     */
    private boolean mForceMultiPen = false;

    public boolean isForceMultiPen() {
        return mForceMultiPen;
    }

    public void setForceMultiPen(boolean mForceMultiPen) {
        this.mForceMultiPen = mForceMultiPen;
    }

    /**
     * Fixed binary layout of five 4-byte values: a leading int written as 0, then color, width, id
     * and multiTouch. readObject reads them in the same order and discards the first value, so
     * both methods must change together.
     */
    public static class PenActionInfo implements ObjectSerializable {
        public int color;
        public float width;
        public int id = 0;
        public int multiTouch = 1;

        public PenActionInfo() {

        }

        @Override
        public boolean writeObject(SerialOutput out) throws IOException {
            out.write(Utils.intToByteArray(0));
            out.write(Utils.intToByteArray(color));
            out.write(Utils.floatToByte(width));
            out.write(Utils.intToByteArray(id));
            out.write(Utils.intToByteArray(multiTouch));

            return true;
        }

        @Override
        public boolean readObject(SerialInput input) throws IOException {
            // One 4-byte buffer is reused for each field read.
            byte[] bytes = new byte[4];

            Utils.readInputStreamInt(input, bytes);
            color = Utils.readInputStreamInt(input, bytes);
            width = Utils.readInputStreamFloat(input, bytes);
            id = Utils.readInputStreamInt(input, bytes);
            multiTouch = Utils.readInputStreamInt(input, bytes);

            return false;
        }

        @Override
        public String toString() {
            // The %04x format pads to at least four hex digits, so full ARGB colours print all
            // eight; id and multiTouch are left out.
            return String.format("color=0x%04x, width=%f", color, width);
        }
    }

    static public void setCoverLayoutColor(boolean draw, int color) {
        sDrawCoverLayout = draw;
        sCoverLayoutColor = color;
    }

    /**
     * Affects every PenAction because both fields are static.
     */
    static public void setForegroundBitmap(Bitmap bitmap, Rect rect) {
        foregroundBitmap = bitmap;
        forcegroundRect.set(rect);
    }

    public static boolean isAccelerate() {
        return false;
    }

    public static Pen createPen(PanelManager panelManager, Path path, PenInfo info) {
        return new Pen(panelManager, path, info);
    }

    public static PenAction createAction(Pen pen) {
        return new PenAction(pen);
    }

    /**
     * Used by createAction for a finished stroke: the pen becomes the only material that undo and
     * redo move in and out of the page.
     */
    private PenAction(Pen pen) {
        materials.add(pen);
        initPaintBase();
    }

    static Bitmap s4kBitmap = null;

    /**
     * isAccelerate always returns false, so this returns before the stored screen size changes.
     */
    public static void init(int w, int h) {
        if (!isAccelerate()) {
            return;
        }
        mScreenWidth = w;
        mScreenHeight = h;
    }

    public static void captrueScreen() {
    }

    public static void resetCanvas() {
    }

    public static void destory() {
    }

    public static void initPaint(Paint paint) {
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    public static void drawAcc(PanelManager panelManager, Rect srcRect) {
        drawAcc(panelManager, srcRect, null);
    }

    public static void drawAcc(PanelManager panelManager, Rect srcRect, Object o) {
    }

    /**
     * Clamps srcRect in place, which changes the caller's rect, to the bitmap bounds. It then
     * passes the clamped edges, the manager's touch offsets and the bitmap to
     * PaintView.handleOffset.
     */
    public static void drawEraser(PanelManager manager, Rect srcRect, Bitmap bitmap) {
        int touchX = manager.getTouchOffsetX();
        int touchY = manager.getTouchOffsetY();

        // clamp the rect to the bitmap bounds
        if (srcRect.left < 0) {
            srcRect.left = 0;
        }
        if (srcRect.top < 0) {
            srcRect.top = 0;
        }
        if (srcRect.right > bitmap.getWidth()) {
            srcRect.right = bitmap.getWidth();
        }
        if (srcRect.bottom > bitmap.getHeight()) {
            srcRect.bottom = bitmap.getHeight();
        }

        PaintView.handleOffset(srcRect.left, srcRect.top,
                srcRect.right, srcRect.bottom,
                touchX, touchY, bitmap);
    }

    public PenAction() {
        initPaintBase();
    }

    public PenAction(PanelManager manager) {
        setPanelManager(manager);
        initPaintBase();
    }

    /**
     * Per-pointer slot: the smoothing helper, a scratch path, the pen being built, and the
     * stroke's dirty rect in screen coordinates.
     */
    public static class BasePointData {
        PathHelp pathHelp;
        Path path;
        Pen pen;
        boolean valid;
        Rect rect;

        public BasePointData(PathHelp pathHelp, Path path, Rect rect) {
            this.pathHelp = pathHelp;
            this.path = path;
            this.rect = rect;
        }
    }

    /**
     * Preallocates maxCount (50) slots indexed by pointer id. As an inner class, each slot's
     * PathHelp gets the pen width of the instance that created the table.
     */
    public class TouchPaintData {
        ArrayList<BasePointData> mPointDatas = null;
        transient Rect rect = new Rect();
        public int maxCount = 50;

        public TouchPaintData() {
            mPointDatas = new ArrayList<>();

            for (int i = 0; i < maxCount; i++) {
                mPointDatas.add(new BasePointData(new PathHelp(getPenWidth()), new Path(), new Rect()));
            }
        }

        BasePointData get(int i) {
            return mPointDatas.get(i);
        }
    }

    /**
     * Static, so all instances share one table. It is created by the first onTouch, and slots are
     * reused across strokes; a slot's pen stays until the next down replaces it.
     */
    private static TouchPaintData mPointDatas;


    /**
     * pathPrediction and pathHelp live for one stroke: created on down and cleared on up.
     */
    private PathPrediction pathPrediction = null;
    private PathHelp pathHelp = null;
    private boolean doPrediction = false;
    private boolean down = false;
    /**
     * Time of the last event that passed the move throttle in onTouch.
     */
    private long lastEventTime = 0;

    /**
     * Writes a static field, so the setting applies to every PenAction.
     */
    public void setNormalDraw(boolean normalDraw) {
        PenAction.mNormalDraw = normalDraw;
    }

    @Override
    public boolean onTouch(PanelManager panelManager, MotionEvent event) {
        // Despite its name this holds the pointer id of the acting pointer, which is compared with
        // pointer ids below.
        int pointerIndex = event.getPointerId(event.getActionIndex());
        int realAct = event.getActionMasked();

        if (isAccelerate() && realAct != MotionEvent.ACTION_MOVE && realAct != MotionEvent.ACTION_UP) {
            PaintView.doTouch(0, 0, realAct, 0);
        }

        // On down: a laser pen starts the laser in the message handler and sets laserAlpha, and a
        // new predictor and PathHelp are built for this stroke. Prediction is switched on only for
        // pens other than the nite writer.
        if (!isAccelerate() && realAct == MotionEvent.ACTION_DOWN) {
            if (panelManager.getPenType() == PanelManager.PenType.TYPE_LASER_LINE) {
                panelManager.getMessageHandler().startLaser();
                panelManager.laserAlpha = 1020;
            }
            pathPrediction = new PathPrediction();
            pathHelp = new PathHelp(2);
            if (!isNiteWriter(panelManager)) {
                doPrediction = true;
            }
        }

        // Built lazily, so slot widths come from the pen width at the first touch.
        if (mPointDatas == null) {
            mPointDatas = new TouchPaintData();
        }

        // A second pointer turns prediction off and drops the stroke helper; only the next
        // single-pointer down switches it back on.
        if (event.getPointerCount() != 1) {
            doPrediction = false;
            pathHelp = null;
        }

        if (!isAccelerate()) {
            panelManager.drawScreen();
        }

        // The predictor sees every event, including moves that the throttle below then drops.
        if (doPrediction && pathPrediction != null) {
            pathPrediction.noSelf = true;
            pathPrediction.onTouch(panelManager, event);
        }

        long eventTime = event.getEventTime();

        // on high refresh rate screens, skip move events that arrive too close together
        if ((panelManager.getRefreshRate() > 90) && !PanelUtils.isSamSungDevice) {
            // Example at a 120 Hz rate: a move at 1008 ms after one at 1000 ms is dropped, and
            // lastEventTime stays 1000, so a move at 1014 passes (14 ≥ 13). Down and up events are
            // never dropped.
            if ((eventTime - lastEventTime < 13)
                    && ((realAct == MotionEvent.ACTION_MOVE))) {
                return true;
            }
        }
        lastEventTime = eventTime;

        boolean handleAllPointer = panelManager.isSupportMultiPen() || isForceMultiPen();
        // Holds the event time, not the down time; it reaches handleTouch as eventTime and stamps
        // the committed action.
        long downTime = event.getEventTime();
        int flags = event.getFlags();

        // In multi-pen mode each pointer goes to the slot for its pointer id. The pointer that
        // caused the event gets the real action, such as POINTER_DOWN, and the others get MOVE.
        // Otherwise the loop breaks at once.
        for (int i = 0; i < event.getPointerCount(); i++) {
            int pointerId = event.getPointerId(i);

            if (!handleAllPointer) {
                break;
            }

            int action = realAct;

            float x = event.getX(i);
            float y = event.getY(i);
            if (pointerIndex == pointerId) {
                action = realAct;
            } else {
                action = MotionEvent.ACTION_MOVE;
            }

            handleTouch(panelManager, pointerId, action, x, y, downTime, i, event.getSize(i), event);
        }

        // Single-pen mode: every pointer shares slot 0.
        if (!handleAllPointer) {
            pointerIndex = event.getPointerId(event.getActionIndex());
            int pointIndex = event.getActionIndex();
            int action = realAct;

            // Actions other than DOWN, MOVE and UP, for example POINTER_DOWN, POINTER_UP or
            // CANCEL, become MOVE. realAct is updated too, so the prediction and cleanup steps
            // below see the changed value.
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
                action = MotionEvent.ACTION_MOVE;
            }
            realAct = action;

            // Events from a pointer other than id 0 go on only if PanelManager.isUpEvent accepts
            // the changed action.
            if (((pointerIndex == 0) || PanelManager.isUpEvent(action))) {
                if (action == MotionEvent.ACTION_DOWN
                        || action == MotionEvent.ACTION_MOVE
                        || action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_POINTER_DOWN
                        || action == MotionEvent.ACTION_POINTER_UP
                ) {
                    handleTouch(panelManager, 0, action, event.getX(pointIndex), event.getY(pointIndex), downTime, pointIndex, event.getSize(pointIndex), event);
                }
            }
        }

        // draw a short predicted curve ahead of the current stroke
        if (doPrediction && (realAct == MotionEvent.ACTION_MOVE)) {
            // Prediction follows only the pen in slot 0.
            Pen pen = mPointDatas.get(0).pen;
            if (pen != null && !isNiteWriter(panelManager) && pathPrediction != null && pathPrediction.canPrediction()) {
                int pointCount = pen.pointCount();
                // Needs more than four stored points. The last two are mapped to screen space as
                // the first two control points, and the third is the predicted target or, without
                // one, the current raw position.
                if (pointCount > 4) {
                    PointF p1 = pen.pointAt(pointCount - 2);
                    PointF p2 = pen.pointAt(pointCount - 1);
                    float x2 = panelManager.toScreenPosX(p1.x);
                    float y2 = panelManager.toScreenPosY(p1.y);
                    float x3 = panelManager.toScreenPosX(p2.x);
                    float y3 = panelManager.toScreenPosY(p2.y);
                    float x4, y4;
                    if (pathPrediction.isHasPrediction()) {
                        x4 = pathPrediction.getTargetX();
                        y4 = pathPrediction.getTargetY();
                    } else {
                        x4 = event.getX();
                        y4 = event.getY();
                    }

                    pathHelp.midFactor = 0.5f;

                    Path pathPen = new Path();
                    PointF c1 = new PointF(x2, y2);
                    PointF c2 = new PointF(x3, y3);
                    PointF c3 = new PointF(x4, y4);

                    pathPen.moveTo(x2, y2);
                    // Samples the quadratic curve at t = 0, 0.2, … about 1.0. The 1.01 bound keeps
                    // the last step, which lands a little above 1.0 after five float additions, so
                    // six points follow the moveTo.
                    for (float t = 0; t < 1.01f; t += 0.2f) {
                        PointF pf = BezierUtils.point(t, c1, c2, c3);
                        pathPen.lineTo(pf.x, pf.y);
                    }


                    PenInfo tempPenInfo = new PenInfo();
                    tempPenInfo.set(mInfo);
                    tempPenInfo.setColor(panelManager.getPenColor());
                    // Width is mapped to screen units because the curve is in screen coordinates
                    // and is drawn with an identity ShapeMatrix.
                    tempPenInfo.setWidth(panelManager.toScreenWidth(panelManager.getPenWidth()));
                    if (isNiteWriter(panelManager)) {
                        int alpha = panelManager.getStrokeAlpha();
                        tempPenInfo.setAlpha(alpha);
                    } else {
                        tempPenInfo.setAlpha(0xff);
                    }


                    Paint paint = getPaint(tempPenInfo);


                    // Drawn on the working canvas after handleTouch cleared it and drew the
                    // stroke, so the curve shows on top until the next step clears it again.
                    Pen.drawSmoothPath(panelManager.getWorkingCanvas(), new ShapeMatrix(), pathPen, paint);

                }
            }
        }

        // Prediction and the stroke helper are dropped on up; the next down rebuilds them.
        if ((realAct == MotionEvent.ACTION_UP)) {
            pathPrediction = null;
            pathHelp = null;
        }

        return true;
    }

    public boolean isLaserLine(PanelManager panelManager) {
        return panelManager.getPenType() == PanelManager.PenType.TYPE_LASER_LINE;
    }

    public boolean isNiteWriter(PanelManager panelManager) {
        return panelManager.getPenType() == PanelManager.PenType.TYPE_NITE_WRITER;
    }

    /**
     * Advances one pointer's stroke. xx and yy are screen coordinates, index is the pointer index
     * in e, and pointId selects the slot.
     */
    private void handleTouch(PanelManager panelManager, int pointId, int action, float xx, float yy, long eventTime, int index, float size, MotionEvent e) {
        int type = e.getToolType(index);

        // With finger drawing disabled, only stylus input draws.
        if (!panelManager.isEnableFingerPen()) {
            if (type != MotionEvent.TOOL_TYPE_STYLUS)
                return;
        }

        if (mAllUpdateRect == null) {
            mAllUpdateRect = new Rect();
        }

        // Pen points are stored in image coordinates; the screen coordinates are used only for the
        // dot drawn on down.
        float imageX = panelManager.toImagePosX(xx);
        float imageY = panelManager.toImagePosY(yy);

        Rect ur = new Rect();
        BasePointData data = null;

        // Pointer ids must be below the table size of 50, or get throws IndexOutOfBoundsException.
        data = mPointDatas.get(pointId);

        // The slot's own helper; it hides the per-stroke field of the same name.
        PathHelp pathHelp = data.pathHelp;
        ShapeMatrix shapeMatrix = panelManager.getShapeMatrix();
        pathHelp.action = action;
        pathHelp.setPenWidth(getPenWidth());

        if (action == MotionEvent.ACTION_DOWN) {
            if (mWorkingCanvas != null) {
                panelManager.releaseWorkingCanvas();
                mWorkingCanvas = null;
            }
            mWorkingCanvas = panelManager.getWorkingCanvas();
            mAllUpdateRect.setEmpty();

            PanelManager otherPanelManager = panelManager.getOtherPanelManager();
            if (otherPanelManager != null) {
                // In fixed-page mode the other panel's visible pages are walked from its current
                // page. The callback returns true once it meets this panel's page, keeping the
                // stacked matrix for mirroring.
                if (otherPanelManager.isFixedPageMode()) {
                    Page page = panelManager.getCurrentPage();

                    this.drawOtherPanelManager = false;
                    // look for the current page among the other panel's visible pages
                    otherPanelManager.iterateContinuousPages(otherPanelManager.getCurrentPageIndex(), true, otherPanelManager.getShapeMatrix(), true, false, (p, stackedShapeMatrix, index1) -> {
                        if (p == page) {
                            this.drawOtherPanelManager = true;
                            this.drawOtherShapeMatrix = new ShapeMatrix(stackedShapeMatrix);
                            return true;
                        }
                        return false;
                    });
                } else {
                    this.drawOtherPanelManager = false;
                    // Otherwise mirroring happens only when both panels show the same page index,
                    // using the other panel's current matrix.
                    if (otherPanelManager.getCurrentPageIndex() == panelManager.getCurrentPageIndex()) {
                        this.drawOtherPanelManager = true;
                        this.drawOtherShapeMatrix = new ShapeMatrix(otherPanelManager.getShapeMatrix());
                    }
                }
            } else {
                this.drawOtherPanelManager = false;
            }
        }

        // Covers strokes that reach this instance without a down, such as a later pointer in
        // multi-pen mode.
        if (mWorkingCanvas == null) {
            mWorkingCanvas = panelManager.getWorkingCanvas();
        }
        // The preview is redrawn in full each step, so the canvas is cleared first.
        PanelUtils.cleanCanvas(mWorkingCanvas);

        // Color and width come from the manager; width stays in image units here, unlike the
        // prediction path.
        PenInfo tempPenInfo = new PenInfo();
        tempPenInfo.set(mInfo);
        tempPenInfo.setColor(panelManager.getPenColor());
        tempPenInfo.setWidth(panelManager.getPenWidth());

        // The nite writer's stroke alpha is copied into mInfo as well, because the committed pen
        // later takes its alpha from mInfo.
        if (isNiteWriter(panelManager)) {
            tempPenInfo.setAlpha(panelManager.getStrokeAlpha());
            mInfo.setAlpha(tempPenInfo.alpha);
        } else {
            tempPenInfo.setAlpha(0xff);
            mInfo.setAlpha(0xff);
        }

        // Each stroke starts a new Pen holding a snapshot of the current settings; an empty slot
        // also gets one, so a move without a down still draws.
        if ((action == MotionEvent.ACTION_DOWN) || action == MotionEvent.ACTION_POINTER_DOWN || (data.pen == null)) {
            data.valid = true;
            data.pen = createPen(panelManager, new Path(), tempPenInfo);
        }

        Pen pen = data.pen;
        Path p = data.path;
        Rect r = data.rect;

        // The smoothing value depends on width: below 10 it is fixed at 3.2, from 10 to under 20
        // it is width/2.5 (15 → 6.0), and from 20 up it is width/3 (30 → 10). The width comes from
        // mInfo, not from the manager.
        float f = getPenWidth();
        if (f < 10.0f) {
            pathHelp.onTouch(imageX, imageY, action, 3.2f);
        } else if (f < 20.0f) {
            pathHelp.onTouch(imageX, imageY, action, f / 2.5f);
        } else {
            pathHelp.onTouch(imageX, imageY, action, f / 3.0f);
        }

        // Bit tests on masked actions: POINTER_DOWN (5) counts as a down, while UP (1 & 5 = 1) and
        // MOVE (2) go on to extend the stroke.
        if (action != MotionEvent.ACTION_DOWN && (action & MotionEvent.ACTION_POINTER_DOWN) != MotionEvent.ACTION_POINTER_DOWN) {
            Path path = new Path();
            // When the helper yields no new segment, the step ends without drawing or committing
            // anything.
            if (pathHelp.addToPath(path)) {
                // Bounds are padded by half the width plus 3; a width of 8 gives 7 pixels of
                // padding.
                pathHelp.pointsToRect(ur, ((int) tempPenInfo.width) / 2 + 3);
                // The pen gets a copy of the rect in image coordinates, because ur is then mapped
                // to screen space and merged into the slot's dirty rect.
                pen.addPoint(imageX, imageY, new Rect(ur), path);
                panelManager.rectToScreenPos(ur);
                r.union(ur);
                Path strokePth = pathHelp.getPath();
                Paint paint = getPaint(tempPenInfo);

                PanelUtils.cleanCanvas(mWorkingCanvas);

                // The laser preview always uses a fixed 5 dp width, whatever the pen width.
                if (isLaserLine(panelManager)) {
                    paint.setStrokeWidth(Utils.dpiTopixel(panelManager.getContext(), 5));
                }
                if (isNiteWriter(panelManager)) {
                    Pen.drawSmoothPath(mWorkingCanvas, shapeMatrix, strokePth, paint);
                } else {
                    Pen.drawPath(mWorkingCanvas, shapeMatrix, strokePth, paint, isLaserLine(panelManager));
                }
                // The same stroke is mirrored on the other panel's working canvas with the matrix
                // chosen at down.
                if (drawOtherPanelManager) {
                    PanelManager otherPanelManager = panelManager.getOtherPanelManager();
                    if (otherPanelManager != null) {
                        PanelUtils.cleanCanvas(otherPanelManager.getWorkingCanvas());
                        Pen.drawPath(otherPanelManager.getWorkingCanvas(), drawOtherShapeMatrix, strokePth, paint, isLaserLine(panelManager));
                        otherPanelManager.drawScreen();
                    }
                }

                // Both UP and POINTER_UP finish the stroke.
                if (action == MotionEvent.ACTION_UP
                        || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                    // A laser stroke goes only to the second working canvas and a refresh; no
                    // material or undo action is created for it.
                    if (isLaserLine(panelManager)) {
                        Pen.drawPath(panelManager.getWorkingCanvas2(), shapeMatrix, strokePth, paint, isLaserLine(panelManager));
                        panelManager.releaseWorkingCanvas();
                        panelManager.getMessageHandler().refresh();
                    } else {
                        // The pen's path is replaced with a copy of the full smoothed path, so
                        // later changes to the helper leave it unchanged.
                        Pen pen2 = pen;
                        if (pen2 != null) {
                            pen2.path = new Path(pathHelp.getPath());
                        }

                        // Each finished pen gets its own PenAction, added to the pen's action list
                        // and given the event time.
                        Action action1 = createAction(pen);
                        pen.actions().add(action1);
                        action1.setTime(eventTime);

                        PanelManager otherPanelManager = panelManager.getOtherPanelManager();
                        // Only the final UP releases the working canvases and draws the pen on the
                        // permanent canvases; a pen finished by POINTER_UP is recorded but not
                        // drawn here.
                        if (!isAccelerate() && action == MotionEvent.ACTION_UP) {
                            panelManager.releaseWorkingCanvas();
                            if (drawOtherPanelManager && otherPanelManager != null) {
                                otherPanelManager.releaseWorkingCanvas();
                            }

                            // 在正常的画布上画图
                            if (isNiteWriter(panelManager)) {
                                boolean m = panelManager.isMarkBottom();
                                pen.getSettings().setBottom(m);
                                pen.getSettings().setAlpha(mInfo.getAlpha());
                                pen.draw(panelManager.getCanvas(), shapeMatrix);
                            } else {
                                pen.getSettings().setAlpha(0xff);
                                pen.draw(panelManager.getCanvas(), shapeMatrix);
                            }
                            if (drawOtherPanelManager && otherPanelManager != null) {
                                pen.draw(otherPanelManager.getCanvas(), drawOtherShapeMatrix);
                            }
                            // ur grows to the pen's full bounds, so the screen refresh below
                            // covers the whole stroke.
                            ur.union(pen.rect());
                        }

                        Page page;
                        if (isNiteWriter(panelManager)) {
                            // The bounds are copied before the nite material is added, and that
                            // region is redrawn with padding on both panels.
                            Rect rect = new Rect(pen.rect());
                            page = panelManager.getMaterialManager().addNiteMaterial(pen);
                            panelManager.reDrawWidthPadding(rect);
                            if (drawOtherPanelManager && otherPanelManager != null) {
                                otherPanelManager.reDrawWidthPadding(rect);
                            }
                        } else {
                            page = panelManager.getMaterialManager().addMaterial(pen);
                        }

                        // With auto-convert on, strokes that are not marks are queued for text
                        // conversion.
                        if (panelManager.isAutoCovertToText()) {
                            if (!pen.isMark()) {
                                panelManager.getTouchEventManager().getAutoConvertPens().add(pen);
                            }
                        }
                        panelManager.clearHasFixedBitmap();
                        // Registers the action with the page that received the material, so undo
                        // and redo can find it.
                        panelManager.addAction(page, action1);

                        pen.setDownTime((int) e.getDownTime());
                        pen.setEventTime((int) e.getEventTime());
                        // Rewinds the slot's scratch path for the pointer's next stroke.
                        p.rewind();
                    }
                }
                // The screen refresh is limited to the dirty rect.
                panelManager.drawScreen(ur);
            } else {
                return;
            }
        } else {
            data.valid = true;

            // Half the width mapped to screen scale: width 10 at scale 2 gives 10, so ur is a
            // 20×20 box around the touch.
            int w = (int) (tempPenInfo.width / 2.0f * panelManager.getScale());
            int x = (int) xx;
            int y = (int) yy;
            ur.set(x - w, y - w, x + w, y + w);

            Paint paint = getPaint(tempPenInfo);

            Page.PageLayer layer = null;
            // With no current page or layer, the layer counts as visible.
            boolean layerVisible = true;
            if (panelManager.getCurrentPage() != null) {
                layer = panelManager.getCurrentPage().getLayer();
                if (layer != null) {
                    layerVisible = layer.enabled;
                }
            }

            // A dot is drawn straight on the permanent canvas only for ordinary pens on a visible
            // layer. On a hidden layer the point is still added to the pen below.
            if (!isNiteWriter(panelManager) && !isLaserLine(panelManager) && layerVisible) {
                paint.setStrokeWidth(tempPenInfo.width * panelManager.getScale());
                Canvas canvas = panelManager.getCanvas();
                canvas.drawPoint(xx, yy, paint);

                if ((isAccelerate())) {
                    drawAcc(panelManager, ur, this);
                } else {
                    panelManager.drawScreen(ur);
                }
            }
            // A 0.1-unit segment gives the first point a path with bounds that are not empty, so
            // its rect can be computed.
            Path ptemp = new Path();
            ptemp.moveTo(imageX, imageY);
            ptemp.lineTo(imageX + 0.1f, imageY + 0.1f);
            RectF rectFTemp = new RectF();
            ptemp.computeBounds(rectFTemp, true);
            PanelUtils.rectFtoRect(rectFTemp, ur, 0);

            pen.addPoint(imageX, imageY, ur, ptemp);
            // Resets the slot's dirty rect and scratch path for the stroke that starts here.
            r.setEmpty();
            p.rewind();
            return;
        }
    }

    public Paint getPaint(PenInfo info) {
        return Pen.createPaint(info);
    }

    public void initPaintBase() {
    }

    @Override
    public void doAction(PanelManager panelManager, Material m) {
        // Adds this action to the given material's action list.
        m.actions().add(this);
    }

    public void init(int penColor, float penWidth) {
        XLog.info("init PenAction");
        mInfo.color = penColor;
        mInfo.width = penWidth;
        initPaintBase();
    }

    /**
     * Always returns 0.
     */
    public int setPenWidth(float width) {
        mInfo.width = width;
        return 0;
    }

    /**
     * Puts this action's materials back into the target list and returns the union of their bounds
     * for redrawing. If the action belongs to a page other than the current one, the rect is
     * emptied, so nothing on screen is redrawn.
     */
    @Override
    public Rect redo(PanelManager panelManager) {
        getTargeMaterials(panelManager).addAll(materials);
        Rect rect = new Rect();
        Page curPage = panelManager.getCurrentPage();

        for (Material material : materials) {
            rect.union(material.rect());
        }

        if (curPage != page) {
            if (page != null)
                rect.setEmpty();
        }
        return rect;
    }

    @Override
    public Rect undo(PanelManager panelManager) {
        // Mirror of redo: the materials are removed, and the same page rule decides whether their
        // bounds are returned.
        getTargeMaterials(panelManager).removeAll(materials);

        Rect rect = new Rect();

        Page curPage = panelManager.getCurrentPage();

        for (Material material : materials) {
            rect.union(material.rect());
        }

        if (curPage != page) {
            if (page != null)
                rect.setEmpty();
        }
        return rect;
    }

    /**
     * Releases the working canvas of this action's manager, if one is set.
     */
    public void clearStatus() {
        PanelManager manager = getPanelManager();
        if (manager != null) {
            manager.releaseWorkingCanvas();
        }
    }
}
