/*
 * Shows thumbnails of the pages in PanelManager's recycle store, and a tap restores the chosen
 * page and reloads the list. Each bind allocates a preview-sized bitmap, stores it in the holder
 * immediately and fills it on a background thread. The UI-thread callback sets it on the view only
 * while the holder still references that exact bitmap, which makes an out-of-date render harmless.
 */
package com.obtenor.draw.views.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.Utils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class RecycleAdapter extends RecyclerView.Adapter<RecycleAdapter.RecycleHolder> {

    private PanelManager mPanelmanager;
    private Context mContext;
    private ImageView mEmptyImageView = null;

    public RecycleAdapter(Context context, PanelManager panelmanager) {
        mPanelmanager = panelmanager;
        mContext = context;
    }

    @Override
    public int getItemCount() {
        // Positions index the recycle store, not the live page list.
        return mPanelmanager.getPageManager().recycledPageCount();
    }

    @Override
    public void onBindViewHolder(RecycleHolder holder, final int position) {
        holder.pageIndex = position;

        if (null != holder.imageView) {
            int screenWidth = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_width);
            int screenHeight = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_height);
            // Each bind draws into its own bitmap at the fixed preview size, and only the result of
            // the holder's latest bind is shown.
            final Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
            // Storing the bitmap before rendering makes it the holder's token for its latest bind.
            // A rebind stores a different bitmap, and the earlier render's callback then fails the
            // identity check.
            holder.bitmap = bitmap;
            Utils.runInNewThread(x -> {
                mPanelmanager.getPageRecycleBitmap(position, bitmap, screenWidth, screenHeight);
                Utils.runInUIThread(y -> {
                    if (holder.bitmap == bitmap) {
                        holder.imageView.setImageBitmap(bitmap);
                    }
                });
            });
            if (0 == position) {
                mEmptyImageView = holder.imageView;
            }
        }
    }

    @Override
    public RecycleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecycleHolder(LayoutInflater.from(mContext).inflate(R.layout.preview_item, parent, false));
    }

    class RecycleHolder extends RecyclerView.ViewHolder {
        ImageView imageView = null;
        int pageIndex = 0;
        Bitmap bitmap = null;

        public RecycleHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image_view);

            // The handler reads pageIndex at tap time, which is the position from the holder's
            // latest bind.
            itemView.setOnClickListener(v -> onItemClicked(v));
        }

        @SensorsDataInstrumented
        private void onItemClicked(View v) {
            // 从回收站恢复页面
            if (mContext instanceof BaseActivity) {
                // A restore can shift every remaining position in the recycle store, so all rows
                // are rebound. It runs only when the context is a BaseActivity.
                mPanelmanager.restorePageFromRecyle(pageIndex);
                notifyDataSetChanged();
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    }
}
