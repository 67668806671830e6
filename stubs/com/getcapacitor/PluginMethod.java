// Stand-in for the bridge runtime (com.getcapacitor), which is not served here; see README.md.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a plug-in method that the web side may call by name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {
}
