package com.obtenor.paint.core;

import android.view.MotionEvent;

/**
 * Remembers the pressure of the last touch sample.
 */
public class TouchTracker {
    private float lastPressure = 1f;

    public void track(MotionEvent event) {
        if (event != null && event.getPointerCount() > 0) {
            lastPressure = event.getPressure(event.getActionIndex());
        }
    }

    public float getLastPressure() {
        return lastPressure;
    }
}
