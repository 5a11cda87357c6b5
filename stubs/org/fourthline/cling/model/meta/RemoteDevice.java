// Stand-in for Cling's org.fourthline.cling.model.meta.RemoteDevice (cling-core, served by no
// registry): a device found on another host.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

public class RemoteDevice extends Device {
    public RemoteDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details) {
        super(identity, type, details);
    }
}
