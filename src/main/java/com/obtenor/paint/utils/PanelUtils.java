/*
 * Static helpers around a note drawing board, with no instances and some shared static state. Note
 * saving and page previews go through PanelManager. Most of the file is rectangle, segment,
 * polygon and region geometry, including the band joining two rectangles, which is drawn, turned
 * into a Region or hit-tested. It also builds checksummed command packets and broadcasts them for
 * a touch device, converts between MotionEvent and EventData, lists fonts and logs memory and
 * timing. The static context must be set before getA or getB, and startTime must run before
 * flagTime for the elapsed time to mean anything.
 */
package com.obtenor.paint.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.os.Debug;
import android.view.MotionEvent;
import android.widget.Toast;

import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.paint.R;
import com.obtenor.paint.action.EraseMaterialAction.EventData;
import com.obtenor.paint.core.Document2;
import com.obtenor.paint.core.Note;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.geometry.Point2D;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.io.NoteFileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class PanelUtils {
	/**
	 * Action of every broadcast sendToUart sends, so a receiver must register for this exact
	 * string to get the packet.
	 */
	private static final String TOUCH_CMD_ACTION = "touch.uart.cmd";
	/**
	 * Process-wide and set from outside this class; getA and getB read it, so they need it
	 * assigned first.
	 */
	public static Context context;
	public static boolean isChinese = true;
	public static boolean isHonorDevice = false;
	public static boolean isHuaweiDevice = false;
	public static boolean isSamSungDevice = false;
	public static boolean isXiaomiDevice = false;
	public static boolean isLenovoDevice = false;
	/**
	 * Gates both startTime and flagTime: while false neither records a time nor logs anything.
	 */
	public static boolean SHOW_COMSUME = false;
	/** Cleared by PadActivity once the board was refreshed after resuming. */
	public static boolean needUpdateNote = false;

	static {
		// Loading the library first in the static initializer binds every native method declared
		// below before any of them can be called; if loading fails, class initialization fails
		// with UnsatisfiedLinkError. The brand flags are computed once, with exact case-sensitive
		// matches on Build.BRAND.
		System.loadLibrary("panel");
		isHonorDevice = "HONOR".equals(Build.BRAND);
		isHuaweiDevice = "HUAWEI".equals(Build.BRAND);
		isSamSungDevice = "samsung".equals(Build.BRAND);
		isXiaomiDevice  = "Xiaomi".equals(Build.BRAND);
		isLenovoDevice = "Lenovo".equals(Build.BRAND);
	}

	/**
	 * assertParams rejects polygons with fewer points than this.
	 */
	private static final int POLYGON_MIN_SIZE = 3;

	/**
	 * Saves the note of pm on the calling thread; with showResult a toast tells the result. The
	 * loading indicator the activity shows while saving is dismissed afterwards.
	 */
	public static boolean saveNote(Activity activity, PanelManager pm, boolean showResult) {
		// Any exception from save is logged and leaves result false, so a throwing save is
		// reported as a failure instead of propagating to the caller.
		boolean result = false;
		try {
			result = pm.getNoteFileManager().save();
		} catch (Exception e) {
			XLog.error("save note", e);
		}
		final boolean saved = result;
		// Toast and dialog work belong on the UI thread, hence Utils.runInUIThread; saved is a
		// final copy so the lambda can capture it.
		Utils.runInUIThread(o -> {
			if (showResult) {
				Toast.makeText(activity, saved ? R.string.save_note_successs : R.string.save_note_fail, Toast.LENGTH_SHORT).show();
			}
			// Only a NoteBaseActivity has a loading indicator to dismiss; other activities get
			// only the optional toast.
			if (activity instanceof NoteBaseActivity) {
				((NoteBaseActivity) activity).dismissLoading();
			}
		});
		return saved;
	}

	/**
	 * The first page of the note at path (any note, not only the open one) drawn into a bitmap of
	 * l x t, the page area width x height fitted in; bitmap is reused when it has that size. Null
	 * when the note cannot be read or is locked. The note's PDF is closed again.
	 */
	public static Bitmap getNotePreview(PanelManager pm, String path, Bitmap bitmap, int l, int t, int width, int height) throws Exception {
		Note note = NoteFileHelper.loadNote(pm, path, "", true);
		// A null note returns before the try block, so close is only ever called on a note that
		// was loaded.
		if (note == null) {
			return null;
		}
		// The finally block closes the note on every exit: the empty-pages null, a normal preview,
		// or an exception from load or getPagePreview.
		try {
			if (note.pages.isEmpty()) {
				return null;
			}
			Page page = note.pages.get(0);
			// The page is loaded before drawing. Only the first document is used as the
			// background, and it is null when the note has none.
			page.load();
			Document2 document = note.documents.isEmpty() ? null : note.documents.get(0);
			return pm.getPagePreview(document, note.info, page, 0, null, bitmap, l, t, 0, 0, width, height, null);
		} finally {
			note.close();
		}
	}

	/** A link to where pm is: its note, the current page and the image point at the view centre. */
	public static LinkInfo getCurrentPosition(PanelManager pm) {
		LinkInfo info = new LinkInfo();
		info.noteId = pm.getNotePath();
		Page page = pm.getCurrentPage();
		info.pageId = page == null ? "" : page.getPageId();
		// The view centre goes through the image conversion, so for a 1920 x 1080 view the screen
		// point (960, 540) is turned into page coordinates.
		info.x = pm.toImagePosX(pm.getWidth() / 2f);
		info.y = pm.toImagePosY(pm.getHeight() / 2f);
		info.position = true;
		return info;
	}

	/** The whole page (page number layerType) drawn into bitmap, l x t, with the document's page behind. */
	public static Bitmap getPdfPagePreview(PanelManager pm, Document2 document, NoteInfo noteInfo, Page page, int layerType,
										   Canvas canvas, Bitmap bitmap, int l, int t) {
		// The page size is truncated to int, so a 595.3 x 841.9 page is drawn as 595 x 841.
		return pm.getPagePreview(document, noteInfo, page, layerType, canvas, bitmap, l, t, 0, 0,
				(int) page.getSize().width, (int) page.getSize().height, null);
	}

	/**
	 * The integer halves truncate, so an odd size loses a pixel: centre (10, 10) and width 5 give
	 * half 2, left 8 and right 12, a width of 4.
	 */
	public static Rect newRect(int centerX, int centerY, int intervalWidth, int intervalHeight) {
		int halfWidth = intervalWidth / 2;
		int halfHeight = intervalHeight / 2;
		return new Rect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
	}

	/**
	 * Float halves keep odd sizes exact: width 5 gives 2.5 on each side.
	 */
	public static RectF newRectF(float centerX, float centerY, float intervalWidth, float intervalHeight) {
		float halfWidth = intervalWidth / 2;
		float halfHeight = intervalHeight / 2;
		return new RectF(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
	}

	public static Rect newRectWithStart(int startX, int startY, int intervalWidth, int intervalHeight) {
		return new Rect(startX, startY, intervalWidth + startX, intervalHeight + startY);
	}

	/**
	 * Throws IllegalArgumentException for a null point, a null list or fewer than three vertices;
	 * isPointInPolygon relies on this before indexing the list.
	 */
	private static void assertParams(PointF aArgPoint, List<PointF> aArgPoints) {
		if (aArgPoint == null || aArgPoints == null || aArgPoints.size() < POLYGON_MIN_SIZE) {
			throw new IllegalArgumentException("参数不能为空，且多边形点数大于3");
		}
	}

	/**
	 * Swaps the coordinates so left <= right and top <= bottom, which lets any two opposite
	 * corners be passed in either order: (10, 20, 0, 5) becomes (0, 5, 10, 20).
	 */
	public static Rect buildRect(int left, int top, int right, int bottom) {
		Rect rect = new Rect();
		if (left > right) {
			int temp = left;
			left = right;
			right = temp;
		}
		if (top > bottom) {
			int temp = top;
			top = bottom;
			bottom = temp;
		}
		rect.set(left, top, right, bottom);
		return rect;
	}

	/**
	 * The swap happens before the int cast, and the cast truncates toward zero, so -0.5 becomes 0
	 * and 9.9 becomes 9.
	 */
	public static Rect buildRect(float left, float top, float right, float bottom) {
		Rect rect = new Rect();
		if (left > right) {
			float temp = left;
			left = right;
			right = temp;
		}
		if (top > bottom) {
			float temp = top;
			top = bottom;
			bottom = temp;
		}
		rect.set((int) left, (int) top, (int) right, (int) bottom);
		return rect;
	}

	/**
	 * Rect.intersects uses strict comparisons, so rectangles that only share an edge are not
	 * counted as overlapping. Containment is then tested in both directions.
	 */
	public static boolean isRectImpact(Rect r1, Rect r2) {
		if (Rect.intersects(r1, r2)) {
			return true;
		}
		if (r1.contains(r2) || r2.contains(r1)) {
			return true;
		}
		return false;
	}

	public static boolean isRectFImpact(RectF r1, RectF r2) {
		if (RectF.intersects(r1, r2)) {
			return true;
		}
		if (r1.contains(r2) || r2.contains(r1)) {
			return true;
		}
		return false;
	}

	/**
	 * Rect's int edges are widened to double; the rect is read as (minx, miny, maxx, maxy).
	 */
	public static boolean isLineIntersectRect(Point2D pt1, Point2D pt2, Rect rect) {
		return isLineIntersectRectangle(pt1.x, pt1.y, pt2.x, pt2.y, rect.left, rect.top, rect.right, rect.bottom);
	}

	public static boolean isLineIntersectRectangle(
			double x1,
			double y1,
			double x2,
			double y2,
			double minx,
			double miny,
			double maxx,
			double maxy) {
		// The coefficients A = y1 - y2 and B = x2 - x1 are chosen so A*x + B*y + c is zero on the
		// infinite line through both ends, and its sign tells the side. For segment (0,0)-(10,10),
		// A = -10, B = 10 and c = 0; corner (0,5) gives 50 and corner (5,0) gives -50.
		double lineHeight = y1 - y2;
		double lineWidth = x2 - x1;
		// line equation: lineHeight * x + lineWidth * y + c = 0
		double c = x1 * y2 - x2 * y1;

		/*
		 * The line must separate the two end points of one of the
		 * rectangle's diagonals, otherwise it cannot cross the rectangle.
		 */
		double sideMinMin = lineHeight * minx + lineWidth * miny + c;
		double sideMaxMax = lineHeight * maxx + lineWidth * maxy + c;
		// A zero value counts as either side, so a line through a corner passes. The second
		// diagonal is only evaluated when the first one is not split.
		if (!((sideMinMin >= 0 && sideMaxMax <= 0) || (sideMinMin <= 0 && sideMaxMax >= 0))) {
			double sideMinMax = lineHeight * minx + lineWidth * maxy + c;
			double sideMaxMin = lineHeight * maxx + lineWidth * miny + c;
			if (!((sideMinMax >= 0 && sideMaxMin <= 0) || (sideMinMax <= 0 && sideMaxMin >= 0))) {
				return false;
			}
		}

		// The side test is for the infinite line, so the segment's own extent is checked next.
		// Segment (0,0)-(1,1) lies on a line that crosses box (5,5)-(6,6), but both x values are
		// below 5, so the result is false. The bounds are normalised first in case min and max
		// were passed swapped.
		double left;
		double right;
		if (minx > maxx) {
			left = maxx;
			right = minx;
		} else {
			left = minx;
			right = maxx;
		}
		double lowY;
		double highY;
		if (miny < maxy) {
			highY = maxy;
			lowY = miny;
		} else {
			highY = miny;
			lowY = maxy;
		}

		// the segment must not lie entirely on one side of the box
		return !(x1 < left && x2 < left)
				&& !(x1 > right && x2 > right)
				&& !(y1 > highY && y2 > highY)
				&& !(y1 < lowY && y2 < lowY);
	}

	/**
	 * Cheap bounding-box rejections come first, then two cross-product straddle tests. Only a
	 * strictly positive product rejects, so touching or collinear ends count as an intersection.
	 */
	public static boolean intersection(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		if (Math.max(x1, x2) < Math.min(x3, x4)) {
			return false;
		}
		if (Math.max(y1, y2) < Math.min(y3, y4)) {
			return false;
		}
		if (Math.max(x3, x4) < Math.min(x1, x2)) {
			return false;
		}
		if (Math.max(y3, y4) < Math.min(y1, y2)) {
			return false;
		}
		// The product is positive only when both ends of the first segment lie strictly on one
		// side of the second segment's line. For (0,0)-(10,0) against (5,-5)-(5,5) the factors are
		// -50 and 50, so the test continues; the next check gives 50 and -50, and the result is
		// true.
		if ((((x1 - x3) * (y4 - y3) - (y1 - y3) * (x4 - x3)) * ((x2 - x3) * (y4 - y3) - (y2 - y3) * (x4 - x3))) > 0) {
			return false;
		}
		if ((((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) * ((x4 - x1) * (y2 - y1) - (y4 - y1) * (x2 - x1))) > 0) {
			return false;
		}
		return true;
	}

	/**
	 * Only the four corners are tested: true when at least one corner lies inside the region. A
	 * region that crosses the rect without covering any corner gives false.
	 */
	public static boolean isRectIntersectRegion(Rect rect, Region region) {
		if (region.contains(rect.left, rect.top)
				|| region.contains(rect.right, rect.top)
				|| region.contains(rect.right, rect.bottom)
				|| region.contains(rect.left, rect.bottom)) {
			return true;
		}
		return false;
	}

	/**
	 * The packet is dataLen + 15 bytes: 14 header bytes, then the payload, then one checksum byte.
	 * Byte 4 holds dataLen + 9 cast to byte, so only its low 8 bits are kept. data must hold at
	 * least dataLen bytes. With dataLen 2 the array has 17 bytes, the payload sits at 14 and 15,
	 * and the checksum at 16.
	 */
	public static byte[] nsTouchGenerateCmdPackage(int cmd1, int cmd2, byte[] data, int dataLen) { // 按协议生成数据
		byte[] buffer;
		int dataLen2 = dataLen + 9;
		buffer = new byte[dataLen2 + 6]; // 数据包共dataLen2 + 6字节
		buffer[0] = (byte)0xD7;
		buffer[1] = (byte)0xAE;
		buffer[2] = (byte)0x01;
		buffer[3] = (byte)0x00;
		buffer[4] = (byte) (dataLen2); // 数据长度LEN
		buffer[5] = (byte)0xCD;
		buffer[6] = (byte)0x01;
		buffer[7] = 'w';
		buffer[8] = (byte)0x01;
		buffer[9] = (byte)0xDD;
		buffer[10] = (byte)cmd1;
		buffer[11] = (byte)cmd2;
		buffer[12] = (byte)0xCC;
		buffer[13] = (byte)dataLen;
		for(int i=0; i<dataLen; i++)
		{
			buffer[14+i] = data[i];
		}
		// The checksum must be written last because it sums every byte before the final slot.
		buffer[buffer.length-1] = getChecksum(buffer); // checksum
		return buffer;
	}

	/**
	 * Byte addition wraps modulo 256. For example 0xD7 + 0xAE is 389, which wraps to 133, stored
	 * as -123. The last byte is excluded, so the slot the checksum fills never affects it.
	 */
	private static byte getChecksum(byte[] packageCmd)
	{
		byte checksum = 0;
		for (int i = 0; i < packageCmd.length - 1; i++)
		{
			checksum += packageCmd[i];
		}
		return checksum;
	}

	public static void drawBetweenRect(Canvas canvas, Rect rect1, Rect rect2, Paint paint) {
		// The paint is copied so that changing the style to FILL_AND_STROKE leaves the caller's
		// paint untouched.
		Paint rectPaint = new Paint(paint);
		rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// exchangeRect swaps the contents of the caller's two Rect objects, so after this call the
		// arguments themselves are reordered.
		if (rect1.left > rect2.left) {// make sure rect1 is on the left
			exchangeRect(rect1, rect2);
		}
		// With equal left edges the band is a single rectangle of rect1's width, running from
		// rect1's top to rect2's bottom; rect1 is first made the upper one.
		if (rect1.left == rect2.left) {
			if (rect1.top > rect2.top) {
				exchangeRect(rect1, rect2);
			}
			canvas.drawRect(new Rect(rect1.left, rect1.top, rect1.right, rect2.bottom), rectPaint);
		} else {
			if (rect1.top == rect2.top) {
				canvas.drawRect(new Rect(rect1.left, rect1.top, rect2.right, rect2.bottom), rectPaint);
			} else if (rect1.top > rect2.top) {
				Path path = new Path();
				path.moveTo(rect1.left, rect1.bottom);
				path.lineTo(rect1.left, rect1.top);
				path.lineTo(rect2.left, rect2.top);
				path.lineTo(rect2.right, rect2.top);
				path.lineTo(rect2.right, rect2.bottom);
				path.lineTo(rect1.right, rect1.bottom);
				path.close();
				canvas.drawPath(path, rectPaint);
			} else {
				// rect1 is higher and to the left, so the outline runs along rect1's top to
				// rect2's top-right corner, then back along rect2's bottom to rect1's bottom-left
				// corner.
				Path path = new Path();
				path.moveTo(rect1.left, rect1.bottom);
				path.lineTo(rect1.left, rect1.top);
				path.lineTo(rect1.right, rect1.top);
				path.lineTo(rect2.right, rect2.top);
				path.lineTo(rect2.right, rect2.bottom);
				path.lineTo(rect2.left, rect2.bottom);
				path.close();
				canvas.drawPath(path, rectPaint);
			}
		}
	}

	/**
	 * Builds the same band outline as drawBetweenRect, except in the equal-left case, where the
	 * bottom edge ends at rect2's right. It also reorders the caller's rects in place.
	 */
	public static Region rectToRegion(Rect rect1, Rect rect2) {
		if (rect1.left > rect2.left) {// make sure rect1 is on the left
			exchangeRect(rect1, rect2);
		}
		Region region = new Region();
		Rect rect = new Rect();
		Path path = new Path();
		if (rect1.left == rect2.left) {
			if (rect1.top > rect2.top) {
				exchangeRect(rect1, rect2);
			}
			path.moveTo(rect1.left, rect1.top);
			path.lineTo(rect1.right, rect1.top);
			path.lineTo(rect2.right, rect2.bottom);
			path.lineTo(rect1.left, rect2.bottom);
			path.close();
		} else {
			if (rect1.top == rect2.top) {
				path.moveTo(rect1.left, rect1.top);
				path.lineTo(rect2.right, rect2.top);
				path.lineTo(rect2.right, rect2.bottom);
				path.lineTo(rect1.left, rect1.bottom);
				path.close();
			} else if (rect1.top > rect2.top) {
				path.moveTo(rect1.left, rect1.bottom);
				path.lineTo(rect1.left, rect1.top);
				path.lineTo(rect2.left, rect2.top);
				path.lineTo(rect2.right, rect2.top);
				path.lineTo(rect2.right, rect2.bottom);
				path.lineTo(rect1.right, rect1.bottom);
				path.close();
			} else {
				path.moveTo(rect1.left, rect1.bottom);
				path.lineTo(rect1.left, rect1.top);
				path.lineTo(rect1.right, rect1.top);
				path.lineTo(rect2.right, rect2.top);
				path.lineTo(rect2.right, rect2.bottom);
				path.lineTo(rect2.left, rect2.bottom);
				path.close();
			}
		}
		// The rect starts empty, and Rect.union on an empty rect takes the other rect as is, so
		// after both calls it is the bounding box of the two.
		rect.union(rect1);
		rect.union(rect2);
		// setPath rasterises the outline clipped to that bounding box, so the region never reaches
		// beyond the two rects' union.
		region.setPath(path, new Region(rect));
		return region;

	}

	/**
	 * Reorders the caller's rects in place like drawBetweenRect. The equal-left and equal-top
	 * cases are inclusive box tests on all edges. The other cases first try each rect alone and
	 * then test a six-vertex outline.
	 */
	public static boolean isBetween2Rect(int x, int y, Rect rect1, Rect rect2) {
		if (rect1.left > rect2.left) {// make sure rect1 is on the left
			exchangeRect(rect1, rect2);
		}
		if (rect1.left == rect2.left) {
			if (rect1.top > rect2.top) {
				exchangeRect(rect1, rect2);
			}
			if ((rect1.left <= x && x <= rect1.right) && (rect1.top <= y && y <= rect2.bottom)) {
				return true;
			} else {
				return false;
			}
		} else {
			if (rect1.top == rect2.top) {
				if ((rect1.left <= x && x <= rect2.right) && (rect1.top <= y && y <= rect2.bottom)) {
					return true;
				} else {
					return false;
				}
			} else if (rect1.top > rect2.top) {
				// Rect.contains(x, y) excludes the right and bottom edges, unlike the inclusive
				// comparisons of the two branches above.
				if (rect1.contains(x, y) || rect2.contains(x, y)) {
					return true;
				}
				Region region = new Region();
				Rect rect = new Rect();
				Path path = new Path();
				float[] pts = new float[12];
				// The first twelve floats of the native result are read as six x, y vertex pairs
				// of the closed outline; a shorter result would make the copy loop throw.
				float[] des = f3f(new float[] {
						rect1.left,
						rect1.top,
						rect1.right,
						rect1.bottom,
						rect2.left,
						rect2.top,
						rect2.right,
						rect2.bottom }, x);
				for (int i = 0; i < pts.length; i++) {
					pts[i] = des[i];
				}
				path.moveTo(pts[0], pts[1]);
				path.lineTo(pts[2], pts[3]);
				path.lineTo(pts[4], pts[5]);
				path.lineTo(pts[6], pts[7]);
				path.lineTo(pts[8], pts[9]);
				path.lineTo(pts[10], pts[11]);
				path.close();
				rect.union(rect1);
				rect.union(rect2);
				region.setPath(path, new Region(rect));
				// The outline is clipped to the union bounds exactly as in rectToRegion before the
				// point test.
				return region.contains(x, y);
			} else {
				if (rect1.contains(x, y) || rect2.contains(x, y)) {
					return true;
				}
				Region region = new Region();
				Rect rect = new Rect();
				Path path = new Path();
				float[] pts = new float[12];

				// Same as the branch above, with f2f producing the vertices and without passing x.
				float[] des = f2f(new float[] {
						rect1.left,
						rect1.top,
						rect1.right,
						rect1.bottom,
						rect2.left,
						rect2.top,
						rect2.right,
						rect2.bottom });

				for (int i = 0; i < pts.length; i++) {
					pts[i] = des[i];
				}
				path.moveTo(pts[0], pts[1]);
				path.lineTo(pts[2], pts[3]);
				path.lineTo(pts[4], pts[5]);
				path.lineTo(pts[6], pts[7]);
				path.lineTo(pts[8], pts[9]);
				path.lineTo(pts[10], pts[11]);
				path.close();
				rect.union(rect1);
				rect.union(rect2);
				region.setPath(path, new Region(rect));
				return region.contains(x, y);
			}
		}
	}

	public static void cleanBitmap(Bitmap bitmap) {
		// Drawing into a recycled bitmap throws, so null and recycled bitmaps are skipped.
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		Canvas canvas = new Canvas();
		canvas.setBitmap(bitmap);
		// CLEAR mode zeroes every pixel; drawing a transparent colour in the default mode would
		// blend in nothing and leave the content.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	}

	public static void cleanCanvas(Canvas canvas) {
		// The same clear applied to an existing canvas, with no null check.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	}

	/**
	 * Ray casting: counts the polygon edges whose crossing with the horizontal line through the
	 * point lies strictly to its left, and an odd count means inside. For square (0,0), (10,0),
	 * (10,10), (0,10), point (5,5) meets only the crossing at x = 0 (count 1, inside), while
	 * (15,5) meets both crossings (count 2, outside).
	 */
	public static boolean isPointInPolygon(PointF aArgPoint, List<PointF> aArgPoints) {
		assertParams(aArgPoint, aArgPoints);

		int total = aArgPoints.size();
		int count = 0;
		for (int i = 0; i < total; i++) {
			double o_x1 = 0;
			double o_y1 = 0;
			double o_x2 = 0;
			double o_y2 = 0;
			// The last edge wraps back to vertex 0, which closes the polygon.
			if (i == total - 1) {
				o_x1 = aArgPoints.get(i).x;
				o_y1 = aArgPoints.get(i).y;
				o_x2 = aArgPoints.get(0).x;
				o_y2 = aArgPoints.get(0).y;
			} else {
				o_x1 = aArgPoints.get(i).x;
				o_y1 = aArgPoints.get(i).y;
				o_x2 = aArgPoints.get(i + 1).x;
				o_y2 = aArgPoints.get(i + 1).y;
			}
			// The half-open y range (at least one end and below the other) counts a vertex shared
			// by two edges once, and it never matches a horizontal edge.
			if (aArgPoint.y >= o_y1 && aArgPoint.y < o_y2 || aArgPoint.y >= o_y2 && aArgPoint.y < o_y1) {
				// 边不水平
				if (Math.abs(o_y1 - o_y2) > 0) {
					// 得到 o_point与目标点相同y值的 x点
					double o_x = o_x1 - (o_x1 - o_x2) * (o_y1 - aArgPoint.y) / (o_y1 - o_y2);
					// 交点在目标点左侧
					if (o_x < aArgPoint.x) {
						count++;
					}
				}
			}
		}
		return count % 2 == 0 ? false : true;

	}

	/**
	 * Null or up to two points give an all-zero RectF, not the bounds of those points. The bounds
	 * start at the first point, so no sentinel values are needed.
	 */
	public static RectF pointsToRect(List<PointF> points) {
		RectF rect = new RectF();
		if (points == null || points.size() <= 2) {
			return rect;
		}
		PointF startPoint = points.get(0);
		rect.left = startPoint.x;
		rect.right = startPoint.x;
		rect.top = startPoint.y;
		rect.bottom = startPoint.y;
		for (PointF point : points) {
			if (point.x < rect.left) {
				rect.left = point.x;
			}
			if (point.x > rect.right) {
				rect.right = point.x;
			}
			if (point.y > rect.bottom) {
				rect.bottom = point.y;
			}
			if (point.y < rect.top) {
				rect.top = point.y;
			}
		}
		return rect;
	}

	/**
	 * Writes the bounds of three points into the caller's rect, then grows it by padding on every
	 * side: (0,0), (10,5), (4,12) with padding 2 give (-2, -2, 12, 14).
	 */
	public static void pointsToRect(int x1, int y1, int x2, int y2, int x3, int y3, Rect rect, int padding) {
		if (x1 <= x2) {
			rect.left = x1;
			rect.right = x2;
		} else {
			rect.left = x2;
			rect.right = x1;
		}
		if (x3 <= rect.left) {
			rect.left = x3;
		}
		if (x3 >= rect.right) {
			rect.right = x3;
		}
		if (y1 <= y2) {
			rect.top = y1;
			rect.bottom = y2;
		} else {
			rect.top = y2;
			rect.bottom = y1;
		}
		if (y3 <= rect.top) {
			rect.top = y3;
		}
		if (y3 >= rect.bottom) {
			rect.bottom = y3;
		}
		float offset = padding;
		rect.left = (int) (rect.left - offset);
		rect.right = (int) (rect.right + offset);
		rect.top = (int) (rect.top - offset);
		rect.bottom = (int) (rect.bottom + offset);
	}

	/**
	 * Same as pointsToRect for OpenCV points, with the double coordinates narrowed to float.
	 */
	public static RectF openCVPointsToRect(List<Point> points) {
		RectF rect = new RectF();
		if (points == null || points.size() <= 2) {
			return rect;
		}
		Point startPoint = points.get(0);
		rect.left = (float) startPoint.x;
		rect.right = (float) startPoint.x;
		rect.top = (float) startPoint.y;
		rect.bottom = (float) startPoint.y;
		for (Point point : points) {
			if (point.x < rect.left) {
				rect.left = (float) point.x;
			}
			if (point.x > rect.right) {
				rect.right = (float) point.x;
			}
			if (point.y > rect.bottom) {
				rect.bottom = (float) point.y;
			}
			if (point.y < rect.top) {
				rect.top = (float) point.y;
			}
		}
		return rect;
	}

	/**
	 * The casts truncate toward zero rather than flooring, so a left edge of -0.5 becomes 0 and
	 * 1.7 becomes 1.
	 */
	public static Rect rectF2Rect(RectF rect) {
		return new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
	}

	/**
	 * Fills the given rect when one is passed, so it can be reused across calls; otherwise it
	 * allocates one.
	 */
	public static Rect rectF2Rect(RectF rectF, Rect rect) {
		if (rect == null) {
			rect = new Rect();
		}
		rect.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
		return rect;
	}

	public static RectF rect2RectF(Rect rect) {
		return new RectF(rect.left, rect.top, rect.right, rect.bottom);
	}

	/**
	 * Each edge is truncated before the padding is applied, and the caller's rect is overwritten.
	 */
	public static Rect rectFtoRect(RectF rectF, Rect rect, int padding) {
		rect.set((int) rectF.left - padding, (int) rectF.top - padding, (int) rectF.right + padding, (int) rectF.bottom + padding);
		return rect;
	}

	public static RectF rectToRectF(Rect rect, RectF rectF, float padding) {
		rectF.set(rect.left - padding, rect.top - padding, rect.right + padding, rect.bottom + padding);
		return rectF;
	}

	/**
	 * Grows all four sides in place by width, as rectAddWidth does.
	 */
	public static Rect rectAddTopBottom(Rect rect, int width) {
		rect.set(rect.left - width, rect.top - width, rect.right + width, rect.bottom + width);
		return rect;
	}

	public static Rect rectAddWidth(Rect rect, int width) {
		rect.left -= width;
		rect.top -= width;
		rect.right += width;
		rect.bottom += width;
		return rect;
	}

	public static RectF rectFAddWidth(RectF rect, int width) {
		float offset = width;
		rect.left = rect.left - offset;
		rect.top -= offset;
		rect.right += offset;
		rect.bottom += offset;
		return rect;
	}

	/**
	 * Scales about the origin, not the rect's centre: (10,10,20,20) at scale 2 becomes
	 * (20,20,40,40).
	 */
	public static RectF rectFScale(RectF rect, float scale) {
		rect.left *= scale;
		rect.right *= scale;
		rect.bottom *= scale;
		rect.top *= scale;
		return rect;
	}

	/**
	 * Each edge is truncated after scaling, in place.
	 */
	public static Rect rectScale(Rect rect, float scale) {
		rect.left = (int) (rect.left * scale);
		rect.right = (int) (rect.right * scale);
		rect.bottom = (int) (rect.bottom * scale);
		rect.top = (int) (rect.top * scale);
		return rect;
	}

	/**
	 * Works on a copy, so the argument is left unchanged.
	 */
	public static Rect rectX2(Rect rect) {
		Rect doubled = new Rect(rect);
		doubled.left *= 2;
		doubled.right *= 2;
		doubled.bottom *= 2;
		doubled.top *= 2;
		return doubled;
	}

	public static boolean regionContainsRect(Region region, Rect rect) {
		// Only the region's bounding box is tested, so a rect that falls in a gap inside those
		// bounds still gives true.
		if (region.getBounds().contains(rect)) {
			return true;
		}
		return false;
	}

	public static boolean isIn2Rect(int x, int y, Rect source, Rect toCompare) {
		// Goes straight to isBetween2Rect, including its in-place reordering of the two rects.
		return isBetween2Rect(x, y, source, toCompare);
	}

	/**
	 * Hit-tests the four corners of firstRect against the band. The first call may reorder rect1
	 * and rect2, and the later calls see that order.
	 */
	public static boolean isIntersectBetween2Rect(Rect firstRect, Rect rect1, Rect rect2) {
		if (isBetween2Rect(firstRect.left, firstRect.top, rect1, rect2)) {
			return true;
		}
		if (isBetween2Rect(firstRect.right, firstRect.top, rect1, rect2)) {
			return true;
		}
		if (isBetween2Rect(firstRect.right, firstRect.bottom, rect1, rect2)) {
			return true;
		}
		if (isBetween2Rect(firstRect.left, firstRect.bottom, rect1, rect2)) {
			return true;
		}
		return false;
	}

	/**
	 * Tests the corners of the square bounding the circle, not points on the circle itself.
	 */
	public static boolean isIntersectBetween2Rect(
			int centerX,
			int centerY,
			int radius,
			Rect rect1,
			Rect rect2) {
		if (isBetween2Rect(centerX - radius, centerY - radius, rect1, rect2)) {
			return true;
		}
		if (isBetween2Rect(centerX + radius, centerY - radius, rect1, rect2)) {
			return true;
		}
		if (isBetween2Rect(centerX + radius, centerY + radius, rect1, rect2)) {
			return true;
		}
		if (isBetween2Rect(centerX - radius, centerY + radius, rect1, rect2)) {
			return true;
		}
		return false;
	}

	/**
	 * Collects the .ttf files in the note font folder, matching the extension case-insensitively
	 * and adding each with a "font/" prefix. Then come three fixed entries ("", "Default",
	 * "System") and the system fonts. File.list returns null when the folder cannot be read, hence
	 * the check.
	 */
	public static List<String> getFonts() {
		List<String> fontList = new ArrayList<String>();
		String fontPath = PanelManager.NOTE_DIR + "/" + "font";
		File fontFolder = new File(fontPath);
		if (fontFolder.exists()) {
			String[] fonts = fontFolder.list();
			if (fonts != null) {
				for (String fontName : fonts) {
					if (fontName.toLowerCase().endsWith(".ttf")) {
						fontList.add("font/" + FileUtils.getFileName(fontName));
					}
				}
			}
		}
		fontList.add("");
		fontList.add("Default");
		fontList.add("System");
		fontList.addAll(Utils.getSSystemFonts());
		return fontList;
	}

	public static String getNoteDirCoverDataPath(String noteDir) {
		return noteDir + "/cover.json";
	}

	public static String getNoteDirCoverImage(String noteDir) {
		return noteDir + "/cover.png";
	}

	public static int maxMemory(Context context) {
		// The heap limit in MiB, truncated: 268435456 bytes gives 256.
		long mb1 = Runtime.getRuntime().maxMemory();
		double mEMORY1 = 1.0 * mb1 / (1024 * 1024);
		return (int) (mEMORY1);
	}

	/**
	 * All figures are logged in MiB. "total use" adds the allocated Java heap to the allocated
	 * native heap, and "total free" adds the free parts of both.
	 */
	public static void dumpBriefMemory(Context context) {
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass(); // 获取最大忍受堆栈内存
		float maxMemory = (float) (Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024)); // 最大堆栈
		float totalMemory = (float) (Runtime.getRuntime().totalMemory() * 1.0 / (1024 * 1024)); // 当前堆栈
		float freeMemory = (float) (Runtime.getRuntime().freeMemory() * 1.0 / (1024 * 1024));// 剩下堆栈
		XLog.dbg("maxMemory: %.2fMB", maxMemory);
		XLog.dbg("java totalMemory: %.2fMB", totalMemory);
		XLog.dbg("java freeMemory: %.2fMB", freeMemory);
		XLog.dbg("native allocated: %.2fMB", Debug.getNativeHeapAllocatedSize() / (1024f * 1024f));
		XLog.dbg(
				"total use: %.2fMB",
				(Runtime.getRuntime().totalMemory() + Debug.getNativeHeapAllocatedSize()) / (1024f * 1024f));
		XLog.dbg(
				"total free: %.2fMB",
				(Runtime.getRuntime().freeMemory() + Debug.getNativeHeapFreeSize()) / (1024f * 1024f));
	}

	public static boolean compareBytes(byte[] byte1, byte[] byte2) {
		// Different lengths return false at once; a null array throws NullPointerException.
		if (byte1.length != byte2.length) {
			return false;
		}
		int length = byte1.length;
		for (int i = 0; i < length; i++) {
			if (byte1[i] != byte2[i]) {
				return false;
			}
		}
		return true;
	}

	public static boolean isIntersectLine(PointF p1, PointF p2, PointF p3, PointF p4) {
		return isIntersectLine(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, p4.x, p4.y);
	}

	/**
	 * True when segment (x1,y1)-(x2,y2) meets segment (x3,y3)-(x4,y4): their bounding boxes overlap
	 * and neither has both ends strictly on one side of the other's line. Touching counts.
	 */
	public static boolean isIntersectLine(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		return Math.max(x1, x2) >= Math.min(x3, x4) && Math.max(x3, x4) >= Math.min(x1, x2)
				&& Math.max(y1, y2) >= Math.min(y3, y4) && Math.max(y3, y4) >= Math.min(y1, y2)
				&& !lineSide(x1, y1, x2, y2, x3, y3, x4, y4) && !lineSide(x3, y3, x4, y4, x1, y1, x2, y2);
	}

	/**
	 * True only when C and D lie strictly on the same side of line AB; a point on the line makes
	 * the product zero and gives false. For A (0,0) and B (10,0) the value is 10*y, so y = 2 and y
	 * = 3 give 20 * 30 > 0.
	 */
	public static boolean lineSide(float AX, float AY, float BX, float BY, float CX, float CY, float DX, float DY) {
		float C = AY - BY;
		float D = BX - AX;
		float E = AX * BY - BX * AY;

		return (C * CX + D * CY + E) * (C * DX + D * DY + E) > 0;
	}

	/**
	 * Makes one EventData per pointer. Each entry gets the same action and time: getAction keeps
	 * the pointer-index bits, and historical samples are not copied.
	 */
	public static ArrayList<EventData> motionEventToEventData(MotionEvent event) {
		ArrayList<EventData> result = new ArrayList<EventData>();
		for (int i = 0; i < event.getPointerCount(); i++) {
			EventData e = new EventData();
			e.id = event.getPointerId(i);
			e.x = event.getX(i);
			e.y = event.getY(i);
			e.pressure = event.getPressure(i);
			e.size = event.getSize(i);
			e.touchMajor = event.getTouchMajor(i);
			e.touchMinor = event.getTouchMinor(i);

			e.action = event.getAction();
			e.time = event.getEventTime();

			result.add(e);
		}
		return result;
	}

	/**
	 * Every element must be an EventData, or the cast throws ClassCastException. An empty list is
	 * logged and gives null.
	 */
	public static MotionEvent eventDataToMotionEvent(List<Object> events, long downTime) {
		int pointerCount = events.size();
		if (pointerCount <= 0) {
			XLog.error("Net Material Selected error size: " + events.size());
			return null;
		}
		MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[pointerCount];
		MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[pointerCount];
		int action = 0;
		for (int i = 0; i < pointerCount; i++) {
			EventData eventData = (EventData) events.get(i);
			pointerCoords[i] = new MotionEvent.PointerCoords();
			// The first entry supplies the action and overwrites the passed downTime, so with any
			// entries present the argument has no effect.
			if (i == 0) {
				action = eventData.action;
				downTime = eventData.time;
			}
			pointerCoords[i].x = eventData.x;
			pointerCoords[i].y = eventData.y;
			pointerCoords[i].pressure = eventData.pressure;
			pointerCoords[i].size = eventData.size;
			pointerCoords[i].touchMajor = eventData.touchMajor;
			pointerCoords[i].touchMinor = eventData.touchMinor;

			pointerProperties[i] = new MotionEvent.PointerProperties();
			pointerProperties[i].id = eventData.id;
			// Tool type 1 is MotionEvent.TOOL_TYPE_FINGER.
			pointerProperties[i].toolType = 1;
		}
		// The down time and event time are the same value; meta state, buttons, precision, device,
		// edge flags and source are zero, and the flags are set to PanelManager.EVENT_FLAG_NET.
		MotionEvent moveEvent = MotionEvent.obtain(
				downTime,
				downTime,
				action,
				pointerCount,
				pointerProperties,
				pointerCoords,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				PanelManager.EVENT_FLAG_NET);
		return moveEvent;
	}

	public static boolean isText(Material mate) {
		return mate instanceof MultiText;
	}

	/**
	 * Samples nine points: the four corners, the centre, and four points a third of the way in
	 * from each corner. It is true only when all nine are inside. For (0,0,30,30) the inner points
	 * are (10,10), (20,10), (20,20) and (10,20).
	 */
	public static boolean rectInRegion(Region region, Rect rect) {
		boolean result = false;
		int xStep = rect.width() / 3;
		int yStep = rect.height() / 3;
		boolean rInfo1 = region.contains(rect.left, rect.top);
		boolean rInfo2 = region.contains(rect.right, rect.top);
		boolean rInfo3 = region.contains(rect.right, rect.bottom);
		boolean rInfo4 = region.contains(rect.left, rect.bottom);
		boolean rInfo5 = region
				.contains(((rect.left + rect.right) / 2), (rect.top + rect.bottom) / 2);
		boolean rInfo6 = region.contains(rect.left + xStep, rect.top + yStep);
		boolean rInfo8 = region.contains(rect.right - xStep, rect.top + yStep);
		boolean rInfo7 = region.contains(rect.right - xStep, rect.bottom - yStep);
		boolean rInfo9 = region.contains(rect.left + xStep, rect.bottom - yStep);
		if (rInfo1 &&
				rInfo2 &&
				rInfo3 &&
				rInfo4 &&
				rInfo5 &&
				rInfo6 &&
				rInfo7 &&
				rInfo8 &&
				rInfo9
		) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns the first entry with the id, skipping non-Material objects, or null when none
	 * matches.
	 */
	public static Material findMaterial(List<Object> materials, int id) {
		for (Object obj : materials) {
			if (obj instanceof Material) {
				Material mat = ((Material) obj);
				if (mat.getId() == id) {
					return mat;
				}
			}
		}
		return null;
	}

	public static Material findMaterialById(List<Material> materials, int id) {
		for (Material mat : materials) {
			if (mat.getId() == id) {
				return mat;
			}
		}
		return null;
	}

	/**
	 * Uses atan2 of values[1] and values[0], in whole degrees from -180 to 180.
	 * Matrix.setRotate(30) stores -0.5 and about 0.866 there, so the result is -30.
	 */
	public static float getMatrixAngle(Matrix curMatrix) {
		float[] values = new float[9];
		curMatrix.getValues(values);
		double skewX = values[2];
		double skewY = values[5];

		float scaleX = values[0];
		float scaleXSpeedPoww = values[0] * values[0];
		float scaleYSpeedPoww = values[3] * values[3];
		double temp = Math.sqrt(scaleXSpeedPoww + scaleYSpeedPoww);

		float skewX2 = values[1];
		float scaleX2 = values[0];
		double angle = Math.round(Math.atan2(skewX2, scaleX2) * (180 / Math.PI));
		return (float) angle;
	}

	/**
	 * Reflection failures of any kind are printed and give null.
	 */
	public static Bitmap screenshot(int width, int height) {
		// the hidden screenshot method moved from Surface to SurfaceControl after API 17
		String className = Build.VERSION.SDK_INT <= 17 ? "android.view.Surface" : "android.view.SurfaceControl";
		Bitmap bitmap = null;
		try {
			Class<?> surfaceClass = Class.forName(className);
			Class<?>[] paramTypes = new Class<?>[] { int.class, int.class };
			bitmap = (Bitmap) surfaceClass.getDeclaredMethod("screenshot", paramTypes).invoke(null, width, height);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static void sendInEraseMode(Context context, boolean inEraseMode) {
		// Sends a packet with command bytes 3 and 11 and a two-byte payload whose first byte is
		// the mode flag, then a broadcast chosen by inEraseMode.
		sendToUart(context, nsTouchGenerateCmdPackage(3, 11, new byte[] { (byte) (inEraseMode ? 1 : 0), 3 }, 2));
		if (inEraseMode) {
			context.sendBroadcast(new Intent("com.britefen.touch.in_mix"));
		} else {
			context.sendBroadcast(new Intent("com.britefen.touch.exit_mix"));
		}
	}

	public static void sendToUart(Context context, byte[] data) {
		Intent intent = new Intent(TOUCH_CMD_ACTION);
		// The packet travels as the "bytes" extra, together with a "type" of 5.
		intent.putExtra("bytes", data);
		intent.putExtra("type", 5);
		context.sendBroadcast(intent);
	}

	public static void flagTime(String tag) {
		if (SHOW_COMSUME) {
			// Logs the milliseconds since the last startTime; without an earlier startTime the
			// field is 0, so the whole clock value is logged.
			XLog.info("consume  " + tag + ": " + (System.currentTimeMillis() - startTime));
		}
	}

	public static void startTime(String tag) {
		if (SHOW_COMSUME) {
			startTime = System.currentTimeMillis();
			XLog.info(tag + " start time: " + startTime);
		}
	}

	/**
	 * Shared by startTime and flagTime, so nested timings overwrite each other.
	 */
	public static long startTime;
	public static String getPreloadChannel() {
		// An absent property gives "", so the preload checks below are false.
		return Utils.getSystemProperty("ro.channel.com.obtenor.draw","");
	}

	public static Boolean isHuaweiPreload() {
		String preloadChannel = getPreloadChannel();
		return "HUAWEI-PRELOAD".equals(preloadChannel);
	}

	public static Boolean isLenovoPreload() {
		String preloadChannel = getPreloadChannel();
		return "LENOVO-PRELOAD".equals(preloadChannel);
	}

	public static void exchangeRect(Rect rect1, Rect rect2) {
		// The contents are swapped, not the references, so the caller sees the change; the
		// temporary copy is needed because set overwrites rect2 first.
		Rect temp = new Rect(rect2);
		rect2.set(rect1);
		rect1.set(temp);
	}

	public static String getA() {
		return Utils.getSHA1Signature(context);
	}

	public static String getB() {
		chs(context, 0);
		return "";
	}

	public static native boolean notacc(String s1, String s2);

	public static native boolean check(String s1, String s2);

	public static native float[] f2f(float[] f);

	public static native float[] f3f(float[] f, int i);

	public static native boolean pointCompare(float f1, float f2, float f3, float f4, float f5, float f6);

	public static native float getBezierValue(float f1, float f2, float f3, float f4);

	public static native boolean valid2();

	public static native boolean valid();

	public static native float getPenV(float f1, float f2);

	public static native float getPencilV(float f1, float f2);

	public static native float gw(float f1, float f2, float f3, float f4);

	public static native float gs(float f1, float f2);

	public static native float getBrushWidth(float f1, float f2, float f3);

	public static native float getPressureWidth(float f1, float f2);

	public static native float getPenWidth(float f1, float f2, float f3);

	public static native String getMac(String s);

	public static native String chs(Object o, int i);

	public static native boolean isInTriangle(int x, int y, int x0, int y0, int x1, int y1, int x2, int y2);

	public static native void init();

	public static native boolean isValid();
}
