package com.example.wifi_dircct.model;

import java.net.InetAddress;
import java.util.HashMap;

/**
 * The peers that connected to this device's receiver, with the port each one listens on.
 */
public final class AddressRegistry {

    public static class AddressMap {
        private final HashMap<InetAddress, Integer> map = new HashMap<>();

        public HashMap<InetAddress, Integer> getMap() {
            return map;
        }
    }

    public static final AddressMap addressMap = new AddressMap();

    private AddressRegistry() {
    }
}
