package com.obtenor.paint.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Pinch detector for the drawing panel. Like the platform one it reports the focus (centre of
 * the fingers) and the scale factor between two events, and in addition it can:
 * - ignore stylus pointers unless stylus scaling is on (a pen resting on the screen must not turn
 *   a one-finger pan into a pinch),
 * - start with any span of at least minSpan pixels,
 * - report the focus in screen (raw) coordinates.
 * With quick scale on, a double tap followed by a vertical drag zooms as well.
 */
public class ScaleGestureDetector {

    public interface OnScaleGestureListener {
        boolean onScale(ScaleGestureDetector detector);

        boolean onScaleBegin(ScaleGestureDetector detector);

        void onScaleEnd(ScaleGestureDetector detector);
    }

    private final OnScaleGestureListener listener;
    private final GestureDetector tapDetector;

    private float focusX;
    private float focusY;
    private float currentSpan;
    private float previousSpan;
    private float initialSpan;
    private long currentTime;
    private long previousTime;
    private boolean inProgress = false;
    private int minSpan;
    private final int spanSlop;
    private boolean stylusScaleEnabled = false;
    private boolean quickScaleEnabled = false;
    private boolean raw = false;

    /** Quick scale: y of the double tap, or -1 when not in a double tap drag. */
    private float anchorY = -1;
    private float anchorX = -1;
    private float lastQuickY = -1;

    public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
        this.listener = listener;
        ViewConfiguration config = ViewConfiguration.get(context);
        spanSlop = config.getScaledTouchSlop() * 2;
        minSpan = config.getScaledTouchSlop();
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                anchorX = coordX(e, 0);
                anchorY = coordY(e, 0);
                return true;
            }
        });
    }

    private float coordX(MotionEvent event, int index) {
        return raw ? event.getX(index) + event.getRawX() - event.getX() : event.getX(index);
    }

    private float coordY(MotionEvent event, int index) {
        return raw ? event.getY(index) + event.getRawY() - event.getY() : event.getY(index);
    }

    private boolean counts(MotionEvent event, int index) {
        return stylusScaleEnabled || event.getToolType(index) != MotionEvent.TOOL_TYPE_STYLUS;
    }

    public boolean onTouchEvent(MotionEvent event) {
        currentTime = event.getEventTime();
        int action = event.getActionMasked();

        if (quickScaleEnabled) {
            tapDetector.onTouchEvent(event);
        }

        boolean quickScale = quickScaleEnabled && anchorY >= 0;
        boolean streamComplete = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;

        if (action == MotionEvent.ACTION_DOWN || streamComplete) {
            if (inProgress) {
                listener.onScaleEnd(this);
                inProgress = false;
                initialSpan = 0;
            }
            if (streamComplete) {
                anchorX = -1;
                anchorY = -1;
                return true;
            }
        }

        boolean configChanged = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_POINTER_DOWN;
        boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
        int skipIndex = pointerUp ? event.getActionIndex() : -1;

        // Focus: the centre of the counted pointers (the double tap point in quick scale).
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            if (i == skipIndex || !counts(event, i)) continue;
            sumX += coordX(event, i);
            sumY += coordY(event, i);
            count++;
        }
        if (count == 0) {
            if (inProgress) {
                listener.onScaleEnd(this);
                inProgress = false;
            }
            return true;
        }
        float fx;
        float fy;
        if (quickScale) {
            fx = anchorX;
            fy = anchorY;
            lastQuickY = coordY(event, 0);
        } else {
            fx = sumX / count;
            fy = sumY / count;
        }

        // Span: twice the mean distance of the pointers from the focus.
        float devX = 0;
        float devY = 0;
        for (int i = 0; i < pointerCount; i++) {
            if (i == skipIndex || !counts(event, i)) continue;
            devX += Math.abs(coordX(event, i) - fx);
            devY += Math.abs(coordY(event, i) - fy);
        }
        devX /= count;
        devY /= count;
        float span;
        if (quickScale) {
            span = devY * 2;
        } else {
            span = (float) Math.hypot(devX * 2, devY * 2);
        }

        boolean wasInProgress = inProgress;
        focusX = fx;
        focusY = fy;
        if (!quickScale && inProgress && (span < minSpan || configChanged || count < 2)) {
            listener.onScaleEnd(this);
            inProgress = false;
            initialSpan = span;
        }
        if (configChanged) {
            previousSpan = currentSpan = initialSpan = span;
        }

        boolean enough = quickScale ? count >= 1 : count >= 2;
        if (!inProgress && enough && span >= minSpan && (wasInProgress || Math.abs(span - initialSpan) > spanSlop || quickScale)) {
            previousSpan = currentSpan = span;
            previousTime = currentTime;
            inProgress = listener.onScaleBegin(this);
        }

        if (action == MotionEvent.ACTION_MOVE) {
            currentSpan = span;
            boolean update = true;
            if (inProgress) {
                update = listener.onScale(this);
            }
            if (update) {
                previousSpan = currentSpan;
                previousTime = currentTime;
            }
        }
        return true;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public float getCurrentSpan() {
        return currentSpan;
    }

    public float getPreviousSpan() {
        return previousSpan;
    }

    /**
     * currentSpan / previousSpan; in quick scale dragging down zooms in, up zooms out.
     */
    public float getScaleFactor() {
        if (previousSpan <= 0 || currentSpan <= 0) {
            return 1f;
        }
        if (quickScaleEnabled && anchorY >= 0) {
            // Below the tap the growing span zooms in, above it zooms out.
            boolean below = lastQuickY > anchorY;
            return below ? currentSpan / previousSpan : previousSpan / currentSpan;
        }
        return currentSpan / previousSpan;
    }

    public long getTimeDelta() {
        return currentTime - previousTime;
    }

    public long getEventTime() {
        return currentTime;
    }

    public void setMinSpan(int minSpan) {
        this.minSpan = minSpan;
    }

    public boolean isStylusScaleEnabled() {
        return stylusScaleEnabled;
    }

    public void setStylusScaleEnabled(boolean enabled) {
        stylusScaleEnabled = enabled;
    }

    public boolean isQuickScaleEnabled() {
        return quickScaleEnabled;
    }

    public void setQuickScaleEnabled(boolean enabled) {
        quickScaleEnabled = enabled;
        if (!enabled) {
            anchorX = -1;
            anchorY = -1;
        }
    }

    public boolean isRaw() {
        return raw;
    }

    public void setRaw(boolean raw) {
        this.raw = raw;
    }
}
