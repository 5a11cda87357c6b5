/*
 * Shows one thumbnail per PanelManager page, with a one-based page number, a highlight on the
 * current page and a delete control. Each bind renders the page into a new bitmap on a background
 * thread and posts it to the UI thread. There the holder's pageIndex decides whether the result is
 * still wanted. Tapping a row asks the hosting BaseActivity to switch pages and rebinds the old
 * and new rows so the highlight moves. Tapping delete forwards the bound position to the
 * registered OnItemClickListener.
 */
package com.obtenor.draw.views.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.views.RoundAngleImageView;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.Utils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class MeetPreviewAdapter extends RecyclerView.Adapter<MeetPreviewAdapter.MeetPreviewHolder> {

    private PanelManager mPanelmanager;
    private Context mContext;
    /**
     * Receives delete taps. It must be set through setOnItemClickListener before any delete tap
     * reaches the handler, because the handler calls it directly.
     */
    private OnItemClickListener listener;

    public MeetPreviewAdapter(Context context, PanelManager panelmanager) {
        mPanelmanager = panelmanager;
        mContext = context;
    }

    @Override
    public int getItemCount() {
        // The item count is read live from PanelManager, so the adapter has to be notified
        // whenever pages are added or removed there.
        return mPanelmanager.pageCount();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(MeetPreviewHolder holder, final int position) {
        // Recorded before the render starts, so renders begun by earlier binds of this reused
        // holder can detect that they are stale.
        holder.pageIndex = position;
        if (null != holder.imageView) {

            // The thumbnail size comes from fixed dimension resources, not from the screen or the
            // page.
            int screenWidth = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_width);
            int screenHeight = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_height);

            // The drawing runs off the UI thread, and only the view update is posted back to it.
            Utils.runInNewThread(x -> {
                Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                mPanelmanager.getSuitBitmap(position, bitmap, screenWidth, screenHeight, true, true);
                Utils.runInUIThread(y-> {
                    // Handles a holder rebound while this render ran. For example, a holder bound
                    // to page 2 is scrolled and rebound to page 7. When page 2's render finishes,
                    // pageIndex is 7, so the page-2 bitmap is freed and not shown.
                    if (holder.pageIndex != position) {
                        bitmap.recycle();
                        return;
                    }
                    // The new bitmap is set on the view before the previous one is recycled, so
                    // the view never draws a recycled bitmap.
                    Bitmap oldBitmap = holder.bitmap;
                    holder.imageView.setImageBitmap(bitmap);
                    if (null != oldBitmap && !oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                    }
                    holder.bitmap = bitmap;
                });
            });
        }

        if (null != holder.deletePanel) {
            // A new listener replaces the old one on each bind and reports the position captured
            // at that bind.
            holder.deletePanel.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    listener.onItemClick(v, position);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }

        if (null != holder.pageNumber) {
            // Positions are zero-based but shown one-based: position 0 displays "1".
            holder.pageNumber.setText(String.format("%d", position + 1));
        }

        // Both states are set explicitly because a reused holder keeps the selected flag from the
        // page it showed before.
        if (position == mPanelmanager.getCurrentPageIndex()) {
            holder.selectedState.setSelected(true);
        } else {
            holder.selectedState.setSelected(false);
        }
    }

    @Override
    public MeetPreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MeetPreviewHolder(LayoutInflater.from(mContext).inflate(R.layout.meet_preview_item, parent, false));
    }

    /**
     * Holds one row's views, the page the row is bound to and the bitmap it currently shows. That
     * bitmap is recycled once a newer render replaces it.
     */
    class MeetPreviewHolder extends RecyclerView.ViewHolder {
        RoundAngleImageView imageView = null;
        ImageView deletePanel = null;
        TextView pageNumber = null;
        int pageIndex = 0;
        Bitmap bitmap = null;

        RelativeLayout previewItem;
        RelativeLayout selectedState;

        public MeetPreviewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image_view);
            deletePanel = itemView.findViewById(R.id.delete_panel);
            pageNumber = itemView.findViewById(R.id.page_number);
            previewItem = itemView.findViewById(R.id.preview_item);
            selectedState = itemView.findViewById(R.id.selected_state);

            // The handler reads pageIndex at tap time, so it acts on the page the holder was most
            // recently bound to.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // 更新选中状态
                    if (mContext instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) mContext;
                        // The old index is read before setPage so that both the previously
                        // selected row and the new one are rebound. For example, if page 0 is
                        // current and page 3 is tapped, rows 0 and 3 are refreshed.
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
         * Returns the enclosing adapter. Both notify calls above reach this same adapter.
         */
        final MeetPreviewAdapter outerAdapter() {
            return MeetPreviewAdapter.this;
        }
    }

    /**
     * 自定义监听接口
     */
    public interface OnItemClickListener {
        /**
         * item 中的删除项
         *
         * @param view     点击的 View
         * @param position 点击的位置
         */
        void onItemClick(View view, int position);
    }
}
