/*
 * Routes the system's Wi-Fi Direct broadcasts to the delegate held by
 * WifiDirectManager.controller, choosing the delegate call from the intent action. State changes
 * trigger a refresh only while P2P is enabled. Peer and discovery changes are forwarded as-is.
 * Connection changes push a connected flag before refreshing, so the delegate sees the new flag
 * during that refresh.
 */
package com.example.wifi_dircct.broadcast_receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager

import com.example.wifi_dircct.WifiDirectManager
import com.example.wifi_dircct.util.LogUtils
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

class WifiDirectBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        // Runs before the action switch, so every intent delivered here is passed to the tracking
        // helper, including actions with no branch below.
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
        when (intent.action) {
            //Wifi P2P启用或禁用
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                LogUtils.e("WIFI_P2P_STATE_CHANGED_ACTION")
                // The -1 default covers a missing extra; it never equals WIFI_P2P_STATE_ENABLED,
                // so such an intent takes the early return and no refresh happens.
                val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                //判断设备是否启用Wifi直连
                if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    LogUtils.e("没有启用WiFi直连")
                    return
                } else {
                    WifiDirectManager.controller.getDelegate().refresh()
                }

            }
            //连接列表已改变
            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                LogUtils.e("WIFI_P2P_PEERS_CHANGED_ACTION")
                WifiDirectManager.controller.getDelegate().onPeersChanged()
            }

            //连接建立已更改
            //这个广播有三个元素:networkInfo，wifiP2pInfo和p2pGroupInfo
            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                LogUtils.e("WIFI_P2P_CONNECTION_CHANGED_ACTION")
                val networkInfo: NetworkInfo? =
                    intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO)
                val connectedP2pInfo: WifiP2pInfo? =
                    intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO)
                val p2pGroupInfo: WifiP2pGroup? =
                    intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP)

                val manager = WifiDirectManager.controller
                // A missing EXTRA_NETWORK_INFO makes the safe call yield null, and null == true is
                // false, so the delegate is told it is disconnected rather than left unchanged.
                manager.getDelegate().setConnected(networkInfo?.isConnected == true)
                // Must follow setConnected so the refresh works from the flag just set.
                manager.getDelegate().refresh()

            }

            //设备的配置信息已经改变
            WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {}

            //发现链接状态改变
            WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION -> {
                LogUtils.e("WIFI_P2P_DISCOVERY_CHANGED_ACTION")
                WifiDirectManager.controller.getDelegate().onDiscoveryChanged()
            }
        }
    }


}
