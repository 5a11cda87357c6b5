package com.obtenor.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import com.britefen.net.WebDavSyncManager;
import com.obtenor.draw.action.UserAction;
import com.obtenor.draw.file.activity.SkillsActivity;
import com.obtenor.draw.file.fragment.MobilePictureFragment;
import com.obtenor.paint.core.NoteSyncHelper;
import com.obtenor.paint.core.NoteSyncHelperWebDavTest;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.io.NoteFileHelper;
import com.obtenor.paint.network.UserServiceImpl;
import java.lang.reflect.Field;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * Editor jobs run from the editor screen's own handlers: pages (48/49), layers (51), insert image (37), a split
 * brought back after the process ended, the side menu, the cloud button. The runner gives Sardine (WebDAV) its HttpClient.
 */
@RunWith(NoteSyncHelperWebDavTest.Runner.class)
public class PadActivityEditJobsTest {
    private PadActivity pad;
    private PanelManager pm;
    /** A test's own server on 127.0.0.1: an account server whose every account is pro, and WebDAV keeping PUTs. */
    private final MockWebServer server = new MockWebServer();
    private final Map<String, byte[]> davFiles = new ConcurrentHashMap<>();

    @Before
    public void openEditor() throws Exception {
        BaseActivity.boardManager = new BoardManager(); // a fresh process: no panels of an earlier test
        Context ctx = RuntimeEnvironment.getApplication();
        LaunchApp.consentGiven(ctx);
        pad = (PadActivity) LaunchApp.run(new Intent(ctx, PadActivity.class), 1500);
        pm = BaseActivity.getActivatedPanelManager();
        assertNotNull(pm.getCurrentPage());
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
        if (pm.getPanelUserManager().isLogin()) pm.getPanelUserManager().logout(); // no pro left for the next test
        server.shutdown();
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

        PadActivity2Kt.deletePageOf(pad, 1);
        LaunchApp.settle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_right).performClick(); // confirm
        LaunchApp.settle(300);
        assertEquals(2, pm.pageCount());
        assertFalse(pm.getCurrentPages().contains(c));

        PadActivity2Kt.saveCurrentNoteOf(pad, pm);
        List<Page> saved = NoteFileHelper.readPages(pm, NoteFileHelper.readNoteInfo(pm.getNotePath()));
        assertEquals(2, saved.size());
        assertEquals(a.getPageId(), saved.get(0).getPageId());
        assertEquals(b.getPageId(), saved.get(1).getPageId());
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

    @Test
    public void splitOfTwoNotesComesBackAfterProcessEnd() throws Exception {
        // the split is a pro feature: sign in at the account server, which answers pro
        setStatic(UserServiceImpl.class, "otherUrl", server.url("/").toString());
        setStatic(UserServiceImpl.class, "userService", null);
        pm.getPanelUserManager().login("ann@example.com", "pw", null);
        LaunchApp.settle(1500);
        assertTrue(pm.getPanelUserManager().checkPro());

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
        BaseActivity.boardManager = new BoardManager();
        Robolectric.buildActivity(PadActivity.class, new Intent(pad, PadActivity.class)).setup(saved);
        LaunchApp.settle(3000);
        Set<String> open = new HashSet<>();
        for (PanelManager m : BaseActivity.getPanelManagers()) open.add(m.getNotePath());
        assertEquals(new HashSet<>(Arrays.asList(a, b)), open);
    }

    @Test
    public void sideMenuTipsOpensHelpPages() {
        pad.findViewById(R.id.skills_layout).performClick();
        assertEquals(SkillsActivity.class.getName(), shadowOf(pad).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cloudButtonUploadsNoteWhenSignedIn() throws Exception {
        WebDavSyncManager dav = new WebDavSyncManager();
        dav.setServerConfig(new WebDavSyncManager.Companion.ServerConfig(server.url("/dav").toString(), "notes"));
        dav.login(pad, "user", "pw");
        NoteSyncHelper.changeSyncClient(dav, pad);

        pad.findViewById(R.id.cloud_sync).performClick();
        LaunchApp.settle(1000);
        assertFalse(pad.getLoading().isShowing());
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.upload_note) != null) d.findViewById(R.id.upload_note).performClick();
        }
        LaunchApp.settle(2000);
        String name = new java.io.File(pm.getNotePath()).getName();
        assertTrue(davFiles.keySet() + "", davFiles.containsKey("/dav/notes/" + name));
    }
}
