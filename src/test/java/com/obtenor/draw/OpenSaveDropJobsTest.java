package com.obtenor.draw;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.DragEvent;
import com.obtenor.draw.dialog.MissPdfDialog;
import com.obtenor.paint.core.ImportExportJobsTest;
import com.obtenor.paint.core.PanelManager;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Editor jobs of opening, saving and dropping notes and files (23, 24, 25, 43). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land")
public class OpenSaveDropJobsTest {

    /** The last note's PDF is gone: the editor asks for it, and once it is imported again the spinner goes. */
    @Test
    public void lastNoteWithPdfImportedAgainLeavesNoSpinner() throws Exception {
        BaseActivity.boardManager = new BoardManager(); // a fresh process
        Context ctx = RuntimeEnvironment.getApplication();
        LaunchApp.consentGiven(ctx);
        Uri pdf = Uri.fromFile(new File(ImportExportJobsTest.pdf(2)));
        Activity pad = LaunchApp.run(new Intent(Intent.ACTION_VIEW).setDataAndType(pdf, "application/pdf")
            .setClass(ctx, PadActivity.class), 3000);
        File notePdf = new File(BaseActivity.getActivatedPanelManager().getNoteInfo().getPdfPath());
        pad.finish();
        assertTrue(notePdf.delete());

        BaseActivity.boardManager = new BoardManager(); // the app starts again with the last note
        PadActivity editor = (PadActivity) LaunchApp.run(new Intent(ctx, PadActivity.class), 3000);
        Dialog missing = ShadowDialog.getLatestDialog();
        assertTrue(missing instanceof MissPdfDialog && missing.isShowing());
        missing.findViewById(R.id.reimport).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK,
            new Intent().putExtra("file_path", ImportExportJobsTest.pdf(2)));
        LaunchApp.settle(2000);
        PanelManager pm = BaseActivity.getActivatedPanelManager();
        assertNotNull(pm.getCurrentDocument());
        assertFalse(editor.getLoading().isShowing());
        editor.finish();
    }

    /** A PDF dragged from another app and dropped on the editor's board opens as a document note. */
    @Test
    public void pdfDroppedFromAnotherAppOpens() throws Exception {
        BaseActivity.boardManager = new BoardManager();
        Context ctx = RuntimeEnvironment.getApplication();
        LaunchApp.consentGiven(ctx);
        PadActivity pad = (PadActivity) LaunchApp.run(new Intent(ctx, PadActivity.class), 1500);
        String before = BaseActivity.getActivatedPanelManager().getNotePath();
        ClipData clip = new ClipData(new ClipDescription("report.pdf", new String[] {"application/pdf"}),
            new ClipData.Item(Uri.fromFile(new File(ImportExportJobsTest.pdf(2)))));
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            pad.findViewById(R.id.drawboard).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                .setX(200).setY(200).setClipDescription(clip.getDescription()).setClipData(clip).build());
        }
        LaunchApp.settle(3000);
        PanelManager pm = BaseActivity.getActivatedPanelManager();
        assertNotEquals(before, pm.getNotePath());
        assertNotNull(pm.getCurrentDocument());
        pad.finish();
    }
}
