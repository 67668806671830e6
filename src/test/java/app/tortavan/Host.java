package app.tortavan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the host's part around the app, for the tests and the example: Android launches
 * MainActivity, the user answers permission prompts, Android hands started-service intents to
 * RecorderService and runs the main looper's clock; the web page calls plug-in Recorder and listens
 * to its events.
 */
class Host {
  static final List<String> EVENTS = List.of("segment", "pausestate", "stopped", "fatal");
  final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  final ShadowApplication android = shadowOf(activity.getApplication());
  final Map<String, List<JSObject>> events = new HashMap<>();
  /** The permissions the user grants when asked; the others are refused. */
  final Set<String> granted =
      new HashSet<>(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS));
  /** When false, started-service intents stay queued, as with a service that does not answer. */
  boolean serviceAnswers = true;
  ServiceController<RecorderService> service;
  private int startId;

  Host() {
    for (String event : EVENTS) {
      events.put(event, new ArrayList<>());
      activity.getBridge().addListener("Recorder", event, data -> events.get(event).add(data));
    }
  }

  Answer call(String method, JSObject options) {
    Answer answer = new Answer();
    activity.getBridge().call("Recorder", method, options, answer);
    answerPrompts();
    if (serviceAnswers) handIntents();
    return answer;
  }

  Answer call(String method) {
    return call(method, new JSObject());
  }

  void run(long seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** Answers each permission prompt as the user would, through the activity's result. */
  private void answerPrompts() {
    ShadowActivity.IntentForResult prompt;
    while ((prompt = shadowOf(activity).getNextStartedActivityForResult()) != null) {
      if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.intent.getAction())) continue;
      String[] permissions = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      int[] results = new int[permissions.length];
      for (int i = 0; i < permissions.length; i++) {
        boolean grant = granted.contains(permissions[i]);
        if (grant) android.grantPermissions(permissions[i]);
        else android.denyPermissions(permissions[i]);
        results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
      }
      Intent answer = new Intent()
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
      shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, answer);
    }
  }

  void handIntents() {
    Intent intent;
    while ((intent = android.getNextStartedService()) != null) {
      if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
        if (service != null) service.destroy();
        service = Robolectric.buildService(RecorderService.class, intent).create();
      }
      service.withIntent(intent).startCommand(0, ++startId);
    }
  }

  /** What the web side receives from a call. */
  static class Answer implements PluginCall.Callback {
    JSObject data;
    String message;
    String code;

    @Override
    public void resolved(JSObject data) {
      this.data = data;
    }

    @Override
    public void rejected(String message, String code) {
      this.message = message;
      this.code = code;
    }

    @Override
    public String toString() {
      return data != null ? String.valueOf(data) : message == null ? "(no answer yet)" : "rejected: " + message + " (" + code + ")";
    }
  }
}
