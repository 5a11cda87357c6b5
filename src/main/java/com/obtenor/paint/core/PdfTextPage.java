package com.obtenor.paint.core;

import android.graphics.RectF;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;
import com.obtenor.paint.utils.XLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The text layer of one PDF page (Document2.openPageText): its characters in content order, a
 * space or line break put in where words or lines part, and each character's box in PDF points
 * from the page's top left. Positions are asked and given in image units of the page shown at
 * pageW x pageH. A page without a text layer (a scan) has empty text; DocumentSelectAction then
 * selects from the page's OCR result instead.
 */
public class PdfTextPage {
    private final StringBuilder text = new StringBuilder();
    private final List<RectF> boxes = new ArrayList<>();
    private final List<RectF> selection = new ArrayList<>();
    private final float width;
    private final float height;

    private PdfTextPage(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** The text of page index (0-based) of the PDF at path; null when it cannot be read. */
    public static PdfTextPage read(String path, int index) {
        PdfReader reader = null;
        try {
            reader = new PdfReader(path);
            if (index < 0 || index >= reader.getNumberOfPages()) {
                return null;
            }
            final Rectangle box = reader.getCropBox(index + 1);
            final PdfTextPage page = new PdfTextPage(box.getWidth(), box.getHeight());
            new PdfReaderContentParser(reader).processContent(index + 1, new RenderListener() {
                @Override
                public void renderText(TextRenderInfo info) {
                    for (TextRenderInfo c : info.getCharacterRenderInfos()) {
                        Vector a = c.getAscentLine().getStartPoint();
                        Vector d = c.getDescentLine().getEndPoint();
                        page.add(c.getText(), new RectF(a.get(Vector.I1) - box.getLeft(), box.getTop() - a.get(Vector.I2),
                                d.get(Vector.I1) - box.getLeft(), box.getTop() - d.get(Vector.I2)));
                    }
                }

                @Override
                public void beginTextBlock() {
                }

                @Override
                public void endTextBlock() {
                }

                @Override
                public void renderImage(ImageRenderInfo info) {
                }
            });
            return page;
        } catch (Exception e) {
            XLog.error("read pdf text " + path, e);
            return null;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Adds the characters s with their box. A box not level with the last one starts a new line
     * ("\n"); a gap wider than a quarter of the line height starts a new word (" "). The put-in
     * character gets an empty box at the end of the last one.
     */
    private void add(String s, RectF r) {
        r.sort();
        if (s == null || s.isEmpty()) {
            return;
        }
        if (!boxes.isEmpty()) {
            RectF last = boxes.get(boxes.size() - 1);
            String gap = r.centerY() < last.top || r.centerY() > last.bottom ? "\n"
                    : r.left - last.right > last.height() / 4 && !Character.isWhitespace(s.charAt(0))
                    && !Character.isWhitespace(text.charAt(text.length() - 1)) ? " " : "";
            if (!gap.isEmpty()) {
                text.append(gap);
                boxes.add(new RectF(last.right, last.top, last.right, last.bottom));
            }
        }
        text.append(s);
        for (int i = 0; i < s.length(); i++) {
            boxes.add(r);
        }
    }

    private RectF toImage(RectF r, double pageW, double pageH) {
        return new RectF((float) (r.left * pageW / width), (float) (r.top * pageH / height),
                (float) (r.right * pageW / width), (float) (r.bottom * pageH / height));
    }

    public String allText() {
        return text.toString();
    }

    /**
     * The character at (x, y) or, when none, the nearest one within xTolerance across and
     * yTolerance up or down; -1 when there is none.
     */
    public int findCharIndex(double pageW, double pageH, double x, double y, double xTolerance, double yTolerance) {
        int found = -1;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < boxes.size(); i++) {
            RectF b = toImage(boxes.get(i), pageW, pageH);
            double dx = Math.max(0, Math.max(b.left - x, x - b.right));
            double dy = Math.max(0, Math.max(b.top - y, y - b.bottom));
            if (dx <= xTolerance && dy <= yTolerance && dx + dy < best) {
                found = i;
                best = dx + dy;
            }
        }
        return found;
    }

    /** The box of character index; empty when there is no such character. */
    public RectF charRect(int index, double pageW, double pageH) {
        return index >= 0 && index < boxes.size() ? toImage(boxes.get(index), pageW, pageH) : new RectF();
    }

    /** Selects count characters from start: one rect per line part. Gives the number of rects. */
    public int selectRange(int start, int count) {
        selection.clear();
        for (int i = Math.max(start, 0); i < start + count && i < boxes.size(); i++) {
            RectF b = boxes.get(i);
            RectF last = selection.isEmpty() ? null : selection.get(selection.size() - 1);
            if (last != null && b.centerY() >= last.top && b.centerY() <= last.bottom) {
                last.union(b);
            } else {
                selection.add(new RectF(b));
            }
        }
        return selection.size();
    }

    /** Rect i of the last selectRange; null when there is none. */
    public RectF rectAt(int i, int pageW, int pageH) {
        return i >= 0 && i < selection.size() ? toImage(selection.get(i), pageW, pageH) : null;
    }
}
