// Stand-in for the bridge runtime (com.getcapacitor), which is not served here; see README.md.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/** Base of a native plug-in; the bridge creates it and joins it to the activity. */
public class Plugin {
  Bridge bridge;

  public Context getContext() {
    return bridge.getActivity();
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  /** GRANTED when every permission of the alias, from @CapacitorPlugin, is granted. */
  public PermissionState getPermissionState(String alias) {
    for (String permission : permissionsOf(alias)) {
      if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return PermissionState.DENIED;
      }
    }
    return PermissionState.GRANTED;
  }

  /** Asks Android for the alias's permissions; the answer goes to the @PermissionCallback method. */
  public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    bridge.requestPermissions(this, permissionsOf(alias), call, callbackName);
  }

  public void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
    bridge.notifyListeners(this, eventName, data, retainUntilConsumed);
  }

  private String[] permissionsOf(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) return permission.strings();
    }
    throw new IllegalArgumentException("no permission alias " + alias);
  }
}
