package com.britefen.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

/** One open page of a PDF document, rendered with the platform's PdfRenderer. */
public class PdfPage {
    private final PdfRenderer.Page page;
    private final int index;

    public PdfPage(PdfRenderer.Page page, int index) {
        this.page = page;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public int getWidth() {
        return page.getWidth();
    }

    public int getHeight() {
        return page.getHeight();
    }

    /** Draws the page into bitmap (clipped to clip when given) through matrix. */
    public void render(Bitmap bitmap, Rect clip, Matrix matrix, boolean forPrint) {
        page.render(bitmap, clip, matrix,
                forPrint ? PdfRenderer.Page.RENDER_MODE_FOR_PRINT : PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
    }

    public void close() {
        page.close();
    }
}
