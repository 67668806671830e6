// Stand-in for the bridge runtime (com.getcapacitor), which is not served here; see README.md.
package com.getcapacitor;

public enum PermissionState {
  GRANTED,
  DENIED
}
