package com.obtenor.paint.core;

import com.obtenor.paint.gson.BackgroundAssist;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PageInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The paper of the pages: colour, pattern and interval, orientation, Cornell layout, a PDF page
 * as background, and whether the paper limits where one can scroll.
 */
public class BackgroundManager {
    private final WeakReference<PanelManager> managerRef;
    /** Paper colour used when a page has none of its own. */
    private int defaultColor = 0xFFFAFAFA;

    public BackgroundManager(PanelManager panelManager) {
        managerRef = new WeakReference<>(panelManager);
    }

    private Page currentPage() {
        PanelManager pm = managerRef.get();
        return pm == null ? null : pm.getCurrentPage();
    }

    /** The current page, or all pages with allPages. */
    private List<Page> targets(boolean allPages) {
        PanelManager pm = managerRef.get();
        List<Page> list = new ArrayList<>();
        if (pm == null) {
            return list;
        }
        if (allPages) {
            list.addAll(pm.getCurrentPages());
        } else if (pm.getCurrentPage() != null) {
            list.add(pm.getCurrentPage());
        }
        return list;
    }

    private void changed(List<Page> pages, boolean redraw) {
        PanelManager pm = managerRef.get();
        for (Page page : pages) {
            page.refreshPage();
        }
        if (pm == null) {
            return;
        }
        pm.setNoteDirtyOnly(true);
        if (redraw) {
            pm.reDrawBackground();
            pm.reDraw();
        }
    }

    /** Backgrounds are drawn unless the panel is transparent (annotating over other apps). */
    public boolean isEnabled() {
        PanelManager pm = managerRef.get();
        return pm != null && !pm.isTransparentBackground();
    }

    /** The paper colour of the current page. */
    public int backgroundColor() {
        Page page = currentPage();
        if (page != null && page.getPageInfo().backgroundColor != 0) {
            return page.getPageInfo().backgroundColor;
        }
        return defaultColor;
    }

    /** Colour of paper that has none of its own; with apply the current page takes it too. */
    public void setBackgroundColor(int color, boolean apply, boolean redraw) {
        defaultColor = color;
        if (apply) {
            applyColor(color, false, redraw);
        } else if (redraw) {
            PanelManager pm = managerRef.get();
            if (pm != null) {
                pm.reDrawBackground();
            }
        }
    }

    public void applyColor(int color, boolean allPages, boolean redraw) {
        List<Page> pages = targets(allPages);
        for (Page page : pages) {
            page.getPageInfo().backgroundColor = color;
        }
        changed(pages, redraw);
    }

    /**
     * Sets colour, pattern (BackgroundType ordinal) and pattern interval (screen pixels at the
     * current scale) of the current page or all pages; asDefault also makes the colour the
     * default paper colour.
     */
    public void applyBackground(int color, int mode, float interval, boolean allPages, boolean redraw, boolean asDefault) {
        PanelManager pm = managerRef.get();
        float scale = pm == null || pm.getScale() <= 0 ? 1 : pm.getScale();
        List<Page> pages = targets(allPages);
        for (Page page : pages) {
            PageInfo info = page.getPageInfo();
            info.backgroundColor = color;
            info.backgroundMode = mode;
            info.backgroundGridInterval = Math.max(1, Math.round(interval / scale));
        }
        if (asDefault) {
            defaultColor = color;
        }
        changed(pages, redraw);
    }

    public BackgroundAssist getBackgroundAssist(Note note, Page page) {
        if (page == null || page.getPageInfo().backgroundAssist == null) {
            return BackgroundAssist.nothing;
        }
        return page.getPageInfo().backgroundAssist;
    }

    /** The assist layout of the current page. */
    public BackgroundAssist backgroundType() {
        PanelManager pm = managerRef.get();
        return getBackgroundAssist(pm == null ? null : pm.getNote(), currentPage());
    }

    public boolean isCornell() {
        return backgroundType() == BackgroundAssist.cornell;
    }

    /** Turns the Cornell layout on or off for the shown page. */
    public void setCornellMode(boolean enable) {
        List<Page> pages = targets(false);
        for (Page page : pages) {
            page.getPageInfo().backgroundAssist = enable ? BackgroundAssist.cornell : BackgroundAssist.nothing;
        }
        changed(pages, true);
    }

    public NoteInfo.PageOrientation getOrientation() {
        Page page = currentPage();
        return page == null ? NoteInfo.PageOrientation.portrait : page.getPageInfo().orientation;
    }

    /** Turns the current page to orientation, swapping its width and height. */
    public void setOrientation(NoteInfo.PageOrientation orientation) {
        List<Page> pages = targets(false);
        for (Page page : pages) {
            PageInfo info = page.getPageInfo();
            if (info.orientation != orientation) {
                float w = info.width;
                info.width = info.height;
                info.height = w;
                info.orientation = orientation;
            }
        }
        changed(pages, true);
    }

    /**
     * Uses page pdfPage (from 1) of the PDF at path as the background of page pageIndex; false for
     * an unknown page.
     */
    public boolean setPdfBackground(String path, int pdfPage, int pageIndex) {
        PanelManager pm = managerRef.get();
        if (pm == null || path == null || pageIndex < 0 || pageIndex >= pm.pageCount()) {
            return false;
        }
        Page page = pm.getCurrentPages().get(pageIndex);
        PageInfo info = page.getPageInfo();
        info.document = path;
        info.docIndex = pdfPage - 1;
        info.backgroundMode = BackgroundType.pdf.ordinal();
        List<Page> pages = new ArrayList<>();
        pages.add(page);
        changed(pages, false);
        return true;
    }

    /** A limited page: the view never scrolls past its top left corner. */
    public boolean isLimitedArea() {
        Page page = currentPage();
        return page != null && page.getPageInfo().limited;
    }

    /** Bounded paper: scrolling stops at the page's top left corner. */
    public boolean isBounded() {
        return isLimitedArea();
    }
}
