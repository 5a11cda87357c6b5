/*
 * Recursive node holding title, page (default -1), pageId and child nodes in kids.
 */
package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

public class PdfCatalog {
    public List<PdfCatalog> kids = new ArrayList<>();
    public String title = "";
    public int page = -1;
    public String pageId = "";
}
