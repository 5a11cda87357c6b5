/*
 * Gives every RecyclerView item the same offset on all four sides, so two neighbouring items end
 * up separated by twice the configured space.
 */
package com.obtenor.draw.views.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BothSpaceItemDecoration extends RecyclerView.ItemDecoration  {
    int mSpace = 0;

    public BothSpaceItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Offsets are in pixels and each item adds its own. With a space of 8, adjacent items sit
        // 16 apart.
        outRect.left = mSpace;
        outRect.right = mSpace;
        outRect.bottom = mSpace;
        outRect.top = mSpace;
    }
}
