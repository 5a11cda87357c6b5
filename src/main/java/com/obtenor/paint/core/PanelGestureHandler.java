package com.obtenor.paint.core;

import java.lang.ref.WeakReference;

/**
 * Per-panel helper the panel creates with itself; it only keeps its panel.
 */
public class PanelGestureHandler {
    private final WeakReference<PanelManager> managerRef;

    public PanelGestureHandler(PanelManager panelManager) {
        managerRef = new WeakReference<>(panelManager);
    }
}
