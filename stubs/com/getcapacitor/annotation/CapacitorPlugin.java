// Stand-in for the bridge runtime (com.getcapacitor), which is not served here; see README.md.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a plug-in class: the name the web side calls it by, and its permission aliases. */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
  String name();

  Permission[] permissions() default {};
}
