package com.obtenor.paint.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.ShapeTool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Renders the materials of the shown pages into the panel's page bitmap, and puts background,
 * page bitmap and working bitmaps together on the view's canvas.
 */
public class MaterialRender {
    /**
     * Highlighter marks drawn as opaque covers while cover mark is on; clearing the list (and
     * giving the materials canCover back) lets the next render decide again.
     */
    public static final List<Material> materials = Collections.synchronizedList(new ArrayList<Material>());

    private final WeakReference<PanelManager> managerRef;
    private volatile List<Page> renderPages = new ArrayList<>();
    private volatile List<PanelRenderer.RenderItem> renderItems = new ArrayList<>();
    private volatile boolean rendering = false;
    private volatile boolean moving = false;
    private volatile boolean fixedMode = false;

    public MaterialRender(PanelManager panelManager) {
        managerRef = new WeakReference<>(panelManager);
    }

    /** Pages drawn by the last render. */
    public List<Page> getRenderPages() {
        return new ArrayList<>(renderPages);
    }

    public List<Page> getRenderedPages() {
        return getRenderPages();
    }

    public List<Page> getPages() {
        return getRenderPages();
    }

    public List<Page> pages() {
        return getRenderPages();
    }

    /** Materials drawn by the last render, each with its page. */
    public List<PanelRenderer.RenderItem> getRenderItems() {
        return new ArrayList<>(renderItems);
    }

    public boolean isRendering() {
        return rendering;
    }

    /** True while the view is being resized or moved with a fixed bitmap. */
    public boolean isMoving() {
        return moving || fixedMode;
    }

    /**
     * In fixed mode the page bitmap is kept as it is (the panel shows a moved/scaled copy), and
     * update only asks for the screen to be shown again.
     */
    public void setFixedMode(boolean fixed) {
        fixedMode = fixed;
    }

    public void onResizeStart() {
        moving = true;
    }

    public void onResizeEnd() {
        moving = false;
    }

    /**
     * Renders the shown pages into the panel's page bitmap. With useRect only rect (image
     * coordinates of the panel matrix) is cleared and drawn again. The caller shows the result
     * with drawScreen.
     */
    public void update(boolean forcePartial, boolean useRect, Rect rect) {
        PanelManager pm = managerRef.get();
        if (pm == null || fixedMode) {
            return;
        }
        Canvas canvas = pm.getCanvas();
        Bitmap bitmap = pm.getCurrentBitmap();
        if (canvas == null || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        rendering = true;
        try {
            synchronized (canvas) {
                int save = canvas.save();
                if (useRect && rect != null) {
                    Rect screen = pm.rectToScreenPos(new Rect(rect));
                    canvas.clipRect(screen);
                }
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                List<Page> pages = new ArrayList<>();
                List<PanelRenderer.RenderItem> items = new ArrayList<>();
                if (pm.isShowMaterials()) {
                    drawShownPages(pm, canvas, pages, items);
                }
                canvas.restoreToCount(save);
                renderPages = pages;
                renderItems = items;
            }
        } finally {
            rendering = false;
        }
    }

    /** Draws the materials of the shown pages into canvas (nothing is cleared). */
    public void render(Canvas canvas) {
        PanelManager pm = managerRef.get();
        if (pm == null || canvas == null) {
            return;
        }
        drawShownPages(pm, canvas, new ArrayList<Page>(), new ArrayList<PanelRenderer.RenderItem>());
    }

    private void drawShownPages(final PanelManager pm, final Canvas canvas, final List<Page> pages,
                                final List<PanelRenderer.RenderItem> items) {
        if (pm.isContinuousFixedPages() && !pm.isSinglePageView()) {
            pm.iterateContinuousPages(pm.getCurrentPageIndex(), true, pm.getShapeMatrix(), true, false, (page, matrix, index) -> {
                drawPage(pm, canvas, page, matrix, items);
                pages.add(page);
                return false;
            });
        } else {
            Page page = pm.getCurrentPage();
            if (page != null) {
                drawPage(pm, canvas, page, pm.getShapeMatrix(), items);
                pages.add(page);
            }
        }
    }

    /**
     * Draws the valid materials of the page's visible layers with the page matrix. Highlighter
     * marks kept under the ink are merged with DARKEN, so they never lighten the ink.
     */
    static void drawPage(PanelManager pm, Canvas canvas, Page page, ShapeMatrix matrix, List<PanelRenderer.RenderItem> items) {
        drawPage(pm, canvas, page, -1, matrix, items);
    }

    /** As drawPage, with layerIndex >= 0 only that layer (the layer panel's preview). */
    static void drawPage(PanelManager pm, Canvas canvas, Page page, int layerIndex, ShapeMatrix matrix, List<PanelRenderer.RenderItem> items) {
        if (page == null || matrix == null) {
            return;
        }
        boolean coverMark = pm != null && pm.getNoteUserData() != null && pm.getNoteUserData().isCoverMark();
        Paint darken = new Paint();
        darken.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        List<Page.PageLayer> layers = new ArrayList<>(page.getLayers());
        for (int i = 0; i < layers.size(); i++) {
            Page.PageLayer layer = layers.get(i);
            if (!layer.visible || layerIndex >= 0 && i != layerIndex) {
                continue;
            }
            List<Material> list;
            synchronized (layer.materials) {
                list = new ArrayList<>(layer.materials);
            }
            for (Material m : list) {
                if (m == null || !m.isValid()) {
                    continue;
                }
                drawMaterial(canvas, m, matrix, darken, coverMark);
                if (items != null) {
                    items.add(new PanelRenderer.RenderItem(m, page));
                }
            }
        }
    }

    private static void drawMaterial(Canvas canvas, Material m, ShapeMatrix matrix, Paint darken, boolean coverMark) {
        if (m.isMark() && m instanceof Pen) {
            Pen pen = (Pen) m;
            if (coverMark && m.isCanCover()) {
                // A cover: the mark is drawn opaque and hides what lies under it.
                Paint paint = Pen.createPaint(pen.getSettings());
                paint.setAlpha(255);
                pen.drawWithPaint(canvas, matrix, paint);
                if (!materials.contains(m)) {
                    materials.add(m);
                }
                return;
            }
            if (m.isBottom()) {
                Paint paint = new Paint(darken);
                Pen.setupPaint(pen.getStyle(), paint);
                pen.drawWithPaint(canvas, matrix, paint);
                return;
            }
        } else if (m.isMark() && m.isBottom() && m instanceof ShapeTool) {
            ((ShapeTool) m).draw(canvas, matrix, true);
            return;
        }
        m.draw(canvas, matrix);
    }

    /**
     * Shows the panel on the view's canvas: background, rendered materials, then the working
     * bitmaps with the stroke being drawn.
     */
    public void updateScreen(Canvas canvas, Rect dirtyRect) {
        PanelManager pm = managerRef.get();
        if (pm == null || canvas == null) {
            return;
        }
        int save = canvas.save();
        if (dirtyRect != null) {
            canvas.clipRect(dirtyRect);
        }
        drawBitmap(canvas, pm.isTransparentBackground() ? null : pm.getCurrentBackgroundBitmap());
        drawBitmap(canvas, pm.getCurrentBitmap());
        drawBitmap(canvas, pm.getWorkingBitmap());
        drawBitmap(canvas, pm.getWorkingBitmap2());
        canvas.restoreToCount(save);
    }

    private static void drawBitmap(Canvas canvas, Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
