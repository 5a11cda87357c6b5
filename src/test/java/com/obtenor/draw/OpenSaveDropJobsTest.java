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
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.DragEvent;
import com.obtenor.draw.dialog.MissPdfDialog;
import com.obtenor.paint.network.UserServiceImpl;
import com.obtenor.paint.core.ImportExportJobsTest;
import com.obtenor.paint.core.PanelManager;
import java.io.File;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Editor jobs of opening, saving and dropping notes and files, and area OCR. */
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

    /** Signed in pro (Chinese UI), an area held and OCR tapped: the engine can't start, and the panel is free again. */
    @Test
    @Config(qualifiers = "zh-rCN-w1024dp-h768dp-land")
    public void areaOcrWithoutEngineLeavesPanelFree() throws Exception {
        BaseActivity.boardManager = new BoardManager();
        Context ctx = RuntimeEnvironment.getApplication();
        LaunchApp.consentGiven(ctx);
        PadActivity pad = (PadActivity) LaunchApp.run(new Intent(ctx, PadActivity.class), 1500);
        PanelManager pm = BaseActivity.getActivatedPanelManager();
        MockWebServer server = new MockWebServer(); // an account server whose every account is pro
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
            .setBody(i == 0 ? "{\"code\":200,\"result\":{\"token\":\"tk\",\"id\":1}}" : "{\"code\":200,\"result\":true}"));
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        ReflectionHelpers.setStaticField(UserServiceImpl.class, "otherUrl", server.url("/").toString());
        ReflectionHelpers.setStaticField(UserServiceImpl.class, "userService", null);
        pm.getPanelUserManager().login("ann@example.com", "pw", null);
        LaunchApp.settle(1500);

        pad.findViewById(R.id.selection).performClick();
        long down = SystemClock.uptimeMillis();
        float[][] moves = {{80, 120, 0}, {81, 120, 1000}, {220, 280, 1100}, {220, 280, 1200}}; // held, then dragged
        for (int i = 0; i < moves.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
            p.toolType = MotionEvent.TOOL_TYPE_STYLUS;
            MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
            c.x = moves[i][0];
            c.y = moves[i][1];
            c.pressure = 0.5f;
            pm.getBoard().dispatchTouchEvent(MotionEvent.obtain(down, down + (long) moves[i][2], action, 1,
                new MotionEvent.PointerProperties[] {p}, new MotionEvent.PointerCoords[] {c}, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        LaunchApp.settle(400);
        pm.getBoard().findViewById(R.id.menu_recognize).performClick();
        LaunchApp.settle(2000);
        assertFalse(pm.isBusy());
        pm.getPanelUserManager().logout();
        server.shutdown();
        pad.finish();
    }
}
