// Stand-in for the car firmware's setting device, which only BYD head units hold. It lives in
// stubs/, on the test class path only, so that the bridge's car-side jobs run without the car.
// Getters return the current reading, which a test or the run sets; setters store what the car
// was told. Setting instance to null takes the device away; a new instance resets it.
package android.hardware.bydauto.setting;

import android.content.Context;

public class BYDAutoSettingDevice {

    public static BYDAutoSettingDevice instance = new BYDAutoSettingDevice();

    public int energyFeedback;
    public int screenRotateState;

    public static BYDAutoSettingDevice getInstance(Context context) {
        return instance;
    }

    public void setEnergyFeedback(int mode) {
        energyFeedback = mode;
    }

    public void setScreenRotateState(int state) {
        screenRotateState = state;
    }
}
