package com.obtenor.paint.core;

import com.obtenor.paint.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Follows the zoom and the shown page of a panel and keeps the pages around the shown ones
 * loaded, so turning or scrolling to them does not wait for their file.
 */
public class ActionHistory {
    /** Pages loaded ahead on each side of the shown ones. */
    private static final int AHEAD = 1;

    private final WeakReference<PanelManager> managerRef;
    private float zoom = 1f;
    private float scale = 1f;
    private float zoomLevel = 1f;
    private int pageIndex = 0;

    public ActionHistory(PanelManager panelManager) {
        managerRef = new WeakReference<>(panelManager);
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public float getZoom() {
        return zoom;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    /** 1 when a whole page fits the view height, 2 when zoomed into it. */
    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setPageIndex(int index) {
        pageIndex = index;
        load(index, index);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void onPageIndexChanged(int index) {
        pageIndex = index;
        load(index, index);
    }

    /** Loads the pages next to the shown range (in the scroll direction first). */
    public void preparePages(PanelManager.PageInScreen pages, boolean scrolling) {
        if (pages == null || pages.first > pages.last) {
            return;
        }
        load(pages.first, pages.last);
    }

    private void load(final int first, final int last) {
        final PanelManager pm = managerRef.get();
        if (pm == null) {
            return;
        }
        Utils.runInNewThread(value -> {
            int count = pm.pageCount();
            for (int i = Math.max(0, first - AHEAD); i <= Math.min(count - 1, last + AHEAD); i++) {
                pm.getPageAndLoad(i);
            }
        });
    }
}
