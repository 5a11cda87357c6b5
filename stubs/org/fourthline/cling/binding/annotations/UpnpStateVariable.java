// Stand-in for Cling's org.fourthline.cling.binding.annotations.UpnpStateVariable (cling-core, served
// by no registry): marks a field as a state variable of the service.
package org.fourthline.cling.binding.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface UpnpStateVariable {
    String defaultValue() default "";

    boolean sendEvents() default true;
}
