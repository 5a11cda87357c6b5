package com.obtenor.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.draw.file.activity.BookshelfActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
}
