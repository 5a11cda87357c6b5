package com.obtenor.paint.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

/**
 * The panel's message loop for delayed work:
 * 4 refresh, 6 long press, 7 remember the shown position, 15 offset settled, 20 end of a run of
 * taps, 23 drop the fixed drawing, 24 rebuild after a stopped screen rebuild, 30 laser fade,
 * 31 drag check (long press inside a selection), 32 automatic text conversion.
 * While paused, messages are kept until resume.
 */
public class PanelMessageHandler extends Handler {
    public static final int MSG_REFRESH = 4;
    public static final int MSG_LONG_PRESS = 6;
    public static final int MSG_UPDATE_MATRIX = 7;
    public static final int MSG_OFFSET_CHANGED = 15;
    public static final int MSG_TAPS_END = 20;
    public static final int MSG_CLEAR_FIXED_DRAW = 23;
    public static final int MSG_REBUILD_SCREEN = 24;
    public static final int MSG_LASER = 30;
    public static final int MSG_DRAG_CHECK = 31;
    public static final int MSG_AUTO_CONVERT = 32;

    private static final int LASER_STEP_MS = 40;
    private static final int LASER_STEP_ALPHA = 40;
    private static final long DRAG_CHECK_MS = 600;
    private static final long AUTO_CONVERT_MS = 1200;

    private final WeakReference<PanelManager> managerRef;
    private boolean paused = false;

    public PanelMessageHandler(PanelManager panelManager) {
        super(Looper.getMainLooper());
        managerRef = new WeakReference<>(panelManager);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        refresh();
    }

    /** Shows the panel again (after the laser line or a paused period). */
    public void refresh() {
        PanelManager pm = managerRef.get();
        if (pm != null) {
            pm.drawScreen();
        }
    }

    /** Starts fading the laser line drawn on the second working canvas. */
    public void startLaser() {
        removeMessages(MSG_LASER);
        sendEmptyMessageDelayed(MSG_LASER, LASER_STEP_MS);
    }

    public void startDragCheck() {
        removeMessages(MSG_DRAG_CHECK);
        sendEmptyMessageDelayed(MSG_DRAG_CHECK, DRAG_CHECK_MS);
    }

    public void stopDragCheck() {
        removeMessages(MSG_DRAG_CHECK);
    }

    /** Converts the strokes waiting for text conversion now, e.g. when the tool changes. */
    public void flushAutoConvert() {
        removeMessages(MSG_AUTO_CONVERT);
        PanelManager pm = managerRef.get();
        if (pm != null) {
            pm.getHandWriteAi().convert(pm.getTouchEventManager().getAutoConvertPens());
        }
    }

    /** Settings that change how strokes are handled: pending conversions are settled. */
    public void onSettingsChanged() {
        PanelManager pm = managerRef.get();
        if (pm != null && !pm.isAutoCovertToText()) {
            pm.getTouchEventManager().getAutoConvertPens().clear();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        PanelManager pm = managerRef.get();
        if (pm == null) {
            return;
        }
        if (paused && msg.what != MSG_LASER) {
            sendMessageDelayed(obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj), 100);
            return;
        }
        switch (msg.what) {
            case MSG_REFRESH:
            case MSG_REBUILD_SCREEN:
                pm.reDraw();
                break;
            case MSG_LONG_PRESS: {
                PanelManager.OnLongPressedListener listener = pm.longPressedListener;
                MotionEvent event = pm.getTouchEventManager().getCurrentEvent();
                if (listener != null && event != null) {
                    listener.onLongPressed(event);
                }
                break;
            }
            case MSG_UPDATE_MATRIX:
                pm.updateNoteLocation();
                break;
            case MSG_OFFSET_CHANGED:
                pm.reDrawBackground();
                pm.drawScreen();
                break;
            case MSG_TAPS_END: {
                ActionQueue queue = pm.getActions();
                if (queue != null) {
                    queue.clearPending();
                }
                break;
            }
            case MSG_CLEAR_FIXED_DRAW:
                pm.clearFixedBitmap();
                pm.reDraw();
                break;
            case MSG_LASER:
                pm.laserAlpha -= LASER_STEP_ALPHA;
                if (pm.laserAlpha <= 0) {
                    pm.laserAlpha = 0;
                    pm.releaseWorkingCanvas2();
                    pm.drawScreen();
                } else {
                    sendEmptyMessageDelayed(MSG_LASER, LASER_STEP_MS);
                }
                break;
            case MSG_DRAG_CHECK:
                // A press held still inside the selection: the long press listener decides (e.g.
                // drag the selection out of the panel).
                if (pm.isSelected()) {
                    PanelManager.OnLongPressedListener l = pm.longPressedListener;
                    MotionEvent event = pm.getTouchEventManager().getCurrentEvent();
                    if (l != null && event != null) {
                        l.onLongPressed(event);
                    }
                }
                break;
            case MSG_AUTO_CONVERT:
                flushAutoConvert();
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
