package com.obtenor.draw.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the meeting board's fill colour as a dot (selection menu). The dot has a thin grey ring so
 * white stays visible.
 */
public class MeetPenWidth extends View {
    private int penColor = Color.BLACK;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MeetPenWidth(Context context) {
        super(context);
    }

    public MeetPenWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeetPenWidth(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getPenColor() {
        return penColor;
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = (getWidth() + getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f;
        float ring = getResources().getDisplayMetrics().density;
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - ring;
        if (radius <= 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(penColor);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ring);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, paint);
    }
}
