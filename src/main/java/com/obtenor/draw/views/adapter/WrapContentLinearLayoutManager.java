package com.obtenor.draw.views.adapter;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.utils.XLog;

/**
 * <p>
 * Description: 线性布局管理器
 * </p>
 */

public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // An IndexOutOfBoundsException in this layout pass is logged and swallowed instead of
        // crashing, as in WrapContentGridLayoutManager.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            XLog.error("Linear IndexOutOfBoundsException", e);
        }
    }
}
