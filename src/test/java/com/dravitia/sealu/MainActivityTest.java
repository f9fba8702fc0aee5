/*
 * Starts MainActivity through Robolectric and checks its start-up and the bridge's phone-side
 * calls. The bridge is always reached through the WebView it is registered on, not by building one
 * directly. The static webView and bridgeOf helpers are also used by BydCarBridgeTest. Started
 * intents are read back from the application shadow, and installed apps are set up through the
 * package manager shadow.
 */
package com.dravitia.sealu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

/** The app's start and the bridge's phone-side jobs, through the bridge that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Relies on MainActivity setting the WebView itself as the content view, so it is child 0 of
     * android.R.id.content.
     */
    static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The object that the panel's JavaScript reaches as BydCar. */
    static BydCarBridge bridgeOf(MainActivity activity) {
        // The WebView shadow keeps interfaces by the name given to addJavascriptInterface. The
        // cast assumes the object under "BydCar" is the bridge.
        return (BydCarBridge) shadowOf(webView(activity)).getJavascriptInterface("BydCar");
    }

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own freshly
     * started activity.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    /**
     * Started intents queue up on this shadow. Each getNextStartedActivity call takes the next one
     * off the queue.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Test
    public void startRegistersTheBridgeAndLoadsThePanelFromTheApk() throws Exception {
        assertNotNull(bridgeOf(activity));
        String url = shadowOf(webView(activity)).getLastLoadedUrl();
        assertEquals("file:///android_asset/index.html", url);
        // Opening the path after the asset prefix throws if the panel is not packaged, so the test
        // fails on a missing index.html.
        activity.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }

    @Test
    public void requestRuntimePermissionsAsksForLocation() {
        bridgeOf(activity).requestRuntimePermissions();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    /**
     * Installs the package and a MAIN/LAUNCHER activity for it, so it shows up wherever launchable
     * apps are queried. The label becomes the app's name, and the flags decide whether it counts
     * as a system app.
     */
    private void installLauncherApp(String pkg, String label, int flags) {
        ShadowPackageManager spm = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        spm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void installedAppsAreSortedByLabelWithoutThisApp() throws Exception {
        installLauncherApp("com.example.zeta", "Zeta", 0);
        installLauncherApp("com.example.alpha", "alfa", ApplicationInfo.FLAG_SYSTEM);
        JSONArray apps = new JSONArray(bridgeOf(activity).getInstalledAppsJson());
        // Only these two apps are expected. The app's own package is left out of the list.
        assertEquals(2, apps.length());
        // "alfa" is expected before "Zeta". Plain code-point order would put "Z" before "a", so
        // the sort is expected to ignore case.
        assertEquals("com.example.alpha", apps.getJSONObject(0).getString("pkg"));
        assertEquals("alfa", apps.getJSONObject(0).getString("name"));
        assertTrue(apps.getJSONObject(0).getBoolean("system"));
        assertEquals("Zeta", apps.getJSONObject(1).getString("name"));
        assertFalse(apps.getJSONObject(1).getBoolean("system"));
    }

    @Test
    public void launchAppStartsAnInstalledPackageInANewTask() {
        installLauncherApp("com.example.zeta", "Zeta", 0);
        assertTrue(bridgeOf(activity).launchApp("com.example.zeta"));
        Intent started = app.getNextStartedActivity();
        assertEquals("com.example.zeta", started.getComponent().getPackageName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A package that is not installed should make launchApp return false.
        assertFalse(bridgeOf(activity).launchApp("com.example.missing"));
    }

    @Test
    public void openExternalUrlViewsTheUrl() {
        assertTrue(bridgeOf(activity).openExternalUrl("https://example.com/yol"));
        Intent started = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/yol"), started.getData());
    }

    @Test
    public void openSystemSettingsOpensTheKindOrGeneralSettings() {
        bridgeOf(activity).openSystemSettings("wifi");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, app.getNextStartedActivity().getAction());
        // An unknown kind should fall back to the general settings screen instead of failing.
        bridgeOf(activity).openSystemSettings("bilinmeyen");
        assertEquals(Settings.ACTION_SETTINGS, app.getNextStartedActivity().getAction());
    }
}
