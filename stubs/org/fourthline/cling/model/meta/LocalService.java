// Stand-in for Cling's org.fourthline.cling.model.meta.LocalService (cling-core, served by no
// registry): a service this process offers, with the manager that holds its implementation.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.types.ServiceType;

public class LocalService<T> {
    private final ServiceType serviceType;
    private DefaultServiceManager<T> manager;

    public LocalService(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public ServiceType getServiceType() { return serviceType; }

    public DefaultServiceManager<T> getManager() { return manager; }

    public void setManager(DefaultServiceManager<T> manager) { this.manager = manager; }
}
