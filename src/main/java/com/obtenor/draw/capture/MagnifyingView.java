/*
 * Colour-picker magnifier that overlays a target view. attach puts the target and this view, both
 * filling the space, into a new FrameLayout, and installs a touch listener that calls
 * magnifyRegion on down and move. On each draw while magnifying, the target is rendered into an
 * offscreen bitmap made during layout. The pixel at the touch point plus the offset becomes the
 * picked colour, which is stored in snapColor and sent to the listener. A ring in that colour is
 * drawn, and then the bitmap is drawn scaled around the touch point, clipped to a circle and
 * crossed by dashed lines. stopMagnifying clears the overlay; the size setters take dp.
 */
package com.obtenor.draw.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtenor.paint.utils.Utils;

public final class MagnifyingView extends View {

	//颜色监听器
	interface MagnifyingListener{
		/**
		 * Both callbacks are fired from onDraw on every frame drawn while magnifying, not only
		 * when the value changes.
		 */
		void onPositionChanged(int x, int y);
		void onColorChanged(int color);
	}
	
	private TextView colorValueView = null;
	
	private MagnifyingListener positionChangedListener;
	private static final int DEFAULT_BORDER_COLOR = Color.parseColor("#e11b75bf");
	private static final int DEFAULT_BORDER_WIDTH = 10;
	/**
	 * In dp; dpToPx converts it to pixels for mCircleRadius.
	 */
	public static final int DEFAULT_CIRCLE_RADIUS = 50;
	private static final float DEFAULT_SCALE = 2.0f;

	private boolean mIsMagnifyingEnabled = false;
	private boolean mIsMagnifying = false;
	private float mScale = DEFAULT_SCALE;

	private int mCircleRadius = dpToPx(DEFAULT_CIRCLE_RADIUS);
	private int mBorderColor = DEFAULT_BORDER_COLOR;
	private int mBorderWidth = dpToPx(DEFAULT_BORDER_WIDTH);
	private int mOffsetX = 0;
	private int mOffsetY = 0;

	private View mAttachedView;
	private int mPosX;
	private int mPosY;

	private Canvas mCanvas;
	private Bitmap mBitmap; 

	private Path mClippingPath;
	private Paint mBorderPaint;

	public MagnifyingView(Context context) {
		super(context);
		initialize(context);
	}

	public MagnifyingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	@TargetApi(11)
	private void disableHardwareAccelerationWhenNecessary() {
		// clipPath, used in onDraw, is not supported by hardware-accelerated canvases before API
		// 18, so those versions draw in software.
		if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 18) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	private int dpToPx(int dp) {
		// applyDimension returns a float that the cast truncates; for example, 50 dp at density
		// 2.625 is 131.25, which becomes 131 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private void initialize(Context context) {
		mClippingPath = new Path();
		mBorderPaint = new Paint();
		mBorderPaint.setColor(mBorderColor);
		mBorderPaint.setAntiAlias(true);
				
		disableHardwareAccelerationWhenNecessary();
	}

	/**
	 * A null target turns magnifying off and drops the reference. A non-null target whose parent
	 * is not a ViewGroup is stored, but gets no touch listener and no wrapping.
	 */
	public void attach(View target) {
		if (target == null) {
			enableMagnifying(false);
			mIsMagnifying = false;
		}
		mAttachedView = target;
		if (target != null) {
			ViewParent parent = target.getParent();
			if (parent instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) parent;

				int index = group.indexOfChild(mAttachedView);
				FrameLayout frame = new FrameLayout(mAttachedView.getContext());
				// The target has to leave its parent before it can be added to the frame, because
				// addView throws IllegalStateException for a view that already has a parent. The
				// frame takes the target's old index and layout params.
				group.removeView(mAttachedView);
				group.addView(frame, index, mAttachedView.getLayoutParams());
				frame.addView(mAttachedView, new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				frame.addView(this, new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				enableMagnifying(true);
			}
		} else {
			enableMagnifying(false);
		}
	}

	public void enableMagnifying(boolean enabled) {
		mIsMagnifyingEnabled = enabled; 
		if (mAttachedView != null) {
			if (enabled) {
				// Each call installs a new listener, replacing any touch listener already on the
				// target.
				mAttachedView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// DOWN and MOVE fall through to UP's return true, so all three are
						// consumed. UP does not stop magnifying; the owner must call
						// stopMagnifying. Any other action, such as CANCEL, returns false.
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
							case MotionEvent.ACTION_MOVE:
								magnifyRegion((int)event.getX(), (int)event.getY());
							case MotionEvent.ACTION_UP:
								return true;								
						}
						return false;
					}
				});
			} else {
				mAttachedView.setOnTouchListener(null);
			}
		}
	}

	public int getBorderHeight() {
		return mBorderWidth;
	}

	public int getCircleRadius() {
		return mCircleRadius;
	}

	public int getOffsetX() {
		return mOffsetX;
	}
	public int getOffsetY() {
		return mOffsetY;
	}
	
	public int getPosX() {
		return mPosX;
	}
	
	public int getPosY() {
		return mPosY;
	}
	
	public float getScale() {
		return mScale;
	}

	private int snapColor = Color.WHITE;
	public int getSnapColor() {
		return snapColor;
	}
	
	public void magnifyRegion(int x, int y) {
		mIsMagnifying = true;
		mPosX = x;
		mPosY = y;
		mClippingPath.reset();
		// The radius is divided by the scale because the clip is applied after canvas.scale around
		// the touch point. For example, a radius of 131 px at scale 2 gives a 65.5 px path, which
		// appears 131 px wide after scaling.
		mClippingPath.addCircle(mPosX, mPosY, mCircleRadius / mScale, Path.Direction.CCW);		
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mIsMagnifying) {
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
			if(positionChangedListener !=null)
			positionChangedListener.onPositionChanged(mPosX, mPosY);
			// The attached view is redrawn into mBitmap on every frame; mBitmap exists only after
			// a layout with nonzero size. The touch point plus the offset is clamped to the
			// bitmap before the pixel is read.
			mAttachedView.draw(mCanvas);
			float thin = Utils.dpiTopixel(this.getContext(), 1);
			int color = mBitmap.getPixel(Math.max(0, Math.min(mPosX + mOffsetX, mBitmap.getWidth() - 1)),
					Math.max(0, Math.min(mPosY + mOffsetY, mBitmap.getHeight() - 1)));
			// The ring's stroke is centred at radius + border/2, so it fills the band from radius
			// to radius + border; for example, radius 131 with border 26 fills 131 to 157.
			mBorderPaint.setColor(color);
			mBorderPaint.setStrokeWidth(mBorderWidth);
			mBorderPaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(mPosX + mOffsetX, mPosY + mOffsetY, mCircleRadius + mBorderWidth / 2, mBorderPaint);
			
			Paint inside = new Paint();
			inside.setColor(Color.WHITE);
			inside.setStyle(Paint.Style.STROKE);
			inside.setStrokeWidth(thin);
			// A one-dp white outline drawn at the ring's outer edge.
			canvas.drawCircle(mPosX + mOffsetX, mPosY + mOffsetY, mCircleRadius + mBorderWidth, inside);

			float r = mCircleRadius;
			// side is the same Paint object as inside, so the black colour and dash effect apply
			// only to draws after the white outline.
			Paint side = inside;
			side.setColor(Color.BLACK);
			// Dashes are 2 dp on and 3 dp off, repeated, with a phase of 1.
			float dashPaths[] = {thin+thin, thin+thin*2, thin+thin, thin+thin*2};
			PathEffect effects = new DashPathEffect(dashPaths, 1);
			side.setPathEffect(effects);
			snapColor = color;
			if(positionChangedListener !=null)
			positionChangedListener.onColorChanged(color);
			// Order matters: translate by the offset, then scale around the touch point, then clip
			// with the path built in unscaled coordinates. The bitmap region around the touch
			// point then appears magnified at the touch point plus the offset. Each crosshair
			// half-length r becomes r × scale on screen and is cut off by the clip at
			// mCircleRadius.
			canvas.translate(mOffsetX, mOffsetY);
			canvas.scale(mScale, mScale, mPosX, mPosY);
			canvas.clipPath(mClippingPath);
			canvas.drawBitmap(mBitmap, 0, 0, null);
			canvas.drawLine(mPosX - r, mPosY, mPosX + r, mPosY, side);
			canvas.drawLine(mPosX, mPosY - r, mPosX, mPosY + r, side);

		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The bitmap is created at the first layout with nonzero size and recreated when the
		// size changes.
		if ((mBitmap == null || mBitmap.getWidth() != getWidth() || mBitmap.getHeight() != getHeight())
				&& (right - left) != 0 && (top - bottom) !=0) {
			if (mBitmap != null) {
				mBitmap.recycle();
			}
			// getWidth and getHeight already equal the new bounds when onLayout runs.
			mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	public void setBorderColor(int color) {
		mBorderColor = color;
		mBorderPaint.setColor(color);
	}
	public void setBorderWidth(int width) {
		// Only negative values fall back to the default; zero is accepted.
		if (width < 0) {
			mBorderWidth = dpToPx(DEFAULT_BORDER_WIDTH);
		} else {
			mBorderWidth = dpToPx(width);
		}
	}
	public void setCircleRadius(int radius) {
		if (radius < 0) {
			mCircleRadius = dpToPx(DEFAULT_CIRCLE_RADIUS);
		} else {
			mCircleRadius = dpToPx(radius);
		}
	}
	public void setOffset(int x, int y) {
		// Offsets are given in dp and stored in pixels.
		mOffsetX = dpToPx(x);
		mOffsetY = dpToPx(y);		
	}
	public void setPositionChangedListener(MagnifyingListener colorListener) {
		this.positionChangedListener = colorListener;
	}
	public void setScale(float scale) {
		// Zero or negative scales fall back to DEFAULT_SCALE of 2.
		if (scale <= 0.0) {
			mScale = DEFAULT_SCALE;
		} else {
			mScale = scale;
		}
	}
	
	public void stopMagnifying() {
		// onDraw then draws nothing, but the touch listener stays on, so the next touch starts
		// magnifying again.
		mIsMagnifying = false;
		invalidate();
	}
}
