package org.libreoffice;

import org.libreoffice.kit.Document;
import org.libreoffice.kit.LibreOfficeKit;

/**
 * An office file opened for rendering tiles. Page sizes are in pixels at 96 dpi (twips / 15);
 * for a text document the height covers all pages.
 */
public class TileProvider {
    private static final int TWIPS_PER_PIXEL = 15;

    private final String path;
    private final Document document;

    TileProvider(String path) {
        this.path = path;
        this.document = Document.load(LibreOfficeKit.getLibreOfficeKitHandle(), path);
    }

    public String getPath() {
        return path;
    }

    public Document getDocument() {
        return document;
    }

    public int getPageWidth() {
        return document == null ? 0 : (int) (document.getDocumentWidth() / TWIPS_PER_PIXEL);
    }

    public int getPageHeight() {
        return document == null ? 0 : (int) (document.getDocumentHeight() / TWIPS_PER_PIXEL);
    }

    void close() {
        if (document != null) {
            document.destroy();
        }
    }
}
