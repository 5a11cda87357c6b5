// Stand-in for Cling's org.fourthline.cling.model.DefaultServiceManager (cling-core, served by no
// registry): creates the service's implementation object on first use.
package org.fourthline.cling.model;

import org.fourthline.cling.model.meta.LocalService;

public class DefaultServiceManager<T> {

    private final LocalService<T> service;
    private final Class<T> serviceClass;
    private T implementation;

    public DefaultServiceManager(LocalService<T> service, Class<T> serviceClass) {
        this.service = service;
        this.serviceClass = serviceClass;
    }

    public LocalService<T> getService() {
        return service;
    }

    public synchronized T getImplementation() {
        if (implementation == null) {
            try {
                implementation = serviceClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return implementation;
    }
}
