package com.obtenor.meetingpad.file.selector.adapter;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The path bar of the file browsers: one item per folder of the path; the selected one is bold.
 */
public class PathAdapter extends RecyclerView.Adapter<PathAdapter.ViewHolder> {

    /** One folder of the path; selected is 1 for the folder shown. */
    public static class DirItem {
        public String name = "";
        public int selected = 0;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }

    private final List<DirItem> items;
    private OnItemClickListener onItemClickListener;
    /** The item of the folder listed now, or -1. */
    public int selectedPosition = -1;

    public PathAdapter(List<DirItem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                parent.getResources().getDisplayMetrics());
        text.setPadding(padding, padding, padding, padding);
        return new ViewHolder(text);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DirItem item = items.get(position);
        boolean current = item.selected == 1 || position == selectedPosition;
        holder.text.setText(position == 0 ? item.name : "> " + item.name);
        holder.text.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.text.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
