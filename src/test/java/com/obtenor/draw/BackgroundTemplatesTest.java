package com.obtenor.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obtenor.draw.dialog.BackgroundSettingsDialog;
import com.obtenor.paint.core.ImportExportJobsTest;
import com.obtenor.paint.core.NoteSyncHelperWebDavTest;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.network.UserServiceImpl;
import java.io.File;
import java.io.FileOutputStream;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Background and templates, from the Background tool of the editor's more window. */
@RunWith(NoteSyncHelperWebDavTest.Runner.class)
public class BackgroundTemplatesTest {
    private PadActivity pad;
    private PanelManager pm;
    /** An account server whose every account is pro. */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void openEditor() throws Exception {
        BaseActivity.boardManager = new BoardManager();
        Context ctx = RuntimeEnvironment.getApplication();
        LaunchApp.consentGiven(ctx);
        pad = (PadActivity) LaunchApp.run(new Intent(ctx, PadActivity.class), 1500);
        pm = BaseActivity.getActivatedPanelManager();
        assertNotNull(pm.getCurrentPage());
    }

    @After
    public void close() throws Exception {
        if (pm.getPanelUserManager().isLogin()) pm.getPanelUserManager().logout();
        server.shutdown();
        pad.finish();
    }

    /** Signed in pro, an A4 note open, Background tapped and its template page shown: the template list. */
    private RecyclerView templatesOfA4Note() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(r.getPath().equals("/login")
                    ? "{\"code\":200,\"result\":{\"token\":\"tk\",\"id\":1}}" : "{\"code\":200,\"result\":true}");
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        ReflectionHelpers.setStaticField(UserServiceImpl.class, "otherUrl", server.url("/").toString());
        ReflectionHelpers.setStaticField(UserServiceImpl.class, "userService", null);
        pm.getPanelUserManager().login("ann@example.com", "pw", null);
        LaunchApp.settle(1500);
        pad.doRestoreNoteFile(pm, PadActivity2Kt.createNote(pad, pm, PanelManager.NOTE_FILE_DIR,
            NoteInfo.NoteType.limited, "a4").notePath);
        LaunchApp.settle(1500);
        BackgroundSettingsDialog dialog = openBackground();
        dialog.getTvTemplate().performClick();
        LaunchApp.settle(1000);
        RecyclerView pages = (RecyclerView) ((ViewGroup) dialog.getTvTemplate().getParent().getParent()).getChildAt(1);
        return (RecyclerView) ((ViewGroup) pages.findViewHolderForAdapterPosition(1).itemView).getChildAt(1);
    }

    /** Opens the more window and taps its Background tool. */
    private BackgroundSettingsDialog openBackground() {
        tapMoreTool(R.string.change_background);
        LaunchApp.settle(500);
        return (BackgroundSettingsDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the more window and taps the tool of that name. */
    private void tapMoreTool(int name) {
        pad.findViewById(R.id.more_function).performClick();
        LaunchApp.settle(1000);
        View row = find(pad.findViewById(R.id.more_window), pad.getString(name));
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        LaunchApp.settle(1000);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && v.getId() == R.id.text && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The current page as the note's file holds it after the editor's save. */
    private PageInfo savedPage() {
        PadActivity2Kt.saveCurrentNoteOf(pad, pm);
        return NoteFileHelper.readPages(pm, NoteFileHelper.readNoteInfo(pm.getNotePath()))
            .get(pm.getCurrentPageIndex()).getPageInfo();
    }

    /** The paper colours are offered, and the one tapped is the page's paper after the save. */
    @Test
    public void paperColourTappedIsSaved() {
        BackgroundSettingsDialog dialog = openBackground();
        RecyclerView colours = (RecyclerView) ((ViewGroup) dialog.getBackgroundColorPanelView().getParent()).getChildAt(1);
        colours.findViewHolderForAdapterPosition(1).itemView.performClick();
        LaunchApp.settle(300);
        assertEquals((int) dialog.getBackgroundColors().get(1), savedPage().backgroundColor);
    }

    /** A tap on a template folder opens it. */
    @Test
    public void templateFolderOpensOnTap() throws Exception {
        RecyclerView templates = templatesOfA4Note();
        templates.findViewHolderForAdapterPosition(1).itemView.performClick(); // the default folder
        LaunchApp.settle(1000);
        BackgroundSettingsDialog dialog = (BackgroundSettingsDialog) ShadowDialog.getLatestDialog();
        assertEquals(pad.getString(R.string.bg_default), new File(dialog.getCurrentFolder()).getName());
    }

    /** A picture imported as a template (request 88) and tapped is the page's background after the save. */
    @Test
    public void importedPictureTemplateAppliedIsSaved() throws Exception {
        RecyclerView templates = templatesOfA4Note();
        templates.findViewHolderForAdapterPosition(0).itemView.performClick(); // add
        LaunchApp.settle(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.import_from_file).performClick();
        File png = File.createTempFile("paper", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = shadowOf(pad).getNextStartedActivityForResult().intent;
        shadowOf(pad).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file_path", png.getPath()));
        LaunchApp.settle(1000);
        templates.findViewHolderForAdapterPosition(2).itemView.performClick(); // after the default folder
        LaunchApp.settle(1000);
        PageInfo saved = savedPage();
        assertEquals(BackgroundType.image.ordinal(), saved.backgroundMode);
        assertEquals(png.getName(), saved.document);
    }

    /** Add pages to the note (mergePdf): the third page of a PDF, merged after the last page, is saved as that PDF page. */
    @Test
    public void mergedPdfPageIsThePickedPage() throws Exception {
        pad.doRestoreNoteFile(pm, PadActivity2Kt.createNote(pad, pm, PanelManager.NOTE_FILE_DIR,
            NoteInfo.NoteType.limited, "a4").notePath);
        LaunchApp.settle(1500);
        tapMoreTool(R.string.pdf_merge);
        android.app.Dialog merge = ShadowDialog.getLatestDialog();
        merge.findViewById(R.id.bt_select_pdf).performClick();
        Intent pick = shadowOf(pad).getNextStartedActivityForResult().intent;
        shadowOf(pad).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file_path", ImportExportJobsTest.pdf(3)));
        LaunchApp.settle(1500);
        ((RecyclerView) merge.findViewById(R.id.rv_pages)).getChildAt(2).performClick(); // "page 3"
        merge.findViewById(R.id.bt_add).performClick();
        LaunchApp.settle(500);
        android.app.Dialog position = ShadowDialog.getLatestDialog();
        position.findViewById(R.id.back).performClick(); // after the last page
        position.findViewById(R.id.bt_confirm).performClick();
        LaunchApp.settle(2000);
        PadActivity2Kt.saveCurrentNoteOf(pad, pm); // PDF pages count from 0, as in a note imported from a PDF
        assertEquals(Integer.valueOf(2), NoteFileHelper.readPages(pm, NoteFileHelper.readNoteInfo(pm.getNotePath())).get(1).getPageInfo().docIndex);
    }
}
