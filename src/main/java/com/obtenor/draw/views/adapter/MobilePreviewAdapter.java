/*
 * Shows a strip of thumbnails of the PanelManager's pages for the mobile layout. Each row has a
 * page number, a highlight on the current page and a "more" button that is hidden in PDF mode. The
 * thumbnail orientation depends on the screen shape and the page mode. Rendering goes through one
 * of three PanelManager calls (PDF preview, fixed-page preview or getScreenBitmap) on a background
 * thread. A result is kept only if the holder is still bound to the same position, and it replaces
 * and recycles the previous bitmap. Row taps and "more" taps both switch the BaseActivity's page
 * and rebind the old and new rows. A "more" tap first reports the position to the listener.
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
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.utils.Utils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class MobilePreviewAdapter extends RecyclerView.Adapter<MobilePreviewAdapter.MobilePreviewHolder> {

    private PanelManager mPanelmanager;
    private Context mContext;
    /**
     * Receives "more" taps. It must be set before any "more" button can be tapped, because
     * onMoreClicked calls it directly.
     */
    private OnItemClickListener listener;

    public MobilePreviewAdapter(Context context, PanelManager panelmanager) {
        mPanelmanager = panelmanager;
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return mPanelmanager.pageCount();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(MobilePreviewHolder holder, final int position) {
        holder.pageIndex = position;
        if (null != holder.imageView) {

            int width = 0;
            int height = 0;
            // The screen size here only decides whether the thumbnail is portrait or landscape. It
            // is not used as the bitmap size.
            int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
            int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;

            // Portrait screens and fixed-page mode swap the two preview dimensions. For example,
            // with preview_image_width 160 and preview_image_height 90, these cases render 90×160,
            // and landscape screens render 160×90.
            if (screenHeight > screenWidth || mPanelmanager.isFixedPageMode()) {
                width = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_height);
                height = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_width);
            } else {
                width = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_width);
                height = mContext.getResources().getDimensionPixelSize(R.dimen.preview_image_height);
            }

            // Copied into final locals because the lambda may capture only effectively final
            // variables, and width and height are assigned in two branches.
            final int bmpW = width;
            final int bmpH = height;

            Utils.runInNewThread(x -> {
                Bitmap bitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);

                // If the page is null, no UI update is posted and the holder keeps whatever
                // thumbnail it showed before.
                Page thePage = mPanelmanager.getPage(position);
                if (null != thePage) {
                    // PDF mode is checked before fixed-page mode. Pages in neither mode are drawn
                    // through getScreenBitmap.
                    if (mPanelmanager.isPdfPageMode()) {
                        mPanelmanager.getPdfPagePreview(mPanelmanager.getDocument(thePage), mPanelmanager.getNoteInfo(), thePage, position, null, bitmap, bmpW, bmpH);
                    } else if (mPanelmanager.isFixedPageMode()) {
                        mPanelmanager.getPagePreview(thePage, position, bitmap, bmpW, bmpH);
                    } else {
                        mPanelmanager.getScreenBitmap(position, bitmap, bmpW, bmpH);
                    }
                    Utils.runInUIThread(y -> {
                        // Same staleness rule as elsewhere: a render finished after the holder
                        // moved to another position is freed instead of shown.
                        if (holder.pageIndex != position) {
                            bitmap.recycle();
                            return;
                        }
                        // The new bitmap is shown before the old one is recycled, so the view
                        // never points at a recycled bitmap.
                        Bitmap oldBitmap = holder.bitmap;
                        holder.imageView.setImageBitmap(bitmap);
                        if (null != oldBitmap && !oldBitmap.isRecycled()) {
                            oldBitmap.recycle();
                        }
                        holder.bitmap = bitmap;
                    });
                }
            });
        }

        if (null != holder.pageNumber) {
            holder.pageNumber.setText(String.format("%d", position + 1));
        }

        // Set in both branches because reused holders keep their previous selected flag.
        if (position == mPanelmanager.getCurrentPageIndex()) {
            holder.imageViewLayout.setSelected(true);
        } else {
            holder.imageViewLayout.setSelected(false);
        }

        // Reapplied on every bind so a reused row picks up the current mode.
        holder.moreAction.setVisibility(mPanelmanager.isPdfPageMode() ? View.GONE : View.VISIBLE);
    }

    @Override
    public MobilePreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MobilePreviewHolder(LayoutInflater.from(mContext).inflate(R.layout.mobile_preview_item, parent, false));
    }

    /**
     * Does nothing beyond the default. A holder's bitmap stays with it until a later render
     * replaces and recycles it.
     */
    @Override
    public void onViewRecycled(MobilePreviewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Ties one row's views to the page it was last bound to and the bitmap it currently displays.
     */
    class MobilePreviewHolder extends RecyclerView.ViewHolder {
        ImageView imageView = null;
        ImageView moreAction = null;
        TextView pageNumber = null;
        int pageIndex = 0;
        Bitmap bitmap = null;

        RelativeLayout previewItem;
        RelativeLayout imageViewLayout;

        public MobilePreviewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image_view);
            moreAction = itemView.findViewById(R.id.more_action);
            pageNumber = itemView.findViewById(R.id.page_number_view);
            previewItem = itemView.findViewById(R.id.preview_item);
            imageViewLayout = itemView.findViewById(R.id.image_view_layout);

            itemView.setOnClickListener(v -> onItemClicked(v));
            // mobile_preview_item has to provide more_action, because it is used here and in every
            // bind without a null check.
            moreAction.setOnClickListener(v -> onMoreClicked(v));
        }

        @SensorsDataInstrumented
        private void onItemClicked(View v) {
            // 更新选中状态
            if (mContext instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) mContext;
                // The old index is read before setPage so both the previously and newly selected
                // rows are refreshed. For example, moving from page 1 to page 4 rebinds rows 1 and
                // 4.
                int oldIndex = baseActivity.getPageIndex();
                baseActivity.setPage(pageIndex);

                notifyItemChanged(oldIndex);
                notifyItemChanged(pageIndex);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }

        @SensorsDataInstrumented
        private void onMoreClicked(View v) {
            // The listener runs before the page switch, so when it is called the activity still
            // reports the previously selected page.
            listener.onItemClick(v, pageIndex);
            // 更新选中状态
            if (mContext instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) mContext;
                int oldIndex = baseActivity.getPageIndex();
                baseActivity.setPage(pageIndex);

                notifyItemChanged(oldIndex);
                notifyItemChanged(pageIndex);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    }

    /**
     * 自定义监听接口
     */
    public interface OnItemClickListener {
        /**
         * item 中的更多操作项
         *
         * @param view     点击的 View
         * @param position 点击的位置
         */
        void onItemClick(View view, int position);
    }
}
