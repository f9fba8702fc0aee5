// Stand-in for the car firmware's climate (AC) device, which only BYD head units hold. It lives in
// stubs/, on the test class path only, so that the bridge's car-side jobs run without the car.
// Getters return the current reading, which a test or the run sets; setters store what the car
// was told. Setting instance to null takes the device away; a new instance resets it.
package android.hardware.bydauto.ac;

import android.content.Context;

public class BYDAutoACDevice {

    public static BYDAutoACDevice instance = new BYDAutoACDevice();

    public int envirTemp;
    public int indoorTemp;
    public boolean started;
    public int temperatureZone;
    public int temperature;
    public int windLevel;
    public int defrostState;
    public int cycleMode;

    public static BYDAutoACDevice getInstance(Context context) {
        return instance;
    }

    public int getEnvirTemp() {
        return envirTemp;
    }

    public int getIndoorTemp() {
        return indoorTemp;
    }

    public void start(int mode) {
        started = true;
    }

    public void stop(int mode) {
        started = false;
    }

    public void setAcTemperature(int zone, int temp, int unit, int flag) {
        temperatureZone = zone;
        temperature = temp;
    }

    public void setAcWindLevel(int mode, int level) {
        windLevel = level;
    }

    public void setAcDefrostState(int mode, int area, int state) {
        defrostState = state;
    }

    public void setAcCycleMode(int mode, int cycle) {
        cycleMode = cycle;
    }
}
