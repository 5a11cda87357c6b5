package com.obtenor.draw.file.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.obtenor.draw.NoteConstants;
import com.obtenor.draw.PadActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.activity.NoteBaseActivity;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 69: a switch turned in the settings reaches the open editor's handleSettingsIntent through the settings_set broadcast. */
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

    private static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }
}
