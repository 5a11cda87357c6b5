package com.obtenor.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.obtenor.draw.action.UserAction;
import com.obtenor.paint.core.PanelManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** From the editor's page panel: its search and bookmark tabs, its preview size bar. */
@RunWith(RobolectricTestRunner.class)
public class PagePanelSearchBookmarkTest {
    private PadActivity pad;
    private PanelManager pm;

    @Before
    public void openPagePanel() throws Exception {
        BaseActivity.boardManager = new BoardManager();
        Context ctx = RuntimeEnvironment.getApplication();
        LaunchApp.consentGiven(ctx);
        pad = (PadActivity) LaunchApp.run(new Intent(ctx, PadActivity.class), 1500);
        pm = BaseActivity.getActivatedPanelManager();
    }

    @After
    public void close() {
        pad.finish();
    }

    /** A finger's tap: only on a control that is shown and wholly on screen. */
    private void tap(int id) {
        View v = pad.findViewById(id);
        Rect r = new Rect();
        assertTrue(v.isShown() && v.getGlobalVisibleRect(r) && r.width() == v.getWidth());
        v.performClick();
        LaunchApp.settle(500);
    }

    private void addPage() {
        UserAction.Companion.getAddPageListener().onClick(pad.getWindow().getDecorView(), pm, pad);
        LaunchApp.settle(300);
    }

    @Test
    public void searchTabFindsTypedTextAndItsRowTurnsToThatPage() {
        addPage();
        int page = pm.getCurrentPageIndex();
        pm.insertText("zebra", 30f, 150f, 200f, false, true); // as the text tool ends an edit
        pm.getPageManager().gotoPage(0);
        pad.getPreviewButton().performClick();
        LaunchApp.settle(800);
        tap(R.id.page_menu_search);
        EditText search = pad.findViewById(R.id.search_view);
        search.setText("zebra");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        LaunchApp.settle(1500);
        RecyclerView found = pad.findViewById(R.id.preview_list);
        assertEquals(1, found.getAdapter().getItemCount());
        found.findViewHolderForAdapterPosition(0).itemView.performClick();
        LaunchApp.settle(1500);
        assertEquals(page, pm.getCurrentPageIndex());
    }

    @Test
    public void pageAddedInBookmarksIsStillMarkedAfterReopen() {
        pad.getPreviewButton().performClick();
        LaunchApp.settle(800);
        tap(R.id.page_bookmark);
        addPage(); // a page added in the bookmarks is marked
        String id = pm.getCurrentPage().getPageId();
        UserAction.Companion.getSaveNoteListener().onClick(pad.getWindow().getDecorView(), pm, pad);
        LaunchApp.settle(1500);
        String path = pm.getNotePath();
        PadActivity2Kt.createNewNoteOf(pad);
        LaunchApp.settle(1500);
        pad.doRestoreNoteFile(pm, path);
        LaunchApp.settle(1500);
        pm.getPageManager().gotoPage(pm.pageIndexOf(pm.getPageManager().getPageById(id))); // read from its page file
        LaunchApp.settle(500);
        assertTrue(pm.getPageManager().getPageById(id).isBookmark());
    }

    /** Dragging the preview-size bar a third of the way makes the page previews a little smaller. */
    @Test
    public void previewSizeBarScalesPreviewsWithinReason() {
        pad.getPreviewButton().performClick();
        LaunchApp.settle(800);
        RecyclerView list = pad.findViewById(R.id.preview_list);
        int before = list.findViewHolderForAdapterPosition(0).itemView.getWidth();
        tap(R.id.page_selection);
        inDialog(R.id.pages_display_mode).performClick(); // the size item is only in the complex mode
        LaunchApp.settle(800);
        tap(R.id.page_selection);
        inDialog(R.id.pages_scale).performClick();
        LaunchApp.settle(800);
        View bar = inDialog(R.id.note_scale_seekbar);
        LaunchApp.dragBarFromMiddleToAThird(bar); // the thumb is at 1
        LaunchApp.settle(1500);
        int after = list.findViewHolderForAdapterPosition(0).itemView.getWidth();
        assertTrue(before + " -> " + after, after < before && after > before / 2);
    }

    private static View inDialog(int id) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i).findViewById(id);
        }
        return null;
    }
}
