package com.obtenor.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.obtenor.draw.action.UserAction;
import com.obtenor.draw.tab.TabManager;
import com.obtenor.draw.file.fragment.MobilePictureFragment;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.gson.note.PenBoxSet;
import com.obtenor.paint.io.NoteFileHelper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Editor jobs run from the editor screen's own handlers: pages (48/49), layers (51), insert image (37). */
@RunWith(RobolectricTestRunner.class)
public class PadActivityEditJobsTest {
    private PadActivity pad;
    private PanelManager pm;

    @Before
    public void openEditor() throws Exception {
        BaseActivity.boardManager = new BoardManager(); // a fresh process: no panels of an earlier test
        Context ctx = RuntimeEnvironment.getApplication();
        LaunchApp.consentGiven(ctx);
        pad = (PadActivity) LaunchApp.run(new Intent(ctx, PadActivity.class), 1500);
        pm = BaseActivity.getActivatedPanelManager();
        assertNotNull(pm.getCurrentPage());
    }

    private void addPage() {
        UserAction.Companion.getAddPageListener().onClick(pad.getWindow().getDecorView(), pm, pad);
        LaunchApp.settle(300);
    }

    private void deletePage(int index) {
        PadActivity2Kt.deletePageOf(pad, index);
        LaunchApp.settle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_right).performClick(); // confirm
        LaunchApp.settle(300);
    }

    @Test
    public void addedPageFollowsCurrentAndDeletedPageLeavesSavedOrder() throws Exception {
        Page a = pm.getPage(0);
        addPage();
        Page b = pm.getPage(1);
        pm.getPageManager().gotoPage(0);
        addPage(); // goes between a and b
        assertEquals(3, pm.pageCount());
        assertSame(a, pm.getPage(0));
        assertSame(b, pm.getPage(2));
        Page c = pm.getPage(1);

        deletePage(1);
        assertEquals(2, pm.pageCount());
        assertFalse(pm.getCurrentPages().contains(c));

        PadActivity2Kt.saveCurrentNoteOf(pad, pm);
        List<Page> saved = NoteFileHelper.readPages(pm, NoteFileHelper.readNoteInfo(pm.getNotePath()));
        assertEquals(2, saved.size());
        assertEquals(a.getPageId(), saved.get(0).getPageId());
        assertEquals(b.getPageId(), saved.get(1).getPageId());
    }

    @Test
    public void deletedPageComesBackWithUndo() {
        addPage();
        Page second = pm.getPage(1);
        deletePage(1);
        assertEquals(1, pm.pageCount());

        pad.findViewById(R.id.snackbar_action).performClick(); // "page deleted": Undo
        LaunchApp.settle(300);
        assertEquals(2, pm.pageCount());
        assertSame(second, pm.getPage(1));
        deletePage(1); // the editor reopens this note in the next test: one page, as it was
        PadActivity2Kt.saveCurrentNoteOf(pad, pm);
    }

    @Test
    public void newLayerStaysLockedOnFreshInstall() {
        Page page = pm.getCurrentPage();
        int layers = page.getLayers().size();
        pad.showLayers();
        LaunchApp.settle(200);
        pad.findViewById(R.id.layer_new).performClick();
        LaunchApp.settle(500);
        assertEquals(layers, page.getLayers().size());
    }

    @Test
    public void pickedPictureIsInsertedAsUndoableImage() throws Exception {
        PadActivity2Kt.insertImageOf(pad);
        Intent pick = shadowOf(pad).getNextStartedActivityForResult().intent;
        // what the picture picker leaves for its caller (only it may assign the field)
        java.lang.reflect.Field result = MobilePictureFragment.class.getDeclaredField("resultBitmap");
        result.setAccessible(true);
        result.set(null, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(pad).receiveResult(pick, Activity.RESULT_OK, new Intent());
        LaunchApp.settle(800);
        List<Material> materials = pm.getCurrentPage().getMaterials();
        assertEquals(1, materials.size());
        Material image = materials.get(0);
        assertTrue(image instanceof Image);

        pad.undo(pm);
        LaunchApp.settle(300);
        assertFalse(pm.getCurrentPage().getMaterials().contains(image));
    }

    @Test
    public void penWidthButtonOpensItsSlider() {
        pad.getPenLargeView().performClick();
        LaunchApp.settle(300);
        Dialog slider = ShadowDialog.getLatestDialog();
        assertTrue(slider.isShowing());
        float width = pm.getPenWidth();
        slider.findViewById(R.id.width_des).performClick();
        assertTrue(pm.getPenWidth() < width);
    }

    /** Fingers on the board at the given points (x, y, x, y ...). */
    private void fingers(long down, long at, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        pm.getBoard().dispatchTouchEvent(MotionEvent.obtain(down, at, action, n, pp, pc, 0, 0, 1, 1, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private void pinchOut() {
        long t = SystemClock.uptimeMillis();
        fingers(t, t, MotionEvent.ACTION_DOWN, 140, 200);
        fingers(t, t + 20, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 140, 200, 180, 200);
        for (int i = 1; i <= 10; i++) {
            fingers(t, t + 20 + 40 * i, MotionEvent.ACTION_MOVE, 140 - 8 * i, 200, 180 + 8 * i, 200);
        }
        fingers(t, t + 480, MotionEvent.ACTION_POINTER_UP | (1 << 8), 60, 200, 260, 200);
        fingers(t, t + 500, MotionEvent.ACTION_UP, 60, 200);
        LaunchApp.settle(300);
    }

    @Test
    public void pinchZoomsUntilTheLockIsOn() {
        pinchOut();
        float scale = pm.getScale();
        assertTrue(scale > 1.2f);
        UserAction.Companion.getLockMoveListener().onClick(pm.getBoard(), pm, pad);
        pinchOut();
        assertEquals(scale, pm.getScale(), 0.001f);
    }

    @Test
    public void twoOpenNotesShowTwoTabsAndATapSwitches() {
        String first = pm.getNotePath();
        PadActivity2Kt.createNewNoteOf(pad);
        LaunchApp.settle(1500);
        assertNotEquals(first, pm.getNotePath());
        RecyclerView tabs = pad.findViewById(R.id.rv_tabs);
        assertTrue(tabs.getChildCount() >= 2); // a process keeps the tabs of earlier notes too
        tabs.findViewHolderForAdapterPosition(TabManager.Companion.getInstance().getTabs().indexOf(first)).itemView.performClick();
        LaunchApp.settle(1500);
        assertEquals(first, pm.getNotePath());
    }

    private static void press(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        LaunchApp.settle(300);
    }

    @Test
    public void selectedPenOpensItsPenBoxAndTheAddedPenIsKept() throws Exception {
        press(pad.getSteelPenView());
        press(pad.getSteelPenView()); // the selected pen: its collected pens and an add button
        Dialog bubble = ShadowDialog.getLatestDialog();
        assertTrue(bubble.isShowing());
        View add = bubble.findViewById(android.R.id.content);
        while (add instanceof ViewGroup) {
            add = ((ViewGroup) add).getChildAt(((ViewGroup) add).getChildCount() - 1);
        }
        add.performClick();
        LaunchApp.settle(500);
        PenBoxSet box = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(PanelManager.NOTE_DIR, "penbox.json"))),
            PenBoxSet.class);
        assertEquals(1, box.sets.get(box.currentIndex).pens.size());
        assertTrue(pad.getPenBox().isShown());
    }

    @Test
    public void pageNumberFollowsPreviousAndNext() {
        addPage();
        pad.getMPrevPageView().performClick();
        LaunchApp.settle(300);
        assertEquals("1", pad.getMIndexPageView().getText().toString());
        pad.getMNextPageView().performClick();
        LaunchApp.settle(300);
        assertEquals("2", pad.getMIndexPageView().getText().toString());
    }

    @Test
    public void unopenableFileWithNoNoteOpenOffersANewNoteInTheLibrary() {
        pm.getNoteFileManager().closeNote();
        assertEquals("", pm.getNotePath());
        PadActivity2Kt.openFileMessageDialog(pad, R.string.format_is_not_supported);
        LaunchApp.settle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_left).performClick(); // cancel
        LaunchApp.settle(1500);
        assertTrue(pm.getNotePath().startsWith(new File(PanelManager.NOTE_FILE_DIR).getAbsolutePath()));
    }
}
