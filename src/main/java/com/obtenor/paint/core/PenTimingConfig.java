package com.obtenor.paint.core;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.EraseMaterialAction;
import com.obtenor.paint.action.InsertSpaceAction;
import com.obtenor.paint.action.PolygonAction;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The touch event manager of a panel: it hands each touch to the action of the panel's mode
 * (pen, eraser, material eraser, selection, pen move, shapes), pans the page with a finger when
 * the finger does not draw, and keeps the last events, the stroke settings and the strokes
 * waiting for automatic text conversion.
 */
public class PenTimingConfig {
    /** Extra time (ms) allowed for a tap; the views add to it for pen downs in a corner. */
    public static int TapTiming = ViewConfiguration.getTapTimeout();

    /** Largest move (dp) of a tap. */
    public static float getTapDistance() {
        return 8f;
    }

    private final WeakReference<PanelManager> managerRef;
    private final List<Pen> autoConvertPens = new ArrayList<>();
    private final Set<String> ocrIgnoredPaths = new HashSet<>();
    private String promptedNotePath = null;
    private boolean ocrPrompted = false;

    private MotionEvent currentEvent = null;
    private MotionEvent lastEvent = null;
    private float lastX = 0;
    private float lastY = 0;
    private float downX = 0;
    private float downY = 0;
    private long downTime = 0;
    private boolean needReset = false;
    private boolean cancelled = false;
    private boolean dragging = false;
    private boolean panning = false;
    private boolean fling = false;
    private boolean gestureHandled = false;
    private boolean selectionAtDown = false;
    private boolean held = false;
    private Action touchAction = null;
    private long lastPenTapTime = 0;
    private float lastPenTapX = 0;
    private float lastPenTapY = 0;

    public PenTimingConfig(PanelManager panelManager) {
        managerRef = new WeakReference<>(panelManager);
    }

    // ------------------------------------------------------------------ stroke settings

    public int getPenColor() {
        PanelManager pm = managerRef.get();
        return pm == null ? 0xFF000000 : pm.getBasePenColor();
    }

    public float getPenWidth() {
        PanelManager pm = managerRef.get();
        return pm == null ? 2f : pm.getBasePenWidth();
    }

    private NoteUserData.Pen penSettings(PanelManager pm, PanelManager.PenType type) {
        NoteUserData data = pm == null ? null : pm.getNoteUserData();
        return data == null || type == null ? null : data.getPen(type);
    }

    /** The highlighter keeps its own transparency; every other pen draws opaque. */
    public int getStrokeAlpha() {
        PanelManager pm = managerRef.get();
        if (pm == null || pm.getPenType() != PanelManager.PenType.TYPE_NITE_WRITER) {
            return 255;
        }
        NoteUserData.Pen pen = penSettings(pm, PanelManager.PenType.TYPE_NITE_WRITER);
        return pen == null ? 120 : pen.getAlpha();
    }

    /** Highlighter strokes lie under the ink unless the user chose to draw them on top. */
    public boolean isMarkBottom() {
        PanelManager pm = managerRef.get();
        NoteUserData.Pen pen = penSettings(pm, PanelManager.PenType.TYPE_NITE_WRITER);
        return pen == null || pen.isMarkBottom();
    }

    /** The current pen turns strokes into shapes. */
    public boolean isQuickAutoShape() {
        PanelManager pm = managerRef.get();
        NoteUserData.Pen pen = penSettings(pm, pm == null ? null : pm.getPenType());
        return pen != null && pen.isAutoShape();
    }

    // ------------------------------------------------------------------ state

    public List<Pen> getAutoConvertPens() {
        return autoConvertPens;
    }

    public MotionEvent getCurrentEvent() {
        return currentEvent;
    }

    public MotionEvent getLastEvent() {
        return lastEvent;
    }

    public float getLastX() {
        return lastX;
    }

    public float getLastY() {
        return lastY;
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isFling() {
        return fling;
    }

    /** True once the running gesture was taken over (pan or cancel), so no drag starts. */
    public boolean isGestureHandled() {
        return gestureHandled;
    }

    /** Whether the panel had a selection when the gesture started. */
    public boolean hasSelection() {
        return selectionAtDown;
    }

    public void setNeedReset(boolean needReset) {
        this.needReset = needReset;
    }

    /** Stops handing the rest of the running gesture to its action. */
    public void cancelTouch() {
        cancelled = true;
        gestureHandled = true;
    }

    public boolean isOcrPrompted() {
        return ocrPrompted;
    }

    public void setOcrPrompted(boolean prompted) {
        ocrPrompted = prompted;
        PanelManager pm = managerRef.get();
        promptedNotePath = pm == null ? null : pm.getNotePath();
    }

    public String promptedNotePath() {
        return promptedNotePath;
    }

    public Set<String> ocrIgnoredPaths() {
        return ocrIgnoredPaths;
    }

    public void release() {
        autoConvertPens.clear();
        currentEvent = null;
        lastEvent = null;
        touchAction = null;
    }

    // ------------------------------------------------------------------ dispatch

    /**
     * The action that receives the gesture, chosen on down from the panel mode. A stylus eraser
     * end erases whatever the mode; the stylus button does what its setting gives
     * (getPenButtonStatus: 0 nothing, 2 size eraser, 7 material eraser, 6 selection), and a pen
     * pressed harder than the pressure eraser threshold erases as getPenPressureErase gives.
     */
    private Action actionFor(PanelManager pm, MotionEvent event) {
        int tool = event.getToolType(0);
        int mode = pm.getMode();
        int status = tool == MotionEvent.TOOL_TYPE_ERASER ? 2
                : tool != MotionEvent.TOOL_TYPE_STYLUS ? 0
                : (event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0 ? pm.getPenButtonStatus()
                : mode == 0 && pm.isEnablePressureEraser() && event.getPressure() > pm.getPressureEraserThreshold()
                ? pm.getPenPressureErase() : 0;
        if (status != 0 && mode != 3) {
            mode = status == 2 ? 1 : status == 7 ? 2 : 3;
        }
        switch (mode) {
            case 0:
                return pm.getPen();
            case 1:
                // An erase that finished is an undo entry, so a new gesture gets its own action.
                if (pm.getEraseAction(false) != null && pm.getEraseAction(false).isFinish()) {
                    pm.clearEraseAction();
                }
                return pm.getEraseAction(true);
            case 2:
                pm.eraseMaterialAction = new EraseMaterialAction(); // the last one may be an undo entry
                pm.eraseMaterialAction.setPanelManager(pm);
                return pm.eraseMaterialAction;
            case 3:
                Page page = pm.getPage(pm.getTouchDownPage());
                if (!pm.hasSelectedArea() && !pm.hasSelectedDocumentText() && pm.getNoteUserData().isTextSelectedMode()
                        && page != null && page.hasDocument()) {
                    // Select text: a page from a document selects its text.
                    pm.documentSelectAction = new DocumentSelectAction(pm);
                }
                return pm.hasSelectedArea() ? pm.areaSelectAction
                        : pm.hasSelectedDocumentText() ? pm.documentSelectAction : pm.getSelectAction();
            case 5:
                PolygonAction polygon = new PolygonAction();
                polygon.setType(pm.getSubMode());
                polygon.setPanelManager(pm);
                pm.polygonAction = polygon;
                return polygon;
            case 7:
            case 8:
                return new InsertSpaceAction(mode == 8);
            default:
                return null;
        }
    }

    /** Fingers pan the page unless they draw (finger pen) or the mode works with them; in read mode all touches pan. */
    private boolean fingerPans(PanelManager pm, MotionEvent event) {
        int mode = pm.getMode();
        if (mode == 4 || pm.isOnlyRead()) {
            return true;
        }
        if (mode == 3 || mode == 6 || mode == 7 || mode == 8) {
            return false;
        }
        return pm.isPenModeAndFingerTouch(event) && !pm.isFixedPageMode();
    }

    public boolean onTouch(MotionEvent event) {
        PanelManager pm = managerRef.get();
        if (pm == null || event == null) {
            return false;
        }
        int action = event.getActionMasked();
        lastEvent = currentEvent;
        currentEvent = MotionEvent.obtain(event);

        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            downTime = event.getEventTime();
            cancelled = false;
            dragging = false;
            panning = false;
            fling = false;
            gestureHandled = false;
            selectionAtDown = pm.isSelected();
            held = true;
            if (needReset) {
                needReset = false;
                touchAction = null;
            }
            updateTouchDownPage(pm, downX, downY);
            // The view runs pinch zoom itself (status 3); a new gesture starts from idle.
            if (pm.getStatus() == 3 || pm.getStatus() == 4) {
                pm.setStatus(5, true);
            }
            if (fingerPans(pm, event)) {
                panning = true;
                gestureHandled = true;
                pm.setStatus(4, true);
            } else {
                touchAction = actionFor(pm, event);
            }
        }

        boolean handled;
        if (pm.getStatus() == 3) {
            // Two fingers are zooming: the view handles the gesture, the stroke is dropped.
            if (touchAction != null && touchAction == pm.getPen()) {
                pm.getPen().clearPens(pm, true);
            }
            touchAction = null;
            handled = true;
        } else if (panning) {
            handled = pan(pm, event, action);
        } else if (cancelled || touchAction == null) {
            handled = false;
        } else {
            dragging = action == MotionEvent.ACTION_MOVE
                    && Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(pm.getContext()).getScaledTouchSlop();
            held = held && Math.hypot(event.getX() - downX, event.getY() - downY)
                    <= Utils.dpiTopixel(pm.getContext(), pm.getLongPressedDistance());
            if (held && action == MotionEvent.ACTION_MOVE && touchAction == pm.getSelectAction() && !selectionAtDown
                    && pm.isSupportLongPressedSelected() && event.getEventTime() - downTime >= pm.getLongPressedTime()) {
                // A press held still for the long-press time in select mode selects an area from there.
                held = false;
                touchAction = pm.areaSelectAction = new AreaSelectAction(pm);
                touchAction.onTouch(pm, MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, downX, downY, 0));
            }
            handled = touchAction.onTouch(pm, event);
            if (!handled && action == MotionEvent.ACTION_DOWN
                    && (touchAction == pm.areaSelectAction || touchAction == pm.documentSelectAction)) {
                // A touch outside the area or the text drops it and selects as usual.
                pm.releaseSelectActions();
                pm.handleAreaMenu(null);
                pm.reDraw();
                touchAction = pm.getSelectAction();
                handled = touchAction.onTouch(pm, event);
            }
        }

        lastX = event.getX();
        lastY = event.getY();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (action == MotionEvent.ACTION_UP && touchAction == pm.getPen() && pm.getNoteUserData().isPenDoubleClickLink()
                    && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS && event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout()
                    && Math.hypot(event.getX() - downX, event.getY() - downY) < Utils.dpiTopixel(pm.getContext(), getTapDistance())) {
                // A stylus double tap follows the link under it, as a finger tap does with click-for-jump.
                if (downTime - lastPenTapTime <= ViewConfiguration.getDoubleTapTimeout()
                        && Math.hypot(downX - lastPenTapX, downY - lastPenTapY) < ViewConfiguration.get(pm.getContext()).getScaledDoubleTapSlop()) {
                    lastPenTapTime = 0;
                    pm.handleClickLink(event.getX(), event.getY());
                } else {
                    lastPenTapTime = event.getEventTime();
                    lastPenTapX = downX;
                    lastPenTapY = downY;
                }
            }
            if (panning) {
                panning = false;
                pm.setStatus(5, true);
                pm.reDraw();
            }
            touchAction = pm.getMode() == 3 ? touchAction : null;
            dragging = false;
        }
        return handled;
    }

    private boolean pan(PanelManager pm, MotionEvent event, int action) {
        if (action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - lastX;
            float dy = event.getY() - lastY;
            if (dx != 0 || dy != 0) {
                pm.offsetRelative(-dx, -dy);
                pm.reDraw();
            }
        } else if (action == MotionEvent.ACTION_UP) {
            long duration = event.getEventTime() - downTime;
            float distance = (float) Math.hypot(event.getX() - downX, event.getY() - downY);
            fling = duration > 0 && distance / duration > 1f;
        }
        return true;
    }

    /** In continuous pages, remembers the page under the touch. */
    private void updateTouchDownPage(final PanelManager pm, final float x, final float y) {
        if (!pm.isContinuousFixedPages() || pm.isSinglePageView()) {
            return;
        }
        final int[] found = {pm.getCurrentPageIndex()};
        pm.iterateContinuousPages(pm.getCurrentPageIndex(), true, pm.getShapeMatrix(), true, false, (page, matrix, index) -> {
            Page.Size size = page.getSize();
            float top = pm.toScreenPosY(0, matrix);
            float bottom = pm.toScreenPosY(size.height, matrix);
            float left = pm.toScreenPosX(0, matrix);
            float right = pm.toScreenPosX(size.width, matrix);
            if (x >= left && x <= right && y >= top && y <= bottom) {
                found[0] = index;
                return true;
            }
            return false;
        });
        pm.setTouchDownPage(found[0]);
    }
}
