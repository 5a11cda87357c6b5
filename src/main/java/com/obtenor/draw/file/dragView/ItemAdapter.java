/*
 * Shows a drag-sortable list of note and folder paths, kept by DragItemAdapter as mItemList, with
 * a name, an optional path, a favourite toggle, a selection marker and a thumbnail per row.
 * Folders get a folder icon. Notes get a preview rendered on a background thread through
 * PanelManager and cached under BaseActivity.NOTE_THUMB, keyed by the note's date. Each row's
 * itemView tag holds its bound path, so a late load for a recycled row is dropped. isShow and
 * isShowCollect are read only at bind, so changes appear only when rows are rebound. Clicks go to
 * the OnItemClickListener with the holder and its current adapter position.
 */
package com.obtenor.draw.file.dragView;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.Utils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.List;

public class ItemAdapter extends DragItemAdapter<String, ItemAdapter.ViewHolder> {
    private Context context;
    private boolean tile;
    private PanelManager mPanelManager;
    // -2: selection hidden, -1: selection shown with nothing selected, otherwise the selected position
    private int isShow = -2;
    /**
     * When true, rows show the favourite toggle, activated for notes whose NoteInfo.favor is set.
     */
    private boolean isShowCollect = true;

    private int mLayoutId;
    private int mGrabHandleId;
    /**
     * Passed to each ViewHolder's base constructor, together with the grab handle id.
     */
    private boolean mDragOnLongPress;
    private OnItemClickListener mOnItemClickListener;

    public ItemAdapter(PanelManager panelManager, List<String> list, int layoutId, int grabHandleId, boolean dragOnLongPress, boolean tile) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        // Used for Glide loads and for reading preview dimensions.
        context = panelManager.getContext();
        this.tile = tile;
        mPanelManager = panelManager;
        // The list is held by the base class and read here as mItemList.
        setItemList(list);
    }

    /**
     * Both Glide caches are skipped, so a preview file rewritten under the same name is read
     * again.
     */
    private void showPicture(final ViewHolder holder, final String itemPath, final String imagePath) {
        if (context == null || imagePath == null || holder == null)
            return;

        // A holder rebound meanwhile (its tag then holds another path) is left to its new item.
        Utils.runInUIThread(ignored -> {
            if (itemPath.equals(holder.itemView.getTag()))
                Glide.with(context).load(imagePath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.imageView);
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }


    public void showCollectView(boolean isShowCollect) {
        this.isShowCollect = isShowCollect;
    }

    /**
     * Takes the values described at isShow; it does not notify, so the caller has to refresh the
     * rows.
     */
    public void showSelectView(int index) {
        isShow = index;
    }

    @Override
    public ItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The base class binds its drag state before this method's own work.
        super.onBindViewHolder(holder, position);
        // Positions outside the current list are ignored.
        if (position < 0 || position >= mItemList.size()) return;
        String iVal = mItemList.get(position);
        NoteInfo noteInfo = mPanelManager.getNoteInfo(iVal);
        // Without NoteInfo, the method returns before any view or listener is updated for this
        // row.
        if (noteInfo == null)
            return;

        if (isShowCollect) {
            holder.collectLayout.setVisibility(View.VISIBLE);
            if (noteInfo.favor)
                holder.collect.setActivated(true);
            else
                holder.collect.setActivated(false);
        } else {
            holder.collectLayout.setVisibility(View.GONE);
        }
        // The tag is set before the background task starts, so showPicture can compare against it.
        holder.itemView.setTag(mItemList.get(position));

        if (!tile)
            holder.mPath.setText(iVal);

        // Glide.clear cancels any load still running into this image view, so a note thumbnail
        // cannot later replace the folder icon.
        if (new File(iVal).isDirectory()) {
            Glide.clear(holder.imageView);
            holder.imageView.setImageResource(R.drawable.ic_folder);
            holder.mName.setText(noteInfo.getName(iVal));
        } else {
            holder.mName.setText(noteInfo.getName(iVal));
            Utils.runInNewThread(ignored -> {
                try {
                    // The cache key is the note's date; for example, a date of 42 gives the file
                    // NOTE_THUMB + "42".
                    holder.cacheName = noteInfo.date + "";
                    // The task keeps its own copy of the path, so a rebind that rewrites
                    // holder.cachePath does not redirect it.
                    String cachePath = holder.cachePath = BaseActivity.NOTE_THUMB + noteInfo.date;
                    File file = new File(cachePath);
                    // A cached file is reused only if it was modified after the note's date;
                    // otherwise the preview is rendered and the file rewritten.
                    if (file.exists() && file.lastModified() > noteInfo.date)
                        showPicture(holder, iVal, cachePath);
                    else {
                        int pageWidth = NoteInfo.A4_Page.width;
                        int pageHeight = NoteInfo.A4_Page.height;
                        // Each render draws into a bitmap of its own, as a holder rebound meanwhile
                        // starts another. The height dimension comes before the width.
                        Bitmap bitmap = mPanelManager.getNotePreview(iVal, null,
                                context.getResources().getDimensionPixelOffset(R.dimen.preview_height),
                                context.getResources().getDimensionPixelOffset(R.dimen.preview_width), pageWidth, pageHeight);

                        // The bitmap is recycled only after it has been written.
                        if (BitmapUtils.saveBitmapToFile(bitmap, cachePath)) {
                            showPicture(holder, iVal, cachePath);
                            bitmap.recycle();
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            });
        }

        // For example, with isShow at 3, every row shows the selection layout, but only row 3
        // shows icSelect and an activated selectView.
        if (isShow == -1) {
            holder.selectLayout.setVisibility(View.VISIBLE);
            holder.icSelect.setVisibility(View.GONE);
            holder.selectView.setActivated(false);
        } else if (isShow == -2){
            holder.selectLayout.setVisibility(View.GONE);
        }else {
            holder.selectLayout.setVisibility(View.VISIBLE);
            if (isShow == position) {
                holder.icSelect.setVisibility(View.VISIBLE);
                holder.selectView.setActivated(true);
            } else {
                holder.icSelect.setVisibility(View.GONE);
                holder.selectView.setActivated(false);
            }
        }

        // Listeners are reattached on every bind, so each one carries this bind's holder, and
        // reports the holder's position at the time of the click, as a drag moves rows without a
        // bind. Each does nothing when no listener is set.
        holder.selectLayout.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onSelectClick(holder, holder.getAdapterPosition());
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        holder.collectLayout.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onCollectClick(holder, holder.getAdapterPosition());
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClicked(holder, holder.getAdapterPosition());
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    /**
     * Ids come from the item's path, so an item keeps its id when it moves to another position.
     */
    @Override
    public long getUniqueItemId(int position) {
        // Equal paths give equal ids, because the id is the hash of the path string.
        return mItemList.get(position).hashCode();
    }

    /**
     * An inner class, because its constructor reads mGrabHandleId and mDragOnLongPress from the
     * adapter.
     */
    public class ViewHolder extends DragItemAdapter.ViewHolder {

        TextView mName;
        TextView mPath;
        ImageView imageView;
        Bitmap bitmap = null;
        ImageView icSelect = null;

        RelativeLayout selectLayout = null;
        RelativeLayout selectView = null;
        RelativeLayout itemLayout = null;

        LinearLayout collectLayout = null;
        ImageView collect = null;

        String cacheName = "";
        String cachePath = "";

        ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mName = itemView.findViewById(R.id.text_file_name);
            mPath = itemView.findViewById(R.id.text_file_path);
            imageView = itemView.findViewById(R.id.image_file_image);
            icSelect = itemView.findViewById(R.id.ic_select);
            collect = itemView.findViewById(R.id.collect);
            collectLayout = itemView.findViewById(R.id.collect_layout);
            selectLayout = itemView.findViewById(R.id.select);
            selectView = itemView.findViewById(R.id.select_view);
            itemLayout = itemView.findViewById(R.id.note_item);
        }

        /**
         * Reports the long click as handled and does nothing else.
         */
        @Override
        public boolean onItemLongClicked(View view) {
            return true;
        }

        /**
         * Left empty; taps on a row are handled by the itemLayout listener set in
         * onBindViewHolder.
         */
        @Override
        public void onItemClicked(View view) {
        }
    }

    /**
     * The position comes from getAdapterPosition, which can be RecyclerView.NO_POSITION while the
     * holder has no current position.
     */
    public interface OnItemClickListener {
        void onSelectClick(ItemAdapter.ViewHolder holder, int position);

        void onCollectClick(ItemAdapter.ViewHolder holder, int position);

        void onItemClicked(ItemAdapter.ViewHolder holder, int position);
    }

}
