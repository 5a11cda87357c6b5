// Stand-in for the platform's android.graphics.pdf.PdfRenderer and PdfRenderer.Page (native pdfium, which Robolectric
// lacks): Robolectric shadows, listed in src/test/resources/robolectric.properties, that hand on to Apache PDFBox to
// open the PDF, count and size its pages and render a page into a Bitmap.
package android.graphics.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private PDDocument document;
    private PDFRenderer renderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        document = Loader.loadPDF(new RandomAccessReadBuffer(new FileInputStream(input.getFileDescriptor())));
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[] {PdfRenderer.class, int.class},
            new Object[] {realRenderer, index});
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    /** A page in points, as pdfium sizes it: its crop box, turned by its rotation. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            owner = Shadow.extract(renderer);
            this.index = index;
            PDPage page = owner.document.getPage(index);
            boolean turned = page.getRotation() % 180 != 0;
            width = (int) (turned ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
            height = (int) (turned ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        /** Draws the page over destination's pixels through transform (null: the page fills destination). */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            int w = destination.getWidth();
            int h = destination.getHeight();
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setBackground(new Color(0, true));
            float[] v = new float[9];
            Matrix m = transform != null ? transform : new Matrix();
            if (transform == null) {
                m.setScale((float) w / width, (float) h / height);
            }
            m.getValues(v);
            g.transform(new AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]));
            try {
                owner.renderer.renderPageToGraphics(index, g);
            } finally {
                g.dispose();
            }
            Bitmap page = Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
            new Canvas(destination).drawBitmap(page, 0, 0, null);
            page.recycle();
        }

        @Implementation
        protected void close() {
        }
    }
}
