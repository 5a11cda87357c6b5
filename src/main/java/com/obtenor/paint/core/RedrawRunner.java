package com.obtenor.paint.core;

import java.lang.ref.WeakReference;

/**
 * Per-panel helper the panel creates with itself; it only keeps its panel.
 */
public class RedrawRunner {
    private final WeakReference<PanelManager> managerRef;

    public RedrawRunner(PanelManager panelManager) {
        managerRef = new WeakReference<>(panelManager);
    }
}
