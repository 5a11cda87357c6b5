// Stand-in for Cling's org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder
// (cling-core, served by no registry): turns a class annotated with @UpnpService into a LocalService
// of the UDA service type named there.
package org.fourthline.cling.binding.annotations;

import org.fourthline.cling.binding.LocalServiceBindingException;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.types.UDAServiceType;

public class AnnotationLocalServiceBinder {

    public <T> LocalService<T> read(Class<T> clazz) throws LocalServiceBindingException {
        UpnpService service = clazz == null ? null : clazz.getAnnotation(UpnpService.class);
        if (service == null) throw new LocalServiceBindingException("not annotated with @UpnpService: " + clazz);
        UpnpServiceType type = service.serviceType();
        return new LocalService<>(new UDAServiceType(type.value(), type.version()));
    }
}
