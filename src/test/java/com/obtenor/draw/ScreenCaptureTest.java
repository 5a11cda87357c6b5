package com.obtenor.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.projection.MediaProjectionManager;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.paint.core.NoteSyncHelperWebDavTest;
import java.lang.reflect.Field;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** Screen capture from the editor. */
@RunWith(NoteSyncHelperWebDavTest.Runner.class)
public class ScreenCaptureTest {
    private PadActivity pad;

    @After
    public void close() {
        pad.finish();
    }

    @Test
    public void captureOverlayHandsASelectedAreaToTheProjection() throws Exception {
        BaseActivity.boardManager = new BoardManager();
        Context ctx = RuntimeEnvironment.getApplication();
        LaunchApp.consentGiven(ctx);
        pad = (PadActivity) LaunchApp.run(new Intent(ctx, PadActivity.class), 1500);
        pad.findViewById(R.id.more_function).performClick();
        LaunchApp.settle(800);
        ArrayList<View> found = new ArrayList<>();
        pad.findViewById(R.id.more_window).findViewsWithText(found, pad.getString(R.string.insert_capture),
            View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        LaunchApp.settle(300);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.button_right) != null) d.findViewById(R.id.button_right).performClick();
        }
        ShadowActivity.IntentForResult overlay = shadowOf(pad).getNextStartedActivityForResult();
        assertEquals(1012, overlay.requestCode);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(pad).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        LaunchApp.settle(500);
        Field f = NoteBaseActivity.class.getDeclaredField("viewCapture");
        f.setAccessible(true);
        ((View) f.get(pad)).findViewById(R.id.image_capture_ok).performClick();
        LaunchApp.settle(100);
        assertEquals(1011, shadowOf(pad).getNextStartedActivityForResult().requestCode);
        Rect rect = pad.getMCaptureRect();
        assertTrue("capture rect " + rect, rect.width() > 0 && rect.height() > 0);
    }

    @Test
    public void cancelledCapturePermissionRemovesTheOverlay() throws Exception {
        captureOverlayHandsASelectedAreaToTheProjection();
        Field f = NoteBaseActivity.class.getDeclaredField("viewCapture");
        f.setAccessible(true);
        assertNotNull(f.get(pad));
        Intent request = ((MediaProjectionManager) pad.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
            .createScreenCaptureIntent();
        shadowOf(pad).receiveResult(request, Activity.RESULT_CANCELED, null);
        LaunchApp.settle(100);
        assertNull(f.get(pad));
    }
}
