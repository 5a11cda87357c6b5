/*
 * Shows one page of a PDF as a drawable on a canvas, with pen strokes kept separately for each
 * page and drawn clipped to that page. The constructor copies the source PDF into a timestamped
 * folder under TEMP_PDF, renders page 0 and places it with a scaled ShapeMatrix. load opens the
 * PdfRenderer on first use, keeps mPens at one list per page, and caches the rendered page bitmap
 * under mCurBitmapPath, which draw and getBitmap read back. writeObject and readObject carry the
 * PDF bytes followed by every page's pens, and readObject renders page 0 again. getPageCount needs
 * the renderer, so load must have run first.
 */
package org.libreoffice.paint.drawable;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Pen;
import com.example.wifi_dircct.util.LogUtils;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class PdfMaterial extends OfficeMaterial
{
		public static final String SD_DIR = Environment.getExternalStorageDirectory().getPath();
		/**
		 * Folder holding copies of imported PDFs, one subfolder per import time.
		 */
		public static String TEMP_PDF = SD_DIR + "/note/tempPdf/";
		static {
				// When the class loads, everything under TEMP_PDF is deleted so copies from
				// earlier runs go away; this only happens if the folder exists and is readable and
				// writable.
				File dir = new File(TEMP_PDF);
				if (dir.canRead() && dir.canWrite() && dir.exists()) {
						File[] files = dir.listFiles();
						for (File file : files) {
								try {
										FileUtils.deleteDirectory(file);
								} catch (IOException ignored) {
								}
								// An IOException from deleteDirectory is ignored so the loop still
								// tries to delete the entry and moves on to the rest.
								file.delete();
						}
				}
		}

		/**
		 * The page shown now; load sets it before rendering.
		 */
		private int mPageIndex = 0;
		/**
		 * Opened by the first load and kept open until free.
		 */
		private PdfRenderer mPdfRenderer = null;

		/**
		 * Cache key of the rendered page, tmpDir + "pdfbm." + id, so each material reuses one
		 * cache entry across pages.
		 */
		private String mCurBitmapPath = "";

		private void setDocumentPage(int index)
		{
				mPageIndex = index;
		}

		@Override
		public void addPen(Pen aPen)
		{
				// The pen joins the current page's list; it is dropped if that page has no list
				// yet, as before load has built the lists.
				int count = mPens.size();
				int index = getPageIndex();
				if (index < count) {
						List<Pen> penList = mPens.get(index);
						penList.add(aPen);
				}
		}

		@Override
		public void draw(Canvas canvas, ShapeMatrix matrix)
		{
				// When no bitmap is held or cached, the current page is rendered at DEFAULT_WIDTH;
				// if that fails nothing is drawn.
				Bitmap bitmap = getBitmap();
				if (bitmap == null || bitmap.isRecycled()) {
						bitmap = load(getPageIndex(), DEFAULT_WIDTH);
						if (bitmap == null) return;
				}
				loadIconBitmap(getContext());

				PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				canvas.setDrawFilter(pfd);
				Paint paint = new Paint();
				paint.setAntiAlias(true);

				Matrix m = getMatrix(matrix);
				canvas.drawBitmap(bitmap, m, paint);

				List<Pen> penList = mPens.get(getPageIndex());
				canvas.save();
				RectF rect = new RectF();
				// The page bitmap's bounds are mapped to canvas space and used as the clip, so pen
				// strokes outside the page are hidden; save and restore limit the clip to the
				// pens, and icons are drawn after it.
				PanelUtils.rectToRectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, 0.0f);
				m.mapRect(rect);
				canvas.clipRect(rect);

				for (Pen pen : penList) {
						pen.draw(canvas, matrix);
				}

				// failures from restore are ignored
				try
				{
						canvas.restore();
				} catch (Exception e) {
				}

				if (!isSelected() && mIconsDone) {
						drawIcons(canvas, rect, paint);
				}
				Image.recycleIfUnused(bitmap, mCurBitmapPath);
		}

		@Override
		public void drawWithoutPens(Canvas canvas, ShapeMatrix matrix)
		{
				// Unlike draw, this never renders a missing bitmap; it simply draws nothing.
				Bitmap bitmap = getBitmap();
				if (bitmap == null || bitmap.isRecycled()) {
						return;
				}
				loadIconBitmap(getContext());

				PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				canvas.setDrawFilter(pfd);
				Paint paint = new Paint();
				paint.setAntiAlias(true);

				Matrix m = getMatrix(matrix);
				canvas.drawBitmap(bitmap, m, paint);

				RectF rect = new RectF();
				PanelUtils.rectToRectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, 0.0f);
				m.mapRect(rect);

				if (!isSelected() && mIconsDone) {
						drawIcons(canvas, rect, paint);
				}
		}

		@Override
		public void free()
		{
				super.free();
				// After the cache entry is removed and the renderer closed and nulled, the next
				// load reopens the PDF from mFilePath.
				Image.deleteCachedImage(mCurBitmapPath);

				if (mPdfRenderer != null) {
						try {
								mPdfRenderer.close();
								mPdfRenderer = null;
						} catch (Exception e) {
						}

				}
		}

		@Override
		public Bitmap getBitmap()
		{
				Bitmap bitmap = this.bitmap;
				// The held bitmap wins; otherwise the bitmap is looked up in the cache by
				// mCurBitmapPath.
				return bitmap != null ? bitmap : Image.loadBitmapCached(mCurBitmapPath);
		}

		@Override
		public int getPageCount()
		{
				return mPdfRenderer.getPageCount();
		}

		@Override
		public int getPageIndex()
		{
				return mPageIndex;
		}

		/**
		 * Renders page index so its longer side equals maxwidth, caches the result and returns it,
		 * or null if the file cannot be opened or rendered.
		 */
		public synchronized Bitmap load(int index, int maxwidth)
		{
				loadIconBitmap(getContext());

				long timestamp = System.currentTimeMillis();
				mPageIndex = index;

				XLog.dbg("load pdf : " + mFilePath);
				int maxPage = 0;
				PdfRenderer renderer = mPdfRenderer;
				if (renderer == null) {
						ParcelFileDescriptor fd = null;
						try {
								// On failure the descriptor is closed, mPdfRenderer stays null and
								// null is returned.
								fd = ParcelFileDescriptor.open(new File(mFilePath), ParcelFileDescriptor.MODE_READ_ONLY);
								renderer = new PdfRenderer(fd);
								mPdfRenderer = renderer;
						} catch (Exception e) {
								XLog.error("load pdf", e);
								LogUtils.closeQuietly(fd);
								return null;
						}
						maxPage = renderer.getPageCount();
						// The lists are rebuilt, dropping every pen, only when their count differs
						// from the page count, so pens restored by readObject for the same page
						// count survive.
						if (mPens.size() != maxPage) {
								for (List<Pen> pens : mPens) {
										pens.clear();
								}
								mPens.clear();
								for (int i = 0; i < maxPage; ++i)
										mPens.add(new ArrayList<Pen>());
						}
				}

				PdfRenderer.Page page = renderer.openPage(index);
				int width = page.getWidth();
				int height = page.getHeight();

				setDocumentPage(index);
				maxPage = getPageCount();

				XLog.dbg("page: (%d, %d)", width, height);
				int outWidth, outHeight;
				// For a 600x800 page and maxwidth 1200, the portrait branch gives height 1200 and
				// width 1200*600/800 = 900.
				if (width > height) {
						outWidth = maxwidth;
						outHeight = (int) (maxwidth * ((double) height / (double) width));
				} else {
						outHeight = maxwidth;
						outWidth = (int) (maxwidth * ((double) width / (double) height));
				}
				XLog.dbg("pdf index = %d, max page = %d", index, maxPage);
				Bitmap createdBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
				try {
						Canvas canvas = new Canvas(createdBitmap);
						// A white fill shows wherever the page renders transparent.
						canvas.drawColor(Color.WHITE);
						canvas.drawBitmap(createdBitmap, 0, 0, null);

						page.render(createdBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				} catch (Exception e) {
						XLog.error("read pdf content", e);

						// The page is closed before returning because PdfRenderer allows only one
						// open page at a time.
						page.close();

						return null;
				}

				// Any earlier bitmap at this key is removed before the new one is stored.
				Image.deleteCachedImage(mCurBitmapPath = tmpDir + "pdfbm." + getId());
				Image.cacheBitmap(createdBitmap, mCurBitmapPath);

				// setPageIndex reuses this width for later pages.
				this.width = maxwidth;

				XLog.dbg("load pdf done: " + (System.currentTimeMillis() - timestamp));
				page.close();

				return createdBitmap;
		}

		@Override
		public boolean readObject(SerialInput in) throws IOException
		{
				// Returns false without a manager; otherwise it reads the base fields, then the
				// length-prefixed PDF bytes into a new temp file, then the page count and each
				// page's pens.
				PanelManager mgr = getPanelManager();
				if (mgr == null) return false;

				byte[] intPtr = new byte[4];

				super.readObject(in);

				long id = System.currentTimeMillis();
				int r = Math.abs(new Random(id).nextInt() % 1000);
				// The file name is the current millis plus a number from 0 to 999 drawn from a
				// Random seeded with those millis.
				mFilePath = tmpDir + id + "." + r;
				new File(mFilePath).getParentFile().mkdirs();

				FileOutputStream fos = new FileOutputStream(mFilePath);

				int read;
				try {
						read = Utils.readInputStreamInt(in, intPtr);

						int len, size = 8192;
						byte[] buffer = new byte[size];
						// Copies exactly the prefixed byte count in chunks of up to 8192, stopping
						// early if the stream ends.
						while (read > 0 && (len = in.read(buffer, 0, read > size ? size : read)) > 0) {
								read -= len;
								fos.write(buffer, 0, len);
						}
						fos.flush();
				} finally {
						fos.close();
				}

				// Number of page pen lists that follow.
				read = Utils.readInputStreamInt(in, intPtr);
				mPens.clear();
				XLog.dbg("  read: " + read);
				if (read > 0) {
						for (int i = 0; i < read; ++i) {
								List<Pen> penList = new ArrayList<>();
								int count = Utils.readInputStreamInt(in, intPtr);
								for (int j = 0; j < count; ++j) {
										FunPen pen = new FunPen(mgr);
										try {
												pen.readObject(in);
										} catch (Exception e) {
												XLog.error("read pen", e);
												mPens.add(penList);
												// Empty lists for the unread pages keep load from rebuilding the lists,
												// so the pens read so far stay.
												while (mPens.size() < read) mPens.add(new ArrayList<Pen>());
												load(0, DEFAULT_WIDTH);
												return true;
										}
										penList.add(pen);
								}
								mPens.add(penList);
						}
				}

				// Renders page 0; the pen lists stay because their count matches the page count
				// written by writeObject.
				load(0, DEFAULT_WIDTH);
				return true;
		}

		@Override
		public void setPageIndex(int index, boolean sync)
		{
				PanelManager mgr = getPanelManager();
				if (mgr == null) return;
				// Negative indices are ignored, as are indices past the last page once the
				// renderer is open: with 5 pages, index 5 does nothing.
				if (index < 0 || (mPdfRenderer != null && index >= getPageCount()))
						return;

				// The old page bitmap is dropped from the cache before the new page is rendered
				// under the same key.
				Image.deleteCachedImage(mCurBitmapPath = tmpDir + "pdfbm." + getId());
				load(index, width);
				// The new page index is sent only when sync is set and the manager is in a room.
				if (sync && mgr.isInRoom()) mgr.getOldOfficeManager().sendPageIndex(this, getPageIndex());
		}

		@Override
		public boolean writeObject(SerialOutput out) throws IOException
		{
				super.writeObject(out);

				// The layout matches readObject: base fields, an int byte count, the PDF bytes, an
				// int page count, then for each page an int pen count and its pens.
				FileInputStream fis = new FileInputStream(mFilePath);
				try {
						byte[] buffer = new byte[8192];
						// The byte count written is whatever available() reports for the file
						// stream.
						int size = fis.available();
						Utils.writeToStream(size, out);
						while (size > 0) {
								int len = fis.read(buffer);
								out.write(buffer, 0, len);
								size -= len;
						}
				} finally {
						fis.close();
				}

				int size1 = mPens.size();
				Utils.writeToStream(size1, out);
				if (size1 > 0) {
						for (int i = 0; i < size1; ++i) {
								List<Pen> penList = mPens.get(i);
								Utils.writeToStream(penList != null ? penList.size() : 0, out);
								for (Pen pen : penList)
										pen.writeObject(out);
						}
				}
				return true;
		}

		public PdfMaterial(PanelManager manager)
		{
				super(manager);
		}

		public PdfMaterial(Activity activity, PanelManager manager, String filePath)
		{
				super(manager);
				XLog.dbg("new PDFMaterial: " + filePath);
				// The source is copied to TEMP_PDF/<time>/<name>, so the material reads its own
				// copy; the k pattern gives hours 1 to 24.
				long id = System.currentTimeMillis();

				Date date = new Date(id);

				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_k-mm_s");
				File _file = new File(filePath);
				String path = TEMP_PDF + simpleDateFormat.format(date) + "/" + _file.getName();
				File desFile = new File(path);
				try {
						if (!desFile.getParentFile().exists() && !desFile.getParentFile().mkdirs()) {
								XLog.error("mkdir error failed");
						}
						// The target is deleted and recreated so the copy starts from an empty
						// file.
						desFile.delete();
						desFile.createNewFile();
						Utils.copyFile(_file, desFile);
				} catch (IOException e) {
						e.printStackTrace();
				}

				mFilePath = path;
				mManager = new WeakReference<>(manager);
				mActivity = activity;

				// If page 0 cannot be rendered, no placement matrix is added.
				Bitmap bitmap = load(0, DEFAULT_WIDTH);
				if (bitmap == null) return;

				PanelManager mgr = mManager.get();

				int maxWidth = DEFAULT_WIDTH;
				int maxHeight = DEFAULT_HEIGHT;
				int originX, originY;
				// The origin is 20 pixels from the top left in image coordinates; fixed-page mode
				// first maps 20 through screen coordinates.
				if (mgr.isFixedPageMode()) {
						originX = (int) mgr.toImagePosX(mgr.toScreenPosX(20));
						originY = (int) mgr.toImagePosY(mgr.toScreenPosY(20));
				} else {
						originX = (int) mgr.toImagePosX(20);
						originY = (int) mgr.toImagePosY(20);
				}

				ShapeMatrix m = new ShapeMatrix();
				// The page is fitted within two thirds of the default size using the smaller of
				// the two factors, so it scales evenly: with a 800x600 limit and a 1000x600
				// bitmap, scaleX is 0.8, scaleY stays 1.0 and both become 0.8.
				maxWidth = maxWidth / 3 * 2;
				maxHeight = maxHeight / 3 * 2;
				int cw = bitmap.getWidth();
				int ch = bitmap.getHeight();
				boolean needScale = false;
				float scaleY = 1.0f, scaleX = 1.0f;
				if (maxWidth != 0 && maxWidth < cw) {
						needScale = true;
						scaleX = (float) maxWidth / (float) cw;
				}
				if (maxHeight != 0 && maxHeight < ch) {
						needScale = true;
						scaleY = (float) maxHeight / (float) ch;
				}
				if (needScale) {
						if (scaleX < scaleY) {
								m.scaleY = m.scaleX = scaleX;
						} else {
								m.scaleY = m.scaleX = scaleY;
						}
				}
				m.offsetX = originX;
				m.offsetY = originY;

				// The placement is stored as this material's matrix, and the move matrix is reset
				// from it.
				getShapeMatrixs().add(m);
				resetMoveMatrix();
		}
}
