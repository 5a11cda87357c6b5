package com.obtenor.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import com.obtenor.draw.action.UserAction;
import com.obtenor.draw.file.fragment.MobilePictureFragment;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.io.NoteFileHelper;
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
}
