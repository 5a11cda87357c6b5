/*
 * Sets spacing around items in a grid. Every item gets the configured top and bottom, mRight on
 * the right and mLeft on the left. The exception is an item whose adapter position is a multiple
 * of spanCount: it gets no right margin, and only half of mLeft when spanCount is 2 or less.
 */
package com.obtenor.draw.views.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * <p>
 * Description: 道具的栅格布局其间距
 * </p>
 */

public class SideSpaceItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Callers must set this to the grid's span count. With 1, every item takes the multiple
     * branch. With 0, the modulo throws ArithmeticException.
     */
    public int spanCount = 1;

    public int mLeft = 0;
    public int mRight = 0;
    public int mTop = 0;
    public int mBottom = 0;

    public SideSpaceItemDecoration(int left, int top, int right, int bottom) {
        mLeft = left;
        mRight = right;
        mTop = top;
        mBottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int column = parent.getLayoutManager().getPosition(view);

        outRect.right = mRight;
        outRect.bottom = mBottom;
        outRect.top = mTop;
        // Example with spanCount 2 and mLeft 20: positions 0, 2 and 4 get left 10 and right 0,
        // while positions 1 and 3 get left 20 and right mRight.
        if(column % spanCount == 0) {
            if(spanCount <= 2)
                outRect.left = mLeft / 2;
            else
                outRect.left = mLeft;
        }
        else {
            outRect.left = mLeft;
        }

        if(column % spanCount == 0)
            outRect.right = 0;
    }
}
