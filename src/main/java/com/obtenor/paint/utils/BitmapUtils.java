/*
 * Reads, writes, scales and caches Android bitmaps, and turns colours grey. setCacheBitmap and
 * getFromCache keep PNGs in bitmapCacheDir, each named by the MD5 of a caller key.
 * saveBitmapToCache and restoreBitmapFromCache write and read a raw file of four header ints
 * followed by pixel bytes, so the two must agree on that layout. Loading the class queues a task
 * through Utils.runInIOThread that either checks the cache directory against a 50 MB limit or
 * creates it.
 */
package com.obtenor.paint.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.obtenor.paint.core.PanelManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

public class BitmapUtils {
	
	public static String bitmapCacheDir = PanelManager.NOTE_DIR + "/.bmcache";
	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes; the int product fits before it widens to long.
	 */
	private static final long BITMAP_CACHE_SIZE = 50 * 1024 * 1024;
	
	/**
	 * 在IO线程中限制缓存目录大小，目录不存在时创建
	 */
	static {
		Utils.runInIOThread(1, runnable -> {
			File file = new File(bitmapCacheDir);
			if(file.exists()) {
				try {
					// Exceptions from the size check are caught and dropped inside the queued
					// task.
					FileUtils.checkDirSizeAndDelete(file, BITMAP_CACHE_SIZE);
				} catch(Exception e) {
					
				}
			} else {
				file.mkdirs();
			}
		});
	}
	
	/**
	 * Decodes only the header, so no pixels are allocated; BitmapFactory leaves outWidth at -1
	 * when the file cannot be decoded.
	 */
	public static boolean canLoadToBitmap(String filePath) {
		final File file = new File(filePath);
		if(file.exists() == false) {
			return false;
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		return opts.outWidth != -1;
	}
	
	/**
	 * PorterDuff CLEAR sets every pixel to transparent zero whatever colour is passed; Canvas can
	 * only draw into a mutable bitmap, such as the ones getBitmapFromFile returns.
	 */
	public static void cleanBitmap(Bitmap bitmap) {
		if(bitmap != null && !bitmap.isRecycled()) {
			Canvas cv = new Canvas();
			cv.setBitmap(bitmap);
			cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
	}
	
	/**
	 * 用md5对字符串进行编码
	 */
	public static String generalCacheValue(final String value) {
		String cacheFileName;
		try {
			// Null comes back only when MD5 is unavailable; both cache methods then report a miss
			// or a failure.
			cacheFileName = Utils.getMD5(value);
		} catch(NoSuchAlgorithmException exception) {
			return null;
		}
		
		return cacheFileName;
	}
	
	/**
	 * inMutable lets callers draw into the result; null for a null path, a missing file or
	 * undecodable data.
	 */
	public static Bitmap getBitmapFromFile(String filePath) {
		if(filePath == null) return null;
		
		final File file = new File(filePath);
		if(file.exists() == false) {
			return null;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		return BitmapFactory.decodeFile(filePath, options);
	}
	
	/**
	 * Header-only decode; an undecodable file still returns options, with outWidth at -1.
	 */
	public static BitmapFactory.Options getImageOptions(String filePath) {
		if(filePath == null) return null;
		
		final File file = new File(filePath);
		if(file.exists() == false) {
			return null;
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		return opts;
	}
	
	public static Bitmap getBitmapFromFile(String filePath, int maxWidth, int maxHeight, Float minScale) {
		if (filePath == null) return null;
		
		final File file = new File(filePath);
		if (file.exists() == false) {
			return null;
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		float width = opts.outWidth;
		float height = opts.outHeight;
		
		opts = new BitmapFactory.Options();
		// Compares areas, not sides: 2000x400 against a 1000x1000 limit has 800,000 pixels, so it
		// stays at sample 1 and comes back 2000 wide.
		if (width * height > maxWidth * maxHeight) {
			// Takes the larger ratio rounded up: 4000x3000 into 1000x1000 gives ceil(max(3, 4)) =
			// 4, about 1000x750.
			opts.inSampleSize = (int) Math.ceil(Math.max(height / maxHeight, width / maxWidth));
		} else {
			opts.inSampleSize = 1;
		}
		opts.inJustDecodeBounds = false;
		opts.inMutable = true;
		Bitmap img = BitmapFactory.decodeFile(filePath, opts);
		if (img == null) {
			return null;
		}
		int bw = img.getWidth();
		int bh = img.getHeight();
		return img;
	}
	
	/**
	 * Reads back what setCacheBitmap stored under the same key; null when hashing fails or the
	 * file is missing or undecodable.
	 */
	public static Bitmap getFromCache(final String filePath) {
		final String cacheFileName = generalCacheValue(filePath);
		if(cacheFileName == null) {
			return null;
		}
		return getBitmapFromFile(bitmapCacheDir + '/' + cacheFileName);
	}
	
	/**
	 * PNG is lossless, so the quality of 100 is ignored; returns false for a null or recycled
	 * bitmap or a parent directory that cannot be created, while a file that cannot be opened
	 * throws.
	 */
	public static boolean saveBitmapToFile(Bitmap bm, String filePath) throws IOException {
		if (bm == null || bm.isRecycled()) return false;
		
		final File file = new File(filePath);
		final File parentFile = file.getParentFile();
		if (parentFile.exists() == false && parentFile.mkdirs() == false) {
			return false;
		}
		
		OutputStream stream = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		return true;
	}
	
	public static boolean saveBitmapToFile(Bitmap bm, String filePath, Bitmap.CompressFormat format) throws IOException {
		if (bm == null || bm.isRecycled()) return false;
		
		final File file = new File(filePath);
		final File parentFile = file.getParentFile();
		if (parentFile.exists() == false && parentFile.mkdirs() == false) {
			return false;
		}
		
		OutputStream stream = new FileOutputStream(file);
		bm.compress(format, 100, stream);
		stream.close();
		return true;
	}
	
	public static boolean saveBitmapToPngFile(Bitmap bm, String filePath) throws IOException {
		if (bm == null || bm.isRecycled()) return false;
		
		final File file = new File(filePath);
		final File parentFile = file.getParentFile();
		if (parentFile.exists() == false && parentFile.mkdirs() == false) {
			return false;
		}
		
		OutputStream stream = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		stream.flush();
		return true;
	}
	
	/**
	 * JPEG at quality 100 is still lossy and keeps no alpha, so transparent areas do not survive.
	 */
	public static boolean saveBitmapToJpegFile(Bitmap bm, String filePath) throws IOException {
		if (bm == null || bm.isRecycled()) return false;
		
		final File file = new File(filePath);
		final File parentFile = file.getParentFile();
		if (parentFile.exists() == false && parentFile.mkdirs() == false) {
			return false;
		}
		
		OutputStream stream = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		stream.close();
		stream.flush();
		return true;
	}
	
	/**
	 * Filtered matrix scale: 0.5 and 0.5 turn 400x300 into 200x150; a source with a zero side is
	 * copied unscaled instead.
	 */
	public static Bitmap scaleBitmap(final Bitmap bitmap, float sx, float sy) {
		final int originalWidth = bitmap.getWidth();
		final int originalHeight = bitmap.getHeight();
		final Matrix matrix = new Matrix();
		matrix.postScale(sx, sy);
		
		if (originalWidth > 0 && originalHeight > 0) {
			return Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, matrix, true);
		} else {
			return bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
	}
	
	/**
	 * Stretches the whole source into exactly newWidth x newHeight, ignoring aspect ratio: 200x100
	 * into 100x100 halves only the width. Empty sources, and sources whose getConfig() is null,
	 * come back as unscaled ARGB_8888 copies.
	 */
	public static Bitmap scaleBitmap(final Bitmap bitmap, int newWidth, int newHeight) {
		final int originalWidth = bitmap.getWidth();
		final int originalHeight = bitmap.getHeight();
		
		if(originalHeight <= 0 || originalWidth <=0) {
			return bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		
		float sw = (float) newWidth / originalWidth;
		float sh = (float) newHeight / originalHeight;
		final Matrix matrix = new Matrix();
		
		if (sw > sh) {
			matrix.postScale(sw, sw);
		} else {
			matrix.postScale(sh, sh);
		}
		
		if (originalWidth > 0 && originalHeight > 0 && 
				bitmap.getConfig() != null) {
			Bitmap scaledBm = null;
			try {
				scaledBm = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
				Canvas cv = new Canvas();
				cv.setBitmap(scaledBm);
				cv.drawBitmap(bitmap, new Rect(0, 0, originalWidth, originalHeight), 
						new Rect(0, 0, newWidth, newHeight), null);
			} catch(OutOfMemoryError e) {
				//内存不足时通知GC后重试
				System.gc();
				// Only one retry: a second OutOfMemoryError reaches the caller.
				scaledBm = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
				Canvas cv = new Canvas();
				cv.setBitmap(scaledBm);
				cv.drawBitmap(bitmap, new Rect(0, 0, originalWidth, originalHeight), 
						new Rect(0, 0, newWidth, newHeight), null);
			}
			return scaledBm;
		} else {
			return bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
	}
	
	
	/**
	 * Scales both axes by newWidth / width: 800x600 to 400 gives 0.5 and 400x300.
	 */
	public static Bitmap scaleWithWidth(Bitmap bm, int newWidth) {
		final int originalWidth = bm.getWidth();
		final int originalHeight = bm.getHeight();
		float scale = newWidth / (float)originalWidth;
		final Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bm, 0, 0, originalWidth, originalHeight, matrix, true);
	}
	
	/**
	 * Writes a PNG at bitmapCacheDir/MD5(key) for getFromCache to read; false when hashing fails,
	 * the directory cannot be made or writing throws IOException.
	 */
	public static boolean setCacheBitmap(Bitmap bm, String key) {
		final String cacheKey = generalCacheValue(key);
		if(cacheKey == null) {
			return false;
		}
		
		final String cachePath = bitmapCacheDir + '/' + cacheKey;
		try {
			final File file = new File(cachePath);
			final File parentFile = file.getParentFile();
			if (parentFile.exists() == false && parentFile.mkdirs() == false) {
				return false;
			}
			OutputStream stream = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.PNG, 90, stream);
			stream.close();
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 将颜色转成灰度，会导致转换过的颜色的alpha信息丢失哦
	 */
	public static int toGrey(int color) {
		// Weights 38 + 75 + 15 = 128, so >> 7 gives a weighted mean in 0..255: white stays 255,
		// and pure red gives 9690 >> 7 = 75.
		int luminance = (Color.red(color) * 38 + Color.green(color) * 75 + Color.blue(color) * 15) >> 7;
		return Color.rgb(luminance, luminance, luminance);
	}
	
	public static int toGreyAndInverse(int color) {
		// Inverted: white becomes 0, black 255 and pure red 180.
		int luminance = 255 - ((Color.red(color) * 38 + Color.green(color) * 75 + Color.blue(color) * 15) >> 7);
		return Color.rgb(luminance, luminance, luminance);
	}
	
	/**
	 * The layout is width, height, Config ordinal and byte count as ints, then the pixels. Null
	 * for a missing or empty file; errors propagate after the stream closes.
	 */
	public static Bitmap restoreBitmapFromCache(String path) throws IOException {
		
		long t1 = System.currentTimeMillis();
		
		File bitmapFile = new File(path);
		if (bitmapFile.exists() == false || bitmapFile.length() == 0) {
			return null;
		}

		final FileInputStream stream = new FileInputStream(bitmapFile);
		try {
			// 32 / 8 = 4 bytes, one int, reused for each header read.
			byte[] buffer = new byte[Integer.SIZE / Byte.SIZE];
			int width = Utils.readInputStreamInt(stream, buffer);
			int height = Utils.readInputStreamInt(stream, buffer);
			int configValue = Utils.readInputStreamInt(stream, buffer);
			
			int bytesInPixels = 4;
			Bitmap.Config config = Bitmap.Config.ARGB_8888;
			// Only ordinals 1, 3 and 4 pass, each giving a bytes-per-pixel count for the fallback
			// size; any other ordinal deletes the file and returns null.
			switch(configValue) {
			case 1:
				bytesInPixels = 4;
				break;
			case 3:
				bytesInPixels = 3;
				break;
			case 4:
				bytesInPixels = 2;
				break;
			default:
				//不支持的格式，删除缓存文件
				bitmapFile.delete();
				return null;
			}
			
			// Maps the stored ordinal to the Config constant at that position on the running
			// platform.
			Bitmap.Config[] allConfigs = Bitmap.Config.values();
			for(Bitmap.Config cfg : allConfigs) {
				if(cfg.ordinal() == configValue) {
					config = cfg;
					break;
				}
			}
			
			byte[] bitmapPixelDataBuffer = null;
			int bufferSize = Utils.readInputStreamInt(stream, buffer);
			// Fallback size example: 100 x 50 x 4 = 20,000 bytes.
			if(bufferSize <= 0 && bufferSize < stream.available()) {
				bufferSize = width * height * bytesInPixels;
			}
			bitmapPixelDataBuffer = new byte[bufferSize];
			
			long t2 = Utils.currentTime() - t1;
			stream.read(bitmapPixelDataBuffer);
			ByteBuffer byteBuffer = ByteBuffer.wrap(bitmapPixelDataBuffer);
			Bitmap bitmapBits = Bitmap.createBitmap(width, height, config);
			bitmapBits.copyPixelsFromBuffer(byteBuffer);
			
			return bitmapBits;
		} catch (Exception ex) {
			throw ex;
		} finally {
			stream.close();
		}
	}
	
	/**
	 * The header order must match what restoreBitmapFromCache reads; returns false only for a null
	 * or recycled bitmap, and I/O failures throw.
	 */
	public static boolean saveBitmapToCache(Bitmap bitmapBits, String path) throws IOException {
		if (bitmapBits == null || bitmapBits.isRecycled()) return false;
		
		int mImageWidth = bitmapBits.getWidth();
		int mImageHeight = bitmapBits.getHeight();
		
		// Row stride times rows: 100 pixels at 4 bytes with no padding is 400 row bytes, so 50
		// rows need 20,000.
		int bufferSize = bitmapBits.getRowBytes() * bitmapBits.getHeight();
		
		long t1 = System.currentTimeMillis();
		ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
		bitmapBits.copyPixelsToBuffer(byteBuffer);
		byte[] array = byteBuffer.array();
		
		File bitmapFile = new File(path);
		bitmapFile.getParentFile().mkdirs();
		FileOutputStream fileOutputStream = new FileOutputStream(bitmapFile);
		try {
		Utils.writeToStream(mImageWidth, fileOutputStream);
		Utils.writeToStream(mImageHeight, fileOutputStream);
		int configValue = bitmapBits.getConfig().ordinal();
		Utils.writeToStream(configValue, fileOutputStream);
		Utils.writeToStream(array.length, fileOutputStream);
		fileOutputStream.write(array);
		
		fileOutputStream.flush();
		} finally {
			fileOutputStream.close();
		}
		
		return true;
	}
	
}
