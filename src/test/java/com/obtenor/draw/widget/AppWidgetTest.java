package com.obtenor.draw.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import com.obtenor.draw.NoteConstants;
import com.obtenor.draw.PadActivity;
import com.obtenor.draw.R;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The widget's "new infinite note" button opens the editor, which runs the widget action. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land")
public class AppWidgetTest {

    @Test
    public void newInfiniteNoteButtonReachesEditorAction() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean("privacy", true).commit(); // consent and storage, as after a first start
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(AppWidget.class, R.layout.app_widget_layout); // runs onUpdate
        widgets.getViewFor(id).findViewById(R.id.bt_create_unlimited).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertNotNull("the widget button started nothing", open);
        assertEquals(PadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(AppWidget.ACTION_CREATE_UNLIMITED, open.getAction());

        PadActivity pad = Robolectric.buildActivity(PadActivity.class, open).setup().get();
        for (int t = 0; t < 60 && !AppWidget.ACTION_NULL.equals(pad.getIntent().getAction()); t++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertEquals("onWidgetOpen did not handle the action", AppWidget.ACTION_NULL, pad.getIntent().getAction());
        Thread.sleep(300); // the new note is restored on the app's own thread
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }
}
