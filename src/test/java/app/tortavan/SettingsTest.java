/*
 * Checks the settings and information calls of plug-in Recorder through Host. Each call is judged
 * by its answer and by the intent MainActivity was asked to start, read from the activity's
 * Robolectric shadow. ShadowBuild sets the manufacturer, which picks between the manufacturer's
 * autostart screen and the app-details fallback.
 */
package app.tortavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Jobs 8 to 12: battery, autostart and app settings, app info and external links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  private final Host host = new Host();

  /**
   * getNextStartedActivity removes the intent it returns, so each call sees the next one, and null
   * once none is left.
   */
  private Intent started() {
    return shadowOf(host.activity).getNextStartedActivity();
  }

  private ComponentName autostartScreenFor(String manufacturer) {
    ShadowBuild.setManufacturer(manufacturer);
    host.call("openAutostartSettings");
    return started().getComponent();
  }

  @Test
  public void isBatteryUnrestrictedReportsTheExemptionAndTheManufacturer() throws JSONException {
    PowerManager power = host.activity.getSystemService(PowerManager.class);
    shadowOf(power).setIgnoringBatteryOptimizations("app.tortavan", true);
    // The manufacturer is set as Xiaomi, and the answer is expected to give it in lower case.
    ShadowBuild.setManufacturer("Xiaomi");

    JSObject out = host.call("isBatteryUnrestricted").data;

    assertTrue(out.getBoolean("granted"));
    assertEquals("xiaomi", out.getString("manufacturer"));
  }

  @Test
  public void requestBatteryExemptionOpensTheDialogForThisPackage() {
    host.call("requestBatteryExemption");

    Intent intent = started();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
    assertEquals(Uri.parse("package:app.tortavan"), intent.getData());
  }

  @Test
  public void openAutostartSettingsOpensTheManufacturersScreen() {
    // Redmi is expected to open the MIUI screen and HONOR the Huawei one, so brand names other
    // than the two makers must map to their screens.
    assertEquals(new ComponentName("com.miui.securitycenter",
        "com.miui.permcenter.autostart.AutoStartManagementActivity"), autostartScreenFor("Redmi"));
    assertEquals(new ComponentName("com.huawei.systemmanager",
        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), autostartScreenFor("HONOR"));
  }

  @Test
  public void openAutostartSettingsFallsBackToTheAppDetails() {
    // A samsung device has no screen of its own, so the app details for this package are expected.
    ShadowBuild.setManufacturer("samsung");
    host.call("openAutostartSettings");
    Intent other = started();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, other.getAction());
    assertEquals(Uri.parse("package:app.tortavan"), other.getData());

    // A Xiaomi without the MIUI screen: only the app details resolve.
    Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:app.tortavan"));
    ResolveInfo settings = new ResolveInfo();
    settings.activityInfo = new ActivityInfo();
    settings.activityInfo.packageName = "com.android.settings";
    settings.activityInfo.name = "InstalledAppDetails";
    shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(details, settings);
    // With activity checks on, starting an intent that resolves to nothing fails, so only the app
    // details, given a resolver above, can open; the MIUI screen cannot, and the call must fall
    // back and still resolve.
    host.android.checkActivities(true);
    ShadowBuild.setManufacturer("Xiaomi");

    Host.Answer answer = host.call("openAutostartSettings");

    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
    assertNotNull(answer.data);
  }

  @Test
  public void getAppInfoGivesTheManifestsPackageAndVersion() throws JSONException {
    JSObject out = host.call("getAppInfo").data;

    assertEquals("1.0", out.getString("versionName"));
    assertEquals(1, out.getLong("versionCode"));
    assertEquals("app.tortavan", out.getString("packageName"));
  }

  @Test
  public void openExternalUrlViewsTheUrlAndNeedsOne() {
    host.call("openExternalUrl", new JSObject().put("url", "https://example.org/help"));
    Intent intent = started();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse("https://example.org/help"), intent.getData());

    // A missing url and an empty one are both rejected with no_url, and neither starts an
    // activity.
    assertEquals("no_url", host.call("openExternalUrl").message);
    assertEquals("no_url", host.call("openExternalUrl", new JSObject().put("url", "")).message);
    assertNull(started());
  }
}
