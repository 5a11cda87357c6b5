// Stand-in for PermissionGen's kr.co.namee.permissiongen.PermissionFail (served by no registry):
// marks the method PermissionGen calls when some permission of requestCode is refused.
package kr.co.namee.permissiongen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionFail {
    int requestCode();
}
