/*
 * Checks the recording jobs end to end through Host, which JUnit builds anew for each test method,
 * so MainActivity, the bridge and RecorderService start fresh every time. A test drives plug-in
 * Recorder with call, moves the main looper's clock with run, and checks the answers and the
 * segment, pausestate, stopped and fatal events. It also reads the service's recorder, wake lock
 * and notifications through Robolectric shadows. Setting serviceAnswers to false leaves
 * started-service intents queued, so a test can read an intent or watch the plug-in while the
 * service is silent; handIntents delivers them later.
 */
package app.tortavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.PowerManager;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** Jobs 1 to 7: the app start, and recording through plug-in Recorder and RecorderService. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
  private final Host host = new Host();

  private Host.Answer start(int segmentSeconds) {
    return host.call("start", new JSObject().put("segmentSeconds", segmentSeconds));
  }

  /**
   * The live list that Host fills on each segment event, so a call made after run sees the new
   * entries.
   */
  private List<JSObject> segments() {
    return host.events.get("segment");
  }

  @Test
  public void appStartRegistersRecorderSoCallsReachItsMethods() throws JSONException {
    // No start has been made, so a status answer shows that the plug-in is registered and needs no
    // running service to reply.
    Host.Answer status = host.call("getStatus");

    assertFalse(status.data.getBoolean("isRecording"));
  }

  @Test
  public void startAsksForPermissionsAndStartsTheServiceInTheirDirectory() throws JSONException {
    // The intent stays queued, so it can be taken with getNextStartedService below instead of
    // being handed to the service.
    host.serviceAnswers = false;
    Host.Answer answer = start(30);

    String relDir = answer.data.getString("relDir");
    // relDir doubles as the failure message, so a mismatch shows the actual directory.
    assertTrue(relDir, relDir.matches("ecoute/rec-\\d+"));
    assertEquals(30, answer.data.getInt("segmentSeconds"));
    Intent intent = host.android.getNextStartedService();
    assertEquals(RecorderService.ACTION_START, intent.getAction());
    // The service is expected to get both the absolute directory under the activity's files dir
    // and the relative one that the web side receives.
    assertEquals(new File(host.activity.getFilesDir(), relDir).getAbsolutePath(), intent.getStringExtra(RecorderService.EXTRA_ABS_DIR));
    assertEquals(relDir, intent.getStringExtra(RecorderService.EXTRA_REL_DIR));
    assertEquals(30, intent.getIntExtra(RecorderService.EXTRA_SEGMENT_SECONDS, 0));
  }

  @Test
  public void startNeedsTheMicrophoneOnlyAndDefaultsTo1200Seconds() throws JSONException {
    // Without RECORD_AUDIO the start is rejected and no intent is queued; refusing only
    // POST_NOTIFICATIONS afterwards must still start, so only the microphone is required.
    host.granted.remove(Manifest.permission.RECORD_AUDIO);
    Host.Answer refused = host.call("start");
    assertEquals("Microphone permission denied", refused.message);
    assertNull(host.android.getNextStartedService());

    host.granted.add(Manifest.permission.RECORD_AUDIO);
    host.granted.remove(Manifest.permission.POST_NOTIFICATIONS);
    // No segmentSeconds option is given, so the answer must carry the 1200 s default.
    Host.Answer started = host.call("start");
    assertEquals(1200, started.data.getInt("segmentSeconds"));
    assertTrue(host.call("getStatus").data.getBoolean("isRecording"));
  }

  @Test
  public void serviceTakesASegmentLengthBelowOneAs1200Seconds() throws JSONException {
    // With 0 requested, the first segment closes at exactly 1200 s: 1199 s give no event, and one
    // more second gives a segment of 1200 s.
    start(0);
    host.run(1199);
    assertTrue(segments().isEmpty());
    host.run(1);
    assertEquals(1200, segments().get(0).getDouble("durationSec"), 0);
  }

  @Test
  public void recordingRotatesSegmentsInTheForeground() throws JSONException {
    String relDir = start(10).data.getString("relDir");
    RecorderService service = host.service.get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Enregistrement en cours…", notification.extras.getString(Notification.EXTRA_TITLE));
    // A wake lock is expected to be held, and the recorder to write the first file, seg-000.m4a,
    // under relDir.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(shadowOf(recorder()).getOutputPath().endsWith(relDir + "/seg-000.m4a"));

    // 25 s with 10 s segments: rotations at 10 s and 20 s give segments 0 and 1, and the recorder
    // has moved on to seg-002.m4a.
    host.run(25);

    assertEquals(2, segments().size());
    for (int i = 0; i < 2; i++) {
      JSObject segment = segments().get(i);
      // The two fixed zeros only fit while i is below 10, which holds for this loop.
      String path = relDir + "/seg-00" + i + ".m4a";
      assertEquals(i, segment.getInt("index"));
      assertEquals(path, segment.getString("path"));
      assertEquals(new File(host.activity.getFilesDir(), path).getAbsolutePath(), segment.getString("absPath"));
      assertEquals(10, segment.getDouble("durationSec"), 0);
      assertFalse(segment.getBoolean("isFinal"));
    }
    assertTrue(shadowOf(recorder()).getOutputPath().endsWith(relDir + "/seg-002.m4a"));
  }

  @Test
  public void aRepeatedStartReleasesTheRunningRecorderAndWakeLock() throws JSONException {
    start(10);
    host.run(3);
    // The first recorder and wake lock are kept before the second start; Host hands it to the same
    // service instance, since that service did not stop itself.
    MediaRecorder first = recorder();
    PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();

    String relDir = start(10).data.getString("relDir");

    assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
    assertFalse(firstLock.isHeld());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(shadowOf(recorder()).getOutputPath().endsWith(relDir + "/seg-000.m4a"));
  }

  @Test
  public void fourHoursOfRecordingSealTheSessionAtThe12thRotation() throws JSONException {
    start(1200);
    // 1200 s segments over 4 h make 14400 / 1200 = 12 rotations; at 14399 s only 11 have closed.
    host.run(4 * 3600 - 1);
    assertEquals(11, segments().size());

    host.run(1);

    assertEquals(12, segments().size());
    // The 12th segment is final, the stopped event lists all 12, the wake lock is released and the
    // service has stopped itself.
    assertTrue(segments().get(11).getBoolean("isFinal"));
    assertEquals(12, host.events.get("stopped").get(0).getJSONArray("segments").length());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
  }

  @Test
  public void pauseFreezesTheSegmentCountdownAndResumeGoesOnFromTheTimeLeft() throws JSONException {
    start(10);
    host.run(4);
    // From here the pause intent stays queued, so getStatus must report the pause before the
    // service hears of it; handIntents then delivers it.
    host.serviceAnswers = false;
    host.call("pause");
    assertTrue(host.call("getStatus").data.getBoolean("isPaused"));
    host.handIntents();
    assertTrue(host.events.get("pausestate").get(0).getBoolean("paused"));
    NotificationManager notifications = host.activity.getSystemService(NotificationManager.class);
    // 1001 is the notification id the service is expected to post under; its title must now show
    // the pause.
    Notification shown = shadowOf(notifications).getNotification(1001);
    assertEquals("Enregistrement en pause", shown.extras.getString(Notification.EXTRA_TITLE));

    // 100 s of pause close nothing; 4 s had run, so 6 s remain after resume: 5 s give no segment
    // and the 6th closes one, with elapsedSec 10, pause excluded.
    host.run(100);
    assertTrue(segments().isEmpty());
    host.serviceAnswers = true;
    host.call("resume");
    assertFalse(host.events.get("pausestate").get(1).getBoolean("paused"));
    host.run(5);
    assertTrue(segments().isEmpty());
    host.run(1);
    assertEquals(1, segments().size());

    JSObject status = host.call("getStatus").data;
    assertEquals(10, status.getLong("elapsedSec"));
    assertFalse(status.getBoolean("isPaused"));
  }

  @Test
  public void stopClosesTheLastSegmentWithItsLengthLessPauses() throws JSONException {
    start(10);
    // Timeline: the first segment closes at 10 s, the second runs 3 s, pauses 50 s, then runs 2 s
    // more, so stop must close it at 3 + 2 = 5 s.
    host.run(13);
    host.call("pause");
    host.run(50);
    host.call("resume");
    host.run(2);

    Host.Answer stop = host.call("stop");

    JSONArray all = stop.data.getJSONArray("segments");
    assertEquals(2, all.length());
    assertEquals(5, all.getJSONObject(1).getDouble("durationSec"), 0);
    assertTrue(all.getJSONObject(1).getBoolean("isFinal"));
    // The stop answer and the stopped event must carry the same list.
    assertEquals(all.toString(), host.events.get("stopped").get(0).getJSONArray("segments").toString());
    assertFalse(host.call("getStatus").data.getBoolean("isRecording"));
  }

  @Test
  public void stopWithNothingRecordingResolvesAtOnceWithoutTheService() throws JSONException {
    // Nothing was started, so stop resolves with an empty list and queues no intent for the
    // service.
    Host.Answer stop = host.call("stop");

    assertEquals(0, stop.data.getJSONArray("segments").length());
    assertNull(host.android.getNextStartedService());
  }

  @Test
  public void stopWithoutAnAnswerFromTheServiceResolvesAfterAbout20Seconds() throws JSONException {
    start(10);
    host.run(15);
    // The stop intent is never handed, so the service keeps rotating at 20 s and 30 s; nothing
    // resolves by 34 s, and at 35 s (20 s after the stop) the answer lists those three segments.
    host.serviceAnswers = false;
    Host.Answer stop = host.call("stop");

    host.run(19);
    assertNull(stop.data);
    host.run(1);

    assertEquals(3, segments().size());
    assertEquals(3, stop.data.getJSONArray("segments").length());
    assertFalse(host.call("getStatus").data.getBoolean("isRecording"));
  }

  @Test
  public void recorderFailureIsFatalAndRejectsAWaitingStop() throws JSONException {
    start(10);
    MediaRecorder recorder = recorder();
    host.serviceAnswers = false;
    // The stop intent stays queued, so the stop is still waiting when the recorder fails.
    Host.Answer stop = host.call("stop");

    ShadowMediaRecorder shadow = shadowOf(recorder);
    // Fires the recorder's error listener through its shadow with MEDIA_RECORDER_ERROR_UNKNOWN (1)
    // and extra 0, which the message is expected to show as 1/0.
    shadow.getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);

    JSObject fatal = host.events.get("fatal").get(0);
    assertEquals("recorder_error", fatal.getString("code"));
    assertEquals("MediaRecorder error 1/0", fatal.getString("message"));
    assertEquals("MediaRecorder error 1/0", stop.message);
    assertEquals("recorder_error", stop.code);
    assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
  }

  @Test
  public void getStatusReportsTheRecording() throws JSONException {
    start(10);
    // 25 s with 10 s segments: two closed segments, and elapsedSec counts all 25 s.
    host.run(25);

    JSObject status = host.call("getStatus").data;

    assertTrue(status.getBoolean("isRecording"));
    assertFalse(status.getBoolean("isPaused"));
    assertEquals(1, status.getInt("segmentIndex"));
    assertEquals(25, status.getLong("elapsedSec"));
    assertEquals(2, status.getInt("segmentCount"));
  }

  /**
   * Reads the service's private recorder field by reflection; host.service is null until Host
   * hands the first intent, so a start must come first.
   */
  private MediaRecorder recorder() {
    return ReflectionHelpers.getField(host.service.get(), "recorder");
  }
}
