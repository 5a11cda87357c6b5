// Stand-in for HappyBubble's com.xujiaji.happybubble.BubbleDialog (com.xujiaji:happybubble, served by
// no registry): a Dialog that shows its content view inside a BubbleLayout, placed next to a
// clicked view (or point) on the chosen side, with the bubble's look pointing at it.
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class BubbleDialog extends Dialog {

    /** The side of the clicked view the bubble appears on. */
    public enum Position { LEFT, TOP, RIGHT, BOTTOM }

    private BubbleLayout mBubbleLayout;
    private View mContentView;
    private Position mPosition = Position.TOP;
    private Auto mAuto;
    private boolean mTransparentBackground;
    /** Screen rect of the clicked view or point; empty means "no anchor". */
    private final Rect mClickedRect = new Rect();
    private boolean mHasAnchor;
    /** Dialog width and height in pixels (0 = wrap content), and the gap to the clicked view. */
    private int mWidth, mHeight, mMargin;
    /**
     * Screen position of the app window (raw minus window touch position, set by the app); the
     * dialog's window coordinates are taken relative to it.
     */
    public static float offsetX, offsetY;

    public BubbleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public BubbleDialog setBubbleContentView(View view) {
        mContentView = view;
        return this;
    }

    public BubbleDialog setBubbleLayout(BubbleLayout bubbleLayout) {
        mBubbleLayout = bubbleLayout;
        return this;
    }

    /** Removes the dimmed window background behind the bubble. */
    public BubbleDialog setTransParentBackground() {
        mTransparentBackground = true;
        return this;
    }

    /** Anchors the bubble to the on-screen bounds of {@code view}. */
    public BubbleDialog setClickedView(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        mClickedRect.set(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
        mHasAnchor = true;
        return this;
    }

    /** Anchors the bubble to the screen point (x, y). */
    public BubbleDialog setClickedPosition(int x, int y) {
        mClickedRect.set(x, y, x, y);
        mHasAnchor = true;
        return this;
    }

    /** Moves the anchor by (dx, dy) pixels. */
    public BubbleDialog offsetClickedViewLocation(int dx, int dy) {
        mClickedRect.offset(dx, dy);
        return this;
    }

    /** The anchor rect in screen pixels; callers may grow or shrink it before show(). */
    public Rect getClickedRect() {
        return mClickedRect;
    }

    /** Sets the dialog's width and height (0 = wrap content) and its margin from the clicked view. */
    public BubbleDialog setLayout(int width, int height, int margin) {
        mWidth = width;
        mHeight = height;
        mMargin = margin;
        return this;
    }

    public BubbleDialog setPosition(Position position) {
        mPosition = position;
        mAuto = null;
        return this;
    }

    /** Lets the dialog choose, along {@code auto}, the side with more room. */
    public BubbleDialog autoPosition(Auto auto) {
        mAuto = auto;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mBubbleLayout == null) mBubbleLayout = new BubbleLayout(getContext());
        if (mContentView != null && mContentView.getParent() == null) {
            mBubbleLayout.addView(mContentView);
        }
        setContentView(mBubbleLayout);
        Window window = getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (mTransparentBackground) window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (mHasAnchor) place(window);
    }

    private void place(Window window) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int screenW = dm.widthPixels, screenH = dm.heightPixels;
        Position position = mPosition;
        if (mAuto == Auto.UP_AND_DOWN) {
            position = mClickedRect.top > screenH - mClickedRect.bottom ? Position.TOP : Position.BOTTOM;
        } else if (mAuto == Auto.LEFT_AND_RIGHT) {
            position = mClickedRect.left > screenW - mClickedRect.right ? Position.LEFT : Position.RIGHT;
        }
        mPosition = position;
        switch (position) {
            case TOP: mBubbleLayout.setLook(BubbleLayout.Look.BOTTOM); break;
            case BOTTOM: mBubbleLayout.setLook(BubbleLayout.Look.TOP); break;
            case LEFT: mBubbleLayout.setLook(BubbleLayout.Look.RIGHT); break;
            default: mBubbleLayout.setLook(BubbleLayout.Look.LEFT); break;
        }
        mBubbleLayout.measure(mWidth > 0 ? View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(screenW, View.MeasureSpec.AT_MOST),
                mHeight > 0 ? View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(screenH, View.MeasureSpec.AT_MOST));
        int w = mBubbleLayout.getMeasuredWidth(), h = mBubbleLayout.getMeasuredHeight();
        int x, y;
        switch (position) {
            case TOP: x = mClickedRect.centerX() - w / 2; y = mClickedRect.top - h - mMargin; break;
            case BOTTOM: x = mClickedRect.centerX() - w / 2; y = mClickedRect.bottom + mMargin; break;
            case LEFT: x = mClickedRect.left - w - mMargin; y = mClickedRect.centerY() - h / 2; break;
            default: x = mClickedRect.right + mMargin; y = mClickedRect.centerY() - h / 2; break;
        }
        int cx = Math.max(0, Math.min(x, screenW - w));
        int cy = Math.max(0, Math.min(y, screenH - h));
        // Keeps the look pointing at the anchor when the bubble was pushed back on screen.
        if (position == Position.TOP || position == Position.BOTTOM) {
            mBubbleLayout.setLookPosition(mClickedRect.centerX() - cx - mBubbleLayout.getShadowRadius());
        } else {
            mBubbleLayout.setLookPosition(mClickedRect.centerY() - cy - mBubbleLayout.getShadowRadius());
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = cx - (int) offsetX;
        lp.y = cy - (int) offsetY;
        lp.width = mWidth > 0 ? mWidth : ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = mHeight > 0 ? mHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }
}
