/*
 * Advertises the phone on the local network as a UPnP MediaRenderer device and runs a TCP server
 * that receives files and opens them. onCreate posts a foreground notification, then starts a
 * thread that opens a server socket, trying higher ports while that fails, and only then binds the
 * Cling AndroidUpnpServiceImpl. When that binding connects, a connectivity receiver is registered
 * and the local device is (re)added to the registry; the device's details embed the Wi-Fi IP and
 * the chosen port. Each later connectivity broadcast with an available network repeats the
 * registration. Each accepted client runs on its own thread in handleNewClient, which checks a
 * framed message with a CRC, stores the file and launches a viewer.
 */
package com.zentalia;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.example.wifi_dircct.util.LogUtils;
import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.binding.LocalServiceBindingException;
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UDN;
import org.json.JSONException;
import org.json.JSONObject;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class ZentaLia extends Service {

    public static final String UPNP_DEVICE_TYPE = "MediaRenderer";
    /**
     * These three values are read from the process environment once, at class load.
     * normalizeMediaPath changes nothing unless all three are non-empty.
     */
    private static final String EMULATED_STORAGE_SOURCE = System
            .getenv("EMULATED_STORAGE_SOURCE");
    private static final String EMULATED_STORAGE_TARGET = System
            .getenv("EMULATED_STORAGE_TARGET");
    private static final String EXTERNAL_STORAGE = System
            .getenv("EXTERNAL_STORAGE");
    private static final String INTERNAL_VOLUME = "internal";
    public static final String EXTERNAL_VOLUME = "external";
    /**
     * First port tried. The server loop increments mEventPort after each failure, so the live port
     * can be higher.
     */
    private static final int PORT_EVENT = 53001;

    public static final int EVENT_TYPE_SEND_TO_NOTE = 1;
    public static final int EVENT_TYPE_SEND_TO_SHOW = 2;
    public static final int EVENT_TYPE_GET_NOTE = 3;
    public static final int EVENT_TYPE_GET_FILE = 4;
    public static final int EVENT_TYPE_SEND_FILE = 5;
    public static final int EVENT_TYPE_SEND_NOTE = 6;



    /**
     * Written only by the server thread. createDevice reads it to put the port into the device's
     * UPC string, and it is also stored as the persist.upnp.port system property.
     */
    private  int mEventPort = PORT_EVENT;
    private NotificationManager notificationManager;
    private AndroidUpnpService upnpService;

    /**
     * A random identity for each service instance. getPanelTerminalService looks the device up by
     * this same UDN, so it must stay fixed for the instance's lifetime.
     */
    private UDN udn = new UDN(UUID.randomUUID());
    private String notificationId = "upnpSever";

    public ZentaLia() {
    }

    public static void debug(String msg) {
        Log.d("upnp", "" + msg);
    }

    /**
     * Tries the external volume first, then the internal one, and returns null when neither query
     * matches. Callers then fall back to a file URI. For audio, image and video types both
     * attempts query the same external media table, because the volume name only affects the
     * generic Files table.
     */
    public static Uri fileToContentUri(Context context, File file, String mime) {

        String path = normalizeMediaPath(file.getAbsolutePath());
        Uri uri = fileToContentUri(context, path, EXTERNAL_VOLUME, mime);
        if (uri != null) {
            return uri;
        }
        uri = fileToContentUri(context, path, INTERNAL_VOLUME, mime);
        if (uri != null) {
            return uri;
        }
        return null;
    }

    /**
     * Produces "BRAND-MODEL" from the Build values. createDevice appends the IP's last octet to
     * it.
     */
    public static String getPhoneModel() {
        String model = Build.MODEL;
        String brand = Build.BRAND;
        return brand + "-" + model;
    }

    /**
     * Swaps the emulated storage source for its target only when all three environment values are
     * set; otherwise the path comes back unchanged. Once the path starts with the source,
     * String.replace swaps every occurrence of it, not only the leading one.
     */
    public static String normalizeMediaPath(String path) {
        final String source = EMULATED_STORAGE_SOURCE;
        final String target = EMULATED_STORAGE_TARGET;

        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(target)) {
            return path;
        }
        if (TextUtils.isEmpty(EXTERNAL_STORAGE)) {
            return path;
        }
        if (path.startsWith(source)) {
            path = path.replace(source, target);
        }
        return path;
    }

    /**
     * Builds one targeted intent for each other app that can handle the intent, skipping this
     * package. Throws ActivityNotFoundException when nothing resolves or when only this app does.
     */
    static void startActivityExcludingOwnApp(Context context, Intent intent, String title) {
        PackageManager packageManager = context.getPackageManager();
        List<Intent> targetedShareIntents = new ArrayList<>();
        Set<String> packageNameList = new HashSet<>();
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);
        //remove own app
        for (ResolveInfo resolveInfo : resInfo) {
            if (!resolveInfo.activityInfo.packageName.equals(context.getPackageName())) {
                Intent targetedIntent = new Intent(intent);
                targetedIntent.setPackage(resolveInfo.activityInfo.packageName);
                packageNameList.add(resolveInfo.activityInfo.packageName);
                targetedShareIntents.add(targetedIntent);
            }
        }
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
        if (resolveInfo == null || packageNameList.isEmpty()) {
            throw new ActivityNotFoundException();
        }
        //default handler is another app: open directly, otherwise show a chooser without this app
        if (packageNameList.contains(resolveInfo.activityInfo.packageName)) {
            // The original intent is started unchanged. Coming from handleNewClient, it already
            // carries FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(intent);
        } else {
            // The first targeted intent becomes the chooser's main intent and the rest are added
            // as initial intents, so the chooser lists only other apps. For example, with apps A,
            // B and C found, A is the main target and B and C are extras.
            Intent remove = targetedShareIntents.remove(0);
            Intent appChooser = Intent.createChooser(remove, title);
            appChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            appChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(appChooser);
        }
    }


    /**
     * Uses the channel that onCreate creates before it calls startForeground. The notification
     * sets no icon or text.
     */
    private Notification getNotification() {
        final Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(notificationId);
        }
        return builder.build();
    }

    private String getWifiIp(Context context) {
        @SuppressLint("WifiManagerPotentialLeak") WifiManager wifiMgr = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        return intIP2StringIP(ip);
    }

    /**
     * Returns null until the UPnP binding has connected, or while no root local device with this
     * instance's UDN is registered. Otherwise it finds the service whose type is MediaRenderer
     * version 1, reusing the device type string as the service type, and casts it unchecked.
     */
    protected LocalService<PanelTerminal> getPanelTerminalService() {
        if (upnpService == null) {
            return null;
        }
        LocalDevice localDevice;
        localDevice = upnpService.getRegistry().getLocalDevice(udn, true);

        if (localDevice == null) {
            return null;
        }

        return (LocalService<PanelTerminal>) localDevice.findService(new UDAServiceType(UPNP_DEVICE_TYPE, 1));
    }

    /**
     * Both overloads post to the main thread through RxJava so that socket worker threads can show
     * toasts. The single emitted value is ignored.
     */
    @SuppressLint("CheckResult")
    private void showToast(final int resourceId) {
        Observable
                .just(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer1) throws Exception {
                        Toast.makeText(ZentaLia.this, resourceId, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }

    @SuppressLint("CheckResult")
    private void showToast(final String message) {
        Observable
                .just(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer1) throws Exception {
                        Toast.makeText(ZentaLia.this, message, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }

    /**
     * Takes the lowest byte as the first octet. For example, 0x0100A8C0 gives 192.168.0.1.
     */
    private static String intIP2StringIP(int ip) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(ip & 0xFF).append(".");
        buffer.append((ip >> 8) & 0xFF).append(".");
        buffer.append((ip >> 16) & 0xFF).append(".");
        buffer.append((ip >> 24) & 0xFF);
        return buffer.toString();
    }

    /**
     * Runs on the main thread once the Cling service binds. The receiver is registered before
     * upnpService is assigned, but its onReceive also runs on the main thread, so it cannot run
     * before this method finishes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            debug("onServiceConnected");
            debug("register wifi actin");
            IntentFilter filter = new IntentFilter();
            mWifiReceiver = new ConnectivityReceiver();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mWifiReceiver, filter);
            upnpService = (AndroidUpnpService) service;
            // The result is discarded; startBindUpnpService repeats the lookup.
            getPanelTerminalService();
            startBindUpnpService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            upnpService = null;
        }
    };

    /**
     * Replaces any registered copy of this device with a fresh one, so its details carry the
     * current IP. When this device's service is found, every local device is removed, not only
     * this one. If createDevice returns null because there is no Wi-Fi address, nothing is
     * re-added and the next connectivity broadcast tries again. This runs on the main thread, so
     * showing the failure toast directly is allowed.
     */
    private void startBindUpnpService() {
        LocalService panelTerminalService = getPanelTerminalService();
        debug("switch power service = " + panelTerminalService);
        if (panelTerminalService != null) {
            upnpService.getRegistry().removeAllLocalDevices();
        }
        try {

            LocalDevice localDevice = createDevice();
            if (localDevice == null) {
                return;
            }
            upnpService.getRegistry().addDevice(localDevice);

        } catch (Exception ex) {
            XLog.error("Creating BinaryLight device failed: " + Utils.getStackTrace(ex));
            Toast.makeText(this, "createDeviceFailed", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    protected LocalDevice createDevice() throws ValidationException, LocalServiceBindingException {
        UDADeviceType type = new UDADeviceType(UPNP_DEVICE_TYPE, 1);
        String ip = getWifiIp(this);
        if ("0.0.0.0".equals(ip)) {
            return null;
        }
        String[] ipSplit = ip.split("\\.");
        String name = ipSplit.length == 4 ? ipSplit[3] : "*";
        debug("create device: " + getWifiIp(this));
        DeviceDetails details = new DeviceDetails(getPhoneModel()+name,
                new ManufacturerDetails("Britefen"), new ModelDetails(
                "Meeting", "Meeting assistant.", "v1"),
                "serial", "upc:" + getWifiIp(this) + ":" + mEventPort);
        LocalService<PanelTerminal> service;

        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        service = binder.read(PanelTerminal.class);
        service.setManager(new DefaultServiceManager<>(service,
                PanelTerminal.class));
        return new LocalDevice(new DeviceIdentity(udn), type, details,
                service);

    }

    /**
     * On Android O and later the channel must exist before startForeground, which must run soon
     * after the boot receiver's startForegroundService call.
     */
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(notificationId, "upnp", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        startForeground(1, this.getNotification());
        debug("Upnp start");
        // The server loop runs off the main thread because accept blocks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mDestroyed) {
                    ServerSocket server = null;
                    try {
                        // A failure to open the socket, such as a port already in use, lands in
                        // the catch, which bumps the port and loops. For example, if 53001 and
                        // 53002 are taken, the socket opens on 53003.
                        server = new ServerSocket(mEventPort);
                        mServerSocket = server;
                        // Checks again after opening, because onDestroy may have run before
                        // mServerSocket was set and so could not close this socket.
                        if (mDestroyed) {
                            server.close();
                            return;
                        }
                        // The bind happens only after the socket is open, so the device built on
                        // connection reports the port actually in use.
                        getApplicationContext().bindService(
                                new Intent(ZentaLia.this, AndroidUpnpServiceImpl.class),
                                serviceConnection, Context.BIND_AUTO_CREATE);
                        Utils.setSystemProperty("persist.upnp.port", mEventPort + "");
                        // Each client gets its own thread, so this loop only accepts. It leaves
                        // only through an IOException, for example when onDestroy closes the
                        // socket.
                        while (true) {
                            Socket client = server.accept();
                            handleNewClient(client);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogUtils.closeQuietly(server);
                        // onDestroy sets mDestroyed before it closes the socket, so the exception
                        // that closing causes ends the thread instead of retrying.
                        if (mDestroyed) {
                            return;
                        }
                        mEventPort++;
                    }
                }
            }
        }).start();
    }

    //receive a file from the client and open it
    private void handleNewClient(Socket client) {
        // Reads the frame in this order: 3 bytes "MET", a 4-byte total length, a 4-byte JSON
        // length, the JSON, a 4-byte file length, the file bytes, then a 4-byte CRC. Integers are
        // decoded by Utils.byteArrayToInt. The CRC is chained with Utils.makeCrc over every field
        // before it, in that order, starting from 0.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] head = new byte[3];
                    byte[] all_length_buf = new byte[4];
                    byte[] info_length_buf = new byte[4];
                    byte[] file_length_buf = new byte[4];
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    // A single read may return fewer than 3 bytes. Any unfilled bytes stay zero
                    // and fail the check.
                    in.read(head);
                    if (head[0] != 'M' || head[1] != 'E' || head[2] != 'T') {
                        return;
                    }
                    int rCrc = 0;
                    byte[] crc_buf = new byte[4];

                    /*
                     * header
                     */
                    in.readFully(all_length_buf);
                    int readLen = all_length_buf.length;
                    if(readLen != 4){
                        XLog.error(String.format("all length error(%d)", readLen));
                        return;
                    }
                    // all_length is only logged, although its bytes still go into the CRC.
                    int all_length = Utils.byteArrayToInt(all_length_buf);
                    debug("receive length: " + all_length);

                    /*
                     * Json
                     */
                    in.readFully(info_length_buf);
                    readLen = info_length_buf.length;
                    if(readLen != 4){
                        XLog.error(String.format("info length error(%d)", readLen));
                        return;
                    }
                    // The three header fields enter the CRC only here, after both length fields
                    // are read, in the same order as on the wire.
                    rCrc = Utils.makeCrc(rCrc, head);
                    rCrc = Utils.makeCrc(rCrc, all_length_buf);
                    rCrc = Utils.makeCrc(rCrc, info_length_buf);
                    int info_length = Utils.byteArrayToInt(info_length_buf);
                    debug("info length = " + info_length);
                    if (info_length < 0) {
                        XLog.error(String.format("info length error(%d)", info_length));
                        return;
                    }
                    // The initial capacity is capped at 2048 so a large declared length does not
                    // allocate memory up front. The buffer grows only as bytes arrive.
                    ByteArrayOutputStream infoStream = new ByteArrayOutputStream(Math.min(info_length, 2048));
                    byte[] info_chunk = new byte[2048];
                    int info_remaining = info_length;
                    // Stops early at end of stream. The length check below then rejects a short
                    // JSON block.
                    while (info_remaining > 0) {
                        int n = in.read(info_chunk, 0, Math.min(info_chunk.length, info_remaining));
                        if (n < 0) {
                            break;
                        }
                        infoStream.write(info_chunk, 0, n);
                        info_remaining -= n;
                    }
                    byte[] info_buff = infoStream.toByteArray();
                    readLen = info_buff.length;
                    if(readLen != info_length){
                        XLog.error(String.format("info error(%d)", readLen));
                        return;
                    }
                    rCrc = Utils.makeCrc(rCrc, info_buff);
                    // Decoded with the platform default charset.
                    String info_str = new String(info_buff);
                    JSONObject data = new JSONObject(info_str);
                    debug("info: " + data);

                    /*
                     * data
                     */
                    in.readFully(file_length_buf);
                    readLen = file_length_buf.length;
                    if(readLen != 4){
                        XLog.error(String.format("file length error(%d)", readLen));
                        return;
                    }
                    int file_length = Utils.byteArrayToInt(file_length_buf);
                    rCrc = Utils.makeCrc(rCrc, file_length_buf);
                    debug("file length = " + file_length);
                    byte buffer[] = new byte[2048];
                    Context context = getApplicationContext();
                    // getString throws JSONException when "mimetype" is missing. The outer catch
                    // logs it and drops the client before any file is written.
                    String mime = data.getString("mimetype");

                    String fileTmpPath = BaseActivity.RECEIVE_FILE_TMP();

                    String fileName;
                    try {
                        fileName = data.getString("fileName");
                        // keep only the last path segment so the file stays in the temp folder
                        fileName = fileTmpPath + new File(fileName).getName();
                    } catch (JSONException je) {
                        // Without a "fileName" key, the name is ".file." plus the current
                        // milliseconds, inside the temp folder.
                        fileName = fileTmpPath + ".file." + System.currentTimeMillis();
                    }

                    File f = new File(fileName);
                    // A failed mkdirs is only logged. createNewFile below then throws, and the
                    // outer catch ends the client.
                    if (!f.getParentFile().exists() && !f.getParentFile().mkdirs()) {
                        XLog.error("mkdir error failed");
                    }
                    // Deleting first means an earlier file with the same name is replaced.
                    f.delete();
                    f.createNewFile();

                    FileOutputStream out = new FileOutputStream(f);
                    try {
                        int len;
                        // Each pass asks for at most 2048 bytes or the remaining count, whichever
                        // is smaller. For example, 5000 declared bytes read as 2048, 2048, then
                        // 904 when every read is full. If 0 bytes are declared, one zero-length
                        // read returns 0 and the loop ends with an empty file.
                        while (true) {
                            int curSize = 2048;
                            if (file_length <= curSize) {
                                curSize = file_length; //如果剩余的大小小于当前的大小就用剩余的大小
                            }
                            len = in.read(buffer, 0, curSize);
                            // An end of stream before the declared length returns here. The
                            // finally block still closes the output, leaving a partial file.
                            if (len < 0) {
                                XLog.error("read file error:" + len);
                                return;
                            }
                            file_length -= len;
                            rCrc = Utils.makeCrc(rCrc, buffer, len);
                            out.write(buffer, 0, len);
                            if (file_length <= 0) { //如果剩余为0，就读取完成，跳出循环
                                break;
                            }
                        }
                        out.flush();
                    } finally {
                        out.close();
                    }

                    /*
                     * crc
                     */
                    debug("read crc = " + in.read(crc_buf));
                    // The file is fully written before the CRC is compared, so a mismatch only
                    // skips the open step and the file stays on disk.
                    int crc = Utils.byteArrayToInt(crc_buf);

                    if (rCrc != crc) {
                        XLog.error(String.format("Bad crc(%x, %x)", rCrc, crc));
                        return;
                    }
                    debug(String.format("rCrc=%x, crc=%x", rCrc, crc));

                    // getBoolean throws when "openInNote" is absent, which also skips opening the
                    // file.
                    boolean shouldOpenInNote = data.getBoolean("openInNote");

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // The explicit component sends the file to this app's PadActivity, which gets
                    // the openInNote extra.
                    if (shouldOpenInNote) {
                        // NOTE优先使用本App打开文件
                        ComponentName componentName = new ComponentName(
                                "com.obtenor.draw",
                                "com.obtenor.draw.PadActivity");
                        intent.setComponent(componentName);
                        intent.putExtra("openInNote", true);
                    } else {
                        intent.setAction(Intent.ACTION_VIEW);
                    }
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The .ncc extension overrides whatever MIME type was sent.
                    if (f.getName().endsWith(".ncc")) {
                        mime = "note/ncc";
                    }
                    // With no usable type, no activity is started and the media scan is skipped.
                    if (null == mime || mime.trim().length() == 0 || mime.equals("*/*")) {
                        showToast(R.string.noappfound);
                    } else {
                        Uri uri = fileToContentUri(context, f, mime);
                        if (uri == null) uri = Uri.fromFile(f);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                        }
                        debug("uri = " + uri);
                        debug("uri type = " + mime);
                        intent.setDataAndType(uri, mime);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            if (shouldOpenInNote) {
                                getApplication().startActivity(intent);
                            } else {
                                // Opens the default handler directly when it is another app;
                                // otherwise it shows a chooser without this app.
                                startActivityExcludingOwnApp(getApplication(), intent, getResources().getString(R.string.open_using));
                            }
                        } catch (Exception e) {
                            XLog.error("startActivity error", e);
                            showToast(R.string.noappfound);
                        }
                        // Runs even when starting the activity failed, so the received file is
                        // still indexed.
                        updateMediaContents(f.getAbsolutePath());
                    }
                } catch (Exception e) {
                    XLog.error(Utils.getStackTrace(e));
                } finally {
                    // The client socket is closed on every exit path, including the early returns.
                    LogUtils.closeQuietly(client);
                }
            }
        };
        (new Thread(runnable)).start();
    }

    @Override
    public void onDestroy() {
        // mDestroyed must be set before the socket is closed so that the server thread stops
        // instead of opening a new port.
        super.onDestroy();
        mDestroyed = true;
        LogUtils.closeQuietly(mServerSocket);
        if (mWifiReceiver != null) {
            unregisterReceiver(mWifiReceiver);
            mWifiReceiver = null;
        }
        getApplicationContext().unbindService(serviceConnection);
    }

    /**
     * Registered in onServiceConnected. It is null until then, and again after onDestroy
     * unregisters it.
     */
    private ConnectivityReceiver mWifiReceiver = null;
    /**
     * Volatile because the server thread reads these fields while onDestroy writes them on the
     * main thread.
     */
    private volatile boolean mDestroyed = false;
    private volatile ServerSocket mServerSocket;

    /**
     * Each CONNECTIVITY_ACTION with an available network re-registers the device, so its details
     * pick up the current IP.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            String action = intent.getAction();
            debug("action: " + action);
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (Utils.isNetworkAvailed(connManager)) {
                    startBindUpnpService();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service is only started, never bound, so a bind request throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Asks the media scanner to index the file. The callback only logs the path and URI it gets,
     * and any exception thrown here is logged.
     */
    public void updateMediaContents(String filePath) {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath}, null,
                    (path, uri) -> {
                        debug("path=" + path);
                        debug("uri=" + uri);
                    });
        } catch (Exception e) {
            XLog.error("updateMedia" + e);
        }
    }

    /**
     * MediaTypeClassifier.getMediaType maps the MIME type to an int. 1, 8 and 14 select the audio,
     * image and video tables, and anything else selects the Files table for the given volume. The
     * query matches the DATA column exactly against path, and only the first row is used.
     */
    private static Uri fileToContentUri(Context context, String path, String volumeName, String mime) {
        int mediaType = MediaTypeClassifier.getMediaType(mime);
        Uri contentUri;
        String[] columns;
        switch (mediaType) {
            case 1: // audio
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                columns = new String[]{
                        MediaStore.Audio.Media._ID};
                break;
            case 8: // image
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                columns = new String[]{
                        MediaStore.Images.Media._ID};
                break;
            case 14: // video
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                columns = new String[]{
                        MediaStore.Video.Media._ID};
                break;
            default:
                contentUri = MediaStore.Files.getContentUri(volumeName);
                columns = new String[]{
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.MEDIA_TYPE};
        }

        Cursor cursor = context.getContentResolver().query(contentUri, columns,
                MediaStore.Files.FileColumns.DATA + "=?",
                new String[]{path},
                null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                boolean isMatch = false;

                if (mediaType == 1 ||
                        mediaType == 8 ||
                        mediaType == 14) {
                    isMatch = true;
                } else {
                    // In the Files table, a MEDIA_TYPE of 0 means MediaStore gave the file none of
                    // its media kinds, so such rows yield no URI.
                    int type = cursor.getInt(cursor.getColumnIndexOrThrow(
                            MediaStore.Files.FileColumns.MEDIA_TYPE));
                    if (type != 0)
                        isMatch = true;
                }

                if (isMatch) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(
                            MediaStore.Files.FileColumns._ID));
                    // For example, row id 42 in the images table gives the images content URI with
                    // "/42" appended.
                    return Uri.withAppendedPath(contentUri, String.valueOf(id));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
