// Stand-in for CircleMenu's com.hitomi.cmlibrary.CircleMenu (Hitomis CircleMenu, served by no
// registry): a round menu button that is either opened or closed; it draws its centre button.
package com.hitomi.cmlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleMenu extends View {

    private boolean opened;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleMenu(Context context) {
        this(context, null);
    }

    public CircleMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.GRAY);
    }

    public boolean isOpened() {
        return opened;
    }

    public void openMenu() {
        opened = true;
        invalidate();
    }

    public void closeMenu() {
        opened = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / (opened ? 2f : 4f);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
    }
}
