package com.obtenor.paint.core;

/** The text of a document page (from the PDF or from OCR). */
public class PageText {
    private final String pageId;
    private String text;

    public PageText(String pageId, String text) {
        this.pageId = pageId;
        this.text = text;
    }

    public String getPageId() {
        return pageId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
