package com.obtenor.paint.core;

/**
 * Links a side panel to its main panel for zooming: the side panel shows the main panel's note
 * and page and follows its mode.
 */
public class PanelLinker {
    private PanelLinker() {
    }

    public static void link(PanelManager main, PanelManager side) {
        if (main == null || side == null || main == side) {
            return;
        }
        main.sidePanelManager = side;
        side.mainPanelManager = main;
        side.setLinkZoom(true);
        side.setMode(main.getMode(), false, false);
        int index = main.getCurrentPageIndex();
        if (index >= 0 && index < side.pageCount()) {
            side.setCurrentPageIndex(index);
        }
        side.reDrawBackground();
        side.reDraw();
    }
}
