package com.britefen.pdf;

import com.obtenor.paint.core.Document2;

import java.io.IOException;

/** Opens PDF files as documents. */
public class PdfDocument {
    public static Document2 open(String path) throws IOException {
        return new Document2(path);
    }
}
