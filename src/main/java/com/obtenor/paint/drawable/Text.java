/*
 * Draws a single string as a page material and keeps its box, style and placement in step. mRect
 * holds the unscaled text bounds at the origin; the move matrix and shape matrix place it on the
 * page, and getActualRectF maps mRect through those two to give hit-test and redraw areas. draw
 * adds the view matrix, reads the resulting horizontal and vertical scales, sizes the paint by the
 * smaller one and stretches the canvas along the other axis. updateText changes the content and
 * recomputes mRect, while serialization saves content, box, size, colour, style flags and the move
 * matrix.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextPaint;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.regex.Pattern;

public class Text extends Material {

	/**
	 * External storage path, read once when the class loads.
	 */
	public static final String SD_DIR = Environment.getExternalStorageDirectory().getPath();
	
	/**
	 * Unscaled text box anchored at (0, 0), set from the measured text width and the font metrics
	 * height.
	 */
	private Rect mRect = new Rect();

	private String mText = "";

	private float textSize = 10.0f;

	/**
	 * textSize multiplied by the scale factor from the latest draw; getTextWidth measures with
	 * this value.
	 */
	private float scaleTextSize = 10.0f;

	/**
	 * hScale and wScale are the vertical and horizontal scales of the full draw matrix, and cScale
	 * is the smaller of the two; each draw refreshes all three.
	 */
	private float hScale = 1f;

	private float wScale = 1f;

	private float cScale = 1f;

	protected int color = Color.BLACK;

	protected boolean textBold = false;

	protected boolean textItalic = false;

	protected boolean textUnderline = false;

	/**
	 * Pending content; draw copies it into mText before drawing, so edits stored here show on the
	 * next frame.
	 */
	private String editableText = "";

	/**
	 * Not serialized; the full constructor and readObject create it, while the other constructors
	 * leave it unset.
	 */
	private transient Paint mPaint;

	public Text() {
	}

	public Text(PanelManager panelManager, String text, float fontSize, float offsetx, float offsety) {
		super(panelManager);
		this.mText = text;
		this.textSize = fontSize;

		this.mManager = new WeakReference<PanelManager>(panelManager);
		this.mPaint = new Paint();
		this.mPaint.setAntiAlias(true);
		this.editableText = this.mText;

		// The scaled size is set before mRect is measured because getTextWidth reads
		// scaleTextSize.
		this.mPaint.setTextSize(this.textSize);
		this.setScaleTextSize(this.textSize);
		Paint.FontMetrics fm = this.mPaint.getFontMetrics();
		int h = (int) (fm.bottom - fm.top);
		mRect.set(0, 0, (int) getTextWidth(), h);
		ShapeMatrix matrix = new ShapeMatrix();
		matrix.scaleX = 1.0f;
		matrix.scaleY = 1.0f;
		// Offsets arrive in screen units and are divided by the view scale to get page units.
		matrix.offsetX = offsetx / panelManager.getScale();

		matrix.offsetY = offsety / panelManager.getScale();

		this.getShapeMatrixs().add(matrix);

		resetMoveMatrix();
	}

	/**
	 * Sizes the paint to textSize * cScale and applies colour, underline and a sans-serif face
	 * chosen from the bold and italic flags. Centre alignment makes the x passed to drawText the
	 * middle of the string.
	 */
	private void setPaint(float cScale) {
		this.scaleTextSize = this.textSize * cScale;
		this.setScaleTextSize(this.scaleTextSize);
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(this.scaleTextSize);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(this.getColor());
		mPaint.setUnderlineText(isTextUnderline());
		if (isTextBold() && isTextItalic()) {
			Typeface t = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
			mPaint.setTypeface(t);
		} else if (isTextBold() && !isTextItalic()) {
			Typeface t = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
			mPaint.setTypeface(t);
		} else if (!isTextBold() && isTextItalic()) {
			Typeface t = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
			mPaint.setTypeface(t);

		} else {
			Typeface t = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
			mPaint.setTypeface(t);
		}
	}

	/**
	 * Fakes italics by skewing glyphs, using the same -0.2 skew that getTextWidth applies.
	 */
	public static void setItalicPaint(TextPaint paint, boolean paramBoolean) {
		if (!paramBoolean) {
			paint.setTextSkewX(0.0f);
		} else {
			paint.setTextSkewX(-0.2f);
		}
	}

	public Text(PanelManager panelManager) {
		super(panelManager);
	}

	@Override
	public void doTransform(ShapeMatrix matrix) {
		super.doTransform(matrix);
	}

	@Override
	public void draw(Canvas canvas, ShapeMatrix shapeMatrix) {
		// 开始矩阵的运算
		this.mText = this.getEditableText();
		float offsetx = shapeMatrix.offsetX;
		float offsety = shapeMatrix.offsetY;
		float scalex = shapeMatrix.scaleX;
		float scaley = shapeMatrix.scaleY;
		Matrix shapeMatrix2 = new Matrix();// 形转矩阵

		// Built as move matrix, then shape matrix (translate after scale), then the view
		// (translate by minus the view offset after its scale), so it maps mRect from text space
		// to the screen.
		final Matrix changeMat = new Matrix();// 改变矩阵
		changeMat.postConcat(this.getMoveMatrix());
		shapeMatrix2.reset();
		ShapeMatrix matrix = this.getShapeMatrix();
		shapeMatrix2.setTranslate(matrix.offsetX, matrix.offsetY);
		shapeMatrix2.preScale(matrix.scaleX, matrix.scaleY);
		changeMat.postConcat(shapeMatrix2);

		shapeMatrix2.reset();
		shapeMatrix2.setTranslate(-offsetx, -offsety);
		shapeMatrix2.preScale(scalex, scaley);
		changeMat.postConcat(shapeMatrix2);

		// 通过系数来判断画笔的大小
		float[] p = new float[9];
		changeMat.getValues(p);
		// Entries 0 and 4 are the x and y scale terms of the matrix.
		this.wScale = p[0];
		this.hScale = p[4];

		this.sethScale(this.hScale);
		this.setwScale(this.wScale);

		// Example: wScale 2 and hScale 1 give cScale 1, so glyphs are sized at textSize and the
		// canvas later stretches them to twice the width.
		if (wScale < hScale)
			cScale = wScale;
		else
			cScale = hScale;

		setPaint(cScale);

		float points[] = new float[2];
		// Maps the origin, giving the screen position of mRect's top-left corner.
		changeMat.mapPoints(points);

		float x = points[0];
		float y = points[1];

		float centerX = x + wScale * mRect.centerX();
		float centerY = y + hScale * mRect.centerY();

		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float baseline;

		float fontTall = fm.bottom - fm.top;
		// Places the baseline so the font box is centred on centerY: with top -12 and bottom 3,
		// fontTall is 15 and the baseline is centerY + 4.5.
		baseline = (fontTall) / 2 - fm.bottom + centerY;

		PanelManager panelManager = getPanelManager();

		if ((null != panelManager) && (panelManager.isShowSearchHint())) {
			String searchHint = panelManager.getSearchPattern();

			if ((null != searchHint) && (!searchHint.isEmpty())) {
				// The hint is compiled on every draw and must match the whole text with line
				// breaks removed, not just part of it.
				Pattern pattern = Pattern.compile(searchHint);

				if(pattern.matcher(mText.replaceAll("\n", "")).matches()) {
					Paint paint = new Paint();
					paint.setColor(0x80FFEE58);
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					// rect() is in page units, so it is converted to screen position before the
					// highlight is filled.
					Rect rect = this.rect();
					panelManager.rectToScreenPos(rect, shapeMatrix);
					canvas.drawRect(rect, paint);
				}
			}
		}


		canvas.save();

		// Stretches along the axis with the larger scale, around the text centre, so glyphs sized
		// by the smaller scale fill both axes.
		if(wScale < hScale) {
			canvas.scale(1, hScale/wScale, centerX, centerY);
		} else {
			canvas.scale(wScale/hScale, 1, centerX, centerY);
		}

		canvas.drawText(mText, centerX, baseline, mPaint);
		canvas.restore();
	}

	public Rect getActualRect() {
		Rect rectF = new Rect();
		rectF = PanelUtils.rectFtoRect(getActualRectF(), rectF, 2);
		return rectF;
	}


	/**
	 * Maps mRect through the move and shape matrices but not the view, giving the text's box in
	 * page units.
	 */
	public RectF getActualRectF() {

		RectF rectF = new RectF();

		Matrix changeMat = new Matrix();// 改变矩阵
		Matrix shapeMatrix2 = new Matrix();// 形转矩阵

		changeMat.postConcat(this.getMoveMatrix());

		shapeMatrix2.reset();
		ShapeMatrix matrix = this.getShapeMatrix();
		shapeMatrix2.setTranslate(matrix.offsetX, matrix.offsetY);
		shapeMatrix2.preScale(matrix.scaleX, matrix.scaleY);
		changeMat.postConcat(shapeMatrix2);

		Rect rect = new Rect(mRect);
		PanelUtils.rectToRectF(rect, rectF, 0.0f);
		changeMat.mapRect(rectF);

		return rectF;
	}

	@Override
	public int getColor() {
		return color;
	}

	public String getContent() {
		return mText;
	}

	public String getEditableText() {
		return this.editableText;
	}

	/**
	 * Uses the cScale from the most recent draw.
	 */
	public float getFinalTextSize() {
		return this.textSize * this.cScale;
	}

	public float getScaleTextSize() {
		return scaleTextSize;
	}

	public float getTextSize() {
		return textSize;
	}

	/**
	 * Measures the inked glyph bounds of the current content with a fresh paint at scaleTextSize,
	 * using skew and fake bold for the style flags.
	 */
	public float getTextWidth() {
		String text = getContent();
		Paint paint = new Paint();
		paint.setTextSkewX(this.isTextItalic() ? -0.2f : 0);
		paint.setFakeBoldText(this.isTextBold());
		paint.setUnderlineText(this.isTextUnderline());
		paint.setTextSize(this.getScaleTextSize());
		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		return rect.width();
	}

	public Typeface getTypeface() {
		return Typeface.DEFAULT;
	}

	public String getTextFont() {
		return "";
	}

	public float gethScale() {
		return hScale;
	}

	public float getwScale() {
		return wScale;
	}

	@Override
	public boolean intersect(Rect rect) {
		Rect rectOrg = getActualRect();
		return PanelUtils.isRectImpact(rect, rectOrg);
	}

	@Override
	public boolean intersectRegion(Region region) {
		return false;
	}

	@Override
	public boolean isColorable() {
		return false;
	}

	@Override
	public boolean isImageType() {
		return true;
	}

	/**
	 * Tests the segment against the left, top, right and bottom edges of the page box in turn and
	 * stops at the first hit.
	 */
	@Override
	public boolean isCross(float x0, float y0, float x1, float y1) {
		RectF rectF = getActualRectF();

		boolean ret = PanelUtils.isIntersectLine(x0, y0, x1, y1, rectF.left, rectF.top, rectF.left, rectF.bottom);
		if (ret) {
			return ret;
		}

		ret = PanelUtils.isIntersectLine(x0, y0, x1, y1, rectF.left, rectF.top, rectF.right, rectF.top);

		if (ret) {
			return ret;
		}

		ret = PanelUtils.isIntersectLine(x0, y0, x1, y1, rectF.right, rectF.top, rectF.right, rectF.bottom);

		if (ret) {
			return ret;
		}

		ret = PanelUtils.isIntersectLine(x0, y0, x1, y1, rectF.left, rectF.bottom, rectF.right, rectF.bottom);

		return ret;
	}

	@Override
	public boolean isInRegion(PanelManager panelManager, Region region) {

		// The page box is converted to screen position before it is tested against the region.
		Rect rectF = getActualRect();
		rectF = panelManager.rectToScreenPos(rectF);
		return PanelUtils.regionContainsRect(region, rectF);

	}

	public boolean isTextBold() {
		return textBold;
	}

	public boolean isTextItalic() {
		return textItalic;
	}

	public boolean isTextUnderline() {
		return textUnderline;
	}

	@Override
	public boolean readObject(SerialInput input) throws IOException {
		// Must read in the order writeObject writes: superclass data, content, box, size, colour,
		// three style flags, then a count.
		super.readObject(input);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		// 文本内容
		mText = Utils.readInputStreamString(input);
		Utils.readRect(mRect, input);
		// 获得大小
		byte[] buffer = new byte[4];
		this.textSize = Utils.readInputStreamFloat(input, buffer);
		this.setColor(Utils.readInputStreamInt(input, buffer));
		this.setTextBold(Utils.readInputStreamInt(input, buffer) == 1 ? true : false);
		this.setTextItalic(Utils.readInputStreamInt(input, buffer) == 1 ? true : false);
		this.setTextUnderline(Utils.readInputStreamInt(input, buffer) == 1 ? true : false);
		// A count of -1 means a saved move matrix follows; any other count is the number of shape
		// matrices that follow, after which the move matrix is reset.
		int count = Utils.readInputStreamInt(input, buffer);

		if (count == -1) {
			// 加载保存的移动矩阵
			this.setMoveMatrix(input);
		} else {
			List<ShapeMatrix> matrixList = this.getShapeMatrixs();
			// 加载shapeMatrix
			for (int i = 0; i < count; i++) {
				ShapeMatrix matrix = new ShapeMatrix();
				matrix.readObject(input);
				matrixList.add(matrix);
			}

			this.resetMoveMatrix();
		}

		// Without this, the next draw would replace the loaded content with the empty pending
		// text.
		this.editableText = this.mText;
		return true;
	}

	@Override
	public Rect rect() {
		return getActualRect();
	}

	@Override
	public void setColor(int color) {
		this.color = color;
	}

	public void setScaleTextSize(float scaleTextSize) {
		this.scaleTextSize = scaleTextSize;
	}

	public void setTextBold(boolean isEd) {
		this.textBold = isEd;
	}

	public void setTextItalic(boolean isEd) {
		this.textItalic = isEd;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public void setTextUnderline(boolean isEd) {
		this.textUnderline = isEd;
	}

	public void sethScale(float hScale) {
		this.hScale = hScale;
	}

	public void setwScale(float wScale) {
		this.wScale = wScale;
	}

	@Override
	public void transform(Matrix matrix) {
		// Texts does not support Matrix transform.
	}

	@Override
	public void transform(ShapeMatrix matrix) {
		// Overwrites the current shape matrix with the given values instead of adding a new entry.
		this.getShapeMatrix().set(matrix);
	}

	@Override
	public void undoTransform(ShapeMatrix matrix) {
		super.undoTransform(matrix);
	}

	/**
	 * Scale of the text's own moves (move matrix and shape matrix), without the view.
	 */
	public float getScale() {
		Matrix matrix = new Matrix();
		matrix.postConcat(getMoveMatrix());
		Matrix m = new Matrix();
		ShapeMatrix sm = getShapeMatrix();
		m.setTranslate(sm.offsetX, sm.offsetY);
		m.preScale(sm.scaleX, sm.scaleY);
		matrix.postConcat(m);
		// With both scales 2 the mapped unit radius is 2.
		return matrix.mapRadius(1f);
	}

	/** Extra line spacing; a one-line text has none. */
	public float getSpacingAdd() {
		return 0f;
	}

	public void setSpacingAdd(float spacingAdd) {
	}

	/** Colour under the text (its fill). */
	public int getTextUnderColor() {
		return getFillColor();
	}

	public void setTextUnderColor(int color) {
		setFillColor(color);
	}

	/** Takes the text off its page and redraws where it was. */
	public void doDelete(PanelManager panelManager) {
		if (panelManager == null) {
			return;
		}
		// The box is copied before removal so the area the text leaves can still be redrawn.
		Rect rect = new Rect(rect());
		panelManager.getMaterialManager().removeMaterial(this);
		panelManager.reDrawWidthPadding(rect);
		panelManager.drawScreen();
	}

	/**
	 * 更新相关信息
	 */
	public void updateText(String newText) {
		// Without a manager only the pending content changes; draw picks it up, but mRect keeps
		// its old size.
		this.editableText = newText;
		PanelManager panelManager = getPanelManager();
		if (panelManager != null) {
			this.valid();
			Paint paint = mPaint;
			// Dividing by cScale undoes the scaling from the last setPaint, returning to the
			// unscaled size before remeasuring.
			paint.setTextSize(paint.getTextSize() / cScale);
			this.setScaleTextSize(paint.getTextSize());

			Paint.FontMetrics fm = paint.getFontMetrics();
			int h = (int) (fm.bottom - fm.top);
			// mText must be set before getTextWidth, which measures getContent.
			this.mText = newText;
			Rect rectF = new Rect(0, 0, (int) (this.getTextWidth()), h);
			mRect.set(rectF);
			// The page box of the resized text marks the area to redraw.
			rectF = this.rect();
			panelManager.reDrawWidthPadding(rectF);
		}
	}

	@Override
	public boolean writeObject(SerialOutput output) throws IOException {
		// Written in the order readObject reads.
		super.writeObject(output);
		Utils.writeOutputStreamString(output, mText); // 文本内容

		Utils.writeRect(mRect, output);
		Utils.writeToStream(this.textSize, output);
		Utils.writeToStream(this.getColor(), output);
		Utils.writeToStream(this.isTextBold() ? 1 : 0, output);
		Utils.writeToStream(this.isTextItalic() ? 1 : 0, output);
		Utils.writeToStream(this.isTextUnderline() ? 1 : 0, output);

		int shapeMatrixCount = this.getShapeMatrixs().size();
		// 用负数标识移动矩阵向量
		shapeMatrixCount = -1;
		// readObject treats -1 as the signal to load the move matrix written next instead of a
		// list of shape matrices.
		output.write(Utils.intToByteArray(shapeMatrixCount));
		this.saveMoveMatrix(output);
		return true;
	}

}
