package com.obtenor.draw.file.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.TextView;
import com.obtenor.draw.NoteConstants;
import com.obtenor.draw.PadActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.paint.core.FontSizeConverter;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.Utils;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.StorageVolumeBuilder;

/** A switch turned in the settings reaches the open editor's handleSettingsIntent through the settings_set broadcast. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land")
public class SettingsActivityTest {

    @Test
    public void captureNotificationSwitchReachesEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean("privacy", true).commit(); // consent and storage, as after a first start
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PadActivity pad = Robolectric.buildActivity(PadActivity.class, new Intent(app, PadActivity.class)).setup().get();
        settle(1500);
        assertNotNull(NoteBaseActivity.Companion.getMUserData());
        boolean on = NoteBaseActivity.Companion.getMUserData().isCaptureNotification();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(on, notifications.size() > 0);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle(200);
        settings.findViewById(R.id.capture_notification).findViewById(R.id.root).performClick(); // the user's tap
        settle(500);
        assertEquals("the editor did not apply the capture notification setting", !on, notifications.size() > 0);
    }

    /** The editor takes its settings and open-note broadcasts from the app only; pen double clicks still from the pen's service. */
    @Test
    public void editorTakesItsOwnBroadcastsOnlyFromTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(PadActivity.class, new Intent(app, PadActivity.class)).setup();
        boolean own = false, pen = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (!w.broadcastReceiver.getClass().getName().startsWith(PadActivity.class.getName())) continue;
            boolean exported = (w.flags & Context.RECEIVER_NOT_EXPORTED) == 0;
            if (w.intentFilter.hasAction("com.britefen.settings_set") || w.intentFilter.hasAction("com.britefen.open_note")) {
                own = true;
                assertFalse("the editor takes settings and note paths from any app", exported);
            }
            if (w.intentFilter.hasAction("com.huawei.stylus.action.BUTTON_DOUBLE_PRESSED")) pen = exported;
        }
        assertTrue(own);
        assertTrue("pen double clicks no longer reach the editor", pen);
    }

    /** With the notes on the second volume, storage_list's copy offers to copy them from there, not onto them. */
    @Test
    public void copyStorageCopiesFromCurrentVolume() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean("privacy", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(PadActivity.class, new Intent(app, PadActivity.class)).setup();
        settle(1500); // the settings are opened from the editor
        File inner = android.os.Environment.getExternalStorageDirectory();
        File sd = new File(app.getCacheDir().getParentFile(), "sdcard1");
        sd.mkdirs();
        Utils.writeToFile(FontSizeConverter.getStoragePathFile(), sd.getAbsolutePath()); // the notes live on the SD card
        StorageManager sm = app.getSystemService(StorageManager.class);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", inner, "Internal",
            UserHandle.getUserHandleForUid(0), "mounted").setIsPrimary(true).build());
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", sd, "SD", UserHandle.getUserHandleForUid(0), "mounted")
            .setIsRemovable(true).build());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle(200);
        settings.findViewById(R.id.storage_list).findViewById(R.id.root).performClick();
        settle(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.copy_storage).performClick();
        settle(200);
        String note = "/" + PanelManager.APP_NOTE_NAME + "/note";
        assertEquals(settings.getString(R.string.will_copy_note, sd.getAbsolutePath() + note, inner.getAbsolutePath() + note),
            ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    private static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }
}
