package com.obtenor.paint.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.BoardManager;
import com.obtenor.draw.PadActivity;
import com.obtenor.draw.action.UserAction;
import com.obtenor.paint.drawable.CircleTool;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.drawable.ShapeTool;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.utils.PanelUtils;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The drawing engine: pen strokes and shapes given to PanelManager as the board's touch events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
    private PanelManager pm;
    private String path;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        pm = new PanelManager().create(ctx, true);
        pm.reSize(800, 1200);
        NoteInfo info = new NoteInfo();
        info.name = "Sketch";
        pm.setPenWidth(4f); // as PenSettings applies the chosen pen
        path = pm.getNoteFileManager().createNote(NoteInfo.NoteType.infinite, null, info, true).notePath;
    }

    @After
    public void tearDown() {
        pm.destory();
    }

    /** A stylus drag from (x0, y0) to (x1, y1), as PanelGlView passes it on to PanelManager.onTouch. */
    private void drag(float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        int steps = 10;
        for (int i = 0; i <= steps + 1; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int s = Math.min(i, steps);
            pm.onTouch(stylus(down, down + i * 20L, action, x0 + (x1 - x0) * s / steps, y0 + (y1 - y0) * s / steps));
        }
    }

    private static MotionEvent stylus(long down, long time, int action, float x, float y) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.id = 0;
        pp.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = x;
        pc.y = y;
        pc.pressure = 0.5f;
        pc.size = 1f;
        return MotionEvent.obtain(down, time, action, 1, new MotionEvent.PointerProperties[] {pp},
                new MotionEvent.PointerCoords[] {pc}, 0, 0, 1f, 1f, 0, 0, 0x1002, 0);
    }

    /** Pixels the page's materials cover when drawn as the panel shows them. */
    private int inkedPixels() {
        Bitmap bitmap = Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888);
        pm.drawPageToCanvas(pm.getCurrentPage(), new Canvas(bitmap), pm.getShapeMatrix());
        int inked = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if ((bitmap.getPixel(x, y) >>> 24) != 0) {
                    inked++;
                }
            }
        }
        return inked;
    }

    @Test
    public void strokeLandsDrawsUndoesAndIsSaved() {
        assertEquals(0, inkedPixels());
        drag(100, 100, 400, 300);
        List<Material> materials = pm.getCurrentPage().getMaterials();
        assertEquals(1, materials.size());
        Pen pen = (Pen) materials.get(0);
        int pixels = inkedPixels();
        assertTrue(pixels > 0);

        assertTrue(pm.undo(false));
        assertTrue(pm.getCurrentPage().getMaterials().isEmpty());
        assertEquals(0, inkedPixels());
        assertTrue(pm.redo(false));

        assertTrue(PanelUtils.saveNote(null, pm, false));
        pm.getNoteFileManager().closeNote();
        assertTrue(pm.getNoteFileManager().openNote(path));
        materials = pm.getCurrentPage().getMaterials();
        assertEquals(1, materials.size());
        assertEquals(pen.getPointCount(), ((Pen) materials.get(0)).getPointCount());
        assertEquals(pen.rect(), materials.get(0).rect());
        assertEquals(pixels, inkedPixels());
    }

    @Test
    public void rectangleShapeLandsAndIsSaved() {
        pm.setMode(5, false, true); // as the shape button (ShapeFeatures) and PadActivity.setShapeMode set it
        pm.setStrokeAlpha(255);
        pm.setSubMode(Polygon.RECTANGLE);
        drag(100, 100, 400, 300);

        List<Material> materials = pm.getCurrentPage().getMaterials();
        assertEquals(1, materials.size());
        assertTrue(materials.get(0) instanceof ShapeTool);
        Rect rect = materials.get(0).rect();
        assertTrue(inkedPixels() > 0);

        assertTrue(PanelUtils.saveNote(null, pm, false));
        pm.getNoteFileManager().closeNote();
        assertTrue(pm.getNoteFileManager().openNote(path));
        materials = pm.getCurrentPage().getMaterials();
        assertEquals(1, materials.size());
        assertTrue(materials.get(0) instanceof ShapeTool);
        assertEquals(rect, materials.get(0).rect());
    }

    @Test
    public void autoShapeTurnsARoughStrokeIntoALineShape() {
        BaseActivity.boardManager.getPanelManagers().add(pm); // the board's panel, as the editor lists it
        PadActivity pad = Robolectric.buildActivity(PadActivity.class).get();
        UserAction.Companion.getAutoShapeListener().onClick(new View(RuntimeEnvironment.getApplication()), pm, pad);
        BaseActivity.boardManager = new BoardManager();
        assertTrue(pm.isAutoShape());
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) { // a hand-drawn line from (100, 100) to (400, 300), wobbling by 4 px
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int s = Math.min(i, 10);
            pm.onTouch(stylus(down, down + i * 20L, action, 100 + 30 * s, 100 + 20 * s + (s % 2 == 0 ? 4 : -4)));
        }

        List<Material> materials = pm.getCurrentPage().getMaterials();
        assertEquals(1, materials.size());
        assertTrue(materials.get(0) instanceof ShapeTool);
        assertEquals(2, ((ShapeTool) materials.get(0)).pointSize());
        assertTrue(pm.undo(false)); // the shape took the stroke's place in one step
        assertTrue(pm.getCurrentPage().getMaterials().isEmpty());
    }

    @Test
    public void materialEraserDraggedOutOfACircleErasesIt() {
        pm.setMode(5, false, true);
        pm.setStrokeAlpha(255);
        pm.setSubMode(Polygon.CIRCLE);
        drag(100, 100, 300, 300); // a round box: the ellipse becomes a circle
        List<Material> materials = pm.getCurrentPage().getMaterials();
        assertEquals(1, materials.size());
        assertTrue(materials.get(0) instanceof CircleTool);

        pm.setMode(2, false, true); // erases materials
        drag(203, 197, 453, 197); // from the centre out across the outline
        assertTrue(pm.getCurrentPage().getMaterials().isEmpty());
    }
}
