/*
 * Annotation kept at run time and allowed only on types, so a module's JS name can be read by
 * reflection.
 */
package support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a module for JS, as React Native's @ReactModule. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ReactModuleAnnotation {
    String name();
}
