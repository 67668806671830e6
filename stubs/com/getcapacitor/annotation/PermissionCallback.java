// Stand-in for the bridge runtime (com.getcapacitor), which is not served here; see README.md.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a plug-in method that receives the call once a permission request has an answer. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionCallback {
}
