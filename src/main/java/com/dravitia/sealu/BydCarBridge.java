/*
 * Exposes vehicle signals, phone status and a set of control commands to JavaScript in a WebView
 * through its annotated public methods. The constructor probes once, by reflection, for vendor
 * car-service singletons and firmware properties. It caches the handles and a hardware flag, which
 * the telemetry and command methods then share. getTelemetryJson reads each signal through
 * reflective getters and returns one JSON string, falling back to GPS, the phone battery broadcast
 * or fixed defaults when a car value is missing or implausible. executeCarCommand sends a command
 * name and text payload to reflective setters and returns a prefixed string: OK when a setter ran,
 * SIM when none could be called, SKIP when power is off and ERR on an exception. The other methods
 * list and launch apps, open URLs and settings screens, and pass permission requests to the
 * hosting activity.
 */
package com.dravitia.sealu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript köprüsü — BYD DiLink araç sinyalleri + kontrol komutları.
 * BYD olmayan cihazda setter çağrıları SIM döner (panel test edilebilir).
 */
public class BydCarBridge {

    /**
     * Application context, used for system services, preferences and starting activities.
     */
    private final Context ctx;
    /**
     * Kept for window brightness, screen orientation, UI-thread posting and permission requests,
     * which need the activity itself.
     */
    private final Activity activity;
    /**
     * The park_guard command writes park_stay_awake and min_12v_limit here, and getTelemetryJson
     * reads them back together with keep_alive.
     */
    private final SharedPreferences prefs;

    /**
     * Each handle stays null when its class or getInstance is unavailable, and every reflective
     * helper below treats null as "no reading" or "setter failed".
     */
    private Object speedDev, gearboxDev, statDev, acDev, bodyDev, tyreDev, chargingDev, settingDev, energyDev, instrumentDev;
    /**
     * Makes probing run only once per instance, even if initBydDevices is called again.
     */
    private boolean bydProbed = false;
    /**
     * True when at least one of the speed, gearbox, AC or body handles was obtained; the other six
     * handles do not affect it.
     */
    private boolean isBydHardware = false;
    private String firmwareVersion = "";
    private String dilinkGeneration = "Android Simülasyon";
    /**
     * Orientation last requested by the rotate_screen command; it starts false, so the first
     * rotation asks for portrait.
     */
    private boolean portraitMode = false;

    // ─── YAPICI + BYD CİHAZ TARAMASI ─────────────────────────────

    public BydCarBridge(Activity activity) {
        this.activity = activity;
        this.ctx = activity.getApplicationContext();
        this.prefs = ctx.getSharedPreferences("sealu_prefs", Context.MODE_PRIVATE);
        // Probing runs synchronously, so all handles and the generation label are fixed before the
        // constructor returns.
        initBydDevices();
    }

    private synchronized void initBydDevices() {
        if (bydProbed) return;
        bydProbed = true;

        // Takes the first non-blank of three system properties, then Build.DISPLAY; getSysProp
        // returns "" on any failure, so a missing property just moves on to the next one.
        firmwareVersion = firstNonEmpty(
                getSysProp("ro.byd.display.id"),
                getSysProp("sys.byd.version"),
                getSysProp("ro.build.display.id"),
                Build.DISPLAY);

        // Each lookup is independent: a class absent on this device leaves only its own handle
        // null.
        speedDev      = getBydDevice("android.hardware.bydauto.speed.BYDAutoSpeedDevice");
        gearboxDev    = getBydDevice("android.hardware.bydauto.gearbox.BYDAutoGearboxDevice");
        statDev       = getBydDevice("android.hardware.bydauto.statistic.BYDAutoStatisticDevice");
        acDev         = getBydDevice("android.hardware.bydauto.ac.BYDAutoACDevice");
        bodyDev       = getBydDevice("android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice");
        tyreDev       = getBydDevice("android.hardware.bydauto.tyre.BYDAutoTyreDevice");
        chargingDev   = getBydDevice("android.hardware.bydauto.charging.BYDAutoChargingDevice");
        settingDev    = getBydDevice("android.hardware.bydauto.setting.BYDAutoSettingDevice");
        energyDev     = getBydDevice("android.hardware.bydauto.energy.BYDAutoEnergyDevice");
        instrumentDev = getBydDevice("android.hardware.bydauto.instrument.BYDAutoInstrumentDevice");

        isBydHardware = (speedDev != null || gearboxDev != null || acDev != null || bodyDev != null);

        // DiLink sürüm ayrımı (firmware numarası ve SDK seviyesinden)
        if (firmwareVersion.startsWith("51.") || (isBydHardware && Build.VERSION.SDK_INT >= 32)) {
            // This branch is checked first, so firmware starting "51." wins even without hardware,
            // and hardware on SDK 32 or newer wins over the older prefixes; hardware on SDK 30
            // with firmware "49.x" falls to the next branch.
            dilinkGeneration = "DiLink 5.0";
        } else if (firmwareVersion.startsWith("13.") || firmwareVersion.startsWith("49.") || isBydHardware) {
            dilinkGeneration = "DiLink 3.0 / 4.0";
        } else {
            // No recognised prefix and no hardware: the label shows the Android release, e.g.
            // "Android 12 (Test Modu)".
            dilinkGeneration = "Android " + Build.VERSION.RELEASE + " (Test Modu)";
        }
    }

    /**
     * Calls the class's static getInstance(Context) by reflection; any Throwable, including
     * ClassNotFoundException on other phones or a failing invoke, yields null.
     */
    private Object getBydDevice(String className) {
        try {
            Class<?> cls = Class.forName(className);
            return cls.getMethod("getInstance", Context.class).invoke(null, ctx);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads a property through the hidden android.os.SystemProperties.get(key, default) with "" as
     * default and trims the result; any reflection failure also gives "".
     */
    private String getSysProp(String key) {
        try {
            Object o = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, key, "");
            return o == null ? "" : o.toString().trim();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Returns the first argument that is non-null and not blank, trimmed, or "" when all are
     * blank.
     */
    private static String firstNonEmpty(String... values) {
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return "";
    }

    // ─── YANSIMA YARDIMCILARI ────────────────────────────────────

    private Number callNum(Object dev, String... methods) {
        // Tries each name in order as a no-argument getter and returns the first result that is a
        // Number; a missing method, an exception or a non-numeric return moves on to the next
        // name, and null means none worked.
        if (dev == null) return null;
        for (String m : methods) {
            try {
                Object res = dev.getClass().getMethod(m).invoke(dev);
                if (res instanceof Number) return (Number) res;
            } catch (Throwable ignored) { }
        }
        return null;
    }

    /**
     * Same lookup as callNum, but for getters taking one primitive int, which receives arg.
     */
    private Number callNumIntArg(Object dev, int arg, String... methods) {
        if (dev == null) return null;
        for (String m : methods) {
            try {
                Object res = dev.getClass().getMethod(m, int.class).invoke(dev, arg);
                if (res instanceof Number) return (Number) res;
            } catch (Throwable ignored) { }
        }
        return null;
    }

    /**
     * True means only that the method was found by exact parameter types and returned without
     * throwing; its own return value is ignored. A null handle, a signature mismatch
     * (Integer.class instead of int.class) or any exception gives false, which callers turn into
     * SIM.
     */
    private boolean invokeSetter(Object dev, String method, Class<?>[] sig, Object... args) {
        if (dev == null) return false;
        try {
            dev.getClass().getMethod(method, sig).invoke(dev, args);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Fiziksel DiLink aracında çalışıyor mu. */
    @JavascriptInterface
    public boolean isBydCar() {
        // Fixed by the construction-time probe.
        return isBydHardware;
    }

    // ─── TELEMETRİ ───────────────────────────────────────────────

    @JavascriptInterface
    public String getTelemetryJson() {
        // Keys whose source is unavailable or out of range are left out, except soc, charging,
        // voltage12v and ignitionOn, which always have a fallback.
        JSONObject obj = new JSONObject();
        try {
            obj.put("isBydCar", isBydHardware);
            obj.put("dilinkGen", dilinkGeneration);
            obj.put("firmware", firmwareVersion);
            obj.put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
            obj.put("sdkInt", Build.VERSION.SDK_INT);

            // Hız — BYD donanım geçerli değer sağlıyorsa onu, değilse GPS
            Number s = callNum(speedDev, "getCurrentSpeed", "getAutoSpeed");
            // The car speed counts only inside 0–260 inclusive; a missing, negative, larger or NaN
            // value triggers the GPS reading, and if that is -1 too, no speed key is written.
            double gpsSpeed = -1;
            if (s == null || !(s.doubleValue() >= 0 && s.doubleValue() <= 260)) {
                gpsSpeed = readGpsSpeedKmh();
            }
            // Car reports 87.6 gives 88; car reports 300 and GPS gives 36.0 gives 36.
            if (s != null && s.doubleValue() >= 0 && s.doubleValue() <= 260) {
                obj.put("speed", Math.round(s.doubleValue()));
            } else if (gpsSpeed >= 0) {
                obj.put("speed", Math.round(gpsSpeed));
            }

            // Vites
            Number g = callNum(gearboxDev, "getGearboxAutoModeType", "getGearboxType");
            // Code 4 maps to D, 2 to R, 3 to N and any other code, such as 0 or 1, to P; with no
            // reading the gear key is omitted.
            if (g != null) {
                int code = g.intValue();
                String gear = "P";
                if (code == 4) gear = "D";
                else if (code == 2) gear = "R";
                else if (code == 3) gear = "N";
                obj.put("gear", gear);
            }

            // Cihaz pili — araç verisi yoksa yedek değerler
            boolean charging = false;
            // These values are reported as they are when the battery broadcast or its extras are
            // missing.
            double voltage12 = 12.6;
            int batteryPct = 78;
            // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
            // registering anything, so nothing needs unregistering.
            Intent bat = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bat != null) {
                int level = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Level 45 with scale 50 gives 90; a negative level or a non-positive scale keeps
                // the default.
                if (level >= 0 && scale > 0) batteryPct = Math.round(level * 100f / scale);
                int status = bat.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging too.
                charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                int mv = bat.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                // EXTRA_VOLTAGE is in millivolts; only readings above 9000 replace the default,
                // e.g. 12400 becomes 12.4.
                if (mv > 9000) voltage12 = mv / 1000.0;
            }

            // Araç SOC — geçersizse cihaz pil yüzdesini göster
            Number socValue = callNum(statDev, "getElecPercentageValue", "getSOCBatteryPercentage");
            // Accepted only in (0, 100]; values up to 1 are read as a fraction, so 0.85 becomes 85
            // and exactly 1 becomes 100, while 64 stays 64. Zero, negative or missing values fall
            // back to the phone battery percentage.
            if (socValue != null && socValue.doubleValue() > 0 && socValue.doubleValue() <= 100) {
                double soc = socValue.doubleValue();
                obj.put("soc", soc <= 1 ? Math.round(soc * 100) : Math.round(soc));
            } else {
                obj.put("soc", batteryPct);
            }

            // Menzil / odometre (sadece anlamlı değerde)
            Number range = callNum(statDev, "getEVMileageValue", "getDrivingRangeValue");
            // Range is sent only in 0–1999, and the odometer only when positive.
            if (range != null && range.intValue() >= 0 && range.intValue() < 2000) {
                obj.put("rangeKm", range.intValue());
            }
            Number odo = callNum(statDev, "getTotalMileageValue");
            if (odo != null && odo.intValue() > 0) {
                obj.put("odometerKm", odo.intValue());
            }

            // Şarj — BYD şarj durumu yoksa cihazın şarj durumu
            Number c = callNum(chargingDev, "getChargingState", "getChargeState");
            if (c != null) {
                // Car states 1 and 2 count as charging and any other code is false; only a missing
                // car reading uses the phone's flag.
                obj.put("charging", c.intValue() == 1 || c.intValue() == 2);
            } else {
                obj.put("charging", charging);
            }

            // 12V akü voltajı
            Number v12 = callNum(bodyDev, "getBatteryPowerValue", "getLowVoltageBatteryValue");
            // Used only strictly between 8 and 17, rounded to one decimal, e.g. 12.46 becomes
            // 12.5; otherwise the phone-derived or default value is rounded the same way.
            if (v12 != null && v12.doubleValue() > 8 && v12.doubleValue() < 17) {
                obj.put("voltage12v", Math.round(v12.doubleValue() * 10) / 10.0);
            } else {
                obj.put("voltage12v", Math.round(voltage12 * 10) / 10.0);
            }

            // Sıcaklık — dış sıcaklık önce instrument, yoksa klima cihazından
            Number tOut = callNum(instrumentDev, "getOutCarTemperature");
            // The AC getters run only when the instrument reading is null, so an instrument value
            // outside the range is dropped rather than replaced.
            if (tOut == null) tOut = callNum(acDev, "getEnvirTemp", "getOutdoorTemp");
            // Kept only when the truncated int lies strictly between -50 and 70; inside
            // temperature uses -40 and 80.
            if (tOut != null && tOut.intValue() > -50 && tOut.intValue() < 70) {
                obj.put("tempOut", tOut.intValue());
            }
            Number tIn = callNum(acDev, "getIndoorTemp", "getInCarTemperature");
            if (tIn != null && tIn.intValue() > -40 && tIn.intValue() < 80) {
                obj.put("tempIn", tIn.intValue());
            }

            // Lastik — okunamayan lastik için 2.5; hiç okuma yoksa gönderilmez
            if (tyreDev != null) {
                // Tyres are read by index 1 to 4 in array order, and readings over 20 are divided
                // by 100, so 250 becomes 2.5. Missing or zero readings are padded with 2.5, so the
                // array always has four entries, but it is sent only if at least one tyre was
                // actually read.
                JSONArray tires = new JSONArray();
                boolean gotTyre = false;
                for (int i = 1; i <= 4; i++) {
                    Number tp = callNumIntArg(tyreDev, i, "getTyrePressureValue", "getTyrePressure");
                    if (tp != null && tp.doubleValue() > 0) {
                        double val = tp.doubleValue();
                        if (val > 20) val = val / 100.0;
                        tires.put(Math.round(val * 10) / 10.0);
                        gotTyre = true;
                    } else {
                        tires.put(2.5);
                    }
                }
                if (gotTyre) obj.put("tires", tires);
            }

            // Kontak — güç seviyesi okunamazsa açık kabul edilir
            Number powerLevel = callNum(bodyDev, "getPowerLevel");
            // Level 2 or higher means on; an unreadable level counts as on, so phones without the
            // body handle always report true.
            boolean ignitionOn = true;
            if (powerLevel != null) {
                ignitionOn = powerLevel.intValue() >= 2;
            }
            obj.put("ignitionOn", ignitionOn);

            // Ses
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // Rescales to 0–10: current 7 of max 15 gives round(4.67) = 5; max is floored at 1
                // so a zero maximum cannot divide by zero.
                int max = Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                obj.put("volume", Math.round(cur * 10f / max));
            }

            obj.put("network", getNetworkSummary());
            obj.put("wifiSsid", getWifiSsid());
            obj.put("isDefaultLauncher", isDefaultHomeLauncher());
            obj.put("batteryExempt", isIgnoringBatteryOptimizations());
            obj.put("overlayAllowed", Settings.canDrawOverlays(ctx));
            obj.put("keepAlive", prefs.getBoolean("keep_alive", true));
            obj.put("parkStayAwake", prefs.getBoolean("park_stay_awake", false));
            // The defaults here apply when the keys were never written; park_guard in
            // executeCarCommand writes the last two.
            obj.put("min12v", prefs.getFloat("min_12v_limit", 11.8f));
        } catch (Throwable ignored) { }
        // An exception above stops filling but still returns the keys already put, so the result
        // is valid JSON, possibly partial.
        return obj.toString();
    }

    /**
     * Converts the last GPS fix from m/s to km/h, e.g. 10 m/s gives 36.0. Returns -1 with no
     * service, no fix, no speed on the fix, a fix 15 seconds old or older, or any exception such
     * as a missing location permission.
     */
    private double readGpsSpeedKmh() {
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return -1;
            Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null || !loc.hasSpeed()) return -1;
            if (System.currentTimeMillis() - loc.getTime() >= 15000) return -1;
            return loc.getSpeed() * 3.6;
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Checks transports in order Wi-Fi, cellular, Ethernet; a network with none of these gives
     * "Bağlı", no capabilities gives "Çevrimdışı" and an exception gives "LTE".
     */
    private String getNetworkSummary() {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "Çevrimdışı";
            Network net = cm.getActiveNetwork();
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) return "Çevrimdışı";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "Wi-Fi";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "LTE";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "Ethernet";
            return "Bağlı";
        } catch (Throwable e) {
            return "LTE";
        }
    }

    /**
     * Strips quotes from the SSID. Wi-Fi off or an exception gives "Bağlı değil", while a null or
     * empty SSID or the platform's "<unknown ssid>" placeholder gives the generic "Wi-Fi bağlı".
     */
    private String getWifiSsid() {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null || !wm.isWifiEnabled()) return "Bağlı değil";
            WifiInfo info = wm.getConnectionInfo();
            if (info == null || info.getSSID() == null) return "Wi-Fi bağlı";
            String ssid = info.getSSID().replace("\"", "");
            if (ssid.isEmpty() || "<unknown ssid>".equalsIgnoreCase(ssid)) return "Wi-Fi bağlı";
            return ssid;
        } catch (Throwable e) {
            return "Bağlı değil";
        }
    }

    /**
     * Resolves the default HOME activity and compares its package with this app's; false when
     * nothing resolves or on failure.
     */
    private boolean isDefaultHomeLauncher() {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            android.content.pm.ResolveInfo resolve = ctx.getPackageManager()
                    .resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolve != null && resolve.activityInfo != null) {
                return ctx.getPackageName().equals(resolve.activityInfo.packageName);
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * False when the service is missing or the check throws.
     */
    private boolean isIgnoringBatteryOptimizations() {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Throwable e) {
            return false;
        }
    }

    // ─── UZAKTAN KONTROL (BYD setter'ları) ───────────────────────

    @JavascriptInterface
    public String executeCarCommand(String command, String payload) {
        try {
            // Araç kapalıyken yalnız klima aç/kapat komutuna izin ver
            Number powerLevel = callNum(bodyDev, "getPowerLevel");
            boolean powerOn = (powerLevel == null || powerLevel.intValue() >= 2);
            if (isBydHardware && !powerOn && !"ac_power".equals(command)) {
                return "SKIP:Araç kapalıyken yalnız klima aç/kapat komutu çalışır";
            }
            switch (command) {
                case "ac_temp": {
                    // Payload is "zone:temp" or just "temp": "1:22.5" gives zone 1 and 22.5, and
                    // "22" gives zone 0 and 22. Unparseable numbers or a null payload throw and
                    // end in ERR.
                    String[] parts = payload.split(":");
                    int zone = parts.length > 1 ? Integer.parseInt(parts[0]) : 0;
                    float temp = Float.parseFloat(parts[parts.length > 1 ? 1 : 0]);
                    // The four-int setter gets the rounded temperature, so 22.5 is sent as 23,
                    // plus fixed 1 and 0; only if it fails is the two-argument form tried with the
                    // exact float.
                    boolean ok = invokeSetter(acDev, "setAcTemperature",
                            new Class[]{int.class, int.class, int.class, int.class},
                            zone, Math.round(temp), 1, 0);
                    if (!ok) {
                        ok = invokeSetter(acDev, "setTemprature",
                                new Class[]{int.class, float.class}, zone, temp);
                    }
                    // Locale.US keeps a dot as the decimal separator, e.g. "OK:22.5°C".
                    return (ok ? "OK:" : "SIM:") + String.format(Locale.US, "%.1f°C", temp);
                }
                case "ac_power": {
                    // "1" or "true" in any case means on; anything else, including null, means
                    // off.
                    boolean on = "1".equals(payload) || "true".equalsIgnoreCase(payload);
                    // Tries start/stop taking int 1 first, then the no-argument variants.
                    boolean ok = invokeSetter(acDev, on ? "start" : "stop",
                            new Class[]{int.class}, 1);
                    if (!ok) ok = invokeSetter(acDev, on ? "start" : "stop", new Class[]{});
                    return (ok ? "OK:" : "SIM:") + "Klima " + (on ? "açıldı" : "kapatıldı");
                }
                case "ac_fan": {
                    int p10 = Integer.parseInt(payload);
                    // Maps the 0–10 payload to levels 1–7: 5 gives round(3.5) = 4, 10 gives 7, and
                    // 0 gives 0, which is clamped to 1. The reply echoes the raw payload, not the
                    // level.
                    int level = Math.max(1, Math.min(7, Math.round(p10 * 7f / 10f)));
                    boolean ok = invokeSetter(acDev, "setAcWindLevel",
                            new Class[]{int.class, int.class}, 1, level);
                    if (!ok) ok = invokeSetter(acDev, "setWindLevel", new Class[]{int.class}, level);
                    return (ok ? "OK:" : "SIM:") + "Fan " + payload;
                }
                case "ac_defrost_front": {
                    boolean on = "1".equals(payload) || "true".equalsIgnoreCase(payload);
                    // The flag is the third int after fixed 1, 1; there is no fallback setter.
                    boolean ok = invokeSetter(acDev, "setAcDefrostState",
                            new Class[]{int.class, int.class, int.class}, 1, 1, on ? 1 : 0);
                    return (ok ? "OK:" : "SIM:") + "Ön buğu çözme";
                }
                case "ac_recirc": {
                    boolean inside = "1".equals(payload) || "true".equalsIgnoreCase(payload);
                    // "1" or "true" selects inside air (1); anything else selects outside air (0).
                    boolean ok = invokeSetter(acDev, "setAcCycleMode",
                            new Class[]{int.class, int.class}, 1, inside ? 1 : 0);
                    return (ok ? "OK:" : "SIM:") + (inside ? "İç hava" : "Dış hava");
                }
                case "windows": {
                    // The percentage goes to the body setter as given, without clamping.
                    int pct = Integer.parseInt(payload);
                    boolean ok = invokeSetter(bodyDev, "setAllWindowState",
                            new Class[]{int.class}, pct);
                    return (ok ? "OK:" : "SIM:") + "Camlar %" + pct;
                }
                case "brightness": {
                    int pct = Integer.parseInt(payload);
                    // Clamped to 10–100 and applied as window brightness 0.1–1.0 for this activity
                    // only; 5 becomes 10, i.e. 0.1.
                    pct = Math.max(10, Math.min(100, pct));
                    final int brightnessPct = pct;
                    // Window changes must run on the UI thread, and bridge calls arrive on another
                    // thread; the OK reply is returned before the change is applied.
                    activity.runOnUiThread(() -> {
                        android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                        lp.screenBrightness = brightnessPct / 100f;
                        activity.getWindow().setAttributes(lp);
                    });
                    return "OK:Parlaklık %" + pct;
                }
                case "volume": {
                    int pct = Integer.parseInt(payload);
                    // Maps 0–10 onto the stream maximum: max 15 and pct 7 give round(10.5) = 11.
                    // Flags 0 changes the volume without showing UI.
                    pct = Math.max(0, Math.min(10, pct));
                    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(max * pct / 10f), 0);
                        return "OK:Ses " + pct;
                    }
                    return "SIM:Ses " + pct;
                }
                case "regen": {
                    // "Yüksek" in any case sends 2; any other payload sends 1.
                    int mode = "Yüksek".equalsIgnoreCase(payload) ? 2 : 1;
                    boolean ok = invokeSetter(settingDev, "setEnergyFeedback",
                            new Class[]{int.class}, mode);
                    return (ok ? "OK:" : "SIM:") + "Rejenerasyon: " + payload;
                }
                case "drive_mode": {
                    // Unrecognised payloads send 2, "Eko"/"Eco" 1, "Spor" 3 and "Kar" 4; the
                    // energy setter is tried first, then the setting setter.
                    int dm = 2;
                    if ("Eko".equalsIgnoreCase(payload) || "Eco".equalsIgnoreCase(payload)) {
                        dm = 1;
                    } else if ("Spor".equalsIgnoreCase(payload)) {
                        dm = 3;
                    } else if ("Kar".equalsIgnoreCase(payload)) {
                        dm = 4;
                    }
                    boolean ok = invokeSetter(energyDev, "setOperationMode",
                            new Class[]{int.class}, dm);
                    if (!ok) {
                        ok = invokeSetter(settingDev, "setDriveMode",
                                new Class[]{int.class}, dm);
                    }
                    return (ok ? "OK:" : "SIM:") + "Sürüş modu: " + payload;
                }
                case "rotate_screen": {
                    // Always replies OK, because the local orientation change happens whether or
                    // not a car setter or the broadcast succeeded.
                    rotateDiLinkScreen();
                    return "OK:Ekran yönü değiştirildi";
                }
                case "park_guard": {
                    String[] parts = payload.split(":");
                    // Payload is "flag[:min12]", e.g. "1:12.2" stores true and 12.2; without a
                    // second part the limit goes back to 11.8. apply() writes asynchronously, and
                    // telemetry reports these values as parkStayAwake and min12v.
                    boolean stayAwake = "1".equals(parts[0]) || "true".equalsIgnoreCase(parts[0]);
                    float min12 = parts.length > 1 ? Float.parseFloat(parts[1]) : 11.8f;
                    prefs.edit()
                            .putBoolean("park_stay_awake", stayAwake)
                            .putFloat("min_12v_limit", min12)
                            .apply();
                    return "OK:Park koruma güncellendi";
                }
                default:
                    // Unknown commands do nothing and report SIM with the command name.
                    return "SIM:" + command;
            }
        } catch (Throwable t) {
            // The message may be null, which gives "ERR:null".
            return "ERR:" + t.getMessage();
        }
    }

    /**
     * Requests 1 when currently landscape and 0 when portrait, and falls back to a rotate
     * broadcast if that setter cannot be called. The flag is then flipped, and the activity is
     * asked for the matching sensor orientation on the UI thread, whichever path ran.
     */
    private void rotateDiLinkScreen() {
        // DiLink'te ekran en/boy değişimi; setter yoksa yayın gönderilir
        boolean ok = invokeSetter(settingDev, "setScreenRotateState",
                new Class[]{int.class}, portraitMode ? 0 : 1);
        if (!ok) {
            try {
                ctx.sendBroadcast(new Intent("com.byd.action.SCREEN_ROTATE"));
            } catch (Throwable ignored) { }
        }
        portraitMode = !portraitMode;
        activity.runOnUiThread(() ->
                activity.setRequestedOrientation(portraitMode
                        ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                        : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));
    }

    // ─── UYGULAMA KONTROLÜ ───────────────────────────────────────

    @JavascriptInterface
    public String getInstalledAppsJson() {
        // Lists launcher activities sorted case-insensitively by label, skipping this app. There
        // is one entry per launcher activity, so a package with two appears twice. Items are
        // {"pkg","name","system"}, with the name falling back to the package when the label is
        // blank; an exception returns the entries collected so far.
        JSONArray arr = new JSONArray();
        try {
            PackageManager pm = ctx.getPackageManager();
            Intent launch = new Intent(Intent.ACTION_MAIN, null);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
            List<android.content.pm.ResolveInfo> list = pm.queryIntentActivities(launch, 0);
            Collections.sort(list, Comparator.comparing(
                    (android.content.pm.ResolveInfo r) -> String.valueOf(r.loadLabel(pm)).toLowerCase(Locale.ROOT)));
            String self = ctx.getPackageName();
            for (android.content.pm.ResolveInfo ri : list) {
                if (ri.activityInfo == null) continue;
                String pkg = ri.activityInfo.packageName;
                if (self.equals(pkg)) continue;
                String label = String.valueOf(ri.loadLabel(pm)).trim();
                if (label.isEmpty()) label = pkg;
                // Set from FLAG_SYSTEM on the owning application.
                boolean isSys = (ri.activityInfo.applicationInfo.flags
                        & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
                JSONObject app = new JSONObject();
                app.put("pkg", pkg);
                app.put("name", label);
                app.put("system", isSys);
                arr.put(app);
            }
        } catch (Throwable ignored) { }
        return arr.toString();
    }

    /**
     * Starts the package's launch intent; FLAG_ACTIVITY_NEW_TASK is needed because the start comes
     * from the application context. Returns false if the package has no launch intent or starting
     * fails.
     */
    @JavascriptInterface
    public boolean launchApp(String pkg) {
        try {
            Intent li = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
            if (li != null) {
                li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(li);
                return true;
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Opens any URI with ACTION_VIEW; returns false if parsing or starting fails, e.g. when no
     * activity handles it.
     */
    @JavascriptInterface
    public boolean openExternalUrl(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Battery and overlay target this package via a "package:" URI, and unknown kinds open the
     * main settings. If starting the chosen screen throws, the main settings are tried once more,
     * and a second failure is ignored.
     */
    @JavascriptInterface
    public void openSystemSettings(String kind) {
        try {
            Intent i;
            switch (kind) {
                case "wifi":
                    i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    break;
                case "bluetooth":
                    i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    break;
                case "home":
                    i = new Intent(Settings.ACTION_HOME_SETTINGS);
                    break;
                case "developer":
                    i = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                    break;
                case "battery":
                    i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + ctx.getPackageName()));
                    break;
                case "overlay":
                    i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + ctx.getPackageName()));
                    break;
                case "accessibility":
                    i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    break;
                default:
                    i = new Intent(Settings.ACTION_SETTINGS);
                    break;
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Throwable e) {
            try {
                Intent i = new Intent(Settings.ACTION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Delegates only when the hosting activity is a MainActivity; otherwise nothing happens.
     */
    @JavascriptInterface
    public void requestRuntimePermissions() {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).requestCarPermissions();
        }
    }
}
