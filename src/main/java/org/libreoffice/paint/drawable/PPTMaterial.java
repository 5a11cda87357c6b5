/*
 * Renders pages of a presentation file through a LibreOffice tile provider into bitmaps and draws
 * the current page on the panel with per-page pen strokes clipped to the page area. The first page
 * is rendered on a worker thread, and loadInBackground retries after waiting for LibreOfficeKit to
 * initialise. Each render is stored under a fixed cache key, and the next few pages are written to
 * files so that page switches can read them back. mPageIndex selects both the displayed image and
 * the pen list in mPens. writeObject stores the raw file bytes followed by each page's pens, and
 * readObject reads them back in that order.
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

public class PPTMaterial extends OfficeMaterial
{
    private boolean loadingOffice = false;
    private boolean drawIt = false;
    // 图片缓存
    private Map<Integer, String> mImagePaths = new ArrayMap<>();
    /**
     * Set from the provider in getTileProvider and loadPage; getPageCount stays 0 until it is set,
     * so setPageIndex rejects every index before the first render.
     */
    private Document mDocument;
    private int mPageIndex;
    private String mCurBitmapPath = "";
    /**
     * Number of leading pages already written to cache files; cache rounds begin at this index and
     * advance it.
     */
    private AtomicInteger mLoadedCache = new AtomicInteger(0);
    /**
     * Single permit, so cache rounds started from different threads run one after another.
     */
    private Semaphore mLoadSem = new Semaphore(1);
    // 缓存数量
    private int loadCacheCount = 2;

    public PPTMaterial(PanelManager manager) {
        super(manager);
    }

    public PPTMaterial(Activity activity, PanelManager manager,
                       String filePath) {
        super(manager);
        XLog.dbg("new PPTMaterial: " + filePath);
        mFilePath = filePath;
        mManager = new WeakReference<>(manager);
        mActivity = activity;
        mPageIndex = 0;

        // 异步加载
        Utils.runInNewThread(o -> {
            // The first page is rendered at DEFAULT_WIDTH; a null result means the provider was
            // not ready, so loadInBackground retries after waiting for LibreOfficeKit.
            Bitmap tmpBitmap = load(0, DEFAULT_WIDTH);
            mCurBitmapPath = tmpDir + "pptbm." + getId();
            if (tmpBitmap == null) {
                loadInBackground();
            } else {
                initDone = true;
                Image.cacheBitmap(tmpBitmap, mCurBitmapPath);
                Image.recycleIfUnused(tmpBitmap, mCurBitmapPath);
                if (drawIt) {
                    manager.reDraw();
                }
            }
        });

        // The placement below runs at once, before the worker thread finishes, so the size uses
        // the inherited tmpBitmap rather than the rendered page.
        int dw = DEFAULT_WIDTH;
        int dh = DEFAULT_HEIGHT;
        int cx, cy;
        if (dw > dh) {
            // Integer division: with dw 1200 and dh 900, the material is placed at the image
            // position of screen point (200, 150).
            cx = (int)manager.toImagePosX(dw/6*1);
            cy = (int)manager.toImagePosY(dh/6*1);
        } else {
            cx = (int)manager.toImagePosX(0.0f);
            cy = (int)manager.toImagePosY(0.0f);
        }
        ShapeMatrix shapeMatrix = new ShapeMatrix();
        // 取2/3屏幕
        int maxWidth = dw/3*2;
        int maxHeight = dh/3*2;
        int width = tmpBitmap.getWidth();
        int height = tmpBitmap.getHeight();
        float rateX = 1.0f;
        float rateY = 1.0f;
        boolean needScale = false;
        // The smaller of the two ratios is applied to both axes, which keeps the aspect ratio:
        // with maxWidth 800, maxHeight 600 and a 1600x900 bitmap, rateX is 0.5 and rateY about
        // 0.667, so 0.5 is used and the result is 800x450.
        if (maxWidth != 0 && maxWidth < width) {
            rateX =  (float)maxWidth / (width);
            needScale = true;
        }

        if (maxHeight != 0 && maxHeight < height) {
            rateY =  (float)maxHeight / (height);
            needScale = true;
        }
        if (needScale) {
            if (rateX < rateY) {
                shapeMatrix.scaleX = shapeMatrix.scaleY = rateX;
            } else {
                shapeMatrix.scaleX = shapeMatrix.scaleY = rateY;
            }
        }

        shapeMatrix.offsetX = cx;
        shapeMatrix.offsetY = cy;
        getShapeMatrixs().add(shapeMatrix);
        resetMoveMatrix();
    }

    /**
     * Returns null when the factory has no provider for this file; otherwise it also refreshes
     * mDocument.
     */
    private TileProvider getTileProvider() {
        TileProvider provider = TileProviderFactory.getCurProvider(mActivity, mFilePath);
        if (provider == null) {
            return null;
        }
        mDocument = provider.getDocument();
        return provider;
    }

    // maxWidth - 长边长度，另一边依页面比例得出
    private Bitmap loadPage(int index, int maxWidth, Bitmap tmpBitmap) {

        // maxWidth is applied to the longer side of the page, and the other side follows the page
        // ratio: a 28000x15750 page with maxWidth 1920 gives 1920x1080 and a 1920*1080*4 byte RGBA
        // buffer.
        TileProvider provider = getTileProvider();
        if (provider == null) {
            // The provider is released on every return path, so each call acquires it again.
            TileProviderFactory.releaseProvider();
            return null;
        }
        int pageWidth = provider.getPageWidth();
        int pageHeight = provider.getPageHeight();
        int width, height;
        if (pageWidth > pageHeight) {
            // 宽度固定
            width = maxWidth;
            double h = (double)pageHeight / pageWidth;
            height = (int)(maxWidth * h);
        } else {
            // 高度固定
            height = maxWidth;
            double w = (double) pageWidth / pageHeight;
            width = (int) (maxWidth * w);
        }
        if (width > 0 && height > 0) {
            Document document = provider.getDocument();
            // 更新reference
            mDocument = document;
            // The whole document area is painted into one buffer sized to the target bitmap, so
            // paintTile scales it down to width by height.
            ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
            int documentWidth = (int)document.getDocumentWidth();
            int documentHeight = (int)document.getDocumentHeight();
            mDocument.setPart(index);
            int parts = document.getParts();
            // When the part count changes, all pen lists are cleared and rebuilt with one empty
            // list per part, so strokes drawn before a change in part count are lost.
            if (mPens.size() != parts) {
                for (List<Pen> i : mPens) {
                    i.clear();
                }
                mPens.clear();
                for (int i = 0; i < parts; i++) {
                    mPens.add(new ArrayList<>());
                }
            }
            document.paintTile(buffer, width, height, 0, 0, documentWidth, documentHeight);

            Bitmap bitmap;
            if (tmpBitmap == null) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } else {
                // Reusing the caller's bitmap lets loadPagesCache render many pages without
                // allocating a new bitmap for each one.
                bitmap = tmpBitmap;
                tmpBitmap.reconfigure(width, height, Bitmap.Config.ARGB_8888);
            }

            try {
                bitmap.copyPixelsFromBuffer(buffer);
            } catch ( IllegalArgumentException e ) {
                XLog.error("width (" + width + ") and height (" + height + ") must not be 0! (ToDo: likely timing issue)");
            }
            buffer.clear();
            TileProviderFactory.releaseProvider();
            return bitmap;
        }
        TileProviderFactory.releaseProvider();
        return null;
    }

    // 加载缓存
    private void loadPagesCache() {
        // Each round renders at most loadCacheCount pages from mLoadedCache onward: with 5 pages
        // and a count of 2, the first round writes pages 0 and 1 and sets mLoadedCache to 2, and
        // the next round writes pages 2 and 3.
        int pageCount = getPageCount();
        if (mLoadedCache.get() >= pageCount) {
            return;
        }
        Utils.runInNewThread(o -> {
            try {
                int start = mLoadedCache.get();
                mLoadSem.acquire();
                Bitmap tmpBitmap = null;
                // Cache files are named from the MD5 of the source path plus the page number, so
                // every material opened from the same path shares these names.
                String curPptPath = Utils.getMD5(mFilePath);
                int cacheCount = loadCacheCount;
                int end = start + cacheCount;
                if (end >= pageCount) {
                    end = pageCount;
                }

                for (int cur = start; cur < end; cur++) {
                    if (mImagePaths.containsKey(cur)) {
                        continue;
                    }
                    // 复用同一个bitmap
                    tmpBitmap = loadPage(cur, width, tmpBitmap);
                    // 设置缓存
                    String path = tmpDir + curPptPath + "." + cur;
                    // The path is recorded even when rendering returned null; setPageIndex then
                    // finds no readable bitmap and falls back to load.
                    mImagePaths.put(cur, path);
                    if (tmpBitmap != null) {
                        BitmapUtils.saveBitmapToFile(tmpBitmap, path);
                    }
                    Thread.sleep(200);
                }

                // The reused bitmap is written to files only, so it can be recycled once the round
                // ends.
                if (tmpBitmap != null) {
                    tmpBitmap.recycle();
                }
                mLoadedCache.set(end);
            } finally {
                mLoadSem.release();
            }

        });
    }

    /**
     * Starts another cache round when the new page comes within loadCacheCount of the cached end:
     * with mLoadedCache 2 and a count of 2, any index above 0 triggers it.
     */
    private void setDocumentPage(int index) {
        mPageIndex = index;
        int loadedCache = mLoadedCache.get();
        int pageCount = getPageCount();
        if (loadedCache >= pageCount) {
            return;
        }
        if (index > loadedCache - loadCacheCount) {
            // 异步加载缓存
            Utils.runInNewThread(o -> {
                loadPagesCache();
            });
        }
    }

    /**
     * While the page image is not yet ready, the placeholder is drawn. Pens and icons are drawn
     * only when mPens has lists, and pens are clipped to the page rectangle mapped through the
     * matrix, so strokes never spill outside the page.
     */
    @Override
    public void draw(Canvas canvas, ShapeMatrix baseMatrix) {
        drawIt = true;
        Bitmap tmpBitmap = null;
        if (loadOffice) {
            tmpBitmap = this.getBitmap();
        }
        boolean usesOwnBitmap = false;
        // While the page image is missing, the shared placeholder is drawn and a background load
        // starts; usesOwnBitmap marks that the material's own cached bitmap is in use.
        if (tmpBitmap == null || tmpBitmap.isRecycled()) {
            loadInBackground();
            tmpBitmap = OfficeMaterial.tmpBitmap;
        } else {
            usesOwnBitmap = true;
        }
        loadIconBitmap(getContext());

        // 获取matrix
        Matrix matrix = getMatrix(baseMatrix);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint barPaint = new Paint();
        barPaint.setAntiAlias(true);
        canvas.drawBitmap(tmpBitmap, matrix, barPaint);

        if (!mPens.isEmpty()) {
            // getPageIndex selects the pen list; mPens holds one list per document part once
            // loadPage has run.
            List<Pen> pens = mPens.get(getPageIndex());
            //draw pens
            canvas.save();
            RectF rect = new RectF();
            Rect originalRect = new Rect(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
            PanelUtils.rectToRectF(originalRect, rect, 0);
            matrix.mapRect(rect);
            canvas.clipRect(rect);
            for (Pen pen : pens) {
                pen.draw(canvas, baseMatrix);
            }
            try {
                canvas.restore();
            } catch (Exception e) {

            }
            // 绘制Bar
            if (usesOwnBitmap && !isSelected() && mIconsDone) {
                drawIcons(canvas, rect, barPaint);
            }
        }
        // The cached page bitmap is handed back to Image after drawing so it can be freed if
        // nothing else holds it.
        if (usesOwnBitmap) {
            Image.recycleIfUnused(tmpBitmap, mCurBitmapPath);
        }
    }

    /**
     * Used when pens are not wanted: it draws only the page (or the placeholder) and the icon bar,
     * and it does not start a background load when the image is missing.
     */
    @Override
    public void drawWithoutPens(Canvas canvas, ShapeMatrix baseMatrix) {
        Bitmap tmpBitmap = this.getBitmap();
        boolean usesOwnBitmap = false;
        if (tmpBitmap == null || tmpBitmap.isRecycled()) {
            tmpBitmap = OfficeMaterial.tmpBitmap;
        } else {
            usesOwnBitmap = true;
        }
        loadIconBitmap(getContext());

        // 获取matrix
        Matrix matrix = getMatrix(baseMatrix);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint barPaint = new Paint();
        barPaint.setAntiAlias(true);
        canvas.drawBitmap(tmpBitmap, matrix, barPaint);

        // 绘制Bar
        RectF rect = new RectF();
        Rect originalRect = new Rect(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
        PanelUtils.rectToRectF(originalRect, rect, 0);
        matrix.mapRect(rect);
        if (usesOwnBitmap && !isSelected() && mIconsDone) {
            drawIcons(canvas, rect, barPaint);
        }
        if (usesOwnBitmap) {
            Image.recycleIfUnused(tmpBitmap, mCurBitmapPath);
        }
    }

    @Override
    public void free() {
        super.free();
        // The current page image is cached under a fixed key per material, so it is removed here
        // along with the base resources.
        Image.deleteCachedImage(mCurBitmapPath);
    }

    @Override
    public Bitmap getBitmap(){
        // Returns whatever Image holds under mCurBitmapPath, or null when nothing has been
        // rendered yet.
        return Image.loadBitmapCached(mCurBitmapPath);
    }

    @Override
    public void addPen(Pen pen) {
        // Pens are dropped when the pen lists have not yet been sized to the document's parts, for
        // example before the first render.
        int size = mPens.size();

        int index = getPageIndex();
        if (index < size) {
            // 防止index出错
            mPens.get(index).add(pen);
        }
    }

    // 页面数量
    @Override
    public int getPageCount() {
        if (mDocument == null) {
            return 0;
        }
        return mDocument.getParts();
    }

    /**
     * Layout: the source file length as an int, then the raw file bytes, then the page count and,
     * for each page, its pen count followed by each pen; readObject consumes the same sequence.
     */
    @Override
    public boolean writeObject(SerialOutput node) throws IOException {
        super.writeObject(node);
        // 进行serial化
        FileInputStream fis = new FileInputStream(mFilePath);
        try {
        byte[] buf = new byte[8192];
        // 文件字符流长度和内容
        int data_len = fis.available();
        Utils.writeToStream(data_len, node);
        while (data_len > 0) {
            int len = fis.read(buf);
            node.write(buf, 0, len);
            data_len -= len;
        }
        } finally {
            fis.close();
        }
        // 每页的画笔
        int pn_len = mPens.size();
        Utils.writeToStream(pn_len, node);
        if (pn_len > 0) {
            for (int i = 0; i < pn_len; i++) {
                // 每页
                List<Pen> page = mPens.get(i);
                int pagelen = page != null ? page.size() : 0;
                Utils.writeToStream(pagelen, node);
                for (Pen pen : page) {
                    pen.writeObject(node);
                }
            }
        }
        return true;
    }

    // 页面从第0开始
    @Override
    public void setPageIndex(int pageIndex, boolean notifyRoom){
        // Invalid indexes and a missing panel manager are ignored. A page that is already cached
        // on disk replaces the current image without rendering; otherwise the page is rendered
        // with load at the current width. In both cases the cache window is advanced and, inside a
        // room, the new index is synchronised.
        PanelManager pm = getPanelManager();
        if (pm == null) {
            return;
        }
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            return;
        }
        if (mImagePaths.containsKey(pageIndex)) {
            Bitmap bitmap = BitmapUtils.getBitmapFromFile(mImagePaths.get(pageIndex));
            if (bitmap != null) {
                // The old entry is deleted first so that the fixed key now refers to the newly
                // read page.
                Image.deleteCachedImage(mCurBitmapPath);
                Image.cacheBitmapEntry(bitmap, mCurBitmapPath, true);
                Image.recycleIfUnused(bitmap, mCurBitmapPath);
                // 更新当前页并加载缓存
                setDocumentPage(pageIndex);
                // 有bitmap
                XLog.dbg("set page index: " + pageIndex);
                if (notifyRoom && pm.isInRoom()) {
                    pm.getOldOfficeManager().syncPageIndex(this, getPageIndex());
                }
                return;
            }
        }
        load(pageIndex, width);
        setDocumentPage(pageIndex);
        // 协作中同步页码
        if (notifyRoom && pm.isInRoom()) {
            pm.getOldOfficeManager().syncPageIndex(this, getPageIndex());
        }

    }

    @Override
    public int getPageIndex(){
        return mPageIndex;
    }

    /**
     * The loadingOffice flag keeps only one background load running at a time.
     */
    @Override
    public void loadInBackground (){
        if (loadingOffice) {
            return;
        }
        loadingOffice = true;

        Utils.runInNewThread(o -> {
            loadingOffice = true;
            // Polls for LibreOfficeKit initialisation at most 200 times at 500 ms intervals, about
            // 100 seconds, and then renders anyway.
            int maxSecond = 200;
            while (maxSecond > 0 && !LibreOfficeKit.isInited()) {
                maxSecond--;
                try {
                    Thread.sleep(500);
                } catch (Exception e) {

                }
            }
            Bitmap tmpBitmap = load(0, DEFAULT_WIDTH);
            loadingOffice = false;
            if (tmpBitmap != null) {
                initDone = true;
            }
            // A redraw is requested only when draw has already run, so the placeholder gets
            // replaced on screen.
            if (drawIt) {
                PanelManager manager = getPanelManager();
                if (manager != null) {
                    manager.reDraw();
                }
            }

        });
    }

    /**
     * Renders one page, caches it under the material's fixed key, records width and page index,
     * and then starts a cache round. Returns null and leaves the state unchanged when rendering
     * fails.
     */
    public Bitmap load(int index, int width) {
        loadIconBitmap(getContext());
        long curTime = System.currentTimeMillis();
        XLog.dbg("load PPT: " + mFilePath);
        Bitmap bitmap = loadPage(index, width, null);
        if (bitmap == null) {
            XLog.error("load PPT failed");
            return null;
        }
        this.width = width;
        mCurBitmapPath = tmpDir + "pptbm." + getId();
        Image.cacheBitmap(bitmap, mCurBitmapPath);
        Image.recycleIfUnused(bitmap, mCurBitmapPath);
        mPageIndex = index;
        XLog.dbg("load PPT done: " + (System.currentTimeMillis() - curTime));
        // 异步加载缓存
        loadPagesCache();
        return bitmap;
    }

    /**
     * Rebuilds the material from the layout written by writeObject. The file bytes go into a new
     * temporary file, and the pens are restored as FunPen instances into one list per stored page.
     */
    @Override
    public boolean readObject(SerialInput node) throws IOException {
        byte[] buf = new byte[4];
        super.readObject(node);
        // 获得字符流
        long curTime = System.currentTimeMillis();
        // The name combines the current time with a value from 0 to 999 seeded by that time, so it
        // varies between materials read at different times.
        mFilePath = tmpDir + curTime + "." + Math.abs(new Random(curTime).nextInt() % 1000);
        new File(mFilePath).getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(mFilePath);
        try {

        int data_len = Utils.readInputStreamInt(node, buf);
        byte[] tmp = new byte[8192];
        while (data_len > 0) {
            // Reads at most 8192 bytes at a time and stops early if the stream ends before the
            // declared length.
            int read_len = node.read(tmp, 0, data_len > 8192 ? 8192 : data_len);
            if (read_len <= 0) {
                break;
            }
            data_len -= read_len;
            fos.write(tmp, 0, read_len);
        }
        fos.flush();
        } finally {
            fos.close();
        }

        // 读取页面
        int pn_len = Utils.readInputStreamInt(node, buf);
        // Existing pen lists are discarded, so after reading, mPens holds exactly the stored pages
        // until loadPage resizes it to the document's part count.
        mPens.clear();
        XLog.dbg("  read: " + pn_len + ", F: " + mFilePath + ", " + this);
        if (pn_len > 0) {
            PanelManager panelManager = getPanelManager();
            for (int i = 0; i < pn_len; i++) {
                // 每页读取画笔数据
                List<Pen> page = new ArrayList<>();
                int pagelen = Utils.readInputStreamInt(node, buf);
                for (int j = 0; j < pagelen; j++) {
                    FunPen pen = new FunPen(panelManager);
                    pen.readObject(node);
                    page.add(pen);
                }
                mPens.add(page);

            }
        }

        return true;
    }
}
