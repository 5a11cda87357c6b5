package com.obtenor.paint.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.britefen.net.WebDavSyncManager;
import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.draw.baidusync.BaiduNetdiskServiceImpl;
import com.obtenor.draw.baidusync.BaiduSyncManager;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.utils.PanelUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A note goes up to a WebDAV server (on 127.0.0.1) through Sardine. */
@RunWith(NoteSyncHelperWebDavTest.Runner.class)
public class NoteSyncHelperWebDavTest {

    /**
     * android-all carries the platform's old org.apache.http classes, which a device with
     * targetSdk 28+ no longer puts on the app's class path: Sardine gets the HttpClient jar here too.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http")
                    // sandboxes are shared by configurations that compare equal, and the package
                    // list is not compared: a named class keeps this one apart
                    .doNotAcquireClass("org.apache.http.conn.ssl.AllowAllHostnameVerifier").build();
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MockWebServer server;
    private final WebDav dav = new WebDav();
    private final Set<String> folders = dav.folders;
    private final Map<String, byte[]> files = dav.files;
    private final String noteFileDir = PanelManager.NOTE_FILE_DIR;
    private final String tempDir = PanelManager.TEMP_DIR;

    /** A WebDAV stand-in: folders come from MKCOL, files from PUT; HEAD/GET of anything else is 404. */
    public static class WebDav extends Dispatcher {
        public final Set<String> folders = ConcurrentHashMap.newKeySet();
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();

        {
            folders.add("/dav");
            folders.add("/dav/notes");
        }

        @Override
        public MockResponse dispatch(RecordedRequest r) {
            String p = r.getPath();
            switch (r.getMethod()) {
                case "MKCOL":
                    folders.add(p.replaceAll("/$", ""));
                    return new MockResponse().setResponseCode(201);
                case "PUT":
                    files.put(p, r.getBody().readByteArray());
                    return new MockResponse().setResponseCode(201);
                case "HEAD":
                    return new MockResponse().setResponseCode(
                            folders.contains(p.replaceAll("/$", "")) || files.containsKey(p) ? 200 : 404);
                case "GET":
                    return files.containsKey(p)
                            ? new MockResponse().setBody(new okio.Buffer().write(files.get(p)))
                            : new MockResponse().setResponseCode(404);
                case "PROPFIND": // a folder and what is right in it
                    String dir = p.replaceAll("/$", "");
                    if (!folders.contains(dir)) {
                        return new MockResponse().setResponseCode(404);
                    }
                    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\">");
                    xml.append(entry(dir + "/", "<d:collection/>"));
                    for (String f : folders) {
                        if (f.startsWith(dir + "/") && f.lastIndexOf('/') == dir.length()) xml.append(entry(f + "/", "<d:collection/>"));
                    }
                    for (String f : files.keySet()) {
                        if (f.startsWith(dir + "/") && f.lastIndexOf('/') == dir.length()) xml.append(entry(f, ""));
                    }
                    return new MockResponse().setResponseCode(207).setBody(xml + "</d:multistatus>");
                default:
                    return new MockResponse().setResponseCode(405);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(dav);
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    private static String entry(String href, String type) {
        return "<d:response><d:href>" + href + "</d:href><d:propstat><d:prop><d:resourcetype>" + type
                + "</d:resourcetype></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>";
    }

    /** The WebDAV drive on the server, signed in as CloudSyncSettingsActivity does it. */
    private void connect() {
        Context ctx = RuntimeEnvironment.getApplication();
        WebDavSyncManager dav = new WebDavSyncManager();
        dav.setServerConfig(new WebDavSyncManager.Companion.ServerConfig(server.url("/dav").toString(), "notes"));
        dav.login(ctx, "user", "pw");
        NoteSyncHelper.changeSyncClient(dav, ctx);
    }

    /** An install of the app: its own note folder. */
    private void install(File root) {
        PanelManager.NOTE_FILE_DIR = new File(root, "note").getAbsolutePath() + "/";
        PanelManager.TEMP_DIR = new File(root, "temp").getAbsolutePath() + "/";
    }

    /** The editor's panel with a new note "Plan" open. */
    public static PanelManager openNewNote() {
        PanelManager pm = new PanelManager().create(RuntimeEnvironment.getApplication(), true);
        pm.reSize(800, 1200);
        NoteInfo info = new NoteInfo();
        info.name = "Plan";
        pm.getNoteFileManager().createNote(NoteInfo.NoteType.limited, null, info, true);
        return pm;
    }

    /** A text written on the open note, saved as the editor saves. */
    public static void write(PanelManager pm, String text) {
        pm.insertText(text, 200, 300 + 60 * pm.getCurrentPage().getMaterials().size(), 40, false, false);
        assertTrue(PanelUtils.saveNote(null, pm, false));
    }

    public static List<String> texts(PanelManager pm) {
        List<String> texts = new ArrayList<>();
        for (Material m : pm.getCurrentPage().getMaterials()) {
            texts.add(((MultiText) m).getText());
        }
        return texts;
    }

    /** Both ways: an edit saved after the first sync reaches the server and another install, and back. */
    @Test
    public void savedEditsGoUpAndComeDownIntoTheOtherInstall() throws Exception {
        NoteSyncHelper.ConflictHandle noConflict = new NoteSyncHelper.ConflictHandle() {
            public void onSyncStart() {}

            public void onSyncEnd(boolean success) {}

            public NoteSyncHelper.SyncChoice onConflict(NoteInfo local, NoteInfo remote) {
                throw new AssertionError("only one side changed");
            }
        };
        File a = tmp.newFolder("a");
        install(a);
        PanelManager pm = openNewNote();
        NoteFileManager nfm = pm.getNoteFileManager();
        String rel = PanelManager.removeNoteDir(pm.getNotePath());
        connect();
        write(pm, "one");
        assertTrue(NoteSyncHelper.syncNotes(pm, noConflict, true));
        write(pm, "two"); // with the note still open
        assertTrue(NoteSyncHelper.syncNotes(pm, noConflict, true));
        nfm.closeNote();

        install(tmp.newFolder("b"));
        assertTrue(NoteSyncHelper.syncNotes(pm, noConflict, true)); // lists the cloud note
        String inB = PanelManager.addNoteDir(rel);
        assertTrue(NoteSyncHelper.downloadNote(pm, rel, inB, NoteSyncHelper.SyncMode.download)); // the library's tap on it
        assertTrue(nfm.openNote(inB));
        assertEquals(Arrays.asList("one", "two"), texts(pm));
        write(pm, "three");
        nfm.closeNote();
        assertTrue(NoteSyncHelper.syncNotes(pm, noConflict, true));

        install(a);
        assertTrue(NoteSyncHelper.syncNotes(pm, noConflict, true));
        assertTrue(nfm.openNote(PanelManager.addNoteDir(rel)));
        assertEquals(Arrays.asList("one", "two", "three"), texts(pm));
        pm.destory();
    }

    /** The sync screens hear of the sign-in, each sync's start, notes done and end, an auto upload after a saved edit and the sign-out. */
    @Test
    public void syncTellsTheScreensWhatHappens() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        NoteChangeListeners.addListener(new NoteChangeListeners.OnNoteChangedListener() {
            public void onCloudSyncLogin() { heard.add("login"); }

            public void onCloudSyncLogout() { heard.add("logout"); }

            public void onCloudSyncStart() { heard.add("start"); }

            public void onCloudProgress(int progress, int max, String noteName) { heard.add(progress + "/" + max + " " + noteName); }

            public void onCloudSyncEnd(boolean ok, boolean listSynced) { heard.add("end " + ok + " " + listSynced); }

            public void onCloudAutoUpload(PanelManager manager, String notePath) { heard.add("auto upload"); }
        });
        install(tmp.getRoot());
        PanelManager pm = openNewNote();
        connect();
        assertTrue(NoteSyncHelper.syncNotes(pm, null, true));
        // the list's sync, then the notes'
        assertEquals(Arrays.asList("login", "start", "start", "1/1 Plan", "end true true"), heard);

        heard.clear();
        NoteBaseActivity.Companion.setMUserData(new NoteUserData()); // auto sync on Wi-Fi, as a fresh install has it
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        write(pm, "edit");
        for (int i = 0; i < 50 && heard.isEmpty(); i++) {
            Thread.sleep(100);
        }
        NoteSyncHelper.changeSyncClient(null, null);
        assertEquals(Arrays.asList("auto upload", "logout"), heard);
        pm.destory();
    }

    /** On Baidu: a cloud note's resources come down into its own resource folder. */
    @Test
    public void baiduDownloadPutsResourcesIntoTheNoteFolder() throws Exception {
        String app = BaiduSyncManager.Companion.getAppPath();
        NoteInfo info = new NoteInfo();
        info.name = "Plan";
        byte[] note = NoteInfo.noteInfoToString(info).getBytes(StandardCharsets.UTF_8);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                okhttp3.HttpUrl url = r.getRequestUrl();
                switch (url.queryParameter("method")) {
                    case "search": // the note file
                        return new MockResponse().setBody("{\"errno\":0,\"list\":[{\"path\":\"" + app + "/Plan.ncc\",\"isdir\":0}]}");
                    case "list": // its resource folder
                        return new MockResponse().setBody("{\"errno\":0,\"list\":[{\"path\":\"" + app + "/Plan__res__/page0.dat\",\"isdir\":0,\"size\":3}]}");
                    default: // a download
                        return new MockResponse().setBody(new okio.Buffer().write(
                                url.queryParameter("path").endsWith(".ncc") ? note : new byte[]{1, 2, 3}));
                }
            }
        });
        BaiduNetdiskServiceImpl.BASE_URL = server.url("/").toString();
        System.setProperty("baidu.pcs.url", server.url("/").toString().replaceAll("/$", ""));
        install(tmp.getRoot());
        BaiduSyncManager baidu = new BaiduSyncManager(Robolectric.buildActivity(Activity.class).setup().get());
        NoteSyncHelper.changeSyncClient(baidu, RuntimeEnvironment.getApplication());

        String local = PanelManager.addNoteDir("Plan.ncc");
        assertTrue(NoteSyncHelper.downloadNote(null, "Plan.ncc", local, NoteSyncHelper.SyncMode.download));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(PanelManager.NOTE_FILE_DIR, "Plan__res__/page0.dat").toPath()));
    }

    @After
    public void tearDown() throws Exception {
        NoteSyncHelper.changeSyncClient(null, null);
        NoteBaseActivity.Companion.setMUserData(null);
        PanelManager.NOTE_FILE_DIR = noteFileDir;
        PanelManager.TEMP_DIR = tempDir;
        server.shutdown();
    }

    @Test
    public void uploadNotesPutsNoteAndItsResources() throws Exception {
        File noteDir = tmp.newFolder("note");
        PanelManager.NOTE_FILE_DIR = noteDir.getAbsolutePath() + "/";
        PanelManager.TEMP_DIR = tmp.newFolder("temp").getAbsolutePath() + "/";

        NoteInfo info = new NoteInfo();
        info.id = "n1";
        info.name = "Plan";
        info.setUsn(3);
        info.setLastSyncUSN(1);
        File note = new File(noteDir, "Plan.ncc");
        Files.write(note.toPath(), NoteInfo.noteInfoToString(info).getBytes(StandardCharsets.UTF_8));
        File res = new File(noteDir, "Plan" + NoteInfo.resSuffix);
        res.mkdirs();
        Files.write(new File(res, "page0.dat").toPath(), new byte[]{1, 2, 3});

        connect();

        assertTrue(NoteSyncHelper.uploadNotes(null, null));

        assertTrue(folders.contains("/dav/notes/Plan__res__"));
        assertEquals(3, files.get("/dav/notes/Plan__res__/page0.dat").length);
        assertFalse(files.containsKey("/dav/notes/Plan__res__/page_usn.json"));
        NoteInfo sent = NoteInfo.stringToNoteInfo(new String(files.get("/dav/notes/Plan.ncc"), StandardCharsets.UTF_8));
        assertEquals("n1", sent.id);
        assertEquals(3, sent.getLastSyncUSN());
        // the local note is marked synced and complete
        assertTrue(new File(res, "page_usn.json").exists());
        assertEquals(3, NoteInfo.stringToNoteInfo(new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8))
                .getLastSyncUSN());
    }
}
