package com.obtenor.draw.views.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.InputType;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.BoardManager;
import com.obtenor.draw.PadActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.draw.views.SvgView;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The list of the page panel of PadActivity. showType chooses what it lists: 1 the pages of the
 * active note, 2 the notes and folders of currentPath, 3 the pages found by searchInNote, 4 the
 * bookmarked pages, 5 the recently opened notes.
 * <p>
 * Page rows show a thumbnail and the page name (the page number when it has none); a tap turns to
 * the page (onItemClick with the page index), a tap on the current page or a context click opens
 * the page menu (onPopupMenu), and in selection mode a tap reports onSelectClick. Note rows open
 * the note or folder (onPathClick). Holder types: 1 page rows (dragged to reorder pages), 2 note
 * rows (dragged to reorder or to a split window), 3 rows that are not dragged.
 */
public class NotePageAdapater extends RecyclerView.Adapter<NotePageAdapater.ViewHolder> {
    public static final int PAGE_STYLE_GRID = 0;
    public static final int PAGE_STYLE_ANOTATED = 1;

    private final PadActivity activity;
    private final BoardManager boardManager;
    private RecyclerView recyclerView;

    private int showType = 1;
    private float scale = 1f;
    private String currentPath = PanelManager.NOTE_FILE_DIR;
    private boolean selectionMode = false;
    private boolean pageDisplayComplex = true;
    private OnItemClickListener onItemClickListener;

    private final List<String> noteFiles = new ArrayList<>();
    private final List<String> historyNotes = new ArrayList<>();
    private final List<Integer> searchResults = new ArrayList<>();
    private final List<Integer> bookmarks = new ArrayList<>();

    private View searchAnimationView;
    private TextView searchInfoView;
    // Bumped by every search and by outSearch; a search whose number is no longer current stops.
    private volatile int searchSession = 0;

    // Page thumbnails, rendered one at a time off the UI thread.
    private final LruCache<Page, Bitmap> thumbnails = new LruCache<>(48);
    private final ExecutorService renderer = Executors.newSingleThreadExecutor();

    public NotePageAdapater(PadActivity activity, BoardManager boardManager) {
        this.activity = activity;
        this.boardManager = boardManager;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onPathClick(String path);

        void onPopupMenu(float x, float y, int position, View view);

        void onDeleteEvent(int position);

        void onSelectClick(Page page, View view, int position);
    }

    // ------------------------------------------------------------------ settings

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
        if (showType == 2) {
            loadNoteFiles();
        } else if (showType == 4) {
            loadBookmarks();
        }
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /** The folder listed in showType 2; the list is reloaded when it is shown. */
    public void setCurrentPath(String currentPath) {
        if (currentPath == null) {
            return;
        }
        this.currentPath = currentPath;
        if (showType == 2) {
            updateNoteFiles();
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /** With false the page rows show their number only, without a rendered thumbnail. */
    public boolean getPageDisplayComplex() {
        return pageDisplayComplex;
    }

    public void setPageDisplayComplex(boolean pageDisplayComplex) {
        this.pageDisplayComplex = pageDisplayComplex;
        notifyDataSetChanged();
    }

    public void setOnItemTouchListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setSearchAnimationView(View view) {
        this.searchAnimationView = view;
    }

    public void setSearchInfoView(TextView view) {
        this.searchInfoView = view;
    }

    // ------------------------------------------------------------------ content

    private PanelManager manager() {
        return boardManager != null ? boardManager.getActivatedPanelManager() : BaseActivity.getActivatedPanelManager();
    }

    private boolean isPageType() {
        return showType == 1 || showType == 3 || showType == 4;
    }

    /** The page index of a row of a page list, or -1. */
    private int pageIndexAt(int position) {
        if (position < 0) {
            return -1;
        }
        switch (showType) {
            case 1:
                return position;
            case 3:
                return position < searchResults.size() ? searchResults.get(position) : -1;
            case 4:
                return position < bookmarks.size() ? bookmarks.get(position) : -1;
            default:
                return -1;
        }
    }

    /** The row of page index in the list shown, or -1. */
    private int positionOfPage(int pageIndex) {
        switch (showType) {
            case 1:
                return pageIndex;
            case 3:
                return searchResults.indexOf(pageIndex);
            case 4:
                return bookmarks.indexOf(pageIndex);
            default:
                return -1;
        }
    }

    @Override
    public int getItemCount() {
        switch (showType) {
            case 1: {
                PanelManager pm = manager();
                return pm == null ? 0 : pm.pageCount();
            }
            case 2:
                return noteFiles.size();
            case 3:
                return searchResults.size();
            case 4:
                return bookmarks.size();
            case 5:
                return historyNotes.size();
            default:
                return 0;
        }
    }

    /** The path of a row: the note or folder for note rows, the page file for page rows. */
    public String getItem(int position) {
        if (showType == 2) {
            return position >= 0 && position < noteFiles.size() ? noteFiles.get(position) : null;
        }
        if (showType == 5) {
            return position >= 0 && position < historyNotes.size() ? historyNotes.get(position) : null;
        }
        PanelManager pm = manager();
        int index = pageIndexAt(position);
        Page page = pm == null || index < 0 ? null : pm.getPage(index);
        return page == null ? null : page.getPagePath();
    }

    private void loadNoteFiles() {
        noteFiles.clear();
        if (currentPath != null) {
            noteFiles.addAll(NoteFileHelper.listNotes(currentPath));
        }
    }

    private void loadBookmarks() {
        bookmarks.clear();
        PanelManager pm = manager();
        if (pm == null) {
            return;
        }
        int count = pm.pageCount();
        for (int i = 0; i < count; i++) {
            Page page = pm.getPage(i);
            if (page != null && page.isBookmark()) {
                bookmarks.add(i);
            }
        }
    }

    /** Reloads the notes and folders of currentPath. */
    public void updateNoteFiles() {
        loadNoteFiles();
        if (showType == 2) {
            notifyDataSetChanged();
        }
    }

    /** Reloads the note list shown (the folder listing). */
    public void updateNoteList() {
        updateNoteFiles();
    }

    /**
     * After a note was opened: when it lies outside currentPath, its folder becomes currentPath.
     * The listing is reloaded.
     */
    public void checkAndUpdateNoteFiles(String notePath) {
        if (notePath != null && !notePath.isEmpty()) {
            String parent = new File(notePath).getParent();
            if (parent != null && !new File(parent).getAbsolutePath().equals(new File(currentPath).getAbsolutePath())) {
                currentPath = parent;
            }
        }
        updateNoteFiles();
    }

    /** Reloads the recently opened notes (showType 5), leaving out those that no longer exist. */
    public void updateHistoryList() {
        historyNotes.clear();
        for (String path : NoteBaseActivity.Companion.getHistoryNote().getHistoryNotes()) {
            if (path != null && new File(path).exists()) {
                historyNotes.add(path);
            }
        }
    }

    /** Rebuilds the bookmarked pages; shown at once in showType 4. */
    public void filterBookmarks() {
        loadBookmarks();
        if (showType == 4) {
            notifyDataSetChanged();
        }
    }

    /**
     * A dragged note row moved: the folder order is stored (showType 2) and the row moves. In the
     * recent notes only the shown order changes.
     */
    public void moveFiles(int fromPosition, int toPosition) {
        List<String> list = showType == 5 ? historyNotes : noteFiles;
        if (fromPosition < 0 || fromPosition >= list.size() || toPosition < 0 || toPosition >= list.size()) {
            return;
        }
        if (showType == 2) {
            NoteFileHelper.updateNoteOrder(list.get(fromPosition), toPosition);
        }
        String moved = list.remove(fromPosition);
        list.add(toPosition, moved);
        notifyItemMoved(fromPosition, toPosition);
    }

    // ------------------------------------------------------------------ page events

    /** The current page changed: rows are rebound, and with scroll the list shows it. */
    public void notifyPageChanged(boolean scroll) {
        if (showType == 4) {
            loadBookmarks();
        }
        notifyDataSetChanged();
        PanelManager pm = manager();
        if (scroll && pm != null && recyclerView != null) {
            int position = positionOfPage(pm.getCurrentPageIndex());
            if (position >= 0 && position < getItemCount()) {
                recyclerView.scrollToPosition(position);
            }
        }
    }

    public void notifyPageChanged() {
        notifyPageChanged(false);
    }

    /** The content of a page changed: its thumbnail is rendered again. */
    public void notifyPageUpdate(int pageIndex) {
        PanelManager pm = manager();
        Page page = pm == null ? null : pm.getPage(pageIndex);
        if (page != null) {
            thumbnails.remove(page);
        }
        int position = positionOfPage(pageIndex);
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    /** A page was removed (it can still be restored). */
    public void notifyPageRemove(int pageIndex) {
        if (showType == 1) {
            notifyItemRemoved(pageIndex);
        } else {
            if (showType == 4) {
                loadBookmarks();
            } else if (showType == 3) {
                searchResults.remove(Integer.valueOf(pageIndex));
            }
            notifyDataSetChanged();
        }
    }

    /** Page numbers moved (after a removal or a restore): every row is rebound. */
    public void updateIndex() {
        if (showType == 4) {
            loadBookmarks();
        }
        notifyItemRangeChanged(0, getItemCount());
    }

    /** Pages named by a number lose that name, so they show their current number again. */
    public void updatePageName() {
        PanelManager pm = manager();
        if (pm == null) {
            return;
        }
        int count = pm.pageCount();
        for (int i = 0; i < count; i++) {
            Page page = pm.getPage(i);
            if (page == null || page.pageInfo == null) {
                continue;
            }
            String name = page.pageInfo.name;
            if (name != null && !name.isEmpty() && name.trim().matches("\\d+")) {
                page.pageInfo.name = "";
                page.setModified(true);
                pm.setNoteDirtyOnly(true);
            }
        }
        notifyDataSetChanged();
    }

    /** After a fling of the page list: the first visible row is scrolled to the top. */
    public void groupStartPage(RecyclerView.ViewHolder holder, RecyclerView list) {
        if (holder == null || list == null) {
            return;
        }
        int offset = holder.itemView.getTop() - list.getPaddingTop();
        if (offset != 0) {
            list.smoothScrollBy(0, offset);
        }
    }

    /** Shows or hides the selection marks for selectionMode. */
    public void showHolderSelect() {
        notifyDataSetChanged();
    }

    // ------------------------------------------------------------------ search

    /**
     * Finds the pages of the active note that contain word (off the UI thread) and lists them
     * (showType 3). The pages mark the hits; the info view shows the number found.
     */
    public void searchInNote(final String word) {
        final PanelManager pm = manager();
        if (pm == null || word == null || word.isEmpty()) {
            return;
        }
        final int session = ++searchSession;
        searchResults.clear();
        notifyDataSetChanged();
        pm.setSearchPattern(word);
        pm.setShowSearchHint(true);
        if (searchAnimationView != null) {
            searchAnimationView.setVisibility(View.VISIBLE);
        }
        if (searchInfoView != null) {
            searchInfoView.setText("");
        }
        Utils.runInNewThread(o -> {
            List<Integer> found;
            try {
                found = pm.searchPageInNote(pm.getNote(), word, new PanelManager.OnSearchPageListener() {
                    @Override
                    public boolean clearPage(Page page) {
                        return true;
                    }

                    @Override
                    public boolean isStopSearch() {
                        return session != searchSession;
                    }

                    @Override
                    public void onEnd(List<Integer> resultIndex) {
                    }

                    @Override
                    public boolean onFound(Page page) {
                        return false;
                    }

                    @Override
                    public boolean onNext(int pageIndex) {
                        return false;
                    }
                });
            } catch (Exception e) {
                XLog.error("search in note", e);
                found = new ArrayList<>();
            }
            final List<Integer> result = found;
            Utils.runInUIThread(o2 -> {
                if (session != searchSession) {
                    return;
                }
                searchResults.clear();
                searchResults.addAll(result);
                if (searchAnimationView != null) {
                    searchAnimationView.setVisibility(View.GONE);
                }
                if (searchInfoView != null) {
                    searchInfoView.setText(String.valueOf(result.size()));
                }
                notifyDataSetChanged();
                pm.reDrawBackground();
            });
        });
    }

    /** Leaves the search: a running search stops and the results are dropped. */
    public void outSearch() {
        searchSession++;
        searchResults.clear();
        if (searchAnimationView != null) {
            searchAnimationView.setVisibility(View.GONE);
        }
        if (searchInfoView != null) {
            searchInfoView.setText("");
        }
        if (showType == 3) {
            notifyDataSetChanged();
        }
    }

    /** Frees the thumbnails and stops a running search (the activity is going away). */
    public void releaseResource() {
        searchSession++;
        renderer.shutdownNow();
        thumbnails.evictAll();
    }

    // ------------------------------------------------------------------ views

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemViewType(int position) {
        if (showType == 1) {
            return 1;
        }
        if (showType == 2 || showType == 5) {
            return 2;
        }
        return 3;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int padding = context.getResources().getDimensionPixelSize(R.dimen.default_padding);

        FrameLayout root = new FrameLayout(context);
        root.setPadding(padding, padding, padding, padding);
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        column.addView(image);

        EditText name = new EditText(context);
        name.setSingleLine(true);
        name.setGravity(Gravity.CENTER);
        name.setBackground(null);
        name.setTextSize(12);
        name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        column.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        SvgView select = new SvgView(context);
        select.setId(R.id.select);
        select.setVectorDrawable(R.drawable.ic_more_select);
        int selectSize = context.getResources().getDimensionPixelSize(R.dimen.default_padding) * 5;
        root.addView(select, new FrameLayout.LayoutParams(selectSize, selectSize, Gravity.TOP | Gravity.END));

        ViewHolder holder = viewType == 1 ? new PageViewHolder(root) : new ViewHolder(root);
        holder.type = viewType;
        holder.image = image;
        holder.name = name;
        holder.select = select;
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        int width = (int) (context.getResources().getDimensionPixelSize(R.dimen.page_preview_width) * scale);
        int height = width * 4 / 3;
        ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
        lp.width = width;
        lp.height = height;
        holder.image.setLayoutParams(lp);
        holder.select.setVisibility(selectionMode && isPageType() ? View.VISIBLE : View.GONE);

        if (isPageType()) {
            bindPage(holder, position, width, height);
        } else {
            bindNote(holder, position, width, height);
        }
    }

    private void bindPage(final ViewHolder holder, int position, int width, int height) {
        final PanelManager pm = manager();
        final int pageIndex = pageIndexAt(position);
        final Page page = pm == null || pageIndex < 0 ? null : pm.getPage(pageIndex);
        boolean keepImage = holder.locked && holder.page == page;
        holder.locked = false;
        holder.page = page;
        holder.path = page == null ? null : page.getPagePath();
        holder.name.setFocusable(showType == 1);
        holder.name.setFocusableInTouchMode(showType == 1);
        if (page == null) {
            holder.name.setText("");
            holder.image.setImageDrawable(null);
            return;
        }
        String title = page.getName();
        holder.name.setText(title == null || title.isEmpty() ? String.valueOf(pageIndex + 1) : title);
        holder.name.setOnEditorActionListener((v, actionId, event) -> {
            v.clearFocus();
            return false;
        });
        holder.name.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && holder.page == page) {
                renamePage(pm, page, pageIndex, holder.name.getText().toString());
            }
        });
        holder.itemView.setActivated(pageIndex == pm.getCurrentPageIndex());
        holder.select.setActivated(activity.getSelectPages().contains(page));

        if (!keepImage) {
            holder.image.setBackgroundColor(Color.WHITE);
            Bitmap cached = thumbnails.get(page);
            holder.image.setImageBitmap(cached);
            if (cached == null && pageDisplayComplex) {
                renderThumbnail(holder, pm, page, width, height);
            }
        }

        holder.itemView.setOnClickListener(v -> {
            int index = pageIndexAt(holder.getAdapterPosition());
            if (index < 0 || onItemClickListener == null) {
                return;
            }
            if (selectionMode) {
                onItemClickListener.onSelectClick(page, v, index);
            } else if (index == pm.getCurrentPageIndex()) {
                onItemClickListener.onPopupMenu(v.getWidth() / 2f, v.getHeight() / 2f, index, v);
            } else {
                onItemClickListener.onItemClick(v, index);
            }
        });
        holder.itemView.setOnContextClickListener(v -> {
            int index = pageIndexAt(holder.getAdapterPosition());
            if (index >= 0 && onItemClickListener != null) {
                onItemClickListener.onPopupMenu(v.getWidth() / 2f, v.getHeight() / 2f, index, v);
            }
            return true;
        });
    }

    private void renamePage(PanelManager pm, Page page, int pageIndex, String text) {
        String name = text.trim();
        // The shown number is not kept as a name.
        if (name.equals(String.valueOf(pageIndex + 1))) {
            name = "";
        }
        if (page.pageInfo != null && !name.equals(page.pageInfo.name)) {
            page.pageInfo.name = name;
            page.setModified(true);
            pm.setNoteDirtyOnly(true); // a note that is not dirty is not saved
        }
    }

    private void renderThumbnail(final ViewHolder holder, final PanelManager pm, final Page page, final int width, final int height) {
        if (renderer.isShutdown()) {
            return;
        }
        renderer.execute(() -> {
            Bitmap bitmap = null;
            try {
                // The page size it is drawn from; A4 when the page has none.
                int pageWidth = page.pageInfo != null && page.pageInfo.width > 0 ? (int) page.pageInfo.width : NoteInfo.A4_Page.width;
                int pageHeight = page.pageInfo != null && page.pageInfo.height > 0 ? (int) page.pageInfo.height : NoteInfo.A4_Page.height;
                bitmap = pm.getPagePreview(pm.getNoteInfo(), page, null, width, height, pageWidth, pageHeight);
            } catch (Exception e) {
                XLog.error("page thumbnail", e);
            }
            if (bitmap == null) {
                return;
            }
            final Bitmap thumb = bitmap;
            Utils.runInUIThread(o -> {
                thumbnails.put(page, thumb);
                if (holder.page == page) {
                    holder.image.setImageBitmap(thumb);
                }
            });
        });
    }

    private void bindNote(final ViewHolder holder, int position, int width, int height) {
        final String path = getItem(position);
        holder.page = null;
        holder.path = path;
        holder.name.setFocusable(false);
        holder.name.setOnFocusChangeListener(null);
        holder.name.setOnEditorActionListener(null);
        holder.itemView.setActivated(false);
        holder.image.setBackground(null);
        if (path == null) {
            holder.name.setText("");
            holder.image.setImageDrawable(null);
            return;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            holder.name.setText(file.getName());
            holder.image.setImageResource(R.drawable.ic_folder);
        } else {
            NoteInfo info = NoteFileHelper.readNoteInfo(path);
            if (info != null) {
                NoteFileHelper.fillName(info, path);
            }
            holder.name.setText(info != null ? info.name : file.getName());
            Bitmap thumb = null;
            if (info != null) {
                File cache = new File(BaseActivity.NOTE_THUMB + info.date);
                if (cache.exists()) {
                    thumb = BitmapFactory.decodeFile(cache.getAbsolutePath());
                }
            }
            if (thumb != null) {
                holder.image.setImageBitmap(thumb);
            } else {
                holder.image.setImageResource(R.drawable.ic_file_note);
            }
            PanelManager pm = manager();
            holder.itemView.setActivated(pm != null && path.equals(pm.getNotePath()));
        }

        holder.itemView.setOnClickListener(v -> {
            String clicked = getItem(holder.getAdapterPosition());
            if (clicked == null) {
                return;
            }
            if (new File(clicked).isDirectory() && showType == 2) {
                setCurrentPath(clicked);
            }
            if (onItemClickListener != null) {
                onItemClickListener.onPathClick(clicked);
            }
        });
        holder.itemView.setOnContextClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition >= 0 && onItemClickListener != null) {
                onItemClickListener.onPopupMenu(v.getWidth() / 2f, v.getHeight() / 2f, adapterPosition, v);
            }
            return true;
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /** 1 page row, 2 note row, 3 other (not dragged). */
        public int type;
        public Page page;
        public String path;
        public EditText name;
        public ImageView image;
        public SvgView select;
        boolean locked;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class PageViewHolder extends ViewHolder {
        public PageViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Keeps the thumbnail shown until the row is bound again with another page (the first rows
         * while the user writes with manual page turning).
         */
        public void lockView() {
            locked = true;
        }
    }
}
