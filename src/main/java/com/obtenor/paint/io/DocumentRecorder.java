package com.obtenor.paint.io;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.obtenor.paint.core.Document2;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PageHelper;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.RenderContext;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.layer.LayerHelper;
import com.obtenor.paint.utils.XLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the pages of a panel's note into a PDF file. A document page keeps its PDF page (as a
 * vector page) with the note's drawing laid over it as an image; other pages, and every page when
 * written as images or in grey (DisplaySettings.exportAsGrey), become one image each.
 */
public class DocumentRecorder {
    /** Largest side of a page image in pixels. */
    private static final int MAX_SIDE = 4096;
    /** Margin around the drawing of an unbounded page, in page units. */
    private static final int MARGIN = 40;

    private final PanelManager pm;

    public DocumentRecorder(PanelManager pm) {
        this.pm = pm;
    }

    public boolean saveAllPageAsPdf(String path, List<Integer> pageIndexes, boolean asImage) {
        List<Page> pages = pm.getCurrentPages();
        List<Integer> indexes = new ArrayList<>();
        if (pageIndexes == null) {
            for (int i = 0; i < pages.size(); i++) {
                indexes.add(i);
            }
        } else {
            for (Integer i : pageIndexes) {
                if (i != null && i >= 0 && i < pages.size()) {
                    indexes.add(i);
                }
            }
        }
        if (indexes.isEmpty()) {
            return false;
        }
        boolean grey = DisplaySettings.exportAsGrey;
        File target = new File(path);
        File tmp = new File(path + ".tmp");
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        PdfReader reader = null;
        Document document = new Document();
        try (OutputStream out = new FileOutputStream(tmp)) {
            Document2 doc = pm.getCurrentDocument();
            if (doc == null && !pages.isEmpty()) {
                doc = pm.getDocument(pages.get(0));
            }
            if (doc != null && !asImage && !grey) {
                reader = new PdfReader(doc.getPath());
            }
            PdfWriter writer = PdfWriter.getInstance(document, out);
            boolean opened = false;
            for (int index : indexes) {
                Page page = pages.get(index);
                boolean wasLoaded = page.isLoaded();
                Page loaded = pm.getPageAndLoad(index);
                if (loaded != null) {
                    page = loaded;
                }
                Rect area = pageArea(page, doc);
                float pw = area.width() / NoteFileHelper.PDF_POINT_SCALE;
                float ph = area.height() / NoteFileHelper.PDF_POINT_SCALE;
                document.setPageSize(new Rectangle(pw, ph));
                if (!opened) {
                    document.open();
                    opened = true;
                } else {
                    document.newPage();
                }
                PdfContentByte cb = writer.getDirectContent();
                boolean vector = reader != null && page.hasDocument()
                        && page.getIndex() >= 0 && page.getIndex() < reader.getNumberOfPages();
                if (vector) {
                    PdfImportedPage imported = writer.getImportedPage(reader, page.getIndex() + 1);
                    cb.addTemplate(imported, pw / imported.getWidth(), 0, 0, ph / imported.getHeight(), 0, 0);
                }
                Bitmap bitmap = drawPage(page, doc, area, !vector, grey);
                if (bitmap != null) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                    bitmap.recycle();
                    Image image = Image.getInstance(png.toByteArray());
                    image.scaleAbsolute(pw, ph);
                    image.setAbsolutePosition(0, 0);
                    cb.addImage(image);
                }
                if (!wasLoaded && index != pm.getCurrentPageIndex()) {
                    page.release();
                }
            }
            document.close();
        } catch (Exception e) {
            XLog.error("save pdf " + path, e);
            if (document.isOpen()) {
                try {
                    document.close();
                } catch (Exception ignored) {
                    // the stream is already closed; the temp file is removed below
                }
            }
            tmp.delete();
            return false;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        if (target.exists() && !target.delete()) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(target);
    }

    /** The part of the page that is written, in page units. */
    private Rect pageArea(Page page, Document2 doc) {
        if (page.isExtendable() && !page.hasDocument()) {
            Rect bounds = null;
            for (Material m : LayerHelper.flatMaterials(page)) {
                Rect r = m.rect();
                if (r == null || r.isEmpty()) {
                    continue;
                }
                if (bounds == null) {
                    bounds = new Rect(r);
                } else {
                    bounds.union(r);
                }
            }
            if (bounds != null) {
                bounds.inset(-MARGIN, -MARGIN);
                return bounds;
            }
        }
        return new Rect(0, 0, Math.max(1, (int) pm.getFixedPageWidth(doc, page)),
                Math.max(1, (int) pm.getFixedPageHeight(doc, page)));
    }

    /** The page drawn into a bitmap: its drawing, with its background when withBackground. */
    private Bitmap drawPage(Page page, Document2 doc, Rect area, boolean withBackground, boolean grey) {
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(area.width(), area.height()));
        int w = Math.max(1, (int) (area.width() * scale));
        int h = Math.max(1, (int) (area.height() * scale));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        ShapeMatrix matrix = new ShapeMatrix();
        matrix.scaleX = scale;
        matrix.scaleY = scale;
        matrix.offsetX = area.left * scale;
        matrix.offsetY = area.top * scale;
        if (withBackground) {
            canvas.drawColor(Color.WHITE);
            PageHelper.drawBackground(pm, doc, pm.getNoteInfo(), canvas, page,
                    new Rect(0, 0, w, h), matrix, false, false);
        }
        PageHelper.drawPageToCanvas(pm, page, canvas, matrix);
        if (!grey) {
            return bitmap;
        }
        Bitmap greyBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(greyBitmap).drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();
        return greyBitmap;
    }
}
