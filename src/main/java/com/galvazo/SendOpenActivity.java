/*
 * Lists discovered network devices and, when one is tapped, sends it the file this activity was
 * opened with, but only for .ncc files, images and PDFs. Binding to XUPnPServiceImpl gives the
 * UPnP service, whose registry events pass through DeviceListener into the shared devices list,
 * with a copy pushed to DeviceListAdpter after each change. A timer thread probes each listed
 * device every five seconds and removes hosts that refuse a connection. Every structural change to
 * devices is made while synchronized on it, because the probe thread reads it too.
 */
package com.galvazo;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.utils.FileUtil;
import com.obtenor.draw.views.MessageDialog;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.galvazo.task.FileSendTask;
import com.galvazo.upnp.XUPnPServiceImpl;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.FixedAndroidLogHandler;
import org.seamless.util.logging.LoggingUtil;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import io.reactivex.schedulers.Schedulers;

public class SendOpenActivity extends BaseActivity {

    private DeviceListener deviceListener = new DeviceListener();
    /**
     * The tapped row position indexes this list, so its order must match the copy last given to
     * the adapter.
     */
    private ArrayList<DeviceInfo> devices = new ArrayList<>();
    private ListView deviceList;
    private DeviceListAdpter adapter;
    /**
     * Set when a device lands at position 0 or is the first one added, and replaced by a row tap.
     */
    private DeviceInfo selectedDevice = null;
    /**
     * Null before connection and after disconnection, which makes searchDevices return early.
     */
    private AndroidUpnpService upnpService;
    /**
     * Handle of the periodic probe, disposed in onDestroy.
     */
    private Disposable monitorDisposable;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            upnpService = (AndroidUpnpService) service;
            // Attaching the listener before replaying the registry's current devices means none
            // can slip between the two; a repeat report only updates the existing entry.
            upnpService.getRegistry().addListener(deviceListener);

            for (Device device : upnpService.getRegistry().getDevices()) {
                deviceListener.deviceAdded(device);
            }

            // Triggers discovery, whose answers arrive as remoteDeviceAdded events.
            searchDevices();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            upnpService = null;
        }
    };

    protected class DeviceListener extends DefaultRegistryListener {
        /**
         * Places a device by equality first, then by matches. With [A, B]: a C equal to A replaces
         * it at index 0 and is selected; a C equal to none but matching B is inserted at index 0,
         * giving [C, A, B] with C selected; a C unrelated to both is appended, giving [A, B, C],
         * with the selection unchanged.
         */
        private void addOrUpdateDevice(Device device, Object o) throws Exception {
            DeviceInfo deviceInfo = new DeviceInfo(device);
            int idx = devices.indexOf(deviceInfo);
            // A new device matching a known one is put first and selected
            if (idx < 0) {
                for (DeviceInfo d : devices) {
                    if (deviceInfo.matches(d)) {
                        idx = 0;
                        break;
                    }
                }
            }

            if (idx >= 0) {
                synchronized (devices) {
                    devices.remove(deviceInfo);
                    devices.add(idx, deviceInfo);
                }
                if (idx == 0) {
                    selectedDevice = deviceInfo;
                }
            } else {
                synchronized (devices) {
                    devices.add(deviceInfo);
                }
                if (devices.size() == 1) {
                    selectedDevice = deviceInfo;
                }
            }
            // The adapter gets a copy here, so the displayed rows update only at such calls.
            adapter.setDevices(devices);
        }
        /**
         * PanelBoard devices pass regardless of manufacturer; MediaRenderer devices pass only for
         * one manufacturer name; anything else is dropped.
         */
        public void deviceAdded(final Device device) {
            if (!"PanelBoard".equals(device.getType().getType())) {
                if (!"MediaRenderer".equals((device.getType().getType()))) {
                    return;
                }
                if (!"Britefen".equals(device.getDetails().getManufacturerDetails().getManufacturer())) {
                    return;
                }
            }

            Utils.runInUIThread(o -> addOrUpdateDevice(device, o));
        }

        /**
         * Looks up the entry by identity of the Device object and hands it to postRemoveDevice;
         * unknown devices are ignored.
         */
        public void deviceRemoved(final Device device) {
            runOnUiThread(new Runnable() {
                public void run() {
                    DeviceInfo deviceInfo = null;
                    for (DeviceInfo d : devices) {
                        if (d.device == device) {
                            deviceInfo = d;
                            break;
                        }
                    }

                    if (deviceInfo != null) {
                        postRemoveDevice(deviceInfo);
                    }
                }
            });
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            deviceAdded(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            deviceRemoved(device);
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            deviceRemoved(device);
        }
    }


    /**
     * Used by both registry removals and the probe thread; the removal is posted through
     * Utils.runInUIThread.
     */
    private void postRemoveDevice(DeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            Utils.runInUIThread(o -> removeDevice(deviceInfo, o));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upupclient_layout);
        // The service callback is delivered later on the main thread, after initView has created
        // the adapter used by addOrUpdateDevice.
        bindUpnpService();
        initView();
        monitorDevices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (monitorDisposable != null) {
            monitorDisposable.dispose();
        }
        unbindService(serviceConnection);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop leads to onDestroy, which disposes the timer and unbinds the service.
        finish();
    }

    private void searchDevices() {
        if (upnpService == null) {
            return;
        }

        upnpService.getControlPoint().search();
    }

    private void initView() {
        deviceList = findViewById(R.id.device_list);
        adapter = new DeviceListAdpter(this);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener((parent, view, position, id) -> {
            selectedDevice = devices.get(position);
            Intent intent = getIntent();

            Uri uri;
            // VIEW intents carry the file in their data; any other action is treated as a share
            // with the file in EXTRA_STREAM.
            if(intent.getAction().equals(Intent.ACTION_VIEW)){
                uri = intent.getData();
            } else uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            String type = intent.getType();

            String path = FileUtil.getFilePath(uri,this,type);

            // A null or empty path means the URI could not be turned into a file, which shows the
            // cannot-open dialog.
            if(path !=null && !path.equals("")) {

                File file = new File(path);
                // If the path names no existing file, no task starts and no dialog is shown.
                if (file.exists()) {
                    // Example: a file named plan.ncc passes whatever its MIME type, image/png
                    // passes by type, and text/plain with a .txt name fails with the
                    // unsupported-format dialog.
                    if (file.getName().endsWith(".ncc") || type.startsWith("image/") ||
                            type.equals("application/pdf") || type.equals("application/x-pdf")) {
                        // FileSendTask gets true here, where ClientActivity passes false.
                        new FileSendTask(this, selectedDevice, intent.getType(), true).execute(path);
                    } else {
                        showOpenFailedDialog(R.string.format_is_not_supported);

                    }
                }
            }else{

                showOpenFailedDialog(R.string.cannot_open_reason);
            }
            SensorsDataAutoTrackHelper.trackListView(parent, view, position);
        });

        // Configured with a single Cancel action that dismisses it.
        messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.failed_to_send_file);
        messageDialog.setMessage(R.string.failed_to_send_file_details);
        messageDialog.setButtonLeftOnClickListener(R.string.cancel, v -> {
            messageDialog.dismiss();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
    }

    /**
     * Shows a dialog whose title is made visible and whose right button is hidden after show(), so
     * only Cancel remains.
     */
    private void showOpenFailedDialog(int messageId) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.open_file_failed);
        dialog.setMessage(messageId);
        dialog.setButtonLeftOnClickListener(R.string.cancel, view -> {
            dialog.dismiss();
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });
        dialog.show();

        dialog.getRootView().findViewById(butterknife.R.id.title).setVisibility(View.VISIBLE);
        dialog.getRootView().findViewById(R.id.button_right).setVisibility(View.GONE);
    }

    @SuppressLint("CheckResult")
    private void monitorDevices() {
        // The first tick comes after 5 seconds and then every 5 seconds, handled on a scheduler
        // thread so the blocking connects do not run on the UI.
        monitorDisposable = Observable.interval(5L, TimeUnit.SECONDS)
                .observeOn(Schedulers.newThread())
                .subscribe(new Consumer<Long>() {
                    public void accept(Long l) throws Exception {
                        // Drop devices whose host no longer accepts a connection
                        List<DeviceInfo> removeDevices = new ArrayList<>();

                        List<DeviceInfo> snapshot;
                        synchronized (devices) {
                            // The snapshot is taken under the lock so the connects below run
                            // without holding it.
                            snapshot = new ArrayList<>(devices);
                        }
                        for (DeviceInfo device : snapshot) {
                            try {
                                Socket socket = new Socket();
                                // A dead host can block for up to 3000 ms; three dead devices can
                                // make one pass last about 9 seconds.
                                socket.connect(new InetSocketAddress(device.host, device.port), 3000);
                                socket.close();
                            } catch (Exception e) {
                                XLog.dbg("device: " + device.host + " remove");
                                // Any failure to connect, including a timeout, marks the device
                                // for removal.
                                removeDevices.add(device);
                            }
                        }

                        for (DeviceInfo device : removeDevices) {
                            // Each failed device is posted for removal separately after probing
                            // ends.
                            postRemoveDevice(device);
                        }
                    }
                });
    }

    /**
     * Removes by DeviceInfo equality, then refreshes the adapter if it has been created.
     */
    private void removeDevice(DeviceInfo deviceInfo, Object o) throws Exception {
        synchronized (devices) {
            devices.remove(deviceInfo);
        }
        if (adapter != null) {
            adapter.setDevices(devices);
        }
    }

    private void bindUpnpService() {
        // Sends java.util.logging output, including the cling library's at full verbosity, to
        // cling's Android log handler.
        LoggingUtil.resetRootHandler(new FixedAndroidLogHandler());
        Logger.getLogger("org.fourthline.cling").setLevel(Level.ALL);

        Intent upnpServiceIntent = new Intent(this, XUPnPServiceImpl.class);
        // BIND_AUTO_CREATE creates the service if it is not running; serviceConnection is told
        // when it is ready.
        bindService(upnpServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
