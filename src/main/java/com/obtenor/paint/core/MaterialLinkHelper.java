package com.obtenor.paint.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

import com.obtenor.paint.action.AddMaterialAction;
import com.obtenor.paint.action.InsertImageAction;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Inserting materials (images, texts, links) and fitting pages into the view, plus the links
 * between materials and pages.
 */
public class MaterialLinkHelper {
    private MaterialLinkHelper() {
    }

    // ------------------------------------------------------------------ links

    /** Copies a link to page pageIndex of the open note; pasteLink puts it down as a text. */
    public static void createLink(PanelManager pm, int pageIndex) {
        Page page = pm.getPage(pageIndex);
        if (page == null) {
            return;
        }
        LinkInfo info = new LinkInfo();
        info.noteId = pm.getNotePath();
        info.pageId = page.getPageId();
        info.content = pm.getNoteInfo() == null ? "" : pm.getNoteInfo().name + " " + (pageIndex + 1);
        PanelManager.linkInfo = info;
        if (PanelManager.linkListener != null) {
            PanelManager.linkListener.onLinkEvent(true); // the editor shows its Link (paste) button
        }
    }

    /** Copies a link to material (its page and id). */
    public static void linkMaterial(PanelManager pm, Material material) {
        if (material == null) {
            return;
        }
        int index = PageHelper.findSuitPage(pm, pm.getCurrentPageIndex(), material);
        Page page = pm.getPage(index);
        LinkInfo info = new LinkInfo();
        info.noteId = pm.getNotePath();
        info.pageId = page == null ? "" : page.getPageId();
        info.materialId = material.getId();
        info.content = material instanceof Text ? ((Text) material).getContent() : material.getName();
        PanelManager.linkInfo = info;
        if (PanelManager.linkListener != null) {
            PanelManager.linkListener.onLinkEvent(true); // the editor shows its Link (paste) button
        }
    }

    /** A text carrying the link at screen point (x, y) (-1 centres it on the page). */
    public static MultiText insertLink(PanelManager pm, LinkInfo info, float x, float y, boolean sendEvent) {
        Page page = pm.getCurrentPage();
        if (page == null || info == null) {
            return null;
        }
        if (x < 0 || y < 0) {
            x = PageHelper.getCenterX(pm);
            y = PageHelper.getCenterY(pm);
        }
        String content = info.content == null || info.content.isEmpty() ? info.pageId : info.content;
        float size = Utils.dpiTopixel(pm.getContext(), 18) / pm.getScale();
        MultiText text = new MultiText(pm, content, 0xFF2196F3, size, pm.toImagePosX(x) * pm.getScale(),
                pm.toImagePosY(y) * pm.getScale());
        text.setLinker(true);
        text.setLinkInfo(info);
        addWithAction(pm, page, text);
        return text;
    }

    public static boolean hasLinkMaterial(PanelManager pm) {
        Page page = pm.getCurrentPage();
        if (page == null) {
            return false;
        }
        for (Page.PageLayer layer : page.getLayers()) {
            for (Material m : layer.materials) {
                if (m instanceof MultiText && ((MultiText) m).getLinker()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Screen points (centres) of the links on page, under matrix. */
    public static List<PointF> getLinkPoints(PanelManager pm, Page page, ShapeMatrix matrix) {
        List<PointF> points = new ArrayList<>();
        if (page == null || matrix == null) {
            return points;
        }
        for (Page.PageLayer layer : page.getLayers()) {
            for (Material m : layer.materials) {
                if (m instanceof MultiText && ((MultiText) m).getLinker()) {
                    Rect r = m.rect();
                    points.add(new PointF(pm.toScreenPosX(r.exactCenterX(), matrix), pm.toScreenPosY(r.exactCenterY(), matrix)));
                }
            }
        }
        return points;
    }

    /**
     * Opens page pageId of the open note (another note is not opened here) and shows it with
     * matrix when given.
     */
    public static boolean openNotePage(PanelManager pm, String noteId, String pageId, int materialId, boolean animate,
                                       ShapeMatrix matrix, Runnable done) {
        boolean ok = PageHelper.jumpToPosition(pm, noteId, pageId, materialId, animate, null, null);
        if (ok && matrix != null) {
            pm.getShapeMatrix().set(matrix);
            pm.reDrawBackground();
            pm.reDraw();
        }
        if (done != null) {
            done.run();
        }
        return ok;
    }

    /** Makes the view show the current page (after a jump in the page list). */
    public static void scrollToCurrentPage(PanelManager pm) {
        int index = pm.getCurrentPageIndex();
        if (pm.isFixedPageMode()) {
            PageHelper.checkAndSuitFixedPage(pm, index, true);
        } else {
            PageHelper.scrollToLeftTop(pm, index);
        }
    }

    // ------------------------------------------------------------------ inserting

    private static void addWithAction(PanelManager pm, Page page, Material material) {
        pm.getMaterialManager().addMaterial(page, material);
        AddMaterialAction action = material instanceof Image ? new InsertImageAction(material) : new AddMaterialAction(material);
        material.addAction(action);
        pm.addAction(page, action);
        pm.reDrawWidthPadding(material.rect());
        pm.drawScreen();
    }

    /** A text at screen point (x, y); textSize in screen pixels. */
    public static Text insertText(PanelManager pm, String content, float x, float y, float textSize, boolean autoSize,
                                  boolean sendEvent, boolean select, boolean addAction, boolean keepLines) {
        Page page = pm.getCurrentPage();
        if (page == null || content == null) {
            return null;
        }
        float size = pm.toImageWidth(textSize > 0 ? textSize : Utils.dpiTopixel(pm.getContext(), 18));
        MultiText text = new MultiText(pm, keepLines ? content : content.replace('\n', ' '), pm.getPenColor(), size,
                pm.toImagePosX(x) * pm.getScale(), pm.toImagePosY(y) * pm.getScale());
        if (addAction) {
            addWithAction(pm, page, text);
        } else {
            pm.getMaterialManager().addMaterial(page, text);
            pm.reDrawWidthPadding(text.rect());
            pm.drawScreen();
        }
        return text;
    }

    /**
     * An image from bitmap; autoFitSize shrinks it to maxW x maxH (screen pixels), sm places it
     * (image offset), else it goes to the centre of the view.
     */
    public static Image insertBitmap(PanelManager pm, Bitmap bitmap, boolean autoFitSize, float maxW, float maxH,
                                     ShapeMatrix sm, boolean recordAction) {
        Page page = pm.getCurrentPage();
        if (page == null || bitmap == null) {
            return null;
        }
        Bitmap source = bitmap;
        if (autoFitSize && maxW > 0 && maxH > 0 && (bitmap.getWidth() > maxW || bitmap.getHeight() > maxH)) {
            float ratio = Math.min(maxW / bitmap.getWidth(), maxH / bitmap.getHeight());
            source = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * ratio)),
                    Math.max(1, (int) (bitmap.getHeight() * ratio)), true);
        }
        float x;
        float y;
        if (sm != null) {
            x = pm.toScreenPosX(sm.offsetX);
            y = pm.toScreenPosY(sm.offsetY);
        } else {
            x = PageHelper.getCenterX(pm) - source.getWidth() / 2f;
            y = PageHelper.getCenterY(pm) - source.getHeight() / 2f;
        }
        Image image = new Image(pm, page.getResDir(), source, x, y);
        if (recordAction) {
            addWithAction(pm, page, image);
        } else {
            pm.getMaterialManager().addMaterial(page, image);
            pm.reDrawWidthPadding(image.rect());
            pm.drawScreen();
        }
        return image;
    }

    /** An image from a file; maxWidth/maxHeight 0 keep the image's own size. */
    public static boolean insertImageFile(PanelManager pm, String path, boolean autoFitSize, boolean recordAction,
                                          float maxWidth, float maxHeight) {
        Page page = pm.getCurrentPage();
        if (page == null || path == null || !new File(path).exists()) {
            return false;
        }
        float max = autoFitSize ? Math.max(maxWidth, maxHeight) : 0;
        Image image = new Image(pm, page.getResDir(), path, 0, 0, max > 0 ? maxWidth : 0, max > 0 ? maxHeight : 0);
        if (recordAction) {
            addWithAction(pm, page, image);
        } else {
            pm.getMaterialManager().addMaterial(page, image);
            pm.reDrawWidthPadding(image.rect());
            pm.drawScreen();
        }
        return true;
    }

    /** An image from a file at screen point (x, y) (0 or less: placed automatically). */
    public static boolean insertImage(PanelManager pm, String path, boolean sendEvent, float x, float y) {
        Page page = pm.getCurrentPage();
        if (page == null || path == null || !new File(path).exists()) {
            return false;
        }
        Image image = new Image(pm, page.getResDir(), path, x, y, 0, 0);
        addWithAction(pm, page, image);
        return true;
    }

    // ------------------------------------------------------------------ previews

    /**
     * Page drawn into bitmap (page area pageLeft/Top/Width/Height of drawWidth x drawHeight); with
     * layer >= 0 the background and that layer only.
     */
    public static Bitmap getPagePreview(PanelManager pm, Document2 document, NoteInfo noteInfo, Page page, int pageNumber,
                                        Canvas canvas, Bitmap bitmap, int drawWidth, int drawHeight, int pageLeft, int pageTop,
                                        int pageWidth, int pageHeight, ShapeMatrix matrix, int layer) {
        if (page == null || drawWidth <= 0 || drawHeight <= 0) {
            return bitmap;
        }
        Bitmap result = bitmap;
        if (result == null || result.isRecycled() || result.getWidth() != drawWidth || result.getHeight() != drawHeight) {
            result = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
        }
        Canvas c = canvas != null ? canvas : new Canvas(result);
        if (canvas != null) {
            c.setBitmap(result);
        }
        ShapeMatrix m = matrix;
        if (m == null) {
            m = new ShapeMatrix();
            float w = pageWidth > 0 ? pageWidth : page.getSize().width;
            float h = pageHeight > 0 ? pageHeight : page.getSize().height;
            if (w > 0 && h > 0) {
                float scale = Math.min(drawWidth / w, drawHeight / h);
                m.scaleX = scale;
                m.scaleY = scale;
                m.offsetX = pageLeft * scale;
                m.offsetY = pageTop * scale;
            }
        }
        PageHelper.drawBackground(pm, document, noteInfo, c, page, new Rect(0, 0, drawWidth, drawHeight), m, true, false);
        if (layer < 0) {
            PageHelper.drawPageToCanvas(pm, page, c, m);
        } else {
            MaterialRender.drawPage(pm, c, page, layer, m, null);
        }
        return result;
    }

    /** Page screenNum (or, for no such page, the shown screen) as a bitmap of width x height. */
    public static Bitmap getSuitBitmap(PanelManager pm, int screenNum, boolean cache, Bitmap bitmap, int width, int height,
                                       PanelManager.MoveShape moveShape) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap result;
        try {
            // page screenNum when it exists (page images, mail), else the shown screen
            result = screenNum >= 0 && screenNum < pm.pageCount()
                    ? ClipHelper.getSuitBitmap(pm, screenNum, bitmap, width, height, true, true)
                    : ClipHelper.rebuildScreenBitmap(pm, width, false, pm.getShapeMatrix(),
                    bitmap != null && bitmap.getWidth() == width ? bitmap : null);
        } catch (OutOfMemoryError e) {
            return null;
        }
        if (moveShape != null && result != null) {
            moveShape.rect.set(0, 0, result.getWidth(), result.getHeight());
            moveShape.scale = width / (float) Math.max(1, pm.getWidth());
        }
        return result;
    }

    // ------------------------------------------------------------------ fitting pages

    /** The matrix showing page at scale with the page's top left at the view's top left. */
    public static ShapeMatrix getSuitScaleShapeMatrix(PanelManager pm, Page page, float scale) {
        ShapeMatrix m = new ShapeMatrix();
        m.scaleX = scale;
        m.scaleY = scale;
        if (page != null && pm.getWidth() > 0) {
            float pageWidth = page.getSize().width * scale;
            // A narrower page is centred horizontally.
            m.offsetX = pageWidth < pm.getWidth() ? -(pm.getWidth() - pageWidth) / 2 : 0;
        }
        return m;
    }

    /** The matrix fitting the page's width into width x height (fitWidth), else the whole page. */
    public static ShapeMatrix getSuitFixedPageMatrix(PanelManager pm, PageContainer container, Page page, int index, int width,
                                                     int height, boolean fitWidth) {
        ShapeMatrix m = new ShapeMatrix();
        if (page == null || width <= 0 || height <= 0) {
            return m;
        }
        Page.Size size = page.getSize();
        if (size.width <= 0 || size.height <= 0) {
            return m;
        }
        float scale = fitWidth ? width / size.width : Math.min(width / size.width, height / size.height);
        m.scaleX = scale;
        m.scaleY = scale;
        float pageWidth = size.width * scale;
        float pageHeight = size.height * scale;
        m.offsetX = pageWidth < width ? -(width - pageWidth) / 2 : 0;
        m.offsetY = pageHeight < height && !fitWidth ? -(height - pageHeight) / 2 : 0;
        return m;
    }

    private static boolean show(PanelManager pm, int pageIndex, ShapeMatrix target) {
        Page page = pm.getPage(pageIndex);
        if (page == null) {
            return false;
        }
        if (pageIndex != pm.getCurrentPageIndex()) {
            pm.setCurrentPageIndex(pageIndex);
        }
        pm.getShapeMatrix().set(target);
        pm.reDrawBackground();
        pm.reDraw();
        return true;
    }

    private static ShapeMatrix base(PanelManager pm, ShapeMatrix matrix) {
        return new ShapeMatrix(matrix != null ? matrix : pm.getShapeMatrix());
    }

    /** Shows the left edge of the page at the view's left, keeping the scale and height. */
    public static boolean suitLeftPage(PanelManager pm, int pageIndex, ShapeMatrix matrix) {
        ShapeMatrix m = base(pm, matrix);
        m.offsetX = 0;
        return show(pm, pageIndex, m);
    }

    public static boolean suitLeftTopPage(PanelManager pm, int pageIndex, ShapeMatrix matrix) {
        ShapeMatrix m = base(pm, matrix);
        m.offsetX = 0;
        m.offsetY = 0;
        return show(pm, pageIndex, m);
    }

    public static boolean suitLeftBottomPage(PanelManager pm, int pageIndex, ShapeMatrix matrix) {
        Page page = pm.getPage(pageIndex);
        if (page == null) {
            return false;
        }
        ShapeMatrix m = base(pm, matrix);
        m.offsetX = 0;
        m.offsetY = Math.max(0, page.getSize().height * m.scaleY - pm.getHeight());
        return show(pm, pageIndex, m);
    }

    public static boolean suitRightPage(PanelManager pm, int pageIndex, ShapeMatrix matrix) {
        Page page = pm.getPage(pageIndex);
        if (page == null) {
            return false;
        }
        ShapeMatrix m = base(pm, matrix);
        m.offsetX = Math.max(0, page.getSize().width * m.scaleX - pm.getWidth());
        return show(pm, pageIndex, m);
    }

    /** Fits the whole page and centres it in the view. */
    public static boolean suitPageToCenter(PanelManager pm, int pageIndex, boolean animate, boolean record) {
        Page page = pm.getPage(pageIndex);
        if (page == null) {
            return false;
        }
        return show(pm, pageIndex, getSuitFixedPageMatrix(pm, null, page, pageIndex, pm.getWidth(), pm.getHeight(), false));
    }
}
