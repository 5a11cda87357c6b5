package com.obtenor.paint.core;

import android.graphics.Canvas;
import android.graphics.PorterDuff;

/**
 * Paints the background bitmap of a panel: the backgrounds of the shown pages with their
 * matrices.
 */
public class BackgroundDrawer {
    private BackgroundDrawer() {
    }

    public static void draw(final PanelManager pm) {
        final Canvas canvas = pm.getBackgroundCanvas();
        if (canvas == null || pm.isTransparentBackground()) {
            return;
        }
        synchronized (canvas) {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            if (pm.isFixedPageMode()) {
                // The desk around the pages.
                canvas.drawColor(PanelManager.DEFAULT_BACKGROUND_COLOR);
            }
            if (pm.isContinuousFixedPages() && !pm.isSinglePageView()) {
                pm.iterateContinuousPages(pm.getCurrentPageIndex(), true, pm.getShapeMatrix(), true, false, (page, matrix, index) -> {
                    PageHelper.drawBackground(pm, pm.getDocument(page), pm.getNoteInfo(), canvas, page,
                            null, matrix, false, false);
                    return false;
                });
            } else {
                Page page = pm.getCurrentPage();
                PageHelper.drawBackground(pm, page == null ? null : pm.getDocument(page), pm.getNoteInfo(),
                        canvas, page, null, pm.getShapeMatrix(), false, false);
            }
        }
        pm.drawScreen();
    }
}
