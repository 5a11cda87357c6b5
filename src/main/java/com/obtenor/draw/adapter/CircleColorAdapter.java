/*
 * RecyclerView adapter that shows one SvgView per ColorItem and styles each one through
 * NoteBaseActivity.Companion.activedPenView with the item's color. Taps and long presses on a
 * swatch go to a MultiItemTypeAdapter.OnItemClickListener set through setOnItemClickListener. Each
 * tap is also reported to SensorsDataAutoTrackHelper. The list is kept by reference, so edits to
 * it show only after the usual RecyclerView notify calls.
 */
package com.obtenor.draw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.draw.colorpicker.model.ColorItem;
import com.obtenor.draw.views.SvgView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.List;

public class CircleColorAdapter extends RecyclerView.Adapter<CircleColorAdapter.ViewHolder> {


    private List<ColorItem> colorItemList;
    private int layoutId;
    private Context context;

    public CircleColorAdapter(Context context, int layoutId, List<ColorItem> colorItemList) {
        this.context = context;
        this.colorItemList = colorItemList;
        this.layoutId = layoutId;
    }

    @Override
    public int getItemCount() {
        return colorItemList.size();
    }

    /**
     * Takes MultiItemTypeAdapter.OnItemClickListener, not the nested OnItemClickListener declared below.
     */
    public void setOnItemClickListener(MultiItemTypeAdapter.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Null until setOnItemClickListener is called. The bound handlers read it at click time, so a
     * listener set after binding still receives events.
     */
    protected MultiItemTypeAdapter.OnItemClickListener mOnItemClickListener;

    @Override
    public void onBindViewHolder(final CircleColorAdapter.ViewHolder holder, final int position) {
        // An out-of-range position leaves the holder unchanged.
        if (position < 0 || position >= colorItemList.size())
            return;
        final SvgView content = holder.content;
        ColorItem item = colorItemList.get(position);
        NoteBaseActivity.Companion.activedPenView(context.getResources(), content, item.getColor());

        // The listener receives the swatch view, the holder and the position captured when this
        // row was bound.
        content.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(content, holder, position);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        content.setOnLongClickListener(v -> {
            if (null != mOnItemClickListener) {
                // Returning the listener's result lets it decide whether the long press is
                // consumed. With no listener, false lets the event continue.
                return mOnItemClickListener.onItemLongClick(content, holder, position);
            }
            return false;
        });
    }

    @Override
    public CircleColorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Replaces the constructor's context with the parent's, and that context is the one later
        // used for resources in onBindViewHolder.
        context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new ViewHolder(v);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        SvgView content;

        public ViewHolder(View itemView) {
            super(itemView);
            // The inflated root itself must be an SvgView, or this cast throws ClassCastException.
            content = (SvgView) itemView;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder holder, int position);

        boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position);
    }
}
