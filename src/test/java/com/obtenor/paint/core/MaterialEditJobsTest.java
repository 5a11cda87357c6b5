package com.obtenor.paint.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.BoardManager;
import com.obtenor.draw.NoteConstants;
import com.obtenor.draw.PadActivity;
import com.obtenor.draw.PadActivity2Kt;
import com.obtenor.draw.R;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Text;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Editor jobs on the page's materials, as the editor's tools call PanelManager: text (35), eraser (33), select (45). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaterialEditJobsTest {
    private PadActivity pad;
    private PanelManager pm;

    @Before
    public void openEditor() {
        BaseActivity.boardManager = new BoardManager(); // a fresh process: no panels of an earlier test
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, 0).edit().putBoolean("privacy", true).commit();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pad = Robolectric.buildActivity(PadActivity.class).setup().get();
        settle(1500);
        pm = BaseActivity.getActivatedPanelManager();
        assertNotNull(pm.getCurrentPage());
    }

    private static void settle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            SystemClock.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) settle(50);
    }

    /** A stylus gesture through the panel's touch entry: down at the first point, along the others, up at the last. */
    private void gesture(float... xy) {
        long down = SystemClock.uptimeMillis();
        long t = down;
        touch(down, t, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            for (int s = 1; s <= 6; s++) {
                touch(down, t += 20, MotionEvent.ACTION_MOVE,
                    xy[i - 2] + (xy[i] - xy[i - 2]) * s / 6, xy[i - 1] + (xy[i + 1] - xy[i - 1]) * s / 6);
            }
        }
        touch(down, t + 20, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        settle(400);
    }

    private void touch(long down, long at, int action, float x, float y) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = 0;
        p.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        c.pressure = 0.5f;
        c.size = 1;
        pm.onTouch(MotionEvent.obtain(down, at, action, 1, new MotionEvent.PointerProperties[] {p},
            new MotionEvent.PointerCoords[] {c}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private int textsOf(String content) {
        int n = 0;
        for (Material m : pm.getCurrentPage().getMaterials()) {
            if (m instanceof MultiText && content.equals(((MultiText) m).getText())) n++;
        }
        return n;
    }

    @Test
    public void typedTextLandsWhereTappedAndIsReadBackWithPage() {
        // as the text tool ends an edit: size, then the tapped screen point
        Text text = pm.insertText("hello note", 30f, 150f, 200f, false, true);
        Rect r = text.rect();
        assertEquals(pm.toImagePosX(150f), r.left, 30);
        assertEquals(pm.toImagePosY(200f), r.top, 30);

        waitFor(() -> !pm.getNoteFileManager().isSaving()); // an autosave may be running
        assertTrue(pm.getNoteFileManager().save());
        assertTrue(pm.getNoteFileManager().openNote(pm.getNotePath())); // reads the note again
        assertEquals(1, textsOf("hello note"));
    }

    @Test
    public void eraserRemovesStrokeAndUndoBringsItBack() {
        List<Material> before = new ArrayList<>(pm.getCurrentPage().getMaterials()); // the note may hold earlier tests' texts
        PadActivity2Kt.setPanelModeOf(pad, 0);
        gesture(150, 300, 230, 300);
        List<Material> drawn = new ArrayList<>(pm.getCurrentPage().getMaterials());
        drawn.removeAll(before);
        assertEquals(1, drawn.size());
        Material stroke = drawn.get(0);

        PadActivity2Kt.setPanelModeOf(pad, 1);
        gesture(110, 300, 270, 300, 270, 280, 110, 280, 110, 320, 270, 320); // rubs over the whole stroke
        waitFor(() -> !pm.getCurrentPage().getMaterials().contains(stroke));
        assertFalse(pm.getCurrentPage().getMaterials().contains(stroke));
        assertEquals(before, pm.getCurrentPage().getMaterials()); // no piece of the stroke is left

        pad.undo(pm); // the stroke comes back whole, its erased pieces go
        settle(300);
        before.add(stroke);
        assertEquals(before, pm.getCurrentPage().getMaterials());
    }

    @Test
    public void selectedTextCopiesPastesAndDeletes() {
        Text text = pm.insertText("copy me", 30f, 150f, 200f, false, true);
        Rect r = text.rect();
        float l = pm.toScreenPosX(r.left) - 20, t = pm.toScreenPosY(r.top) - 20;
        float rt = pm.toScreenPosX(r.right) + 20, b = pm.toScreenPosY(r.bottom) + 20;
        pad.findViewById(R.id.selection).performClick();
        gesture(l, t, rt, t, rt, b, l, b, l, t); // lasso around the text
        assertTrue(pm.getSelectedMaterials().contains(text));

        pm.getBoard().findViewById(R.id.selected_copy).performClick();
        pad.findViewById(R.id.paste).performClick();
        settle(300);
        assertEquals(2, textsOf("copy me"));

        pm.deleteSelectedItems(); // the pasted copy is the selection
        settle(300);
        assertEquals(1, textsOf("copy me"));
    }
}

