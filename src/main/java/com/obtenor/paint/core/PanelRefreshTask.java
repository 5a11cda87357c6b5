package com.obtenor.paint.core;

import java.lang.ref.WeakReference;

/**
 * Per-panel helper the panel creates with itself; it only keeps its panel.
 */
public class PanelRefreshTask {
    private final WeakReference<PanelManager> managerRef;

    public PanelRefreshTask(PanelManager panelManager) {
        managerRef = new WeakReference<>(panelManager);
    }
}
