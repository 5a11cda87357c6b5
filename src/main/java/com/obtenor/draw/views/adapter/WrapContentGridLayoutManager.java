/*
 * Grid layout manager whose right-to-left mode comes from a flag instead of the view's layout
 * direction. It also survives IndexOutOfBoundsException during child layout by logging it through
 * XLog instead of letting it propagate. isLayoutRTL reads isRightLayout whenever the grid lays
 * out, so setRightLayout takes effect on the next layout pass.
 */
package com.obtenor.draw.views.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.utils.XLog;

/**
 * <p>
 * Description: 栅格布局管理器
 * </p>
 */

public class WrapContentGridLayoutManager extends GridLayoutManager {
    /**
     * The default is false, so items run left to right whatever direction the locale or view
     * declares.
     */
    private boolean isRightLayout = false;

    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public WrapContentGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WrapContentGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * Replaces the view's own direction check with the flag held here.
     */
    @Override
    protected boolean isLayoutRTL() {
        return isRightLayout;
    }

    public boolean isRightLayout() {
        return isRightLayout;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A caught exception is logged and not rethrown, so that layout pass simply stops where it
        // failed.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            XLog.error("Grid IndexOutOfBoundsException", e);
        }
    }

    public void setRightLayout(boolean rightLayout) {
        isRightLayout = rightLayout;
    }
}
