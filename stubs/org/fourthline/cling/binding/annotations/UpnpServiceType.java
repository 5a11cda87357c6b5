// Stand-in for Cling's org.fourthline.cling.binding.annotations.UpnpServiceType (cling-core, served by
// no registry): the UDA service type name and version of an annotated UPnP service.
package org.fourthline.cling.binding.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UpnpServiceType {
    String value();

    int version() default 1;
}
