// Stand-in for Cling's org.fourthline.cling.binding.annotations.UpnpService (cling-core, served by no
// registry): marks a class as a UPnP service implementation.
package org.fourthline.cling.binding.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UpnpService {
    UpnpServiceId serviceId();

    UpnpServiceType serviceType();
}
