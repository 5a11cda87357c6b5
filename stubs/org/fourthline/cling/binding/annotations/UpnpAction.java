// Stand-in for Cling's org.fourthline.cling.binding.annotations.UpnpAction (cling-core, served by no
// registry): marks a method as a UPnP action with its output arguments.
package org.fourthline.cling.binding.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UpnpAction {
    UpnpOutputArgument[] out() default {};
}
