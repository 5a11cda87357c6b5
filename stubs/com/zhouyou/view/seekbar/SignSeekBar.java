// Stand-in for SignSeekBar's com.zhouyou.view.seekbar.SignSeekBar (com.zhouyou:signseekbar, served by
// no registry): a horizontal seek bar with a min/max range that draws its track and thumb, moves
// the thumb on drag and reports the progress to its OnProgressChangedListener.
package com.zhouyou.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignSeekBar extends View {

    /** Progress callbacks; fromUser is true for changes made by touch. */
    public interface OnProgressChangedListener {
        void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    private float min = 0f;
    private float max = 100f;
    private float progress = 0f;
    private int trackColor = Color.LTGRAY;
    private int secondTrackColor = Color.DKGRAY;
    private int thumbColor = Color.DKGRAY;
    private boolean touchToSeek;
    private boolean dragging;
    private OnProgressChangedListener onProgressChangedListener;
    private final SignConfigBuilder configBuilder = new SignConfigBuilder(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float trackSize;
    private final float thumbRadius;

    public SignSeekBar(Context context) {
        this(context, null);
    }

    public SignSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float d = context.getResources().getDisplayMetrics().density;
        trackSize = 2 * d;
        thumbRadius = 8 * d;
        fillBuilder();
    }

    private void fillBuilder() {
        configBuilder.min = min;
        configBuilder.max = max;
        configBuilder.progress = progress;
        configBuilder.trackColor = trackColor;
        configBuilder.secondTrackColor = secondTrackColor;
        configBuilder.thumbColor = thumbColor;
        configBuilder.touchToSeek = touchToSeek;
    }

    void config(SignConfigBuilder b) {
        min = b.min;
        max = Math.max(b.max, b.min);
        progress = clamp(b.progress);
        trackColor = b.trackColor;
        secondTrackColor = b.secondTrackColor;
        thumbColor = b.thumbColor;
        touchToSeek = b.touchToSeek;
        fillBuilder();
        invalidate();
        notifyChanged(false);
    }

    /** Builder holding the current settings; change it and call build(). */
    public SignConfigBuilder getConfigBuilder() {
        fillBuilder();
        return configBuilder;
    }

    public OnProgressChangedListener getOnProgressChangedListener() {
        return onProgressChangedListener;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.onProgressChangedListener = listener;
    }

    public float getMin() { return min; }
    public float getMax() { return max; }

    public int getProgress() { return Math.round(progress); }

    public float getProgressFloat() { return progress; }

    public void setProgress(float progress) {
        this.progress = clamp(progress);
        configBuilder.progress = this.progress;
        invalidate();
        notifyChanged(false);
    }

    private float clamp(float p) {
        return Math.max(min, Math.min(max, p));
    }

    private void notifyChanged(boolean fromUser) {
        if (onProgressChangedListener != null) {
            onProgressChangedListener.onProgressChanged(this, getProgress(), progress, fromUser);
            if (!dragging) onProgressChangedListener.getProgressOnFinally(this, getProgress(), progress, fromUser);
        }
    }

    private float left() { return getPaddingLeft() + thumbRadius; }
    private float right() { return getWidth() - getPaddingRight() - thumbRadius; }

    private float thumbX() {
        float range = max - min;
        float f = range <= 0 ? 0f : (progress - min) / range;
        return left() + (right() - left()) * f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = Math.round(thumbRadius * 2 + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float tx = thumbX();
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(trackSize);
        paint.setColor(isEnabled() ? trackColor : Color.LTGRAY);
        canvas.drawLine(tx, cy, right(), cy, paint);
        paint.setColor(secondTrackColor);
        canvas.drawLine(left(), cy, tx, cy, paint);
        paint.setColor(thumbColor);
        canvas.drawCircle(tx, cy, dragging ? thumbRadius : thumbRadius * 0.75f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!touchToSeek && Math.abs(event.getX() - thumbX()) > thumbRadius * 2) return false;
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) moveTo(event.getX());
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                moveTo(event.getX());
                dragging = false;
                invalidate();
                if (onProgressChangedListener != null) {
                    onProgressChangedListener.getProgressOnActionUp(this, getProgress(), progress);
                    onProgressChangedListener.getProgressOnFinally(this, getProgress(), progress, true);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float x) {
        float w = right() - left();
        float f = w <= 0 ? 0f : Math.max(0f, Math.min(1f, (x - left()) / w));
        float p = min + (max - min) * f;
        if (p != progress) {
            progress = p;
            configBuilder.progress = p;
            invalidate();
            notifyChanged(true);
        }
    }
}
