/*
 * Renders a RecyclerView list of background-type items, each inflated from bg_type_item and drawn
 * by a NoteBackgroundView tinted with one shared color. Callers set two pieces of state from
 * outside: the active position and the background color. onBindViewHolder reads both on every
 * bind, and the setters do not notify the adapter, so callers must trigger a rebind after changing
 * them. Clicks go to an optional OnItemClickListener with the holder's current adapter position,
 * and are then reported to the analytics tracker.
 */
package com.obtenor.draw.colorpicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.R;
import com.obtenor.draw.colorpicker.model.BgTypeItem;
import com.obtenor.draw.views.NoteBackgroundView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

public class BgTypeAdapter extends RecyclerView.Adapter<BgTypeAdapter.BgTypeViewHolder> {

    private List<BgTypeItem> bgTypeItems = new ArrayList<>();
    /**
     * Defaults to 0, so the first row shows as selected until a caller sets another position.
     */
    private int activePosition = 0;
    /**
     * Starts at 0 and is applied to every row, both through setColor and as the view background.
     */
    private int bgcolor;

    public BgTypeAdapter(Context context, int layoutId, List<BgTypeItem> bgTypeItems) {
        this.mContext = context;
        // The list reference is kept as given, so later changes to it show up in getItemCount and
        // binding.
        this.bgTypeItems = bgTypeItems;
    }

    public int getActivePosition() {
        return activePosition;
    }

    public int getBgColor() {
        return bgcolor;
    }

    @Override
    public int getItemCount() {
        return bgTypeItems.size();
    }

    public void setActivePosition(int i) {
        activePosition = i;
    }

    public void setBgColor(int i) {
        bgcolor = i;
    }

    private Context mContext;

    protected OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(BgTypeViewHolder viewHolder, int position) {
        // Guards against a bind position beyond the current list size, which would otherwise throw
        // on get.
        if (position >= getItemCount()) {
            return;
        }

        final BgTypeViewHolder holder = viewHolder;
        // A new listener is attached on each bind and captures the holder. The position is read at
        // click time, so it reflects moves made since the row was bound.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                if (BgTypeAdapter.this.mOnItemClickListener != null) {
                    int adapterPosition = holder.getAdapterPosition();
                    BgTypeAdapter.this.mOnItemClickListener.onItemClick(view, holder, adapterPosition);
                }
                // Tracking runs whether or not a listener is set.
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        BgTypeItem datas = this.bgTypeItems.get(position);
        // A null entry keeps the click listener but leaves the content and selection from whatever
        // the recycled view last showed.
        if (datas == null) {
            return;
        }

        viewHolder.bgTypeView.setBgTypeItem(datas);

        viewHolder.bgTypeView.setColor(bgcolor);
        viewHolder.bgTypeView.setBackgroundColor(bgcolor);

        // Selection is shown through the root layout's selected state. With activePosition 2, only
        // row 2 is marked. Every other row is cleared explicitly so a recycled view does not keep
        // an old highlight.
        RelativeLayout relativeLayout = viewHolder.itemView.findViewById(R.id.root);
        if (relativeLayout != null) {
            if (this.activePosition == position) {
                relativeLayout.setSelected(true);
            } else {
                relativeLayout.setSelected(false);
            }
        }
    }

    @Override
    public BgTypeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new BgTypeViewHolder(LayoutInflater.from(this.mContext).inflate(R.layout.bg_type_item, viewGroup, false));
    }

    class BgTypeViewHolder extends RecyclerView.ViewHolder {
        NoteBackgroundView bgTypeView;

        public BgTypeViewHolder(View view) {
            super(view);
            bgTypeView = view.findViewById(R.id.bg_type_view);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder holder, int position);
    }
}
