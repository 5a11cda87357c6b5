package com.obtenor.paint.core;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.britefen.pdf.PdfPage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * An open PDF file. Pages are opened one at a time (PdfRenderer allows one open page), so
 * getPage and releasePage must come in pairs. The text of pages, once known, is kept by page id;
 * the text layers with character positions (openPageText) by page number.
 */
public class Document2 implements RenderContext, PageContainer {
    private final String path;
    private final ParcelFileDescriptor fd;
    private final PdfRenderer renderer;
    private final Map<String, PageText> texts = new HashMap<>();
    private final Map<Integer, PdfTextPage> textPages = new HashMap<>();
    private PdfPage openPage = null;

    public Document2(String path) throws IOException {
        this.path = path;
        this.fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            this.renderer = new PdfRenderer(fd);
        } catch (IOException | RuntimeException e) {
            fd.close();
            throw e;
        }
    }

    public String getPath() {
        return path;
    }

    public synchronized int getPageCount() {
        return renderer.getPageCount();
    }

    public int pageCount() {
        return getPageCount();
    }

    /** The page at index (0-based), or null when out of range. Release it with releasePage. */
    public synchronized PdfPage getPage(int index) {
        if (index < 0 || index >= renderer.getPageCount()) {
            return null;
        }
        if (openPage != null) {
            openPage.close();
            openPage = null;
        }
        openPage = new PdfPage(renderer.openPage(index), index);
        return openPage;
    }

    public synchronized void releasePage(PdfPage page) {
        if (page != null) {
            page.close();
            if (page == openPage) {
                openPage = null;
            }
        }
    }

    /** The known text of the page; empty text when none is known yet. */
    public synchronized PageText getPageText(String pageId) {
        PageText text = texts.get(pageId);
        if (text == null) {
            text = new PageText(pageId, "");
            texts.put(pageId, text);
        }
        return text;
    }

    public synchronized void updatePageText(PageText text) {
        if (text != null) {
            texts.put(text.getPageId(), text);
        }
    }

    /**
     * The text layer of PDF page pageIndex (0-based), read once and kept; null when the page
     * cannot be read. End each use with closePageText.
     */
    public synchronized PdfTextPage openPageText(int pageIndex) {
        PdfTextPage page = textPages.get(pageIndex);
        if (page == null) {
            page = PdfTextPage.read(path, pageIndex);
            if (page != null) {
                textPages.put(pageIndex, page);
            }
        }
        return page;
    }

    /** Ends a use of the text page: its selection is dropped, its text stays kept. */
    public synchronized void closePageText(PdfTextPage page) {
        if (page != null) {
            page.selectRange(0, 0);
        }
    }

    public synchronized void close() {
        if (openPage != null) {
            openPage.close();
            openPage = null;
        }
        renderer.close();
        try {
            fd.close();
        } catch (IOException ignored) {
        }
    }
}
