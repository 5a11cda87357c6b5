package com.obtenor.paint.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.BoardManager;
import com.obtenor.draw.LaunchApp;
import com.obtenor.draw.NoteConstants;
import com.obtenor.draw.PadActivity;
import com.obtenor.draw.PadActivity2Kt;
import com.obtenor.draw.R;
import com.obtenor.draw.action.UserAction;
import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.draw.file.activity.SettingsActivity;
import com.obtenor.draw.tab.TabManager;
import com.obtenor.draw.views.adapter.NotePageAdapater;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.drawable.GifImage;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.drawable.polygon.RectanglePolygon;
import com.obtenor.paint.gson.note.DoubleClickAction;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.serializable.SerialInput;
import com.obtenor.paint.serializable.SerialOutput;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Editor jobs on the page's materials, as the editor's tools call PanelManager: text, eraser, select;
 * pages copied and notes switched keep them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaterialEditJobsTest {
    private PadActivity pad;
    private PanelManager pm;
    private ActivityController<PadActivity> controller;

    @Before
    public void openEditor() {
        BaseActivity.boardManager = new BoardManager(); // a fresh process: no panels of an earlier test
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, 0).edit().putBoolean("privacy", true).commit();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(PadActivity.class).setup();
        pad = controller.get();
        pm = BaseActivity.getActivatedPanelManager();
        // the note and the board's menus come after a delay
        waitFor(() -> pm.getCurrentPage() != null && pm.getBoard().findViewById(R.id.selected_copy) != null);
        LaunchApp.settle(1500); // and the rest of its start-up work (its lag made tests fail on a busy machine)
        assertNotNull(pm.getCurrentPage());
    }

    @After
    public void closeEditor() { // its panels stop saving the note that the next test opens
        controller.pause().stop().destroy();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) LaunchApp.settle(50);
    }

    /** A stylus gesture on the board view: down at the first point, along the others, up at the last. */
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
        LaunchApp.settle(400);
    }

    private int buttons; // the stylus buttons held and the pressure in the helper's touches
    private float pressure = 0.5f;

    private void touch(long down, long at, int action, float x, float y) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = 0;
        p.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        c.pressure = pressure;
        c.size = 1;
        pm.getBoard().dispatchTouchEvent(MotionEvent.obtain(down, at, action, 1, new MotionEvent.PointerProperties[] {p},
            new MotionEvent.PointerCoords[] {c}, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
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
        LaunchApp.settle(300);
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
        waitFor(() -> pm.getSelectedMaterials().contains(text)); // came late on a busy machine (failed once in CI)
        assertTrue(pm.getSelectedMaterials().contains(text));

        pm.getBoard().findViewById(R.id.selected_copy).performClick();
        pad.findViewById(R.id.paste).performClick();
        LaunchApp.settle(300);
        assertEquals(2, textsOf("copy me"));

        pm.deleteSelectedItems(); // the pasted copy is the selection
        LaunchApp.settle(300);
        assertEquals(1, textsOf("copy me"));
    }

    @Test
    public void selectedTextShowsTheTextMenuWhoseColourRecoloursIt() {
        waitFor(() -> pad.findViewById(R.id.font_color) != null); // the text menu comes after a delay
        Text text = pm.insertText("tint me", 30f, 150f, 30f, false, true); // above the other tests' materials
        Rect r = text.rect();
        float l = pm.toScreenPosX(r.left) - 20, t = pm.toScreenPosY(r.top) - 20;
        float rt = pm.toScreenPosX(r.right) + 20, b = pm.toScreenPosY(r.bottom) + 20;
        pad.findViewById(R.id.selection).performClick();
        gesture(l, t, rt, t, rt, b, l, b, l, t);
        waitFor(() -> pm.getSelectedMaterials().contains(text));
        View colour = pad.findViewById(R.id.font_color);
        assertTrue(colour.isShown()); // the text menu's style row, beside its arrow keys
        colour.performClick();
        LaunchApp.settle(300);
        View panel = null; // the colour dialog; another may come later on a busy machine (failed once in CI)
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.pen_color_panel_view) != null) panel = d.findViewById(R.id.pen_color_panel_view);
        }
        long at = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, panel.getWidth() * 0.7f, panel.getHeight() / 2f, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, panel.getWidth() * 0.7f, panel.getHeight() / 2f, 0));
        assertEquals(pm.getNoteUserData().getTextInfo().getColor(), text.getColor());
        assertTrue(Color.blue(text.getColor()) > 200);
    }

    @Test
    public void textMenuDecreaseTappedWithNothingSelectedStopsAtTheSmallestSize() {
        waitFor(() -> pad.findViewById(R.id.font_width_decrease) != null); // the text menu comes after a delay
        pad.findViewById(R.id.text).performClick(); // the text tool shows its menu
        LaunchApp.settle(300);
        View decrease = pad.findViewById(R.id.font_width_decrease);
        assertTrue(decrease.isShown());
        NoteUserData data = NoteBaseActivity.Companion.getMUserData();
        try {
            for (int i = 0; i < 25; i++) decrease.performClick(); // past the default of 38
            assertEquals(2, data.getTextInfo().getSize());
        } finally {
            data.getTextInfo().setSize(38);
        }
    }

    /** Dark pixels the board shows in the screen rect (l, t, r, b). */
    private int inkOnScreen(int l, int t, int r, int b) {
        View board = pm.getBoard();
        Bitmap shot = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(shot));
        int ink = 0;
        for (int y = t; y < b; y++) {
            for (int x = l; x < r; x++) {
                if (Color.luminance(shot.getPixel(x, y)) < 0.3f) ink++;
            }
        }
        return ink;
    }

    @Test
    public void strokeStaysOnScreenWhenTheNextOneIsUndone() {
        gesture(60, 100, 280, 100);
        int below = inkOnScreen(60, 290, 280, 310); // the note may hold earlier tests' strokes
        gesture(60, 300, 280, 300);
        pad.undo(pm); // redraws the page
        LaunchApp.settle(300);
        assertTrue(inkOnScreen(60, 90, 280, 110) > 100);
        assertEquals(below, inkOnScreen(60, 290, 280, 310));
    }

    @Test
    public void textToolTypesMultiTextAndTheClosingTapDrawsNoDot() {
        int count = pm.getCurrentPage().getMaterials().size();
        pad.findViewById(R.id.text).performClick();
        gesture(80, 150, 80, 150); // a tap opens the editor there
        EditText editor = pm.getBoard().findViewById(R.id.edit_text);
        for (int i = 0; i < 30 && editor == null; i++) { // comes later on a busy machine (failed once in CI)
            LaunchApp.settle(100);
            editor = pm.getBoard().findViewById(R.id.edit_text);
        }
        assertTrue(editor.isShown());
        editor.setText("typed");
        gesture(250, 380, 250, 380); // a tap away ends the edit
        assertEquals(1, textsOf("typed"));
        assertEquals(count + 1, pm.getCurrentPage().getMaterials().size()); // and no dot
        assertEquals(0, pm.getMode());
    }

    @Test
    public void crossingSelectsAndErasesImageTextAndMultiText() {
        List<Material> three = Arrays.asList(pm.insertImage(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888), false, 0, 0),
            pm.insertText("ab", 30f, 60f, 200f, false, false, true), pm.insertText("cd", 30f, 220f, 200f, false, true));
        assertTrue(three.get(0) instanceof Image && !(three.get(1) instanceof MultiText) && three.get(2) instanceof MultiText);
        pad.findViewById(R.id.selection).performClick();
        gesture(50, 210, 300, 220);
        assertTrue(pm.getSelectedMaterials().containsAll(three));

        PadActivity2Kt.setPanelModeOf(pad, 2); // erase materials
        LaunchApp.settle(300); // the selection menu goes
        gesture(50, 210, 300, 220);
        waitFor(() -> Collections.disjoint(pm.getCurrentPage().getMaterials(), three));
        assertTrue(Collections.disjoint(pm.getCurrentPage().getMaterials(), three));
    }

    /** A stroke, then in selection mode a press held still past the long-press time and dragged over it; the area menu's save item. */
    private View heldPressAreaOverAStroke() {
        gesture(100, 150, 200, 250);
        pad.findViewById(R.id.selection).performClick();
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, 80, 120);
        touch(down, down + 1000, MotionEvent.ACTION_MOVE, 81, 120); // held past the long-press time
        touch(down, down + 1100, MotionEvent.ACTION_MOVE, 220, 280);
        touch(down, down + 1200, MotionEvent.ACTION_UP, 220, 280);
        LaunchApp.settle(400);
        return pm.getBoard().findViewById(R.id.menu_save);
    }

    @Test
    public void heldPressSelectsAnAreaWhoseMenuSavesCopiesAndSharesIt() throws Exception {
        LaunchApp.installShareTarget();
        View menu = heldPressAreaOverAStroke();
        assertTrue(menu.isShown());

        menu.performClick();
        File dir = new File(PanelManager.getStorageDirectory() + "/Pictures/note");
        waitFor(() -> dir.list() != null && dir.list().length == 1);
        Bitmap png = BitmapFactory.decodeFile(dir.listFiles()[0].getPath());
        assertEquals(140, png.getWidth(), 2);
        assertEquals(160, png.getHeight(), 2);

        ClipboardManager clip = (ClipboardManager) pad.getSystemService(Context.CLIPBOARD_SERVICE);
        pm.getBoard().findViewById(R.id.menu_copy).performClick(); // the area as an image on the clipboard
        waitFor(clip::hasPrimaryClip);
        assertEquals("image/*", clip.getPrimaryClip().getDescription().getMimeType(0));
        pm.getBoard().findViewById(R.id.menu_share).performClick(); // and sent to another app
        waitFor(() -> Shadows.shadowOf(pad).peekNextStartedActivity() != null);
        Intent share = Shadows.shadowOf(pad).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) share = share.getParcelableExtra(Intent.EXTRA_INTENT); // of the other apps
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        gesture(300, 400, 300, 400); // a tap outside drops the area
        assertFalse(pm.hasSelectedArea() || menu.isShown());
    }

    /** With "Long press shows the menu" turned off in Settings a held press still selects the area, but no menu shows. */
    @Test
    public void longPressMenuTurnedOffInSettingsShowsNoMenuForTheHeldPressArea() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        LaunchApp.settle(300); // its switches are bound 100 ms after it resumes
        settings.findViewById(R.id.long_press_menu).findViewById(R.id.root).performClick(); // the user's tap: off
        settings.finish();
        View menu = heldPressAreaOverAStroke();
        boolean shown = menu != null && menu.isShown();
        NoteBaseActivity.Companion.getMUserData().setLongPressMenu(true); // kept in the process: undone for the next tests
        assertTrue(pm.hasSelectedArea());
        assertFalse("the long-press menu showed though it is turned off in Settings", shown);
    }

    /** A press inside the selected area drags it out as one image, though the window lays out twice before the drag starts. */
    @Test
    public void pressInsideTheSelectedAreaStartsOneDragOverTwoLayouts() {
        heldPressAreaOverAStroke();
        File dir = new File(PanelManager.TEMP_IMAGE_DIR);
        List<String> before = dir.list() == null ? new ArrayList<>() : Arrays.asList(dir.list());
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, 150, 200);
        pad.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        pad.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        LaunchApp.settle(500);
        List<String> drags = new ArrayList<>(Arrays.asList(dir.list()));
        drags.removeAll(before);
        drags.remove("area_bmp.png");
        assertEquals(1, drags.size()); // the image file each drag hands out
    }

    @Test
    public void readModeDrawsNothing() {
        int count = pm.getCurrentPage().getMaterials().size();
        for (PanelManager m : BaseActivity.getPanelManagers()) {
            m.setOnlyRead(true); // as the settings' read mode box sets it
        }
        gesture(100, 150, 200, 250);
        assertEquals(count, pm.getCurrentPage().getMaterials().size());
    }

    @Test
    public void strokesStayInTheirNoteWhenANewNoteIsMadeAndItsTabTappedBack() {
        String first = pm.getNotePath();
        Page page = pm.getCurrentPage();
        int count = page.getMaterials().size(); // the note may hold earlier tests' materials
        PadActivity2Kt.setPanelModeOf(pad, 0);
        gesture(60, 340, 280, 340);
        LaunchApp.settle(600);
        gesture(60, 370, 280, 370);
        LaunchApp.settle(600);
        pad.findViewById(R.id.open_preview_left).performClick(); // the note browser: a new note
        LaunchApp.settle(300);
        pad.findViewById(R.id.page_menu_notes).performClick();
        LaunchApp.settle(300);
        pad.findViewById(R.id.path_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.new_note_layout).performClick();
        waitFor(() -> !first.equals(pm.getNotePath()));
        String made = pm.getNotePath();
        RecyclerView tabs = pad.findViewById(R.id.rv_tabs);
        List<String> open = TabManager.Companion.getInstance().getTabs();
        tabs.findViewHolderForAdapterPosition(open.indexOf(first)).itemView.performClick();
        waitFor(() -> first.equals(pm.getNotePath()) && pm.getCurrentPage().isLoaded());
        assertEquals(count + 2, pm.getCurrentPage().getMaterials().size());
        Page onDisk = new Page(pm);
        onDisk.load(page.getPath());
        assertEquals(count + 2, onDisk.getMaterials().size());
        tabs.findViewHolderForAdapterPosition(open.indexOf(made)).itemView.findViewById(R.id.remove).performClick();
        LaunchApp.settle(300); // one tab again: the next tests' board has its full height
    }

    @Test
    public void drawnStrokesAreAutosavedAndOpenAgainAfterTheEditorIsLeft() {
        String path = pm.getNotePath();
        int count = pm.getCurrentPage().getMaterials().size(); // the note may hold earlier tests' materials
        long usn = NoteFileHelper.readNoteInfo(path).getUsn();
        PadActivity2Kt.setPanelModeOf(pad, 0);
        gesture(60, 340, 280, 340);
        gesture(60, 370, 280, 370);
        LaunchApp.settle(PadActivity.DELAY_MSG_SAVE_NOTE + 500); // autosaves: 100 ms after the first stroke, 2 s after the next
        waitFor(() -> !pm.getNoteFileManager().isSaving());
        Page onDisk = new Page(pm);
        onDisk.load(pm.getCurrentPage().getPath());
        assertEquals(count + 2, onDisk.getMaterials().size());
        long saved = NoteFileHelper.readNoteInfo(path).getUsn();
        assertEquals(usn + 2, saved); // once a save

        controller.pause().stop(); // the user leaves the app; the note is opened again from its files
        PanelManager fresh = new PanelManager().create(pad, true);
        assertTrue(fresh.getNoteFileManager().openNote(path));
        assertEquals(count + 2, fresh.getCurrentPage().getMaterials().size());
        assertEquals(saved, fresh.getNoteInfo().getUsn());
        fresh.destory();
        controller.start().resume(); // as closeEditor finds it
    }

    /** The page list's row of page index (the page previews shown). */
    private NotePageAdapater.ViewHolder row(int index) {
        pad.getPagePreviewList().scrollToPosition(index); // scrolled into view, below the panel's tabs
        LaunchApp.settle(100);
        return (NotePageAdapater.ViewHolder) pad.getPagePreviewList().findViewHolderForAdapterPosition(index);
    }

    @Test
    public void pagesRenamedDrawnOnAndCopiedTogetherKeepNamesAndStrokesAndSoDoTheirPastedCopies() {
        PadActivity2Kt.setPanelModeOf(pad, 0);
        int n = pm.pageCount() + 1;
        int[] strokes = new int[2];
        for (int i = 0; i < 2; i++) { // the last page and a new one after it
            if (i == 1) UserAction.Companion.getAddPageListener().onClick(pad.getWindow().getDecorView(), pm, pad);
            LaunchApp.settle(300);
            gesture(60, 340, 280, 340);
            strokes[i] = pm.getPage(n - 2 + i).getMaterials().size();
        }
        pad.findViewById(R.id.open_preview_left).performClick();
        LaunchApp.settle(500);
        for (int i = 0; i < 2; i++) { // each name typed into its preview's name field
            EditText name = row(n - 2 + i).name;
            name.requestFocus();
            name.setText("Notes " + i);
            name.clearFocus();
        }
        pad.findViewById(R.id.page_selection).performClick(); // page menu: select both, Copy
        ShadowDialog.getLatestDialog().findViewById(R.id.pages_selection).performClick();
        LaunchApp.settle(300);
        row(n - 2).itemView.performClick();
        row(n - 1).itemView.performClick();
        pad.findViewById(R.id.page_copy).performClick();
        waitFor(() -> pad.getPagePaste().isEnabled());
        pad.findViewById(R.id.page_selection).performClick(); // leaves selection: the current page's menu, Paste
        LaunchApp.settle(300);
        row(n - 1).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.paste_page).performClick();
        waitFor(() -> pm.pageCount() == n + 2);
        for (int i = 0; i < 4; i++) { // the two pages, then their pasted copies
            Page page = pm.getPageAndLoad(n - 2 + i);
            assertEquals("Notes " + i % 2, page.getName());
            assertEquals(strokes[i % 2], page.getMaterials().size());
        }
    }

    @Test
    public void selectTextOnAPdfPageCopiesTheDraggedLineAndOffSelectsMaterials() throws Exception {
        pm.getNoteFileManager().importPdf(ImportExportJobsTest.pdf(1), PanelManager.NOTE_FILE_DIR, true);
        waitFor(() -> pm.getCurrentPage().hasDocument());
        Page page = pm.getCurrentPage();
        Document2 doc = pm.getDocument(page);
        PdfTextPage text = doc.openPageText(0); // "page 1", the line's characters where the page shows them
        float w = pm.getFixedPageWidth(doc, page), h = pm.getFixedPageHeight(doc, page);
        android.graphics.RectF a = text.charRect(0, w, h), z = text.charRect(text.allText().length() - 1, w, h);
        ShapeMatrix m = page.pageMatrix(pm);
        float x0 = pm.toScreenPosX(a.centerX(), m), x1 = pm.toScreenPosX(z.centerX(), m), y = pm.toScreenPosY(a.centerY(), m);
        Text typed = pm.insertText("ab", 30f, (x0 + x1) / 2, y - 10, false, true); // over the line

        pad.findViewById(R.id.selection).performClick(); // opens the Select tool's box
        View textBox = null;
        for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.text_select) != null) textBox = d.findViewById(R.id.text_select);
        }
        textBox.performClick(); // "Select text" on
        gesture(x0, y, x1, y);
        assertEquals("page 1", pm.getSelectedText());
        assertFalse(pm.getSelectedMaterials().contains(typed));
        View copy = pm.getBoard().findViewById(R.id.text_copy);
        assertTrue(copy.isShown());
        copy.performClick();
        ClipboardManager clip = (ClipboardManager) pad.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("page 1", clip.getPrimaryClip().getItemAt(0).getText().toString());

        gesture(x1 + 100, y + 200, x1 + 100, y + 200); // a tap away drops the text
        assertFalse(pm.hasSelectedDocumentText() || copy.isShown());
        textBox.performClick(); // "Select text" off: the same drag selects materials
        gesture(x0, y, x1, y);
        assertTrue(pm.getSelectedMaterials().contains(typed));
        assertFalse(pm.hasSelectedDocumentText());
    }

    @Test
    public void selectedStrokesEdgeColourOffersThePresetColours() {
        PadActivity2Kt.setPanelModeOf(pad, 0);
        gesture(100, 125, 200, 125); // apart from the other tests' materials
        pad.findViewById(R.id.selection).performClick();
        gesture(90, 115, 210, 115, 210, 135, 90, 135, 90, 115);
        pm.getBoard().findViewById(R.id.selected_edge_layout).performClick();
        RecyclerView colors = pm.getBoard().findViewById(R.id.color_picker);
        assertTrue(colors.isShown());
        assertTrue(colors.getAdapter().getItemCount() >= pad.getResources().getIntArray(R.array.pen_colors).length);
    }

    @Test
    public void stylusButtonsAndAHardPressDoWhatTheSettingsChoose() {
        NoteUserData data = NoteBaseActivity.Companion.getMUserData(); // what the Settings screen sets
        List<Material> page = pm.getCurrentPage().getMaterials();
        PadActivity2Kt.setPanelModeOf(pad, 0);
        try {
            gesture(220, 270, 310, 270);
            Material stroke = page.get(page.size() - 1);
            buttons = MotionEvent.BUTTON_STYLUS_PRIMARY; // held in the next drags, which cross the stroke
            data.setPenButtonEraseMode(PanelManager.SmartMode.selection.ordinal());
            gesture(255, 255, 275, 290);
            assertTrue(pm.getSelectedMaterials().contains(stroke)); // selected, not erased
            data.setPenButtonEraseMode(PanelManager.SmartMode.none.ordinal());
            int count = page.size();
            gesture(255, 255, 275, 290);
            assertEquals(count + 1, page.size()); // drawn
            assertTrue(page.contains(stroke));
            data.setPenButtonEraseMode(PanelManager.SmartMode.material.ordinal());
            gesture(285, 258, 245, 288);
            assertEquals(count - 1, page.size()); // both erased whole
            assertFalse(page.contains(stroke));

            buttons = 0;
            data.setPressureErase(true);
            data.setPressureEraseThreshold(0.6f); // the bar at 60
            data.setPenPressureEraseMode(PanelManager.SmartMode.material.ordinal());
            gesture(220, 280, 310, 280); // lighter: drawn
            assertEquals(count, page.size());
            pressure = 0.8f;
            gesture(252, 262, 276, 296); // harder: erases it whole
            assertEquals(count - 1, page.size());

            pressure = 0.5f;
            data.setSecondPenFunction(DoubleClickAction.UNDO);
            data.setDoubleClickPenFunction(DoubleClickAction.UNDO);
            gesture(220, 280, 310, 280);
            press(MotionEvent.BUTTON_STYLUS_SECONDARY);
            assertEquals(count - 1, page.size());
            gesture(220, 280, 310, 280);
            press(MotionEvent.BUTTON_STYLUS_PRIMARY);
            assertEquals(count, page.size()); // one press: nothing
            press(MotionEvent.BUTTON_STYLUS_PRIMARY); // a double press
            assertEquals(count - 1, page.size());
        } finally {
            data.setPenButtonEraseMode(PanelManager.SmartMode.size.ordinal());
            data.setPressureErase(false);
        }
    }

    @Test
    public void selectedRectanglesFillTabOpensTheColours() {
        pm.setMode(5, false, true); // the shape tool's rectangle, as in DrawingTest
        pm.setStrokeAlpha(255);
        pm.setSubMode(Polygon.RECTANGLE);
        gesture(100, 40, 200, 80); // apart from the other tests' materials
        pad.findViewById(R.id.selection).performClick();
        gesture(90, 30, 210, 30, 210, 90, 90, 90, 90, 30);
        View fill = pm.getBoard().findViewById(R.id.selected_fill_layout);
        assertTrue(fill.isShown());
        fill.performClick();
        assertTrue(pm.getBoard().findViewById(R.id.color_picker).isShown());
    }

    /** A stylus button pressed over the board, as the window hands it on. */
    private void press(int button) {
        int[] at = new int[2];
        pm.getBoard().getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_BUTTON_PRESS, at[0] + 20, at[1] + 20, 0);
        e.setSource(InputDevice.SOURCE_STYLUS);
        e.setButtonState(button);
        e.setActionButton(button);
        pm.getBoard().getRootView().dispatchGenericMotionEvent(e);
        LaunchApp.settle(100);
    }

    @Test
    public void eraserCoveringAShortStrokeWholeIsUndone() {
        PadActivity2Kt.setPanelModeOf(pad, 0);
        gesture(150, 340, 166, 340);
        List<Material> drawn = new ArrayList<>(pm.getCurrentPage().getMaterials());
        Material stroke = drawn.get(drawn.size() - 1);
        PadActivity2Kt.setPanelModeOf(pad, 1);
        gesture(157, 340, 160, 340); // the eraser covers the whole stroke at its first step
        waitFor(() -> !pm.getCurrentPage().getMaterials().contains(stroke));
        assertFalse(pm.getCurrentPage().getMaterials().contains(stroke));
        pad.undo(pm);
        LaunchApp.settle(300);
        assertEquals(drawn, pm.getCurrentPage().getMaterials());
    }

    @Test
    public void twoErasesAreUndoneOneByOne() {
        for (int mode = 1; mode <= 2; mode++) { // the size eraser, then the material eraser
            PadActivity2Kt.setPanelModeOf(pad, 0);
            gesture(150, 300, 190, 300);
            gesture(150, 380, 190, 380);
            List<Material> both = new ArrayList<>(pm.getCurrentPage().getMaterials());
            PadActivity2Kt.setPanelModeOf(pad, mode);
            LaunchApp.settle(300);
            gesture(193, 283, 153, 323); // across the upper stroke
            waitFor(() -> !pm.getCurrentPage().getMaterials().containsAll(both));
            List<Material> first = new ArrayList<>(pm.getCurrentPage().getMaterials());
            gesture(193, 363, 153, 403); // across the lower one
            waitFor(() -> !pm.getCurrentPage().getMaterials().containsAll(first));
            pad.undo(pm);
            LaunchApp.settle(300);
            assertEquals(first, pm.getCurrentPage().getMaterials());
            pad.undo(pm);
            LaunchApp.settle(300);
            assertEquals(both, pm.getCurrentPage().getMaterials());
        }
    }

    /** A 12x8 gif of two frames, red then green. */
    private static final String TWO_FRAME_GIF = "R0lGODlhDAAIAIEAAAAAAP8AAAD/AAAA/yH/C05FVFNDQVBFMi4wAwEAAAAh+QQACgAAACwAAAAADAAIAAACN0yYMGHChAkTJkyYMGHChAkTJkyYMGHChAkTJkyYMGHChAkTJkyYMGHChAkTJkyYMGHChAkTJgUAIfkEAAoAAAAsAAAAAAwACAAAAjeUKFGiRIkSJUqUKFGiRIkSJUqUKFGiRIkSJUqUKFGiRIkSJUqUKFGiRIkSJUqUKFGiRIkSJUoFADs=";

    /** Puts TWO_FRAME_GIF on the page at (150, 200) and gives it back. */
    private GifImage addTwoFrameGif() throws Exception {
        File file = new File(pad.getCacheDir(), "two.gif");
        java.nio.file.Files.write(file.toPath(), android.util.Base64.decode(TWO_FRAME_GIF, 0));
        assertTrue(pm.addGif(file.getPath(), 150f, 200f));
        List<Material> materials = pm.getCurrentPage().getMaterials();
        return (GifImage) materials.get(materials.size() - 1);
    }

    /** A playing gif taken off the page until its playback is given up plays again when tapped once it is back. */
    @Test
    public void gifPlaysAgainAfterAPlaybackWasGivenUp() throws Exception {
        GifImage gif = addTwoFrameGif();
        gif.onClicked(); // plays
        pad.undo(pm); // the gif leaves the page while it plays: the playback is given up
        LaunchApp.settle(18000);
        assertFalse(gif.getRunning());
        pad.redo(pm);
        gif.onClicked();
        LaunchApp.settle(300);
        assertTrue(gif.getRunning());
    }

    /** A gif put on the page is read back with its note, where it was put and with its frames' size. */
    @Test
    public void gifIsReadBackWithItsNoteInItsPlace() throws Exception {
        Rect r = addTwoFrameGif().rect();
        waitFor(() -> !pm.getNoteFileManager().isSaving()); // an autosave may be running
        assertTrue(pm.getNoteFileManager().save());
        assertTrue(pm.getNoteFileManager().openNote(pm.getNotePath()));
        List<Material> materials = pm.getCurrentPage().getMaterials();
        assertEquals(r, materials.get(materials.size() - 1).rect());
    }

    /** An erase of a shape undone, the shape moved, the erase redone: the erased area moved with the shape. */
    @Test
    public void shapeEraseRedoneAfterAMoveFollowsTheShape() {
        RectanglePolygon shape = new RectanglePolygon(pm);
        Rect erased = new Rect(10, 10, 20, 20);
        shape.addEraseRect(pm, erased);
        EraseAction erase = new EraseAction();
        shape.addEraseAction(erase);
        shape.undoAction(erase);
        ShapeMatrix move = new ShapeMatrix();
        move.offsetX = 100;
        shape.doTransform(move);
        shape.redoAction(erase);
        assertEquals(new Rect(110, 10, 120, 20), erased);
    }

    /** A shape's erase read back with its note is linked again to its erase action, whose undo then hides it. */
    @Test
    public void shapeEraseReadBackIsLinkedToItsAction() throws Exception {
        RectanglePolygon shape = new RectanglePolygon(pm);
        shape.addEraseRect(pm, new Rect(10, 10, 20, 20));
        EraseAction erase = new EraseAction();
        shape.addEraseAction(erase);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertTrue(shape.writeObject(new SerialOutput(bytes)));
        RectanglePolygon read = new RectanglePolygon(pm);
        assertTrue(read.readObject(new SerialInput(new ByteArrayInputStream(bytes.toByteArray()))));
        read.linkActions(Collections.singletonList(erase));
        assertTrue(read.undoAction(erase));
    }
}
