// Stand-in for AppGallery Connect's com.huawei.agconnect.common.network.AccessNetworkManager (served by
// no registry): the switch that lets the AGC SDKs use the network; only the flag is kept.
package com.huawei.agconnect.common.network;

public class AccessNetworkManager {

    private static final AccessNetworkManager INSTANCE = new AccessNetworkManager();
    private volatile boolean accessNetwork;

    public static AccessNetworkManager getInstance() {
        return INSTANCE;
    }

    public void setAccessNetwork(boolean access) {
        accessNetwork = access;
    }
}
