package com.galvazo;

import org.fourthline.cling.model.meta.Device;

/**
 * A note terminal found over UPnP. Its device details carry "upc:<ip>:<port>", the address of its
 * file receiver.
 */
public class DeviceInfo {
    public final Device device;
    public final String host;
    public final int port;

    public DeviceInfo(Device device) {
        this.device = device;
        String host = "";
        int port = 0;
        String upc = device.getDetails() == null ? null : device.getDetails().getUpc();
        if (upc != null) {
            String[] parts = upc.split(":");
            if (parts.length == 3) {
                host = parts[1];
                try {
                    port = Integer.parseInt(parts[2]);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        this.host = host;
        this.port = port;
    }

    /** Whether both name the same receiver. */
    public boolean matches(DeviceInfo other) {
        return other != null && host.equals(other.host) && port == other.port;
    }

    /** The same device: one reported twice is one entry. */
    @Override
    public boolean equals(Object other) {
        return other instanceof DeviceInfo && device.equals(((DeviceInfo) other).device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    @Override
    public String toString() {
        String name = device.getDetails() == null ? null : device.getDetails().getFriendlyName();
        return (name == null ? "" : name + " ") + host;
    }
}
