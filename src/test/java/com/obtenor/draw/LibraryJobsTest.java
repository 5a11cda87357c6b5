package com.obtenor.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.obtenor.draw.adapter.CoverAdapter;
import com.obtenor.draw.dialog.CoverSelectDialog;
import com.obtenor.draw.file.activity.BookshelfActivity;
import com.obtenor.draw.file.activity.DirectionSelectorActivity;
import com.obtenor.draw.file.dragView.ItemAdapter;
import com.obtenor.draw.skin.SkinManager;
import com.obtenor.draw.skin.ThemeColorSelectDialog;
import com.obtenor.draw.views.BackupNotesDialog;
import com.obtenor.paint.core.ImportExportJobsTest;
import com.obtenor.paint.core.NoteFileManager;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import skin.support.SkinCompatManager;

/**
 * The note library's jobs, run from its own views: open, delete, clean all, PDF import, rename, search, backup, theme,
 * manual, book size, paste bar, drag onto the folder tree, drag to reorder, cover, folder rename, export folder, sharing several.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land")
public class LibraryJobsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> paths = new ArrayList<>();

    /** The library as the side menu opens it, listing the notes (and, for a null name, a folder) made first. */
    private Activity library(String... names) throws Exception {
        LaunchApp.consentGiven(ctx);
        LaunchApp.run(new Intent(ctx, BookshelfActivity.class), 500); // brings up the panel manager
        NoteFileManager nfm = BaseActivity.getActivatedPanelManager().getNoteFileManager();
        File[] earlier = new File(PanelManager.NOTE_FILE_DIR).listFiles(); // the dir outlives a test: list only this one's
        for (int i = 0; earlier != null && i < earlier.length; i++) kotlin.io.FilesKt.deleteRecursively(earlier[i]);
        long created = System.currentTimeMillis() - 60_000; // file times tick coarsely: give each note its own second
        for (String name : names) {
            if (name == null) {
                paths.add(new File(PanelManager.NOTE_FILE_DIR, "folder").getAbsolutePath());
                assertTrue(nfm.createFolder(paths.get(paths.size() - 1)));
                continue;
            }
            NoteInfo info = new NoteInfo();
            info.name = name;
            paths.add(nfm.createNote(NoteInfo.NoteType.limited, PanelManager.NOTE_FILE_DIR, info, false).notePath);
            new File(paths.get(paths.size() - 1)).setLastModified(created + 1000L * paths.size());
        }
        return LaunchApp.run(new Intent(ctx, BookshelfActivity.class), 1500);
    }

    /** The list's row showing path, or null. */
    private static View row(Activity shelf, String path) {
        RecyclerView list = shelf.findViewById(R.id.list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (path.equals(list.getChildAt(i).getTag())) return list.getChildAt(i);
        }
        return null;
    }

    private static void tap(View v) {
        v.performClick();
        LaunchApp.settle(500);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The view id in the latest open dialog that holds one (a timed notice may open on top). */
    private static View inDialog(int id) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i).findViewById(id);
        }
        return null;
    }

    @Test
    public void tapOnNoteOpensItInEditorAndSplitAsksForPro() throws Exception {
        Activity shelf = library("Trip");
        tap(row(shelf, paths.get(0)).findViewById(R.id.note_item));
        LaunchApp.run(shadowOf(shelf).getNextStartedActivity(), 1500);
        assertEquals(paths.get(0), BaseActivity.getActivatedPanelManager().getNotePath());

        shelf = LaunchApp.run(new Intent(ctx, BookshelfActivity.class), 1500);
        tap(shelf.findViewById(R.id.note_select));
        tap(row(shelf, paths.get(0)).findViewById(R.id.note_item));
        tap(shelf.findViewById(R.id.note_split_layout));
        tap(inDialog(R.id.open_on_left));
        LaunchApp.run(shadowOf(shelf).getNextStartedActivity(), 1500);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(
            ctx.getString(R.string.note_split) + " " + ctx.getString(R.string.is_pro_function)));
    }

    @Test
    public void openNoteDroppedOnFolderLeavesList() throws Exception {
        Activity shelf = library("A", null);
        tap(row(shelf, paths.get(0)).findViewById(R.id.note_item));
        LaunchApp.run(shadowOf(shelf).getNextStartedActivity(), 1500);
        shelf = LaunchApp.run(new Intent(ctx, BookshelfActivity.class), 1500);
        drag(shelf, row(shelf, paths.get(0)), row(shelf, paths.get(1)), 4);
        assertFalse(new File(paths.get(0)).exists());
        assertNull(row(shelf, paths.get(0)));
        assertEquals(1, ((RecyclerView) shelf.findViewById(R.id.list_view)).getChildCount());
        BaseActivity.getActivatedPanelManager().getNoteFileManager().closeNote(); // else the next library opens in folder
    }

    @Test
    public void deleteFromPopupAndSelectionMovesToRecycleBin() throws Exception {
        Activity shelf = library("A", "B", null);
        tap(row(shelf, paths.get(0)).findViewById(R.id.note_detail));
        tap(inDialog(R.id.note_delete_layout));
        tap(inDialog(R.id.button_right));
        tap(shelf.findViewById(R.id.note_select));
        tap(row(shelf, paths.get(1)).findViewById(R.id.note_item));
        tap(row(shelf, paths.get(2)).findViewById(R.id.note_item));
        tap(shelf.findViewById(R.id.note_delete_layout));
        tap(inDialog(R.id.button_right));

        List<String> recycled = new ArrayList<>();
        for (String p : NoteFileHelper.listRecycledNotes()) {
            NoteInfo info = BaseActivity.getActivatedPanelManager().getNoteInfo(p);
            if (info != null) recycled.add(info.getOriginalPath());
        }
        for (String p : paths) {
            assertFalse(p, new File(p).exists());
            assertNull(p, row(shelf, p));
        }
        assertTrue(recycled.toString(), recycled.contains(paths.get(0)) && recycled.contains(paths.get(1)));
    }

    @Test
    public void cleanAllEmptiesRecycleBin() throws Exception {
        Activity shelf = library("Old");
        BaseActivity.getActivatedPanelManager().getNoteFileManager().deleteFile(paths.get(0));
        tap(shelf.findViewById(R.id.recycled));
        assertTrue(((RecyclerView) shelf.findViewById(R.id.list_view)).getChildCount() > 0);
        View cleanAll = shelf.findViewById(R.id.clean_all);
        assertTrue(cleanAll.isShown());
        tap(cleanAll);
        tap(inDialog(R.id.button_right));
        assertTrue(NoteFileHelper.listRecycledNotes().isEmpty());
        assertEquals(0, ((RecyclerView) shelf.findViewById(R.id.list_view)).getChildCount());
    }

    @Test
    public void importedPdfListedOnceAndRenameShown() throws Exception {
        Activity shelf = library("Kept");
        RecyclerView list = shelf.findViewById(R.id.list_view);
        int before = list.getChildCount();
        tap(shelf.findViewById(R.id.new_file));
        tap(shelf.findViewById(R.id.import_pdf)); // the file picker answers with the PDF
        shadowOf(shelf).receiveResult(shadowOf(shelf).getNextStartedActivity(), Activity.RESULT_OK,
            new Intent().putExtra("file_path", ImportExportJobsTest.pdf(1)));
        PanelManager pm = BaseActivity.getActivatedPanelManager();
        String was = pm.getNotePath();
        for (int t = 0; t < 300 && was.equals(pm.getNotePath()); t++) Thread.sleep(100); // the import opens the PDF note
        Thread.sleep(500); // a busy UI thread runs the posted work one task at a time
        for (ShadowLooper ui = shadowOf(Looper.getMainLooper()); !ui.isIdle(); Thread.sleep(100)) ui.runOneTask();
        LaunchApp.settle(1000);
        assertEquals(before + 1, list.getChildCount());

        pm.setNoteName(paths.get(0), "Renamed"); // as the editor renames it
        LaunchApp.settle(500);
        assertEquals("Renamed", ((TextView) row(shelf, paths.get(0)).findViewById(R.id.note_name)).getText().toString());
    }

    /** The rows the list shows after a search for key from the search box (IME search). */
    private static List<String> search(Activity shelf, String key) throws Exception {
        tap(shelf.findViewById(R.id.ic_search));
        EditText box = shelf.findViewById(R.id.et_search);
        box.setText(key);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        LaunchApp.settle(3000);
        RecyclerView list = shelf.findViewById(R.id.list_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) shown.add((String) list.getChildAt(i).getTag());
        return shown;
    }

    @Test
    public void searchListsNotesOfFolderHoldingKey() throws Exception {
        Activity shelf = library("Apple", "Pineapple", "Pear");
        List<String> hits = search(shelf, "app");
        assertEquals(hits.toString(), 2, hits.size());
        assertTrue(hits.toString(), hits.contains(paths.get(0)) && hits.contains(paths.get(1)));
        assertTrue(search(shelf, "kiwi").isEmpty());
    }

    @Test
    public void backupEntryOpensBackupDialog() throws Exception {
        Activity shelf = library();
        tap(shelf.findViewById(R.id.notification));
        assertTrue(dialog() instanceof BackupNotesDialog && dialog().isShowing());
    }

    @Test
    public void greenThemeColoursAppAndMarksItsDot() throws Exception {
        Activity shelf = library();
        try {
            tap(shelf.findViewById(R.id.change_theme));
            tap(inDialog(R.id.theme_green));
            assertEquals(0xFF47D494, SkinManager.Companion.getThemeColor(shelf));
            for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
            tap(shelf.findViewById(R.id.change_theme)); // opened again, it marks the chosen colour
            assertTrue(inDialog(R.id.theme_green).isActivated());
        } finally {
            SkinCompatManager.getInstance().restoreDefaultTheme();
        }
    }

    @Test
    public void userManualOpensBundledNoteInEditor() throws Exception {
        Activity shelf = library();
        tap(shelf.findViewById(R.id.user_manual));
        LaunchApp.run(shadowOf(shelf).getNextStartedActivity(), 1500);
        PanelManager pm = BaseActivity.getActivatedPanelManager();
        assertTrue(pm.getNotePath(), pm.getNotePath().startsWith(new File(PanelManager.NOTE_USER_MANUAL_DIR).getAbsolutePath()));
        assertTrue(((MultiText) pm.getCurrentPage().getMaterials().get(0)).getText().startsWith("Touch Notes"));
    }

    /** Cancel on the paste bar takes the bar away, so no later tap on it pastes. */
    @Test
    public void cancelOnPasteBarHidesIt() throws Exception {
        Activity shelf = library("A");
        tap(shelf.findViewById(R.id.note_select));
        tap(row(shelf, paths.get(0)).findViewById(R.id.note_item));
        tap(shelf.findViewById(R.id.note_move_layout));
        assertTrue(shelf.findViewById(R.id.note_paste).isShown());
        tap(shelf.findViewById(R.id.paste_cancel));
        assertFalse(shelf.findViewById(R.id.note_paste).isShown());
    }

    private static void touch(Activity a, long down, int action, float[] at) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        a.dispatchTouchEvent(e);
        e.recycle();
    }

    private static float[] centre(View v) {
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        return new float[] {l[0] + v.getWidth() / 2f, l[1] + v.getHeight() / 2f};
    }

    /** Long-presses from, drags to to in steps (the screen drawn after each), and lets go there. */
    private static void drag(Activity a, View from, View to, int steps) {
        float[] f = centre(from), t = centre(to);
        long down = SystemClock.uptimeMillis();
        touch(a, down, MotionEvent.ACTION_DOWN, f);
        LaunchApp.settle(800);
        View screen = a.getWindow().getDecorView();
        for (int i = 1; i <= steps; i++) {
            touch(a, down, MotionEvent.ACTION_MOVE, new float[] {f[0] + (t[0] - f[0]) * i / steps, f[1] + (t[1] - f[1]) * i / steps});
            if (i < steps) LaunchApp.settle(250); // not at the end: out of the list it would scroll on and on
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        touch(a, down, MotionEvent.ACTION_UP, t);
        LaunchApp.settle(1500);
    }

    /** The visible view under v (the folder tree, a dialog) showing text. */
    private static View treeRow(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = treeRow(((android.view.ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void noteDroppedOnTreeFolderMovesIntoIt() throws Exception {
        Activity shelf = library("A", null);
        drag(shelf, row(shelf, paths.get(0)), treeRow(shelf.findViewById(R.id.note_tree), "folder"), 1);
        assertFalse(new File(paths.get(0)).exists());
        assertEquals(1, NoteFileHelper.listNotes(paths.get(1)).size());
    }

    @Test
    public void orderDraggedIntoIsKeptAfterReopen() throws Exception {
        Activity shelf = library("A", "B", "C"); // shown newest first: C, B, A
        drag(shelf, row(shelf, paths.get(2)), row(shelf, paths.get(0)), 10);
        shelf = LaunchApp.run(new Intent(ctx, BookshelfActivity.class), 1500);
        RecyclerView list = shelf.findViewById(R.id.list_view);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) shown.add(list.getChildAt(i).getTag());
        assertTrue(shown.toString(), shown.indexOf(paths.get(2)) > shown.indexOf(paths.get(1))); // C now after B
    }

    /** Dragging the size bar a third of the way makes the books a little smaller. */
    @Test
    public void sizeBarScalesBooksWithinReason() throws Exception {
        Activity shelf = library("A");
        int before = row(shelf, paths.get(0)).getWidth();
        tap(shelf.findViewById(R.id.note_scale));
        View bar = inDialog(R.id.note_scale_seekbar);
        LaunchApp.dragBarFromMiddleToAThird(bar); // the thumb is at 1
        LaunchApp.settle(1000);
        View book = row(shelf, paths.get(0));
        assertTrue(book != null && book.getWidth() < before && book.getWidth() > before / 2);
    }

    /** A cover dialog cancelled on one note does not give that note the cover the next note's dialog confirms. */
    @Test
    public void cancelledCoverIsNotGivenByNextConfirm() throws Exception {
        Activity shelf = library("A", "B");
        for (int i = 0; i < 2; i++) {
            tap(row(shelf, paths.get(i)).findViewById(R.id.note_detail));
            tap(inDialog(R.id.note_cover_layout));
            View decor = dialog().getWindow().getDecorView();
            View ok = treeRow(decor, ctx.getString(i == 0 ? R.string.cancel : R.string.confirm));
            tap(((RecyclerView) ((ViewGroup) ok.getParent().getParent()).getChildAt(0)).getChildAt(1)); // the built-in cover
            tap(ok);
        }
        assertEquals(NoteInfo.COVER_NONE, NoteFileHelper.readNoteInfo(paths.get(0)).getCover());
        assertEquals(CoverSelectDialog.BUILT_IN_COVER, NoteFileHelper.readNoteInfo(paths.get(1)).getCover());
    }

    /** A row rebound to another note while the first note's picture is still being drawn shows the other note's. */
    @Test
    public void reboundRowShowsItsOwnNotesPicture() throws Exception {
        Activity shelf = library("A", "B");
        PanelManager real = BaseActivity.getActivatedPanelManager();
        CountDownLatch scrolledOn = new CountDownLatch(1);
        PanelManager pm = new PanelManager() { // draws as the app's, once the row has moved on
            @Override public Context getContext() { return shelf; }
            @Override public Bitmap getNotePreview(String path, Bitmap b, int l, int t, int w, int h) throws Exception {
                scrolledOn.await();
                return real.getNotePreview(path, b, l, t, w, h);
            }
        };
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        String bThumb = BaseActivity.NOTE_THUMB + pm.getNoteInfo(paths.get(1)).date;
        BitmapUtils.saveBitmapToFile(red, bThumb); // B's is drawn already
        ItemAdapter adapter = new ItemAdapter(pm, new ArrayList<>(paths), R.layout.item_file_list, 0, false, false);
        ItemAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(shelf), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        LaunchApp.settle(1000);
        scrolledOn.countDown();
        File thumb = new File(BaseActivity.NOTE_THUMB + pm.getNoteInfo(paths.get(0)).date);
        for (int t = 0; t < 50 && !thumb.exists(); t++) LaunchApp.settle(100);
        LaunchApp.settle(2000);
        Drawable shown = ((ImageView) holder.itemView.findViewById(R.id.image_file_image)).getDrawable();
        Bitmap seen = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shown.setBounds(0, 0, 8, 8);
        shown.draw(new Canvas(seen));
        assertEquals(Color.RED, seen.getPixel(4, 4));
        assertEquals(Color.RED, BitmapFactory.decodeFile(bThumb).getPixel(4, 4)); // A's is kept apart
    }

    /** The add button's row, used again for the built-in cover, has the cover's size and selects it when tapped. */
    @Test
    public void addButtonRowReusedForCoverSelectsIt() throws Exception {
        Activity shelf = library("A");
        tap(row(shelf, paths.get(0)).findViewById(R.id.note_detail));
        tap(inDialog(R.id.note_cover_layout));
        View ok = treeRow(dialog().getWindow().getDecorView(), ctx.getString(R.string.confirm));
        RecyclerView list = (RecyclerView) ((ViewGroup) ok.getParent().getParent()).getChildAt(0);
        RecyclerView.ViewHolder addRow = list.findViewHolderForAdapterPosition(0);
        ((LinearLayoutManager) list.getLayoutManager()).setStackFromEnd(true); // the cover is laid out first
        list.getAdapter().notifyDataSetChanged(); // and takes the row last put back: the add button's
        LaunchApp.settle(500);
        CoverAdapter.ViewHolder holder = (CoverAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
        assertSame(addRow, holder);
        View cover = holder.getImageView();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(0, 0, action, cover.getLeft() + 10, cover.getTop() + 10, 0);
            holder.itemView.dispatchTouchEvent(e);
            e.recycle();
        }
        LaunchApp.settle(500);
        assertEquals(1, ((CoverAdapter) list.getAdapter()).getSelected());
        assertEquals(Utils.dpiTopixel(ctx, 72), cover.getLayoutParams().width);
    }

    @Test
    public void folderRenamedInPopupIsRenamedInTree() throws Exception {
        Activity shelf = library((String) null);
        tap(row(shelf, paths.get(0)).findViewById(R.id.note_detail));
        EditText name = (EditText) inDialog(R.id.name);
        name.requestFocus();
        name.setText("Box");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        LaunchApp.settle(1500);
        assertTrue(new File(PanelManager.NOTE_FILE_DIR, "Box").isDirectory());
        assertTrue(treeRow(shelf.findViewById(R.id.note_tree), "Box") != null);
    }

    /** The export dialog's folder box opens the folder picker, and the .np goes to the folder picked. */
    @Test
    public void exportGoesToFolderPicked() throws Exception {
        Activity shelf = library("E");
        tap(shelf.findViewById(R.id.note_select));
        tap(row(shelf, paths.get(0)).findViewById(R.id.note_item));
        tap(shelf.findViewById(R.id.note_export_layout));
        tap(shelf.findViewById(R.id.file_path_select));
        Intent pick = shadowOf(shelf).getNextStartedActivity();
        assertEquals(DirectionSelectorActivity.class.getName(),
            ctx.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        shadowOf(shelf).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("currentDir", ctx.getCacheDir().getPath()));
        tap(shelf.findViewById(R.id.confirm));
        File np = new File(ctx.getCacheDir(), "E.np");
        for (int t = 0; t < 50 && !np.exists(); t++) LaunchApp.settle(100);
        assertTrue(np.exists());
    }

    @Test
    public void twoNotesSharedAsOneNp() throws Exception {
        Activity shelf = library("S", "T");
        LaunchApp.installShareTarget();
        tap(shelf.findViewById(R.id.note_select));
        tap(row(shelf, paths.get(0)).findViewById(R.id.note_item));
        tap(row(shelf, paths.get(1)).findViewById(R.id.note_item));
        tap(shelf.findViewById(R.id.note_share_layout));
        LaunchApp.settle(2000);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT); // of the other apps
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri np = sent.getParcelableExtra(Intent.EXTRA_STREAM); // content://<provider>/root/<path>
        try (ZipFile zip = new ZipFile(np.getPath().substring("/root".length()))) {
            for (String p : paths) assertTrue(p, zip.getEntry(new File(p).getName()) != null);
        }
    }

    /** A row dragged to the end of an ItemAdapter list shows there, the other rows keep their notes, and a tap on it opens its note. */
    @Test
    public void itemAdapterRowDraggedToEndShowsAndOpensItsNote() throws Exception {
        Activity shelf = library("A", "B", "C");
        List<String> notes = new ArrayList<>(paths);
        ItemAdapter adapter = new ItemAdapter(BaseActivity.getActivatedPanelManager(), notes, R.layout.item_file_list, 0, false, false);
        RecyclerView list = new RecyclerView(shelf);
        list.setLayoutManager(new LinearLayoutManager(shelf));
        list.setAdapter(adapter);
        ((ViewGroup) shelf.findViewById(android.R.id.content)).addView(list);
        LaunchApp.settle(1000);
        notes.add(2, notes.remove(0)); // as the drag listener moves it
        adapter.notifyItemMoved(0, 2);
        LaunchApp.settle(1000);
        for (int i = 0; i < notes.size(); i++) assertEquals(notes.get(i), list.findViewHolderForAdapterPosition(i).itemView.getTag());
        List<String> opened = new ArrayList<>();
        adapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
            @Override public void onSelectClick(ItemAdapter.ViewHolder holder, int position) {}
            @Override public void onCollectClick(ItemAdapter.ViewHolder holder, int position) {}
            @Override public void onItemClicked(ItemAdapter.ViewHolder holder, int position) { opened.add(notes.get(position)); }
        });
        tap(list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.note_item));
        assertEquals(List.of(paths.get(0)), opened);
    }
}
