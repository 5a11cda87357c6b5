/*
 * Draws tick marks on top of a standard seek bar and reports taps on them. Ticks are held as
 * TickData entries whose location is a fraction of the track length. onMeasure caches padding,
 * height and max, which drawTicks and onTouchEvent then use to turn each fraction into an x
 * position. A tick is hidden while the thumb's progress position lies within its half-width. A tap
 * that moves under 8 px near a tick goes to the listener instead of the seek bar. Adding, removing
 * or replacing ticks creates the paint and requests a redraw.
 */
package com.obtenor.draw.record;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.obtenor.draw.R;
import com.obtenor.draw.skin.SkinManager;

import java.util.ArrayList;
import java.util.List;

/**
 * describe: 带刻度的seekbar
 */

public class TickSeekBar extends AppCompatSeekBar {

    /**
     * Full tick height in pixels. Only the two-argument constructor reads the attributes, so this
     * and the width stay 0 with the other constructors.
     */
    private int mTickHeight;
    private int mTickWidth;
    /**
     * Created lazily by initPaint. drawTicks draws nothing while it is null, so ticks appear only
     * after addTick, removeTick or setTicks has run.
     */
    private Paint mStockPaint;
    private List<TickData> mTickDataList = new ArrayList<>();
    /**
     * These four fields are cached in initSeekBarInfo during onMeasure and hold 0 until the first
     * measure pass.
     */
    private int mPaddingLeft;
    private int mMeasureHeight;
    private float mTrackY;
    private int mMaxProgress;

    public TickSeekBar(Context context) {
        super(context);
    }

    public TickSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TickSeekBar);
        // tickWidth is the tick's half-width. Both default to 2 when the attribute is absent.
        mTickWidth = a.getInt(R.styleable.TickSeekBar_tickWidth, 2);
        mTickHeight = a.getInt(R.styleable.TickSeekBar_tickHeight, 2);
        a.recycle();
    }

    public TickSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initPaint() {
        if (mStockPaint == null) {
            mStockPaint = new Paint();
        }
        mStockPaint.setAntiAlias(true);
    }

    /**
     * 设置刻度列表
     */
    private void initTickLocation(List<TickData> list) {
        if (mTickDataList == null) {
            mTickDataList = new ArrayList<>();
        } else if (mTickDataList != list) {
            // A different previous list is emptied, not just dropped. A list passed to an earlier setTicks
            // call is therefore cleared too.
            mTickDataList.clear();
        }
        mTickDataList = list;
    }

    /**
     * 刻度起始位置
     */
    private void initSeekBarInfo() {
        mMeasureHeight = getMeasuredHeight();
        mPaddingLeft = getPaddingLeft();
        mTrackY = getPaddingTop();
        mMaxProgress = getMax();
    }

    private int getSeekBarLength() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * 添加刻度
     */
    public boolean addTick(TickData tickData) {
        for (int i = 0; i < mTickDataList.size(); i++) {
            TickData tick = mTickDataList.get(i);
            // Locations within 0.01 of an existing tick count as duplicates. For example, 0.50 is
            // rejected when 0.505 is present, and the method returns false without redrawing.
            if (Math.abs(tick.getLocation() - tickData.getLocation()) <= 0.01) {
                return false;
            }
        }
        mTickDataList.add(tickData);
        initPaint();
        invalidate();
        return true;
    }

    public void updateTick(TickData tickData) {
        for (int i = 0; i < mTickDataList.size(); i++) {
            TickData tick = mTickDataList.get(i);
            // Matches the first tick less than 0.01 away and copies value and color into it. The
            // existing location is kept, and no redraw is requested.
            if (Math.abs(tickData.getLocation() - tick.getLocation()) < 0.01) {
                tick.setValue(tickData.getValue());
                tick.setColor(tickData.getColor());
                return;
            }
        }
    }

    /**
     * 清除刻度
     */
    public void clearTick() {
        mTickDataList.clear();
    }

    /**
     * 移除刻度
     */
    public void removeTick(TickData tickData) {
        // TickData does not override equals, so only the same instance is removed.
        mTickDataList.remove(tickData);
        initPaint();
        invalidate();
    }

    public void setTicks(ArrayList<TickData> list) {
        initPaint();
        initTickLocation(list);
        invalidate();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        initSeekBarInfo();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawTicks(canvas);
    }

    private void drawTicks(Canvas canvas) {
        if (mTickDataList == null || mTickDataList.size() == 0) return;
        for (int i = 0; i < mTickDataList.size(); i++) {
            TickData data = mTickDataList.get(i);
            // Converts the fraction to pixels: with a 200 px track, location 0.25 and left padding
            // 10, the tick centre is at 60.
            float xTicker = getSeekBarLength() * data.getLocation() + mPaddingLeft;
            int progress = getProgress();
            // A max of 0 ends the whole pass, so no ticks are drawn at all.
            if (mMaxProgress == 0) {
                return;
            }
            // Uses integer arithmetic before the padding is added: progress 33 of 100 on a 200 px
            // track gives 66.
            float xProgress = getSeekBarLength() * progress / mMaxProgress + getPaddingLeft();
            // Skips the tick while the thumb's progress position falls strictly inside its
            // half-width band, for example 58 to 62 for centre 60 and width 2.
            if (xProgress > xTicker - mTickWidth && xProgress < xTicker + mTickWidth) {
                continue;
            }
            // Top edge of a tick centred vertically in the view: padding top 0, height 40 and tick
            // height 2 give a tick spanning 19 to 21.
            float trackCenter = mTrackY + (float) mMeasureHeight / 2 - (float) mTickHeight / 2;
            RectF rectF = new RectF(xTicker - mTickWidth, trackCenter, xTicker + mTickWidth, trackCenter + (float) mTickHeight);
            if (mStockPaint != null) {
                // A color of -1 is the unset default and selects the current theme color.
                if (data.getColor() != -1) {
                    mStockPaint.setColor(data.getColor());
                } else {
                    mStockPaint.setColor(SkinManager.Companion.getThemeColor(getContext()));
                }
                canvas.drawRoundRect(rectF, 10, 10, mStockPaint);
            }
        }
    }

    private float downX;
    private float downY;
    private OnTickClickedListener onTickClickedListener;

    public void setOnTickClickedListener(OnTickClickedListener onTickClickedListener) {
        this.onTickClickedListener = onTickClickedListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                int dx = (int) Math.abs(event.getX() - downX);
                int dy = (int) Math.abs(event.getY() - downY);
                // Only a press that moves under 8 px on both axes counts as a tap. Drags fall
                // through to normal seeking.
                if (dx < 8 && dy < 8) {
                    for (int i = 0; i < mTickDataList.size(); i++) {
                        TickData data = mTickDataList.get(i);
                        float xTicker = getSeekBarLength() * data.getLocation() + mPaddingLeft;
                        // The hit zone is twice as wide as the drawn tick, the centre plus or
                        // minus 2 times the half-width. The first tick whose zone contains the
                        // down position wins.
                        if (downX > xTicker - mTickWidth * 2 && downX < xTicker + mTickWidth * 2) {
                            if (onTickClickedListener != null) {
                                // Passes the raw screen coordinates of the release point. The
                                // event is consumed only when a listener is set; otherwise the
                                // seek bar handles it.
                                onTickClickedListener.onTickClicked((int) event.getRawX(), (int) event.getRawY(), data);
                                return true;
                            }
                        }
                    }
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    public interface OnTickClickedListener {
        void onTickClicked(int x, int y, TickData data);
    }

    public static class TickData {

        /**
         * Fraction of the track length: 0 is the left end and 1 the right end of the padded track.
         */
        private float location;
        /**
         * -1 means the tick has no color of its own, and drawTicks uses the theme color instead.
         */
        private int color = -1;
        private Object value;
        private String info;

        public int getColor() {
            return color;
        }

        public String getInfo() {
            return info;
        }

        public float getLocation() {
            return location;
        }

        public Object getValue() {
            return value;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public void setLocation(float location) {
            this.location = location;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public TickData(float location, Object value) {
            this.location = location;
            this.value = value;
        }

        public TickData(float location, Object value, int color) {
            this.location = location;
            this.color = color;
            this.value = value;
        }

        public TickData() {
        }
    }
}
