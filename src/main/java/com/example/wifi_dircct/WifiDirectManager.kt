package com.example.wifi_dircct

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import com.example.wifi_dircct.broadcast_receiver.WifiDirectBroadcastReceiver
import com.example.wifi_dircct.callback.ResultListener
import com.example.wifi_dircct.callback.TransferListener
import com.example.wifi_dircct.model.AckMessage
import com.example.wifi_dircct.model.AddressRegistry
import com.example.wifi_dircct.model.FileInfo
import com.example.wifi_dircct.service.WifiP2PReceiveService
import com.example.wifi_dircct.service.WifiP2PSendService
import com.example.wifi_dircct.util.LogUtils
import java.io.File
import java.net.InetAddress
import java.util.WeakHashMap

/**
 * Moves notes between two devices over Wi-Fi Direct. Each connected device runs a receiver
 * (WifiP2PReceiveService) on its listen port; files go out through WifiP2PSendService to the peer:
 * the group owner for a client, the client that connected last for the group owner. Sent and
 * received files sit in the same transfer folder on both devices.
 */
object WifiDirectManager {

    /** Hears about peer discovery. */
    interface DiscoverListener {
        fun onDiscoverStateChanged(discovering: Boolean)
        fun onPeersChange(peers: Collection<WifiP2pDevice>)
    }

    /** First port a receiver listens on; a busy port moves it up, senders try up to 13145. */
    const val BASE_PORT = 13140

    @JvmField
    val controller = WifiDirectController()

    @Volatile
    private var serverRunning = false

    @Volatile
    private var listenPort = BASE_PORT

    @JvmStatic
    fun getInstance(): WifiDirectManager = this

    @JvmStatic
    fun controller(): WifiDirectController = controller

    /** Sets up Wi-Fi Direct for the activity; without the permission nothing happens. */
    @JvmStatic
    fun init(activity: Activity) {
        if (hasPermission(activity)) controller.setUp(activity)
    }

    /** Listens to the Wi-Fi Direct broadcasts while the activity lives. */
    @JvmStatic
    fun attach(activity: Activity) {
        init(activity)
        controller.attach(activity)
    }

    @JvmStatic
    fun hasPermission(context: Context): Boolean {
        val location = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        if (Build.VERSION.SDK_INT >= 33) {
            return location || context.checkSelfPermission("android.permission.NEARBY_WIFI_DEVICES") ==
                    PackageManager.PERMISSION_GRANTED
        }
        return location
    }

    /** Whether a peer is connected and this device is receiving from it. */
    @JvmStatic
    fun hasTransferTask(context: Context): Boolean = serverRunning && controller.connected

    // ---------------------------------------------------------------- transfer folder and ports

    fun getStorageDir(context: Context): String {
        val dir = context.getExternalFilesDir("wifip2p") ?: File(context.filesDir, "wifip2p")
        dir.mkdirs()
        return dir.absolutePath
    }

    fun getSaveDirPath(context: Context): String = getStorageDir(context)

    fun backupDir(context: Context): String = getStorageDir(context)

    fun setServerRunning(running: Boolean) {
        serverRunning = running
    }

    fun setListenPort(port: Int) {
        listenPort = port
        controller.startReceiver()
    }

    /** The group owner records the clients that connect, to send back to them. */
    fun isRecordingAddress(): Boolean = controller.groupOwner

    // ---------------------------------------------------------------- state

    fun isConnected(): Boolean = controller.connected

    fun isSearching(): Boolean = controller.searching

    /** Whether there is a peer to send to. */
    fun isSendEnabled(): Boolean = controller.connected && controller.peer() != null

    fun setListeners(discoverListener: DiscoverListener?, transferListener: TransferListener?,
                     resultListener: ResultListener?) {
        controller.discoverListener = discoverListener
        controller.transferListener = transferListener
        controller.resultListener = resultListener
    }

    fun startDiscovery() = controller.discover()

    fun requestPeers(context: Context) = controller.getDelegate().onPeersChanged()

    fun reconnect() = controller.reconnect()

    // ---------------------------------------------------------------- sending

    /** Sends a backup package. */
    fun sendNote(path: String) = sendNote(path, "")

    /** Sends a packed note; notePath is where it goes on the peer. */
    fun sendNote(zipPath: String, notePath: String) {
        val peer = controller.peer() ?: return LogUtils.e("no peer to send to")
        send(peer.second, peer.first, FileInfo(zipPath, notePath), null)
    }

    /** Asks the peer whether it has the file already; the answer goes to the result listener. */
    fun sendAck(message: AckMessage) {
        val peer = controller.peer() ?: return LogUtils.e("no peer to ask")
        send(peer.second, peer.first, null, message)
    }

    /** Asks about no file, so the peer answers no. */
    fun sendAck() = sendAck(AckMessage(null, null))

    /** Sends the file again to the next port of the peer. */
    fun retrySend(port: Int, address: InetAddress, fileInfo: FileInfo?) = send(port, address, fileInfo, null)

    private fun send(port: Int, address: InetAddress, fileInfo: FileInfo?, ackMessage: AckMessage?) {
        val context = controller.appContext ?: return
        val intent = Intent(context, WifiP2PSendService::class.java)
            .putExtra("fileInfo", fileInfo)
            .putExtra("address", address)
            .putExtra("point", port)
            .putExtra("acknowledgment_message", ackMessage)
        context.startService(intent)
    }

    /**
     * Drives the Wi-Fi P2P framework: discovery, connection and the receiver service.
     */
    class WifiDirectController {
        private var p2p: WifiP2pManager? = null
        private var channel: WifiP2pManager.Channel? = null
        internal var appContext: Context? = null
        private val receivers = WeakHashMap<Activity, WifiDirectBroadcastReceiver>()

        internal var discoverListener: DiscoverListener? = null
        internal var transferListener: TransferListener? = null
        internal var resultListener: ResultListener? = null
        private val delegate = Delegate()

        @Volatile
        internal var connected = false

        @Volatile
        private var connecting = false

        @Volatile
        internal var searching = false

        @Volatile
        internal var groupOwner = false

        @Volatile
        private var groupOwnerAddress: InetAddress? = null
        private var lastDevice: WifiP2pDevice? = null

        internal fun setUp(context: Context) {
            if (p2p != null) return
            val app = context.applicationContext
            appContext = app
            p2p = app.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
            channel = p2p?.initialize(app, Looper.getMainLooper(), null)
        }

        internal fun attach(activity: Activity) {
            if (receivers.containsKey(activity)) return
            val filter = IntentFilter().apply {
                addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
            }
            val receiver = WifiDirectBroadcastReceiver()
            activity.registerReceiver(receiver, filter)
            receivers[activity] = receiver
        }

        fun detach(activity: Activity) {
            val receiver = receivers.remove(activity) ?: return
            try {
                activity.unregisterReceiver(receiver)
            } catch (ignored: IllegalArgumentException) {
            }
        }

        fun manager(): WifiDirectManager = WifiDirectManager

        fun getDelegate(): Delegate = delegate

        fun getResultListener(): ResultListener? = resultListener

        fun getTransferListener(): TransferListener? = transferListener

        /** What a sender tells the receiver first: its own listen port. */
        fun getHandshake(): String = listenPort.toString()

        /** Busy while a connection is being made. */
        fun isBusy(): Boolean = connecting

        /** The address and port to send to, or null without a peer. */
        internal fun peer(): Pair<InetAddress, Int>? {
            if (!connected) return null
            val owner = groupOwnerAddress
            if (!groupOwner && owner != null) return owner to BASE_PORT
            return AddressRegistry.addressMap.map.entries.lastOrNull()?.let { it.key to it.value }
        }

        @SuppressLint("MissingPermission")
        internal fun discover() {
            val p = p2p ?: return
            p.discoverPeers(channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    searching = true
                    discoverListener?.onDiscoverStateChanged(true)
                }

                override fun onFailure(reason: Int) {
                    LogUtils.e("discover failed: $reason")
                    searching = false
                    discoverListener?.onDiscoverStateChanged(false)
                }
            })
        }

        @SuppressLint("MissingPermission")
        fun connect(device: WifiP2pDevice) {
            val p = p2p ?: return
            val config = WifiP2pConfig().apply { deviceAddress = device.deviceAddress }
            lastDevice = device
            connecting = true
            p.connect(channel, config, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    LogUtils.log("connecting to ${device.deviceName}")
                }

                override fun onFailure(reason: Int) {
                    LogUtils.e("connect failed: $reason")
                    connecting = false
                }
            })
        }

        fun disconnect() {
            val p = p2p ?: return
            p.removeGroup(channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    connected = false
                    AddressRegistry.addressMap.map.clear()
                }

                override fun onFailure(reason: Int) {
                    LogUtils.e("disconnect failed: $reason")
                }
            })
        }

        internal fun reconnect() {
            val device = lastDevice ?: return
            val p = p2p ?: return
            p.removeGroup(channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() = connect(device)
                override fun onFailure(reason: Int) = connect(device)
            })
        }

        internal fun startReceiver() {
            val context = appContext ?: return
            if (serverRunning || !connected) return
            context.startService(Intent(context, WifiP2PReceiveService::class.java).putExtra("point", listenPort))
        }

        private fun onConnectionInfo(info: WifiP2pInfo?) {
            connecting = false
            if (info == null || !info.groupFormed) {
                connected = false
                groupOwnerAddress = null
                return
            }
            connected = true
            groupOwner = info.isGroupOwner
            groupOwnerAddress = info.groupOwnerAddress
            startReceiver()
        }

        /** Takes the broadcasts of the Wi-Fi P2P framework. */
        inner class Delegate {
            fun setConnected(isConnected: Boolean) {
                connected = isConnected
                if (!isConnected) {
                    connecting = false
                    AddressRegistry.addressMap.map.clear()
                }
            }

            /** Reads the connection state again (and starts the receiver once connected). */
            fun refresh() {
                val p = p2p ?: return
                p.requestConnectionInfo(channel) { onConnectionInfo(it) }
                onPeersChanged()
            }

            @SuppressLint("MissingPermission")
            fun onPeersChanged() {
                val p = p2p ?: return
                p.requestPeers(channel) { peers -> discoverListener?.onPeersChange(ArrayList(peers.deviceList)) }
            }

            fun onDiscoveryChanged() {
                val p = p2p ?: return
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    p.requestDiscoveryState(channel) { state ->
                        searching = state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED
                        discoverListener?.onDiscoverStateChanged(searching)
                    }
                }
            }
        }
    }
}
