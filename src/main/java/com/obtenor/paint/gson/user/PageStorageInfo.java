package com.obtenor.paint.gson.user;

/**
 * A copied page: its id and the PDF its background comes from.
 */
public class PageStorageInfo {
    private String id = "";
    private String pdfPath = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPdfPath() {
        return pdfPath;
    }

    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }
}
