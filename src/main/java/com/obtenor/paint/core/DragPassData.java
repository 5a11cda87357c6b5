package com.obtenor.paint.core;

/**
 * The local state of a drag started in a panel: the panel, whether the drag carries that panel's
 * selected materials (valid), and the file of the dragged image, if any.
 */
public class DragPassData {
    private final PanelManager manager;
    private final boolean valid;
    private String imagePath = null;

    public DragPassData(PanelManager manager, boolean valid) {
        this.manager = manager;
        this.valid = valid;
    }

    public PanelManager getManager() {
        return manager;
    }

    public PanelManager getPanelManager() {
        return manager;
    }

    /** True when the drag carries the panel's selected materials. */
    public boolean isValid() {
        return valid;
    }

    public String getPath() {
        return imagePath;
    }

    public void setImagePath(String path) {
        imagePath = path;
    }
}
