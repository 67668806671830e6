// Stand-in for the bridge runtime (com.getcapacitor), which is not served here; see README.md.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Joins the web side to the plug-ins: calls by plug-in and method name, events to the listeners the
 * web side added, and permission answers to the plug-in that asked.
 */
public class Bridge {
  private final Activity activity;
  private final Map<String, Plugin> plugins = new HashMap<>();
  private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
  private final Map<String, List<JSObject>> retained = new HashMap<>();
  private final Map<Integer, Runnable> permissionCallbacks = new HashMap<>();
  private int nextRequestCode = 1;

  Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(nameOf(plugin), plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot create plugin " + pluginClass.getName(), e);
      }
    }
  }

  public Activity getActivity() {
    return activity;
  }

  /** The web side calls the @PluginMethod method of that name, with JSON options. */
  public void call(String pluginName, String methodName, JSObject options, PluginCall.Callback callback) {
    PluginCall call = new PluginCall(options, callback);
    Plugin plugin = plugins.get(pluginName);
    Method method = plugin == null ? null : find(plugin, methodName, PluginMethod.class);
    if (method == null) {
      call.reject(pluginName + "." + methodName + "() is not implemented", "UNIMPLEMENTED");
      return;
    }
    // The plug-in method runs here, synchronously on the caller's thread, so the callback has its
    // answer when call returns; real Capacitor runs plug-in calls on a background handler thread.
    invoke(method, plugin, call);
  }

  /** The web side listens to a plug-in's event; events retained while nobody listened come first. */
  public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
    String key = pluginName + "/" + eventName;
    listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    List<JSObject> held = retained.remove(key);
    if (held != null) held.forEach(listener);
  }

  void notifyListeners(Plugin plugin, String eventName, JSObject data, boolean retain) {
    String key = nameOf(plugin) + "/" + eventName;
    List<Consumer<JSObject>> current = listeners.get(key);
    if (current != null) {
      new ArrayList<>(current).forEach(listener -> listener.accept(data));
    } else if (retain) {
      retained.computeIfAbsent(key, k -> new ArrayList<>()).add(data);
    }
  }

  void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
    Method callback = find(plugin, callbackName, PermissionCallback.class);
    if (callback == null) throw new IllegalArgumentException("no @PermissionCallback " + callbackName);
    int requestCode = nextRequestCode++;
    permissionCallbacks.put(requestCode, () -> invoke(callback, plugin, call));
    activity.requestPermissions(permissions, requestCode);
  }

  void onRequestPermissionsResult(int requestCode) {
    Runnable callback = permissionCallbacks.remove(requestCode);
    if (callback != null) callback.run();
  }

  private static String nameOf(Plugin plugin) {
    return plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
  }

  private static Method find(Plugin plugin, String name, Class<? extends Annotation> marker) {
    for (Method method : plugin.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && method.isAnnotationPresent(marker)) return method;
    }
    return null;
  }

  private static void invoke(Method method, Plugin plugin, PluginCall call) {
    try {
      method.setAccessible(true);
      method.invoke(plugin, call);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(method.getName() + " failed", e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
