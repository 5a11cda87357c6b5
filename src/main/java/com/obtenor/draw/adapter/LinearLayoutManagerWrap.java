/*
 * LinearLayoutManager that catches an IndexOutOfBoundsException thrown while laying out children
 * and logs it through XLog instead of letting it propagate. The other constructors and overrides
 * simply delegate to the superclass.
 */
package com.obtenor.draw.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.utils.XLog;

public class LinearLayoutManagerWrap extends LinearLayoutManager {

    public LinearLayoutManagerWrap(Context context) {
        super(context);
    }

    public LinearLayoutManagerWrap(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }


    public LinearLayoutManagerWrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            XLog.error("LinearLayoutManagerWrap", e);
        }
    }

    /**
     * Only delegates to the superclass, so the behavior matches LinearLayoutManager.
     */
    @Override
    public void removeAndRecycleViewAt(int index, RecyclerView.Recycler recycler) {
        super.removeAndRecycleViewAt(index, recycler);
    }
}
