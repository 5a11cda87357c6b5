/*
 * RecyclerView adapter that pages the drawing panels of a PanelManager. It shows one item outside
 * fixed-page mode and one per manager page otherwise. Each created holder initializes its
 * PanelGlView at the manager's size and is recorded in views. Binding decides which row shows the
 * live panel and which shows an image, and points the manager at the current page's view. While
 * setUpdating(true) is in effect, getItemCount returns the last computed count.
 */
package com.obtenor.draw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.R;
import com.obtenor.draw.views.PanelPageLayout;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.views.PanelGlView;

import java.util.ArrayList;
import java.util.List;

public class PanelGalleryAdapter extends RecyclerView.Adapter<PanelGalleryAdapter.PanelViewHolder> {
    private PanelManager manager = null;
    /**
     * The panel view of every created holder is appended here. getViews returns a copy, so callers
     * cannot change this list.
     */
    private List<PanelGlView> views = new ArrayList<PanelGlView>();
    private Context context;
    private boolean mInit = false;
    private int mLastCount = 0;
    private boolean mUpdating = false;


    public PanelGalleryAdapter(PanelManager m, Context ctx) {
        manager = m;
        context = ctx;
    }

    static class PanelViewHolder extends RecyclerView.ViewHolder {
        PanelGlView panelView = null;
        ImageView imageView = null;
        PanelPageLayout pageLayout = null;

        public PanelViewHolder(PanelManager manager,View itemView) {
            super(itemView);
            panelView = itemView.findViewById(R.id.panel);
            panelView.init(manager.getContext(),manager.getWidth(),manager.getHeight(),manager);
            imageView = itemView.findViewById(R.id.image);
            pageLayout = (PanelPageLayout) itemView;
            pageLayout.manager = manager;
        }
    }

    @Override
    public int getItemCount() {
        if (manager == null)
            return 0;
        if (mUpdating)
            return mLastCount;
        int count = 0;
        if (!manager.isFixedPageMode()) {
            count = 1;
        } else {
            count = manager.pageCount();
        }
        mLastCount = count;
        return count;
    }

    public int getLastItemCount() {
        return mLastCount;
    }

    public List<PanelGlView> getViews() {
        return new ArrayList<>(views);
    }

    @Override
    public void onBindViewHolder(PanelViewHolder holder, int index) {
        PanelGlView view = holder.panelView;

        // Gives the manager a view as soon as row 0 binds, even if the page-count check below then
        // returns early.
        if (manager != null && index == 0 && manager.getView() == null) {
            manager.setView(view);
        }

        // With zero pages the holder keeps whatever page index and display mode it had before.
        if (context == null || manager == null || manager.pageCount() == 0)
            return;

        view.setPageIndex(index);
        holder.pageLayout.index = index;
        if (manager.isFixedPageMode()) {
            // Only the current page becomes the manager's view. For example, with three pages and
            // current index 1, rows 0 and 2 show images.
            if (index == manager.getCurrentPageIndex()) {
                holder.pageLayout.showPanel();
                if (manager.getView() != view) {
                    manager.setView(view);
                }
            } else {
                holder.pageLayout.showImage();
            }
        } else {
            // Outside fixed-page mode, only row 0 is changed here, and any other row keeps its
            // previous display.
            if (index == 0) {
                manager.setView(view);
                holder.pageLayout.showPanel();
            }
        }

        // mInit becomes true after the first bind of any row, so this fallback applies only when
        // row 0 is the first row bound.
        if (!mInit && index == 0) {
            manager.setView(view);
            holder.pageLayout.showPanel();
        }
        mInit = true;
    }

    public void setUpdating(boolean updating) {
        mUpdating = updating;
    }

    @Override
    public PanelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (context == null)
            return null;
        PanelViewHolder holder = new PanelViewHolder(manager,
                LayoutInflater.from(context).inflate(R.layout.note_page_item, viewGroup, false));
        views.add(holder.panelView);
        return holder;

    }
}
