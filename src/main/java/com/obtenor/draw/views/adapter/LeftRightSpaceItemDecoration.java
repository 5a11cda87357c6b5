/*
 * Pads each RecyclerView item on its left and right by a fixed amount and sets no offset above or
 * below.
 */
package com.obtenor.draw.views.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LeftRightSpaceItemDecoration extends RecyclerView.ItemDecoration {
    int mSpace = 0;

    public LeftRightSpaceItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.left = outRect.right = mSpace;
        // Vertical offsets are set to zero, so items touch vertically unless their own layout adds
        // margins.
        outRect.top = outRect.bottom = 0;
    }
}
