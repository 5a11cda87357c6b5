package com.obtenor.paint.d;

import com.obtenor.paint.core.PanelManager;

/**
 * The user settings a panel works with. The panel set up last (init) is the one the static
 * queries answer for.
 */
public class PanelSettings {
    private static PanelSettings current = null;

    private final PanelManager panelManager;

    public PanelSettings() {
        this(null);
    }

    public PanelSettings(PanelManager panelManager) {
        this.panelManager = panelManager;
    }

    /** Makes this panel's settings the ones the static queries answer for. */
    public void init() {
        current = this;
    }

    /** The eraser takes strokes only (not images, texts or filters). */
    public static boolean isOnlyEraseStroke() {
        PanelSettings s = current;
        return s != null && s.panelManager != null && s.panelManager.getNoteUserData() != null
                && s.panelManager.getNoteUserData().isOnlyEraseStroke();
    }
}
