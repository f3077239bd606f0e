// Stand-in for the activity toolkit annotation: cancelling the activity cancels its registered futures.
package com.vmware.vcloud.activity.toolkit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PropagateCancelation {
}
