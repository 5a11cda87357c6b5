/*
 * Binds FileInfo entries to RecyclerView rows, showing a folder icon or a note whose preview
 * bitmap is rendered off the UI thread by the PanelManager. Two adapter-wide settings, changed
 * through showCollectView and showSelectView, decide whether each row shows its collect toggle and
 * its selection area. Taps on those two areas go to the registered OnItemClickListener with the
 * holder and the position the row was bound at.
 */
package com.obtenor.draw.file.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obtenor.draw.R;
import com.obtenor.meetingpad.data.file.model.FileInfo;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.Utils;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class NoteListAdapter extends CommonAdapter<FileInfo> {

    /**
     * These are reassigned on every bind, so they hold the views of the most recently bound row,
     * not of any particular item.
     */
    private RelativeLayout selectLayout = null;
    private LinearLayout collectLayout = null;
    private ImageView collect = null;

    private OnItemClickListener mOnItemClickListener;

    /**
     * Selection mode: -2 hides the selection area, -1 shows it with every row unchecked, and any
     * other value checks only the row at that position.
     */
    private int isShow = -2;
    private boolean isShowCollect = true;
    private PanelManager mPanelManager;
    private Context context;

    /**
     * When true, convert never sets the path text.
     */
    private boolean tile = false;

    public NoteListAdapter(Context context, int layoutResId, List<FileInfo> datas, boolean tile, PanelManager panelManager) {
        super(context, layoutResId, datas);
        this.context = context;
        this.tile = tile;
        mPanelManager = panelManager;
    }


    @Override
    protected void convert(final ViewHolder holder, final FileInfo fileInfo, final int position) {

        collect = (ImageView) holder.getView(R.id.collect);
        collectLayout = (LinearLayout) holder.getView(R.id.collect_layout);

        // The collect icon's activated state mirrors the item's collected flag.
        if (isShowCollect) {
            collectLayout.setVisibility(View.VISIBLE);
            if (fileInfo.isCollected()) {
                collect.setActivated(true);
            } else {
                collect.setActivated(false);
            }
        } else {
            collectLayout.setVisibility(View.GONE);
        }

        if (!tile) {
            holder.setText(R.id.text_file_path, fileInfo.getPath());
        }


        int type = fileInfo.getType();
        // The tag records which item this image view now shows, for the check made when the
        // preview arrives.
        holder.getView(R.id.image_file_image).setTag(R.id.image_file_image, fileInfo);
        // 2: folder
        if (type == 2) {
            holder.setImageResource(R.id.image_file_image, R.mipmap.ic_file_tab_category);
            holder.setText(R.id.text_file_name, fileInfo.getName());
        }

        // 7: note, shown without its file extension
        if (type == 7) {
            holder.setImageResource(R.id.image_file_image, R.drawable.ic_note);
            // Drops the last four characters; an 11-character name shows its first 7.
            holder.setText(R.id.text_file_name, fileInfo.getName().substring(0, fileInfo.getName().length() - 4));
            // The preview is rendered on a new thread, and the bitmap is then posted to the UI
            // thread, where the view is changed.
            Utils.runInNewThread((obj) -> {
                try {
                    Bitmap bitmap = mPanelManager.getNotePreview(fileInfo.getPath(),
                            null,
                            this.context.getResources().getDimensionPixelOffset(R.dimen.preview_height), this.context.getResources().getDimensionPixelOffset(R.dimen.preview_width),
                            mPanelManager.getWidth(),
                            mPanelManager.getHeight());

                    // 放在主线程
                    Utils.runInUIThread((test2) -> {
                        // Identity check: if the view was recycled and rebound to another item
                        // while rendering ran, its tag differs and the stale bitmap is discarded.
                        if (holder.getView(R.id.image_file_image).getTag(R.id.image_file_image) == fileInfo) {
                            holder.setImageBitmap(R.id.image_file_image, bitmap);
                        }
                    });
                } catch (Exception e) {
                    // On failure the row keeps the note icon set above.
                    e.printStackTrace();
                }
            });


        }

        selectLayout = (RelativeLayout) holder.getView(R.id.select);
        if (isShow == -1) {
            selectLayout.setVisibility(View.VISIBLE);
            holder.getView(R.id.ic_select).setVisibility(View.GONE);
            holder.getView(R.id.select_view).setActivated(false);
        } else if (isShow == -2) {
            selectLayout.setVisibility(View.GONE);
        } else {
            selectLayout.setVisibility(View.VISIBLE);
            // After showSelectView(3), only row 3 shows the check icon and an activated select
            // view.
            if (isShow == position) {
                holder.getView(R.id.ic_select).setVisibility(View.VISIBLE);
                holder.getView(R.id.select_view).setActivated(true);
            } else {
                holder.getView(R.id.ic_select).setVisibility(View.GONE);
                holder.getView(R.id.select_view).setActivated(false);
            }
        }

        // The listener is replaced on each bind and reports the position captured at that bind.
        selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onSelectClick(holder, position);
                }
            }
        });

        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onCollectClick(holder, position);
                }
            }
        });


    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * Neither setter notifies the adapter, so the change shows only when rows are next bound.
     */
    public void showCollectView(boolean isShow) {
        isShowCollect = isShow;
    }

    public void showSelectView(int isShowSelect) {
        this.isShow = isShowSelect;
    }


    /**
     * Callbacks for taps on a row's selection area and collect area.
     */
    public interface OnItemClickListener {
        void onSelectClick(ViewHolder holder, int position);

        void onCollectClick(ViewHolder holder, int position);
    }

}
