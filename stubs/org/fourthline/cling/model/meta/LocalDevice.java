// Stand-in for Cling's org.fourthline.cling.model.meta.LocalDevice (cling-core, served by no
// registry): a device this process offers, with its services.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceType;

public class LocalDevice extends Device {
    private final LocalService<?>[] services;

    public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, LocalService<?>... services)
            throws ValidationException {
        super(identity, type, details);
        if (identity == null || identity.getUdn() == null) throw new ValidationException("device has no UDN");
        if (type == null) throw new ValidationException("device has no type");
        this.services = services;
    }

    public LocalService<?>[] getServices() { return services; }

    /** The service of that type, or null. */
    public LocalService<?> findService(ServiceType type) {
        for (LocalService<?> s : services) {
            if (s != null && s.getServiceType().equals(type)) return s;
        }
        return null;
    }
}
