/*
 * RecyclerView adapter listing purchasable PackageItem entries, each with its name, description,
 * and price plus a localized currency suffix. Each bind attaches a fresh click handler to the buy
 * button. That handler passes the item's own type, id and object to the OnItemClickListener and
 * reports the tap to SensorsDataAutoTrackHelper.
 */
package com.obtenor.draw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import com.obtenor.paint.purchase.model.PackageItem;

import java.util.ArrayList;
import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageViewHolder> {
    private PanelManager mPanelmanager;
    /**
     * Read through getType and changed through setType. Buy clicks pass packageItem.getType()
     * instead, so this value never reaches the listener from this adapter.
     */
    private String type = "month";
    private OnItemClickListener mOnItemClickListener = null;
    private List<PackageItem> packages = new ArrayList<>();
    private Context mContext;

    public PackageAdapter(Context context, PanelManager panelManager, List<PackageItem> pkgs) {
        mPanelmanager = panelManager;
        mContext = context;
        packages = pkgs;
    }

    @Override
    public int getItemCount() {
        XLog.dbg("get item count = " + packages.size());
        return packages.size();
    }

    public String getType() {
        return type;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void onBindViewHolder(PackageViewHolder holder, int i) {
        int count = getItemCount();
        // An index at or past the list size leaves the holder as it was.
        if (i >= count) {
            return;
        }

        PackageItem packageItem = packages.get(i);
        // A null entry returns early, so a recycled holder keeps its previous row's text and buy
        // handler.
        if (packageItem == null) {
            return;
        }
        holder.name.setText(packageItem.getName());
        holder.description.setText(packageItem.getDescription());
        holder.price.setText(packageItem.getPrice() + mContext.getResources().getString(R.string.yuan));
        // Despite its name, the holder's position field stores the package id, not the adapter
        // position.
        holder.position = packageItem.getId();
        holder.bean = packageItem;

        // The handler captures packageItem directly, so a click reports the item bound at that
        // time. Replacing the handler on every bind stops a recycled holder from reporting its
        // earlier row.
        holder.buyButton.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(packageItem.getType(), packageItem.getId(), packageItem);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
    }

    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new PackageViewHolder(LayoutInflater.from(mContext).inflate(R.layout.package_item, viewGroup, false));
    }


    class PackageViewHolder extends RecyclerView.ViewHolder {

        TextView name;

        TextView description;

        TextView price;

        Button buyButton;

        int position;

        PackageItem bean;


        public PackageViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.package_name);
            description = itemView.findViewById(R.id.package_description);
            price = itemView.findViewById(R.id.package_price);
            buyButton = itemView.findViewById(R.id.buy);
        }
    }

    public interface OnItemClickListener {
        /**
         * buyId receives the package id.
         */
        void onItemClick(String type, int buyId, PackageItem item);
    }
}
