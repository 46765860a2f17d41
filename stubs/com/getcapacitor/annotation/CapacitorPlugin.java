// Stand-in for the Capacitor hybrid-app host's @CapacitorPlugin: the name the page calls the
// plug-in by (window.Capacitor.Plugins.NAME).
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();
}
