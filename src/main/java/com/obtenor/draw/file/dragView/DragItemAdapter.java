package com.obtenor.draw.file.dragView;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of list adapters whose rows can be dragged: holds the items, gives each row a stable id
 * (getUniqueItemId), and routes row clicks and long clicks to the holder. A row's grab handle
 * (grabHandleId, or the whole row) starts a drag with a long press when dragOnLongPress is set.
 */
public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected List<T> mItemList = new ArrayList<>();

    public DragItemAdapter() {
        setHasStableIds(true);
    }

    public void setItemList(List<T> itemList) {
        mItemList = itemList != null ? itemList : new ArrayList<>();
        notifyDataSetChanged();
    }

    public List<T> getItemList() {
        return mItemList;
    }

    public abstract long getUniqueItemId(int position);

    @Override
    public long getItemId(int position) {
        return getUniqueItemId(position);
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.mItemId = getItemId(position);
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public View mGrabView;
        public long mItemId;

        public ViewHolder(final View itemView, int grabHandleId, boolean dragOnLongPress) {
            super(itemView);
            mGrabView = itemView.findViewById(grabHandleId);
            if (mGrabView == null) {
                mGrabView = itemView;
            }
            itemView.setOnClickListener(this::onItemClicked);
            if (mGrabView != itemView || !dragOnLongPress) {
                itemView.setOnLongClickListener(this::onItemLongClicked);
            }
        }

        public void onItemClicked(View view) {
        }

        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
