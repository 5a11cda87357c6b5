package com.obtenor.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.draw.file.activity.BookshelfActivity;
import com.obtenor.paint.core.ImportExportJobsTest;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Image;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The start of the app and its note library, as a user goes through them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the editor's bitmaps and canvases outlive a test, as in the app's process
public class StartupTest {

    @Test
    public void a_freshInstallReachesEditorAfterConsent() throws Exception {
        BaseActivity.boardManager = new BoardManager(); // a fresh process: nothing left by an earlier test
        NoteBaseActivity.activityStatus = 0;
        NoteBaseActivity.Companion.setMUserData(null);
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(PadActivity.class, LaunchApp.run(launcher, 2000).getClass());
    }

    @Test
    public void b_libraryListsNoteCreatedThere() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        LaunchApp.consentGiven(ctx);
        Activity shelf = LaunchApp.run(new Intent(ctx, BookshelfActivity.class), 1500);
        shelf.findViewById(R.id.new_file).performClick();
        LaunchApp.settle(500);
        shelf.findViewById(R.id.new_note_layout).performClick();
        LaunchApp.settle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm).performClick();
        LaunchApp.settle(500);
        Intent open = shadowOf(shelf).getNextStartedActivity(); // the new note opens in the editor
        assertNotNull(open);
        String notePath = open.getStringExtra("notePath");

        shelf = LaunchApp.run(new Intent(ctx, BookshelfActivity.class), 1500);
        RecyclerView list = shelf.findViewById(R.id.list_view);
        boolean listed = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            listed |= notePath.equals(list.getChildAt(i).getTag());
        }
        assertTrue(notePath + " not listed", listed);
    }

    /**
     * Files viewed from another app open once. With no note open a PNG lands in a new note as one image;
     * a two-page PDF opens at start, and a PNG sent to the running editor lands once, without a failure dialog.
     */
    @Test
    public void c_fileViewedFromOutsideOpensOnce() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        LaunchApp.consentGiven(ctx);
        File png = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent viewPng = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(png), "image/png");
        Intent viewPdf = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(ImportExportJobsTest.pdf(2))), "application/pdf");

        BaseActivity.boardManager = new BoardManager(); // no note open
        Activity pad = LaunchApp.run(new Intent(viewPng).setClass(ctx, PadActivity.class), 3000);
        PanelManager pm = BaseActivity.getActivatedPanelManager();
        assertTrue(pm.getNotePath(), PanelManager.isNotePath(pm.getNotePath()));
        assertEquals(1, pm.getCurrentPage().getMaterials().size());
        assertTrue(pm.getCurrentPage().getMaterials().get(0) instanceof Image);
        assertFalse(openFailedShown(ctx));
        pad.finish();

        BaseActivity.boardManager = new BoardManager();
        ActivityController<PadActivity> editor = Robolectric.buildActivity(PadActivity.class,
            new Intent(viewPdf).setClass(ctx, PadActivity.class)).setup();
        LaunchApp.settle(3000);
        pm = BaseActivity.getActivatedPanelManager();
        assertEquals(2, pm.pageCount());
        assertFalse(openFailedShown(ctx));
        editor.newIntent(new Intent(viewPng).setClass(ctx, PadActivity.class)); // the running editor
        LaunchApp.settle(2000);
        assertEquals(1, pm.getCurrentPage().getMaterials().size());
        assertFalse(openFailedShown(ctx));
        editor.get().finish();
    }

    private static boolean openFailedShown(Context ctx) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(R.id.title);
            if (dialog.isShowing() && title != null
                    && ctx.getString(R.string.open_file_failed).contentEquals(title.getText())) return true;
        }
        return false;
    }
}
