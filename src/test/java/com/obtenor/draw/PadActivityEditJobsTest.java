package com.obtenor.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.britefen.net.WebDavSyncManager;
import com.example.wifi_dircct.WifiDirectManager;
import com.google.gson.Gson;
import com.obtenor.draw.action.UserAction;
import com.obtenor.draw.file.activity.SkillsActivity;
import com.obtenor.draw.file.fragment.MobilePictureFragment;
import com.obtenor.draw.record.AudioPlayer;
import com.obtenor.draw.tab.TabManager;
import com.obtenor.draw.views.adapter.NotePageAdapater;
import com.obtenor.paint.core.ImportExportJobsTest;
import com.obtenor.paint.core.NoteSyncHelper;
import com.obtenor.paint.core.NoteSyncHelperWebDavTest;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.note.PenBoxSet;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.layer.LayerHelper;
import com.obtenor.paint.network.UserServiceImpl;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Editor jobs run from the editor screen's own handlers: pages, layers, insert image, stickers,
 * hyperlinks, audio, move to a new device, a split brought back after the process ended, the side menu,
 * the cloud button, saving and syncing a note unchanged here. The runner gives Sardine (WebDAV) its HttpClient.
 */
@RunWith(NoteSyncHelperWebDavTest.Runner.class)
public class PadActivityEditJobsTest {
    private PadActivity pad;
    private PanelManager pm;
    /** A test's own server on 127.0.0.1: an account server whose every account is pro, and WebDAV keeping PUTs. */
    private final MockWebServer server = new MockWebServer();
    private final Map<String, byte[]> davFiles = new ConcurrentHashMap<>();
    private String noteDir;

    @Before
    public void openEditor() throws Exception {
        BaseActivity.boardManager = new BoardManager(); // a fresh process: no panels of an earlier test
        Context ctx = RuntimeEnvironment.getApplication();
        LaunchApp.consentGiven(ctx);
        pad = (PadActivity) LaunchApp.run(new Intent(ctx, PadActivity.class), 1500);
        pm = BaseActivity.getActivatedPanelManager();
        assertNotNull(pm.getCurrentPage());
        noteDir = PanelManager.NOTE_FILE_DIR;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String body = r.getPath().equals("/login") ? "{\"code\":200,\"result\":{\"token\":\"tk\",\"id\":1}}"
                    : r.getPath().equals("/user/api/isPro") ? "{\"code\":200,\"result\":true}" : null;
                if (body != null) return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
                if (r.getMethod().equals("PUT")) davFiles.put(r.getPath(), r.getBody().readByteArray());
                return new MockResponse().setResponseCode(r.getMethod().matches("PUT|MKCOL") ? 201 : 404);
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        NoteSyncHelper.changeSyncClient(null, null);
        if (noteDir == null) return; // the editor did not open: nothing to undo, and no null folder for the next test
        PanelManager.NOTE_FILE_DIR = noteDir;
        if (pm.getPanelUserManager().isLogin()) pm.getPanelUserManager().logout(); // no pro left for the next test
        server.shutdown();
        pad.finish(); // the editor is left: its guide hints, due 20 s after it opened, don't cover a later test's dialogs
    }

    private void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private void addPage() {
        UserAction.Companion.getAddPageListener().onClick(pad.getWindow().getDecorView(), pm, pad);
        LaunchApp.settle(300);
    }

    private void deletePage(int index) {
        PadActivity2Kt.deletePageOf(pad, index);
        LaunchApp.settle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_right).performClick(); // confirm
        LaunchApp.settle(300);
    }

    @Test
    public void addedPageFollowsCurrentAndDeletedPageLeavesSavedOrder() throws Exception {
        Page a = pm.getPage(0);
        addPage();
        Page b = pm.getPage(1);
        pm.getPageManager().gotoPage(0);
        addPage(); // goes between a and b
        assertEquals(3, pm.pageCount());
        assertSame(a, pm.getPage(0));
        assertSame(b, pm.getPage(2));
        Page c = pm.getPage(1);

        deletePage(1);
        assertEquals(2, pm.pageCount());
        assertFalse(pm.getCurrentPages().contains(c));

        PadActivity2Kt.saveCurrentNoteOf(pad, pm);
        List<Page> saved = NoteFileHelper.readPages(pm, NoteFileHelper.readNoteInfo(pm.getNotePath()));
        assertEquals(2, saved.size());
        assertEquals(a.getPageId(), saved.get(0).getPageId());
        assertEquals(b.getPageId(), saved.get(1).getPageId());
    }

    @Test
    public void deletedPageComesBackWithUndo() {
        addPage();
        Page second = pm.getPage(1);
        deletePage(1);
        assertEquals(1, pm.pageCount());

        pad.findViewById(R.id.snackbar_action).performClick(); // "page deleted": Undo
        LaunchApp.settle(300);
        assertEquals(2, pm.pageCount());
        assertSame(second, pm.getPage(1));
        deletePage(1); // the editor reopens this note in the next test: one page, as it was
        PadActivity2Kt.saveCurrentNoteOf(pad, pm);
    }

    /** Opens the page list with its button; the row of the current page. */
    private NotePageAdapater.ViewHolder currentPageRow() {
        pad.getPreviewButton().performClick();
        LaunchApp.settle(1000);
        RecyclerView list = pad.findViewById(R.id.preview_list);
        return (NotePageAdapater.ViewHolder) list.findViewHolderForAdapterPosition(pm.getCurrentPageIndex());
    }

    private String savedNameOfCurrentPage() {
        PadActivity2Kt.saveCurrentNoteOf(pad, pm);
        return NoteFileHelper.readPages(pm, NoteFileHelper.readNoteInfo(pm.getNotePath())).get(pm.getCurrentPageIndex()).getName();
    }

    /** Rename in the page menu, then Refresh titles in the pages menu: the note keeps the name shown. */
    @Test
    public void pageRenamedAndTitlesRefreshedInPageListAreSaved() {
        NotePageAdapater.ViewHolder row = currentPageRow();
        row.itemView.performClick(); // the current page: its menu
        LaunchApp.settle(300);
        inShownDialog(R.id.edit_name).performClick();
        row.name.setText("100"); // a number that is not its own
        row.name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("100", savedNameOfCurrentPage());
        pad.findViewById(R.id.page_selection).performClick();
        LaunchApp.settle(300);
        inShownDialog(R.id.pages_name_flush).performClick(); // names that are numbers go
        LaunchApp.settle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_right).performClick(); // confirm
        assertEquals("", savedNameOfCurrentPage());
    }

    @Test
    public void pageSelectionIsClosedWithThePageMenuButton() {
        currentPageRow();
        View menu = pad.findViewById(R.id.page_selection);
        menu.performClick();
        LaunchApp.settle(300);
        inShownDialog(R.id.pages_selection).performClick();
        LaunchApp.settle(300);
        assertTrue(pad.findViewById(R.id.ll_page_selection_bar).isShown());
        assertTrue(menu.isShown()); // it leaves selection mode
    }

    /** Long press on add page, Template page: a page with the current page's PDF template goes after it. */
    @Test
    public void templatePageAddedAfterCurrentWithItsPdfPage() throws Exception {
        PadActivity2Kt.createNewNoteOf(pad);
        LaunchApp.settle(1000);
        pm.getBackgroundManager().setPdfBackground(ImportExportJobsTest.pdf(2), 2, 0); // page 2 of a PDF template
        RecyclerView tools = pad.findViewById(R.id.custom_tools);
        tools.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon).performLongClick(); // add page
        LaunchApp.settle(300);
        inShownDialog(R.id.add_template).performClick(); // "after" is checked
        LaunchApp.settle(300);
        PadActivity2Kt.saveCurrentNoteOf(pad, pm);
        List<Page> saved = NoteFileHelper.readPages(pm, NoteFileHelper.readNoteInfo(pm.getNotePath()));
        assertEquals(2, saved.size());
        assertEquals(Integer.valueOf(1), saved.get(1).getPageInfo().docIndex);
    }

    @Test
    public void newLayerStaysLockedOnFreshInstall() {
        Page page = pm.getCurrentPage();
        int layers = page.getLayers().size();
        pad.showLayers();
        LaunchApp.settle(200);
        pad.findViewById(R.id.layer_new).performClick();
        LaunchApp.settle(500);
        assertEquals(layers, page.getLayers().size());
    }

    /** A note made on another device: three layers. The first Select layers tap shows Merge, and two rows merge into one. */
    @Test
    public void selectLayersShowsMergeAndTwoRowsMergeIntoOne() {
        Page page = pm.getCurrentPage();
        while (page.getLayers().size() < 3) LayerHelper.addLayer(page);
        pad.findViewById(R.id.layer).performClick(); // Layers
        LaunchApp.settle(300);
        pad.findViewById(R.id.layers_select).performClick();
        LaunchApp.settle(300);
        assertTrue(pad.findViewById(R.id.layers_merge).isShown());
        RecyclerView rows = pad.findViewById(R.id.rv_layers);
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        pad.findViewById(R.id.layers_merge).performClick();
        LaunchApp.settle(300);
        assertEquals(2, page.getLayers().size());
    }

    @Test
    public void pickedPictureIsInsertedAsUndoableImage() throws Exception {
        PadActivity2Kt.insertImageOf(pad);
        Intent pick = shadowOf(pad).getNextStartedActivityForResult().intent;
        // what the picture picker leaves for its caller (only it may assign the field)
        java.lang.reflect.Field result = MobilePictureFragment.class.getDeclaredField("resultBitmap");
        result.setAccessible(true);
        result.set(null, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(pad).receiveResult(pick, Activity.RESULT_OK, new Intent());
        LaunchApp.settle(800);
        List<Material> materials = pm.getCurrentPage().getMaterials();
        assertEquals(1, materials.size());
        Material image = materials.get(0);
        assertTrue(image instanceof Image);

        pad.undo(pm);
        LaunchApp.settle(300);
        assertFalse(pm.getCurrentPage().getMaterials().contains(image));
    }

    /** A GIF picked for Insert GIF lands on the page, is kept by the save and goes with undo. */
    @Test
    public void pickedGifIsSavedAndUndoable() throws Exception {
        PadActivity2Kt.insertGifOf(pad);
        Intent pick = shadowOf(pad).getNextStartedActivityForResult().intent;
        File gif = File.createTempFile("anim", ".gif"); // a 1x1 GIF89a
        Files.write(gif.toPath(), new byte[] {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0,
            -1, -1, -1, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b});
        shadowOf(pad).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file_path", gif.getPath()));
        LaunchApp.settle(1500);
        Material added = null;
        for (Material m : pm.getCurrentPage().getMaterials()) if (m instanceof com.obtenor.paint.drawable.GifImage) added = m;
        assertNotNull(added);
        PadActivity2Kt.saveCurrentNoteOf(pad, pm);
        Page onDisk = new Page(pm);
        onDisk.load(pm.getCurrentPage().getPath());
        assertTrue(onDisk.getMaterials().stream().anyMatch(m -> m instanceof com.obtenor.paint.drawable.GifImage));

        pad.undo(pm);
        LaunchApp.settle(300);
        assertFalse(pm.getCurrentPage().getMaterials().contains(added));
        PadActivity2Kt.saveCurrentNoteOf(pad, pm); // the next tests open this note without it
    }

    /** Signs in at the account server, which answers pro. */
    private void signInPro() throws Exception {
        setStatic(UserServiceImpl.class, "otherUrl", server.url("/").toString());
        setStatic(UserServiceImpl.class, "userService", null);
        pm.getPanelUserManager().login("ann@example.com", "pw", null);
        LaunchApp.settle(1500);
        assertTrue(pm.getPanelUserManager().checkPro());
    }

    /** The row of the given layer in the layer panel. */
    private View layerRow(int index) {
        return ((RecyclerView) pad.findViewById(R.id.rv_layers)).findViewHolderForAdapterPosition(index).itemView;
    }

    /** The current page's layers as its file holds them after the save the editor does when it is left. */
    private List<Page.PageLayer> savedLayers() {
        PadActivity2Kt.saveCurrentNoteOf(pad, pm);
        Page onDisk = new Page(pm);
        onDisk.load(pm.getCurrentPage().getPath());
        return onDisk.getLayers();
    }

    /** New layer, tapped while a lower layer is current, makes the new top layer current, and leaving keeps it. */
    @Test
    public void newLayerBecomesCurrentAndIsSaved() throws Exception {
        signInPro();
        int layers = pm.getCurrentPage().getLayers().size();
        pad.findViewById(R.id.layer).performClick();
        LaunchApp.settle(300);
        pad.findViewById(R.id.layer_new).performClick();
        LaunchApp.settle(500);
        layerRow(0).performClick();
        pad.findViewById(R.id.layer_new).performClick();
        LaunchApp.settle(500);
        assertEquals(layers + 1, pm.getCurrentLayerIndex());
        assertEquals(layers + 2, savedLayers().size());
    }

    /** A layer hidden, then renamed, from its row is saved so when the editor is left after each. */
    @Test
    public void hiddenAndRenamedLayerAreSaved() {
        pad.findViewById(R.id.layer).performClick();
        LaunchApp.settle(300);
        layerRow(0).findViewById(R.id.layer_show).performClick();
        assertFalse(savedLayers().get(0).visible);
        layerRow(0).findViewById(R.id.layer_more).performClick();
        LaunchApp.settle(300);
        TextView name = ShadowDialog.getLatestDialog().findViewById(R.id.et_name);
        name.requestFocus();
        name.setText("Sketch");
        name.clearFocus(); // the name is taken when the field is left
        assertEquals("Sketch", savedLayers().get(0).name);
        layerRow(0).findViewById(R.id.layer_show).performClick();
        assertTrue(savedLayers().get(0).visible); // shown again in the note the next tests open
    }

    @Test
    public void splitOfTwoNotesComesBackAfterProcessEnd() throws Exception {
        signInPro(); // the split is a pro feature

        String a = pm.getNotePath();
        PadActivity2Kt.createNewNoteOf(pad);
        LaunchApp.settle(500);
        String b = pm.getNotePath();
        PadActivity2Kt.openNoteInSplitWindowOf(pad, a, false);
        LaunchApp.settle(1500);
        assertEquals(2, BaseActivity.getPanelManagers().size());

        // Android ends the process in the background and brings the editor back from its saved state
        Bundle saved = new Bundle();
        pad.onSaveInstanceState(saved);
        saved.putInt("split_line_margin", 123); // where the user left the split line
        BaseActivity.boardManager = new BoardManager();
        pad.finish();
        pad = Robolectric.buildActivity(PadActivity.class, new Intent(pad, PadActivity.class)).setup(saved).get();
        LaunchApp.settle(3000);
        Set<String> open = new HashSet<>();
        for (PanelManager m : BaseActivity.getPanelManagers()) open.add(m.getNotePath());
        assertEquals(new HashSet<>(Arrays.asList(a, b)), open);
        android.widget.RelativeLayout.LayoutParams line =
            (android.widget.RelativeLayout.LayoutParams) pad.findViewById(R.id.split_line).getLayoutParams();
        assertEquals(123, saved.getBoolean("isLandscape", true) ? line.leftMargin : line.topMargin);
    }

    @Test
    public void sideMenuTipsOpensHelpPages() {
        pad.findViewById(R.id.skills_layout).performClick();
        assertEquals(SkillsActivity.class.getName(), shadowOf(pad).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreButtonOpensTheMoreWindow() {
        pad.findViewById(R.id.more_function).performClick();
        LaunchApp.settle(500);
        assertTrue(pad.findViewById(R.id.more_window).isShown());
    }

    private void signInToWebDav() {
        WebDavSyncManager dav = new WebDavSyncManager();
        dav.setServerConfig(new WebDavSyncManager.Companion.ServerConfig(server.url("/dav").toString(), "notes"));
        dav.login(pad, "user", "pw");
        NoteSyncHelper.changeSyncClient(dav, pad);
    }

    @Test
    public void cloudButtonUploadsNoteWhenSignedIn() throws Exception {
        signInToWebDav();

        pad.findViewById(R.id.cloud_sync).performClick();
        LaunchApp.settle(1000);
        assertFalse(pad.getLoading().isShowing());
        inShownDialog(R.id.upload_note).performClick();
        LaunchApp.settle(2000);
        String name = new java.io.File(pm.getNotePath()).getName();
        assertTrue(davFiles.keySet() + "", davFiles.containsKey("/dav/notes/" + name));
    }

    /** The view of the given id in a shown dialog, or null. */
    private static View inShownDialog(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) return d.findViewById(id);
        }
        return null;
    }

    /**
     * Two installs on one WebDAV server: the note B uploaded comes down here and opens with its text; a save, a cloud
     * tap and the open leave its usn as it was, so B's next edit comes down with the cloud button's download, with no
     * conflict question.
     */
    @Test
    public void unchangedCloudNoteKeepsItsUsnAndTakesTheOtherInstallsEdit() throws Exception {
        server.setDispatcher(new NoteSyncHelperWebDavTest.WebDav());
        String installB = Files.createTempDirectory("b") + "/";
        PanelManager.NOTE_FILE_DIR = installB;
        PanelManager b = NoteSyncHelperWebDavTest.openNewNote();
        NoteSyncHelperWebDavTest.write(b, "one");
        signInToWebDav();
        assertTrue(NoteSyncHelper.syncNotes(b, null, true));
        String rel = PanelManager.removeNoteDir(b.getNotePath());

        PanelManager.NOTE_FILE_DIR = noteDir; // install A lists the cloud note, opens it and the library's tap downloads it
        assertTrue(NoteSyncHelper.syncNoteList(pm, null, false));
        String path = PanelManager.addNoteDir(rel);
        pad.doRestoreNoteFile(pm, path);
        LaunchApp.settle(1500);
        assertTrue(NoteSyncHelper.downloadNote(pm, rel, path, NoteSyncHelper.SyncMode.download));
        LaunchApp.settle(500);
        assertEquals(Arrays.asList("one"), NoteSyncHelperWebDavTest.texts(pm));
        NoteInfo synced = NoteFileHelper.readNoteInfo(path);
        UserAction.Companion.getSaveNoteListener().onClick(pad.getWindow().getDecorView(), pm, pad);
        LaunchApp.settle(1500);
        pad.findViewById(R.id.cloud_sync).performClick();
        LaunchApp.settle(1500);
        for (NoteInfo info : Arrays.asList(pm.getNoteInfo(), NoteFileHelper.readNoteInfo(path))) {
            assertEquals(synced.getUsn(), info.getUsn());
            assertEquals(synced.getLastSyncUSN(), info.getLastSyncUSN());
        }

        PanelManager.NOTE_FILE_DIR = installB;
        NoteSyncHelperWebDavTest.write(b, "two");
        assertTrue(NoteSyncHelper.syncNotes(b, null, true));
        b.destory();
        PanelManager.NOTE_FILE_DIR = noteDir;
        inShownDialog(R.id.download_note).performClick();
        LaunchApp.settle(2000);
        assertEquals(Arrays.asList("one", "two"), NoteSyncHelperWebDavTest.texts(pm)); // a conflict question would hold it
    }

    /** The save tool says the note saved, also while the save its edit set off still runs (a big note), and unchanged. */
    @Test
    public void saveToolSaysTheNoteSaved() {
        synchronized (pm.getNote()) { // held as a long save of the note holds it
            pm.insertText("saved", 30f, 150f, 200f, false, true); // as the text tool ends an edit: a save starts
            LaunchApp.settle(300);
            UserAction.Companion.getSaveNoteListener().onClick(pad.getWindow().getDecorView(), pm, pad);
            LaunchApp.settle(300);
        }
        for (int i = 0; i < 2; i++) { // changed, then unchanged
            LaunchApp.settle(1500);
            assertEquals(pad.getString(R.string.save_note_successs), ShadowToast.getTextOfLatestToast());
            UserAction.Companion.getSaveNoteListener().onClick(pad.getWindow().getDecorView(), pm, pad);
        }
    }

    /** The meeting board's text edit button opens its editor on the selected text. */
    @Test
    public void meetBoardTextEditButtonEditsTheSelectedText() {
        MeetWhiteBoard board = new MeetWhiteBoard(pad);
        board.init(pm);
        LaunchApp.settle(600); // its menus come after a delay
        Text text = pm.insertText("meet", 30f, 150f, 200f, false, true);
        pm.getSelectionManager().setSelectedMaterials(Collections.singletonList(text));
        board.findViewById(R.id.text_edit).performClick();
        TextView edit = board.findViewById(R.id.edit_text);
        assertEquals("meet", edit.getText().toString());
        edit.setText("met");
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)); // a tap ends the edit
        assertTrue(text.isValid()); // drawn again, with the edit
        assertEquals("met", ((MultiText) text).getText());
    }

    @Test
    public void penWidthButtonOpensItsSlider() {
        pad.getPenLargeView().performClick();
        LaunchApp.settle(300);
        Dialog slider = ShadowDialog.getLatestDialog();
        assertTrue(slider.isShowing());
        float width = pm.getPenWidth();
        slider.findViewById(R.id.width_des).performClick();
        assertTrue(pm.getPenWidth() < width);
    }

    @Test
    public void thinAndThickButtonsSetThinAndThickPens() {
        pad.getPenSmallView().performClick();
        float thin = pm.getPenWidth();
        pad.getPenLargeView().performClick();
        assertTrue(pm.getPenWidth() > thin);
    }

    /** Fingers on the board at the given points (x, y, x, y ...). */
    private void fingers(long down, long at, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        pm.getBoard().dispatchTouchEvent(MotionEvent.obtain(down, at, action, n, pp, pc, 0, 0, 1, 1, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private void pinchOut() {
        long t = SystemClock.uptimeMillis();
        fingers(t, t, MotionEvent.ACTION_DOWN, 140, 200);
        fingers(t, t + 20, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 140, 200, 180, 200);
        for (int i = 1; i <= 10; i++) {
            fingers(t, t + 20 + 40 * i, MotionEvent.ACTION_MOVE, 140 - 8 * i, 200, 180 + 8 * i, 200);
        }
        fingers(t, t + 480, MotionEvent.ACTION_POINTER_UP | (1 << 8), 60, 200, 260, 200);
        fingers(t, t + 500, MotionEvent.ACTION_UP, 60, 200);
        LaunchApp.settle(300);
    }

    /** One finger along the points (x, y, x, y ...), six moves a leg. */
    private void fingerPath(float... xy) {
        long t = SystemClock.uptimeMillis(), at = t;
        fingers(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            for (int s = 1; s <= 6; s++) {
                fingers(t, at += 20, MotionEvent.ACTION_MOVE,
                    xy[i - 2] + (xy[i] - xy[i - 2]) * s / 6, xy[i - 1] + (xy[i + 1] - xy[i - 1]) * s / 6);
            }
        }
        fingers(t, at + 20, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        LaunchApp.settle(400);
    }

    /** The row of the named action in the more window's tools. */
    private View toolRow(int nameRes) {
        pad.findViewById(R.id.more_function).performClick();
        LaunchApp.settle(800);
        ArrayList<View> found = new ArrayList<>();
        pad.findViewById(R.id.more_window).findViewsWithText(found, pad.getString(nameRes), View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    /** A selected stroke saved as a sticker (VIP) lands in NOTE_DIR/stickers; Stickers in the tools puts it back. */
    @Test
    public void strokeSavedAsStickerIsAddedBackFromTheTools() throws Exception {
        signInPro();
        fingerPath(150, 300, 230, 300); // a stroke
        pad.findViewById(R.id.selection).performClick();
        fingerPath(130, 280, 250, 280, 250, 320, 130, 320, 130, 280); // lasso around it
        pm.getBoard().findViewById(R.id.tv_save_as_sticker).performClick();
        LaunchApp.settle(500);
        View save = inShownDialog(R.id.bt_save_sticker);
        assertTrue(save.isShown());
        save.performClick();
        File folder = new File(PanelManager.NOTE_DIR + "stickers").listFiles()[0];
        assertEquals(1, folder.list((d, n) -> n.endsWith("_sticker")).length);

        int materials = pm.getCurrentPage().getMaterials().size();
        toolRow(R.string.sticker).performClick();
        LaunchApp.settle(800);
        RecyclerView stickers = (RecyclerView) inShownDialog(R.id.rv_sticker);
        stickers.findViewHolderForAdapterPosition(0).itemView.performClick();
        inShownDialog(R.id.bt_add_sticker).performClick();
        LaunchApp.settle(300);
        PadActivity2Kt.saveCurrentNoteOf(pad, pm);
        Page onDisk = new Page(pm);
        onDisk.load(pm.getCurrentPage().getPath());
        assertEquals(materials + 1, onDisk.getMaterials().size());
    }

    /** Link in the current page's menu (pro) shows the Link button, which puts the page's link text down. */
    private Material pastedPageLink() throws Exception {
        signInPro();
        currentPageRow().itemView.performClick(); // the current page: its menu
        LaunchApp.settle(300);
        inShownDialog(R.id.link_page).performClick();
        View link = pad.findViewById(R.id.link);
        assertTrue(link.isShown());
        link.performClick();
        LaunchApp.settle(300);
        Material text = null;
        for (Material m : pm.getCurrentPage().getMaterials()) {
            if (m instanceof com.obtenor.paint.drawable.MultiText && ((com.obtenor.paint.drawable.MultiText) m).getLinker()) text = m;
        }
        return text;
    }

    /**
     * Link in the page menu (pro) shows the Link button, which puts a link text down; in stylus mode a finger tap on
     * it opens the link's menu (open here, or on the left or right of a split); On the right opens its note there.
     */
    @Test
    public void pageLinkIsPastedAndItsMenuOpensItOnTheRight() throws Exception {
        Material text = pastedPageLink();
        pad.findViewById(R.id.more_function).performClick(); // settings: stylus mode, fingers move the page
        LaunchApp.settle(800);
        pad.findViewById(R.id.more_window).findViewById(R.id.settings).performClick();
        LaunchApp.settle(800);
        pad.findViewById(R.id.stylus_layout).performClick();
        pad.findViewById(R.id.more_function).performClick();
        LaunchApp.settle(800);
        android.graphics.Rect r = text.rect();
        float x = pm.toScreenPosX(r.exactCenterX()), y = pm.toScreenPosY(r.exactCenterY());
        long t = SystemClock.uptimeMillis();
        fingers(t, t, MotionEvent.ACTION_DOWN, x, y);
        fingers(t, t + 60, MotionEvent.ACTION_UP, x, y);
        LaunchApp.settle(300);
        com.obtenor.draw.activity.NoteBaseActivity.Companion.getMUserData().setStylusMode(false); // kept in the process: undone for the next tests
        pm.getBoard().findViewById(R.id.open_on_right).performClick();
        LaunchApp.settle(1500);
        assertEquals(2, BaseActivity.getPanelManagers().size());
        assertEquals(pm.getNotePath(), pad.drawBoard1.getPanelManager().getNotePath()); // the link's note, on the right
    }

    /** One short tap of the stylus (pen mode: it draws a dot) at x, y. */
    private void stylusTap(float x, float y) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = x;
        pc.y = y;
        pc.pressure = 0.5f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            pm.getBoard().dispatchTouchEvent(MotionEvent.obtain(t, action == MotionEvent.ACTION_UP ? t + 50 : t, action, 1,
                new MotionEvent.PointerProperties[] {pp}, new MotionEvent.PointerCoords[] {pc}, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_STYLUS, 0));
        }
        LaunchApp.settle(100);
    }

    /** Pen double tap opens hyperlinks (Settings): on, a stylus double tap on a link text opens its menu; off, it does not. */
    @Test
    public void penDoubleTapOnALinkOpensItsMenuWhenSetInSettings() throws Exception {
        Material text = pastedPageLink();
        float x = pm.toScreenPosX(text.rect().exactCenterX()), y = pm.toScreenPosY(text.rect().exactCenterY());
        stylusTap(x, y);
        stylusTap(x, y);
        LaunchApp.settle(300);
        assertEquals(null, pm.getBoard().findViewById(R.id.open_on_right)); // off (the default): only dots

        com.obtenor.draw.file.activity.SettingsActivity settings =
            Robolectric.buildActivity(com.obtenor.draw.file.activity.SettingsActivity.class).setup().get();
        LaunchApp.settle(300);
        settings.findViewById(R.id.pen_double_click_for_jump_hyperlink).findViewById(R.id.root).performClick();
        settings.finish();
        LaunchApp.settle(300);
        stylusTap(x, y);
        stylusTap(x, y);
        LaunchApp.settle(300);
        com.obtenor.draw.activity.NoteBaseActivity.Companion.getMUserData().setPenDoubleClickLink(false); // kept in the process
        View menu = pm.getBoard().findViewById(R.id.open_on_right);
        assertTrue("no link menu after the pen double tap", menu != null && menu.isShown());
    }

    @Test
    public void pinchZoomsUntilTheLockIsOn() {
        pinchOut();
        float scale = pm.getScale();
        assertTrue(scale > 1.2f);
        UserAction.Companion.getLockMoveListener().onClick(pm.getBoard(), pm, pad);
        pinchOut();
        assertEquals(scale, pm.getScale(), 0.001f);
    }

    /** Reset beside the scale shown after a pinch brings the page back to 100 %. */
    @Test
    public void scaleResetBringsThePageBackToFullSize() {
        pinchOut();
        assertTrue(pm.getScale() > 1.2f);
        pad.findViewById(R.id.board_scale_reset).performClick();
        LaunchApp.settle(300);
        assertEquals(1f, pm.getScale(), 0.001f);
    }

    /** A quick tap of n fingers side by side, lifted in reverse order. */
    private void fingerTap(int n) {
        long t = SystemClock.uptimeMillis();
        float[] xy = {120, 250, 170, 250, 220, 250};
        fingers(t, t, MotionEvent.ACTION_DOWN, 120, 250);
        for (int i = 1; i < n; i++) fingers(t, t + 10 * i, MotionEvent.ACTION_POINTER_DOWN | (i << 8), Arrays.copyOf(xy, 2 * i + 2));
        for (int i = n - 1; i > 0; i--) fingers(t, t + 120 - 10 * i, MotionEvent.ACTION_POINTER_UP | (i << 8), Arrays.copyOf(xy, 2 * i + 2));
        fingers(t, t + 130, MotionEvent.ACTION_UP, 120, 250);
        LaunchApp.settle(300);
    }

    /** Finger taps as set in Settings: two fingers undo the last stroke, three redo it; a pinch undoes nothing, none does nothing. */
    @Test
    public void twoFingerTapUndoesThreeRedoesAndAPinchUndoesNothing() {
        com.obtenor.paint.gson.note.NoteUserData data = com.obtenor.draw.activity.NoteBaseActivity.Companion.getMUserData();
        data.setFingerTap2(com.obtenor.paint.gson.note.DoubleClickAction.UNDO);
        data.setFingerTap3(com.obtenor.paint.gson.note.DoubleClickAction.REDO);
        fingerPath(150, 300, 230, 300); // a stroke
        int strokes = pm.getCurrentPage().getMaterials().size();
        pinchOut();
        assertTrue(pm.getScale() > 1.2f);
        assertEquals(strokes, pm.getCurrentPage().getMaterials().size());
        fingerTap(2);
        assertEquals(strokes - 1, pm.getCurrentPage().getMaterials().size());
        fingerTap(3);
        assertEquals(strokes, pm.getCurrentPage().getMaterials().size());
        data.setFingerTap2(com.obtenor.paint.gson.note.DoubleClickAction.NONE); // kept in the process: undone for the next tests
        data.setFingerTap3(com.obtenor.paint.gson.note.DoubleClickAction.NONE);
        fingerTap(2);
        assertTrue(pm.getCurrentPage().getMaterials().size() >= strokes); // nothing undone (the finger's dot stays, as before)
    }

    @Test
    public void twoOpenNotesShowTwoTabsAndATapSwitches() {
        String first = pm.getNotePath();
        PadActivity2Kt.createNewNoteOf(pad);
        LaunchApp.settle(1500);
        assertNotEquals(first, pm.getNotePath());
        RecyclerView tabs = pad.findViewById(R.id.rv_tabs);
        assertTrue(tabs.getChildCount() >= 2); // a process keeps the tabs of earlier notes too
        tabs.findViewHolderForAdapterPosition(TabManager.Companion.getInstance().getTabs().indexOf(first)).itemView.performClick();
        LaunchApp.settle(1500);
        assertEquals(first, pm.getNotePath());
    }

    private static void press(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        LaunchApp.settle(300);
    }

    @Test
    public void selectedPenOpensItsPenBoxAndTheAddedPenIsKept() throws Exception {
        press(pad.getSteelPenView());
        press(pad.getSteelPenView()); // the selected pen: its collected pens and an add button
        Dialog bubble = ShadowDialog.getLatestDialog();
        assertTrue(bubble.isShowing());
        View add = bubble.findViewById(android.R.id.content);
        while (add instanceof ViewGroup) {
            add = ((ViewGroup) add).getChildAt(((ViewGroup) add).getChildCount() - 1);
        }
        add.performClick();
        LaunchApp.settle(500);
        PenBoxSet box = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(PanelManager.NOTE_DIR, "penbox.json"))),
            PenBoxSet.class);
        assertEquals(1, box.sets.get(box.currentIndex).pens.size());
        assertTrue(pad.getPenBox().isShown());
    }

    @Test
    public void pageNumberFollowsPreviousAndNext() {
        assertEquals(String.valueOf(pm.pageCount()), pad.getMMaxPageView().getText().toString()); // the opened note's
        addPage();
        pad.getMPrevPageView().performClick();
        LaunchApp.settle(300);
        assertEquals("1", pad.getMIndexPageView().getText().toString());
        pad.getMNextPageView().performClick();
        LaunchApp.settle(300);
        assertEquals("2", pad.getMIndexPageView().getText().toString());
    }

    @Test
    public void unopenableFileWithNoNoteOpenOffersANewNoteInTheLibrary() {
        pm.getNoteFileManager().closeNote();
        assertEquals("", pm.getNotePath());
        PadActivity2Kt.openFileMessageDialog(pad, R.string.format_is_not_supported);
        LaunchApp.settle(300);
        inShownDialog(R.id.button_left).performClick(); // cancel
        LaunchApp.settle(1500);
        assertTrue(pm.getNotePath().startsWith(new File(PanelManager.NOTE_FILE_DIR).getAbsolutePath()));
    }

    /** The audio panel as addAudio opens it; the player sees every recording as one minute long. */
    private void openAudio() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        UserAction.Companion.getAddAudioListener().onClick(pad.getWindow().getDecorView(), pm, pad);
        LaunchApp.settle(1500);
    }

    /** Imports a recording with the given bytes through the panel's import button and the file picker. */
    private void importAudio(String bytes) throws Exception {
        File f = File.createTempFile("rec", ".m4a");
        Files.write(f.toPath(), bytes.getBytes());
        pad.findViewById(R.id.bt_import).performClick();
        Intent pick = shadowOf(pad).getNextStartedActivityForResult().intent;
        shadowOf(pad).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file_path", f.getPath()));
        LaunchApp.settle(500);
    }

    /** Taps play on the list's first row; the player then reports the file prepared, as a device does. */
    private void playFirstRow() throws Exception {
        RecyclerView list = pad.findViewById(R.id.rv_audio_list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sv_audio_play).performClick();
        java.lang.reflect.Field player = AudioPlayer.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        shadowOf((MediaPlayer) player.get(AudioPlayer.getInstance())).invokePreparedListener();
        LaunchApp.settle(300);
    }

    @Test
    @Config(shadows = PlayerWithParams.class)
    public void newlyImportedRecordingIsTheOneThatPlays() throws Exception {
        openAudio();
        importAudio("first");
        playFirstRow();
        assertEquals(AudioPlayer.Status.STATUS_START, AudioPlayer.getInstance().getStatus());
        importAudio("second");
        playFirstRow();
        assertEquals("second", new String(Files.readAllBytes(new File(AudioPlayer.getInstance().getCurrentPath()).toPath())));
        pad.findViewById(R.id.sv_play).performClick(); // paused, then the play bar plays the next import
        importAudio("third");
        pad.findViewById(R.id.sv_play).performClick();
        assertEquals(AudioPlayer.Status.STATUS_START, AudioPlayer.getInstance().getStatus());
        assertEquals("third", new String(Files.readAllBytes(new File(AudioPlayer.getInstance().getCurrentPath()).toPath())));
        View hide = pad.findViewById(R.id.sv_hide_player_in), show = pad.findViewById(R.id.sv_audio_hide);
        assertTrue(hide.isShown()); // Hide sits on the player, Show player on the handle left when it is hidden
        hide.performClick();
        LaunchApp.settle(300);
        assertTrue(show.isShown() && !pad.findViewById(R.id.ll_player).isShown());
        show.performClick();
        LaunchApp.settle(300);
        assertTrue(pad.findViewById(R.id.ll_player).isShown() && !show.isShown());
    }

    @Test
    @Config(shadows = PlayerWithParams.class)
    public void flagsWindowListsTheFlags() throws Exception {
        openAudio();
        importAudio("flagged");
        playFirstRow();
        pad.findViewById(R.id.sv_mark).performClick();
        pad.findViewById(R.id.sv_info).performClick();
        LaunchApp.settle(300);
        RecyclerView flags = null; // the flags window; other windows may open after it
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.rv_audio_flags) != null) flags = d.findViewById(R.id.rv_audio_flags);
        }
        assertEquals(1, flags.getChildCount());
    }

    @Test
    @Config(shadows = PeersInRange.class)
    public void wifiDirectDialogListsFoundDeviceAndTapConnects() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        PeersInRange.peer.deviceName = "Tablet";
        PeersInRange.peer.deviceAddress = "02:00:00:00:00:01";
        UserAction.Companion.getTransferListener().onClick(pad.getWindow().getDecorView(), pm, pad);
        LaunchApp.settle(300);
        pad.getTransfersDialog().findViewById(R.id.search).performClick();
        LaunchApp.settle(1300);
        RecyclerView devices = pad.getTransfersDialog().findViewById(R.id.rv_devices);
        View row = devices.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Tablet", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        row.performClick();
        assertTrue(WifiDirectManager.controller.isBusy()); // connecting to the tapped device
    }

    /**
     * Crop in the menu of a selected picture crops it: the smaller picture is saved and comes back from the page file
     * with its size, and undo brings the whole picture back.
     */
    @Test
    public void selectedPictureIsCroppedSavedAndUndoable() throws Exception {
        PadActivity2Kt.createNewNoteOf(pad); // a page of its own
        LaunchApp.settle(1500);
        PadActivity2Kt.insertImageOf(pad);
        Intent pick = shadowOf(pad).getNextStartedActivityForResult().intent;
        Field result = MobilePictureFragment.class.getDeclaredField("resultBitmap");
        result.setAccessible(true);
        result.set(null, Bitmap.createBitmap(204, 154, Bitmap.Config.ARGB_8888));
        shadowOf(pad).receiveResult(pick, Activity.RESULT_OK, new Intent());
        LaunchApp.settle(800);
        Image image = (Image) pm.getCurrentPage().getMaterials().get(0);
        android.graphics.Rect r = image.rect();
        float left = pm.toScreenPosX(r.left) - 10, top = pm.toScreenPosY(r.top) - 10;
        float right = pm.toScreenPosX(r.right) + 10, bottom = pm.toScreenPosY(r.bottom) + 10;
        pad.findViewById(R.id.selection).performClick();
        fingerPath(left, top, right, top, right, bottom, left, bottom, left, top); // lasso around it
        pm.getBoard().findViewById(R.id.menu_crop).performClick();
        LaunchApp.settle(800);
        View crop = inShownDialog(R.id.crop_image);
        float x = com.obtenor.draw.crop.edge.Edge.LEFT.getCoordinate(), y = com.obtenor.draw.crop.edge.Edge.TOP.getCoordinate();
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)); // top left corner inwards
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x + 40, y + 30, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, x + 40, y + 30, 0));
        inShownDialog(R.id.insert_to_note).performClick();
        LaunchApp.settle(1500);
        android.graphics.Rect cropped = image.rect();
        assertTrue(cropped.width() < r.width() && cropped.height() < r.height());
        PadActivity2Kt.saveCurrentNoteOf(pad, pm);
        Page onDisk = new Page(pm);
        onDisk.load(pm.getCurrentPage().getPath());
        assertEquals(cropped, onDisk.getMaterials().get(0).rect());

        pad.undo(pm);
        LaunchApp.settle(300);
        assertEquals(204, image.getBitmap().getWidth());
        pad.undo(pm); // the picture too: the next tests open an empty note
        PadActivity2Kt.saveCurrentNoteOf(pad, pm);
    }

    /**
     * Where the finger moves the page (stylus mode), a double tap does nothing while both double-tap choices are off;
     * with double tap to zoom it zooms in at the tap and back; with double tap to undo it undoes the last stroke.
     */
    @Test
    public void doubleTapZoomsInAndBackOrUndoesTheStrokeAsSet() {
        PadActivity2Kt.createNewNoteOf(pad); // a page of its own
        LaunchApp.settle(1500);
        fingerPath(150, 300, 230, 300); // a stroke
        int materials = pm.getCurrentPage().getMaterials().size();
        com.obtenor.paint.gson.note.NoteUserData data = com.obtenor.draw.activity.NoteBaseActivity.Companion.getMUserData();
        data.setStylusMode(true);
        data.setEnableDoubleClickZoom(false); // on by default
        Runnable doubleTap = () -> {
            long t = SystemClock.uptimeMillis();
            for (long at : new long[] {t, t + 120}) {
                fingers(at, at, MotionEvent.ACTION_DOWN, 100, 200);
                fingers(at, at + 60, MotionEvent.ACTION_UP, 100, 200);
            }
            LaunchApp.settle(600);
        };
        try {
            float scale = pm.getScale(), x = pm.toImagePosX(100);
            doubleTap.run(); // both off
            assertEquals(scale, pm.getScale(), 0.001f);
            data.setEnableDoubleClickZoom(true);
            doubleTap.run();
            assertEquals(2 * scale, pm.getScale(), 0.01f);
            assertEquals(x, pm.toImagePosX(100), 1f); // zoomed in at the tap
            doubleTap.run();
            assertEquals(scale, pm.getScale(), 0.001f);
            data.setEnableDoubleClickZoom(false);
            data.setDoubleClickForUndo(true);
            doubleTap.run();
            assertEquals(materials - 1, pm.getCurrentPage().getMaterials().size());
        } finally { // kept in the process: undone for the next tests
            data.setStylusMode(false);
            data.setEnableDoubleClickZoom(true);
            data.setDoubleClickForUndo(false);
        }
    }
    /** A file that a Wi-Fi Direct sender puts right behind its port line reaches the receiver whole. */
    @Test
    public void wifiDirectReceiverSavesAFileSentRightAfterThePortLine() throws Exception {
        com.example.wifi_dircct.service.WifiP2PReceiveService receiver =
            Robolectric.buildService(com.example.wifi_dircct.service.WifiP2PReceiveService.class).create().get();
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        new Thread(() -> ReflectionHelpers.callInstanceMethod(receiver, "onHandleIntent",
            ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().putExtra("point", port)))).start();
        byte[] bytes = new byte[20000];
        Arrays.fill(bytes, (byte) 7);
        File sent = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent.png");
        Files.write(sent.toPath(), bytes);
        File saved = new File(WifiDirectManager.getInstance().getSaveDirPath(RuntimeEnvironment.getApplication()), "sent.png");
        saved.delete();
        java.io.ByteArrayOutputStream message = new java.io.ByteArrayOutputStream();
        message.write("13140\n".getBytes());
        java.io.ObjectOutputStream info = new java.io.ObjectOutputStream(message);
        info.writeObject(new com.example.wifi_dircct.model.FileInfo(sent.getPath(), ""));
        info.flush();
        message.write(bytes);
        try {
            java.net.Socket socket = null;
            for (int i = 0; i < 50 && socket == null; i++) {
                try {
                    socket = new java.net.Socket("127.0.0.1", port);
                } catch (java.io.IOException notYetListening) {
                    Thread.sleep(100);
                }
            }
            try (java.net.Socket s = socket) {
                s.getOutputStream().write(message.toByteArray()); // the port line, the file's info and the file at once
                s.shutdownOutput();
                for (int i = 0; i < 50 && saved.length() < bytes.length; i++) Thread.sleep(100);
            }
        } finally {
            receiver.onDestroy();
        }
        assertEquals(bytes.length, saved.length());
    }

    /** A .jpg picture in a sticker folder is listed by Stickers in the tools (VIP), as a .png one is. */
    @Test
    public void jpgInAStickerFolderIsListed() throws Exception {
        signInPro();
        File folder = new File(PanelManager.NOTE_DIR + "stickers", "mine");
        folder.mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(folder, "cat.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        toolRow(R.string.sticker).performClick();
        LaunchApp.settle(800);
        RecyclerView stickers = (RecyclerView) inShownDialog(R.id.rv_sticker);
        assertEquals(1, stickers.getAdapter().getItemCount());
    }

    /**
     * Robolectric's media player has no playback parameters (native); a device's answers its current ones, and a
     * prepared one starts when it is given a speed.
     */
    @Implements(MediaPlayer.class)
    public static class PlayerWithParams extends ShadowMediaPlayer {
        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return new PlaybackParams();
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            if (params.getSpeed() > 0) start();
        }
    }

    /** Robolectric's Wi-Fi P2P manager serves no search or peer list; this one finds one device in range. */
    @Implements(WifiP2pManager.class)
    public static class PeersInRange extends ShadowWifiP2pManager {
        static final WifiP2pDevice peer = new WifiP2pDevice();

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            listener.onSuccess();
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
            listener.onPeersAvailable(ReflectionHelpers.callConstructor(WifiP2pDeviceList.class,
                ReflectionHelpers.ClassParameter.from(ArrayList.class, new ArrayList<>(Collections.singletonList(peer)))));
        }
    }

    /** Move to a new device (58) in an editor opened after another one closed: the transfer window is the new editor's. */
    @Test
    @Config(shadows = PeersInRange.class)
    public void transferWindowOfAReopenedEditorIsItsOwn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        UserAction.Companion.getTransferListener().onClick(pad.getWindow().getDecorView(), pm, pad);
        LaunchApp.settle(300);
        pad.getTransfersDialog().dismiss();
        pad.finish();
        BaseActivity.boardManager = new BoardManager();
        pad = (PadActivity) LaunchApp.run(new Intent(RuntimeEnvironment.getApplication(), PadActivity.class), 1500);
        pm = BaseActivity.getActivatedPanelManager();
        UserAction.Companion.getTransferListener().onClick(pad.getWindow().getDecorView(), pm, pad);
        LaunchApp.settle(300);
        assertSame(pad, pad.getTransfersDialog().getActivity());
    }

    /** A stickers .zip as zip tools write it (folder entries too), picked for import, lands in NOTE_DIR/stickers. */
    @Test
    public void stickerZipWithFolderEntriesIsImported() throws Exception {
        File zip = File.createTempFile("stickers", ".zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("stickers/"));
            out.putNextEntry(new java.util.zip.ZipEntry("stickers/mine/"));
            out.putNextEntry(new java.util.zip.ZipEntry("stickers/mine/cat.png"));
            out.write(new byte[] {1, 2, 3});
        }
        pad.showExportStickersDialog(false);
        Intent pick = shadowOf(pad).getNextStartedActivityForResult().intent;
        shadowOf(pad).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file_path", zip.getPath()));
        LaunchApp.settle(1500);
        assertEquals(3, new File(PanelManager.NOTE_DIR + "stickers/mine/cat.png").length());
    }

    /** Deleting a page before the one shown keeps that page shown. */
    @Test
    public void deletingAnEarlierPageKeepsTheShownPage() {
        addPage();
        addPage();
        pm.getPageManager().gotoPage(1);
        Page shown = pm.getCurrentPage();
        deletePage(0);
        assertSame(shown, pm.getCurrentPage());
        deletePage(1); // the editor reopens this note in the next test: one page, as it was
        PadActivity2Kt.saveCurrentNoteOf(pad, pm);
    }
}
