package app.tortavan;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.util.Locale;

@CapacitorPlugin(
  name = "Recorder",
  permissions = {
    // Nombres EXACTOS de permisos (no claves)
    @Permission(alias = "microphone",   strings = { Manifest.permission.RECORD_AUDIO }),
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
  }
)
public class RecorderPlugin extends Plugin {

  private JSArray segments = new JSArray();
  private boolean recording = false;
  // estado
  private long recordStartMs = 0L;
  private int segmentIndex = 0;

  // pausa
  private boolean paused = false;
  private long pauseStartedMs = 0L;
  private long totalPausedMs = 0L;

  // Cuando el usuario pulsa stop, guardamos la llamada pendiente para
  // devolver el resultado cuando el servicio finaliza su trabajo.
  private PluginCall pendingStop = null;
  // One tick per second, so stop waits at most about 20 s.
  private static final int STOP_FALLBACK_MAX_TICKS = 20; // 20 seg

  // ---------- API pública (llamada desde JS) ----------

  @PluginMethod
  public void start(PluginCall call) {
    // 1) Comprueba permiso de micro
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      // The callback name must match the @PermissionCallback method exactly; the same call is
      // handed to it.
      requestPermissionForAlias("microphone", call, "onMicResult");
      return;
    }
    // 2) Si procede, pide notificaciones
    ensureNotificationsThenStart(call);
  }

  // Callback de micro
  @PermissionCallback
  private void onMicResult(PluginCall call) {
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      call.reject("Microphone permission denied");
      return;
    }
    ensureNotificationsThenStart(call);
  }

  // Lógica de notificaciones (Android 13+)
  private void ensureNotificationsThenStart(PluginCall call) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions start directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (getPermissionState("notifications") != PermissionState.GRANTED) {
        requestPermissionForAlias("notifications", call, "onNotifResult");
        return;
      }
    }
    doStart(call);
  }

  // Callback de notificaciones
  @PermissionCallback
  private void onNotifResult(PluginCall call) {
    // Runs whether or not notifications were granted; only the microphone permission blocks a
    // start.
    doStart(call);
  }

  private void doStart(PluginCall call) {
    // Defaults to 1200 s (20 min) per segment when the caller gives none.
    int segmentSeconds = call.getInt("segmentSeconds", 20 * 60);
    // The name comes from the current millisecond, so each start gets its own directory under
    // ecoute/.
    String recName = "rec-" + System.currentTimeMillis();
    String relDir = "ecoute/" + recName;
    File finalDir = new File(getContext().getFilesDir(), relDir);

    // Reset estado coherente al iniciar
    this.segments = new JSArray();
    this.segmentIndex = 0;
    this.recordStartMs = System.currentTimeMillis();
    this.recording = true;
    this.paused = false;
    this.pauseStartedMs = 0L;
    this.totalPausedMs = 0L;

    // Suscríbete a los eventos del servicio, actualiza el estado y reenvíalos a JS.
    RecorderService.listener = new RecorderService.Listener() {
      @Override public void onSegment(int index, String relPath, String absPath,
                                      double durationSec, boolean isLast) {
        JSObject o = new JSObject();
        o.put("index", index);
        o.put("path", relPath);
        o.put("absPath", absPath);
        o.put("durationSec", durationSec);
        o.put("isFinal", isLast);

        segments.put(o);

        // Mantén el índice visible en getStatus() por comodidad
        segmentIndex = index;

        // --- Notificar a JS ---
        notifyListeners("segment", o, true);
      }

      // Cuando no quedan segmentos que procesar, se notifica el listado final.
      @Override public void onStopped() {
        recording = false;
        paused = false;
        JSObject out = new JSObject();
        out.put("segments", segments);

        // Evento
        notifyListeners("stopped", out, true);

        // Si había una llamada pendiente de stop: resolve
        if (pendingStop != null) {
          pendingStop.resolve(out);
          pendingStop = null;
        }

        // limpieza
        segments = new JSArray();
      }

      // En caso de error crítico, se notifica y se libera la llamada pendiente.
      @Override public void onFatal(String code, String message) {
        recording = false;
        paused = false;

        // Evento
        JSObject err = new JSObject();
        err.put("code", code);
        err.put("message", message);
        notifyListeners("fatal", err, true);

        // Si el usuario estaba esperando el stop: reject
        if (pendingStop != null) {
          pendingStop.reject(message, code);
          pendingStop = null;
        }

        // limpieza
        segments = new JSArray();
      }

      @Override public void onPauseChanged(boolean isPaused) {
        long now = System.currentTimeMillis();
        // The guards make this a no-op when pause() or resume() has already set the same state, so
        // pause time is only counted once.
        if (isPaused && !paused) { paused = true; pauseStartedMs = now; }
        else if (!isPaused && paused) { totalPausedMs += (now - pauseStartedMs); paused = false; pauseStartedMs = 0L; }
        JSObject o = new JSObject();
        o.put("paused", paused);
        notifyListeners("pausestate", o, true);
      }
    };

    // Intent para el servicio de Grabación
    Intent i = new Intent(getContext(), RecorderService.class)
      .setAction(RecorderService.ACTION_START)
      .putExtra(RecorderService.EXTRA_ABS_DIR, finalDir.getAbsolutePath())
      .putExtra(RecorderService.EXTRA_REL_DIR, relDir)
      .putExtra(RecorderService.EXTRA_SEGMENT_SECONDS, segmentSeconds);
    // The call resolves right after this intent is sent, without waiting for the service.
    getContext().startForegroundService(i);

    JSObject out = new JSObject();
    out.put("relDir", relDir);
    out.put("segmentSeconds", segmentSeconds);
    call.resolve(out);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // With nothing recording, stop resolves at once with an empty list and sends nothing to the
    // service.
    if (!recording) {
      JSObject out = new JSObject();
      out.put("segments", new JSArray());
      call.resolve(out);
      return;
    }

    // Only one stop call is held; a second stop before completion replaces this one, which is
    // rejected so that it does not stay unanswered.
    if (pendingStop != null) pendingStop.reject("stop_replaced");
    pendingStop = call;

    // 1) Pedimos al Service que termine
    Intent i = new Intent(getContext(), RecorderService.class)
      .setAction(RecorderService.ACTION_STOP);

    // startService (NO foreground)
    getContext().startService(i);

    // 2) Fallback: si por alguna razón no llega onStopped, devolvemos lo que tenemos
    final Handler h = new Handler(Looper.getMainLooper());
    final int[] ticks = {0};

    // Polls once a second while this call is still pendingStop. onStopped, onFatal or a newer stop
    // clears or replaces it, and that ends the loop. After 20 ticks, about 20 s, it resolves with
    // the segments gathered so far.
    h.postDelayed(new Runnable() {
      @Override public void run() {
        // Si ya se resolvió (onStopped), salimos
        if (pendingStop != call) return;

        ticks[0]++;
        if (ticks[0] >= STOP_FALLBACK_MAX_TICKS) {
          recording = false;

          JSObject out = new JSObject();
          out.put("segments", segments);
          pendingStop.resolve(out);
          pendingStop = null;

          segments = new JSArray();
          return;
        }

        // seguimos esperando
        h.postDelayed(this, 1000);
      }
    }, 1000);
  }

  @PluginMethod
  public void pause(PluginCall call) {
    // Local state changes at once so getStatus shows the pause before the service reports it.
    if (!paused) { paused = true; pauseStartedMs = System.currentTimeMillis(); }
    Intent i = new Intent(getContext(), RecorderService.class).setAction(RecorderService.ACTION_PAUSE);
    getContext().startService(i);
    call.resolve();
  }

  @PluginMethod
  public void resume(PluginCall call) {
    if (paused) { totalPausedMs += (System.currentTimeMillis() - pauseStartedMs); paused = false; pauseStartedMs = 0L; }
    Intent i = new Intent(getContext(), RecorderService.class).setAction(RecorderService.ACTION_RESUME);
    getContext().startService(i);
    call.resolve();
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    long now = System.currentTimeMillis();
    // Includes a pause still in progress. Example: started 100 s ago, with 10 s paused earlier and
    // paused for the last 30 s, gives 100 - 40 = 60 elapsed seconds.
    long pausedNow = totalPausedMs + (paused ? (now - pauseStartedMs) : 0L);
    long elapsedSec = 0L;

    if (recording) {
      // Clamped at zero in case the wall clock moves backwards.
      long effective = Math.max(0L, (now - recordStartMs) - pausedNow);
      elapsedSec = effective / 1000L;
    }

    JSObject out = new JSObject();
    out.put("isRecording", recording);
    out.put("isPaused", paused);
    // Last index reported by the service; 0 until the first segment arrives.
    out.put("segmentIndex", segmentIndex);
    out.put("elapsedSec", elapsedSec);
    out.put("segmentCount", (segments != null) ? segments.length() : 0);
    call.resolve(out);
  }

  // ========================= Battery & Autostart =========================

  /** Indica si la app está exenta de optimización de batería. */
  @PluginMethod
  public void isBatteryUnrestricted(PluginCall call) {
    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    // A missing PowerManager is reported as not granted.
    boolean ok = (pm != null) && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    JSObject out = new JSObject();
    out.put("granted", ok);
    // Locale.US keeps lowercasing independent of the device language, so substring checks on the
    // manufacturer behave the same everywhere.
    out.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US));
    call.resolve(out);
  }

  /** Lanza el diálogo nativo para pedir exención de optimización de batería. */
  @PluginMethod
  public void requestBatteryExemption(PluginCall call) {
    final Activity act = getActivity();
    if (act == null) {
      call.reject("no_activity");
      return;
    }
    try {
      Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        .setData(Uri.parse("package:" + getContext().getPackageName()));
      act.startActivity(i);
      // Resolves once the dialog is launched; it does not report whether the exemption was
      // granted.
      call.resolve();
    } catch (Exception e) {
      call.reject("battery_intent_failed", e.getMessage());
    }
  }

  /** Intenta abrir la pantalla de autostart del fabricante; si no puede, abre App Info. */
  @PluginMethod
  public void openAutostartSettings(PluginCall call) {
    final Activity act = getActivity();
    if (act == null) {
      call.reject("no_activity");
      return;
    }

    // Intents por fabricante (pueden variar por versiones/ROM)
    String man = (Build.MANUFACTURER == null) ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
    ComponentName cn = null;

    if (man.contains("xiaomi") || man.contains("redmi") || man.contains("poco")) {
      cn = new ComponentName("com.miui.securitycenter",
        "com.miui.permcenter.autostart.AutoStartManagementActivity");
    } else if (man.contains("huawei") || man.contains("honor")) {
      cn = new ComponentName("com.huawei.systemmanager",
        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
    }

    // A missing vendor activity throws here and falls through to App Info.
    try {
      if (cn != null) {
        Intent i = new Intent().setComponent(cn);
        act.startActivity(i);
        call.resolve();
        return;
      }
    } catch (Exception ignore) {
      // Cae a App Info
    }

    // Fallback universal: Info de la app
    try {
      Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        .setData(Uri.parse("package:" + getContext().getPackageName()));
      act.startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject("autostart_intent_failed", e.getMessage());
    }
  }

  /** getAppInfo(): devuelve versionName / versionCode / packageName */
  @PluginMethod
  public void getAppInfo(PluginCall call) {
    JSObject out = new JSObject();
    try {
      PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      out.put("versionName", pi.versionName);
      // getLongVersionCode needs API 28; any failure yields an empty name and code 0.
      out.put("versionCode", pi.getLongVersionCode());
    } catch (Exception e) {
      out.put("versionName", "");
      out.put("versionCode", 0);
    }
    out.put("packageName", getContext().getPackageName());
    call.resolve(out);
  }

  /** Abre una URL externa en el navegador del sistema (no Custom Tabs). */
  @PluginMethod
  public void openExternalUrl(PluginCall call) {
    String url = call.getString("url");
    if (url == null || url.isEmpty()) {
      call.reject("no_url");
      return;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

      Activity act = getActivity();
      if (act != null) {
        // Con Activity: lanza directo en el navegador
        act.startActivity(intent);
      } else {
        // Sin Activity (poco común aquí): intenta con NEW_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
      }

      call.resolve();
    } catch (Exception e) {
      call.reject("open_url_failed", e.getMessage());
    }
  }

}
