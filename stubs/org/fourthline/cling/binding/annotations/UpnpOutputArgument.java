// Stand-in for Cling's org.fourthline.cling.binding.annotations.UpnpOutputArgument (cling-core, served
// by no registry): names an output argument of a UPnP action.
package org.fourthline.cling.binding.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UpnpOutputArgument {
    String name();
}
