package com.obtenor.paint.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.InsertTextAction;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteLocation;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Page work of the panel: undo/redo through the history, drawing a page (background, document,
 * materials), finding and showing pages and materials, inserting text.
 */
public class PageHelper {
    private static final int DEFAULT_GRID_INTERVAL = 40;

    private PageHelper() {
    }

    // ------------------------------------------------------------------ undo / redo

    /**
     * Steps the history back once: the action's materials leave (or return to) their page and the
     * panel is drawn again. False when there is nothing to undo.
     */
    public static boolean undo(PanelManager pm, boolean inDoubleModalView) {
        ActionQueue queue = pm.getActions();
        if (queue == null || pm.isInRoom()) {
            return false;
        }
        Action action = queue.undoAction();
        if (action == null) {
            return false;
        }
        pm.clearSelection();
        action.undo(pm);
        afterHistoryStep(pm, action, inDoubleModalView);
        return true;
    }

    public static boolean redo(PanelManager pm, boolean inDoubleModalView) {
        ActionQueue queue = pm.getActions();
        if (queue == null || pm.isInRoom()) {
            return false;
        }
        Action action = queue.redoAction();
        if (action == null) {
            return false;
        }
        pm.clearSelection();
        action.redo(pm);
        afterHistoryStep(pm, action, inDoubleModalView);
        return true;
    }

    private static void afterHistoryStep(PanelManager pm, Action action, boolean inDoubleModalView) {
        Page page = action.page;
        if (page != null) {
            page.refreshPage();
            int index = pm.pageIndexOf(page);
            // A step on another page shows that page, unless both panels show the note side by side.
            if (!inDoubleModalView && index >= 0 && index != pm.getCurrentPageIndex() && !pm.isContinuousFixedPages()) {
                pm.setCurrentPageIndex(index);
            }
        }
        pm.setNoteDirtyOnly(true);
        pm.reDraw();
        pm.drawScreen();
        pm.triggerActionChanged();
    }

    // ------------------------------------------------------------------ drawing

    /** Draws the valid materials of the page's visible layers with matrix. */
    public static boolean drawPageToCanvas(PanelManager pm, Page page, Canvas canvas, ShapeMatrix matrix) {
        if (page == null || canvas == null || matrix == null) {
            return false;
        }
        if (!page.isLoaded()) {
            int index = pm.pageIndexOf(page);
            if (index >= 0) {
                pm.getPageAndLoad(index);
            }
        }
        MaterialRender.drawPage(pm, canvas, page, matrix, null);
        return true;
    }

    /** Draws the whole page, background and materials, scaled into width x height. */
    public static boolean drawPageToCanvas(PanelManager pm, Page page, Canvas canvas, int width, int height) {
        if (page == null || canvas == null || width <= 0 || height <= 0) {
            return false;
        }
        ShapeMatrix matrix = fitMatrix(page, width, height);
        Rect rect = new Rect(0, 0, width, height);
        drawBackground(pm, pm.getDocument(page), pm.getNoteInfo(), canvas, page, rect, matrix, true, false);
        return drawPageToCanvas(pm, page, canvas, matrix);
    }

    /** Scale that fits the page into width x height, page at the top left. */
    static ShapeMatrix fitMatrix(Page page, int width, int height) {
        Page.Size size = page.getSize();
        ShapeMatrix matrix = new ShapeMatrix();
        if (size.width > 0 && size.height > 0) {
            float scale = Math.min(width / size.width, height / size.height);
            matrix.scaleX = scale;
            matrix.scaleY = scale;
        }
        return matrix;
    }

    /** Draws page pageIndex (background and materials) with shapeMatrix. */
    public static void drawPage(PanelManager pm, Canvas canvas, ShapeMatrix shapeMatrix, int pageIndex, boolean thumbnail) {
        Page page = pm.getPageAndLoad(pageIndex);
        if (page == null || canvas == null) {
            return;
        }
        Rect rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        drawBackground(pm, pm.getDocument(page), pm.getNoteInfo(), canvas, page, rect, shapeMatrix, thumbnail, false);
        drawPageToCanvas(pm, page, canvas, shapeMatrix);
    }

    /**
     * Paints the page background into rect (screen pixels): the paper colour, the paper pattern
     * (grid, lines, dots ...), or the page's image or document page. In fixed page mode only the
     * page's own area is painted. withoutPattern leaves the pattern out (previews).
     */
    public static void drawBackground(PanelManager pm, RenderContext context, NoteInfo info, Canvas canvas, Page page,
                                      Rect rect, ShapeMatrix matrix, boolean thumbnail, boolean withoutPattern) {
        if (canvas == null || matrix == null) {
            return;
        }
        Rect area = rect != null ? new Rect(rect) : new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        int save = canvas.save();
        canvas.clipRect(area);
        PageInfo pageInfo = page == null ? null : page.getPageInfo();
        int paper = pageInfo != null && pageInfo.backgroundColor != 0 ? pageInfo.backgroundColor
                : pm.getBackgroundManager().backgroundColor();

        RectF pageRect;
        if (page != null && pm.isFixedPageMode()) {
            Page.Size size = page.getSize();
            pageRect = new RectF(pm.toScreenPosX(0, matrix), pm.toScreenPosY(0, matrix),
                    pm.toScreenPosX(size.width, matrix), pm.toScreenPosY(size.height, matrix));
        } else {
            pageRect = new RectF(area);
        }
        Paint fill = new Paint();
        fill.setColor(paper);
        canvas.drawRect(pageRect, fill);

        BackgroundType type = pageInfo == null ? BackgroundType.empty : BackgroundType.get(pageInfo.backgroundMode);
        Document2 document = context instanceof Document2 ? (Document2) context : null;
        if ((type == BackgroundType.pdf || pm.isPdfPageMode(page)) && document != null) {
            Bitmap bitmap = pm.getPdfPageBitmap(document, document.getPath(), page,
                    pageRect.width(), pageRect.height(), matrix);
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, null, pageRect, null);
            }
        } else if ((type == BackgroundType.image || type == BackgroundType.custom) && page != null) {
            String path = page.getBackgroundImagePath();
            if (path != null && new File(path).exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, pageRect, null);
                    bitmap.recycle();
                }
            }
        } else if (!withoutPattern && pageInfo != null) {
            drawPattern(canvas, type, pageInfo, pageRect, matrix, paper);
        }
        canvas.restoreToCount(save);
    }

    private static void drawPattern(Canvas canvas, BackgroundType type, PageInfo pageInfo, RectF pageRect,
                                    ShapeMatrix matrix, int paper) {
        float interval = (pageInfo.backgroundGridInterval > 0 ? pageInfo.backgroundGridInterval : DEFAULT_GRID_INTERVAL) * matrix.scaleX;
        if (interval < 4) {
            return;
        }
        int gridColor = pageInfo.backgroundGridColor != 0 ? pageInfo.backgroundGridColor
                : PanelManager.calculateGridColor(paper);
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(gridColor);
        line.setStrokeWidth(1);
        // The pattern moves with the page: it starts at the page origin.
        float startX = -matrix.offsetX % interval;
        float startY = -matrix.offsetY % interval;
        if (pageRect.left > startX) {
            startX = pageRect.left;
        }
        if (pageRect.top > startY) {
            startY = pageRect.top;
        }
        switch (type) {
            case grid:
            case crossGrid:
            case intervalGrid:
                for (float x = startX; x <= pageRect.right; x += interval) {
                    canvas.drawLine(x, pageRect.top, x, pageRect.bottom, line);
                }
                for (float y = startY; y <= pageRect.bottom; y += interval) {
                    canvas.drawLine(pageRect.left, y, pageRect.right, y, line);
                }
                break;
            case line:
                for (float y = startY; y <= pageRect.bottom; y += interval) {
                    canvas.drawLine(pageRect.left, y, pageRect.right, y, line);
                }
                break;
            case lattice:
            case intervalLattice:
                line.setStrokeWidth(Math.max(2, interval / 12));
                line.setStrokeCap(Paint.Cap.ROUND);
                for (float x = startX; x <= pageRect.right; x += interval) {
                    for (float y = startY; y <= pageRect.bottom; y += interval) {
                        canvas.drawPoint(x, y, line);
                    }
                }
                break;
            case rect:
                line.setStyle(Paint.Style.STROKE);
                RectF frame = new RectF(pageRect);
                frame.inset(interval, interval);
                canvas.drawRect(frame, line);
                break;
            default:
                break;
        }
    }

    /** Frames the current page (continuous pages) so the page being written on stands out. */
    public static void drawPageHighLight(PanelManager pm, RenderContext context, Canvas canvas, NoteInfo info, Page page,
                                         Rect rect, ShapeMatrix matrix) {
        if (canvas == null || page == null || matrix == null) {
            return;
        }
        Page.Size size = page.getSize();
        RectF pageRect = new RectF(pm.toScreenPosX(0, matrix), pm.toScreenPosY(0, matrix),
                pm.toScreenPosX(size.width, matrix), pm.toScreenPosY(size.height, matrix));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF2196F3);
        paint.setStrokeWidth(Utils.dpiTopixel(pm.getContext(), 2));
        canvas.drawRect(pageRect, paint);
    }

    /** Draws the document (PDF) page of page into rect, scaled to width x height. */
    public static void drawDocumentPage(PanelManager pm, Document2 document, NoteInfo info, Canvas canvas, Page page, Rect rect,
                                        int width, int height, ShapeMatrix matrix, boolean background, boolean thumbnail) {
        if (document == null || canvas == null || page == null) {
            return;
        }
        Bitmap bitmap = pm.getPdfPageBitmap(document, document.getPath(), page, width, height, matrix);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (background) {
            Paint white = new Paint();
            white.setColor(Color.WHITE);
            canvas.drawRect(rect != null ? new RectF(rect) : new RectF(0, 0, width, height), white);
        }
        canvas.drawBitmap(bitmap, null, rect != null ? rect : new Rect(0, 0, width, height), null);
    }

    /** Loads the page's background image or document page into the background bitmap. */
    public static void loadPageBackground(PanelManager pm, Page page, ShapeMatrix sm, boolean clear) {
        Canvas canvas = pm.getBackgroundCanvas();
        if (canvas == null || page == null) {
            return;
        }
        if (clear) {
            canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
        }
        drawBackground(pm, pm.getDocument(page), pm.getNoteInfo(), canvas, page, null,
                sm != null ? sm : page.getShapeMatrix(pm), false, false);
    }

    // ------------------------------------------------------------------ locations and pages

    /** Where the panel is: note, page and the shown matrix. */
    public static NoteLocation getCurrentLocation(PanelManager pm) {
        Page page = pm.getCurrentPage();
        if (page == null) {
            return null;
        }
        NoteLocation location = new NoteLocation();
        location.noteId = pm.getNotePath();
        location.pageId = page.getPageId();
        location.shapeMatrix = new ShapeMatrix(pm.getShapeMatrix());
        location.name = page.getName();
        return location;
    }

    /** Centre of the shown page (fixed page mode) or of the view, in screen x. */
    public static float getCenterX(PanelManager pm) {
        Page page = pm.getCurrentPage();
        if (page != null && pm.isFixedPageMode()) {
            float left = Math.max(0, pm.toScreenPosX(0));
            float right = Math.min(pm.getWidth(), pm.toScreenPosX(page.getSize().width));
            if (right > left) {
                return (left + right) / 2;
            }
        }
        return pm.getWidth() / 2f;
    }

    public static float getCenterY(PanelManager pm) {
        Page page = pm.getCurrentPage();
        if (page != null && pm.isFixedPageMode()) {
            float top = Math.max(0, pm.toScreenPosY(0));
            float bottom = Math.min(pm.getHeight(), pm.toScreenPosY(page.getSize().height));
            if (bottom > top) {
                return (top + bottom) / 2;
            }
        }
        return pm.getHeight() / 2f;
    }

    /**
     * Adds a page at index at that has the PDF page of page pageIndex as its background (a copy of
     * its template or document page); with goTo it is shown. False when page pageIndex has none.
     */
    public static boolean addPdfBackgroundPage(PanelManager pm, int pageIndex, int at, boolean goTo) {
        Page source = pm.getPage(pageIndex);
        if (source == null || source.getPageInfo().docIndex == null
                || !pm.getPageManager().insertPage(at, true, goTo, false)) {
            return false;
        }
        Page target = pm.getPage(at);
        PageInfo info = target.getPageInfo();
        info.type = source.getPageInfo().type;
        info.document = source.getPageInfo().document;
        info.docIndex = source.getPageInfo().docIndex;
        info.backgroundMode = BackgroundType.pdf.ordinal();
        info.origin = false;
        target.refreshPage();
        pm.reDrawBackground();
        pm.reDraw();
        return true;
    }

    /**
     * With a drag past the page edge in fixed page mode, the page to switch to: the next page
     * for up, the previous one otherwise; -1 when there is none or the page is not at its edge.
     */
    public static int canSwitchWithDrag(PanelManager pm, boolean up) {
        if (!pm.isFixedPageMode() || pm.isContinuousFixedPages() && !pm.isSinglePageView()) {
            return -1;
        }
        Page page = pm.getCurrentPage();
        if (page == null) {
            return -1;
        }
        int index = pm.getCurrentPageIndex();
        if (up) {
            float bottom = pm.toScreenPosY(page.getSize().height);
            return bottom <= pm.getHeight() + 1 && index + 1 < pm.pageCount() ? index + 1 : -1;
        }
        float top = pm.toScreenPosY(0);
        return top >= -1 && index > 0 ? index - 1 : -1;
    }

    /**
     * The page that best fills the view between oldTopPos and oldBottomPos (screen y), starting
     * the search at page; in single page mode the page itself.
     */
    public static int findSuitPage(final PanelManager pm, int page, final float oldTopPos, final float oldBottomPos) {
        if (!pm.isContinuousFixedPages() || pm.isSinglePageView()) {
            return page;
        }
        final int[] best = {page};
        final float[] bestVisible = {-1};
        pm.iterateContinuousPages(page, true, pm.getShapeMatrix(), true, false, (p, matrix, index) -> {
            float top = Math.max(oldTopPos, pm.toScreenPosY(0, matrix));
            float bottom = Math.min(oldBottomPos, pm.toScreenPosY(p.getSize().height, matrix));
            float visible = bottom - top;
            if (visible > bestVisible[0]) {
                bestVisible[0] = visible;
                best[0] = index;
            }
            return false;
        });
        return best[0];
    }

    /** The index of the page holding material, or defaultPageIndex. */
    public static int findSuitPage(PanelManager pm, int defaultPageIndex, Material material) {
        if (material == null) {
            return defaultPageIndex;
        }
        List<Page> pages = pm.getCurrentPages();
        for (int i = 0; i < pages.size(); i++) {
            for (Page.PageLayer layer : pages.get(i).getLayers()) {
                if (layer.materials.contains(material)) {
                    return i;
                }
            }
        }
        return defaultPageIndex;
    }

    /** Scrolls page i so its top left corner is at the top left of the view. */
    public static void scrollToLeftTop(PanelManager pm, int i) {
        Page page = pm.getPage(i);
        if (page == null) {
            return;
        }
        if (i != pm.getCurrentPageIndex()) {
            pm.setCurrentPageIndex(i);
        }
        pm.offset(0, 0);
        pm.reDrawBackground();
        pm.reDraw();
    }

    /** Scrolls page i so its bottom right corner is at the bottom right of the view. */
    public static void scrollToRightBottom(PanelManager pm, int i) {
        Page page = pm.getPage(i);
        if (page == null) {
            return;
        }
        if (i != pm.getCurrentPageIndex()) {
            pm.setCurrentPageIndex(i);
        }
        float scale = pm.getScale();
        pm.offset(Math.max(0, page.getSize().width * scale - pm.getWidth()),
                Math.max(0, page.getSize().height * scale - pm.getHeight()));
        pm.reDrawBackground();
        pm.reDraw();
    }

    /**
     * Fixed page mode: makes page pageIndex current and fits its width into the view when it is
     * not shown at a suitable scale. False when the index is out of range.
     */
    public static boolean checkAndSuitFixedPage(PanelManager pm, int pageIndex, boolean syncScroll) {
        if (pageIndex < 0 || pageIndex >= pm.pageCount()) {
            return false;
        }
        if (pageIndex != pm.getCurrentPageIndex()) {
            pm.setCurrentPageIndex(pageIndex);
        }
        Page page = pm.getPage(pageIndex);
        if (page != null && pm.isFixedPageMode() && page.getSize().width > 0) {
            float suit = pm.getWidth() / page.getSize().width;
            if (pm.getScale() < pm.getMinScale(page) || pm.getScale() > pm.getMaxScale()) {
                pm.scale(suit, true);
                pm.offset(0, pm.getShapeMatrix().offsetY);
            }
        }
        if (syncScroll) {
            PanelManager other = pm.getOtherPanelManager();
            if (other != null && other.isLinkZoom()) {
                checkAndSuitFixedPage(other, pageIndex, false);
            }
        }
        pm.reDrawBackground();
        pm.reDraw();
        return true;
    }

    /**
     * Shows the page pageId of the open note (animation is not used) and, with a point, brings
     * that image point into view, else the material's centre. False when the note is another
     * one or the page is unknown.
     */
    public static boolean jumpToPosition(PanelManager pm, String noteId, String pageId, int materialId,
                                         boolean animation, Runnable done, PointF point) {
        if (noteId != null && !noteId.isEmpty() && !noteId.equals(pm.getNotePath())) {
            return false;
        }
        List<Page> pages = pm.getCurrentPages();
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            if (pageId == null || pageId.isEmpty() || pageId.equals(page.getPageId())) {
                Page loaded = pm.getPageAndLoad(i);
                pm.setCurrentPageIndex(i);
                PointF target = point;
                if (target == null) {
                    Material m = findMaterial(loaded, materialId);
                    if (m != null) {
                        Rect r = m.rect();
                        target = new PointF(r.exactCenterX(), r.exactCenterY());
                    }
                }
                if (target != null) {
                    float scale = pm.getScale();
                    pm.offset(target.x * scale - pm.getWidth() / 2f, target.y * scale - pm.getHeight() / 2f);
                }
                pm.reDrawBackground();
                pm.reDraw();
                if (done != null) {
                    done.run();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the material with id materialId (a number) of the open note, on page pageIndex or,
     * when it is not there, wherever it is.
     */
    public static boolean jumpToMaterial(PanelManager pm, String notePath, String materialId, int pageIndex,
                                         boolean animate, Runnable done, PointF point) {
        int id;
        try {
            id = Integer.parseInt(materialId);
        } catch (Exception e) {
            return false;
        }
        List<Page> pages = pm.getCurrentPages();
        List<Integer> order = new ArrayList<>();
        if (pageIndex >= 0 && pageIndex < pages.size()) {
            order.add(pageIndex);
        }
        for (int i = 0; i < pages.size(); i++) {
            if (i != pageIndex) {
                order.add(i);
            }
        }
        for (int i : order) {
            Page page = pm.getPageAndLoad(i);
            if (findMaterial(page, id) != null) {
                return jumpToPosition(pm, notePath, page.getPageId(), id, animate, done, point);
            }
        }
        return false;
    }

    private static Material findMaterial(Page page, int id) {
        if (page == null) {
            return null;
        }
        for (Page.PageLayer layer : page.getLayers()) {
            for (Material m : layer.materials) {
                if (m.getId() == id) {
                    return m;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ text and board

    /**
     * Adds a text at screen point (x, y) of the current page (centred there with center), with
     * textSize in screen pixels; select leaves it selected, addAction records it for undo.
     */
    public static Text insertText(PanelManager pm, String content, float x, float y, float textSize, boolean select,
                                  boolean center, boolean sendEvent, boolean addAction, boolean autoSize) {
        Page page = pm.getCurrentPage();
        if (page == null || content == null) {
            return null;
        }
        float imageX = pm.toImagePosX(x);
        float imageY = pm.toImagePosY(y);
        float size = pm.toImageWidth(textSize > 0 ? textSize : Utils.dpiTopixel(pm.getContext(), 18));
        // Text takes its offset in view-scaled units.
        Text text = new Text(pm, content, size, imageX * pm.getScale(), imageY * pm.getScale());
        text.setColor(pm.getPenColor());
        if (center) {
            Rect r = text.rect();
            ShapeMatrix move = new ShapeMatrix();
            move.offsetX = -r.width() / 2f;
            move.offsetY = -r.height() / 2f;
            text.doTransform(move);
        }
        pm.getMaterialManager().addMaterial(page, text);
        if (addAction) {
            InsertTextAction action = new InsertTextAction(text);
            text.addAction(action);
            pm.addAction(page, action);
        }
        if (select) {
            pm.getSelectionManager().selectMaterials(java.util.Collections.<Material>singletonList(text));
        }
        pm.reDrawWidthPadding(text.rect());
        pm.drawScreen();
        return text;
    }

    /**
     * Back to the start of the note: first page, scale 1 (fixCoordinate keeps the offset),
     * selection and working drawing dropped.
     */
    public static void resetBoard(PanelManager pm, boolean fixCoordinate, boolean redraw) {
        pm.clearSelection();
        pm.releaseWorkingCanvas();
        if (pm.pageCount() > 0) {
            pm.setCurrentPageIndex(0);
        }
        pm.scale(1f, true);
        if (!fixCoordinate) {
            pm.offset(0, 0);
        }
        if (redraw) {
            pm.reDrawBackground();
            pm.reDraw();
        }
    }
}
