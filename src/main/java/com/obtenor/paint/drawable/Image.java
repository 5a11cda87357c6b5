/*
 * Places a raster image on a drawing panel as a Material. The image is held as a file path plus
 * its pixel size, and it is drawn through a matrix built from the move matrix, the current shape
 * matrix and the caller's view ShapeMatrix. Bitmaps are shared through a static cache keyed by
 * file path: a bounded in-memory list of CacheEntry objects backed by disk copies under tmpimage,
 * checked in that order before the file itself is decoded. Serialization uses writeToFile, which
 * moves or copies the image into the resource directory, when a resource path is set, and
 * writeInMemory, which writes the bytes inline, otherwise; readObject tells the two apart by the
 * first int. initCache must run before the cache is used, so the static initializer starts it and
 * every cache entry point calls it again behind the cacheInitialized guard.
 */
package com.obtenor.paint.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.core.Document2;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PageHelper;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import com.itextpdf.awt.geom.AffineTransform;
import com.itextpdf.text.pdf.PdfContentByte;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Image extends Material implements AdvanceMaterial {

    /**
     * In-memory cache shared by every Image. Adds, removes and the snapshot copy in findCacheEntry
     * all synchronize on this list, so iteration elsewhere works on copies.
     */
    private static List<CacheEntry> cacheEntries = new ArrayList<>();
    /**
     * Upper bound on in-memory entries; initCache recomputes it from the heap size to a value
     * between 8 and 20.
     */
    private static int maxCacheSize = 8;

    private static int tintColor = 0xffff3d00;
    public static int thumbnailMaxSize = 4096;
    public static int maxDecodeSize = 8192;
    /**
     * Set at the end of initCache so that later calls from the cache methods return at once.
     */
    private static boolean cacheInitialized = false;
    /**
     * 48x27 bitmap created by initCache and used by the path constructor when the source file
     * cannot be decoded.
     */
    private static Bitmap placeholderBitmap;

    /**
     * Name of the empty marker file that readLegacyFormat creates beside an image file it cannot
     * find.
     */
    public static String missingFileName;

    /**
     * Number of background decodes started by draw and not yet finished; it is changed only while
     * holding the Image.class lock.
     */
    private static int activeDrawCount;

    /**
     * Not serialized, so readObject, the constructors and draw each create it when it is needed.
     */
    private transient Paint paint;
    /**
     * Absolute path of the image file; it also serves as the key for both the memory cache and the
     * disk cache.
     */
    private String filePath;
    /**
     * Always (0, 0, imageWidth, imageHeight) in image pixels; the geometry methods map it through
     * the matrices to get panel rectangles.
     */
    private Rect bounds = new Rect();
    private int imageWidth = 0;
    private int imageHeight = 0;
    private boolean locked = false;
    /**
     * When true, free leaves the cached copies of this image in place.
     */
    private boolean keep = false;
    /**
     * Written by writeToFile in the slot that readLegacyFormat reads as the matrix count, so -2
     * there tells the reader that a lock flag follows the move matrix.
     */
    private int lockFlagMarker = -2;

    @Override
    public void setLocked(boolean locked) {
        // writeToFile saves this flag after the move matrix, and readLegacyFormat restores it.
        this.locked = locked;
    }

    @Override
    public boolean isLocked() {
        return this.locked;
    }

    static {
        // An Android .nomedia file keeps the media scanner from listing the note images as gallery
        // media.
        File nomediaFile = new File(PanelManager.NOTE_FILE_DIR + "/.nomedia");
        if (!nomediaFile.exists()) {
            // Parent directories are created first because createNewFile fails when they are
            // missing; an IOException only means the marker is absent.
            nomediaFile.getParentFile().mkdirs();
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {

            }
        }

        // Cache setup runs off the class-loading thread; the cache methods call initCache
        // themselves, so they do not depend on this task having finished.
        Utils.runInNewThread((taskId) -> {
            initCache();
        });
        placeholderBitmap = null;
        missingFileName = "missing";
        activeDrawCount = 0;
    }

    private Bitmap cachedBitmap = null;

    /**
     * Scratch holder for path, size and shape matrices while reading or writing; the write methods
     * send its fields one by one rather than serializing the object.
     */
    public static class Datas implements Serializable {
        public String path = null;
        public byte[] data = null;
        public int width;
        public int height;
        public ArrayList<ShapeMatrix> shapeMatrixs = new ArrayList<>();
    }

    /**
     * Strips the resource directory from filePath. For example, with the prefix "/notes/a/" and
     * filePath "/notes/a/image/image_x.png", the result is "image/image_x.png".
     */
    private String getRelativePath() {
        String resPath = getResPath();
        resPath = FileUtils.removeLastSeparator(resPath);
        // A trailing slash is forced so that the replace below also removes the separator that
        // follows the directory name.
        if (!resPath.endsWith("/")) {
            resPath += "/";
        }
        // String.replace removes every occurrence of the prefix, not only a leading one.
        String relativePath = getFilePath().replace(resPath, "");
        // A leading slash left over when the prefix did not match exactly is dropped so that the
        // stored path stays relative.
        if (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }
        return relativePath;
    }

    /**
     * Disk cache lookup: the file name is Utils.getMD5 of the source path plus ".bc" inside the
     * temp image directory. Hashing or I/O errors are logged and give null.
     */
    public static Bitmap loadCachedBitmap(String path) {
        Bitmap bitmap = null;
        try {
            String filePath = getTmpImageDir() + Utils.getMD5(path) + ".bc";
            bitmap = BitmapUtils.restoreBitmapFromCache(filePath);

        } catch (NoSuchAlgorithmException | IOException e) {
            XLog.error("restore bitmap ", e);
        }
        return bitmap;
    }

    /**
     * Uses the same naming as loadCachedBitmap, so a save and a later load for one path meet on
     * the same file.
     */
    private static void saveCachedBitmap(Bitmap bitmap, String path) {
        try {
            String filePath = getTmpImageDir() + Utils.getMD5(path) + ".bc";
            BitmapUtils.saveBitmapToCache(bitmap, filePath);
        } catch (NoSuchAlgorithmException | IOException e) {
            XLog.error("save bitmap to cache", e);
        }
    }

    public static void cacheBitmap(Bitmap bitmap, String path) {
        cacheBitmapEntry(bitmap, path, false);
    }

    /**
     * An existing entry only has its bitmap swapped, and only for a non-null bitmap, with no disk
     * write. A new path goes into memory and onto disk while there is room. Once the cache is full
     * it goes to disk only, and without force an existing disk copy is kept untouched.
     */
    public static void cacheBitmapEntry(Bitmap bitmap, String path, boolean force) {
        initCache();
        // findCacheEntry also increments the matching entry's refCount.
        CacheEntry entry = findCacheEntry(path);
        if (entry != null) {
            if (bitmap != null) {
                entry.bitmap = bitmap;
            }
        } else {
            if (cacheEntries.size() >= maxCacheSize) {
                // memory cache is full: keep the bitmap only in the disk cache
                if (!force) {
                    // Without force, an existing disk copy ends the call; if hashing fails, the
                    // code falls through to the write below.
                    try {
                        String filePath = getTmpImageDir() + Utils.getMD5(path) + ".bc";
                        File file = new File(filePath);
                        if (file.exists()) {
                            return;
                        }
                    } catch (NoSuchAlgorithmException e) {

                    }
                }
                saveCachedBitmap(bitmap, path);

            } else {
                // The list is locked only for the add, while the slower disk write below runs
                // outside the lock.
                synchronized (cacheEntries) {
                    cacheEntries.add(new CacheEntry(path, bitmap));
                }
                saveCachedBitmap(bitmap, path);
            }
        }
    }

    public static void setTintColor(int color) {
        tintColor = color;
    }

    /**
     * Ends with a slash so that callers can append a file name directly.
     */
    public static final String getTmpImageDir() {
        return PanelManager.NOTE_DIR + "/tmpimage/";
    }

    /**
     * Writes the image file's byte count followed by its bytes, which readObject reads back as an
     * inline image. It returns false when no file is found or writing throws, and writeInMemory
     * then encodes the bitmap instead.
     */
    private boolean writeImageData(SerialOutput out) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file = new File(createTmpFilePath());
            }
            byte tempBuff[] = new byte[8096];
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                try {
                    // For a freshly opened FileInputStream, available() gives the bytes left in
                    // the file, so the count written here equals the number of bytes that the loop
                    // copies.
                    Utils.writeToStream(fis.available(), out);
                    while (fis.available() > 0) {
                        int size = fis.read(tempBuff);
                        if (size > 0) {
                            out.write(tempBuff, 0, size);
                        }
                    }
                } finally {
                    fis.close();
                }
                return true;
            }
        } catch (Exception e) {
            XLog.error("writeImageFile", e);
        }
        return false;
    }

    /**
     * Searches a snapshot copied under the lock, so concurrent adds or removes cannot disturb the
     * iteration. A null path returns null, and a match has its refCount raised by one.
     */
    private static CacheEntry findCacheEntry(String path) {
        if (path == null) {
            return null;
        }

        if (cacheEntries == null) {
            return null;
        }

        List<CacheEntry> entryList;
        synchronized (cacheEntries) {
            entryList = new ArrayList<>(cacheEntries);
        }
        for (CacheEntry entry : entryList) {
            if (entry != null && path.equals(entry.path)) {
                entry.refCount++;
                return entry;
            }
        }

        return null;
    }

    /**
     * The bitmap is recycled only when no cache entry exists for its path. The check goes by path,
     * not by object, so any cached entry under that path keeps this bitmap alive.
     */
    public static void recycleIfUnused(Bitmap bitmap, String path) {
        CacheEntry entry = findCacheEntry(path);
        if (entry != null) {
            return;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The bitmap is recycled but the entry stays in the list; loadBitmapOrFile skips recycled
     * entries and decodes again.
     */
    public static void recycleCachedBitmap(String path) {
        CacheEntry entry = findCacheEntry(path);
        if (entry != null) {
            if (entry.bitmap != null && !entry.bitmap.isRecycled()) {
                entry.bitmap.recycle();
            }
        }
    }

    /**
     * Composes the image-to-screen matrix: the move matrix first, then the current shape matrix
     * (scale, then offset), then the view (scale, then subtract offset). For example, with a view
     * scale of 2 and offsetX 100, an image x of 80 becomes 160 - 100 = 60.
     */
    private Matrix getMatrix(ShapeMatrix scaleMatrix) {
        float deltaX = scaleMatrix.scaleX;
        float deltaY = scaleMatrix.scaleY;

        Matrix m = new Matrix();
        Matrix m2 = new Matrix();
        m2.postConcat(getMoveMatrix());

        m.reset();

        ShapeMatrix shapeMatrix = getShapeMatrix();

        m.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
        m.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY);
        m2.postConcat(m);

        m.reset();
        m.setTranslate(-scaleMatrix.offsetX, -scaleMatrix.offsetY);
        m.preScale(deltaX, deltaY);
        m2.postConcat(m);
        return m2;
    }

    /**
     * Recycles every in-memory bitmap and empties the list; the disk copies under tmpimage are
     * left alone.
     */
    public static void clearCache() {
        synchronized (cacheEntries) {
            for (CacheEntry item : cacheEntries) {
                if (item.bitmap != null && !item.bitmap.isRecycled()) {
                    item.bitmap.recycle();
                }
            }
            cacheEntries.clear();
        }
    }

    /**
     * Removes both the disk copy and the memory entry for a path. The bitmap is detached inside
     * the lock and recycled after it is released. The method returns false only for a null path.
     */
    public static boolean deleteCachedImage(String path) {
        initCache();
        if (path == null) {
            return false;
        }

        Bitmap bitmapToRecycle = null;
        CacheEntry entry = findCacheEntry(path);
        try {
            String filePath = getTmpImageDir() + Utils.getMD5(path) + ".bc";
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (NoSuchAlgorithmException e) {
        }
        if (entry != null) {
            synchronized (cacheEntries) {
                if (entry.bitmap != null && !entry.bitmap.isRecycled()) {
                    bitmapToRecycle = entry.bitmap;
                    entry.bitmap = null;
                }

                cacheEntries.remove(entry);
            }
            if (bitmapToRecycle != null && !bitmapToRecycle.isRecycled()) {
                bitmapToRecycle.recycle();
            }
        }

        return true;
    }

    /**
     * Each call builds a new name under resDir/image/ from Utils.getUUID(12), which the write and
     * copy methods use as a target that does not exist yet.
     */
    public static String createImagePath(String resDir) {
        return resDir + "/image/" + "image_" + Utils.getUUID(12) + ".png";
    }

    public static Bitmap loadBitmapCached(String filePath) {
        return loadBitmapOrFile(filePath, true);
    }

    /**
     * Looks in three places in turn: a live memory entry, then the disk cache, then the original
     * file, but only when loadFromFile is set. Whatever is found is cached. loadFromFile is
     * unboxed, so it must not be null.
     */
    public static Bitmap loadBitmapOrFile(String filePath, Boolean loadFromFile) {
        initCache();
        if (filePath == null) {
            return null;
        }
        CacheEntry entry = findCacheEntry(filePath);
        if (entry != null && entry.bitmap != null && !entry.bitmap.isRecycled()) {
            return entry.bitmap;
        }
        Bitmap bitmap = loadCachedBitmap(filePath);
        if (bitmap != null) {
            cacheBitmap(bitmap, filePath);
        } else {
            if (loadFromFile) {
                bitmap = BitmapUtils.getBitmapFromFile(filePath);
                if (bitmap != null) {
                    cacheBitmap(bitmap, filePath);
                }
            }
        }

        return bitmap;
    }

    /**
     * Memory only. The entry's bitmap is returned as is and may be null or recycled, so callers
     * test isRecycled.
     */
    public static Bitmap getCachedBitmap(String filePath) {
        initCache();
        if (filePath == null) {
            return null;
        }
        CacheEntry entry = findCacheEntry(filePath);
        if (entry != null) {
            return entry.bitmap;
        }
        return null;
    }

    private String createTmpFilePath() {
        // The suffix is a slice of a fresh UUID string, so repeated calls for the same id give
        // different names.
        return getTmpImageDir() + "im_" + this.getId() + "_" + Utils.getUUID32().substring(3, 8);
    }

    /**
     * Sizes the cache from the heap: maxMemory minus 130 MB, divided by 10, clamped to 8..20. For
     * example, 256 MB gives 126 / 10 = 12.6, so 12 entries; 512 MB gives 38.2, clamped to 20; 128
     * MB gives a negative value, raised to 8.
     */
    static void initCache() {
        if (cacheInitialized) {
            return;
        }
        placeholderBitmap = Bitmap.createBitmap(48, 27, Bitmap.Config.ARGB_8888);
        // cache size derived from the available heap, between 8 and 20 entries
        int maxMB = (int) (Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024));
        maxMB -= 130;
        float maxCache = maxMB / 10.0f;
        if (maxCache < 8) {
            maxCache = 8;
        }
        if (maxCache > 20) {
            maxCache = 20;
        }

        maxCacheSize = (int) maxCache;
        XLog.dbg("max image: " + maxCacheSize);

        File dir = new File(getTmpImageDir());
        // Every file already in tmpimage when the cache is set up is removed, including temp
        // images from createTmpFilePath and the timestamp files made by the constructors, so none
        // of them outlast a restart. Files written after this listing are kept.
        File[] files = dir.canRead() && dir.canWrite() && dir.exists() ? dir.listFiles() : null;
        Utils.runInNewThread((taskId) -> {
            // Nothing is deleted when the directory is missing or is not both readable and
            // writable, because the listing above is then null.
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        });

        cacheInitialized = true;

    }

    /**
     * View matrix from the most recent deferred draw; drawBitmapAsync uses it to find the screen
     * area to refresh.
     */
    private ShapeMatrix drawMatrix = null;
    /**
     * Once true it stays true within this class, so each instance starts at most one background
     * decode from draw.
     */
    private boolean drawScheduled = false;

    private void drawBitmapAsync(ShapeMatrix scaleMatrix, Canvas canvas, Object data) throws Exception {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        // Full decode at sample size 1 into a mutable bitmap, which is then cached under filePath
        // so that the next draw finds it in memory.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;

        opts.inJustDecodeBounds = false;
        opts.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
        cacheBitmap(bitmap, filePath);
        PanelManager panelManager = getPanelManager();
        int remaining;
        // The decrement happens under the class lock; the remaining value counts the decodes of
        // other images that are still running.
        synchronized (Image.class) {
            remaining = --activeDrawCount;
        }
        if (panelManager != null) {
            // While other decodes are still pending, this image is painted onto the captured
            // canvas and only its screen rectangle is refreshed. The last decode to finish clears
            // drawMatrix and instead posts a full redraw to the UI thread.
            if (remaining > 0) {
                Rect screenRect = rect();
                panelManager.rectToScreenPos(screenRect, drawMatrix);
                if (bitmap != null && !bitmap.isRecycled()) {
                    Matrix matrix = getMatrix(scaleMatrix);
                    Rect rect = rect();
                    getPanelManager().rectToScreenPos(rect, scaleMatrix);
                    // Rotates about the centre of the image's screen rectangle, as draw does.
                    matrix.postRotate(
                            getAndroidRotationAngle(),
                            rect.left + rect.width() / 2,
                            rect.top + rect.height() / 2
                    );
                    canvas.drawBitmap(bitmap, matrix, paint);
                }
                panelManager.drawScreen(screenRect);
            } else {
                drawMatrix = null;
                Utils.runInUIThread((taskId) -> {
                    panelManager.reDraw();
                    panelManager.drawScreenDelay(10);
                });

            }
        }

        // If the memory cache was full, cacheBitmap only wrote a disk copy and added no entry, so
        // the bitmap is recycled here; otherwise the entry keeps it alive.
        recycleIfUnused(bitmap, filePath);
    }

    /**
     * Runs on a worker thread started by the bitmap-and-position constructor; if the write fails,
     * the bitmap is not cached and only the error is logged.
     */
    private void saveBitmapAsync(Bitmap bitmap, Object data) throws Exception {
        try {
            BitmapUtils.saveBitmapToFile(bitmap, filePath);
            cacheBitmap(bitmap, filePath);
        } catch (IOException e) {
            XLog.error("save bitmap to tmp file");
        }
    }

    /**
     * Leaves filePath and paint unset until readObject fills them; draw also creates the paint if
     * it is still missing.
     */
    public Image() {
    }

    public Image(PanelManager panelManager) {
        super(panelManager);

    }

    /**
     * Reads the layout written by writeToFile after its 0x01 marker. For example, a stored
     * "old/dir/image/a.png" that is not found under the resource path is retried as resPath +
     * "/image/a.png", keeping only the parent folder name and the file name.
     */
    public boolean readLegacyFormat(SerialInput in) throws IOException {
        byte tempBuffer[] = new byte[4];
        Datas datas = new Datas();
        filePath = Utils.readInputStreamString(in);
        filePath = getResPath() + "/" + filePath;

        if (!new File(filePath).exists()) {
            filePath = getResPath() + "/"
                    + FileUtils.getFileName(FileUtils.getParentPath(filePath))
                    + "/"
                    + FileUtils.getFileName(filePath);
        }

        // Canonical paths resolve ".." segments, so a stored path that leads outside the resource
        // directory is replaced by a new image path there.
        if (!isInResPath(filePath)) {
            filePath = createImagePath(getResPath());
        }

        // For a missing image the parent folders are created and an empty file named
        // missingFileName is placed in that folder as a marker.
        if (!new File(filePath).exists()) {
            try {
                FileUtils.checkAndCreateParent(new File(filePath));
                new File(FileUtils.getParentPath(filePath) + "/" + missingFileName).createNewFile();
            } catch (Exception e) {
                XLog.errorCurrent(e);
            }
        }

        datas.width = Utils.readInputStreamInt(in, tempBuffer);
        datas.height = Utils.readInputStreamInt(in, tempBuffer);
        // A size of zero or less is replaced by the size read from the file header; with
        // inJustDecodeBounds no pixels are decoded.
        if ((datas.width <= 0 || datas.height <= 0) && new File(filePath).exists()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opts);
            datas.width = opts.outWidth;
            datas.height = opts.outHeight;

        }
        imageWidth = datas.width;
        imageHeight = datas.height;
        bounds.set(0, 0, imageWidth, imageHeight);
        // This is the lockFlagMarker slot in writeToFile's layout; any value other than -2 means
        // no lock flag follows.
        int shapeMatrixCount = Utils.readInputStreamInt(in, tempBuffer);

        // The move matrix comes before the lock flag, matching the order in writeToFile.
        this.setMoveMatrix(in);

        if (shapeMatrixCount == -2) {
            setLocked(Utils.readInputStreamInt(in, tempBuffer) == 1);
        }
        return true;
    }

    /**
     * A separator is appended to the base so that a sibling such as "/res/ab/x" does not pass a
     * check against "/res/a". Failing to resolve a path counts as outside.
     */
    private boolean isInResPath(String path) {
        try {
            String base = new File(getResPath() + "/").getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Recycles the memory copy and decodes the file again. cacheBitmap puts the new bitmap into
     * the existing entry only when the decode returns non-null.
     */
    public Bitmap reloadBitmap() {
        Bitmap oldBitmap = getCachedBitmap(this.filePath);
        if (oldBitmap != null) {
            oldBitmap.recycle();
        }
        Bitmap bitmap = BitmapUtils.getBitmapFromFile(this.filePath);
        cacheBitmap(bitmap, this.filePath);
        return bitmap;
    }

    /**
     * When true, readObject decodes inline image bytes straight into cachedBitmap instead of
     * writing them to a temp file.
     */
    private boolean keepInMemory = false;

    public void setKeepInMemory(boolean keepInMemory) {
        this.keepInMemory = keepInMemory;
    }

    /**
     * Layout: base object, image byte count and bytes, width, height, -1, move matrix. When no
     * bitmap can be obtained, the method writes a zero count, -1 and the move matrix, with no
     * width or height.
     */
    public boolean writeInMemory(SerialOutput out) throws IOException {
        super.writeObject(out);
        System.currentTimeMillis();
        Datas datas = new Datas();
        datas.path = this.filePath;
        datas.shapeMatrixs = this.getShapeMatrixs();
        Bitmap bitmap = Image.loadBitmapCached(getFilePath());
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = BitmapUtils.getBitmapFromFile(getFilePath());
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            datas.width = bitmap.getWidth();
            datas.height = bitmap.getHeight();
            // The file's own bytes are preferred. Only when they cannot be written is the bitmap
            // encoded as PNG, whose quality argument has no effect because PNG is lossless.
            if (!writeImageData(out)) {
                ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
                try {
                    // The byte count goes through out while the PNG bytes go to its underlying
                    // stream, which keeps the count-then-bytes order that readObject expects.
                    out.write(Utils.intToByteArray(imageStream.size()));
                    imageStream.writeTo(out.getOutputStream());
                } catch (Exception e) {
                    out.write(0);
                }
            }
            // Releases the bitmap unless a cache entry holds its path.
            recycleIfUnused(bitmap, getFilePath());
        } else {
            // Without image bytes, an empty length is followed directly by the -1 marker and the
            // move matrix, which readObject takes as no inline image.
            out.write(Utils.intToByteArray(0));
            out.write(Utils.intToByteArray(-1));
            this.saveMoveMatrix(out);
            return true;
        }

        out.write(Utils.intToByteArray(datas.width));
        out.write(Utils.intToByteArray(datas.height));
        // -1 lies outside the 0..5 range that readObject treats as a shape-matrix count, so a move
        // matrix is read next.
        out.write(Utils.intToByteArray(-1));

        this.saveMoveMatrix(out);

        return true;
    }

    /**
     * Layout: base object, 0x01 marker, path relative to the resource directory, width, height,
     * lockFlagMarker (-2), move matrix, then the lock flag as 1 or 0.
     */
    public boolean writeToFile(SerialOutput out) throws IOException {
        super.writeObject(out);
        // format marker: the image is stored as a file under the resource path
        Utils.writeToStream(0x01, out);

        Datas datas = new Datas();
        // A plain string prefix test: a path under the resource directory is kept, and anything
        // else gets a new image path there.
        if (this.filePath != null && this.filePath.startsWith(getResPath())) {
            datas.path = this.filePath;
        } else {
            datas.path = createImagePath(getResPath());
        }
        datas.shapeMatrixs = this.getShapeMatrixs();
        File outputFile = new File(datas.path);
        outputFile.getParentFile().mkdirs();
        // The image is placed only when the target does not exist. Otherwise nothing below runs,
        // the written width and height stay 0, and readLegacyFormat later reads the size from the
        // file header.
        if (!outputFile.exists()) {
            boolean copied = false;
            File srcFile;
            if (this.filePath != null) {
                srcFile = new File(this.filePath);
                if (srcFile.exists()) {
                    if (BitmapUtils.canLoadToBitmap(this.filePath)) {
                        // Files under TEMPLATE_DIR are copied so the template stays in place;
                        // other files are moved.
                        if (!this.filePath.startsWith(PanelManager.TEMPLATE_DIR)) {
                            copied = FileUtils.renameOrMoveFile(srcFile, new File(datas.path));
                        } else {
                            try {
                                FileUtils.copyFile(srcFile, new File(datas.path));
                                copied = true;
                            } catch (Exception e) {

                            }
                        }

                    }
                }
            }
            // When nothing could be moved or copied, the bitmap from the cache or the file is
            // encoded as PNG at the target path.
            if (!copied) {
                Bitmap bitmap = Image.loadBitmapCached(getFilePath());
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtils.getBitmapFromFile(getFilePath());
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    datas.width = bitmap.getWidth();
                    datas.height = bitmap.getHeight();
                    BitmapUtils.saveBitmapToPngFile(bitmap, datas.path);
                    recycleIfUnused(bitmap, getFilePath());
                }

            } else {
                // Known field sizes are reused; otherwise only the header of the placed file is
                // read for the size.
                if (imageWidth > 0 && imageHeight > 0) {
                    datas.width = imageWidth;
                    datas.height = imageHeight;
                } else {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(datas.path, opts);
                    datas.width = opts.outWidth;
                    datas.height = opts.outHeight;
                }
            }
            if (this.filePath != null) {
                initCache();
                // The memory entry is pointed at the new path so that the bitmap already loaded is
                // found under the new name; the disk cache file, named from the old path, is not
                // renamed.
                CacheEntry cacheEntry = findCacheEntry(this.filePath);
                if (cacheEntry != null) {
                    cacheEntry.path = datas.path;
                }
            }

        }

        // Assigned before getRelativePath, which derives the relative path from getFilePath.
        this.filePath = datas.path;
        Utils.writeOutputStreamString(out, getRelativePath());
        out.write(Utils.intToByteArray(datas.width));
        out.write(Utils.intToByteArray(datas.height));
        out.write(Utils.intToByteArray(lockFlagMarker));
        this.saveMoveMatrix(out);

        out.write(Utils.intToByteArray(isLocked() ? 1 : 0));

        return true;
    }

    @Override
    public boolean writeObject(SerialOutput out) throws IOException {
        // A non-empty resource path selects the file-backed layout, and an empty one selects
        // inline bytes.
        if (!getResPath().isEmpty()) {
            return writeToFile(out);
        } else {
            return writeInMemory(out);
        }
    }

    /**
     * Returns early when the source file is missing, leaving filePath unset and paint null; draw
     * creates the paint later.
     */
    public Image(PanelManager panelManager, String resDir, String filePath, float posX, float posY, float maxWidth, float maxHeight) {
        super(panelManager);
        mManager = new WeakReference<>(panelManager);

        File file = new File(filePath);
        this.setResPath(resDir);
        Bitmap bitmap = null;
        if (!file.exists()) {
            return;
        }

        // Without a resource directory the source path is used directly; otherwise a new path
        // under resDir is chosen and the source is copied there below.
        if (getResPath() == null || getResPath().isEmpty()) {
            this.filePath = filePath;
        } else {
            this.filePath = createImagePath(getResPath());
        }

        try {
            // maxDecodeSize is passed as both the width and the height limit.
            bitmap = BitmapUtils.getBitmapFromFile(filePath, maxDecodeSize, maxDecodeSize, 1.0f);
            // An undecodable file falls back to the placeholder, and then to a blank 100x100
            // bitmap, so the image still gets a size and position.
            if (bitmap == null) {
                initCache();
                bitmap = placeholderBitmap;
            }
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            }

            if (bitmap != null) {
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
                // The source is copied to the new path, and the bitmap is encoded there when the
                // copy throws or the source has vanished. convertedBitmap lets draw use the
                // decoded bitmap without reading the copy.
                if (!this.filePath.equals(filePath)) {
                    File srcFile = new File(filePath);
                    if (!srcFile.exists()) {
                        BitmapUtils.saveBitmapToFile(bitmap, this.filePath);
                    } else {
                        convertedBitmap = bitmap;
                        try {
                            FileUtils.copyFile(srcFile, new File(this.filePath));
                        } catch (Exception e) {
                            BitmapUtils.saveBitmapToFile(bitmap, this.filePath);
                        }
                    }
                }
                // Only images that belong to a resource directory go into the shared cache here.
                if (resDir != null && !resDir.isEmpty()) {
                    cacheBitmap(bitmap, this.filePath);
                }
                bounds.set(0, 0, imageWidth, imageHeight);
            }

        } catch (OutOfMemoryError oom) {
            bitmap = null;
            XLog.error("Create Image Failed: " + Utils.getStackTrace(oom));
        } catch (IOException e) {
            XLog.error("save bitmap to tmp file");
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        if (bitmap != null) {
            ShapeMatrix size = new ShapeMatrix();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // A limit of 0 means no limit. For example, a 2000x1000 image with limits 1000 and 800
            // gets scaleX 0.5 and scaleY 0.8, and the smaller value, 0.5, is then used for both
            // axes.
            if (maxWidth != 0.0f) {
                if (maxWidth < width) {
                    size.scaleX = maxWidth / width;
                }
            }
            if (maxHeight != 0.0f) {
                if (maxHeight < height) {
                    size.scaleY = maxHeight / height;
                }
            }

            // Using one factor for both axes keeps the aspect ratio.
            if (size.scaleX < size.scaleY) {
                size.scaleY = size.scaleX;
            } else {
                size.scaleX = size.scaleY;
            }
            size.offsetX = posX;
            size.offsetY = posY;
            // In fixed page mode a non-positive position centres the image on the page centre. For
            // example, centerX 500 and a screen width of 300 give posX 350; negative results
            // become 0.
            if (panelManager.isFixedPageMode()) {
                panelManager.getClipRect();
                if (posX <= 0) {
                    float centerX = PageHelper.getCenterX(panelManager);
                    float imgWidth = panelManager.toScreenWidth(imageWidth);
                    posX = centerX - imgWidth / 2;
                    if (posX < 0) {
                        posX = 0;
                    } else if (posX > panelManager.getWidth() + imgWidth) {
                        posX = panelManager.getWidth() - imgWidth;
                        if (posX < 0) {
                            posX = 0;
                        }
                    }
                }

                if (posY <= 0) {
                    float centerY = PageHelper.getCenterY(panelManager);
                    float imgHeight = panelManager.toScreenWidth(imageHeight);
                    posY = centerY - imgHeight / 2;
                    if (posY < 0) {
                        posY = 0;
                    } else if (posY > panelManager.getHeight() + imgHeight) {
                        posY = panelManager.getHeight() - imgHeight;
                        if (posY < 0) {
                            posY = 0;
                        }
                    }
                }
            } else {
                // Outside fixed page mode, a non-positive coordinate defaults to 20.
                if (posX <= 0) {
                    posX = 20.0f;
                }
                if (posY <= 0) {
                    posY = 20.0f;
                }
            }
            // On a pad, the adjusted screen position is converted to image coordinates; elsewhere
            // it is used as given. Either way, this replaces the offsets set before the
            // adjustment.
            if (PaintView.isPad()) {
                if (panelManager.isFixedPageMode()) {
                    size.offsetX = panelManager.toImagePosX(posX);
                    size.offsetY = panelManager.toImagePosY(posY);
                } else {
                    size.offsetX = panelManager.toImagePosX(posX);
                    size.offsetY = panelManager.toImagePosY(posY);
                }
            } else {
                size.offsetX = posX;
                size.offsetY = posY;
            }
            // Records the fit scale and position as the image's single shape matrix.
            this.doTransform(size);
        }
        // Runs even when no bitmap was obtained, so the move matrix always reflects the
        // shape-matrix list.
        this.resetMoveMatrix();
    }

    /**
     * Switches filePath to a new path at once, while the PNG is written on a worker thread. Until
     * that write lands, draw uses convertedBitmap, so the not-yet-written file is never decoded.
     * The cache for the old path is dropped.
     */
    public void setBitmap(Bitmap bitmap) {
        String filePath = this.createImagePath(this.getResPath());
        convertedBitmap = bitmap;
        Utils.runInNewThread((taskId) -> {
            try {
                BitmapUtils.saveBitmapToPngFile(bitmap, filePath);
            } catch (IOException e) {
                XLog.error("convert bimtap", e);
            }
        });
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        bounds.set(0, 0, imageWidth, imageHeight);
        deleteCachedImage(this.filePath);
        this.filePath = filePath;
    }

    /**
     * Decoding the new file first checks that it is a usable image. A file in the same folder as
     * the current one is adopted in place; any other file is copied to a new resource path. A
     * missing or undecodable file, or a failed copy, returns false with nothing changed.
     */
    public boolean replaceFile(String newFilePath) {
        File file = new File(newFilePath);
        if (!file.exists()) {
            return false;
        }
        Bitmap bitmap = BitmapUtils.getBitmapFromFile(newFilePath);
        if (bitmap == null) {
            return false;
        }

        File oldFile = new File(this.filePath);
        if (oldFile.exists() && file.getParent().equals(oldFile.getParent())) {
            this.filePath = newFilePath;
        } else {
            String filePath = this.createImagePath(this.getResPath());

            try {
                FileUtils.copyFile(file, new File(filePath));
                this.filePath = filePath;
            } catch (IOException e) {
                XLog.error("convertBitmap", e);
                return false;
            }
        }
        // The old path's disk and memory cache copies are removed; the old image file itself is
        // not deleted here.
        deleteCachedImage(oldFile.getAbsolutePath());
        convertedBitmap = null; // the new file is drawn, not the bitmap an earlier setBitmap left
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        bounds.set(0, 0, imageWidth, imageHeight);

        return true;
    }

    @Override
    public void doTransform(ShapeMatrix scaleMatrix) {
        getShapeMatrix().reset();
        getShapeMatrixs().add(new ShapeMatrix(scaleMatrix));
        resetMoveMatrix();
    }

    /**
     * Without a resource directory the bitmap is saved in tmpimage under the current time in
     * milliseconds; initCache removes such files at the next setup. The save happens on the
     * calling thread.
     */
    public Image(PanelManager panelManager, String resDir, Bitmap bitmap) {
        super(panelManager);
        mManager = new WeakReference<>(panelManager);
        this.setResPath(resDir);
        paint = new Paint();
        paint.setAntiAlias(true);
        if (bitmap != null) {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            resetMoveMatrix();
            if (getResPath() == null || getResPath().isEmpty()) {
                filePath = getTmpImageDir() + System.currentTimeMillis();
            } else {
                this.filePath = createImagePath(getResPath());
            }

            try {
                BitmapUtils.saveBitmapToFile(bitmap, filePath);
                cacheBitmap(bitmap, filePath);
            } catch (IOException e) {
                XLog.error("save bitmap to tmp file");
            }

        }

    }

    public Image(PanelManager panelManager, String resDir, Bitmap bitmap, float posX, float posY) {
        super(panelManager);
        mManager = new WeakReference<>(panelManager);
        this.setResPath(resDir);
        paint = new Paint();
        paint.setAntiAlias(true);
        if (bitmap != null) {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

            ShapeMatrix size = new ShapeMatrix();
            size.offsetX = posX;
            size.offsetY = posY;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // The fit limit is three quarters of the panel, or of the fixed page size in fixed
            // page mode. For example, a page width of 800 allows 600.
            float maxWidth = panelManager.getWidth() / 4 * 3;
            float maxHeight = panelManager.getHeight() / 4 * 3;
            if (panelManager.isFixedPageMode()) {
                Document2 noteDocument = panelManager.getCurrentDocument();
                maxWidth = panelManager.getFixedPageWidth(noteDocument, panelManager.getCurrentPage()) / 4f * 3f;
                maxHeight = panelManager.getFixedPageHeight(noteDocument, panelManager.getCurrentPage()) / 4f * 3f;
            }
            if (maxWidth != 0.0f) {
                if (maxWidth < width) {
                    size.scaleX = maxWidth / width;
                }
            }
            if (maxHeight != 0.0f) {
                if (maxHeight < height) {
                    size.scaleY = maxHeight / height;
                }
            }

            if (size.scaleX < size.scaleY) {
                size.scaleY = size.scaleX;
            } else {
                size.scaleX = size.scaleY;
            }
            // The position is adjusted and converted only on a pad; elsewhere the offsets stay the
            // raw posX and posY set above, including values of zero or less.
            if (PaintView.isPad()) {
                if (panelManager.isFixedPageMode()) {
                    panelManager.getClipRect();
                    if (posX <= 0) {
                        float centerX = PageHelper.getCenterX(panelManager);
                        float imgWidth = panelManager.toScreenWidth(imageWidth);
                        posX = centerX - imgWidth / 2;
                        if (posX < 0) {
                            posX = 0;
                        } else if (posX > panelManager.getWidth() + imgWidth) {
                            posX = panelManager.getWidth() - imgWidth;
                            if (posX < 0) {
                                posX = 0;
                            }
                        }
                    }

                    if (posY <= 0) {
                        float centerY = PageHelper.getCenterY(panelManager);
                        float imgHeight = panelManager.toScreenWidth(imageHeight);
                        posY = centerY - imgHeight / 2;
                        if (posY < 0) {
                            posY = 0;
                        } else if (posY > panelManager.getHeight() + imgHeight) {
                            posY = panelManager.getHeight() - imgHeight;
                            if (posY < 0) {
                                posY = 0;
                            }
                        }
                    }
                    size.offsetX = panelManager.toImagePosX(posX);
                    size.offsetY = panelManager.toImagePosY(posY);
                } else {
                    size.offsetX = panelManager.toImagePosX(posX);
                    size.offsetY = panelManager.toImagePosY(posY);
                }
            }
            this.doTransform(size);
            this.resetMoveMatrix();

            if (getResPath() == null || getResPath().isEmpty()) {
                filePath = getTmpImageDir() + System.currentTimeMillis();
            } else {
                this.filePath = createImagePath(getResPath());
            }
            // The bitmap is drawn from memory until saveBitmapAsync has written and cached the
            // file.
            convertedBitmap = bitmap;

            Utils.runInNewThread((taskId) -> {
                saveBitmapAsync(bitmap, taskId);
            });
        }

    }

    /**
     * Bitmap drawn in preference to loading filePath. It is set by the constructors and setBitmap
     * and cleared by replaceFile; draw never recycles it.
     */
    private Bitmap convertedBitmap = null;

    /**
     * Picks the bitmap in order: convertedBitmap, then the memory or disk cache, then a file
     * decode, which runs here only in immediate mode.
     */
    @Override
    public void draw(Canvas canvas, ShapeMatrix scaleMatrix) {
        Utils.currentTime();
        Bitmap bitmap = convertedBitmap != null && !convertedBitmap.isRecycled() ? convertedBitmap : loadBitmapOrFile(this.filePath, isDrawImmediate());
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }

        // Outside immediate mode, a missing bitmap larger than 400 px on either side is decoded on
        // a worker thread, and this call returns without drawing; smaller images are decoded
        // inline and cached.
        if (bitmap == null && !isDrawImmediate()) {
            // large images are decoded and drawn on a background thread
            if (imageWidth > 400 || imageHeight > 400) {
                this.drawMatrix = scaleMatrix;
                if (!drawScheduled) {
                    synchronized (Image.class) {
                        activeDrawCount++;
                    }
                    drawScheduled = true;
                    Utils.runInNewThread((taskId) -> drawBitmapAsync(scaleMatrix, canvas, taskId));
                }
                return;
            }
            bitmap = BitmapFactory.decodeFile(this.filePath);
            if (bitmap != null) {
                Image.cacheBitmap(bitmap, this.filePath);
            }
        }
        // In immediate mode the file is decoded once more without caching, and the bitmap is
        // released after drawing unless a cache entry holds it.
        if (bitmap == null && isDrawImmediate()) {
            bitmap = BitmapFactory.decodeFile(this.filePath);
        }
        if (getPanelManager() != null && bitmap != null) {
            Matrix matrix = getMatrix(scaleMatrix);
            Rect rect;

            rect = rect();
            getPanelManager().rectToScreenPos(rect, scaleMatrix);
            // The rotation is about the centre of the screen rectangle and is skipped for a zero
            // angle.
            if (!Utils.isZero(getAndroidRotationAngle())) {
                matrix.postRotate(
                        getAndroidRotationAngle(),
                        rect.left + rect.width() / 2,
                        rect.top + rect.height() / 2
                );
            }
            if (!bitmap.isRecycled()) {
                if (isSelected()) {
                    // The main colour for the selection paint is computed on the first selected
                    // draw and then reused by this instance.
                    if (!mainColorComputed) {
                        mainColorComputed = true;
                        mainColor = Utils.getMainColor(bitmap);
                    }
                    Material.setSelectedPaint(getPanelManager().getContext(), paint, mainColor, true);
                } else {
                    // An unselected image is drawn without the shadow that the selection paint may
                    // have left.
                    paint.clearShadowLayer();
                }
                canvas.drawBitmap(bitmap, matrix, paint);
            }

        }
        // A bitmap loaded from the cache or the file is released after drawing unless a cache
        // entry holds its path.
        if (convertedBitmap == null || convertedBitmap.isRecycled()) {
            recycleIfUnused(bitmap, this.filePath);
        }
    }

    /**
     * The view offset is applied as a translation on the PDF canvas, while the view scale is
     * multiplied into the target rectangle. PDF y grows upward, so the bottom edge is pageHeight -
     * (top + height) * scaleY; for example, 842 - (100 + 200) * 1 = 542.
     */
    @Override
    public void drawToPdf(PdfContentByte pdfCanvas, float pageHeight, ShapeMatrix scaleMatrix, Page page) {
        try {
            // restoreState() runs in the finally block, so it always follows saveState() even when
            // drawing throws.
            pdfCanvas.saveState();
            RectF dstRect = this.getActualRectF();
            float deltaX = scaleMatrix.scaleX;
            float deltaY = scaleMatrix.scaleY;
            AffineTransform matrix = new AffineTransform();
            matrix.translate(-scaleMatrix.offsetX, -scaleMatrix.offsetY);
            pdfCanvas.transform(matrix);
            dstRect.left *= deltaX;
            dstRect.right *= deltaX;
            dstRect.top *= deltaY;
            dstRect.bottom *= deltaY;
            com.itextpdf.text.Image imageXObject = com.itextpdf.text.Image.getInstance(this.getFilePath());
            Rect rect = rect();
            imageXObject.setAbsolutePosition(rect.left * deltaX, pageHeight - rect.top * deltaY - rect.height() * deltaY);
            // For example, a target width of 300 over getWidth() of 600 gives 50.
            imageXObject.scalePercent(dstRect.width() / imageXObject.getWidth() * 100f, dstRect.height() / imageXObject.getHeight() * 100f);
            if (!Utils.isZero(getAngle())) {
                // The angle is negated because the PDF space has y pointing up, which reverses the
                // visual direction of a rotation compared with the Android canvas.
                imageXObject.setRotationDegrees(-getAndroidRotationAngle());
            }
            pdfCanvas.addImage(imageXObject);

        } catch (Exception e) {
            XLog.errorCurrent(e);
        } finally {
            pdfCanvas.restoreState();
        }
    }

    /**
     * Together with mainColor, this caches the colour from Utils.getMainColor for the selection
     * paint.
     */
    private boolean mainColorComputed = false;
    private int mainColor = -1;

    /**
     * Recycles the inline bitmap from readObject and, unless keep is set, drops the disk and
     * memory cache copies for filePath; the image file itself is not deleted here.
     */
    @Override
    public void free() {
        super.free();
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
        }
        if (!keep) {
            deleteCachedImage(this.filePath);
        }
    }

    public Rect getActualRect() {
        Rect rect = new Rect();
        return PanelUtils.rectFtoRect(getActualRectF(), rect, 2);
    }

    /**
     * Maps bounds through the move matrix and then the current shape matrix, with no view and no
     * rotation. For example, 100x50 bounds with scale 2, offset (10, 20) and an identity move
     * matrix give (10, 20, 210, 120).
     */
    public RectF getActualRectF() {
        RectF rectF = new RectF();
        Matrix m2 = new Matrix();
        Matrix m = new Matrix();
        m2.postConcat(getMoveMatrix());
        m.reset();
        ShapeMatrix shapeMatrix = getShapeMatrix();
        m.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
        m.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY);
        m2.postConcat(m);
        PanelUtils.rectToRectF(new Rect(bounds), rectF, 0);
        m2.mapRect(rectF);
        return rectF;
    }

    /**
     * Returns the inline bitmap from readObject first, then convertedBitmap, and otherwise loads
     * from the cache or the file.
     */
    public Bitmap getBitmap() {
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            return cachedBitmap;
        } else if (convertedBitmap != null && !convertedBitmap.isRecycled()) {
            return convertedBitmap;
        }
        return loadBitmapCached(filePath);
    }

    @Override
    public boolean inMaterial(float posX, float posY) {
        // An unrotated image uses its rectangle with coordinates truncated to int; a rotated one
        // uses the corner polygon without a view transform, and any exception counts as a miss.
        if (getAngle() == 0) {
            return rect().contains((int) posX, (int) posY);
        } else {
            PointF point = new PointF(posX, posY);
            try {
                return PanelUtils.isPointInPolygon(point, getPolygonPoints(new ShapeMatrix()));
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Override
    public boolean intersect(Rect rect) {
        // Uses the unrotated rectangle even when an angle is set.
        return PanelUtils.isRectImpact(rect, getActualRect());
    }

    @Override
    public boolean isRotatable() {
        return true;
    }

    /**
     * Tests the segment (x1,y1)-(x2,y2) against each of the four edges, rotated about the center
     * when an angle is set.
     */
    @Override
    public boolean isCross(float x1, float y1, float x2, float y2) {
        // With no angle, the segment is tested against the left, top, right and bottom edges of
        // the unrotated rectangle, stopping at the first hit.
        if (getAngle() == 0) {
            boolean result = false;
            RectF rect = this.getActualRectF();
            result = PanelUtils.isIntersectLine(
                    x1, y1, x2, y2,
                    rect.left, rect.top, rect.left, rect.bottom
            );
            if (result) {
                return result;
            }
            result = PanelUtils.isIntersectLine(
                    x1, y1, x2, y2,
                    rect.left, rect.top, rect.right, rect.top
            );
            if (result) {
                return result;
            }
            result = PanelUtils.isIntersectLine(
                    x1, y1, x2, y2,
                    rect.right, rect.top, rect.right, rect.bottom
            );
            if (result) {
                return result;
            }
            result = PanelUtils.isIntersectLine(
                    x1, y1, x2, y2,
                    rect.left, rect.bottom, rect.right, rect.bottom
            );
            return result;
        } else {
            // The corners are found the same way as in computePoints: the rectangle is mapped
            // without a view, and each corner is rotated about its centre.
            Matrix matrix = getTransformMatrix(new ShapeMatrix());
            Rect rect = new Rect(bounds);
            RectF rectF = new RectF();
            PanelUtils.rectToRectF(rect, rectF, 0.0f);
            matrix.mapRect(rectF);
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.postRotate(
                    getAndroidRotationAngle(),
                    rectF.left + rectF.width() / 2,
                    rectF.top + rectF.height() / 2
            );
            RectF newRect = new RectF();
            float[] point1 = new float[2],
                    point2 = new float[2],
                    point3 = new float[2],
                    point4 = new float[2];
            point1[0] = rectF.left;
            point1[1] = rectF.top;
            rotateMatrix.mapPoints(point1);
            point2[0] = rectF.right;
            point2[1] = rectF.bottom;
            rotateMatrix.mapPoints(point2);
            point3[0] = rectF.right;
            point3[1] = rectF.top;
            rotateMatrix.mapPoints(point3);
            point4[0] = rectF.left;
            point4[1] = rectF.bottom;
            rotateMatrix.mapPoints(point4);
            boolean result = false;
            result = PanelUtils.isIntersectLine(
                    x1, y1, x2, y2,
                    point1[0], point1[1], point4[0], point4[1]
            );
            if (result) {
                return result;
            }
            result = PanelUtils.isIntersectLine(
                    x1, y1, x2, y2,
                    point1[0], point1[1], point3[0], point3[1]
            );
            if (result) {
                return result;
            }
            result = PanelUtils.isIntersectLine(
                    x1, y1, x2, y2,
                    point3[0], point3[1], point2[0], point2[1]
            );
            if (result) {
                return result;
            }
            result = PanelUtils.isIntersectLine(
                    x1, y1, x2, y2,
                    point4[0], point4[1], point2[0], point2[1]
            );
            return result;
        }

    }

    @Override
    public boolean intersectRegion(Region region) {
        // Region tests by intersection always report false for images; isInRegion is the
        // containment check.
        return false;
    }

    @Override
    public boolean isInRegion(PanelManager panelManager, Region region) {
        // The rectangle is converted to screen coordinates, and the image counts only when the
        // region contains all of it.
        Rect rect = getActualRect();
        rect = panelManager.rectToScreenPos(rect);
        return PanelUtils.regionContainsRect(region, rect);
    }

    @Override
    public boolean isColorable() {
        return false;
    }

    @Override
    public boolean isImageType() {
        return true;
    }

    @Override
    public boolean isKeep() {
        return keep;
    }

    /**
     * Copies rather than moves the file to a new unique path in targetDir, updating the resource
     * path and filePath only after the copy succeeds. A missing file or any exception returns
     * false, and the old file stays in place.
     */
    @Override
    public boolean moveResPath(String targetDir) {
        File currentFile = new File(filePath);
        if (currentFile.exists()) {
            try {
                String newFilePath = createImagePath(targetDir);
                File newFile = new File(newFilePath);
                newFile.getParentFile().mkdirs();
                FileUtils.copyFile(currentFile, newFile);
                this.setResPath(targetDir);
                filePath = newFilePath;
                return true;
            } catch (Exception e) {

            }
        }
        return false;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getImageHeight() {
        // The stored size is preferred, then the in-memory bitmap; the result is 0 when neither is
        // available.
        if (imageHeight != 0) {
            return imageHeight;
        }
        Bitmap bitmap = getCachedBitmap(filePath);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap.getHeight();
        }
        return 0;
    }

    /**
     * Same composition as getMatrix: move matrix, then shape scale and offset, then view scale and
     * negative offset.
     */
    public Matrix getTransformMatrix(ShapeMatrix scaleMatrix) {
        float deltaX = scaleMatrix.scaleX;
        float deltaY = scaleMatrix.scaleY;

        Matrix m = new Matrix();
        Matrix m2 = new Matrix();
        m2.postConcat(getMoveMatrix());

        m.reset();
        ShapeMatrix shapeMatrix = getShapeMatrix();

        m.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY);
        m.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY);
        m2.postConcat(m);

        m.reset();
        m.setTranslate(-scaleMatrix.offsetX, -scaleMatrix.offsetY);
        m.preScale(deltaX, deltaY);
        m2.postConcat(m);
        return m2;
    }

    public List<PointF> getPolygonPoints(ShapeMatrix scaleMatrix) {
        return computePoints(scaleMatrix, 0);
    }

    /**
     * The first int after the base object selects the layout: 0x01 is writeToFile's marker, a
     * positive value is the inline byte count from writeInMemory, and zero or less means no inline
     * image.
     */
    @Override
    public boolean readObject(SerialInput in) throws IOException {
        super.readObject(in);
        byte tempBuffer[] = new byte[4];
        Datas datas = new Datas();
        int dataLength = Utils.readInputStreamInt(in, tempBuffer);
        if (dataLength == 0x01) {
            return readLegacyFormat(in);
        }
        OutputStream os = null;
        if (dataLength > 0) {
            // Inline bytes go to a new temp file that becomes filePath, or into memory when
            // keepInMemory is set.
            if (!keepInMemory) {
                filePath = createTmpFilePath();
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }

                try {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                } catch (Exception e) {

                }

                os = new FileOutputStream(filePath);
            } else {
                os = new ByteArrayOutputStream();
            }
            final int bufferSize = 8192;
            byte buffer[] = new byte[bufferSize];
            try {
                while (dataLength > 0) {
                    int len = 0;
                    // Reads at most 8192 bytes at a time, never past the declared count; a read
                    // that returns nothing ends the copy.
                    if (dataLength > bufferSize) {
                        len = in.read(buffer, 0, bufferSize);
                    } else {
                        len = in.read(buffer, 0, dataLength);
                    }
                    if (len <= 0) {
                        break;
                    }
                    dataLength -= len;
                    os.write(buffer, 0, len);
                }
            } catch (IOException e) {
                // The stream is closed before the error is passed on.
                os.close();
                throw e;
            }
            if (!keepInMemory) {
                os.flush();
                os.close();
            }

            datas.width = Utils.readInputStreamInt(in, tempBuffer);
            datas.height = Utils.readInputStreamInt(in, tempBuffer);
            imageWidth = datas.width;
            imageHeight = datas.height;
            bounds.set(0, 0, imageWidth, imageHeight);

            // The bytes are decoded straight into cachedBitmap, which getBitmap returns first.
            if (keepInMemory) {
                ByteArrayOutputStream baos = (ByteArrayOutputStream) os;
                cachedBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
                os.close();
            }

        }
        paint = new Paint();
        paint.setAntiAlias(true);

        int shapeMatrixCount = Utils.readInputStreamInt(in, tempBuffer);
        // A count from 0 to 5 means that many shape matrices follow, and the move matrix is
        // rebuilt from them; a read failure keeps the ones read so far. Any other value, such as
        // the -1 or -2 that the writers here use, means a move matrix follows.
        if (shapeMatrixCount > -1 && shapeMatrixCount <= 5) {
            ArrayList<ShapeMatrix> shapeMatrixs = (ArrayList<ShapeMatrix>) this.getShapeMatrixs();
            for (int i = 0; i < shapeMatrixCount; i++) {
                ShapeMatrix shapeMatrix = new ShapeMatrix();
                try {
                    shapeMatrix.readObject(in);
                } catch (Exception e) {
                    break;
                }
                shapeMatrixs.add(shapeMatrix);
            }
            this.resetMoveMatrix();

        } else {
            this.setMoveMatrix(in);
        }

        return true;
    }

    @Override
    public Rect rect() {
        // A rotated image reports the bounding box of its rectangle rotated about the centre. For
        // example, a 100x50 rectangle turned 90 degrees gives a 50x100 box with the same centre.
        if (getAngle() == 0) {
            return getActualRect();
        }
        RectF rectF = getActualRectF();
        Matrix matrix = new Matrix();
        matrix.postRotate(getAndroidRotationAngle(), rectF.centerX(), rectF.centerY());

        matrix.mapRect(rectF);

        return PanelUtils.rectF2Rect(rectF);
    }

    /**
     * Rebuilds the move matrix from mBaseMatrix and then each shape matrix in list order: scale,
     * offset, then rotation about the matrix's rotate rectangle centre. When a matrix has no
     * rotate rectangle, rect() is used instead, and it reads the move matrix as rebuilt up to that
     * point.
     */
    @Override
    protected void resetMoveMatrix() {
        Matrix m = new Matrix();
        Matrix moveMatrix = getMoveMatrix();
        moveMatrix.reset();
        if (mBaseMatrix == null) {
            mBaseMatrix = new Matrix();
        }
        List<ShapeMatrix> shapeMatrixs = getShapeMatrixs();
        moveMatrix.postConcat(mBaseMatrix);
        for (ShapeMatrix scaleMatrix : shapeMatrixs) {
            m.reset();
            m.setTranslate(scaleMatrix.offsetX, scaleMatrix.offsetY);
            m.preScale(scaleMatrix.scaleX, scaleMatrix.scaleY);
            Rect rect = scaleMatrix.getRotateRect();
            if (rect == null) {
                rect = rect();
            }
            m.postRotate(scaleMatrix.angle, rect.centerX(), rect.centerY());
            moveMatrix.postConcat(m);
        }
    }

    @Override
    public void transform(ShapeMatrix scaleMatrix) {
        resetMoveMatrix();
        Matrix m = new Matrix();
        m.setTranslate(scaleMatrix.offsetX, scaleMatrix.offsetY);
        m.preScale(scaleMatrix.scaleX, scaleMatrix.scaleY);
        Rect rect = scaleMatrix.getRotateRect();
        if (rect == null) {
            rect = rect();
        }
        m.postRotate(scaleMatrix.angle, rect.centerX(), rect.centerY());
        getMoveMatrix().postConcat(m);
    }

    /**
     * A plain Matrix transform has no effect on images.
     */
    @Override
    public void transform(Matrix matrix) {

    }

    /**
     * Returns the corners after the view transform and the rotation about the mapped centre, in
     * the order top-left, top-right, bottom-right, bottom-left, so consecutive points form the
     * polygon's edges.
     */
    public List<PointF> computePoints(ShapeMatrix scaleMatrix, int minOffset) {
        Matrix matrix = getTransformMatrix(scaleMatrix);
        Rect rect = new Rect(bounds);
        RectF rectF = new RectF();
        PanelUtils.rectToRectF(rect, rectF, 0);
        matrix.mapRect(rectF);
        Matrix rotateMatrix = new Matrix();
        rotateMatrix.postRotate(getAndroidRotationAngle(), rectF.left + rectF.width() / 2, rectF.top + rectF.height() / 2);

        float[] point1 = new float[2], point2 = new float[2], point3 = new float[2], point4 = new float[2];
        point1[0] = rectF.left;
        point1[1] = rectF.top;
        rotateMatrix.mapPoints(point1);
        point2[0] = rectF.right;
        point2[1] = rectF.bottom;
        rotateMatrix.mapPoints(point2);
        point3[0] = rectF.right;
        point3[1] = rectF.top;
        rotateMatrix.mapPoints(point3);
        point4[0] = rectF.left;
        point4[1] = rectF.bottom;
        rotateMatrix.mapPoints(point4);


        List<PointF> points = new ArrayList<PointF>();
        points.add(new PointF(point1[0], point1[1]));
        points.add(new PointF(point3[0], point3[1]));
        points.add(new PointF(point2[0], point2[1]));
        points.add(new PointF(point4[0], point4[1]));
        return points;
    }

    @Override
    public void setKeep(boolean keep) {
        this.keep = keep;
    }

    public int getImageWidth() {
        // The stored size is preferred, then the in-memory bitmap; the result is 0 when neither is
        // available.
        if (imageWidth != 0) {
            return imageWidth;
        }
        Bitmap bitmap = getCachedBitmap(filePath);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap.getWidth();
        }
        return 0;
    }

    /**
     * One in-memory cache slot. path can change when writeToFile relocates the image, and refCount
     * grows by one on each findCacheEntry match.
     */
    static class CacheEntry {
        Bitmap bitmap = null;
        String path = null;
        int refCount = 0;

        public CacheEntry(String path, Bitmap bitmap) {
            this.path = path;
            this.bitmap = bitmap;
        }
    }
}
