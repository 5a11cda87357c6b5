/*
 * RecyclerView adapter for a path breadcrumb. Each PathData becomes a row showing its path text,
 * activated when selector is 1, with a back arrow on every row except the last. A click records
 * the tapped label in view and forwards the view and position to an optional OnItemClickListener.
 * It also reports the tap to SensorsDataAutoTrackHelper.
 */
package com.obtenor.draw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.util.List;

public class PathNavigationAdapter extends RecyclerView.Adapter<PathNavigationAdapter.PathViewHolder> {
    /**
     * Holds the label most recently bound as selected or clicked.
     */
    private View view;
    private OnItemClickListener listener = null;
    private List<PathData> list;
    private Context context;

    public static class PathData {
        // 0 代表未选中 1代表选中
        public int selector;
        public String path;
    }

    public PathNavigationAdapter(List<PathData> data) {
        list = data;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PathViewHolder holder, int i) {
        holder.dirName.setText(list.get(i).path);
        // Any selector value other than 1 deactivates the label, so a recycled row loses an
        // earlier highlight.
        if (1 == list.get(i).selector) {
            holder.dirName.setActivated(true);
            view = holder.dirName;
        } else
            holder.dirName.setActivated(false);
        // Example: with three entries, rows 0 and 1 show the arrow and row 2 hides it.
        if (i == list.size() - 1) {
            holder.imageBack.setVisibility(View.GONE);
        } else
            holder.imageBack.setVisibility(View.VISIBLE);

        // The position captured at bind time is passed to the listener unchanged.
        holder.dirName.setOnClickListener(v -> {
            view = holder.dirName;
            if (listener != null) {
                listener.onItemClick(v, i);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
    }

    @Override
    public PathViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.path_select_item, parent, false);
        return new PathViewHolder(view);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class PathViewHolder extends RecyclerView.ViewHolder {
        ImageView imageBack;
        TextView dirName;

        public PathViewHolder(View itemView) {
            super(itemView);

            imageBack = itemView.findViewById(R.id.image_back_to_parent);
            dirName = itemView.findViewById(R.id.dir_name);
        }
    }
}
