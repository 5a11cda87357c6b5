package org.libreoffice.kit;

import java.nio.ByteBuffer;

/**
 * A document opened by the native office renderer (LibreOfficeKit). Sizes are in twips; a part is
 * a page, slide or sheet. The methods go to the renderer's native code, which is there only once
 * LibreOfficeKit is initialised.
 */
public class Document {
    private ByteBuffer handle;

    private Document(ByteBuffer handle) {
        this.handle = handle;
    }

    /** Opens the file with the office of the given LibreOfficeKit handle; null when that fails. */
    public static Document load(ByteBuffer office, String path) {
        ByteBuffer handle = documentLoadNative(office, path);
        return handle == null ? null : new Document(handle);
    }

    private static native ByteBuffer documentLoadNative(ByteBuffer office, String path);

    private native int getPartsNative(ByteBuffer handle);

    private native void setPartNative(ByteBuffer handle, int part);

    private native long getDocumentWidthNative(ByteBuffer handle);

    private native long getDocumentHeightNative(ByteBuffer handle);

    private native void paintTileNative(ByteBuffer handle, ByteBuffer buffer, int canvasWidth, int canvasHeight,
                                        int tilePosX, int tilePosY, int tileWidth, int tileHeight);

    private native void destroyNative(ByteBuffer handle);

    public int getParts() {
        return getPartsNative(handle);
    }

    public void setPart(int part) {
        setPartNative(handle, part);
    }

    public long getDocumentWidth() {
        return getDocumentWidthNative(handle);
    }

    public long getDocumentHeight() {
        return getDocumentHeightNative(handle);
    }

    /**
     * Renders the document area (tilePosX, tilePosY, tileWidth, tileHeight; twips) into buffer as a
     * canvasWidth x canvasHeight RGBA image.
     */
    public void paintTile(ByteBuffer buffer, int canvasWidth, int canvasHeight,
                          int tilePosX, int tilePosY, int tileWidth, int tileHeight) {
        paintTileNative(handle, buffer, canvasWidth, canvasHeight, tilePosX, tilePosY, tileWidth, tileHeight);
    }

    public void destroy() {
        if (handle != null) {
            destroyNative(handle);
            handle = null;
        }
    }
}
