/*
 * Checks the bridge's car-side work: detecting the car, reading telemetry and sending commands.
 * Each test puts the ten static device instances in the state it needs, then calls start() to get
 * the bridge. Car state set after start() can still change later readings, because the tests
 * expect each getTelemetryJson call to read the devices again. Phone readings such as GPS,
 * battery, audio and Wi-Fi come from Robolectric shadows. Replies to commands are checked by their
 * prefix: OK, SIM, SKIP or ERR.
 */
package com.dravitia.sealu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.bydauto.ac.BYDAutoACDevice;
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice;
import android.hardware.bydauto.charging.BYDAutoChargingDevice;
import android.hardware.bydauto.energy.BYDAutoEnergyDevice;
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice;
import android.hardware.bydauto.instrument.BYDAutoInstrumentDevice;
import android.hardware.bydauto.setting.BYDAutoSettingDevice;
import android.hardware.bydauto.speed.BYDAutoSpeedDevice;
import android.hardware.bydauto.statistic.BYDAutoStatisticDevice;
import android.hardware.bydauto.tyre.BYDAutoTyreDevice;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

/** The bridge's car-side jobs, on the stand-in car from stubs/ and on a plain device. */
@RunWith(RobolectricTestRunner.class)
public class BydCarBridgeTest {

    /**
     * Flat list of command name and payload pairs, read two at a time. For example, index 0
     * "ac_temp" goes with index 1 "1:22.5".
     */
    private static final String[] COMMANDS = {"ac_temp", "1:22.5", "ac_power", "1", "ac_fan", "5",
            "ac_defrost_front", "1", "ac_recirc", "1", "windows", "40", "regen", "Yüksek",
            "drive_mode", "Spor"};

    /**
     * The application context shares system services with the activity, so shadows set up here are
     * what the bridge reads.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by start(). The brightness and rotation tests read the window and the orientation from
     * it.
     */
    private MainActivity activity;

    /** Static state outlives a test in the sandbox: every test starts with a car switched on. */
    @Before
    public void newCar() {
        car(true);
    }

    /**
     * Replaces all ten device singletons. A new instance resets every field to its default, for
     * example powerLevel back to 2. Null makes getInstance return null, which the bridge is
     * expected to treat as no car.
     */
    private static void car(boolean present) {
        BYDAutoSpeedDevice.instance = present ? new BYDAutoSpeedDevice() : null;
        BYDAutoGearboxDevice.instance = present ? new BYDAutoGearboxDevice() : null;
        BYDAutoStatisticDevice.instance = present ? new BYDAutoStatisticDevice() : null;
        BYDAutoACDevice.instance = present ? new BYDAutoACDevice() : null;
        BYDAutoBodyworkDevice.instance = present ? new BYDAutoBodyworkDevice() : null;
        BYDAutoTyreDevice.instance = present ? new BYDAutoTyreDevice() : null;
        BYDAutoChargingDevice.instance = present ? new BYDAutoChargingDevice() : null;
        BYDAutoSettingDevice.instance = present ? new BYDAutoSettingDevice() : null;
        BYDAutoEnergyDevice.instance = present ? new BYDAutoEnergyDevice() : null;
        BYDAutoInstrumentDevice.instance = present ? new BYDAutoInstrumentDevice() : null;
    }

    /** Starts the app and returns the bridge that it registered, built on the car as it is now. */
    private BydCarBridge start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // A fresh activity and bridge on each call. So carDetection can call start() three times,
        // each after changing the car or a system property.
        return MainActivityTest.bridgeOf(activity);
    }

    private static void assertEveryCommandReplies(BydCarBridge bridge, String prefix) {
        for (int i = 0; i < COMMANDS.length; i += 2) {
            // The reply is passed as the assertion message, so a failure shows the unexpected
            // reply.
            String reply = bridge.executeCarCommand(COMMANDS[i], COMMANDS[i + 1]);
            assertTrue(reply, reply.startsWith(prefix));
        }
    }

    private static JSONObject telemetry(BydCarBridge bridge) throws Exception {
        return new JSONObject(bridge.getTelemetryJson());
    }

    @Test
    public void carDetection() throws Exception {
        // The device instances are only present here because @Before switched the car on.
        BydCarBridge onCar = start();
        assertTrue(onCar.isBydCar());
        assertEquals("DiLink 5.0", telemetry(onCar).getString("dilinkGen"));

        // The car is removed before the second start(), because the existing comment on start()
        // says the bridge is built on the car as it is then.
        car(false);
        BydCarBridge plain = start();
        assertFalse(plain.isBydCar());
        assertEquals("Android 15 (Test Modu)", telemetry(plain).getString("dilinkGen"));

        // With the car still removed, only this system property changes the expected generation
        // label.
        ShadowSystemProperties.override("ro.byd.display.id", "13.1.22");
        assertEquals("DiLink 3.0 / 4.0", telemetry(start()).getString("dilinkGen"));
    }

    @Test
    public void telemetryFromTheCar() throws Exception {
        BydCarBridge bridge = start();
        // These values are set after start(), so the test expects the bridge to read the devices
        // on each telemetry call.
        BYDAutoSpeedDevice.instance.currentSpeed = 88.4;
        BYDAutoStatisticDevice.instance.elecPercentageValue = 0.85;
        BYDAutoStatisticDevice.instance.evMileageValue = 412;
        BYDAutoStatisticDevice.instance.totalMileageValue = 15230;
        BYDAutoChargingDevice.instance.chargingState = 2;
        BYDAutoBodyworkDevice.instance.batteryPowerValue = 12.84;
        BYDAutoInstrumentDevice.instance.outCarTemperature = 14;
        BYDAutoACDevice.instance.envirTemp = 30;
        BYDAutoACDevice.instance.indoorTemp = 21;
        // Index 0 is unused by the tyre device. Wheels 1 to 4 hold 240, 0, 2.36 and 251.
        BYDAutoTyreDevice.instance.tyrePressureValue = new double[]{0, 240, 0, 2.36, 251};
        JSONObject t = telemetry(bridge);
        assertEquals(88, t.getInt("speed"));
        // A fraction of 0.85 is expected to come back as a whole percentage of 85.
        assertEquals(85, t.getInt("soc"));
        assertEquals(412, t.getInt("rangeKm"));
        assertEquals(15230, t.getInt("odometerKm"));
        assertTrue(t.getBoolean("charging"));
        // 12.84 is expected to appear rounded to one decimal, 12.8.
        assertEquals(12.8, t.getDouble("voltage12v"), 0);
        assertEquals(14, t.getInt("tempOut"));
        assertEquals(21, t.getInt("tempIn"));
        assertEquals("[2.4,2.5,2.4,2.5]", t.getJSONArray("tires").toString());
        assertTrue(t.getBoolean("ignitionOn"));

        // Values out of any plausible range (300 km/h, a range of 2000 km, an odometer of 0,
        // all-zero tyres) are expected to drop their keys rather than report a value.
        BYDAutoSpeedDevice.instance.currentSpeed = 300;
        BYDAutoStatisticDevice.instance.elecPercentageValue = 150;
        BYDAutoStatisticDevice.instance.evMileageValue = 2000;
        BYDAutoStatisticDevice.instance.totalMileageValue = 0;
        BYDAutoChargingDevice.instance.chargingState = 3;
        BYDAutoBodyworkDevice.instance.batteryPowerValue = 17.5;
        BYDAutoBodyworkDevice.instance.powerLevel = 1;
        BYDAutoTyreDevice.instance.tyrePressureValue = new double[5];
        t = telemetry(bridge);
        assertFalse(t.has("speed"));
        assertEquals(78, t.getInt("soc"));
        assertFalse(t.has("rangeKm"));
        assertFalse(t.has("odometerKm"));
        assertFalse(t.getBoolean("charging"));
        assertEquals(12.6, t.getDouble("voltage12v"), 0);
        assertFalse(t.has("tires"));
        assertFalse(t.getBoolean("ignitionOn"));
    }

    @Test
    public void gearCodes() throws Exception {
        BydCarBridge bridge = start();
        // The codes and letters pair by index: 4→D, 2→R, 3→N, 7→P.
        int[] codes = {4, 2, 3, 7};
        String[] gears = {"D", "R", "N", "P"};
        for (int i = 0; i < codes.length; i++) {
            BYDAutoGearboxDevice.instance.gearboxAutoModeType = codes[i];
            assertEquals(gears[i], telemetry(bridge).getString("gear"));
        }
    }

    @Test
    public void outdoorTemperatureFallsBackToTheClimateDevice() throws Exception {
        // The instrument device is removed before start(). tempOut should then come from the
        // climate device's envirTemp, 30. In telemetryFromTheCar the instrument's 14 took
        // priority.
        BYDAutoInstrumentDevice.instance = null;
        BYDAutoACDevice.instance.envirTemp = 30;
        assertEquals(30, telemetry(start()).getInt("tempOut"));
    }

    @Test
    public void telemetryOnAPlainDevice() throws Exception {
        car(false);
        BydCarBridge bridge = start();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Speed is 10 m/s. At 3.6 km/h per m/s this gives the 36 expected below.
        fix.setSpeed(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The battery percentage is level over scale times 100: 45/50 gives 90.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).setStreamMaxVolume(15);
        // Music volume 9 of a maximum 15, scaled to 10 steps, is 6.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The Wi-Fi transport is set on the active network's capabilities, which drives the
        // "Wi-Fi" network label.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The SSID comes quoted, as Android reports it. The test expects the quotes removed.
        shadowOf(wifi).setSSID("\"Ev Ağı\"");
        shadowOf(wm).setConnectionInfo(wifi);

        JSONObject t = telemetry(bridge);
        assertEquals(36, t.getInt("speed"));
        assertEquals(90, t.getInt("soc"));
        assertTrue(t.getBoolean("charging"));
        assertEquals(6, t.getInt("volume"));
        assertEquals("Wi-Fi", t.getString("network"));
        assertEquals("Ev Ağı", t.getString("wifiSsid"));
        assertTrue(t.getBoolean("isDefaultLauncher"));

        // A fix 20 seconds old is expected to count as stale, so the speed key is left out.
        fix.setTime(System.currentTimeMillis() - 20000);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(wifi).setSSID("<unknown ssid>");
        t = telemetry(bridge);
        assertFalse(t.has("speed"));
        // With an unreadable SSID, the test expects a generic "connected" label instead of the raw
        // "<unknown ssid>".
        assertEquals("Wi-Fi bağlı", t.getString("wifiSsid"));
    }

    @Test
    public void commandsReachTheCar() {
        BydCarBridge bridge = start();
        assertEveryCommandReplies(bridge, "OK:");
        BYDAutoACDevice ac = BYDAutoACDevice.instance;
        assertEquals(1, ac.temperatureZone);
        // Payload "1:22.5" splits into zone 1 and 22.5 degrees. The device stores ints, and 23 is
        // expected, so the half rounds up.
        assertEquals(23, ac.temperature);
        assertTrue(ac.started);
        assertEquals(4, ac.windLevel);
        assertEquals(1, ac.defrostState);
        assertEquals(1, ac.cycleMode);
        assertEquals(40, BYDAutoBodyworkDevice.instance.allWindowState);
        assertEquals(2, BYDAutoSettingDevice.instance.energyFeedback);
        assertEquals(3, BYDAutoEnergyDevice.instance.operationMode);
        // A payload of "0" turns the climate off and gets its own reply text.
        assertEquals("OK:Klima kapatıldı", bridge.executeCarCommand("ac_power", "0"));
        assertFalse(ac.started);
    }

    @Test
    public void commandPayloadsMapOntoTheCarsValues() {
        BydCarBridge bridge = start();
        String[][] fan = {{"0", "1"}, {"10", "7"}};
        for (String[] c : fan) {
            bridge.executeCarCommand("ac_fan", c[0]);
            assertEquals(Integer.parseInt(c[1]), BYDAutoACDevice.instance.windLevel);
        }
        bridge.executeCarCommand("regen", "Normal");
        assertEquals(1, BYDAutoSettingDevice.instance.energyFeedback);
        // "Eko" and "Eco" must both give 1, so either spelling is accepted.
        String[][] modes = {{"Eko", "1"}, {"Eco", "1"}, {"Kar", "4"}, {"Normal", "2"}};
        for (String[] m : modes) {
            bridge.executeCarCommand("drive_mode", m[0]);
            assertEquals(Integer.parseInt(m[1]), BYDAutoEnergyDevice.instance.operationMode);
        }
    }

    @Test
    public void withoutTheCarCommandsAreSimulated() {
        car(false);
        assertEveryCommandReplies(start(), "SIM:");
    }

    @Test
    public void aCarThatIsOffTakesOnlyTheClimateSwitch() {
        // The power level is set before start(), so the bridge sees a car that is switched off
        // from its first call.
        BYDAutoBodyworkDevice.instance.powerLevel = 1;
        BydCarBridge bridge = start();
        assertTrue(bridge.executeCarCommand("ac_fan", "5").startsWith("SKIP:"));
        assertTrue(bridge.executeCarCommand("ac_power", "1").startsWith("OK:"));
        assertTrue(BYDAutoACDevice.instance.started);
    }

    @Test
    public void badInputAndUnknownCommands() {
        BydCarBridge bridge = start();
        assertTrue(bridge.executeCarCommand("ac_fan", "abc").startsWith("ERR:"));
        // An unknown command gets a "SIM:" reply with its name, even with the car present.
        assertEquals("SIM:uc", bridge.executeCarCommand("uc", "1"));
    }

    @Test
    public void brightnessIsClampedOnTheWindow() {
        BydCarBridge bridge = start();
        // 5 is expected to clamp up to 10%, and 150 down to 100%. The window stores these as 0.1
        // and 1.0.
        assertEquals("OK:Parlaklık %10", bridge.executeCarCommand("brightness", "5"));
        assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        bridge.executeCarCommand("brightness", "150");
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void volumeSetsTheMusicStream() {
        BydCarBridge bridge = start();
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).setStreamMaxVolume(15);
        assertEquals("OK:Ses 5", bridge.executeCarCommand("volume", "5"));
        // 5 out of 10 steps against a maximum of 15 gives 7.5, and the test expects 8.
        assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void rotateScreenTogglesTheOrientation() {
        BydCarBridge bridge = start();
        // The empty payload is ignored. Each call flips both the car's rotate state and the
        // activity's requested orientation.
        bridge.executeCarCommand("rotate_screen", "");
        assertEquals(1, BYDAutoSettingDevice.instance.screenRotateState);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        bridge.executeCarCommand("rotate_screen", "");
        assertEquals(0, BYDAutoSettingDevice.instance.screenRotateState);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void parkGuardIsReportedByTelemetry() throws Exception {
        BydCarBridge bridge = start();
        bridge.executeCarCommand("park_guard", "1:12.2");
        JSONObject t = telemetry(bridge);
        assertTrue(t.getBoolean("parkStayAwake"));
        assertEquals(12.2, t.getDouble("min12v"), 0.001);
        // Turning the guard off should also put the 12 V threshold back to 11.8.
        bridge.executeCarCommand("park_guard", "0");
        t = telemetry(bridge);
        assertFalse(t.getBoolean("parkStayAwake"));
        assertEquals(11.8, t.getDouble("min12v"), 0.001);
    }
}
