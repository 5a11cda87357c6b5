// Stand-in for Cling's org.fourthline.cling.registry.Registry (cling-core, served by no registry): the
// known devices, keyed by UDN, and the listeners told about changes.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.types.UDN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Registry {

    private final Map<UDN, LocalDevice> localDevices = new LinkedHashMap<>();
    private final List<RegistryListener> listeners = new ArrayList<>();

    public synchronized void addListener(RegistryListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    public synchronized Collection<Device> getDevices() {
        return new ArrayList<Device>(localDevices.values());
    }

    /** The local device with that UDN, or null; rootOnly makes no difference here. */
    public synchronized LocalDevice getLocalDevice(UDN udn, boolean rootOnly) {
        return localDevices.get(udn);
    }

    /** Adds or replaces the device with the same UDN and tells the listeners. */
    public void addDevice(LocalDevice device) {
        List<RegistryListener> copy;
        synchronized (this) {
            localDevices.put(device.getIdentity().getUdn(), device);
            copy = new ArrayList<>(listeners);
        }
        for (RegistryListener l : copy) l.localDeviceAdded(this, device);
    }

    public void removeAllLocalDevices() {
        List<LocalDevice> removed;
        List<RegistryListener> copy;
        synchronized (this) {
            removed = new ArrayList<>(localDevices.values());
            localDevices.clear();
            copy = new ArrayList<>(listeners);
        }
        for (LocalDevice d : removed) {
            for (RegistryListener l : copy) l.localDeviceRemoved(this, d);
        }
    }

    /** Tells every listener about every known device again (what a search finds). */
    public void announceAll() {
        List<LocalDevice> devices;
        List<RegistryListener> copy;
        synchronized (this) {
            devices = new ArrayList<>(localDevices.values());
            copy = new ArrayList<>(listeners);
        }
        for (LocalDevice d : devices) {
            for (RegistryListener l : copy) l.localDeviceAdded(this, d);
        }
    }
}
