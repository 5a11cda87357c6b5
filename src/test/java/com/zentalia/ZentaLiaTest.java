package com.zentalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import com.galvazo.ClientActivity;
import com.galvazo.upnp.XUPnPServiceImpl;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.utils.Utils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * An image shared (SEND) to ClientActivity lists the receiver ZentaLia run after boot; a tap on it sends the
 * file, which arrives in the receive folder byte for byte.
 */
@RunWith(RobolectricTestRunner.class)
public class ZentaLiaTest {

    @Test
    public void imageSharedToListedReceiverArrivesInReceiveFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance(); // the terminal's address as it advertises it: this machine only
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Robolectric creates no service on bindService: hand out the UPnP services' own binders
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidUpnpServiceImpl.class),
            Robolectric.buildService(AndroidUpnpServiceImpl.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XUPnPServiceImpl.class),
            Robolectric.buildService(XUPnPServiceImpl.class).create().get().onBind(null));

        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ZentaLia.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(ZentaLia.class, start).create();

        byte[] content = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 1};
        File sent = new File(app.getCacheDir(), "sent-" + System.nanoTime() + ".png");
        Files.write(sent.toPath(), content);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sent));
        ClientActivity sender = Robolectric.buildActivity(ClientActivity.class, share).setup().get();
        ListView devices = sender.findViewById(R.id.device_list);
        for (int t = 0; t < 100 && devices.getCount() == 0; t++) {
            Thread.sleep(50); // the receiver announces itself once its port listens
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, devices.getCount());
        shadowOf(devices).performItemClick(0);

        File received = new File(BaseActivity.RECEIVE_FILE_TMP(), sent.getName());
        for (int t = 0; t < 100 && !(received.exists() && received.length() == content.length); t++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(200); // the receiver checks the CRC after the last byte
        assertArrayEquals(content, Files.readAllBytes(received.toPath()));
    }

    @Test
    public void fileWhoseLengthArrivesInTwoPacketsStillArrives() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidUpnpServiceImpl.class),
            Robolectric.buildService(AndroidUpnpServiceImpl.class).create().get().onBind(null));
        Utils.setSystemProperty("persist.upnp.port", ""); // not an earlier receiver's port
        Robolectric.buildService(ZentaLia.class).create();
        String port = "";
        for (int t = 0; t < 100 && port.isEmpty(); t++) {
            Thread.sleep(50); // the receiver names its port once it listens
            port = Utils.getSystemProperty("persist.upnp.port", "");
        }

        byte[] content = {'n', 'o', 't', 'e'};
        String name = "split-" + System.nanoTime() + ".txt";
        byte[] info = ("{\"mimetype\":\"text/plain\",\"fileName\":\"" + name + "\",\"openInNote\":false}").getBytes();
        ByteArrayOutputStream msg = new ByteArrayOutputStream(); // as FileSendTask sends it
        int crc = 0;
        for (byte[] part : new byte[][] {{'M', 'E', 'T'}, Utils.intToByteArray(3 + 4 + 4 + info.length + 4 + 4 + 4),
                Utils.intToByteArray(info.length), info, Utils.intToByteArray(content.length), content}) {
            msg.write(part);
            crc = Utils.makeCrc(crc, part);
        }
        msg.write(Utils.intToByteArray(crc));
        byte[] all = msg.toByteArray();
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
            socket.setTcpNoDelay(true);
            socket.getOutputStream().write(all, 0, 5); // the total length split across two packets
            socket.getOutputStream().flush();
            Thread.sleep(300);
            socket.getOutputStream().write(all, 5, all.length - 5);
            socket.getOutputStream().flush();
            File received = new File(BaseActivity.RECEIVE_FILE_TMP(), name);
            for (int t = 0; t < 60 && !(received.exists() && received.length() == content.length); t++) {
                Thread.sleep(50);
            }
            assertArrayEquals(content, Files.readAllBytes(received.toPath()));
        }
    }
}
