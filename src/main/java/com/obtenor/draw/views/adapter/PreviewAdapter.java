/*
 * Renders a thumbnail for every PanelManager page and lets a tap switch the hosting BaseActivity
 * to that page. Each bind draws the page with getSuitBitmap at the fixed preview size on a
 * background thread and posts the result to the UI thread. There the result is dropped if the
 * holder has since been bound to another position. A bitmap shown in a holder belongs to that
 * holder and is recycled when the next one replaces it.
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

public class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PreviewHolder> {

    private PanelManager mPanelmanager;
    private Context mContext;

    public PreviewAdapter(Context context, PanelManager panelmanager) {
        mPanelmanager = panelmanager;
        mContext = context;
    }

    @Override
    public int getItemCount() {
        // The count is read live from PanelManager, so page insertions and removals need a
        // matching notify call on this adapter.
        return mPanelmanager.pageCount();
    }

    @Override
    public void onBindViewHolder(PreviewHolder holder, final int position) {
        if (null != holder.imageView) {

            int screenWidth = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_width);
            int screenHeight = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_height);

            // Set before the render is launched, so the callback can compare it with the position
            // this render was started for.
            holder.pageIndex = position;
            Utils.runInNewThread(x -> {
                Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                mPanelmanager.getSuitBitmap(position, bitmap, screenWidth, screenHeight, true, true);
                Utils.runInUIThread(y-> {
                    // For example, a render for position 5 finishing after the holder was rebound
                    // to position 9 frees its bitmap rather than showing the wrong page.
                    if (holder.pageIndex != position) {
                        bitmap.recycle();
                        return;
                    }
                    // Swapping before recycling keeps the view from ever drawing a recycled
                    // bitmap.
                    Bitmap oldBitmap = holder.bitmap;
                    holder.imageView.setImageBitmap(bitmap);
                    if (null != oldBitmap && !oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                    }
                    holder.bitmap = bitmap;
                });
            });
        }
    }

    @Override
    public PreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PreviewHolder(LayoutInflater.from(mContext).inflate(R.layout.preview_item, parent, false));
    }

    class PreviewHolder extends RecyclerView.ViewHolder {
        ImageView imageView = null;
        int pageIndex = 0;
        Bitmap bitmap = null;

        public PreviewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image_view);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // 更新选中状态
                    if (mContext instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) mContext;
                        // The previous index is captured before setPage. Notifying both rows moves
                        // the selection, for example from row 0 to row 2.
                        int oldIndex = baseActivity.getPageIndex();
                        baseActivity.setPage(pageIndex);

                        notifyItemChanged(oldIndex);
                        outerAdapter().notifyItemChanged(pageIndex);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }

        /**
         * Returns the enclosing adapter, which is the one both notify calls above reach.
         */
        final PreviewAdapter outerAdapter() {
            return PreviewAdapter.this;
        }
    }
}
