package com.obtenor.paint.core;

import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the open note: finding, going to, adding, moving and removing pages. Removed
 * pages are kept until the note closes so the removal can be undone.
 */
public class PageManager {
    private final WeakReference<PanelManager> managerRef;
    /** Removed pages with their former index, newest last. */
    private final List<Page> recycledPages = new ArrayList<>();
    private final List<Integer> recycledIndexes = new ArrayList<>();

    public PageManager(PanelManager panelManager) {
        managerRef = new WeakReference<>(panelManager);
    }

    private PanelManager pm() {
        return managerRef.get();
    }

    // ------------------------------------------------------------------ lookup

    public Page getPageAt(int index) {
        PanelManager pm = pm();
        return pm == null ? null : pm.getPageAndLoad(index);
    }

    public Page getPageById(String pageId) {
        PanelManager pm = pm();
        if (pm == null || pageId == null) {
            return null;
        }
        for (Page page : pm.getCurrentPages()) {
            if (pageId.equals(page.getPageId())) {
                return page;
            }
        }
        return null;
    }

    public Page findPageById(String pageId) {
        return getPageById(pageId);
    }

    /** The index of the page showing page pdfPage of the note's document, or -1. */
    public int getPdfPageIndex(int pdfPage) {
        PanelManager pm = pm();
        if (pm == null) {
            return -1;
        }
        List<Page> pages = pm.getCurrentPages();
        for (int i = 0; i < pages.size(); i++) {
            Integer docIndex = pages.get(i).getPageInfo().docIndex;
            if (docIndex != null && docIndex == pdfPage) {
                return i;
            }
        }
        return -1;
    }

    public float getPageWidth(Page page) {
        PanelManager pm = pm();
        if (page != null && page.getSize().width > 0) {
            return page.getSize().width;
        }
        NoteInfo info = pm == null ? null : pm.getNoteInfo();
        if (info != null && info.width > 0) {
            return info.width;
        }
        return pm == null ? 1 : Math.max(1, pm.getWidth());
    }

    public float getPageHeight(Page page) {
        PanelManager pm = pm();
        if (page != null && page.getSize().height > 0) {
            return page.getSize().height;
        }
        NoteInfo info = pm == null ? null : pm.getNoteInfo();
        if (info != null && info.height > 0) {
            return info.height;
        }
        return pm == null ? 1 : Math.max(1, pm.getHeight());
    }

    /** Folder of the note's page files. */
    public String getPageDir() {
        PanelManager pm = pm();
        NoteInfo info = pm == null ? null : pm.getNoteInfo();
        return info == null ? "" : info.getResWithDir();
    }

    /** Saves a changed page and frees its materials; it is loaded again when next used. */
    public void releasePage(Page page) {
        if (page == null) {
            return;
        }
        if (page.isLoaded() && page.isDirty()) {
            page.save();
        }
        page.release();
    }

    // ------------------------------------------------------------------ going to pages

    public boolean gotoPage(int index) {
        return gotoPage(index, false, true);
    }

    /**
     * Shows page index (animate is not used); with record the position left is remembered for
     * going back. False for an index out of range.
     */
    public boolean gotoPage(int index, boolean animate, boolean record) {
        PanelManager pm = pm();
        if (pm == null || index < 0 || index >= pm.pageCount()) {
            return false;
        }
        if (index == pm.getCurrentPageIndex()) {
            return true;
        }
        pm.clearSelection();
        pm.setCurrentPageIndex(index);
        if (pm.isFixedPageMode()) {
            PageHelper.checkAndSuitFixedPage(pm, index, true);
        } else {
            pm.reDrawBackground();
            pm.reDraw();
        }
        pm.notifyNotePageChanged(false);
        NoteChangeListeners.onPageChanged(pm);
        return true;
    }

    public boolean goToPage(int index) {
        return gotoPage(index);
    }

    public boolean switchToPage(int index) {
        return gotoPage(index, false, false);
    }

    /**
     * Makes the page under a touch current, without moving the view (continuous pages); the
     * listeners hear of it as the temporary page.
     */
    public void selectPage(int index) {
        PanelManager pm = pm();
        if (pm != null && index >= 0 && index < pm.pageCount() && index != pm.getCurrentPageIndex()) {
            pm.setCurrentPageIndex(index);
            NoteChangeListeners.each(l -> l.onTempPageChanged(index));
        }
    }

    public void setCurrentPageIndex(int index) {
        PanelManager pm = pm();
        if (pm != null) {
            pm.setCurrentPageIndex(index);
        }
    }

    // ------------------------------------------------------------------ adding

    /**
     * A new empty page. It takes the paper (size, type, background) of the current page, or the
     * note's paper when there is none, and its file in the note's page folder.
     */
    private Page newPage() {
        PanelManager pm = pm();
        Page page = new Page(pm);
        PageInfo info = page.getPageInfo();
        NoteInfo noteInfo = pm.getNoteInfo();
        Page current = pm.getCurrentPage();
        if (current != null) {
            PageInfo ref = current.getPageInfo();
            info.width = ref.width;
            info.height = ref.height;
            info.type = ref.type;
            info.orientation = ref.orientation;
            info.backgroundAssist = ref.backgroundAssist;
            info.backgroundColor = ref.backgroundColor;
            info.backgroundMode = ref.backgroundMode == BackgroundType.pdf.ordinal()
                    ? BackgroundType.empty.ordinal() : ref.backgroundMode;
            info.backgroundGridColor = ref.backgroundGridColor;
            info.backgroundGridInterval = ref.backgroundGridInterval;
            info.documentColor = ref.documentColor;
            info.limited = ref.limited;
        } else if (noteInfo != null) {
            info.width = noteInfo.width;
            info.height = noteInfo.height;
        }
        if (noteInfo != null) {
            String path = PanelManager.getResPagePath(noteInfo, page);
            // No file yet: load marks the new page as loaded and empty.
            page.load(path);
        }
        page.setDirty(true);
        return page;
    }

    private void pagesChanged(PanelManager pm) {
        NoteInfo info = pm.getNoteInfo();
        if (info != null) {
            info.pageCount = pm.pageCount();
        }
        pm.setNoteDirtyOnly(true);
        pm.notifyNotePageChanged(true);
    }

    /** Where the next page goes: after the last page; -1 when pages cannot be added. */
    public int getNewPageIndex() {
        PanelManager pm = pm();
        if (pm == null || pm.getNoteInfo() == null) {
            return -1;
        }
        return pm.pageCount();
    }

    /** Appends a new page. */
    public Page addPage() {
        PanelManager pm = pm();
        if (pm == null) {
            return null;
        }
        Page page = newPage();
        pm.getCurrentPages().add(page);
        pagesChanged(pm);
        return page;
    }

    /** Adds a new page after index and shows it; returns its index, -1 when none was added. */
    public int addPageAfter(int index) {
        PanelManager pm = pm();
        if (pm == null) {
            return -1;
        }
        int at = Math.max(0, Math.min(index + 1, pm.pageCount()));
        if (!insertPage(newPage(), at)) {
            return -1;
        }
        gotoPage(at, false, true);
        return at;
    }

    /**
     * Inserts a new page at index; with goTo it is shown. copyStyle is kept for the callers: a new
     * page always takes the current page's paper.
     */
    public boolean insertPage(int index, boolean copyStyle, boolean goTo, boolean animation) {
        PanelManager pm = pm();
        if (pm == null) {
            return false;
        }
        int at = Math.max(0, Math.min(index, pm.pageCount()));
        if (!insertPage(newPage(), at)) {
            return false;
        }
        if (goTo) {
            gotoPage(at, animation, true);
        } else if (at <= pm.getCurrentPageIndex() && pm.pageCount() > 1) {
            // The shown page moved one place down.
            pm.setCurrentPageIndex(pm.getCurrentPageIndex() + 1);
        }
        return true;
    }

    public boolean insertPage(Page page, int index) {
        PanelManager pm = pm();
        if (pm == null || page == null) {
            return false;
        }
        List<Page> pages = pm.getCurrentPages();
        int at = Math.max(0, Math.min(index, pages.size()));
        pages.add(at, page);
        pagesChanged(pm);
        return true;
    }

    /**
     * Inserts one page per entry of pdfPages (page numbers of the PDF at pdfPath, from 1) at index,
     * each showing that PDF page as its background.
     */
    public boolean insertPdfPages(int index, String pdfPath, List<Integer> pdfPages) {
        PanelManager pm = pm();
        if (pm == null || pdfPath == null || pdfPages == null || pdfPages.isEmpty()) {
            return false;
        }
        int at = Math.max(0, Math.min(index, pm.pageCount()));
        for (Integer pdfPage : pdfPages) {
            Page page = newPage();
            PageInfo info = page.getPageInfo();
            info.document = pdfPath;
            info.docIndex = pdfPage - 1;
            info.backgroundMode = BackgroundType.pdf.ordinal();
            info.origin = false;
            pm.getCurrentPages().add(at++, page);
        }
        pagesChanged(pm);
        pm.reRenderAll(true);
        return true;
    }

    // ------------------------------------------------------------------ moving and removing

    public boolean movePage(int from, int to) {
        PanelManager pm = pm();
        if (pm == null) {
            return false;
        }
        List<Page> pages = pm.getCurrentPages();
        if (from < 0 || from >= pages.size() || to < 0 || to >= pages.size() || from == to) {
            return false;
        }
        Page current = pm.getCurrentPage();
        Page page = pages.remove(from);
        pages.add(to, page);
        if (current != null) {
            pm.setCurrentPageIndex(pages.indexOf(current));
        }
        pagesChanged(pm);
        pm.reRenderAll(true);
        return true;
    }

    public boolean removePage(int index) {
        PanelManager pm = pm();
        if (pm == null || index < 0 || index >= pm.pageCount()) {
            return false;
        }
        List<Page> list = new ArrayList<>();
        list.add(pm.getCurrentPages().get(index));
        removePages(list);
        return true;
    }

    /**
     * Removes the pages; they can be brought back with restoreDeletedPage. The listeners hear of
     * each page removed, on the UI thread.
     */
    public void removePages(List<Page> pages) {
        PanelManager pm = pm();
        if (pm == null || pages == null) {
            return;
        }
        List<Page> all = pm.getCurrentPages();
        int current = pm.getCurrentPageIndex();
        for (Page page : new ArrayList<>(pages)) {
            int index = all.indexOf(page);
            if (index < 0) {
                continue;
            }
            all.remove(index);
            if (index < current) {
                current--;
            }
            recycledPages.add(page);
            recycledIndexes.add(index);
            Utils.runInUIThread(value -> NoteChangeListeners.each(l -> l.onPageDeleted(pm, index, page)));
        }
        if (current >= all.size() && !all.isEmpty()) {
            current = all.size() - 1;
        }
        if (!all.isEmpty() && current != pm.getCurrentPageIndex()) {
            pm.setCurrentPageIndex(current);
        }
        pagesChanged(pm);
    }

    public int recycledPageCount() {
        return recycledPages.size();
    }

    /**
     * Puts the last removed page back where it was; with goTo it is shown. Returns its index, or
     * -1 when no page was removed.
     */
    public int restoreDeletedPage(boolean goTo, boolean all) {
        PanelManager pm = pm();
        if (pm == null || recycledPages.isEmpty()) {
            return -1;
        }
        int restored = -1;
        do {
            int last = recycledPages.size() - 1;
            Page page = recycledPages.remove(last);
            int index = recycledIndexes.remove(last);
            List<Page> pages = pm.getCurrentPages();
            restored = Math.max(0, Math.min(index, pages.size()));
            pages.add(restored, page);
        } while (all && !recycledPages.isEmpty());
        pagesChanged(pm);
        if (goTo) {
            gotoPage(restored, false, false);
        }
        pm.reRenderAll(true);
        return restored;
    }

    /** Forgets the removed pages (they can no longer be restored). */
    public void reset() {
        for (Page page : recycledPages) {
            page.release();
        }
        recycledPages.clear();
        recycledIndexes.clear();
    }

    /**
     * Changes the paper size of page; false when it already has that size.
     */
    public boolean setPageSize(Page page, int width, int height) {
        if (page == null || width <= 0 || height <= 0) {
            return false;
        }
        PageInfo info = page.getPageInfo();
        if (info.width == width && info.height == height) {
            return false;
        }
        info.width = width;
        info.height = height;
        page.refreshPage();
        PanelManager pm = pm();
        if (pm != null) {
            pm.setNoteDirtyOnly(true);
        }
        XLog.dbg("page size " + width + "x" + height);
        return true;
    }
}
