package com.obtenor.paint.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.utils.Utils;

import java.util.List;

/**
 * Page geometry of the panel: how continuous pages follow one another on the screen, page and
 * clip rects, and bitmaps of pages.
 */
public class ClipHelper {
    private ClipHelper() {
    }

    /** Gap between continuous pages, screen pixels. */
    static float pageGap(PanelManager pm) {
        return Utils.dpiTopixel(pm.getContext(), 8);
    }

    private static boolean horizontal(PanelManager pm) {
        return pm.getSwipeOrientation() == PanelManager.SwipeOrientation.HORIZONTAL;
    }

    /**
     * Walks the continuous pages shown in a width x height view: first page idxBase shown with
     * sm, then the pages after it while they are on the screen, then (with reverse) the pages
     * before it. Every page gets the matrix that places it right after its neighbour, which is
     * also stored as the page's matrix for this panel. force visits the base page even when it
     * is off the screen; recycle releases the pages that are walked past off the screen. The
     * walk stops when the runner returns true.
     */
    public static void iterateContinuousPages(PanelManager pm, int idxBase, boolean reverse, ShapeMatrix sm, boolean force,
                                              boolean recycle, int width, int height, PanelManager.ContinuousPageRunner runner) {
        walk(pm, idxBase, reverse, sm, force, recycle, width, height, true, runner);
    }

    /** The walk; store keeps each page's matrix for the panel. */
    private static void walk(PanelManager pm, int idxBase, boolean reverse, ShapeMatrix sm, boolean force,
                             boolean recycle, int width, int height, boolean store, PanelManager.ContinuousPageRunner runner) {
        List<Page> pages = pm.getCurrentPages();
        if (pages == null || idxBase < 0 || idxBase >= pages.size() || sm == null) {
            return;
        }
        boolean horizontal = horizontal(pm);
        float gap = pageGap(pm);

        ShapeMatrix base = new ShapeMatrix(sm);
        Page basePage = pm.getPageAndLoad(idxBase);
        if (basePage == null) {
            return;
        }
        if (force || isShown(pm, basePage, base, width, height)) {
            if (store) {
                basePage.getShapeMatrix(pm).set(base);
            }
            if (runner.run(basePage, new ShapeMatrix(base), idxBase)) {
                return;
            }
        }

        // pages after the base
        ShapeMatrix m = new ShapeMatrix(base);
        Page previous = basePage;
        for (int i = idxBase + 1; i < pages.size(); i++) {
            Page.Size size = previous.getSize();
            if (horizontal) {
                m.offsetX = m.offsetX - size.width * m.scaleX - gap;
            } else {
                m.offsetY = m.offsetY - size.height * m.scaleY - gap;
            }
            float start = horizontal ? -m.offsetX : -m.offsetY;
            if (start > (horizontal ? width : height)) {
                break;
            }
            Page page = pm.getPageAndLoad(i);
            if (page == null) {
                break;
            }
            if (store) {
                page.getShapeMatrix(pm).set(m);
            }
            if (runner.run(page, new ShapeMatrix(m), i)) {
                return;
            }
            previous = page;
        }

        if (!reverse) {
            return;
        }
        // pages before the base
        m = new ShapeMatrix(base);
        for (int i = idxBase - 1; i >= 0; i--) {
            Page page = pm.getPageAndLoad(i);
            if (page == null) {
                break;
            }
            Page.Size size = page.getSize();
            if (horizontal) {
                m.offsetX = m.offsetX + size.width * m.scaleX + gap;
            } else {
                m.offsetY = m.offsetY + size.height * m.scaleY + gap;
            }
            float end = horizontal ? size.width * m.scaleX - m.offsetX : size.height * m.scaleY - m.offsetY;
            if (end < 0) {
                if (recycle && page.isLoaded() && !page.isDirty()) {
                    pm.getPageManager().releasePage(page);
                }
                break;
            }
            if (store) {
                page.getShapeMatrix(pm).set(m);
            }
            if (runner.run(page, new ShapeMatrix(m), i)) {
                return;
            }
        }
    }

    private static boolean isShown(PanelManager pm, Page page, ShapeMatrix m, int width, int height) {
        Page.Size size = page.getSize();
        float left = pm.toScreenPosX(0, m);
        float top = pm.toScreenPosY(0, m);
        float right = pm.toScreenPosX(size.width, m);
        float bottom = pm.toScreenPosY(size.height, m);
        return right > 0 && bottom > 0 && left < width && top < height;
    }

    /** Screen rect of page index (clipped to the view with intersectScreen); empty when not shown. */
    public static Rect getPageRect(final PanelManager pm, final int index, boolean intersectScreen) {
        final Rect result = new Rect();
        Page page = pm.getPage(index);
        if (page == null) {
            return result;
        }
        ShapeMatrix matrix = page.getShapeMatrix(pm);
        if (index == pm.getCurrentPageIndex()) {
            matrix = pm.getShapeMatrix();
        }
        Page.Size size = page.getSize();
        result.set((int) pm.toScreenPosX(0, matrix), (int) pm.toScreenPosY(0, matrix),
                (int) Math.ceil(pm.toScreenPosX(size.width, matrix)), (int) Math.ceil(pm.toScreenPosY(size.height, matrix)));
        if (intersectScreen && !result.intersect(0, 0, pm.getWidth(), pm.getHeight())) {
            result.setEmpty();
        }
        return result;
    }

    /** The extended area of a page (image units) in screen pixels under matrix. */
    public static RectF getExtendClipRect(PanelManager pm, NoteInfo info, RectF rect, ShapeMatrix matrix) {
        if (rect == null || matrix == null) {
            return rect;
        }
        return new RectF(pm.toScreenPosX(rect.left, matrix), pm.toScreenPosY(rect.top, matrix),
                pm.toScreenPosX(rect.right, matrix), pm.toScreenPosY(rect.bottom, matrix));
    }

    /** A page area (image units) in screen pixels under matrix; null without one. */
    public static RectF getClipRect(PanelManager pm, NoteInfo info, Rect pageRect, ShapeMatrix matrix) {
        if (pageRect == null || matrix == null) {
            return null;
        }
        return new RectF(pm.toScreenPosX(pageRect.left, matrix), pm.toScreenPosY(pageRect.top, matrix),
                pm.toScreenPosX(pageRect.right, matrix), pm.toScreenPosY(pageRect.bottom, matrix));
    }

    /**
     * Lets the current page reach beyond its left and right edge by left / right image units
     * (a page extended for notes beside a document).
     */
    public static void setExtendPageWidth(PanelManager pm, float left, float right) {
        Page page = pm.getCurrentPage();
        if (page == null) {
            return;
        }
        Page.Size size = page.getSize();
        page.setExtendRect(new RectF(-Math.max(0, left), 0, size.width + Math.max(0, right), size.height));
        page.setDirty(true);
        pm.reDrawBackground();
        pm.reDraw();
    }

    /** The page's materials only (no background), scaled to the moveShape rect size. */
    public static Bitmap getPureBitmap(PanelManager pm, NoteInfo info, Page page, PanelManager.MoveShape moveShape) {
        if (page == null) {
            return null;
        }
        int width = moveShape != null && moveShape.rect.width() > 0 ? moveShape.rect.width() : pm.getWidth();
        int height = moveShape != null && moveShape.rect.height() > 0 ? moveShape.rect.height() : pm.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        PageHelper.drawPageToCanvas(pm, page, canvas, PageHelper.fitMatrix(page, width, height));
        return bitmap;
    }

    /**
     * Page pageIndex drawn into width x height (into bitmap when it has that size), with or
     * without its background; null for an unknown page.
     */
    public static Bitmap getSuitBitmap(PanelManager pm, int pageIndex, Bitmap bitmap, int width, int height,
                                       boolean withBackground, boolean highQuality) {
        Page page = pm.getPageAndLoad(pageIndex);
        if (page == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap result = bitmap;
        if (result == null || result.isRecycled() || result.getWidth() != width || result.getHeight() != height) {
            result = Bitmap.createBitmap(width, height, highQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        }
        Canvas canvas = new Canvas(result);
        canvas.drawColor(0xFFFFFFFF);
        if (withBackground) {
            PageHelper.drawPageToCanvas(pm, page, canvas, width, height);
        } else {
            PageHelper.drawPageToCanvas(pm, page, canvas, PageHelper.fitMatrix(page, width, height));
        }
        return result;
    }

    /**
     * The screen as the user sees it (background and materials of the shown pages) drawn with
     * shapeMatrix into a bitmap of screenWidth (view height scaled alike); with addPadding the
     * bitmap keeps a margin of half a view on each side. reuse is drawn into when it fits.
     */
    public static Bitmap rebuildScreenBitmap(final PanelManager pm, int screenWidth, boolean addPadding,
                                             ShapeMatrix shapeMatrix, Bitmap reuse) {
        int viewWidth = pm.getWidth();
        int viewHeight = pm.getHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || screenWidth <= 0) {
            return null;
        }
        float ratio = screenWidth / (float) viewWidth;
        int width = screenWidth;
        int height = (int) (viewHeight * ratio);
        int padX = addPadding ? width / 2 : 0;
        int padY = addPadding ? height / 2 : 0;
        int bw = width + padX * 2;
        int bh = height + padY * 2;
        Bitmap bitmap = reuse;
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != bw || bitmap.getHeight() != bh) {
            bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        }
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
        ShapeMatrix m = new ShapeMatrix(shapeMatrix != null ? shapeMatrix : pm.getShapeMatrix());
        m.scaleX *= ratio;
        m.scaleY *= ratio;
        m.offsetX = m.offsetX * ratio - padX;
        m.offsetY = m.offsetY * ratio - padY;
        if (pm.isContinuousFixedPages() && !pm.isSinglePageView()) {
            walk(pm, pm.getCurrentPageIndex(), true, m, true, false, bw, bh, false, (page, matrix, index) -> {
                PageHelper.drawBackground(pm, pm.getDocument(page), pm.getNoteInfo(), canvas, page, null, matrix, false, false);
                PageHelper.drawPageToCanvas(pm, page, canvas, matrix);
                return false;
            });
        } else {
            Page page = pm.getCurrentPage();
            PageHelper.drawBackground(pm, page == null ? null : pm.getDocument(page), pm.getNoteInfo(), canvas, page, null, m, false, false);
            PageHelper.drawPageToCanvas(pm, page, canvas, m);
        }
        return bitmap;
    }
}
