package com.example.wifi_dircct;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;

import com.example.wifi_dircct.broadcast_receiver.WifiDirectBroadcastReceiver;
import com.example.wifi_dircct.callback.ResultListener;
import com.example.wifi_dircct.callback.TransferListener;
import com.example.wifi_dircct.model.AckMessage;
import com.example.wifi_dircct.model.AddressRegistry;
import com.example.wifi_dircct.model.FileInfo;
import com.example.wifi_dircct.service.WifiP2PReceiveService;
import com.example.wifi_dircct.service.WifiP2PSendService;
import com.example.wifi_dircct.util.LogUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Moves notes between two devices over Wi-Fi Direct. Each connected device runs a receiver
 * (WifiP2PReceiveService) on its listen port; files go out through WifiP2PSendService to the peer:
 * the group owner for a client, the client that connected last for the group owner. Sent and
 * received files sit in the same transfer folder on both devices.
 */
public class WifiDirectManager {

    /** Hears about peer discovery. */
    public interface DiscoverListener {
        void onDiscoverStateChanged(boolean discovering);

        void onPeersChange(Collection<WifiP2pDevice> peers);
    }

    /** First port a receiver listens on; a busy port moves it up, senders try up to 13145. */
    public static final int BASE_PORT = 13140;

    private static final WifiDirectManager instance = new WifiDirectManager();
    public static final WifiDirectController controller = new WifiDirectController();

    private volatile boolean serverRunning = false;
    private volatile int listenPort = BASE_PORT;

    public static WifiDirectManager getInstance() {
        return instance;
    }

    public static WifiDirectController controller() {
        return controller;
    }

    /** Sets up Wi-Fi Direct for the activity; without the permission nothing happens. */
    public static void init(Activity activity) {
        if (hasPermission(activity)) {
            controller.setUp(activity);
        }
    }

    /** Listens to the Wi-Fi Direct broadcasts while the activity lives. */
    public static void attach(Activity activity) {
        init(activity);
        controller.attach(activity);
    }

    public static boolean hasPermission(Context context) {
        boolean location = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= 33) {
            return location || context.checkSelfPermission("android.permission.NEARBY_WIFI_DEVICES")
                    == PackageManager.PERMISSION_GRANTED;
        }
        return location;
    }

    /** Whether a peer is connected and this device is receiving from it. */
    public static boolean hasTransferTask(Context context) {
        return instance.serverRunning && controller.connected;
    }

    // ---------------------------------------------------------------- transfer folder and ports

    public String getStorageDir(Context context) {
        File dir = context.getExternalFilesDir("wifip2p");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "wifip2p");
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public String getSaveDirPath(Context context) {
        return getStorageDir(context);
    }

    public String backupDir(Context context) {
        return getStorageDir(context);
    }

    public void setServerRunning(boolean running) {
        serverRunning = running;
    }

    public void setListenPort(int port) {
        listenPort = port;
        controller.startReceiver();
    }

    public int getListenPort() {
        return listenPort;
    }

    /** The group owner records the clients that connect, to send back to them. */
    public boolean isRecordingAddress() {
        return controller.groupOwner;
    }

    // ---------------------------------------------------------------- state

    public boolean isConnected() {
        return controller.connected;
    }

    public boolean isSearching() {
        return controller.searching;
    }

    /** Whether there is a peer to send to. */
    public boolean isSendEnabled() {
        return controller.connected && controller.peer() != null;
    }

    public void setListeners(DiscoverListener discoverListener, TransferListener transferListener,
                             ResultListener resultListener) {
        controller.discoverListener = discoverListener;
        controller.transferListener = transferListener;
        controller.resultListener = resultListener;
    }

    public void startDiscovery() {
        controller.discover();
    }

    public void requestPeers(Context context) {
        controller.delegate.onPeersChanged();
    }

    public void reconnect() {
        controller.reconnect();
    }

    // ---------------------------------------------------------------- sending

    /** Sends a backup package. */
    public void sendNote(String path) {
        sendNote(path, "");
    }

    /** Sends a packed note; notePath is where it goes on the peer. */
    public void sendNote(String zipPath, String notePath) {
        Map.Entry<InetAddress, Integer> peer = controller.peer();
        if (peer == null) {
            LogUtils.e("no peer to send to");
            return;
        }
        send(peer.getValue(), peer.getKey(), new FileInfo(zipPath, notePath), null);
    }

    /** Asks the peer whether it has the file already; the answer goes to the result listener. */
    public void sendAck(AckMessage message) {
        Map.Entry<InetAddress, Integer> peer = controller.peer();
        if (peer == null) {
            LogUtils.e("no peer to ask");
            return;
        }
        send(peer.getValue(), peer.getKey(), null, message);
    }

    /** Asks about no file, so the peer answers no. */
    public void sendAck() {
        sendAck(new AckMessage(null, null));
    }

    /** Sends the file again to the next port of the peer. */
    public void retrySend(int port, InetAddress address, FileInfo fileInfo) {
        send(port, address, fileInfo, null);
    }

    private void send(int port, InetAddress address, FileInfo fileInfo, AckMessage ackMessage) {
        Context context = controller.appContext;
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, WifiP2PSendService.class);
        intent.putExtra("fileInfo", fileInfo);
        intent.putExtra("address", address);
        intent.putExtra("point", port);
        intent.putExtra("acknowledgment_message", ackMessage);
        context.startService(intent);
    }

    /**
     * Drives the Wi-Fi P2P framework: discovery, connection and the receiver service.
     */
    public static class WifiDirectController {
        private WifiP2pManager p2p;
        private WifiP2pManager.Channel channel;
        private Context appContext;
        private final Map<Activity, WifiDirectBroadcastReceiver> receivers = new WeakHashMap<>();

        private DiscoverListener discoverListener;
        private TransferListener transferListener;
        private ResultListener resultListener;
        private final Delegate delegate = new Delegate();

        private volatile boolean connected = false;
        private volatile boolean connecting = false;
        private volatile boolean searching = false;
        private volatile boolean groupOwner = false;
        private volatile InetAddress groupOwnerAddress;
        private WifiP2pDevice lastDevice;

        void setUp(Context context) {
            if (p2p != null) return;
            appContext = context.getApplicationContext();
            p2p = (WifiP2pManager) appContext.getSystemService(Context.WIFI_P2P_SERVICE);
            if (p2p != null) {
                channel = p2p.initialize(appContext, Looper.getMainLooper(), null);
            }
        }

        void attach(Activity activity) {
            if (receivers.containsKey(activity)) return;
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
            WifiDirectBroadcastReceiver receiver = new WifiDirectBroadcastReceiver();
            activity.registerReceiver(receiver, filter);
            receivers.put(activity, receiver);
        }

        public void detach(Activity activity) {
            WifiDirectBroadcastReceiver receiver = receivers.remove(activity);
            if (receiver != null) {
                try {
                    activity.unregisterReceiver(receiver);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        public WifiDirectManager manager() {
            return instance;
        }

        public Delegate getDelegate() {
            return delegate;
        }

        public ResultListener getResultListener() {
            return resultListener;
        }

        public TransferListener getTransferListener() {
            return transferListener;
        }

        /** What a sender tells the receiver first: its own listen port. */
        public String getHandshake() {
            return String.valueOf(instance.listenPort);
        }

        /** Busy while a connection is being made. */
        public boolean isBusy() {
            return connecting;
        }

        /** The address and port to send to, or null without a peer. */
        Map.Entry<InetAddress, Integer> peer() {
            if (!connected) return null;
            if (!groupOwner && groupOwnerAddress != null) {
                return new java.util.AbstractMap.SimpleEntry<>(groupOwnerAddress, BASE_PORT);
            }
            Map.Entry<InetAddress, Integer> last = null;
            for (Map.Entry<InetAddress, Integer> e : AddressRegistry.addressMap.getMap().entrySet()) {
                last = e;
            }
            return last;
        }

        @SuppressLint("MissingPermission")
        void discover() {
            if (p2p == null) return;
            p2p.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    searching = true;
                    if (discoverListener != null) discoverListener.onDiscoverStateChanged(true);
                }

                @Override
                public void onFailure(int reason) {
                    LogUtils.e("discover failed: " + reason);
                    searching = false;
                    if (discoverListener != null) discoverListener.onDiscoverStateChanged(false);
                }
            });
        }

        @SuppressLint("MissingPermission")
        public void connect(WifiP2pDevice device) {
            if (p2p == null) return;
            WifiP2pConfig config = new WifiP2pConfig();
            config.deviceAddress = device.deviceAddress;
            lastDevice = device;
            connecting = true;
            p2p.connect(channel, config, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    LogUtils.log("connecting to " + device.deviceName);
                }

                @Override
                public void onFailure(int reason) {
                    LogUtils.e("connect failed: " + reason);
                    connecting = false;
                }
            });
        }

        public void disconnect() {
            if (p2p == null) return;
            p2p.removeGroup(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    connected = false;
                    AddressRegistry.addressMap.getMap().clear();
                }

                @Override
                public void onFailure(int reason) {
                    LogUtils.e("disconnect failed: " + reason);
                }
            });
        }

        void reconnect() {
            WifiP2pDevice device = lastDevice;
            if (device == null || p2p == null) return;
            p2p.removeGroup(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    connect(device);
                }

                @Override
                public void onFailure(int reason) {
                    connect(device);
                }
            });
        }

        void startReceiver() {
            if (appContext == null || instance.serverRunning || !connected) return;
            Intent intent = new Intent(appContext, WifiP2PReceiveService.class);
            intent.putExtra("point", instance.listenPort);
            appContext.startService(intent);
        }

        private void onConnectionInfo(WifiP2pInfo info) {
            connecting = false;
            if (info == null || !info.groupFormed) {
                connected = false;
                groupOwnerAddress = null;
                return;
            }
            connected = true;
            groupOwner = info.isGroupOwner;
            groupOwnerAddress = info.groupOwnerAddress;
            startReceiver();
        }

        /** Takes the broadcasts of the Wi-Fi P2P framework. */
        public class Delegate {
            public void setConnected(boolean isConnected) {
                connected = isConnected;
                if (!isConnected) {
                    connecting = false;
                    AddressRegistry.addressMap.getMap().clear();
                }
            }

            /** Reads the connection state again (and starts the receiver once connected). */
            public void refresh() {
                if (p2p == null) return;
                p2p.requestConnectionInfo(channel, WifiDirectController.this::onConnectionInfo);
                onPeersChanged();
            }

            @SuppressLint("MissingPermission")
            public void onPeersChanged() {
                if (p2p == null) return;
                p2p.requestPeers(channel, peers -> {
                    if (discoverListener != null) {
                        discoverListener.onPeersChange(new ArrayList<>(peers.getDeviceList()));
                    }
                });
            }

            public void onDiscoveryChanged() {
                if (p2p == null) return;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    p2p.requestDiscoveryState(channel, state -> {
                        searching = state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED;
                        if (discoverListener != null) discoverListener.onDiscoverStateChanged(searching);
                    });
                }
            }
        }
    }
}
