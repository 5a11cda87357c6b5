/*
 * Prints a list of bitmaps as a PDF with one page per bitmap. onLayout runs a background task that
 * reports the page count and stores the new print attributes. onWrite then hands the attributes
 * and requested ranges to a PdfWriteTask, which draws and writes the pages and uses toPageRanges
 * and containsPage from here. onFinish recycles every bitmap, so the list cannot be printed again
 * after a print job ends.
 */
package com.obtenor.paint.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

final class PdfPrintAdapter extends PrintDocumentAdapter {
    final Activity activity;
    /**
     * Raw list cast to Bitmap when used; the element at index i is drawn as page i, and this
     * adapter recycles the bitmaps in onFinish.
     */
    final List bitmaps;
    final String documentName;
    PrintAttributes printAttributes;
    /**
     * This count is reported to the framework as the document's page count, and the write task
     * loops over it.
     */
    final int pageCount;

    PdfPrintAdapter(int count, String name, Activity activity, List bmps) {
        this.pageCount = count;
        this.documentName = name;
        this.activity = activity;
        this.bitmaps = bmps;
    }

    // groups the written page numbers into page ranges
    final PageRange[] toPageRanges(SparseIntArray array) {
        // Walks the values in index order and merges each value that is at most one past the
        // range's current end. Values 0,1,2,5,6 give ranges [0-2] and [5-6]. This relies on
        // ascending values, as the write task appends them. Ranges with a negative bound are
        // dropped.
        List<PageRange> listRange = new ArrayList();
        int size = array.size();
        for (int listRangeStart = 0; listRangeStart < size; listRangeStart++) {
            int value = array.valueAt(listRangeStart);
            int listRangeEnd = value;
            int prev = value;
            while (true) {
                if (listRangeStart + 1 >= size || array.valueAt(listRangeStart + 1) - listRangeEnd > 1) {
                    break;
                }
                prev = listRangeEnd;
                listRangeStart++;
                listRangeEnd = array.valueAt(listRangeStart);
            }
            if (value < 0 || listRangeEnd < 0) {
                continue;
            } else {
                PageRange pageRange = new PageRange(value, listRangeEnd);
                listRange.add(pageRange);
            }
        }
        PageRange[] pageRanges = new PageRange[listRange.size()];
        listRange.toArray(pageRanges);
        return pageRanges;
    }

    final boolean containsPage(PageRange[] ranges, int page) {
        // Bounds are inclusive; an empty array contains no page.
        int length = ranges.length;
        for (int i = 0; i < length; i++) {
            if (ranges[i].getStart() <= page && ranges[i].getEnd() >= page) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFinish() {
        // Recycling releases every bitmap's pixels, and clearing the list keeps the released
        // bitmaps from being reached again.
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap value = (Bitmap) bitmaps.get(i);
            value.recycle();
        }
        bitmaps.clear();
    }

    @Override
    public void onLayout(final PrintAttributes oldAttributes, final PrintAttributes newAttributes,
                         final CancellationSignal cancellationSignal, final LayoutResultCallback callback,
                         Bundle extras) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    for (int i = 0; i < PdfPrintAdapter.this.pageCount; ++i) {
                        // Returning on cancel makes AsyncTask call onCancelled instead of
                        // onPostExecute.
                        if (isCancelled())
                            return null;

                        preparePage();
                    }
                    // Result codes: 2 means success, and 1 means an exception was thrown.
                    return 2;
                } catch (Exception e) {
                    return 1;
                }
            }

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before the background work, linking the framework's
                // cancel signal to this task and storing the attributes the write task will read.
                cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        cancel(true);
                    }
                });
                PdfPrintAdapter.this.printAttributes = newAttributes;
            }

            @Override
            protected void onPostExecute(Integer result) {
                switch (result.intValue()) {
                    case 1:
                        callback.onLayoutFailed(null);
                        break;
                    case 2:
                        PrintDocumentInfo info = new PrintDocumentInfo.Builder(PdfPrintAdapter.this.documentName)
                                .setContentType(1)
                                .setPageCount(PdfPrintAdapter.this.pageCount)
                                .build();

                        // When the attributes differ, including a first layout with no old
                        // attributes, the framework is told that the content changed.
                        boolean changed = !newAttributes.equals(oldAttributes);

                        callback.onLayoutFinished(info, changed);
                        break;
                }
            }

            @Override
            protected void onCancelled(Integer result) {
                callback.onLayoutCancelled();
            }

            private void preparePage() throws Exception {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        // Each write request gets a new task, which takes the attributes stored by the latest
        // layout.
        new PdfWriteTask(this, cancellationSignal, pages, destination, callback).executeOnExecutor(AsyncTask
                .THREAD_POOL_EXECUTOR, (Void[]) null);
    }
}
