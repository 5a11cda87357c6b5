// Stand-in for Cling's org.fourthline.cling.binding.annotations.UpnpServiceId (cling-core, served by
// no registry): the id of an annotated UPnP service.
package org.fourthline.cling.binding.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UpnpServiceId {
    String value();
}
