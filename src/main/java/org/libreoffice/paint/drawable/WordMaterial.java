/*
 * Renders a word-processing document through LibreOfficeKit one page at a time as a bitmap on a
 * drawing panel, keeps a separate list of pen strokes for each page, and serializes both the
 * document's file bytes and those strokes. The constructor starts a background render of page 0
 * and places an initial shape matrix. draw() shows the bitmap cached under getCurBitmapPath(), or
 * the placeholder tmpBitmap while loadInBackground() renders. setPageIndex() swaps that cached
 * bitmap, either from a page file written by the prefetch in loadPagesCache() or by rendering on
 * demand, and mLoadSem keeps the two from rendering at the same time.
 */
package org.libreoffice.paint.drawable;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.ArrayMap;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.libreoffice.TileProvider;
import org.libreoffice.TileProviderFactory;
import org.libreoffice.kit.Document;
import org.libreoffice.kit.LibreOfficeKit;

public class WordMaterial extends OfficeMaterial {
    /**
     * Set by getTileProvider() and loadPage(); until then getPageCount() returns 0.
     */
    private Document mDocument;
    /**
     * Set on the first draw; background loads check it to decide whether to ask the panel manager
     * for a redraw.
     */
    private boolean drawIt = false;
    private int mPageIndex = 0;

    /**
     * Number of pages rendered per prefetch pass.
     */
    private int loadCacheCount = 2;
    /**
     * Keeps loadInBackground() from starting a second loader thread while one is still running.
     */
    private boolean loadingOffice = false;
    /**
     * Count of leading pages the prefetch has passed over; the next batch starts at this index.
     */
    private AtomicInteger mLoadedCache = new AtomicInteger(0);

    /**
     * Page index to page-image file path. An entry is added even when that page's render returned
     * null, so a lookup can point to a file that was never written.
     */
    private Map<Integer, String> mImagePaths = new ArrayMap<>();
    /**
     * Single permit shared by prefetch batches and on-demand renders in setPageIndex(), so only
     * one of them renders at a time.
     */
    private Semaphore mLoadSem = new Semaphore(1);

    public WordMaterial(PanelManager manager) {
        super(manager);
    }

    /**
     * Image-cache key for the bitmap of the page currently shown; it is derived from the material
     * id, so each material has one key.
     */
    private String getCurBitmapPath() {
        return tmpDir + "docbm." + getId();
    }

    /**
     * Returns null when no provider is available for the file; otherwise it also refreshes
     * mDocument as a side effect.
     */
    private TileProvider getTileProvider() {
        TileProvider tileProvider = TileProviderFactory.getCurProvider(mActivity, mFilePath);
        if (tileProvider == null) {
            return null;
        }
        mDocument = tileProvider.getDocument();
        return tileProvider;
    }

    /**
     * 预加载后续指定数字页面的缓存
     */
    private void loadPagesCache() {
        // Example: 10 pages, mLoadedCache 4 and loadCacheCount 2 render pages 4 and 5, then set
        // mLoadedCache to 6.
        final int pageCount = getPageCount();
        if (mLoadedCache.get() >= pageCount) {
            return;
        }
        Utils.runInNewThread(o -> {
            try {
                // start is read before the permit is taken, so the containsKey check below skips
                // any page an earlier pass already recorded.
                int start = mLoadedCache.get();
                mLoadSem.acquire();
                Bitmap bmp = null;
                String name = Utils.getMD5(mFilePath);
                int end = start + loadCacheCount;
                if (end > pageCount) {
                    end = pageCount;
                }
                for (int i = start; i < end; ++i) {
                    if (mImagePaths.containsKey(i)) {
                        continue;
                    }
                    // The same bitmap is reused for every page, so each page must be saved to its
                    // file before the next render overwrites its pixels.
                    bmp = loadPage(i, width, bmp);
                    // The file name combines the MD5 of the document path with the page index.
                    String path = tmpDir + name + "." + i;
                    mImagePaths.put(i, path);
                    if (bmp != null) {
                        BitmapUtils.saveBitmapToFile(bmp, path);
                    }
                    Thread.sleep(200);
                }
                if (bmp != null) {
                    bmp.recycle();
                }
                // The batch counts as done even for pages whose render returned null.
                mLoadedCache.set(end);
            } finally {
                mLoadSem.release();
            }
        });
    }

    private void setDocumentPage(int index) {
        mPageIndex = index;
        int cache = mLoadedCache.get();
        if (cache >= getPageCount()) {
            return;
        }
        // Example: with cache 6 and loadCacheCount 2, moving to page 5 starts the next batch, but
        // page 4 does not.
        if (mPageIndex > cache - loadCacheCount) {
            Utils.runInNewThread(o -> {
                loadPagesCache();
            });
        }
    }

    @Override
    public void addPen(Pen pen) {
        // The pen goes into the list of the page being shown. It is dropped when mPens has no list
        // for that index, for example before loadPage() has sized the lists.
        int count = mPens.size();
        int idx = getPageIndex();
        if (idx < count) {
            mPens.get(idx).add(pen);
        }
    }

    @Override
    public void draw(Canvas canvas, ShapeMatrix shapeMatrix) {
        drawIt = true;

        // When loadOffice is false the cache is not consulted, so the placeholder is drawn and a
        // load is requested.
        Bitmap bitmap = loadOffice ? getBitmap() : null;
        boolean isCache = true;
        // isCache stays false for the placeholder; this suppresses the icons and the recycle call
        // at the end.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = tmpBitmap;
            isCache = false;
            loadInBackground();
        }

        OfficeMaterial.loadIconBitmap(getContext());
        Matrix matrix = getMatrix(shapeMatrix);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint p = new Paint();
        p.setAntiAlias(true);
        canvas.drawBitmap(bitmap, matrix, p);

        // draw paths
        if (!mPens.isEmpty()) {
            // Only the strokes of the page being shown are drawn.
            List<Pen> pens = mPens.get(getPageIndex());
            canvas.save();

            RectF rectF = new RectF();
            // The clip is the page bitmap mapped through the same matrix, so strokes outside the
            // page are not painted.
            Rect imgRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            PanelUtils.rectToRectF(imgRect, rectF, 0);
            matrix.mapRect(rectF);
            canvas.clipRect(rectF);

            for (Pen pen : pens) {
                pen.draw(canvas, shapeMatrix);
            }

            try {
                canvas.restore();
            } catch (Exception ignored) {
            }

            // draw icons if is not selected
            if (isCache && !isSelected() && mIconsDone) {
                drawIcons(canvas, rectF, p);
            }
        }

        if (isCache) {
            Image.recycleIfUnused(bitmap, getCurBitmapPath());
        }
    }

    @Override
    public void drawWithoutPens(Canvas canvas, ShapeMatrix shapeMatrix) {
        Bitmap bitmap = getBitmap();

        boolean isCache = true;
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = tmpBitmap;
            isCache = false;
        }

        OfficeMaterial.loadIconBitmap(getContext());
        Matrix matrix = getMatrix(shapeMatrix);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint p = new Paint();
        p.setAntiAlias(true);
        canvas.drawBitmap(bitmap, matrix, p);

        RectF rectF = new RectF();
        Rect imgRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        PanelUtils.rectToRectF(imgRect, rectF, 0);
        matrix.mapRect(rectF);

        // draw icons if is not selected
        if (isCache && !isSelected() && mIconsDone) {
            drawIcons(canvas, rectF, p);
        }

        if (isCache) {
            Image.recycleIfUnused(bitmap, getCurBitmapPath());
        }
    }

    @Override
    public void free() {
        // Also drops the current page's bitmap from the image cache.
        super.free();
        Image.deleteCachedImage(getCurBitmapPath());
    }

    @Override
    public Bitmap getBitmap() {
        return Image.loadBitmapCached(getCurBitmapPath());
    }

    @Override
    public int getPageCount() {
        // Until a document has been obtained the count is 0, so setPageIndex() rejects every
        // index.
        if (mDocument == null) {
            return 0;
        }
        return mDocument.getParts();
    }

    @Override
    public int getPageIndex() {
        return mPageIndex;
    }

    /**
     * Renders page idx, stores it under the current-page key, records width for later page
     * renders, then starts the prefetch. On failure it returns null and leaves the cache
     * untouched.
     */
    public Bitmap load(int idx, int width) {
        long start = System.currentTimeMillis();
        XLog.dbg("load word, " + width);
        Bitmap bitmap = loadPage(idx, width, null);

        if (bitmap == null) {
            XLog.error("load Word failed");
            return null;
        }

        String path = getCurBitmapPath();
        Image.cacheBitmap(bitmap, path);
        Image.recycleIfUnused(bitmap, path);

        this.width = width;
        XLog.dbg("load Word done: " + (System.currentTimeMillis() - start));

        // 预加载后续页面的缓存
        loadPagesCache();

        return bitmap;
    }

    @Override
    public void loadInBackground() {
        if (loadingOffice) {
            return;
        }
        loadingOffice = true;
        Utils.runInNewThread(o -> {

            // Polls up to 200 times at 500 ms, about 100 seconds in all, for LibreOfficeKit to
            // initialize, then attempts the load whether or not it did.
            int i = 200;
            while (i > 0 && !LibreOfficeKit.isInited()) {
                --i;
                try {
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
            }

            // Always page 0 at DEFAULT_WIDTH, whatever page was showing.
            load(0, DEFAULT_WIDTH);
            loadingOffice = false;
            if(drawIt) {
                PanelManager manager = getPanelManager();
                if (manager != null) {
                    manager.reDraw();
                }
            }
        });
    }

    /**
     * Page height is estimated as the full height divided by the part count, so every page is
     * treated as equally tall. old is reused when given, and the provider is released before
     * returning.
     */
    public Bitmap loadPage(int idx, int width, Bitmap old) {
        TileProvider mProvider = getTileProvider();
        if (mProvider == null) {
            TileProviderFactory.releaseProvider();
            return null;
        }

        Bitmap mBitmap = old;

        int fullWidth = mProvider.getPageWidth();
        int fullHeight = mProvider.getPageHeight();
        mDocument = mProvider.getDocument();

        if (mDocument == null) {
            XLog.error("null document");
            return null;
        }

        int oldIdx = getPageIndex();
        int maxPages = mDocument.getParts();
        int singleHeight = fullHeight / maxPages;
        int tileWidth = width;
        int tileHeight = width;

        // Example: full size 1000×5000 with 4 parts gives singleHeight 1250. That is portrait, so
        // with width 1000 the tile becomes 800×1000.
        if (fullWidth > singleHeight) {
            double div = ((double) singleHeight / fullWidth);
            tileHeight = (int) ((double) tileWidth * div);
        } else {
            double div = ((double) fullWidth / singleHeight);
            tileWidth = (int) ((double) tileWidth * div);
        }

        // Four bytes per pixel, matching the ARGB_8888 bitmap the buffer is copied into.
        ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(tileWidth * tileHeight * 4);
        int docWidth = (int) mDocument.getDocumentWidth();
        int docHeight = (int) mDocument.getDocumentHeight();
        // Page idx is the document strip starting at y = idx × tileDocHeight, tileDocHeight tall.
        int tileDocHeight = docHeight / maxPages;

        // recycle paths
        if (mPens.size() != maxPages) {
            for (List<Pen> pens : mPens) {
                pens.clear();
            }
            mPens.clear();
            for (int i = 0; i < maxPages; ++i) {
                mPens.add(new ArrayList<>());
            }
        }

        if (mDocument != null)
            mDocument.paintTile(pixelBuffer, tileWidth, tileHeight, 0, idx * tileDocHeight, docWidth, tileDocHeight);

        if (mBitmap == null) {
            mBitmap = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
        } else {
            // reconfigure keeps the existing allocation; Android throws IllegalArgumentException
            // if the new size needs more bytes than it holds.
            mBitmap.reconfigure(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
        }

        if (mBitmap == null) {
            return null;
        }

        XLog.dbg("word index = %d, max page = %d, (%d, %d)", idx, maxPages, mBitmap.getWidth(), mBitmap.getHeight());

        try {
            // If the copy fails, the error is logged and the bitmap is returned without the page's
            // pixels.
            mBitmap.copyPixelsFromBuffer(pixelBuffer);
        } catch (IllegalArgumentException ex) {
            XLog.error("width (" + tileWidth + ") and height (" + tileHeight + ") must not be 0! (ToDo: likely timing issue)");
        }
        pixelBuffer.clear();
        mPageIndex = oldIdx;
        TileProviderFactory.releaseProvider();
        return mBitmap;
    }

    @Override
    public boolean readObject(SerialInput in) throws IOException {
        // Field order must mirror writeObject(): parent fields, int file length, file bytes, int
        // page count, then for each page an int pen count and the pens.
        byte[] buffer = new byte[4];
        super.readObject(in);

        // write file
        long start = System.currentTimeMillis();
        // The temp file name is the current time in milliseconds plus a value from 0 to 999 from a
        // Random seeded with that same time.
        mFilePath = tmpDir + start + "." + Math.abs(new Random(start).nextInt() % 1000);
        new File(mFilePath).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(mFilePath);
        try {

        int length = Utils.readInputStreamInt(in, buffer);
        int size = length;
        int len = 0;
        int MAX_BUFFER = 1024 * 8;
        byte[] buf = new byte[MAX_BUFFER];
        // Copies in chunks of up to 8 KB and stops early at end of stream, which leaves a shorter
        // file.
        while (size > 0) {
            len = size > MAX_BUFFER ? MAX_BUFFER : size;
            len = in.read(buf, 0, len);
            if (len <= 0) {
                break;
            }
            size -= len;
            out.write(buf, 0, len);
        }
        out.flush();
        } finally {
            out.close();
        }

        // read page count
        int count = Utils.readInputStreamInt(in, buffer);
        // pen count of a page
        int listCount = 0;
        // Strokes are replaced wholesale. A count of 0 or less leaves the list empty until
        // loadPage() sizes it.
        mPens.clear();
        if (count > 0) {
            PanelManager manager = getPanelManager();
            for (int i = 0; i < count; ++i) {
                List<Pen> pens = new ArrayList<>();
                // pen count
                listCount = Utils.readInputStreamInt(in, buffer);
                for (int j = 0; j < listCount; ++j) {
                    FunPen pen = new FunPen(manager);
                    pen.readObject(in);
                    pens.add(pen);
                }
                mPens.add(pens);
            }
        }

        return true;
    }

    @Override
    public void setPageIndex(int idx, boolean broadcast) {
        PanelManager manager = getPanelManager();
        if (manager == null) {
            return;
        }
        if (idx < 0 || idx >= getPageCount()) {
            return;
        }

        // set bitmap
        String path = getCurBitmapPath();
        // The index is compared with the map's size, not its keys. The method falls through to
        // rendering when no bitmap can be read from the file.
        if (idx < mImagePaths.size()) {
            String p = mImagePaths.get(idx);
            Bitmap bitmap = BitmapUtils.getBitmapFromFile(p);
            if (bitmap != null) {
                Image.deleteCachedImage(path);
                Image.cacheBitmapEntry(bitmap, path, true);
                Image.recycleIfUnused(bitmap, path);
                setDocumentPage(idx);
                // getPageIndex() is read after setDocumentPage() has updated it, so the new index
                // is the one synced.
                if (broadcast && manager.isInRoom()) {
                    manager.getOldOfficeManager().syncPageIndex(this, getPageIndex());
                }
                return;
            }
        }

        Bitmap bitmap = null;
        try {
            // Holding the permit stops this render from overlapping a prefetch batch. The prefetch
            // that load() starts on its own thread waits until the permit is released.
            mLoadSem.acquire();
            Image.recycleCachedBitmap(path);
            bitmap = load(idx, width);
            Image.cacheBitmap(bitmap, path);
            Image.recycleIfUnused(bitmap, path);
            setDocumentPage(idx);
            if (broadcast && manager.isInRoom()) {
                manager.getOldOfficeManager().syncPageIndex(this, getPageIndex());
            }
        } catch (InterruptedException ignored) {

        } finally {
            mLoadSem.release();
        }
    }

    @Override
    public boolean writeObject(SerialOutput out) throws IOException {
        super.writeObject(out);
        FileInputStream in = new FileInputStream(mFilePath);
        try {
        byte[] buf = new byte[1024 * 8];
        int available = in.available();
        Utils.writeToStream(available, out);
        while (available > 0) {
            int len = in.read(buf);
            out.write(buf, 0, len);
            available -= len;
        }
        } finally {
            in.close();
        }

        int size = mPens.size();
        Utils.writeToStream(size, out);
        XLog.dbg(" write pen: " + size);
        if (size > 0) {
            List<Pen> penList;
            for (int i = 0; i < size; ++i) {
                penList = mPens.get(i);
                // A null page list is written as a pen count of 0.
                int len = penList != null ? penList.size() : 0;
                Utils.writeToStream(len, out);
                for (Pen pen : penList) {
                    pen.writeObject(out);
                }
            }
        }

        return true;
    }

    /**
     * Starts the page-0 render on a worker thread and, meanwhile on the calling thread, places a
     * shape matrix for the placeholder on the panel.
     */
    public WordMaterial(Activity activity, PanelManager manager, String path) {
        super(manager);
        XLog.dbg("new WordMaterial: " + path);

        mFilePath = path;
        mManager = new WeakReference<>(manager);
        mActivity = activity;

        Utils.runInNewThread(o -> {
            Bitmap bitmap = load(0, DEFAULT_WIDTH);
            if (bitmap == null) {
                loadInBackground();
                return;
            }

            Image.cacheBitmap(bitmap, getCurBitmapPath());
            Image.recycleIfUnused(bitmap, getCurBitmapPath());
            if(drawIt) {
                manager.reDraw();
            }
        });

        // add new shape matrix
        int center;
        int centerX, centerY;
        int width = DEFAULT_WIDTH;
        int height = DEFAULT_HEIGHT;
        // In landscape the offset is one sixth of the default width and height, converted to image
        // coordinates; otherwise it is the image origin.
        if (width > height) {
            center = width / 6 * 1;
            centerX = (int) manager.toImagePosX(center);
            centerY = (int) manager.toImagePosY(height / 6 * 1);
        } else {
            centerX = (int) manager.toImagePosX(0);
            centerY = (int) manager.toImagePosY(0);
        }
        ShapeMatrix shapeMatrix = new ShapeMatrix();

        // Fits the placeholder within two thirds of the default size, using the smaller factor for
        // both axes. Example: view 800×600 against a 1000×1000 placeholder gives factors 0.8 and
        // 0.6, so both scales become 0.6.
        int viewWidth = width / 3 * 2;
        int viewHeight = height / 3 * 2;
        width = tmpBitmap.getWidth();
        height = tmpBitmap.getHeight();

        float scaleX = 1.0f, scaleY = 1.0f;
        boolean needScale = false;
        if (viewWidth != 0 && viewWidth < width) {
            scaleX = (float) viewWidth / width;
            needScale = true;
        }
        if (viewHeight != 0 && viewHeight < height) {
            scaleY = (float) viewHeight / height;
            needScale = true;
        }

        if (needScale) {
            // shape scale
            if (scaleX < scaleY) {
                shapeMatrix.scaleX = scaleX;
                shapeMatrix.scaleY = scaleX;
            } else {
                shapeMatrix.scaleX = scaleY;
                shapeMatrix.scaleY = scaleY;
            }
        }

        shapeMatrix.offsetX = centerX;
        shapeMatrix.offsetY = centerY;
        getShapeMatrixs().add(shapeMatrix);

        resetMoveMatrix();
    }
}
