/*
 * A LinearLayoutManager whose constructors pass straight to the superclass and whose layout pass
 * catches any Exception thrown by the normal layout, prints its stack trace and returns instead of
 * rethrowing it.
 */
package com.obtenor.draw.layer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LayerLayoutManager extends LinearLayoutManager {

    public LayerLayoutManager(Context context) {
        super(context);
    }

    public LayerLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public LayerLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Errors are not rethrown, so the RecyclerView's layout call returns normally.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
