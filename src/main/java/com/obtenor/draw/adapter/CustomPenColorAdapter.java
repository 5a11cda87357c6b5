/*
 * RecyclerView adapter that shows one SvgView swatch per integer color. It fills each swatch's
 * path named "path" with the color and marks the swatch at activatedPosition as activated. Clicks
 * and long presses go to an optional MultiItemTypeAdapter.OnItemClickListener, and taps are also
 * reported to SensorsDataAutoTrackHelper. The highlight moves only when rows are rebound after
 * activatedPosition changes.
 */
package com.obtenor.draw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.R;
import com.obtenor.draw.views.SvgView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.List;

public class CustomPenColorAdapter extends RecyclerView.Adapter<CustomPenColorAdapter.ViewHolder> {


    private List<Integer> colors;
    private int layoutId;
    private Context context;
    /**
     * Index of the highlighted swatch, read only in onBindViewHolder, so changing it has no
     * visible effect until the affected rows are rebound. Starts at the first item.
     */
    public int activatedPosition = 0;

    public CustomPenColorAdapter(Context context, int layoutId, List<Integer> colors) {
        this.context = context;
        this.colors = colors;
        this.layoutId = layoutId;
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    public void setOnItemClickListener(MultiItemTypeAdapter.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    protected MultiItemTypeAdapter.OnItemClickListener mOnItemClickListener;


    @Override
    public void onBindViewHolder(final CustomPenColorAdapter.ViewHolder holder, final int position) {
        if (position < 0 || position >= colors.size()) {
            return;
        }
        final SvgView content = holder.content;
        int color = colors.get(position);
        content.setActivated(false);
        content.findRichPathByName("path").setFillColor(color);

        // Activated is set on every bind because holders are recycled and would otherwise keep
        // another row's highlight.
        if(position == activatedPosition) {
            content.setActivated(true);
        } else {
            content.setActivated(false);
        }

        content.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(content, holder, position);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        // The listener's return value decides whether the long press is consumed. Without a
        // listener, false lets the event continue.
        content.setOnLongClickListener(v -> {
            if (null != mOnItemClickListener) {
                return mOnItemClickListener.onItemLongClick(content, holder, position);
            }
            return false;
        });
    }

    @Override
    public CustomPenColorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Overwrites the constructor's context with the parent's before inflating.
        context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new ViewHolder(v);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        SvgView content;

        public ViewHolder(View itemView) {
            super(itemView);
            // The swatch is the child with id color inside the item layout, not the root view as
            // in CircleColorAdapter.
            content = itemView.findViewById(R.id.color);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder holder, int position);

        boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position);
    }
}
