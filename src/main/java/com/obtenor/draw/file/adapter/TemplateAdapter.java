/*
 * Shows a list of FileInfo entries as template rows, each with a name, a thumbnail, a selected
 * highlight and an optional selection view. Each bind first shows a placeholder and records the
 * item's path on the holder. A background task then either loads an image file directly, or
 * renders a note preview through PanelManager, saves it under BaseActivity.NOTE_THUMB and loads
 * that file with Glide on the UI thread. The holder's boundPath links the bind to its task, so
 * work for a holder that has since been rebound is dropped. Taps, long presses and selection-view
 * clicks report to the OnItemClickListener and move selectIndex.
 */
package com.obtenor.draw.file.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.meetingpad.data.file.model.FileInfo;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.ViewHolder> {

    /**
     * Replaced by the parent's context in onCreateViewHolder; used for Glide and for reading
     * dimensions.
     */
    private Context context;
    /**
     * Holds the list passed to the constructor, not a copy, so a caller that changes it must
     * notify the adapter.
     */
    private List<FileInfo> fileInfoList = new ArrayList<>();
    /**
     * -1 means no row is selected; at bind it is compared with the row position to set the image's
     * activated state.
     */
    private int selectIndex = -1;
    private PanelManager mPanelManager;
    private OnItemClickListener listener = null;
    /**
     * Read only at bind, so the setter takes effect on rows only when they are rebound.
     */
    private boolean showSelectView = false;

    public TemplateAdapter(Context context, List<FileInfo> fileInfoList, PanelManager panelManager) {
        this.context = context;
        mPanelManager = panelManager;
        this.fileInfoList = fileInfoList;
    }

    private void showPicture(final ImageView imageView, final String imagePath) {
        if (context == null || imagePath == null || imageView == null)
            return;
        // Glide skips both its memory and disk caches, so a thumbnail file rewritten at the same
        // path is read again.
        Utils.runInUIThread(ignored -> Glide.with(context).load(imagePath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView));
    }

    /**
     * Like showPicture above, but loads only if the holder is still bound to the given path.
     */
    private void showPicture(final ViewHolder vh, final String path, final String imagePath) {
        if (context == null || imagePath == null)
            return;
        Utils.runInUIThread(ignored -> {
            // A reference comparison, so only the exact string stored by the bind that started
            // this load passes; after a rebind the load is dropped.
            if (vh.boundPath == path)
                Glide.with(context).load(imagePath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(vh.imageView);
        });
    }

    @Override
    public int getItemCount() {
        return fileInfoList.size();
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    public boolean isShowSelectView() {
        return showSelectView;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
    }

    public void setShowSelectView(boolean showSelectView) {
        this.showSelectView = showSelectView;
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, final int position) {
        if (selectIndex == position) {
            vh.imageView.setActivated(true);
        } else {
            vh.imageView.setActivated(false);
        }

        if (isShowSelectView()) {
            vh.selectView.setVisibility(View.VISIBLE);
        } else {
            vh.selectView.setVisibility(View.GONE);
        }

        final FileInfo fileInfo = fileInfoList.get(position);
        // The placeholder is set first so that a recycled holder does not keep the previous item's
        // thumbnail while the new one loads.
        vh.imageView.setImageResource(R.drawable.ic_note);
        vh.name.setText(mPanelManager.getTemplateName(fileInfo.getPath()));
        final String path = fileInfo.getPath();
        // Written on the UI thread and read by the worker and by showPicture, which is why the
        // field is volatile.
        vh.boundPath = path;

        Utils.runInNewThread(ignored -> {
            try {
                // Skips the work when the holder was rebound before this task started.
                if (vh.boundPath != path)
                    return;
                // Image files are shown from their own path. Other files get a rendered, cached
                // preview. That branch locks the holder because cacheName, cachePath and bitmap
                // live on it, and a rebind can start a second task for the same holder while the
                // first is still running.
                if (Utils.isImageFile(fileInfo.getPath())) {
                    showPicture(vh, path, fileInfo.getPath());
                } else synchronized (vh) {
                    // The cache file name is the MD5 of fileInfo.getPath(), so the same value always
                    // maps to the same cached thumbnail.
                    vh.cacheName = Utils.getMD5(fileInfo.getPath());
                    vh.cachePath = BaseActivity.NOTE_THUMB + vh.cacheName;

                    File file = new File(vh.cachePath);
                    // A cached thumbnail is reused only if it was written after fileInfo.getLastModified().
                    // Otherwise the preview is rendered again and overwrites it.
                    if (file.exists() && file.lastModified() > fileInfo.getLastModified())
                        showPicture(vh, path, vh.cachePath);
                    else {
                        XLog.dbg("load: " + fileInfo.getPath());
                        int pageWidth = NoteInfo.A4_Page.width;
                        int pageHeight = NoteInfo.A4_Page.height;
                        // The holder's bitmap is handed back in; it is null unless an earlier save
                        // on this holder failed. The A4 page size gives the page dimensions.
                        vh.bitmap = mPanelManager.getNotePreview(fileInfo.getPath(), vh.bitmap,
                                context.getResources().getDimensionPixelOffset(R.dimen.preview_image_height),
                                context.getResources().getDimensionPixelOffset(R.dimen.preview_image_width), pageWidth, pageHeight);

                        // If the save fails, nothing more is shown, the placeholder stays, and the
                        // bitmap stays on the holder for the next render.
                        if (BitmapUtils.saveBitmapToFile(vh.bitmap, vh.cachePath)) {
                            showPicture(vh, path, vh.cachePath);
                            // The bitmap can be recycled at once because Glide reads the saved
                            // file, not this bitmap.
                            vh.bitmap.recycle();
                            vh.bitmap = null;
                        }
                    }
                }
            } catch (Exception e1) {
                // Any failure in rendering or saving is only printed, so the row keeps its
                // placeholder.
                e1.printStackTrace();
            }
        });

        // The position is captured at bind. For example, with row 2 selected, a tap on row 5
        // rebinds row 2 without the highlight, sets selectIndex to 5, then rebinds row 5 with it.
        vh.root.setOnClickListener(v -> {

                    listener.onItemClick(fileInfo);
                    notifyItemChanged(selectIndex);
                    setSelectIndex(position);
                    notifyItemChanged(position);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        // Reports through onLongItemClick, then moves the selection in the same way as a tap.
        vh.selectView.setOnClickListener(v -> {
            listener.onLongItemClick(fileInfo);
            notifyItemChanged(selectIndex);
            setSelectIndex(position);
            notifyItemChanged(position);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        // Turning on the selection view changes every row, so the whole list is rebound instead of
        // single items.
        vh.root.setOnLongClickListener(v -> {
                    setShowSelectView(true);
                    listener.onLongItemClick(fileInfo);
                    setSelectIndex(position);
                    notifyDataSetChanged();
                    return true;
                }
        );

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.template_item, parent, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView name;
        ViewGroup root;
        /**
         * Per-holder render state, shared by every task a bind starts on this holder.
         */
        String cacheName = "";
        String cachePath = "";
        Bitmap bitmap = null;
        volatile String boundPath = null;
        View selectView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
            root = itemView.findViewById(R.id.root);
            selectView = itemView.findViewById(R.id.select_view);
        }
    }


    /**
     * Receives the FileInfo of the row that was tapped, long-pressed or had its selection view
     * clicked.
     */
    public interface OnItemClickListener {
        void onItemClick(FileInfo fileInfo);

        void onLongItemClick(FileInfo fileInfo);
    }
}
