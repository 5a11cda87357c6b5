/*
 * Binds package items to rows that show name, description and price with a currency unit, and
 * reports a tap on a whole row to a listener. The click handler is set once per holder and reads
 * the holder's fields when tapped. It passes the adapter's current type (initially "month"), the
 * last bound item's id and the item itself.
 */
package com.obtenor.paint.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.purchase.model.PackageItem;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.util.ArrayList;
import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageViewHolder>{

    private Context mContext;
    private PanelManager mPanelmanager;
    private String type = "month";
    private OnItemClickListener  mOnItemClickListener = null;
    private List<PackageItem> packages = new ArrayList<>();


    public interface OnItemClickListener{
        void onItemClick(String type, int position, PackageItem packageItem);
    }

    /**
     * Keeps the caller's list by reference; later changes to it show up in the item count and in
     * binding.
     */
    public PackageAdapter(Context context, PanelManager pm, List<PackageItem> packages){
        mPanelmanager = pm;
        mContext = context;
        this.packages = packages;
    }

    @Override
    public int getItemCount() {
        XLog.dbg("get item count = " + packages.size());
        return packages.size();
    }

    public String getType(){
        return type;
    }

    public void setOnItemClickListener(PackageAdapter.OnItemClickListener listener){
        mOnItemClickListener = listener;
    }

    public void setType(String type){
        this.type = type;
    }

    @Override
    public void onBindViewHolder(PackageAdapter.PackageViewHolder holder, int position) {

        // Out-of-range positions and null entries return early without touching the holder's
        // views.
        if(position >= getItemCount()){
            return;
        }

        PackageItem item = packages.get(position);
        if(item == null){
            return;
        }

        holder.nameView.setText(item.getName());

        holder.descriptionView.setText(item.getDescription());

        holder.priceView.setText(item.getPrice() +  mContext.getResources().getString(R.string.yuan));

        // The field named position receives the item's id, not the adapter position, and that id
        // is what the listener gets as its second argument.
        holder.position = item.getId();

        holder.item = item;
    }

    @Override
    public PackageAdapter.PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.package_info_item, parent, false);
        PackageAdapter.PackageViewHolder holder = new PackageAdapter.PackageViewHolder(view);
        return holder;
    }

    class PackageViewHolder extends RecyclerView.ViewHolder{
        TextView nameView;
        TextView descriptionView;
        TextView priceView;

        /**
         * Set by onBindViewHolder; until the first bind, position is 0 and item is null.
         */
        int position = 0;
        PackageItem item;


        public PackageViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.name);
            descriptionView = view.findViewById(R.id.description);
            priceView = view.findViewById(R.id.price);

            view.setOnClickListener(v -> {
                if(mOnItemClickListener != null){
                    mOnItemClickListener.onItemClick(getType(), position, item);
                }
                // Recorded for analytics even when no listener is set.
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            });
        }
    }

}
