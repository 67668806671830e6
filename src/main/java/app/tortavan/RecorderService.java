package app.tortavan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Foreground service that pilots a MediaRecorder (AAC/M4A mono 16 kHz, 32 kbps)
 * and rotates segments every N seconds, with pause/resume and a 4h hard cap.
 * It runs without the WebView / JS bridge.
 *
 * Communication with the JS side goes through the static {@link #listener}
 * (segment closed, pause changed, fatal error, stopped). The recording itself
 * never depends on it.
 */
public class RecorderService extends Service {

  public static final String ACTION_START = "app.tortavan.recorder.START";
  public static final String ACTION_PAUSE = "app.tortavan.recorder.PAUSE";
  public static final String ACTION_RESUME = "app.tortavan.recorder.RESUME";
  public static final String ACTION_STOP = "app.tortavan.recorder.STOP";

  public static final String EXTRA_ABS_DIR = "absDir";
  public static final String EXTRA_REL_DIR = "relDir";
  public static final String EXTRA_SEGMENT_SECONDS = "segmentSeconds";

  /** Hard cap: 4 h of recording → auto sealing. */
  private static final int MAX_RECORD_SECONDS = 4 * 3600;
  private static final int NOTIF_ID = 1001;
  private static final String CHANNEL_ID = "ecoute_recording";
  /** Wakelock safety timeout: 4h15, above the 4h recording cap; each resume renews it. */
  private static final long WAKELOCK_TIMEOUT_MS = (4 * 3600 + 15 * 60) * 1000L;

  /** Bridge to the WebView (null without UI). */
  public interface Listener {
    /**
     * A segment just closed (it is on disk). relPath is relative to the
     * session's relDir base, absPath is the absolute MediaRecorder write path.
     */
    void onSegment(int index, String relPath, String absPath, double durationSeconds, boolean isFinal);

    /** MediaRecorder pause/resume (true = paused). */
    void onPauseChanged(boolean paused);

    /** Fatal error (storage, MediaRecorder). */
    void onFatal(String code, String message);

    /** Final marker emitted after the final segment (session sealed). */
    void onStopped();
  }

  /**
   * Volatile because the JS side sets it from another thread.
   */
  public static volatile Listener listener = null;

  /**
   * Main looper: rotation, pause, resume and stop all run on one thread, so these fields need no
   * locking.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private MediaRecorder recorder;
  private PowerManager.WakeLock wakeLock;

  private String absDir;
  private String relDir;
  private int segmentSeconds = 20 * 60;

  private int segmentIndex;
  private String currentRelPath;
  private String currentAbsPath;

  private long recordStartMs;       // wall-clock start, for the hard cap
  private long currentSegmentStartMs;
  private long currentSegmentPausedMs;

  private boolean paused;
  private long pauseStartedMs;
  private long totalPausedMs;

  private long segMs = 20 * 60 * 1000L;
  private Runnable rotationRunnable;
  private boolean stopRequested;
  private long segmentRemainingMs;   // remaining segment budget (= pause countdown)
  private long segmentTimerStartedMs; // when the segment timer was last started

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = (intent != null) ? intent.getAction() : null;
    // A sticky restart by the system delivers a null intent. Session state is gone by then, so the
    // service stops instead of recording.
    if (intent == null || action == null) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }

    // stop/pause/resume without an active recorder → ignore.
    if ((ACTION_STOP.equals(action) || ACTION_PAUSE.equals(action) || ACTION_RESUME.equals(action))
        && recorder == null && !stopRequested) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }

    if (ACTION_STOP.equals(action)) {
      finalizeAndStop();
      return START_NOT_STICKY;
    }
    if (ACTION_PAUSE.equals(action)) {
      pauseRecording();
      return START_STICKY;
    }
    if (ACTION_RESUME.equals(action)) {
      resumeRecording();
      return START_STICKY;
    }

    // ACTION_START
    absDir = intent.getStringExtra(EXTRA_ABS_DIR);
    relDir = intent.getStringExtra(EXTRA_REL_DIR);
    segmentSeconds = intent.getIntExtra(EXTRA_SEGMENT_SECONDS, 20 * 60);
    // Zero or negative lengths fall back to 20 min. Example: 1200 s gives segMs = 1,200,000.
    if (segmentSeconds < 1) segmentSeconds = 20 * 60;
    segMs = segmentSeconds * 1000L;

    // A start during a running session first closes its recorder and releases its wake lock.
    stopCurrentRecorder();
    releaseWakeLock();
    goForeground();
    acquireWakeLock();

    segmentIndex = 0;
    stopRequested = false;
    paused = false;
    pauseStartedMs = 0L;
    totalPausedMs = 0L;
    recordStartMs = System.currentTimeMillis();

    try {
      startSegment();
    } catch (Exception e) {
      fatalAbort("start_failed", "recorder start failed: " + e.getMessage());
      return START_NOT_STICKY;
    }

    scheduleRotation(segMs);
    return START_STICKY;
  }

  private void scheduleRotation(long delayMs) {
    cancelRotation();
    segmentRemainingMs = delayMs;
    segmentTimerStartedMs = System.currentTimeMillis();
    rotationRunnable = new Runnable() {
      @Override
      public void run() {
        // Guards against a callback that was already queued when a pause or stop happened.
        if (stopRequested || paused) return;

        long total = System.currentTimeMillis() - recordStartMs - totalPausedMs;
        // The cap counts recording time only (pauses excluded) and is checked only when a rotation
        // fires, so it can overshoot by up to one segment. With 1200 s segments it trips exactly
        // at the 12th firing; with 1500 s segments it trips at the 10th (15000 s).
        if (total / 1000L >= MAX_RECORD_SECONDS) {
          finalizeAndStop();
          return;
        }
        rotate(false);
        // rotate() may have hit fatalAbort, which sets stopRequested; then no further timer is
        // scheduled.
        if (!stopRequested) {
          scheduleRotation(segMs);
        }
      }
    };
    handler.postDelayed(rotationRunnable, delayMs);
  }

  private void cancelRotation() {
    if (rotationRunnable != null) {
      handler.removeCallbacks(rotationRunnable);
      rotationRunnable = null;
    }
  }

  /**
   * Close the current segment and start the next one.
   * @param isFinal true when closing the last segment (stop) — no new one is opened.
   */
  private void rotate(boolean isFinal) {
    // Non-final segments report the nominal length, not a measured one. The final segment is
    // measured minus its pauses, and clamped at 0 if the wall clock moved backwards.
    double duration = isFinal
        ? Math.max(0, System.currentTimeMillis() - currentSegmentStartMs - currentSegmentPausedMs) / 1000.0
        : segmentSeconds;

    // Captured first because stopCurrentRecorder and startSegment overwrite these fields.
    int closingIndex = segmentIndex;
    String closingRel = currentRelPath;
    String closingAbs = currentAbsPath;

    // If stop() fails, the segment is not reported but the index still advances, so reported
    // indices can skip a number.
    boolean closed = stopCurrentRecorder();
    if (closed && listener != null) {
      listener.onSegment(closingIndex, closingRel, closingAbs, duration, isFinal);
    }

    if (!isFinal) {
      segmentIndex++;
      try {
        startSegment();
      } catch (Exception e) {
        fatalAbort("rotate_failed", "next segment failed: " + e.getMessage());
      }
    }
  }

  private boolean stopCurrentRecorder() {
    boolean ok = false;
    if (recorder != null) {
      try {
        recorder.stop();
        ok = true;
      } catch (Exception e) {
        // stop() can fail if nothing was recorded (0-length segment);
        // the segment is then not reported, rather than aborting.
        ok = false;
      }
      try { recorder.release(); } catch (Exception ignore) {}
      recorder = null;
    }
    return ok;
  }

  private void startSegment() throws IOException {
    if (absDir == null) throw new IOException("no output directory");
    // Zero-padded to three digits: seg-000.m4a, seg-001.m4a. Past 999 the name grows to four
    // digits.
    String fileName = String.format(Locale.US, "seg-%03d.m4a", segmentIndex);
    File f = new File(absDir, fileName);
    File parent = f.getParentFile();
    if (parent != null && !parent.exists()) parent.mkdirs();

    currentAbsPath = f.getAbsolutePath();
    currentRelPath = relDir + "/" + fileName;
    currentSegmentStartMs = System.currentTimeMillis();
    currentSegmentPausedMs = 0L;

    recorder = new MediaRecorder(this);
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    recorder.setAudioChannels(1);
    recorder.setAudioSamplingRate(16000);
    recorder.setAudioEncodingBitRate(32000);
    recorder.setOutputFile(currentAbsPath);
    recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
      @Override
      public void onError(MediaRecorder mr, int what, int extra) {
        // Goes through the stopRequested guard, so errors after a stop or an earlier abort are
        // ignored.
        fatalAbort("recorder_error", "MediaRecorder error " + what + "/" + extra);
      }
    });

    recorder.prepare();
    recorder.start();
  }

  private void pauseRecording() {
    if (stopRequested || paused || recorder == null) return;
    try {
      recorder.pause();
    } catch (Exception e) {
      // Tells the UI it is still recording, so its state matches the recorder.
      if (listener != null) listener.onPauseChanged(false); // still recording if pause failed
      return;
    }
    paused = true;
    pauseStartedMs = System.currentTimeMillis();
    // Freeze the segment countdown at the time left.
    long elapsed = pauseStartedMs - segmentTimerStartedMs;
    segmentRemainingMs = Math.max(0, segmentRemainingMs - elapsed);
    cancelRotation(); // timer paused: resumes from the remaining time on resume
    updateNotification(true);
    if (listener != null) listener.onPauseChanged(true);
  }

  private void resumeRecording() {
    if (stopRequested || !paused || recorder == null) return;
    try {
      recorder.resume();
    } catch (Exception e) {
      if (listener != null) listener.onPauseChanged(true); // still paused if resume failed
      return;
    }
    long pausedSpan = System.currentTimeMillis() - pauseStartedMs;
    // Both totals are updated so the cap and the final duration exclude this pause.
    totalPausedMs += pausedSpan;
    currentSegmentPausedMs += pausedSpan;
    paused = false;
    pauseStartedMs = 0L;
    // Pauses do not count towards the cap, so the wake lock's timeout starts again from here.
    if (wakeLock != null) wakeLock.acquire(WAKELOCK_TIMEOUT_MS);
    // A budget already used up becomes 1 ms, so rotation fires right after resuming instead of
    // being skipped.
    long remaining = segmentRemainingMs > 0 ? segmentRemainingMs : 1L;
    scheduleRotation(remaining); // resume the segment timer on remaining time
    updateNotification(false);
    if (listener != null) listener.onPauseChanged(false);
  }

  /** Close the last segment, emit the final state, stop the service. */
  private void finalizeAndStop() {
    // Idempotent: a second stop, or a stop after fatalAbort, does nothing.
    if (stopRequested) return;
    stopRequested = true;
    cancelRotation();
    if (paused) {
      // Resume before closing the last segment and account for the pause.
      try { if (recorder != null) recorder.resume(); } catch (Exception ignore) {}
      long pausedSpan = System.currentTimeMillis() - pauseStartedMs;
      currentSegmentPausedMs += pausedSpan;
      totalPausedMs += pausedSpan;
      paused = false;
    }
    // The final onSegment is always emitted before onStopped, as Listener expects.
    rotate(true); // last segment
    teardown();
    if (listener != null) listener.onStopped();
    // Cleared per session; the UI must set it again before the next start.
    listener = null;
    stopSelf();
  }

  private void fatalAbort(String code, String message) {
    if (stopRequested) return;
    stopRequested = true;
    cancelRotation();
    // Reported before the recorder is stopped. The current segment is never sent through
    // onSegment.
    if (listener != null) listener.onFatal(code, message);
    stopCurrentRecorder();
    teardown();
    listener = null;
    stopSelf();
  }

  private void teardown() {
    releaseWakeLock();
    // Close the foreground notification.
    stopForeground(STOP_FOREGROUND_REMOVE);
  }

  // ── foreground notification + wakelock ────────────────────

  private void goForeground() {
    NotificationManager nm = getSystemService(NotificationManager.class);
    NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Enregistrement",
        NotificationManager.IMPORTANCE_LOW);
    ch.setShowBadge(false);
    nm.createNotificationChannel(ch);
    // The microphone type is needed for a foreground service that records audio.
    startForeground(NOTIF_ID, buildNotification(false),
        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
  }

  private Notification buildNotification(boolean isPaused) {
    Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_IMMUTABLE is mandatory for PendingIntents on Android 12 and later.
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Builder(this, CHANNEL_ID)
        .setContentTitle(isPaused ? "Enregistrement en pause" : "Enregistrement en cours…")
        .setContentText("Écoute — Tortavan")
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setOngoing(true)
        .setContentIntent(pi)
        .build();
  }

  private void updateNotification(boolean isPaused) {
    try {
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm != null) nm.notify(NOTIF_ID, buildNotification(isPaused));
    } catch (Exception ignore) {}
  }

  private void acquireWakeLock() {
    try {
      PowerManager pm = getSystemService(PowerManager.class);
      if (pm == null) return;
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tortavan:ecoute-recording");
      // Not reference counted, so a single release frees it even if it was acquired more than
      // once.
      wakeLock.setReferenceCounted(false);
      // 15,300,000 ms. The lock lapses on its own if a stop never arrives.
      wakeLock.acquire(WAKELOCK_TIMEOUT_MS);
    } catch (Exception ignore) {}
  }

  private void releaseWakeLock() {
    if (wakeLock != null) {
      try { if (wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignore) {}
      wakeLock = null;
    }
  }

  @Override
  public void onDestroy() {
    cancelRotation();
    // Safety net: if the service dies for any reason other than finalizeAndStop,
    // make sure the wakelock and recorder are released.
    releaseWakeLock();
    if (recorder != null) {
      try { recorder.release(); } catch (Exception ignore) {}
      recorder = null;
    }
    super.onDestroy();
  }
}
