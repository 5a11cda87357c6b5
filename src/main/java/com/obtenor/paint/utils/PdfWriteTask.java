/*
 * Renders the requested bitmaps into a PrintedPdfDocument and writes it to the file descriptor
 * supplied by the print framework. onPreExecute draws each page that falls in the requested ranges
 * and records its page number. doInBackground then writes the whole document. onPostExecute or
 * onCancelled reports the outcome through the callback and closes the document.
 */
package com.obtenor.paint.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.pdf.PrintedPdfDocument;
import android.util.SparseIntArray;

import java.io.FileOutputStream;
import java.io.IOException;

class PdfWriteTask extends AsyncTask<Void, Void, Integer> {

    final PdfPrintAdapter adapter;
    final CancellationSignal cancellationSignal;
    final PageRange[] pageRanges;
    final ParcelFileDescriptor descriptor;
    final PrintDocumentAdapter.WriteResultCallback callback;
    /**
     * The key is the output position (0, 1, 2 and so on) and the value is the original page
     * number; only the values become the reported ranges.
     */
    private final SparseIntArray selectedPages = new SparseIntArray();
    private final PrintedPdfDocument pdfDocument;

    PdfWriteTask(PdfPrintAdapter adapter, CancellationSignal signal, PageRange[] ranges, ParcelFileDescriptor
            destination, PrintDocumentAdapter.WriteResultCallback callback) {
        this.adapter = adapter;
        this.cancellationSignal = signal;
        this.pageRanges = ranges;
        this.descriptor = destination;
        this.callback = callback;
        // Built from the attributes stored by the adapter's last onLayout, so a layout must
        // precede this constructor.
        this.pdfDocument = new PrintedPdfDocument(adapter.activity, adapter.printAttributes);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(this.descriptor.getFileDescriptor());
            this.pdfDocument.writeTo(fos);
        } catch (IOException e) {
            // An IOException while writing is reported as code 1, which becomes onWriteFailed.
            return 1;
        }
        return 2;
    }

    @Override
    protected void onCancelled(Integer result) {
        this.callback.onWriteCancelled();
        // The document is closed on every path, after a cancel as well as after completion.
        this.pdfDocument.close();
    }

    @Override
    protected void onPostExecute(Integer result) {
        switch (result) {
            case 1:
                this.callback.onWriteFailed(null);
                break;
            case 2:
                // Reports the pages actually drawn: requested ranges [1-2] and [4] out of five
                // pages give values 1, 2 and 4, which become [1-2] and [4-4].
                PageRange[] pageRanges = this.adapter.toPageRanges(this.selectedPages);
                this.callback.onWriteFinished(pageRanges);
                break;
            default:
                break;
        }
        this.pdfDocument.close();
    }

    @Override
    protected void onPreExecute() {
        this.cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                cancel(true);
            }
        });
        for (int i = 0; i < this.adapter.pageCount; i++) {
            // Cancellation is checked before each page; the listener above sets the flag through
            // cancel(true).
            if (isCancelled()) {
                return;
            }
            if (this.adapter.containsPage(this.pageRanges, i)) {
                // remember which page went to which position in the document
                this.selectedPages.append(this.selectedPages.size(), i);
                PdfDocument.Page page = this.pdfDocument.startPage(i);
                RectF rectF = new RectF(page.getInfo().getContentRect());
                Bitmap bitmap = (Bitmap) this.adapter.bitmaps.get(i);
                // Scales and places the bitmap using a matrix from Utils.getMatrix, built from the
                // bitmap's size and the page's content rectangle.
                Matrix matrix = Utils.getMatrix(bitmap.getWidth(), bitmap.getHeight(), rectF, 1);
                page.getCanvas().drawBitmap(bitmap, matrix, null);
                // Each page is finished before the next startPage, because PdfDocument allows only
                // one open page at a time.
                this.pdfDocument.finishPage(page);
            }
        }
    }
}
