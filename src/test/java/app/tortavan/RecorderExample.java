/*
 * Plays the web page through one recording session on MainActivity, using Host for the app and
 * clock, and prints each call's answer followed by the events heard since the step before. With
 * the default properties it records 6 s, pauses 3 s, resumes and records 6 s more, then reads the
 * status and stops.
 */
package app.tortavan;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: Android launches MainActivity, and this plays the web page that records with plug-in
 * Recorder. Run it with mvn test -Dtest=RecorderExample [-DsegmentSeconds=5] [-DrecordSeconds=12].
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample {
  private final List<String> heard = new ArrayList<>();

  @Test
  public void record() {
    int segmentSeconds = Integer.getInteger("segmentSeconds", 5);
    int recordSeconds = Integer.getInteger("recordSeconds", 12);
    Host host = new Host();
    for (String event : Host.EVENTS) {
      // A second listener next to Host's own, so events can be printed step by step while
      // host.events stays untouched.
      host.activity.getBridge().addListener("Recorder", event, data -> heard.add(event + " " + data));
    }

    show("start", host.call("start", new JSObject().put("segmentSeconds", segmentSeconds)));
    host.run(recordSeconds / 2);
    show("(recording " + recordSeconds / 2 + " s)", null);
    show("pause", host.call("pause"));
    host.run(3);
    show("resume after 3 s", host.call("resume"));
    // Runs what is left, so the two halves always add up to recordSeconds, even when it is odd: 13
    // gives 6 s, then 7 s.
    host.run(recordSeconds - recordSeconds / 2);
    show("(recording " + (recordSeconds - recordSeconds / 2) + " s)", null);
    show("getStatus", host.call("getStatus"));
    show("stop", host.call("stop"));
  }

  /**
   * A null answer marks a step with no call; heard is cleared after printing, so each event
   * appears once, under the step that caused it.
   */
  private void show(String step, Host.Answer answer) {
    System.out.println(answer == null ? step : step + " -> " + answer);
    heard.forEach(line -> System.out.println("  event " + line));
    heard.clear();
  }
}
