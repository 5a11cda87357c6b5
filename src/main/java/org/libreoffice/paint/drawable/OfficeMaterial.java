/*
 * Shows one page of an office document as a bitmap on the drawing panel, with a separate list of
 * pen strokes kept for each page. Subclasses supply the page count, page switching, pen drawing
 * and the bitmap. This class works out the page's bounds by mapping the bitmap through the move
 * matrix and its own shape matrix. It also turns taps on the page icons into page changes that run
 * on a new thread and then ask the PanelManager to redraw, and it erases, transforms, serialises
 * and exports the per-page pens. mPens is indexed by page, and initErase snapshots it into
 * mBeforePens so getEraseInfos can report the lists from before and after an erase.
 */
package org.libreoffice.paint.drawable;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.obtenor.paint.R;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.pen.StrokePen;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class OfficeMaterial extends Material {
	
    int DEFAULT_WIDTH = 1920;
    int DEFAULT_HEIGHT = 1080;

	int width;
	int height;
	protected Bitmap bitmap = null;
	/**
	 * Placeholder bitmap shared by every instance; getActualRectF uses its size while the page
	 * bitmap is still null, so the material has bounds before its page is rendered.
	 */
	protected static Bitmap tmpBitmap = null; 
	protected boolean initDone = false;
	String mFilePath;

	public boolean loadOffice = true;
	public static final int ACTION_NEXT = 1;
	public static final int ACTION_PREVIOUS = 2;
	public static final int ACTION_SHRINK = 3;
	Activity mActivity;

	public abstract int getPageCount();
	public abstract int getPageIndex();
	public abstract void setPageIndex(int pageIndex, boolean reDraw);
	public abstract void addPen(Pen pen);
	public abstract void drawWithoutPens(Canvas canvas, ShapeMatrix shapeMatrix);
	static final String tmpDir = PanelManager.getStorageDirectory() + "/note/tmpoffice/";
	// clear leftover temporary office files
	static {
    	File dirFile = new File(tmpDir);
    	// Clears only a directory that exists and is readable and writable; files are deleted one
    	// level deep, and File.delete cannot remove a non-empty subdirectory, so any such
    	// subdirectory stays.
    	if (dirFile.canRead() && dirFile.canWrite() && dirFile.exists()) {
    		File[] files = dirFile.listFiles();
    		for (File file : files) {
    			file.delete();
    		}
    	}
    	// Left null so the first constructor decodes the placeholder from resources.
    	tmpBitmap = null;
	}

	public OfficeMaterial(PanelManager pm) {
		super(pm);
		if (tmpBitmap == null) {
			tmpBitmap = BitmapFactory.decodeResource(pm.getContext().getResources(), R.drawable.office_loading);
		}
		// mActivity stays null when the panel's context is not an Activity.
		if (pm.getContext() instanceof Activity) {
			mActivity = (Activity)pm.getContext();
		}
	}

	static final int ICON_NC = -1;
	final static int ICON_NEXT = 0;
	final static int ICON_PRVIOURS = 1;
	final static int ICON_SHOW = 2;
	final static int ICON_EXPORT_IMAGE = 3;
	int mClickedIcon = ICON_NC;
	static boolean mIconsDone = false;
	/**
	 * Icon positions start far off any canvas, so the hit tests in onClick miss until real
	 * positions are assigned.
	 */
	Float mPreX = -200000f, mPreY = -200000f, mNextX = -200000f, mNextY = -200000f;
	Float mShowX = -200000f, mShowY = -200000f;
	Float mExportImageX = null, mExportImageY = null;
	static Bitmap mToPreviousBitmap = null, mToNextBitmap = null, mFullScreenBitmap = null, mShrinkBitmap = null, mExportImageBitmap = null;

	/**
	 * Decodes the five shared icons; mIconsDone becomes true only if all five decoded, so a failed
	 * load is retried on the next call instead of being cached.
	 */
	static void loadIconBitmap(Context context) {
		if (mIconsDone) {
			return;
		}
		mToPreviousBitmap = Utils.getBitmapFromDrawable(context, R.drawable.ic_page_previous);
		mToNextBitmap = Utils.getBitmapFromDrawable(context, R.drawable.ic_page_next);
		mFullScreenBitmap = Utils.getBitmapFromDrawable(context, R.drawable.ic_page_full_screen);
		mShrinkBitmap = Utils.getBitmapFromDrawable(context, R.drawable.ic_page_shrink);
		mExportImageBitmap = Utils.getBitmapFromDrawable(context, R.drawable.ic_export_image);
		if (mToPreviousBitmap != null && mToNextBitmap != null && mFullScreenBitmap != null && mShrinkBitmap != null && mExportImageBitmap != null) {
			mIconsDone = true;
		} else {
			mIconsDone = false;
		}
	}
	
	void drawIcons(Canvas canvas, RectF rect, Paint paint) {
	}
	
	Context getContext() {
		PanelManager pm = getPanelManager();
		if (pm == null) {
			return null;
		}
		return pm.getContext();
	}
	
	/**
	 * Returns true once the switch is scheduled, not once it has finished; with 5 pages and index
	 * 4, 4 + 1 >= 5 makes it return false.
	 */
	private boolean nextPage() {
		PanelManager pm = getPanelManager();
		if (pm == null) {
			return false;
		}
		final int index = getPageIndex();
		if (index + 1 >= getPageCount()) {
			return false;
		}
		// The index is captured before the thread starts; setPageIndex(int) passes reDraw true,
		// and the redraw of this material's rect follows on the same thread.
		Utils.runInNewThread((p) -> {
			setPageIndex(index + 1);
			pm.reDraw(rect());
		});
		return true;
	}

	private boolean previousPage() {
		PanelManager pm = getPanelManager();
		if (pm == null) {
			return false;
		}
		final int index = getPageIndex();
		if (index <= 0) {
			return false;
		}
		Utils.runInNewThread((p) -> {
			setPageIndex(index - 1);
			pm.reDraw(rect());
		});
		return true;
	}

	/**
	 * Maps the public ACTION_ constants to page moves or to shrinking the office view; an unknown
	 * action or a missing panel returns false.
	 */
	public boolean click(int action) {
		PanelManager pm = getPanelManager();
		if (pm == null) {
			return false;
		}
		switch (action) {
		case ACTION_NEXT:
			return nextPage();
		case ACTION_PREVIOUS:
			return previousPage();
		case ACTION_SHRINK:
			pm.getOldOfficeManager().shrink(true);
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Treats a tap as a press and a release on the same icon: a down event inside an icon records
	 * it in mClickedIcon and draws a dimmed icon, and only an up event inside the icon recorded at
	 * press time changes the page.
	 */
	public boolean onClick(float x, float y, int event) {
		PanelManager pm = getPanelManager();
		if (pm == null) {
			return false;
		}
		if (!mIconsShowed) {
			return false;
		}
		loadIconBitmap(getContext());
		// Each down event first clears any earlier press, so a release can only act on the icon
		// pressed in the current gesture.
		if (PanelManager.isDownEvent(event)) {
			mClickedIcon = -1;
		}
		if (!mIconsDone) {
			return false;
		}
		// Both hit rectangles use the next-icon bitmap's size, so the two icons are assumed to be
		// the same size.
		int iconWidth = mToNextBitmap.getWidth();
		int iconHeight = mToNextBitmap.getHeight();
		if (new RectF(mPreX, mPreY, mPreX + iconWidth, mPreY + iconHeight).contains(x, y)) {
			 if (PanelManager.isUpEvent(event) && mClickedIcon == ICON_PRVIOURS) {
				 return previousPage();
			 }
			 if (PanelManager.isDownEvent(event)){
                Paint paint = new Paint();
                // LightingColorFilter with multiplier 0xBBBBBB and no add scales each RGB channel
                // by 0xBB/0xFF, about 0.73, which darkens the icon to show it is pressed.
                paint.setColorFilter(new LightingColorFilter(0xBBBBBB, 0));
                pm.getCanvas().drawBitmap(mToPreviousBitmap, mPreX, mPreY, paint);
                mClickedIcon = ICON_NEXT;
                pm.drawScreen(pm.rectToScreenPos(rect()));
             	mClickedIcon = ICON_PRVIOURS;
			 }
			return true;
		}
		else if (new RectF(mNextX, mNextY, mNextX + iconWidth, mNextY + iconHeight).contains(x, y)) {
			if (PanelManager.isUpEvent(event) && mClickedIcon == ICON_NEXT) {
				return nextPage();
			}
			if (PanelManager.isDownEvent(event)){
                Paint paint = new Paint();
                paint.setColorFilter(new LightingColorFilter(0xBBBBBB, 0));
                pm.getCanvas().drawBitmap(mToNextBitmap, mNextX, mNextY, paint);
                mClickedIcon = ICON_NEXT;
                pm.drawScreen(pm.rectToScreenPos(rect()));
			}
			return true;
		}
		float showX = mShowX;
		float showY = mShowY;
		// A release outside both icons after a press redraws the material so the dimmed icon is
		// painted over.
		if (mClickedIcon != ICON_NC) {
			if(PanelManager.isUpEvent(event)) {
                pm.reDraw(rect());
			}
		}
		return false;
	}
	
	@Override
	public boolean intersect(Rect rect) {
		Rect actualRect = getActualRect();
		return PanelUtils.isRectImpact(rect, actualRect);
	}

	@Override
	public boolean intersectRegion(Region region) {
		return false;
	}

	@Override
	public boolean isCross(float x1, float y1, float x2, float y2) {
		RectF actualRectF = getActualRectF();
		if (PanelUtils.isIntersectLine(x1, y1, x2, y2, actualRectF.left, actualRectF.top, actualRectF.left, actualRectF.bottom)) {
			return true;
		}
		if (PanelUtils.isIntersectLine(x1, y1, x2, y2, actualRectF.left, actualRectF.top, actualRectF.right, actualRectF.top)) {
			return true;
		}
		if (PanelUtils.isIntersectLine(x1, y1, x2, y2, actualRectF.right, actualRectF.top, actualRectF.right, actualRectF.bottom)) {
			return true;
		}
		return PanelUtils.isIntersectLine(x1, y1, x2, y2, actualRectF.left, actualRectF.bottom, actualRectF.right, actualRectF.bottom);
	}

	@Override
	public boolean isInRegion(PanelManager pm, Region region) {
		Rect actualRect = getActualRect();
		pm.rectToScreenPos(actualRect);
		return PanelUtils.regionContainsRect(region, actualRect);
	}

	/**
	 * Maps a point by the move matrix, then this material's own scale and offset, then the view's
	 * scale and minus the view offset; with identity move, own scale 2 and offset 10, and view
	 * scale 1 and offset 0, x = 5 maps to 2*5+10 = 20.
	 */
	Matrix getMatrix(ShapeMatrix shapeMatrix) {
		float scaleX = shapeMatrix.scaleX;
		float scaleY = shapeMatrix.scaleY;
		Matrix finalMatrix, tempMatrix;

		finalMatrix = new Matrix();
		tempMatrix = new Matrix();
		
		finalMatrix.postConcat(getMoveMatrix());
		
        tempMatrix.reset();
        ShapeMatrix ShapeMatrix = getShapeMatrix();
        tempMatrix.setTranslate(ShapeMatrix.offsetX, ShapeMatrix.offsetY);
        tempMatrix.preScale(ShapeMatrix.scaleX, ShapeMatrix.scaleY);
        finalMatrix.postConcat(tempMatrix);
        
        tempMatrix.reset();
        tempMatrix.setTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY);
        tempMatrix.preScale(scaleX, scaleY);
        finalMatrix.postConcat(tempMatrix);
		
		return finalMatrix;
	}

	@Override
	public void doTransform(ShapeMatrix shapeMatrix) {
		super.doTransform(shapeMatrix);
		for (List<Pen> pens : mPens) {
			for (Pen pen : pens) {
				pen.doTransform(shapeMatrix);
			}
		}
	}

	@Override
	public void undoTransform(ShapeMatrix shapeMatrix) {
		super.undoTransform(shapeMatrix);
		for (List<Pen> pens : mPens) {
			for (Pen pen : pens) {
				pen.undoTransform(shapeMatrix);
			}
		}
	}

	/**
	 * Erases the current page's pens inside the union of two screen rectangles, after converting
	 * both to image coordinates. Pens wholly inside the union are dropped, and pens that only
	 * intersect it are split into pieces that replace them. Returns true when at least one pen was
	 * removed or split.
	 */
	public boolean erase(Rect rect0, Rect rect1) {
		PanelManager pm = getPanelManager();
		if (pm == null) {
			return false;
		}
		
		boolean imp;
		int count = 0;
		
		if (rect0 == null || rect0.isEmpty() || rect1 == null || rect1.isEmpty()) {
			return false;
		}
		else {
			Rect dstRect = pm.rectToImagePos(rect0);
			Rect srcRect = pm.rectToImagePos(rect1);
		
			Rect tmpRect = new Rect();
			tmpRect.set(dstRect);
			tmpRect.union(srcRect);
			
			Rect newSrcRect = new Rect(), newDstRect = new Rect();
			newSrcRect.set(dstRect);
			newDstRect.set(srcRect);
			// Copies of the two rectangles widened by 1 with rectAddWidth make up the region that
			// stroke erasing uses.
			PanelUtils.rectAddWidth(newSrcRect, 1);
			PanelUtils.rectAddWidth(newDstRect, 1);
			
			Rect validRect = new Rect();
			validRect.union(dstRect);
			validRect.union(srcRect);
			Region validRegion = PanelUtils.rectToRegion(newSrcRect, newDstRect);
			
			List<Pen> removedPenLst = new ArrayList<Pen>();
			List<Material> addedPenLst = new ArrayList<Material>();
            ArrayList<Action> splitActions = new ArrayList<Action>();
			
			Rect tmpRect2 = new Rect();
			
			ArrayList<Material> splitMaterials;
			int pageIndex = getPageIndex();
			// Both checks require the current page index to address an existing entry in mPens;
			// otherwise nothing is erased.
			if (mPens.size() <= pageIndex) {
				return false;
			}
			int currentPageIndex = getPageIndex();
			if(currentPageIndex < 0 || currentPageIndex >= mPens.size()) {
				return false;
			}
			List<Pen> pens = mPens.get(currentPageIndex);
			for (Pen pen : pens) {
				tmpRect2.set(pen.rect());
				// Containment is checked first, so pens fully inside are dropped whole without the
				// cost of splitting.
				if (pen.containInRect(tmpRect)) {
					removedPenLst.add(pen);
					mHasErased = true;
					count++;
				}
				else if ((imp = pen.intersect(tmpRect))) {
					if (pen instanceof FunPen) {
						FunPen funPen = (FunPen) pen;
						StrokePen strokePen = (StrokePen)funPen.getBasePen();
						splitMaterials = new ArrayList<Material>();
						if (!strokePen.eraseWithRegion(dstRect, srcRect, validRegion, splitMaterials, splitActions, false, 0, 0)) {
							// A stroke that reports nothing erased is left untouched and not
							// counted.
							continue;
						}
						mHasErased = true;
						removedPenLst.add(pen);
						addedPenLst.addAll(splitMaterials);
					}
					else {
						try {	
							splitMaterials = new ArrayList<Material>();
							if (pen.eraseSplit(dstRect, srcRect, splitMaterials)) {
								mHasErased = true;
							}
							else {
								continue;
							}
						}catch(Exception e) {
							continue;
						}
						try {	
							removedPenLst.add(pen);
							addedPenLst.addAll(splitMaterials);
						}catch (Exception e) {}
					}
					count++;
				}
			}
			// Removal and insertion wait until the loop ends, because changing the list while the
			// for-each iterates it would throw ConcurrentModificationException.
			pens.removeAll(removedPenLst);
			for (Material material : addedPenLst) {
				// Split pieces that are not Pens are dropped rather than stored in the page list.
				if (material instanceof Pen) {
					pens.add((Pen) material);
				}
			}
		}
		
		return count > 0;
	}
	
	/**
	 * Chooses a uniform scale for full-screen display. If the document fits both ways, the smaller
	 * ratio is used; if it overflows only one way, the ratio of the overflowing side is used; if
	 * it overflows both ways, the larger ratio is used. Example: window 1000x800 and document
	 * 500x500 give ratios 2 and 1.6, so 1.6 is used.
	 */
	public ShapeMatrix getFullScreenShapeMatrix() {
		ShapeMatrix shapeMatrix = new ShapeMatrix();
		PanelManager pm = getPanelManager();
		if (pm == null) {
			return shapeMatrix;
		}
		int windowWidth = pm.getWidth();
		int windowHeight = pm.getHeight();
		Rect rect = rect();
		int docWidth = rect.width();
		int docHeight = rect.height();
		
		float scalRatx = (float)windowWidth / docWidth;
		float scalRaty = (float)windowHeight / docHeight;
		
		if (windowWidth >= docWidth && windowHeight >= docHeight) {
			if (scalRatx < scalRaty) {
				scalRaty = scalRatx;
			}
			else {
				scalRatx = scalRaty;
			}
		}
		else if (windowWidth <= docWidth && windowHeight > docHeight) {
			scalRaty = scalRatx;
		}
		else if (windowWidth > docWidth && windowHeight <= docHeight) {
			scalRatx = scalRaty;
		}
		else {
			if (scalRatx > scalRaty) {
				scalRaty = scalRatx;
			}
			else {
				scalRatx = scalRaty;
			}
		}
		shapeMatrix.scaleX = scalRatx;
		shapeMatrix.scaleY = scalRaty;
		
		// center the document when it is smaller than the window
		float extraWidth = windowWidth - docWidth * scalRatx;
		float extraHeight = windowHeight - docHeight * scalRaty;
		if (extraWidth > 0) {
			extraWidth /= 2;
		}
		else {
			extraWidth = 0;
		}
		if (extraHeight > 0) {
			extraHeight /= 2;
		}
		else {
			extraHeight = 0;
		}
		
		// The offset is the scaled document origin minus the margin; getMatrix subtracts the view
		// offset, so the document's left edge lands at the margin on screen.
		shapeMatrix.offsetX = rect.left * scalRatx - extraWidth;
		shapeMatrix.offsetY = rect.top * scalRaty - extraHeight;
		return shapeMatrix;
	}
	
	public void setPageIndex(int index) {
		setPageIndex(index, true);
	}
	
	@Override
	public boolean readObject(SerialInput sis) throws IOException {
		byte[] buf = new byte[4];
		super.readObject(sis);
		int shapeMatrixCount = Utils.readInputStreamInt(sis, buf);
		List<ShapeMatrix> ShapeMatrixs = getShapeMatrixs();
		
		for (int i = 0; i < shapeMatrixCount; i++) {
			ShapeMatrix Rect = new ShapeMatrix();
			Rect.readObject(sis);
			ShapeMatrixs.add(Rect);
		}
		
		resetMoveMatrix();
		
		return true;
	}
	
	@Override
	public boolean writeObject(SerialOutput sos) throws IOException {
		super.writeObject(sos);
		List<ShapeMatrix> ShapeMatrixs = getShapeMatrixs();
		int shapeMatrixCount = ShapeMatrixs.size();

		sos.write(Utils.intToByteArray(shapeMatrixCount));
		for (int i = 0; i < shapeMatrixCount; i++)
			ShapeMatrixs.get(i).writeObject(sos);

		return true;
	}

	@Override
	public Rect rect() {
		return getActualRect();
	}
	
	/**
	 * Maps the bitmap bounds (0, 0, width, height) through the move matrix and then this
	 * material's shape matrix; with identity move, scale 0.5 and offset (100, 50), a 1920x1080
	 * page maps to (100, 50, 1060, 590).
	 */
	public RectF getActualRectF() {
		RectF resultRectF = new RectF();
		Bitmap bmp = getBitmap();
		if (bmp == null) {
			bmp = tmpBitmap;
		}
		Matrix finalMatrix, tempMatrix;

		finalMatrix = new Matrix();
		tempMatrix = new Matrix();
		
		finalMatrix.postConcat(getMoveMatrix());
		
        tempMatrix.reset();
        ShapeMatrix ShapeMatrix = getShapeMatrix();
        tempMatrix.setTranslate(ShapeMatrix.offsetX, ShapeMatrix.offsetY);
        tempMatrix.preScale(ShapeMatrix.scaleX, ShapeMatrix.scaleY);
        finalMatrix.postConcat(tempMatrix);

        Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        PanelUtils.rectToRectF(rect, resultRectF, 0.0f);
        finalMatrix.mapRect(resultRectF);
		
		return resultRectF;
	}
	
	public Rect getActualRect() { 
		Rect actualRect = new Rect();
		actualRect = PanelUtils.rectFtoRect(getActualRectF(), actualRect, 2);
		
		return actualRect;
	}

	/**
	 * Decides only by the pen's first point, truncated to int; a pen with no first point counts as
	 * outside.
	 */
	public boolean paintIn(Pen pen) {
		PointF p = pen.getPoint(0);
		if (p == null) {
			return false;
		}
		else {
			return rect().contains((int)p.x, (int)p.y);
		}
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	boolean mIconsShowed = false;
	
	@Override
	public boolean isColorable() {
		return false;
	}
	
	@Override
	public boolean isImageType() {
		return true;
	}

	public void loadInBackground() {
	}

	/**
	 * One pen list per page, indexed by page index; addPen, removePen and initErase assume it
	 * holds at least getPageCount() lists.
	 */
	List<List<Pen>> mPens = new ArrayList<List<Pen>>();

	@Override
	public void transform(Matrix matrix) {
		for (List<Pen> pens : mPens) {
			for (Pen pen : pens) {
				pen.transform(matrix);
			}
		}
	}

	@Override
	public void transform(ShapeMatrix sm) {
		getShapeMatrix().set(sm);
		for (List<Pen> pens : mPens) {
			for (Pen pen : pens) {
				pen.transform(sm);
			}
		}
	}
	
	/**
	 * Draws the pens of page rads onto a mutable ARGB_8888 copy of the page bitmap and inserts the
	 * result as a new image. rads must index an existing entry in mPens.
	 */
	public void exportImage(int rads, boolean exportPaint) {
		PanelManager pm = getPanelManager();
		Bitmap bmp = getBitmap();
		if (pm == null || bmp == null) {
			XLog.dbg("export image, bitmap is null");
			return;
		}
		bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
		Rect rect = rect();
		ShapeMatrix ShapeMatrix = new ShapeMatrix();
		Matrix thisMatrix = getMatrix(new ShapeMatrix());
		float[] values = new float[9];
		thisMatrix.getValues(values);
		// values[0] is the matrix's x-scale entry; it gives the image the same scale as this page.
		// The image is placed at the page's right edge and 1 dp below its top.
		ShapeMatrix.scaleX = ShapeMatrix.scaleY = values[0];
		ShapeMatrix.offsetX = rect.right;
		ShapeMatrix.offsetY = rect.top + Utils.dpiTopixel(pm.getContext(), 1); 
		
		Canvas canvas = new Canvas();
		canvas.setBitmap(bmp);
		List<Pen> pens = mPens.get(rads);
		ShapeMatrix shapeMatrix = new ShapeMatrix();
		Matrix matrix = new Matrix();
		// The pens are stored in panel coordinates, so the inverse of the page matrix maps them
		// back into bitmap pixels; if the matrix cannot be inverted, Android leaves the target
		// matrix unchanged and it stays identity.
		XLog.dbg("invert: " + thisMatrix.invert(matrix));
		canvas.setMatrix(matrix);
		for (Pen pen : pens) {
			pen.draw(canvas, shapeMatrix);
		}
		pm.insertImage(bmp, false, 0f, 0f, ShapeMatrix, false);
	}

	public void addPen(int pageIndex, Pen pen) {
		if (pageIndex >= 0 && pageIndex < getPageCount()) {
			mPens.get(pageIndex).add(pen);
		}
	}

	/**
	 * Counts positions while iterating and removes only the first pen with a matching id; an
	 * unknown id or an invalid page leaves the list unchanged.
	 */
	public void removePen(int pageIndex, int id) {
		if (pageIndex >= 0 && pageIndex < getPageCount()) {
			int index = -1;
			List<Pen> pens = mPens.get(pageIndex);
			boolean found = false;
			Iterator<Pen> iterator = pens.iterator();
			while (iterator.hasNext()) {
				Material material = iterator.next();
				index++;
				if (material.getId() == id) {
					found = true;
					break;
				}
			}
			if (found) {
				pens.remove(index);
			}
		}
	}
	
	List<List<Pen>> mBeforePens = new ArrayList<List<Pen>>();
	
	/**
	 * Takes a copy of each page's list, so later removals from mPens do not change the snapshot,
	 * although the Pen objects themselves are shared.
	 */
	public void initErase() {
		mBeforePens.clear();
		for (int i = 0, length = getPageCount(); i < length; i++) {
			mBeforePens.add(new ArrayList<Pen>(mPens.get(i)));
		}
	}
	
	boolean mHasErased = false;
	
	/**
	 * Appends to the caller's lists; afterPens receives the live page lists, not copies.
	 */
	public boolean getEraseInfos(List<List<Pen>> beforePens, List<List<Pen>> afterPens) {
		beforePens.addAll(mBeforePens);
		afterPens.addAll(mPens);
		return mHasErased;
	}
}
