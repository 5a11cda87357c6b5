/*
 * Gives every item the same spacing above and below and none at the sides.
 */
package com.obtenor.draw.views.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    int mSpace = 0;

    public SpaceItemDecoration(int space) {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.left = 0;
        outRect.right = 0;
        // Both edges get mSpace, so two neighbouring items end up 2 × mSpace apart; for example, a
        // space of 4 leaves an 8-pixel gap.
        outRect.bottom = mSpace;
        outRect.top = mSpace;
    }
}
