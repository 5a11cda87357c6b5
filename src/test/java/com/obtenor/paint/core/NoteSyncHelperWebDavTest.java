package com.obtenor.paint.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.britefen.net.WebDavSyncManager;
import com.obtenor.paint.gson.NoteInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.RuntimeEnvironment;

/** Job 64: a note goes up to a WebDAV server (on 127.0.0.1) through Sardine. */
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
    private final Set<String> folders = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final String noteFileDir = PanelManager.NOTE_FILE_DIR;
    private final String tempDir = PanelManager.TEMP_DIR;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // a WebDAV stand-in: folders come from MKCOL, files from PUT; HEAD/GET of anything else is 404
        server.setDispatcher(new Dispatcher() {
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
                    default:
                        return new MockResponse().setResponseCode(405);
                }
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        NoteSyncHelper.changeSyncClient(null, null);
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

        Context ctx = RuntimeEnvironment.getApplication();
        WebDavSyncManager dav = new WebDavSyncManager();
        dav.setServerConfig(new WebDavSyncManager.Companion.ServerConfig(server.url("/dav").toString(), "notes"));
        dav.login(ctx, "user", "pw");
        NoteSyncHelper.changeSyncClient(dav, ctx);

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
