// Stand-in for the car firmware's bodywork device, which only BYD head units hold. It lives in
// stubs/, on the test class path only, so that the bridge's car-side jobs run without the car.
// Getters return the current reading, which a test or the run sets; setters store what the car
// was told. Setting instance to null takes the device away; a new instance resets it.
package android.hardware.bydauto.bodywork;

import android.content.Context;

public class BYDAutoBodyworkDevice {

    public static BYDAutoBodyworkDevice instance = new BYDAutoBodyworkDevice();

    public double batteryPowerValue;
    public int powerLevel = 2;
    public int allWindowState;

    public static BYDAutoBodyworkDevice getInstance(Context context) {
        return instance;
    }

    public double getBatteryPowerValue() {
        return batteryPowerValue;
    }

    public int getPowerLevel() {
        return powerLevel;
    }

    public void setAllWindowState(int state) {
        allWindowState = state;
    }
}
