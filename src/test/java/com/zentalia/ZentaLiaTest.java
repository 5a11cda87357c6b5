package com.zentalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.galvazo.DeviceInfo;
import com.galvazo.task.FileSendTask;
import com.obtenor.draw.BaseActivity;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** Job 72: a file sent with FileSendTask to the receiver ZentaLia runs after boot arrives in its receive folder. */
@RunWith(RobolectricTestRunner.class)
public class ZentaLiaTest {

    @Test
    public void fileSentToTerminalArrivesInReceiveFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance(); // the terminal's address as it advertises it: this machine only
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ZentaLia.class.getName(), start.getComponent().getClassName());
        ZentaLia terminal = Robolectric.buildService(ZentaLia.class, start).create().get();
        for (int t = 0; t < 100 && shadowOf(app).getBoundServiceConnections().isEmpty(); t++) {
            Thread.sleep(50); // the receiver binds UPnP once its port listens
        }
        DeviceInfo device = new DeviceInfo(terminal.createDevice()); // what a sender finds over UPnP

        byte[] content = "a page sent from another device".getBytes(StandardCharsets.UTF_8);
        File sent = new File(app.getCacheDir(), "sent-" + System.nanoTime() + ".txt");
        Files.write(sent.toPath(), content);
        File received = new File(BaseActivity.RECEIVE_FILE_TMP(), sent.getName());
        Activity sender = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(new FileSendTask(sender, device, "text/plain", false).execute(sent.getPath())
            .get(10, TimeUnit.SECONDS));

        for (int t = 0; t < 100 && !(received.exists() && received.length() == content.length); t++) {
            Thread.sleep(50);
        }
        Thread.sleep(200); // the receiver checks the CRC after the last byte
        assertArrayEquals(content, Files.readAllBytes(received.toPath()));
    }
}
