package com.britefen.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WebDAV credentials kept enciphered in the user settings (NoteUserData), as CloudSyncSettingsActivity saves and reads them. */
@RunWith(RobolectricTestRunner.class)
public class StringCipherTest {

    private static NoteUserData savedLogin(String server) {
        WebDavSyncManager.Companion.ServerConfig config = new WebDavSyncManager.Companion.ServerConfig(server, "/notes");
        NoteUserData data = new NoteUserData();
        data.setCloudServer(config.serverUrl());
        data.setCloudPath(config.rootPath());
        data.setCloudUserEncrypt("ann", config);
        data.setCloudPasswordEncrypt("s3cret", config);
        return data;
    }

    /** As the app's start and each note screen set it. */
    @Before
    public void setContext() {
        PanelUtils.context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void savedLoginReadsBackAfterRestart() {
        String json = Utils.gsonToString(savedLogin("https://dav.example.org/dav"));
        assertFalse(json.contains("s3cret"));

        NoteUserData read = Utils.stringToGson(json, NoteUserData.class);
        assertEquals("ann", read.getCloudUserDecrypt());
        assertEquals("s3cret", read.getCloudPasswordDecrypt());
    }

    @Test
    public void otherServerCannotOpenIt() {
        NoteUserData data = savedLogin("https://dav.example.org/dav");
        data.setCloudServer("https://other.example.org/dav");
        assertNotEquals("s3cret", data.getCloudPasswordDecrypt());
    }

    /** The user settings file lies in the notes folder; copied to another install, it gives no password. */
    @Test
    public void anotherInstallCannotOpenIt() {
        String json = Utils.gsonToString(savedLogin("https://dav.example.org/dav"));
        RuntimeEnvironment.getApplication().getSharedPreferences("cloud_key", Context.MODE_PRIVATE).edit().clear().commit();
        assertNotEquals("s3cret", Utils.stringToGson(json, NoteUserData.class).getCloudPasswordDecrypt());
    }
}
